// Stand-in for the Android support library's Loader: loads off the main thread and hands the result to
// the callbacks' onLoadFinished on the main thread.
package android.support.v4.content;

import android.os.AsyncTask;
import android.support.v4.app.LoaderManager;

public abstract class Loader<D> {

    protected abstract D loadInBackground();

    /**
     * Always delivers, even after the activity ends; the library doesn't.
     */
    public void startLoading(final LoaderManager.LoaderCallbacks<D> callbacks) {
        new AsyncTask<Void, Void, D>() {
            @Override
            protected D doInBackground(Void... voids) {
                return loadInBackground();
            }

            @Override
            protected void onPostExecute(D data) {
                callbacks.onLoadFinished(Loader.this, data);
            }
        }.execute();
    }
}
