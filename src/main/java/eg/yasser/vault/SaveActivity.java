/*
 * Shows a confirmation screen for a login handed over in intent extras and, on approval, writes it
 * to the vault. If the vault is locked, the save button first launches UnlockActivity in "plain"
 * mode with request code 11, and onActivityResult performs the save only when that request comes
 * back with RESULT_OK. Saving shows a toast, sets RESULT_OK and closes; cancel just finishes with
 * the default result.
 */
package eg.yasser.vault;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/** Asks whether to store a login passed in through the intent extras. */
public class SaveActivity extends Activity {
    private Vault vault;
    /**
     * All five values come straight from the extras, may be null, and are passed to Vault.save
     * unchanged, with the app's signing certificate recorded beside them.
     */
    private String pkg, domain, user, pass, label;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_save);
        vault = Vault.get(this);
        pkg = getIntent().getStringExtra("pkg");
        domain = getIntent().getStringExtra("domain");
        user = getIntent().getStringExtra("user");
        pass = getIntent().getStringExtra("pass");
        label = getIntent().getStringExtra("label");

        TextView app = findViewById(R.id.appLabel), usr = findViewById(R.id.userText),
                 pw = findViewById(R.id.passText);
        app.setText(label == null ? "" : label);
        usr.setText(user != null && !user.isEmpty() ? user : "(من غير اسم مستخدم)");
        StringBuilder dots = new StringBuilder();
        // The password itself is never shown; at most 12 dots are drawn, so a 20-character
        // password shows 12 dots and a null or empty one shows none.
        for (int i = 0; i < Math.min(12, pass == null ? 0 : pass.length()); i++) dots.append("•");
        pw.setText(dots);

        Button save = findViewById(R.id.saveBtn), cancel = findViewById(R.id.cancelBtn);
        save.setOnClickListener(v -> {
            if (!vault.isUnlocked()) {
                // unlock first; the save happens in onActivityResult
                startActivityForResult(
                        new Intent(this, UnlockActivity.class)
                                .putExtra(UnlockActivity.EXTRA_MODE, UnlockActivity.MODE_PLAIN), 11);
            } else doSave();
        });
        cancel.setOnClickListener(v -> finish());
    }

    @Override
    protected void onActivityResult(int req, int res, Intent d) {
        super.onActivityResult(req, res, d);
        // Only request 11 with RESULT_OK saves; a cancelled or failed unlock leaves this screen
        // open so the user can try again or cancel.
        if (req == 11 && res == RESULT_OK) doSave();
    }

    private void doSave() {
        vault.save(pkg, domain, user, pass, label, Certs.of(this, pkg));
        Toast.makeText(this, getString(R.string.save_done), Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }
}
