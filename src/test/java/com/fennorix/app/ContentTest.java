/*
 * Robolectric tests that drive the photo upload, tagging, add-content and admin review screens
 * against the local backend that Backend.start() launches. Each test creates a fresh user through
 * Backend helpers, acts on a screen, then checks the outcome by posting to the backend, counting
 * lines in its log, or fetching the stored image or page. setUp writes a 400x300 PNG to the cache
 * dir, and the Media provider hands it out as the only gallery photo. The private helpers act out
 * the tag dialog: tapPhoto opens it, pick chooses catalogue spinner items, and manualTag and fill
 * type into its edit texts before pressing save.
 */
package com.fennorix.app;

import static com.fennorix.app.Backend.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.*;
import android.graphics.*;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.*;
import android.widget.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.*;
import javax.imageio.ImageIO;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/**
 * Native graphics mode gives real bitmap decoding and drawing, so the width and height checks on
 * uploaded images measure actual pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentTest {
    /**
     * Plain-http base from which uploaded files are read back under usr_images/; the log checks
     * elsewhere look for https requests on the same paths.
     */
    private static final String HOST = "http://www.makeup-tags.example/vAlpha/";
    /**
     * Form field names for a tag's four parts. The product arrays, EDITS and SPINNERS all use the
     * same order, so index i names the same field in each of them.
     */
    private static final String[] KEYS = {"productType", "brandName", "productName", "productColor"};
    private static final String[] RUBY = {"Lipstick", "Velvetine", "Matte Lip Cream", "Ruby Red"};
    /**
     * Manual-entry fields in KEYS order: fill writes product[i] into EDITS[i], and error reads
     * EDITS[field].
     */
    private static final int[] EDITS = {R.id.beauty_product_type_edit_text, R.id.beauty_brand_edit_text,
            R.id.beauty_product_name_edit_text, R.id.beauty_product_color_edit_text};
    /**
     * Catalogue spinners in KEYS order. pick fills them in this order because a later spinner's
     * items follow the earlier choice, as selectPhotoThenTagIt shows for brands by product type.
     */
    private static final int[] SPINNERS = {R.id.beauty_product_type_spinner, R.id.beauty_brand_spinner,
            R.id.beauty_brand_product_name_spinner, R.id.beauty_brand_product_color_spinner};
    /**
     * Static so that Media, which Robolectric instantiates itself, can reach the file. setUp
     * rewrites it before each test.
     */
    private static File photo;

    /** The device's media store: one photo in the "Camera" bucket. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * A query whose first selection argument is "Camera" gets one row (id 1, the photo's path,
         * the bucket, 0); any other bucket gets an empty cursor. The columns come from the
         * caller's projection, so the four values must line up with what the app asks for.
         */
        public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(cols);
            if ("Camera".equals(args[0])) c.addRow(new Object[]{1, photo.getPath(), "Camera", 0});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * start() returns at once when port 443 already answers, so only the first test pays for
     * launching the server. The photo is written again each time because selectPhotoThenTagIt
     * shrinks it to 200x100.
     */
    @Before
    public void setUp() throws Exception {
        start();
        photo = new File(app().getCacheDir(), "photo.png");
        Files.write(photo.toPath(), png(400, 300));
    }

    @Test
    public void uploadAndTagPhoto() throws Exception {
        String user = userWithPicture("up");
        Robolectric.setupContentProvider(Media.class, "media");
        var upload = open(UploadPhotoActivity.class, null);
        View rotate = upload.findViewById(R.id.photo_gallery_chooser_rotate_button);
        rotate.performClick(); // no photo yet: nothing to turn
        // the media access asked for is granted: the gallery loads
        ShadowActivity.PermissionsRequest asked = shadowOf(upload).getLastRequestedPermission();
        // Robolectric does not answer permission requests by itself, so the grant is recorded and
        // the result callback is delivered by hand with the same request code.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        upload.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        GridView gallery = upload.findViewById(R.id.gallery);
        // The gallery adapter is set in the background; a count of 1 matches the single row Media
        // returns.
        waitFor("gallery", () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 1);
        rotate.performClick(); // the newest photo turned, then a photo tapped in the gallery starts unturned
        gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
        rotate.performClick();
        upload.findViewById(R.id.photo_gallery_chooser_next_button).performClick();
        // Three rotate taps, but only one counts: the first had no photo, and tapping the gallery
        // item cleared the second. So rotateCount is 1, and the expected string is the path
        // followed by "1".
        assertEquals(photo.getPath() + 1, prefs().getString("photoPath", "") + prefs().getInt("rotateCount", 0));
        var tag = open(AddTagActivity.class, nextStarted(upload));
        // Baselines, because the log grows across all tests. The wait below needs both counts to
        // rise past them.
        long tagged = logged("POST https://www.makeup-tags.example/vAlpha/sendFirstTag.php");
        long photos = logged("POST https://www.makeup-tags.example/vAlpha/uploadImage.php");
        tag(tag, RUBY);
        waitForToast("Tag added.");
        waitFor("tag and photo sent over https", () -> logged("POST https://www.makeup-tags.example/vAlpha/sendFirstTag.php") > tagged
                && logged("POST https://www.makeup-tags.example/vAlpha/uploadImage.php") > photos);
        String ref = pendingOf(user);
        // rotated once, the 400x300 photo goes up turned, as the tags were placed on it
        waitFor("uploaded file", () -> get(HOST + "usr_images/" + ref) != null);
        // A quarter turn swaps the sides: the 400-wide, 300-high source comes back as 300x400.
        BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(get(HOST + "usr_images/" + ref)));
        assertEquals("300x400", uploaded.getWidth() + "x" + uploaded.getHeight());
        // A second tag on the same screen, typed in by hand, which the backend then lists for the
        // same imageRef.
        manualTag(tag, "Highlighter", "Shinyco", "Glow Stick", "Gold");
        waitFor("second tag", () -> tags(ref).contains("Glow Stick"));
        // Baseline for the notification line, which done only triggers after the toast and the
        // move to the landing screen.
        long notified = logged("review notification");
        tag.findViewById(R.id.tag_done_button).performClick();
        assertEquals("Thanks!\n Your photo will be posted soon.", toastText());
        assertStarted(tag, DynamicLandingActivity.class);
        waitFor("review notification", () -> logged("review notification") > notified);
    }

    @Test
    public void addTagRules() {
        newUser("nopic");
        // No profilePicKey yet, so the manual tag below is refused with a toast and
        // ChangeProfilePicActivity is started.
        prefs().edit().putString("photoPath", photo.getPath()).commit();
        var a = open(AddTagActivity.class, null);
        manualTag(a, RUBY);
        assertEquals("Please upload a profile pic first", toastText());
        assertStarted(a, ChangeProfilePicActivity.class);

        // The same activity is reused once the flag is set. The dialog is kept so each fill below
        // resubmits it.
        prefs().edit().putBoolean("profilePicKey", true).commit();
        Dialog d = manualTag(a, "", "Velvetine", "Matte Lip Cream", "Ruby Red");
        assertEquals("Please enter a product type", error(d, 0));
        // An ampersand in the brand is refused, and the error lands on field 1.
        assertEquals("Please enter a valid brand name", error(fill(d, "Lipstick", "Shiny&Co", "Matte Lip Cream", "Ruby Red"), 1));
        // The colour text given here is refused, and the error is on field 3.
        fill(d, "Lipstick", "Velvetine", "Matte Lip Cream", "Ruby Red with a shine");
        assertEquals("Please enter a valid product color", error(d, 3));
        assertTrue("the dialog stays open to show the error", d.isShowing());
        // No tag was saved, so done only toasts. Because assertStarted already took the
        // profile-pic intent, the queue of started activities is now empty.
        a.findViewById(R.id.tag_done_button).performClick();
        assertEquals("Please add at least one tag to your photo", toastText());
        assertNull(nextStarted(a));
    }

    @Test
    public void addContentOnOneScreen() throws Exception {
        String user = userWithPicture("abc");
        // AsyncTask runnables collect here instead of running, so the product-type spinners stay
        // empty while the two submits below run.
        List<Runnable> later = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(later::add); // a slow network: the product types come after the taps below
        var a = open(AddBeautyContentActivity.class, null);
        View submit = a.findViewById(R.id.submitBeautyContent);
        File notes = new File(app().getCacheDir(), "notes.txt"); // picked, but no photo
        Files.write(notes.toPath(), "no photo".getBytes());
        a.findViewById(R.id.upload_beauty_content_image_button).performClick();
        // A text file is picked as the image, and submit refuses it as not being a photo.
        pickPhoto(a, notes);
        submit.performClick();
        assertEquals("Please upload a photo", toastText());
        a.findViewById(R.id.upload_beauty_content_image_button).performClick();
        // With a real photo but no catalogue choice possible yet, submit complains about the
        // selections instead.
        pickPhoto(a, photo);
        submit.performClick();
        assertEquals("Please correct the selections made", toastText());
        // The default executor is restored, and the held tasks run in order, so the spinners now
        // load.
        ShadowPausedAsyncTask.overrideExecutor(null);
        later.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        pick(a.getWindow().getDecorView(), "Eyeshadow", "Glowhaus", "Mono Shadow", "Smoky Plum");
        long sent = logged("POST https://www.app-backend.example/vAlpha/sendFirstTag.php");
        submit.performClick();
        waitForToast("Tag added");
        waitFor("tag and photo sent over https", () -> logged("POST https://www.app-backend.example/vAlpha/sendFirstTag.php") > sent);
        String ref = pendingOf(user);
        assertTrue(tags(ref).contains("Smoky Plum"));
        // The stored image is 551 pixels wide, not the source's 400, so the app rescales before
        // upload.
        assertEquals(551, ImageIO.read(new ByteArrayInputStream(get(HOST + "usr_images/" + ref))).getWidth());
        a.findViewById(R.id.done_adding_tags).performClick();
        assertEquals("We'll notify when your post is ready", toastText());
        assertStarted(a, DynamicLandingActivity.class);
    }

    @Test
    public void selectPhotoThenTagIt() throws Exception {
        String user = userWithPicture("sel");
        Files.write(photo.toPath(), png(200, 100)); // narrower than the screen
        var s = open(SelectPhotoActivity.class, null);
        s.findViewById(R.id.choose_photo).performClick();
        pickPhoto(s, photo);
        s.findViewById(R.id.next_button).performClick();
        // peekNextStartedActivity leaves the intent queued, so nextStarted below can still take it
        // to open AddTagActivity.
        waitFor("AddTagActivity", () -> shadowOf(s).peekNextStartedActivity() != null);
        // back on this screen, its photo is drawn again
        s.findViewById(R.id.user_beauty_image).draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        var a = open(AddTagActivity.class, nextStarted(s));
        // a finger sliding off the photo
        a.findViewById(R.id.image_to_be_tagged).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 250, 50, 0));
        Dialog d = tapPhoto(a);
        View v = d.getWindow().getDecorView();
        Spinner brands = v.findViewById(SPINNERS[1]);
        // Choosing only the product type fills the brand spinner for that type.
        pick(v, "Lipstick");
        waitFor("Lipstick's brands", () -> position(brands, "Glowhaus") >= 0);
        pick(v, "Foundation"); // another product type offers its own brands only
        waitFor("Foundation's brands", () -> position(brands, "Velvetine") >= 0);
        // -1 from position means the brand is no longer in the spinner after the type changed.
        assertEquals(-1, position(brands, "Glowhaus"));
        pick(v, "Lipstick", "Glowhaus", "Gloss Bomb", "Clear");
        d.findViewById(R.id.save).performClick();
        String ref = pendingOf(user);
        // tapped at 100, 50 on the photo shown at its own size
        waitFor("tag", () -> tags(ref).contains("Gloss Bomb"));
        assertTrue(tags(ref), tags(ref).contains("\"tagX\":\"100\",\"tagY\":\"50\""));
        // The file at photoPath must match the uploaded file byte for byte. get reads both through
        // URLs, one a file URI.
        File saved = new File(prefs().getString("photoPath", ""));
        waitFor("uploaded file", () -> Arrays.equals(get(saved.toURI().toString()), get(HOST + "usr_images/" + ref)));
    }

    @Test
    public void adminReviewsUploads() throws Exception {
        String user = userWithPicture("rev"), b64 = Base64.getEncoder().encodeToString(png(400, 300));
        String[] gloss = {"Lipstick", "Glowhaus", "Gloss Bomb", "Clear"}, oil = {"Lipstick", "Velvetine", "Lip Oil (Cherry)", "Clear"};
        // This product is approved into the catalogue before it is tagged; the page below shows it
        // as plain text, not as a shop link.
        post("approveBeautyContent.php", KEYS[0], oil[0], KEYS[1], oil[1], KEYS[2], oil[2], KEYS[3], oil[3]);
        // Three photos from the same user, each with one tag at 200, 200, on a 400x300 image.
        String first = sendFirstTag(user, "a", "200", b64, RUBY), second = sendFirstTag(user, "b", "200", b64, gloss);
        String third = sendFirstTag(user, "c", "200", b64, RUBY);
        // Two more tags on photo "a" at 100, 100, giving it three tags, which the row count of 3
        // below expects.
        for (String[] t : new String[][] {gloss, oil}) {
            post("sendOtherTags.php", KEYS[0], t[0], KEYS[1], t[1], KEYS[2], t[2], KEYS[3], t[3],
                    "username", user, "imageName", user + "_IMG_a", "tagX", "100", "tagY", "100");
        }
        // Every other pending photo is rejected, so the review list starts with first, then second
        // and third.
        rejectPendingPhotosBut(first, second, third);
        var admin = open(AdminReviewsBeautyContentActivity.class, null);
        // The screen toasts the review list as JSON, and its first entry must be first. The "" +
        // turns a missing toast into "null" rather than a NullPointerException.
        waitFor("pending photo", () -> ("" + toastText()).startsWith("[{\"isError\":\"false\",\"imageRef\":\"" + first));
        admin.findViewById(R.id.info).performClick();
        ViewGroup rows = admin.findViewById(R.id.review);
        ImageView image = admin.findViewById(R.id.uploaded_user_beauty_image);
        // Fetched straight from the backend so the toast the screen shows can be compared with it.
        String links = post("getAmazonLinks.php", "imageRef", first);
        waitFor("tags, image, links", () -> rows.getChildCount() == 3 && image.getDrawable() != null
                && ShadowToast.showedToast(links));
        shows(rows, user, "added tag");
        shows(rows, RUBY);
        shows(rows, gloss);
        shows(rows, oil);
        admin.findViewById(R.id.approve).performClick();
        // The page name is the imageRef with .jpg replaced by .html.
        String page = "http://www.beauty-review.example/vAlpha/shoppable_html/" + first.replace(".jpg", ".html");
        waitFor("shoppable page", () -> get(page) != null);
        String html = new String(get(page), "UTF-8");
        // each tagged catalogue product has its popup and link on the page
        for (String link : new String[] {"velvetine/matte-lip-cream-ruby-red", "glowhaus/gloss-bomb-clear"}) {
            assertTrue(html, html.contains("sendDataToAndroid('https://shop.example/" + link + "')"));
        }
        // Positions are percentages of the 400-pixel width: the tag at x 200 gives left:50%, and
        // the tags at x 100 give left:25%.
        assertTrue(html, html.contains("left:50%") && html.contains("left:25%"));
        assertTrue(html, html.contains(">Velvetine Lip Oil (Cherry) Clear</div>"));
        assertTrue(post("getFeed.php", "loggedInUser", user).contains(first));

        // on the same screen, Info and Approve now take the next photo of the list
        admin.findViewById(R.id.info).performClick();
        // The second photo has one tag, so the review holds one row.
        String nextLinks = post("getAmazonLinks.php", "imageRef", second);
        waitFor("its tags and links", () -> rows.getChildCount() == 1 && ShadowToast.showedToast(nextLinks));
        shows(rows, gloss);
        admin.findViewById(R.id.approve).performClick();
        // The second page's path is the first's with one image name swapped for the other.
        String secondPage = page.replace(first.replace(".jpg", ""), second.replace(".jpg", ""));
        waitFor("its shoppable page", () -> get(secondPage) != null);
        assertTrue(new String(get(secondPage), "UTF-8").contains("sendDataToAndroid('https://shop.example/glowhaus/gloss-bomb-clear')"));
        assertTrue(post("getFeed.php", "loggedInUser", user).contains(second));

        // "Next" starts a new review activity, which shows the remaining photo, third.
        click(admin, "Next");
        var next = open(AdminReviewsBeautyContentActivity.class, nextStarted(admin));
        waitFor("next photo", () -> ("" + toastText()).contains("\"imageRef\":\"" + third));
        next.findViewById(R.id.reject).performClick();
        // After the reject, the photo leaves the review list and stays out of the feed, while the
        // approved first stays in.
        waitFor("rejected", () -> !post("getImagesForReview.php").contains(third));
        assertFalse(post("getFeed.php", "loggedInUser", user).contains(third));
        assertTrue(post("getFeed.php", "loggedInUser", user).contains(first));
    }

    @Test
    public void adminApprovesTypedInProduct() throws Exception {
        String user = userWithPicture("typ");
        // A brand made unique with nanoTime, so this typed-in product is new to the backend.
        String[] glow = {"Highlighter", "Shinyco" + System.nanoTime() % 100000, "Glow Stick", "Gold"};
        sendFirstTag(user, "1", "0", PNG_BASE64, glow);
        // typed-in products sent before ours are approved first, so that ours is the entry shown
        JSONArray waiting = new JSONArray(post("getBcToReview.php"));
        // Entries ahead of ours are approved and dropped one by one until ours heads the list. If
        // our brand never appears, the array empties and getJSONObject(0) throws, failing the
        // test.
        for (JSONObject o; !(o = waiting.getJSONObject(0)).getString(KEYS[1]).equals(glow[1]); waiting.remove(0)) {
            post("approveBeautyContent.php", KEYS[0], o.getString(KEYS[0]), KEYS[1], o.getString(KEYS[1]),
                    KEYS[2], o.getString(KEYS[2]), KEYS[3], o.getString(KEYS[3]));
        }
        var admin = open(AdminReviewsBeautyContentActivity.class, null);
        ViewGroup rows = admin.findViewById(R.id.review);
        // Info on the pending photo first: the typed-in product is still the one shown and approved
        waitFor("pending photo", () -> ("" + toastText()).contains("\"imageRef\""));
        admin.findViewById(R.id.info).performClick();
        waitFor("its tags", () -> rows.getChildCount() > 0);
        // The typed-in product is added below the photo's tag rows, so it becomes child tagRows.
        int tagRows = rows.getChildCount();
        click(admin, "Typed-in products");
        waitFor("typed-in product", () -> rows.getChildCount() == tagRows + 1);
        shows(rows.getChildAt(tagRows), user, "added product");
        shows(rows.getChildAt(tagRows), glow);
        click(admin, "Approve product");
        // "100" is the same answer the backend gave to signup in Backend.signup.
        waitForToast("100");
        // Once approved, the product can be chosen in all four catalogue spinners of the
        // add-content screen.
        pick(open(AddBeautyContentActivity.class, null).getWindow().getDecorView(), glow);
    }

    @Test
    public void infoOnEmptyReviewScreenLeavesOthersAnswered() throws Exception {
        // No profile picture is needed here; only the review screen is used.
        String user = newUser("emp");
        String[] glow = {"Highlighter", "Emptyco" + System.nanoTime() % 100000, "Glow Stick", "Gold"};
        sendFirstTag(user, "1", "0", PNG_BASE64, glow);
        // With nothing kept, every pending photo is rejected, so the screen's list is "[]".
        rejectPendingPhotosBut();
        var admin = open(AdminReviewsBeautyContentActivity.class, null);
        waitForToast("[]");
        // Info with no photo opens its https requests but sends no form: the backend still answers the next request
        admin.findViewById(R.id.info).performClick();
        ViewGroup rows = admin.findViewById(R.id.review);
        click(admin, "Typed-in products");
        waitFor("typed-in product", () -> rows.getChildCount() == 1);
        shows(rows, "added product");
    }

    private static void rejectPendingPhotosBut(String... kept) {
        // Takes every run of non-quote characters ending in .jpg from the JSON list, which means
        // each quoted imageRef.
        Matcher pending = Pattern.compile("[^\"]+\\.jpg").matcher(post("getImagesForReview.php"));
        while (pending.find()) {
            if (!Arrays.asList(kept).contains(pending.group())) post("reject.php", "imageRef", pending.group());
        }
    }

    /**
     * A null intent is allowed; setup() takes the activity through create, start and resume, and
     * makes it visible.
     */
    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The same preference file that Backend.newUser writes the login to.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("FENNORIX_USER_PREFERENCES", 0);
    }

    /**
     * The backend gets a picture, and the device gets the profilePicKey flag that addTagRules
     * shows AddTagActivity checks.
     */
    private static String userWithPicture(String prefix) {
        String user = newUser(prefix);
        post("changeProfilePic.php", "username", user, "imageName", user + "_pic", "image", PNG_BASE64);
        prefs().edit().putBoolean("profilePicKey", true).commit();
        return user;
    }

    /**
     * Any IOException yields null, including the FileNotFoundException that HttpURLConnection
     * throws on a 404, so waitFor(get(...) != null) polls until the file exists.
     */
    private static byte[] get(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Takes the next started intent, which must be a pick, and answers it with the file's URI as
     * if the user had chosen it.
     */
    private static void pickPhoto(Activity a, File file) {
        Intent pick = nextStarted(a);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * The same number is used for tagX and tagY. The return value is the imageRef, which is the
     * imageName plus .jpg.
     */
    private static String sendFirstTag(String user, String suffix, String x, String image, String... t) {
        post("sendFirstTag.php", KEYS[0], t[0], KEYS[1], t[1], KEYS[2], t[2], KEYS[3], t[3], "username", user,
                "imageName", user + "_IMG_" + suffix, "tagX", x, "tagY", x, "image", image);
        return user + "_IMG_" + suffix + ".jpg";
    }

    /**
     * Waits until a photo of this user is pending, then returns the first name of the form
     * user_IMG_digits.jpg in the list.
     */
    private static String pendingOf(String user) {
        waitFor("pending post", () -> post("getImagesForReview.php").contains(user + "_IMG_"));
        Matcher m = Pattern.compile(user + "_IMG_\\d+\\.jpg").matcher(post("getImagesForReview.php"));
        assertTrue(m.find());
        return m.group();
    }

    private static String tags(String ref) {
        return post("getTagsForReview.php", "imageRef", ref);
    }

    /**
     * Each text must appear in some view under root; a failing assertion reports that text.
     */
    private static void shows(View root, String... texts) {
        for (String text : texts) assertFalse(text, withText(root, text).isEmpty());
    }

    /** Taps the photo, answers "Add tag here?" with yes: the select_tag dialog. */
    private static Dialog tapPhoto(AddTagActivity a) {
        // A down event at 100, 50 alone opens the popup; selectPhotoThenTagIt expects these values
        // back as tagX and tagY.
        a.findViewById(R.id.image_to_be_tagged).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
        View popup = shadowOf(app()).getLatestPopupWindow().getContentView();
        shows(popup, "Add tag here?");
        popup.findViewById(R.id.yes_add_tag).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The catalogue path: spinners in the dialog, then save.
     */
    private static void tag(AddTagActivity a, String... product) {
        Dialog d = tapPhoto(a);
        pick(d.getWindow().getDecorView(), product);
        d.findViewById(R.id.save).performClick();
    }

    private static Dialog manualTag(AddTagActivity a, String... product) {
        // After the manual switch, the dialog is fetched again as the latest alert dialog and
        // filled with the typed values.
        tapPhoto(a).findViewById(R.id.manual_switch).performClick();
        return fill(ShadowAlertDialog.getLatestAlertDialog(), product);
    }

    /**
     * product must have at least four entries, or indexing throws. The dialog is returned so
     * callers can read the field errors that save left on it.
     */
    private static Dialog fill(Dialog d, String... product) {
        for (int i = 0; i < 4; i++) ((EditText) d.findViewById(EDITS[i])).setText(product[i]);
        d.findViewById(R.id.save).performClick();
        return d;
    }

    private static String error(Dialog d, int field) {
        // The "" + turns a field with no error into the string "null".
        return "" + ((EditText) d.findViewById(EDITS[field])).getError();
    }

    /**
     * product may be shorter than four, as with pick(v, "Lipstick"); only that many spinners are
     * set.
     */
    private static void pick(View root, String... product) {
        waitFor("catalogue spinners", () -> ((Spinner) root.findViewById(SPINNERS[3])).getAdapter() != null);
        for (int i = 0; i < product.length; i++) {
            Spinner s = root.findViewById(SPINNERS[i]);
            String item = product[i];
            waitFor("spinner item " + item, () -> position(s, item) >= 0);
            s.setSelection(position(s, item), false); // as a tap: the listener runs at the next layout
            // Waiting for the selection and a finished layout lets the listener run and load the
            // next spinner's items before it is used.
            waitFor("selected " + item, () -> s.getSelectedItem().equals(item) && !s.isLayoutRequested());
        }
    }

    /**
     * -1 when the adapter is not set yet or the item is absent. The cast expects the spinner to
     * hold an ArrayAdapter of strings.
     */
    private static int position(Spinner s, String item) {
        return s.getAdapter() == null ? -1 : ((ArrayAdapter<String>) s.getAdapter()).getPosition(item);
    }
}
