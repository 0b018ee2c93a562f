/*
 * Keeps a random 32-byte AES master key wrapped twice, once under a key derived from the PIN and
 * once under a key derived from a recovery code, each with its own salt in SharedPreferences. All
 * saved logins are stored as one JSON array sealed with that master key in a file in the app's
 * files directory. A single process-wide instance holds the unwrapped key in memory: unlockPin,
 * unlockWithRecovery and setMaster set it, and isUnlocked drops it once AUTO_LOCK_MS passes
 * without a touch. Every entry operation reads, decrypts and parses the whole file, and every
 * change re-encrypts and rewrites it, so all of them need the vault unlocked. The same preferences
 * also hold the biometric wrap and the per-origin browser bindings.
 */
package eg.yasser.vault;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * الخزنة: Master Key عشوائي بيتشفر بالـ PIN الرقمي وبكود الاستعادة.
 * الإدخالات (يوزر/باسورد/pkg/دومين) بتتخزن مشفرة بالـ Master Key.
 */
public final class Vault {

    /**
     * One saved login; all text fields default to empty strings so JSON and comparisons never meet
     * null for freshly built entries.
     */
    public static class Entry {
        public String id = "";
        public String pkg = "";
        public String domain = "";
        public String username = "";
        public String password = "";
        public String label = "";
        public String cert = "";
        /**
         * Milliseconds since the epoch of the last save or update.
         */
        public long updated = 0;

        /**
         * Picks the first non-empty of label, domain and package, falling back to a fixed generic
         * text.
         */
        public String title() {
            if (label != null && label.length() > 0) return label;
            if (domain != null && domain.length() > 0) return domain;
            if (pkg != null && pkg.length() > 0) return pkg;
            return "موقع";
        }
    }

    private static Vault instance;

    private static final String PREFS = "vault_prefs";
    private static final String F_ENTRIES = "vault.enc";

    private final Context ctx;
    private final SharedPreferences prefs;
    private SecretKey master;          // مكشوف في الذاكرة وقت الاستخدام — مسح عند القفل
    /**
     * Time of the last setMaster or touch call; isUnlocked measures idle time from it.
     */
    private long lastUse;
    /**
     * Whether the last entries() call read the whole file (or found none); save and delete write
     * nothing after a failed read, so an unreadable file is never replaced by an empty list.
     */
    private boolean entriesRead;

