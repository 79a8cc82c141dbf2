/*
 * Keeps a numbered service queue in one private SharedPreferences file. register appends a ticket
 * to the waiting list, callNext or callNumber promote a ticket to current, and setCurrent pushes
 * the replaced ticket into a short history. The waiting list, history and a number-to-name map are
 * stored as JSON strings, rebuilt into lists of [number, name] arrays on every read, and written
 * back whole. Public queue methods are synchronized on the class, so each read-modify-write runs
 * as one step, and init must run before anything else because every method dereferences p.
 * displayJson and sayText turn the state into the payload and spoken text that publish hands to
 * DisplayService.
 */
package com.evtario.socketq;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single source of truth for the queue (JSON in SharedPreferences). No external libs.
 * Waiting = ordered list of [number, name]. Previous = [number, name] (newest first).
 */
public class Store {

    /**
     * Assigned only by init and shared by every method; every queue key lives in this one
     * preferences file.
     */
    private static SharedPreferences p;

    public static synchronized void init(Context c) {
        // Only the first call opens the file; later calls keep the existing p.
        if (p == null) p = c.getApplicationContext().getSharedPreferences("queue", Context.MODE_PRIVATE);
    }

    public static synchronized int register(String name) {
        // Ticket numbers start at 1 and come from the persisted counter, e.g. with next=5 this
        // registration gets 5 and the counter becomes 6.
        int next = p.getInt("next", 1);
        List<String[]> wait = waiting();
        // A null name is stored as an empty string, so waiting entries always have two non-null
        // fields.
        wait.add(new String[]{String.valueOf(next), name == null ? "" : name});
        saveWaiting(wait);
        // The name is also kept in the names map so callNumber can still find it after the ticket
        // has left the waiting list.
        rememberName(next, name);
        p.edit().putInt("next", next + 1).apply();
        return next;
    }

    private static void rememberName(int n, String name) {
        try {
            // Parse failures are swallowed, so a corrupt names map just means this name is not
            // remembered.
            JSONObject o = new JSONObject(p.getString("names", "{}"));
            o.put(String.valueOf(n), name == null ? "" : name);
            p.edit().putString("names", o.toString()).apply();
        } catch (Exception ignored) { }
    }

    private static String nameOf(int n) {
        try {
            // Returns an empty string for unknown numbers or unreadable data, never null.
            return new JSONObject(p.getString("names", "{}")).optString(String.valueOf(n), "");
        } catch (Exception e) { return ""; }
    }

    /** name of a waiting number, or null if it is not waiting */
    public static synchronized String waitingName(int number) {
        List<String[]> wait = waiting();
        // Numbers are compared as strings because waiting entries store them that way.
        for (String[] w : wait) if (w[0].equals(String.valueOf(number))) return w[1];
        return null;
    }

    /** remove a number from the waiting list. Returns true if removed. */
    public static synchronized boolean removeWaiting(int number) {
        List<String[]> wait = waiting();
        for (int i = 0; i < wait.size(); i++) {
            // Only the first matching entry is removed, and the list is saved only when something
            // changed.
            if (wait.get(i)[0].equals(String.valueOf(number))) {
                wait.remove(i);
                saveWaiting(wait);
                return true;
            }
        }
        return false;
    }

    /** move the next waiting number to current. returns false if queue empty */
    public static synchronized boolean callNext() {
        List<String[]> wait = waiting();
        if (wait.isEmpty()) return false;
        // The head is the oldest registration, so tickets are served first-in first-out.
        String[] nxt = wait.remove(0);
        saveWaiting(wait);
        setCurrent(Integer.parseInt(nxt[0]), nxt[1]);
        return true;
    }

    /** set specific number as current (can be any number) */
    public static synchronized void callNumber(int number) {
        List<String[]> wait = waiting();
        // Starting from the remembered name lets a number that is not waiting still be announced
        // with its registered name.
        String nm = nameOf(number);
        for (int i = 0; i < wait.size(); i++) {
            if (wait.get(i)[0].equals(String.valueOf(number))) {
                // A non-empty waiting name wins; an empty one falls back to the remembered name.
                nm = wait.get(i)[1].length() > 0 ? wait.get(i)[1] : nm;
                wait.remove(i);
                break;
            }
        }
        // The list is written back even when the number was not waiting; e.g. with next=10,
        // calling 15 then sets next to 16, while calling 3 leaves it at 10.
        saveWaiting(wait);
        // keep the counter ahead so later registrations don't reuse this number
        if (number >= p.getInt("next", 1)) p.edit().putInt("next", number + 1).apply();
        setCurrent(number, nm);
    }

    private static void setCurrent(int number, String name) {
        int prevNum = p.getInt("cur", 0);
        // The outgoing ticket enters history only if one was set (cur is 0 after reset) and it
        // differs, so recalling the same number adds no duplicate.
        if (prevNum > 0 && prevNum != number) {
            List<String[]> prevList = history();
            // Newest goes first and the list is cut to four, so a fifth entry pushes out the
            // oldest.
            prevList.add(0, new String[]{String.valueOf(prevNum), p.getString("curName", "")});
            while (prevList.size() > 4) prevList.remove(prevList.size() - 1);
            JSONArray a = new JSONArray();
            try {
                for (String[] pr : prevList) {
                    JSONObject o = new JSONObject();
                    o.put("n", Integer.parseInt(pr[0]));
                    o.put("name", pr[1]);
                    a.put(o);
                }
            } catch (Exception ignored) { }
            p.edit().putString("hist", a.toString()).apply();
        }
        // Written after history so the history step still reads the outgoing cur and curName.
        p.edit().putInt("cur", number).putString("curName", name).apply();
    }

