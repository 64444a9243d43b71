package rgmt.intrum.intrum;

import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** WebView shadow of the tests: keeps every URL and script a WebView is given, its download listener, and whether its loading was stopped. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    final List<String> loaded = new ArrayList<>();
    DownloadListener downloadListener;
    boolean stopped;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Recorded first, then passed on, so the shadow's own last-loaded URL stays current.
        loaded.add(url);
        super.loadUrl(url);
    }

    @Implementation
    protected void setDownloadListener(DownloadListener listener) {
        // Kept only; tests call the listener themselves.
        downloadListener = listener;
    }

    @Implementation
    protected void stopLoading() {
        // Only flags the stop; nothing is loaded that could be stopped.
        stopped = true;
    }
}
