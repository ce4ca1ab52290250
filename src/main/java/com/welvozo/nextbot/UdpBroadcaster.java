/*
 * Keeps sending the same datagram from a background thread; the loop ends when stop closes the
 * socket, either through the isClosed check or because send throws.
 */
package com.welvozo.nextbot;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * UDP 房间广播：立即发送一次，之后约每秒一次，直到 stop()
 * 广播地址默认 255.255.255.255，可由系统属性 broadcast.address 指定
 */
public class UdpBroadcaster {

    private DatagramSocket socket;

    public void start(String msg, int port) {
        final DatagramSocket s;
        try {
            // If the socket cannot be opened, the error is printed, nothing is sent, and the field
            // keeps its previous socket.
            s = new DatagramSocket();
            s.setBroadcast(true);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        socket = s;
        byte[] data = msg.getBytes(StandardCharsets.UTF_8);
        new Thread(() -> {
            try {
                // The address is resolved once per start, and a name that cannot be resolved ends
                // the thread before anything is sent.
                InetAddress address = InetAddress.getByName(System.getProperty("broadcast.address", "255.255.255.255"));
                while (!s.isClosed()) {
                    s.send(new DatagramPacket(data, data.length, address, port));
                    Thread.sleep(1000);
                }
            } catch (IOException | InterruptedException e) { /* 已停止 */ }
        }, "udp-broadcast").start();
    }

    /**
     * 只关闭套接字，可在主线程调用
     */
    public void stop() {
        if (socket != null) socket.close();
    }
}
