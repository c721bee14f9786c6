/*
 * Shows a user's profile: the name, the profile picture and one image per post. onCreate takes the
 * username from the starting intent and posts it to the profile endpoint.
 * PerformGetUserProfileRequest parses the reply as JSON and, unless isError is "true", hands it to
 * loadProfile. loadProfile fills in the name, starts a DownloadImageTask for the picture and one
 * for each post ref, and adds each post as a tappable ImageView whose tag holds its ref. openPost
 * passes that ref on to FullscreenPostActivity.
 */
package com.fennorix.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends AppCompatActivity {

    /**
     * Post refs are appended to this base, while profile pictures use the separate base below.
     */
    private static final String ROOT_URL = "https://www.app-host.example/vAlpha/usr_images/";
    private static final String PROFILE_PIC_ROOT_URL = "https://www.app-host.example/vAlpha/usr_images/profile_pics/";

    private ImageView profilePic;
    private TextView profileUsername;
    /**
     * Post views are appended after any children the layout already places here, so the first post
     * need not sit at index 0.
     */
    private LinearLayout viewGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile);

        Typeface typeface_medium = Typeface.createFromAsset(getAssets(), "fonts/montserrat_medium.ttf");

        profilePic = (ImageView) findViewById(R.id.user_profile_image_view);
        profileUsername = (TextView) findViewById(R.id.user_profile_username_text);
        profileUsername.setTypeface(typeface_medium);
        viewGroup = (LinearLayout) findViewById(R.id.user_posts);

        // the username is a String or a CharSequence, depending on the caller
        HashMap<String, String> params = new HashMap<>();
        // The caller must supply the username extra; without it, toString would be called on null
        // and throw.
        params.put("username", getIntent().getCharSequenceExtra("username").toString());
        PerformGetUserProfileRequest request = new PerformGetUserProfileRequest("https://www.app-host.example/vAlpha/getUserProfile.php", params);
        request.execute();
    }

    /**
     * Expects the keys username, profilePicRef and imageRefs. A missing key throws JSONException,
     * which the caller catches, leaving the remaining parts unfilled.
     */
    private void loadProfile(JSONObject profile) throws JSONException {
        profileUsername.setText(profile.getString("username"));

        String profilePicRef = profile.getString("profilePicRef");
        // An empty ref means there is no picture, so a bundled placeholder is shown and nothing is
        // downloaded.
        if (profilePicRef.isEmpty()) {
            profilePic.setImageResource(R.drawable.no_profile_pic);
        } else {
            new DownloadImageTask(profilePic).execute(PROFILE_PIC_ROOT_URL + profilePicRef);
        }

        // the user's approved posts, each opens the post full screen
        JSONArray posts = profile.getJSONArray("imageRefs");
        for (int i = 0; i < posts.length(); i++) {
            ImageView post = new ImageView(this);
            // The tag carries the ref to openPost, so the click handler does not need the loop
            // index.
            post.setTag(posts.getString(i));
            post.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openPost(v);
                }
            });
            viewGroup.addView(post);
            // Each download runs as its own task bound to its own view, so each image lands where
            // it belongs.
            new DownloadImageTask(post).execute(ROOT_URL + posts.getString(i));
        }
    }

    public void openPost(View view)
    {
        // The cast relies on the String tag set in loadProfile.
        String image_ref = (String) view.getTag();
        Intent postIntent = new Intent();
        postIntent.setClass(getApplicationContext(), FullscreenPostActivity.class);
        postIntent.putExtra("imageRef", image_ref);
        startActivity(postIntent);
    }

    private class PerformGetUserProfileRequest extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> params;

        PerformGetUserProfileRequest(String url, HashMap<String, String> params) {
            this.url = url;
            this.params = params;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return new RequestHandler().sendPostRequest(url, params);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject profile = new JSONObject(s);
                if (!profile.getString("isError").equalsIgnoreCase("true")) {
                    loadProfile(profile);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Downloads and decodes only the first URL; on any failure it logs the message and returns
         * null.
         */
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urls[0]).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", "" + e.getMessage());
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }
}
