package com.evtario.socketq;

import static com.evtario.socketq.Screens.click;
import static com.evtario.socketq.Screens.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterTest.SystemPrintService.class)
public class PrinterTest {
    /** the system's print service: it takes the job that the app hands to PrintManager */
    @Implements(PrintManager.class)
    public static class SystemPrintService {
        static String job;
        static PrintDocumentAdapter adapter;
        @Implementation protected PrintJob print(String name, PrintDocumentAdapter a, PrintAttributes attributes) {
            job = name; adapter = a; return null;
        }
    }

    private Application app;
    private ServerSocket printer;
    private SharedPreferences sp;

    @Before public void setUp() throws Exception {
        app = Screens.install(0);
        Store.init(app); Store.reset();
        printer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        printer.setSoTimeout(10000);
        sp = PrinterManager.sp(app);
        sp.edit().clear().apply();
    }

    @After public void tearDown() throws Exception { printer.close(); }

    private static byte[] readJob(InputStream in) throws Exception {
        DataInputStream d = new DataInputStream(in);
        byte[] head = new byte[10];
        d.readFully(head);
        assertArrayEquals(new byte[]{0x1B, '@', 0x1D, 'v', '0', 0}, Arrays.copyOf(head, 6));
        int row = (head[6] & 0xFF) | (head[7] & 0xFF) << 8, h = (head[8] & 0xFF) | (head[9] & 0xFF) << 8;
        byte[] job = Arrays.copyOf(head, 10 + row * h);
        d.readFully(job, 10, row * h);
        return job;
    }

    private static int rowBytes(byte[] job) { return (job[6] & 0xFF) | (job[7] & 0xFF) << 8; }

    private static boolean inked(byte[] job) {
        for (int i = 10; i < job.length; i++) if (job[i] != 0) return true;
        return false;
    }

    private byte[] networkJob() throws Exception {
        try (Socket s = printer.accept()) { return readJob(s.getInputStream()); }
    }

    private void waitForToast() throws InterruptedException {
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View settings(ActivityController<PrinterSettingsActivity> c) {
        return c.get().getWindow().getDecorView();
    }

    @Test public void testPrintReachesTheNetworkPrinterAsWideAsThePaper() throws Exception {
        View s = settings(Robolectric.buildActivity(PrinterSettingsActivity.class).setup());
        click(s, "شبکه / Wi-Fi (آدرس IP)");
        type(s, "آدرس IP چاپگر، مثلاً 192.168.1.50", "127.0.0.1");
        type(s, "پورت (پیش‌فرض 9100)", String.valueOf(printer.getLocalPort()));
        click(s, "۸۰ میلی‌متر");
        click(s, "چاپ آزمایشی");
        byte[] job = networkJob();
        assertEquals(576 / 8, rowBytes(job));
        assertTrue(inked(job));
    }

    @Test public void aRegistrationPrintsOnlyWhilePrintingIsOn() throws Exception {
        sp.edit().putInt("mode", 1).putString("host", "127.0.0.1").putInt("port", printer.getLocalPort()).apply();
        View main = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        click(main, "ثبت نوبت");
        printer.setSoTimeout(1500);
        try { printer.accept().close(); fail("printed while printing is off"); } catch (SocketTimeoutException expected) { }
        sp.edit().putBoolean("enabled", true).apply();
        click(main, "ثبت نوبت");
        printer.setSoTimeout(10000);
        assertEquals(384 / 8, rowBytes(networkJob()));
    }

    @Test public void anUnreachablePrinterGivesAMessageAndTheTicketStays() throws Exception {
        printer.close();
        sp.edit().putBoolean("enabled", true).putInt("mode", 1).putString("host", "127.0.0.1")
                .putInt("port", printer.getLocalPort()).apply();
        View main = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        click(main, "ثبت نوبت");
        waitForToast();
        assertEquals("چاپگر در دسترس نیست", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Store.waiting().size());
    }

    @Test public void bluetoothPrintGoesToThePickedPairedPrinter() throws Exception {
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice dev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(dev).setName("Printer58");
        shadowOf(adapter).setBondedDevices(Collections.singleton(dev));
        View s = settings(Robolectric.buildActivity(PrinterSettingsActivity.class).setup());
        click(s, "بلوتوث (چاپگر حرارتی)");
        click(s, "انتخاب چاپگر جفت‌شده");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("00:11:22:33:44:55", sp.getString("btAddr", ""));
        assertEquals("Printer58", sp.getString("btName", ""));
        InputStream sink = shadowOf(dev.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        click(s, "چاپ آزمایشی");
        assertTrue(inked(readJob(sink)));
    }

    @Test public void printServiceModeHandsAOnePageJobToPrintManager() throws Exception {
        sp.edit().putInt("mode", 2).apply();
        Activity a = Robolectric.buildActivity(PrinterSettingsActivity.class).setup().get();
        click(a.getWindow().getDecorView(), "چاپ آزمایشی");
        assertEquals("SocketQ 123", SystemPrintService.job);
        final int[] pages = {0};
        SystemPrintService.adapter.onLayout(null, null, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(android.print.PrintDocumentInfo info, boolean changed) { pages[0] = info.getPageCount(); }
        }, null);
        assertEquals(1, pages[0]);
    }

    @Test public void settingsAreKeptWhenTheScreenIsLeft() {
        ActivityController<PrinterSettingsActivity> c = Robolectric.buildActivity(PrinterSettingsActivity.class).setup();
        View s = settings(c);
        click(s, "شبکه / Wi-Fi (آدرس IP)");
        type(s, "آدرس IP چاپگر، مثلاً 192.168.1.50", "127.0.0.1");
        type(s, "پورت (پیش‌فرض 9100)", "9101");
        click(s, "اندازه دلخواه");
        type(s, "عرض کاغذ به میلی‌متر، مثلاً 72", "72");
        type(s, "مثلاً نام مطب یا مجموعه", "Clinic");
        c.pause().stop().destroy();
        assertEquals(1, sp.getInt("mode", 0));
        assertEquals("127.0.0.1", sp.getString("host", ""));
        assertEquals(9101, sp.getInt("port", 0));
        assertEquals(72, sp.getInt("paperMm", 0));
        assertEquals("Clinic", sp.getString("header", ""));
        View again = settings(Robolectric.buildActivity(PrinterSettingsActivity.class).setup());
        assertEquals("72", Screens.find(again, "عرض کاغذ به میلی‌متر، مثلاً 72", false).getText().toString());
    }
}
