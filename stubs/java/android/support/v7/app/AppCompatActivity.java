// Stand-in for the Android support library's AppCompatActivity (served only by Google's repository, not here):
// a plain framework Activity with the one support member the app calls.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.LoaderManager;

public class AppCompatActivity extends Activity {
    private LoaderManager loaderManager;

    /**
     * Not kept across activity restarts, unlike the library's.
     */
    public LoaderManager getSupportLoaderManager() {
        if (loaderManager == null) {
            loaderManager = new LoaderManager();
        }
        return loaderManager;
    }
}
