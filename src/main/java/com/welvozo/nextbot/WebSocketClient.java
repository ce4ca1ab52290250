/*
 * Connects, performs the handshake with the helpers in SimpleWebSocketServer, then reads text
 * messages, all on one background thread. send writes masked frames from any thread once the
 * handshake has succeeded. close shuts the socket, which ends the reader. onConnected fires only
 * after a matching accept value, and the finally block reports onDisconnected once per connect
 * call on every exit path, including a failed connect.
 */
package com.welvozo.nextbot;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * 最小 WebSocket 客户端（RFC 6455），基于 java.net，无第三方库
 */
public class WebSocketClient {

    public interface Listener {
        void onConnected();

        void onDisconnected();

        void onMessage(String msg);
    }

    private final String ip;
    private final int port;
    private final Listener listener;
    /**
     * A Socket can be connected only once, so each instance serves a single connection.
     */
    private final Socket socket = new Socket();
    /**
     * Stays null until the handshake succeeds, so earlier sends are dropped; it is volatile
     * because the connect thread writes it and callers of send read it.
     */
    private volatile OutputStream out;

    public WebSocketClient(String ip, int port, Listener listener) {
        this.ip = ip;
        this.port = port;
        this.listener = listener;
    }

    /**
     * 立即返回；在后台线程连接、握手并读取消息
     */
    public void connect() {
        new Thread(() -> {
            try {
                socket.connect(new InetSocketAddress(ip, port), 5000);
                InputStream in = new BufferedInputStream(socket.getInputStream());
                OutputStream os = socket.getOutputStream();
                String key = SimpleWebSocketServer.newKey();
                os.write(("GET / HTTP/1.1\r\nHost: " + ip + ":" + port + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
                String accept = SimpleWebSocketServer.readHeaders(in).get("sec-websocket-accept");
                // A missing or wrong accept value ends the attempt without onConnected.
                if (!SimpleWebSocketServer.acceptKey(key).equals(accept)) return;
                out = os;
                listener.onConnected();
                SimpleWebSocketServer.readMessages(in, os, true, listener::onMessage);
            } catch (IOException e) { /* 连接失败或断开 */ } finally {
                close();
                listener.onDisconnected();
            }
        }, "ws-client").start();
    }

    public void send(String msg) {
        OutputStream os = out;
        if (os == null) return;
        try {
            SimpleWebSocketServer.writeFrame(os, 0x1, msg.getBytes(StandardCharsets.UTF_8), true);
        } catch (IOException e) {
            close();
        }
    }

    /**
     * 只关闭套接字，不写数据，可在主线程调用
     */
    public void close() {
        SimpleWebSocketServer.close(socket);
    }
}
