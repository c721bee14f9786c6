package com.fennorix.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Lets the user pick a gallery image, previews it, and on submit renders it into a 500x500 framed
 * PNG, Base64-encodes it, records its name in the preferences and posts it to the server.
 */
public class ChangeProfilePicActivity extends AppCompatActivity{

    /**
     * These four keys must match EditProfileActivity's, since both screens read the same
     * preferences file.
     */
    public static final String PREFERENCES = "FENNORIX_USER_PREFERENCES" ;
    public static final String usernameKey = "usernameKey";
    public static final String PROFILE_PIC = "profilePicURLKey";
    public static final String HAS_PROFILE_PIC = "profilePicKey";
    public SharedPreferences prefs;


    private Button submit;
    private TextView choose_text;
    private String loggedInUser;
    private TextView page_title;
    private Typeface typeface_medium;
    private Typeface typeface_regular;
    /**
     * These two codes only choose POST or GET inside PerformChangeProfilePicRequest; they are not
     * activity request codes.
     */
    private static final int CODE_POST_REQUEST = 1024;
    private static final int CODE_GET_REQUEST = 1025;
    private static final String PROFILE_PIC_ROOT_URL = "https://www.app-host.example/vAlpha/usr_images/profile_pics/";
    private String profilePicURL;
    private ImageView profilePic;

    /**
     * Request code for the gallery pick; onActivityResult acts only on this value.
     */
    private static final int RESULT_SELECT_IMAGE = 0;
    private Bitmap bitmap;
    private String messageToUser;

