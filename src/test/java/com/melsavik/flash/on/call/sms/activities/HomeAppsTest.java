/*
 * Tests Main's promo grid against a local HTTP server that the feed URL points at. The server
 * answers /feed with the current feed string, answers every other path with a bundled PNG, and
 * records each path requested. One test serves two entries and expects exactly the first two slots
 * filled from the served images. The other expects the nine bundled icons both for an empty feed
 * and with the server stopped. It then destroys a screen while its feed request is still waiting
 * for an answer.
 */
package com.melsavik.flash.on.call.sms.activities;

import android.os.Looper;
import android.widget.ImageView;

import com.melsavik.flash.on.call.sms.Device;
import com.melsavik.flash.on.call.sms.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeAppsTest {

    /**
     * The nine grid image views, in the same order as the expected fallback icons.
     */
    private static final int[] SLOTS = {R.id.ad1, R.id.ad2, R.id.ad3, R.id.ad4, R.id.ad5, R.id.ad6, R.id.ad7, R.id.ad8, R.id.ad9};
    private HttpServer server;
    private String base;
    /**
     * The server thread writes this list and the test thread reads it, so a thread-safe list is
     * used; feed is volatile for the same reason.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private volatile String feed;

    @Before
    public void setUp() throws Exception {
        Device.ready();
        // The path is relative, so the tests must run with the module directory as the working
        // directory.
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/ic_gps.png"));
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            // feed is read at request time, so each test sets it before building the activity that
            // fetches it.
            byte[] body = path.equals("/feed") ? feed.getBytes(StandardCharsets.UTF_8) : png;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        HomeApps.gridUrlString = base + "/feed";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void servedFeedFillsItsSlotsWithTheServedImages() throws Exception {
        feed = "{\"application\":[{\"url\":\"market://one\",\"image\":\"" + base + "/one.png\"},{\"url\":\"market://two\",\"image\":\"" + base + "/two.png\"}]}";
        Main main = Robolectric.setupActivity(Main.class);
        ImageView first = (ImageView) main.findViewById(R.id.ad1);
        ImageView second = (ImageView) main.findViewById(R.id.ad2);

        // The images load off the main thread, and waitFor keeps advancing the looper until both
        // slots hold a drawable or ten seconds pass.
        Device.waitFor(() -> first.getDrawable() != null && second.getDrawable() != null);
        assertTrue(requested.contains("/one.png"));
        assertTrue(requested.contains("/two.png"));
        // With two feed entries only two slots fill; the third stays empty instead of getting a
        // bundled icon.
        assertNull(((ImageView) main.findViewById(R.id.ad3)).getDrawable());
    }

    @Test
    public void emptyFeedOrServerDownShowsTheBundledIcons() throws Exception {
        int[] icons = {R.mipmap.ic_photo_effects, R.mipmap.ic_add_alert_black, R.mipmap.ic_blur, R.mipmap.ic_bokeh,
                R.mipmap.ic_call_block, R.mipmap.ic_caller_speaker, R.mipmap.ic_girl_voice, R.mipmap.ic_catch_egg, R.mipmap.ic_gps};
        feed = "{\"application\":[]}";
        // Run 0 gets the empty feed. The server is then stopped, so run 1 finds no server, and
        // both runs must show the same icons.
        for (int run = 0; run < 2; run++) {
            Main main = Robolectric.setupActivity(Main.class);
            Device.waitFor(() -> ((ImageView) main.findViewById(R.id.ad9)).getDrawable() != null);
            for (int i = 0; i < SLOTS.length; i++) {
                // getCreatedFromResId tells which resource each drawable was made from.
                assertEquals(icons[i], shadowOf(((ImageView) main.findViewById(SLOTS[i])).getDrawable()).getCreatedFromResId());
            }
            server.stop(0);
        }
        // Leaving before the feed fails: the fallback must not touch the detached screen.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            HomeApps.gridUrlString = "http://127.0.0.1:" + silent.getLocalPort() + "/feed";
            Robolectric.buildActivity(Main.class).setup().destroy();
        }
        // Gives the background request a moment, then runs whatever it posted to the main looper.
        // The test fails if that work throws on the destroyed screen.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
