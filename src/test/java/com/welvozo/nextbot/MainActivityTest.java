/*
 * Checks that MainActivity loads its asset page with JavaScript and the bridge, that the bridge
 * answers malformed, method-less or unknown requests with an empty string, and that destroying the
 * activity stops a server it started.
 */
package com.welvozo.nextbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startsThePageWithTheBridgeAndStopsItsServerWhenDestroyed() throws Exception {
        WebView page = open();
        assertEquals("com.welvozo.nextbot", page.getContext().getPackageName());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream html = page.getContext().getAssets().open("index.html")) {
            assertTrue(new String(html.readAllBytes(), StandardCharsets.UTF_8).contains("NativeBridge.call("));
        }

        assertTrue(call(page, "getLocalIP").matches(IPV4));
        assertEquals("", bridge(page).call("not json"));
        assertEquals("", bridge(page).call("{\"args\":{}}"));
        assertEquals("", bridge(page).call("{\"method\":\"fly\"}"));

        call(page, "startServer", "port", 0);
        // Port 0 lets the server pick a free port, which onServerStarted reports as its second
        // argument.
        int port = args(await(page, "onServerStarted")).getInt(1);
        close(page);
        // A refused connection after close shows that destroying the activity shut the listening
        // socket.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
    }
}
