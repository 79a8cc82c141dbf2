/*
 * The app's main screen, built in code right to left with the Ui helpers. It starts the display
 * service, shows the address the TV opens and how many viewers are connected, and runs the queue
 * through Store: register (with a ticket from PrinterManager while printing is on), call next,
 * call a given number, take a number off the waiting list and reset. Each call is published to the
 * display with its event and, while "speak on phone" is on, spoken with TextToSpeech in Persian.
 * Licence.guard runs on every resume.
 */
package com.evtario.socketq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {
    private TextView address, status, curNum, curName, lastReg, waitList, histList;
    private EditText callEdit, nameEdit, removeEdit;
    private TextToSpeech tts;
    /** Refreshes the display card while the screen is shown, so the viewer count stays current. */
    private final Handler tick = new Handler(Looper.getMainLooper());
    private final Runnable tickRun = new Runnable() { public void run() { refreshDisplay(); tick.postDelayed(this, 3000); } };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.init(this); Ui.styleWindow(this);
        Store.init(this);
        DisplayService.start(this);
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override public void onInit(int st) { if (st == TextToSpeech.SUCCESS) tts.setLanguage(new Locale("fa", "IR")); }
        });

        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(Ui.BG);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(16), Ui.dp(16), Ui.dp(16), Ui.dp(32));
        scroll.addView(root);
        if (Build.VERSION.SDK_INT >= 17) root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.addView(Ui.text(this, "نوبت‌دهی", 22, Ui.TEXT, true));

        // نمایشگر
        LinearLayout disp = Ui.card(this);
        disp.addView(Ui.text(this, "آدرس نمایشگر (در مرورگر تلویزیون)", 16, Ui.TEXT, true));
        address = Ui.text(this, "", 18, Ui.BLUE, true);
        disp.addView(address);
        status = Ui.text(this, "", 13, Ui.MUTED, false);
        disp.addView(status);
        root.addView(disp);

        // نوبت فعلی
        LinearLayout cur = Ui.card(this);
        cur.addView(Ui.text(this, "نوبت فعلی", 16, Ui.TEXT, true));
        curNum = Ui.text(this, "", 44, Ui.TEAL, true);
        cur.addView(curNum);
        curName = Ui.text(this, "", 16, Ui.MUTED, false);
        cur.addView(curName);
        Button next = Ui.button(this, "نفر بعدی", Ui.GREEN, Color.WHITE);
        next.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (!Store.callNext()) { toast("کسی در صف نیست"); return; }
            announce();
        }});
        cur.addView(next);
        callEdit = Ui.edit(this, "شماره نوبت", true);
        cur.addView(callEdit);
        Button call = Ui.button(this, "فراخوانی این شماره", Ui.SOFT_BLUE, Ui.BLUE);
        call.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            int n = number(callEdit);
            if (n <= 0) { toast("شماره نوبت را وارد کنید"); return; }
            Store.callNumber(n);
            callEdit.setText("");
            announce();
        }});
        cur.addView(call);
        root.addView(cur);

        // ثبت نوبت
        LinearLayout reg = Ui.card(this);
        reg.addView(Ui.text(this, "ثبت نوبت", 16, Ui.TEXT, true));
        nameEdit = Ui.edit(this, "نام (اختیاری)", false);
        reg.addView(nameEdit);
        Button add = Ui.button(this, "ثبت نوبت", Ui.BLUE, Color.WHITE);
        add.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            String nm = nameEdit.getText().toString().trim();
            int n = Store.register(nm);
            nameEdit.setText("");
            lastReg.setText("نوبت ثبت‌شده: " + Ui.fa(n) + (nm.length() > 0 ? " - " + nm : ""));
            refresh();
            PrinterManager.printTicket(MainActivity.this, n, nm, false);
        }});
        reg.addView(add);
        lastReg = Ui.text(this, "", 18, Ui.TEXT, true);
        reg.addView(lastReg);
        root.addView(reg);

        // در صف
        LinearLayout wait = Ui.card(this);
        wait.addView(Ui.text(this, "در صف", 16, Ui.TEXT, true));
        waitList = Ui.text(this, "", 15, Ui.TEXT, false);
        wait.addView(waitList);
        removeEdit = Ui.edit(this, "شماره برای حذف از صف", true);
        wait.addView(removeEdit);
        Button remove = Ui.button(this, "حذف از صف", Ui.SOFT_GRAY, Ui.RED);
        remove.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            int n = number(removeEdit);
            String nm = Store.waitingName(n);
            if (nm == null) { toast("این شماره در صف نیست"); return; }
            Store.removeWaiting(n);
            removeEdit.setText("");
            toast("نوبت " + Ui.fa(n) + (nm.length() > 0 ? " (" + nm + ")" : "") + " از صف حذف شد");
            refresh();
        }});
        wait.addView(remove);
        root.addView(wait);

        // چهار نوبت آخر
        LinearLayout hist = Ui.card(this);
        hist.addView(Ui.text(this, "نوبت‌های قبلی", 16, Ui.TEXT, true));
        histList = Ui.text(this, "", 15, Ui.MUTED, false);
        hist.addView(histList);
        root.addView(hist);

        // تنظیمات
        LinearLayout set = Ui.card(this);
        Switch speak = new Switch(this); speak.setText("خواندن نوبت با صدای گوشی");
        speak.setTypeface(Ui.tf); speak.setTextSize(16); speak.setTextColor(Ui.TEXT);
        speak.setChecked(Store.speakOnPhone());
        speak.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean checked) { Store.setSpeakOnPhone(checked); }
        });
        set.addView(speak);
        Button printer = Ui.button(this, "تنظیمات چاپگر", Ui.SOFT_BLUE, Ui.BLUE);
        printer.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            startActivity(new Intent(MainActivity.this, PrinterSettingsActivity.class));
        }});
        set.addView(printer);
        Button reset = Ui.button(this, "شروع دوباره صف", Ui.RED, Color.WHITE);
        reset.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            new AlertDialog.Builder(MainActivity.this)
                .setMessage("همه نوبت‌ها پاک شود و شماره‌ها از ۱ شروع شوند؟")
                .setPositiveButton("پاک کن", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int i) { Store.reset(); Store.publish(); lastReg.setText(""); refresh(); } })
                .setNegativeButton("انصراف", null).show();
        }});
        set.addView(reset);
        root.addView(set);

        setContentView(scroll);
    }

    private static int number(EditText e) {
        try { return Integer.parseInt(e.getText().toString().trim()); } catch (Exception ig) { return 0; }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /** a call reaches the display with its event, and the phone speaks it while that is on */
    private void announce() {
        Store.publish(true);
        if (Store.speakOnPhone()) tts.speak(Store.sayText(), TextToSpeech.QUEUE_FLUSH, null, "call");
        refresh();
    }

    private void refreshDisplay() {
        String ip = DisplayService.getLocalIp();
        address.setText(ip == null ? "گوشی به شبکه Wi-Fi وصل نیست" : "http://" + ip + ":" + DisplayService.port);
        DisplayServer s = DisplayService.server;
        status.setText(DisplayService.running
                ? "نمایشگر فعال است - تماشاگر: " + Ui.fa(s == null ? 0 : s.clientCount())
                : "نمایشگر خاموش است");
    }

    private void refresh() {
        refreshDisplay();
        int c = Store.current();
        curNum.setText(c == 0 ? "-" : Ui.fa(c));
        curName.setText(Store.currentName());
        waitList.setText(lines(Store.waiting(), "صف خالی است"));
        histList.setText(lines(Store.history(), "-"));
    }

    private static String lines(List<String[]> l, String empty) {
        StringBuilder sb = new StringBuilder();
        for (String[] t : l) sb.append(sb.length() > 0 ? "\n" : "").append(Ui.fa(t[0])).append(t[1].length() > 0 ? " - " + t[1] : "");
        return sb.length() == 0 ? empty : sb.toString();
    }

    @Override protected void onResume() {
        super.onResume();
        Licence.guard(this);
        refresh();
        tick.postDelayed(tickRun, 3000);
    }

    @Override protected void onPause() {
        super.onPause();
        tick.removeCallbacks(tickRun);
    }

    @Override protected void onDestroy() {
        tts.shutdown();
        super.onDestroy();
    }
}
