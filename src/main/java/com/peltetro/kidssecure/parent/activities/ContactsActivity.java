/*
 * Shows the contact person, phone and email from the shared AttendanceStore settings, read once
 * when the screen is created.
 */
package com.peltetro.kidssecure.parent.activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.common.model.AttendanceStore;

import com.peltetro.kidssecure.R;

public class ContactsActivity extends AppCompatActivity {

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        context = this;
        AttendanceStore userSession = AttendanceStore.getInstance(context);
        // Without loaded settings the three text views keep their layout text; nothing in this
        // activity fills them later.
        if(userSession.settings!=null) {
            ((TextView) findViewById(R.id.contact_person)).setText(userSession.settings.contactPerson);
            ((TextView) findViewById(R.id.contact_phone)).setText(userSession.settings.contactPhone);
            ((TextView) findViewById(R.id.contact_email)).setText(userSession.settings.contactEmail);
        }
    }
}
