/*
 * Lets the user place makeup product tags on a photo and sends each tag to a web service, with the
 * photo itself going up alongside the first tag. onCreate reads the photo path, quarter-turn count
 * and username from shared preferences, decodes a downsampled and rotated copy for display, and
 * listens for touches on it; a touch shows a marker and an "Add tag here?" popup. Confirming opens
 * a dialog of four chained spinners, where each choice (type, brand, product, color) starts a POST
 * request that fills the next spinner, or the user can switch to a manual form with four text
 * fields. Saving either form runs uploadUserPhoto, which maps the touch point back to full-size
 * pixels, and doneTagging ends the flow once a tag has been saved. The selections, the touch point
 * and the firstTag flag are activity fields shared by the UI-thread handlers and the background
 * tasks.
 */
package com.fennorix.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the item listener of all four spinners, so onItemSelected tells them apart
 * by view id.
 */
public class AddTagActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Name of the private SharedPreferences file read in onCreate, saveAuto and saveManual.
     */
    public static final String PREFERENCES = "FENNORIX_USER_PREFERENCES";
    public static final String usernameKey = "usernameKey";
    /**
     * Key whose value is the file path of the photo to tag; an empty default gives an empty path
     * to BitmapFactory.
     */
    public static final String uploadPhotoKey = "photoPath";
    /**
     * Key for the number of 90-degree turns applied to the photo before display and upload; 0 and
     * 4 both mean unturned.
     */
    public static final String rotateCountKey = "rotateCount";

    /**
     * Last touch point in pixels of the displayed, downsampled and rotated bitmap, clamped into
     * its bounds. Every touch event rewrites it, so a tag lands where the finger last was, not
     * necessarily where it went down.
     */
    private int x, y, pixel;
    private int rotateNumber;

    private String username;
    /**
     * imageName is built once per activity as username_IMG_<seconds> and is sent with every tag;
     * image holds the photo's file path.
     */
    private String imageName, image;

    /**
     * Power-of-two decode factor from onCreate; multiplying display coordinates by it gives
     * coordinates in the full-size file.
     */
    private int sampleSize;

    /**
     * Request codes that pick POST or GET inside the AsyncTask subclasses; all calls in this class
     * pass CODE_POST_REQUEST.
     */
    private static final int CODE_POST_REQUEST = 1024;
    private static final int CODE_GET_REQUEST = 1025;

    /**
     * Raw option lists: a placeholder at index 0, then server entries appended in arrival order,
     * duplicates included.
     */
    private ArrayList<String> beautyProductType = new ArrayList<>();
    private ArrayList<String> beautyBrand = new ArrayList<>();
    private ArrayList<String> beautyProductName = new ArrayList<>();
    private ArrayList<String> beautyProductColor = new ArrayList<>();

    /**
     * Current selections, starting as the same placeholder texts that saveAuto rejects; manual
     * input overwrites them, and they carry over to the next tag.
     */
    private String productType = "Choose a type of product", brandName = "Choose a brand", productName = "Choose a product", productColor = "Choose a color";

    /**
     * Deduplicated copies that back the spinner adapters; resetSpinners clears these same list
     * objects so the adapters see the change.
     */
    private List<String> uniqueBeautyProductType;
    private List<String> uniqueBeautyBrand;
    private List<String> uniqueBeautyProductName;
    private List<String> uniqueBeautyProductColor;

    private String messageToUser;

    private Spinner beauty_product_type_spinner;
    private Spinner beauty_brand_spinner;
    private Spinner beauty_brand_product_name_spinner;
    private Spinner beauty_brand_product_color_spinner;

    private ArrayAdapter<String> beautyProductTypeDataAdapter;
    private ArrayAdapter<String> beautyBrandDataAdapter;
    private ArrayAdapter<String> beautyProductDataAdapter;
    private ArrayAdapter<String> beautyProductColorDataAdapter;

    /**
     * True until the spinner reports its first selection, so that automatic first report does not
     * reset the spinners below it.
     */
    private boolean firstProductTypeSelection = true;
    private boolean firstBrandSelection = true;
    private boolean firstProductNameSelection = true;
    /**
     * True until the first tag is uploaded; decides between the first-tag endpoint, which also
     * uploads the photo, and the later-tags endpoint.
     */
    private boolean firstTag = true;
    /**
     * Set once a tag save starts; doneTagging refuses to finish while it is false.
     */
    private boolean hasAddedTag = false;
    private boolean addedCoordinates = false;

    private PopupWindow tagPopupWindow, tagHerePopupWindow;
    private AlertDialog manualTagDialog, autoTagDialog;

    /**
     * Pixel distance the "Add tag here?" popup is moved from the touch point toward the middle of
     * the image.
     */
    private static int TAG_LOCATION_OFFSET = 40;

    private EditText beauty_product_type_edit;
    private EditText beauty_brand_edit;
    private EditText beauty_brand_product_name_edit;
    private EditText beauty_brand_product_color_edit;

    private Bitmap bitmap;

    private ImageView user_image;

    private String imageConvertedToBase64Encoded;

    /**
     * Tag position scaled to the 800-pixel-wide upload, written by the Upload task.
     */
    private int new_x, new_y;

    private TextView location;

    /**
     * Touch point as floats for View.setX and setY on the marker.
     */
    private float x_decim, y_decim;
    private int shortAnimationDuration;

    private static final int NAME_CHARACTER_LIMIT = 40;
    /**
     * Product names may be up to 80 characters; type, brand and color are held to 20 in doManual.
     */
    private static final int PRODUCT_NAME_CHARACTER_LIMIT = 80;
    private static final int OTHERS_CHARACTER_LIMIT = 20;

    private TextView cancel;
    private TextView done;

    private Typeface typeface_medium, typeface_regular;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_tag);

        // Both fonts are loaded from assets on every create and reused for buttons and popup text.
        typeface_medium = Typeface.createFromAsset(getAssets(),"fonts/montserrat_medium.ttf");
        typeface_regular = Typeface.createFromAsset(getAssets(),"fonts/montserrat_regular.ttf");

        cancel = (TextView) findViewById(R.id.tag_cancel_button);
        cancel.setTypeface(typeface_medium);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts HomeActivity without finishing this one, so back navigation can return
                // here.
                Intent the_intent = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(the_intent);
            }
        });

        done = (TextView) findViewById(R.id.tag_done_button);
        done.setTypeface(typeface_medium);

        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // An empty default username still yields an imageName, starting with "_IMG_".
        username = preferences.getString(usernameKey, "");

        LayoutInflater inflater = getLayoutInflater();
        View toastLayout = inflater.inflate(R.layout.toast_one, null);
        ImageView logo = (ImageView) toastLayout.findViewById(R.id.circle_logo);
        logo.setVisibility(View.VISIBLE);
        TextView text = (TextView) toastLayout.findViewById(R.id.toast_text);
        text.setText("Okay let's tag your makeup.\n Tap anywhere on your photo to get started.");

        Toast toast = new Toast(getApplicationContext());
        toast.setView(toastLayout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();

        // Seconds since the epoch, so a name looks like user_IMG_ followed by a ten-digit number.
        Long tsLong = System.currentTimeMillis() / 1000;
        String timeStamp = tsLong.toString();
        imageName = username + "_IMG_" + timeStamp;

        // Defaults to 0, which shows the photo unturned.
        rotateNumber = preferences.getInt(rotateCountKey,0);

        image = preferences.getString(uploadPhotoKey, "");
        Matrix matrix = new Matrix();

        // Target width is the screen width in pixels; the sample size below is chosen against it.
        int reqWidth = getResources().getDisplayMetrics().widthPixels;
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        bfo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image, bfo);

        // Screen width as a percentage of photo width, rounded: a 1080-pixel screen and a
        // 4032-pixel photo give 1080/4032*100 = 26.8, so 27.
        int scaleWidth = Math.round((float) reqWidth / bfo.outWidth * 100);
        // 100/27 = 3 and highestOneBit(3) = 2, so the photo is decoded at half size; a photo
        // narrower than the screen gives 100/150 = 0 and highestOneBit(0) = 0, which max raises to
        // 1.
        sampleSize = Math.max(1, Integer.highestOneBit(100 / scaleWidth));

        bfo.inSampleSize = sampleSize;
        bfo.inJustDecodeBounds = false;
        // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha, halving the displayed
        // bitmap's memory.
        bfo.inPreferredConfig = Bitmap.Config.RGB_565;

        // Counts 0 and 4 are both a full turn, so the decoded bitmap is used as is; 1, 2 and 3
        // rotate by 90, 180 and 270 degrees.
        if (rotateNumber ==0 || rotateNumber ==4) {
            bitmap = BitmapFactory.decodeFile(image, bfo);
        } else if (rotateNumber ==1) {
            matrix.postRotate(90);
            Bitmap bmp = BitmapFactory.decodeFile(image, bfo);
            // createBitmap with the matrix returns a rotated copy; for 90 and 270 degrees its
            // width and height are swapped, and x and y later refer to this turned frame.
            bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        } else if (rotateNumber ==2) {
            matrix.postRotate(180);
            Bitmap bmp = BitmapFactory.decodeFile(image, bfo);
            bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        } else if (rotateNumber ==3) {
            matrix.postRotate(270);
            Bitmap bmp = BitmapFactory.decodeFile(image, bfo);
            bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }

        user_image = (ImageView) findViewById(R.id.image_to_be_tagged);

        Drawable drawable_image = new BitmapDrawable(getResources(), bitmap);
        user_image.setImageDrawable(drawable_image);

        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touch coordinates are in view pixels and are clamped to the bitmap so getPixel,
                // which throws outside the bitmap, stays in range: on a 540-wide bitmap, x = -3
                // becomes 0 and x = 700 becomes 539.
                x = Math.max(0, Math.min((int) motionEvent.getX(), bitmap.getWidth() - 1));
                y = Math.max(0, Math.min((int) motionEvent.getY(), bitmap.getHeight() - 1));
                pixel = bitmap.getPixel(x,y);
                addedCoordinates = true;

                // Only the down event shows the marker and popup; move and up events just update x
                // and y.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int screenWidth = size.x;
                    int screenHeight = size.y;
                    int imageLocation[] = new int[2];
                    user_image.getLocationOnScreen(imageLocation);
                    int x_coordinate = imageLocation[0];
                    int y_coordinate = imageLocation[1];

                    // The marker is positioned in the image view's parent coordinates from the
                    // clamped touch point.
                    x_decim = x;
                    y_decim = y;

                    location= (TextView) findViewById(R.id.location);
                    location.setX(x_decim);
                    location.setY(y_decim);

                    // The fade-in length is the platform's long animation time.
                    shortAnimationDuration = getResources().getInteger(
                            android.R.integer.config_longAnimTime);

                    // Alpha is set to 0 before the marker becomes visible, so it fades in instead
                    // of flashing at full opacity.
                    location.setAlpha(0f);
                    location.setVisibility(View.VISIBLE);

                    location.animate()
                            .alpha(1f)
                            .setDuration(shortAnimationDuration)
                            .setListener(null);

                    // Builds a new popup on each down event and stores it in tagHerePopupWindow,
                    // which yesAddTag later dismisses.
                    setupTagHerePopupUi();
                }

                // Returning true consumes the down event, which is what keeps the move and up
                // events, and so the x and y updates, coming to this listener.
                return true;
            }
        };

        user_image.setOnTouchListener(onTouchListener);

    }

    /**
     * Builds the confirmation popup from the toast layout plus the yes/no buttons and places it
     * near the touch point, nudged toward the image's centre.
     */
    private void setupTagHerePopupUi() {
        TextView add_tag_here;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The toast_one layout is reused as the popup body, and the yes/no button row from
        // add_tag_here_popup is appended below its text.
        LinearLayout alertLayout = (LinearLayout) inflater.inflate(R.layout.toast_one, null);
        final ImageView image = (ImageView) alertLayout.findViewById(R.id.circle_logo);
        image.setVisibility(View.VISIBLE);
        add_tag_here = (TextView) alertLayout.findViewById(R.id.toast_text);
        add_tag_here.setText("Add tag here?");
        add_tag_here.setTypeface(typeface_regular);

        final View layout = inflater.inflate(R.layout.add_tag_here_popup, null);

        Button yes_add_tag = (Button) layout.findViewById(R.id.yes_add_tag);
        Button no_add_tag = (Button) layout.findViewById(R.id.no_add_tag);

        yes_add_tag.setTypeface(typeface_medium);
        no_add_tag.setTypeface(typeface_medium);

        alertLayout.addView(layout);
        // The popup is 800 pixels wide with wrapped height; passing false for focusable leaves
        // touches outside it going to the image.
        tagHerePopupWindow = new PopupWindow(alertLayout, 800, ViewGroup.LayoutParams.WRAP_CONTENT, false);

        int user_width = user_image.getWidth();
        int user_height = user_image.getHeight();

        // Half the view size, rounded, splits the image into quadrants: a 1080x1440 view gives 540
        // and 720.
        int width_div2 = Math.round((float) user_width / 2);
        int height_div2 = Math.round((float) user_height / 2);

        // Each quadrant moves the popup 40 pixels toward the centre: with the halves above, a tap
        // at (200, 900) is bottom-left and shows at (240, 860).
        if ((x < width_div2) && (y > height_div2)) {
            tagHerePopupWindow.showAtLocation(user_image, Gravity.NO_GRAVITY, (x+ TAG_LOCATION_OFFSET), (y- TAG_LOCATION_OFFSET));
        } else if ((x < width_div2) && (y < height_div2)) {
            tagHerePopupWindow.showAtLocation(user_image, Gravity.NO_GRAVITY, (x + TAG_LOCATION_OFFSET), (y + TAG_LOCATION_OFFSET));
        } else if ((x > width_div2) && (y > height_div2)) {
            tagHerePopupWindow.showAtLocation(user_image, Gravity.NO_GRAVITY, (x - TAG_LOCATION_OFFSET), (y - TAG_LOCATION_OFFSET));
        } else if ((x > width_div2) && (y < height_div2)) {
            tagHerePopupWindow.showAtLocation(user_image, Gravity.NO_GRAVITY, (x - TAG_LOCATION_OFFSET), (y + TAG_LOCATION_OFFSET));
        } else {
            tagHerePopupWindow.showAtLocation(user_image, Gravity.CENTER, 0, TAG_LOCATION_OFFSET);
        }

        // Acts on the first touch event it receives, the press, not a completed click.
        no_add_tag.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Dismiss the popup and hide the tag marker
                tagHerePopupWindow.dismiss();
                location.setVisibility(View.INVISIBLE);
                return true;
            }
        });
    }

    /**
     * Creates a fresh manual-entry dialog on each call and points the four EditText fields at its
     * inputs, so doManual reads the dialog shown last.
     */
    private void setupManualTagPopupUi() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        manualTagDialog = new AlertDialog.Builder(this).create();

        View dialogView = inflater.inflate(R.layout.manual_tag, null);

        beauty_product_type_edit = (EditText) dialogView.findViewById(R.id.beauty_product_type_edit_text);
        beauty_brand_edit = (EditText) dialogView.findViewById(R.id.beauty_brand_edit_text);
        beauty_brand_product_name_edit = (EditText) dialogView.findViewById(R.id.beauty_product_name_edit_text);
        beauty_brand_product_color_edit = (EditText) dialogView.findViewById(R.id.beauty_product_color_edit_text);

        // No listeners are set on these buttons here; saveManual and cancelManual have the public
        // void method(View) shape that a layout's onClick attribute calls.
        Button cancel = (Button) dialogView.findViewById(R.id.cancel);
        Button save = (Button) dialogView.findViewById(R.id.save);

        cancel.setTypeface(typeface_medium);
        save.setTypeface(typeface_medium);

        manualTagDialog.setView(dialogView);
        manualTagDialog.show();

    }

    /**
     * Returns true when the text holds any character from the listed set, such as "Rose & Gold";
     * letters, digits, spaces, hyphens, periods and slashes pass.
     */
    private boolean containsIllegals(String toExamine) {
        Pattern pattern = Pattern.compile("[!$&(),;:?+='~#*+%{}<>\\[\\]|\"\\_^]");
        // With limit 2, any match yields two pieces even at the ends: "!abc" gives ["", "abc"] and
        // "abc!" gives ["abc", ""]; no match, or an empty string, gives one piece.
        String[] split = pattern.split(toExamine, 2);
        if (split.length > 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Validates the four manual fields in a fixed order and marks only the first failing one; it
     * saves the tag only when all pass.
     */
    private void doManual() {

        // The selection fields are overwritten before validation, so a rejected entry still
        // replaces any earlier spinner choice.
        productType = beauty_product_type_edit.getText().toString();
        brandName = beauty_brand_edit.getText().toString();
        productName = beauty_brand_product_name_edit.getText().toString();
        productColor = beauty_brand_product_color_edit.getText().toString();

        // Emptiness of all four fields is checked before any character or length rule, so a blank
        // brand is reported ahead of a bad product type.
        if (TextUtils.isEmpty(productType)) {
            beauty_product_type_edit.setError("Please enter a product type");
            beauty_product_type_edit.requestFocus();
        } else if (TextUtils.isEmpty(brandName)) {
            beauty_brand_edit.setError("Please enter brand name");
            beauty_brand_edit.requestFocus();
        } else if (TextUtils.isEmpty(productName)) {
            beauty_brand_product_name_edit.setError("Please enter a product name");
            beauty_brand_product_name_edit.requestFocus();
        } else if (TextUtils.isEmpty(productColor)) {
            beauty_brand_product_color_edit.setError("Please enter a product color");
            beauty_brand_product_color_edit.requestFocus();
        } else if (containsIllegals(productType) || productType.length() > OTHERS_CHARACTER_LIMIT) {
            beauty_product_type_edit.setError("Please enter a valid product type");
            beauty_product_type_edit.requestFocus();
        } else if (containsIllegals(brandName) || brandName.length() > OTHERS_CHARACTER_LIMIT) {
            beauty_brand_edit.setError("Please enter a valid brand name");
            beauty_brand_edit.requestFocus();
        } else if (containsIllegals(productName) || productName.length() > PRODUCT_NAME_CHARACTER_LIMIT) {
            beauty_brand_product_name_edit.setError("Please enter a valid product name");
            beauty_brand_product_name_edit.requestFocus();
        } else if (containsIllegals(productColor) || productColor.length() > OTHERS_CHARACTER_LIMIT) {
            beauty_brand_product_color_edit.setError("Please enter a valid product color");
            beauty_brand_product_color_edit.requestFocus();
        } else {
            // The dialog is dismissed before uploading; uploadUserPhoto reads the selection fields
            // set above.
            manualTagDialog.dismiss();
            uploadUserPhoto();
            hasAddedTag = true;
        }
    }

    /**
     * Creates a fresh spinner dialog on each call, repoints the spinner fields at it, and starts
     * loading product types, which arrive after the dialog is shown.
     */
    private void setupAutoTagPopupUi() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        autoTagDialog = new AlertDialog.Builder(this).create();

        View dialogView = inflater.inflate(R.layout.select_tag, null);

        beauty_product_type_spinner = (Spinner) dialogView.findViewById(R.id.beauty_product_type_spinner);
        beauty_brand_spinner = (Spinner) dialogView.findViewById(R.id.beauty_brand_spinner);
        beauty_brand_product_name_spinner = (Spinner) dialogView.findViewById(R.id.beauty_brand_product_name_spinner);
        beauty_brand_product_color_spinner = (Spinner) dialogView.findViewById(R.id.beauty_brand_product_color_spinner);

        Button cancel = (Button) dialogView.findViewById(R.id.cancel);
        Button save = (Button) dialogView.findViewById(R.id.save);
        TextView manual = (TextView) dialogView.findViewById(R.id.manual_switch);

        cancel.setTypeface(typeface_medium);
        save.setTypeface(typeface_medium);
        manual.setTypeface(typeface_regular);

        setBeautyProductType();

        autoTagDialog.setView(dialogView);
        autoTagDialog.show();
    }

    /**
     * Appends placeholders to all four lists each time the dialog opens; the lists are not
     * cleared, so repeats and earlier entries build up and are removed by the LinkedHashSet
     * copies.
     */
    private void setBeautyProductType() {
        beautyProductType.add("Choose a type of product");
        beautyBrand.add("Choose a brand");
        beautyProductName.add("Choose a product");
        beautyProductColor.add("Choose a color");

        // The request has one POST field, "empty", with an empty value and no filter.
        HashMap<String, String> params = new HashMap<>();
        params.put("empty", "");
        PerformProductTypeRequest productTypeRequest = new PerformProductTypeRequest("https://www.makeup-tags.example/vAlpha/getProductTypes.php", params, CODE_POST_REQUEST);
        productTypeRequest.execute();
    }

    /**
     * Fetches the product-type list and fills the first spinner from it; the other Perform tasks
     * follow the same pattern for the next spinner.
     */
    private class PerformProductTypeRequest extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformProductTypeRequest(String url, HashMap<String, String> params, int requestCode) {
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
            // CODE_POST_REQUEST sends params as a POST, CODE_GET_REQUEST sends a GET to the bare
            // URL, and any other code returns null.
            RequestHandler requestHandler = new RequestHandler();
            if (requestCode == CODE_POST_REQUEST) {
                return requestHandler.sendPostRequest(url, params);
            }
            if (requestCode == CODE_GET_REQUEST) {
                return requestHandler.sendGetRequest(url);
            }
            return null;
        }

        /**
         * Runs on the main thread, so it may touch views and the adapters.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                // An empty array fails at getJSONObject(0) below and falls into the catch, which
                // shows the error message.
                JSONArray productTypeJsonArray = new JSONArray(s);

                // The error flag is read from element 0 only; if that element has no "isError"
                // key, getString throws and the catch shows the error message.
                if (productTypeJsonArray.getJSONObject(0).getString("isError").equals("true")) {
                    messageToUser = "There was an error\n Please try again later";
                    Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();
                } else {
                    // The loop starts at 0, so element 0 must also carry "productType"; each empty
                    // name shows its own toast, and the spinner is still set up with the names
                    // that were added.
                    for (int i=0; i<productTypeJsonArray.length(); i++){
                        JSONObject jo = productTypeJsonArray.getJSONObject(i);
                        String productTypeName = jo.getString("productType");
                        if (!productTypeName.isEmpty()) {
                            beautyProductType.add(productTypeName);
                        } else {
                            messageToUser = "No products selections are available\n Add tag manually";
                            Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();
                        }
                    }
                    setupBeautyProductTypeListener();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                messageToUser = "There was an error\n Please try again later";
                Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the spinner's adapter over a deduplicated copy that keeps first-seen order, so the
     * placeholder added first stays at position 0.
     */
    private void setupBeautyProductTypeListener() {
        uniqueBeautyProductType = new ArrayList<>(new LinkedHashSet<>(beautyProductType));
        beautyProductTypeDataAdapter = new ArrayAdapter<String> ( this, R.layout.spinner_ui, uniqueBeautyProductType);
        beautyProductTypeDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        beauty_product_type_spinner.setAdapter(beautyProductTypeDataAdapter);
        // The listener is attached after the adapter; the spinner then reports its initial
        // position 0, the placeholder, to onItemSelected.
        beauty_product_type_spinner.setOnItemSelectedListener(this);
    }

    /**
     * Fetches brands for the chosen product type; parse errors are only printed, and the brand
     * spinner keeps its previous adapter.
     */
    private class PerformBeautyBrandRequest extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformBeautyBrandRequest(String url, HashMap<String, String> params, int requestCode) {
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
            if (requestCode == CODE_POST_REQUEST) {
                return requestHandler.sendPostRequest(url, params);
            }
            if (requestCode == CODE_GET_REQUEST) {
                return requestHandler.sendGetRequest(url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONArray brandNameJsonArray = new JSONArray(s);
                for (int i=0; i<brandNameJsonArray.length(); i++){
                    JSONObject jo = brandNameJsonArray.getJSONObject(i);
                    String brandNameString = jo.getString("brandName");
                    // Brands are appended to whatever beautyBrand already holds, which after a
                    // reset is just the placeholder.
                    beautyBrand.add(brandNameString);
                }
                setupBeautyBrandListener();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Rebuilds the brand adapter from a fresh deduplicated copy, replacing the one resetSpinners
     * cleared.
     */
    private void setupBeautyBrandListener() {
        uniqueBeautyBrand = new ArrayList<>(new LinkedHashSet<>(beautyBrand));
        beautyBrandDataAdapter = new ArrayAdapter<String> ( this, R.layout.spinner_ui, uniqueBeautyBrand);
        beautyBrandDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        beauty_brand_spinner.setAdapter(beautyBrandDataAdapter);
        beauty_brand_spinner.setOnItemSelectedListener(this);
    }

    /**
     * Fetches product names for the chosen type and brand; parse errors are only printed.
     */
    private class PerformBeautyProductRequest extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformBeautyProductRequest(String url, HashMap<String, String> params, int requestCode) {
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
            if (requestCode == CODE_POST_REQUEST) {
                return requestHandler.sendPostRequest(url, params);
            }
            if (requestCode == CODE_GET_REQUEST) {
                return requestHandler.sendGetRequest(url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONArray productNameJsonArray = new JSONArray(s);
                for (int i=0; i<productNameJsonArray.length(); i++){
                    JSONObject jo = productNameJsonArray.getJSONObject(i);
                    String productNameString = jo.getString("productName");
                    beautyProductName.add(productNameString);
                }
                setupBeautyProductListener();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Rebuilds the product-name adapter from a fresh deduplicated copy.
     */
    private void setupBeautyProductListener() {
        uniqueBeautyProductName = new ArrayList<>(new LinkedHashSet<>(beautyProductName));
        beautyProductDataAdapter = new ArrayAdapter<String> ( this, R.layout.spinner_ui, uniqueBeautyProductName);
        beautyProductDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        beauty_brand_product_name_spinner.setAdapter(beautyProductDataAdapter);
        beauty_brand_product_name_spinner.setOnItemSelectedListener(this);
    }

    /**
     * Fetches colors for the chosen type, brand and product; parse errors are only printed.
     */
    private class PerformBeautyProductColorRequest extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformBeautyProductColorRequest(String url, HashMap<String, String> params, int requestCode) {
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
            if (requestCode == CODE_POST_REQUEST) {
                return requestHandler.sendPostRequest(url, params);
            }
            if (requestCode == CODE_GET_REQUEST) {
                return requestHandler.sendGetRequest(url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONArray productColorJsonArray = new JSONArray(s);
                for (int i=0; i<productColorJsonArray.length(); i++){
                    JSONObject jo = productColorJsonArray.getJSONObject(i);
                    String productColorString = jo.getString("productColor");
                    beautyProductColor.add(productColorString);
                }
                setupBeautyProductColorListener();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Rebuilds the color adapter; once this adapter exists, resetSpinners stops returning early.
     */
    private void setupBeautyProductColorListener() {
        uniqueBeautyProductColor = new ArrayList<>(new LinkedHashSet<>(beautyProductColor));
        beautyProductColorDataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_ui, uniqueBeautyProductColor);
        beautyProductColorDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        beauty_brand_product_color_spinner.setAdapter(beautyProductColorDataAdapter);
        beauty_brand_product_color_spinner.setOnItemSelectedListener(this);
    }


    /**
     * Each selection stores the value and requests the options for the next spinner, sending every
     * choice made above it.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
        // On selecting a spinner item
        switch (adapterView.getId()){
            // The first report after the adapter is set is position 0, so the placeholder text
            // itself is stored and sent as productType.
            case R.id.beauty_product_type_spinner:
                productType = adapterView.getItemAtPosition(i).toString();

                // The request is started before the reset, but its onPostExecute runs on this main
                // thread after the handler returns, so the reset clears the lists first and the
                // response fills the emptied list.
                HashMap<String, String> brandParams = new HashMap<>();
                brandParams.put("productType", productType);
                PerformBeautyBrandRequest brandRequest = new PerformBeautyBrandRequest("https://www.makeup-tags.example/vAlpha/getbeautyBrands.php", brandParams, CODE_POST_REQUEST);
                brandRequest.execute();
                // The first report skips resetSpinners; later changes clear brand, product and
                // color (level 3).
                if (firstProductTypeSelection) {
                    firstProductTypeSelection = false;
                } else {
                    resetSpinners(3);
                }
                break;

            case R.id.beauty_brand_spinner:
                brandName = adapterView.getItemAtPosition(i).toString();

                HashMap<String, String> productNameParams = new HashMap<>();
                productNameParams.put("productType", productType);
                productNameParams.put("brandName", brandName);
                PerformBeautyProductRequest productNameRequest = new PerformBeautyProductRequest("https://www.makeup-tags.example/vAlpha/getBeautyProductNames.php", productNameParams, CODE_POST_REQUEST);
                productNameRequest.execute();
                // A brand change after the first clears product and color (level 2).
                if (firstBrandSelection) {
                    firstBrandSelection = false;
                } else {
                    resetSpinners(2);
                }
                break;

            case R.id.beauty_brand_product_name_spinner:
                productName = adapterView.getItemAtPosition(i).toString();

                HashMap<String, String> productColorParams = new HashMap<>();
                productColorParams.put("productType", productType);
                productColorParams.put("brandName", brandName);
                productColorParams.put("productName", productName);
                PerformBeautyProductColorRequest productColorRequest = new PerformBeautyProductColorRequest("https://www.makeup-tags.example/vAlpha/getBeautyProductColors.php", productColorParams, CODE_POST_REQUEST);
                productColorRequest.execute();
                // A product change after the first clears only color (level 1).
                if (firstProductNameSelection) {
                    firstProductNameSelection = false;
                } else {
                    resetSpinners(1);
                }
                break;

            // Color is the last level and starts no request.
            case R.id.beauty_brand_product_color_spinner:
                productColor = adapterView.getItemAtPosition(i).toString();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Levels are exact, not cumulative: 3 clears brand, product and color; 2 clears product and
     * color; 1 clears color. Placeholders go back into the raw lists only, so the notified
     * adapters show empty lists until the next response rebuilds them.
     */
    private void resetSpinners(int level) {
        if (beautyProductColorDataAdapter == null) return; // the lists have not all loaded yet: none to reset
        if (level == 3) {
            beautyBrand.clear();
            beautyProductName.clear();
            beautyProductColor.clear();
            uniqueBeautyBrand.clear();
            uniqueBeautyProductName.clear();
            uniqueBeautyProductColor.clear();
            beautyBrand.add("Choose a brand");
            beautyProductName.add("Choose a product");
            beautyProductColor.add("Choose a color");
            beautyBrandDataAdapter.notifyDataSetChanged();
            beautyProductDataAdapter.notifyDataSetChanged();
            beautyProductColorDataAdapter.notifyDataSetChanged();
        }
        if (level == 2) {
            beautyProductName.clear();
            beautyProductColor.clear();
            uniqueBeautyProductName.clear();
            uniqueBeautyProductColor.clear();
            beautyProductName.add("Choose a product");
            beautyProductColor.add("Choose a color");
            beautyProductDataAdapter.notifyDataSetChanged();
            beautyProductColorDataAdapter.notifyDataSetChanged();
        }
        if (level == 1) {
            beautyProductColor.clear();
            uniqueBeautyProductColor.clear();
            beautyProductColor.add("Choose a color");
            beautyProductColorDataAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Has the public void method(View) shape a layout onClick attribute calls; it closes the
     * popup, hides the marker and opens the spinner dialog.
     */
    public void yesAddTag(View v) {
        tagHerePopupWindow.dismiss();
        location.setVisibility(View.INVISIBLE);
        setupAutoTagPopupUi();
    }

    /**
     * Saves the spinner selection, but first requires the profilePicKey preference, which defaults
     * to false when absent.
     */
    public void saveAuto(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        Boolean hasUserProfileImage = sharedPreferences.getBoolean("profilePicKey", false);
        if (!hasUserProfileImage) {
            autoTagDialog.dismiss();
            LayoutInflater inflater = getLayoutInflater();
            View toastLayout = inflater.inflate(R.layout.toast_one, null);
            TextView text = (TextView) toastLayout.findViewById(R.id.toast_text);
            text.setText("Please upload a profile pic first");

            Toast toast = new Toast(getApplicationContext());
            toast.setView(toastLayout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();

            // Sends the user to set a profile picture; no tag is saved, and this activity stays on
            // the back stack.
            Intent intent = new Intent(this, ChangeProfilePicActivity.class);
            startActivity(intent);
        } else {
            // Any field still equal to its placeholder, ignoring case, blocks the save; this also
            // catches the placeholder stored by a spinner's automatic first report.
            if (productType.equalsIgnoreCase("Choose a type of product") || brandName.equalsIgnoreCase("Choose a brand") || productName.equalsIgnoreCase("Choose a product") || productColor.equalsIgnoreCase("Choose a color")) {
                messageToUser = "Please correct the selections made";
                Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();
            } else {
                // hasAddedTag is set as the upload task starts, not when the server confirms the
                // tag.
                autoTagDialog.dismiss();
                uploadUserPhoto();
                hasAddedTag = true;
            }
        }
    }

    public void cancelAuto(View view) {
        autoTagDialog.dismiss();
    }

    /**
     * Switches from the spinner dialog to the manual form; doManual will overwrite any spinner
     * choices already stored.
     */
    public void manualMode(View view) {
        autoTagDialog.dismiss();
        setupManualTagPopupUi();
    }

    /**
     * Same profile-picture gate as saveAuto, then the manual validation in doManual.
     */
    public void saveManual(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        Boolean hasUserProfileImage = sharedPreferences.getBoolean("profilePicKey", false);
        if (!hasUserProfileImage) {
            manualTagDialog.dismiss();
            LayoutInflater inflater = getLayoutInflater();
            View toastLayout = inflater.inflate(R.layout.toast_one, null);
            TextView text = (TextView) toastLayout.findViewById(R.id.toast_text);
            text.setText("Please upload a profile pic first");

            Toast toast = new Toast(getApplicationContext());
            toast.setView(toastLayout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();

            Intent intent = new Intent(this, ChangeProfilePicActivity.class);
            startActivity(intent);
        } else {
            doManual();
        }
    }

    public void cancelManual(View view) {
        manualTagDialog.dismiss();
    }

    /**
     * Finishes tagging once hasAddedTag is true: shows a thank-you toast, posts a review
     * notification, and opens the landing screen.
     */
    public void doneTagging(View view) {

        if (!hasAddedTag) {
            LayoutInflater inflater = getLayoutInflater();
            View toastLayout = inflater.inflate(R.layout.toast_one, null);
            TextView text = (TextView) toastLayout.findViewById(R.id.toast_text);
            text.setText("Please add at least one tag to your photo");

            Toast toast = new Toast(getApplicationContext());
            toast.setView(toastLayout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        } else {
            LayoutInflater inflater = getLayoutInflater();
            View toastLayout = inflater.inflate(R.layout.toast_one, null);
            TextView text = (TextView) toastLayout.findViewById(R.id.toast_text);
            text.setText("Thanks!\n Your photo will be posted soon.");

            Toast toast = new Toast(getApplicationContext());
            toast.setView(toastLayout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();

            // The notification request carries only the "empty" placeholder field, and its
            // response is ignored.
            HashMap<String, String> params = new HashMap<>();
            params.put("empty", "");
            PerformSendReviewNotificationRequest sendReviewNotificationRequest = new PerformSendReviewNotificationRequest("https://www.makeup-tags.example/vAlpha/sendReviewNotification.php", params, CODE_POST_REQUEST);
            sendReviewNotificationRequest.execute();

            // Go to landing activity
            Intent the_intent = new Intent(this, DynamicLandingActivity.class);
            // This activity is not finished, so it stays beneath the landing screen.
            startActivity(the_intent);
        }
    }

    /**
     * Opens profile editing without finishing this activity.
     */
    public void changeUserSettings(View v) {
        Intent the_intent = new Intent();
        the_intent.setClass(getApplicationContext(), EditProfileActivity.class);
        startActivity(the_intent);
    }

    /**
     * Opens the home screen without finishing this activity.
     */
    public void goHome(View v) {
        Intent the_intent = new Intent();
        the_intent.setClass(getApplicationContext(), HomeActivity.class);
        startActivity(the_intent);
    }

    /**
     * Posts one tag's fields to the endpoint it is given and shows "Tag added." when the reply is
     * exactly "100"; any other reply is silent.
     */
    private class PerformSubmitBeautyContentRequest extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformSubmitBeautyContentRequest(String url, HashMap<String, String> params, int requestCode) {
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
            if (requestCode == CODE_POST_REQUEST) {
                return requestHandler.sendPostRequest(url, params);
            }
            if (requestCode == CODE_GET_REQUEST) {
                return requestHandler.sendGetRequest(url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (s.equals("100")) {
                LayoutInflater inflater = getLayoutInflater();
                View toastLayout = inflater.inflate(R.layout.toast_one, null);
                TextView text = (TextView) toastLayout.findViewById(R.id.toast_text);
                text.setText("Tag added.");

                Toast toast = new Toast(getApplicationContext());
                toast.setView(toastLayout);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
            }
        }
    }

    /**
     * Sends the current tag in the background: the first call also uploads the photo, and later
     * calls send only the tag.
     */
    private void uploadUserPhoto() {
        // A method-local AsyncTask; it reads the activity's selection fields and x, y, sampleSize,
        // rotateNumber and firstTag directly.
        class UploadUserPhoto extends AsyncTask<Void, Void, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
            }

            @Override
            protected String doInBackground(Void... voids) {
                // Scales the display point back to the full-size photo: with sampleSize 2, a touch
                // at (300, 450) becomes (600, 900), in the same turned frame as the photo that is
                // uploaded.
                int tag_x = x*sampleSize;
                int tag_y = y*sampleSize;

                HashMap<String,String> params = new HashMap<>();
                params.put("productType", productType);
                params.put("brandName", brandName);
                params.put("productName", productName);
                params.put("productColor", productColor);
                params.put("username", username);
                params.put("imageName", imageName);
                params.put("tagX", Integer.toString(tag_x));
                params.put("tagY", Integer.toString(tag_y));

                // Only the first tag sends the photo; firstTag is cleared after the upload call,
                // so later tags go to the other endpoint.
                if (firstTag) {
                    PerformSubmitBeautyContentRequest submitBeautyContentRequest = new PerformSubmitBeautyContentRequest("https://www.makeup-tags.example/vAlpha/sendFirstTag.php", params, CODE_POST_REQUEST);
                    submitBeautyContentRequest.execute();
                    ImageVideoUpload upload = new ImageVideoUpload();
                    String photo = image;
                    // Counts 1 to 3 turn the full-size photo by 90, 180 or 270 degrees, the same
                    // turn onCreate applied for display.
                    if (rotateNumber != 0 && rotateNumber != 4) {
                        // the photo goes up turned as the screen shows it, where its tags were placed
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90 * rotateNumber);
                        // Decoded without options, so this is the full-resolution photo.
                        Bitmap bmp = BitmapFactory.decodeFile(image);
                        Bitmap turned = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                        // The turned copy is written to the cache directory as imageName.jpg at
                        // JPEG quality 100, and its path replaces the original for upload.
                        File file = new File(getCacheDir(), imageName + ".jpg");
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            turned.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        photo = file.getPath();
                    }
                    // Hands the photo path and imageName to ImageVideoUpload.uploadVideo.
                    upload.uploadVideo(photo, imageName);
                    firstTag = false;
                } else {
                    PerformSubmitBeautyContentRequest submitBeautyContentRequest = new PerformSubmitBeautyContentRequest("https://www.makeup-tags.example/vAlpha/sendOtherTags.php", params, CODE_POST_REQUEST);
                    submitBeautyContentRequest.execute();
                }

                // The result is ignored by onPostExecute; the submit task reports success to the
                // user itself.
                return "";
            }

        }

        UploadUserPhoto ui = new UploadUserPhoto();
        ui.execute();
    }

    /**
     * Posts the review notification from doneTagging; the reply is not used.
     */
    private class PerformSendReviewNotificationRequest extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformSendReviewNotificationRequest(String url, HashMap<String, String> params, int requestCode) {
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
            if (requestCode == CODE_POST_REQUEST) {
                return requestHandler.sendPostRequest(url, params);
            }
            if (requestCode == CODE_GET_REQUEST) {
                return requestHandler.sendGetRequest(url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Scales a bitmap to 800 pixels wide, encodes it as Base64 PNG and posts it with the current
     * tag; it recycles the bitmap it is given, so the caller must not use that bitmap afterward.
     */
    private class Upload extends AsyncTask<Void, Void, String> {

        private Bitmap theImage;
        private String theName;

        public Upload(Bitmap bitmap, String name) {
            theImage = bitmap;
            theName = name;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Keeps the aspect ratio: a 1600x1200 bitmap gives scale 0.5 and an 800x600 result.
            int reqWidth = 800;
            int width = theImage.getWidth();
            int height = theImage.getHeight();
            float scaleWidth = ((float) reqWidth / width);
            int newHeight = Math.round(height * scaleWidth);
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(theImage, reqWidth, newHeight, false);
            // The source is recycled as soon as the scaled copy exists, to release its pixels.
            theImage.recycle();

            // The touch point is scaled by the same factor: (300, 450) at scale 0.5 becomes (150,
            // 225).
            new_x = (int) Math.round(x * (double) scaleWidth);
            new_y = (int) Math.round(y * (double) scaleWidth);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            resizedBitmap.compress(Bitmap.CompressFormat.PNG,100, byteArrayOutputStream);
            byte[] imageInBytes = byteArrayOutputStream.toByteArray();
            resizedBitmap.recycle();
            // Base64.DEFAULT inserts line breaks into long output, so the encoded string holds
            // newlines.
            imageConvertedToBase64Encoded = Base64.encodeToString(imageInBytes, Base64.DEFAULT);

            HashMap<String,String> params = new HashMap<>();
            params.put("productType", productType);
            params.put("brandName", brandName);
            params.put("productName", productName);
            params.put("productColor", productColor);
            params.put("username", username);
            params.put("imageName", theName);
            params.put("tagX", Integer.toString(new_x));
            params.put("tagY", Integer.toString(new_y));

            // The image string is sent only with the first tag and then cleared; later tags send
            // just the fields and coordinates.
            if (firstTag) {
                params.put("image", imageConvertedToBase64Encoded);
                PerformSubmitBeautyContentRequest submitBeautyContentRequest = new PerformSubmitBeautyContentRequest("https://www.makeup-tags.example/vAlpha/sendFirstTag.php", params, CODE_POST_REQUEST);
                submitBeautyContentRequest.execute();
                imageConvertedToBase64Encoded = null;
                firstTag = false;
            } else {
                PerformSubmitBeautyContentRequest submitBeautyContentRequest = new PerformSubmitBeautyContentRequest("https://www.makeup-tags.example/vAlpha/sendOtherTags.php", params, CODE_POST_REQUEST);
                submitBeautyContentRequest.execute();
            }


            return "";
        }
    }
}
