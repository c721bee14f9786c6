/*
 * Signs a user in. The login button's handler reads the two fields and rejects empty, over-long or
 * disallowed input on the spot. Otherwise it posts the username and password to a server endpoint
 * on a background task. The task's JSON reply decides what follows: an error flag shows a centred
 * custom toast; otherwise the device's Firebase instance ID token is fetched and posted by a
 * second task, and the username, a logged-in flag and profile picture details go into the shared
 * preferences file. A role of "true" then opens the admin review screen, and any other role shows
 * a first-run or welcome-back toast and opens the home screen.
 */
package com.fennorix.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUserActivity extends AppCompatActivity {
    private TextView forgotPassword;
    private TextView clickHere;
    private EditText loginUsernameField;
    private EditText loginPasswordField;
    private Button loginButton;
    /**
     * Parsed server reply, kept in a field so onPostExecute can read isError, role and
     * profilePicRef from the same object.
     */
    private JSONObject login;
    /**
     * Set in authenticateUser and read again after the reply arrives, both for preferences and for
     * the instance ID request. It must therefore still hold the submitted value when those
     * callbacks run.
     */
    private String loginUsername;
    private String loginPassword;
    private String messageToUser;
    private String phpResponse;

    /**
     * Firebase instance ID token, filled only when the token task succeeds.
     */
    private String instanceID;
    // SharedPreferences related
    public static final String PREFERENCES = "FENNORIX_USER_PREFERENCES";
    /**
     * FIRST_RUN is read with a default of true, so a user with no stored value gets the welcome
     * toast once. PREFERENCES and usernameKey carry the same strings SelectPhotoActivity uses, so
     * both screens share these entries.
     */
    public static final String FIRST_RUN = "firstRunKey";
    public static final String usernameKey = "usernameKey";
    public static final String HAS_PROFILE_PIC = "profilePicKey";
    public static final String PROFILE_PIC = "profilePicURLKey";
    public static final String IS_LOGGED_IN = "IsLoggedIn";
    /**
     * Assigned only after a successful reply; until then it is null.
     */
    SharedPreferences sharedPreferences;

    /**
     * Maximum length for both username and password: 20 characters pass, 21 are rejected.
     */
    private static final int CHARACTER_LIMIT = 20;
    /**
     * These codes choose, inside both tasks, between a POST carrying params and a GET on the bare
     * URL. Any other code makes doInBackground return null.
     */
    private static final int CODE_POST_REQUEST = 1024;
    private static final int CODE_GET_REQUEST = 1025;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // Grab references to all UI views.
        loginUsernameField = (EditText) findViewById(R.id.login_username_edit_text);
        loginPasswordField = (EditText) findViewById(R.id.login_password_edit_text);
        forgotPassword = (TextView) findViewById(R.id.forgot_password_text);
        clickHere = (TextView) findViewById(R.id.click_here_text);
        loginButton = (Button) findViewById(R.id.login);
        // Set fonts
        Typeface typeface_medium = Typeface.createFromAsset(getAssets(), "fonts/montserrat_medium.ttf");
        Typeface typeface_regular = Typeface.createFromAsset(getAssets(), "fonts/montserrat_regular.ttf");

        loginUsernameField.setTypeface(typeface_regular);
        loginPasswordField.setTypeface(typeface_regular);
        forgotPassword.setTypeface(typeface_regular);
        clickHere.setTypeface(typeface_regular);
        // The login button uses the medium weight and every other view the regular one.
        loginButton.setTypeface(typeface_medium);
    }

    /**
     * Public with a View parameter so the layout can name it as an onClick handler; all work
     * happens in authenticateUser.
     */
    public void login(View view) {
        authenticateUser();
    }

    /**
     * Returns true as soon as any one character from the set (punctuation such as !, $, &,
     * brackets, braces, quotes, caret or pipe) appears anywhere. find() scans for a match instead
     * of matching the whole string, so "ann_b" passes while "ann#b" fails. The pattern is compiled
     * again on every call.
     */
    private boolean containsIllegals(String toExamine) {
        Pattern pattern = Pattern.compile("[!$&(),;:?+='~#*+%{}<>\\[\\]|\"\\^]");
        Matcher matcher = pattern.matcher(toExamine);
        return matcher.find();
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which sets an error on that field
     * and focuses it, so each press shows one message. The POST task starts only when every check
     * passes, and its reply is handled later in PerformLoginRequest.onPostExecute.
     */
    private void authenticateUser() {
        loginUsername = loginUsernameField.getText().toString();
        loginPassword = loginPasswordField.getText().toString();

        // Validate the username-password combo.
        // Make sure user entered a username.
        if (TextUtils.isEmpty(loginUsername)) {
            loginUsernameField.setError("Please enter a username");
            loginUsernameField.requestFocus();
            return;
        }
        // Make sure user entered a password.
        if (TextUtils.isEmpty(loginPassword)) {
            loginPasswordField.setError("Please enter a password");
            loginPasswordField.requestFocus();
            return;
        }
        // Validate user entry before sending it to the server.
        // No spaces.
        // Username CANNOT containsIllegals
        // Password CANNOT contain "
        if (loginUsername.contains(" ") || containsIllegals(loginUsername) || loginUsername.length() > CHARACTER_LIMIT) {
            loginUsernameField.setError("Please enter a valid username");
            loginUsernameField.requestFocus();
            return;
        }

        // The password check is looser than the username one: only spaces and double quotes are
        // refused. "pa$$word" is accepted here, while the same text as a username would fail
        // containsIllegals.
        if (loginPassword.contains(" ") || loginPassword.contains("\"") || loginPassword.length() > CHARACTER_LIMIT) {
            loginPasswordField.setError("Please enter a valid password");
            loginPasswordField.requestFocus();
            return;
        }

        // The keys are the form field names the server reads.
        HashMap<String, String> params = new HashMap<>();
        params.put("username", loginUsername);
        params.put("password", loginPassword);
        String loginURLServer = "https://api.fashionfinder.example/vAlpha/authenticateUser.php?";
        // Built with the POST code so doInBackground sends params as a form body.
        PerformLoginRequest request = new PerformLoginRequest(loginURLServer, params, CODE_POST_REQUEST);
        request.execute();
    }

    /**
     * Background task that only delivers the instance ID; onPostExecute does nothing with the
     * server's answer.
     */
    private class PerformSendFirebaseInstanceIDRequest extends AsyncTask<Void, Void, String> {

        String url;

        int requestCode;

        HashMap<String, String> params;

        PerformSendFirebaseInstanceIDRequest(String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... voids) {
            // Runs off the main thread; the string it returns is passed to onPostExecute on the
            // main thread.
            RequestHandler requestHandler = new RequestHandler();

            if (requestCode == CODE_POST_REQUEST)
                return requestHandler.sendPostRequest(url, params);


            if (requestCode == CODE_GET_REQUEST)
                return requestHandler.sendGetRequest(url);


            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // The reply is discarded, so the user sees nothing whether the send succeeded or not.
            super.onPostExecute(s);

        }
    }

    /**
     * Same dispatch as PerformSendFirebaseInstanceIDRequest, but its onPostExecute drives the
     * whole post-login flow from the reply.
     */
    private class PerformLoginRequest extends AsyncTask<Void, Void, String> {

        String url;

        int requestCode;

        HashMap<String, String> params;

        PerformLoginRequest(String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... voids) {
            RequestHandler requestHandler = new RequestHandler();

            if (requestCode == CODE_POST_REQUEST)
                return requestHandler.sendPostRequest(url, params);


            if (requestCode == CODE_GET_REQUEST)
                return requestHandler.sendGetRequest(url);


            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                // A reply that is not a JSON object, or that lacks a key read below, throws
                // JSONException and lands in the catch. The user then stays on this screen with no
                // message.
                login = new JSONObject(s);
                // isError is read as a string and compared case-insensitively, so "true" and
                // "TRUE" both mean failure and any other value is treated as success.
                if (login.getString("isError").equalsIgnoreCase("true")) {
                    LayoutInflater inflater = getLayoutInflater();
                    // Inflated with no parent because the view goes to Toast.setView. The logo
                    // keeps whatever visibility the layout gives it, unlike the welcome toasts
                    // below, which make it visible.
                    View layout = inflater.inflate(R.layout.toast_one, null);
                    TextView text = (TextView) layout.findViewById(R.id.toast_text);
                    text.setText("Username or password is incorrect.");
                    Toast toast = new Toast(getApplicationContext());
                    toast.setView(layout);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,0,0);
                    toast.show();
                } else {

                    // The token request is asynchronous: its listener runs later, after the code
                    // below has already saved preferences and started the next screen. A failed
                    // task just returns, so no instance ID is sent.
                    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }

                            // Get new Instance ID token
                            instanceID = task.getResult().getToken();

                            // loginUsername is read from the activity when the callback runs, not
                            // when the listener was registered.
                            HashMap<String, String> params = new HashMap<>();
                            params.put("username", loginUsername);
                            params.put("instanceID", instanceID);
                            String URLServer = "https://api.fashionfinder.example/vAlpha/sendInstanceID.php";
                            PerformSendFirebaseInstanceIDRequest request = new PerformSendFirebaseInstanceIDRequest(URLServer, params, CODE_POST_REQUEST);
                            request.execute();
                        }
                    });

                    // role is compared with the string "true". A match selects the admin path; any
                    // other value, for example "false", selects the regular path.
                    if (login.getString("role").equalsIgnoreCase("true")) {

                        messageToUser = "Login successful";
                        Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();

                        // Create user preferences
                        sharedPreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(usernameKey, loginUsername);
                        editor.putBoolean(IS_LOGGED_IN, true);
                        String profilePic = login.getString("profilePicRef");
                        // An empty string means no picture: HAS_PROFILE_PIC becomes false and
                        // PROFILE_PIC keeps whatever value it already had.
                        if (profilePic.isEmpty()) {
                            editor.putBoolean(HAS_PROFILE_PIC, false);
                        } else {
                            editor.putBoolean(HAS_PROFILE_PIC, true);
                            editor.putString(PROFILE_PIC, profilePic);
                        }
                        // commit writes synchronously before the next activity starts, so that
                        // screen can read the username and flags.
                        editor.commit();

                        // Admin users go to the content review screen
                        Intent i = new Intent();
                        // Admin users never get the first-run or welcome-back toast, and this path
                        // leaves FIRST_RUN untouched.
                        i.setClass(getApplicationContext(), AdminReviewsBeautyContentActivity.class);
                        startActivity(i);

                    } else {
                        // Create user preferences
                        sharedPreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                        // Same preference writes as the admin branch.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(usernameKey, loginUsername);
                        editor.putBoolean(IS_LOGGED_IN, true);
                        String profilePic = login.getString("profilePicRef");
                        if (profilePic.isEmpty()) {
                            editor.putBoolean(HAS_PROFILE_PIC, false);
                        } else {
                            editor.putBoolean(HAS_PROFILE_PIC, true);
                            editor.putString(PROFILE_PIC, profilePic);
                        }
                        editor.commit();

                        // Check if this is the first time a user has entered the app in order to show welcome message
                        if (sharedPreferences.getBoolean(FIRST_RUN, true)) { // Welcome new users!!
                            // The username is inserted directly, so a user named ann sees "Hey
                            // ann." with the welcome line below it.
                            messageToUser = "Hey " + loginUsername + ".\n" + "Welcome to StyleGPS!";
                            LayoutInflater inflater = getLayoutInflater();
                            View layout = inflater.inflate(R.layout.toast_one, null);
                            ImageView logo = layout.findViewById(R.id.circle_logo);
                            logo.setVisibility(View.VISIBLE);
                            TextView text = (TextView) layout.findViewById(R.id.toast_text);
                            text.setText(messageToUser);
                            Toast toast = new Toast(getApplicationContext());
                            toast.setView(layout);
                            toast.setDuration(Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,0,0);
                            toast.show();
                            editor.putBoolean(FIRST_RUN, false).commit(); // set this so user does not see welcome message on next login
                        } else { // welcome back messages
                            // Shown on every later login, because the first one set FIRST_RUN to
                            // false.
                            messageToUser = "Welcome back " + loginUsername + "!";
                            LayoutInflater inflater = getLayoutInflater();
                            View layout = inflater.inflate(R.layout.toast_one, null);
                            ImageView logo = layout.findViewById(R.id.circle_logo);
                            logo.setVisibility(View.VISIBLE);
                            TextView text = (TextView) layout.findViewById(R.id.toast_text);
                            text.setText(messageToUser);
                            Toast toast = new Toast(getApplicationContext());
                            toast.setView(layout);
                            toast.setDuration(Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,0,0);
                            toast.show();
                        }

                        // Go to the home screen
                        Intent i = new Intent();
                        // finish is not called, so the login screen stays on the back stack
                        // beneath home.
                        i.setClass(getApplicationContext(), HomeActivity.class);
                        startActivity(i);
                    }
                }
            } catch (JSONException e) {
                // Parse errors are only printed; the UI is left as it was.
                e.printStackTrace();
            }
        }
    }
}
