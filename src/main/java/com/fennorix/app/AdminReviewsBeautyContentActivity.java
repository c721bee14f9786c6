/*
 * Fetches a list of uploaded images from the server, shows the tags and products of the current
 * one, and posts approve or reject decisions while stepping through the list with reviewIndex.
 * Pressing Info fetches tags and shop links for imageRef. The tags reply builds one review row per
 * tag and downloads the image, whose pixel size lands in width and height. The links reply fills
 * the amazon_* arrays. Approve also starts ShoppablePost, which builds an HTML page from those
 * fields and uploads it, so Info must finish for an image before it is approved. A separate path
 * fetches beauty content entries, shows the one at index and posts its approval; every task hands
 * its result back through shared fields.
 */
package com.fennorix.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminReviewsBeautyContentActivity extends AppCompatActivity {

    /**
     * Each request task compares its requestCode with these two values to choose a POST with
     * params or a GET on the bare url; every request built in this class passes CODE_POST_REQUEST.
     */
    private static final int CODE_POST_REQUEST = 1024;
    private static final int CODE_GET_REQUEST = 1025;

    /**
     * Base that imageRef is appended to when setupReview downloads the image; ShoppablePost writes
     * the same prefix out in full for the page's img src.
     */
    private static final String ROOT_URL = "https://www.beauty-review.example/vAlpha/usr_images/";

    /**
     * Shared by two paths: setupReview uses it as its row counter and leaves it at tagsLimit, and
     * the beauty content path uses it as the position into beautyContentForReviewArray and the
     * product arrays, after resetting it to 0 when that response arrives.
     */
    private int index = 0;
    /**
     * Pixel size of the last bitmap that downloaded successfully; both stay 0 until then.
     * ShoppablePost divides tag coordinates by them as doubles, so a 0 gives infinity or NaN
     * rather than an exception.
     */
    private int height;
    private int width;
    /**
     * Length of the last tags response; it sizes every per-tag array in setupReview and bounds
     * each loop in ShoppablePost.
     */
    private int tagsLimit;
    /**
     * Length of the last links response; it sizes the amazon_* arrays and bounds the matching loop
     * in ShoppablePost.
     */
    private int amazonLinksLimit;
    private int amazonLinksIndex = 0;
    /**
     * Position in imagesArray of the image under review; takeNextImageForReview and
     * approveBeautyContent both advance it.
     */
    private int reviewIndex = 0;

    private String messageToUser;
    private String imageRef;
    /**
     * Tag coordinates kept as the strings the server sent; ShoppablePost parses them with
     * Integer.parseInt, so a non-integer value throws there.
     */
    private String[] tagX;
    private String[] tagY;
    /**
     * Filled per tag by setupReview, or at position index by setupBeautyContentForReview;
     * ShoppablePost joins brand, product and colour into names and compares them
     * case-insensitively with the amazon_* arrays.
     */
    private String brandName[];
    private String productName[];
    private String productColor[];
    private String username;
    private String[] productType;
    /**
     * Parallel arrays with one slot per link object, so position j in each describes the same
     * link.
     */
    private String[] amazon_brand;
    private String[] amazon_product_name;
    private String[] amazon_product_color;
    private String[] amazon_full_product_name;
    private String[] amazon_link;

    private TextView page_title;
    private TextView upload_username[];
    private TextView tag_text[];
    private TextView beauty_product_type[];
    private TextView beauty_brand[];
    private TextView beauty_product_name[];
    private TextView beauty_product_color[];
    private Typeface typeface_medium;
    private Typeface typeface_regular;
    private Button approve_button;
    private Button get_info_button;
    private Button reject_button;

    private ImageView user_uploaded_beauty_image;
    private LinearLayout viewGroup;

    /**
     * Each holds the parsed body of the last reply from its own endpoint and is replaced, not
     * merged, when a new reply arrives.
     */
    private JSONArray tagsArray;
    private JSONArray imagesArray;
    private JSONArray amazonLinksArray;
    private JSONArray beautyContentForReviewArray;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin_reviews_beauty_content);

        typeface_medium = Typeface.createFromAsset(getAssets(), "fonts/montserrat_medium.ttf");
        typeface_regular = Typeface.createFromAsset(getAssets(), "fonts/montserrat_regular.ttf");


        page_title = (TextView) findViewById(R.id.approve_title);
        page_title.setTypeface(typeface_medium);


        approve_button = (Button) findViewById(R.id.approve);
        get_info_button = (Button) findViewById(R.id.info);
        reject_button = (Button) findViewById(R.id.reject);
        approve_button.setTypeface(typeface_medium);
        get_info_button.setTypeface(typeface_medium);
        reject_button.setTypeface(typeface_medium);

        // The image list request carries only the placeholder "empty" pair; imagesArray and
        // imageRef are filled asynchronously, so approve or reject pressed before the reply
        // arrives finds imageRef null and only shows a toast.
        HashMap<String, String> params = new HashMap<>();

        params.put("empty", "");

        //create a new request to perform get images for review
        PerformGetImagesForReviewRequest getImagesRequest = new PerformGetImagesForReviewRequest(
                "https://www.beauty-review.example/vAlpha/getImagesForReview.php", params,
                CODE_POST_REQUEST);
        getImagesRequest.execute();


    }

    /**
     * Copies each link object into the amazon_* arrays; amazonLinksArray and amazonLinksLimit must
     * already be set by the links reply. A missing key makes getString throw, which ends the loop
     * and leaves the remaining slots null.
     */
    private void setupAmazonLinks() {

        amazon_brand = new String[amazonLinksLimit];
        amazon_product_name = new String[amazonLinksLimit];
        amazon_product_color = new String[amazonLinksLimit];
        amazon_full_product_name = new String[amazonLinksLimit];
        amazon_link = new String[amazonLinksLimit];

        try {

            // Reuses the amazonLinksIndex field as the loop counter, so it ends equal to the
            // number of objects read.
            amazonLinksIndex = 0;
            while (amazonLinksIndex < amazonLinksLimit) {

                JSONObject amazonLinksObject = amazonLinksArray.getJSONObject(amazonLinksIndex);

                amazon_brand[amazonLinksIndex] = amazonLinksObject.getString("brandName");
                amazon_product_name[amazonLinksIndex] = amazonLinksObject.getString("productName");
                amazon_product_color[amazonLinksIndex] = amazonLinksObject.getString("productColor");
                amazon_full_product_name[amazonLinksIndex] = amazonLinksObject.getString("fullName");
                amazon_link[amazonLinksIndex] = amazonLinksObject.getString("link");

                amazonLinksIndex++;

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the review list from tagsArray, inflating one review_feed row per tag and filling
     * the per-tag arrays, then starts the image download. For a reply of 2 tag objects, tagsLimit
     * is 2, so every array has length 2 and two rows are added.
     */
    private void setupReview() {

        viewGroup = (LinearLayout) findViewById(R.id.review);
        // Clearing first keeps a second Info press from stacking rows on the old ones; it also
        // removes any beauty content row added earlier.
        viewGroup.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // New arrays on every call, so their lengths always match the current tagsLimit.
        upload_username = new TextView[tagsLimit];
        tag_text = new TextView[tagsLimit];
        beauty_product_type = new TextView[tagsLimit];
        beauty_brand = new TextView[tagsLimit];
        beauty_product_name = new TextView[tagsLimit];
        beauty_product_color = new TextView[tagsLimit];

        productType = new String[tagsLimit];
        brandName = new String[tagsLimit];
        productName = new String[tagsLimit];
        productColor = new String[tagsLimit];
        tagX = new String[tagsLimit];
        tagY = new String[tagsLimit];

        try {

            index = 0;
            while (index < tagsLimit) {

                View view = inflater.inflate(R.layout.review_feed, null);
                JSONObject tagsObject = tagsArray.getJSONObject(index);

                // username is one field overwritten for each tag; each row takes the value while
                // it is current, and after the loop the field holds the last tag's name.
                username = tagsObject.getString("username");
                productType[index] = tagsObject.getString("productType");
                brandName[index] = tagsObject.getString("brandName");
                productName[index] = tagsObject.getString("productName");
                productColor[index] = tagsObject.getString("productColor");
                tagX[index] = tagsObject.getString("tagX");
                tagY[index] = tagsObject.getString("tagY");

                upload_username[index] = (TextView) view.findViewById(R.id.upload_username_text);

                upload_username[index].setTypeface(typeface_regular);

                upload_username[index].setText(username);

                tag_text[index] = (TextView) view.findViewById(R.id.tag_text);
                tag_text[index].setTypeface(typeface_regular);
                tag_text[index].setText("added tag");

                beauty_product_type[index] = (TextView) view.findViewById(R.id.beauty_product_type_text);
                beauty_product_type[index].setTypeface(typeface_regular);
                beauty_product_type[index].setText(productType[index]);

                beauty_brand[index] = (TextView) view.findViewById(R.id.beauty_brand_text);
                beauty_brand[index].setTypeface(typeface_regular);
                beauty_brand[index].setText(brandName[index]);

                beauty_product_name[index] = (TextView) view.findViewById(R.id.beauty_product_name_text);
                beauty_product_name[index].setTypeface(typeface_regular);
                beauty_product_name[index].setText(productName[index]);

                beauty_product_color[index] = (TextView) view.findViewById(R.id.beauty_product_color_text);
                beauty_product_color[index].setTypeface(typeface_regular);
                beauty_product_color[index].setText(productColor[index]);

                viewGroup.addView(view);

                index++;

            }

            // Reached only if every tag parsed; a JSON error earlier skips the download, and width
            // and height keep the previous image's size.
            user_uploaded_beauty_image = (ImageView) findViewById(R.id.uploaded_user_beauty_image);


            // The URL uses imageRef at the moment the tags reply is handled; the bitmap's size is
            // what ShoppablePost later uses to scale tag positions.
            new DownloadImageTask(user_uploaded_beauty_image)
                    .execute(ROOT_URL + imageRef);


        }catch (JSONException ex){
            ex.printStackTrace();
        }

    }

    /**
     * Starts two independent requests that share one params map holding imageRef; their replies
     * can arrive in either order, and each writes only its own fields, tags through setupReview
     * and links through setupAmazonLinks.
     */
    public void getInfoForReview(View view){

        HashMap<String, String> params = new HashMap<>();

        params.put("imageRef", this.imageRef);

        //create a new request to perform get tags for feed
        PerformGetTagsForReviewRequest getTagsRequest = new PerformGetTagsForReviewRequest(
                "https://www.beauty-review.example/vAlpha/getTagsForReview.php", params,
                CODE_POST_REQUEST);
        getTagsRequest.execute();

        //create a new request to get the shop links of the tagged products
        PerformGetAmazonLinksRequest getAmazonLinksRequest = new PerformGetAmazonLinksRequest(
                "https://www.beauty-review.example/vAlpha/getAmazonLinks.php", params,
                CODE_POST_REQUEST);
        getAmazonLinksRequest.execute();

    }

    /**
     * Posts approval for imageRef and starts building its page, which reads the tag, link and size
     * fields left by the last Info load, then moves on to the next image.
     */
    public void approve(View view) {

        if (nothingLeftToReview()) return;

        HashMap<String, String> params = new HashMap<>();

        params.put("imageRef", this.imageRef);

        //create a new request to perform approve after user has reviewed image
        PerformDecisionRequest approveRequest = new PerformDecisionRequest(
                "https://www.beauty-review.example/vAlpha/approve.php", params,
                CODE_POST_REQUEST);
        // Each task captures imageRef now, in the params map or the ShoppablePost constructor, so
        // advancing to the next image afterwards does not change what it sends.
        approveRequest.execute();

        // publish the shoppable page of the approved image
        new ShoppablePost(imageRef).execute();

        takeNextImageForReview();

    }

    /**
     * Same guard and advance as approve, but builds no page.
     */
    public void reject(View view) {

        if (nothingLeftToReview()) return;

        HashMap<String, String> params = new HashMap<>();

        params.put("imageRef", this.imageRef);

        //create a new request to perform reject after user has reviewed image
        PerformDecisionRequest rejectRequest = new PerformDecisionRequest(
                "https://www.beauty-review.example/vAlpha/reject.php", params,
                CODE_POST_REQUEST);
        rejectRequest.execute();

        takeNextImageForReview();


    }

    // nothing left to review: approve and reject say so and send nothing
    private boolean nothingLeftToReview() {
        // imageRef is null both before the first image list arrives and after the list has been
        // passed.
        if (imageRef == null) {
            Toast.makeText(getApplicationContext(), "No more images to review", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    // the next image in the list is the one reviewed now
    private void takeNextImageForReview() {
        // With 3 images and reviewIndex 2, it becomes 3, optJSONObject(3) returns null, and
        // imageRef becomes null; an entry that lacks "imageRef" gives null through the optString
        // fallback.
        reviewIndex++;
        JSONObject next = imagesArray.optJSONObject(reviewIndex);
        imageRef = next == null ? null : next.optString("imageRef", null);
    }

    /**
     * Fetches the list of beauty content entries; the reply is handled by
     * PerformAdminBeautyContentReviewRequest, which shows the first one.
     */
    public void getBeautyContentForReview(View view) {

        HashMap<String, String> params = new HashMap<>();

        params.put("empty", "");

        //create a new request to perform get beauty content for review
        PerformAdminBeautyContentReviewRequest beautyContentReviewRequest = new PerformAdminBeautyContentReviewRequest(
                "https://www.beauty-review.example/vAlpha/getBcToReview.php", params,
                CODE_POST_REQUEST);
        beautyContentReviewRequest.execute();

    }

    /**
     * Shows the entry at index as one extra row appended to the review layout without clearing it,
     * so repeated fetches add rows. It also stores the entry in the product arrays, username and
     * imageRef for approveBeautyContent.
     */
    private void setupBeautyContentForReview() {
        try {
            // the entry at index is shown and is what approveBeautyContent sends
            JSONObject beautyContentObject = beautyContentForReviewArray.getJSONObject(index);
            // putAtIndex returns a copy grown as needed, so this works even when setupReview never
            // created the arrays.
            productType = putAtIndex(productType, beautyContentObject.getString("productType"));
            brandName = putAtIndex(brandName, beautyContentObject.getString("brandName"));
            productName = putAtIndex(productName, beautyContentObject.getString("productName"));
            productColor = putAtIndex(productColor, beautyContentObject.getString("productColor"));
            username = beautyContentObject.getString("username");
            imageRef = beautyContentObject.getString("imageRef");

            View view = getLayoutInflater().inflate(R.layout.review_feed, null);
            // ids and texts are paired by position: the i-th text goes into the view with the i-th
            // id.
            int[] ids = {R.id.upload_username_text, R.id.tag_text, R.id.beauty_product_type_text,
                    R.id.beauty_brand_text, R.id.beauty_product_name_text, R.id.beauty_product_color_text};
            String[] texts = {username, "added product", productType[index], brandName[index],
                    productName[index], productColor[index]};
            for (int i = 0; i < ids.length; i++) {
                TextView text = (TextView) view.findViewById(ids[i]);
                text.setTypeface(typeface_regular);
                text.setText(texts[i]);
            }
            ((LinearLayout) findViewById(R.id.review)).addView(view);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // a copy of the array that holds value at index
    private String[] putAtIndex(String[] array, String value) {
        // Copies the array to a length of at least index + 1 and writes value there; the original
        // array is left unchanged. With a null array and index 0, the copy is copyOf(new
        // String[0], 1), giving [null], and slot 0 is set. With a length-3 array and index 0, the
        // length stays 3, slot 0 is replaced and slots 1 and 2 are kept.
        String[] copy = Arrays.copyOf(array == null ? new String[0] : array, Math.max(index + 1, array == null ? 0 : array.length));
        copy[index] = value;
        return copy;

    }

    /**
     * Posts the entry at index, so setupBeautyContentForReview must have run for it first. It
     * increments reviewIndex, but index, which chose the entry, is left as it is, so the same
     * entry is sent again until a new reply resets the fields.
     */
    public void approveBeautyContent(View view) {

        HashMap<String, String> params = new HashMap<>();

        params.put("productType", productType[index]);
        params.put("brandName", brandName[index]);
        params.put("productName", productName[index]);
        params.put("productColor", productColor[index]);
        params.put("username",username);
        params.put("imageRef", imageRef);

        //create a new request to perform approve beauty content request
        PerformApproveBeautyContentRequest approveBeautyContentRequest = new PerformApproveBeautyContentRequest(
                "https://www.beauty-review.example/vAlpha/approveBeautyContent.php", params,
                CODE_POST_REQUEST);
        approveBeautyContentRequest.execute();

        reviewIndex++;

    }

    /**
     * Opens a new instance of this same activity, which runs onCreate again and fetches the image
     * list from its first entry, because reviewIndex starts at 0.
     */
    public void reviewContent(View view) {
        Intent reviewContentIntent = new Intent(this, AdminReviewsBeautyContentActivity.class);
        startActivity(reviewContentIntent);

    }

    /**
     * Builds the shoppable HTML page for image theName off the main thread and hands it to an
     * upload task. Each template is appended once per tag with $-placeholders, then filled one tag
     * at a time with replaceFirst, so the i-th pass fills the i-th copy because the earlier copies
     * no longer contain placeholders.
     */
    private class ShoppablePost extends AsyncTask<Void,Void,String>  {
        private String theName;

        public ShoppablePost(String theName) {
            this.theName = theName;
        }

        @Override
        protected String doInBackground(Void... voids) {

            //<editor-fold desc="Create Page">
            String css = "";

            // Appends one CSS block per tag, holding the hotspot class, a position rule and the
            // popup class, each still a placeholder.
            for(int i = 0; i < tagsLimit; i++){
                css = css + ".$tag { -webkit-appearance:none; visibility: visible; display: block; width: 12px; height: 12px; position:absolute; z-index:7; border-radius:50%; -webkit-animation-name: hotspot; -webkit-animation-duration: 2s; -webkit-animation-iteration-count:infinite; animation-name: hotspot; animation-duration: 2s; animation-iteration-count:infinite;}.$individualTag{ top:$yLocation; left:$xLocation;}.$productPopup { position:absolute; background-color:white; border-radius:20px; padding-left:15px; padding-right:15px;opacity:0.6; top:25%; left:5%; z-index:15; font-family: 'Montserrat', sans-serif; font-size: 14px; font-weight: regular;}";
            }

            // Turns pixel coordinates into percentages of the image. For tagX "120" with width
            // 480: 120 * 100.0 / 480 = 25.0, which rounds to 25, and the rule gets left:25%.
            for(int i = 0; i < tagsLimit; i++){

                int xLocation = Integer.parseInt(tagX[i]);
                int yLocation = Integer.parseInt(tagY[i]);

                double xLocationRatio = xLocation * 100.0 / width;
                double yLocationRatio = yLocation * 100.0 / height;

                int finalXLocation = (int) Math.round(xLocationRatio);
                int finalYLocation = (int) Math.round(yLocationRatio);

                String tagName = brandName[i] + productName[i] + productColor[i];
                // Removing \W leaves only [A-Za-z0-9_], so the name is a valid CSS class and id
                // and carries no $ or backslash that replaceFirst would treat specially. For brand
                // "Nova", product "Lip Tint" and colour "Rose #2" it gives "NovaLipTintRose2".
                // Tags with equal brand, product and colour get the same name.
                tagName = tagName.replaceAll("\\W", "");
                String popupName = tagName + "Popup";

                css = css.replaceFirst("\\$tag", tagName).replaceFirst("\\$individualTag", tagName).replaceFirst("\\$yLocation",finalYLocation + "%").replaceFirst("\\$xLocation",finalXLocation + "%").replaceFirst("\\$productPopup",popupName);

            }


            // Opens with the closing style and head tags, because finalHTML puts css between the
            // opening style tag and this string.
            String html = "</style></head><body><div class=\"look\"><img src=\"$theImageName\" width=551 height=auto>";

            // One hotspot checkbox per tag; the loop below fills its class, id and onclick
            // function name in tag order.
            for(int i = 0; i < tagsLimit; i++)
                html = html + "<input type=\"checkbox\" class=\"$tag\" id=\"$repeat\"  onclick=\"$theFunction()\">";

            html = html.replaceFirst("\\$theImageName","https://www.beauty-review.example/vAlpha/usr_images/" + theName);

            for(int i = 0; i < tagsLimit; i++) {
                String tagName = brandName[i] + productName[i] + productColor[i];
                tagName = tagName.replaceAll("\\W", "");
                String functionName = tagName + "Function";
                String checkboxId = tagName + "Id";

                html = html.replaceFirst("\\$tag", tagName).replaceFirst("\\$repeat", checkboxId).replaceFirst("\\$theFunction", functionName);
            }

            //insert popups
            for(int i = 0; i < tagsLimit; i++)
                html = html + "<div class=\"$popupName\" id=\"$productText\" style=\"display:none\" $canShop";

            for(int i = 0; i < tagsLimit; i++) {
                String tagName = brandName[i] + productName[i] + productColor[i];
                tagName = tagName.replaceAll("\\W", "");
                String popupName = tagName + "Popup";
                String textId = tagName + "Text";

                html = html.replaceFirst("\\$popupName",popupName).replaceFirst("\\$productText",textId);

                for(int j = 0; j < amazonLinksLimit; j++){
                    // A link matches a tag when brand, product name and colour are all equal
                    // ignoring case.
                    if(amazon_brand[j].equalsIgnoreCase(brandName[i]) &&
                       amazon_product_name[j].equalsIgnoreCase(productName[i]) &&
                       amazon_product_color[j].equalsIgnoreCase(productColor[i])){

                        // Rewrites the rest of the popup's opening tag with an onclick that passes
                        // the link to sendDataToAndroid. The link is escaped first for a
                        // single-quoted JavaScript string (backslash, then quote) and then
                        // HTML-encoded, since the browser decodes the attribute's entities before
                        // the script reads it.
                        String link = popupName + "\" id=\"" + textId + "\" style=\"display:none\"" +
                                             "onclick=\"sendDataToAndroid('" + TextUtils.htmlEncode(amazon_link[j].replace("\\", "\\\\").replace("'", "\\'")) + "')" +
                                             "\">" + TextUtils.htmlEncode(amazon_full_product_name[j]) + "</div>";

                        // quoteReplacement keeps any $ or backslash in the link literal; the
                        // pattern itself is plain because popupName holds only word characters and
                        // the suffix Popup.
                        html = Pattern.compile(popupName + ".*?\\$canShop").matcher(html).replaceFirst(Matcher.quoteReplacement(link));

                    }
                }

            }
            // Runs once per tag and closes each popup still holding $canShop; the replacement
            // string \/ is an escaped slash, so the inserted text is "></div>".
            for(int j = 0; j < tagsLimit; j++){
                html = html.replaceFirst("\\$canShop","><\\/div>");
            }

            // The page calls openAmazonLink on a global object named Android with the chosen link.
            html = html + "</div>" +
                    "<script>\n" +
                    "function sendDataToAndroid(theUrl) {\n" +
                    "    Android.openAmazonLink(theUrl);\n" +
                    "}";


            // One toggle function per tag shows its popup while its checkbox is checked and hides
            // it otherwise; the names and ids are filled by the loop below, in the same order as
            // the checkboxes.
            for(int i = 0; i < tagsLimit; i++)
                html = html + "function $theFunction() {\n" +
                        "  var checkBox = document.getElementById(\"$repeat\");\n" +
                        "  var text = document.getElementById(\"$productText\");\n" +
                        "  if (checkBox.checked == true){\n" +
                        "    text.style.display = \"block\";\n" +
                        "  } else {\n" +
                        "     text.style.display = \"none\";}}";

            for(int i = 0; i < tagsLimit; i++){
                String tagName = brandName[i] + productName[i] + productColor[i];
                tagName = tagName.replaceAll("\\W", "");
                String functionName = tagName + "Function";
                String checkboxId = tagName + "Id";
                String textId = tagName + "Text";

                html = html.replaceFirst("\\$theFunction",functionName).replaceFirst("\\$repeat",checkboxId).replaceFirst("\\$productText",textId);

            }

            html = html + "</script>\n    \n</body>\n</html>";

            // The part of theName before the first ".jpg", for example "abc123.jpg" gives
            // "abc123"; a name without ".jpg" is used whole.
            String fileName = theName.split("\\.jpg")[0];
            // Prepends the document head with the viewport, font link, fixed styles and the
            // hotspot keyframes, followed by the per-tag css and then html, which starts by
            // closing the style and head.
            String finalHTML = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><link href=\"https://fonts.googleapis.com/css?family=Montserrat\" rel=\"stylesheet\"><style>.look { position: absolute; top:0px; left:0px; }a:link { color: black; text-decoration: none; }a:visited { color: black; text-decoration: none; }a:hover { color: black; text-decoration: none; }a:active { color: black; text-decoration: none; }@-webkit-keyframes hotspot {from {box-shadow: 0 0 0 0 rgba(255,255,255,1), 0 0 4px 2px rgba(0,0,0,0.4);}to {box-shadow: 0 0 0 10px rgba(255,255,255,0), 0 0 4px 2px rgba(0,0,0,0.4);}}@keyframes hotspot {from {box-shadow: 0 0 0 0 rgba(255,255,255,1), 0 0 4px 2px rgba(0,0,0,0.4);}to {box-shadow: 0 0 0 10px rgba(255,255,255,0), 0 0 4px 2px rgba(0,0,0,0.4);}}" + css + html;
            //</editor-fold>

            //<editor-fold desc="Upload to Server">

            HashMap<String, String> params = new HashMap<>();

            params.put("fileName", fileName);
            params.put("fileContent", finalHTML);


            //create a new request to perform create shoppable html
            PerformCreateShoppableHtmlRequest createShoppableHtmlRequest = new PerformCreateShoppableHtmlRequest(
                    "https://www.beauty-review.example/vAlpha/createShoppableHtml.php", params,
                    CODE_POST_REQUEST);
            // The upload runs as its own task; ShoppablePost returns an empty string and has no
            // onPostExecute, so only the upload's reply is shown.
            createShoppableHtmlRequest.execute();


            //</editor-fold>

            return "";
        }
    }

    /**
     * Sends approve and reject decisions; the same class serves both endpoints.
     */
    private class PerformDecisionRequest extends AsyncTask<Void, Void, String> {

        //the url to send the request
        String url;

        //the parameters
        HashMap<String, String> params;

        //the request code to define whether it is a GET or POST
        int requestCode;

        //constructor to initialize values
        PerformDecisionRequest(String url, HashMap<String, String> params, int requestCode) {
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

            // Shows "Approved" only when the reply is exactly "false"; any other reply, including
            // one to a reject, shows the error text.
            if(s.equals("false")){
                messageToUser = "Approved";

                Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();

            }else {

                messageToUser = "An error has occured\n Please try again later.";

                Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();

            }

        }

        //the network operation will be performed in background
        @Override
        protected String doInBackground(Void... voids) {
            // Same dispatch as every request task here: a POST with params for CODE_POST_REQUEST,
            // a GET on url for CODE_GET_REQUEST, and null for any other code.
            RequestHandler requestHandler = new RequestHandler();

            if (requestCode == CODE_POST_REQUEST)
                return requestHandler.sendPostRequest(url, params);
            
            
            if (requestCode == CODE_GET_REQUEST)
                return requestHandler.sendGetRequest(url);

            return null;
        }
    }

    /**
     * Handles the image list reply: shows the raw reply as a toast, then sets imageRef from the
     * entry at reviewIndex, which is 0 on a fresh activity.
     */
    private class PerformGetImagesForReviewRequest extends AsyncTask<Void, Void, String> {
        //the url to send the request
        String url;

        //the parameters
        HashMap<String, String> params;

        //the request code to define whether it is a GET or POST
        int requestCode;

        //constructor to initialize values
        PerformGetImagesForReviewRequest(String url, HashMap<String, String> params, int requestCode) {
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
            messageToUser = s;

            Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();

            try {

                // If the reply is not a JSON array or has too few entries, the exception is caught
                // and imageRef keeps its old value, null at start.
                imagesArray = new JSONArray(s);

                JSONObject imagesObject = imagesArray.getJSONObject(reviewIndex);


                imageRef = imagesObject.getString("imageRef");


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

    /**
     * Handles the beauty content list reply and shows its first entry.
     */
    private class PerformAdminBeautyContentReviewRequest extends AsyncTask<Void, Void, String> {
        //the url to send the request
        String url;

        //the parameters
        HashMap<String, String> params;

        //the request code to define whether it is a GET or POST
        int requestCode;

        //constructor to initialize values
        PerformAdminBeautyContentReviewRequest(String url, HashMap<String, String> params, int requestCode) {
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

                beautyContentForReviewArray = new JSONArray(s);
                // the first entry awaiting review is shown, whatever Info counted before
                index = 0;

                // On an empty array this throws before setupBeautyContentForReview, so no row is
                // added.
                JSONObject beautyContentForReviewObject = beautyContentForReviewArray.getJSONObject(index);


                setupBeautyContentForReview();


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

    /**
     * Posts the approval of one beauty content entry and shows the server's reply text as a toast.
     */
    private class PerformApproveBeautyContentRequest extends AsyncTask<Void, Void, String> {
        //the url to send the request
        String url;

        //the parameters
        HashMap<String, String> params;

        //the request code to define whether it is a GET or POST
        int requestCode;

        //constructor to initialize values
        PerformApproveBeautyContentRequest(String url, HashMap<String, String> params, int requestCode) {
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

                messageToUser = s;

                Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();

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

    /**
     * Handles the tags reply for the current image.
     */
    private class PerformGetTagsForReviewRequest extends AsyncTask<Void, Void, String> {
        //the url to send the request
        String url;

        //the parameters
        HashMap<String, String> params;

        //the request code to define whether it is a GET or POST
        int requestCode;

        //constructor to initialize values
        PerformGetTagsForReviewRequest(String url, HashMap<String, String> params, int requestCode) {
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
            messageToUser = s;

            Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();


            try {

                tagsArray = new JSONArray(s);
                // tagsLimit must be set before setupReview, because setupReview sizes its arrays
                // and loop with it.
                tagsLimit = tagsArray.length();

                setupReview();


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

    /**
     * Uploads the generated page as fileName and fileContent and shows the server's reply as a
     * toast.
     */
    private class PerformCreateShoppableHtmlRequest extends AsyncTask<Void, Void, String> {
        //the url to send the request
        String url;

        //the parameters
        HashMap<String, String> params;

        //the request code to define whether it is a GET or POST
        int requestCode;

        //constructor to initialize values
        PerformCreateShoppableHtmlRequest(String url, HashMap<String, String> params, int requestCode) {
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

            messageToUser = s;

            Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();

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

    /**
     * Handles the shop links reply; amazonLinksLimit is set before setupAmazonLinks because it
     * sizes the amazon_* arrays.
     */
    private class PerformGetAmazonLinksRequest extends AsyncTask<Void, Void, String> {
        //the url to send the request
        String url;

        //the parameters
        HashMap<String, String> params;

        //the request code to define whether it is a GET or POST
        int requestCode;

        //constructor to initialize values
        PerformGetAmazonLinksRequest(String url, HashMap<String, String> params, int requestCode) {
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
            messageToUser = s;

            Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();


            try {

                amazonLinksArray = new JSONArray(s);
                amazonLinksLimit = amazonLinksArray.length();
                setupAmazonLinks();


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

    /**
     * Downloads one image URL into a bitmap for the given ImageView and records its size for
     * ShoppablePost.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {

            String urldisplay = urls[0];
            Bitmap myBitmap = null;
            // try-with-resources closes the stream; any failure is logged and leaves myBitmap
            // null, as does data that BitmapFactory cannot decode.
            try (InputStream in = new URL(urldisplay).openStream()) {

                myBitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {

                Log.e("Error", "" + e.getMessage());
                e.printStackTrace();
            }

            return myBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // result is null when the download failed
            if (result != null) {
                width = result.getWidth();
                height = result.getHeight();
            }

            // A null result clears the ImageView and leaves width and height unchanged.
            bmImage.setImageBitmap(result);
        }
    }



}
