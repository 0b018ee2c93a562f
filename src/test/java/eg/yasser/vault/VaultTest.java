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

    @Test
    public void sealedDataOpensOnlyWithItsKey() {
        byte[] salt = Crypto.random(16);
        String sealed = Crypto.seal(Crypto.fromPassphrase("1234", salt), "secret".getBytes());
        assertEquals("secret", new String(Crypto.open(Crypto.fromPassphrase("1234", salt), sealed)));
        assertNull(Crypto.open(Crypto.fromPassphrase("1235", salt), sealed));
        assertNull(Crypto.open(Crypto.fromPassphrase("1234", Crypto.random(16)), sealed));
    }
}
