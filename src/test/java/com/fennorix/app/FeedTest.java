/*
 * Robolectric tests of the feed screens, the comment and likers screens, the sales screen and the
 * navigation buttons, against the local backend. Each test first seeds data with Backend calls
 * (users, approved posts, favourites, comments), then opens a screen built with an intent and any
 * string extras. row() polls the screen's feed LinearLayout until the child whose likes view is
 * tagged with the imageRef shows up. A post's comments and its comment box follow it as later
 * children, which below() reaches.
 */
package com.fennorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The feeds, likes, comments, sales and the navigation buttons. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /**
     * The one product every approved post here is tagged with.
     */
    private static final String[] LIP = {"Lipstick", "Velvetine", "Matte Lip Cream", "Ruby Red"};

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    /**
     * extras are key, value pairs; an odd count makes extras[i + 1] throw.
     */
    private static <T extends Activity> T open(Class<T> cls, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Takes and checks the intent the first screen started, then builds the new screen from that
     * same intent, so its extras arrive.
     */
    private static <T extends Activity> T openStarted(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, Backend.assertStarted(from, cls)).setup().get();
    }

    private static LinearLayout feed(Activity a) {
        return a.findViewById(R.id.feed);
    }

    /** The posts_feed row of that post (its likes text carries the imageRef), once the feed shows it. */
    private static View row(Activity a, String imageRef) {
        // A one-element array, because the lambda cannot assign a local. If several children
        // match, the last one wins.
        View[] found = new View[1];
        Backend.waitFor("post " + imageRef, () -> {
            for (int i = 0; i < feed(a).getChildCount(); i++) {
                View likes = feed(a).getChildAt(i).findViewById(R.id.likes);
                if (likes != null && imageRef.equals(likes.getTag())) found[0] = feed(a).getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The feed child n places below this one. */
    private static View below(View row, int n) {
        // An offset past the last child gives null, since getChildAt returns null out of range.
        LinearLayout parent = (LinearLayout) row.getParent();
        return parent.getChildAt(parent.indexOfChild(row) + n);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void waitForText(Activity a, String text) {
        Backend.waitFor(text, () -> !Backend.withText(feed(a), text).isEmpty());
    }

    private static int heart(View row) {
        // The right-hand compound drawable (index 2) of save_post, traced back to the resource it
        // was made from, so it can be compared with R.drawable ids.
        return shadowOf(((TextView) row.findViewById(R.id.save_post)).getCompoundDrawables()[2]).getCreatedFromResId();
    }

    @Test
    public void homeShowsPosterLikesFirstCommentAndCommentBox() {
        String other = Backend.newUser("fo");
        String theirs = Backend.approvedPost(other, LIP);
        // The last newUser is the one logged in, so this post shows "You" while the other user's
        // shows their name.
        String mine = Backend.approvedPost(Backend.newUser("fm"), LIP);
        Backend.post("addFavorite.php", "username", other, "imageRef", mine);
        Backend.post("addComment.php", "username", other, "imageRef", mine, "comment", "Lovely shade");
        HomeActivity home = open(HomeActivity.class);
        View post = row(home, mine);
        assertEquals("You", text(post, R.id.username_text_on_post));
        assertEquals("1 like", text(post, R.id.likes));
        assertEquals(View.GONE, post.findViewById(R.id.search).getVisibility());
        assertEquals(View.GONE, post.findViewById(R.id.notify).getVisibility());
        // The first comment sits one child below the post, and the comment box two below.
        assertEquals(other, text(below(post, 1), R.id.commenter_username_text_on_post));
        assertEquals("Lovely shade", text(below(post, 1), R.id.posted_comment));
        assertNotNull(below(post, 2).findViewById(R.id.add_comment_on_feed_post));
        assertEquals(other, text(row(home, theirs), R.id.username_text_on_post));
    }

    @Test
    public void landingShowsFeaturesAboveThePostsAndOpensOne() {
        String mine = Backend.approvedPost(Backend.newUser("fl"), LIP);
        DynamicLandingActivity landing = open(DynamicLandingActivity.class);
        View post = row(landing, mine);
        waitForText(landing, "Red lips, five ways");
        View title = Backend.withText(feed(landing), "Red lips, five ways").get(0);
        // The feature block comes before the post in the feed.
        assertTrue(feed(landing).indexOfChild((View) title.getParent()) < feed(landing).indexOfChild(post));
        title.performClick();
        // The tap opens a dialog whose web view loads the feature page.
        WebView page = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.the_feature);
        assertEquals("https://shop.example/features/red-lips", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void myFeedShowsALikedPost() {
        String poster = Backend.newUser("fp");
        String liked = Backend.approvedPost(poster, LIP);
        // The liker is the last user created, so it is the one logged in, and My feed shows the
        // post it liked.
        Backend.post("addFavorite.php", "username", Backend.newUser("ff"), "imageRef", liked);
        String request = "POST https://www.feed-service.example/vAlpha/getMyFeed.php";
        // Baseline for the log, which grows across tests; the wait below needs the count to rise
        // past it.
        long before = Backend.logged(request);
        MyFeedActivity myFeed = open(MyFeedActivity.class);
        assertEquals(poster, text(row(myFeed, liked), R.id.username_text_on_post));
        Backend.waitFor("My feed over https", () -> Backend.logged(request) > before);
    }

    @Test
    public void myFeedWithNothingLikedOrSubscribedSaysSo() {
        String me = Backend.newUser("fe");
        open(MyFeedActivity.class);
        // The toast greets the logged-in user, the last one newUser created.
        String nothing = "Hey " + me + "!\nThere's nothing in your feed.\n Like a photo, follow a user, or subscribe to see stuff here.";
        Backend.waitFor("empty feed toast", () -> nothing.equals(Backend.toastText()));
    }

    @Test
    public void heartLikesAndUnlikesAPost() {
        String ref = Backend.approvedPost(Backend.newUser("fq"), LIP);
        // Logs in a second user, so the hearts below are that user's, not the poster's.
        Backend.newUser("fh");
        HomeActivity home = open(HomeActivity.class);
        View post = row(home, ref);
        post.findViewById(R.id.save_post).performClick();
        assertEquals(R.drawable.heart, heart(post));
        assertEquals("1 like", text(post, R.id.likes));

        // A fresh HomeActivity reads the like back from the backend, and the heart is filled there
        // too.
        View reopened = row(open(HomeActivity.class), ref);
        assertEquals("1 like", text(reopened, R.id.likes));
        assertEquals(R.drawable.heart, heart(reopened));
        reopened.findViewById(R.id.save_post).performClick();
        assertEquals(R.drawable.heart_outline_white, heart(reopened));

        View again = row(open(HomeActivity.class), ref);
        // With no likes, the text is empty rather than "0 likes".
        assertEquals("", text(again, R.id.likes));
        assertEquals(R.drawable.heart_outline_white, heart(again));
    }

    @Test
    public void likesTextListsTheLikers() {
        String ref = Backend.approvedPost(Backend.newUser("fr"), LIP);
        String a = Backend.newUser("fa");
        String b = Backend.newUser("fb");
        Backend.post("addFavorite.php", "username", a, "imageRef", ref);
        Backend.post("addFavorite.php", "username", b, "imageRef", ref);
        HomeActivity home = open(HomeActivity.class);
        row(home, ref).findViewById(R.id.likes).performClick();
        ViewFavoritesActivity likers = openStarted(home, ViewFavoritesActivity.class);
        waitForText(likers, a);
        waitForText(likers, b);
    }

    @Test
    public void commentBoxOnHomeStoresTheCommentAndOpensTheComments() {
        String ref = Backend.approvedPost(Backend.newUser("fc"), LIP);
        HomeActivity home = open(HomeActivity.class);
        View box = below(row(home, ref), 1);
        ((EditText) box.findViewById(R.id.add_comment_on_feed_post)).setText("Which shade is this?");
        box.findViewById(R.id.add_comment_on_feed_post_button).performClick();
        ViewCommentsActivity comments = openStarted(home, ViewCommentsActivity.class);
        assertEquals(ref, comments.getIntent().getStringExtra("imageRef"));
        waitForText(comments, "Which shade is this?");
    }

    @Test
    public void commentsScreenShowsThePostAndEveryCommentAndAddsOne() {
        String poster = Backend.newUser("fv");
        String ref = Backend.approvedPost(poster, LIP);
        Backend.post("addComment.php", "username", poster, "imageRef", ref, "comment", "First look");
        Backend.post("addComment.php", "username", poster, "imageRef", ref, "comment", "Second look");
        // The controller is kept so the screen can be read again through screen.get() after the
        // comment is sent.
        ActivityController<ViewCommentsActivity> screen = Robolectric.buildActivity(ViewCommentsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewCommentsActivity.class).putExtra("imageRef", ref)).setup();
        ViewCommentsActivity comments = screen.get();
        assertEquals("You", text(row(comments, ref), R.id.username_text_on_post));
        assertEquals(1, Backend.withText(feed(comments), "First look").size());
        assertEquals(1, Backend.withText(feed(comments), "Second look").size());
        ((EditText) comments.findViewById(R.id.add_comment_on_feed_post)).setText("Third look");
        comments.findViewById(R.id.add_comment_on_feed_post_button).performClick();
        // the same screen shows the post again with every comment, the new one included, and an empty box
        Backend.waitFor("the new comment", () -> Backend.withText(feed(screen.get()), "Third look").stream()
                .anyMatch(v -> v.getId() == R.id.posted_comment));
        row(screen.get(), ref);
        assertEquals(1, Backend.withText(feed(screen.get()), "First look").size());
        assertEquals("", text(screen.get().getWindow().getDecorView(), R.id.add_comment_on_feed_post));
    }

    @Test
    public void countTextsSayOneLikeOrNLikes() {
        String poster = Backend.newUser("fk");
        String none = Backend.approvedPost(poster, LIP);
        String two = Backend.approvedPost(poster, LIP);
        String one = Backend.approvedPost(poster, LIP);
        // Each newUser logs in as itself, so the last user made here is the one logged in when
        // home opens.
        for (String u : new String[] {Backend.newUser("fk"), Backend.newUser("fk")}) {
            Backend.post("addFavorite.php", "username", u, "imageRef", two);
            Backend.post("addComment.php", "username", u, "imageRef", two, "comment", "nice");
        }
        Backend.post("addFavorite.php", "username", poster, "imageRef", one);
        Backend.post("addComment.php", "username", poster, "imageRef", one, "comment", "mine");
        HomeActivity home = open(HomeActivity.class);
        // Worked counts: 0 gives empty texts, 1 gives "1 like" and "1 comment", and 2 gives "2
        // likes" and "2 comments".
        assertEquals("", text(row(home, none), R.id.likes));
        assertEquals("", text(row(home, none), R.id.comments));
        assertEquals("2 likes", text(row(home, two), R.id.likes));
        assertEquals("2 comments", text(row(home, two), R.id.comments));
        assertEquals("1 like", text(row(home, one), R.id.likes));
        assertEquals("1 comment", text(row(home, one), R.id.comments));
    }

    @Test
    public void salesScreenSaysThereAreNoSales() {
        open(SalesDiscountsActivity.class);
        // The toast is read straight after setup, with no wait, so the screen posts it while
        // opening.
        assertEquals("We didn't find any sales/discounts.\n Check back later.", Backend.toastText());
    }

    @Test
    public void navigationButtonsOpenTheirScreens() {
        HomeActivity home = open(HomeActivity.class);
        // Button label and the activity it must start. Each click is read off the started queue
        // right away, so the checks stay in order.
        Object[][] nav = {{"Settings", EditProfileActivity.class}, {"Home", HomeActivity.class}, {"My feed", MyFeedActivity.class},
                {"Upload", UploadPhotoActivity.class}, {"Sales", SalesDiscountsActivity.class}};
        for (Object[] n : nav) {
            Backend.click(home, (String) n[0]);
            assertEquals(((Class<?>) n[1]).getName(), Backend.nextStarted(home).getComponent().getClassName());
        }
        DynamicLandingActivity landing = open(DynamicLandingActivity.class);
        // The landing screen's "Profile" button leads to the same settings screen as "Settings" on
        // home.
        Backend.click(landing, "Profile");
        assertEquals(EditProfileActivity.class.getName(), Backend.nextStarted(landing).getComponent().getClassName());
    }
}
