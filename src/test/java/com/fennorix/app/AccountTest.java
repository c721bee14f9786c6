/*
 * Robolectric tests that drive the account screens end to end: sign-up, login, password and email
 * changes, profile picture upload, the user profile screen and token-refresh logging. Each test
 * starts activities through the start helper, fills fields and taps buttons by view id, then
 * checks field errors, toasts, started activities and whether the screen is finishing, using
 * Backend calls for accounts, posts and waits. The helpers at the end wrap the repeated field and
 * tap steps.
 */
package com.fennorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Runs before every test; each test passes its own prefix to the Backend calls that create
     * names, so accounts from different tests stay apart.
     */
    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    @Test
    public void signUpThenSameNameIsTaken() {
        SignupUserActivity a = start(SignupUserActivity.class);
        String name = Backend.unique("su");
        fillSignup(a, name + "@mail.example", name, "pw1", "pw1", true);
        tap(a, R.id.signup);
        Backend.waitForToast("Sign up successful");
        Backend.assertStarted(a, LoginUserActivity.class);
        // The second tap resubmits the same fields, so this time the name or email must be
        // reported as taken.
        tap(a, R.id.signup);
        Backend.waitForToast("The email address or username already exists");
    }

    @Test
    public void termsPopupLoadsTermsPage() {
        SignupUserActivity a = start(SignupUserActivity.class);
        // The link opens a popup whose web view must have loaded the terms page.
        tap(a, R.id.terms_conditions_popup_link);
        WebView web = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.full_terms_conditions_agreement);
        assertEquals("http://www.fashion-app.example/terms.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void logInAsUserAndAsAdmin() {
        String name = Backend.signup("li");
        String tokenSent = "api.fashionfinder.example/vAlpha/sendInstanceID.php";
        // The count of token sends is taken before login, so the later wait passes only on a new
        // send.
        long tokensBefore = Backend.logged(tokenSent);
        LoginUserActivity a = start(LoginUserActivity.class);
        login(a, name, "pw" + name);
        Backend.waitForToast("Hey " + name + ".\nWelcome to StyleGPS!");
        Backend.assertStarted(a, HomeActivity.class);
        Backend.waitFor("FCM token sent", () -> Backend.logged(tokenSent) > tokensBefore);
        // A successful login must leave the username and the logged-in flag in the same
        // preferences file the change screens read.
        SharedPreferences prefs = a.getSharedPreferences("FENNORIX_USER_PREFERENCES", 0);
        assertEquals(name, prefs.getString("usernameKey", null));
        assertTrue(prefs.getBoolean("IsLoggedIn", false));
        // The same activity logs in again as admin, which routes to the review screen instead of
        // home.
        login(a, "admin", "admin123");
        Backend.waitForToast("Login successful");
        Backend.assertStarted(a, AdminReviewsBeautyContentActivity.class);
    }

    @Test
    public void editProfileShowsPlaceholderAndOpensTheThreeScreens() {
        // A new user has no picture, so the edit screen must show the placeholder drawable before
        // each button is checked for the screen it opens.
        Backend.newUser("ep");
        EditProfileActivity a = start(EditProfileActivity.class);
        ImageView pic = a.findViewById(R.id.edit_profile_image_view);
        assertEquals(R.drawable.no_profile_pic, shadowOf(pic.getDrawable()).getCreatedFromResId());
        tap(a, R.id.change_password_button);
        Backend.assertStarted(a, ChangePasswordActivity.class);
        tap(a, R.id.change_pic_button);
        Backend.assertStarted(a, ChangeProfilePicActivity.class);
        tap(a, R.id.change_info_button);
        Backend.assertStarted(a, ChangeProfileInfoActivity.class);
    }

    /**
     * Submits before any picture is chosen, then picks a 200x100 black PNG, uploads it and checks
     * that the edit screen shows it with its shape kept.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void changeProfilePicThenEditProfileShowsIt() throws Exception {
        Backend.newUser("pp");
        ChangeProfilePicActivity a = start(ChangeProfilePicActivity.class);
        // submit before a picture is picked: the app must not crash
        Throwable[] crash = {null};
        // The default handler is swapped so that an exception on any thread during the early
        // submit is recorded instead of ending the run; it is restored before the check.
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        tap(a, R.id.submit_profile_pic_button);
        tap(a, R.id.profile_image_view);
        // Tapping the image must start a pick intent, which the test answers with a PNG written to
        // the cache directory, as if the user had chosen it.
        Intent pick = Backend.nextStarted(a);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = new File(a.getCacheDir(), "pick.png");
        Files.write(png.toPath(), Backend.png(200, 100));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        tap(a, R.id.submit_profile_pic_button);
        Backend.waitForToast("Upload successful.\nCheck back later.");
        ImageView pic = start(EditProfileActivity.class).findViewById(R.id.edit_profile_image_view);
        Backend.waitFor("the stored picture", () -> pic.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) pic.getDrawable()).getBitmap() != null);
        Thread.setDefaultUncaughtExceptionHandler(was);
        assertNull(crash[0]);
        // the 2:1 (black) photo keeps its shape in the round icon: clear above it, black in the middle
        Bitmap icon = ((BitmapDrawable) pic.getDrawable()).getBitmap();
        // Pixel value 0 is fully transparent, so this point above the middle lies outside the
        // scaled image.
        assertEquals(0, icon.getPixel(250, 100));
        assertEquals(Color.BLACK, icon.getPixel(250, 250));
    }

    @Test
    public void changePasswordThenLogInWithIt() {
        String name = Backend.newUser("cp");
        // The logged entry pairs the method with the URL, so the wait confirms that a POST reached
        // the password endpoint.
        String sent = "POST https://www.app-host.example/vAlpha/changePassword.php";
        long before = Backend.logged(sent);
        ChangePasswordActivity a = start(ChangePasswordActivity.class);
        setText(a, R.id.new_password_edit_text, "newpw1");
        setText(a, R.id.confirm_new_password_edit_text, "newpw1");
        tap(a, R.id.change_password_submit_button);
        Backend.waitForToast("Password changed.");
        Backend.waitFor("the change over https", () -> Backend.logged(sent) > before);
        // ChangePasswordActivity finishes only on the reply "100"; logging in with the new
        // password and reaching HomeActivity then proves the change took effect.
        assertTrue(a.isFinishing());
        LoginUserActivity login = start(LoginUserActivity.class);
        login(login, name, "newpw1");
        Backend.waitFor("HomeActivity", () -> shadowOf(login).peekNextStartedActivity() != null);
        Backend.assertStarted(login, HomeActivity.class);
    }

    @Test
    public void changeEmailTakenThenChanged() {
        // The first address belongs to another account, which the screen handles as the "200" case
        // and stays open; the second address is new, so it gets "100" and finishes.
        String other = Backend.signup("ot");
        String name = Backend.newUser("ci");
        ChangeProfileInfoActivity a = start(ChangeProfileInfoActivity.class);
        setText(a, R.id.new_email_edit_text, other + "@mail.example");
        tap(a, R.id.change_info_submit_button);
        Backend.waitForToast("The email address already exists");
        assertFalse(a.isFinishing());
        setText(a, R.id.new_email_edit_text, name + "@new.example");
        tap(a, R.id.change_info_submit_button);
        Backend.waitForToast("Profile info changed.");
        assertTrue(a.isFinishing());
    }

    @Test
    public void avatarTapOpensProfileWithPosts() {
        String poster = Backend.signup("up");
        // One approved post by a different user is created, then a third user opens the home feed
        // where it appears.
        String ref = Backend.approvedPost(poster, "Lipstick", "Velvetine", "Matte Lip Cream", "Ruby Red");
        Backend.newUser("vw");
        HomeActivity home = start(HomeActivity.class);
        View root = home.getWindow().getDecorView();
        Backend.waitFor("the poster in the feed", () -> !Backend.withText(root, poster).isEmpty());
        ((View) Backend.withText(root, poster).get(0).getParent()).findViewById(R.id.profile_icon_on_post).performClick();
        // The avatar sits in the row that is the parent of the poster's name text; the intent the
        // tap starts is reused to build the real profile screen.
        Intent intent = Backend.assertStarted(home, UserProfileActivity.class);
        UserProfileActivity p = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        ViewGroup posts = p.findViewById(R.id.user_posts);
        TextView shown = p.findViewById(R.id.user_profile_username_text);
        // the layout's picture and name, then one ImageView per approved post
        Backend.waitFor("the profile", () -> poster.contentEquals(shown.getText()) && posts.getChildCount() == 3);
        // With one approved post, child 2 is that post's view, and its tag must reach
        // FullscreenPostActivity unchanged as imageRef.
        posts.getChildAt(2).performClick();
        assertEquals(ref, Backend.assertStarted(p, FullscreenPostActivity.class).getStringExtra("imageRef"));
    }

    @Test
    public void tokenRefreshIsLogged() {
        // onNewToken is called directly on a created service, and the test only checks that some
        // log line under that tag contains the token.
        Robolectric.buildService(StyleGPSNotificationsService.class).create().get().onNewToken("x");
        assertTrue(ShadowLog.getLogsForTag("StyleGPSMsgService").stream().anyMatch(l -> l.msg.contains("x")));
    }

    @Test
    public void signupRejectsBadInputWithoutSending() {
        SignupUserActivity a = start(SignupUserActivity.class);
        String name = Backend.unique("sr"), email = name + "@mail.example";
        // Each case passes the checks before the one it breaks and expects the error on the named
        // field, with nothing sent.
        signupError(a, "", name, "pw", "pw", true, R.id.email_edit_text, "Please enter an email address");
        signupError(a, "bad.mail", name, "pw", "pw", true, R.id.email_edit_text, "Please enter a valid email address");
        signupError(a, email, name, "pw", "px", true, R.id.password_edit_text, "Passwords do not match");
        signupError(a, email, name, "pw", "pw", false, R.id.terms_conditions_checkbox,
                "You must agree to Terms and Conditions to sign up");
        // none of these reached the backend: the same name and e-mail are still free
        fillSignup(a, email, name, "pw", "pw", true);
        tap(a, R.id.signup);
        Backend.waitForToast("Sign up successful");
    }

    @Test
    public void loginRejectsBadInputAndWrongPassword() {
        LoginUserActivity a = start(LoginUserActivity.class);
        // Each bad input must put the error on its field without starting any screen.
        loginError(a, "", "pw", R.id.login_username_edit_text, "Please enter a username");
        loginError(a, "someone", "", R.id.login_password_edit_text, "Please enter a password");
        loginError(a, "some<one", "pw", R.id.login_username_edit_text, "Please enter a valid username");
        loginError(a, "someone", "p w", R.id.login_password_edit_text, "Please enter a valid password");
        // This input is well formed, so it is sent; the toast and the absence of any started
        // activity show it was rejected.
        login(a, "admin", "wrong");
        Backend.waitForToast("Username or password is incorrect.");
        assertNull(Backend.nextStarted(a));
    }

    @Test
    public void passwordAndEmailChangesAreChecked() {
        Backend.newUser("ck");
        ChangePasswordActivity cp = start(ChangePasswordActivity.class);
        // "abc" and "abd" pass every per-field check and fail only at the match; "a\"bc" then
        // fails on the quote before the match is reached.
        setText(cp, R.id.new_password_edit_text, "abc");
        setText(cp, R.id.confirm_new_password_edit_text, "abd");
        tap(cp, R.id.change_password_submit_button);
        assertEquals("Passwords do not match", error(cp, R.id.new_password_edit_text));
        setText(cp, R.id.new_password_edit_text, "a\"bc");
        tap(cp, R.id.change_password_submit_button);
        assertEquals("Please enter a valid password", error(cp, R.id.new_password_edit_text));
        ChangeProfileInfoActivity ci = start(ChangeProfileInfoActivity.class);
        // Lacks '@', so the email check rejects it.
        setText(ci, R.id.new_email_edit_text, "no-at-sign.example");
        tap(ci, R.id.change_info_submit_button);
        assertEquals("Please enter a valid email address", error(ci, R.id.new_email_edit_text));
        // Neither screen may close, since no request was sent.
        assertFalse(cp.isFinishing() || ci.isFinishing());
    }

    // ---- helpers

    private static <T extends Activity> T start(Class<T> cls) {
        // setup runs create, start, resume and makes the activity visible, so the layout and click
        // handlers are ready before any tap.
        return Robolectric.buildActivity(cls).setup().get();
    }

    /**
     * performClick runs the view's click handler synchronously, so validation errors are set by
     * the time it returns.
     */
    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void setText(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * String.valueOf turns a missing error into "null", so comparisons with message text never
     * throw.
     */
    private static String error(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getError());
    }

    /**
     * Sets all four text fields and the terms box, overwriting whatever the previous case left.
     */
    private static void fillSignup(SignupUserActivity a, String email, String name, String pw, String pw2, boolean terms) {
        setText(a, R.id.email_edit_text, email);
        setText(a, R.id.username_edit_text, name);
        setText(a, R.id.password_edit_text, pw);
        setText(a, R.id.confirm_password_edit_text, pw2);
        ((CheckBox) a.findViewById(R.id.terms_conditions_checkbox)).setChecked(terms);
    }

    private static void signupError(SignupUserActivity a, String email, String name, String pw, String pw2,
                                    boolean terms, int field, String text) {
        // Every field is refilled on each call, so one case cannot leak into the next.
        fillSignup(a, email, name, pw, pw2, terms);
        tap(a, R.id.signup);
        assertEquals(text, error(a, field));
    }

    private static void login(LoginUserActivity a, String name, String pw) {
        setText(a, R.id.login_username_edit_text, name);
        setText(a, R.id.login_password_edit_text, pw);
        tap(a, R.id.login);
    }

    /**
     * Checking that no activity started confirms a rejected input never led to another screen.
     */
    private static void loginError(LoginUserActivity a, String name, String pw, int field, String text) {
        login(a, name, pw);
        assertEquals(text, error(a, field));
        assertNull(Backend.nextStarted(a));
    }

}
