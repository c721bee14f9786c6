/*
 * Shows a landing feed of feature cards followed by image posts, built from JSON lists that server
 * endpoints return for the username stored in preferences. On create and on restart, dynamicSetup
 * starts the feature and post requests as AsyncTasks. Each task's onPostExecute stores the parsed
 * array and its size in fields, then calls the builder that inflates one row per JSON object.
 * Builders keep per-row data in parallel arrays indexed by row position, and each tappable view
 * carries that position, a URL, a username or a product ID in its tag for the click handlers to
 * read back. Taps open other activities, show a page in a dialog WebView, toggle favorites, post
 * comments, or fetch tag and subscription lists shown in popup dialogs.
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

public class DynamicLandingActivity extends AppCompatActivity {


    /**
     * Base for post and feature images: loadFeatures appends a card's cover ref and loadNewUi
     * appends each post's imageRef.
     */
    private static final String ROOT_URL = "https://www.feed-host.example/vAlpha/usr_images/";
    /**
     * Base for each post's shoppable page; loadNewUi turns the post's imageRef into a page name
     * under it.
     */
    private static final String SHOP_ROOT_URL = "https://www.feed-host.example/vAlpha/shoppable_html/";
    /**
     * Base for poster and commenter pictures, joined with profilePicRef or commenterProfilePicRef
     * from the feed JSON.
     */
    private static final String PROFILE_PIC_ROOT_URL = "https://www.feed-host.example/vAlpha/usr_images/profile_pics/";
    /**
     * Every request built in this class passes CODE_POST_REQUEST; the two codes are only compared
     * in each task's doInBackground, to pick POST with params or GET without them.
     */
    private final static int CODE_POST_REQUEST = 1024;
    private final static int CODE_GET_REQUEST = 1025;
    /**
     * Name of the private preferences file; usernameKey names the entry with the current username,
     * read with an empty-string default when absent.
     */
    public static final String PREFERENCES = "FENNORIX_USER_PREFERENCES" ;
    public static final String usernameKey = "usernameKey";
    /**
     * addComment drops longer text: a 1000-character comment is sent, a 1001-character one is
     * silently ignored.
     */
    private static final int COMMENT_CHARACTER_LIMIT = 1000;

    private SharedPreferences prefs;
    /**
     * Current username; sent with feed, favorite and comment requests, and compared with each
     * post's username to label the user's own posts.
     */
    private String user;
    /**
     * Scratch values overwritten for every post in loadNewUi; only the per-index arrays keep a
     * post's data once the loop moves on.
     */
    private String username;
    private String profilePicRef;
    private String favoritesCount;

    /**
     * Row counts, each set by a request task's onPostExecute right before it calls the builder
     * that sizes its arrays from it; the paired index fields are loop counters reset to zero at
     * each builder's start.
     */
    private int featuresLimit;
    private int limit;
    private int index;
    private int tagLimit;
    private int tagIndex;
    private int subscribeLimit;
    private int subscribeIndex;
    private int featuresIndex;

    /**
     * Per-post arrays sized to limit in loadNewUi; slot i belongs to the i-th post, and click
     * handlers reach it through the Integer in the clicked view's tag.
     */
    private ImageView[] userPost;
    private ImageView[] cover;
    private TextView[] likes;
    private TextView[] comments;
    private TextView[] posterUsername;
    private TextView[] postType;
    private TextView[] search;
    private TextView[] savePost;
    private TextView[] notify;
    private EditText[] add_comment;
    /**
     * Image reference per post; it names the image file, yields the shoppable page link, and is
     * the key sent with favorite, comment, tag and subscription requests.
     */
    private String[] imageRef;
    private TextView[] title;
    private TextView[] postProductName;
    private TextView[] postProductBrand;
    private TextView[] postProductColor;

    /**
     * Tag popup data per row, filled by setupPopupUi; that method shadows these names with local
     * TextView arrays, so the fields are reached only through this.
     */
    private String[] productName;
    /**
     * Favorite state per post as the strings "true" or "false"; favorite() compares it with
     * exactly "true" and flips it on each tap.
     */
    private String[] alreadyFavorite;
    /**
     * Subscription popup data per row, filled by setupSubscribePopupUi from subscribeArray.
     */
    private String[] subscribeProductID;
    private String[] brandName;
    private String[] coverRef;
    private String[] fullProductName;
    private String[] productColor;
    /**
     * Toast text, set by the favorite and subscribe tasks just before each toast is shown.
     */
    private String messageToUser;
    /**
     * Feature titles and page links per card; the link also goes into the cover and title tags for
     * openFeature.
     */
    private String[] titleRef;
    private String[] linkRef;

    /**
     * Loaded from assets in dynamicSetup before any request starts, so every builder that runs
     * later finds them set.
     */
    private Typeface typeface_bold;
    private Typeface typeface_medium;
    private Typeface typeface_regular;
    private ImageView[] posterProfilePic;

    private LinearLayout viewGroup;
    private TextView page_title;
    private LinearLayout popupGroup;

    /**
     * Parsed replies of the four list requests, kept so the builders can read objects by index
     * after the task has stored the count.
     */
    private JSONArray beautyContentForFeedArray;
    private JSONArray tagsForImageArray;
    private JSONArray subscribeArray;
    private JSONArray featuresArray;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dynamicSetup();
    }

    @Override
    public void onRestart() {
        // A restart replaces the whole content view and fetches features and posts again, so every
        // per-post array is rebuilt and favorite states are taken from the new server reply.
        super.onRestart();
        dynamicSetup();

    }

    private void dynamicSetup(){
        // Setting the layout first gives the builders a fresh, empty feed container to fill.
        setContentView(R.layout.dynamic_landing_page);

        typeface_bold = Typeface.createFromAsset(this.getAssets(), "fonts/montserrat_bold.ttf");
        typeface_medium = Typeface.createFromAsset(this.getAssets(), "fonts/montserrat_medium.ttf");
        typeface_regular = Typeface.createFromAsset(this.getAssets(), "fonts/montserrat_regular.ttf");

        SharedPreferences sharedpreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // An absent username yields the empty string, which is then sent as loggedInUser and
        // matches only a post whose username is also empty.
        user = sharedpreferences.getString(usernameKey, "");

        // The features endpoint gets a map with a single entry whose value is empty.
        HashMap<String, String> params = new HashMap<>();
        params.put("empty","");
        PerformGetFeaturesRequest performGetFeaturesRequest = new PerformGetFeaturesRequest("https://www.feed-host.example/vAlpha/getFeatures.php", params, CODE_POST_REQUEST);
        performGetFeaturesRequest.execute();

        HashMap<String, String> feedParams = new HashMap<>();
        feedParams.put("loggedInUser",user);
        // The two requests run independently and may finish in either order; cards still end up
        // above posts because loadFeatures inserts at positions 0, 1, 2 and loadNewUi only
        // appends.
        PerformGetBeautyFeedRequest performGetFeedRequest = new PerformGetBeautyFeedRequest("https://www.feed-host.example/vAlpha/getFeed.php", feedParams, CODE_POST_REQUEST);
        performGetFeedRequest.execute();
    }


    /**
     * Builds one feature card per object in featuresArray, reading featuresLimit objects from
     * index 0, so object 0 must carry both numberOfFeatures and the first card's cover, title and
     * link. If the array holds fewer objects or a key is missing, getJSONObject or getString
     * throws, the catch ends the loop, and cards already inserted stay.
     */
    public void loadFeatures(){
        featuresIndex = 0;
        LayoutInflater linflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        titleRef = new String[featuresLimit];
        coverRef = new String[featuresLimit];
        linkRef = new String[featuresLimit];

        cover = new ImageView[featuresLimit];
        title = new TextView[featuresLimit];

        try {
            while(featuresIndex < featuresLimit){
                View v = linflater.inflate(R.layout.features_feed, null);

                JSONObject featureobject= featuresArray.getJSONObject(featuresIndex);

                coverRef[featuresIndex] = featureobject.getString("cover");
                titleRef[featuresIndex] = featureobject.getString("title");
                linkRef[featuresIndex] = featureobject.getString("link");

                cover[featuresIndex] = (ImageView) v.findViewById(R.id.dynamic_add_in_cover);
                // The download runs in the background and fills this ImageView when done, so a
                // card first appears without its image.
                new DownloadImageTask(cover[featuresIndex]).execute(ROOT_URL + coverRef[featuresIndex]);
                // Cover and title both carry the page link in their tag; openFeature reads it back
                // as the URL to load.
                cover[featuresIndex].setTag(linkRef[featuresIndex]);

                //title
                title[featuresIndex] = (TextView) v.findViewById(R.id.dynamic_add_in_title);
                title[featuresIndex].setTypeface(typeface_medium);
                title[featuresIndex].setText(titleRef[featuresIndex]);
                title[featuresIndex].setTag(linkRef[featuresIndex]);

                // features stand above the posts of the feed
                ((LinearLayout) findViewById(R.id.feed)).addView(v, featuresIndex);


                ++featuresIndex;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // the post image opens its shoppable page
    public void openPost(View view){
        // Posts reuse the feature dialog: loadNewUi puts the derived shoppable link in the post
        // image's tag, which openFeature reads just as it reads a card's.
        openFeature(view);
    }

    /**
     * Shows the page whose URL is in the clicked view's tag inside a WebView in a dialog; the
     * page's script can call JsInterface under the name Android.
     */
    public void openFeature(View view){

        // Precondition: the tag is a String URL; an Integer tag, as on the post index views, makes
        // this cast throw ClassCastException.
        String link = (String) view.getTag();

        LayoutInflater linflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder.create();

        View layout = linflater.inflate(R.layout.feature, null);

        WebView feature = (WebView) layout.findViewById(R.id.the_feature);

        // Passing true also removes disk-cached files, so each opening fetches the page again.
        feature.clearCache(true);
        feature.setWebChromeClient(new WebChromeClient());

        JsInterface jsInterface = new JsInterface();
        // Script must be enabled for the page to reach the bridge registered on the next line.
        feature.getSettings().setJavaScriptEnabled(true);
        feature.addJavascriptInterface(jsInterface, "Android");
        feature.loadUrl(link);
        feature.setWebViewClient(new WebViewClient(){

            // links to the page's own site stay in this web view (it has the Android bridge), others open outside it
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Example: on a page with scheme https and host H, a link with https and host H
                // loads in this WebView; one with http, or with another host, goes to an
                // ACTION_VIEW intent. Ports and paths are not compared.
                Uri page = Uri.parse(view.getUrl()), next = Uri.parse(url);
                if (page.getScheme().equals(next.getScheme()) && page.getHost().equals(next.getHost()))
                    feature.loadUrl(url);
                else
                    startActivity(new Intent(Intent.ACTION_VIEW, next));
                // Returning true tells the WebView not to load the URL itself, since both branches
                // above already handled it.
                return true;
            }
        });

        alert.setView(layout);
        alert.show();
        // Called on the created dialog after show; a tap outside then dismisses the dialog
        // together with its WebView.
        alert.setCanceledOnTouchOutside(true);

    }

    /**
     * Builds the post list from beautyContentForFeedArray, appending per post the post card, then
     * its latest comment row when the object has numberOfComments, then a comment box, so each
     * post adds two or three children to the feed. Every JSON read for a post comes before its
     * first addView, so an object that throws JSONException adds nothing and the catch ends the
     * loop there, keeping earlier posts.
     */
    public void loadNewUi(){
        index = 0;
        viewGroup = (LinearLayout)findViewById(R.id.feed);

        LayoutInflater linflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Every array gets exactly limit slots; comments slots stay null for posts whose object
        // has no numberOfComments.
        imageRef = new String[limit];
        alreadyFavorite = new String[limit];
        posterProfilePic = new ImageView[limit];
        postType = new TextView[limit];
        posterUsername = new TextView[limit];
        savePost = new TextView[limit];
        search= new TextView[limit];
        notify= new TextView[limit];
        userPost= new ImageView[limit];
        likes = new TextView[limit];
        comments = new TextView[limit];
        add_comment = new EditText[limit];

        try {
            while(index < limit){
                View v = linflater.inflate(R.layout.posts_feed, null);

                JSONObject beautyContentobject = beautyContentForFeedArray.getJSONObject(index);

                //post poster username
                username = beautyContentobject.getString("username");
                imageRef[index] = beautyContentobject.getString("imageRef");
                profilePicRef = beautyContentobject.getString("profilePicRef");
                favoritesCount = beautyContentobject.getString("favoritesCount");
                alreadyFavorite[index] = beautyContentobject.getString("alreadyFavorite");


                //profile pic
                posterProfilePic[index] = (ImageView) v.findViewById(R.id.profile_icon_on_post);
                new DownloadProfilePicTask(posterProfilePic[index]).execute(PROFILE_PIC_ROOT_URL + profilePicRef);
                // The tag is the post index, used by viewProfile to find the poster label.
                posterProfilePic[index].setTag(index);

                // Own posts show "You" instead of the name; viewProfile depends on that label to
                // send the stored username instead.
                if(username.equals(user)){
                    posterUsername[index] = (TextView) v.findViewById(R.id.username_text_on_post);
                    posterUsername[index].setTypeface(typeface_regular);
                    posterUsername[index].setText("You");
                }else{
                    //username
                    posterUsername[index] = (TextView) v.findViewById(R.id.username_text_on_post);
                    posterUsername[index].setTypeface(typeface_regular);
                    posterUsername[index].setText(username);
                }

                //post type
                postType[index] = (TextView) v.findViewById(R.id.post_type);
                postType[index].setTypeface(typeface_regular);
                postType[index].setText("added a photo");

                //post
                userPost[index] = (ImageView)v.findViewById(R.id.user_post);
                new DownloadImageTask(userPost[index]).execute(ROOT_URL + imageRef[index]);
                // Example: imageRef "abc.jpg" splits into ["abc"] and gives SHOP_ROOT_URL +
                // "abc.html"; a ref without ".jpg" keeps its full name, so "abc.png" gives
                // "abc.png.html". The escaped dot makes the pattern match a literal ".jpg".
                String link = SHOP_ROOT_URL + imageRef[index].split("\\.jpg")[0] + ".html";
                userPost[index].setTag(link);

                //favorite
                savePost[index] = (TextView) v.findViewById(R.id.save_post);
                savePost[index].setTypeface(typeface_bold);
                // The index tag lets favorite() find this post's slots in the arrays.
                savePost[index].setTag(index);
                // A favorite post starts with the filled heart; others keep the layout's default
                // drawable.
                if (alreadyFavorite[index].equals("true")){
                    savePost[index].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.heart, 0 );
                }

                //favoritesCount
                likes[index] = (TextView) v.findViewById(R.id.likes);
                likes[index].setTypeface(typeface_medium);
                // The likes and comments views carry the image ref, which viewFavorites and
                // viewComments pass on as the imageRef extra.
                likes[index].setTag(imageRef[index]);

                search[index] = (TextView) v.findViewById(R.id.search);
                // search and notify carry the post index as an Integer, the tag type that search()
                // and subscribe() cast to.
                search[index].setTag(index);
                notify[index] = (TextView) v.findViewById(R.id.notify);
                notify[index].setTag(index);

                // Precondition: favoritesCount must be a decimal integer string for parseInt.
                int numberOfLikes = Integer.parseInt(favoritesCount);

                // Large counts are truncated, not rounded: 2,500,000 shows "2M likes", 1,999 shows
                // "1K likes", 999 shows "999 likes", 1 shows "1 like". Zero or a negative count
                // sets no text, leaving the layout's default.
                if(numberOfLikes >= 1000000){
                    int millions = numberOfLikes/1000000;
                    likes[index].setText(millions + "M likes");
                }else if(numberOfLikes >= 1000){
                    int thousands = numberOfLikes/1000;
                    likes[index].setText(thousands + "K likes");
                }else if(numberOfLikes > 0 && numberOfLikes != 1){
                    likes[index].setText(favoritesCount + " likes");
                }else if(numberOfLikes == 1){
                    likes[index].setText(favoritesCount + " like");
                }

                //numberOfComments
                if (beautyContentobject.has("numberOfComments")) {
                    String numberOfComments = beautyContentobject.getString("numberOfComments");

                    //commenterUsername
                    String commenterUsername = beautyContentobject.getString("commenterUsername");

                    //commenterProfilePicRef
                    String commenterProfilePicRef = beautyContentobject.getString("commenterProfilePicRef");

                    //commentID
                    beautyContentobject.getString("commentID");

                    //comment
                    String comment = beautyContentobject.getString("comment");


                    //commentsCount
                    comments[index] = (TextView) v.findViewById(R.id.comments);
                    comments[index].setTypeface(typeface_medium);
                    comments[index].setTag(imageRef[index]);

                    int numberComments = Integer.parseInt(numberOfComments);

                    // Same truncating format as the likes, e.g. 12,345 shows "12K comments".
                    if(numberComments >= 1000000){
                        int millions = numberComments/1000000;
                        comments[index].setText(millions + "M comments");
                    }else if(numberComments >= 1000){
                        int thousands = numberComments/1000;
                        comments[index].setText(thousands + "K comments");
                    }else if(numberComments > 0 && numberComments != 1){
                        comments[index].setText(numberOfComments + " comments");
                    }else if(numberComments == 1){
                        comments[index].setText(numberOfComments + " comment");
                    }

                    // The post card goes in before its comment row, so the comment appears beneath
                    // it.
                    viewGroup.addView(v);



                    //load comment
                    View vp_comment = linflater.inflate(R.layout.posted_comment, null);
                    ImageView commenter_profile_pic = (ImageView)vp_comment.findViewById(R.id.commenter_profile_icon_on_post);
                    new DownloadProfilePicTask(commenter_profile_pic).execute(PROFILE_PIC_ROOT_URL + commenterProfilePicRef);
                    // The commenter's name is kept in the tag for viewProfileFromComment.
                    commenter_profile_pic.setTag(commenterUsername);

                    TextView commenter_username = (TextView) vp_comment.findViewById(R.id.commenter_username_text_on_post);
                    commenter_username.setTypeface(typeface_medium);
                    commenter_username.setText(commenterUsername);

                    TextView comment_text = (TextView) vp_comment.findViewById(R.id.posted_comment);
                    comment_text.setTypeface(typeface_regular);
                    comment_text.setText(comment);


                    viewGroup.addView(vp_comment);

                }else{
                    viewGroup.addView(v);
                }


                // Every post, with or without comments, ends with a comment box; the button's
                // index tag lets addComment find add_comment[index].
                View va = linflater.inflate(R.layout.add_comment, null);
                add_comment[index] = (EditText)va.findViewById(R.id.add_comment_on_feed_post);
                add_comment[index].setTypeface(typeface_regular);

                Button addCommentButton = (Button)va.findViewById(R.id.add_comment_on_feed_post_button);
                addCommentButton.setTypeface(typeface_medium);
                addCommentButton.setTag(index);
                viewGroup.addView(va);

                ++index;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The popup search handlers read keyed tags from setupPopupUi: the brand view holds the brand,
     * the product view brand and product, and the color view all three, so each handler adds one
     * more filter extra than the one before.
     */
    public void searchBrandName(View view){
        String brandName = (String) view.getTag(R.id.search_brand_name);
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), BeautyProductSearchResultsActivity.class);
        intent.putExtra("brandName", brandName);
        startActivity(intent);
    }

    public void searchProductName(View view){
        String brandName = (String) view.getTag(R.id.search_brand_name);
        String productName = (String) view.getTag(R.id.search_product_name);
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), BeautyProductSearchResultsActivity.class);
        intent.putExtra("brandName", brandName);
        intent.putExtra("productName", productName);
        startActivity(intent);
    }

    public void searchProductColor(View view){
        String brandName = (String) view.getTag(R.id.search_brand_name);
        String productName = (String) view.getTag(R.id.search_product_name);
        String productColor = (String) view.getTag(R.id.search_product_color);
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), BeautyProductSearchResultsActivity.class);
        intent.putExtra("brandName", brandName);
        intent.putExtra("productName", productName);
        intent.putExtra("productColor", productColor);
        startActivity(intent);
    }

    //favorites feature
    public void favorite(View view){

        // This local index shadows the field; the tag is the post position set by loadNewUi.
        int index = (Integer) view.getTag();

        // The heart, the shown count and the alreadyFavorite flag all change before the request
        // goes out.
        if(alreadyFavorite[index].equals("true")){
            savePost[index].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.heart_outline_white, 0 );
            alreadyFavorite[index] = "false";

            // decrease the shown favorites
            try {
                // Example: "5 likes" gives 4 and shows "4 likes"; "1 like" gives 0 and clears the
                // text; empty text or "1K likes" makes parseInt throw, so the text is kept.
                int likesCount = Integer.parseInt(likes[index].getText().toString().split(" ")[0]) - 1;
                likes[index].setText(likesCount == 0 ? "" : likesCount == 1 ? "1 like" : likesCount + " likes");
            } catch (NumberFormatException e) {
                // no count, or abbreviated counts such as "1K", are left unchanged
            }

            String selectedImageRef = imageRef[index];

            // delete from database
            HashMap<String, String> deleteFavoriteParams = new HashMap<>();
            deleteFavoriteParams.put("username",user);
            deleteFavoriteParams.put("imageRef",selectedImageRef);

            // The delete reply changes nothing shown on screen.
            PerformDeleteFavoriteRequest performDeleteFavoriteRequest = new PerformDeleteFavoriteRequest("https://www.feed-host.example/vAlpha/deleteFavorite.php", deleteFavoriteParams, CODE_POST_REQUEST);
            performDeleteFavoriteRequest.execute();

        }else{


            String selectedImageRef = imageRef[index];

            // add to database code
            HashMap<String, String> addFavoriteParams = new HashMap<>();
            addFavoriteParams.put("username",user);
            addFavoriteParams.put("imageRef",selectedImageRef);

            String likesText = likes[index].getText().toString();

            // Empty text means no likes were shown, so the first favorite writes "1 like".
            if(likesText.equals("")){
                likesText  = "1 like";
                likes[index].setText(likesText);
            }else{
                String[] split = likesText.split(" ");

                int likesCount;
                try {
                    likesCount = Integer.parseInt(split[0]);
                } catch (NumberFormatException e) {
                    // abbreviated counts such as "1K" are left unchanged
                    likesCount = 0;
                }
                // Counts of 1 to 999 go up by one: "1 like" becomes "2 likes" and "999 likes"
                // becomes "1000 likes" with no K form; a parse failure maps to 0 and fails this
                // test, so "3K likes" stays as it is.
                if(likesCount < 1000 && likesCount != 0){
                    likesCount = likesCount + 1;
                    likesText  = likesCount + " likes";
                    likes[index].setText(likesText);
                }
            }

            savePost[index].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.heart, 0 );
            alreadyFavorite[index] = "true";
            // Only a reply of exactly "100" leads to the confirmation toast; the filled heart
            // stays either way.
            PerformAddFavoriteRequest performAddFavoriteRequest = new PerformAddFavoriteRequest("https://www.feed-host.example/vAlpha/addFavorite.php", addFavoriteParams, CODE_POST_REQUEST);
            performAddFavoriteRequest.execute();
        }

    }

    /**
     * Sends the stored username for the user's own posts, otherwise the label text, so other
     * posters' profiles are opened by the shown name.
     */
    public void viewProfile(View view){
        int index = (Integer) view.getTag();
        if(posterUsername[index].getText().equals("You")){
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), UserProfileActivity.class);
            intent.putExtra("username", user);
            startActivity(intent);
        }else{
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), UserProfileActivity.class);
            intent.putExtra("username", posterUsername[index].getText());
            startActivity(intent);
        }
    }

    public void viewProfileFromComment(View view){
        String commenterUsername = (String) view.getTag();
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), UserProfileActivity.class);
        intent.putExtra("username", commenterUsername);
        startActivity(intent);
    }

    public void addComment(View view){
        int index = (Integer) view.getTag();

        String comment = add_comment[index].getText().toString();

        // Empty text or more than COMMENT_CHARACTER_LIMIT characters returns with no feedback;
        // TextUtils.isEmpty is false for spaces, so a space-only comment is still sent.
        if (TextUtils.isEmpty(comment) || comment.length() > COMMENT_CHARACTER_LIMIT){
            return;
        }else{
            HashMap<String, String> params = new HashMap<>();
            params.put("imageRef",imageRef[index]);
            params.put("username", user);
            params.put("comment", comment);

            PerformAddCommentRequest performAddCommentRequest = new PerformAddCommentRequest("https://www.feed-host.example/vAlpha/addComment.php", params, CODE_POST_REQUEST);
            performAddCommentRequest.execute();

            // Once cleared, a second tap finds empty text and returns, so the same text is not
            // sent twice.
            add_comment[index].setText("");

            // The comments screen starts without waiting for the add request's reply.
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ViewCommentsActivity.class);
            intent.putExtra("imageRef", imageRef[index]);
            startActivity(intent);
        }
    }

    public void viewComments(View view){
        // Reads the image ref that loadNewUi stored in the comments view's tag.
        String imageRef = (String)view.getTag();
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ViewCommentsActivity.class);
        intent.putExtra("imageRef", imageRef);
        startActivity(intent);
    }

    public void viewFavorites(View view){
        // Reads the image ref that loadNewUi stored in the likes view's tag.
        String imageRef = (String)view.getTag();
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ViewFavoritesActivity.class);
        intent.putExtra("imageRef", imageRef);
        startActivity(intent);
    }

    /**
     * Fetches product tags for the post at the tapped index; the popup opens only when the reply
     * arrives and its first object's isError is not "true".
     */
    public void search(View view){
        int index = (Integer) view.getTag();
        String imageRef = this.imageRef[index];

        HashMap<String, String> params = new HashMap<>();
        params.put("imageRef", imageRef);
        PerformGetTagsForImageRequest getTagsForImageRequest = new PerformGetTagsForImageRequest("https://www.feed-host.example/vAlpha/getTagsForImage.php", params, CODE_POST_REQUEST);
        getTagsForImageRequest.execute();

    }

    /**
     * Builds the tag popup with one search_popup row per object in tagsForImageArray, each holding
     * brand, product and color views. A JSONException ends the loop, yet the dialog still opens
     * with the rows added so far.
     */
    private void setupPopupUi(){
        tagIndex = 0;
        brandName = new String[tagLimit];
        productName = new String[tagLimit];
        productColor = new String[tagLimit];


        TextView [] brandName = new TextView[tagLimit];
        TextView [] productName = new TextView[tagLimit];
        TextView [] productColor = new TextView[tagLimit];

        LayoutInflater linflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout layout = (LinearLayout) linflater.inflate(R.layout.popup_window, null);

        //setup category title
        TextView searchTitle = (TextView) layout.findViewById(R.id.search_popup_title);
        searchTitle.setTypeface(typeface_medium);

        //setup text
        TextView searchText = (TextView) layout.findViewById(R.id.search_for_text);
        searchText.setTypeface(typeface_regular);


        try {

            while(tagIndex < tagLimit){
                View v = linflater.inflate(R.layout.search_popup, null);
                JSONObject searchobject = tagsForImageArray.getJSONObject(tagIndex);
                this.brandName[tagIndex] = searchobject.getString("brandName");
                this.productName[tagIndex] = searchobject.getString("productName");
                this.productColor[tagIndex] = searchobject.getString("productColor");

                brandName[tagIndex] = (TextView) v.findViewById(R.id.search_brand_name);
                productName[tagIndex] = (TextView) v.findViewById(R.id.search_product_name);
                productColor[tagIndex] = (TextView) v.findViewById(R.id.search_product_color);

                brandName[tagIndex].setText(this.brandName[tagIndex]);
                productName[tagIndex].setText(this.productName[tagIndex]);
                productColor[tagIndex].setText(this.productColor[tagIndex]);

                brandName[tagIndex].setTypeface(typeface_regular);
                productName[tagIndex].setTypeface(typeface_regular);
                productColor[tagIndex].setTypeface(typeface_regular);

                // Tags are keyed by view ids so one view can hold several values; each view stores
                // its own value plus those of the views before it, matching the keys the three
                // search handlers read.
                brandName[tagIndex].setTag(R.id.search_brand_name,this.brandName[tagIndex]);
                productName[tagIndex].setTag(R.id.search_brand_name,this.brandName[tagIndex]);
                productName[tagIndex].setTag(R.id.search_product_name,this.productName[tagIndex]);
                productColor[tagIndex].setTag(R.id.search_brand_name,this.brandName[tagIndex]);
                productColor[tagIndex].setTag(R.id.search_product_name,this.productName[tagIndex]);
                productColor[tagIndex].setTag(R.id.search_product_color,this.productColor[tagIndex]);

                layout.addView(v);

                ++tagIndex;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder.create();
        alert.setView(layout);
        alert.show();
        alert.setCanceledOnTouchOutside(true);
    }

    /**
     * Reuses the popup frame with subscription texts and adds one row per object in
     * subscribeArray; each row's tag holds the productID that subscribeToProduct sends.
     */
    private void setupSubscribePopupUi(){
        subscribeIndex = 0;
        fullProductName = new String[subscribeLimit];
        subscribeProductID = new String[subscribeLimit];


        TextView [] productName = new TextView[subscribeLimit];

        LayoutInflater linflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout layout = (LinearLayout) linflater.inflate(R.layout.popup_window, null);

        //setup category title
        TextView searchTitle = (TextView) layout.findViewById(R.id.search_popup_title);
        searchTitle.setText("S U B S C R I B E");
        searchTitle.setTypeface(typeface_medium);

        //setup text
        TextView searchText = (TextView) layout.findViewById(R.id.search_for_text);
        searchText.setText("Click on the product to subscribe: ");
        searchText.setTypeface(typeface_regular);


        try {

            while(subscribeIndex < subscribeLimit){
                View v = linflater.inflate(R.layout.subscribe_popup, null);

                JSONObject subscribeobject = subscribeArray.getJSONObject(subscribeIndex);

                this.fullProductName[subscribeIndex] = subscribeobject.getString("fullProductName");
                this.subscribeProductID[subscribeIndex] = subscribeobject.getString("productID");

                productName[subscribeIndex] = (TextView) v.findViewById(R.id.subscribe_product_name);

                productName[subscribeIndex].setText(this.fullProductName[subscribeIndex]);

                productName[subscribeIndex].setTypeface(typeface_regular);

                productName[subscribeIndex].setTag(this.subscribeProductID[subscribeIndex]);

                layout.addView(v);

                ++subscribeIndex;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder.create();
        alert.setView(layout);
        alert.show();
        alert.setCanceledOnTouchOutside(true);
    }


    //subscribe to product stuff
    public void subscribe(View view){

        // The index tag maps to the post's imageRef, the key for the subscription options lookup.
        int index = (Integer) view.getTag();
        String selectedImageRef = imageRef[index];

        // fetch subscription options for the image
        HashMap<String, String> subscribeParams = new HashMap<>();
        subscribeParams.put("imageRef",selectedImageRef);

        PerformGetSubscriptionOptionsRequest performGetSubscriptionOptionsRequest = new PerformGetSubscriptionOptionsRequest("https://www.feed-host.example/vAlpha/getSubscriptionOptions.php", subscribeParams, CODE_POST_REQUEST);
        performGetSubscriptionOptionsRequest.execute();

    }

    public void subscribeToProduct(View view){

        // The product ID comes from the tag set on the popup row.
        String selectedProductID = (String) view.getTag();
        SharedPreferences sharedpreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // This local shadows the user field; both are read from the same preferences key with an
        // empty default.
        String user = sharedpreferences.getString(usernameKey, "");

        HashMap<String, String> params = new HashMap<>();
        params.put("username", user);
        params.put("productID", selectedProductID);

        PerformSubscribeRequest performSubscribeRequest = new PerformSubscribeRequest("https://www.feed-host.example/vAlpha/subscribe.php", params, CODE_POST_REQUEST);
        performSubscribeRequest.execute();
    }


    public void editProfile(View view){
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), EditProfileActivity.class);
        startActivity(intent);
    }

    public void uploadContent(View view){
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), UploadPhotoActivity.class);
        startActivity(intent);
    }

    public void viewMyFeed(View view){
        Intent intent = new Intent(DynamicLandingActivity.this, MyFeedActivity.class);
        startActivity(intent);
    }





    //    load beauty content
    private class PerformGetBeautyFeedRequest extends AsyncTask<Void, Void, String> {
        /**
         * Request URL, POST fields and method code, fixed at construction; the same three fields
         * appear in every request task below.
         */
        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformGetBeautyFeedRequest(String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // RequestHandler does the network call on the background thread; any code other than
            // the two known ones makes the task return null.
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
                // The array is kept even for an error reply; limit and the screen change only on
                // success.
                beautyContentForFeedArray = new JSONArray(s);

                // Object 0 must hold isError: if it is missing or the array is empty, the
                // JSONException is caught and no posts are shown. The test ignores case, so "TRUE"
                // also stops here.
                JSONObject object = beautyContentForFeedArray.getJSONObject(0);

                final String error = "isError";

                if(object.getString(error).equalsIgnoreCase("true")){ // if error
                    return;
                }else{ //if no error
                    // limit is the full array length, so object 0, which carries isError, is also
                    // shown as the first post.
                    limit = beautyContentForFeedArray.length();
                    loadNewUi();

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


    }

    //    load tags for image
    private class PerformGetTagsForImageRequest extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformGetTagsForImageRequest(String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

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
                // Same reply shape as the feed: object 0 carries isError and, on success, is also
                // the first tag row.
                tagsForImageArray = new JSONArray(s);

                JSONObject object = tagsForImageArray.getJSONObject(0);

                final String error = "isError";

                if(object.getString(error).equalsIgnoreCase("true")){ // if error
                    return;
                }else{ //if no error
                    tagLimit = tagsForImageArray.length();
                    setupPopupUi();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


    }


    /**
     * Fetches one bitmap by URL off the UI thread and sets it on the given ImageView when done.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used; each caller passes exactly one.
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                URL url = new URL(urldisplay);

                // try-with-resources closes the stream even when decoding fails.
                try (InputStream in = url.openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }

            } catch (Exception e) {
                // Any failure, such as a malformed URL or a network error, is logged and leaves
                // bitmap null.
                Log.e("Error", "" + e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result clears the ImageView's image.
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Same steps as DownloadImageTask, used for poster and commenter profile pictures.
     */
    private class DownloadProfilePicTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadProfilePicTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                URL url = new URL(urldisplay);

                try (InputStream in = url.openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }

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

    //    add favorite to database
    private class PerformAddFavoriteRequest extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformAddFavoriteRequest(String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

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
            // Only the exact reply "100" counts as success and shows a toast; any other reply is
            // ignored.
            if (s.equals("100")) {
                // launch a confirmation
                messageToUser = "Added to favorite";
                Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();
            } else {

                return;
            }
        }

    }


    //    add to comments in data base
    private class PerformAddCommentRequest extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformAddCommentRequest(String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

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
            // The reply does not change anything either way; addComment has already started the
            // comments screen.
            if (s.equals("100")) {
                //Do nothing
            } else {

                return;
            }
        }

    }

    //    delete favorite from database
    private class PerformDeleteFavoriteRequest extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformDeleteFavoriteRequest(String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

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
            // The delete reply is not acted on; favorite() has already updated the heart and
            // count.
            if (s.equals("100")) {
                //do nothing
            } else {

                return;
            }
        }

    }



    //    subscribe
    private class PerformSubscribeRequest extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformSubscribeRequest(String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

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
            // A reply of exactly "100" shows the Subscribed toast; other replies show nothing.
            if (s.equals("100")) {
                // launch a confirmation
                messageToUser = "Subscribed";
                Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();
            } else {

                return;
            }
        }

    }

    //getFeatures() Request
    private class PerformGetFeaturesRequest extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformGetFeaturesRequest(String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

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
                // Unlike the other lists, this reply gives its count in numberOfFeatures on object
                // 0 instead of an isError flag; a missing field or a count of zero or less leaves
                // the feed without features.
                featuresArray = new JSONArray(s);

                JSONObject object = featuresArray.getJSONObject(0);

                final String countField = "numberOfFeatures";

                if(object.has(countField)){
                    String numberOfFeatures = object.getString(countField);
                    // Precondition: numberOfFeatures is a decimal integer string. The count, not
                    // the array length, bounds loadFeatures: a count of 3 reads objects 0 to 2.
                    featuresLimit = Integer.parseInt(numberOfFeatures);
                    if(featuresLimit > 0){
                        loadFeatures();
                    }else{
                        return;
                    }

                }else{
                    return;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


    }

    //get subscription options and display UI
    private class PerformGetSubscriptionOptionsRequest extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformGetSubscriptionOptionsRequest(String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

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
                // Object 0 carries isError and, on success, is also the first option row.
                subscribeArray = new JSONArray(s);

                JSONObject object = subscribeArray.getJSONObject(0);

                final String error = "isError";

                if(object.getString(error).equalsIgnoreCase("true")){ // if error
                    return;
                }else{ //if no error
                    subscribeLimit = subscribeArray.length();
                    setupSubscribePopupUi();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


    }

    public class JsInterface {

        @JavascriptInterface
        public void openAmazonLink(String link) {
            // Hands the link from page script to whichever app handles ACTION_VIEW for it; WebView
            // runs bridge calls on its own background thread, not the UI thread.
            Uri uri = Uri.parse(link);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

    }

}
