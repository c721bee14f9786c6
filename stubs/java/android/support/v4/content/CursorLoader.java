// Stand-in for the Android support library's CursorLoader: queries the ContentResolver off the main thread.
package android.support.v4.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class CursorLoader extends Loader<Cursor> {
    private final Context context;
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;

    public CursorLoader(Context context, Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        this.context = context;
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    @Override
    protected Cursor loadInBackground() {
        // Unlike the library's CursorLoader, this registers no content observer, so later data
        // changes never trigger a reload.
        return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
