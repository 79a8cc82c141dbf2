/* Test helpers: install the app at a given moment, and find, type into and click views by their text. */
package com.evtario.socketq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

final class Screens {
    static final long DAY = 24L * 60 * 60 * 1000;

    /** the installer's part: the package's firstInstallTime, agoMs before now */
    static Application install(long agoMs) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - agoMs;
        return app;
    }

    /** the first view under root whose text or hint is s (buttons only, when button is true) */
    static TextView find(View root, String s, boolean button) {
        if (root instanceof TextView && (!button || root instanceof Button)) {
            TextView t = (TextView) root;
            if (s.equals(t.getText().toString()) || (t.getHint() != null && s.equals(t.getHint().toString()))) return t;
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), s, button);
                if (t != null) return t;
            }
        return null;
    }

    /** whether some text view under root contains s */
    static boolean shows(View root, String s) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(s)) return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (shows(((ViewGroup) root).getChildAt(i), s)) return true;
        return false;
    }

    static void click(View root, String label) {
        find(root, label, true).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(View root, String hint, String text) {
        find(root, hint, false).setText(text);
    }
}
