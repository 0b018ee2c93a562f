/*
 * Runs a three-screen first-run flow built in code rather than from layouts: PIN entry,
 * fingerprint linking, then the recovery code, each screen replacing the previous one through
 * setContentView. The PIN screen calls Vault.setup, whose returned recovery code is kept in a
 * field until the last screen shows it. The fingerprint screen encrypts the vault's master bytes
 * with a keystore cipher released by BiometricPrompt and passes the result to Vault.storeBioWrap.
 * If the vault is already set up the activity closes at once, unless it is recreated mid-flow; the
 * last screen opens MainActivity.
 */
package eg.yasser.vault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Base64;

import javax.crypto.Cipher;

/** First-run setup: set PIN → optional fingerprint link → show recovery code. */
public class SetupActivity extends Activity {
    private Vault vault;
    private LinearLayout root;
    private String pendingPin, recoveryCode;
    private boolean codeShown;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        vault = Vault.get(this);
        // A recreated instance (after a rotation) goes on with the step it was on; otherwise,
        // returning before any view is built means that launching this screen after setup simply
        // closes it.
        recoveryCode = b == null ? null : b.getString("recoveryCode");
        if (recoveryCode != null) { if (b.getBoolean("codeShown")) buildRecoveryStep(); else buildBioStep(); return; }
        if (vault.isSetUp()) { finish(); return; }
        buildPinStep();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("recoveryCode", recoveryCode);
        out.putBoolean("codeShown", codeShown);
    }

    /**
     * Every step calls this, which creates a fresh root holding the avatar and profile name and
     * overwrites the root field; callers add their own views below those two. Sizes are dp times
     * display density, e.g. 84 dp at density 2.0 gives 168 px.
     */
    private LinearLayout base() {
        float d = getResources().getDisplayMetrics().density;
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(getColor(R.color.paper));
        root.setPadding((int) (22 * d), (int) (34 * d), (int) (22 * d), (int) (22 * d));
        ImageView av = new ImageView(this);
        av.setImageResource(R.drawable.profile_avatar);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (84 * d), (int) (84 * d));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(av, lp);
        TextView name = new TextView(this);
        name.setText(R.string.profile_name);
        name.setTextSize(18);
        name.setTextColor(getColor(R.color.ink));
        name.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(name);
        return root;
    }

    private EditText field(String hint) {
        float d = getResources().getDisplayMetrics().density;
        EditText e = new EditText(this);
        e.setHint(hint);
        // Requests a numeric keypad and masks the typed digits.
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        e.setBackgroundResource(R.drawable.bg_field);
        e.setPadding((int) (14 * d), (int) (12 * d), (int) (14 * d), (int) (12 * d));
        return e;
    }

    static Button button(Context c, String text, int bg, int fg) {
        Button b = new Button(c);
        b.setText(text);
        b.setBackgroundResource(bg);
        b.setTextColor(fg);
        b.setAllCaps(false);
        return b;
    }

    private void add(LinearLayout p, View v, int topDp) {
        float d = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (topDp * d);
        p.addView(v, lp);
    }

    private void note(LinearLayout p, String msg) {
        float d = getResources().getDisplayMetrics().density;
        TextView t = new TextView(this);
        t.setText(msg);
        t.setTextSize(14);
        t.setTextColor(getColor(R.color.ink_soft));
        t.setPadding(0, (int) (18 * d), 0, 0);
        p.addView(t);
    }

    private void buildPinStep() {
        LinearLayout p = base();
        note(p, "اختار رقم سري للخزنة. هتحتاجه لو البصمة مش متاحة.");
        final EditText one = field("الرقم السري");
        add(p, one, 16);
        final EditText two = field("تأكيد الرقم");
        add(p, two, 10);
        Button next = button(this, "التالي", R.drawable.bg_navy_btn, Color.WHITE);
        next.setOnClickListener(v -> {
            String a = one.getText().toString(), c = two.getText().toString();
            // Length is checked before equality, so a PIN under 4 characters is rejected even when
            // both fields match.
            if (a.length() < 4) { toast("الرقم لازم 4 أرقام على الأقل"); return; }
            if (!a.equals(c)) { toast("الرقمين مش زي بعض"); return; }
            pendingPin = a;
            // Setup runs as soon as the PIN is accepted, before the fingerprint step, so leaving
            // the flow later still leaves the vault set up; the returned code is held for the
            // final screen.
            recoveryCode = vault.setup(a);
            buildBioStep();
        });
        add(p, next, 18);
        setContentView(p);
    }

    private boolean fingerprintAvailable() {
        try {
            // From API 30 BiometricManager can check for strong biometrics specifically; older
            // devices fall back to FingerprintManager, which needs hardware and at least one
            // enrolled finger. Any exception counts as unavailable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                BiometricManager bm = getSystemService(BiometricManager.class);
                return bm != null && bm.canAuthenticate(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
            }
            FingerprintManager fm = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
        } catch (Throwable t) { return false; }
    }

    private void buildBioStep() {
        LinearLayout p = base();
        boolean has = fingerprintAvailable();
        note(p, has
                ? "دلوقتي اربط بصمتك بالخزنة، عشان تفتحها بصباعك من غير ما تفتكر أي حاجة."
                : "مفيش بصمة متسجلة على الموبايل. كمل بالرقم السري، وأول ما تسجل بصمة من إعدادات الموبايل هتقدر تربطها.");
        Button fp = button(this, "اربط بصمتك", R.drawable.bg_navy_btn, Color.WHITE);
        // The button stays visible but disabled when no usable biometric exists, leaving the skip
        // button as the only way forward.
        fp.setEnabled(has);
        fp.setOnClickListener(v -> sealWithFingerprint());
        add(p, fp, 18);
        Button skip = button(this, "بعدين", R.drawable.bg_outline_btn, getColor(R.color.navy));
        skip.setOnClickListener(v -> buildRecoveryStep());
        add(p, skip, 10);
        setContentView(p);
    }

    private void sealWithFingerprint() {
        // BiometricPrompt exists only from API 28, so below that this click does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        try {
            // The cipher goes into a CryptoObject, so it only becomes usable after a successful
            // authentication; the negative button's listener is empty, so it only dismisses the
            // prompt.
            Cipher c = KeyStoreHelper.encryptCipher();
            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setSubtitle("اربط بصمتك بالخزنة")
                    .setNegativeButton("إلغاء", getMainExecutor(), (d, w) -> { });
            // setAllowedAuthenticators exists only from API 30; on 28 and 29 the prompt keeps its
            // default authenticators.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            builder.build().authenticate(new BiometricPrompt.CryptoObject(c),
                    new CancellationSignal(), getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult res) {
                            try {
                                // store IV followed by the encrypted master key
                                Cipher used = res.getCryptoObject().getCipher();
                                // The stored value is the IV bytes followed by the ciphertext,
                                // Base64-encoded as one string; whoever decrypts must split at the
                                // IV length, e.g. with a 12-byte IV the ciphertext starts at
                                // offset 12.
                                byte[] iv = used.getIV();
                                byte[] enc = used.doFinal(vault.masterBytes());
                                byte[] all = new byte[iv.length + enc.length];
                                System.arraycopy(iv, 0, all, 0, iv.length);
                                System.arraycopy(enc, 0, all, iv.length, enc.length);
                                vault.storeBioWrap(Base64.getEncoder().encodeToString(all));
                                buildRecoveryStep();
                            } catch (Exception e) {
                                toast("مش قادر أربط البصمة، كمل بالرقم");
                                buildRecoveryStep();
                            }
                        }
                        @Override public void onAuthenticationError(int code, CharSequence err) {
                            // Errors, user cancellation included, only show a toast and keep the
                            // fingerprint screen, so the user can retry or skip.
                            toast(err == null ? "اتلغى" : err.toString());
                        }
                    });
        } catch (Exception e) {
            // Failures before the prompt appears, such as creating the cipher, go on to the
            // recovery step just like a failed encryption.
            toast("مش قادر أربط البصمة، كمل بالرقم");
            buildRecoveryStep();
        }
    }

    private void buildRecoveryStep() {
        codeShown = true;
        LinearLayout p = base();
        note(p, "ده كود الاستعادة بتاعك. اكتبه في مكان آمن — لو نسيت الرقم السري والبصمة مش متاحة، هو اللي هيفتحلك الخزنة.");
        TextView code = new TextView(this);
        // Set in the PIN step; every path here passes through it, since the fingerprint screen is
        // only built after setup returns.
        code.setText(recoveryCode);
        code.setTextSize(22);
        code.setTextColor(getColor(R.color.navy));
        code.setGravity(Gravity.CENTER_HORIZONTAL);
        float d = getResources().getDisplayMetrics().density;
        code.setPadding(0, (int) (26 * d), 0, 0);
        p.addView(code);
        Button done = button(this, "حفظت الكود، يلا بينا", R.drawable.bg_gold, getColor(R.color.navy));
        done.setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes setup from the back stack, so pressing back in MainActivity does
            // not return to this screen.
            finish();
        });
        add(p, done, 26);
        setContentView(p);
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
