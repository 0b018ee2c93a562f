/*
 * Tests the locked vault's unlock screen. Before each test a vault is set up, its recovery code is
 * kept, and it is locked. The tests cover a wrong PIN and the right PIN, then the "forgot PIN"
 * dialog with a valid code and with a wrong one.
 */
package eg.yasser.vault;

import static eg.yasser.vault.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {
    private Vault vault;
    private String recovery;

    @Before public void lockedVault() throws Exception {
        freshDevice();
        recovery = setUpVault();
        vault = Vault.get(app());
        vault.lock();
    }

    @Test
    public void pinUnlocksAndWrongPinIsRefused() {
        UnlockActivity u = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        EditText pin = u.findViewById(R.id.pin);
        pin.setText("9999");
        u.findViewById(R.id.pinBtn).performClick();
        assertEquals(u.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        // A refused PIN empties the field and leaves the vault locked.
        assertEquals("", pin.getText().toString());
        assertFalse(vault.isUnlocked());

        pin.setText("1234");
        u.findViewById(R.id.pinBtn).performClick();
        assertTrue(vault.isUnlocked());
        // Success returns RESULT_OK and finishes, which is the result MainActivityTest feeds back
        // to MainActivity.
        assertEquals(Activity.RESULT_OK, shadowOf(u).getResultCode());
        assertTrue(u.isFinishing());
    }

    /** "Forgot PIN" with the given recovery code and new PIN. */
    private static UnlockActivity recover(String code, String newPin) {
        // Opens the forgot dialog on a fresh UnlockActivity, puts the code in its first field and
        // the new PIN in the second, then confirms.
        UnlockActivity u = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        u.findViewById(R.id.forgotBtn).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> f = fields(shadowOf(d).getView());
        f.get(0).setText(code);
        f.get(1).setText(newPin);
        positive(d);
        return u;
    }

    @Test
    public void recoveryCodeSetsNewPin() {
        // The code is read as the user may type it: lower case, without dashes.
        UnlockActivity u = recover(recovery.replace("-", " ").toLowerCase(), "5678");
        assertTrue(vault.isUnlocked());
        assertEquals(Activity.RESULT_OK, shadowOf(u).getResultCode());

        vault.lock();
        // The recovery replaced the old PIN rather than adding a second one.
        assertFalse(vault.unlockPin("1234"));
        assertTrue(vault.unlockPin("5678"));
    }

    @Test
    public void wrongRecoveryCodeKeepsVaultLocked() {
        // This code has the right shape but is not the vault's code. It must be refused with a
        // toast, the vault stays locked and the original PIN still works.
        recover("AAAA-AAAA-AAAA", "5678");
        assertEquals("الكود غلط", ShadowToast.getTextOfLatestToast());
        assertFalse(vault.isUnlocked());
        assertTrue(vault.unlockPin("1234"));
    }
}
