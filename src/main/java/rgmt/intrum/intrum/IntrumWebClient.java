/*
 * Acts as the WebViewClient for the app's main WebView. It watches page loads and errors and
 * reports them to the parent activity. It decides which links leave the WebView, and it serves
 * some GET requests from a static file cache. After a successful page load it hides the loading
 * state, runs the pending command, clears the web cache if one is planned and starts a version
 * check. Error callbacks show toasts, raise a static error counter and can flag the parent as
 * offline. HTTP errors and JavaScript console errors are sent as silent ACRA reports. Cached files
 * live under files/webcache, named by the hex sdbm hash of the URL path; a miss starts a
 * background download and leaves the request to the network. Much state is shared through static
 * fields of Constants and through flags on the parent.
 */
package rgmt.intrum.intrum;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.acra.ACRA;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class IntrumWebClient extends WebViewClient {

    /**
     * Owning activity; the callbacks read and write its flags (isOfflineError, isAppPageLoaded,
     * plannedClearWebCache) and call its UI methods.
     */
    private Intrum parent;
    /**
     * Root folder that a self.self local file must sit inside before the old intercept overload
     * serves it.
     */
    private String cacheDir;
    /**
     * File cache database: downloads are recorded here, and the version check receives it.
     */
    private DBCache cache;
    public static final String TAG = "INTRUMWEBCLIENT";
    /**
     * Shared by request threads, so it is built with a thread-safe connection manager rather than
     * the default single-connection one.
     */
    private DefaultHttpClient httpclient;
    /**
     * The initial value is replaced in the constructor by the device language, e.g. "en"; it is
     * sent as the lang cookie when translations are downloaded.
     */
    public String defaultLang = "ru";

    public IntrumWebClient(Intrum parent, String cacheDir, DBCache cache) {
        super();

        this.parent = parent;
        this.cacheDir = cacheDir;
        this.cache = cache;
        httpclient = getThreadSafeClient();
        defaultLang = Locale.getDefault().getLanguage();

        // getCacheList reads parent.getFilesDir(), so parent must already be assigned above.
        Log.d(TAG, "Exists cache: " + getCacheList());
    }

    private DefaultHttpClient getHttpClient() {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        CookieManager cookieManager = CookieManager.getInstance();
        Log.d("DEBUG", "CookieManager: " + cookieManager.toString());
        Log.d("DEBUG", "CookieManager has no cookies");

        return httpclient;
    }

    // MultiThreads Support
    public static DefaultHttpClient getThreadSafeClient() {

        // This first client exists only to supply default params and the scheme registry; the
        // second client reuses both with a pooled, thread-safe manager, so it keeps the same
        // http/https schemes.
        DefaultHttpClient client = new DefaultHttpClient();
        ClientConnectionManager mgr = client.getConnectionManager();
        HttpParams params = client.getParams();
        client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
                mgr.getSchemeRegistry()), params);
        return client;
    }

    // Страница загружена
    @Override
    public void onPageFinished(WebView view, String url) {

        super.onPageFinished(view, url);

        Log.d(TAG, "Page Loaded");

        // While an offline error is flagged, none of these steps run, so hiding the loader, the
        // pending command and the version check wait for a later load with no error flag.
        if (!parent.isOfflineError) {

            parent.hideLoading();
            parent.isAppPageLoaded = true;
            parent.execCommandOnOpen();

            // The flag is reset right after the clear, so a planned clear runs once, on the next
            // successful load.
            if(parent.plannedClearWebCache) {
                Constants.clearWebCache();
                parent.plannedClearWebCache = false;
            }

            new CheckNewVersion(Constants.bridge, cache, view).execute();
        }



    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        String err = error.toString();
        // getErrorCode and getDescription are only called on API 23+; on older devices only
        // toString() goes into the text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            err += "; " + error.getErrorCode();
            err += "; " + error.getDescription();
        }
        Log.d("DEBUG", "webView error: " + err);

        if(parent != null) {
            if(view != null) {
                String url = view.getUrl();
                if (url != null) {
                    if (url.contains("app.crm.example")) {
                        Toast.makeText(parent.getApplicationContext(), "Connection error #2: " + err, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Static, so the count covers every client instance and is not reset here.
            Intrum.webViewError++;
        }

        // Matched against the text built above, which holds the description only on API 23+.
        if (err.contains("ERR_INTERNET_DISCONNECTED") || err.contains("ERR_CONNECTION_REFUSED")) {
            // Интернет или отсутствует, или он есть, но сервер недоступен
            
            if (parent != null) {
                ConnectivityManager cm = (ConnectivityManager) parent.getSystemService(Context.CONNECTIVITY_SERVICE);
                if(cm != null) {
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    // With an active network, only a refused connection marks the app offline
                    // (server unreachable); with no active network, either error does.
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        Log.d(TAG, "Internet connection is available");
                        if (err.contains("ERR_CONNECTION_REFUSED")) {
                            parent.setOfflineError(true);
                        }
                    } else {
                        Log.d(TAG, "Internet connection is NOT available");
                        parent.setOfflineError(true);
                    }
                }
            }
        }


        // A failed image or script leaves the page loading; only the page's own failure stops it
        if (request.isForMainFrame()) {
            view.stopLoading();
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // The status code is read on API 21+; otherwise it is -1, which is neither 401 nor 404, so
        // a toast can still appear.
        int code = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? -1 : errorResponse.getStatusCode();

        Log.d(TAG, "[onReceivedHttpError] " + code + "; Req: " + (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? "api < 21" : request.getUrl().toString()
        ));

        // 401 и 404 не показываем пользователю
        boolean bShow = code != 401 && code != 404;

        // Example: a 500 on a page whose URL contains the checked host shows "Connection error #1"
        // with the reason phrase; a 404 shows nothing but is still reported below.
        if (bShow && parent != null) {
            if(view.getUrl().contains("app.crm.example")) {
                Toast.makeText(parent.getApplicationContext(), "Connection error #1: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? errorResponse.getReasonPhrase() : code), Toast.LENGTH_LONG).show();
            }
        }

        ACRA.getErrorReporter().putCustomData("type", "requested http error");
        if(Constants.intrum != null) {
            ACRA.getErrorReporter().putCustomData("url", Constants.intrum.getCurrentURL());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ACRA.getErrorReporter().putCustomData("request url", request.getUrl().toString());
            }
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ACRA.getErrorReporter().putCustomData("reason phrase", errorResponse.getReasonPhrase());
            ACRA.getErrorReporter().putCustomData("statusCode", String.valueOf(errorResponse.getStatusCode()));
        }
        // handleSilentException sends a report without crashing; the blank Exception only carries
        // the custom data set just above.
        ACRA.getErrorReporter().handleSilentException(new Exception());

    }

    // Определение MIME-типа по расширению
    public static String getMimeType(String url) {
        String result = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            result = mime.getMimeTypeFromExtension(extension);
        }
        // Only js and svg get a fallback; any other unknown extension returns null.
        if (result == null || result.isEmpty()) {
            if (extension != null) {
                if (extension.equals("js")) {
                    result = "application/x-javascript";
                } else if (extension.equals("svg")) {
                    result = "image/svg+xml";
                }
            }
        }
        return result;
    }

    /**
     * Returning true stops the WebView from loading the URL. Such links are opened by a native app
     * or sent to the external opener. Returning false lets the WebView navigate itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        {
            String curUrl = view.getUrl();
            Log.d(TAG, "shouldOverrideUrlLoading: " + curUrl + " => " + url);

            Intent nativeIntent = null;
            if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:")
                    || url.startsWith("mms:") || url.startsWith("mmsto:") || url.startsWith("whatsapp:")
                    || url.startsWith("tg:") || url.startsWith("https://t.me/")) {

                nativeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            } else if (url.startsWith("mailto:")) {
                nativeIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            } else if (!url.startsWith("http:") && !url.startsWith("https:") && !url.startsWith("intrum:")) {
                nativeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }

            Log.d(TAG, "Checking Intent before startActivity");
            if (nativeIntent != null) {
                try {
                    parent.startActivity(nativeIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(parent, "Не найдено приложение для открытия этой ссылки.", Toast.LENGTH_LONG).show();
                }
                // Also returned after ActivityNotFoundException, so the WebView never tries to
                // load a scheme it can't show.
                return true;
            }

            // Uri.parse takes unescaped characters too; with no current page the link counts as its own host
            Uri currentUri = Uri.parse(curUrl != null ? curUrl : url);
            Uri linkUri = Uri.parse(url);
            Log.d(TAG, currentUri.toString());
            Log.d(TAG, linkUri.toString());

            // A link without a host (an opaque intrum: link) stays in the page
            if (linkUri.getHost() != null && !linkUri.getHost().equalsIgnoreCase(currentUri.getHost())) {

                if("branch.crm.example".equalsIgnoreCase(currentUri.getHost()) ||
                        "/m2/".equalsIgnoreCase(linkUri.getPath()) || "/m2".equalsIgnoreCase(linkUri.getPath())) {
                    Log.d(TAG, "Редирект с домена branch или на url с /m2. Такое разрешено");
                } else {
                    Log.d(TAG, "Редирект запрещён. Передаресуем как внешнюю ссылку");

                    // Returning true after handing the link to the bridge cancels the in-WebView
                    // navigation.
                    Constants.bridge.openExternalLink(linkUri.toString());
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Older String overload of the intercept callback, used before the WebResourceRequest version
     * on API 21+.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        Log.d("DEBUG", "open url (shouldInterceptRequest old): " + url);

        if(url.contains("self.self"))
        {
            Log.d("DEBUG", "Local resourse url detected");

            File fh = new File(url.replace("http://self.self", ""));
            if(fh.exists()) {

                try {
                    Log.d("DEBUG", "Response using local file");
                    // Only files inside the site cache folder are served to the page
                    if (fh.getCanonicalPath().startsWith(new File(cacheDir).getCanonicalPath() + File.separator)) {
                        // Empty MIME type and encoding; the WebView gets only the file bytes.
                        return new WebResourceResponse("", "", new FileInputStream(fh));
                    }
                } catch (IOException e) {
                    Log.d("DEBUG", "Response using net");
                    return super.shouldInterceptRequest(view, url);
                }
            }
        }

        // Reached when the file is missing or lies outside the cache folder; the request then goes
        // to the network.
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {

        // Creates the shared DBCache lazily if nothing has set it yet.
        if(Constants.cache == null) {
            Constants.cache = new DBCache(view.getContext());
        }

        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        String path = uri.getPath();

        String importantUriPart = request.getUrl().toString();
        Log.d(TAG, "importantUriPart: " + importantUriPart);

        Log.d(TAG, "shouldInterceptRequest (new): " + request.getUrl().toString());

        // Only GET requests are served from the cache, and only while the static cache is on. The
        // path must match an entry of Constants.cacheList exactly. The query is not part of the
        // match, e.g. "/js/app.js?v=3" matches "/js/app.js", but the full URL is passed on.
        if (request.getMethod().equals("GET") && Constants.useStaticCache) {
            if(Arrays.asList(Constants.cacheList).contains(request.getUrl().getPath())) {
                // A null result makes the WebView load the URL from the network.
                return tryToLoadCachedFile(importantUriPart);
            }
        }

        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Fetches a URL with the shared client. On a 200 it takes Content-Type and Content-Encoding
     * from the headers. On API 21+ it writes the body under the files folder at the URL path and
     * serves that file; below API 21 it streams the body directly. A non-200 response or any
     * exception returns null.
     */
    private WebResourceResponse handleIntercept(String url) {
        WebResourceResponse result = null;

        Log.d("DEBUG", "handleIntercept url: " + url);

        HttpGet request = new HttpGet(url);

        try {
            HttpResponse response = httpclient.execute(request);

            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                Header[] headers = response.getAllHeaders();

                String contentType = "text/plain";
                String contentEncoding = "UTF-8";
                int responseStatusCode = response.getStatusLine().getStatusCode();

                HashMap<String, String> binaryFileHeaders = new HashMap<String, String>();
                for (Header h : headers) {
                    Log.d(TAG, "Response header: " + h.getName() + ": " + h.getValue());
                    if (h.getName().equalsIgnoreCase("content-type"))
                        contentType = h.getValue();
                    else if (h.getName().equalsIgnoreCase("content-encoding"))
                        contentEncoding = h.getValue();

                    if (!h.getName().equalsIgnoreCase("X-Frame-Options")) {
                        binaryFileHeaders.put(h.getName(), h.getValue());
                    }
                }

                Log.d("DEBUG", "response ready");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Uri uri = Uri.parse(url);

                    File f = new File(Constants.intrum.getFilesDir(), uri.getPath());
                    // Removes the file name from the path to get its folder, e.g.
                    // ".../files/js/app.js" becomes ".../files/js/".
                    File dir = new File(f.getPath().replace(f.getName(), ""));
                    dir.mkdirs();

                    FileOutputStream out = new FileOutputStream(f.getPath(), false);
                    response.getEntity().writeTo(out);
                    out.flush();
                    out.close();

                    Log.d(TAG, "filePath: " + f.getAbsolutePath());

                    InputStream inputFTmp = new FileInputStream(f.getPath());

                    result = new WebResourceResponse(
                            "Content-Type: " + contentType,
                            "Content-Encoding: " + contentEncoding,
                            inputFTmp);

                    Log.d("DEBUG", "result >=21");

                    return result;
                } else {
                    result = new WebResourceResponse(
                            "Content-Type: " + contentType,
                            "Content-Encoding: " + contentEncoding,
                            response.getEntity().getContent());

                    Log.d("DEBUG", "result <21");
                    return result;
                }
            }
            else {
                response.getEntity().getContent().close();
                // The body is closed first to free the pooled connection; the IOException is
                // caught below and null is returned.
                throw new IOException(statusLine.getReasonPhrase());
            }

        } catch (HttpHostConnectException e) {
            Log.e("ERROR", "HttpHostConnectException(" + url + ")[" + e.toString() + "]: " + e.getLocalizedMessage());
        } catch (IOException e) {
            Log.e("ERROR", "IO Err(" + url + ")[" + e.toString() + "]: " + e.getLocalizedMessage());
        } catch (Exception e) {
            Log.e("ERROR", "Err(" + url + ")[" + e.toString() + "]: " + e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Joins each multi-valued header into one comma-separated string, e.g. Set-Cookie [a, b]
     * becomes "a,b".
     */
    private Map<String, String> convertResponseHeaders(Map<String, List<String>> headers) {
        Map<String, String> responseHeaders = new HashMap<String, String>();

        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            List<String> headerValues = new ArrayList<String>();
            for (String value : entry.getValue()) {
                headerValues.add(value);
            }
            String headerValuesStr = TextUtils.join(",", headerValues);
            Log.e("INTRUMWEBCLIENT", "processRequest: " + entry.getKey() + " : " + headerValuesStr);

            responseHeaders.put(entry.getKey(), headerValuesStr);
        }

        return responseHeaders;
    }

    /**
     * Returns a stream of the cached copy if one is usable. Otherwise it returns null, so the
     * WebView uses the network. When no copy exists, it queues a background download.
     */
    private WebResourceResponse tryToLoadCachedFile(String url) {
        WebResourceResponse result = null;
        String fileType = getMimeType(url);
        Uri uri = Uri.parse(url);
        String partialPath = uri.getPath();
        // Named from the path alone, so URLs that differ only in their query share one cache file.
        File cacheFile = new File(Constants.intrum.getFilesDir(), "/webcache/" + Long.toHexString(Constants.hashSdbm(partialPath)));
        // pendingCacheUrls is shared with other threads, so it is locked. It maps the path to the
        // full URL on every call, whether the file is found or not.
        synchronized(Constants.pendingCacheUrls) {
            Constants.pendingCacheUrls.put(partialPath, url);
        }

        if (cacheFile.exists()) {
            try {

                // Слишком маленькие файлы считаются неполными
                if(cacheFile.length() > 3800) {
                    final InputStream in = new FileInputStream(cacheFile.getPath());

                    Log.d(TAG, "tryToLoadCachedFile(): " + url + " FILE FOUND (" + cacheFile.getAbsolutePath() + ")");
                    // The encoding is null, and the MIME type comes from the extension, so it may
                    // also be null.
                    result = new WebResourceResponse(fileType, null, in);

                    return result;
                }

            } catch (Exception ex) {
                Log.e(TAG, "Can't read file: " + cacheFile.getAbsolutePath());

                ACRA.getErrorReporter().putCustomData("tryToLoadCachedFile::absolutePath", cacheFile.getAbsolutePath());
                ACRA.getErrorReporter().handleSilentException(ex);

                // A read failure goes out as a silent ACRA report with the file path; null sends
                // the request to the network.
                return null;
            }
        } else {
            // AsyncTask.execute(Runnable) runs on AsyncTask's serial executor, so queued downloads
            // run one after another, off the WebView thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    Constants.downloadCacheFileEx(url);
                }
            });
        }

        return null;
    }

    /**
     * Downloads a URL into fileName and records it in the DBCache. Returns false only when the
     * host connection fails; a non-200 reply and other exceptions are logged and still return
     * true.
     */
    private boolean downloadAndCacheResource(String url, File fileName) {
        boolean result = true;
        Log.d("DEBUG", "downloadAndCacheResource(" + url + ")");

        HttpGet httpRequest = new HttpGet(url);

        try {
            HttpResponse response = null;

            if (url.contains("lang/translates.js?module=all")) {
                // Only the translations request carries the lang cookie, so the server answers in
                // the device language, e.g. "lang=en;domain=...;path=/".
                httpRequest.setHeader("Cookie", "lang=" + defaultLang + ";" + "domain=" + Constants.domain + ";" + "path=/");
                Log.d("DEBUG", "Set cookies: " + "lang=" + defaultLang + ";" + "domain=" + Constants.domain + ";" + "path=/");
                response = httpclient.execute(httpRequest);
            } else {
                response = httpclient.execute(httpRequest);
            }

            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

                File dir = new File(fileName.getPath().replace(fileName.getName(), ""));
                dir.mkdirs();

                FileOutputStream out = new FileOutputStream(fileName.getPath(), false);
                response.getEntity().writeTo(out);
                out.flush();
                out.close();

                String contentType = "";
                if (response.containsHeader("Content-Type")) {
                    contentType = response.getFirstHeader("Content-Type").getValue();
                    if (contentType.contains(";")) {
                        // Keeps only the media type, e.g. "text/css; charset=utf-8" becomes
                        // "text/css".
                        contentType = contentType.substring(0, contentType.indexOf(";"));
                    }
                }

                String last_modified_timestamp = "";
                if (response.containsHeader("Last-Modified")) {

                    last_modified_timestamp = response.getFirstHeader("Last-Modified").getValue();
                }
                if (!last_modified_timestamp.isEmpty()) {
                    // HTTP date format with Locale.US, so day and month names parse whatever the
                    // device locale is; a malformed value throws and is caught by the generic
                    // handler below.
                    SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    Date parsedDate = df.parse(last_modified_timestamp);
                    File timeFile = new File(fileName.getPath() + "_time_" + parsedDate.getTime());
                    Log.d("HTTP", "Cache Time file: " + fileName.getPath() + "_time_" + parsedDate.getTime());
                    if (!fileName.exists()) {
                        try {
                            fileName.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }

                // Stores the URL, the media type (empty if the header is missing) and the file
                // path.
                cache.addFile(url, contentType, fileName.getPath());

            } else {
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }

        } catch (HttpHostConnectException e) {
            Log.e("ERROR", "HttpHostConnectException(" + url + ")[" + e.toString() + "]: " + e.getLocalizedMessage());
            result = false;
        } catch (IOException e) {
            Log.e("ERROR", "IO Err(" + url + ")[" + e.toString() + "]: " + e.getLocalizedMessage());
        } catch (Exception e) {
            Log.e("ERROR", "Err(" + url + ")[" + e.toString() + "]: " + e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Logs each console line. For ERROR level it sends a silent ACRA report with the page URL,
     * source, message and line number. Returns true.
     */
    public boolean onConsoleMessage(ConsoleMessage cm) {

        Log.d("INTRUM JS LOG:", cm.message() + " -- From line "
                + cm.lineNumber() + " of "
                + cm.sourceId());

        if(cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {

            ACRA.getErrorReporter().putCustomData("type", "js console error");
            if(Constants.intrum != null) {
                ACRA.getErrorReporter().putCustomData("url", Constants.intrum.getCurrentURL());
            }
            ACRA.getErrorReporter().putCustomData("sourceId", cm.sourceId());
            ACRA.getErrorReporter().putCustomData("message", cm.message());
            ACRA.getErrorReporter().putCustomData("lineNumber", String.valueOf(cm.lineNumber()));

            // Uncaught errors also carry whether the static cache is on and the cache folder
            // listing.
            if(cm.message().contains("Uncaught")) {
                ACRA.getErrorReporter().putCustomData("cacheEnabled", Constants.useStaticCache ? "true" : "false");
                ACRA.getErrorReporter().putCustomData("current cache", getCacheList());
            }

            ACRA.getErrorReporter().handleSilentException(new Exception());

            Log.d(TAG, "ACRA report sended");
        }

        return true;
    }

    /**
     * Builds a one-line listing of the cache folder, e.g. "[{file:1a2b, size:5000}, {file:ff,
     * size:10}]". A missing or unreadable folder gives "[]".
     */
    private String getCacheList() {

        StringBuilder cacheList = new StringBuilder("[");
        try {
            File cacheDir = new File(parent.getFilesDir(), "/webcache/");
            Log.d(TAG, "Cache dir: " + cacheDir.getAbsolutePath());

            // Controls the ", " separator, so it appears only between entries.
            boolean first = true;

            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File cacheFile : files) {
                    Log.d("Files", "FileName:" + cacheFile.getName());
                    String format = "%s{file:%s, size:%s}";
                    cacheList.append(String.format(format, first ? "" : ", ", cacheFile.getName(), cacheFile.length()));
                    first = false;
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "getCacheList error:" + ex.toString());
            ex.printStackTrace();
        }
        cacheList.append("]");

        return cacheList.toString();
    }
}
