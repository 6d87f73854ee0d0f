package com.peltetro.kidssecure;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubs.backend.BackendServer;

/**
 * The start command (README): starts the stand-in backend and the app from its launcher under Robolectric,
 * grants the permissions it asks for, follows it to the first screen a user sees, prints that screen's texts
 * and writes target/screen.png. With -Dlogin=user:password it then signs in from the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start();
        AppDriver app = new AppDriver();
        AppDriver.grantAll();
        String login = System.getProperty("login", "");
        if (login.contains(":")) {
            app.signIn(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1), Activity.class);
            app.until(() -> false, 4000);
        } else {
            app.start(AppDriver.launcherIntent());
            app.until(() -> false, 3000);
        }
        show(app, "target/screen.png");
        server.stop();
    }

    static void show(AppDriver app, String png) throws Exception {
        View root = app.current.getWindow().getDecorView();
        System.out.println("== " + app.current.getClass().getSimpleName() + " ==");
        for (String s : AppDriver.texts(root)) System.out.println(s);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog --");
            for (String s : AppDriver.texts(dialog.getWindow().getDecorView())) System.out.println(s);
            root = dialog.getWindow().getDecorView();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(png))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }
}
