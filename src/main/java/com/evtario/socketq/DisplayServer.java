/*
 * Serves a fixed set of asset files over HTTP and keeps a set of open WebSocket clients on the
 * same port, pushing JSON text frames to them. Each asset is read from the app's assets once and
 * then served from an in-memory map. A broadcast that changes the persistent state also stores it
 * in lastJson. Every newly opened socket is sent lastJson first, so a late viewer starts from the
 * latest state instead of waiting for the next change. Live events and heartbeats reach only
 * sockets that are already open.
 */
package com.evtario.socketq;

import android.content.Context;

import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * سرور نمایشگر. هم فایل‌های استاتیک (صفحه نمایش، فونت، لوگو) و هم WebSocket را روی
 * همان پورت سرو می‌کند. فایل‌ها از assets خوانده می‌شوند.
 */
public class DisplayServer extends NanoWSD {

    // آخرین وضعیت تا کلاینت تازه‌وصل، فوراً مقداردهی شود
    public static volatile String lastJson = "{\"number\":0,\"name\":\"\",\"prev\":[]}";

    private final Context context;
    /**
     * Copy-on-write set, so the broadcast loops can remove a failed socket while iterating, and
     * socket callbacks on other threads can add or remove entries during a send.
     */
    private final CopyOnWriteArraySet<WsSocket> clients = new CopyOnWriteArraySet<>();
    /**
     * Maps an asset name to its full bytes. It is filled on the first request and never cleared,
     * so each file is read from assets once per server instance.
     */
    private final ConcurrentHashMap<String, byte[]> cache = new ConcurrentHashMap<>();
    private String html;

    public DisplayServer(Context c, int port) {
        super(port);
        this.context = c.getApplicationContext();
    }

    public int clientCount() { return clients.size(); }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new WsSocket(handshake);
    }

    private byte[] asset(String name) throws IOException {
        byte[] b = cache.get(name);
        if (b == null) {
            InputStream in = context.getAssets().open(name);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            b = bo.toByteArray();
            cache.put(name, b);
        }
        return b;
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        String uri = session.getUri();
        try {
            // Both "/" and "/index.html" serve display.html, decoded as UTF-8.
            if ("/".equals(uri) || "/index.html".equals(uri)) {
                // همیشه تازه (بدون کش مرورگر)
                Response r = newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", new String(asset("display.html"), "UTF-8"));
                r.addHeader("Cache-Control", "no-store");
                return r;
            }
            String mime = null; String f = null;
            // Only these four URIs map to assets; any other path falls through to the 404
            // response.
            if ("/Yekan.woff2".equals(uri)) { mime = "font/woff2"; f = "Yekan.woff2"; }
            else if ("/Yekan.woff".equals(uri)) { mime = "font/woff"; f = "Yekan.woff"; }
            else if ("/Yekan.ttf".equals(uri)) { mime = "font/ttf"; f = "Yekan.ttf"; }
            else if ("/logo.png".equals(uri)) { mime = "image/png"; f = "logo.png"; }
            if (f != null) {
                byte[] b = asset(f);
                Response r = newFixedLengthResponse(Response.Status.OK, mime, new ByteArrayInputStream(b), b.length);
                // 86400 seconds is one day, so browsers may reuse fonts and the logo for 24 hours,
                // unlike the page itself.
                r.addHeader("Cache-Control", "max-age=86400");
                return r;
            }
        } catch (IOException e) {
            // Reached when an asset cannot be opened or read. Nothing is cached for it, so the
            // next request tries again.
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "error");
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404");
    }

    /** رویداد لایو - فقط لحظه‌ای و بدون ذخیره، به کلاینت‌های فعلی. */
    public void broadcastLive(String json) {
        broadcastRaw(json);
    }

    /** وضعیت ماندگار (number/name/prev) + ذخیره برای کلاینت تازه. */
    public void broadcast(String json) {
        lastJson = json;
        // A send that throws IOException drops that client from the set; a RuntimeException is
        // ignored and the client stays.
        for (WsSocket s : clients) {
            try { s.send(json); }
            catch (IOException e) { clients.remove(s); }
            catch (RuntimeException ignored) { }
        }
    }

    /** ضربان قلب: {"hb":1}. */
    public void heartbeat() {
        broadcastRaw("{\"hb\":1}");
    }

    private void broadcastRaw(String json) {
        for (WsSocket s : clients) {
            try { s.send(json); }
            catch (IOException e) { clients.remove(s); }
            catch (RuntimeException ignored) { }
        }
    }

    private class WsSocket extends WebSocket {
        WsSocket(IHTTPSession h) { super(h); }
        @Override protected void onOpen() {
            // The socket is registered first and then sent lastJson; if that first send fails, it
            // is removed again.
            clients.add(this);
            // کلاینت تازه فقط «وضعیت ماندگار» را می‌گیرد
            try { send(lastJson); }
            catch (IOException e) { clients.remove(this); }
        }
        /**
         * Close and exception both just deregister the socket. Incoming messages and pongs are
         * ignored, so clients only receive.
         */
        @Override protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean init) { clients.remove(this); }
        @Override protected void onMessage(WebSocketFrame m) { }
        @Override protected void onPong(WebSocketFrame p) { }
        @Override protected void onException(IOException e) { clients.remove(this); }
    }
}
