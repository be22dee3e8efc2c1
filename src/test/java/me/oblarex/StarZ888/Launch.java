/*
 * Runs MainActivity under Robolectric and prints, rather than asserts, the latest toast, the URL
 * the WebView last loaded, and whether each of four views is visible.
 */
package me.oblarex.StarZ888;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Starts the app under Robolectric and prints what its screen holds once the background check
// has posted back: `mvn -q test -Dtest=Launch`.
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        // Polls at most 200 times, 10 ms apart, so about two seconds. Each pass drains the main
        // looper so that a result posted from a background thread can run. The loop stops as soon
        // as any URL has been loaded.
        for (int i = 0; i < 200 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        // getResourceEntryName turns each id back into its resource name for the printout.
        for (int id : new int[]{R.id.webView, R.id.adImageView, R.id.closeAdButton, R.id.no_internet}) {
            View view = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + (view.getVisibility() == View.VISIBLE ? "visible" : "not visible"));
        }
    }
}
