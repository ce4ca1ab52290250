/*
 * Lets page JavaScript drive local networking through one string-based entry point, and reports
 * network events back to the page as JavaScript calls. The page calls call with a JSON command,
 * which is routed to a host-side WebSocket server, a WebSocket client to a remote host, a UDP room
 * broadcaster or a UDP room scanner. The bridge holds at most one of each and replaces any
 * existing instance before starting a new one. Events from these objects become calls to
 * window.NativeCallback functions, run on the WebView's thread. destroy should be called when the
 * page goes away so sockets are released.
 */
package com.welvozo.nextbot;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript 原生桥接层
 * 管理 WebSocket 服务端、UDP 广播/扫描、WebSocket 客户端
 */
public class JsBridge {

    private WebView webView;
    private SimpleWebSocketServer server;
    private WebSocketClient wsClient;
    private UdpBroadcaster broadcaster;
    private UdpScanner scanner;
    /**
     * Holds the port the server reports from start, which may differ from the one requested; 8765
     * is only the value before any server has started.
     */
    private int serverPort = 8765;
    /**
     * Shared by the broadcaster and the scanner, so both sides must use the same port to find each
     * other.
     */
    private int broadcastPort = 8766;

    public JsBridge(WebView webView) {
        this.webView = webView;
    }

    // ========== JS 调用入口 ==========

