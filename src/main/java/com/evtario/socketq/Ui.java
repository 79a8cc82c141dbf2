/*
 * Builds the app's views in code with a shared typeface, palette and sizing. init loads the font
 * once and records the screen density that dp uses to turn density-independent sizes into pixels,
 * so it should run before the other helpers. The factory methods combine shape, lp and dp to
 * return ready-styled text views, cards, buttons and inputs, and fa converts digits for display.
 */
package com.evtario.socketq;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shared visual style (persian font, light background + card look).
 */
public class Ui {
    /**
     * Loaded on the first init and applied to every view the factories create; null until then.
     */
    public static Typeface tf;

    public static final int BG = Color.parseColor("#F1F4F9");
    public static final int LINE = Color.parseColor("#E2E8F0");
    public static final int TEXT = Color.parseColor("#0F172A");
    public static final int MUTED = Color.parseColor("#64748B");
    public static final int BLUE = Color.parseColor("#2563EB");
    public static final int GREEN = Color.parseColor("#16A34A");
    public static final int TEAL = Color.parseColor("#0D9488");
    public static final int ORANGE = Color.parseColor("#F59E0B");
    public static final int RED = Color.parseColor("#DC2626");
    public static final int CARD = Color.WHITE;
    public static final int SOFT_BLUE = Color.parseColor("#E8F0FE");
    public static final int SOFT_GRAY = Color.parseColor("#EEF2F7");

    /**
     * Defaults to 1, so dp returns unscaled values if init has not run; refreshed on every init
     * call.
     */
    private static float density = 1f;

    public static void init(Context c) {
        if (tf == null) tf = Typeface.createFromAsset(c.getAssets(), "Yekan.ttf");
        density = c.getResources().getDisplayMetrics().density;
    }

    /** system bars colored like the light background, with dark status-bar (and on 26+ nav-bar) icons */
    public static void styleWindow(Activity a) {
        // Colouring the bars needs API 21 and the dark-icon flags need 23 and 26, so each step is
        // gated by version.
        if (Build.VERSION.SDK_INT >= 21) {
            a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            a.getWindow().setStatusBarColor(BG);
            a.getWindow().setNavigationBarColor(BG);
        }
        if (Build.VERSION.SDK_INT >= 23) {
            int f = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= 26) f |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            a.getWindow().getDecorView().setSystemUiVisibility(f);
        }
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel, e.g. 10 at density 2.75 gives 27.5
     * + 0.5 = 28.
     */
    public static int dp(int v) { return (int) (v * density + 0.5f); }

    public static GradientDrawable shape(int color, int radiusDp, int strokeColor, int strokeDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        // A stroke width of 0 or less means no border, which is how buttons and inputs get a flat
        // fill.
        if (strokeDp > 0) d.setStroke(dp(strokeDp), strokeColor);
        return d;
    }

    /**
     * w and h are passed on as raw layout values (MATCH_PARENT, WRAP_CONTENT or pixels), while only
     * the top margin is converted from dp.
     */
    public static LinearLayout.LayoutParams lp(int w, int h, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.topMargin = dp(topDp);
        return p;
    }

    public static TextView text(Context c, String s, int spSize, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(spSize);
        t.setTextColor(color);
        t.setTypeface(tf, bold ? Typeface.BOLD : Typeface.NORMAL);
        return t;
    }

    public static LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(dp(16), dp(14), dp(16), dp(16));
        // Full width, content height and a 12dp gap above, with a thin LINE border on the white
        // fill.
        l.setBackgroundDrawable(shape(CARD, 18, LINE, 1));
        l.setLayoutParams(lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 12));
        return l;
    }

    public static Button button(Context c, String label, int bg, int fg) {
        Button b = new Button(c);
        b.setText(label);
        b.setTextSize(15);
        b.setTextColor(fg);
        b.setTypeface(tf);
        b.setAllCaps(false);
        b.setPadding(dp(12), 0, dp(12), 0);
        b.setBackgroundDrawable(shape(bg, 14, 0, 0));
        // clear the default state-list animator so the flat rounded background stays
        // (touch feedback via alpha below instead)
        b.setStateListAnimator(null);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        // Dims the button while pressed and restores it on release or cancel; returning false lets
        // normal click handling still run.
        b.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                int a = e.getAction();
                if (a == MotionEvent.ACTION_DOWN) v.setAlpha(0.65f);
                else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) v.setAlpha(1f);
                return false;
            }
        });
        // Height goes through dp here because lp passes w and h on unconverted.
        b.setLayoutParams(lp(LinearLayout.LayoutParams.MATCH_PARENT, dp(50), 10));
        return b;
    }

    public static EditText edit(Context c, String hint, boolean number) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setTypeface(tf);
        e.setTextSize(15);
        e.setTextColor(TEXT);
        e.setHintTextColor(Color.parseColor("#94A3B8"));
        e.setSingleLine(true);
        e.setPadding(dp(14), 0, dp(14), 0);
        e.setBackgroundDrawable(shape(SOFT_GRAY, 12, 0, 0));
        // Without the number flag the default text input type is kept.
        if (number) e.setInputType(InputType.TYPE_CLASS_NUMBER);
        e.setLayoutParams(lp(LinearLayout.LayoutParams.MATCH_PARENT, dp(48), 8));
        return e;
    }

    // Convert ASCII digits to Persian digits for display
    public static String fa(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Each ASCII digit is shifted by its offset from '0' onto the block starting at '۰';
            // every other character passes through unchanged.
            if (ch >= '0' && ch <= '9') ch = (char) ('۰' + (ch - '0'));
            sb.append(ch);
        }
        return sb.toString();
    }
    public static String fa(int n) { return fa(String.valueOf(n)); }
}
