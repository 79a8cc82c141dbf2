/*
 * Decides whether the app is still usable: it is when an activation key is stored, or when less
 * than three days have passed since install. Elapsed time uses a stored high-water mark, so the
 * current time it uses never drops below the largest time already seen. guard is the entry point
 * for activities. Once the trial has expired, it stops the display service and shows a modal
 * two-step dialog that closes only when a code's salted SHA-256 matches CODE_HASH. A match also
 * stores the key that makes activated true. All state lives in the private "licence" preferences
 * file.
 */
package com.evtario.socketq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;

public class Licence {
    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 milliseconds.
     */
    private static final long TRIAL_MS = 3L * 24 * 60 * 60 * 1000; // ۳ روز
    // SHA-256 of the activation code (raw code is NOT stored)
    private static final String CODE_HASH = "80daa20df3ddc75b313cd17e5bc7f47a118ee0a26b9a1e3a8b3991cd4921d4eb";
    private static final String SUPPORT_PHONE = "09000000000";

    /**
     * Uses the application context, so the same preferences file is used whichever activity or
     * service asks.
     */
    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("licence", Context.MODE_PRIVATE);
    }

    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters, two per byte, or an empty string
     * if hashing throws.
     */
    private static String sha(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }
    /**
     * The stored activation key is a hash derived from CODE_HASH rather than from the entered
     * code, so activated only compares against this fixed value.
     */
    private static String actKey() { return sha("act:" + CODE_HASH); }

    public static boolean activated(Context c) {
        return actKey().equals(sp(c).getString("k", ""));
    }
    // زمان قابل‌اعتماد: هرگز کمتر از بزرگ‌ترین زمان دیده‌شده؛ تغییر ساعت گوشی مدت تست را پس نمی‌اندازد
    private static long now(Context c) {
        SharedPreferences and = sp(c);
        long t = System.currentTimeMillis();
        // Example: with seen at 1,000 and a clock reading of 900, the method returns 1,000 and
        // writes nothing. A clock reading of 1,200 is stored and returned.
        long seen = and.getLong("seen", 0);
        if (t < seen) return seen; // ساعت عقب کشیده شده => از جلو عقب ندهیم
        and.edit().putLong("seen", t).apply();
        return t;
    }
    // زمان نصب از PackageManager؛ در صورت خطا، مقدار ذخیره‌شده
    private static long installTime(Context c) {
        try {
            android.content.pm.PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return pi.firstInstallTime;
        } catch (Exception e) { /* fallback below */ }
        // Fallback when package info cannot be read: the first call stores the current time under
        // "first", and later calls return that stored value.
        SharedPreferences s = sp(c);
        long f = s.getLong("first", 0);
        if (f == 0) { f = System.currentTimeMillis(); s.edit().putLong("first", f).apply(); }
        return f;
    }
    public static boolean expired(Context c) {
        if (activated(c)) return false;
        // Example: installed at time T, at T + 259,200,000 the difference equals TRIAL_MS and the
        // trial counts as expired.
        return (now(c) - installTime(c)) >= TRIAL_MS;
    }

    private static boolean tryActivate(Context c, String code) {
        // The code is trimmed and prefixed with "socketq:" before hashing, so surrounding spaces
        // are ignored but letter case is not.
        String given = sha("socketq:" + code.trim());
        if (given.equals(CODE_HASH)) {
            // Only a match writes anything; a wrong code leaves the preferences unchanged.
            sp(c).edit().putString("k", actKey()).apply();
            return true;
        }
        return false;
    }

    /**
     * Static, so one dialog is shared across activities, and guard checks it to avoid stacking a
     * second copy.
     */
    private static AlertDialog dialog;

    /** اگر تست تمام شده، خدمات را متوقف و پنجره فعال‌سازی را نشان بده. */
    public static void guard(final Activity a) {
        if (!expired(a)) return;
        // running is cleared here as well, because onDestroy runs only later, once stopService has
        // been processed.
        if (DisplayService.running) {
            DisplayService.stop(a);
            DisplayService.running = false;
        }
        if (dialog != null && dialog.isShowing()) return;
        // Nothing is shown for an activity that is already finishing.
        if (a.isFinishing()) return;

        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(22), Ui.dp(22), Ui.dp(22), Ui.dp(18));
        // The RTL layout direction API exists only from API 17.
        if (Build.VERSION.SDK_INT >= 17) root.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundDrawable(Ui.shape(Color.WHITE, 20, 0, 0));

        TextView msg = Ui.text(a, "اعتبار شما برای تست اپلیکیشن به پایان رسید.\nلطفا کد فعال سازی را وارد کنید یا با پشتیبانی تماس بگیرید.", 16, Ui.TEXT, true);
        msg.setGravity(Gravity.CENTER);
        msg.setLineSpacing(Ui.dp(4), 1f);
        root.addView(msg);

        // Step 1: choices
        final LinearLayout step1 = new LinearLayout(a);
        step1.setOrientation(LinearLayout.VERTICAL);
        Button bAct = Ui.button(a, "فعال‌سازی", Ui.BLUE, Color.WHITE);
        Button bSup = Ui.button(a, "پشتیبانی", Ui.SOFT_GRAY, Ui.TEXT);
        step1.addView(bAct); step1.addView(bSup);
        root.addView(step1);

        // Step 2: code input
        final LinearLayout step2 = new LinearLayout(a);
        step2.setOrientation(LinearLayout.VERTICAL);
        // Step 2 starts hidden. The click listeners below swap the two steps by visibility inside
        // the same root layout.
        step2.setVisibility(View.GONE);
        final EditText inp = Ui.edit(a, "کد فعال‌سازی", false);
        inp.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        inp.setGravity(Gravity.CENTER);
        // LTR text direction, so the code reads left to right inside the RTL layout.
        if (Build.VERSION.SDK_INT >= 17) inp.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
        step2.addView(inp);
        Button ok = Ui.button(a, "تأیید", Ui.GREEN, Color.WHITE);
        Button bBack = Ui.button(a, "بازگشت", Ui.SOFT_GRAY, Ui.TEXT);
        step2.addView(ok); step2.addView(bBack);
        root.addView(step2);

        bAct.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) { step1.setVisibility(View.GONE); step2.setVisibility(View.VISIBLE); inp.requestFocus(); }
        });
        bBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) { step2.setVisibility(View.GONE); step1.setVisibility(View.VISIBLE); }
        });
        bSup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) {
                // Open the dialer with the support number (TEL intent - no CALL_PHONE permission needed)
                try { a.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + SUPPORT_PHONE))); }
                catch (Exception e) { Toast.makeText(a, "تماس: " + Ui.fa(SUPPORT_PHONE), Toast.LENGTH_LONG).show(); }
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) {
                if (tryActivate(a, inp.getText().toString())) {
                    Toast.makeText(a, "فعال‌سازی انجام شد", Toast.LENGTH_SHORT).show();
                    // On success, the dialog is dismissed and cleared so a later guard call can
                    // build a new one. On failure, it stays open.
                    if (dialog != null) dialog.dismiss();
                    dialog = null;
                } else {
                    Toast.makeText(a, "کد فعال‌سازی نادرست است", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The dialog cannot be cancelled or closed by an outside touch, so only a successful
        // activation dismisses it.
        dialog = new AlertDialog.Builder(a).setView(root).setCancelable(false).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0)); // شفاف تا گوشه‌های گرد دیده شود
            // ADJUST_RESIZE lets the dialog window shrink when the keyboard opens, so the code
            // field stays visible.
            dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
}
