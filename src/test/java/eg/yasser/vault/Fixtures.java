package eg.yasser.vault;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import eg.yasser.vault.stubs.AndroidKeyStoreProvider;

/** Shared steps of the tests: a fresh device and vault, installed apps, finding views by text. */
final class Fixtures {
    private Fixtures() {}

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /** A fresh device: an empty key store, and Vault's process-wide instance dropped. */
    static void freshDevice() throws Exception {
        AndroidKeyStoreProvider.install();
        Field f = Vault.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** A vault set up with PIN 1234 and left unlocked; returns the recovery code. */
    static String setUpVault() {
        return Vault.get(app()).setup("1234");
    }

    /** Installs a package signed by the given certificate bytes; returns the certificate's hex SHA-256. */
    static String install(String pkg, String label, byte[] cert) throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        Signature sig = new Signature(cert);
        pi.signatures = new Signature[]{sig};
        pi.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(pi.signingInfo)).setSignatures(new Signature[]{sig});
        shadowOf(app().getPackageManager()).installPackage(pi);
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert)) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Every visible view under v of the given kind, in screen order. */
    static <T extends View> List<T> all(View v, Class<T> kind) {
        List<T> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (kind.isInstance(v)) out.add(kind.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), kind));
        return out;
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    static List<EditText> fields(View v) { return all(v, EditText.class); }

    /** Clicks the visible view whose text is `text`. */
    static void click(View v, String text) {
        for (TextView t : all(v, TextView.class))
            if (text.contentEquals(t.getText())) { t.performClick(); idle(); return; }
        throw new AssertionError("no view shows " + text);
    }

    static boolean shows(View v, String text) {
        for (TextView t : all(v, TextView.class)) if (text.contentEquals(t.getText())) return true;
        return false;
    }

    static void positive(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
