package org.cocos2dx.cpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.velvoza.clh.Bridge;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The launcher activity. It keeps itself and the application context for Bridge, hands the
 * device's last known location to native, and tells native when the network comes and goes.
 */
public class AppActivity extends Cocos2dxActivity {
    private static AppActivity instance = null;
    /**
     * Set in onCreate to the application context, which outlives this activity. It is null before
     * the first onCreate.
     */
    public static Context appContent = null;

    /**
     * Null until verifyLocation finds a location.
     */
    private Location lastLocation = null;

    /**
     * Reachability is read here on the main thread. Only the result goes to the GL thread, where
     * the Bridge callbacks run.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Final, so the runnable uses the value read when the broadcast came, not one read
            // later.
            final boolean reachable = Bridge.isReachable();
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    if(reachable)
                        Bridge.online();
                    else
                        Bridge.offline();
                }
            });
        }
    };

    public static AppActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the receiver is registered, so that Bridge can already find the activity and
        // context when a broadcast arrives.
        instance = this;
        appContent = getApplicationContext();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate: each created activity registers once and
        // unregisters here.
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    /**
     * Keeps the first last known location of the enabled providers and gives native its latitude
     * and longitude on the GL thread. Without one, native is not told.
     */
    public void verifyLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are asked, in the manager's order. The first one with a last
        // known location wins, and the rest are not asked.
        for(String provider : manager.getProviders(true)) {
            final Location location = manager.getLastKnownLocation(provider);
            if(location != null) {
                // Stored before native is told, so haveLastLocation is true as soon as this
                // returns, before the GL thread runs.
                lastLocation = location;
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Bridge.setCoordinate(location.getLatitude(), location.getLongitude());
                    }
                });
                return;
            }
        }
    }

    /**
     * Stays true once a location is found, because verifyLocation never clears lastLocation.
     */
    public boolean haveLastLocation() {
        return lastLocation != null;
    }
}
