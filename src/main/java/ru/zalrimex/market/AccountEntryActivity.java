/*
 * Forwards to AccountActivity with section "apps", then finishes so that it does not stay on the
 * back stack.
 */
package ru.zalrimex.market;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class AccountEntryActivity extends Activity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        startActivity(new Intent(this, AccountActivity.class).putExtra("section", "apps"));
        finish();
    }
}
