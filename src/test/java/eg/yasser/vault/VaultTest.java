/*
 * Tests Vault directly on an unlocked vault. It checks auto-lock after idle time, how a repeated
 * save updates an existing login, and that a damaged vault file is not overwritten by later saves
 * or deletes.
 */
package eg.yasser.vault;

import static eg.yasser.vault.Fixtures.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    private Vault vault;

    @Before public void unlockedVault() throws Exception {
        freshDevice();
        setUpVault();
        vault = Vault.get(app());
    }

    /**
     * Backdates the private long field lastUse by reflection so idle time can be tested without
     * waiting. Renaming or retyping that field breaks this helper.
     */
    private void idleFor(long ms) throws Exception {
        Field lastUse = Vault.class.getDeclaredField("lastUse");
        lastUse.setAccessible(true);
        lastUse.setLong(vault, System.currentTimeMillis() - ms);
    }

    @Test
    public void locksAfterFiveIdleMinutes() throws Exception {
        // Ten seconds short of AUTO_LOCK_MS the vault is still open. Past the limit it reads as
        // locked, touch does not revive it, and entries come back empty.
        idleFor(Vault.AUTO_LOCK_MS - 10_000);
        assertTrue(vault.isUnlocked());
        vault.touch();
        idleFor(Vault.AUTO_LOCK_MS + 1_000);
        assertFalse(vault.isUnlocked());
        vault.touch();
        assertFalse(vault.isUnlocked());
        assertTrue(vault.entries().isEmpty());
    }

    @Test
    public void savingSameLoginUpdatesIt() {
        vault.save("com.shop.app", null, "ali", "old", "Shop", "ab");
        // Same package and user, so this updates the existing login. The password becomes "new",
        // the empty label keeps "Shop", and the stored cert stays "ab" rather than "cd".
        vault.save("com.shop.app", null, "ali", "new", "", "cd");
        // A different user under the same package adds a second entry, giving two in all.
        vault.save("com.shop.app", null, "mona", "x", "", "ab");
        assertEquals(2, vault.entries().size());
        Vault.Entry ali = vault.find("com.shop.app", null).get(0);
        assertEquals("new", ali.password);
        assertEquals("Shop", ali.label);
        assertEquals("ab", ali.cert);

        // Same user on two sites makes two logins. Same site under another package is also kept
        // apart, so find on "b.com" returns two entries.
        vault.save("", "a.com", "ali", "pa", "");
        vault.save("", "b.com", "ali", "pb", "");
        vault.save("com.browser", "a.com", "sara", "sa", "");
        vault.save("com.browser", "b.com", "sara", "sb", "");
        assertEquals("pa", vault.find(null, "a.com").get(0).password);
        assertEquals(2, vault.find(null, "b.com").size());
    }

    @Test
    public void failedReadLeavesTheFileAlone() throws Exception {
        File f = new File(app().getFilesDir(), "vault.enc");
        // The file is overwritten with bytes that cannot be read as a vault. The save and the
        // delete of an unknown id must not throw, and the file's bytes must stay as written.
        Files.write(f.toPath(), "damaged".getBytes("UTF-8"));
        vault.save("com.other.app", null, "mona", "x", "");
        vault.delete("none");
        assertEquals("damaged", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
    }
}
