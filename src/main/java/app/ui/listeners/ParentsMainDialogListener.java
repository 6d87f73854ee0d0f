/*
 * Click handler created from ParentsMainActivity's LogoutTask. It discards the task and its
 * onClick is a no-op.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.parent.activities.ParentsMainActivity;

public class ParentsMainDialogListener implements DialogInterface.OnClickListener {

    public ParentsMainDialogListener(ParentsMainActivity.LogoutTask source) {}

    public void onClick(DialogInterface dialog, int which) {

    }

}
