/*
 * Opens a socket.io connection to the server URL given by native getServer. Every transport
 * request carries the access token and open id that native supplies at that moment. Connection
 * state and a fixed set of named server events are forwarded to native on the GL thread, each
 * event under its own name with its JSON payload as a string. connect must run before emit does
 * anything. disconnect and emit share the class lock and the static socket. An error payload
 * carrying code 401 in any of the four error events disconnects and reports onUnauthorized.
 */
package com.velvoza.clh;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class GameClient {
    public native static void onConnected();
    public native static void onConnecting();
    public native static void onEvent(String eventName, String data);
    public native static void onUnauthorized();
    public native static String getAccessToken();
    public native static String getOpenID();
    public native static String getCurrentUserId();
    public native static String getServer();

    /**
     * Set by connect and nulled by disconnect. While it is null, emit drops events.
     */
    private static Socket socket = null;
    public static void connect() {
        // Sets the process-wide default for socket.io. Each check is handed to the platform's
        // default HTTPS hostname verifier.
        IO.setDefaultHostnameVerifier(new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        });

        IO.Options opt = new IO.Options();
        // Websocket is the only transport, with no polling fallback. forceNew gives each connect
        // call its own manager, reconnection is on, and the connect timeout is 10000 ms.
        opt.transports = new String[]{"websocket"};
        opt.forceNew = true;
        opt.reconnection = true;
        opt.secure = true;
        opt.timeout = 10000;

        try {
            // A malformed server URI is handled like a 401: any earlier socket is closed and
            // native gets onUnauthorized.
            socket = IO.socket(getServer(), opt);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            unauthorized();
            return;
        }
        System.out.println("Test: getOpenID() = " + getOpenID());
        // Registered on the manager, so it fires for every transport created, including those for
        // reconnect attempts. The headers are therefore read from native again on each attempt.
        socket.io().on("transport", new Emitter.Listener() {
            public void call(Object... args) {
                Transport transport = (Transport) args[0];
                transport.on("requestHeaders", new Emitter.Listener() {
                    public void call(Object... args) {
                        Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                        // put replaces any existing list for the same header name, so each header
                        // carries exactly one value.
                        headers.put("access-token", Arrays.asList(getAccessToken()));
                        headers.put("openid", Arrays.asList(getOpenID()));
                        headers.put("Content-Type", Arrays.asList("application/json"));
                    }
                });
            }
        });

        // connect
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                callNativeOnConnected();
            }
        });

        socket.on(Socket.EVENT_CONNECTING, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callNativeOnConnecting();
            }
        });

        // Disconnect, timeout, reconnect and reconnect-attempt events reach no native callback.
        // Native learns of reconnecting only through EVENT_RECONNECTING.
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
            }
        });

        socket.on(Socket.EVENT_ERROR, new Emitter.Listener() {
            public void call(Object... objects) {
                // Only a String payload is parsed. Example: {"code":401} calls unauthorized, and
                // any other code is ignored. A payload without "code" throws JSONException, which
                // is only logged.
                if(objects.length > 0 && objects[0] instanceof String) {
                    String result = (String) objects[0];
                    try {
                        JSONObject error = new JSONObject(result);
                        int code = error.getInt("code");
                        if(code == 401) {
                            unauthorized();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            public void call(Object... objects) {
                // Same handling as EVENT_ERROR: a JSON string payload with code 401 ends the
                // session.
                if(objects.length > 0 && objects[0] instanceof String) {
                    String result = (String) objects[0];
                    try {
                        JSONObject error = new JSONObject(result);
                        int code = error.getInt("code");
                        if(code == 401) {
                            unauthorized();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        socket.on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
            }
        });

        socket.on(Socket.EVENT_RECONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
            }
        });

        socket.on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {
            public void call(Object... objects) {
                // Same 401 check as the other error events, applied to failed reconnect attempts.
                if(objects.length > 0 && objects[0] instanceof String) {
                    String result = (String) objects[0];
                    try {
                        JSONObject error = new JSONObject(result);
                        int code = error.getInt("code");
                        if(code == 401) {
                            unauthorized();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        socket.on(Socket.EVENT_RECONNECT_FAILED, new Emitter.Listener() {
            public void call(Object... objects) {
                // Same 401 check, applied once reconnection gives up.
                if(objects.length > 0 && objects[0] instanceof String) {
                    String result = (String) objects[0];
                    try {
                        JSONObject error = new JSONObject(result);
                        int code = error.getInt("code");
                        if(code == 401) {
                            unauthorized();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        socket.on(Socket.EVENT_RECONNECT_ATTEMPT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
            }
        });

        socket.on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Reported the same as the first connection attempt, so native sees one connecting
                // state for both.
                callNativeOnConnecting();
            }
        });

        socket.on("gm", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                // The first argument is cast to JSONObject. A payload of another type throws
                // ClassCastException inside this listener and is not forwarded.
                JSONObject response = (JSONObject) objects[0];
                callNativeOnEvent("gm", response.toString());
            }
        });

        socket.on("cr", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                JSONObject response = (JSONObject) objects[0];
                callNativeOnEvent("cr", response.toString());
            }
        });

        socket.on("jr", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                JSONObject response = (JSONObject) objects[0];
                callNativeOnEvent("jr", response.toString());
            }
        });

        socket.on("createRoom", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                JSONObject response = (JSONObject) objects[0];
                callNativeOnEvent("createRoom", response.toString());
            }
        });

        socket.on("leaveRoom", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                JSONObject response = (JSONObject) objects[0];
                callNativeOnEvent("leaveRoom", response.toString());
            }
        });
        socket.on("init", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                JSONObject response = (JSONObject) objects[0];
                callNativeOnEvent("init", response.toString());
            }
        });

        socket.on("user", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                JSONObject response = (JSONObject) objects[0];
                callNativeOnEvent("user", response.toString());
            }
        });
        socket.on("history", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                JSONObject response = (JSONObject) objects[0];
                callNativeOnEvent("history", response.toString());
            }
        });
        socket.on("products", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                JSONObject response = (JSONObject) objects[0];
                callNativeOnEvent("products", response.toString());
            }
        });
        socket.on("buyCard", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                JSONObject response = (JSONObject) objects[0];
                callNativeOnEvent("buyCard", response.toString());
            }
        });
        socket.on("cardAdded", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                JSONObject response = (JSONObject) objects[0];
                callNativeOnEvent("cardAdded", response.toString());
            }
        });
        socket.on("kk", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                JSONObject response = (JSONObject) objects[0];
                callNativeOnEvent("kk", response.toString());
            }
        });
        // All listeners are registered before connect, so no early event arrives without a
        // handler.
        socket.connect();
    }

    /**
     * Removes the listeners and closes the socket, connected or still (re)connecting. socket is
     * nulled, so emit becomes a no-op.
     */
    public static synchronized void disconnect() {
        if(socket != null) {
            // off() with no arguments removes every listener before closing, so events during
            // teardown don't reach native.
            socket.off();
            socket.disconnect();
        }
        socket = null;
    }

    public static synchronized void emit(String event, String jsonStr) {
        if(socket != null) {
            // A null or empty jsonStr emits the event with no arguments. Otherwise the string
            // itself is sent, not a parsed JSON object.
            if(jsonStr != null && jsonStr.length() != 0) {
                socket.emit(event, jsonStr);
            } else {
                socket.emit(event);
            }
        }
    }

    /**
     * Socket callbacks arrive on socket.io threads. These wrappers move the native calls onto the
     * GL thread.
     */
    private static void callNativeOnConnected() {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                onConnected();
            }
        });
    }

    private static void callNativeOnConnecting() {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                onConnecting();
            }
        });
    }

    private static void callNativeOnEvent(final String eventName, final String data) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                onEvent(eventName, data);
            }
        });
    }

    private static void unauthorized() {
        // The socket is torn down before onUnauthorized is queued, so no further server events are
        // forwarded after that point.
        disconnect();
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                onUnauthorized();
            }
        });
    }
}
