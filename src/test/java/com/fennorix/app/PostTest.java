package com.fennorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A post full screen, its tags, search results with ads, subscribing, the shoppable page. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {
    private static final String[] RUBY = {"Lipstick", "Velvetine", "Matte Lip Cream", "Ruby Red"};

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    @Test
    public void fullscreenPostDotSearchShopSubscribe() throws Exception {
        String user = Backend.newUser("fs");
        String[] beige = {"Foundation", "Velvetine", "Silk Foundation", "Warm Beige"};
        String other = Backend.approvedPost(user, beige);
        String ref = Backend.approvedPost(user, Base64.getEncoder().encodeToString(Backend.png(640, 480)), 200, 100, beige);
        String bare = Backend.approvedPost(user, "", 10, 20, beige); // a post whose photo the server lacks
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FullscreenPostActivity post = openFullscreen(home, ref);

        // one dot where the tag's point (200, 100) of the photo, wider than the screen, is drawn
        List<View> dots = waitForDots(post);
        assertEquals(1, dots.size());
        ImageView photo = post.findViewById(R.id.uploaded_user_beauty_image);
        Backend.waitFor("photo laid out", () -> photo.getWidth() > 0 && !photo.isLayoutRequested());
        float[] point = {200, 100};
        photo.getImageMatrix().mapPoints(point);
        assertEquals(photo.getLeft() + point[0], dots.get(0).getX(), 0.5);
        assertEquals(photo.getTop() + point[1], dots.get(0).getY(), 0.5);
        dots.get(0).performClick();
        assertEquals("Velvetine Silk Foundation Warm Beige", ((TextView) post.findViewById(R.id.tag_full_name)).getText().toString());

        Backend.click(post, "Search");
        ViewGroup strip = post.findViewById(R.id.search_scrolling_feed);
        Backend.waitFor("search strip", () -> withTag(strip, other) != null);
        // the lacking photo (the newest result) loads first; the strip goes on, and that post still shows its tag dot
        Backend.waitFor("older result's image", () -> ((ImageView) withTag(strip, other)).getDrawable() != null);
        withTag(strip, bare).performClick();
        waitForDots(Robolectric.buildActivity(FullscreenPostActivity.class, assertStarted(post, FullscreenPostActivity.class, bare)).setup().get());
        withTag(strip, other).performClick();
        Intent small = assertStarted(post, FullscreenPostActivity.class, other);

        // on the 1 px wide image, which is centred, the dot is at the tag's point (10, 20)
        View dot = waitForDots(Robolectric.buildActivity(FullscreenPostActivity.class, small).setup().get()).get(0);
        assertEquals(post.getResources().getDisplayMetrics().widthPixels / 2 + 10, dot.getX(), 0.01);
        assertEquals(20f, dot.getY(), 0.01);

        Backend.click(post, "Shop");
        Backend.waitFor("shop link", () -> shadowOf(post).peekNextStartedActivity() != null);
        assertView(Backend.nextStarted(post), "https://shop.example/velvetine/silk-foundation-warm-beige");

        Backend.click(post, "Subscribe");
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.yes_tag_subscribe).performClick();
        Backend.waitForToast("Subscribed");

        // the subscription brings the post into My feed, whose image opens it full screen too
        MyFeedActivity myFeed = Robolectric.buildActivity(MyFeedActivity.class).setup().get();
        openFullscreen(myFeed, ref);
    }

    @Test
    public void actionsWithoutChosenDotAskToTapATag() {
        String ref = Backend.approvedPost(Backend.newUser("nodot"), RUBY);
        FullscreenPostActivity post = Robolectric.buildActivity(FullscreenPostActivity.class,
                new Intent().putExtra("imageRef", ref)).setup().get();
        waitForDots(post);
        String[][] cases = {{"Subscribe", "subscribing"}, {"Search", "searching"}, {"Shop", "shopping"}};
        for (String[] c : cases) {
            Backend.click(post, c[0]);
            assertEquals("Please tap a tag (white dot)\non the photo before " + c[1], Backend.toastText());
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertEquals(0, ((ViewGroup) post.findViewById(R.id.search_scrolling_feed)).getChildCount());
        assertNull(Backend.nextStarted(post));
    }

    @Test
    public void tagsPopupOpensSearchResults() {
        String ref = Backend.approvedPost(Backend.newUser("tags"), RUBY);
        DynamicLandingActivity landing = Robolectric.buildActivity(DynamicLandingActivity.class).setup().get();
        waitForRow(landing, ref).findViewById(R.id.search).performClick();
        Backend.waitFor("tags popup", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        View popup = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        String[] keys = {"brandName", "productName", "productColor"};
        for (int i = 0; i < 3; i++) {
            Backend.withText(popup, RUBY[i + 1]).get(0).performClick();
            Intent search = assertStarted(landing, BeautyProductSearchResultsActivity.class, null);
            for (int k = 0; k < 3; k++) assertEquals(k <= i ? RUBY[k + 1] : null, search.getStringExtra(keys[k]));
        }
    }

    @Test
    public void searchResultsShowPostsAdsAndAdClick() {
        String user = Backend.newUser("sr");
        String ruby = Backend.approvedPost(user, RUBY);
        String nude = Backend.approvedPost(user, "Lipstick", "Velvetine", "Matte Lip Cream", "Nude Rose");
        String bronze = Backend.approvedPost(user, "Eyeshadow", "Velvetine", "Shimmer Palette", "Bronze");
        String glow = Backend.approvedPost(user, "Lipstick", "Glowhaus", "Gloss Bomb", "Clear");
        BeautyProductSearchResultsActivity results = searchResults("Velvetine", null, null);
        for (String ref : new String[]{ruby, nude, bronze}) assertNotNull(waitForRow(results, ref));
        assertNull(row(results, glow));

        // an ad (ad_post row) after every second post, as long as the brand has ads
        ViewGroup feed = results.findViewById(R.id.feed);
        int posts = 0, ads = 0;
        for (int i = 0; i < feed.getChildCount(); i++) {
            if (feed.getChildAt(i).findViewById(R.id.user_post) != null) posts++;
            if (feed.getChildAt(i).findViewById(R.id.ad_user_post) != null) {
                assertEquals("ad after post " + posts, 0, posts % 2);
                ads++;
            }
        }
        assertEquals(Math.min(2, (posts - 1) / 2), ads);

        String link = "https://shop.example/velvetine";
        long clicks = Backend.logged(": " + link);
        View ad = null;
        for (int i = 0; ad == null; i++) ad = feed.getChildAt(i).findViewById(R.id.ad_user_post);
        ad.performClick();
        assertView(Backend.nextStarted(results), link);
        Backend.waitFor("sendAdClick.php", () -> Backend.logged(": " + link) > clicks);

        BeautyProductSearchResultsActivity colour = searchResults("Velvetine", "Matte Lip Cream", "Nude Rose");
        waitForRow(colour, nude);
        assertNull(row(colour, ruby));
        assertNull(row(colour, bronze));
    }

    @Test
    public void searchResults_avatarAndLikesOpenProfileAndLikers() {
        String user = Backend.newUser("srp");
        String ref = Backend.approvedPost(user, RUBY);
        BeautyProductSearchResultsActivity results = searchResults("Velvetine", null, null);
        View row = waitForRow(results, ref);
        row.findViewById(R.id.profile_icon_on_post).performClick();
        assertEquals(user, assertStarted(results, UserProfileActivity.class, null).getCharSequenceExtra("username").toString());
        row.findViewById(R.id.likes).performClick();
        assertStarted(results, ViewFavoritesActivity.class, ref);
    }

    @Test
    public void subscribeToProductFillsMyFeed() {
        String ref = Backend.approvedPost(Backend.newUser("poster"), "Eyeshadow", "Glowhaus", "Mono Shadow", "Smoky Plum");
        Backend.newUser("sub");
        DynamicLandingActivity landing = Robolectric.buildActivity(DynamicLandingActivity.class).setup().get();
        waitForRow(landing, ref).findViewById(R.id.notify).performClick();
        Backend.waitFor("products popup", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        View popup = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        Backend.withText(popup, "Glowhaus Mono Shadow Smoky Plum").get(0).performClick();
        Backend.waitForToast("Subscribed");

        MyFeedActivity myFeed = Robolectric.buildActivity(MyFeedActivity.class).setup().get();
        assertNotNull(waitForRow(myFeed, ref));
    }

    @Test
    public void postImageOpensShoppablePage() {
        String ref = Backend.approvedPost(Backend.newUser("shop"), RUBY);
        DynamicLandingActivity landing = Robolectric.buildActivity(DynamicLandingActivity.class).setup().get();
        Activity[] screens = {landing, searchResults(RUBY[1], null, null), Robolectric.buildActivity(ViewCommentsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewCommentsActivity.class).putExtra("imageRef", ref)).setup().get()};
        String[] hosts = {"https://www.feed-host.example", "https://www.app-backend.example", "https://www.fashion-app.example"};
        WebView page = null;
        for (int i = 2; i >= 0; i--) {
            waitForRow(screens[i], ref).findViewById(R.id.user_post).performClick();
            page = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.the_feature);
            String url = hosts[i] + "/vAlpha/shoppable_html/" + ref.replace(".jpg", ".html");
            assertEquals(url, shadowOf(page).getLastLoadedUrl());
            // a link to another site opens outside the web view that has the Android bridge; one on the page's site opens in it
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://blog.example/looks"));
            assertView(Backend.nextStarted(screens[i]), "https://blog.example/looks");
            assertEquals(url, shadowOf(page).getLastLoadedUrl());
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, hosts[i] + "/vAlpha/shoppable_html/other.html");
            assertEquals(hosts[i] + "/vAlpha/shoppable_html/other.html", shadowOf(page).getLastLoadedUrl());
            assertNull(Backend.nextStarted(screens[i]));
        }
        String link = "https://shop.example/velvetine/matte-lip-cream-ruby-red";
        ((DynamicLandingActivity.JsInterface) shadowOf(page).getJavascriptInterface("Android")).openAmazonLink(link);
        assertView(Backend.nextStarted(landing), link);
    }

    /** Taps the post's image on a Home / My feed row and builds the FullscreenPostActivity it starts. */
    private FullscreenPostActivity openFullscreen(Activity feed, String ref) {
        waitForRow(feed, ref).findViewById(R.id.user_post).performClick();
        Intent intent = assertStarted(feed, FullscreenPostActivity.class, ref);
        return Robolectric.buildActivity(FullscreenPostActivity.class, intent).setup().get();
    }

    private static List<View> waitForDots(FullscreenPostActivity post) {
        ViewGroup frame = post.findViewById(R.id.the_post);
        Backend.waitFor("tag dots", () -> frame.getChildCount() > 1);
        List<View> dots = new ArrayList<>();
        for (int i = 0; i < frame.getChildCount(); i++) if (frame.getChildAt(i) instanceof TextView) dots.add(frame.getChildAt(i));
        return dots;
    }

    private static Intent assertStarted(Activity from, Class<?> cls, String imageRef) {
        Intent intent = Backend.assertStarted(from, cls);
        if (imageRef != null) assertEquals(imageRef, intent.getStringExtra("imageRef"));
        return intent;
    }

    private static void assertView(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private static BeautyProductSearchResultsActivity searchResults(String brand, String name, String colour) {
        Intent intent = new Intent().putExtra("brandName", brand);
        if (name != null) intent.putExtra("productName", name).putExtra("productColor", colour);
        return Robolectric.buildActivity(BeautyProductSearchResultsActivity.class, intent).setup().get();
    }

    /** The posts_feed row of the post (its likes text carries the imageRef), or null. */
    private static View row(Activity activity, String ref) {
        View likes = withTag(activity.findViewById(R.id.feed), ref);
        return likes == null ? null : (View) likes.getParent().getParent();
    }

    private static View waitForRow(Activity activity, String ref) {
        Backend.waitFor("post " + ref, () -> row(activity, ref) != null);
        return row(activity, ref);
    }

    private static View withTag(View root, Object tag) {
        if (tag.equals(root.getTag()) && root.getId() != R.id.user_post) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withTag(((ViewGroup) root).getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }
}
