package eg.yasser.vault;

import static eg.yasser.vault.Fixtures.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.app.assist.AssistStructure.ViewNode;
import android.app.assist.AssistStructure.WindowNode;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.os.CancellationSignal;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutofillTest {
    private static final String APP = "com.shop.app";
    private final AutofillId userId = new AutofillId(1), passId = new AutofillId(2);
    private VaultAutofillService service;
    private Vault vault;

    @Before public void unlockedVault() throws Exception {
        freshDevice();
        setUpVault();
        vault = Vault.get(app());
        service = Robolectric.setupService(VaultAutofillService.class);
    }

    /** A login form of `pkg`, as the framework hands it over. */
    private ArrayList<FillContext> form(String pkg, String domain, String user, String pass) {
        ViewNode userNode = field(userId, "username", user, domain);
        ViewNode passNode = field(passId, "password", pass, domain);
        ViewNode root = mock(ViewNode.class);
        when(root.getChildCount()).thenReturn(2);
        when(root.getChildAt(0)).thenReturn(userNode);
        when(root.getChildAt(1)).thenReturn(passNode);
        WindowNode window = mock(WindowNode.class);
        when(window.getRootViewNode()).thenReturn(root);
        AssistStructure as = mock(AssistStructure.class);
        when(as.getWindowNodeCount()).thenReturn(1);
        when(as.getWindowNodeAt(0)).thenReturn(window);
        when(as.getActivityComponent()).thenReturn(new ComponentName(pkg, pkg + ".Login"));
        FillContext fc = mock(FillContext.class);
        when(fc.getStructure()).thenReturn(as);
        ArrayList<FillContext> contexts = new ArrayList<>();
        contexts.add(fc);
        return contexts;
    }

    private ViewNode field(AutofillId id, String hint, String value, String domain) {
        ViewNode n = mock(ViewNode.class);
        when(n.getAutofillId()).thenReturn(id);
        when(n.getAutofillHints()).thenReturn(new String[]{hint});
        when(n.getWebDomain()).thenReturn(domain);
        if (value != null) when(n.getAutofillValue()).thenReturn(AutofillValue.forText(value));
        return n;
    }

    private FillResponse fill(String pkg, String domain) {
        FillRequest req = mock(FillRequest.class);
        List<FillContext> contexts = form(pkg, domain, null, null);
        when(req.getFillContexts()).thenReturn(contexts);
        FillCallback cb = mock(FillCallback.class);
        service.onFillRequest(req, new CancellationSignal(), cb);
        ArgumentCaptor<FillResponse> r = ArgumentCaptor.forClass(FillResponse.class);
        verify(cb).onSuccess(r.capture());
        return r.getValue();
    }

    private static int datasets(FillResponse r) {
        return r.getDatasets() == null ? 0 : r.getDatasets().size();
    }

    private SaveCallback save(String pkg, String domain, String user, String pass) {
        SaveCallback cb = mock(SaveCallback.class);
        service.onSaveRequest(new SaveRequest(form(pkg, domain, user, pass), null, null), cb);
        return cb;
    }

    /** The intent that the service's IntentSender starts. */
    private static Intent sent(IntentSender sender, Class<?> target, int request) {
        PendingIntent pi = PendingIntent.getActivity(app(), request, new Intent(app(), target),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertEquals(pi.getIntentSender(), sender);
        return shadowOf(pi).getSavedIntent();
    }

    private static void unlockThrough(Intent unlock) {
        UnlockActivity u = Robolectric.buildActivity(UnlockActivity.class, unlock).setup().get();
        ((EditText) u.findViewById(R.id.pin)).setText("1234");
        u.findViewById(R.id.pinBtn).performClick();
    }

    @Test
    public void fillsTrustedLoginsOnly() throws Exception {
        install(APP, "Shop", new byte[]{7});
        save(APP, null, "ali", "pw-one");
        save(APP, null, "mona", "pw-two");
        FillResponse r = fill(APP, null);
        assertEquals(2, datasets(r));
        Dataset first = r.getDatasets().get(0);
        assertEquals(List.of(userId, passId), first.getFieldIds());
        assertEquals("pw-one", first.getFieldValues().get(1).getTextValue().toString());

        vault.lock();
        Intent unlock = sent(fill(APP, null).getDatasets().get(0).getAuthentication(), UnlockActivity.class, 5);
        UnlockActivity u = Robolectric.buildActivity(UnlockActivity.class, unlock).setup().get();
        ((EditText) u.findViewById(R.id.pin)).setText("1234");
        u.findViewById(R.id.pinBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(u).getResultCode());
        Dataset filled = shadowOf(u).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
        assertEquals("ali", filled.getFieldValues().get(0).getTextValue().toString());
        assertEquals("pw-one", filled.getFieldValues().get(1).getTextValue().toString());

        install(APP, "Shop", new byte[]{8});
        FillResponse impostor = fill(APP, null);
        assertEquals(0, datasets(impostor));
        assertNotNull(impostor.getSaveInfo());

        String firefox = install("org.mozilla.firefox", "Firefox", new byte[]{1});
        install("com.android.chrome", "Chrome", new byte[]{2});
        vault.pinBrowser("org.mozilla.firefox", firefox);
        save("org.mozilla.firefox", "example.com", "ali", "web-pw");
        assertEquals(1, datasets(fill("org.mozilla.firefox", "example.com")));
        assertEquals(0, datasets(fill("com.android.chrome", "example.com")));
    }

    @Test
    public void savesWithCertificate() throws Exception {
        String cert = install(APP, "Shop", new byte[]{7});
        verify(save(APP, null, "ali", "pw-one")).onSuccess();
        assertEquals(cert, vault.find(APP, null).get(0).cert);
        verify(save(APP, null, "ali", null)).onFailure(app().getString(R.string.save_no));

        vault.lock();
        ArgumentCaptor<IntentSender> s = ArgumentCaptor.forClass(IntentSender.class);
        verify(save(APP, null, "omar", "pw-x")).onSuccess(s.capture());
        SaveActivity cancelled = Robolectric.buildActivity(SaveActivity.class, sent(s.getValue(), SaveActivity.class, 7)).setup().get();
        cancelled.findViewById(R.id.cancelBtn).performClick();
        assertTrue(cancelled.isFinishing());

        verify(save(APP, null, "mona", "pw-two")).onSuccess(s.capture());
        SaveActivity sa = Robolectric.buildActivity(SaveActivity.class, sent(s.getValue(), SaveActivity.class, 7)).setup().get();
        sa.findViewById(R.id.saveBtn).performClick();
        Intent unlock = shadowOf(sa).getNextStartedActivityForResult().intent;
        unlockThrough(unlock);
        shadowOf(sa).receiveResult(unlock, Activity.RESULT_OK, null);
        assertEquals(sa.getString(R.string.save_done), ShadowToast.getTextOfLatestToast());

        List<Vault.Entry> saved = vault.find(APP, null);
        assertEquals(2, saved.size());
        assertEquals("mona", saved.get(1).username);
        assertEquals(cert, saved.get(1).cert);
        assertEquals(2, datasets(fill(APP, null)));
    }
}
