/*
 * Runs as a foreground service that starts a DisplayServer on the first free port from 8080 to
 * 8089. While it runs, it holds wake and Wi-Fi locks and sends a heartbeat to all viewers every
 * ten seconds. Other code reaches it through static members: push stores the persistent state and
 * hands live events to a single background sender thread, while server, port and running expose
 * the current state. onStartCommand enters the foreground before anything else, stops if the
 * licence has expired, and creates the server, locks and timer only once; onDestroy undoes them.
 * getLocalIp picks the LAN address viewers connect to.
 */
package com.evtario.socketq;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * سرویس نمایشگر: سرور وب را اجرا می‌کند و وضعیت لایو و ماندگار را
 * از طریق WebSocket پخش می‌کند.
 */
public class DisplayService extends Service {
    /**
     * Static and volatile because push, the heartbeat timer and onDestroy read it from different
     * threads. It is null while no server is running.
     */
    public static volatile DisplayServer server;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Set to the port the server actually bound, one of 8080 to 8089.
     */
    public static volatile int port = 8080;
    public static volatile boolean running = false;

    private static final String CHANNEL = "display";

    // ارسال به کلاینت‌ها در یک ترد جدا
    private static final ExecutorService SEND = Executors.newSingleThreadExecutor();

    /** لایوِ نوبت + آخرین وضعیتِ ماندگار (برای تماشاگرِ تازه) */
    public static void push(final String persistent, final String live) {
        // The persistent state is only stored, not sent. Current viewers get just the live event,
        // and lastJson is what each newly connecting viewer receives first.
        DisplayServer.lastJson = persistent;
        final DisplayServer s = server;
        // With no server the live event is dropped, but lastJson has already been updated.
        if (s == null) return;
        SEND.execute(new Runnable() { public void run() { s.broadcastLive(live); } });
    }

    public static void start(Context c) {
        Intent i = new Intent(c, DisplayService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            // Called through reflection; if the call fails, the plain startService call below is
            // used instead.
            try { Context.class.getMethod("startForegroundService", Intent.class).invoke(c, i); return; }
            catch (Exception e) { /* fallback below */ }
        }
        c.startService(i);
    }
    public static void stop(Context c) { c.stopService(new Intent(c, DisplayService.class)); }

    private ScheduledExecutorService timer;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Store.init(this);
        // اول foreground شود
        try {
            Notification n = buildNotification();
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else
                startForeground(1, n);
        } catch (Exception e) {
            // If the service cannot enter the foreground, it stops itself and asks not to be
            // restarted.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Checked only after startForeground has run, which is why stopForeground is called before
        // stopSelf.
        if (Licence.expired(this)) { stopForeground(true); stopSelf(); return START_NOT_STICKY; }
        // Repeated start commands reach here with a server already running and skip setup, so the
        // locks, server and timer are created only once.
        if (server == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "queue:display");
            wakeLock.acquire();
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "queue:wifi");
            wifiLock.acquire();
            // کلاینت تازه از اولین لحظه با وضعیت ماندگار واقعی شروع کند (نه مقدار پیش‌فرضِ خالی)
            DisplayServer.lastJson = Store.displayJson();
            // Tries ten ports in order; a port that cannot be bound throws, and the next one is
            // tried. If all ten fail, server stays null and running becomes false, while the
            // heartbeat timer below still runs and does nothing.
            for (int p = 8080; p < 8090; p++) {
                try {
                    DisplayServer s = new DisplayServer(this, p);
                    // The 0 passed to start is the socket read timeout, meaning connections get no
                    // read timeout.
                    s.start(0);
                    server = s; port = p; break;
                } catch (Exception e) { /* try next */ }
            }
            // ضربانِ قلب: هر ۱۰ ثانیه به تماشاگرها
            timer = Executors.newSingleThreadScheduledExecutor();
            // The first heartbeat fires after 10 seconds and then every 10 seconds. server is
            // re-read on each run, so a cleared server is skipped.
            timer.scheduleAtFixedRate(new Runnable() { public void run() {
                DisplayServer s = server;
                if (s != null) s.heartbeat();
            }}, 10, 10, TimeUnit.SECONDS);
        }
        running = server != null;
        return START_STICKY;
    }

    private Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                // The channel is created through reflection with low importance. Any failure is
                // ignored, and the notification is still built.
                Class<?> ch = Class.forName("android.app.NotificationChannel");
                Object chan = ch.getConstructor(String.class, CharSequence.class, int.class)
                        .newInstance(CHANNEL, "SocketQ", NotificationManager.IMPORTANCE_LOW);
                nm.getClass().getMethod("createNotificationChannel", ch).invoke(nm, chan);
            } catch (Exception e) { /* ignore */ }
        }
        // FLAG_IMMUTABLE is passed only from API 23, where it exists; tapping the notification
        // opens MainActivity.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        Notification.Builder b = new Notification.Builder(this)
                .setContentTitle("SocketQ - نمایشگر فعال است")
                .setContentText("تلویزیون را به آدرس نمایشگر وصل کنید")
                .setSmallIcon(android.R.drawable.ic_menu_view)
                .setContentIntent(pi)
                .setOngoing(true);
        if (Build.VERSION.SDK_INT >= 26) {
            try { Notification.Builder.class.getMethod("setChannelId", String.class).invoke(b, CHANNEL); }
            catch (Exception e) { /* ignore */ }
        }
        return b.build();
    }

    @Override public void onDestroy() {
        running = false;
        // The timer is stopped first so no heartbeat runs against a stopping server. server is
        // then nulled so later push calls return early.
        if (timer != null) timer.shutdownNow();
        if (server != null) { server.stop(); server = null; }
        // Locks are released only if held, so a destroy that never went through setup does not
        // throw.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /** آی‌پی WiFi/LAN دستگاه. */
    public static String getLocalIp() {
        String best = null;
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Skips interfaces that are down or loopback, and considers only IPv4 addresses
                // starting with 192.168., 10. or 172.
                if (!iface.isUp() || iface.isLoopback()) continue;
                String name = iface.getName();
                for (InetAddress a : Collections.list(iface.getInetAddresses())) {
                    if (a instanceof Inet4Address) {
                        String ip = a.getHostAddress();
                        boolean priv = ip.startsWith("192.168.") || ip.startsWith("10.") || ip.startsWith("172.");
                        if (!priv) continue;
                        if (name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan"))
                            return ip; // WiFi/هات‌اسپات اولویت دارد
                        if (best == null && !(name.startsWith("rmnet") || name.startsWith("ccmni")))
                            best = ip;
                    }
                }
            }
        } catch (Exception e) { /* ignore */ }
        // Returns null when no interface qualifies or listing them throws.
        return best;
    }
}
