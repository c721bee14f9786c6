/*
 * Builds a scrollable feed of posts for the username stored in shared preferences, then handles
 * taps on that feed. onCreate posts the username to the feed endpoint. The feed task's
 * onPostExecute stores the returned JSON array and its length, then calls loadNewUi, which
 * inflates a post row, an optional latest-comment row and an add-comment row for each entry.
 * loadNewUi also tags views with either a row index or an image reference. The View-taking
 * handlers read those tags back against the per-row arrays to start other activities or fire
 * further background requests, and two of those requests open dialogs once their own JSON arrives.
 * Each request class runs its HTTP call in doInBackground through RequestHandler and applies the
 * result in onPostExecute, where the shared arrays and counts are written.
 */
package com.fennorix.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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

public class MyFeedActivity extends AppCompatActivity{

    /**
     * Image URLs are built by plain string concatenation, so the imageRef and profilePicRef values
     * from the server are appended to these folders as they are.
     */
    private static final String ROOT_URL = "https://www.feed-service.example/vAlpha/usr_images/";
    private static final String PROFILE_PIC_ROOT_URL = "https://www.feed-service.example/vAlpha/usr_images/profile_pics/";
    private static final String SHOP_ROOT_URL = "https://www.feed-service.example/vAlpha/shoppable_html/";
    /**
     * These codes only select which RequestHandler method doInBackground calls. Every task created
     * in this file is given CODE_POST_REQUEST, so the GET branch runs only if a caller passes
     * 1025.
     */
    private static final int CODE_POST_REQUEST = 1024;
    private static final int CODE_GET_REQUEST = 1025;
    /**
     * Upper bound, in characters as counted by String.length(), that addComment accepts. For
     * example, 1000 characters are sent but 1001 are dropped, with no request and no message.
     */
    private static final int COMMENT_CHARACTER_LIMIT = 1000;

    /**
     * Both typefaces are loaded once in onCreate and applied to every inflated text view, so the
     * row and popup builders depend on onCreate having run first.
     */
    private Typeface typeface_medium;
    private Typeface typeface_regular;
    /**
     * Preferences file and key that hold the logged-in username. An absent key yields an empty
     * string, which is still sent to the server.
     */
    public static final String PREFERENCES = "FENNORIX_USER_PREFERENCES";
    public static final String usernameKey = "usernameKey";
    private SharedPreferences prefs;
    private LinearLayout popupGroup;

    /**
     * Pixel width cap for post images. DownloadImageTask reads it on its worker thread, and images
     * wider than this are downsampled and then scaled to exactly this width.
     */
    private int maxWidth;
    /**
     * Row counts for the feed, the tag popup and the subscribe popup. Each one is set from its
     * JSON array's length just before its builder runs, because the builder sizes its arrays and
     * bounds its loop by it.
     */
    private int limit;
    private int tagLimit;
    /**
     * Loop cursors for the three builders. The click handlers declare their own local index, which
     * hides this field, so only loadNewUi moves this one.
     */
    private int index;
    private int tagIndex;
    private int subscribeLimit;
    private int subscribeIndex;
    /**
     * Feed container that loadNewUi appends rows to in order.
     */
    private LinearLayout viewGroup;
    /**
     * Per-row arrays indexed by feed position. An Integer view tag is an index into them, so
     * loadNewUi must have filled them, at length limit, before any handler reads them.
     */
    private String[] imageRef;
    /**
     * Holds the server's string, not a boolean: a row counts as favorited only when the value
     * equals "true", and favorite flips it locally between "true" and "false".
     */
    private String[] alreadyFavorite;
    private String messageToUser;
    private String[] brandName;
    private String[] productName;
    private String[] productColor;
    private String[] fullProductName;
    private String[] subscribeProductID;
    private String username;
    private String profilePicRef;
    private String favoritesCount;
    private String user;
    private ImageView[] posterProfilePic;
    private TextView[] posterUsername;
    private TextView page_title;
    private TextView[] postType;
    private TextView[] savePost;
    private ImageView[] userPost;
    private TextView[] likes;
    private TextView[] comments;
    private EditText[] add_comment;
    private TextView[] postProductBrand;
    private TextView[] postProductName;
    private TextView[] postProductColor;
    /**
     * Latest JSON responses of the feed, tag and subscription-option requests. Each is replaced by
     * its task's onPostExecute, and the matching builder reads the array stored just before it was
     * called.
     */
    private JSONArray beautyContentForFeedArray;
    private JSONArray tagsForImageArray;
    private JSONArray subscribeArray;

