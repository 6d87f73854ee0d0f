/*
 * When any dialog button is clicked, finishes the login activity reached through the LoginTask
 * given at construction.
 */
package app.common.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.common.activities.LoginActivity;

public class LoginFinishListener implements DialogInterface.OnClickListener {
    public final LoginActivity.LoginTask owner;

    public LoginFinishListener(final LoginActivity.LoginTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        owner.activity.finish();
    }
}
