/*
 * STAND-IN for the fingerprint sensor behind android.hardware.biometrics.BiometricPrompt, as a
 * Robolectric shadow (registered in robolectric.properties). Robolectric's own shadow answers
 * without the CryptoObject, so the app's callers could never reach their cipher; this one keeps
 * the CryptoObject handed to authenticate and, when a test presents a finger, calls
 * onAuthenticationSucceeded with a result that carries that same object; cancel() reports the
 * user's cancel through onAuthenticationError. The prompt shows no window.
 */
package eg.yasser.vault.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowLooper;

@Implements(BiometricPrompt.class)
public class ShadowBiometricPrompt {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject c, CancellationSignal signal,
                                Executor e, BiometricPrompt.AuthenticationCallback cb) {
        crypto = c;
        executor = e;
        callback = cb;
    }

    /** Whether a prompt waits for a finger. */
    public static boolean showing() { return callback != null; }

    /** An enrolled finger on the sensor: the prompt succeeds with its own CryptoObject. */
    public static void presentFinger() {
        BiometricPrompt.AuthenticationCallback cb = callback;
        BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(
                crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        executor.execute(() -> cb.onAuthenticationSucceeded(result));
        reset();
        ShadowLooper.idleMainLooper();
    }

    /** The user dismisses the prompt. */
    public static void cancel() {
        BiometricPrompt.AuthenticationCallback cb = callback;
        executor.execute(() -> cb.onAuthenticationError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, null));
        reset();
        ShadowLooper.idleMainLooper();
    }

    @Resetter
    public static void reset() {
        crypto = null;
        executor = null;
        callback = null;
    }
}
