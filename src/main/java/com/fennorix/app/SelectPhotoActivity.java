/*
 * Lets the user pick a gallery image, previews it, and on Next writes it as a PNG into app-private
 * storage before opening the tag screen. choosePhoto launches the picker. onActivityResult decodes
 * the chosen image into the bitmap field and builds a file name from the stored username and the
 * current time in seconds. The hasAddedPhoto flag gates nextGoToAddTag. A background task writes
 * the file, stores its absolute path and a zero rotation count in the shared preferences file, and
 * starts AddTagActivity with the name as an extra.
 */
package com.fennorix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SelectPhotoActivity extends AppCompatActivity {

    /**
     * Request code given to the picker and checked in onActivityResult to recognise its reply.
     */
    private static final int RESULT_SELECT_IMAGE = 0;
    private TextView page_title;
    private TextView choose_photo_text;
    private ImageView user_image;
    private Button next_button;
    private Bitmap bitmap;
    private String username;
    private String timestamp;
    private String imageName;
    private String imageConvertedToBase64Encoded;
    private Typeface typeface_medium;
    private Typeface typeface_regular;
    /**
     * Set on each accepted pick: true if the image decoded, false if BitmapFactory returned null.
     * A cancelled pick leaves it unchanged.
     */
    private boolean hasAddedPhoto = false;
    private String messageToUser;

    // shared preferences
    public static final String PREFERENCES = "FENNORIX_USER_PREFERENCES";
    public static final String usernameKey = "usernameKey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_photo);

        // Grab user's username from preferences
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Falls back to an empty string if no username was saved at login.
        username = prefs.getString(usernameKey, "");

        // Get font family styles
        typeface_medium = Typeface.createFromAsset(getAssets(), "fonts/montserrat_medium.ttf");
        typeface_regular = Typeface.createFromAsset(getAssets(), "fonts/montserrat_regular.ttf");

        page_title = (TextView) findViewById(R.id.upload_title);
        page_title.setTypeface(typeface_medium);
        choose_photo_text = (TextView) findViewById(R.id.choose_photo);
        next_button = (Button) findViewById(R.id.next_button);
        user_image = (ImageView) findViewById(R.id.user_beauty_image);
        choose_photo_text.setTypeface(typeface_regular);
        next_button.setTypeface(typeface_medium);

        // Listener to go to next screen
        next_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextGoToAddTag();
            }
        });
    }

    // Retrieve photo from gallery after user picks one from user interface
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only this screen's picker, with a RESULT_OK outcome and non-null data; a
        // cancelled pick keeps any earlier image.
        if (requestCode == RESULT_SELECT_IMAGE && resultCode == RESULT_OK && data != null) {

            Uri imageUri = data.getData();

            // try-with-resources closes the stream even if decoding throws.
            try (InputStream imageStream = getContentResolver().openInputStream(imageUri)) {
                bitmap = BitmapFactory.decodeStream(imageStream);

                // Create and keep track of image name
                timestamp = Long.valueOf(System.currentTimeMillis()/1000).toString();
                // For example, user ann at time 1000 gives "ann_IMG_1000". Two picks within the
                // same second produce the same name.
                imageName = username + "_IMG_" + timestamp;

                hasAddedPhoto = bitmap != null;

                // Show user selected image
                user_image.setImageBitmap(bitmap);
                user_image.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void choosePhoto(View view) {
        // User pick image from gallery...
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, RESULT_SELECT_IMAGE);
    }

    /**
     * Shows a toast and stops until a photo has decoded. Otherwise it hands this activity to the
     * save task so the task can open files and start the next screen.
     */
    private void nextGoToAddTag() {
        if (!hasAddedPhoto) {
            messageToUser = "Please upload a photo";
            Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();
            return;
        }
        new SaveImage(this).execute(); // save image
    }

    // Save image and then go to addTagActivity screen
    private class SaveImage extends AsyncTask<Void, Void, String> {
        private Activity activity;

        SaveImage(Activity activity) {
            this.activity = activity;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // MODE_PRIVATE replaces any existing file of the same name. The stream is closed
                // before the path is recorded.
                try (FileOutputStream fileOutputStream = activity.openFileOutput(imageName, Context.MODE_PRIVATE)) {
                    // PNG is lossless, so the quality value 100 does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                }

                // AddTagActivity reads the saved photo from the preferences
                getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                        .putString(UploadPhotoActivity.uploadPhotoKey, activity.getFileStreamPath(imageName).getAbsolutePath())
                        .putInt(UploadPhotoActivity.rotateCountKey, 0).commit();

                // Go to next activity
                Intent i = new Intent(activity, AddTagActivity.class);
                // The name is passed as an extra, alongside the full path stored in preferences.
                i.putExtra("imageName", imageName);
                startActivity(i);



            } catch (Exception e) {
                // Any failure while writing or storing is only printed; the user stays on this
                // screen with no message.
                e.printStackTrace();
            }

            // Nothing reads this result, since no onPostExecute is defined.
            return null;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the photo is shown until the screen goes
        if (bitmap != null) {
            // Releases the decoded image's pixel memory. The null check covers the case where no
            // photo was ever picked.
            bitmap.recycle();
        }
    }

    /**
     * Navigation handlers bound from the layout. None of them finishes this screen, so a picked
     * photo is still shown if the user comes back.
     */
    public void editProfile(View view) {
        Intent i = new Intent(SelectPhotoActivity.this, EditProfileActivity.class);
        startActivity(i);
    }

    public void uploadContent(View view) {
        Intent i = new Intent(SelectPhotoActivity.this, UploadPhotoActivity.class);
        startActivity(i);
    }

    public void viewMyFeed(View view) {
        Intent i = new Intent(SelectPhotoActivity.this, MyFeedActivity.class);
        startActivity(i);
    }
}
