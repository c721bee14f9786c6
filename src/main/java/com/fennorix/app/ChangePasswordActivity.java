/*
 * Lets the logged-in user set a new password. onCreate binds the two entry fields and the submit
 * button and applies fonts loaded from assets. submitPassword checks both entries in a fixed order
 * and stops at the first failure, putting an error and focus on that field. Only when every check
 * passes does it read the stored username and start PerformChangePasswordRequest, which posts the
 * username and password through RequestHandler off the main thread, shows a centred custom toast
 * and closes the screen only on the reply "100".
 */
package com.fennorix.app;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class ChangePasswordActivity extends AppCompatActivity {

    /**
     * Longest accepted password, checked on both entries: 20 characters pass and 21 are rejected.
     */
    private static final int CHARACTER_LIMIT = 20;
    private static final String CHANGE_PASSWORD = "https://www.app-host.example/vAlpha/changePassword.php";
    /**
     * The test reads this same file name and key after login to find the stored username, so they
     * must stay in step with whatever writes them.
     */
    public static final String PREFERENCES = "FENNORIX_USER_PREFERENCES" ;
    public static final String usernameKey = "usernameKey";

    private EditText passwordField, confirmPasswordField;
    private Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);

        Typeface typeface_regular = Typeface.createFromAsset(getAssets(), "fonts/montserrat_regular.ttf");
        Typeface typeface_medium = Typeface.createFromAsset(getAssets(), "fonts/montserrat_medium.ttf");

        passwordField = (EditText) findViewById(R.id.new_password_edit_text);
        confirmPasswordField = (EditText) findViewById(R.id.confirm_new_password_edit_text);
        submit = (Button) findViewById(R.id.change_password_submit_button);

        passwordField.setTypeface(typeface_regular);
        confirmPasswordField.setTypeface(typeface_regular);
        submit.setTypeface(typeface_medium);
    }

    /**
     * The checks run in this order: first field empty, second field empty, first field invalid,
     * second field invalid, then mismatch. For "abc" and "abd" the first four pass and the
     * mismatch fires, so the error lands on the first field rather than on the confirmation.
     */
    public void submitPassword(View view) {

        final String password = passwordField.getText().toString();
        final String confirm_password = confirmPasswordField.getText().toString();

        if (TextUtils.isEmpty(password)) {
            passwordField.setError("Please enter a password");
            passwordField.requestFocus();
        }
        else if (TextUtils.isEmpty(confirm_password)){
            confirmPasswordField.setError("Please re-enter a password");
            confirmPasswordField.requestFocus();
        }
        // make sure the password is valid
        else if (password.contains(" ") || password.contains("\"") || password.length() > (CHARACTER_LIMIT)) {
            passwordField.setError("Please enter a valid password");
            passwordField.requestFocus();
        }
        // make sure the re-entered password is valid
        else if (confirm_password.contains(" ") || confirm_password.contains("\"") || confirm_password.length() > (CHARACTER_LIMIT)) {
            confirmPasswordField.setError("Please re-enter a valid password");
            confirmPasswordField.requestFocus();
        }
        // make sure the entered password and re-entered password are the same
        else if (!password.equals(confirm_password)) {
            passwordField.setError("Passwords do not match");
            passwordField.requestFocus();
        }
        else {
            // When no username is stored, an empty string is sent as the username.
            SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
            HashMap<String, String> params = new HashMap<>();
            params.put("username", prefs.getString(usernameKey, ""));
            params.put("password", password);
            // A new task is made for each tap because an AsyncTask instance can be executed only
            // once, and execute must be called on the main thread.
            PerformChangePasswordRequest request = new PerformChangePasswordRequest(CHANGE_PASSWORD, params);
            request.execute();
        }
    }

    // send the new password to the server
    private class PerformChangePasswordRequest extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> params;

        PerformChangePasswordRequest(String url, HashMap<String, String> params) {
            this.url = url;
            this.params = params;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Runs on a background thread; the result is the reply body with line breaks removed,
            // or an empty string when the request throws or the status is not 200.
            return new RequestHandler().sendPostRequest(url, params);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            LayoutInflater inflater = getLayoutInflater();
            // Inflated without a parent because it becomes the toast's own view.
            View customToastroot = inflater.inflate(R.layout.toast_one, null);
            TextView text = (TextView) customToastroot.findViewById(R.id.toast_text);
            Toast toast = new Toast(getApplicationContext());
            toast.setView(customToastroot);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);

            if (s.equals("100")) {
                text.setText("Password changed.");
                toast.show();
                finish();
            } else {
                text.setText("An error has occured. Please try again later.");
                toast.show();
            }
        }
    }
}