    /**
     * Fonts and the username are loaded before the request starts because loadNewUi, which runs
     * later from the response, uses both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_landing_page);

        typeface_medium = Typeface.createFromAsset(getAssets(), "fonts/montserrat_medium.ttf");
        typeface_regular = Typeface.createFromAsset(getAssets(), "fonts/montserrat_regular.ttf");

        maxWidth = 800;

        prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // An empty string is used when no username was saved, and it is posted as loggedInUser
        // unchanged.
        user = prefs.getString(usernameKey, "");

        HashMap<String, String> params = new HashMap<>();
        params.put("loggedInUser", user);
        // The request runs asynchronously. onCreate returns at once, and the feed stays empty
        // until the response reaches onPostExecute.
        PerformGetMyFeedRequest myFeedRequest = new PerformGetMyFeedRequest("https://www.feed-service.example/vAlpha/getMyFeed.php", params, CODE_POST_REQUEST);
        myFeedRequest.execute();
    }

    /**
     * Builds entries 0 to limit-1 of beautyContentForFeedArray. For each entry it appends the post
     * row, then a latest-comment row if the entry has numberOfComments, then an add-comment row. A
     * JSONException stops the loop but keeps the rows already added; later rows never appear and
     * their array slots stay null.
     */
    public void loadNewUi() {
        index = 0;
        viewGroup = (LinearLayout) findViewById(R.id.feed);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The arrays are recreated at length limit on each call, so indices from older tags refer
        // to the new rows.
        imageRef = new String[limit];
        alreadyFavorite = new String[limit];
        posterProfilePic = new ImageView[limit];
        postType = new TextView[limit];
        posterUsername = new TextView[limit];
        savePost = new TextView[limit];
        userPost = new ImageView[limit];
        likes = new TextView[limit];
        comments = new TextView[limit];
        add_comment = new EditText[limit];

        try {
            while(index < limit) {
                // The row is inflated with a null parent, so the root's layout attributes from XML
                // are not resolved against a parent. addView then gives it default layout params.
                View posts_feed = layoutInflater.inflate(R.layout.posts_feed, null);
                JSONObject feed = beautyContentForFeedArray.getJSONObject(index);
                // username, profilePicRef and favoritesCount are shared fields overwritten on
                // every iteration. Only imageRef and alreadyFavorite are kept per row for the
                // handlers.
                username = feed.getString("username");
                imageRef[index] = feed.getString("imageRef");
                profilePicRef = feed.getString("profilePicRef");
                favoritesCount = feed.getString("favoritesCount");
                alreadyFavorite[index] = feed.getString("alreadyFavorite");

                posterProfilePic[index] = (ImageView) posts_feed.findViewById(R.id.profile_icon_on_post);
                // Each download is its own AsyncTask, so pictures fill in one by one after the
                // rows are already on screen.
                new DownloadProfilePicTask(posterProfilePic[index]).execute(PROFILE_PIC_ROOT_URL+profilePicRef);
                // The row index stored here is what viewProfile casts back to look up
                // posterUsername.
                posterProfilePic[index].setTag(index);
                // The logged-in user's own posts show "You". viewProfile compares against this
                // exact text to send the real username instead.
                if(user.equals(username)) {
                    posterUsername[index] = (TextView) posts_feed.findViewById(R.id.username_text_on_post);
                    posterUsername[index].setTypeface(typeface_regular);
                    posterUsername[index].setText("You");
                } else {
                    posterUsername[index] = (TextView) posts_feed.findViewById(R.id.username_text_on_post);
                    posterUsername[index].setTypeface(typeface_regular);
                    posterUsername[index].setText(username);
                }
                postType[index] = (TextView) posts_feed.findViewById(R.id.post_type);
                postType[index].setTypeface(typeface_regular);
                postType[index].setText("added a photo");
                userPost[index] = (ImageView) posts_feed.findViewById(R.id.user_post);
                // The image starts loading now. Its tag is the imageRef String that openPost casts
                // and forwards.
                new DownloadImageTask(userPost[index]).execute(ROOT_URL+imageRef[index]);
                userPost[index].setTag(imageRef[index]);
                savePost[index] = (TextView) posts_feed.findViewById(R.id.save_post);
                // favorite reads this index tag. The filled heart is set only when the flag is
                // exactly "true"; otherwise the layout's own icon stays.
                savePost[index].setTag(index);
                if (alreadyFavorite[index].equals("true")) {
                    savePost[index].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.heart, 0);
                }
                likes[index] = (TextView) posts_feed.findViewById(R.id.likes);
                likes[index].setTypeface(typeface_medium);
                // The imageRef tag on the likes view is the String that viewFavorites forwards.
                likes[index].setTag(imageRef[index]);
                // search and subscribe both cast a tag to an integer index into imageRef, and
                // these two views carry that row index.
                posts_feed.findViewById(R.id.search).setTag(index);
                posts_feed.findViewById(R.id.notify).setTag(index);

                // Integer division truncates the count: 2500 shows "2K likes", 1999999 shows "1M
                // likes" and 1 shows "1 like". A count of 0 or below matches no branch and leaves
                // the layout's text. A non-numeric value throws NumberFormatException, which the
                // JSONException catch does not handle.
                int favoritesCountInteger = Integer.parseInt(favoritesCount);
                if ( favoritesCountInteger >= 1000000) {
                    int millions = favoritesCountInteger/1000000;
                    likes[index].setText(""+millions+"M likes");
                }
                else if (favoritesCountInteger >= 1000) {
                    int thousands = favoritesCountInteger/1000;
                    likes[index].setText(""+thousands+"K likes");
                }
                else if (favoritesCountInteger > 0 && favoritesCountInteger != 1) {
                    likes[index].setText(favoritesCount+" likes");
                }
                else if (favoritesCountInteger == 1) {
                    likes[index].setText(favoritesCount+" like");
                }

                // An entry with numberOfComments must also carry commenterUsername,
                // commenterProfilePicRef, commentID and comment. If any is missing, a
                // JSONException ends the loop before this post is added.
                if (feed.has("numberOfComments")) {
                    String numberOfComments = feed.getString("numberOfComments");
                    String commenterUsername = feed.getString("commenterUsername");
                    String commenterProfilePicRef = feed.getString("commenterProfilePicRef");
                    String commentID = feed.getString("commentID");
                    String comment = feed.getString("comment");

                    comments[index] = (TextView) posts_feed.findViewById(R.id.comments);
                    comments[index].setTypeface(typeface_medium);
                    // This imageRef tag is the String that viewComments forwards. The count below
                    // is formatted the same way as likes; for example, 1500 shows "1K comments".
                    comments[index].setTag(imageRef[index]);

                    int numberOfCommentsInteger = Integer.parseInt(numberOfComments);
                    if ( numberOfCommentsInteger >= 1000000) {
                        int millions = numberOfCommentsInteger/1000000;
                        comments[index].setText(""+millions+"M comments");
                    }
                    else if (numberOfCommentsInteger >= 1000) {
                        int thousands = numberOfCommentsInteger/1000;
                        comments[index].setText(""+thousands+"K comments");
                    }
                    else if (numberOfCommentsInteger > 0 && numberOfCommentsInteger != 1) {
                        comments[index].setText(numberOfComments+" comments");
                    }
                    else if (numberOfCommentsInteger == 1) {
                        comments[index].setText(numberOfComments+" comment");
                    }

                    // The post row is added before its comment row so the latest comment sits
                    // directly beneath it.
                    viewGroup.addView(posts_feed);
                    View posted_comment = layoutInflater.inflate(R.layout.posted_comment, null);
                    ImageView commenterProfileIcon = (ImageView) posted_comment.findViewById(R.id.commenter_profile_icon_on_post);
                    new DownloadProfilePicTask(commenterProfileIcon).execute(PROFILE_PIC_ROOT_URL+commenterProfilePicRef);
                    // The commenter's username is stored as the tag, and viewProfileFromComment
                    // casts it to a String.
                    commenterProfileIcon.setTag(commenterUsername);

                    TextView commenterUsernameText = (TextView) posted_comment.findViewById(R.id.commenter_username_text_on_post);
                    commenterUsernameText.setTypeface(typeface_medium);
                    commenterUsernameText.setText(commenterUsername);

                    TextView commentText = (TextView) posted_comment.findViewById(R.id.posted_comment);
                    commentText.setTypeface(typeface_regular);
                    commentText.setText(comment);

                    viewGroup.addView(posted_comment);
                } else {
                    viewGroup.addView(posts_feed);
                }
                // Every post, with or without comments, ends with an add-comment row.
                View add_comment_on_feed_post = layoutInflater.inflate(R.layout.add_comment, null);
                add_comment[index] = (EditText) add_comment_on_feed_post.findViewById(R.id.add_comment_on_feed_post);
                add_comment[index].setTypeface(typeface_regular);
                Button button = (Button) add_comment_on_feed_post.findViewById(R.id.add_comment_on_feed_post_button);
                button.setTypeface(typeface_medium);
                // addComment uses this button's index tag to find both the EditText and the
                // imageRef for this row.
                button.setTag(index);
                viewGroup.addView(add_comment_on_feed_post);
                index++;
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * The tag must be the imageRef String set on userPost. It is passed to the fullscreen screen
     * as the "imageRef" extra.
     */
    public void openPost(View view) {
        String imgRef = (String) view.getTag();
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), FullscreenPostActivity.class);
        intent.putExtra("imageRef", imgRef);
        startActivity(intent);
    }

