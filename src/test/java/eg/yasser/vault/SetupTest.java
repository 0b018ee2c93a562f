/*
 * Checks the first run on a device with no vault. MainActivity hands over to SetupActivity and
 * finishes. The setup screen refuses a short PIN and then a mismatched pair, leaving the vault not
 * set up. After that it steps on, surviving recreation, until it shows a recovery code and opens
 * MainActivity. The test ends by proving that both the PIN and that code unlock the stored vault.
 */
package eg.yasser.vault;

import static eg.yasser.vault.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    @Before public void device() throws Exception { freshDevice(); }

    @Test
    public void firstRunSetsUpVaultAndShowsRecoveryCode() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        ActivityController<SetupActivity> run = Robolectric.buildActivity(SetupActivity.class, next).setup();
        SetupActivity s = run.get();
        List<EditText> f = fields(root(s));
        // With "123" in both fields the toast asserted next is the one shown for a PIN under four
        // digits.
        f.get(0).setText("123");
        f.get(1).setText("123");
        click(root(s), "التالي");
        assertEquals("الرقم لازم 4 أرقام على الأقل", ShadowToast.getTextOfLatestToast());
        f.get(1).setText("1243");
        f.get(0).setText("1234");
        click(root(s), "التالي");
        assertEquals("الرقمين مش زي بعض", ShadowToast.getTextOfLatestToast());
        // Neither failed attempt may leave a vault behind.
        assertFalse(Vault.get(s).isSetUp());

        f.get(1).setText("1234");
        click(root(s), "التالي");
        s = run.recreate().get(); // rotated on each later step: the flow goes on where it was
        // The step after the PIN is passed with the button of this label. The recreation before it
        // checks that the step survives rotation.
        click(root(s), "بعدين");
        s = run.recreate().get();
        String code = null;
        // The code is found by shape: three groups of four letters A–Z or digits 2–9, joined by
        // dashes, as in XXXX-XXXX-XXXX.
        for (TextView t : all(root(s), TextView.class))
            if (t.getText().toString().matches("[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}")) code = t.getText().toString();
        assertNotNull(code);
        click(root(s), "حفظت الكود، يلا بينا");
        assertEquals(MainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        Vault v = Vault.get(s);
        v.lock();
        assertTrue(v.unlockPin("1234"));
        // The recovery code shown on screen must also reset the PIN, here to 4321.
        assertTrue(v.unlockWithRecovery(code, "4321"));
    }
}
