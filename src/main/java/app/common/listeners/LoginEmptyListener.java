/*
 * A dialog click handler with no action. Its constructor takes a LoginActivity.ChangePasswordTask
 * and stores nothing.
 */
package app.common.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.common.activities.LoginActivity;

public class LoginEmptyListener implements DialogInterface.OnClickListener {
    public LoginEmptyListener(final LoginActivity.ChangePasswordTask task) { }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {

    }
}
