/*
 * Tests the login screen's three flows, password sign-in, OTP sign-in and OTP password reset, by
 * filling its fields, tapping its buttons and then reading field errors, dialogs and the next
 * activity through an AppDriver. Each test starts its own BackendServer with a pinned clock. OTPs
 * reach the test only through the SMS line the server prints to System.out, which requestOtp
 * captures. Field texts persist between taps, so later taps in a test set only the fields they
 * change and rely on the earlier ones.
 */
package com.peltetro.kidssecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.peltetro.kidssecure.common.activities.DataFetcherActivity;
import com.peltetro.kidssecure.common.activities.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.backend.BackendServer;
import stubs.backend.LocalHttps;

/** Password login, OTP login and password reset from the login screen, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    BackendServer server;
    /**
     * JUnit builds a new instance for each test, so each test gets its own driver.
     */
    AppDriver app = new AppDriver();
    LoginActivity login;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        // Pins the server clock so every run sees the same server time.
        server.setClock(Clock.fixed(Instant.parse("2026-03-10T03:00:00Z"), ZoneOffset.UTC));
        // start returns the launched activity, which the tests drive through its public fields.
        login = (LoginActivity) app.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Fills the fields (null leaves one as it is), taps the button and waits until the form shows again. */
    void tap(View button, Object... fieldsAndTexts) throws Exception {
        // Arguments must come in field-then-text pairs; an odd count or a wrong type makes the
        // casts or the index fail.
        for (int i = 0; i < fieldsAndTexts.length; i += 2) ((EditText) fieldsAndTexts[i]).setText((String) fieldsAndTexts[i + 1]);
        button.performClick();
        // Waits up to 5 s for the form to show again, meaning the request has ended. The wait's
        // result is not asserted, so a timeout shows up as a later failed check.
        app.until(() -> login.loginForm.getVisibility() == View.VISIBLE, 5000);
    }

    String error(EditText field) {
        // Returns null when the field shows no error, so a test can assert that none is set.
        return field.getError() == null ? null : field.getError().toString();
    }

    /** Requests an OTP and reads it from the SMS the server prints. */
    String requestOtp(String user) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        // The second argument true makes the stream flush on each println, so the server's SMS
        // line is in the buffer once the tap returns.
        System.setOut(new PrintStream(sms, true));
        try {
            tap(login.generateOtpButton, login.userIdField, user);
        } finally {
            // Restored in finally, so a failed tap cannot leave System.out redirected for later
            // tests.
            System.setOut(out);
        }
        // Reads the first SMS line for this user; the digit group is the OTP.
        Matcher m = Pattern.compile("SMS to " + user + ": OTP (\\d+)").matcher(sms.toString());
        // On failure the message carries all the captured output.
        assertTrue(sms.toString(), m.find());
        return m.group(1);
    }

    AlertDialog dialog() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is an AlertDialog that is still showing.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    void assertFetchScreen(int userType) throws Exception {
        // The current activity may already be the fetch screen; otherwise this waits up to 5 s for
        // it.
        assertTrue(app.current instanceof DataFetcherActivity || app.reaches(DataFetcherActivity.class, 5000));
        // Reads the user_type extra, 0 if absent. In these tests the attendant gets 1 and parents
        // get 2.
        assertEquals(userType, app.current.getIntent().getIntExtra("user_type", 0));
    }

    @Test
    public void passwordLoginStoresUserAndOpensFetchScreen() throws Exception {
        tap(login.signInButton, login.userIdField, "attendant1", login.passwordField, "pass123");
        assertFetchScreen(1);
        // The username is kept in prefs only after a successful login.
        assertEquals("attendant1", login.prefs.getString("username", null));
    }

    @Test
    public void passwordLoginFieldAndServerErrors() throws Exception {
        String required = login.getString(R.string.error_field_required);
        // With both fields empty, only the user id is flagged first.
        tap(login.signInButton);
        assertEquals(required, error(login.userIdField));
        tap(login.signInButton, login.userIdField, "parent1");
        assertEquals(required, error(login.passwordField));
        // The user id still holds parent1 from the previous tap.
        tap(login.signInButton, login.passwordField, "wrong");
        assertEquals(login.getString(R.string.error_incorrect_credentials), error(login.passwordField));
        // This pairs a valid password with a user the app refuses to admit.
        tap(login.signInButton, login.userIdField, "admin1", login.passwordField, "pass123");
        assertEquals(login.getString(R.string.error_unauthorized_access), error(login.passwordField));
        // After every failure the login screen stays open and nothing is stored.
        assertTrue(app.current == login && !login.isFinishing());
        assertEquals(null, login.prefs.getString("username", null));
    }

    @Test
    public void serverDownShowsDialogWithExitAndTryAgain() throws Exception {
        // Binds a free port and closes it at once, so the app is pointed at a port where nothing
        // listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(LocalHttps.PORT_PROPERTY, String.valueOf(closed.getLocalPort()));
        }
        // Focus starts on the password field, so the move to the user id after Try Again can be
        // seen.
        login.passwordField.requestFocus();
        tap(login.signInButton, login.userIdField, "parent1", login.passwordField, "pass123");
        AlertDialog dialog = dialog();
        assertNotNull(dialog);
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).contains("Connection Error!"));
        assertEquals("Try Again", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the looper for 100 ms; the condition is never true.
        app.until(() -> false, 100);
        assertTrue(login.userIdField.isFocused());
        assertFalse(login.isFinishing());

        // The fields keep their texts, so the same failing request repeats and the dialog shows
        // again.
        tap(login.signInButton);
        assertEquals("Exit", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.until(login::isFinishing, 1000));
    }

    @Test
    public void otpLogin() throws Exception {
        // OTP mode hides the sign-in button until an OTP has been requested.
        login.otpLoginLabel.performClick();
        assertEquals(View.GONE, login.signInButton.getVisibility());
        tap(login.generateOtpButton);
        assertEquals(login.getString(R.string.error_field_required), error(login.userIdField));

        String otp = requestOtp("parent1");
        assertEquals(View.VISIBLE, login.otpField.getVisibility());
        assertEquals(View.VISIBLE, login.signInButton.getVisibility());
        tap(login.signInButton);
        assertEquals(login.getString(R.string.error_field_required), error(login.otpField));
        // Picks a wrong code that is sure to differ from the real one.
        tap(login.signInButton, login.otpField, otp.equals("000000") ? "111111" : "000000");
        assertEquals(login.getString(R.string.error_invalid_otp), error(login.otpField));

        // The OTP field's earlier wrong code is replaced; the user id remains from requestOtp.
        tap(login.signInButton, login.otpField, otp);
        assertFetchScreen(2);
        assertEquals("parent1", login.prefs.getString("username", null));
    }

    @Test
    public void passwordResetWithOtp() throws Exception {
        login.forgotPasswordLabel.performClick();
        String otp = requestOtp("parent2");
        assertEquals(View.VISIBLE, login.passwordResetButton.getVisibility());
        assertEquals(View.VISIBLE, login.newPasswordField.getVisibility());
        String required = login.getString(R.string.error_field_required);
        View reset = login.passwordResetButton;
        EditText user = login.userIdField, code = login.otpField, p1 = login.newPasswordField, p2 = login.confirmPasswordField;

        // Each following tap changes only the fields it names. The checks run in order: user id,
        // OTP, new password, confirmation, mismatch, and last the server's answer.
        tap(reset, user, "", code, otp, p1, "secret9", p2, "secret9");
        assertEquals(required, error(user));
        tap(reset, user, "parent2", code, "");
        assertEquals(required, error(code));
        tap(reset, code, otp, p1, "");
        assertEquals(required, error(p1));
        tap(reset, p1, "secret9", p2, "");
        assertEquals(required, error(p2));
        tap(reset, p2, "secret8");
        assertEquals(login.getString(R.string.error_password_mismatch), error(p2));
        tap(reset, code, otp.equals("000000") ? "111111" : "000000", p2, "secret9");
        // The server's OTP rejection appears on the confirmation field, with the server's own
        // text.
        assertEquals("Invalid or expired OTP", error(p2));

        tap(reset, code, otp);
        AlertDialog dialog = dialog();
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).contains("Password changed successfully."));
        // Confirming the dialog returns to the password form.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, login.passwordField.getVisibility());
        assertEquals(View.GONE, login.passwordResetButton.getVisibility());

        tap(login.signInButton, user, "parent2", login.passwordField, "pass123");
        // After the reset the old password is refused and the new one opens the fetch screen.
        assertEquals(login.getString(R.string.error_incorrect_credentials), error(login.passwordField));
        tap(login.signInButton, login.passwordField, "secret9");
        assertFetchScreen(2);
    }
}
