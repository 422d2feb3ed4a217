/*
 * Tests OKHttp3Api against a local HttpServer. Its handler echoes the request method and body,
 * answers 404 on /missing and holds /slow until the release latch opens. Each call reports through
 * listener, which stores a string in answer, prefixed "off main: " when the callback ran off the
 * main looper. await polls until answer is set and clears it for the next call. The tests cover
 * GET and POST, a server error, a refused connection, no active network, and the progress dialog
 * with cancel.
 */
package com.melsavik.flash.on.call.sms.http;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.melsavik.flash.on.call.sms.Device;
import com.melsavik.flash.on.call.sms.GlobalApp;
import com.melsavik.flash.on.call.sms.activities.BaseActivity;
import com.melsavik.flash.on.call.sms.customevent.ResponseApi;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.logging.HttpLoggingInterceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OKHttp3ApiTest {

    private HttpServer server;
    private String base;
    /**
     * Incremented on server threads, so it is atomic; the no-network test expects it to stay 0.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds /slow requests until counted down; tearDown also counts it down so that a held handler
     * thread can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private BaseActivity activity;
    /**
     * Written by the listener and read by the test thread inside waitFor, so it is volatile.
     */
    private volatile String answer;

    /**
     * Records what the API reports, and that it reports on the main thread.
     */
    private final ResponseApi listener = new ResponseApi() {
        private void answer(String text) {
            // An empty prefix on the main thread keeps expected strings short: "GET " rather than
            // "off main: GET ".
            answer = (Looper.myLooper() == Looper.getMainLooper() ? "" : "off main: ") + text;
        }

        @Override
        public void onResponse(String response) {
            answer(response);
        }

        @Override
        public void onFailed(String message) {
            answer("failed: " + message);
        }

        @Override
        public void onNetworkNotAvailable() {
            answer("no network");
        }
    };

    @Before
    public void setUp() throws Exception {
        Device.ready();
        // Port 0 lets the system choose a free port; base is built from the bound port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a second request be served while a /slow request waits on the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow")) {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The reply begins with the method and a space, so a GET with no body echoes "GET "
            // and a POST of {"a":1} echoes "POST {"a":1}".
            body.write((exchange.getRequestMethod() + " ").getBytes(StandardCharsets.UTF_8));
            try (InputStream in = exchange.getRequestBody()) {
                int b;
                while ((b = in.read()) != -1) {
                    body.write(b);
                }
            }
            // The whole body is buffered first so that its length is known before the headers are
            // sent; only /missing gets 404.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.toByteArray());
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.setupActivity(BaseActivity.class);
    }

    @After
    public void tearDown() {
        // Release comes before stop so that no handler stays blocked on the latch.
        release.countDown();
        server.stop(0);
    }

    private String await() throws Exception {
        // Taking and clearing answer lets one test wait for several calls in a row.
        Device.waitFor(() -> answer != null);
        String text = answer;
        answer = null;
        return text;
    }

    @Test
    public void getAndPostDeliverTheBodyOnTheMainThread() throws Exception {
        new OKHttp3Api(activity, listener).callGetRequest(base + "/echo", "Loading");
        assertEquals("GET ", await());
        new OKHttp3Api(activity, listener).callPostRequest(base + "/echo", "Loading", "{\"a\":1}");
        assertEquals("POST {\"a\":1}", await());
        // The app-wide client's first interceptor is an HttpLoggingInterceptor at level NONE, so
        // request and response bodies are not logged.
        assertEquals(HttpLoggingInterceptor.Level.NONE, ((HttpLoggingInterceptor) ((GlobalApp) activity.getApplication()).getOkHttpClient().interceptors().get(0)).getLevel());
    }

    @Test
    public void notFoundAndClosedPortAreReportedAsFailures() throws Exception {
        new OKHttp3Api(activity, listener).callGetRequest(base + "/missing", "Loading");
        // A 404 is reported as "Server is not Responding"; after the server stops, the refused
        // connection is reported as "Internet is not available".
        assertEquals("failed: Server is not Responding", await());
        server.stop(0);
        new OKHttp3Api(activity, listener).callGetRequest(base + "/echo", "Loading");
        assertEquals("failed: Internet is not available", await());
    }

    @Test
    public void withoutANetworkNothingIsSent() throws Exception {
        // With a null active network the API reports no network synchronously, since answer is
        // read without waiting, and no request reaches the server.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new OKHttp3Api(activity, listener).callGetRequest(base + "/echo", "Loading");
        assertEquals("no network", answer);
        assertEquals(0, requests.get());
    }

    @Test
    public void progressShowsUntilTheAnswerAndCancelClosesIt() throws Exception {
        OKHttp3Api api = new OKHttp3Api(activity, listener);
        // The first /slow call blocks on the latch, so the dialog is still showing when cancelCall
        // runs. Cancel must close the dialog and must not report a failure; the sleep and looper
        // idle give a late callback time to appear.
        api.setProgressShow(true);
        api.callGetRequest(base + "/slow", "Loading");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        api.cancelCall();
        assertFalse(progress.isShowing());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a cancel is no failure", null, answer);

        // Opening the latch lets the second /slow request finish; the dialog stays up until the
        // answer arrives and then closes.
        release.countDown();
        api.callGetRequest(base + "/slow", "Loading");
        progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("GET ", await());
        assertFalse(progress.isShowing());
    }
}
