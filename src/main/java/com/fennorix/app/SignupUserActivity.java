/*
 * Runs the sign-up screen. onCreate binds the form views and applies the Montserrat fonts, the
 * terms link opens a popup that shows the agreement in a WebView, and submit hands off to
 * createUser. createUser checks the fields in a fixed order and stops at the first problem,
 * setting an error on that view and focusing it. When every check passes it builds a parameter map
 * and starts PerformSignupRequest. That task sends the map off the main thread, then turns the
 * server's response code into a toast and, on success, opens LoginUserActivity.
 */
package com.fennorix.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.regex.Pattern;

public class SignupUserActivity extends AppCompatActivity {

	/**
	 * Maximum length for both username and password; a 20-character username passes and a
	 * 21-character one is rejected.
	 */
	private static final int CHARACTER_LIMIT = 20;
    /**
     * Maximum email length checked in createUser, so a 41-character address fails validation.
     */
    private static final int EMAIL_CHARACTER_LIMIT = 40;
    /**
     * Sent as the role parameter of every sign-up request made from this screen.
     */
    private static final String role = "user";

    private EditText emailAddressField, usernameField, passwordField, confirmPasswordField;
    private TextView alreadyMemberField, redirectField, agree, terms_conditions;
    private CheckBox terms_conditions_checkbox;
    private Button signup;

    /**
     * Page loaded into the WebView that openTermsConditions shows.
     */
    private static String TERMS_CONDITIONS_AGREEMENT = "http://www.fashion-app.example/terms.html";

