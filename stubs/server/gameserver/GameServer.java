/*
 * Stand-in for the game's server, which is not part of this project: a socket.io server
 * (netty-socketio) on 127.0.0.1, at the port of the setting clh.server. A connection whose
 * handshake has no access-token, or an empty one, is sent the "error" event {"code":401};
 * otherwise each game event is answered to its sender under the same name, with the JSON object
 * it came with ({} when none). Each connection, event and disconnection is printed.
 */
package gameserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.HashMap;

public class GameServer {
    public static final String[] EVENTS = {"gm", "cr", "jr", "createRoom", "leaveRoom", "init", "user",
            "history", "products", "buyCard", "cardAdded", "kk"};

    private static SocketIOServer server;

    /**
     * Starts the server once for this process.
     */
    public static synchronized void start() {
        if (server != null)
            return;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(URI.create(System.getProperty("clh.server")).getPort());
        server = new SocketIOServer(config);
        server.addConnectListener(new ConnectListener() {
            @Override
            public void onConnect(SocketIOClient client) {
                String token = client.getHandshakeData().getHttpHeaders().get("access-token");
                String openid = client.getHandshakeData().getHttpHeaders().get("openid");
                System.out.println("server: connection access-token=" + token + " openid=" + openid);
                if (token == null || token.isEmpty())
                    client.sendEvent("error", "{\"code\":401}");
            }
        });
        server.addDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(SocketIOClient client) {
                System.out.println("server: disconnection");
            }
        });
        final ObjectMapper json = new ObjectMapper();
        for (final String event : EVENTS) {
            server.addEventListener(event, Object.class, new DataListener<Object>() {
                @Override
                public void onData(SocketIOClient client, Object data, AckRequest ack) throws Exception {
                    System.out.println("server: got " + event + " " + data);
                    Object reply = data instanceof String ? json.readValue((String) data, HashMap.class)
                            : data == null ? new HashMap<String, Object>() : data;
                    client.sendEvent(event, reply);
                }
            });
        }
        server.start();
    }
}
