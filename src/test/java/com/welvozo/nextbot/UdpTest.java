/*
 * Tests room discovery end to end: one page broadcasts room info and another scans, and the
 * scanner's onRoomFound callbacks are checked for content, sender address, repetition and silence
 * after stopping.
 */
package com.welvozo.nextbot;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class UdpTest extends AppTest {

    /**
     * The first argument of onRoomFound is the room text, parsed here as JSON.
     */
    private static JSONObject room(WebView finder) throws Exception {
        return new JSONObject(args(await(finder, "onRoomFound")).getString(0));
    }

    @Test
    public void announcesARoomUntilStopped() throws Exception {
        WebView host = open(), finder = open();
        call(finder, "startScan");
        call(host, "startBroadcast", "roomInfo", "{\"name\":\"Room\",\"players\":2}");
        JSONObject room = room(finder);
        assertEquals("Room", room.getString("name"));
        assertEquals(2, room.getInt("players"));
        assertEquals(call(host, "getLocalIP"), room.getString("ip"));
        // A second arrival shows that the broadcast repeats rather than being sent once.
        room(finder); // and again about a second later
        call(host, "stopBroadcast");
        assertNoMore(finder, "onRoomFound");

        call(host, "startBroadcast", "roomInfo", "{\"name\":\"Room\"}");
        room(finder);
        // Stopping the server also ends a running broadcast.
        call(host, "stopServer");
        assertNoMore(finder, "onRoomFound");
    }

    @Test
    public void passesOnWhatItHearsUntilStopped() throws Exception {
        WebView finder = open();
        call(finder, "startScan");
        try (DatagramSocket sender = new DatagramSocket()) {
            send(sender, "{\"name\":\"Lan\"}");
            assertEquals("127.0.0.1", room(finder).getString("ip"));
            // A datagram that already has an ip field keeps it instead of getting the sender's
            // 127.0.0.1.
            send(sender, "{\"ip\":\"192.0.2.7\"}");
            assertEquals("192.0.2.7", room(finder).getString("ip"));
            send(sender, "not json");
            // Text that is not JSON is passed on unchanged.
            assertEquals("not json", args(await(finder, "onRoomFound")).getString(0));

            call(finder, "stopScan");
            send(sender, "{\"name\":\"Late\"}");
            assertNoMore(finder, "onRoomFound");
        }
    }

    private static void send(DatagramSocket sender, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // Sent over loopback to the port that the scanner started by startScan listens on.
        sender.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 8766));
    }
}