    private Vault(Context c) {
        ctx = c;
        prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized Vault get(Context c) {
        // Keeps the application context, not the caller's, so the singleton does not hold on to an
        // activity.
        if (instance == null) instance = new Vault(c.getApplicationContext());
        return instance;
    }

    /**
     * Only the PIN wrap and salt count; setup writes both, so a vault without a recovery code
     * still counts as set up.
     */
    public boolean isSetUp() { return prefs.contains("wrap_pin") && prefs.contains("salt_pin"); }
    public boolean isUnlocked() {
        if (master == null) return false;
        // Idle longer than AUTO_LOCK_MS (300000 ms) forgets the key, e.g. last touch at 0 and a
        // check at 300001 locks the vault.
        if (System.currentTimeMillis() - lastUse > AUTO_LOCK_MS) { master = null; return false; }
        return true;
    }
    public void touch() { lastUse = System.currentTimeMillis(); }
    public void lock() { master = null; }

    // ---------- إعداد أول مرة (PIN) ----------

    void setMaster(byte[] mk) { master = new SecretKeySpec(mk, "AES"); touch(); }
    byte[] masterBytes() { return master == null ? null : master.getEncoded(); }

    /** يضبط الخزنة ويرجّع كود الاستعادة (لازم يتكتب عند المستخدم ويتحفظ عنده). */
    public String setup(String pin) {
        // setMaster must come before regenerateRecoveryCode, which returns null while the vault is
        // locked; writeEntries also needs the key to seal the empty list.
        byte[] mk = Crypto.random(32);
        setMaster(mk);
        byte[] salt = Crypto.random(16);
        prefs.edit()
             .putString("salt_pin", b64(salt))
             .putString("wrap_pin", Crypto.seal(Crypto.fromPassphrase(pin, salt), mk))
             .apply();
        writeEntries(new ArrayList<>());
        return regenerateRecoveryCode();
    }

    /**
     * Fails when no PIN wrap exists, when the derived key can't open it, or when the result is not
     * exactly 32 bytes.
     */
    public boolean unlockPin(String pin) {
        String salt = prefs.getString("salt_pin", null), wrap = prefs.getString("wrap_pin", null);
        if (salt == null || wrap == null) return false;
        byte[] mk = Crypto.open(Crypto.fromPassphrase(pin, b64dec(salt)), wrap);
        if (mk == null || mk.length != 32) return false;
        setMaster(mk);
        return true;
    }

    /** تغيير الـ PIN بعد ما تفتح الخزنة. */
    public boolean changePin(String newPin) {
        // A fresh salt is drawn on every change, so the same PIN produces a different wrap each
        // time; the recovery wrap is left untouched.
        if (!isUnlocked()) return false;
        byte[] salt = Crypto.random(16);
        prefs.edit()
             .putString("salt_pin", b64(salt))
             .putString("wrap_pin", Crypto.seal(Crypto.fromPassphrase(newPin, salt), masterBytes()))
             .apply();
        return true;
    }

    // ---------- كود الاستعادة (نسيت الرقم السري) ----------

    /** يفك الخزنة بكود الاستعادة وبيضبط رقم سري جديد. */
    public boolean unlockWithRecovery(String code, String newPin) {
        // Unlocks with the normalised recovery code, then rewraps the master key under newPin; the
        // result is changePin's, which is true here because setMaster just refreshed the idle
        // timer.
        String salt = prefs.getString("salt_rec", null), wrap = prefs.getString("wrap_rec", null);
        if (salt == null || wrap == null) return false;
        byte[] mk = Crypto.open(Crypto.fromPassphrase(normCode(code), b64dec(salt)), wrap);
        if (mk == null || mk.length != 32) return false;
        setMaster(mk);
        return changePin(newPin);
    }

    /** يولّد كود استعادة جديد ويرجّعه (لازم يتكتب ويتحفظ). */
    public String regenerateRecoveryCode() {
        // Overwrites the previous recovery wrap, so only the newest code works afterwards.
        if (!isUnlocked()) return null;
        String code = newRecoveryCode();
        byte[] salt = Crypto.random(16);
        prefs.edit()
             .putString("salt_rec", b64(salt))
             .putString("wrap_rec", Crypto.seal(Crypto.fromPassphrase(normCode(code), salt), masterBytes()))
             .apply();
        return code;
    }

    // ---------- صمام المتصفح (أمان إضافي) ----------

    /** فيه أي متصفح متربط؟ */
    public boolean hasPinnedBrowser() {
        // Scans every preference for a non-empty string under a browser_ key, i.e. any origin
        // bound by pinBrowser.
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet())
            if (e.getKey().startsWith("browser_") && e.getValue() instanceof String && ((String) e.getValue()).length() > 0) return true;
        return false;
    }
    /** هل المتصفح ده هو المربوط لأوريجن معيّن؟ */
    public boolean isPinnedBrowser(String origin, String pkg) {
        // The package comparison ignores case; an unbound origin never matches.
        if (origin == null || pkg == null) return false;
        String pinned = prefs.getString("browser_" + origin, null);
        return pinned != null && pinned.equalsIgnoreCase(pkg);
    }
    /**
     * One package per origin; binding again replaces the earlier package.
     */
    public void pinBrowser(String origin, String pkg) {
        if (origin == null || pkg == null) return;
        prefs.edit().putString("browser_" + origin, pkg).apply();
    }

    // ---------- مفتاح البصمة ----------
    public String bioWrap() { return prefs.getString("wrap_bio", null); }
    public void storeBioWrap(String b64) { prefs.edit().putString("wrap_bio", b64).apply(); }
    /**
     * Like UnlockActivity.doBiometric, it needs both the stored wrap and the keystore key.
     */
    public boolean hasBioWrap() { String w = bioWrap(); return w != null && w.length() > 0 && KeyStoreHelper.hasKey(); }