    @JavascriptInterface
    public String call(String jsonStr) {
        // Expects an object like {"method":"connect","args":{"ip":"…","port":8765}}; args may be
        // absent and is then treated as empty.
        try {
            JSONObject json = new JSONObject(jsonStr);
            String method = json.getString("method");
            JSONObject args = json.optJSONObject("args");
            if (args == null) args = new JSONObject();

            // An unknown method name falls out of the switch and returns "", as does a malformed
            // payload or a missing "method" key, because getString throws JSONException.
            switch (method) {
                case "startServer": {
                    int port = args.optInt("port", 8765);
                    return startServer(port);
                }
                case "stopServer": {
                    stopServer();
                    return "ok";
                }
                case "broadcast": {
                    broadcast(args.optString("msg", ""));
                    return "ok";
                }
                case "sendTo": {
                    sendTo(args.optString("id", ""), args.optString("msg", ""));
                    return "ok";
                }
                case "connect": {
                    String ip = args.optString("ip", "");
                    int port = args.optInt("port", 8765);
                    connect(ip, port);
                    return "ok";
                }
                case "disconnect": {
                    disconnect();
                    return "ok";
                }
                case "send": {
                    send(args.optString("msg", ""));
                    return "ok";
                }
                case "startBroadcast": {
                    startBroadcast(args.optString("roomInfo", "{}"));
                    return "ok";
                }
                case "stopBroadcast": {
                    stopBroadcast();
                    return "ok";
                }
                case "startScan": {
                    startScan();
                    return "ok";
                }
                case "stopScan": {
                    stopScan();
                    return "ok";
                }
                case "getLocalIP": {
                    return getLocalIP();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    // ========== WebSocket 服务端 ==========

    private String startServer(int port) {
        try {
            // Any running server is stopped first, so a second startServer restarts on the new
            // port and does not leak the old socket.
            if (server != null) {
                server.stop();
            }
            server = new SimpleWebSocketServer();
            server.setListener(new SimpleWebSocketServer.WebSocketListener() {
                @Override
                public void onClientConnect(String clientId) {
                    jsCallback("NativeCallback.onClientConnected", escapeJs(clientId));
                }

                @Override
                public void onClientDisconnect(String clientId) {
                    jsCallback("NativeCallback.onClientDisconnected", escapeJs(clientId));
                }

                @Override
                public void onMessage(String clientId, String msg) {
                    jsCallback("NativeCallback.onMessage", escapeJs(clientId) + ", " + escapeJs(msg));
                }
            });
            // start runs only after the listener is set, so no connect or message event is
            // produced before the JavaScript callbacks are in place.
            serverPort = server.start(port);
            String localIP = getLocalIP();
            jsCallback("NativeCallback.onServerStarted", "\"" + localIP + "\", " + serverPort);
            return localIP;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
        // The room broadcast is stopped too, so no room is advertised after its server is gone;
        // onServerStopped fires even when no server was running.
        stopBroadcast();
        jsCallback("NativeCallback.onServerStopped", "");
    }

    private void broadcast(String msg) {
        if (server != null) {
            server.broadcast(msg);
        }
    }

    private void sendTo(String clientId, String msg) {
        if (server != null) {
            server.sendTo(clientId, msg);
        }
    }

    // ========== WebSocket 客户端 ==========

    private void connect(String ip, int port) {
        // Any earlier client is closed first, so only one outgoing connection exists at a time.
        disconnect();
        wsClient = new WebSocketClient(ip, port, new WebSocketClient.Listener() {
            @Override
            public void onConnected() {
                jsCallback("NativeCallback.onConnected", "");
            }

            @Override
            public void onDisconnected() {
                jsCallback("NativeCallback.onDisconnected", "");
            }

            @Override
            public void onMessage(String msg) {
                jsCallback("NativeCallback.onServerMessage", escapeJs(msg));
            }
        });
        wsClient.connect();
    }

    private void disconnect() {
        if (wsClient != null) {
            wsClient.close();
            wsClient = null;
        }
    }

    private void send(String msg) {
        if (wsClient != null) {
            wsClient.send(msg);
        }
    }

    // ========== UDP ==========

    private void startBroadcast(String roomInfo) {
        stopBroadcast();
        broadcaster = new UdpBroadcaster();
        // 注入 IP
        try {
            JSONObject info = new JSONObject(roomInfo);
            info.put("ip", getLocalIP());
            roomInfo = info.toString();
        } catch (JSONException e) { /* use as-is */ }
        broadcaster.start(roomInfo, broadcastPort);
    }

    private void stopBroadcast() {
        if (broadcaster != null) {
            broadcaster.stop();
            broadcaster = null;
        }
    }

    private void startScan() {
        stopScan();
        scanner = new UdpScanner();
        scanner.setListener((json, ip) -> {
            // 注入扫描到的 IP
            try {
                JSONObject info = new JSONObject(json);
                // An ip already in the broadcast payload takes priority; the packet's sender
                // address is added only when the payload has none.
                if (!info.has("ip")) {
                    info.put("ip", ip);
                }
                jsCallback("NativeCallback.onRoomFound", escapeJs(info.toString()));
            } catch (JSONException e) {
                // A payload that is not JSON is still reported, as the raw escaped string and
                // without an ip.
                jsCallback("NativeCallback.onRoomFound", escapeJs(json));
            }
        });
        scanner.start(broadcastPort);
    }

    private void stopScan() {
        if (scanner != null) {
            scanner.stop();
            scanner = null;
        }
    }

    // ========== 工具方法 ==========

    private String getLocalIP() {
        // Returns the first IPv4 address on the first interface that is up and not loopback, in
        // the order the system lists them.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                if (iface.isLoopback() || !iface.isUp()) continue;

                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) { /* ignore */ }
        // Used when no such address exists or the lookup throws, so callers always get a non-empty
        // string.
        return "127.0.0.1";
    }

    /**
     * 通过 evaluateJavascript 回调 JS
     */
    private void jsCallback(final String callbackName, final String argsJson) {
        // The existence check keeps a missing page handler from throwing; an empty argsJson
        // produces a call with no arguments.
        String script = "if(window." + callbackName + ")window." + callbackName + "(" + argsJson + ");";
        // Event callbacks can arrive on network threads, and evaluateJavascript must run on the
        // WebView's thread, so the script is posted to it.
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * 转义字符串为 JS 字符串字面量
     */
    private String escapeJs(String str) {
        // A null input turns into the literal text "null" here, and is passed to the page as the
        // string "null".
        String s = String.valueOf(str);
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * stopServer also stops the broadcaster, so these three calls release all four network
     * objects.
     */
    public void destroy() {
        stopServer();
        disconnect();
        stopScan();
    }
}
