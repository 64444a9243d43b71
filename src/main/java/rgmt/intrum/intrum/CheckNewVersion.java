/*
 * Compares the server's current app version with the cached one in the background and clears
 * caches when they differ. doInBackground sends a GET for /m/settings/currentver/ through the
 * bridge, adding the user id when one is known. If the returned version differs from the stored
 * one and the stored one is not "1.0.000000", it clears the file and request caches, clears or
 * schedules clearing of the web cache, and clears the WebView cache on its own thread. The same
 * response can also switch the static-cache flag. onPostExecute then marks the cache for reset
 * when a new version was seen.
 */
package rgmt.intrum.intrum;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONObject;

public class CheckNewVersion extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "CheckNewVersion";

    private IntrumBridge bridge;
    private DBCache cache;
    private WebView webView;


    CheckNewVersion(IntrumBridge bridge, DBCache cache, WebView webView) {
        super();

        this.bridge = bridge;
        this.cache = cache;
        this.webView = webView;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        boolean newVersionAvailable = false;

        String reqPath = "/m/settings/currentver/";

        if (cache != null) {
            String userId = cache.getUserId();

            // An empty user id or "0" counts as none, so the request is sent without ?id=.
            if (userId != null && !userId.isEmpty() && !userId.equals("0")) {
                reqPath += String.format("?id=%s", userId);
            }
        }

        String response;

        try {
            RequestOptions options = new RequestOptions();
            options.use_if_online = false;
            options.request_type = "get";

            response = bridge.nativePostRequest(reqPath, "{}", options);

            JSONObject jObj = new JSONObject(response);

            // A missing field throws and is caught below; any success value other than "true"
            // skips every cache change.
            if (jObj.getString("success").equalsIgnoreCase("true")) {
                JSONObject data = jObj.getJSONObject("data");
                
                String currentVersion = data.getString("version");
                String oldVersion = cache.getVersionInfo();

                Log.d(TAG, "Version received: " + currentVersion + " (old is " + oldVersion + ")");

                // A stored version equal to "1.0.000000" never triggers clearing, even when the
                // server reports another version.
                if (!currentVersion.equalsIgnoreCase(oldVersion) && !oldVersion.equalsIgnoreCase("1.0.000000")) {
                    cache.clearFilesCache();
                    cache.clearRequestsCache();

                    // If the app page has not loaded yet, clearing the web cache is deferred by
                    // setting plannedClearWebCache.
                    if (Constants.intrum != null) {
                        if (Constants.intrum.isAppPageLoaded) {
                            Constants.clearWebCache();
                        } else {
                            Constants.intrum.plannedClearWebCache = true;
                        }
                    }

                    Log.d(TAG, "Clearing webView cache...");

                    // clearCache has to run on the WebView's thread, so it is posted from this
                    // background thread.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.clearCache(true);
                        }
                    });

                    newVersionAvailable = true;
                }

                // Here cache is the response's boolean, which shadows the DBCache field. Turning
                // the static cache off while it was on also clears the web cache, and the flag is
                // both saved through Constants.cache and mirrored in Constants.useStaticCache.
                if (data.has("cache")) {
                    boolean cache = data.getBoolean("cache");

                    Log.d(TAG, "Set useCacheFlag to " + cache);

                    if (Constants.useStaticCache && cache == false) {
                        Constants.clearWebCache();
                    }

                    Constants.cache.setUseStaticCacheFlag(cache);
                    Constants.useStaticCache = cache;
                }
            }
        } catch(Exception ex) {
            Log.e(TAG, "doInBackground error: " + ex.getMessage());

            if (ex.getMessage().contains("resolve host")) {

            }
        }

        return newVersionAvailable;
    }

    /**
     * Runs on the main thread after doInBackground and only flags a reset when a version change
     * was detected.
     */
    @Override
    protected void onPostExecute(Boolean newVersionAvailable) {
        if (newVersionAvailable) {
            cache.setResetCacheValue(true);
        }
    }
}
