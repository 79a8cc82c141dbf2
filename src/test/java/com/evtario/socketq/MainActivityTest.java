package com.evtario.socketq;

import static com.evtario.socketq.Screens.click;
import static com.evtario.socketq.Screens.shows;
import static com.evtario.socketq.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private ActivityController<MainActivity> screen;
    private View root;

    @Before public void open() {
        app = Screens.install(0);
        // Store keeps its preferences in a static across tests: start each from an empty queue
        Store.init(app); Store.reset(); Store.setSpeakOnPhone(false);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        root = screen.get().getWindow().getDecorView();
    }

    private void register(String name) {
        type(root, "نام (اختیاری)", name);
        click(root, "ثبت نوبت");
    }

    private static String waiting() {
        StringBuilder sb = new StringBuilder();
        for (String[] w : Store.waiting()) sb.append(w[0]).append(':').append(w[1]).append(' ');
        return sb.toString().trim();
    }

    @Test public void registersTicketsWithAndWithoutName() {
        register("Ali");
        register("");
        assertEquals("1:Ali 2:", waiting());
        assertTrue(shows(root, "نوبت ثبت‌شده: ۲"));
        assertTrue(shows(root, "۱ - Ali"));
    }

    @Test public void callNextServesTheOldestAndPublishesTheCall() {
        register("Ali");
        register("Sara");
        click(root, "نفر بعدی");
        assertEquals(1, Store.current());
        assertEquals("2:Sara", waiting());
        assertTrue(DisplayServer.lastJson.contains("\"number\":1"));
        assertTrue(shows(root, "Ali"));
    }

    @Test public void harmlessMistakesGiveAShortMessage() {
        click(root, "نفر بعدی");
        assertEquals("کسی در صف نیست", ShadowToast.getTextOfLatestToast());
        click(root, "فراخوانی این شماره");
        assertEquals("شماره نوبت را وارد کنید", ShadowToast.getTextOfLatestToast());
        type(root, "شماره برای حذف از صف", "7");
        click(root, "حذف از صف");
        assertEquals("این شماره در صف نیست", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Store.current());
    }

    @Test public void callsAGivenNumberAndKeepsTheCounterAhead() {
        type(root, "شماره نوبت", "5");
        click(root, "فراخوانی این شماره");
        assertEquals(5, Store.current());
        register("");
        assertEquals("6:", waiting());
    }

    @Test public void takesANumberOffTheWaitingList() {
        register("Ali");
        register("Sara");
        type(root, "شماره برای حذف از صف", "1");
        click(root, "حذف از صف");
        assertEquals("2:Sara", waiting());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Ali"));
    }

    @Test public void showsTheCurrentTicketAndTheLastFourServed() {
        for (int i = 1; i <= 6; i++) register("n" + i);
        for (int i = 1; i <= 6; i++) click(root, "نفر بعدی");
        assertTrue(shows(root, "۶"));
        List<String[]> h = Store.history();
        assertEquals(4, h.size());
        assertEquals("5", h.get(0)[0]);
        assertTrue(shows(root, "۵ - n5\n۴ - n4\n۳ - n3\n۲ - n2"));
    }

    @Test public void resetAfterConfirmationClearsQueueAndDisplayButKeepsSpeaking() {
        register("Ali");
        click(root, "نفر بعدی");
        Store.setSpeakOnPhone(true);
        click(root, "شروع دوباره صف");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Store.current());
        assertEquals("", waiting());
        assertTrue(Store.speakOnPhone());
        assertTrue(DisplayServer.lastJson.contains("\"number\":0"));
        register("");
        assertEquals("1:", waiting());
    }

    @Test public void aCallIsSpokenOnThePhoneWhileSpeakingIsOn() {
        register("Ali");
        register("");
        click(root, "نفر بعدی");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(null, tts.getLastSpokenText());
        Screens.find(root, "خواندن نوبت با صدای گوشی", false).performClick();
        click(root, "نفر بعدی");
        assertEquals("شماره دو", tts.getLastSpokenText());
    }

    @Test public void afterTheTrialTheDisplayStopsAndOnlyActivationOrSupportRemain() {
        ServiceController<DisplayService> service =
                Robolectric.buildService(DisplayService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        try {
            assertTrue(DisplayService.running);
            Screens.install(3 * Screens.DAY);
            screen.pause().resume();
            assertFalse(DisplayService.running);
            assertEquals(DisplayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            View dialog = d.getWindow().getDecorView();
            click(dialog, "فعال‌سازی");
            type(dialog, "کد فعال‌سازی", "wrong");
            click(dialog, "تأیید");
            assertEquals("کد فعال‌سازی نادرست است", ShadowToast.getTextOfLatestToast());
            assertTrue(d.isShowing());
            click(dialog, "بازگشت");
            click(dialog, "پشتیبانی");
            Intent dial = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:09000000000", dial.getDataString());
        } finally {
            service.destroy();
        }
    }
}
