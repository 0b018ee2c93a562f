package eg.yasser.vault;

import static eg.yasser.vault.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

import eg.yasser.vault.stubs.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    @Before public void device() throws Exception { freshDevice(); }

    @Test
    public void linkedInSetupThenUnlocks() {
        ((ShadowBiometricManager) Shadow.extract(app().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        SetupActivity s = Robolectric.buildActivity(SetupActivity.class).setup().get();
        List<EditText> f = fields(root(s));
        f.get(0).setText("1234");
        f.get(1).setText("1234");
        click(root(s), "التالي");
        click(root(s), "اربط بصمتك");
        assertTrue(ShadowBiometricPrompt.showing());
        ShadowBiometricPrompt.presentFinger();
        Vault vault = Vault.get(s);
        assertTrue(vault.hasBioWrap());
        boolean codeShown = false;
        for (TextView t : all(root(s), TextView.class))
            codeShown |= t.getText().toString().matches("[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}");
        assertTrue(codeShown);

        vault.lock();
        UnlockActivity u = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        u.findViewById(R.id.bioBtn).performClick();
        ShadowBiometricPrompt.presentFinger();
        assertTrue(vault.isUnlocked());
        assertEquals(Activity.RESULT_OK, shadowOf(u).getResultCode());
    }

    @Test
    public void withoutLinkedFingerprintStaysLocked() {
        setUpVault();
        Vault.get(app()).lock();
        UnlockActivity u = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        u.findViewById(R.id.bioBtn).performClick();
        assertEquals("مفيش بصمة متسجلة في الخزنة، استعمل الرقم", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowBiometricPrompt.showing());
        assertFalse(Vault.get(app()).isUnlocked());
    }
}
