/*
 * Shows one image post and its comments, for the image ref passed in the intent. From this screen
 * the user can favorite the post, comment on it, look up its tagged products, subscribe to a
 * product, open its shop page, or move to other screens. onCreate posts the logged-in username and
 * the image ref to the comments endpoint. When element 0 of the reply has an isError other than
 * "true", loadComments renders the reply into the feed layout as a post header, one row per
 * element and an add-comment box. The search and subscribe buttons fetch tag or product lists the
 * same way, and each result fills a dialog whose rows carry tags that the click handlers read
 * back.
 */
package com.fennorix.app;

import android.app.AlertDialog;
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request task and render method below is an inner class or method of this activity, so they
 * all read and write the same fields. A new tags or subscribe request overwrites that kind's array
 * and limit before its render method rebuilds the dialog.
 */
public class ViewCommentsActivity extends AppCompatActivity {

    /**
     * Name of the private preferences file read in onCreate and subscribeToProduct. usernameKey
     * below is the key under which the logged-in username is stored there; an empty string is used
     * when it is absent.
     */
    public static final String PREFERENCES = "FENNORIX_USER_PREFERENCES" ;
    public static final String usernameKey = "usernameKey";

    /**
     * Base URLs that image references from the server are appended to. ROOT_URL is for post
     * images, PROFILE_PIC_ROOT_URL for poster and commenter avatars, and SHOP_ROOT_URL for the
     * shoppable HTML page derived from a post image name.
     */
    private static final String ROOT_URL = "https://www.fashion-app.example/vAlpha/usr_images/";
    private static final String PROFILE_PIC_ROOT_URL = "https://www.fashion-app.example/vAlpha/usr_images/profile_pics/";
    private static final String SHOP_ROOT_URL = "https://www.fashion-app.example/vAlpha/shoppable_html/";

    /**
     * Logged-in username from preferences. loadComments compares the poster's name to it to decide
     * when to show "You". It is also sent as the username or loggedInUser parameter in the
     * comments, favorite and comment requests.
     */
    private String user;
    /**
     * Text for the short toast shown after a successful add-favorite or subscribe reply.
     */
    private String messageToUser;
    /**
     * Number of elements in commentsArray, set by PerformGetAllCommentsRequest before loadComments
     * runs. It sizes the commenter view arrays and bounds the comment loop; commentsIndex is that
     * loop's cursor and ends equal to commentsLimit.
     */
    private int commentsLimit;
    private int commentsIndex;
    /**
     * Holds the server's "true" or "false" strings, indexed like the post view arrays below, each
     * of which has a single slot.
     */
    private String[] alreadyFavorite;
    /**
     * Screen width in pixels, read by DownloadImageTask on its worker thread to choose a sample
     * size for wide post images.
     */
    private int screenWidth;

    private Typeface typeface_regular;
    private Typeface typeface_medium;

    private LinearLayout viewGroup;

    private ImageView[] posterProfilePic;
    private TextView page_title;

    private TextView[] posterUsername;
    private TextView[] postType;
    private ImageView[] userPost;
    private TextView[] savePost;
    private TextView[] notify;
    private TextView[] search;
    private TextView[] likes;
    private TextView[] comments;

    private String theImage;

    private ImageView[] commenterProfilePic;
    private TextView[] commenterUsername;
    private TextView[] comment;
    private EditText add_comment;

    /**
     * Parsed server replies. loadComments reads element 0 of commentsArray both for the post's
     * fields and as the first comment, and tagsForImageArray holds one product tag per element.
     */
    private JSONArray commentsArray;
    private JSONArray tagsForImageArray;

    private String[] brandName;
    private String[] productName;
    private String[] productColor;

    /**
     * tagLimit is the length of tagsForImageArray and tagIndex is the popup loop's cursor.
     * brandName, productName and productColor above keep each tag's values at the same index.
     */
    private int tagLimit;
    private int tagIndex;

    /**
     * Subscription options reply. subscribeLimit is its length and sizes fullProductName and
     * subscribeProductID, whose entries at the same index name a product and carry the ID that
     * subscribeToProduct sends.
     */
    private JSONArray subscribeArray;
    private int subscribeLimit;
    private int subscribeIndex;
    private String[] fullProductName;
    private String[] subscribeProductID;

