/*
 * Unlocks the shared Vault in one of three ways: a numeric PIN, a recovery code plus a new PIN, or
 * a biometric prompt that decrypts the stored biometric wrap of the master key. Every successful
 * path goes through done(), which reads the launching intent's mode. In autofill mode done()
 * builds an autofill Dataset from the username and password extras (or, when the item was offered
 * while the vault was locked, from the first trusted login for the package and domain extras) and
 * returns it as the authentication result; otherwise it returns a bare RESULT_OK. Failures only
 * show a toast and leave the screen open for another try.
 */
package eg.yasser.vault;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.service.autofill.Dataset;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/** شاشة فتح الخزنة: بصمة أو PIN رقمي، وبتستعمل كمان لتوثيق الـ Autofill. */
public class UnlockActivity extends Activity {

    public static final String EXTRA_MODE = "mode";          // plain | autofill
    public static final String MODE_PLAIN = "plain";
    public static final String MODE_AUTOFILL = "autofill";

    /**
     * Process-wide instance from Vault.get; a successful unlock stores the master key there, so
     * other screens see the vault unlocked after this activity finishes.
     */
    private Vault vault;
    private String mode;
    private EditText pin;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_unlock);
        vault = Vault.get(this);
        mode = getIntent().getStringExtra(EXTRA_MODE);
        // A missing extra is treated as a plain unlock, so done() never builds a Dataset unless
        // the caller asked for autofill.
        if (mode == null) mode = MODE_PLAIN;

        pin = findViewById(R.id.pin);
        Button bio = findViewById(R.id.bioBtn);
        Button go = findViewById(R.id.pinBtn);
        TextView forgot = findViewById(R.id.forgotBtn);

        bio.setOnClickListener(v -> doBiometric());
        go.setOnClickListener(v -> {
            String p = pin.getText().toString();
            // PINs shorter than 4 characters are rejected before any key derivation is attempted.
            if (p.length() < 4) { toast(getString(R.string.wrong_pin)); return; }
            // On a wrong PIN the field is cleared so the next attempt starts empty.
            if (vault.unlockPin(p)) done();
            else { toast(getString(R.string.wrong_pin)); pin.setText(""); }
        });
        forgot.setOnClickListener(v -> recoveryDialog());
    }

    /** نسيت الرقم السري: كود استعادة (اتكتب وقت التسجيل) + رقم سري جديد. */
    private void recoveryDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("كود الاستعادة");
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, e.g. density 2.0 gives 32 px of padding on each side.
        int pd = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(pd, pd, pd, pd);
        EditText cd = new EditText(this); cd.setHint("الكود اللي كتبته وقت التسجيل");
        EditText np = new EditText(this); np.setHint("رقم سري جديد");
        np.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        box.addView(cd); box.addView(np);
        b.setView(box);
        b.setPositiveButton("فتح", (d, w) -> {
            String code = cd.getText().toString(), newPin = np.getText().toString();
            // The new PIN gets the same 4-character minimum as the main PIN field;
            // Vault.unlockWithRecovery does not check its length itself.
            if (newPin.length() < 4) { toast(getString(R.string.wrong_pin)); return; }
            // On success the vault is unlocked and the PIN wrap is already replaced with one for
            // newPin, so the old PIN stops working.
            if (vault.unlockWithRecovery(code, newPin)) done();
            else toast("الكود غلط");
        });
        b.setNegativeButton("إلغاء", null);
        b.show();
    }

    private void doBiometric() {
        // android.hardware.biometrics.BiometricPrompt exists only from API 28 (P), so older
        // devices fall back to the PIN.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            toast("البصمة مش متاحة، استعمل الرقم");
            return;
        }
        String wrapBio = vault.bioWrap();
        // Needs both a stored biometric wrap and the keystore key; either one alone can't recover
        // the master key.
        if (wrapBio == null || wrapBio.isEmpty() || !KeyStoreHelper.hasKey()) {
            toast("مفيش بصمة متسجلة في الخزنة، استعمل الرقم"); return;
        }
        // The stored blob is the 12-byte GCM IV followed by the ciphertext with its tag, which is
        // why it is split at offset 12.
        byte[] blob = Base64.getDecoder().decode(wrapBio);
        byte[] iv = Arrays.copyOfRange(blob, 0, 12);
        final byte[] ct = Arrays.copyOfRange(blob, 12, blob.length);
        Cipher c;
        try {
            c = Cipher.getInstance("AES/GCM/NoPadding");
            // The cipher is initialised before the prompt so it can be wrapped in a CryptoObject;
            // the decryption itself only runs after the user authenticates.
            c.init(Cipher.DECRYPT_MODE, KeyStoreHelper.get(), new GCMParameterSpec(128, iv));
        } catch (Exception e) {
            toast("مش قادر أستخدم البصمة، استعمل الرقم"); return;
        }
        BiometricPrompt.Builder b = new BiometricPrompt.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setSubtitle(getString(R.string.unlock_title))
                .setNegativeButton("إلغاء", getMainExecutor(), (d, w) -> {});
        // setAllowedAuthenticators exists from API 30; restricting to BIOMETRIC_STRONG there
        // allows only strong biometrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            b.setAllowedAuthenticators(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG);
        }
        b.build().authenticate(new BiometricPrompt.CryptoObject(c), new CancellationSignal(),
                getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        try {
                            // Decrypts with the cipher handed back by the prompt, yielding the raw
                            // master key bytes; a GCM tag failure lands in the catch and only
                            // shows a toast.
                            byte[] mk = r.getCryptoObject().getCipher().doFinal(ct);
                            vault.setMaster(mk);
                            done();
                        } catch (Exception e) { toast("فشل الفتح، جرّب الرقم"); }
                    }
                    @Override public void onAuthenticationError(int code, CharSequence msg) {
                        // Covers cancellation and lockout; msg may be null, so a fixed text is
                        // used then.
                        toast(msg == null ? "اتلغى" : msg.toString());
                    }
                });
    }

    private void done() {
        // Autofill mode expects the caller's intent to carry the field ids and the text to fill;
        // absent ids simply leave that field out of the Dataset.
        if (MODE_AUTOFILL.equals(mode)) {
            AutofillId uId = getIntent().getParcelableExtra("userField");
            AutofillId pId = getIntent().getParcelableExtra("passField");
            String u = getIntent().getStringExtra("userText");
            String p = getIntent().getStringExtra("passText");
            if (p == null) {
                // Offered while locked: the trusted login can only be read now that the vault is open.
                List<Vault.Entry> m = VaultAutofillService.trustedMatches(this, vault,
                        getIntent().getStringExtra("pkg"), getIntent().getStringExtra("domain"));
                if (m.isEmpty()) { setResult(RESULT_CANCELED); finish(); return; }
                u = m.get(0).username;
                p = m.get(0).password;
            }
            RemoteViews pres = new RemoteViews(getPackageName(), R.layout.autofill_dataset);
            pres.setTextViewText(R.id.ds_title, getString(R.string.app_name));
            // The dataset row shows the app name and the username, or nothing when no username was
            // passed.
            pres.setTextViewText(R.id.ds_sub, u == null ? "" : u);
            Dataset.Builder db = new Dataset.Builder(pres);
            if (uId != null) db.setValue(uId, AutofillValue.forText(u), pres);
            if (pId != null) db.setValue(pId, AutofillValue.forText(p), pres);
            Intent out = new Intent();
            // Handing the Dataset back under EXTRA_AUTHENTICATION_RESULT lets the autofill
            // framework fill the fields right after this activity finishes.
            out.putExtra(android.view.autofill.AutofillManager.EXTRA_AUTHENTICATION_RESULT, db.build());
            setResult(RESULT_OK, out);
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
