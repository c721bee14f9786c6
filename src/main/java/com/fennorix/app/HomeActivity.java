/*
 * Builds a home feed for the logged-in user and lets them favorite posts, comment on them and open
 * other screens. onCreate reads the saved username and starts a background POST. When it
 * completes, its onPostExecute parses the JSON array, sets limit and calls loadNewUi, which
 * inflates one block of views per post and fills parallel arrays indexed by post position. The
 * click handlers read either that index or the post's image reference back from the tags loadNewUi
 * sets, so they only work after loadNewUi has run. Images load through separate AsyncTasks that
 * decode on a background thread and set the bitmap on the main thread.
 */
package com.fennorix.app;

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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {
    private String username;
    private LinearLayout viewGroup;
    /**
     * Parallel per-post arrays sized to limit in loadNewUi, where element i belongs to the i-th
     * object of the feed array; handlers reach them through the integer index stored in a view
     * tag.
     */
    private TextView[] posterUsername, postType, savePost, search, notify, likes, comments;
    private EditText[] add_comment;
    private ImageView[] userPost, cover;
    private ImageView[] posterProfilePic;
    /**
     * beautyContentForFeedArray holds the parsed feed response, and loadNewUi reads one JSONObject
     * per index from it.
     */
    private JSONArray beautyContentForFeedArray, featuresArray, subscribeArray, tagsForImageArray;
    /**
     * imageRef[i] identifies post i; it is the tag of the post image, likes and comments views,
     * and it is sent with favorite and comment requests.
     */
    private String[] imageRef, coverRef, linkRef, titleRef, brandName;
    private String profilePicRef;
    private Typeface typeface_bold, typeface_medium, typeface_regular;
    /**
     * index is the loop counter of loadNewUi; the click handlers declare their own local index,
     * which shadows this field.
     */
    private int index, tagIndex;
    /**
     * limit is set to the feed array length just before loadNewUi and sizes every per-post array.
     */
    private int limit, tagLimit;
    /**
     * Width in pixels above which DownloadImageTask shrinks a post image; onCreate sets it to 800.
     */
    private int maxWidth;
    /**
     * Holds only the current post's count while loadNewUi iterates; it is overwritten for each
     * post.
     */
    private String favoritesCount;
    /**
     * Per-post favorite flag as a string; only the exact value "true" counts as favorited, and
     * favorite() flips it between "true" and "false".
     */
    private String[] alreadyFavorite;

    private SharedPreferences prefs;
    /**
     * The username is stored in this preferences file under usernameKey.
     */
    public static final String PREFERENCES = "FENNORIX_USER_PREFERENCES";
    public static final String usernameKey = "usernameKey";

    private String user;
    private String messageToUser;
    private LinearLayout popupGroup;

    /**
     * addComment ignores comments longer than this many characters and gives no message.
     */
    private static final int COMMENT_CHARACTER_LIMIT = 1000;

    private static final String ROOT_URL = "http://www.photofeed.example/vAlpha/usr_images/";
    private static final String PROFILE_PIC_ROOT_URL = "http://www.photofeed.example/vAlpha/usr_images/profile_pics/";
    private static final String SHOP_ROOT_URL = "http://www.photofeed.example/vAlpha/shoppable_html/";

    // constants
    private static final int CODE_POST_REQUEST = 1024;
    /**
     * Each request task checks its requestCode in doInBackground: CODE_POST_REQUEST sends the
     * params map, CODE_GET_REQUEST sends only the url.
     */
    private static final int CODE_GET_REQUEST = 1025;


    /**
     * Loads the fonts, restores the user and starts the feed request; the feed views are built
     * later, once the response arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // custom typeface
        typeface_bold = Typeface.createFromAsset(getAssets(), "fonts/montserrat_bold.ttf");
        typeface_medium = Typeface.createFromAsset(getAssets(), "fonts/montserrat_medium.ttf");
        typeface_regular = Typeface.createFromAsset(getAssets(), "fonts/montserrat_regular.ttf");

        // get the session of the user
        prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Returns "" when no username is saved. The value is sent as loggedInUser and also
        // compared with each poster's name to show "You".
        user = prefs.getString(usernameKey, "");

        // DownloadImageTask reads maxWidth on a background thread, so it must be set before any
        // image task starts.
        maxWidth = 800;

        HashMap<String, String> params = new HashMap<>();
        params.put("loggedInUser", user);

        // The response is handled in PerformGetBeautyFeedRequest.onPostExecute on the main thread,
        // which calls loadNewUi.
        PerformGetBeautyFeedRequest beautyFeedRequest= new PerformGetBeautyFeedRequest("http://www.photofeed.example/vAlpha/getFeed.php", params, CODE_POST_REQUEST);
        beautyFeedRequest.execute();
    }

    /**
     * For each post it adds these to the feed container in order: the post block, the first
     * comment (only when the post has comments) and a comment box.
     */
    public void loadNewUi()
    {
        // Resetting index lets a second call start again from the first post of the feed array.
        index = 0;

        viewGroup = (LinearLayout) findViewById(R.id.feed);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Fresh arrays replace any earlier ones, so the handlers only see views created by the
        // latest call.
        imageRef = new String[limit];
        alreadyFavorite = new String[limit];
        posterProfilePic = new ImageView[limit];
        postType = new TextView[limit];
        posterUsername = new TextView[limit];
        savePost = new TextView[limit];
        search = new TextView[limit];
        notify = new TextView[limit];

        userPost = new ImageView[limit];
        likes = new TextView[limit];
        comments = new TextView[limit];
        add_comment = new EditText[limit];

        try {
            while (index < limit) {
                View child = inflater.inflate(R.layout.posts_feed, null);
                // A JSONException from any post (a missing index or key) jumps to the catch below
                // and ends the loop, keeping the posts already added.
                JSONObject jsonObject = beautyContentForFeedArray.getJSONObject(index);

                // username, profilePicRef and favoritesCount are shared fields rewritten on every
                // pass, so they only hold the current post's values.
                username = jsonObject.getString("username");
                imageRef[index] = jsonObject.getString("imageRef");
                profilePicRef = jsonObject.getString("profilePicRef");
                favoritesCount = jsonObject.getString("favoritesCount");
                alreadyFavorite[index] = jsonObject.getString("alreadyFavorite");

                // user profile image
                posterProfilePic[index] = (ImageView) child.findViewById(R.id.profile_icon_on_post);
                new DownloadProfilePicTask(posterProfilePic[index]).execute(PROFILE_PIC_ROOT_URL + profilePicRef);
                // viewProfile reads this integer tag to find posterUsername for the same post.
                posterProfilePic[index].setTag(index);

                // user who posted the content
                // if user then set username to 'you'
                if (username.equals(user)) {
                    // A post by the logged-in user shows "You", and viewProfile relies on that
                    // text to open the user's own profile.
                    posterUsername[index] = (TextView) child.findViewById(R.id.username_text_on_post);
                    posterUsername[index].setTypeface(typeface_regular);
                    posterUsername[index].setText("You");
                } else {
                    posterUsername[index] = (TextView) child.findViewById(R.id.username_text_on_post);
                    posterUsername[index].setTypeface(typeface_regular);
                    posterUsername[index].setText(username);
                }

                // type of recent activity
                postType[index] = (TextView) child.findViewById(R.id.post_type);
                postType[index].setTypeface(typeface_regular);
                postType[index].setText("added a photo");

                // user post image
                userPost[index] = (ImageView) child.findViewById(R.id.user_post);
                new DownloadImageTask(userPost[index]).execute(ROOT_URL + imageRef[index]);
                // openPost reads this tag to open the image full screen.
                userPost[index].setTag(imageRef[index]);

                // favorite button, filled heart if already favorited
                savePost[index] = (TextView) child.findViewById(R.id.save_post);
                savePost[index].setTypeface(typeface_bold);
                // favorite() reads this integer tag to find the post's arrays.
                savePost[index].setTag(index);

                // Any value other than "true" keeps the heart drawable defined in the layout.
                if (alreadyFavorite[index].equals("true"))
                {
                    savePost[index].setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.heart,0);
                }

                // users who liked the post
                likes[index] = (TextView) child.findViewById(R.id.likes);
                likes[index].setTypeface(typeface_medium);
                // viewFavorites reads this tag to show who liked the post.
                likes[index].setTag(imageRef[index]);

                // Home has no search or subscribe, so hide them
                search[index] = (TextView) child.findViewById(R.id.search);
                search[index].setVisibility(View.GONE);
                notify[index] = (TextView) child.findViewById(R.id.notify);
                notify[index].setVisibility(View.GONE);

                // The count is abbreviated by integer division, so it is truncated, not rounded.
                // For example 2,500,000 gives "2M likes", 1,999 gives "1K likes", 999 gives "999
                // likes" and 1 gives "1 like". A count of 0 matches no branch and keeps the
                // layout's text.
                int favoritesCountInteger =Integer.parseInt( favoritesCount);

                if (favoritesCountInteger >= 1000000)
                {
                    int likesToSet = favoritesCountInteger / 1000000;
                    likes[index].setText(likesToSet+"M likes");

                }else if (favoritesCountInteger >= 1000)
                {
                    int likesToSetK = favoritesCountInteger / 1000;
                    likes[index].setText(likesToSetK+"K likes");

                }
                else if (favoritesCountInteger > 0 && favoritesCountInteger != 1)
                {
                    likes[index].setText(favoritesCount+" likes");
                }
                else if (favoritesCountInteger == 1)
                {
                    likes[index].setText(favoritesCount+" like");
                }

                // Only objects that carry numberOfComments get a comment count and a first-comment
                // view; the others add the post block alone.
                if (jsonObject.has("numberOfComments"))
                {
                    String numberOfComments = jsonObject.getString("numberOfComments");
                    String commenterUsername = jsonObject.getString("commenterUsername");
                    String commenterProfilePicRef = jsonObject.getString("commenterProfilePicRef");
                    jsonObject.getString("commentID");
                    String commentText = jsonObject.getString("comment");

                    // display the number of comments to view

                    comments[index] = (TextView) child.findViewById(R.id.comments);
                    comments[index].setTypeface(typeface_medium);
                    comments[index].setTag(imageRef[index]);

                    int numberOfCommentsInteger = Integer.parseInt(numberOfComments);

                    // Same abbreviation as likes: 12,345 comments shows "12K comments", and 0
                    // leaves the text as laid out.
                    if (numberOfCommentsInteger >= 1000000)
                    {
                        int commentsToSet = numberOfCommentsInteger / 1000000;
                        comments[index].setText(commentsToSet+"M comments");

                    }else if(numberOfCommentsInteger >= 1000)
                    {
                        int commentsToSetK = numberOfCommentsInteger / 1000;
                        comments[index].setText(commentsToSetK + "K comments");

                    }else if (numberOfCommentsInteger > 0 && numberOfCommentsInteger !=1 )
                    {
                        comments[index].setText(numberOfComments+" comments");
                    }
                    else if (numberOfCommentsInteger == 1)
                    {
                        comments[index].setText(numberOfComments+" comment");
                    }



                    // The post block is added before the comment view, so the first comment
                    // appears under its post.
                    viewGroup.addView(child);

                    // display the first comment of this chain of comments

                    View displayComment = inflater.inflate(R.layout.posted_comment, null);

                    // display the first comment of this chain of comments
                    ImageView commentsUserProfilePic = (ImageView) displayComment.findViewById(R.id.commenter_profile_icon_on_post);
                    new DownloadProfilePicTask(commentsUserProfilePic).execute(PROFILE_PIC_ROOT_URL + commenterProfilePicRef);
                    // viewProfileFromComment reads this username tag.
                    commentsUserProfilePic.setTag(commenterUsername);

                    TextView commentsUsername = (TextView) displayComment.findViewById(R.id.commenter_username_text_on_post);
                    commentsUsername.setTypeface(typeface_medium);
                    commentsUsername.setText(commenterUsername);

                    TextView commentsText = (TextView) displayComment.findViewById(R.id.posted_comment);
                    commentsText.setTypeface(typeface_regular);
                    commentsText.setText(commentText);



                    viewGroup.addView(displayComment);

                } else {
                    viewGroup.addView(child);
                }

                // textbox to add comment on post
                View postComment = inflater.inflate(R.layout.add_comment, null);
                add_comment[index] = (EditText) postComment.findViewById(R.id.add_comment_on_feed_post);
                add_comment[index].setTypeface(typeface_regular);
                Button addCommentBtn = (Button) postComment.findViewById(R.id.add_comment_on_feed_post_button);
                addCommentBtn.setTypeface(typeface_medium);
                // addComment reads this index to find both the EditText and the imageRef.
                addCommentBtn.setTag(index);
                viewGroup.addView(postComment);

                // A post finished without a JSONException advances the counter; an exception
                // leaves the loop for good.
                index++;
            }
        }catch(JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Toggles the post's favorite state in the UI at once, then sends an add or a delete request
     * for the image.
     */
    public void favorite(View view)
    {
        // Integer index set as the tag of savePost in loadNewUi.
        int index = (int) view.getTag();

        // 1. check if the alreadyFavorite[index] corresponding to the position in imageRef[] array is true
        // 1.1 If true, then remove from favorite.
        // 1.2 Else add to favorite.

        if (alreadyFavorite[index].equals("true"))
        {
            // remove from database
            savePost[index].setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.heart_outline_white,0);
            // The flag flips before the server replies, so the next tap takes the other branch
            // whatever the reply.
            alreadyFavorite[index] = "false";

            // update likes
            try {
                // Decrements the number before the first space. "12 likes" becomes 11 and shows
                // "11 likes"; "1 like" becomes 0 and shows "". "2K likes" throws
                // NumberFormatException and stays as it was.
                int likesPresentCountInt = Integer.parseInt(likes[index].getText().toString().split(" ")[0]) - 1;
                // An empty text stands for zero, which the add branch below turns into "1 like".
                likes[index].setText(likesPresentCountInt == 0 ? "" : likesPresentCountInt == 1 ? "1 like" : likesPresentCountInt + " likes");
            } catch (NumberFormatException e) {
                // abbreviated counts such as "1K likes" are left unchanged
            }

            // remove
            String imageRefSelected = imageRef[index];

            // the HashMap stores the parameters of your request
            HashMap<String, String> params = new HashMap<>();
            params.put("username", user);
            params.put("imageRef", imageRefSelected);

            // then call the instance of the AsyncTask Class and pass this HashMap as a parameter
            PerformDeleteFavoriteRequest deleteFavoriteRequest = new PerformDeleteFavoriteRequest("http://www.photofeed.example/vAlpha/deleteFavorite.php", params, CODE_POST_REQUEST);
            // The new icon and count stay in place whatever the response; this task's
            // onPostExecute does nothing in either case.
            deleteFavoriteRequest.execute();


        }else
        {
            // add to database
            // update likes
            String imageRefSelected = imageRef[index];
            String likesPresentCount = likes[index].getText().toString();

            // Empty text means no likes are shown, so the first favorite becomes "1 like".
            if (likesPresentCount.equals(""))
            {
                likesPresentCount = "1 like";
                likes[index].setText(likesPresentCount);
            }else
            {
                try {
                    // For example "1 like" parses to 1 and becomes "2 likes". Counts of 1000 or
                    // more only appear abbreviated, fail to parse here and stay unchanged.
                    int likesPresentCountInt = Integer.parseInt(likesPresentCount.split(" ")[0]);

                    // Values of 1000 or more, and 0, leave the text as it is.
                    if (likesPresentCountInt < 1000 && likesPresentCountInt != 0)
                    {
                        likesPresentCountInt = likesPresentCountInt + 1;
                        likesPresentCount = likesPresentCountInt + " likes";
                        likes[index].setText(likesPresentCount);
                    }
                } catch (NumberFormatException e) {
                    // abbreviated counts such as "1K likes" are left unchanged
                }
            }


            savePost[index].setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.heart,0);
            // The state is set before the request goes out, so the UI shows the favorite even if
            // the request fails.
            alreadyFavorite[index] = "true";
            // the HashMap stores the parameters of your request
            HashMap<String, String> params = new HashMap<>();
            params.put("username", user);
            params.put("imageRef", imageRefSelected);

            // then call the instance of the AsyncTask Class and pass this HashMap as a parameter
            PerformAddFavoriteRequest addFavoriteRequest = new PerformAddFavoriteRequest("http://www.photofeed.example/vAlpha/addFavorite.php", params, CODE_POST_REQUEST);
            // The reply string is checked in PerformAddFavoriteRequest.onPostExecute.
            addFavoriteRequest.execute();

        }
    }

    // profile picture of users on post
    public void viewProfile(View view) {
        // The index comes from the posterProfilePic tag set in loadNewUi.
        int index = (int) view.getTag();
        // "You" is display text, not a username, so the stored user is sent in its place.
        if (posterUsername[index].getText().equals("You"))
        {
            final Intent intent = new Intent();
            intent.setClass(getApplicationContext(), UserProfileActivity.class);
            intent.putExtra("username", user);
            startActivity(intent);
        }else
        {
            final Intent intent = new Intent();
            intent.setClass(getApplicationContext(), UserProfileActivity.class);
            // Sends the displayed name as a CharSequence extra.
            intent.putExtra("username", posterUsername[index].getText());
            startActivity(intent);
        }

    }

    public void viewProfileFromComment(View view){
        // get the username of the commenter
        String commenterUsernameSent = (String) view.getTag();
        Intent callingIntent = new Intent();
        callingIntent.setClass(getApplicationContext(), UserProfileActivity.class);
        callingIntent.putExtra("username", commenterUsernameSent);
        startActivity(callingIntent);
    }

    public void addComment(View view)
    {
        int index = (int) view.getTag();
        String typedComment = add_comment[index].getText().toString();

        // A comment that is empty or over COMMENT_CHARACTER_LIMIT does nothing at all: nothing is
        // sent, the box is not cleared and nothing opens.
        if (!TextUtils.isEmpty(typedComment)) {
            if (typedComment.length() <= COMMENT_CHARACTER_LIMIT) {

                // call perform add comment request
                // the HashMap stores the parameters of your request
                HashMap<String, String> params = new HashMap<>();
                params.put("imageRef", imageRef[index]);
                params.put("username", user);
                params.put("comment", typedComment);

                // then call the instance of the AsyncTask Class and pass this HashMap as a parameter
                PerformAddCommentRequest addCommentRequest = new PerformAddCommentRequest("http://www.photofeed.example/vAlpha/addComment.php", params, CODE_POST_REQUEST);
                // The comments screen starts right after execute() without waiting for the reply,
                // so it may open before the server has stored the comment.
                addCommentRequest.execute();

                // The box is cleared as soon as the request starts, whatever the outcome.
                add_comment[index].setText("");

                // view all comments on the post
                Intent postIntent = new Intent();
                postIntent.setClass(getApplicationContext(), ViewCommentsActivity.class);
                postIntent.putExtra("imageRef", imageRef[index]);
                startActivity(postIntent);
            }
        }

    }

    public void viewComments(View view)
    {
        // The tag is the post's imageRef, set on the comments view in loadNewUi.
        String image_ref = (String) view.getTag();
        Intent postIntent = new Intent();
        postIntent.setClass(getApplicationContext(), ViewCommentsActivity.class);
        postIntent.putExtra("imageRef", image_ref);
        startActivity(postIntent);

    }

    public void viewFavorites(View view)
    {
        // The tag is the post's imageRef, set on the likes view in loadNewUi.
        String imageRefCalled = (String) view.getTag();
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ViewFavoritesActivity.class);
        intent.putExtra("imageRef", imageRefCalled);
        startActivity(intent);
    }

    public void openPost(View view)
    {
        // The tag is the imageRef set on the post image in loadNewUi.
        String image_ref = (String) view.getTag();
        Intent postIntent = new Intent();
        postIntent.setClass(getApplicationContext(), FullscreenPostActivity.class);
        postIntent.putExtra("imageRef", image_ref);
        startActivity(postIntent);

    }

    /**
     * Navigation handlers like this one start the target activity without extras.
     */
    public void changeUserSettings(View view){
        final Intent intent = new Intent();
        intent.setClass(getApplicationContext(), EditProfileActivity.class);
        startActivity(intent);
    }

    /**
     * Starts HomeActivity again; a newly created instance fetches the feed again in onCreate.
     */
    public void goHome(View view) {
        final Intent intent = new Intent();
        intent.setClass(getApplicationContext(), HomeActivity.class);
        startActivity(intent);
    }

    public void viewMyFeed(View view) {
        final Intent intent = new Intent();
        intent.setClass(getApplicationContext(), MyFeedActivity.class);
        startActivity(intent);
    }

    public void uploadContent(View view) {
        final Intent intent = new Intent();
        intent.setClass(getApplicationContext(), UploadPhotoActivity.class);
        startActivity(intent);
    }

    public void salesDiscounts(View view) {
        final Intent intent = new Intent();
        intent.setClass(getApplicationContext(), SalesDiscountsActivity.class);
        startActivity(intent);
    }

    //inner class to perform network request extending an AsyncTask
    private class PerformAddFavoriteRequest extends AsyncTask<Void, Void, String> {
        /**
         * Request URL, form parameters and request code, kept for doInBackground.
         */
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
        protected String doInBackground(Void... v) {
            // Runs off the main thread. Returns the reply string from RequestHandler, or null for
            // a code that is neither POST nor GET.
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

            // Shows a centred custom toast only when the reply is exactly "100"; any other reply
            // shows nothing.
            if (s.equals("100")) {
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast_one,null);
                TextView toast_text = (TextView) layout.findViewById(R.id.toast_text);
                toast_text.setText("Added to favorite.");

                Toast toast = new Toast(getApplicationContext());
                toast.setView(layout);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }


    //inner class to perform network request extending an AsyncTask
    private class PerformDeleteFavoriteRequest extends AsyncTask<Void, Void, String> {
        /**
         * Holds the same three values as PerformAddFavoriteRequest, used the same way.
         */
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
        protected String doInBackground(Void... v) {
            // Dispatches on requestCode exactly like the other request tasks.
            RequestHandler requestHandler = new RequestHandler();

            if (requestCode == CODE_POST_REQUEST)
                return requestHandler.sendPostRequest(url, params);

            if (requestCode == CODE_GET_REQUEST)
                return requestHandler.sendGetRequest(url);

            return null;
        }

        /**
         * Whatever the reply, no UI change follows, because favorite() has already updated the
         * heart and count.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (s.equals("100"))
            {

            }

        }
    }

    /**
     * Sends a new comment with imageRef, username and comment text as POST parameters.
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
        protected String doInBackground(Void... v) {
            // Dispatches on requestCode exactly like the other request tasks.
            RequestHandler requestHandler = new RequestHandler();

            if (requestCode == CODE_POST_REQUEST)
                return requestHandler.sendPostRequest(url, params);

            if (requestCode == CODE_GET_REQUEST)
                return requestHandler.sendGetRequest(url);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Whatever the reply, the screen does not change, because addComment has already
            // cleared the box and opened the comments screen.
            super.onPostExecute(s);

            if (s.equals("100"))
            {

            }

        }
    }

    //inner class to perform network request extending an AsyncTask
    private class PerformGetBeautyFeedRequest extends AsyncTask<Void, Void, String> {
        /**
         * Carries the loggedInUser parameter built in onCreate.
         */
        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformGetBeautyFeedRequest(String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... v) {
            // Sends the feed request off the main thread and returns the raw reply for
            // onPostExecute.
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

            try{
                // Parses the whole reply as a JSON array. An empty array makes getJSONObject(0)
                // throw, which is caught below, so no feed is drawn.
                beautyContentForFeedArray = new JSONArray(s);
                // Only the first element's isError is checked: "true" in any case, or "TRUE",
                // skips the feed, and any other value builds it from every element.
                if (!beautyContentForFeedArray.getJSONObject(0).getString("isError").equalsIgnoreCase("true")) {

                    // limit must be set before loadNewUi, because it sizes every per-post array
                    // there.
                    limit = beautyContentForFeedArray.length();
                    loadNewUi();

                }

            }catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
    }



    /**
     * Downloads a post image and shrinks it to maxWidth when it is wider, to limit bitmap memory.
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
                // The URL is opened up to twice: a first pass reads only the size, and a second
                // pass decodes the pixels.
                InputStream in = new java.net.URL(urldisplay).openStream();

                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds the decode fills outWidth and outHeight without
                // allocating pixels, but it uses up the stream.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);


                // Example with a 1600×1200 image: ratio 0.5, finalHeight 600, percent 50,
                // inSampleSize 2. It decodes at 800×600 and is then scaled to 800×600. With a 1000
                // px width: ratio 0.8, percent 80, 100/80 = 1, so it decodes at full size and
                // createScaledBitmap does all the shrinking.
                if( options.outWidth > maxWidth )
                {
                    float ratio = (float)maxWidth / options.outWidth;
                    int finalHeight = Math.round( options.outHeight * ratio );

                    final int percent = Math.round( 100.0f*ratio );
                    options.inSampleSize = 100/percent;

                    options.inJustDecodeBounds = false;
                    // The first stream has already been read, so a new one is opened for the real
                    // decode.
                    in.close();
                    in = new java.net.URL(urldisplay).openStream();

                    final Bitmap sampled = BitmapFactory.decodeStream(in, null, options);
                    in.close();


                    // Produces exactly maxWidth wide with the height from the same ratio, keeping
                    // the aspect ratio. The false flag turns off filtering.
                    bitmap = Bitmap.createScaledBitmap(sampled, maxWidth, finalHeight, false);


                } else {

                    // Images no wider than maxWidth are decoded at their own size from a new
                    // stream.
                    in.close();
                    in = new java.net.URL(urldisplay).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }


            } catch (Exception e) {
                // Any failure is logged and null is returned.
                Log.e("Error", "" + e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result clears the ImageView.
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Loads profile pictures at their own size, with none of the downscaling used for post images.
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
                InputStream in = new java.net.URL(urldisplay).openStream();
                // Decodes straight from the stream in one pass; any exception leaves bitmap null.
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", "" + e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread; a null bitmap clears the icon.
            bmImage.setImageBitmap(result);
        }
    }
}