    /**
     * Request codes passed to each task. CODE_POST_REQUEST makes doInBackground call
     * sendPostRequest with the params, CODE_GET_REQUEST calls sendGetRequest with only the URL,
     * and any other code gives a null result.
     */
    private static final int CODE_POST_REQUEST = 1024;
    private static final int CODE_GET_REQUEST = 1025;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_landing_page);

        SharedPreferences sharedpreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // When no username is stored this yields an empty string, which is then sent as-is in the
        // requests.
        user = sharedpreferences.getString(usernameKey, "");

        typeface_medium = Typeface.createFromAsset(getAssets(), "fonts/montserrat_medium.ttf");
        typeface_regular = Typeface.createFromAsset(getAssets(), "fonts/montserrat_regular.ttf");

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Captured here, before any download task starts, so that DownloadImageTask can read it.
        screenWidth = displayMetrics.widthPixels;

        Intent intent = getIntent();

        // Image reference of the post to show. It is kept for the favorite, comment, search and
        // subscribe requests, which all target this one image.
        theImage = intent.getStringExtra("imageRef");

        HashMap<String, String> params = new HashMap<>();
        params.put("loggedInUser", user);
        params.put("imageRef", theImage);

        // The reply is handled in PerformGetAllCommentsRequest.onPostExecute, which fills
        // commentsArray and commentsLimit and then builds the views. Nothing is drawn in the feed
        // until then.
        PerformGetAllCommentsRequest performNetworkRequest = new PerformGetAllCommentsRequest("https://www.fashion-app.example/vAlpha/getAllComments.php", params, CODE_POST_REQUEST);
        performNetworkRequest.execute();
    }

    /**
     * Builds the feed from commentsArray in three parts: a post header from element 0, one comment
     * row per element, then the add-comment box. It needs commentsArray and commentsLimit to be
     * set and the feed layout to be in place. A JSONException at any step is logged and stops the
     * build. Views added before it stay; later ones, including the add-comment box, are not added.
     */
    private void loadComments(){

        commentsIndex = 0;
        viewGroup = (LinearLayout) findViewById(R.id.feed);

        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The post arrays have one slot because this screen shows a single post. Index 0 is stored
        // as the tag of the avatar and save views, and favorite and viewProfile use it to find
        // these entries.
        alreadyFavorite = new String[1];
        posterProfilePic = new ImageView[1];
        posterUsername = new TextView[1];
        postType = new TextView[1];
        userPost = new ImageView[1];
        savePost = new TextView[1];
        notify = new TextView[1];
        search = new TextView[1];
        likes = new TextView[1];
        comments = new TextView[1];

        // Sized to the whole array, so there is one commenter slot per element, element 0
        // included.
        commenterProfilePic = new ImageView[commentsLimit];
        commenterUsername = new TextView[commentsLimit];
        comment = new TextView[commentsLimit];

        try {

            View postView = vi.inflate(R.layout.posts_feed, null);

            JSONObject obj = commentsArray.getJSONObject(commentsIndex);

            String usernameFromDb = obj.getString("username");
            String image_ref = obj.getString("imageRef");
            String profile_pic_ref = obj.getString("profilePicRef");
            String number_of_likes = obj.getString("favoritesCount");
            // Kept so that favorite can flip the state locally; any value other than "true" is
            // treated as not favorited.
            alreadyFavorite[commentsIndex] = obj.getString("alreadyFavorite");
            String number_of_comments = obj.getString("numberOfComments");

            posterProfilePic[commentsIndex] = (ImageView) postView.findViewById(R.id.profile_icon_on_post);
            new DownloadProfilePicTask((posterProfilePic[commentsIndex])).execute(PROFILE_PIC_ROOT_URL + profile_pic_ref);
            // The tag is the post index 0, which viewProfile reads back.
            posterProfilePic[commentsIndex].setTag(commentsIndex);

            // The user's own post shows the name as "You". viewProfile relies on this exact text
            // to send the stored username instead.
            if (usernameFromDb.equals(user)) {
                posterUsername[commentsIndex] = (TextView) postView.findViewById(R.id.username_text_on_post);
                posterUsername[commentsIndex].setTypeface(typeface_regular);
                posterUsername[commentsIndex].setText("You");
            } else {
                posterUsername[commentsIndex] = (TextView) postView.findViewById(R.id.username_text_on_post);
                posterUsername[commentsIndex].setTypeface(typeface_regular);
                posterUsername[commentsIndex].setText(usernameFromDb);
            }

            postType[commentsIndex] = (TextView) postView.findViewById(R.id.post_type);
            postType[commentsIndex].setTypeface(typeface_regular);
            postType[commentsIndex].setText("added a photo");

            userPost[commentsIndex] = (ImageView) postView.findViewById(R.id.user_post);
            new DownloadImageTask((userPost[commentsIndex])).execute(ROOT_URL + image_ref);
            // Derives the shop page from the image name, and the resulting URL is stored as the
            // image's tag for openPost. "abc.jpg" splits to "abc" and becomes SHOP_ROOT_URL +
            // "abc.html". A name without ".jpg", such as "abc.png", becomes "abc.png.html".
            String shoppable_html_ref = image_ref.split("\\.jpg")[0] + ".html";
            userPost[commentsIndex].setTag(SHOP_ROOT_URL + shoppable_html_ref);

            savePost[commentsIndex] = (TextView) postView.findViewById(R.id.save_post);
            // The tag is the index that favorite uses to find alreadyFavorite and savePost.
            savePost[commentsIndex].setTag(commentsIndex);

            // Only the filled heart is set here; otherwise the drawable from the layout is left as
            // it is.
            if (alreadyFavorite[commentsIndex].equals("true")){
                savePost[commentsIndex].setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.heart,0);
            }

            likes[commentsIndex] = (TextView) postView.findViewById(R.id.likes);
            likes[commentsIndex].setTypeface(typeface_medium);
            // The likes view carries the image ref from the reply, which viewFavorites passes on.
            likes[commentsIndex].setTag(image_ref);

            // A non-numeric count throws NumberFormatException, which the JSONException handler
            // below does not catch.
            int likes_int = Integer.parseInt(number_of_likes);


            // Counts are shortened by integer division. 1,234,567 shows "1M likes", 45,678 shows
            // "45K likes", 999 shows "999 likes" and 1 shows "1 like". For zero or a negative
            // count no branch matches, and the layout's text stays.
            if (likes_int>=1000000) {
                int likes_int_millions = Integer.parseInt(number_of_likes)/1000000;
                number_of_likes = Integer.toString(likes_int_millions);
                likes[commentsIndex].setText(number_of_likes + "M likes");
            } else if (likes_int>=1000){
                int likes_int_thousands = Integer.parseInt(number_of_likes)/1000;
                number_of_likes = Integer.toString(likes_int_thousands);
                likes[commentsIndex].setText(number_of_likes + "K likes");
            }
            else if (likes_int>0 && likes_int!=1){
                likes[commentsIndex].setText(number_of_likes + " likes");
            }
            else if (likes_int==1){
                likes[commentsIndex].setText(number_of_likes + " like");
            }

            comments[commentsIndex] = (TextView) postView.findViewById(R.id.comments);
            comments[commentsIndex].setTypeface(typeface_medium);

            // Tagged with this screen's image ref; viewComments opens another instance of this
            // activity for it.
            comments[commentsIndex].setTag(theImage);

            int comments_int = Integer.parseInt(number_of_comments);


            // Same shortening as the likes: 2,500 shows "2K comments", and zero leaves the text
            // unset.
            if (comments_int>=1000000) {
                int comments_int_millions = Integer.parseInt(number_of_comments)/1000000;
                number_of_comments = Integer.toString(comments_int_millions);
                comments[commentsIndex].setText(number_of_comments + "M comments");
            } else if (comments_int>=1000){
                int comments_int_thousands = Integer.parseInt(number_of_comments)/1000;
                number_of_comments = Integer.toString(comments_int_thousands);
                comments[commentsIndex].setText(number_of_comments + "K comments");
            }
            else if (comments_int>0 && comments_int!=1){
                comments[commentsIndex].setText(number_of_comments + " comments");
            }
            else if (comments_int==1){
                comments[commentsIndex].setText(number_of_comments + " comment");
            }

            // The header is added before the loop so that it sits above the comment rows.
            viewGroup.addView(postView);

            // The cursor restarts at 0, which the header used, so element 0 is also rendered as a
            // comment. Every element therefore needs the commenter fields too, or the loop throws
            // and stops.
            for (;commentsIndex < commentsLimit ; commentsIndex++) {


                JSONObject commentObject = commentsArray.getJSONObject(commentsIndex);

                String commenter_name = commentObject.getString("commenterUsername");
                String comments_profile_pic_ref = commentObject.getString("commenterProfilePicRef");
                // The value is read and dropped, but the call still throws if the key is absent,
                // which ends the build.
                commentObject.getString("commentID");
                String posted_comment = commentObject.getString("comment");

                View commentView = vi.inflate(R.layout.posted_comment, null);

                commenterProfilePic[commentsIndex] = (ImageView) commentView.findViewById(R.id.commenter_profile_icon_on_post);
                new DownloadProfilePicTask((commenterProfilePic[commentsIndex])).execute(PROFILE_PIC_ROOT_URL + comments_profile_pic_ref);
                // The commenter's name is the tag that viewProfileFromComment reads.
                commenterProfilePic[commentsIndex].setTag(commenter_name);

                commenterUsername[commentsIndex] = (TextView) commentView.findViewById(R.id.commenter_username_text_on_post);
                commenterUsername[commentsIndex].setTypeface(typeface_medium);
                commenterUsername[commentsIndex].setText(commenter_name);

                comment[commentsIndex] = (TextView) commentView.findViewById(R.id.posted_comment);
                comment[commentsIndex].setTypeface(typeface_regular);
                comment[commentsIndex].setText(posted_comment);

                viewGroup.addView(commentView);
            }

            // Added after every comment row, so the input sits at the end of the list.
            View addCommentView = vi.inflate(R.layout.add_comment, null);

            add_comment = (EditText) addCommentView.findViewById(R.id.add_comment_on_feed_post);
            add_comment.setTypeface(typeface_regular);

            Button add_comment_button = (Button) addCommentView.findViewById(R.id.add_comment_on_feed_post_button);
            add_comment_button.setTypeface(typeface_medium);
            // After the loop commentsIndex equals commentsLimit, so this tag is the number of
            // elements.
            add_comment_button.setTag(commentsIndex);

            viewGroup.addView(addCommentView);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the favorite for the post whose index is the clicked view's tag. The icon and stored
     * flag change at once, before the request is sent, and the reply does not change them back.
     * The request carries the logged-in user and this screen's image ref. An add is confirmed by a
     * toast when the server answers "100".
     */
    public void favorite(View v){
        int this_post = (int) v.getTag();
        String image = theImage;

        if (alreadyFavorite[this_post].equals("true")) {
            savePost[this_post].setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.heart_outline_white,0);
            alreadyFavorite[this_post] = "false";

            HashMap<String, String> params = new HashMap<>();
            params.put("username", user);
            params.put("imageRef", image);

            PerformDeleteFavoriteRequest performNetworkRequest = new PerformDeleteFavoriteRequest("https://www.fashion-app.example/vAlpha/deleteFavorite.php", params, CODE_POST_REQUEST);
            performNetworkRequest.execute();

        }
        else {
            savePost[this_post].setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.heart,0);
            alreadyFavorite[this_post] = "true";

            HashMap<String, String> params = new HashMap<>();
            params.put("username", user);
            params.put("imageRef", image);

            PerformAddFavoriteRequest performNetworkRequest = new PerformAddFavoriteRequest("https://www.fashion-app.example/vAlpha/addFavorite.php", params, CODE_POST_REQUEST);
            performNetworkRequest.execute();

        }
    }



    /**
     * Builds and shows the product-tag dialog from tagsForImageArray, with one inflated row per
     * element; it runs after PerformGetTagsForImageRequest sets the array and tagLimit. Each row's
     * three text views carry tags with increasing detail, so the search handlers can start a wider
     * or narrower product search. A JSONException stops adding rows, but the dialog is still shown
     * with the rows built so far.
     */
    private void setupPopupUi(){
        tagIndex = 0;

        brandName = new String[tagLimit];
        productName = new String[tagLimit];
        productColor = new String[tagLimit];

        TextView[] brand_name;
        TextView[] product_name;
        TextView[] product_color;
        brand_name = new TextView[tagLimit];
        product_name = new TextView[tagLimit];
        product_color = new TextView[tagLimit];

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout searchPopup = (LinearLayout) li.inflate(R.layout.popup_window,null);

        TextView searchPopupHeader = (TextView) searchPopup.findViewById(R.id.search_popup_title);
        searchPopupHeader.setTypeface(typeface_medium);

        TextView searchText = (TextView) searchPopup.findViewById(R.id.search_for_text);
        searchText.setTypeface(typeface_regular);

        try {
            for (; tagIndex < tagLimit; tagIndex++) {

                View tagView = li.inflate(R.layout.search_popup, null);

                JSONObject tagObject = tagsForImageArray.getJSONObject(tagIndex);

                brandName[tagIndex] = tagObject.getString("brandName");
                productName[tagIndex] = tagObject.getString("productName");
                productColor[tagIndex] = tagObject.getString("productColor");

                brand_name[tagIndex] = (TextView) tagView.findViewById(R.id.search_brand_name);
                product_name[tagIndex] = (TextView) tagView.findViewById(R.id.search_product_name);
                product_color[tagIndex] = (TextView) tagView.findViewById(R.id.search_product_color);

                brand_name[tagIndex].setText(brandName[tagIndex]);
                product_name[tagIndex].setText(productName[tagIndex]);
                product_color[tagIndex].setText(productColor[tagIndex]);


                brand_name[tagIndex].setTypeface(typeface_regular);
                product_name[tagIndex].setTypeface(typeface_regular);
                product_color[tagIndex].setTypeface(typeface_regular);

                // The keys are resource ids, as View.setTag(int, Object) requires. The brand view
                // carries only the brand, which searchBrandName reads.
                brand_name[tagIndex].setTag(R.id.search_brand_name, brandName[tagIndex]);

                // The product view carries the brand and the product for searchProductName.
                product_name[tagIndex].setTag(R.id.search_brand_name, brandName[tagIndex]);
                product_name[tagIndex].setTag(R.id.search_product_name, productName[tagIndex]);

                // The color view carries all three values for searchProductColor.
                product_color[tagIndex].setTag(R.id.search_brand_name, brandName[tagIndex]);
                product_color[tagIndex].setTag(R.id.search_product_name, productName[tagIndex]);
                product_color[tagIndex].setTag(R.id.search_product_color, productColor[tagIndex]);

                searchPopup.addView(tagView);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        AlertDialog searchPopUpWindow = alert.create();
        searchPopUpWindow.setView(searchPopup);
        searchPopUpWindow.show();
        // Set after show; tapping outside the dialog closes it.
        searchPopUpWindow.setCanceledOnTouchOutside(true);

    }


    /**
     * Builds the subscribe dialog the same way from subscribeArray. It reuses the search popup
     * layout, replaces its title and prompt text, and adds one row per product whose tag is the
     * product ID. A JSONException stops adding rows, but the dialog still shows.
     */
    private void setupSubscribePopupUi(){
        subscribeIndex = 0;

        fullProductName = new String[subscribeLimit];
        subscribeProductID = new String[subscribeLimit];

        TextView[] full_product_name;

        full_product_name = new TextView[subscribeLimit];

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout subscribePopup = (LinearLayout) li.inflate(R.layout.popup_window,null);

        TextView subscribePopupHeader = (TextView) subscribePopup.findViewById(R.id.search_popup_title);
        subscribePopupHeader.setText("S U B S C R I B E");
        subscribePopupHeader.setTypeface(typeface_medium);

        TextView subscribeText = (TextView) subscribePopup.findViewById(R.id.search_for_text);
        subscribeText.setText("Click on the product to subscribe: ");
        subscribeText.setTypeface(typeface_regular);

        try {
            for (; subscribeIndex < subscribeLimit; subscribeIndex++){

                View subscribeView = li.inflate(R.layout.subscribe_popup, null);

                JSONObject subscribeObject = subscribeArray.getJSONObject(subscribeIndex);

                fullProductName[subscribeIndex] = subscribeObject.getString("fullProductName");
                subscribeProductID[subscribeIndex] = subscribeObject.getString("productID");

                full_product_name[subscribeIndex] = (TextView) subscribeView.findViewById(R.id.subscribe_product_name);
                full_product_name[subscribeIndex].setText(fullProductName[subscribeIndex]);
                full_product_name[subscribeIndex].setTypeface(typeface_regular);
                // This product ID tag is what subscribeToProduct sends when the row is clicked.
                full_product_name[subscribeIndex].setTag(subscribeProductID[subscribeIndex]);

                subscribePopup.addView(subscribeView);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        AlertDialog subscribePopUpWindow = alert.create();

        subscribePopUpWindow.setView(subscribePopup);
        subscribePopUpWindow.show();
        subscribePopUpWindow.setCanceledOnTouchOutside(true);

    }


    /**
     * Asks the server for the tags on this screen's image. The reply opens the tag dialog through
     * PerformGetTagsForImageRequest, and nothing is shown if its first element reports an error.
     */
    public void search(View v){
        final String image = theImage;

        HashMap<String, String> params = new HashMap<>();
        params.put("imageRef", image);

        PerformGetTagsForImageRequest performNetworkRequest = new PerformGetTagsForImageRequest("https://www.fashion-app.example/vAlpha/getTagsForImage.php", params, CODE_POST_REQUEST);
        performNetworkRequest.execute();
    }

    /**
     * searchBrandName, searchProductName and searchProductColor read the keyed tags set in
     * setupPopupUi and pass them as extras to the search results screen. A key the view does not
     * carry reads as null, and that extra is then null.
     */
    public void searchBrandName(View view) {
        final String brand_name = (String) view.getTag(R.id.search_brand_name);

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), BeautyProductSearchResultsActivity.class);
        intent.putExtra("brandName", brand_name);
        startActivity(intent);
    }

    public void searchProductName(View view) {
        final String brand_name = (String) view.getTag(R.id.search_brand_name);
        final String product_name = (String) view.getTag(R.id.search_product_name);

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), BeautyProductSearchResultsActivity.class);
        intent.putExtra("brandName", brand_name);
        intent.putExtra("productName", product_name);
        startActivity(intent);

    }

    public void searchProductColor(View view) {
        final String brand_name = (String) view.getTag(R.id.search_brand_name);
        final String product_name = (String) view.getTag(R.id.search_product_name);
        final String product_color = (String) view.getTag(R.id.search_product_color);

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), BeautyProductSearchResultsActivity.class);
        intent.putExtra("brandName", brand_name);
        intent.putExtra("productName", product_name);
        intent.putExtra("productColor", product_color);
        startActivity(intent);
    }

    /**
     * Fetches the subscription options for this image. On a reply without an error,
     * PerformGetSubscriptionOptionsRequest shows the subscribe dialog.
     */
    public void subscribe(View v){
        final String image = theImage;

        HashMap<String, String> params = new HashMap<>();
        params.put("imageRef", image);

        PerformGetSubscriptionOptionsRequest performNetworkRequest = new PerformGetSubscriptionOptionsRequest("https://www.fashion-app.example/vAlpha/getSubscriptionOptions.php", params, CODE_POST_REQUEST);
        performNetworkRequest.execute();
    }

    public void subscribeToProduct(View v){
        SharedPreferences sharedpreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Reads the username from preferences again rather than from the user field; both come
        // from the same key.
        String user_to_subscribe = sharedpreferences.getString(usernameKey, "");
        // The tag is the product ID set in setupSubscribePopupUi.
        String productID = (String) v.getTag();

        HashMap<String, String> params = new HashMap<>();
        params.put("username", user_to_subscribe);
        params.put("productID", productID);

        PerformSubscribeRequest performNetworkRequest = new PerformSubscribeRequest("https://www.fashion-app.example/vAlpha/subscribe.php", params, CODE_POST_REQUEST);
        performNetworkRequest.execute();
    }

    /**
     * Opens the post author's profile; the tag is the post index. When the shown name is "You",
     * the stored username is sent, because that label is not a real username.
     */
    public void viewProfile(View v) {
        int this_post = (int) v.getTag();

            if (posterUsername[this_post].getText().equals("You")) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), UserProfileActivity.class);
                intent.putExtra("username", user);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), UserProfileActivity.class);
                intent.putExtra("username", posterUsername[this_post].getText());
                startActivity(intent);
            }
    }

    /**
     * The tag is the commenter's username, set in loadComments.
     */
    public void viewProfileFromComment(View v) {
        final String commenter_username = (String) v.getTag();

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), UserProfileActivity.class);
        intent.putExtra("username", commenter_username);
        startActivity(intent);
    }

    /**
     * Opens a new instance of this activity for the tagged image ref, so a second copy stacks on
     * top of the current one.
     */
    public void viewComments(View v){
        final String imageRef = (String) v.getTag();

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ViewCommentsActivity.class);
        intent.putExtra("imageRef", imageRef);
        startActivity(intent);
    }

    /**
     * The tag is the image ref from the reply, set on the likes view.
     */
    public void viewFavorites(View v){
        final String imageRef = (String) v.getTag();

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ViewFavoritesActivity.class);
        intent.putExtra("imageRef", imageRef);
        startActivity(intent);
    }

    /**
     * Sends the typed text as a comment on this image by the logged-in user. TextUtils.isEmpty
     * rejects only empty text, so a comment made only of spaces is still sent. On a "100" reply
     * the screen is rebuilt.
     */
    public void addComment(View v){
        int this_post = (int) v.getTag();
        String comment_add = add_comment.getText().toString();

        if (!TextUtils.isEmpty(comment_add)){
            HashMap<String, String> params = new HashMap<>();
            params.put("imageRef", theImage);
            params.put("username", user);
            params.put("comment", comment_add);

            PerformAddCommentRequest performNetworkRequest = new PerformAddCommentRequest("https://www.fashion-app.example/vAlpha/addComment.php", params, CODE_POST_REQUEST);
            performNetworkRequest.execute();
        }
    }


    // the post image opens its shoppable page
    public void openPost(View view){
        openFeature(view);
    }

    /**
     * Shows the page whose URL is the clicked view's tag in a dialog holding a WebView. JavaScript
     * is on and JsInterface is exposed to the page as "Android", so page scripts can call its
     * method.
     */
    public void openFeature(final View v){
        String shopLink = (String) v.getTag();

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        AlertDialog featureView = alert.create();

        View layout = li.inflate(R.layout.feature,null);

        final WebView feature = (WebView) layout.findViewById(R.id.the_feature);
        // true also clears the disk cache, so the page is fetched fresh each time.
        feature.clearCache(true);
        feature.setWebChromeClient(new WebChromeClient());
        JsInterface ji = new JsInterface();
        feature.getSettings().setJavaScriptEnabled(true);
        feature.addJavascriptInterface(ji, "Android");


        feature.loadUrl(shopLink);
        feature.setWebViewClient(new WebViewClient() {
            // links to the page's own site stay in this web view (it has the Android bridge), others open outside it
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Compares the scheme and host of the current page with those of the target. A
                // link from https to http on the same host, or to a subdomain, counts as another
                // site and opens outside the app.
                Uri page = Uri.parse(view.getUrl()), next = Uri.parse(url);
                if (page.getScheme().equals(next.getScheme()) && page.getHost().equals(next.getHost()))
                    feature.loadUrl(url);
                else
                    startActivity(new Intent(Intent.ACTION_VIEW, next));
                // Returning true tells the WebView not to load the URL itself, since both branches
                // have already handled it.
                return true;
            }
        });

        featureView.setView(layout);
        featureView.show();
        featureView.setCanceledOnTouchOutside(true);
    }

    /**
     * Opens the same screen as editProfile, but finish() removes this screen, so Back from
     * settings does not return here.
     */
    public void changeUserSettings(View v) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), EditProfileActivity.class);
        startActivity(intent);
        finish();
    }

    public void goHome(View v){
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), HomeActivity.class);
        startActivity(intent);
    }

    public void editProfile (View v){
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), EditProfileActivity.class);
        startActivity(intent);
    }

    public void uploadContent (View v) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), UploadPhotoActivity.class);
        startActivity(intent);
    }

    public void viewMyFeed(View v){
        startActivity(new Intent(this, MyFeedActivity.class));
    }

    public void salesDiscounts(View v) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), SalesDiscountsActivity.class);
        startActivity(intent);
    }



    /**
     * Fetches the post and its comments. After the reply is parsed, element 0 must have an isError
     * field; unless it is "true", the array length becomes commentsLimit and loadComments draws
     * the screen. A reply that is not a JSON array, is empty, or lacks isError throws
     * JSONException, which is logged and leaves the feed empty.
     */
    private class PerformGetAllCommentsRequest extends AsyncTask<Void, Void, String> {

        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformGetAllCommentsRequest(String url, HashMap<String, String> params, int requestCode) {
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
            // Runs on a worker thread. The request code picks POST with the params or GET with
            // only the URL.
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
                commentsArray = new JSONArray(s);

                JSONObject obj = commentsArray.getJSONObject(0);

                String error = obj.getString("isError");

                // equalsIgnoreCase means "TRUE" also counts as an error; any other value, such as
                // "false", goes ahead.
                if (!error.equalsIgnoreCase("true")) {

                    commentsLimit = commentsArray.length();
                    loadComments();
                }

            }
            catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Posts an add-favorite request. Only the exact reply "100" shows the toast; any other reply
     * is silent.
     */
    private class PerformAddFavoriteRequest extends AsyncTask<Void, Void, String> {

        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformAddFavoriteRequest(String url, HashMap<String, String> params, int requestCode) {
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

            if (s.equals("100") ) {
                messageToUser = "Added to favorite";

                Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();
            }

        }
    }


    /**
     * Posts a delete-favorite request; favorite has already switched the icon before it runs.
     */
    private class PerformDeleteFavoriteRequest extends AsyncTask<Void, Void, String> {

        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformDeleteFavoriteRequest(String url, HashMap<String, String> params, int requestCode) {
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

            if (s.equals("100") ) {

            }

        }
    }



    /**
     * Posts the new comment; on a "100" reply the activity is recreated.
     */
    private class PerformAddCommentRequest extends AsyncTask<Void, Void, String> {

        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformAddCommentRequest(String url, HashMap<String, String> params, int requestCode) {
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

            // recreate keeps the same intent, so onCreate reads the same imageRef and fetches the
            // comments again, now including the new one.
            if (s.equals("100") ) {
                // load the screen again, the new comment with the others, and the box empty
                recreate();

            }

        }
    }


    /**
     * Posts the subscription for one product; a "100" reply shows the "Subscribed" toast.
     */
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (s.equals("100") ) {
                messageToUser = "Subscribed";

                Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();
            }

        }
    }


    /**
     * Fetches the subscription options with the same isError gate as the comments request.
     * subscribeLimit is set before setupSubscribePopupUi reads it.
     */
    private class PerformGetSubscriptionOptionsRequest extends AsyncTask<Void, Void, String> {

        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformGetSubscriptionOptionsRequest(String url, HashMap<String, String> params, int requestCode) {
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
                subscribeArray = new JSONArray(s);

                JSONObject obj = subscribeArray.getJSONObject(0);

                String error = obj.getString("isError");

                if (!error.equalsIgnoreCase("true")) {

                    subscribeLimit = subscribeArray.length();

                    setupSubscribePopupUi();
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }


    /**
     * Fetches the product tags for this image. The array and tagLimit are set before setupPopupUi
     * builds the dialog.
     */
    private class PerformGetTagsForImageRequest extends AsyncTask<Void, Void, String> {

        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformGetTagsForImageRequest(String url, HashMap<String, String> params, int requestCode) {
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
                tagsForImageArray = new JSONArray(s);

                JSONObject obj = tagsForImageArray.getJSONObject(0);

                String error = obj.getString("isError");

                if (!error.equalsIgnoreCase("true")) {

                    tagLimit = tagsForImageArray.length();

                    setupPopupUi();
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Object bound to the page's JavaScript in openFeature under the name "Android".
     */
    public class JsInterface {

        /**
         * The annotation makes this method callable from page scripts. It opens whatever URL
         * string it receives with an ACTION_VIEW intent, so the system picks the app that handles
         * it.
         */
        @JavascriptInterface
        public void openAmazonLink(String item_link){

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(item_link));
            startActivity(intent);
        }
    }

    /**
     * Downloads a post image on a worker thread and puts the bitmap into the given view on the UI
     * thread. On any failure the bitmap stays null, and the view gets null.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                // The stream is opened twice. The first pass reads only the size, and the image is
                // decoded from a fresh stream because the first one has been consumed.
                InputStream in = new URL(urldisplay).openStream();

                // Read only the image size first to choose a sample size for wide images
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);

                // Images no wider than the screen are decoded at full size.
                if (options.outWidth > screenWidth) {
                    float ratio = screenWidth / (float)options.outWidth;
                    int percent = Math.round(ratio * 100);
                    // For a 3000-pixel image on a 1080-pixel screen, ratio is 0.36, percent is 36
                    // and the sample size is 100/36 = 2; at 5000 pixels percent is 22 and the size
                    // is 4. BitmapFactory rounds the sample size down to a power of two, so 3 acts
                    // as 2. If percent rounds to 0, the division throws ArithmeticException, and
                    // the catch turns it into a null bitmap.
                    options.inSampleSize = 100 / percent;
                    options.inJustDecodeBounds = false;
                    in.close();

                    in = new URL(urldisplay).openStream();
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                } else {
                    in.close();
                    in = new URL(urldisplay).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                }
                in.close();
            } catch (Exception e) {
                Log.e("Error", "" + e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Downloads an avatar without checking its size. Try-with-resources closes the stream whether
     * or not decoding succeeds, and a failure gives a null bitmap.
     */
    private class DownloadProfilePicTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadProfilePicTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", "" + e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

}
