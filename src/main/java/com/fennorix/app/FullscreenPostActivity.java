/*
 * Shows one uploaded photo full screen, fetches its product tags from the server, and overlays a
 * tappable marker for each tag. The user can then subscribe to, search for, or shop the selected
 * product. The flow runs from onCreate to DownloadImageTask, whose completion requests the tags;
 * PerformGetTagsRequest parses them and calls setup, which places markers using the image width
 * and resize state recorded by the download. Tapping a marker stores its index in
 * currentTagSelection, and subscribeToTag, searchForTag and shopTag refuse with a toast while it
 * is -1. Search results appear as thumbnails, and tapping one reopens this activity for that
 * image.
 */
package com.fennorix.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenPostActivity extends AppCompatActivity {
    /**
     * Image references from the launching intent and from search results are appended directly to
     * this base to form each download URL.
     */
    private static final String ROOT_URL = "http://www.photo-tags.example/vAlpha/usr_images/";
    /**
     * These codes choose POST or GET inside each request task's doInBackground; every request
     * built in this activity passes CODE_POST_REQUEST.
     */
    private static final int CODE_POST_REQUEST = 1024;
    private static final int CODE_GET_REQUEST = 1025;
    /**
     * Key and file name of the private SharedPreferences that hold the logged-in username sent
     * with subscribe and search requests.
     */
    public static final String usernameKey = "usernameKey";
    public static final String PREFERENCES = "FENNORIX_USER_PREFERENCES";
    private ImageView user_uploaded_beauty_image;
    /**
     * location holds one marker view per tag, indexed the same way as brandName, productName,
     * productColor, tagX and tagY.
     */
    private TextView full_tag_name, location[];
    /**
     * screenWidth is cached in onCreate so the image download can compare against it off the UI
     * thread; imageWidth is the width of the decoded photo, used by setup to centre markers.
     */
    private int width, height, tagsLimit, index = 0, imageWidth, screenWidth;
    /**
     * Set only by DownloadImageTask when the source photo is wider than the screen; setup then
     * scales tag coordinates by resizeFactor instead of centring them.
     */
    private float resizeFactor;
    private boolean imageResized = false;
    private String imageRef;
    /**
     * -1 means no marker has been tapped yet; any other value is an index into the tag arrays, set
     * by a marker's click listener.
     */
    public int currentTagSelection = -1;
    private JSONArray tagsArray;
    private FrameLayout viewGroup;
    private PopupWindow subscribePopupWindow;
    private Typeface typeface_medium;
    private Typeface typeface_regular;
    private String[] productType, brandName, productName, productColor, tagX, tagY;
    /**
     * searchImageWidth is the edge length of each square search thumbnail, set in
     * loadSearchResults before each thumbnail download starts.
     */
    private int searchImageWidth, searchResultsLimit;
    private LinearLayout searchGroup;
    private JSONArray searchResultsArray;
    private int searchGalleryWidth, theWidth;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_post);
        // Both fonts are loaded once here and reused by the marker click handler, the subscribe
        // popup and its buttons.
        typeface_medium = Typeface.createFromAsset(getAssets(),"fonts/montserrat_medium.ttf");
        typeface_regular = Typeface.createFromAsset(getAssets(),"fonts/montserrat_regular.ttf");
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        full_tag_name = (TextView)findViewById(R.id.tag_full_name);

        Intent intent = getIntent();
        imageRef = intent.getStringExtra("imageRef");
        user_uploaded_beauty_image = (ImageView)findViewById(R.id.uploaded_user_beauty_image);
        // Loading starts with the photo, and the tags are requested only after it decodes, because
        // marker placement needs imageWidth and the resize state.
        new DownloadImageTask(user_uploaded_beauty_image).execute(ROOT_URL + imageRef);
    }

    /**
     * Precondition: PerformGetTagsRequest has set tagsArray and tagsLimit, and DownloadImageTask
     * has already recorded imageWidth, imageResized and resizeFactor. All arrays are sized to
     * tagsLimit, so an empty tag list adds no markers.
     */
    private void setup(){
        viewGroup = (FrameLayout) findViewById(R.id.the_post);
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        productType = new String[tagsLimit];
        brandName = new String[tagsLimit];
        productName = new String[tagsLimit];
        productColor = new String[tagsLimit];
        location = new TextView[tagsLimit];
        tagX = new String[tagsLimit];
        tagY = new String[tagsLimit];

        try {
            // index is a field that starts at 0 and is never reset, so this loop fills the product
            // arrays only on the first call of setup. A tag object lacking any of the three keys
            // throws JSONException, which skips every later tag and all marker creation.
            while (index < tagsLimit) {
                JSONObject jsonObject = tagsArray.getJSONObject(index);
                brandName[index] = jsonObject.getString("brandName");
                productName[index] = jsonObject.getString("productName");
                productColor[index] = jsonObject.getString("productColor");
                index++;
            }

            for(int i = 0; i<tagsLimit; i++){
                JSONObject jsonObject = tagsArray.getJSONObject(i);
                tagX[i] = jsonObject.getString("tagX");
                tagY[i] = jsonObject.getString("tagY");

                location[i] = new TextView(this);
                location[i].setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                location[i].setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tag_location, 0, 0);

                final float image_X = Float.parseFloat(tagX[i]);
                final float image_Y = Float.parseFloat(tagY[i]);

                // Worked example without resizing: a 1080 px screen and an 800 px image give
                // marginX 540 and centerSpacing 140, so a tagX of 100 puts the marker at x 240,
                // matching the centred photo.
                int marginX = getResources().getDisplayMetrics().widthPixels /2;
                int centerSpacing = marginX - (imageWidth / 2);
                // Worked example with resizing: a 4000 px source on a 1080 px screen gives
                // resizeFactor 0.27, so tag (1000, 500) lands at (270, 135). No centring offset is
                // added here.
                if(imageResized){
                    float reImageX = image_X * resizeFactor;
                    float reImageY = image_Y * resizeFactor;
                    location[i].setX(reImageX);
                    location[i].setY(reImageY);
                    // The index stored as the view's tag lets the one listener shape below find
                    // which tag was tapped.
                    location[i].setTag(i);
                } else {
                    location[i].setX(centerSpacing + image_X);
                    location[i].setY(image_Y);
                    location[i].setTag(i);
                }

                location[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int selectedTag = (Integer)v.getTag();
                        currentTagSelection = selectedTag;
                        // Brand, product and colour are joined with spaces; subscribeToTag and
                        // searchForTag build the same string.
                        String taggedProduct = brandName[selectedTag] + " " + productName[selectedTag] + " " + productColor[selectedTag];
                        full_tag_name.setTypeface(typeface_regular);
                        full_tag_name.setText(taggedProduct);
                    }
                });

                // Markers are added to the photo's FrameLayout in tag order, so a later marker
                // draws over an earlier one at the same spot.
                viewGroup.addView(location[i]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from PerformProductSearchRequest after searchResultsArray and searchResultsLimit are
     * set. removeAllViews makes each new search replace the previous results rather than append to
     * them.
     */
    private void loadSearchResults(){
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        searchGroup = (LinearLayout) findViewById(R.id.search_scrolling_feed);
        searchGroup.removeAllViews();
        ImageView[] imagesArray = new ImageView[searchResultsLimit];
        final String[] imageRefs = new String[searchResultsLimit];


        try {
            for(int i = 0; i < searchResultsLimit; i++){
                // Each result gets its own inflated search_feed row and its own thumbnail
                // download. The rows appear immediately, and the bitmaps fill in as each task
                // finishes.
                View view = layoutInflater.inflate(R.layout.search_feed, null);
                JSONObject jsonObject = searchResultsArray.getJSONObject(i);
                imageRefs[i] = jsonObject.getString("imageRef");

                imagesArray[i] = (ImageView)view.findViewById(R.id.search_result);

                searchGalleryWidth = getResources().getDisplayMetrics().widthPixels;
                // For example, a 1080 px wide screen gives 216 px thumbnails. This value is
                // written before execute, so the background decode sees it.
                searchImageWidth = searchGalleryWidth /5;

                new DownloadSearchImageTask(imagesArray[i]).execute(ROOT_URL + imageRefs[i]);

                // openSearchPost reads this imageRef back from the tapped view's tag.
                imagesArray[i].setTag(imageRefs[i]);

                searchGroup.addView(view);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Without a selected tag, only a hint toast is shown. Otherwise the toast_one layout, with its
     * logo made visible, becomes the popup body, and the yes/no buttons of tag_subscribe_popup are
     * appended below it.
     */
    public void subscribeToTag(View v){
        if(currentTagSelection == -1){
            View toastView = getLayoutInflater().inflate(R.layout.toast_one, null);
            TextView text = (TextView)toastView.findViewById(R.id.toast_text);
            String content = "Please tap a tag (white dot)\non the photo before subscribing";
            text.setText(content);
            Toast toast = new Toast(getApplicationContext());
            toast.setView(toastView);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.toast_one, null);

            ImageView logo = (ImageView)layout.findViewById(R.id.circle_logo);
            logo.setVisibility(View.VISIBLE);

            TextView text = (TextView)layout.findViewById(R.id.toast_text);
            String taggedProduct = brandName[currentTagSelection] + " " + productName[currentTagSelection] + " " + productColor[currentTagSelection];
            String content = "Do you want to subscribe to all makeup looks with\n" + taggedProduct + "?";
            text.setText(content);
            text.setTypeface(typeface_regular);

            View subscribeLayout = inflater.inflate(R.layout.tag_subscribe_popup, null);

            Button yes = (Button)subscribeLayout.findViewById(R.id.yes_tag_subscribe);
            Button no = (Button)subscribeLayout.findViewById(R.id.no_tag_subscribe);
            yes.setTypeface(typeface_medium);
            no.setTypeface(typeface_medium);
            layout.addView(subscribeLayout);

            // A fixed 800 px wide, non-focusable popup. The field keeps a reference so that
            // yesTagSubscribe and the no-button listener can dismiss it.
            subscribePopupWindow = new PopupWindow(layout, 800, ViewGroup.LayoutParams.WRAP_CONTENT, false);

            subscribePopupWindow.showAtLocation(user_uploaded_beauty_image, Gravity.CENTER, 0, 0);
            // The no button dismisses on the first touch event of any kind and consumes it.
            no.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    subscribePopupWindow.dismiss();
                    return true;
                }
            });
        }
    }

    /**
     * View handler for the popup's yes button. It does not check currentTagSelection, so it relies
     * on subscribeToTag having opened the popup only for a valid selection.
     */
    public void yesTagSubscribe(View v){
        subscribePopupWindow.dismiss();
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String loggedInUser = prefs.getString(usernameKey, "");

        HashMap<String, String> subParams = new HashMap<String, String>();
        subParams.put("username", loggedInUser);
        subParams.put("brandName", brandName[currentTagSelection]);
        subParams.put("productName", productName[currentTagSelection]);
        subParams.put("productColor", productColor[currentTagSelection]);

        // The result arrives in PerformSubscribeRequest.onPostExecute, which shows feedback only
        // for a "100" reply.
        PerformSubscribeRequest request = new PerformSubscribeRequest("http://www.photo-tags.example/vAlpha/subscribeToTag.php", subParams, CODE_POST_REQUEST);
        request.execute();
    }

    /**
     * The toast appears at once, while the results come later through PerformProductSearchRequest,
     * which rebuilds the thumbnail feed.
     */
    public void searchForTag(View v){
        if(currentTagSelection == -1){
            View toastView = getLayoutInflater().inflate(R.layout.toast_one, null);
            TextView text = (TextView)toastView.findViewById(R.id.toast_text);
            String content = "Please tap a tag (white dot)\non the photo before searching";
            text.setText(content);
            Toast toast = new Toast(getApplicationContext());
            toast.setView(toastView);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            View toastView = getLayoutInflater().inflate(R.layout.toast_one, null);
            TextView text = (TextView)toastView.findViewById(R.id.toast_text);
            String taggedProduct = brandName[currentTagSelection] + " " + productName[currentTagSelection] + " " + productColor[currentTagSelection];
            String content = "Searching for all makeup looks with\n" + taggedProduct;
            text.setText(content);
            Toast toast = new Toast(getApplicationContext());
            toast.setView(toastView);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String loggedInUser = prefs.getString(usernameKey, "");

            HashMap<String, String> productSearchParams = new HashMap<String, String>();
            productSearchParams.put("brandName", brandName[currentTagSelection]);
            productSearchParams.put("productName", productName[currentTagSelection]);
            productSearchParams.put("productColor", productColor[currentTagSelection]);
            // Unlike the subscribe request, the username goes under the key loggedInUser.
            productSearchParams.put("loggedInUser", loggedInUser);

            PerformProductSearchRequest request = new PerformProductSearchRequest("http://www.photo-tags.example/vAlpha/getProductColorSearchResults.php", productSearchParams, CODE_POST_REQUEST);
            request.execute();
        }
    }

    public void shopTag(View v){
        if(currentTagSelection == -1){
            View toastView = getLayoutInflater().inflate(R.layout.toast_one, null);
            TextView text = (TextView)toastView.findViewById(R.id.toast_text);
            String content = "Please tap a tag (white dot)\non the photo before shopping";
            text.setText(content);
            Toast toast = new Toast(getApplicationContext());
            toast.setView(toastView);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            View toastView = getLayoutInflater().inflate(R.layout.toast_one, null);
            TextView text = (TextView)toastView.findViewById(R.id.toast_text);
            String content = "Sending you to " + brandName[currentTagSelection] + " site";
            text.setText(content);
            Toast toast = new Toast(getApplicationContext());
            toast.setView(toastView);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            HashMap<String, String> productShoppingParams = new HashMap<String, String>();
            productShoppingParams.put("brandName", brandName[currentTagSelection]);
            productShoppingParams.put("productName", productName[currentTagSelection]);
            productShoppingParams.put("productColor", productColor[currentTagSelection]);

            // The server replies with a JSON array whose first object carries isError and link;
            // PerformProductShoppingRequest opens that link.
            PerformProductShoppingRequest request = new PerformProductShoppingRequest("http://www.photo-tags.example/vAlpha/getShoppingLinks.php", productShoppingParams, CODE_POST_REQUEST);
            request.execute();
        }
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW for it, usually a browser.
     */
    private void openShopping(String url){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * The tapped view's tag holds the imageRef set in loadSearchResults. Starting a fresh instance
     * for that image and finishing this one keeps the back stack from growing with each result
     * opened.
     */
    public void openSearchPost(View v){
        String imageRef = (String)v.getTag();
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), FullscreenPostActivity.class);
        intent.putExtra("imageRef", imageRef);
        startActivity(intent);
        finish();
    }


    public void changeUserSettings(View v){
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), EditProfileActivity.class);
        startActivity(intent);
    }

    public void goHome(View v){
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), HomeActivity.class);
        startActivity(intent);
    }


    private class PerformSubscribeRequest extends AsyncTask<Void, Void, String> {

        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformSubscribeRequest(String url, HashMap<String, String> params, int requestCode) {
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

            // Exactly one request runs, chosen by requestCode; a code matching neither constant
            // yields a null response.
            if (requestCode == CODE_POST_REQUEST)
                return requestHandler.sendPostRequest(url, params);

            if (requestCode == CODE_GET_REQUEST)
                return requestHandler.sendGetRequest(url);

            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Only the reply "100" produces the "Subscribed" toast, and any other reply gives no
            // feedback. A null response makes equals throw here.
            if(response.equals("100")){
                View toastView = getLayoutInflater().inflate(R.layout.toast_one, null);
                TextView text = (TextView)toastView.findViewById(R.id.toast_text);
                String content = "Subscribed";
                text.setText(content);
                Toast toast = new Toast(getApplicationContext());
                toast.setView(toastView);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }


    private class PerformProductSearchRequest extends AsyncTask<Void, Void, String> {

        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformProductSearchRequest(String url, HashMap<String, String> params, int requestCode) {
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
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            try {
                // A reply that is not a JSON array throws JSONException, which is only logged,
                // leaving the previous results on screen.
                searchResultsArray = new JSONArray(response);
                searchResultsLimit = searchResultsArray.length();
                loadSearchResults();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    private class PerformProductShoppingRequest extends AsyncTask<Void, Void, String> {

        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformProductShoppingRequest(String url, HashMap<String, String> params, int requestCode) {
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
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            JSONArray result;
            try {
                result = new JSONArray(response);
                // Only the first element is used. An empty array throws JSONException, which is
                // caught, so nothing opens.
                JSONObject jsonObject = result.getJSONObject(0);

                // Any isError value other than "true", compared ignoring case, counts as success
                // and opens the link.
                if(!jsonObject.getString("isError").equalsIgnoreCase("true")){
                    String url = jsonObject.getString("link");
                    openShopping(url);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    private class DownloadSearchImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadSearchImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Reads the stream twice: once to learn the bounds, and again to decode, since the first
         * pass consumes the stream.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];

            Bitmap bitmap = null;
            try {
                InputStream inputStream = new URL(urldisplay).openStream();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);

                // sample size from the target width as a percentage of the source width
                float ratio = (float)searchImageWidth / options.outWidth;
                int percent = Math.round(100 * ratio);
                // Example: a 216 px target and a 2000 px source give ratio 0.108, percent 11,
                // 100/11 = 9, and inSampleSize 8, which decodes to about 250 px wide. A source
                // narrower than the target gives percent above 100, so inSampleSize becomes -1,
                // which BitmapFactory treats as no subsampling.
                options.inSampleSize = 100 / percent - 1;

                options.inJustDecodeBounds = false;
                inputStream.close();
                inputStream = new URL(urldisplay).openStream();
                Bitmap sampled = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();

                // Stretches the bitmap to a square of searchImageWidth on each side, ignoring
                // aspect ratio. If the decode returned null, this call throws, and the catch
                // leaves bitmap null.
                bitmap = Bitmap.createScaledBitmap(sampled, searchImageWidth, searchImageWidth, false);
            } catch (Exception e) {
                Log.e("Error", "" + e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                width = result.getWidth();
                height = result.getHeight();
            }
            // A null result clears the thumbnail instead of showing a stale image.
            bmImage.setImageBitmap(result);
        }
    }


    private class PerformGetTagsRequest extends AsyncTask<Void, Void, String> {

        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformGetTagsRequest(String url, HashMap<String, String> params, int requestCode) {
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
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                // tagsArray and tagsLimit must be set before setup, because setup sizes every
                // array from tagsLimit.
                tagsArray = new JSONArray(response);
                tagsLimit = tagsArray.length();
                setup();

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
         * Runs off the UI thread. It writes imageResized, resizeFactor and imageWidth, which setup
         * reads later on the UI thread, after this task's onPostExecute has started the tag
         * request.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];

            Bitmap bitmap = null;
            try {
                InputStream inputStream = new URL(urldisplay).openStream();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);

                if (options.outWidth > screenWidth) {
                    imageResized = true;
                    float ratio = (float)screenWidth / options.outWidth;
                    int percent = Math.round(100 * ratio);
                    // Example: a 4000 px source on a 1080 px screen gives ratio 0.27, percent 27,
                    // 100/27 = 3, and inSampleSize 2, so the decoded width is about 2000.
                    // imageWidth then records that width, while resizeFactor keeps the 0.27 ratio
                    // to the original. A ratio under 0.005 rounds percent to 0, and the division
                    // throws ArithmeticException, which the catch turns into a null bitmap.
                    options.inSampleSize = 100 / percent - 1;

                    options.inJustDecodeBounds = false;
                    inputStream.close();
                    inputStream = new URL(urldisplay).openStream();
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                    imageWidth = bitmap.getWidth();
                    resizeFactor = ratio;

                } else {
                    // Images no wider than the screen are decoded at full size. setup then centres
                    // the markers using imageWidth.
                    inputStream.close();
                    inputStream = new URL(urldisplay).openStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    imageWidth = bitmap.getWidth();
                }
            } catch (Exception e) {
                Log.e("Error", "" + e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                width = result.getWidth();
                height = result.getHeight();
            }
            // The tag request starts here, even when the bitmap is null, so markers are still
            // built after a failed download.
            bmImage.setImageBitmap(result);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("imageRef", imageRef);


            //performing server request and getting information about the tags associated with this image
            PerformGetTagsRequest request = new PerformGetTagsRequest("http://www.photo-tags.example/vAlpha/getTagsForImage.php", params, CODE_POST_REQUEST);
            request.execute();
        }
    }
}
