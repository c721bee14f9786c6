/*
 * Lets a logged-in user pick a photo from the device gallery and tag it with a beauty product,
 * chosen either through four chained spinners (product type, brand, product name, color) or typed
 * into four text fields in manual mode. Each spinner choice posts the choices so far in an
 * AsyncTask. That task's onPostExecute appends the returned values to the next level's list and
 * rebuilds that spinner, while resetSpinners clears the levels below a changed one. Submitting
 * scales the photo to a fixed width, Base64-encodes it and posts a tag; only the first tag sends
 * the image itself, later tags send only its name. The activity's fields are state shared by every
 * inner task, which read and write them directly.
 */
package com.fennorix.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the item-selected listener for all four spinners and tells them apart by view id in
 * onItemSelected.
 */
public class AddBeautyContentActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Preferences file and keys for the login flag and username; onCreate sends the user to the
     * login screen when IS_LOGGED_IN is false or absent.
     */
    public static final String PREFERENCES = "FENNORIX_USER_PREFERENCES";
    public static final String IS_LOGGED_IN = "IsLoggedIn";
    public static final String usernameKey = "usernameKey";

    /**
     * Read once in onCreate and sent with every tag; it is an empty string if the key is missing.
     */
    private String username;
    private TextView page_title, choose_photo_text, cant_find_text, manual_text;
    private TextView beauty_product_type_text, beauty_brand_text, beauty_brand_product_name_text, beauty_brand_product_color_text;
    private EditText beauty_brand_edit, beauty_brand_product_name_edit, beauty_brand_product_color_edit;
    private EditText beauty_product_type_edit;
    private Button submit_image_button, upload_image_button, done_button;
    /**
     * Photo decoded from the gallery pick; it stays set after a submit, so the same photo can be
     * tagged again until a new one is picked.
     */
    private Bitmap bitmap;
    /**
     * timestamp is the pick time in whole seconds and becomes part of the image name
     * username_IMG_timestamp.
     */
    private String timestamp, imageConvertedToBase64Encoded, messageToUser;
    private Typeface typeface_medium, typeface_regular;

    private Spinner beauty_brand_product_color_spinner, beauty_brand_spinner, beauty_brand_product_name_spinner, beauty_product_type_spinner;

    /**
     * Each of the four groups below follows one pattern: a raw list that server results are
     * appended to, a de-duplicated copy that backs the spinner, and the adapter over that copy.
     * Each raw list starts with its placeholder prompt as item 0.
     */
    private ArrayList<String> beautyProductType = new ArrayList<>();
    private List<String> uniqueBeautyProductType;
    private ArrayAdapter<String> beautyProductTypeDataAdapter;

    private ArrayList<String> beautyBrand = new ArrayList<>();
    private List<String> uniqueBeautyBrand;
    private ArrayAdapter<String> beautyBrandDataAdapter;

    private ArrayList<String> beautyProductName = new ArrayList<>();
    private List<String> uniqueBeautyProductName;
    private ArrayAdapter<String> beautyProductDataAdapter;

    private ArrayList<String> beautyProductColor = new ArrayList<>();
    private List<String> uniqueBeautyProductColor;
    private ArrayAdapter<String> beautyProductColorDataAdapter;

    /**
     * Request codes choose POST or GET in each task's doInBackground; every task started in this
     * class uses POST.
     */
    private static final int CODE_POST_REQUEST = 1024;
    private static final int CODE_GET_REQUEST = 1025;

    /**
     * Request code for the gallery pick, matched in onActivityResult.
     */
    private static final int RESULT_SELECT_IMAGE = 0;

    /**
     * Current choice at each level. The starting values equal the placeholders, so
     * submitBeautyContent treats a level left at its prompt as not chosen.
     */
    private String productType = "Choose a type of product", brandName = "Choose a brand", productName = "Choose a product", productColor = "Choose a color";
    /**
     * The first selection event at each of the first three levels does not reset the levels below
     * it; every later one does.
     */
    private boolean firstProductTypeSelection = true;
    private boolean firstBrandSelection = true;
    private boolean firstProductNameSelection = true;
    /**
     * hasAddedPhoto gates submission, hasAddedTag gates done(), and firstTag decides whether an
     * upload carries the encoded image.
     */
    private boolean hasAddedPhoto = false;
    private boolean hasAddedTag = false;
    private boolean firstTag = true;

    /**
     * Set only by showManual and never cleared here; while true, submission validates the typed
     * fields through doManual instead of the spinner choices.
     */
    private boolean manualVisible = false;

     // Character limits of edit texts
    private static final int NAME_CHARACTER_LIMIT = 40;
    /**
     * In manual mode the product name may hold up to 40 characters, while type, brand and color
     * may hold up to 20 each.
     */
    private static final int OTHERS_CHARACTER_LIMIT = 20;

    /**
     * Loads fonts and views, redirects a user who is not logged in to the login screen, then
     * starts the product-type request that fills the first spinner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_beauty_content);



        typeface_medium = Typeface.createFromAsset(getAssets(), "fonts/montserrat_medium.ttf");
        typeface_regular = Typeface.createFromAsset(getAssets(), "fonts/montserrat_regular.ttf");

        page_title = (TextView) findViewById(R.id.upload_title);
        page_title.setTypeface(typeface_medium);

        SharedPreferences sharedPref = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        // Returning right after finish() stops the view lookups and the network request from
        // running for a user who is being redirected.
        if (!(sharedPref.getBoolean(IS_LOGGED_IN, false))) {
            Intent myIntent = new Intent(AddBeautyContentActivity.this, LoginUserActivity.class);
            startActivity(myIntent);
            finish();
            return;
        }
        username = sharedPref.getString(usernameKey, "");

        beauty_product_type_spinner = (Spinner) findViewById(R.id.beauty_product_type_spinner);
        beauty_brand_spinner = (Spinner) findViewById(R.id.beauty_brand_spinner);
        beauty_brand_product_name_spinner = (Spinner) findViewById(R.id.beauty_brand_product_name_spinner);
        beauty_brand_product_color_spinner = (Spinner) findViewById(R.id.beauty_brand_product_color_spinner);
        done_button = (Button) findViewById(R.id.done_adding_tags);
        submit_image_button = (Button) findViewById(R.id.submitBeautyContent);
        upload_image_button = (Button) findViewById(R.id.upload_beauty_content_image_button);
        choose_photo_text = (TextView) findViewById(R.id.choose_photo);
        cant_find_text = (TextView) findViewById(R.id.cant_find_text);
        manual_text = (TextView) findViewById(R.id.link_to_manual);
        beauty_product_type_text = (TextView) findViewById(R.id.enter_beauty_product_type_view);
        beauty_brand_text = (TextView) findViewById(R.id.enter_beauty_brand_view);
        beauty_brand_product_name_text = (TextView) findViewById(R.id.enter_beauty_product_name_view);
        beauty_brand_product_color_text = (TextView) findViewById(R.id.enter_beauty_product_color_view);
        beauty_product_type_edit = (EditText) findViewById(R.id.beauty_product_type_edit_text);
        beauty_brand_edit = (EditText) findViewById(R.id.beauty_brand_edit_text);
        beauty_brand_product_name_edit = (EditText) findViewById(R.id.beauty_product_name_edit_text);
        beauty_brand_product_color_edit = (EditText) findViewById(R.id.beauty_product_color_edit_text);

        choose_photo_text.setTypeface(typeface_regular);
        done_button.setTypeface(typeface_medium);
        submit_image_button.setTypeface(typeface_medium);
        upload_image_button.setTypeface(typeface_medium);
        cant_find_text.setTypeface(typeface_regular);
        manual_text.setTypeface(typeface_medium);


        // Starts the chain: the product-type reply builds the first spinner, a choice there
        // triggers the brand request, and so on down to color.
        setBeautyProductType();

        upload_image_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the system gallery; the chosen image comes back in onActivityResult under
                // RESULT_SELECT_IMAGE.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(photoPickerIntent, RESULT_SELECT_IMAGE);
            }
        });
    }

    /**
     * Seeds each raw list with its placeholder, then posts for the product types, sending a single
     * parameter with an empty value.
     */
    private void setBeautyProductType() {

        // Placeholders must be added first so they sit at position 0 in each spinner and stay
        // ahead of server values when duplicates are removed.
        beautyProductType.add("Choose a type of product");
        beautyBrand.add("Choose a brand");
        beautyProductName.add("Choose a product");
        beautyProductColor.add("Choose a color");


        HashMap<String, String> params = new HashMap<>();
        params.put("empty", "");

        PerformProductTypeRequest task = new PerformProductTypeRequest("https://www.app-backend.example/vAlpha/getProductTypes.php", params, CODE_POST_REQUEST);
        task.execute();

    }

    /**
     * Rebuilds the product-type spinner. LinkedHashSet drops repeats but keeps first-seen order,
     * so [prompt, Lip, Eye, Lip] becomes [prompt, Lip, Eye]. A new adapter is made on each call,
     * and this activity is set as the listener.
     */
    private void setupBeautyProductTypeListener() {

        uniqueBeautyProductType = new ArrayList<>(new LinkedHashSet<>(beautyProductType));

        beautyProductTypeDataAdapter = new ArrayAdapter<>(this, R.layout.spinner_ui, uniqueBeautyProductType);
        beautyProductTypeDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        beauty_product_type_spinner.setAdapter(beautyProductTypeDataAdapter);
        beauty_product_type_spinner.setOnItemSelectedListener(this);

    }

    /**
     * Same pattern for brands; called by PerformBeautyBrandRequest after the brands for the chosen
     * product type have been appended.
     */
    private void setupBeautyBrandListener() {

        uniqueBeautyBrand = new ArrayList<>(new LinkedHashSet<>(beautyBrand));

        beautyBrandDataAdapter = new ArrayAdapter<>(this, R.layout.spinner_ui, uniqueBeautyBrand);
        beautyBrandDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        beauty_brand_spinner.setAdapter(beautyBrandDataAdapter);
        beauty_brand_spinner.setOnItemSelectedListener(this);

    }

    /**
     * Same pattern for product names; called by PerformBeautyProductRequest after its reply is
     * appended.
     */
    private void setupBeautyProductListener() {

        uniqueBeautyProductName = new ArrayList<>(new LinkedHashSet<>(beautyProductName));

        beautyProductDataAdapter = new ArrayAdapter<>(this, R.layout.spinner_ui, uniqueBeautyProductName);
        beautyProductDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        beauty_brand_product_name_spinner.setAdapter(beautyProductDataAdapter);
        beauty_brand_product_name_spinner.setOnItemSelectedListener(this);

    }

    /**
     * Same pattern for colors; called by PerformBeautyProductColorRequest after its reply is
     * appended.
     */
    private void setupBeautyProductColorListener() {

        uniqueBeautyProductColor = new ArrayList<>(new LinkedHashSet<>(beautyProductColor));

        beautyProductColorDataAdapter = new ArrayAdapter<>(this, R.layout.spinner_ui, uniqueBeautyProductColor);
        beautyProductColorDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        beauty_brand_product_color_spinner.setAdapter(beautyProductColorDataAdapter);
        beauty_brand_product_color_spinner.setOnItemSelectedListener(this);

    }

    /**
     * Clears each level below the one that changed, so older choices don't carry over: 3 clears
     * brand, name and color, 2 clears name and color, 1 clears color, and any other value does
     * nothing. Both the raw and the de-duplicated lists are cleared, but the placeholder goes back
     * only into the raw list. The existing adapters wrap the de-duplicated lists, so
     * notifyDataSetChanged redraws them empty until the matching reply rebuilds them from the raw
     * list.
     */
    private void resetSpinners(int level) {

        // 3: product type changed, 2: brand changed, 1: product name changed

        if (level == 3) { // brand, product name and color
            // reinitialize arraylists

            beautyBrand.clear();
            beautyProductName.clear();
            beautyProductColor.clear();
            uniqueBeautyBrand.clear();
            uniqueBeautyProductName.clear();
            uniqueBeautyProductColor.clear();

            // add default values

            beautyBrand.add("Choose a brand");
            beautyProductName.add("Choose a product");
            beautyProductColor.add("Choose a color");

            // reset adapters
            beautyBrandDataAdapter.notifyDataSetChanged();
            beautyProductDataAdapter.notifyDataSetChanged();
            beautyProductColorDataAdapter.notifyDataSetChanged();

        }

        if (level == 2) { // start at product name

            // reinit array lists
            beautyProductName.clear();
            beautyProductColor.clear();
            uniqueBeautyProductName.clear();
            uniqueBeautyProductColor.clear();

            beautyProductName.add("Choose a product");
            beautyProductColor.add("Choose a color");

            // reset adapters
            beautyProductDataAdapter.notifyDataSetChanged();
            beautyProductColorDataAdapter.notifyDataSetChanged();

        }

        if (level == 1) { // start at color

            beautyProductColor.clear();
            uniqueBeautyProductColor.clear();

            beautyProductColor.add("Choose a color");

            beautyProductColorDataAdapter.notifyDataSetChanged();

        }
    }


    /**
     * For the first three levels, records the choice, posts it with the choices above it to fetch
     * the next level, and resets the lower levels if this is not that level's first selection. The
     * color spinner only records its choice.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        switch (adapterView.getId()) {

            case R.id.beauty_product_type_spinner:

                // Picking the placeholder also fires a request, with the prompt text sent as the
                // product type.
                productType = adapterView.getItemAtPosition(i).toString();

                HashMap<String, String> brandParams = new HashMap<>();
                brandParams.put("productType", productType);

                // then get brand name with that product type
                PerformBeautyBrandRequest brandRequest = new PerformBeautyBrandRequest(
                        "https://www.app-backend.example/vAlpha/getbeautyBrands.php", brandParams, CODE_POST_REQUEST);
                brandRequest.execute();


                // The reset runs now, on the main thread, while the reply's onPostExecute runs
                // later on that same thread after this handler returns. So the new brands land in
                // the freshly cleared list, behind its placeholder.
                if (!firstProductTypeSelection) {
                    resetSpinners(3);
                }

                firstProductTypeSelection = false;
                break;

            case R.id.beauty_brand_spinner:

                // then get product name with that brand
                brandName = adapterView.getItemAtPosition(i).toString();

                HashMap<String, String> productNameParams = new HashMap<>();
                productNameParams.put("productType", productType);
                productNameParams.put("brandName", brandName);

                // current selection is product type then brand
                PerformBeautyProductRequest productNameRequest = new PerformBeautyProductRequest(
                        "https://www.app-backend.example/vAlpha/getBeautyProductNames.php", productNameParams, CODE_POST_REQUEST);
                productNameRequest.execute();

                if (!firstBrandSelection) {
                    resetSpinners(2);
                }

                firstBrandSelection = false;
                break;

            case R.id.beauty_brand_product_name_spinner:

                // All three upper choices go into the color request; the reset below clears only
                // the color level.
                productName = adapterView.getItemAtPosition(i).toString();

                HashMap<String, String> productColorParams = new HashMap<>();
                productColorParams.put("productType", productType);
                productColorParams.put("brandName", brandName);
                productColorParams.put("productName", productName);

                // current selection is brand then product name
                PerformBeautyProductColorRequest productColorRequest = new PerformBeautyProductColorRequest(
                        "https://www.app-backend.example/vAlpha/getBeautyProductColors.php", productColorParams, CODE_POST_REQUEST);
                productColorRequest.execute();

                if (!firstProductNameSelection) {
                    resetSpinners(1);
                }

                firstProductNameSelection = false;
                break;

            // Last level: no request follows, so the value is only stored for submission.
            case R.id.beauty_brand_product_color_spinner:

                productColor = adapterView.getItemAtPosition(i).toString();

                break;
        }


    }

    /**
     * Required by the listener interface; nothing changes when a spinner loses its selection.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Handles the gallery pick. A cancelled pick or a null intent leaves the earlier photo and its
     * flag unchanged. An image that cannot be decoded sets hasAddedPhoto to false, which blocks
     * submission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case RESULT_SELECT_IMAGE:

                if(resultCode == RESULT_OK && data != null){

                    Uri imageUri = data.getData();

                    // try-with-resources closes the stream whether or not decoding succeeds; an
                    // IOException is only logged and leaves the earlier timestamp.
                    try (InputStream imageStream = getContentResolver().openInputStream(imageUri)) {

                        bitmap = BitmapFactory.decodeStream(imageStream);
                        hasAddedPhoto = bitmap != null;
                        // Integer division gives whole seconds since the epoch, e.g. 1234567 ms
                        // becomes "1234".
                        Long tsLong = System.currentTimeMillis() / 1000;
                        timestamp = tsLong.toString();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    /**
     * Background task for one tag: it scales and encodes the photo, fills the form with the
     * current choices and image name, and starts a submit task for either the first tag or a later
     * one.
     */
    private class Upload extends AsyncTask<Void, Void, String> {

        private Bitmap theImage;
        private String theName;


        /**
         * The image and the name are fixed when the task is built, but the choice fields are read
         * later, when doInBackground runs.
         */
        public Upload(Bitmap image, String name) {
            this.theImage = image;
            this.theName = name;
        }

        @Override
        protected String doInBackground(Void... arg0) {

            // scale image to a width of 551 px, keeping the aspect ratio
            int imageWidth = 551;

            int originalWidth = theImage.getWidth();
            int originalHeight = theImage.getHeight();

            // Example: a 1102×800 photo gives a ratio of 551/1102 = 0.5, so the new height is
            // round(800 × 0.5) = 400. A photo narrower than 551 px is scaled up. Passing false to
            // createScaledBitmap turns off bilinear filtering.
            float calculatedRatio = (float) imageWidth / originalWidth;
            int newHeight = Math.round(originalHeight * calculatedRatio);

            Bitmap bitmap = Bitmap.createScaledBitmap(
                    theImage, imageWidth, newHeight, false);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 does not affect the output bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteFormat = stream.toByteArray();

            // free memory (the scaled copy only: the picked photo serves the next tag too)
            if (bitmap != theImage) {
                bitmap.recycle();
            }

            // Get the Base64 string
            imageConvertedToBase64Encoded = Base64.encodeToString(byteFormat, Base64.DEFAULT);

            // generate hashmap to store encoded image

            HashMap<String,String> params = new HashMap<>();

            // In manual mode these fields hold the typed values that doManual copied in just
            // before starting this task.
            params.put("productType", productType);
            params.put("brandName", brandName);
            params.put("productName", productName);
            params.put("productColor", productColor);
            params.put("username", username);
            params.put("imageName", theName);

            // Only the first tag in this activity instance sends the encoded image. Later tags
            // send the same kind of form without it, to a separate endpoint.
            if (firstTag) {

                params.put("image", imageConvertedToBase64Encoded);

                PerformSubmitBeautyContentRequest task = new PerformSubmitBeautyContentRequest(
                        "https://www.app-backend.example/vAlpha/sendFirstTag.php", params, CODE_POST_REQUEST);
                task.execute();

                firstTag = false;

            } else {
                PerformSubmitBeautyContentRequest task = new PerformSubmitBeautyContentRequest(
                        "https://www.app-backend.example/vAlpha/sendOtherTags.php", params, CODE_POST_REQUEST);
                task.execute();
            }



            return "";
        }
    }

    /**
     * Splits on the first character that matches the set, with a limit of 2; any match gives two
     * pieces, so the result is true. For example, "Red!" gives ["Red", ""], and an empty string
     * gives [""], which is false. The set includes the underscore, so "Rose_Gold" is rejected.
     */
    private boolean containsIllegals(String toExamine) {

        return toExamine.split("[!$&(),;:?+='~#*+%{}<>\\[\\]|\"\\_^]", 2).length > 1;

    }

    // only performed in manual mode
    private void doManual() {

        // Copies the typed fields into the choice fields before validating, so they change even
        // when a check fails. All four fields are first checked for being empty, then each is
        // checked for illegal characters and length, and only the first failure gets an error and
        // focus. For example, an over-long type together with an empty brand reports only the
        // brand.
        productType = beauty_product_type_edit.getText().toString();
        brandName = beauty_brand_edit.getText().toString();
        productName = beauty_brand_product_name_edit.getText().toString();
        productColor = beauty_brand_product_color_edit.getText().toString();

        if (TextUtils.isEmpty(productType)) {
            beauty_product_type_edit.setError("Please enter a product type");
            beauty_product_type_edit.requestFocus();
        } else if (TextUtils.isEmpty(brandName)) {
            beauty_brand_edit.setError("Please enter brand name");
            beauty_brand_edit.requestFocus();
        } else if(TextUtils.isEmpty(productName)) {
            beauty_brand_product_name_edit.setError("Please enter a product name");
            beauty_brand_product_name_edit.requestFocus();
        } else if(TextUtils.isEmpty(productColor)) {
            beauty_brand_product_color_edit.setError("Please enter a product color");
            beauty_brand_product_color_edit.requestFocus();
        } else if (containsIllegals(productType) || productType.length() > OTHERS_CHARACTER_LIMIT) {
            beauty_product_type_edit.setError("Please enter a valid product type");
            beauty_product_type_edit.requestFocus();
        } else if (containsIllegals(brandName) || brandName.length() > OTHERS_CHARACTER_LIMIT) {
            beauty_brand_edit.setError("Please enter a valid brand name");
            beauty_brand_edit.requestFocus();
        } else if(containsIllegals(productName) || productName.length() > NAME_CHARACTER_LIMIT) {
            beauty_brand_product_name_edit.setError("Please enter a valid product name");
            beauty_brand_product_name_edit.requestFocus();
        } else if(containsIllegals(productColor) || productColor.length() > OTHERS_CHARACTER_LIMIT) {
            beauty_brand_product_color_edit.setError("Please enter a valid product color");
            beauty_brand_product_color_edit.requestFocus();
        } else {

            // On success the photo controls are hidden and an upload starts with the current
            // photo. Setting hasAddedTag lets done() proceed.
            choose_photo_text.setVisibility(View.INVISIBLE);
            upload_image_button.setVisibility(View.INVISIBLE);

            // Name example: user "user1" with timestamp "1234" gives "user1_IMG_1234".
            new Upload(bitmap, username + "_IMG_" + timestamp).execute();

            hasAddedTag = true;

        }
    }

    /**
     * Checks run in order: a profile picture flag in preferences, then a decoded photo, then
     * either the manual fields or four non-placeholder spinner choices, before Upload starts. Each
     * failed check shows a toast, and a missing profile picture also opens the picture screen.
     */
    public void submitBeautyContent(View v) {

        // first check if user has uploaded profile picture
        SharedPreferences sharedPref = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        // The flag defaults to false, so a user with no stored value is treated as having no
        // profile picture.
        final boolean hasProfilePic = sharedPref.getBoolean("profilePicKey",false);

        if (!(hasProfilePic)) { // no profile pic

            messageToUser = "Please upload a profile pic first";
            Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(AddBeautyContentActivity.this, ChangeProfilePicActivity.class));

        } else { // has profile pic
            // then check if user has uploaded a photo
            if (hasAddedPhoto) { // photo has been added

                // In manual mode doManual both validates the fields and starts the upload.
                if (manualVisible) {
                    doManual();
                } else { // manual not enabled

                    // then check if user has made selections
                    if (productType.equalsIgnoreCase("Choose a type of product")
                            || brandName.equalsIgnoreCase("Choose a brand") || productName.equalsIgnoreCase("Choose a product")
                            || productColor.equalsIgnoreCase("Choose a color")) {

                        // Reached when any level still matches its placeholder, ignoring case,
                        // such as a color left at "Choose a color".
                        messageToUser = "Please correct the selections made";
                        Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();

                    } else { // selections were made and have a photo

                        choose_photo_text.setVisibility(View.INVISIBLE);
                        upload_image_button.setVisibility(View.INVISIBLE);

                        // Each press here sends one more tag under the same image name, because
                        // bitmap and timestamp stay the same until a new photo is picked.
                        new Upload(bitmap, username + "_IMG_" + timestamp).execute();
                        hasAddedTag = true;

                    }

                }
            } else { // no photo

                messageToUser = "Please upload a photo";
                Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * hasAddedTag is set as soon as an upload starts, not when the server confirms it, so this
     * moves on without waiting for any reply.
     */
    public void done(View v) {
        if (!hasAddedTag) {
            messageToUser = "Please add at least one tag to the photo";
            Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();
        } else {
            messageToUser = "We'll notify when your post is ready";
            Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(AddBeautyContentActivity.this, DynamicLandingActivity.class));
        }
    }

    /**
     * Switches to manual entry by hiding the spinners and their link texts and showing the labels
     * and edit fields in the regular font. manualVisible then stays true, so every later submit
     * goes through doManual.
     */
    public void showManual(View v) {

        manualVisible = true;

        beauty_product_type_spinner.setVisibility(View.INVISIBLE);
        beauty_brand_spinner.setVisibility(View.INVISIBLE);
        beauty_brand_product_name_spinner.setVisibility(View.INVISIBLE);
        beauty_brand_product_color_spinner.setVisibility(View.INVISIBLE);
        manual_text.setVisibility(View.INVISIBLE);
        cant_find_text.setVisibility(View.INVISIBLE);

        beauty_product_type_text.setTypeface(typeface_regular);
        beauty_brand_text.setTypeface(typeface_regular);
        beauty_brand_product_name_text.setTypeface(typeface_regular);
        beauty_brand_product_color_text.setTypeface(typeface_regular);
        beauty_product_type_edit.setTypeface(typeface_regular);
        beauty_brand_edit.setTypeface(typeface_regular);
        beauty_brand_product_name_edit.setTypeface(typeface_regular);
        beauty_brand_product_color_edit.setTypeface(typeface_regular);

        beauty_product_type_text.setVisibility(View.VISIBLE);
        beauty_brand_text.setVisibility(View.VISIBLE);
        beauty_brand_product_name_text.setVisibility(View.VISIBLE);
        beauty_brand_product_color_text.setVisibility(View.VISIBLE);
        beauty_product_type_edit.setVisibility(View.VISIBLE);
        beauty_brand_edit.setVisibility(View.VISIBLE);
        beauty_brand_product_name_edit.setVisibility(View.VISIBLE);
        beauty_brand_product_color_edit.setVisibility(View.VISIBLE);

    }


    //Async Task Gets json array of product types
    private class PerformProductTypeRequest extends AsyncTask<Void, Void, String> {

        /**
         * The five request tasks share this shape: a target url, the form parameters, and a
         * request code that chooses POST or GET.
         */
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


        /**
         * Runs the network call off the main thread through RequestHandler and returns its reply;
         * a request code other than the two known ones returns null.
         */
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


        /**
         * Expects a JSON array whose first object has an isError field; getString turns a JSON
         * boolean true into "true". Otherwise, each object's productType is appended, including
         * object 0's, and an empty value shows a toast for that entry instead. An empty array, or
         * an object missing either field, throws JSONException and shows the error toast.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {

                JSONArray jsonArray = new JSONArray(s);
                JSONObject innerObject = jsonArray.getJSONObject(0);
                String hasError = innerObject.getString("isError");

                if (hasError.equals("true")) {

                    messageToUser = "There was an error\n Please try again later";
                    Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();


                } else {

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject obj = jsonArray.getJSONObject(i);

                        String productType = obj.getString("productType");

                        if (productType.isEmpty()) {

                            // there are no product with that product type
                            // end user adds the data manually

                            messageToUser = "No products selections are available\n Add tag manually";
                            Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();

                        } else {
                            beautyProductType.add(productType);
                        }
                    }

                    // Runs only on a reply without an error; when isError is "true", the spinner
                    // keeps no adapter.
                    setupBeautyProductTypeListener();

                }


            } catch (JSONException e) {
                e.printStackTrace();
                messageToUser = "There was an error\n Please try again later";
                Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();
            }

        }
    }


    //Async Task Gets json array of brands for the selected product type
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


        /**
         * Appends each object's brandName to the raw list and rebuilds the brand spinner. This
         * reply has no isError check. An empty array still rebuilds the spinner with only the
         * placeholder, while a malformed reply is only logged and leaves the previous adapter.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONArray jsonArray = new JSONArray(s);

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject obj = jsonArray.getJSONObject(i);

                    String brandName = obj.getString("brandName");
                    beautyBrand.add(brandName);

                }

                // Runs after the loop, so the reset done by onItemSelected has already cleared the
                // list these values were appended to.
                setupBeautyBrandListener();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    //Async Task Gets json array of product names
    private class PerformBeautyProductRequest extends AsyncTask<Void, Void, String> {

        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformBeautyProductRequest (String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

        @Override
        protected void onPreExecute() { super.onPreExecute(); }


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


        /**
         * Same flow for product names: append each productName, then rebuild the name spinner; a
         * malformed reply is only logged.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONArray jsonArray = new JSONArray(s);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);

                    String productName = obj.getString("productName");
                    beautyProductName.add(productName);

                }

                setupBeautyProductListener();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //Async Task Gets json array of product colors
    private class PerformBeautyProductColorRequest extends AsyncTask<Void, Void, String> {

        String url;
        HashMap<String, String> params;
        int requestCode;

        PerformBeautyProductColorRequest (String url, HashMap<String, String> params, int requestCode) {
            this.url = url;
            this.params = params;
            this.requestCode = requestCode;
        }

        @Override
        protected void onPreExecute() { super.onPreExecute(); }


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


        /**
         * Same flow for colors: append each productColor, then rebuild the color spinner; a
         * malformed reply is only logged.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONArray jsonArray = new JSONArray(s);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);

                    String productColor = obj.getString("productColor");
                    beautyProductColor.add(productColor);

                }

                setupBeautyProductColorListener();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    //Async Task Submits a tag for the uploaded photo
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


        /**
         * Shows "Tag added" only when the reply is exactly "100"; any other string is ignored
         * silently.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // use switches to parse through response

            switch (s) {
                case "100":
                    messageToUser = "Tag added";
                    Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();

                    break;

                default:
                    break;
            }

        }
    }

    public void editProfile(View v) {
        startActivity(new Intent(AddBeautyContentActivity.this, EditProfileActivity.class));

    }

    /**
     * Starts a new instance of this same screen, which begins with no photo, placeholder choices
     * and firstTag set to true.
     */
    public void uploadContent(View v) {
        startActivity(new Intent(AddBeautyContentActivity.this, AddBeautyContentActivity.class));
    }

    public void viewMyFeed(View v) {
        startActivity(new Intent(AddBeautyContentActivity.this, MyFeedActivity.class));
    }

}