    private String timestamp;
    private String imageName;
    private String imageConvertedToBase64Encoded;
    private static final int LG_ICON_SIZE = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_profile_pic);

        this.typeface_medium = Typeface.createFromAsset(this.getAssets(), "fonts/montserrat_medium.ttf");
        this.typeface_regular = Typeface.createFromAsset(this.getAssets(), "fonts/montserrat_regular.ttf");

        profilePic = (ImageView) findViewById(R.id.profile_image_view);
        submit = (Button) findViewById(R.id.submit_profile_pic_button);
        choose_text = (TextView) findViewById(R.id.choose_profile_pic_text);
        choose_text.setTypeface(typeface_regular);
        submit.setTypeface(typeface_medium);


        // Manage the loggedInUser
        prefs = this.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        loggedInUser = prefs.getString(usernameKey, "");

        // PROFILE_PIC is read only when the flag is set; without it the URL would end in "null".
        if (prefs.getBoolean(HAS_PROFILE_PIC, false)) {
            profilePicURL = prefs.getString(PROFILE_PIC, null);
            // Launch a new AsyncTask to download the current profile picture
            new DownloadImageTask(profilePic).execute(PROFILE_PIC_ROOT_URL + profilePicURL);
        } else {
            profilePic.setImageResource(R.drawable.no_profile_pic);
        }


        profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // retrieving picture from gallery
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, RESULT_SELECT_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RESULT_SELECT_IMAGE:
                // A cancelled pick or missing data leaves the previous bitmap and timestamp
                // unchanged.
                if (resultCode == RESULT_OK && null != data) {
                    final Uri pickedImage = data.getData();
                    try (InputStream stream = getContentResolver().openInputStream(pickedImage)) {
                        // decodeStream gives null for content it cannot decode; the preview is
                        // then cleared and submitProfilePic returns early.
                        bitmap = BitmapFactory.decodeStream(stream);

                        // Create the timestamp
                        Long tsLong = System.currentTimeMillis()/1000;
                        timestamp = tsLong.toString();

                        profilePic.setImageBitmap(bitmap);
                        profilePic.setVisibility(View.VISIBLE);


                    } catch (IOException e) {e.printStackTrace();}
                }
                break;
        }
    }

    public void submitProfilePic(View view) {
        if (bitmap == null) return; // no picture picked yet
        // The name is the user, "_IMG_" and the pick's timestamp; an empty stored username makes
        // it start with "_IMG_".
        imageName = loggedInUser + "_IMG_" + timestamp;
        new Upload(bitmap, imageName).execute();
    }

    /**
     * Scales the width to LG_ICON_SIZE and centres the image vertically in a square under white
     * rectangle and circle frames. For a 1000x750 source, scale is 0.5, resizedHeight 375, and the
     * inset (500 - 375) / 2 = 62 at top and bottom. A source taller than wide gives a negative
     * inset, so its top and bottom fall outside the icon.
     */
    private byte[] createLargeProfileIcon(Bitmap src) {

        // Compute the height scaled to the icon width
        int width = src.getWidth();// get the original width
        int originalHeight = src.getHeight(); // Get the original height
        float scale = (float) LG_ICON_SIZE / width; // to fit the icon width
        int resizedHeight = Math.round(originalHeight * scale); // Set the resizedHeight according to width


        //Create the CIRCLE and Rectangle Drawables of the Stroke Size
        GradientDrawable rectangleShape = new GradientDrawable();
        GradientDrawable circleShape = new GradientDrawable();
        rectangleShape.setSize(LG_ICON_SIZE, LG_ICON_SIZE);
        circleShape.setSize(LG_ICON_SIZE, LG_ICON_SIZE);
        rectangleShape.setShape(GradientDrawable.RECTANGLE);
        circleShape.setShape(GradientDrawable.OVAL);

        // Calculate the Stroke Width
        double hyp = LG_ICON_SIZE * Math.sqrt(2); // diagonal of the square icon
        // 500 * sqrt(2) = 707.1, minus 500 = 207.1, square root 14.39, rounded up to 15, plus 60
        // gives a stroke of 75.
        double rad = Math.sqrt(hyp - LG_ICON_SIZE);
        double strokeRad = Math.ceil(rad); // Stroke Width Should be a whole number
        int strokeWidth = (int) strokeRad + 60; // The final stroke width

        // Add the white stroke width and transparent Color to the CIRCLE
        circleShape.setStroke(strokeWidth, Color.WHITE);
        circleShape.setColor(Color.TRANSPARENT);

        // Add the white stroke width and transparent Color to the RECTANGLE
        rectangleShape.setStroke(strokeWidth, Color.WHITE);
        rectangleShape.setColor(Color.TRANSPARENT);

        // Create an array where we will place our overlay drawables
        Drawable[] layers = new Drawable[3];
        // Assign Bitmap to the BottomLayer of the array
        layers[0] = new BitmapDrawable(getResources(), src);
        // Assign RECTANGLE Drawable to the middle layer of the array
        layers[1] = rectangleShape;
        // Assign CIRCLE Drawable to the TopLayer of the array
        layers[2] = circleShape;
        // Create Layered Drawable from the array
        LayerDrawable layer = new LayerDrawable(layers);
        // Keep the Bitmap's aspect ratio: its resizedHeight, centred in the square icon
        layer.setLayerInset(0, 0, (LG_ICON_SIZE - resizedHeight) / 2, 0, (LG_ICON_SIZE - resizedHeight) / 2);

        // Create a mutable bitmap that we will store the image to
        Bitmap bitmap = Bitmap.createBitmap(LG_ICON_SIZE, LG_ICON_SIZE, Bitmap.Config.ARGB_8888);
        // Set the bounds of the layered drawable
        layer.setBounds(0,0,LG_ICON_SIZE, LG_ICON_SIZE);
        // Compose the final image by combining the Bitmap with the Drawables
        layer.draw(new Canvas(bitmap));

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        // Only the locally composed bitmap is recycled; src is still shown in the ImageView.
        bitmap.recycle();
        return byteArray;
    }


    /**
     * Builds the icon off the main thread, then on the main thread saves the preferences and
     * starts the request.
     */
    private class Upload extends AsyncTask<Void,Void,String> {

        private Bitmap theImage;
        private String theName;
        public Upload(Bitmap image, String imageName) {
            this.theImage = image;
            this.theName = imageName;
        }

        @Override
        protected String doInBackground(Void... params) {

            byte[] imageBytes = createLargeProfileIcon(theImage);
            // Read in onPostExecute; AsyncTask makes writes in doInBackground visible there.
            // DEFAULT mode inserts line breaks into the encoded text.
            imageConvertedToBase64Encoded = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            // The result is not used by onPostExecute.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Set SharedPreferences to point to Correct Image Name
            SharedPreferences prefs = getSharedPreferences( PREFERENCES, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Written before the server answers, so these keys hold the new name whatever the
            // upload outcome.
            editor.putBoolean(HAS_PROFILE_PIC, true);
            // This name is appended to PROFILE_PIC_ROOT_URL when either screen later downloads the
            // picture.
            editor.putString(PROFILE_PIC, theName);
            editor.apply();

            // Initialize Request Parameters
            HashMap<String , String> params = new HashMap<>();
            params.put("username", loggedInUser);
            params.put("imageName", theName);
            params.put("image", imageConvertedToBase64Encoded);
            PerformChangeProfilePicRequest req = new PerformChangeProfilePicRequest("https://www.app-host.example/vAlpha/changeProfilePic.php",params, CODE_POST_REQUEST);
            req.execute();
        }
    }


    private class PerformChangeProfilePicRequest extends AsyncTask<Void,Void,String> {
        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformChangeProfilePicRequest(String path, HashMap<String, String> params, int requestCode){
            this.url = path;
            this.params = params;
            this.requestCode = requestCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Returns the server response, or null for an unknown request code

            RequestHandler requestHandler = new RequestHandler();

            // Only POST sends params; GET uses the URL alone.
            if (requestCode == CODE_POST_REQUEST) {
                return requestHandler.sendPostRequest(url,this.params);
            } else if (requestCode == CODE_GET_REQUEST) {
                return requestHandler.sendGetRequest(url);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Only the response "100" produces feedback; any other response shows nothing.
            if(s.equals("100")) {
                LayoutInflater inflater = getLayoutInflater();
                // Inflate the custom toast layout
                View customToastroot = inflater.inflate(R.layout.toast_one, null);
                // The TextView of the custom toast layout
                TextView text = (TextView) customToastroot.findViewById(R.id.toast_text);
                // The text you want to display in the TextView
                text.setText("Upload successful.\nCheck back later.");
                // Creating custom Toast
                final Toast toast = new Toast(getApplicationContext());
                // Then finally setting the view to newly created layout
                toast.setView(customToastroot);
                // Setting Toast Display time
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                // Showing the toast
                toast.show();
            }
        }

    }


    /**
     * Downloads one image URL and shows it; any failure yields null, which clears the ImageView.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            // try-with-resources closes the stream whether or not decoding succeeds.
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", "" + e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread, so the view may be touched here.
            bmImage.setImageBitmap(result);
        }
    }


    /***
     * Method for the User to change profile settings
     * @param view
     */
    public void changeUserSettings(View view){
        // This and the navigation methods below start a new activity without finishing this one,
        // so Back returns here.
        Intent changeUserSettings = new Intent();
        changeUserSettings.setClass(getApplicationContext(), EditProfileActivity.class);
        startActivity(changeUserSettings);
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



}
