package eg.yasser.vault;

import static eg.yasser.vault.Fixtures.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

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

    private void idleFor(long ms) throws Exception {
        Field lastUse = Vault.class.getDeclaredField("lastUse");
        lastUse.setAccessible(true);
        lastUse.setLong(vault, System.currentTimeMillis() - ms);
    }

    @Test
    public void locksAfterFiveIdleMinutes() throws Exception {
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
        vault.save("com.shop.app", null, "ali", "new", "", "cd");
        vault.save("com.shop.app", null, "mona", "x", "", "ab");
        assertEquals(2, vault.entries().size());
        Vault.Entry ali = vault.find("com.shop.app", null).get(0);
        assertEquals("new", ali.password);
        assertEquals("Shop", ali.label);
        assertEquals("ab", ali.cert);
    }
}
