package com.peltetro.kidssecure;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.peltetro.kidssecure.common.activities.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/** Drives the app as its host does: launcher intent, granted permissions, the activities it starts. */
public class AppDriver {
    public Activity current;
    /** Every activity started, in order, with the controller that plays its lifecycle. */
    public final Map<Activity, ActivityController<? extends Activity>> started = new LinkedHashMap<>();

    /** Grants every permission the manifest asks for, as a user answering "allow" would. */
    public static void grantAll() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the activity the intent names and makes it the current one. */
    public Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        current = controller.get();
        started.put(current, controller);
        return current;
    }

    /** The screen on top closes: the host stops the one under it, then restarts and resumes it. */
    public void returnTo(Activity under) {
        started.get(under).pause().stop().restart().start().resume();
        current = under;
    }

    /** Runs the main looper, following each activity started, until the condition holds or time runs out. */
    public boolean until(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = current == null ? null : shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) start(next);
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    public boolean reaches(Class<? extends Activity> cls, long millis) throws Exception {
        return until(() -> cls.isInstance(current), millis);
    }

    /** From the launcher, signs in on the login screen as a user would and follows the app to the given screen. */
    public boolean signIn(String user, String password, Class<? extends Activity> screen) throws Exception {
        start(launcherIntent());
        if (!reaches(LoginActivity.class, 5000)) return false;
        ((EditText) current.findViewById(R.id.user_id)).setText(user);
        ((EditText) current.findViewById(R.id.password)).setText(password);
        current.findViewById(R.id.sign_in_button).performClick();
        return reaches(screen, 10000);
    }

    /** The texts a user sees on the view tree, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) out.add(s.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Starts the stand-in backend for a test class; the app's https URLs then reach it. */
    public static BackendServer backend() throws Exception {
        return BackendServer.start();
    }
}