    private static final String RECOVERY_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; // بدون حروف ملتبسة
    /**
     * Builds 12 characters from 12 random bytes with a dash after every 4, giving the form
     * XXXX-XXXX-XXXX.
     */
    private static String newRecoveryCode() {
        byte[] r = Crypto.random(12);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            if (i > 0 && i % 4 == 0) sb.append('-');
            // floorMod keeps negative bytes in range, e.g. byte -3 gives index 29, which is '7';
            // 256 byte values split evenly over the 32-character alphabet.
            sb.append(RECOVERY_ALPHABET.charAt(Math.floorMod(r[i], RECOVERY_ALPHABET.length())));
        }
        return sb.toString();
    }
    /**
     * Drops dashes and spaces and upper-cases, so "abcd efgh-jkmn" and "ABCD-EFGH-JKMN" derive the
     * same key; null becomes an empty string.
     */
    private static String normCode(String s) { return s == null ? "" : s.replace("-", "").replace(" ", "").toUpperCase(Locale.ROOT); }

    // ---------- الإدخالات ----------

    public List<Entry> entries() {
        // Returns an empty list when locked, when decryption yields null or when anything throws;
        // callers can't tell these cases from an empty vault, but entriesRead stays false.
        List<Entry> list = new ArrayList<>();
        entriesRead = false;
        if (!isUnlocked()) return list;
        try {
            String blob = readEntriesFile();
            if (blob == null && !new File(ctx.getFilesDir(), F_ENTRIES).exists()) { entriesRead = true; return list; }
            byte[] json = Crypto.open(master, blob);
            if (json == null) return list;
            JSONArray arr = new JSONArray(new String(json, "UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Entry e = new Entry();
                // optString and optLong yield empty text or 0 for missing keys, so every field
                // ends up non-null.
                e.id = o.optString("id");
                e.pkg = o.optString("pkg");
                e.domain = o.optString("domain");
                e.username = o.optString("username");
                e.password = o.optString("password");
                e.label = o.optString("label");
                e.cert = o.optString("cert");
                e.updated = o.optLong("updated");
                list.add(e);
            }
            entriesRead = true;
        } catch (Exception ignored) {}
        return list;
    }

    /**
     * Returns null when no entry has that id.
     */
    public Entry byId(String id) {
        for (Entry e : entries()) if (e.id.equals(id)) return e;
        return null;
    }

    /** كل الحسابات اللي تخص التطبيق/الدومين ده. */
    public List<Entry> find(String pkg, String domain) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries()) {
            // An entry matches on case-insensitive domain or exact package; null or empty
            // arguments never match on that side.
            boolean dom = domain != null && domain.length() > 0 && e.domain != null && e.domain.equalsIgnoreCase(domain);
            boolean app = pkg != null && pkg.length() > 0 && pkg.equals(e.pkg);
            if (dom || app) out.add(e);
        }
        return out;
    }

    public void save(String pkg, String domain, String username, String password, String label) {
        save(pkg, domain, username, password, label, "");
    }

    /**
     * The returned list holds freshly parsed objects, so edits persist only through writeEntries.
     */
    public void save(String pkg, String domain, String username, String password, String label, String cert) {
        if (!isUnlocked()) return;
        List<Entry> list = entries();
        if (!entriesRead) return;
        // لو فيه إدخال بنفس اليوزر لنفس الموقع، حدّثه بدل ما تعمل جديد
        for (Entry e : list) {
            // A web login (non-empty domain) is the same site only on the same domain, whatever
            // browser saved it; otherwise the non-empty package decides.
            boolean same = domain != null && domain.length() > 0 ? domain.equalsIgnoreCase(e.domain) : pkg != null && pkg.length() > 0 && pkg.equals(e.pkg);
            // Updates the first entry with the same site and the identical username; label changes
            // only if non-empty, and cert keeps its old value.
            if (same && username != null && username.equals(e.username)) {
                e.password = password;
                if (label != null && label.length() > 0) e.label = label;
                e.updated = System.currentTimeMillis();
                writeEntries(list);
                return;
            }
        }
        Entry e = new Entry();
        e.id = UUID.randomUUID().toString();
        e.pkg = pkg == null ? "" : pkg;
        e.domain = domain == null ? "" : domain;
        e.username = username == null ? "" : username;
        e.password = password == null ? "" : password;
        e.label = label == null ? "" : label;
        e.cert = cert == null ? "" : cert;
        e.updated = System.currentTimeMillis();
        list.add(e);
        writeEntries(list);
    }

    public void delete(String id) {
        if (!isUnlocked()) return;
        List<Entry> list = entries();
        if (!entriesRead) return;
        // Walks backwards so removing an item doesn't shift the ones still to check; all entries
        // with the id are removed, and the file is rewritten even if none matched.
        for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).id.equals(id)) list.remove(i);
        writeEntries(list);
    }

    private void writeEntries(List<Entry> list) {
        try {
            JSONArray arr = new JSONArray();
            for (Entry e : list) {
                JSONObject o = new JSONObject();
                o.put("id", e.id); o.put("pkg", e.pkg); o.put("domain", e.domain);
                o.put("username", e.username); o.put("password", e.password);
                o.put("label", e.label); o.put("cert", e.cert); o.put("updated", e.updated);
                arr.put(o);
            }
            // Seals the whole serialised list with the master key and overwrites the file in full;
            // any failure is swallowed and the old file may remain.
            String sealed = Crypto.seal(master, arr.toString().getBytes("UTF-8"));
            try (FileOutputStream fos = new FileOutputStream(new File(ctx.getFilesDir(), F_ENTRIES))) {
                fos.write(sealed.getBytes("UTF-8"));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns null when the file doesn't exist or can't be read, otherwise its whole content as
     * UTF-8 text.
     */
    private String readEntriesFile() {
        try {
            File f = new File(ctx.getFilesDir(), F_ENTRIES);
            if (!f.exists()) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (FileInputStream fis = new FileInputStream(f)) {
                byte[] buf = new byte[4096]; int n;
                while ((n = fis.read(buf)) > 0) out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) { return null; }
    }

    /**
     * NO_WRAP keeps the stored preference strings on one line; b64dec must use the same flag.
     */
    private static String b64(byte[] b) { return Base64.encodeToString(b, Base64.NO_WRAP); }
    private static byte[] b64dec(String s) { return Base64.decode(s, Base64.NO_WRAP); }

    static final long AUTO_LOCK_MS = 5 * 60 * 1000L; // قفل الخزنة بعد 5 دقايق خمول
}
