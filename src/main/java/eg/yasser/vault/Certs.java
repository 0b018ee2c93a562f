/*
 * Identity of an installed package: the SHA-256 of its first signing certificate, in lower-case
 * hex, as the vault records it at save time and compares it at fill time.
 */
package eg.yasser.vault;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

final class Certs {
    private Certs() {}

    /** Hex SHA-256 of the package's first signing certificate, or null. */
    static String of(Context ctx, String pkg) {
        if (pkg == null || pkg.length() == 0) return null;
        try {
            PackageManager pm = ctx.getPackageManager();
            Signature[] signers;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo info = pi == null ? null : pi.signingInfo;
                if (info == null) return null;
                signers = info.hasMultipleSigners() ? info.getApkContentsSigners() : info.getSigningCertificateHistory();
            } else {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                signers = pi == null ? null : pi.signatures;
            }
            if (signers == null || signers.length == 0) return null;
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte x : digest) sb.append(String.format(Locale.US, "%02x", x));
            return sb.toString();
        } catch (Throwable t) { return null; }
    }
}
