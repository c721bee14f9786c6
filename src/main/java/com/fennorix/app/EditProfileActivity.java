/*
 * Shows the signed-in user's profile picture and offers buttons leading to the screens that edit
 * the profile. onCreate reads the shared preferences; when the picture flag is set, it joins the
 * stored image name to the root URL and hands the URL to DownloadImageTask, which downloads and
 * decodes it on a worker thread and then sets it on the ImageView on the UI thread. When the flag
 * is not set, the bundled placeholder is shown. Each public method takes a View and starts one
 * activity through an explicit Intent.
 */
package com.fennorix.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.InputStream;

public class EditProfileActivity extends AppCompatActivity {
    /**
     * These names must stay equal to those in ChangeProfilePicActivity, whose upload sets
     * HAS_PROFILE_PIC to true and PROFILE_PIC to the new image name; if they differ, this screen
     * reads the defaults and shows the placeholder.
     */
    public static final String PREFERENCES = "FENNORIX_USER_PREFERENCES" ;
    public static final String usernameKey = "usernameKey";
    public static final String PROFILE_PIC = "profilePicURLKey";
    public static final String HAS_PROFILE_PIC = "profilePicKey";
    private ImageView profilePic;
    /**
     * The stored image name is appended as is, so the name "user_IMG_123" gives this root followed
     * by "user_IMG_123".
     */
    private static final String PROFILE_PIC_ROOT_URL = "https://www.app-host.example/vAlpha/usr_images/profile_pics/";
    private String profilePicURL;
    private Typeface typeface_medium;
    private Typeface typeface_regular;
    private SharedPreferences prefs;
    private Button change_profile_pic;
    private Button change_profile_info;
    private Button change_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile);

        typeface_medium = Typeface.createFromAsset(this.getAssets(), "fonts/montserrat_medium.ttf");
        typeface_regular = Typeface.createFromAsset(this.getAssets(), "fonts/montserrat_regular.ttf");

        // Load the user preferences
        prefs = this.getSharedPreferences(PREFERENCES, MODE_PRIVATE);

        //set Profile Picture
        profilePic = (ImageView) findViewById(R.id.edit_profile_image_view);
        // The default of false means a user who has never uploaded a picture gets the placeholder,
        // and no network request is made.
        if (prefs.getBoolean(HAS_PROFILE_PIC, false)) {
            profilePicURL = prefs.getString(PROFILE_PIC, null);
            // Launch a new AsyncTask to download the current profile picture
            new DownloadImageTask(profilePic).execute(PROFILE_PIC_ROOT_URL + profilePicURL);
        } else {
            profilePic.setImageResource(R.drawable.no_profile_pic);
        }

        change_profile_info = (Button) findViewById(R.id.change_info_button);
        change_profile_info.setTypeface(typeface_medium);

        change_profile_pic = (Button) findViewById(R.id.change_pic_button);
        change_profile_pic.setTypeface(typeface_medium);

        change_password = (Button) findViewById(R.id.change_password_button);
        change_password.setTypeface(typeface_medium);
    }

    /***
     * Method for the User to change password
     * @param view
     */
    public void changePassword(View view){
        Intent changePassword = new Intent();
        changePassword.setClass(getApplicationContext(), ChangePasswordActivity.class);
        startActivity(changePassword);
    }

    /***
     * Method for the User to change their profile picture
     * @param view
     */
    public void changeProfilePic(View view){
        Intent changeProfilePic = new Intent();
        changeProfilePic.setClass(getApplicationContext(), ChangeProfilePicActivity.class);
        startActivity(changeProfilePic);
    }

    /***
     * Method for the User to change their profile info
     * @param view
     */
    public void changeProfileInfo(View view){
        Intent changeProfileInfo = new Intent();
        changeProfileInfo.setClass(getApplicationContext(), ChangeProfileInfoActivity.class);
        startActivity(changeProfileInfo);
    }


    /***
     * Method for the User to change profile settings
     * @param view
     */
    public void changeUserSettings(View view){
        Intent changeUserSettings = new Intent();
        changeUserSettings.setClass(getApplicationContext(), EditProfileActivity.class);
        startActivity(changeUserSettings);
        // Starting a fresh copy and then finishing this one reloads the picture from preferences
        // without leaving two copies of this screen on the back stack.
        finish();
    }


    /***
     * Method for the User to go home
     * @param view
     */
    public void goHome(View view){
        Intent goHome = new Intent();
        goHome.setClass(getApplicationContext(), HomeActivity.class);
        startActivity(goHome);
    }


    /***
     * Method for the User to View his Feed
     * @param view
     */
    public void viewMyFeed(View view) {
        Intent viewMyFeed = new Intent();
        viewMyFeed.setClass(getApplicationContext(), MyFeedActivity.class);
        startActivity(viewMyFeed);
    }

    /***
     * Method for the User to upload Photos/Content
     * @param view
     */
    public void uploadContent(View view) {
        Intent uploadPhoto = new Intent();
        uploadPhoto.setClass(getApplicationContext(), UploadPhotoActivity.class);
        startActivity(uploadPhoto);
    }

    /***
     * Method for the User to view Sales & Discounts
     * @param view
     */
    public void salesDiscounts(View view) {
        Intent salesAndDiscounts = new Intent();
        salesAndDiscounts.setClass(getApplicationContext(), SalesDiscountsActivity.class);
        startActivity(salesAndDiscounts);
    }


    /**
     * Matches the task in ChangeProfilePicActivity: doInBackground runs off the main thread, and
     * onPostExecute runs on the UI thread, where the view may be touched.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            // The try-with-resources block closes the stream; any exception, such as a malformed
            // URL or a network failure, is logged and leaves the bitmap null.
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                // decodeStream returns null when the bytes are not a decodable image, so null is
                // also possible without an exception.
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", "" + e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result clears the image, so a failed download leaves the view empty rather
            // than showing the placeholder.
            bmImage.setImageBitmap(result);
        }
    }

}
