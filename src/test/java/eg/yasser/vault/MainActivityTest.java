/*
 * Drives MainActivity under Robolectric against the Vault singleton, checking the screen after
 * each user step. The first test locks the vault, unlocks it by hand through UnlockActivity, adds,
 * copies, reveals and deletes logins, changes the PIN in settings and locks again. The second test
 * checks the browser-pinning card. Each test starts from freshDevice and setUpVault.
 */
package eg.yasser.vault;

import static eg.yasser.vault.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
public class MainActivityTest {
    private Vault vault;

    @Before public void vault() throws Exception {
        freshDevice();
        setUpVault();
        vault = Vault.get(app());
    }

    /**
     * Opens the add dialog through the button labelled R.string.add and fills its first three
     * EditTexts in order: site, user, password. It then confirms, so the helper depends on the
     * dialog keeping that field order.
     */
    private void add(MainActivity m, String site, String user, String pass) {
        click(root(m), m.getString(R.string.add));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> f = fields(shadowOf(d).getView());
        f.get(0).setText(site);
        f.get(1).setText(user);
        f.get(2).setText(pass);
        positive(d);
    }

    @Test
    public void listsAndManagesLogins() {
        vault.lock();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, m.findViewById(R.id.lockedNote).getVisibility());
        m.findViewById(R.id.unlockBtn).performClick();
        // The unlock screen is started for a result, but Robolectric does not run it. The test
        // builds UnlockActivity from the same intent, enters the PIN, then hands RESULT_OK back to
        // MainActivity by hand.
        Intent unlock = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals("plain", unlock.getStringExtra("mode"));
        UnlockActivity u = Robolectric.buildActivity(UnlockActivity.class, unlock).setup().get();
        ((EditText) u.findViewById(R.id.pin)).setText("1234");
        u.findViewById(R.id.pinBtn).performClick();
        shadowOf(m).receiveResult(unlock, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, m.findViewById(R.id.emptyNote).getVisibility());

        add(m, "example.com", "ali", "pw-one");
        add(m, "shop.eg", "mona", "pw-two");
        ViewGroup list = m.findViewById(R.id.list);
        assertEquals(2, list.getChildCount());
        assertEquals(View.GONE, m.findViewById(R.id.emptyNote).getVisibility());

        // Rows follow insertion order here: row 0 is example.com and row 1 is shop.eg.
        View first = list.getChildAt(0);
        click(first, m.getString(R.string.copy));
        ClipboardManager cm = m.getSystemService(ClipboardManager.class);
        // Copy puts the password on the clipboard and shows a toast, while the row keeps the
        // password hidden until Show is pressed.
        assertEquals("pw-one", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(m.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
        assertFalse(shows(first, "pw-one"));
        click(first, m.getString(R.string.show));
        assertTrue(shows(first, "pw-one"));
        click(first, m.getString(R.string.hide));
        assertFalse(shows(first, "pw-one"));

        // Deleting shop.eg must update both the list on screen and the stored entries, so each
        // drops to one.
        click(list.getChildAt(1), m.getString(R.string.delete));
        assertEquals(m.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getChildCount());
        assertEquals(1, vault.entries().size());

        click(root(m), m.getString(R.string.settings));
        // Item 0 of the settings list opens a dialog whose first field takes the new PIN.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        fields(shadowOf(d).getView()).get(0).setText("5678");
        positive(d);

        // Locking clears the rows. The old PIN then fails and the new one works, which shows the
        // settings change was stored.
        m.findViewById(R.id.lockBtn).performClick();
        assertEquals(View.VISIBLE, m.findViewById(R.id.lockedNote).getVisibility());
        assertEquals(0, list.getChildCount());
        assertFalse(vault.unlockPin("1234"));
        assertTrue(vault.unlockPin("5678"));
    }

    @Test
    public void pinsChosenBrowser() throws Exception {
        // Only one browser is installed, so the picker dialog lists exactly one item. Choosing it
        // pins that package with the returned certificate and hides the card.
        String cert = install("org.mozilla.firefox", "Firefox", new byte[]{1, 2, 3});
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        View card = m.findViewById(R.id.pinCard);
        assertEquals(View.VISIBLE, card.getVisibility());
        click(card, m.getString(R.string.pin_prompt_btn));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, shadowOf(d).getItems().length);
        shadowOf(d).clickOnItem(0);
        assertTrue(vault.isPinnedBrowser("org.mozilla.firefox", cert));
        assertEquals(View.GONE, card.getVisibility());
    }
}
