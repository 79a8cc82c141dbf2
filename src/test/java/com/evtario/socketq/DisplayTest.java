package com.evtario.socketq;

import static com.evtario.socketq.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.view.View;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    private Application app;
    private ActivityController<MainActivity> screen;
    private ServiceController<DisplayService> service;
    private final HttpClient http = HttpClient.newHttpClient();

    @Before public void setUp() {
        app = Screens.install(0);
        Store.init(app); Store.reset();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After public void tearDown() { if (service != null) service.destroy(); }

    /** runs the service that the main screen asked for, as Android would */
    private void runService() {
        service = Robolectric.buildService(DisplayService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private HttpResponse<byte[]> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + DisplayService.port + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test public void servesThePageFontsAndLogoAndFreesThePortWhenDestroyed() throws Exception {
        runService();
        assertTrue(DisplayService.running);
        assertEquals(8080, DisplayService.port);
        HttpResponse<byte[]> page = get("/");
        assertEquals("text/html; charset=utf-8", page.headers().firstValue("Content-Type").get());
        assertTrue(new String(page.body(), "UTF-8").contains("new WebSocket"));
        assertEquals(200, get("/index.html").statusCode());
        assertEquals("font/woff2", get("/Yekan.woff2").headers().firstValue("Content-Type").get());
        assertEquals("font/woff", get("/Yekan.woff").headers().firstValue("Content-Type").get());
        assertEquals("font/ttf", get("/Yekan.ttf").headers().firstValue("Content-Type").get());
        assertEquals("image/png", get("/logo.png").headers().firstValue("Content-Type").get());
        assertEquals(404, get("/display.html").statusCode());
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        service.destroy();
        service = null;
        assertFalse(DisplayService.running);
        new ServerSocket(8080).close();
    }

    @Test public void takesTheNextPortWhen8080IsTaken() throws Exception {
        try (ServerSocket taken = new ServerSocket(8080)) {
            runService();
            assertEquals(8081, DisplayService.port);
            assertEquals(200, get("/").statusCode());
        }
    }

    @Test public void refusesToRunOnceTheTrialIsOver() {
        Screens.install(3 * Screens.DAY);
        runService();
        assertNull(DisplayService.server);
        assertFalse(DisplayService.running);
    }

    @Test public void aViewerStartsFromTheLastStateThenGetsCallsAndHeartbeats() throws Exception {
        View main = screen.get().getWindow().getDecorView();
        Screens.type(main, "نام (اختیاری)", "Ali");
        click(main, "ثبت نوبت");
        click(main, "ثبت نوبت");
        click(main, "نفر بعدی");
        runService();
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        WebSocket ws = http.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + DisplayService.port + "/"),
                new WebSocket.Listener() {
                    @Override public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                        got.add(data.toString()); w.request(1); return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        try {
            String first = got.poll(10, TimeUnit.SECONDS);
            assertTrue(first, first.contains("\"number\":1") && first.contains("\"name\":\"Ali\"") && !first.contains("call"));
            screen.pause().resume();
            assertTrue(Screens.shows(main, "تماشاگر: ۱"));
            click(main, "نفر بعدی");
            String call = got.poll(10, TimeUnit.SECONDS);
            assertTrue(call, call.contains("\"number\":2") && call.contains("\"call\":1") && call.contains("\"say\":\"شماره دو\""));
            assertTrue(call, call.contains("\"prev\":[{\"n\":1,\"name\":\"Ali\"}]"));
            assertEquals("{\"hb\":1}", got.poll(12, TimeUnit.SECONDS));
        } finally {
            ws.abort();
        }
    }
}
