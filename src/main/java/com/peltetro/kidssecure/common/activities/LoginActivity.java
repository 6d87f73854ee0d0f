/*
 * Login screen with three modes: password login, OTP login and password reset. All three share one
 * form, and showMode shows or hides its fields. Sign in checks the fields the current mode needs,
 * then runs LoginTask. LoginTask posts to the login or the OTP endpoint and turns the reply into
 * an integer code. onPostExecute maps that code to a field error, a dialog, or success. On success
 * it saves the username and opens DataFetcherActivity with the user type and fragment.
 * GenerateOtpTask reveals the OTP field, then either the sign-in button or the reset fields.
 * ChangePasswordTask submits a reset and returns to password mode. Each request wraps its work in
 * showProgress(true) and showProgress(false).
 */
package com.peltetro.kidssecure.common.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.common.listeners.LoginEmptyListener;
import app.common.listeners.LoginFinishListener;
import app.common.listeners.LoginFocusListener;
import app.common.model.KidsSecureApi;

import com.peltetro.kidssecure.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via user id and password or OTP, and password reset.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Keep track of the login task so that only one runs at a time.
     */
    public LoginTask loginTask = null;

    // UI references.
    public EditText userIdField;

    public EditText passwordField;
    /**
     * Hidden by every mode switch. It appears only after GenerateOtpTask succeeds.
     */
    public EditText otpField;
    public EditText newPasswordField;
    public EditText confirmPasswordField;

    /**
     * Visible in OTP and reset modes until an OTP has been generated.
     */
    public Button generateOtpButton;
    public Button signInButton;
    public Button passwordResetButton;

    /**
     * These two labels swap visibility, so the user can always switch to the other login method.
     */
    public TextView passwordLoginLabel;
    public TextView otpLoginLabel;
    public TextView forgotPasswordLabel;

    public View loginForm;
    public View loginProgress;

    public Context context;
    /**
     * Holds "csrftoken_value", which LoginTask sends, and "username", which LoginTask writes on
     * success.
     */
    public SharedPreferences prefs;

    /**
     * Read from the starting intent (0 if absent) and passed unchanged to DataFetcherActivity.
     */
    public int fragment;

    /**
     * Mode values. The current one is also passed to KidsSecureApi.generateOtp.
     */
    private static final int LOGIN_PASSWORD = 0;
    private static final int LOGIN_OTP = 1;
    private static final int LOGIN_RESET = 2;

    /**
     * Tasks read this field when they run, not when they start. A mode change during a request
     * therefore changes which branch the task takes.
     */
    public int loginMode = LOGIN_PASSWORD;

    /**
     * Switches the form between password login, OTP login and password reset.
     */
    public static void showMode(final LoginActivity l, int mode) {
        // The user id field is visible in every mode.
        l.loginMode = mode;
        l.userIdField.setVisibility(View.VISIBLE);
        switch (mode) {
            case LOGIN_PASSWORD:
                l.otpLoginLabel.setVisibility(View.VISIBLE);
                l.passwordField.setVisibility(View.VISIBLE);
                l.signInButton.setVisibility(View.VISIBLE);
                l.passwordLoginLabel.setVisibility(View.GONE);

                // Hidden fields are also cleared, so text left from another mode is not sent
                // later.
                l.clearAndHide(l.otpField);
                l.clearAndHide(l.newPasswordField);
                l.clearAndHide(l.confirmPasswordField);

                l.generateOtpButton.setVisibility(View.GONE);
                l.passwordResetButton.setVisibility(View.GONE);
                break;
            // OTP login and reset start with the same layout: the user id, the Generate OTP button
            // and a link back to password login. GenerateOtpTask later reveals the fields for the
            // specific mode.
            case LOGIN_OTP:
            case LOGIN_RESET:
                l.generateOtpButton.setVisibility(View.VISIBLE);
                l.passwordLoginLabel.setVisibility(View.VISIBLE);
                l.otpLoginLabel.setVisibility(View.GONE);

                l.clearAndHide(l.otpField);
                l.clearAndHide(l.passwordField);
                l.clearAndHide(l.newPasswordField);
                l.clearAndHide(l.confirmPasswordField);

                l.signInButton.setVisibility(View.GONE);
                l.passwordResetButton.setVisibility(View.GONE);
                break;
        }
    }

    public final void clearAndHide(final EditText editText) {
        // setText(null) empties the field before it is hidden.
        editText.setText(null);
        editText.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Set by DataFetcherActivity when it sends the user back after an AUTH error.
        this.fragment = this.getIntent().getIntExtra("fragment", 0);

        this.context = this;
        this.prefs = this.getSharedPreferences("RURKidsSecure", MODE_PRIVATE);

        // Set up the login form.
        userIdField = (EditText) findViewById(R.id.user_id);
        passwordField = (EditText) findViewById(R.id.password);
        otpField = (EditText) findViewById(R.id.otp);
        newPasswordField = (EditText) findViewById(R.id.new_password1);
        confirmPasswordField = (EditText) findViewById(R.id.new_password2);

        passwordLoginLabel = (TextView) findViewById(R.id.password_login);
        passwordLoginLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMode(LoginActivity.this, LOGIN_PASSWORD);
            }
        });
        otpLoginLabel = (TextView) findViewById(R.id.otp_login);
        otpLoginLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMode(LoginActivity.this, LOGIN_OTP);
            }
        });
        forgotPasswordLabel = (TextView) findViewById(R.id.forgot_pass);
        forgotPasswordLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMode(LoginActivity.this, LOGIN_RESET);
            }
        });

        signInButton = (Button)findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // loginTask is non-null while a login runs. onPostExecute and onCancelled reset
                // it, so taps during a request do nothing.
                if (loginTask != null) {
                    return;
                }
                // Reset errors.
                userIdField.setError(null);
                passwordField.setError(null);
                otpField.setError(null);

                // Store values at the time of the login attempt.
                String username = userIdField.getText().toString();
                String password = passwordField.getText().toString();
                String otp = otpField.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Check for required fields.
                if (TextUtils.isEmpty(username)) {
                    userIdField.setError(getString(R.string.error_field_required));
                    focusView = userIdField;
                    cancel = true;
                } else if (loginMode == LOGIN_PASSWORD && TextUtils.isEmpty(password)) {
                    passwordField.setError(getString(R.string.error_field_required));
                    focusView = passwordField;
                    cancel = true;
                } else if (loginMode == LOGIN_OTP && TextUtils.isEmpty(otp)) {
                    otpField.setError(getString(R.string.error_field_required));
                    focusView = otpField;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt login and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // Show a progress spinner, and kick off a background task to
                    // perform the user login attempt.
                    showProgress(true);
                    // execute uses the default serial executor, unlike the other two tasks in this
                    // class, which use the thread pool.
                    loginTask = new LoginTask(username, password, otp);
                    loginTask.execute((Void) null);
                }
            }
        });
        generateOtpButton = (Button)findViewById(R.id.generate_otp_button);
        generateOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset errors.
                userIdField.setError(null);

                // Store values at the time of the OTP request.
                String username = userIdField.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Check for required fields.
                if (TextUtils.isEmpty(username)) {
                    userIdField.setError(getString(R.string.error_field_required));
                    focusView = userIdField;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't request an OTP and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // Show a progress spinner, and kick off a background task to
                    // generate the OTP.
                    showProgress(true);
                    new GenerateOtpTask(username).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        passwordResetButton = (Button)findViewById(R.id.password_reset_button);
        passwordResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset errors.
                userIdField.setError(null);
                otpField.setError(null);
                newPasswordField.setError(null);
                confirmPasswordField.setError(null);

                // Store values at the time of the password reset attempt.
                String username = userIdField.getText().toString();
                String otp = otpField.getText().toString();
                String newPassword = newPasswordField.getText().toString();
                String confirmPassword = confirmPasswordField.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Check for required fields.
                if (TextUtils.isEmpty(username)) {
                    userIdField.setError(getString(R.string.error_field_required));
                    focusView = userIdField;
                    cancel = true;
                } else if (TextUtils.isEmpty(otp)) {
                    otpField.setError(getString(R.string.error_field_required));
                    focusView = otpField;
                    cancel = true;
                } else if (TextUtils.isEmpty(newPassword)) {
                    newPasswordField.setError(getString(R.string.error_field_required));
                    focusView = newPasswordField;
                    cancel = true;
                } else if (TextUtils.isEmpty(confirmPassword)) {
                    confirmPasswordField.setError(getString(R.string.error_field_required));
                    focusView = confirmPasswordField;
                    cancel = true;
                }

                // Checked only when all four fields are filled. For example, "abc" and "abd" flag
                // the confirm field with a mismatch error.
                if (!cancel && !newPassword.equals(confirmPassword)) {
                    confirmPasswordField.setError(getString(R.string.error_password_mismatch));
                    focusView = confirmPasswordField;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt the reset and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // Show a progress spinner, and kick off a background task to
                    // change the password.
                    showProgress(true);
                    // Both the new password and its confirmation are sent to the server.
                    new ChangePasswordTask(username, otp, newPassword, confirmPassword).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        loginForm = findViewById(R.id.login_form);
        loginProgress = findViewById(R.id.login_progress);
    }

    /**
     * Runs one login request off the main thread. It returns a code that onPostExecute maps to UI.
     * A successful login also records userType.
     */
    public class LoginTask extends AsyncTask<Void, Void, Integer> {

        public final LoginActivity activity = LoginActivity.this;
        public final String username;
        public final String password;
        public final String otp;
        /**
         * Set from the reply's "type" on success, then passed to DataFetcherActivity as
         * "user_type".
         */
        public int userType = 0;
        /**
         * Replaced only when the server answers with an unmapped HTTP code, the only case in which
         * it is shown.
         */
        public String errorMessage = "Unknown Error";

        public LoginTask(String plainUser, String password, String otp) {
            this.username = plainUser;
            this.password = password;
            this.otp = otp;
        }

        // Result: 0 success, 1 invalid credentials or OTP, 2 unauthorized,
        // -1 connection error, -2 no internet, otherwise the HTTP response code.
        @Override
        public Integer doInBackground(Void... voids) {

            List<Pair> params = new ArrayList<>();
            // CSRF token read from preferences, or an empty string if none is stored.
            params.add(new Pair<String, String>("csrfmiddlewaretoken", prefs.getString("csrftoken_value", "")));
            params.add(new Pair<String, String>("username", this.username));

            String url;

            // Password mode posts the password to the login endpoint. Any other mode posts the OTP
            // to the OTP endpoint.
            if (loginMode == LOGIN_PASSWORD) {
                params.add(new Pair<String, String>("password", this.password));
                url = "/json/login/";
            } else {
                params.add(new Pair<String, String>("otp", this.otp));
                url = "/json/otp/perform/1/";
            }

            params.add(new Pair<String, String>("login", "Login"));

            // sendRequest returns a wrapper with "response_code", "content_type" and the raw body
            // in "response". The codes -100 and -200 map to -1 (connection error) and -2 (no
            // internet).
            JSONObject response = KidsSecureApi.sendRequest(context, "https://api.example", url, "POST", params);

            try {
                int response_code = response.getInt("response_code");

                if(response_code == HttpURLConnection.HTTP_OK)
                {
                    // A 200 reply whose content type is not JSON skips this block and ends at the
                    // final return 1.
                    if(response.getString("content_type").contains("json"))
                    {
                        JSONObject json = new JSONObject(response.getString("response"));

                        // In password mode, login "SUCCESS" gives 0 and "UNAUTH" gives 2, and any
                        // other value gives 1. In OTP mode, error false gives 0; otherwise the
                        // result is 1.
                        if (loginMode == LOGIN_PASSWORD) {
                            if (json.getString("login").equals("SUCCESS")) {
                                userType = json.getInt("type");
                                return 0;
                            } else if (json.getString("login").equals("UNAUTH")) {
                                return 2;
                            }
                        } else if (!json.getBoolean("error")) {
                            userType = json.getInt("type");
                            return 0;
                        }

                        return 1;
                    }
                }
                else if(response_code == -100)
                    return -1;
                else if(response_code == -200)
                    return -2;
                else
                {
                    // For example, code 500 with body "Server Error" gives the message "500:
                    // Server Error" and returns 500.
                    this.errorMessage = response_code + ": " + response.getString("response");
                    return response_code;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A missing key or an unparsable body lands here. The user then sees the
            // incorrect-credentials or invalid-OTP error.
            return 1;
        }

        @Override
        public void onPostExecute(final Integer resultCode) {
            // Clearing the task first lets the sign-in button start a new login.
            loginTask = null;
            showProgress(false);

            String errorTitle = "";
            String errorBody = "";

            boolean showError = true;

            if (resultCode == 0) {
                showError = false;
                // Store user in SharedPreferences
                SharedPreferences.Editor editor = prefs.edit();
                // DataFetcherActivity reads this username to name the notification preferences
                // file.
                editor.putString("username", this.username).apply();
                // Go to data fetcher screen
                Intent dataFetcher = new Intent(context, DataFetcherActivity.class);
                dataFetcher.putExtra("user_type", this.userType);
                dataFetcher.putExtra("fragment", fragment);
                startActivity(dataFetcher);
                // Finished so Back from a dashboard does not return to login
                finish();
            } else if (resultCode == 2) {
                showError = false;
                // Code 2 (UNAUTH) is shown as an error on the password field.
                passwordField.setError(getString(R.string.error_unauthorized_access));
                passwordField.requestFocus();
            } else if (resultCode == 1) {
                showError = false;
                // Code 1 is reported on whichever field the current mode used.
                if (loginMode != LOGIN_PASSWORD) {
                    otpField.setError(getString(R.string.error_invalid_otp));
                    otpField.requestFocus();
                } else {
                    passwordField.setError(getString(R.string.error_incorrect_credentials));
                    passwordField.requestFocus();
                }
            } else if (resultCode == -1) {
                errorTitle = "Connection Error!";
                errorBody = "Could not connect to server. It could be due to slow internet connection. Try closing and re-opening the app";
            } else if (resultCode == -2) {
                errorTitle = "No Internet!";
                errorBody = "Not connected to internet. Please check your internet connection.";
            } else {
                showError = false;
                // Unmapped HTTP codes show "code: body" on the password field.
                passwordField.setError(this.errorMessage);
                passwordField.requestFocus();
            }

            // Only codes -1 and -2 reach this dialog. It cannot be cancelled, so the user must
            // choose Exit or Try Again. Both listeners receive this task.
            if (showError) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(errorTitle);
                builder.setMessage(errorBody);
                builder.setCancelable(false);
                builder.setPositiveButton("Exit", new LoginFinishListener(this));
                builder.setNegativeButton("Try Again", new LoginFocusListener(this));
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        @Override
        public void onCancelled() {
            // Same reset as onPostExecute, so a cancelled login still frees the sign-in button and
            // hides the spinner.
            loginTask = null;
            showProgress(false);
        }
    }

    /**
     * Shows the progress UI and hides the login form, or the reverse.
     */
    public final void showProgress(final boolean show) {
        // Visibility is set at once, then set again when the fade ends. The alpha animation only
        // changes opacity, so the final state still comes from the visibility calls.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        loginForm.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        loginProgress.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Requests an OTP for the user id. On success it shows the next step of the current mode.
     */
    public class GenerateOtpTask extends AsyncTask<Void, Void, JSONObject> {

        public String username;

        public GenerateOtpTask(String username) {
            this.username = username;
        }

        @Override
        public JSONObject doInBackground(Void... voids) {
            // Passes the current mode value, 1 for OTP login or 2 for reset.
            return KidsSecureApi.generateOtp(context, loginMode, this.username);
        }

        @Override
        public void onPostExecute(final JSONObject payload) {
            super.onPostExecute(payload);
            showProgress(false);
            // A null payload only hides the spinner; the form stays as it was.
            if (payload != null) {
                try {
                    if (!payload.getBoolean("error")) {
                        otpField.setVisibility(View.VISIBLE);
                        // The success notice is shown through the field's error popup.
                        otpField.setError("Login OTP generated. It's valid for 5 minutes.");
                        otpField.requestFocus();

                        // OTP login now needs only the sign-in button. Reset mode instead reveals
                        // both new-password fields and the reset button.
                        if (loginMode == LOGIN_OTP) {
                            signInButton.setVisibility(View.VISIBLE);
                        } else {
                            newPasswordField.setVisibility(View.VISIBLE);
                            confirmPasswordField.setVisibility(View.VISIBLE);
                            passwordResetButton.setVisibility(View.VISIBLE);
                        }

                        // Hidden after success. Switching mode through showMode shows it again.
                        generateOtpButton.setVisibility(View.GONE);
                    } else {
                        // The server's error_msg is shown on the user id field.
                        userIdField.setError(payload.getString("error_msg"));
                        userIdField.requestFocus();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Submits the OTP and the new password. On success it returns the form to password login.
     */
    public class ChangePasswordTask extends AsyncTask<Void, Void, JSONObject> {

        public String username;
        public String otp;

        public String newPassword;
        public String confirmPassword;

        public ChangePasswordTask(String username, String otp, String newPassword, String confirmPassword) {
            this.username = username;
            this.otp = otp;
            this.newPassword = newPassword;
            this.confirmPassword = confirmPassword;
        }

        @Override
        public JSONObject doInBackground(Void... voids) {
            // Runs on a worker thread. Its result reaches onPostExecute on the main thread.
            return KidsSecureApi.resetPassword(context, this.username, this.otp, this.newPassword, this.confirmPassword);
        }

        @Override
        public void onPostExecute(final JSONObject payload) {
            super.onPostExecute(payload);
            showProgress(false);
            if (payload != null) {
                try {
                    if (!payload.getBoolean("error")) {
                        // Switching to password mode first clears the OTP and new-password fields,
                        // then the dialog confirms the change.
                        showMode(LoginActivity.this, LOGIN_PASSWORD);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Success!");
                        builder.setMessage("Password changed successfully.");
                        builder.setPositiveButton("OK", new LoginEmptyListener(this));
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        // The server's error message is shown on the confirm-password field,
                        // whichever field caused it.
                        confirmPasswordField.setError(payload.getString("error_msg"));
                        confirmPasswordField.requestFocus();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