    /**
     * The three search handlers read keyed tags set in setupPopupUi. They pass brand; then brand
     * and product; then brand, product and color. A tap on a later field therefore searches more
     * narrowly.
     */
    public void searchBrandName(View view) {
        String getBrandName = (String) view.getTag(R.id.search_brand_name);
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), BeautyProductSearchResultsActivity.class);
        intent.putExtra("brandName", getBrandName);
        startActivity(intent);
    }

    public void searchProductName(View view) {
        String getBrandName = (String) view.getTag(R.id.search_brand_name);
        String getProductName = (String) view.getTag(R.id.search_product_name);
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), BeautyProductSearchResultsActivity.class);
        intent.putExtra("brandName", getBrandName);
        intent.putExtra("productName", getProductName);
        startActivity(intent);
    }

    public void searchProductColor(View view) {
        String getBrandName = (String) view.getTag(R.id.search_brand_name);
        String getProductName = (String) view.getTag(R.id.search_product_name);
        String getProductColor = (String) view.getTag(R.id.search_product_color);
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), BeautyProductSearchResultsActivity.class);
        intent.putExtra("brandName", getBrandName);
        intent.putExtra("productName", getProductName);
        intent.putExtra("productColor", getProductColor);
        startActivity(intent);
    }

    /**
     * Reads the username from preferences again instead of using the user field, with the same
     * key. The view's tag is the productID String set in setupSubscribePopupUi.
     */
    public void subscribeToProduct(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String username = sharedPreferences.getString(usernameKey, "");
        String getProductID = (String) view.getTag();

        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("productID", getProductID);
        PerformSubscribeRequest subscribeRequest = new PerformSubscribeRequest("https://www.feed-service.example/vAlpha/subscribe.php", params, CODE_POST_REQUEST);
        subscribeRequest.execute();
    }

    /**
     * Toggles the row before the server answers: the icon and flag change at once, then the
     * matching request is sent. The response is never used to revert them. For example, if row 2
     * has "true", tapping shows the outline heart, stores "false" and POSTs username and
     * imageRef[2] to deleteFavorite; tapping again sends addFavorite.
     */
    public void favorite(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String username = sharedPreferences.getString(usernameKey, "");
        int index = (Integer) view.getTag();

        if (alreadyFavorite[index].equals("true")) {
            savePost[index].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.heart_outline_white, 0);
            alreadyFavorite[index] = "false";
            String imgRef = imageRef[index];
            HashMap<String, String> params = new HashMap<>();
            params.put("username", username);
            params.put("imageRef", imgRef);
            PerformDeleteFavoriteRequest deleteFavoriteRequest = new PerformDeleteFavoriteRequest("https://www.feed-service.example/vAlpha/deleteFavorite.php", params, CODE_POST_REQUEST);
            deleteFavoriteRequest.execute();

        } else {
            String imgRef = imageRef[index];
            savePost[index].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.heart, 0);
            alreadyFavorite[index] = "true";
            HashMap<String, String> params = new HashMap<>();
            params.put("username", username);
            params.put("imageRef", imgRef);
            PerformAddFavoriteRequest addFavoriteRequest = new PerformAddFavoriteRequest("https://www.feed-service.example/vAlpha/addFavorite.php", params, CODE_POST_REQUEST);
            addFavoriteRequest.execute();
        }
    }

    /**
     * The row index tag selects posterUsername. The "You" text maps to the stored user as a
     * String. Otherwise the displayed text is sent as a CharSequence through that overload of
     * putExtra.
     */
    public void viewProfile(View view){
        int index = (Integer) view.getTag();
        if(posterUsername[index].getText().equals("You")) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), UserProfileActivity.class);
            intent.putExtra("username", user);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), UserProfileActivity.class);
            intent.putExtra("username", posterUsername[index].getText());
            startActivity(intent);
        }
    }

    /**
     * Sends the row's imageRef to the tag endpoint. The popup appears only after the response
     * arrives, and only if the first element's isError is not "true".
     */
    public void search(View view) {
        int index = (int) view.getTag();
        String imgRef = imageRef[index];

        HashMap<String, String> params = new HashMap<>();
        params.put("imageRef", imgRef);
        PerformGetTagsForImageRequest tagsForImageRequest = new PerformGetTagsForImageRequest("https://www.feed-service.example/vAlpha/getTagsForImage.php", params, CODE_POST_REQUEST);
        tagsForImageRequest.execute();

    }

    /**
     * The three views of each tag row get cumulative keyed tags: brand holds brand; product holds
     * brand and product; color holds all three. These match the extras the three search handlers
     * read. The local TextView arrays hide the fields with the same names.
     */
    private void setupPopupUi() { //this method inflates the search_popup for text views
        tagIndex = 0;
        brandName = new String[tagLimit];
        productName = new String[tagLimit];
        productColor = new String[tagLimit];
        TextView[] postProductBrand = new TextView[tagLimit];
        TextView[] postProductName = new TextView[tagLimit];
        TextView[] postProductColor = new TextView[tagLimit];

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout popup_window = (LinearLayout) layoutInflater.inflate(R.layout.popup_window, null);
        TextView search_popup_title = (TextView) popup_window.findViewById(R.id.search_popup_title);
        search_popup_title.setTypeface(typeface_medium);
        TextView search_for_text = (TextView) popup_window.findViewById(R.id.search_for_text);
        search_for_text.setTypeface(typeface_regular);

        // If a JSONException stops this loop, the dialog below still opens with the rows built so
        // far.
        try {
            while(tagIndex < tagLimit) {
                View searchPopup = layoutInflater.inflate(R.layout.search_popup, null);

                JSONObject postTags = tagsForImageArray.getJSONObject(tagIndex);
                brandName[tagIndex] = postTags.getString("brandName");
                productName[tagIndex] = postTags.getString("productName");
                productColor[tagIndex] = postTags.getString("productColor");

                postProductBrand[tagIndex] = (TextView) searchPopup.findViewById(R.id.search_brand_name);
                postProductName[tagIndex] = (TextView) searchPopup.findViewById(R.id.search_product_name);
                postProductColor[tagIndex] = (TextView) searchPopup.findViewById(R.id.search_product_color);

                postProductBrand[tagIndex].setText(brandName[tagIndex]);
                postProductName[tagIndex].setText(productName[tagIndex]);
                postProductColor[tagIndex].setText(productColor[tagIndex]);

                postProductBrand[tagIndex].setTypeface(typeface_regular);
                postProductName[tagIndex].setTypeface(typeface_regular);
                postProductColor[tagIndex].setTypeface(typeface_regular);

                // Keyed tags use resource IDs as keys, so each view can carry several values at
                // once.
                postProductBrand[tagIndex].setTag(R.id.search_brand_name, brandName[tagIndex]);
                postProductName[tagIndex].setTag(R.id.search_brand_name, brandName[tagIndex]);
                postProductName[tagIndex].setTag(R.id.search_product_name, productName[tagIndex]);
                postProductColor[tagIndex].setTag(R.id.search_brand_name, brandName[tagIndex]);
                postProductColor[tagIndex].setTag(R.id.search_product_name, productName[tagIndex]);
                postProductColor[tagIndex].setTag(R.id.search_product_color, productColor[tagIndex]);

                popup_window.addView(searchPopup);
                tagIndex++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A new dialog is built on every call and not stored, so each tap on search opens its own
        // dialog. Tapping outside it cancels it.
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).create();
        dialog.setView(popup_window);
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);

    }

    /**
     * Reuses the popup_window layout but overwrites its title and prompt. Each product row is
     * tagged with its productID String for subscribeToProduct.
     */
    private void setupSubscribePopupUi() {
        subscribeIndex = 0;
        fullProductName = new String[subscribeLimit];
        subscribeProductID = new String[subscribeLimit];
        TextView[] textViews = new TextView[subscribeLimit];

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout popup_window = (LinearLayout) layoutInflater.inflate(R.layout.popup_window, null);
        TextView search_popup_title = (TextView) popup_window.findViewById(R.id.search_popup_title);
        search_popup_title.setText("S U B S C R I B E");
        search_popup_title.setTypeface(typeface_medium);
        TextView search_for_text = (TextView) popup_window.findViewById(R.id.search_for_text);
        search_for_text.setText("Click on the product to subscribe: ");
        search_for_text.setTypeface(typeface_regular);
        try{
            while(subscribeIndex < subscribeLimit) {
                View subscribe_popup = layoutInflater.inflate(R.layout.subscribe_popup, null);
                JSONObject products = subscribeArray.getJSONObject(subscribeIndex);
                fullProductName[subscribeIndex] = products.getString("fullProductName");
                subscribeProductID[subscribeIndex] = products.getString("productID");

                textViews[subscribeIndex] = (TextView) subscribe_popup.findViewById(R.id.subscribe_product_name);
                textViews[subscribeIndex].setText(fullProductName[subscribeIndex]);
                textViews[subscribeIndex].setTypeface(typeface_regular);
                textViews[subscribeIndex].setTag(subscribeProductID[subscribeIndex]);

                popup_window.addView(subscribe_popup);
                subscribeIndex++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The dialog is shown even when the array yields no rows, with only the title and prompt.
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).create();
        dialog.setView(popup_window);
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * The row index tag selects imageRef, which is posted to get subscription options.
     * setupSubscribePopupUi runs only after that response arrives.
     */
    public void subscribe(View view) {
        int index = (Integer) view.getTag();
        String imgRef = imageRef[index];

        HashMap<String, String> params = new HashMap<>();
        params.put("imageRef", imgRef);
        PerformGetSubscriptionOptionsRequest subscriptionOptionsRequest = new PerformGetSubscriptionOptionsRequest("https://www.feed-service.example/vAlpha/getSubscriptionOptions.php", params, CODE_POST_REQUEST);
        subscriptionOptionsRequest.execute();
    }

    /**
     * Empty text, or text over the character limit, is ignored without feedback. Otherwise the
     * comment is sent, the box is cleared and the comments screen opens without waiting for the
     * request's response.
     */
    public void addComment(View view) {
        int index = (Integer) view.getTag();
        String comment = add_comment[index].getText().toString();
        if(!TextUtils.isEmpty(comment) && comment.length() <= COMMENT_CHARACTER_LIMIT) {
            HashMap<String, String> params = new HashMap<>();
            params.put("imageRef", imageRef[index]);
            params.put("username", user);
            params.put("comment", comment);
            PerformAddCommentRequest addCommentRequest = new PerformAddCommentRequest("https://www.feed-service.example/vAlpha/addComment.php", params, CODE_POST_REQUEST);
            addCommentRequest.execute();
            add_comment[index].setText("");
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ViewCommentsActivity.class);
            intent.putExtra("imageRef", imageRef[index]);
            startActivity(intent);
        }
    }

    /**
     * The tag is the commenter username String set on the commenter icon in loadNewUi.
     */
    public void viewProfileFromComment(View view) {
        String username = (String) view.getTag();
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), UserProfileActivity.class);
        intent.putExtra("username", username);
        startActivity(intent);
    }

    public void viewComments(View view) {
        String imgRef = (String) view.getTag();
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ViewCommentsActivity.class);
        intent.putExtra("imageRef", imgRef);
        startActivity(intent);
    }

    public void viewFavorites(View view) {
        String imgRef = (String) view.getTag();
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ViewFavoritesActivity.class);
        intent.putExtra("imageRef", imgRef);
        startActivity(intent);
    }

    /**
     * This handler finishes the activity, so the feed is not left on the back stack. The other
     * navigation handlers here leave it there.
     */
    public void changeUserSettings(View view) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), EditProfileActivity.class);
        startActivity(intent);
        finish();
    }

    public void goHome(View view) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), HomeActivity.class);
        startActivity(intent);
    }

    /**
     * Starts a new instance of this activity, which fetches the feed again in its own onCreate.
     * The current instance stays beneath it.
     */
    public void viewMyFeed(View view) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), MyFeedActivity.class);
        startActivity(intent);
    }

    public void uploadContent(View view) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), UploadPhotoActivity.class);
        startActivity(intent);
    }

    public void salesDiscounts(View view) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), SalesDiscountsActivity.class);
        startActivity(intent);
    }

    /**
     * Fetches the feed. The url, params and request code are captured at construction for
     * doInBackground.
     */
    private class PerformGetMyFeedRequest extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformGetMyFeedRequest(String url, HashMap<String, String> params, int requestCode) {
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

            // Returns the raw response body from RequestHandler, or null when the code is neither
            // constant.
            if (requestCode == CODE_POST_REQUEST) //this is POST method
                return requestHandler.sendPostRequest(url, params);

            if (requestCode == CODE_GET_REQUEST) //this is GET method
                return requestHandler.sendGetRequest(url);
            return null;
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            try {
                // The response is a JSON array whose first object carries isError. "true" in any
                // letter case shows the empty-feed toast; otherwise every element is treated as a
                // post. An empty array, or a first object without isError, throws JSONException
                // here and is only logged.
                beautyContentForFeedArray = new JSONArray(str);
                if(beautyContentForFeedArray.getJSONObject(0).getString("isError").equalsIgnoreCase("true")) {
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.toast_one,null);
                    TextView textView = (TextView) layout.findViewById(R.id.toast_text);
                    textView.setText("Hey "+user+"!\nThere's nothing in your feed.\n Like a photo, follow a user, or subscribe to see stuff here.");
                    Toast toast = new Toast(getApplicationContext());
                    toast.setView(layout);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                } else {
                    // limit has to be set before loadNewUi because it sizes the per-row arrays and
                    // bounds the loop.
                    limit = beautyContentForFeedArray.length();
                    loadNewUi();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a favorite. Its response only decides whether a confirmation toast appears.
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

            if (requestCode == CODE_POST_REQUEST) //this is POST method
                return requestHandler.sendPostRequest(url, params);

            if (requestCode == CODE_GET_REQUEST) //this is GET method
                return requestHandler.sendGetRequest(url);
            return null;
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            // The body must equal exactly "100", so any extra whitespace or other text skips the
            // toast.
            if(str.equals("100")) {
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast_one,null);
                TextView textView = (TextView) layout.findViewById(R.id.toast_text);
                textView.setText("Added to favorite.");
                Toast toast = new Toast(getApplicationContext());
                toast.setView(layout);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Removes a favorite. The response is compared but triggers nothing, since favorite already
     * updated the icon and flag.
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

            if (requestCode == CODE_POST_REQUEST) //this is POST method
                return requestHandler.sendPostRequest(url, params);

            if (requestCode == CODE_GET_REQUEST) //this is GET method
                return requestHandler.sendGetRequest(url);
            return null;
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            if(str.equals("100")) {
            }
        }
    }

    /**
     * Fetches the product tags for one image and opens the search dialog from them.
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

            if (requestCode == CODE_POST_REQUEST) //this is POST method
                return requestHandler.sendPostRequest(url, params);

            if (requestCode == CODE_GET_REQUEST) //this is GET method
                return requestHandler.sendGetRequest(url);
            return null;
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            try {
                tagsForImageArray = new JSONArray(str);
                if(!tagsForImageArray.getJSONObject(0).getString("isError").equalsIgnoreCase("true")) {
                    // tagLimit has to be set before setupPopupUi, which sizes its arrays from it.
                    // When isError is "true", nothing is shown.
                    tagLimit = tagsForImageArray.length();
                    setupPopupUi();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the products a post can be subscribed to and opens the subscribe dialog from them.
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

            if (requestCode == CODE_POST_REQUEST) //this is POST method
                return requestHandler.sendPostRequest(url, params);

            if (requestCode == CODE_GET_REQUEST) //this is GET method
                return requestHandler.sendGetRequest(url);
            return null;
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            try {
                subscribeArray = new JSONArray(str);
                if(!subscribeArray.getJSONObject(0).getString("isError").equalsIgnoreCase("true")) {
                    // subscribeLimit has to be set before setupSubscribePopupUi for the same
                    // reason. An empty array throws at getJSONObject(0) and is only logged.
                    subscribeLimit = subscribeArray.length();
                    setupSubscribePopupUi();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a subscription. Only a body equal to "100" produces the short "Subscribed" toast.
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

            if (requestCode == CODE_POST_REQUEST) //this is POST method
                return requestHandler.sendPostRequest(url, params);

            if (requestCode == CODE_GET_REQUEST) //this is GET method
                return requestHandler.sendGetRequest(url);
            return null;
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            if(str.equals("100")) {
                messageToUser = "Subscribed";
                Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends a new comment. Its response causes no visible change, because addComment has already
     * opened the comments screen.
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

            if (requestCode == CODE_POST_REQUEST) //this is POST method
                return requestHandler.sendPostRequest(url, params);

            if (requestCode == CODE_GET_REQUEST) //this is GET method
                return requestHandler.sendGetRequest(url);
            return null;
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            if(str.equals("100")) {
            }
        }
    }

    /**
     * Downloads one profile picture at full size into the ImageView given at construction.
     * loadNewUi creates a separate task for each picture.
     */
    private class DownloadProfilePicTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        public DownloadProfilePicTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }
        @Override
        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            Bitmap bmp = null;
            try {
                InputStream in = new java.net.URL(urlDisplay).openStream();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", "" + e.getMessage());
                e.printStackTrace();
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null bitmap clears the ImageView instead of keeping an earlier image.
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Downloads a post image, limiting its width to maxWidth and keeping the aspect ratio.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }
        @Override
        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            Bitmap mBitmap = null;
            try {
                // first pass reads only the bounds, second pass decodes the (sub-sampled) image
                InputStream in = new java.net.URL(urlDisplay).openStream();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, the decoder returns no bitmap and only fills
                // outWidth and outHeight.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);

                // Example with maxWidth 800: a 1600x1200 image gives ratio 0.5 and finalHeight
                // 600. The sample size is 100/round(50) = 2, so the decoder yields about 800x600,
                // which is then scaled to exactly 800x600.
                if(options.outWidth > maxWidth) {
                    float ratio = (float) maxWidth / options.outWidth;
                    int finalHeight = Math.round(options.outHeight * ratio);
                    int scale = 100;
                    // Another example: a 3000-pixel width gives ratio 0.2667, round(26.67) = 27
                    // and 100/27 = 3. BitmapFactory rounds 3 down to the power of two 2, producing
                    // about 1500 pixels wide, which createScaledBitmap then brings down to 800.
                    options.inSampleSize = scale / Math.round(scale * ratio);
                    options.inJustDecodeBounds = false;
                    // The bounds pass consumed the stream, so it is closed and the URL is opened
                    // again for a second download.
                    in.close();
                    in = new java.net.URL(urlDisplay).openStream();
                    Bitmap resized = BitmapFactory.decodeStream(in, null, options);
                    in.close();
                    // filter=false picks nearest-neighbour scaling. If the decode returned null,
                    // this call throws, and the catch below logs it and returns null.
                    mBitmap = Bitmap.createScaledBitmap(resized, maxWidth, finalHeight, false);
                } else {
                    // Images at or under the cap also need a fresh stream after the bounds pass,
                    // so every post image is downloaded twice.
                    in.close();
                    in = new java.net.URL(urlDisplay).openStream();
                    mBitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
            } catch (Exception e) {
                Log.e("Error", "" + e.getMessage());
                e.printStackTrace();
            }
            return mBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread. A null result from a failed download clears the view.
            bmImage.setImageBitmap(result);
        }
    }
}
