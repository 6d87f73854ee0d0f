/*
 * After a dialog click, moves input focus back to the login screen's user id field. The field is
 * reached through the LoginTask's activity at click time.
 */
package app.common.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.common.activities.LoginActivity;

public class LoginFocusListener implements DialogInterface.OnClickListener {
    public final LoginActivity.LoginTask owner;

    public LoginFocusListener(final LoginActivity.LoginTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        owner.activity.userIdField.requestFocus();
    }
}
