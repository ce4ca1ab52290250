/*
 * Binds a UDP port and runs a receive loop on its own thread; stop closes the socket, which makes
 * the blocked receive throw and ends the thread.
 */
package com.welvozo.nextbot;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * UDP 房间扫描：把收到的每个数据报文本及其发送方地址交给监听器
 */
public class UdpScanner {

    public interface Listener {
        void onRoomFound(String json, String ip);
    }

    private Listener listener;
    private DatagramSocket socket;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start(int port) {
        final DatagramSocket s;
        try {
            // The socket is created unbound so that reuse can be switched on before bind, letting
            // other sockets share the port.
            s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        socket = s;
        new Thread(() -> {
            byte[] buffer = new byte[65536];
            try {
                while (true) {
                    // A fresh packet each round restores the full 64 KiB length, because receive
                    // shrinks a packet's length to the datagram it got.
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    s.receive(packet);
                    String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    // The listener runs on the scan thread and must be set before start.
                    listener.onRoomFound(text, packet.getAddress().getHostAddress());
                }
            } catch (IOException e) { /* 已停止 */ }
        }, "udp-scan").start();
    }

    /**
     * 只关闭套接字，可在主线程调用
     */
    public void stop() {
        if (socket != null) socket.close();
    }
}
