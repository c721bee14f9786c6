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
 * Shows posts that match the brand, product or color passed in the intent, with ads between them.
 * Network replies arrive in onPostExecute on the main thread and fill the fields below.
 */
public class BeautyProductSearchResultsActivity extends AppCompatActivity {
    public static final String PREFERENCES = "FENNORIX_USER_PREFERENCES" ;
    public static final String usernameKey = "usernameKey";
    private String user, username, profilePicRef, brandName, productName, productColor, favoritesCount, messageToUser;
    private String[] tagBrandName, tagProductName, tagProductColor, subscribeProductID, fullProductName, adImageRef, adLink;
    private String[] alreadyFavorite, imageRef;
    /**
     * lastLoadedAdIndex counts the ads already put into the feed.
     */
    private int index, tagIndex, limit, tagLimit, subscribeIndex, subscribeLimit, adIndex, adLimit, lastLoadedAdIndex;
    private JSONArray searchResultsArray, tagsForImageArray, subscribeArray, adsForFeedArray;
    private Typeface typeface_regular, typeface_medium;
    private LinearLayout viewGroup;
    private ImageView[] posterProfilePic, userPost, adImage;
    private TextView[] posterUsername, postType, notify, search, likes, comments, add_comment, savePost, postProductName, postProductColor, postProductBrand;
    private TextView[] adURL;
    private static final String ROOT_URL = "https://www.app-backend.example/vAlpha/usr_images/";
    private static final String PROFILE_PIC_ROOT_URL = "https://www.app-backend.example/vAlpha/usr_images/profile_pics/";
    private static final String SHOP_ROOT_URL = "https://www.app-backend.example/vAlpha/shoppable_html/";
    private static final String AD_ROOT_URL = "https://www.app-backend.example/vAlpha/ad_images/";

