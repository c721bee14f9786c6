/*
 * Lets the user pick a photo from images in the "Camera" media bucket, rotate it if needed, and
 * pass its path on to AddTagActivity. onCreate asks for storage read permission when it is
 * missing, and the cursor loader starts there if permission is already granted, or in
 * onRequestPermissionsResult once it is. When the cursor arrives, onLoadFinished shows the image
 * from its last row at screen width and fills galleryImagePaths backwards from that row with up to
 * 50 paths. It then attaches ImageAdapter to the grid. Tapping a thumbnail replaces the large
 * image, the rotate button turns it and counts quarter turns, and the next button saves path and
 * count to SharedPreferences.
 */
package com.fennorix.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class UploadPhotoActivity extends AppCompatActivity
								 implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Grid column count; each thumbnail's width is the screen width divided by this.
	 */
	private static int NUM_COLUMNS = 4;
    /**
     * Name of the private SharedPreferences file where the next button stores the chosen photo's
     * path and its rotation count.
     */
    public static final String PREFERENCES = "FENNORIX_USER_PREFERENCES";
    public static final String uploadPhotoKey = "photoPath";
    public static final String rotateCountKey = "rotateCount";
    private String selectedImagePath;
    /**
     * Quarter turns applied to the shown image, always 0 to 3.
     */
    private int rotateCount;
    /**
     * Number of filled entries in galleryImagePaths and the grid's item count; it stays 0 until a
     * non-empty cursor arrives.
     */
    private int limit;
    private int columnIndex;

	/**
	 * One inSampleSize shared by every thumbnail, computed once from the first photo's width.
	 */
	public int sampleSize;
	public int imageWidth;
	/**
	 * Bitmap currently shown in selected_image; it is null until a photo loads, which is what the
	 * rotate handler checks.
	 */
	private Bitmap new_selected_image;
	/**
	 * Fixed 50 slots; only indices below limit are filled.
	 */
	private String[] galleryImagePaths;

    private GridView gallery;
	private ImageView selected_image;

	private Typeface typeface_regular, typeface_medium;
	private TextView page_title;
	private TextView cancel_button, rotate_button, next_button;
	private View view;

	private ProgressDialog waitDialog;

	/**
	 * Request code that onRequestPermissionsResult matches to recognise the answer to the storage
	 * permission request.
	 */
	static int MY_PERMISSIONS_REQUEST_READ_MEDIA = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_gallery_chooser);

		// check the media access permission, if not granted, ask user for permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
           // Loading waits for the permission callback, so the grid stays empty unless the user
           // grants access.
           ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_MEDIA); 
		}
        else {
			getSupportLoaderManager().initLoader(0, null, this); 
        }

        typeface_medium = Typeface.createFromAsset(getAssets(), "fonts/montserrat_medium.ttf");
        typeface_regular = Typeface.createFromAsset(getAssets(), "fonts/montserrat_regular.ttf");

		// cancel button
        cancel_button = (TextView) findViewById(R.id.photo_gallery_chooser_cancel_button);
        cancel_button.setTypeface(typeface_medium);
        cancel_button.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {
				// start the HomeActivity
            	Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            	startActivity(intent);
			}
		});

		// save the photo file path and start the AddTagActivity
		next_button = (TextView) findViewById(R.id.photo_gallery_chooser_next_button);
        next_button.setTypeface(typeface_medium);
        next_button.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {

				// save the photo file path in SharedPreferences
                SharedPreferences.Editor edit = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
                edit.putString(uploadPhotoKey, selectedImagePath);
				edit.putInt(rotateCountKey, rotateCount);
                edit.commit();

				// start the AddTagActivity
                Intent intent = new Intent(getApplicationContext(), AddTagActivity.class);
                startActivity(intent);
			}
        });

		// set this to 0 because no photo is loaded yet (this will be increased as 
		// the user rotates the photo)
        rotateCount = 0;

		// rotate the currently selected image 90 degrees each time this is clicked
		rotate_button = (TextView) findViewById(R.id.photo_gallery_chooser_rotate_button);
		rotate_button.setOnClickListener(new TextView.OnClickListener() {

			public void onClick(View v) {

				// no photo is loaded yet: nothing to rotate
				if (new_selected_image == null)
					return;

				// Each tap rotates the already rotated bitmap by another 90 degrees and replaces
				// the field, so four taps return it to its starting orientation and rotateCount to
				// 0.
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				Bitmap rotatedBMP = Bitmap.createBitmap(new_selected_image, 0, 0, new_selected_image.getWidth(), new_selected_image.getHeight(), matrix, true);

				selected_image.setImageBitmap(rotatedBMP);
                new_selected_image = rotatedBMP;

                rotateCount = (rotateCount + 1) % 4;
			}
		});

		selected_image = (ImageView) findViewById(R.id.selected_image);
		gallery = (GridView) findViewById(R.id.gallery);

		// this is set to be invisible so that a blank screen isn't viewed as it
		// takes a second to load and display the photo
		selected_image.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // the user granted the media access asked for in onCreate: load the gallery now
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_MEDIA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getSupportLoaderManager().initLoader(0, null, this);
        }
    }

    /**
     * Called through initLoader; it shows a wait toast and queries the media store for the id,
     * file path, bucket name and orientation of images whose bucket display name is exactly
     * "Camera", with no sort order given.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        // display a toast asking the user to wait
        LayoutInflater waitInflater = getLayoutInflater();
        View waitLayout = waitInflater.inflate(R.layout.toast_one, null);
        TextView text = (TextView) waitLayout.findViewById(R.id.toast_text);
        text.setText("Hold on a sec");

        Toast toast = new Toast(getApplicationContext());
        toast.setView(waitLayout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);       
        toast.show();

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.ORIENTATION}; 
        final String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
        final String[] selectionArgs = {"Camera"}; 

        // return a CursorLoader
        return new CursorLoader(this, uri, columns, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cr) {

        // display a toast asking the user to select a photo
        LayoutInflater waitInflater = getLayoutInflater();
        View waitLayout = waitInflater.inflate(R.layout.toast_one, null);
        TextView text = (TextView) waitLayout.findViewById(R.id.toast_text);
        text.setText("Tap the NEXT button after you choose a photo");

        Toast toast = new Toast(getApplicationContext());
        toast.setView(waitLayout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 450);
        toast.show();

		// check for a null or empty cursor
        if (cr != null && cr.getCount() > 0) {

			// A fresh array each time the loader delivers, sized to the 50-path cap that limit
			// applies below.
			this.galleryImagePaths = new String[50];
			columnIndex = cr.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// The last row becomes both the large preview and slot 0 of the grid.
			cr.moveToLast();
			final String selectedImagePath = cr.getString(columnIndex);

            // add 'selectedImagePath' to the 0th index for the galleryImagePaths
            this.galleryImagePaths[0] = selectedImagePath; 

			// get screen width
			final int desiredWidth = getResources().getDisplayMetrics().widthPixels;

			// get image width
			BitmapFactory.Options size = new BitmapFactory.Options();
			size.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(selectedImagePath, size);   
			int imageWidth = size.outWidth;
			// For a 1080-pixel-wide screen and a 4000-pixel-wide photo, desiredScale = round(0.27
			// * 100) = 27, and the next line gives 100 / 27 - 1 = 2 as the sample size for
			// decoding the preview.
			int desiredScale = Math.round(((float) desiredWidth/imageWidth)*100);

			BitmapFactory.Options temp_options = new BitmapFactory.Options();
			temp_options.inSampleSize = 100/desiredScale -1; 
			temp_options.inJustDecodeBounds = false;

			// make bitmap and display the full photo
			this.new_selected_image = BitmapFactory.decodeFile(selectedImagePath, temp_options);
			this.selected_image.setImageBitmap(new_selected_image);

			// for the automatically chosen most recent photo
            selected_image.setVisibility(View.VISIBLE);
			this.selectedImagePath = selectedImagePath;

			int count = cr.getCount();

			// Caps the grid at 50 entries to fit galleryImagePaths; count is at least 1 inside
			// this branch, so limit ends up between 1 and 50.
			if (count >= 50) 
				limit = 50;

			else if (count < 50) 
				limit = count;

			// Walks backward one row at a time from the last row, so slot i holds the row i places
			// before the end.
			for ( int i = 1; i < limit; i++ ) {
				cr.move(-1);
				final String filePath = cr.getString(columnIndex);
				this.galleryImagePaths[i] = filePath; 
			}

			// Thumbnail width in pixels, also used as each grid column's width.
			this.imageWidth = getResources().getDisplayMetrics().widthPixels / NUM_COLUMNS;

			// get image pixel width
			BitmapFactory.Options thumbnailSize = new BitmapFactory.Options();
			thumbnailSize.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(selectedImagePath, thumbnailSize);
			int imgWidth = thumbnailSize.outWidth;
			// The sample size comes from the first photo only: with a 270-pixel column and a
			// 4000-pixel-wide photo, round(6.75) = 7 and 100 / 7 - 1 = 13, and that value is then
			// applied to every thumbnail.
			int desired_scale = Math.round(((float) this.imageWidth/imgWidth)*100);
			this.sampleSize = 100/desired_scale - 1;           

			this.gallery.setColumnWidth(this.imageWidth);
			ImageAdapter imageAdapter = new ImageAdapter(this);
			this.gallery.setAdapter(imageAdapter);

			// when a photo of the gallery is pressed, it becomes the selected image
			this.gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// Repeats the preview sizing for the tapped entry and resets rotateCount, since
				// the newly decoded bitmap is unrotated.
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    int desiredWidth = getResources().getDisplayMetrics().widthPixels;

                    BitmapFactory.Options size = new BitmapFactory.Options();
                    size.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(galleryImagePaths[position], size);
                    int imageWidth = size.outWidth;
                    int desiredScale = Math.round(((float) desiredWidth/imageWidth)*100);

                    BitmapFactory.Options temp_options = new BitmapFactory.Options();
                    temp_options.inSampleSize = 100/desiredScale -1;
                    temp_options.inJustDecodeBounds = false;
					new_selected_image = BitmapFactory.decodeFile(galleryImagePaths[position], temp_options);

                    selected_image.setImageBitmap(new_selected_image);
                    rotateCount = 0;
                    // make sure this isn't reseting the image path if the user rotated the photo
                    UploadPhotoActivity.this.selectedImagePath = galleryImagePaths[position];
				}
			});
		}
    }

    /**
     * Left empty because the grid reads paths copied into galleryImagePaths, not the cursor
     * itself.
     */
    public void onLoaderReset(Loader<Cursor> loader) {}

	/**
	 * Grid adapter over galleryImagePaths; it reads limit, sampleSize and imageWidth from the
	 * enclosing activity, so those are set before it is attached.
	 */
	public class ImageAdapter extends BaseAdapter{

		private Context context;

        public ImageAdapter(Context c){
			this.context = c;
		}

        // only the filled entries of galleryImagePaths are shown
        public int getCount(){
			return limit;
		}

        public Object getItem(int position){
			return galleryImagePaths[position];
		}

        /**
         * The position doubles as the item id.
         */
        public long getItemId(int position){
			return position;
		}

        /**
         * Inflates a new cell on every call instead of reusing cView, decodes the file at
         * sampleSize and stretches it to an imageWidth-by-imageWidth square, ignoring the photo's
         * aspect ratio.
         */
        public View getView(int position, View cView, ViewGroup parent){
            LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view_gallery_photo = li.inflate(R.layout.gallery_photo, null);
            ImageView iv = (ImageView) view_gallery_photo.findViewById(R.id.gallery_photo_thumbnail);

            BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(galleryImagePaths[position], opts);

            opts.inSampleSize = sampleSize;
			opts.inJustDecodeBounds = false;

            iv.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(galleryImagePaths[position], opts), imageWidth, imageWidth, false));

			return view_gallery_photo;
		}
	}

    /**
     * Opens EditProfileActivity; the View argument is not read.
     */
    public void changeUserSettings(View v) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), EditProfileActivity.class);
        startActivity(intent);
    }

    /**
     * Starts HomeActivity, the same screen the cancel button opens.
     */
    public void goHome(View v) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), HomeActivity.class);
        startActivity(intent);
    }
}