    /**
     * Kept as fields because openTermsConditions reuses the medium face for the popup title after
     * onCreate has loaded it from assets.
     */
    private Typeface typeface_regular;
    private Typeface typeface_medium;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);

		// get the edit fields, text views, and button
        emailAddressField = (EditText) findViewById(R.id.email_edit_text);
        usernameField = (EditText) findViewById(R.id.username_edit_text);
        passwordField = (EditText) findViewById(R.id.password_edit_text);
        confirmPasswordField = (EditText) findViewById(R.id.confirm_password_edit_text);
        alreadyMemberField = (TextView) findViewById(R.id.already_member_text);
        redirectField = (TextView) findViewById(R.id.link_to_login);
        terms_conditions_checkbox = (CheckBox) findViewById(R.id.terms_conditions_checkbox);
        agree = (TextView) findViewById(R.id.agree_text);
        terms_conditions = (TextView) findViewById(R.id.terms_conditions_popup_link);
        signup = (Button) findViewById(R.id.signup);

		// get the fonts
        typeface_regular =
                Typeface.createFromAsset(this.getAssets(), "fonts/montserrat_regular.ttf");
        typeface_medium =
                Typeface.createFromAsset(this.getAssets(), "fonts/montserrat_medium.ttf");
        
		// change the fonts of the edit text and text view elements
        emailAddressField.setTypeface(typeface_regular);
        usernameField.setTypeface(typeface_regular);
        passwordField.setTypeface(typeface_regular);
        confirmPasswordField.setTypeface(typeface_regular);
        alreadyMemberField.setTypeface(typeface_regular);
        redirectField.setTypeface(typeface_regular);
        agree.setTypeface(typeface_regular);
        terms_conditions.setTypeface(typeface_regular);
        signup.setTypeface(typeface_medium);
    }

    /**
     * Builds a new popup on each call: the title row from popup_window with its search text
     * hidden, with the terms_conditions_popup layout holding the WebView appended below it.
     */
    public void openTermsConditions(View v) {

        LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout terms_popup_window = (LinearLayout) inflater.inflate(R.layout.popup_window, null);

        TextView terms_string = (TextView) terms_popup_window.findViewById(R.id.search_popup_title);
        terms_string.setText("T E R M S");
        terms_string.setTypeface(typeface_medium);

        TextView search_for_text = (TextView) terms_popup_window.findViewById(R.id.search_for_text);
        search_for_text.setVisibility(View.GONE);

        // inflate and set the custom layout
        View custom_window = inflater.inflate(R.layout.terms_conditions_popup, null);

        // get the web view from the popup
        final WebView full_agreement = (WebView) custom_window.findViewById(R.id.full_terms_conditions_agreement);

        full_agreement.setWebChromeClient(new WebChromeClient());
        // Script stays off, so the terms page is displayed without running any JavaScript.
        full_agreement.getSettings().setJavaScriptEnabled(false);
        full_agreement.loadUrl(TERMS_CONDITIONS_AGREEMENT);
        // Returning true after loading the URL in the same view keeps link taps inside the popup
        // instead of handing them to another app.
        full_agreement.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                full_agreement.loadUrl(url);
                return true;
            }
        });

        // add the custom layout
        terms_popup_window.addView(custom_window);

        // create a focusable PopupWindow with the given layout and correct size
        final PopupWindow popupWindow = new PopupWindow(terms_popup_window, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

        // display the popup at the center of the activity layout
        popupWindow.showAtLocation(emailAddressField, Gravity.CENTER, 0, 0);
        // Any touch on the popup's content dismisses it and is consumed; because the window was
        // created focusable, it holds input focus while shown.
        terms_popup_window.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // dismiss popup
                popupWindow.dismiss();
                return true;
            }
        });
    }

    /**
     * Opens the login screen on top of this one; this activity is not finished here.
     */
    public void loginRedirect(View view) {
        Intent myIntent = new Intent(this, LoginUserActivity.class);
        startActivity(myIntent);
    }

    /**
     * Delegates to createUser; the clicked view is not read.
     */
    public void submit(View view) {
        createUser();
    }

	// checks whether the text from an edit field contains illegal characters
    private boolean containsIllegals(String toExamine) {
        Pattern pattern = Pattern.compile("[!$&(),;:?+='~#*+%{}<>\\[\\]|\"\\^]");
        // Splitting with limit 2 yields a second part as soon as one listed character occurs
        // anywhere: "ab!c" gives ["ab", "c"] and returns true, "ab!" still gives ["ab", ""], while
        // "abc" or an empty string gives one part and returns false.
        String[] matches = pattern.split(toExamine, 2);
        if (matches.length > 1)
            return true;

        return false;
    }

    /**
     * Reads all four fields, then runs one else-if chain, so at most one error is shown per tap
     * and earlier fields are reported first; the request starts only when every check passes.
     */
    private void createUser() {

		// get the user's input on the signup screen
        final String email = emailAddressField.getText().toString();
        final String username = usernameField.getText().toString();
        final String password = passwordField.getText().toString();
        final String confirm_password = confirmPasswordField.getText().toString();

        if (TextUtils.isEmpty(email)) {
            emailAddressField.setError("Please enter an email address");
            emailAddressField.requestFocus();
        }
        else if (TextUtils.isEmpty(username)) {
            usernameField.setError("Please enter a username");
            usernameField.requestFocus();
        }
        else if (TextUtils.isEmpty(password)) {
            passwordField.setError("Please enter a password");
            passwordField.requestFocus();
        }
        else if (TextUtils.isEmpty(confirm_password)){
            confirmPasswordField.setError("Please re-enter a password");
            confirmPasswordField.requestFocus();
        }
		// make sure the email address is valid
        else if (!email.contains("@") || !email.contains(".") || email.contains(" ") || email.length() > EMAIL_CHARACTER_LIMIT || containsIllegals(email)) {
            emailAddressField.setError("Please enter a valid email address");
            emailAddressField.requestFocus();
        }
		// make sure the username is valid
        else if (username.contains(" ") || containsIllegals(username) || username.length() > CHARACTER_LIMIT) {
            usernameField.setError("Please enter a valid username");
            usernameField.requestFocus();
        }
		// make sure the password is valid
        else if (password.contains(" ") || password.contains("\"") || password.length() > (CHARACTER_LIMIT)) {
            passwordField.setError("Please enter a valid password");
            passwordField.requestFocus();
        }
		// make sure the re-entered password is valid
        else if (confirm_password.contains(" ") || confirm_password.contains(";")) {
            confirmPasswordField.setError("Please re-enter a valid password");
            confirmPasswordField.requestFocus();
        }
		// make sure the entered password and re-entered password are the same
        else if (!password.equals(confirm_password)) {
            passwordField.setError("Passwords do not match");
            passwordField.requestFocus();
        }
		// check if the Terms and Conditions box is checked
        else if (!terms_conditions_checkbox.isChecked()) {
            terms_conditions_checkbox.setError("You must agree to Terms and Conditions to sign up");
            terms_conditions_checkbox.requestFocus();
        }
        else {
            // Keys are the parameter names the sign-up endpoint receives; the password is put in
            // exactly as typed.
            HashMap<String, String> params = new HashMap<>();
            params.put("emailAddress", email);
            params.put("username", username);
            params.put("password", password);
            params.put("role", role);
			// sign the user up
            PerformSignupRequest request = new PerformSignupRequest(SIGNUP_USER, params, CODE_POST_REQUEST);
            request.execute();
        }
    }

	// send the user's sign up information to the server
	private class PerformSignupRequest extends AsyncTask<Void, Void, String> {
		/**
		 * Set once by the constructor and read later in doInBackground on the background thread.
		 */
		String url;
		HashMap<String, String> params;
		int requestCode;

		PerformSignupRequest(String url, HashMap<String, String> params, int requestCode) {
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
			// Runs off the main thread; the request code picks the HTTP method, and any other code
			// returns null without a request being sent.
			RequestHandler requestHandler = new RequestHandler();

			if (requestCode == CODE_POST_REQUEST)
				return requestHandler.sendPostRequest(url, params);

			else if (requestCode == CODE_GET_REQUEST)
				return requestHandler.sendGetRequest(url);

			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);

			// onPostExecute runs on the main thread, which is why it can show toasts and start
			// activities; the response is stored on the activity field.
			phpResponse = s;

			// The server answers with string codes: "100" means the account was created, "200"
			// means the email or username is taken, and anything else is shown as a generic error.
			if (phpResponse.equals("100")) {
				messageToUser = "Sign up successful";
				Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();

				// make them log in
				Intent intent = new Intent();
				// A successful sign-up sends the user to log in rather than signing them in
				// directly.
				intent.setClass(getApplicationContext(), LoginUserActivity.class);
				startActivity(intent);
			}
			else if (phpResponse.equals("200")) {
				messageToUser = "The email address or username already exists";
				Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();
			}
			else {
				messageToUser = "An error has occured. Please try again later.";
				Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Written by the signup task's onPostExecute; held on the activity rather than on the task.
	 */
	private String phpResponse;
	private String messageToUser;

	/**
	 * Endpoint passed as the url of PerformSignupRequest.
	 */
	private static final String SIGNUP_USER = "https://www.fashion-app.example/vAlpha/signupUser.php?";
	/**
	 * These codes are only compared with requestCode in doInBackground; their values matter only
	 * in being distinct.
	 */
	private static final int CODE_POST_REQUEST = 1024;
	private static final int CODE_GET_REQUEST = 1025;
}
