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
    private static final String ROOT_URL = "http://www.photo-tags.example/vAlpha/usr_images/";
    private static final int CODE_POST_REQUEST = 1024;
    private static final int CODE_GET_REQUEST = 1025;
    public static final String loggedInUsername = "usernameKey";
    public static final String PREFERENCES = "FENNORIX_USER_PREFERENCES";
    private ImageView user_uploaded_beauty_image;
    private TextView full_tag_name, location[];
    private int width, height, tagsLimit, index = 0, imageWidth, screenWidth;
    private float resizeFactor;
    private boolean imageResized = false;
    private String imageRef;
    public int currentTagSelection = -1;
    private JSONArray tagsArray;
    private FrameLayout viewGroup;
    private PopupWindow subscribePopupWindow;
    private Typeface typeface_medium;
    private Typeface typeface_regular;
    private String[] productType, brandName, productName, productColor, tagX, tagY;
    private int searchImageWidth, searchResultsLimit;
    private LinearLayout searchGroup;
    private JSONArray searchResultsArray;
    private int searchGalleryWidth, theWidth;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_post);
        typeface_medium = Typeface.createFromAsset(getAssets(),"fonts/montserrat_medium.ttf");
        typeface_regular = Typeface.createFromAsset(getAssets(),"fonts/montserrat_regular.ttf");
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        full_tag_name = (TextView)findViewById(R.id.tag_full_name);

        Intent intent = getIntent();
        imageRef = intent.getStringExtra("imageRef");
        user_uploaded_beauty_image = (ImageView)findViewById(R.id.uploaded_user_beauty_image);
        new DownloadImageTask(user_uploaded_beauty_image).execute(ROOT_URL + imageRef);
    }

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
            while (index < tagsLimit) {
                JSONObject jsonObject = tagsArray.getJSONObject(index);
                brandName[index] = jsonObject.getString("brandName");
                productName[index] = jsonObject.getString("productName");
                productColor[index] = jsonObject.getString("productColor");
                index++;
            }

            for(int a = 0; a<tagsLimit; a++){
                JSONObject jsonObject = tagsArray.getJSONObject(a);
                tagX[a] = jsonObject.getString("tagX");
                tagY[a] = jsonObject.getString("tagY");

                location[a] = new TextView(this);
                location[a].setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                location[a].setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tag_location, 0, 0);

                final float image_X = Float.parseFloat(tagX[a]);
                final float image_Y = Float.parseFloat(tagY[a]);

                int marginX = getResources().getDisplayMetrics().widthPixels /2;
                int centerSpacing = marginX - (imageWidth / 2);
                if(imageResized){
                    float reImageX = image_X * resizeFactor;
                    float reImageY = image_Y * resizeFactor;
                    location[a].setX(reImageX);
                    location[a].setY(reImageY);
                    location[a].setTag(a);
                } else {
                    location[a].setX(centerSpacing + image_X);
                    location[a].setY(image_Y);
                    location[a].setTag(a);
                }

                final int count = a;
                location[count].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int holder = (Integer)v.getTag();
                        currentTagSelection = holder;
                        String theName = brandName[holder] + " " + productName[holder] + " " + productColor[holder];
                        full_tag_name.setTypeface(typeface_regular);
                        full_tag_name.setText(theName);
                    }
                });

                viewGroup.addView(location[a]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadSearchResults(){
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        searchGroup = (LinearLayout) findViewById(R.id.search_scrolling_feed);
        searchGroup.removeAllViews();
        ImageView[] imagesArray = new ImageView[searchResultsLimit];
        final String[] imageRefs = new String[searchResultsLimit];


        try {
            for(int b = 0; b < searchResultsLimit; b++){
                View view = layoutInflater.inflate(R.layout.search_feed, null);
                JSONObject jsonObject = searchResultsArray.getJSONObject(b);
                imageRefs[b] = jsonObject.getString("imageRef");

                imagesArray[b] = (ImageView)view.findViewById(R.id.search_result);

                searchGalleryWidth = getResources().getDisplayMetrics().widthPixels;
                searchImageWidth = searchGalleryWidth /5;

                new DownloadSearchImageTask(imagesArray[b]).execute(ROOT_URL + imageRefs[b]);

                final int count = b;
                imagesArray[count].setTag(imageRefs[b]);

                searchGroup.addView(view);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void subscribeToTag(View v){
        if(currentTagSelection == -1){
            View toastView = getLayoutInflater().inflate(R.layout.toast_one, null);
            TextView t = (TextView)toastView.findViewById(R.id.toast_text);
            String content = "Please tap a tag (white dot)\non the photo before subscribing";
            t.setText(content);
            Toast toast = new Toast(getApplicationContext());
            toast.setView(toastView);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout l = (LinearLayout)inflater.inflate(R.layout.toast_one, null);

            ImageView logo = (ImageView)l.findViewById(R.id.circle_logo);
            logo.setVisibility(View.VISIBLE);

            TextView t = (TextView)l.findViewById(R.id.toast_text);
            String theTag = brandName[currentTagSelection] + " " + productName[currentTagSelection] + " " + productColor[currentTagSelection];
            String content = "Do you want to subscribe to all makeup looks with\n" + theTag + "?";
            t.setText(content);
            t.setTypeface(typeface_regular);

            View subscribeLayout = inflater.inflate(R.layout.tag_subscribe_popup, null);

            Button yes = (Button)subscribeLayout.findViewById(R.id.yes_tag_subscribe);
            Button no = (Button)subscribeLayout.findViewById(R.id.no_tag_subscribe);
            yes.setTypeface(typeface_medium);
            no.setTypeface(typeface_medium);
            l.addView(subscribeLayout);

            subscribePopupWindow = new PopupWindow(l, 800, ViewGroup.LayoutParams.WRAP_CONTENT, false);

            subscribePopupWindow.showAtLocation(user_uploaded_beauty_image, Gravity.CENTER, 0, 0);
            no.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    subscribePopupWindow.dismiss();
                    return true;
                }
            });
        }
    }

    public void yesTagSubscribe(View v){
        subscribePopupWindow.dismiss();
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String loggedInUser = prefs.getString(loggedInUsername, "");

        HashMap<String, String> subParams = new HashMap<String, String>();
        subParams.put("username", loggedInUser);
        subParams.put("brandName", brandName[currentTagSelection]);
        subParams.put("productName", productName[currentTagSelection]);
        subParams.put("productColor", productColor[currentTagSelection]);

        PerformSubscribeRequest request = new PerformSubscribeRequest("http://www.photo-tags.example/vAlpha/subscribeToTag.php", subParams, CODE_POST_REQUEST);
        request.execute();
    }

    public void searchForTag(View v){
        if(currentTagSelection == -1){
            View toastView = getLayoutInflater().inflate(R.layout.toast_one, null);
            TextView t = (TextView)toastView.findViewById(R.id.toast_text);
            String content = "Please tap a tag (white dot)\non the photo before searching";
            t.setText(content);
            Toast toast = new Toast(getApplicationContext());
            toast.setView(toastView);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            View toastOne = getLayoutInflater().inflate(R.layout.toast_one, null);
            TextView taggedString = (TextView)toastOne.findViewById(R.id.toast_text);
            String taggedProduct = brandName[currentTagSelection] + " " + productName[currentTagSelection] + " " + productColor[currentTagSelection];
            String content = "Searching for all makeup looks with\n" + taggedProduct;
            taggedString.setText(content);
            Toast toast = new Toast(getApplicationContext());
            toast.setView(toastOne);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String loggedInUser = prefs.getString(loggedInUsername, "");

            HashMap<String, String> productSearchParams = new HashMap<String, String>();
            productSearchParams.put("brandName", brandName[currentTagSelection]);
            productSearchParams.put("productName", productName[currentTagSelection]);
            productSearchParams.put("productColor", productColor[currentTagSelection]);
            productSearchParams.put("loggedInUser", loggedInUser);

            PerformProductSearchRequest request = new PerformProductSearchRequest("http://www.photo-tags.example/vAlpha/getProductColorSearchResults.php", productSearchParams, CODE_POST_REQUEST);
            request.execute();
        }
    }

    public void shopTag(View v){
        if(currentTagSelection == -1){
            View toastView = getLayoutInflater().inflate(R.layout.toast_one, null);
            TextView t = (TextView)toastView.findViewById(R.id.toast_text);
            String content = "Please tap a tag (white dot)\non the photo before shopping";
            t.setText(content);
            Toast toast = new Toast(getApplicationContext());
            toast.setView(toastView);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            View toastOne = getLayoutInflater().inflate(R.layout.toast_one, null);
            TextView taggedString = (TextView)toastOne.findViewById(R.id.toast_text);
            String content = "Sending you to " + brandName[currentTagSelection] + " site";
            taggedString.setText(content);
            Toast toast = new Toast(getApplicationContext());
            toast.setView(toastOne);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            HashMap<String, String> productShoppingParams = new HashMap<String, String>();
            productShoppingParams.put("brandName", brandName[currentTagSelection]);
            productShoppingParams.put("productName", productName[currentTagSelection]);
            productShoppingParams.put("productColor", productColor[currentTagSelection]);

            PerformProductShoppingRequest request = new PerformProductShoppingRequest("http://www.photo-tags.example/vAlpha/getShoppingLinks.php", productShoppingParams, CODE_POST_REQUEST);
            request.execute();
        }
    }

    private void openShopping(String url){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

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

            if (requestCode == CODE_POST_REQUEST)
                return requestHandler.sendPostRequest(url, params);

            if (requestCode == CODE_GET_REQUEST)
                return requestHandler.sendGetRequest(url);

            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if(response.equals("100")){
                View toastView = getLayoutInflater().inflate(R.layout.toast_one, null);
                TextView t = (TextView)toastView.findViewById(R.id.toast_text);
                String content = "Subscribed";
                t.setText(content);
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
                JSONObject jsonObject = result.getJSONObject(0);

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

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];

            Bitmap bitmap = null;
            try {
                InputStream inputStream = new URL(urldisplay).openStream();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);

                // sample size from the target width as a percentage of the source width
                float reSize_x = (float)searchImageWidth / options.outWidth;
                float transsX = 100 * reSize_x;
                int finalX = Math.round(transsX);
                options.inSampleSize = 100 / finalX - 1;

                options.inJustDecodeBounds = false;
                inputStream.close();
                inputStream = new URL(urldisplay).openStream();
                Bitmap x = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();

                bitmap = Bitmap.createScaledBitmap(x, searchImageWidth, searchImageWidth, false);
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
                    float reSize_x = (float)screenWidth / options.outWidth;
                    float transsX = 100 * reSize_x;
                    int finalX = Math.round(transsX);
                    options.inSampleSize = 100 / finalX - 1;

                    options.inJustDecodeBounds = false;
                    inputStream.close();
                    inputStream = new URL(urldisplay).openStream();
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                    imageWidth = bitmap.getWidth();
                    resizeFactor = reSize_x;

                } else {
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
            bmImage.setImageBitmap(result);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("imageRef", imageRef);


            //performing server request and getting information about the tags associated with this image
            PerformGetTagsRequest request = new PerformGetTagsRequest("http://www.photo-tags.example/vAlpha/getTagsForImage.php", params, CODE_POST_REQUEST);
            request.execute();
        }
    }
}
