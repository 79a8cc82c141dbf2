/*
 * Builds a right-to-left receipt-printer settings screen entirely in code and keeps its choices in
 * the SharedPreferences returned by PrinterManager.sp. onCreate fills the widgets from stored
 * keys. applyMode shows only the section for the chosen connection type, and save writes every
 * widget back. save runs from the test button, the back button and every onPause, so edits are
 * kept however the screen is left. On API 31 and above, Bluetooth work first needs the
 * BLUETOOTH_CONNECT grant; a test print asked for before that grant is remembered in pendingTest
 * and finished in onRequestPermissionsResult.
 */
package com.evtario.socketq;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PrinterSettingsActivity extends Activity {
    /**
     * Request code that lets onRequestPermissionsResult recognise the answer to
     * ensureBtPermission's request.
     */
    private static final int REQ_BT = 71;
    private static final String BT_PERM = "android.permission.BLUETOOTH_CONNECT";
    private SharedPreferences sp;
    private Switch enabledSw;
    private RadioGroup modeGroup, paperGroup;
    private LinearLayout btBox, netBox, paperBox;
    private TextView btName;
    private EditText hostEdit, portEdit, mmEdit, headerEdit;

    /**
     * Set when the test button had to stop for a permission request; the permission callback
     * clears it whether the grant succeeds or fails.
     */
    private boolean pendingTest = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.init(this); Ui.styleWindow(this);
        sp = PrinterManager.sp(this);

        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(Ui.BG);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(16), Ui.dp(16), Ui.dp(16), Ui.dp(32));
        scroll.addView(root);
        // The layout direction is only set on API 17 and above, where the call exists.
        if (Build.VERSION.SDK_INT >= 17) root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        root.addView(Ui.text(this, "تنظیمات چاپگر", 22, Ui.TEXT, true));

        // فعال/غیرفعال
        LinearLayout onCard = Ui.card(this);
        enabledSw = new Switch(this); enabledSw.setText("چاپ فیش هنگام ثبت نوبت");
        enabledSw.setTypeface(Ui.tf); enabledSw.setTextSize(16); enabledSw.setTextColor(Ui.TEXT);
        // Defaults to off when the key has never been stored.
        enabledSw.setChecked(sp.getBoolean("enabled", false));
        onCard.addView(enabledSw);
        TextView enabledHint = Ui.text(this, "وقتی روشن باشد، با هر بار «ثبت نوبت» فیش بدون هیچ پرسشی چاپ می‌شود. اگر چاپگر در دسترس نباشد، فقط یک پیام خطا می‌آید و نوبت ثبت می‌شود.", 12, Ui.MUTED, false);
        enabledHint.setLayoutParams(Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 8));
        onCard.addView(enabledHint);
        root.addView(onCard);

        // نوع اتصال
        LinearLayout typeCard = Ui.card(this);
        typeCard.addView(Ui.text(this, "نوع اتصال", 16, Ui.TEXT, true));
        modeGroup = new RadioGroup(this); modeGroup.setOrientation(LinearLayout.VERTICAL);
        // Radio ids 100 to 102 are chosen so that id minus 100 gives the stored mode: 0 for
        // Bluetooth, 1 for network, 2 for the system print service.
        modeGroup.addView(radio("بلوتوث (چاپگر حرارتی)", 100));
        modeGroup.addView(radio("شبکه / Wi-Fi (آدرس IP)", 101));
        modeGroup.addView(radio("سرویس چاپ اندروید (هر چاپگر دیگر)", 102));
        typeCard.addView(modeGroup);

        // بلوتوث
        btBox = new LinearLayout(this); btBox.setOrientation(LinearLayout.VERTICAL);
        btName = Ui.text(this, "", 14, Ui.MUTED, false);
        btBox.addView(btName);
        Button pick = Ui.button(this, "انتخاب چاپگر جفت‌شده", Ui.SOFT_BLUE, Ui.BLUE);
        pick.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pickBluetooth(); } });
        btBox.addView(pick);
        typeCard.addView(btBox);

        // شبکه
        netBox = new LinearLayout(this); netBox.setOrientation(LinearLayout.VERTICAL);
        hostEdit = Ui.edit(this, "آدرس IP چاپگر، مثلاً 192.168.1.50", false);
        // The IP field is forced left-to-right so digits and dots keep their order inside the RTL
        // layout.
        hostEdit.setTextDirection(View.TEXT_DIRECTION_LTR);
        hostEdit.setText(sp.getString("host", "")); netBox.addView(hostEdit);
        portEdit = Ui.edit(this, "پورت (پیش‌فرض 9100)", true);
        // Shows the stored port, or 9100 when none was ever saved.
        portEdit.setText(String.valueOf(sp.getInt("port", 9100))); netBox.addView(portEdit);
        typeCard.addView(netBox);

        // سیستم
        TextView sys = Ui.text(this, "در این حالت، اندروید برای هر چاپ پنجره‌ی انتخاب چاپگر نشان می‌دهد و چاپ بی‌صدا ممکن نیست.", 12, Ui.MUTED, false);
        // The "sys" tag lets applyMode find this note with findViewWithTag instead of keeping a
        // field for it.
        sys.setLayoutParams(Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 8)); sys.setTag("sys");
        typeCard.addView(sys);

        root.addView(typeCard);

        // اندازه کاغذ
        paperBox = Ui.card(this);
        paperBox.addView(Ui.text(this, "اندازه کاغذ", 16, Ui.TEXT, true));
        paperGroup = new RadioGroup(this); paperGroup.setOrientation(LinearLayout.VERTICAL);
        // Paper radio ids are the widths themselves, so save can store 58 or 80 directly; id 1
        // marks a custom width read from mmEdit.
        paperGroup.addView(radio("۵۸ میلی‌متر", 58));
        paperGroup.addView(radio("۸۰ میلی‌متر", 80));
        paperGroup.addView(radio("اندازه دلخواه", 1));
        paperBox.addView(paperGroup);
        mmEdit = Ui.edit(this, "عرض کاغذ به میلی‌متر، مثلاً 72", true);
        paperBox.addView(mmEdit);
        int pm = sp.getInt("paperMm", 58);
        // Any other stored width selects the custom option and puts the number in the box, so a
        // stored 72 shows as custom with "72".
        if (pm == 58 || pm == 80) { paperGroup.check(pm); mmEdit.setText(""); }
        else { paperGroup.check(1); mmEdit.setText(String.valueOf(pm)); }
        // Visibility is set here by hand because the change listener is attached only after the
        // initial check.
        mmEdit.setVisibility(paperGroup.getCheckedRadioButtonId() == 1 ? View.VISIBLE : View.GONE);
        paperGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup g, int id) {
                mmEdit.setVisibility(id == 1 ? View.VISIBLE : View.GONE);
            }
        });
        root.addView(paperBox);

        LinearLayout headCard = Ui.card(this);
        headCard.addView(Ui.text(this, "عنوان بالای فیش (اختیاری)", 16, Ui.TEXT, true));
        headerEdit = Ui.edit(this, "مثلاً نام مطب یا مجموعه", false);
        headerEdit.setText(sp.getString("header", "")); headCard.addView(headerEdit);
        root.addView(headCard);

        // دکمه‌ها
        Button test = Ui.button(this, "چاپ آزمایشی", Ui.GREEN, Color.WHITE);
        test.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Saving first makes the stored preferences match the screen before printTicket is
            // called.
            save();
            // Mode 0 is Bluetooth. If the permission is missing, the request is already in flight,
            // so the test is flagged as pending and the callback prints it once the grant arrives.
            if ((modeGroup.getCheckedRadioButtonId() - 100) == 0 && !ensureBtPermission()) {
                pendingTest = true; return;
            }
            PrinterManager.printTicket(PrinterSettingsActivity.this, 123, "نمونه", true);
        }});
        root.addView(test);

        Button back = Ui.button(this, "ذخیره و بازگشت", Ui.BLUE, Color.WHITE);
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Because finish leads to onPause, save runs a second time and writes the same values
            // again.
            save(); finish(); }});
        root.addView(back);

        // بارگذاری حالت ذخیره‌شده
        int m = sp.getInt("mode", 0);
        // A stored mode of 1 checks id 101. The listener is attached after this check, so it does
        // not fire during setup; applyMode is called explicitly below instead.
        modeGroup.check(100 + m);
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup g, int id) { applyMode(); }
        });
        enabledSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
                // The switch writes its key on every toggle, separately from save.
                sp.edit().putBoolean("enabled", checked).apply();
            }
        });
        root.setTag(typeCard);
        applyMode();
        setContentView(scroll);
    }

    private RadioButton radio(String t, int id) {
        RadioButton rb = new RadioButton(this); rb.setText(t); rb.setId(id);
        rb.setTypeface(Ui.tf); rb.setTextSize(15); rb.setTextColor(Ui.TEXT);
        return rb;
    }

    private void applyMode() {
        // Uses the same id-minus-100 mapping that save stores.
        int m = modeGroup.getCheckedRadioButtonId() - 100;
        btBox.setVisibility(m == 0 ? View.VISIBLE : View.GONE);
        netBox.setVisibility(m == 1 ? View.VISIBLE : View.GONE);
        // The paper card is visible for modes 0 and 1 and hidden for mode 2.
        paperBox.setVisibility(m == 2 ? View.GONE : View.VISIBLE);
        // The type card is recovered as btBox's parent, which onCreate made it.
        View typeCard = (View) btBox.getParent();
        View sys = typeCard.findViewWithTag("sys");
        if (sys != null) sys.setVisibility(m == 2 ? View.VISIBLE : View.GONE);
        // The label is re-read from the stored btName on every call, so a device chosen in
        // pickBluetooth appears as soon as applyMode runs again.
        String nm = sp.getString("btName", "");
        btName.setText(nm.length() == 0 ? "چاپگری انتخاب نشده. ابتدا چاپگر را در تنظیمات بلوتوث گوشی جفت کنید." : "چاپگر انتخاب‌شده: " + nm);
    }

    /** برای اندروید ۱۲+ لازم است؛ اگر مجوز نباشد، خودکار درخواست می‌شود. برگرداندن false یعنی هنوز مجاز نشده. */
    private boolean ensureBtPermission() {
        // Below API 31 this returns true without any check. Otherwise it returns false right away,
        // and the user's answer arrives later in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission(BT_PERM) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{BT_PERM}, REQ_BT);
            return false;
        }
        return true;
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code == REQ_BT) {
            // An empty result array counts as a denial.
            boolean ok = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
            if (!ok) {
                pendingTest = false;
                Toast.makeText(this, "برای اتصال به چاپگر بلوتوث، مجوز «دستگاه‌های اطراف» لازم است", Toast.LENGTH_LONG).show();
                return;
            }
            // A pending test print takes precedence; otherwise the request came from
            // pickBluetooth, so picking resumes.
            if (pendingTest) { pendingTest = false; PrinterManager.printTicket(this, 123, "نمونه", true); return; }
            pickBluetooth();
        }
    }

    private void pickBluetooth() {
        if (!ensureBtPermission()) return;
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth.
        if (a == null) { Toast.makeText(this, "بلوتوث در این گوشی نیست", Toast.LENGTH_LONG).show(); return; }
        if (!a.isEnabled()) { Toast.makeText(this, "ابتدا بلوتوث را روشن کنید", Toast.LENGTH_LONG).show();
            // Opens the system Bluetooth settings and stops; the user must tap the pick button
            // again after turning Bluetooth on.
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); return; }
        Set<BluetoothDevice> set = a.getBondedDevices();
        // The set is copied into a list so the dialog's item index maps to a device; the list is
        // final because the anonymous listener reads it.
        final List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
        if (set != null) list.addAll(set);
        if (list.isEmpty()) {
            new AlertDialog.Builder(this)
                .setMessage("هیچ دستگاه جفت‌شده‌ای پیدا نشد. چاپگر را روشن کنید و در تنظیمات بلوتوث گوشی جفت کنید.")
                .setPositiveButton("تنظیمات بلوتوث", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int i) {
                        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); } })
                .setNegativeButton("بستن", null).show();
            return;
        }
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = (list.get(i).getName() == null ? "؟" : list.get(i).getName()) + "\n" + list.get(i).getAddress();
        new AlertDialog.Builder(this).setTitle("انتخاب چاپگر")
            .setItems(names, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    BluetoothDevice dev = list.get(which);
                    // Both the address and the name are stored; the name falls back to the
                    // address, so the label is never blank after a pick.
                    sp.edit().putString("btAddr", dev.getAddress())
                      .putString("btName", dev.getName() == null ? dev.getAddress() : dev.getName()).apply();
                    applyMode(); }
            }).show();
    }

    private void save() {
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("enabled", enabledSw.isChecked());
        e.putInt("mode", modeGroup.getCheckedRadioButtonId() - 100);
        e.putString("host", hostEdit.getText().toString().trim());
        // An empty or non-numeric port falls back to 9100; for example, "abc" is saved as 9100.
        int port = 9100; try { port = Integer.parseInt(portEdit.getText().toString().trim()); } catch (Exception ig) {}
        e.putInt("port", port);
        int pm = paperGroup.getCheckedRadioButtonId();
        if (pm != 58 && pm != 80) {
            // For a custom width, an empty or unparsable entry gives 58, while "72" gives 72.
            pm = 58; try { pm = Integer.parseInt(mmEdit.getText().toString().trim()); } catch (Exception ig) {}
        }
        e.putInt("paperMm", pm);
        e.putString("header", headerEdit.getText().toString().trim());
        e.apply();
    }

    @Override protected void onResume() {
        super.onResume();
        // Licence.guard is called on every resume, including returns from Bluetooth settings and
        // the permission dialog.
        Licence.guard(this);
    }

    /** هر تغییری که بدون زدن «ذخیره و بازگشت» از صفحه خارج شود هم ذخیره می‌شود (IP، پورت، اندازه کاغذ و…). */
    @Override protected void onPause() {
        super.onPause();
        // Saving here also covers leaving through the system back button or switching apps.
        save();
    }
}
