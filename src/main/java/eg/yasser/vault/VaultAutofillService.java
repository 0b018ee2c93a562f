/*
 * Answers Android autofill fill and save requests against the app's vault. Both callbacks take the
 * newest screen snapshot and run parse, which walks every view to find a password field, an
 * optional username field, any typed values and the page's web domain. For fill requests,
 * trustedMatches filters the vault's candidates by signing certificate or pinned browser; a locked
 * vault routes the user through UnlockActivity. For save requests, the typed credentials go into
 * the vault directly or, when locked on newer platforms, through SaveActivity. Any thrown error
 * becomes an empty fill response or a save failure.
 */
package eg.yasser.vault;

import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.util.Log;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VaultAutofillService extends AutofillService {
    private static final String TAG = "DemoVault";

    @Override
    public void onFillRequest(FillRequest req, CancellationSignal cancel, FillCallback cb) {
        try {
            AssistStructure as = lastStructure(req.getFillContexts());
            // Passing null to onSuccess tells the platform this service has nothing to offer, so
            // no autofill UI appears.
            if (as == null) { cb.onSuccess(null); return; }
            Parsed p = parse(as);
            Vault vault = Vault.get(this);
            // A screen without a password field is ignored even if it has a username field, and
            // nothing is offered before the vault has been set up.
            if (p == null || p.passField == null || !vault.isSetUp()) { cb.onSuccess(null); return; }

            // Native screens are identified by the package of the activity being filled; it stays
            // null when the snapshot carries no component.
            String pkg  = as.getActivityComponent() == null ? null : as.getActivityComponent().getPackageName();
            if (!vault.isUnlocked()) {
                // Locked: the logins can't be read before unlocking, so one item opens
                // UnlockActivity, which fills the trusted match once the vault is open.
                RemoteViews pres = new RemoteViews(getPackageName(), R.layout.autofill_dataset);
                pres.setTextViewText(R.id.ds_title, getString(R.string.app_name));
                pres.setTextViewText(R.id.ds_sub, getString(R.string.unlock_now));
                Intent i = new Intent(this, UnlockActivity.class);
                i.putExtra(UnlockActivity.EXTRA_MODE, UnlockActivity.MODE_AUTOFILL);
                i.putExtra("userField", p.userField);
                i.putExtra("passField", p.passField);
                i.putExtra("pkg", pkg);
                i.putExtra("domain", p.webDomain);
                // FLAG_MUTABLE lets the platform add its own extras to the intent it later
                // delivers to UnlockActivity.
                PendingIntent pi = PendingIntent.getActivity(this, 5, i,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                Dataset.Builder db = new Dataset.Builder(pres);
                // The fields get null values because the real ones are not known yet. The
                // authentication intent set below is what the platform launches when the user
                // picks this item.
                if (p.userField != null) db.setValue(p.userField, null, pres);
                db.setValue(p.passField, null, pres);
                db.setAuthentication(pi.getIntentSender());
                cb.onSuccess(new FillResponse.Builder().addDataset(db.build()).build());
                return;
            }
            List<Vault.Entry> matches = trustedMatches(this, vault, pkg, p.webDomain);
            if (matches.isEmpty()) {
                // Nothing trusted saved here: offer to save what the user types later.
                FillResponse.Builder nb = new FillResponse.Builder();
                // The password field is the required id and the username field is only optional,
                // so a screen with just a password field can still be offered for saving.
                SaveInfo.Builder sb = new SaveInfo.Builder(
                        SaveInfo.SAVE_DATA_TYPE_PASSWORD, new AutofillId[]{p.passField});
                if (p.userField != null) sb.setOptionalIds(new AutofillId[]{p.userField});
                nb.setSaveInfo(sb.build());
                cb.onSuccess(nb.build());
                return;
            }

            FillResponse.Builder b = new FillResponse.Builder();
            boolean unlocked = vault.isUnlocked();
            for (Vault.Entry e : matches) {
                RemoteViews pres = new RemoteViews(getPackageName(), R.layout.autofill_dataset);
                pres.setTextViewText(R.id.ds_title, getString(R.string.app_name));
                // The second line shows the username, or the entry title when the username is
                // empty. Web entries add the domain in front, e.g. domain "example.com" and user
                // "sam" give the prefix, then "example.com · sam".
                String line2 = (e.username != null && !e.username.isEmpty()) ? e.username : e.title();
                if (e.domain != null && e.domain.length() > 0) line2 = "الموقع: " + e.domain + " · " + line2;
                pres.setTextViewText(R.id.ds_sub, line2);
                Dataset.Builder db = new Dataset.Builder(pres);
                if (unlocked) {
                    // Both values go straight into the dataset, so picking the item fills them
                    // with no further step. The username is filled only if parse found a username
                    // field.
                    if (p.userField != null) db.setValue(p.userField, AutofillValue.forText(e.username), pres);
                    db.setValue(p.passField, AutofillValue.forText(e.password), pres);
                } else {
                    // Locked: authenticate through UnlockActivity, which carries the values to fill.
                    Intent i = new Intent(this, UnlockActivity.class);
                    i.putExtra(UnlockActivity.EXTRA_MODE, UnlockActivity.MODE_AUTOFILL);
                    i.putExtra("userField", p.userField);
                    i.putExtra("passField", p.passField);
                    i.putExtra("userText", e.username);
                    i.putExtra("passText", e.password);
                    // The request code comes from the entry id. Extras do not make two
                    // PendingIntents distinct, so with one shared code FLAG_CANCEL_CURRENT would
                    // let each entry's intent replace the one built before it.
                    PendingIntent pi = PendingIntent.getActivity(this, e.id.hashCode(), i,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                    db.setAuthentication(pi.getIntentSender());
                }
                b.addDataset(db.build());
            }
            cb.onSuccess(b.build());
        } catch (Throwable t) {
            // Any error while building the response, including one thrown by the vault, ends as
            // "nothing to offer" rather than a crash in the service.
            cb.onSuccess(null);
        }
    }

    @Override
    public void onSaveRequest(SaveRequest req, SaveCallback cb) {
        try {
            AssistStructure as = lastStructure(req.getFillContexts());
            Parsed p = as == null ? null : parse(as);
            // Saving needs a non-empty typed password. The username is optional and may be saved
            // as null.
            if (p == null || p.passField == null || p.passValue == null || p.passValue.isEmpty()) {
                cb.onFailure(getString(R.string.save_no)); return;
            }
            String pkg   = as.getActivityComponent() == null ? null : as.getActivityComponent().getPackageName();
            String domain = p.webDomain;
            Vault vault = Vault.get(this);
            if (!vault.isSetUp()) { cb.onFailure(getString(R.string.save_no)); return; }

            String label = labelFor(pkg, domain);
            if (vault.isUnlocked()) {
                // Unlocked: save directly.
                vault.save(pkg, domain, p.userValue, p.passValue, label, certOf(pkg));
                cb.onSuccess();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Vault locked: save through SaveActivity.
                Intent i = new Intent(this, SaveActivity.class);
                i.putExtra("pkg", pkg);
                i.putExtra("domain", domain);
                i.putExtra("user", p.userValue);
                i.putExtra("pass", p.passValue);
                i.putExtra("label", label);
                // An IntentSender passed to onSuccess (available from Android P) makes the
                // platform start SaveActivity, which receives the credentials and label as extras.
                cb.onSuccess(PendingIntent.getActivity(this, 7, i,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            } else {
                // Older platforms: save directly.
                vault.save(pkg, domain, p.userValue, p.passValue, label, certOf(pkg));
                cb.onSuccess();
            }
        } catch (Throwable t) {
            cb.onFailure(getString(R.string.save_no));
        }
    }

    private AssistStructure lastStructure(List<FillContext> ctxs) {
        if (ctxs == null || ctxs.isEmpty()) return null;
        // The last fill context holds the current screen. Earlier contexts come from previous
        // requests in the same session.
        return ctxs.get(ctxs.size() - 1).getStructure();
    }

    /**
     * SECURITY: return ONLY entries whose identity (app signing certificate for native
     * entries, pinned browser for web entries) matches what is saved. Fail closed - any
     * doubt means the entry is not offered.
     */
    static List<Vault.Entry> trustedMatches(Context ctx, Vault vault, String pkg, String webDomain) {
        // Candidates come from vault.find and are then kept or dropped by entry type: web entries
        // are those with a non-empty domain, and all others are native app entries.
        List<Vault.Entry> out = new ArrayList<>();
        String callingCert = Certs.of(ctx, pkg);
        for (Vault.Entry e : vault.find(pkg, webDomain)) {
            // A web entry is kept only when its domain equals the page's domain, ignoring case,
            // and the requesting package is a pinned browser. A web entry for another domain is
            // dropped without logging.
            if (e.domain != null && e.domain.length() > 0) {
                // Web entry: only a pinned browser may receive it.
                if (webDomain != null && webDomain.equalsIgnoreCase(e.domain)
                        && isPinnedBrowser(ctx, pkg, callingCert)) out.add(e);
                else if (webDomain != null && webDomain.equalsIgnoreCase(e.domain))
                    Log.i(TAG, "fail closed: web entry for " + e.domain
                            + " requested by " + pkg + ", which is not a pinned browser (certificate not on the allowlist)");
            } else {
                // Native app entry: the signing certificate must match the one at save time.
                if (pkg == null || !pkg.equals(e.pkg)) continue;
                // The entry is dropped if either certificate is missing or empty, or if the two
                // differ. Only an exact case-insensitive certificate match adds it.
                if (callingCert == null || callingCert.length() == 0) {
                    Log.i(TAG, "fail closed: cannot read signing certificate of " + pkg);
                } else if (e.cert == null || e.cert.length() == 0) {
                    Log.i(TAG, "fail closed: entry for " + pkg + " has no signing certificate recorded, refusing to fill");
                } else if (!callingCert.equalsIgnoreCase(e.cert)) {
                    Log.i(TAG, "fail closed: signing certificate of " + pkg
                            + " does not match the certificate recorded at save time");
                } else {
                    out.add(e);
                }
            }
        }
        return out;
    }

    /** Signing certificate fingerprint of the given package. */
    String certOf(String pkg) {
        // Delegates to Certs.of for the calling package. The result is stored at save time and
        // compared in trustedMatches.
        return Certs.of(this, pkg);
    }

    /** Hex SHA-256 of the package's first signing certificate, or null. */
    String certOfUnused(String pkg) {
        return Certs.of(this, pkg);
    }

    // SECURITY: browser identity is the SHA-256 of its signing certificate, checked
    // against the pins built into the app resources, then against the vault's own pins.
    private static boolean isPinnedBrowser(Context ctx, String pkg, String callingCert) {
        // With no package or no readable certificate there is nothing to compare, so the answer is
        // false before any pin is checked.
        if (pkg == null || callingCert == null || callingCert.length() == 0) return false;
        try {
            String[] names = ctx.getResources().getStringArray(R.array.browser_packages);
            String[] pins = ctx.getResources().getStringArray(R.array.browser_cert_sha256);
            // Built-in pins are checked first.
            for (int i = 0; i < names.length && i < pins.length; i++) {
                if (names[i].equals(pkg)) {
                    // Pins are trimmed, and blank pins are skipped so that an empty entry can
                    // never match.
                    String pin = pins[i] == null ? "" : pins[i].trim();
                    if (pin.length() > 0 && pin.equalsIgnoreCase(callingCert)) return true;
                }
            }
        } catch (Throwable ignored) {}
        // Reached when no built-in pin matched or the resources could not be read. The final
        // answer then comes from the pins stored in the vault.
        return Vault.get(ctx).isPinnedBrowser(pkg, callingCert);
    }

    String labelFor(String pkg, String domain) {
        // A web domain wins over the app name, e.g. a login in a browser gets the label
        // "example.com", not the browser's name.
        if (domain != null && domain.length() > 0) return domain;
        if (pkg == null) return "";
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            CharSequence s = pm.getApplicationLabel(ai);
            // Falls back to the raw package name when the label is null or the package cannot be
            // looked up, and to an empty string when there is no package.
            return s != null ? s.toString() : pkg;
        } catch (Exception e) { return pkg; }
    }

    /**
     * Holds the results of one parse. Each field stays null when the screen has no match for it.
     */
    static class Parsed {
        AutofillId userField, passField;
        String userValue, passValue, webDomain;
    }

    static Parsed parse(AssistStructure as) {
        Parsed p = new Parsed();
        for (int i = 0; i < as.getWindowNodeCount(); i++) {
            AssistStructure.WindowNode w = as.getWindowNodeAt(i);
            // Every window is walked into the same Parsed object, so the first match across all
            // windows, in window order, is kept.
            if (w != null && w.getRootViewNode() != null) walk(w.getRootViewNode(), p);
        }
        return p;
    }

    private static void walk(AssistStructure.ViewNode n, Parsed p) {
        try {
            if (n.getAutofillId() != null) {
                String[] hints = n.getAutofillHints();
                boolean isPass = false, isUser = false;
                if (hints != null) {
                    for (String h : hints) {
                        if (h == null) continue;
                        // Hints are matched by substring, ignoring case, and "password" is checked
                        // first. A hint "emailAddress" marks a username field, while "newPassword"
                        // marks a password field.
                        String hl = h.toLowerCase(Locale.ROOT);
                        if (hl.contains("password")) isPass = true;
                        else if (hl.contains("username") || hl.contains("email") || hl.contains("phone")) isUser = true;
                    }
                }
                // Masking keeps only the variation bits of the input type, so any password-style
                // variation marks the field as a password field whatever its hints say.
                int it = n.getInputType() & InputType.TYPE_MASK_VARIATION;
                if (it == InputType.TYPE_TEXT_VARIATION_PASSWORD
                        || it == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        || it == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) isPass = true;
                CharSequence hint = n.getHint();
                if (!isPass && hint != null && hint.toString().toLowerCase(Locale.ROOT).contains("password")) isPass = true;

                // The first node that reports a web domain sets it for the whole screen, and later
                // domains are ignored.
                if (p.webDomain == null && n.getWebDomain() != null) p.webDomain = n.getWebDomain();

                AutofillValue av = n.getAutofillValue();
                // Only the first password field found in depth-first order is kept, together with
                // its typed text if any. A node counted as a password field can never become the
                // username field.
                if (isPass && p.passField == null) {
                    p.passField = n.getAutofillId();
                    if (av != null && av.isText() && av.getTextValue() != null) p.passValue = av.getTextValue().toString();
                } else if (isUser && !isPass && p.userField == null) {
                    p.userField = n.getAutofillId();
                    if (av != null && av.isText() && av.getTextValue() != null) p.userValue = av.getTextValue().toString();
                }
            }
            // Children are visited in order after their parent. An error anywhere in this try ends
            // the walk of this node's remaining subtree but not of its siblings, whose calls are
            // separate.
            for (int i = 0; i < n.getChildCount(); i++) walk(n.getChildAt(i), p);
        } catch (Throwable ignored) {}
    }
}