    public static synchronized void reset() {
        boolean spk = p.getBoolean("speakPhone", false);
        // Everything else, including the counter, current ticket and history, is wiped, so the
        // next registration starts again at 1.
        p.edit().clear().putBoolean("speakPhone", spk).apply();
    }

    public static synchronized int current() { return p.getInt("cur", 0); }

    public static synchronized String currentName() { return p.getString("curName", ""); }

    /** waiting list as [number, name] */
    public static synchronized List<String[]> waiting() {
        List<String[]> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(p.getString("wait", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // n is read as a string to match saveWaiting; any parse error ends the loop and
                // returns the entries read so far.
                out.add(new String[]{o.getString("n"), o.optString("name", "")});
            }
        } catch (Exception ignored) { }
        return out;
    }

    private static void saveWaiting(List<String[]> wait) {
        try {
            JSONArray a = new JSONArray();
            for (String[] w : wait) {
                JSONObject o = new JSONObject();
                o.put("n", w[0]);
                o.put("name", w[1]);
                a.put(o);
            }
            p.edit().putString("wait", a.toString()).apply();
        } catch (Exception ignored) { }
    }

    /** previous 4 served as [number, name], newest first */
    public static synchronized List<String[]> history() {
        List<String[]> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(p.getString("hist", "[]"));
            for (int i = 0; i < a.length(); i++) {
                Object o = a.get(i);
                // Entries may be objects with n and name or bare integers; bare integers get an
                // empty name.
                if (o instanceof JSONObject) {
                    JSONObject jo = (JSONObject) o;
                    out.add(new String[]{String.valueOf(jo.getInt("n")), jo.optString("name", "")});
                } else {
                    out.add(new String[]{String.valueOf(a.getInt(i)), ""});
                }
            }
        } catch (Exception ignored) { }
        return out;
    }

    public static boolean speakOnPhone() { return p.getBoolean("speakPhone", false); }
    public static void setSpeakOnPhone(boolean v) { p.edit().putBoolean("speakPhone", v).apply(); }

    // ---------- Persian number-to-word for TTS ----------
    private static final String[] ONES = {"صفر","یک","دو","سه","چهار","پنج","شش","هفت","هشت","نه","ده",
            "یازده","دوازده","سیزده","چهارده","پانزده","شانزده","هفده","هجده","نوزده"};
    private static final String[] TENS = {"","","بیست","سی","چهل","پنجاه","شصت","هفتاد","هشتاد","نود"};
    private static final String[] HUND = {"","صد","دویست","سیصد","چهارصد","پانصد","ششصد","هفتصد","هشتصد","نهصد"};

    private static String words(int n) {
        // Expects n >= 0; ONES is indexed by values 0 to 19, TENS and HUND by the tens and
        // hundreds digit.
        if (n < 20) return ONES[n];
        if (n < 100) return TENS[n / 10] + (n % 10 > 0 ? " و " + ONES[n % 10] : "");
        if (n < 1000) return HUND[n / 100] + (n % 100 > 0 ? " و " + words(n % 100) : "");
        if (n < 1000000) {
            int th = n / 1000;
            // One thousand is the bare word, otherwise the multiplier is spoken first; e.g. 1234
            // gives the thousand word, then words(234), which is HUND[2] joined to words(34),
            // which is TENS[3] joined to ONES[4].
            String thW = (th == 1) ? "هزار" : (words(th) + " هزار");
            return thW + (n % 1000 > 0 ? " و " + words(n % 1000) : "");
        }
        // A million or more is returned as plain digits.
        return String.valueOf(n);
    }

    /** Persian text passed to TTS */
    public static synchronized String sayText() {
        int cur = current();
        // With no current ticket there is nothing to speak.
        if (cur == 0) return "";
        String nm = currentName();
        return "شماره " + words(cur) + (nm.length() > 0 ? "، " + nm : "");
    }

    /** ready-made JSON the display consumes. call=true includes event + spoken text. */
    public static synchronized String displayJson(boolean call) {
        try {
            JSONObject j = new JSONObject();
            j.put("number", current());
            j.put("name", currentName());
            JSONArray prevArr = new JSONArray();
            for (String[] pr : history()) {
                JSONObject o = new JSONObject();
                // Numbers are sent as JSON ints here, unlike the string form kept in stored
                // waiting entries.
                o.put("n", Integer.parseInt(pr[0]));
                o.put("name", pr[1]);
                prevArr.put(o);
            }
            j.put("prev", prevArr);
            if (call) {
                j.put("call", 1);
                j.put("say", sayText());
            }
            return j.toString();
        } catch (Exception e) {
            // Any failure yields a minimal payload with number 0 and an empty name.
            return "{\"number\":0,\"name\":\"\"}";
        }
    }

    public static String displayJson() { return displayJson(false); }

    /** broadcast the current state. call=true adds the call event and spoken text to the second payload. */
    public static void publish(boolean call) {
        // The first payload never carries the call event; the second does when call is true, so
        // push receives both forms of the same state.
        DisplayService.push(displayJson(false), displayJson(call));
    }
    public static void publish() { publish(false); }
}
