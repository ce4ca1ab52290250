/*
 * WebSocket server over plain sockets, plus static handshake and framing helpers that
 * WebSocketClient shares. start binds a ServerSocket and runs an accept thread that gives each
 * connection its own serve thread. serve answers the upgrade and stores the client's output stream
 * in a concurrent map under a generated id, then blocks in readMessages until the peer closes or
 * the socket fails. broadcast and sendTo write frames into the stored streams from any thread, and
 * stop closes every socket so that all these threads end.
 */
package com.welvozo.nextbot;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 最小 WebSocket 服务端（RFC 6455），基于 java.net，无第三方库
 * 帧读写与握手工具方法也供 WebSocketClient 使用
 */
public class SimpleWebSocketServer {

    /**
     * Callbacks run on the per-client threads; setListener must come before start because serve
     * calls the listener without a null check.
     */
    public interface WebSocketListener {
        void onClientConnect(String clientId);

        void onClientDisconnect(String clientId);

        void onMessage(String clientId, String msg);
    }

    interface TextHandler {
        void onText(String text);
    }

    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final SecureRandom RANDOM = new SecureRandom();

    private WebSocketListener listener;
    private ServerSocket serverSocket;
    /**
     * An entry exists only between a completed handshake and the end of that connection.
     */
    private final Map<String, OutputStream> clients = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();

    public void setListener(WebSocketListener listener) {
        this.listener = listener;
    }

    /**
     * 绑定端口（0 为任意空闲端口）并在后台线程接受连接，返回实际绑定的端口
     */
    public int start(int port) throws IOException {
        final ServerSocket socket = new ServerSocket(port);
        serverSocket = socket;
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client), "ws-server-client").start();
                }
            } catch (IOException e) { /* 已停止 */ }
        }, "ws-server-accept").start();
        return socket.getLocalPort();
    }

    private void serve(Socket socket) {
        String id = "client-" + nextId.incrementAndGet();
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String key = readHeaders(in).get("sec-websocket-key");
            // A request without a key returns before the id enters clients, so neither a connect
            // nor a disconnect is reported for it.
            if (key == null) return;
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + acceptKey(key) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            clients.put(id, out);
            listener.onClientConnect(id);
            // The same buffered stream that parsed the headers is passed on, so frame bytes
            // already buffered past the blank line are not lost.
            readMessages(in, out, false, msg -> listener.onMessage(id, msg));
        } catch (IOException e) { /* 连接断开 */ } finally {
            close(socket);
            // remove returns null when the handshake never finished, which suppresses the
            // callback; otherwise the disconnect fires once per connection.
            if (clients.remove(id) != null) listener.onClientDisconnect(id);
        }
    }

    public void broadcast(String msg) {
        for (String clientId : clients.keySet()) {
            sendTo(clientId, msg);
        }
    }

    public void sendTo(String clientId, String msg) {
        OutputStream out = clients.get(clientId);
        if (out == null) return;
        try {
            writeFrame(out, 0x1, msg.getBytes(StandardCharsets.UTF_8), false);
        } catch (IOException e) {
            // 关闭后读线程结束并报告断开
            close(out);
        }
    }

    /**
     * 只关闭套接字，不写数据，可在主线程调用
     */
    public void stop() {
        // Closing the server socket makes the blocked accept throw; closing a client stream closes
        // its socket, so that client's serve thread ends and reports the disconnect.
        close(serverSocket);
        for (OutputStream out : clients.values()) {
            close(out);
        }
    }

    // ========== 协议工具方法 ==========

    static void close(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException e) { /* ignore */ }
    }

    static String acceptKey(String key) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(sha1, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String newKey() {
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        return Base64.encodeToString(nonce, Base64.NO_WRAP);
    }

    /**
     * 读取 HTTP 头直到空行，头名转为小写
     */
    static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        StringBuilder line = new StringBuilder();
        int c;
        // Reads one byte at a time so nothing after the blank line is consumed; each byte becomes
        // one char, so bytes above 127 are not decoded as UTF-8.
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                if (line.length() == 0) return headers;
                int colon = line.indexOf(":");
                // Lines without a colon, such as the request or status line, are skipped, and a
                // repeated header keeps its last value.
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
        }
        throw new EOFException();
    }

    /**
     * 写一帧（FIN 置位）；客户端发出的帧须加掩码
     */
    static void writeFrame(OutputStream out, int opcode, byte[] payload, boolean mask) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(payload.length + 14);
        DataOutputStream frame = new DataOutputStream(bytes);
        frame.write(0x80 | opcode);
        int maskBit = mask ? 0x80 : 0;
        // For example, 100 bytes fit in the second byte, 300 bytes use marker 126 plus a 2-byte
        // length, and 70000 bytes use marker 127 plus an 8-byte length.
        if (payload.length < 126) {
            frame.write(maskBit | payload.length);
        } else if (payload.length < 65536) {
            frame.write(maskBit | 126);
            frame.writeShort(payload.length);
        } else {
            frame.write(maskBit | 127);
            frame.writeLong(payload.length);
        }
        byte[] key = new byte[4];
        if (mask) {
            RANDOM.nextBytes(key);
            frame.write(key);
        }
        // i & 3 cycles through the four key bytes, so payload byte 5 is XORed with key[1].
        for (int i = 0; i < payload.length; i++) {
            frame.write(payload[i] ^ key[i & 3]);
        }
        // The whole frame goes out in one write under the stream's lock, so a pong from a reader
        // thread and a send from another thread cannot mix their bytes.
        synchronized (out) {
            out.write(bytes.toByteArray());
            out.flush();
        }
    }

    /**
     * 读帧直到连接关闭：文本（含分片）交给 handler，ping 回 pong，close 回 close 后返回
     */
    static void readMessages(InputStream input, OutputStream out, boolean mask, TextHandler handler) throws IOException {
        DataInputStream in = new DataInputStream(input);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int b0;
        while ((b0 = in.read()) >= 0) {
            int b1 = in.readUnsignedByte();
            long length = b1 & 0x7F;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            byte[] key = new byte[4];
            // The mask bit means four key bytes follow the length; WebSocketClient sets it, and
            // this server's own frames do not.
            if ((b1 & 0x80) != 0) in.readFully(key);
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= key[i & 3];
            }
            int opcode = b0 & 0x0F;
            // Returning after the echo lets the caller's finally block close the socket.
            if (opcode == 0x8) {
                writeFrame(out, 0x8, payload, mask);
                return;
            } else if (opcode == 0x9) {
                writeFrame(out, 0xA, payload, mask);
            } else if (opcode == 0x0 || opcode == 0x1) {
                message.write(payload);
                if ((b0 & 0x80) != 0) {
                    handler.onText(new String(message.toByteArray(), StandardCharsets.UTF_8));
                    message.reset();
                }
            }
        }
    }
}
