package eg.yasser.vault;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eg.yasser.vault.stubs.AndroidKeyStoreProvider;

/**
 * The app's start under Robolectric, its host here: resolves the MAIN/LAUNCHER activity from the
 * manifest as a launcher does, starts it, follows the screens it hands over to, and prints what
 * the last one shows. Run by `mvn test -Dtest=Start`; the test run's default names skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Fixtures.app().getPackageName());
        ResolveInfo ri = Fixtures.app().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        Activity a;
        do {
            System.out.println("== " + intent.getComponent().getShortClassName());
            a = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                    .setup().get();
            intent = shadowOf(a).getNextStartedActivity();
        } while (a.isFinishing() && intent != null);
        print(Fixtures.root(a));
    }

    private static void print(View root) {
        for (View v : Fixtures.all(root, View.class)) {
            if (v instanceof EditText) System.out.println("[" + ((EditText) v).getHint() + "]");
            else if (v instanceof Button) System.out.println("(" + ((Button) v).getText() + ")");
            else if (v instanceof TextView) System.out.println(((TextView) v).getText());
            else if (v instanceof ImageView) System.out.println("<image>");
        }
    }
}
