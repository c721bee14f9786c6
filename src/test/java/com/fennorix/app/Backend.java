package com.fennorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Test helpers: starts the backend stand-in (stubs/backend) once, and drives the app's screens. */
public class Backend {
    /**
     * Must be the preferences file the app reads the login from. ContentTest.prefs uses the same
     * literal.
     */
    private static final String PREFERENCES = "FENNORIX_USER_PREFERENCES";

    public static synchronized void start() throws Exception {
        if (listening()) return;
        // Uses the JVM running the tests, so no other java needs to be on the PATH.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the server as a single source file. stderr is merged into stdout and both go to
        // target/backend.log, which logged() reads.
        final Process server = new ProcessBuilder(java, "stubs/backend/BackendServer.java")
                .redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
        // Kills the server when the test JVM exits, so it does not outlive the run.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls every 200 ms for up to 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (!listening() && System.currentTimeMillis() < end) Thread.sleep(200);
        // Checked once more after the loop, so a timeout fails here instead of in the first
        // request.
        assertTrue("backend stand-in did not start, see target/backend.log", listening());
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** How many lines of the stand-in's log (it has no endpoint for what it only records) contain the text. */
    public static long logged(String text) {
        // Counts matching lines, not occurrences, and rereads the whole file on each call. The log
        // grows over the run, so callers compare a count taken before with one taken after.
        try {
            return Files.readAllLines(Paths.get("target/backend.log")).stream().filter(line -> line.contains(text)).count();
        } catch (IOException e) {
            // A missing or unreadable log fails the test rather than counting as zero.
            throw new AssertionError("the backend stand-in started by the tests logs to target/backend.log", e);
        }
    }

    /** Posts to the backend through the app's own RequestHandler. */
    public static String post(String path, String... keyValues) {
        // keyValues are key, value pairs. An odd count throws on the last key, and a repeated key
        // keeps its last value.
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        return new RequestHandler().sendPostRequest("http://www.app-backend.example/vAlpha/" + path, params);
    }

    public static String unique(String prefix) {
        // Keeps at most 8 digits of the clock, e.g. prefix "up" gives "up12345678".
        return prefix + (System.nanoTime() % 100000000L);
    }

    /** A user signed up at the backend only (prefs untouched); password "pw" + name. */
    public static String signup(String prefix) {
        String name = unique(prefix);
        // "100" is the backend's success answer.
        assertEquals("100", post("signupUser.php", "emailAddress", name + "@mail.example", "username", name,
                "password", "pw" + name, "role", "user"));
        return name;
    }

    /** A new user signed up at the backend and logged in on this device (as LoginUserActivity stores it). */
    public static String newUser(String prefix) {
        String name = signup(prefix);
        // Mode 0 is MODE_PRIVATE. commit() writes synchronously, so the activity opened next
        // already sees the login.
        RuntimeEnvironment.getApplication().getSharedPreferences(PREFERENCES, 0).edit()
                .putString("usernameKey", name).putBoolean("IsLoggedIn", true).commit();
        return name;
    }

    /** A 1x1 PNG, as the app sends images (Base64). */
    public static final String PNG_BASE64 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /** A photo that user posted with one tag (type, brand, name, colour), approved by the admin: its imageRef. */
    public static String approvedPost(String user, String... tag) {
        return approvedPost(user, PNG_BASE64, 10, 20, tag);
    }

    /** The same, of that image (Base64) with its tag at x, y. */
    public static String approvedPost(String user, String image, int x, int y, String... tag) {
        // The clock in the name keeps repeated posts by one user apart. The backend refers to the
        // photo as this name plus ".jpg".
        String imageName = user + "_IMG_" + System.nanoTime();
        // tag needs at least four values, in KEYS order.
        post("sendFirstTag.php", "productType", tag[0], "brandName", tag[1], "productName", tag[2], "productColor", tag[3],
                "username", user, "imageName", imageName, "tagX", "" + x, "tagY", "" + y, "image", image);
        // Approved here so the post appears in the feeds at once.
        post("approve.php", "imageRef", imageName + ".jpg");
        return imageName + ".jpg";
    }

    /** A blank PNG of that size. */
    public static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image has all pixels zero, so the PNG is black.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Runs the main looper until the condition holds (AsyncTasks finish one after another on their own threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Runs the callbacks posted to the main looper, e.g. onPostExecute, before the
            // condition is checked. A condition met by main-thread work is seen in the same round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // Gives the background threads time between rounds. The whole wait is capped at 60
                // s.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The text of the latest toast, plain or made from the toast_one layout. */
    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        // A toast built from the toast_one layout carries its text in R.id.toast_text, not in the
        // toast's own text.
        if (toast.getView() != null) return ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
        return ShadowToast.getTextOfLatestToast();
    }

    public static void waitForToast(String text) {
        // Called on the expected text, so a null toastText() is simply no match.
        waitFor("toast " + text, () -> text.equals(toastText()));
    }

    /** The views under root showing exactly this text. */
    public static List<View> withText(View root, String text) {
        List<View> found = new ArrayList<>();
        // Exact match only. contentEquals also compares styled (spanned) text.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) found.add(root);
        if (root instanceof ViewGroup) {
            // Depth first: the root, then each child in order.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(withText(((ViewGroup) root).getChildAt(i), text));
        }
        return found;
    }

    public static void click(Activity activity, String text) {
        List<View> views = withText(activity.getWindow().getDecorView(), text);
        assertTrue("no view shows " + text, !views.isEmpty());
        // Clicks the first match in depth-first order.
        views.get(0).performClick();
    }

    public static Intent nextStarted(Activity activity) {
        // Removes the intent from the queue, so each intent is seen once. Returns null when
        // nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The next activity started from this one, which must be cls. */
    public static Intent assertStarted(Activity from, Class<?> cls) {
        Intent intent = nextStarted(from);
        assertNotNull(cls.getSimpleName() + " not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