    /**
     * The two request codes only choose POST or GET in the tasks below.
     */
    private static final int COMMENT_CHARACTER_LIMIT = 1000, CODE_POST_REQUEST = 1024, CODE_GET_REQUEST = 1025;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dynamicSetup();
    }

    // refresh the results whenever the activity comes back
    @Override
    public void onRestart(){
        super.onRestart();
        // Rebuilding on return re-sends every request, so favorites and comments changed on other
        // screens show up.
        dynamicSetup();
    }

    private void dynamicSetup() {

        // Setting the layout again drops the previous feed views; loadFeedUI then finds the new
        // R.id.feed.
        setContentView(R.layout.test_landing_page);

        // create font typeface
        typeface_medium = Typeface.createFromAsset(getAssets(), "fonts/montserrat_medium.ttf");
        typeface_regular = Typeface.createFromAsset(getAssets(), "fonts/montserrat_regular.ttf");

        SharedPreferences sharedpreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // With no stored username this is "", and requests then carry an empty loggedInUser or
        // username.
        user = sharedpreferences.getString(usernameKey, "");

        Intent intent = this.getIntent();

        // get brand name, product name, product color
        brandName = intent.getStringExtra("brandName");
        productName = intent.getStringExtra("productName");
        productColor = intent.getStringExtra("productColor");

        // Every launch must carry a non-null brandName extra. The ads request and all three search
        // branches read it.
        if (!brandName.isEmpty()) {
            // Get ads related to current brand from database
            HashMap<String, String> params = new HashMap<>();
            params.put("brandName", brandName);
            // The ads request and the search request run independently. If the search results
            // arrive first, insertAd sees whatever adLimit holds at that moment (0 on a first
            // launch), and the feed is built without ads.
            PerformGetAdsRequest getAdsRequest = new PerformGetAdsRequest("https://www.app-backend.example/vAlpha/getRelatedAds.php", params, CODE_POST_REQUEST);
            getAdsRequest.execute();
        }
        // product search to get same or similar results
        if (!brandName.isEmpty() && productName == null && productColor == null) {
            // search by brand name
            HashMap<String, String> params = new HashMap<>();
            params.put("brandName", brandName);
            params.put("loggedInUser", user);
            PerformProductSearchRequest productSearchRequest = new PerformProductSearchRequest("https://www.app-backend.example/vAlpha/getBrandSearchResults.php", params, CODE_POST_REQUEST);
            productSearchRequest.execute();
        } else if (!brandName.isEmpty() && !productName.isEmpty() && productColor == null) {
            // search by product name
            HashMap<String, String> params = new HashMap<>();
            params.put("brandName", brandName);
            params.put("productName", productName);
            params.put("loggedInUser", user);
            PerformProductSearchRequest productSearchRequest = new PerformProductSearchRequest("https://www.app-backend.example/vAlpha/getProductNameSearchResults.php", params, CODE_POST_REQUEST);
            productSearchRequest.execute();
        } else if (!brandName.isEmpty() && !productName.isEmpty() && !productColor.isEmpty()) {
            // search by product color
            HashMap<String, String> params = new HashMap<>();
            params.put("brandName", brandName);
            params.put("productName", productName);
            params.put("productColor", productColor);
            params.put("loggedInUser", user);
            PerformProductSearchRequest productSearchRequest = new PerformProductSearchRequest("https://www.app-backend.example/vAlpha/getProductColorSearchResults.php", params, CODE_POST_REQUEST);
            productSearchRequest.execute();
        }

    }


    /**
     * Appends the next unused ad, if any, to the feed.
     */
    private void insertAd() {
        // init inflater
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // purpose: to insert an ad
        if(lastLoadedAdIndex < adLimit){
            // inflate ad_posts
            View ad = inflater.inflate(R.layout.ad_post, null);

            // load profile icon
            final ImageView profilePic = (ImageView) ad.findViewById(R.id.ad_profile_icon_on_post);

            // load username
            TextView username_text = (TextView) ad.findViewById(R.id.ad_username_text_on_post);
            username_text.setTypeface(typeface_regular);
            username_text.setText("FeedApp");

            // load post type (e.g. shared a post)
            TextView post_type = (TextView) ad.findViewById(R.id.ad_post_type);
            post_type.setTypeface(typeface_regular);
            post_type.setText("added an ad");

            // set ad
            adImage[lastLoadedAdIndex] = (ImageView) ad.findViewById(R.id.ad_user_post);
            new DownloadImageTask(adImage[lastLoadedAdIndex])
                    .execute(AD_ROOT_URL + adImageRef[lastLoadedAdIndex]);
            // openAd reads this tag as the link to open and report.
            adImage[lastLoadedAdIndex].setTag(adLink[lastLoadedAdIndex]);
            viewGroup.addView(ad);

            lastLoadedAdIndex++;
        }
    }

    /**
     * Copies each ad's image ref and link into arrays indexed by ad order.
     */
    private void loadAds(){
        adIndex = 0;
        // Arrays are sized to adLimit so that insertAd can index them with lastLoadedAdIndex.
        adImageRef = new String[adLimit];
        adLink = new String[adLimit];
        adImage = new ImageView[adLimit];
        adURL = new TextView[adLimit];
        try {
            for( ; adIndex<adLimit; adIndex++){
                JSONObject adObj = adsForFeedArray.getJSONObject(adIndex);
                // set all the data to the arrays
                adImageRef[adIndex] = adObj.getString("imageRef");
                adLink[adIndex] = adObj.getString("link");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void openAd(View view){
        String url = (String) view.getTag();

        // open the ad link outside the app
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // If no app can open the link, startActivity throws before the click is reported.
        startActivity(i);

        // make API call to track click
        HashMap<String, String> params = new HashMap<>();
        // The click is reported by link only, so ads that share a link are counted together.
        params.put("link", url);
        PerformSendAdClickRequest request_send_click = new PerformSendAdClickRequest("https://www.app-backend.example/vAlpha/sendAdClick.php", params, CODE_POST_REQUEST);
        request_send_click.execute();
    }

    /**
     * Builds one post view per search result. The arrays sized here must stay in step with limit.
     */
    public void loadFeedUI(){
        // init starting index
        index = 0;

        //get view group
        viewGroup = (LinearLayout) findViewById(R.id.feed);

        // init inflater
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // init item arrays for widgets
        imageRef = new String[limit];
        alreadyFavorite = new String[limit];

        posterProfilePic = new ImageView[limit];
        posterUsername = new TextView[limit];
        postType = new TextView[limit];
        userPost = new ImageView[limit];
        savePost = new TextView[limit];
        search = new TextView[limit];
        notify = new TextView[limit];
        likes = new TextView[limit];
        comments = new TextView[limit];
        add_comment = new EditText[limit];

        try {
            for( ; index<limit; index++){
                // add ad view if applicable
                if((index % 2 == 0) && (index != 0)){
                    insertAd();
                }
                // inflate posts_feed
                View posts = inflater.inflate(R.layout.posts_feed, null);
                // The loop index ties the parallel arrays together. Views tagged with it let the
                // click handlers find their post.
                JSONObject posterObj = searchResultsArray.getJSONObject(index);
                //initialize post-basic data variables
                username = posterObj.getString("username");
                imageRef[index] = posterObj.getString("imageRef");
                profilePicRef = posterObj.getString("profilePicRef");
                favoritesCount = posterObj.getString("favoritesCount");
                alreadyFavorite[index] = posterObj.getString("alreadyFavorite");

                // load profile icon
                posterProfilePic[index] = (ImageView) posts.findViewById(R.id.profile_icon_on_post);
                new DownloadProfilePicTask(posterProfilePic[index])
                        .execute(PROFILE_PIC_ROOT_URL + profilePicRef);
                // viewProfile reads this index.
                posterProfilePic[index].setTag(index);

                // load username
                if (username.equals(user)) {
                    posterUsername[index] = (TextView) posts.findViewById(R.id.username_text_on_post);
                    posterUsername[index].setTypeface(typeface_regular);
                    posterUsername[index].setText("You");
                } else {
                    posterUsername[index] = (TextView) posts.findViewById(R.id.username_text_on_post); //finds the respective text view and adds it to the username text box
                    posterUsername[index].setTypeface(typeface_regular);
                    posterUsername[index].setText(username);
                }

                // load post type (e.g. shared a post)
                postType[index] = (TextView) posts.findViewById(R.id.post_type);
                postType[index].setTypeface(typeface_regular); //the respective text
                postType[index].setText("added a photo"); //sets the tags and filler text (wordings)

                //set post pic
                userPost[index] = (ImageView) posts.findViewById(R.id.user_post);
                new DownloadImageTask(userPost[index])
                        .execute(ROOT_URL + imageRef[index]);

                // set src (saves source to that picture)
                String shopRef = imageRef[index].split("\\.jpg")[0];
                String url = SHOP_ROOT_URL + shopRef + ".html";
                // openPost passes this tag to openFeature as the page to load.
                userPost[index].setTag(url);

                // set favorite
                savePost[index] = (TextView) posts.findViewById(R.id.save_post);
                savePost[index].setTag(index);
                // The server's "true" is matched exactly. favorite() flips this same string
                // between "true" and "false".
                if(alreadyFavorite[index].equals("true")){
                    savePost[index].setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.heart, 0);
                }

                // set # of likes
                likes[index] = (TextView) posts.findViewById(R.id.likes);
                likes[index].setTypeface(typeface_medium);
                // viewFavorites reads this imageRef tag.
                likes[index].setTag(imageRef[index]);

                search[index] = (TextView) posts.findViewById(R.id.search);
                search[index].setTag(index);
                notify[index] = (TextView) posts.findViewById(R.id.notify);
                notify[index].setTag(index);
                // favoritesCount must be a decimal int string. The catch below handles only
                // JSONException.
                int favoritesCountInt = Integer.parseInt(favoritesCount);
                // Counts are truncated, not rounded: 2,500,000 shows "2M likes" and 1,999 shows
                // "1K likes". A count of 0 or below sets no text.
                if(favoritesCountInt >= 1000000){
                    int favoritesCountInM = favoritesCountInt / 1000000;
                    likes[index].setText(favoritesCountInM + "M likes");
                }
                else if(favoritesCountInt >= 1000){
                    int favoritesCountInK = favoritesCountInt / 1000;
                    likes[index].setText(favoritesCountInK + "K likes");
                }
                else if (favoritesCountInt > 0 && favoritesCountInt != 1){
                    likes[index].setText(favoritesCount + " likes");
                }
                else if (favoritesCountInt == 1){
                    likes[index].setText(favoritesCount + " like");
                }

                // load comments
                // check if there is even a comment
                if(posterObj.has("numberOfComments")){
                    String numberOfComments = posterObj.getString("numberOfComments");
                    String commenterUsername = posterObj.getString("commenterUsername");
                    String commenterProfilePicRef = posterObj.getString("commenterProfilePicRef");
                    String commentID = posterObj.getString("commentID");
                    String comment = posterObj.getString("comment");

                    comments[index] = (TextView) posts.findViewById(R.id.comments);
                    comments[index].setTypeface(typeface_medium);
                    // viewComments reads this imageRef tag.
                    comments[index].setTag(imageRef[index]);
                    int numberComments = Integer.parseInt(numberOfComments);
                    // Same truncation as likes: 1,500 comments shows "1K comments".
                    if(numberComments >= 1000000){
                        int commentsCountInM = numberComments / 1000000;
                        comments[index].setText(commentsCountInM + "M comments");
                    }
                    else if(numberComments >= 1000){
                        int commentsCountInK = numberComments / 1000;
                        comments[index].setText(commentsCountInK + "K comments");
                    }
                    else if (numberComments > 0 && numberComments != 1){
                        comments[index].setText(numberOfComments + " comments");
                    }
                    else if (numberComments == 1){
                        comments[index].setText(numberOfComments + " comment");
                    }

                    // The post is added before its comment preview so the preview sits under it.
                    // comments[index] stays null for posts without comments.
                    viewGroup.addView(posts);

                    // load comments on post
                    View comments_on_post = inflater.inflate(R.layout.posted_comment, null);

                    // load profile icon
                    final ImageView commenter_profile_icon = (ImageView) comments_on_post.findViewById(R.id.commenter_profile_icon_on_post);
                    new DownloadProfilePicTask(commenter_profile_icon)
                            .execute(PROFILE_PIC_ROOT_URL + commenterProfilePicRef);
                    // viewProfileFromComment reads this username tag.
                    commenter_profile_icon.setTag(commenterUsername);

                    // load username
                    TextView commenter_username_text = (TextView) comments_on_post.findViewById(R.id.commenter_username_text_on_post);
                    commenter_username_text.setTypeface(typeface_medium);
                    commenter_username_text.setText(commenterUsername);

                    // load comment
                    TextView comment_text = (TextView) comments_on_post.findViewById(R.id.posted_comment);
                    comment_text.setTypeface(typeface_regular);
                    comment_text.setText(comment);

                    viewGroup.addView(comments_on_post);
                }
                else{
                    viewGroup.addView(posts);
                }

                // add comment
                View comments_on_post = inflater.inflate(R.layout.add_comment, null);
                // The array's runtime type is EditText[], so this view must be an EditText or the
                // store throws ArrayStoreException.
                add_comment[index] = (TextView) comments_on_post.findViewById(R.id.add_comment_on_feed_post);
                add_comment[index].setTypeface(typeface_regular);
                Button add_comment_button = (Button) comments_on_post.findViewById(R.id.add_comment_on_feed_post_button);
                add_comment_button.setTypeface(typeface_medium);
                add_comment_button.setTag(index);
                viewGroup.addView(comments_on_post);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the tags of one image, each row relaunching this screen with a narrower search.
     */
    private void setupPopupUi(){
        // init starting index
        tagIndex = 0;

        // init item arrays
        tagBrandName = new String[tagLimit];
        tagProductName = new String[tagLimit];
        tagProductColor = new String[tagLimit];

        // init view arrays
        TextView[] searchBrandNameText = new TextView[tagLimit];
        TextView[] searchProductNameText = new TextView[tagLimit];
        TextView[] searchProductColorText = new TextView[tagLimit];

        // init inflater
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // set up popup
        final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.popup_window, null);
        TextView title = (TextView) view.findViewById(R.id.search_popup_title);
        title.setTypeface(typeface_medium);
        TextView search_for_title = (TextView) view.findViewById(R.id.search_for_text);
        search_for_title.setTypeface(typeface_regular);

        try {
            for( ; tagIndex<tagLimit; tagIndex++){
                // inflate search_popup_item
                View search_popup_item = inflater.inflate(R.layout.search_popup, null);

                // load search_popup_item
                JSONObject tagObj = tagsForImageArray.getJSONObject(tagIndex);

                // set all the data to the arrays
                tagBrandName[tagIndex] = tagObj.getString("brandName");
                tagProductName[tagIndex] = tagObj.getString("productName");
                tagProductColor[tagIndex] = tagObj.getString("productColor");

                // find the views
                searchBrandNameText[tagIndex] = (TextView) search_popup_item.findViewById(R.id.search_brand_name);
                searchProductNameText[tagIndex] = (TextView) search_popup_item.findViewById(R.id.search_product_name);
                searchProductColorText[tagIndex] = (TextView) search_popup_item.findViewById(R.id.search_product_color);

                // set data to views
                searchBrandNameText[tagIndex].setText(tagBrandName[tagIndex]);
                searchProductNameText[tagIndex].setText(tagProductName[tagIndex]);
                searchProductColorText[tagIndex].setText(tagProductColor[tagIndex]);
                searchBrandNameText[tagIndex].setTypeface(typeface_regular);
                searchProductNameText[tagIndex].setTypeface(typeface_regular);
                searchProductColorText[tagIndex].setTypeface(typeface_regular);

                // attach variable data for respective queries
                searchBrandNameText[tagIndex].setTag(R.id.search_brand_name, tagBrandName[tagIndex]);
                searchProductNameText[tagIndex].setTag(R.id.search_brand_name, tagBrandName[tagIndex]);
                searchProductNameText[tagIndex].setTag(R.id.search_product_name, tagProductName[tagIndex]);
                searchProductColorText[tagIndex].setTag(R.id.search_brand_name, tagBrandName[tagIndex]);
                searchProductColorText[tagIndex].setTag(R.id.search_product_name, tagProductName[tagIndex]);
                searchProductColorText[tagIndex].setTag(R.id.search_product_color, tagProductColor[tagIndex]);

                // load rest of the view
                view.addView(search_popup_item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The dialog is shown even after a JSONException, listing the rows added so far.
        AlertDialog alert = new AlertDialog.Builder(BeautyProductSearchResultsActivity.this).create();
        alert.setView(view);
        alert.show();
        alert.setCanceledOnTouchOutside(true);
    }

    /**
     * Lists products from one image that can be subscribed to.
     */
    private void setupSubscribePopupUi(){
        // init starting index
        subscribeIndex = 0;

        // init item arrays
        fullProductName = new String[subscribeLimit];
        subscribeProductID = new String[subscribeLimit];

        // init view arrays
        TextView[] subscribeProductNameText = new TextView[subscribeLimit];

        // init inflater
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // set up popup
        final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.popup_window, null);
        TextView title = (TextView) view.findViewById(R.id.search_popup_title);
        // This reuses the search popup layout with its title and prompt replaced.
        title.setText("S U B S C R I B E");
        title.setTypeface(typeface_medium);
        TextView search_for_title = (TextView) view.findViewById(R.id.search_for_text);
        search_for_title.setText("Click on the product to subscribe: ");
        search_for_title.setTypeface(typeface_regular);

        try {
            for( ; subscribeIndex<subscribeLimit; subscribeIndex++){
                // inflate subscribe_popup_item
                View subscribe_popup_item = inflater.inflate(R.layout.subscribe_popup, null);

                // load subscribe_popup_item
                JSONObject subscribeObj = subscribeArray.getJSONObject(subscribeIndex);

                // set all the data to the arrays
                fullProductName[subscribeIndex] = subscribeObj.getString("fullProductName");
                subscribeProductID[subscribeIndex] = subscribeObj.getString("productID");

                // find the views
                subscribeProductNameText[subscribeIndex] = (TextView) subscribe_popup_item.findViewById(R.id.subscribe_product_name);

                // set data to views
                subscribeProductNameText[subscribeIndex].setText(fullProductName[subscribeIndex]);
                subscribeProductNameText[subscribeIndex].setTypeface(typeface_regular);

                // attach variable data for respective queries
                subscribeProductNameText[subscribeIndex].setTag(subscribeProductID[subscribeIndex]);

                // load rest of the view
                view.addView(subscribe_popup_item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AlertDialog alert = new AlertDialog.Builder(BeautyProductSearchResultsActivity.this).create();
        alert.setView(view);
        alert.show();
        alert.setCanceledOnTouchOutside(true);
    }

    public void search(View view) {
        // init query data
        int index = (int) view.getTag();
        String imageRef_queryData = imageRef[index];

        // send request to get search results for specific imageRef
        HashMap<String, String> params = new HashMap<>();
        params.put("imageRef", imageRef_queryData);
        PerformGetTagsForImageRequest getTagsForImageRequest = new PerformGetTagsForImageRequest("https://www.app-backend.example/vAlpha/getTagsForImage.php", params, CODE_POST_REQUEST);
        getTagsForImageRequest.execute();
    }

    public void searchBrandName(View view) {
        // get brand name
        String brandName = (String) view.getTag(R.id.search_brand_name);

        // pass tags off to results page
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), BeautyProductSearchResultsActivity.class);
        intent.putExtra("brandName", brandName);
        // Finishing this instance means Back skips the old results. Extras left out arrive as
        // null, which selects the search branch in dynamicSetup.
        startActivity(intent);
        finish();
    }

    public void searchProductName(View view) {
        // get brand name and product name
        String brandName = (String) view.getTag(R.id.search_brand_name);
        String productNameOnly = (String) view.getTag(R.id.search_product_name);

        // pass tags off to results page
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), BeautyProductSearchResultsActivity.class);
        intent.putExtra("brandName", brandName);
        intent.putExtra("productName", productNameOnly);
        startActivity(intent);
        finish();
    }

    public void searchProductColor(View view) {
        // get brand name, product name and product color
        String brandName = (String) view.getTag(R.id.search_brand_name);
        String productNameOnly = (String) view.getTag(R.id.search_product_name);
        String productColor = (String) view.getTag(R.id.search_product_color);

        // pass tags off to results page
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), BeautyProductSearchResultsActivity.class);
        intent.putExtra("brandName", brandName);
        intent.putExtra("productName", productNameOnly);
        intent.putExtra("productColor", productColor);
        startActivity(intent);
        finish();
    }

    /**
     * Toggles the favorite for one post, keeping the shown count in step where it is a plain
     * number.
     */
    public void favorite(View view){
        // get position for data
        int index_favorite = (Integer) view.getTag();

        // set payload
        String unfavoritedImageRef = null;

        // check if there is already a like
        if(alreadyFavorite[index_favorite].equals("true")){
            // remove heart
            savePost[index_favorite].setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.heart_outline_white, 0);

            // update num of favorites (counts shown in K or M stay as they are)
            String likesCount = likes[index_favorite].getText().toString().split(" ")[0];
            // The empty check is needed because TextUtils.isDigitsOnly("") returns true and
            // Integer.parseInt("") would throw; a shortened count like "3K" fails isDigitsOnly and
            // is left as it is.
            if (!likesCount.equals("") && TextUtils.isDigitsOnly(likesCount)) {
                int favoritesCountInt_favorites = Integer.parseInt(likesCount) - 1;
                likes[index_favorite].setText(favoritesCountInt_favorites == 0 ? "" : favoritesCountInt_favorites == 1 ? "1 like" : favoritesCountInt_favorites + " likes");
            }

            // update db favorites
            alreadyFavorite[index_favorite] = "false";

            // set payload
            unfavoritedImageRef = imageRef[index_favorite];

            // set up API call with payload
            HashMap<String, String> params = new HashMap<>();
            params.put("username", user);
            params.put("imageRef", unfavoritedImageRef);
            PerformDeleteFavoriteRequest request_delete_favorite = new PerformDeleteFavoriteRequest("https://www.app-backend.example/vAlpha/deleteFavorite.php", params, CODE_POST_REQUEST);
            request_delete_favorite.execute();
        }
        else{
            // set payload
            String favoritedImageRef = imageRef[index_favorite];

            // update num of favorites
            String likes_str = likes[index_favorite].getText().toString();
            // An empty likes text means zero likes, since loadFeedUI sets no text for a count of 0
            // and unfavoriting down to 0 sets "".
            if(likes_str.equals("")){
                likes_str = "1 like";
                likes[index_favorite].setText(likes_str);
            }
            else{
                String likesCount = likes_str.split(" ")[0];
                // counts shown in K or M stay as they are
                if (TextUtils.isDigitsOnly(likesCount)) {
                    int favoritesCountInt_favorites = Integer.parseInt(likesCount);
                    // Only counts from 1 to 999 are bumped: "1 like" becomes "2 likes" and "999
                    // likes" becomes "1000 likes", which is not reformatted to "1K likes".
                    if(favoritesCountInt_favorites < 1000 && favoritesCountInt_favorites != 0){
                        likes_str = ++favoritesCountInt_favorites + " likes";
                        likes[index_favorite].setText(likes_str);
                    }
                }
            }

            //add heart
            savePost[index_favorite].setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.heart, 0);

            // update db favorites
            alreadyFavorite[index_favorite] = "true";

            HashMap<String, String> params = new HashMap<>();
            params.put("username", user);
            params.put("imageRef", favoritedImageRef);
            PerformAddFavoriteRequest request_add_favorite = new PerformAddFavoriteRequest("https://www.app-backend.example/vAlpha/addFavorite.php", params, CODE_POST_REQUEST);
            request_add_favorite.execute();
        }
    }

    // the post image opens its shoppable page
    public void openPost(View view){
        openFeature(view);
    }

    /**
     * Opens the tapped post's shop page in a dialog WebView.
     */
    public void openFeature(View view){
        // set up web view (embedded html)
        String url = (String) view.getTag();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog alert = new AlertDialog.Builder(BeautyProductSearchResultsActivity.this).create();
        final View layout = inflater.inflate(R.layout.feature, null);

        final WebView feature = (WebView) layout.findViewById(R.id.the_feature);
        // Clearing the cache, including disk files, makes each opening fetch the shop page again
        // instead of a stored copy.
        feature.clearCache(true);
        feature.setWebChromeClient(new WebChromeClient());
        JsInterface ji = new JsInterface();
        feature.getSettings().setJavaScriptEnabled(true);
        // The JsInterface methods are reachable as window.Android from any page this WebView
        // shows. Navigation below keeps the WebView on the scheme and host of the page being
        // shown.
        feature.addJavascriptInterface(ji, "Android");
        feature.loadUrl(url);
        feature.setWebViewClient(new WebViewClient() {
            //keep webview opened when clicked from links to the page's own site (it has the Android bridge), open other links outside it
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri page = Uri.parse(view.getUrl()), next = Uri.parse(url);
                if (page.getScheme().equals(next.getScheme()) && page.getHost().equals(next.getHost()))
                    feature.loadUrl(url);
                else
                    startActivity(new Intent(Intent.ACTION_VIEW, next));
                // Returning true means the WebView never follows a link on its own; every
                // navigation goes through the branch above.
                return true;
            }
        });
        alert.setView(layout);
        alert.show();
        alert.setCanceledOnTouchOutside(true);
    }
    //Open the Amazon shop link from the webview
    public class JsInterface{
        @JavascriptInterface
        public void openAmazonLink(String url){
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }

    public void subscribe(View view){
        // get index
        int index = (int) view.getTag();
        // get product
        String imageRef_queryData = imageRef[index];

        // send request to get the possible brand-products
        HashMap<String, String> params = new HashMap<>();
        params.put("imageRef", imageRef_queryData);
        PerformGetSubscriptionOptionsRequest getSubscriptionOptionsRequest = new PerformGetSubscriptionOptionsRequest("https://www.app-backend.example/vAlpha/getSubscriptionOptions.php", params, CODE_POST_REQUEST);
        getSubscriptionOptionsRequest.execute();
    }

    public void subscribeToProduct(View view){
        // get user
        SharedPreferences sharedpreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // This is the same preference value that dynamicSetup stores in user.
        String username = sharedpreferences.getString(usernameKey, "");

        // get product
        String productID = (String) view.getTag();

        // set up API call
        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("productID", productID);
        PerformSubscribeRequest subscribeRequest = new PerformSubscribeRequest("https://www.app-backend.example/vAlpha/subscribe.php", params, CODE_POST_REQUEST);
        subscribeRequest.execute();
    }

    /**
     * Opens the poster's profile, using the logged-in name for your own posts.
     */
    public void viewProfile(View view){
        // get index
        int index = (int) view.getTag();

        // if user == you, usernameText.getText = "You"
        if(posterUsername[index].getText().equals("You")){
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), UserProfileActivity.class);
            intent.putExtra("username", user);
            startActivity(intent);
        }
        else{
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), UserProfileActivity.class);
            intent.putExtra("username", posterUsername[index].getText());
            startActivity(intent);
        }
    }

    public void viewProfileFromComment(View view){
        // get commenter username
        String commenterUsername = (String) view.getTag();

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), UserProfileActivity.class);
        intent.putExtra("username", commenterUsername);
        startActivity(intent);
    }

    public void addComment(View view){
        // get the index
        int index = (Integer) view.getTag();

        // get the comment
        String comment = add_comment[index].getText().toString();

        // Empty comments and comments longer than COMMENT_CHARACTER_LIMIT (counted in UTF-16
        // chars, so 1001 is too many) are dropped with no request and no message.
        if (!TextUtils.isEmpty(comment) && comment.length() <= COMMENT_CHARACTER_LIMIT) {
            // call add comment API
            HashMap<String, String> params = new HashMap<>();
            params.put("imageRef", imageRef[index]);
            params.put("username", user);
            params.put("comment", comment);

            PerformAddCommentRequest request_add_comment = new PerformAddCommentRequest("https://www.app-backend.example/vAlpha/addComment.php", params, CODE_POST_REQUEST);
            request_add_comment.execute();

            add_comment[index].setText("");//set the text box text to nothing after posting comment so that the text doesn't stay after posting a comment

            // The comments screen opens right after the request is started, so it may load before
            // the new comment is stored.
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ViewCommentsActivity.class);
            intent.putExtra("imageRef", imageRef[index]);
            startActivity(intent);

        }
    }

    public void viewComments(View view){
        // get the tag
        String imageRef = (String) view.getTag();

        // load a new view of all comments for selected image
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ViewCommentsActivity.class);
        intent.putExtra("imageRef", imageRef);
        startActivity(intent);
    }

    public void viewFavorites(View view){
        // get the tag
        String imageRef = (String) view.getTag();

        // load a new view of all favorites for selected image
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ViewFavoritesActivity.class);
        intent.putExtra("imageRef", imageRef);
        startActivity(intent);
    }

    public void editProfile(View view) {
        // open edit profile page
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), EditProfileActivity.class);
        startActivity(intent);
    }

    public void uploadContent(View view){
        // open upload page
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), UploadPhotoActivity.class);
        startActivity(intent);
    }

    public void viewMyFeed(View view){
        startActivity(new Intent(this, MyFeedActivity.class));
    }

    /**
     * Every request task below follows this shape. Any request code other than the two constants
     * yields a null result.
     */
    private class PerformAddCommentRequest extends AsyncTask<Void, Void, String> {

        //the url where we need to send the request
        String url;

        //the parameters
        HashMap<String, String> params;

        //the request code to define wheter it is a GET or POST
        int requestCode;

        //constructor to initialize values
        PerformAddCommentRequest(String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        //this method will give the response from the request
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            s.equals("100");
        }

        //the network operation will be performed in background
        @Override
        protected String doInBackground(Void... voids) {
            RequestHandler requestHandler = new RequestHandler();
            if (requestCode == CODE_POST_REQUEST)
                return requestHandler.sendPostRequest(url, params);
            if (requestCode == CODE_GET_REQUEST)
                return requestHandler.sendGetRequest(url);
            return null;
        }
    }

    private class PerformSendAdClickRequest extends AsyncTask<Void, Void, String> {

        //the url where we need to send the request
        String url;

        //the parameters
        HashMap<String, String> params;

        //the request code to define wheter it is a GET or POST
        int requestCode;

        //constructor to initialize values
        PerformSendAdClickRequest(String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        //this method will give the response from the request
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        //the network operation will be performed in background
        @Override
        protected String doInBackground(Void... voids) {
            RequestHandler requestHandler = new RequestHandler();
            if (requestCode == CODE_POST_REQUEST)
                return requestHandler.sendPostRequest(url, params);
            if (requestCode == CODE_GET_REQUEST)
                return requestHandler.sendGetRequest(url);
            return null;
        }
    }

    private class PerformGetAdsRequest extends AsyncTask<Void, Void, String> {

        //the url where we need to send the request
        String url;

        //the parameters
        HashMap<String, String> params;

        //the request code to define wheter it is a GET or POST
        int requestCode;

        //constructor to initialize values
        PerformGetAdsRequest(String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        //this method will give the response from the request
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                adsForFeedArray = new JSONArray(s);
                // error handling
                if(!adsForFeedArray.getJSONObject(0).getString("isError").equalsIgnoreCase("true")){
                    // load all ads
                    lastLoadedAdIndex = 0;
                    adLimit = adsForFeedArray.length();
                    loadAds();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //the network operation will be performed in background
        @Override
        protected String doInBackground(Void... voids) {
            RequestHandler requestHandler = new RequestHandler();
            if (requestCode == CODE_POST_REQUEST)
                return requestHandler.sendPostRequest(url, params);
            if (requestCode == CODE_GET_REQUEST)
                return requestHandler.sendGetRequest(url);
            return null;
        }
    }

    private class PerformDeleteFavoriteRequest extends AsyncTask<Void, Void, String> {

        //the url where we need to send the request
        String url;

        //the parameters
        HashMap<String, String> params;

        //the request code to define wheter it is a GET or POST
        int requestCode;

        //constructor to initialize values
        PerformDeleteFavoriteRequest(String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        //this method will give the response from the request
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            s.equals("100");
        }

        //the network operation will be performed in background
        @Override
        protected String doInBackground(Void... voids) {
            RequestHandler requestHandler = new RequestHandler();
            if (requestCode == CODE_POST_REQUEST)
                return requestHandler.sendPostRequest(url, params);
            if (requestCode == CODE_GET_REQUEST)
                return requestHandler.sendGetRequest(url);
            return null;
        }
    }

    private class PerformAddFavoriteRequest extends AsyncTask<Void, Void, String> {

        //the url where we need to send the request
        String url;

        //the parameters
        HashMap<String, String> params;

        //the request code to define wheter it is a GET or POST
        int requestCode;

        //constructor to initialize values
        PerformAddFavoriteRequest(String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        //this method will give the response from the request
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Only the reply "100" shows a toast; any other reply is silent.
            if (s.equals("100")) {
                messageToUser = "Added to favorite";
                Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();
            }
        }

        //the network operation will be performed in background
        @Override
        protected String doInBackground(Void... voids) {
            RequestHandler requestHandler = new RequestHandler();
            if (requestCode == CODE_POST_REQUEST)
                return requestHandler.sendPostRequest(url, params);
            if (requestCode == CODE_GET_REQUEST)
                return requestHandler.sendGetRequest(url);
            return null;
        }
    }

    private class PerformProductSearchRequest extends AsyncTask<Void, Void, String> {

        //the url where we need to send the request
        String url;

        //the parameters
        HashMap<String, String> params;

        //the request code to define wheter it is a GET or POST
        int requestCode;

        //constructor to initialize values
        PerformProductSearchRequest(String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        //this method will give the response from the request
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // This response has no isError check. An empty array gives limit 0 and an empty
                // feed.
                searchResultsArray = new JSONArray(s);
                limit = searchResultsArray.length();
                loadFeedUI();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //the network operation will be performed in background
        @Override
        protected String doInBackground(Void... voids) {
            RequestHandler requestHandler = new RequestHandler();
            if (requestCode == CODE_POST_REQUEST)
                return requestHandler.sendPostRequest(url, params);
            if (requestCode == CODE_GET_REQUEST)
                return requestHandler.sendGetRequest(url);
            return null;
        }
    }

    private class PerformGetTagsForImageRequest extends AsyncTask<Void, Void, String> {

        //the url where we need to send the request
        String url;

        //the parameters
        HashMap<String, String> params;

        //the request code to define wheter it is a GET or POST
        int requestCode;

        //constructor to initialize values
        PerformGetTagsForImageRequest(String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        //this method will give the response from the request
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                tagsForImageArray = new JSONArray(s);
                // error handling
                if(!tagsForImageArray.getJSONObject(0).getString("isError").equalsIgnoreCase("true")){
                    // load all tags
                    tagLimit = tagsForImageArray.length();
                    setupPopupUi();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //the network operation will be performed in background
        @Override
        protected String doInBackground(Void... voids) {
            RequestHandler requestHandler = new RequestHandler();
            if (requestCode == CODE_POST_REQUEST)
                return requestHandler.sendPostRequest(url, params);
            if (requestCode == CODE_GET_REQUEST)
                return requestHandler.sendGetRequest(url);
            return null;
        }
    }

    private class PerformSubscribeRequest extends AsyncTask<Void, Void, String> {

        //the url where we need to send the request
        String url;

        //the parameters
        HashMap<String, String> params;

        //the request code to define wheter it is a GET or POST
        int requestCode;

        //constructor to initialize values
        PerformSubscribeRequest(String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        //this method will give the response from the request
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Only the reply "100" shows a toast; any other reply is silent.
            if (s.equals("100")) {
                messageToUser = "Subscribed";
                Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();
            }
        }

        //the network operation will be performed in background
        @Override
        protected String doInBackground(Void... voids) {
            RequestHandler requestHandler = new RequestHandler();
            if (requestCode == CODE_POST_REQUEST)
                return requestHandler.sendPostRequest(url, params);
            if (requestCode == CODE_GET_REQUEST)
                return requestHandler.sendGetRequest(url);
            return null;
        }
    }

    private class PerformGetSubscriptionOptionsRequest extends AsyncTask<Void, Void, String> {

        //the url where we need to send the request
        String url;

        //the parameters
        HashMap<String, String> params;

        //the request code to define wheter it is a GET or POST
        int requestCode;

        //constructor to initialize values
        PerformGetSubscriptionOptionsRequest(String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        //this method will give the response from the request
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                subscribeArray = new JSONArray(s);
                // error handling
                if(!subscribeArray.getJSONObject(0).getString("isError").equalsIgnoreCase("true")){
                    // load all subscription options
                    subscribeLimit = subscribeArray.length();
                    setupSubscribePopupUi();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //the network operation will be performed in background
        @Override
        protected String doInBackground(Void... voids) {
            RequestHandler requestHandler = new RequestHandler();
            if (requestCode == CODE_POST_REQUEST)
                return requestHandler.sendPostRequest(url, params);
            if (requestCode == CODE_GET_REQUEST)
                return requestHandler.sendGetRequest(url);
            return null;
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
            // The stream is closed in every case. Any failure is logged and yields null, and
            // decodeStream also returns null for data it cannot decode.
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", "" + e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // A null bitmap clears the ImageView.
            bmImage.setImageBitmap(result);
        }
    }

    private class DownloadProfilePicTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadProfilePicTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            // Same behavior as DownloadImageTask: a failure or undecodable data yields null, which
            // clears the icon.
            try (InputStream in = new URL(urldisplay).openStream()) {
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
