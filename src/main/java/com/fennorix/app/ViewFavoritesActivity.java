/*
 * Lists the users returned as favorites for one image. onCreate posts the "imageRef" extra in the
 * background, and onPostExecute parses the reply as a JSON array on the UI thread. If the first
 * element's "isError" is not "true", favoritesLimit is set to the array length and loadFavorites
 * adds one row per element to the feed layout. Each row starts its own profile-picture download.
 * The row arrays share indices with the Integer tag on each image, which viewProfileFromFavorites
 * uses to open that user's profile.
 */
package com.fennorix.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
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

public class ViewFavoritesActivity extends AppCompatActivity {

    /**
     * These codes choose in doInBackground between posting params and a plain GET; onCreate passes
     * the POST code.
     */
    private static final int CODE_POST_REQUEST = 1024;
    private static final int CODE_GET_REQUEST = 1025;

    /**
     * Each favorite's profilePicRef is appended directly to this root to form its download URL.
     */
    private static final String PROFILE_PIC_ROOT_URL = "http://www.outfit-finder.example/vAlpha/usr_images/profile_pics/";

    private Typeface typeface_medium;
    private Typeface typeface_regular;
    private TextView page_title;

    private String theImage;

    /**
     * favoritesIndex is the loop cursor in loadFavorites and ends equal to favoritesLimit, which
     * onPostExecute sets before loading.
     */
    private int favoritesIndex;
    private int favoritesLimit;

    private LinearLayout viewGroup;

    private JSONArray favoritesArray;

    /**
     * These arrays are indexed like favoritesArray and are allocated in loadFavorites, so they
     * stay null until a response has loaded.
     */
    private ImageView[] posterProfilePic;
    private TextView[] posterUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_landing_page);

        //Create Typeface objects
        typeface_medium = Typeface.createFromAsset(getAssets(),  "fonts/montserrat_medium.ttf");
        typeface_regular = Typeface.createFromAsset(getAssets(),  "fonts/montserrat_regular.ttf");

        // If the extra is absent, null is stored in params under "imageRef".
        theImage = getIntent().getStringExtra("imageRef");
        HashMap<String, String> params = new HashMap<>();
        params.put("imageRef", theImage);
        PerformGetAllFavoritesRequest request = new PerformGetAllFavoritesRequest("http://www.outfit-finder.example/vAlpha/getAllFavorites.php", params, CODE_POST_REQUEST);

        request.execute();
    }

    /**
     * Needs favoritesArray and favoritesLimit set first, as onPostExecute does. A JSONException on
     * any element ends the loop, so rows already added stay and later ones are skipped.
     */
    private void loadFavorites(){
        favoritesIndex = 0;
        viewGroup = (LinearLayout) findViewById(R.id.feed);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        posterProfilePic = new ImageView[favoritesLimit];
        posterUsername = new TextView[favoritesLimit];

        try {
            while(favoritesIndex < favoritesLimit){

                // No parent is given here because the row is attached by addView at the end of the
                // iteration.
                View view = inflater.inflate(R.layout.favorites, null);
                JSONObject favoritesObject = favoritesArray.getJSONObject(favoritesIndex);
                String username = favoritesObject.getString("username");
                String profilePicRef = favoritesObject.getString("profilePicRef");

                String url = PROFILE_PIC_ROOT_URL + profilePicRef;
                posterProfilePic[favoritesIndex] = (ImageView) view.findViewById(R.id.profile_icon_for_favorite);
                DownloadProfilePicTask task = new DownloadProfilePicTask(posterProfilePic[favoritesIndex]);
                // Downloads finish independently, so usernames show first and pictures fill in, in
                // any order.
                task.execute(url);

                // The tag holds the row index, so the third row gets tag 2, and a click on it
                // reads posterUsername[2].
                posterProfilePic[favoritesIndex].setTag(favoritesIndex);

                posterUsername[favoritesIndex] = (TextView) view.findViewById(R.id.username_text_for_favorite);
                posterUsername[favoritesIndex].setTypeface(typeface_regular);
                posterUsername[favoritesIndex].setText(username);

                viewGroup.addView(view);
                favoritesIndex++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects v to carry the Integer tag set in loadFavorites, which links the click back to a
     * row.
     */
    public void viewProfileFromFavorites(View v) {
        int index = (Integer)v.getTag();
        Intent profileIntent = new Intent();
        profileIntent.setClass(getApplicationContext(), UserProfileActivity.class);
        // getText returns a CharSequence, so the extra is stored as a CharSequence, not a String.
        profileIntent.putExtra("username", posterUsername[index].getText());
        startActivity(profileIntent);
    }

    public void editProfile(View v) {
        Intent editProfileIntent = new Intent();
        editProfileIntent.setClass(getApplicationContext(), EditProfileActivity.class);
        startActivity(editProfileIntent);
    }

    // Open upload photo activity
    public void uploadContent(View v) {
        Intent uploadIntent = new Intent();
        uploadIntent.setClass(getApplicationContext(), UploadPhotoActivity.class);
        startActivity(uploadIntent);
    }

    // Open my feed
    public void viewMyFeed(View v) {
        Intent landingIntent = new Intent(this, MyFeedActivity.class);
        startActivity(landingIntent);
    }

    private class PerformGetAllFavoritesRequest extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformGetAllFavoritesRequest(String url, HashMap<String, String> params, int requestCode){
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids){
            //creating request handler object
            RequestHandler requestHandler = new RequestHandler();

            // Any code other than the two constants falls through and returns null.
            if (requestCode == CODE_POST_REQUEST)
                return requestHandler.sendPostRequest(url, params);


            if (requestCode == CODE_GET_REQUEST)
                return requestHandler.sendGetRequest(url);

            return null;
        }

        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                //converting response to json array
                favoritesArray = new JSONArray(s);
                // The first element serves as the status check. When it is not an error, every
                // element, this one included, becomes a row. An empty array throws here and is
                // caught below, so nothing is shown.
                JSONObject obj = favoritesArray.getJSONObject(0);

                //if no error response
                if(!obj.getString("isError").equalsIgnoreCase("true")) {
                    favoritesLimit = favoritesArray.length();
                    loadFavorites();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // AsyncTask to load profile photo of each favorite item from a URL
    private class DownloadProfilePicTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadProfilePicTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Only the first URL is used. Any failure is logged and null is returned.
         */
        protected Bitmap doInBackground(String... urls) {
            String profilePicToLoadURL = urls[0];
            Bitmap loadedProfilePicBmp = null;
            try {
                InputStream in = new java.net.URL(profilePicToLoadURL).openStream();
                loadedProfilePicBmp = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", "" + e.getMessage());
                e.printStackTrace();
            }
            return loadedProfilePicBmp;
        }

        protected void onPostExecute(Bitmap result) {
            // A null bitmap from a failed download leaves the view with no image.
            bmImage.setImageBitmap(result);
        }
    }
}
