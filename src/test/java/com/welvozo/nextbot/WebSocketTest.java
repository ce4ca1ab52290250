/*
 * Runs host and guest pages as separate activities in one process and checks the bridge's
 * WebSocket features over loopback. It covers joining, directed and broadcast messages, disconnect
 * reports, long UTF-8 texts, raw protocol bytes, and failures on unusable ports. startServer and
 * join are shared steps that return the bound port and the host-side client id.
 */
package com.welvozo.nextbot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.Test;

public class WebSocketTest extends AppTest {

    private int startServer(WebView host) throws Exception {
        // startServer returns the host's IPv4 address at once, and the bound port arrives later as
        // the second argument of onServerStarted.
        assertTrue(call(host, "startServer", "port", 0).matches(IPV4));
        return args(await(host, "onServerStarted")).getInt(1);
    }

    /** Joins the host's game and gives the id that the host knows the guest by. */
    private String join(WebView guest, int port, WebView host) throws Exception {
        call(guest, "connect", "ip", "127.0.0.1", "port", port);
        await(guest, "onConnected");
        // The host's onClientConnected carries the id that sendTo and onMessage use for this
        // guest.
        return args(await(host, "onClientConnected")).getString(0);
    }

    @Test
    public void hostsAndJoinsAGame() throws Exception {
        WebView host = open(), guest = open(), other = open();
        int port = startServer(host);
        String guestId = join(guest, port, host);
        String otherId = join(other, port, host);
        assertNotEquals(guestId, otherId);

        for (String text : new String[] {"hello", "again"}) {
            call(guest, "send", "msg", text);
            JSONArray heard = args(await(host, "onMessage"));
            assertEquals(guestId, heard.getString(0));
            assertEquals(text, heard.getString(1));
        }
        call(host, "sendTo", "id", otherId, "msg", "only you");
        await(other, "onServerMessage(\"only you\")");
        for (String text : new String[] {"to all", "all again"}) {
            call(host, "broadcast", "msg", text);
            await(guest, "onServerMessage(\"" + text + "\")");
            await(other, "onServerMessage(\"" + text + "\")");
        }
        assertTrue(scripts(guest).stream().noneMatch(script -> script.contains("only you")));

        call(guest, "disconnect");
        await(guest, "onDisconnected");
        assertEquals(guestId, args(await(host, "onClientDisconnected")).getString(0));

        // Stopping the server closes the remaining connection, which both the other page and the
        // host report.
        call(host, "stopServer");
        await(host, "onServerStopped");
        await(other, "onDisconnected");
        assertEquals(otherId, args(await(host, "onClientDisconnected")).getString(0));
    }

    @Test
    public void carriesLongUtf8TextsBothWays() throws Exception {
        WebView host = open(), guest = open();
        join(guest, startServer(host), host);
        // In UTF-8 the first text is 200 bytes, which takes the 2-byte length form; the second is
        // 8 bytes times 10000, or 80000, above 65535, so it takes the 8-byte form.
        for (String text : new String[] {"é".repeat(100), "ü漢字".repeat(10000)}) {
            call(guest, "send", "msg", text);
            assertEquals(text, args(await(host, "onMessage")).getString(1));
            call(host, "broadcast", "msg", text);
            assertEquals(text, args(await(guest, "onServerMessage")).getString(0));
        }
    }

    @Test
    public void answersTheRfcHandshakePingFragmentsAndClose() throws Exception {
        WebView host = open();
        try (Socket socket = new Socket("127.0.0.1", startServer(host))) {
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            // A hand-written upgrade request with a fixed key, so the reply's accept value can be
            // compared with a known constant.
            out.write(("GET /chat HTTP/1.1\r\nHost: server.example.com\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            StringBuilder response = new StringBuilder();
            while (response.indexOf("\r\n\r\n") < 0) response.append((char) in.readUnsignedByte());
            assertTrue(response.toString(), response.toString().startsWith("HTTP/1.1 101 "));
            assertTrue(response.toString(), response.toString().contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));

            // masked frames: a ping, a text in two fragments, a close
            out.write(new byte[] {(byte) 0x89, (byte) 0x82, 1, 2, 3, 4, 'h' ^ 1, 'i' ^ 2});
            byte[] pong = new byte[4];
            in.readFully(pong);
            // The pong echoes "hi" unmasked: 0x8A is FIN plus pong, and 2 is the length with no
            // mask bit.
            assertArrayEquals(new byte[] {(byte) 0x8A, 2, 'h', 'i'}, pong);
            // The first frame, 0x01, is text without FIN carrying "he"; the second, 0x80, is a
            // final continuation carrying "llo".
            out.write(new byte[] {0x01, (byte) 0x82, 0, 0, 0, 0, 'h', 'e', (byte) 0x80, (byte) 0x83, 0, 0, 0, 0, 'l', 'l', 'o'});
            assertEquals("hello", args(await(host, "onMessage")).getString(1));
            // A masked close with no payload: the server echoes 0x88, 0 and then closes, so read
            // returns -1.
            out.write(new byte[] {(byte) 0x88, (byte) 0x80, 0, 0, 0, 0});
            byte[] close = new byte[2];
            in.readFully(close);
            assertArrayEquals(new byte[] {(byte) 0x88, 0}, close);
            assertEquals(-1, in.read());
        }
        await(host, "onClientDisconnected");
    }

    @Test
    public void portsThatCannotBeUsedFailCleanly() throws Exception {
        WebView page = open();
        try (ServerSocket taken = new ServerSocket(0)) {
            // startServer on a port bound elsewhere returns an empty string instead of an address.
            assertEquals("", call(page, "startServer", "port", taken.getLocalPort()));
        }
        int closedPort;
        // Binding and then releasing a socket gives a port with nothing listening, so connect
        // fails and is reported as onDisconnected.
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        call(page, "connect", "ip", "127.0.0.1", "port", closedPort);
        await(page, "onDisconnected");
    }
}
