/*
 * Lets the logged-in user set a new email address. submitProfileInfo rejects empty or malformed
 * input with an error on the field. Otherwise it posts the stored username and the new address
 * through RequestHandler in PerformChangeProfileInfoRequest, off the main thread. The reply picks
 * one of three toasts: "100" confirms and closes the screen, "200" reports that the address is
 * taken and keeps the screen open, and anything else shows a generic error.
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
import java.util.regex.Pattern;

public class ChangeProfileInfoActivity extends AppCompatActivity {

    /**
     * Longest accepted address: 40 characters pass and 41 are rejected.
     */
    private static final int EMAIL_CHARACTER_LIMIT = 40;
    private static final String CHANGE_PROFILE_INFO = "https://www.app-host.example/vAlpha/changeProfileInfo.php";
    public static final String PREFERENCES = "FENNORIX_USER_PREFERENCES" ;
    public static final String usernameKey = "usernameKey";

    private EditText emailAddressField;
    private Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_profile_info);

        Typeface typeface_regular = Typeface.createFromAsset(getAssets(), "fonts/montserrat_regular.ttf");
        Typeface typeface_medium = Typeface.createFromAsset(getAssets(), "fonts/montserrat_medium.ttf");

        emailAddressField = (EditText) findViewById(R.id.new_email_edit_text);
        submit = (Button) findViewById(R.id.change_info_submit_button);

        emailAddressField.setTypeface(typeface_regular);
        submit.setTypeface(typeface_medium);
    }

    public void submitProfileInfo(View view) {

        final String email = emailAddressField.getText().toString();

        if (TextUtils.isEmpty(email)) {
            emailAddressField.setError("Please enter an email address");
            emailAddressField.requestFocus();
        }
        // make sure the email address is valid
        else if (!email.contains("@") || !email.contains(".") || email.contains(" ") || email.length() > EMAIL_CHARACTER_LIMIT
                || Pattern.compile("[!$&(),;:?+='~#*+%{}<>\\[\\]|\"\\^]").matcher(email).find()) {
            emailAddressField.setError("Please enter a valid email address");
            emailAddressField.requestFocus();
        }
        else {
            // When no username is stored, an empty string is sent as the username.
            SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
            HashMap<String, String> params = new HashMap<>();
            params.put("username", prefs.getString(usernameKey, ""));
            params.put("emailAddress", email);
            // A new task is made for each tap because an AsyncTask instance can run only once.
            PerformChangeProfileInfoRequest request = new PerformChangeProfileInfoRequest(CHANGE_PROFILE_INFO, params);
            request.execute();
        }
    }

    // send the new profile info to the server
    private class PerformChangeProfileInfoRequest extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> params;

        PerformChangeProfileInfoRequest(String url, HashMap<String, String> params) {
            this.url = url;
            this.params = params;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Blocking network call on a background thread; a failure or a non-200 status comes
            // back as an empty string.
            return new RequestHandler().sendPostRequest(url, params);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            LayoutInflater inflater = getLayoutInflater();
            View customToastroot = inflater.inflate(R.layout.toast_one, null);
            TextView text = (TextView) customToastroot.findViewById(R.id.toast_text);
            Toast toast = new Toast(getApplicationContext());
            toast.setView(customToastroot);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);

            if (s.equals("100")) {
                text.setText("Profile info changed.");
                toast.show();
                finish();
            } else if (s.equals("200")) {
                text.setText("The email address already exists");
                toast.show();
            } else {
                text.setText("An error has occured. Please try again later.");
                toast.show();
            }
        }
    }
}
