/*
 * Hosts a web application in a full-screen WebView and connects it to the device: downloads, file
 * and camera pickers, notification channels, deep links and shares. onCreate builds the cache,
 * cookies, a second WebView that opens external links over the app, and the JavaScript bridge,
 * then loads the main page. Launch intents from notifications, links and shares are turned by
 * intentAction into JavaScript snippets queued in Constants.commandOnOpen; onResume injects them
 * through execCommandOnOpen once isAppPageLoaded is true. State shared with other components lives
 * in static Constants fields: the cache, the bridge, this activity, the unread-notification maps
 * and the shared-file buffers. onActivityResult completes the picker, map point, form upload and
 * overlay permission flows and hands each result back through the bridge or the stored upload
 * callback.
 */
package rgmt.intrum.intrum;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.acra.ACRA;

/**
 * Static flags and Constants.intrum let other components, and a later onCreate, see whether an
 * instance is alive. onCreate sets them and onDestroy clears isActivityExist and Constants.intrum,
 * so a maintainer who adds another exit path must reset them there too.
 */
public class Intrum extends Activity {

    private static final String TAG = "Intrum";
    /**
     * True only between the end of onResume and the next onPause or onDestroy.
     * isApplicationVisible combines it with isActivityExist and isAppPageLoaded, so the app counts
     * as visible only while all three hold.
     */
    private boolean bActivityForeground = false;

    private DBCache cache;
    private ProgressBar progressLoading;
    private TextView textLoading;
    public WebView webView;
    private IntrumBridge bridge;
    private RelativeLayout layoutLoading;

    /**
     * setOfflineError sets it, and hideLoading or a tap on the loading layout clears it. While it
     * is true, the loading layout works as a retry button that reloads the main page with the
     * cache bypassed.
     */
    public boolean isOfflineError = false;
    /**
     * This activity only reads it. onResume runs the queued open commands only when it is true,
     * and isApplicationVisible reports the app as visible only when it is true.
     */
    public boolean isAppPageLoaded = false;

    /**
     * Static, so it outlives a single instance. onCreate reads it before setting it, which is how
     * a "toBackground" launch knows whether another instance was already alive.
     */
    public static boolean isActivityExist = false;
    public static boolean isActivityInitialized = false;

    public static int webViewError = 0;
    public boolean plannedClearWebCache = false;

    /**
     * onActivityResult dispatches on request codes alone, so this value and
     * FILECHOOSER_RESULTCODE_FOR_ANDROID_5 must differ from Constants.REQUEST_POINT,
     * Constants.REQUEST_FILE and the overlay code. Otherwise one flow's result would be handled as
     * another's.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Pending single-file callback from the WebView. onActivityResult passes it the picked Uri, or
     * null when the picker was cancelled, and then clears it, so each callback is answered at most
     * once.
     */
    private ValueCallback<Uri> mUploadMessage;

    public final static int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;
    /**
     * Pending multi-file callback, set by onShowFileChooser or openFileChooserImplForAndroid5.
     * onActivityResult always answers it, with an empty array when nothing was chosen, and then
     * sets it to null.
     */
    private ValueCallback<Uri[]> mUploadMessageForAndroid5;

    /**
     * Absolute path of the temp JPEG the camera was told to write through EXTRA_OUTPUT. The camera
     * result often carries no data, so onActivityResult finds the photo through this path instead.
     */
    private String pcam_message; //Camera photo output
    private String vcam_message; //Camera video output

    private WebView webViewExternal;
    private LinearLayout layoutCloseExternal;
    private RelativeLayout layoutExternal;
    private ProgressBar externalWebViewInProgress;
    private FrameLayout layoutAuth;
    /**
     * Passed to startActivityForResult by checkOverlayPermissions(true) and matched in
     * onActivityResult, which then reports whether overlays may now be drawn through
     * bridge.firePermissionEvent("OVERLAY", ...).
     */
    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;

    /**
     * Keeps the callback before launching FileChooserDialog; the result comes back to
     * onActivityResult under FILECHOOSER_RESULTCODE, where the stored callback is answered and
     * cleared.
     */
    private void openFileChooserImpl(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
        Intent j = new Intent(this, FileChooserDialog.class);
        startActivityForResult(j, FILECHOOSER_RESULTCODE);
    }

    /**
     * Same flow as the single-file variant, but the result comes back under
     * FILECHOOSER_RESULTCODE_FOR_ANDROID_5 and is delivered as a Uri array to
     * mUploadMessageForAndroid5.
     */
    private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {
        mUploadMessageForAndroid5 = uploadMsg;
        // Set up the intent to get an existing image
        Log.d(TAG, "openFileChooserImplForAndroid5");
        Intent j = new Intent(this, FileChooserDialog.class);
        startActivityForResult(j, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
    }

    /**
     * Absolute path of the app-private "sitecache" directory, which getDir creates if it is
     * missing. It is handed to both IntrumBridge and IntrumWebClient so they work on the same
     * directory.
     */
    String cacheDir;
    /**
     * Holds the process-wide CookieManager singleton. The overlay close paths and onResume switch
     * cookie acceptance back on through it.
     */
    CookieManager cookieManager = null;

    PermissionListener permissionlistener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "On Create Start");
        Log.d(TAG, "isActivityExist = " + isActivityExist);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Failing to create a channel is logged but does not stop startup; the activity continues
        // without the new channels.
        try {
            Log.d(TAG, "On Create Notification Channels");
            createNotificationChannels();
        } catch (Exception e) {
            Log.e(TAG, "Cant create Notification Channels" + e.getMessage());
        }

        // A "toBackground" launch moves the task behind other apps at once, with no animation, but
        // only when no instance was alive. For example, such an intent arriving while an instance
        // exists takes the normal-start branch and shows the window.
        boolean toBackground = getIntent().getBooleanExtra("toBackground", false);
        if (toBackground && !isActivityExist) {
            Log.d(TAG, "Silent start");
            Log.d(TAG, "start in background");
            overridePendingTransition(0, 0);
            moveTaskToBack(true);
        } else {
            // The transparent theme is set only on a normal start; a silent start keeps the theme
            // declared for the activity.
            setTheme(R.style.Theme_Transparent);
            Log.d(TAG, "Normal start");
            overridePendingTransition(0, 0);
        }

        // Set before super.onCreate so it is already true for anything that runs during creation;
        // onDestroy resets it.
        isActivityExist = true;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intrum);

        cacheDir = this.getApplicationContext().getDir("sitecache", Context.MODE_PRIVATE).getAbsolutePath();
        cache = new DBCache(this);

        cookieManager = CookieManager.getInstance();

        // Before Lollipop, CookieManager needs a CookieSyncManager instance to exist, so one is
        // created first; newer versions sync cookies on their own.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
        cookieManager.setAcceptCookie(true);

        // Publishes the single DBCache so other components share it. useStaticCache is read from
        // it only once, here, at creation.
        Constants.cache = cache;
        Constants.useStaticCache = cache.isUseStaticCache();

        //On create clear all requests
        cache.clearRequestsCache();

        // Filled only when empty, so an existing manager is kept. intentAction repeats this check
        // because the notification cancels there depend on it.
        if (Constants.notifManager == null) {
            try {
                Constants.notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            } catch (Exception e) {
                Log.e(TAG, "NotificationManager error: " + e.toString());
            }
        }

        layoutLoading = findViewById(R.id.layoutLoading);
        layoutAuth = findViewById(R.id.layoutAuth);
        webView = findViewById(R.id.webView);
        textLoading = findViewById(R.id.textLoading);
        progressLoading = findViewById(R.id.progressLoading);

        if (webView != null) {
            // Registering the WebView makes long presses on it reach onCreateContextMenu.
            registerForContextMenu(webView);
            //Если на экране есть элемент webView это явно не фоновый запуск.
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        //External webView
        layoutExternal = findViewById(R.id.layoutExternal);
        webViewExternal = findViewById(R.id.webViewExternal);
        externalWebViewInProgress = findViewById(R.id.externalWebViewInProgress);
        if (webViewExternal != null) {
            // Routes links clicked inside the overlay by scheme. For example, "tel:123" and other
            // messenger schemes open in another app through ACTION_VIEW, "mailto:" uses
            // ACTION_SENDTO, and http, https and intrum links load in this view and return false.
            // Any other scheme is also sent out through ACTION_VIEW. When startActivity fails, for
            // example because no app handles the link, the overlay stays open, but true is still
            // returned so the WebView does not try to load the link itself.
            webViewExternal.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d(TAG, "[webViewExternal] Open external link: " + view.getUrl() + " => " + url);

                    Intent intent = null;
                    if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mms:") || url.startsWith("mmsto:")
                            || url.startsWith("whatsapp:") || url.startsWith("tg:") || url.startsWith("https://t.me/")) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    } else if (url.startsWith("mailto:")) {
                        intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    } else if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("intrum:")) {
                        //Running in externalWebViewClient
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    }

                    if (intent != null) {
                        boolean isOK = false;
                        try {
                            startActivity(intent);
                            isOK = true;
                        } catch (Exception e) {
                            //Ignore
                        }

                        if (isOK) {
                            try {
                                // Reuses the close button's listener so that leaving for another
                                // app resets the overlay exactly as a manual close does. The field
                                // is assigned after this client is built, but the callback runs
                                // only after onCreate has finished.
                                layoutCloseExternal.callOnClick();
                            } catch (Exception e) {
                                //Ignore
                            }
                        }
                        return true;
                    } else {
                        view.loadUrl(url);
                    }

                    return false;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // The small spinner is shown from page start until onPageFinished hides it, so
                    // it also covers redirects inside the overlay.
                    externalWebViewInProgress.setVisibility(View.VISIBLE);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    externalWebViewInProgress.setVisibility(View.GONE);
                    super.onPageFinished(view, url);
                }
            });

            WebSettings rwebSettings = webViewExternal.getSettings();
            rwebSettings.setSupportZoom(true);
            rwebSettings.setBuiltInZoomControls(true);
            rwebSettings.setJavaScriptEnabled(true);
            rwebSettings.setAllowFileAccessFromFileURLs(true);
            rwebSettings.setAllowUniversalAccessFromFileURLs(true);
            rwebSettings.setAllowFileAccess(true);
            rwebSettings.setAllowContentAccess(true);
            rwebSettings.setAllowFileAccessFromFileURLs(true);
            rwebSettings.setAllowUniversalAccessFromFileURLs(true);
            rwebSettings.setLoadWithOverviewMode(true);
            rwebSettings.setUseWideViewPort(true);
            rwebSettings.setSupportZoom(true);
            rwebSettings.setBuiltInZoomControls(false);
            rwebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            rwebSettings.setDomStorageEnabled(true);
            // LOAD_CACHE_ELSE_NETWORK serves any cached copy, even a stale one, and goes to the
            // network only on a cache miss.
            rwebSettings.setCacheMode( WebSettings.LOAD_CACHE_ELSE_NETWORK );
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                rwebSettings.setCacheMode( WebSettings.LOAD_CACHE_ELSE_NETWORK );
            }
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
                rwebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }

        } else {
            Log.d(TAG, "webViewExternal not found");
        }

        layoutCloseExternal = findViewById(R.id.layoutCloseExternal);
        // Closing hides the overlay, then loads about:blank and clears the history. This stops the
        // old page running in the background and stops onBackPressed from walking back into a site
        // that was already closed.
        layoutCloseExternal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cookieManager != null) {
                    cookieManager.setAcceptCookie(true);
                }

                if (layoutExternal != null) {
                    layoutExternal.setVisibility(View.INVISIBLE);
                }

                if (webViewExternal != null) {
                    webViewExternal.loadUrl("about:blank");
                    webViewExternal.clearHistory();
                }
            }
        });

        // Reads "force_cache" from the launch intent. When it is true, the files cache is kept at
        // startup; when it is absent or false, bridge.clearFilesCache runs further down.
        Intent receivedIntent = getIntent();
        boolean receivedIntrumClearCache = false;
        if (receivedIntent != null) {
            if (receivedIntent.hasExtra("force_cache")) {
                receivedIntrumClearCache = receivedIntent.getBooleanExtra("force_cache", false);
            }
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDomStorageEnabled(true);
        // Same cache-first mode as the overlay. The offline retry handler switches the main view
        // to LOAD_NO_CACHE for the rest of the activity's life.
        webSettings.setCacheMode( WebSettings.LOAD_CACHE_ELSE_NETWORK );
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // The bridge is exposed to page scripts as window.bridge and also published in
        // Constants.bridge, which showAuthProgress and hideAuthProgress use to inject JavaScript.
        bridge = new IntrumBridge(this, webView, cache, cacheDir);
        Constants.bridge = bridge;
        webView.addJavascriptInterface(bridge, "bridge");
        webView.setWebViewClient(new IntrumWebClient(this, this.cacheDir, cache));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                boolean bIsSharedFileRequest = false;
                String sSharedFileType = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final String[] acceptTypes = fileChooserParams.getAcceptTypes();
                    for (String acceptType : acceptTypes) {
                        Log.d(TAG, "acceptType = " + acceptType);
                        if (acceptType.startsWith("attachment")){
                            bIsSharedFileRequest = true;
                            try {
                                sSharedFileType = acceptType.split("/")[1];
                            } catch (Exception e){
                                //Ignore
                            }
                            break;
                        }
                    }
                }

                // When the key is missing, filesToShare stays empty and the callback still
                // receives an empty array, which the page sees as no selection rather than a
                // pending request.
                if (bIsSharedFileRequest && sSharedFileType != null) {
                    Log.d(TAG, "Shared file requested: " + sSharedFileType);
                    ArrayList<Uri> filesToShare = new ArrayList<>();
                    if (Constants.sharedFilesBuffer.containsKey(sSharedFileType)) {
                        ArrayList<Object> requestedFiles = Constants.sharedFilesBuffer.get(sSharedFileType);
                        if (requestedFiles != null && requestedFiles.size() > 0){
                            for (Object requestedFileObject: requestedFiles){
                                if (requestedFileObject != null){
                                    Uri requestedFileObjectUri = Uri.parse(requestedFileObject.toString());
                                    filesToShare.add(requestedFileObjectUri);
                                }
                            }
                        }

                        Constants.sharedFilesBuffer.remove(sSharedFileType);
                    }

                    Log.d(TAG, "uploadMsg.onReceiveValue(): " + filesToShare.toString());

                    filePathCallback.onReceiveValue(filesToShare.toArray(new Uri[0]));
                    return true;
                } else {

                    // Normal path: the callback is stored for onActivityResult, and a system
                    // chooser is built from a multi-select content picker, plus a camera option
                    // when a camera app exists and a temp photo file could be created.
                    mUploadMessageForAndroid5 = filePathCallback;
                    String accept_types;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        boolean bIsImageTypeRequested = false;
                        boolean bIsFileTypeRequested = false;
                        final String[] acceptTypes = fileChooserParams.getAcceptTypes();
                        acceptTypesLoop:
                        for (String acceptType : acceptTypes) {
                            Log.d(TAG, "acceptTypes: " + acceptType);

                            final String[] acceptTypesArray = acceptType.split(", ?+");
                            for (String _acceptType : acceptTypesArray) {
                                switch (_acceptType) {
                                    case "*/*":
                                        bIsFileTypeRequested = true;
                                        break acceptTypesLoop;
                                    case "image/*":
                                        bIsImageTypeRequested = true;
                                        break;
                                }
                            }
                        }
                        accept_types = fileChooserParams.getAcceptTypes().length == 0 ? "null" : fileChooserParams.getAcceptTypes()[0];
                    }
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            photoFile = create_image();
                            takePictureIntent.putExtra("PhotoPath", photoFile.getAbsolutePath());
                            Log.d(TAG, "PhotoPath placed");
                        } catch (IOException ex) {
                            // Error occurred while creating the File
                            Log.e(TAG, "Image file creation failed", ex);
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // The path is kept in pcam_message, and EXTRA_OUTPUT tells the camera
                            // to write the full-size image to this file, because the camera's own
                            // result usually carries no picture data.
                            pcam_message = photoFile.getAbsolutePath();
                            Uri p_file_uri = Uri.fromFile(photoFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, p_file_uri);
                            Log.d(TAG, "Photo save location: " + photoFile.getAbsolutePath());
                        } else {
                            // If the temp file could not be created, the camera option is dropped
                            // and only the content picker is offered.
                            takePictureIntent = null;
                        }
                    }
                    // CATEGORY_OPENABLE limits the results to URIs that can be opened as streams.
                    // EXTRA_ALLOW_MULTIPLE lets the picker return several items in ClipData, which
                    // onActivityResult reads before falling back to getData.
                    Intent GISIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    GISIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    GISIntent.setType("*/*");
                    GISIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    // Create the chooser
                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, GISIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.title_choose_file_src));

                    Intent[] intentArray;
                    if (takePictureIntent != null) {
                        intentArray = new Intent[]{takePictureIntent};
                    } else {
                        intentArray = new Intent[0];
                    }
                    // The camera permission check runs alongside the chooser; both listeners only
                    // log, and the chooser below starts without waiting for the user's answer.
                    TedPermission.with(Intrum.this.getApplicationContext())
                            .setPermissionListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    Log.d("FileChooserDialog", "onPermissionGranted");
                                }

                                @Override
                                public void onPermissionDenied(List<String> deniedPermissions) {
                                    Log.d("FileChooserDialog", "onPermissionDenied");
                                }
                            })
                            .setDeniedMessage(getResources().getString(R.string.permissions_denied_msg))
                            .setPermissions(Manifest.permission.CAMERA)
                            .check();

                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                    startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
                    return true;
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("INTRUM JS LOG:", consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    ACRA.getErrorReporter().putCustomData("type", "js console error");
                    if (Constants.intrum != null) {
                        ACRA.getErrorReporter().putCustomData("url", Constants.intrum.getCurrentURL());
                    }
                    ACRA.getErrorReporter().putCustomData("sourceId", consoleMessage.sourceId());
                    ACRA.getErrorReporter().putCustomData("message", consoleMessage.message());
                    ACRA.getErrorReporter().putCustomData("lineNumber", String.valueOf(consoleMessage.lineNumber()));
                    // A fresh Exception only carries this callback's stack trace; the real content
                    // of the report is the custom data set just above, including the current page
                    // URL when Constants.intrum is set.
                    ACRA.getErrorReporter().handleSilentException(new Exception());
                    Log.d(TAG, "ACRA report sended");

                }
                return true;
            }
        });

        // For URLs on the two app server hosts, native=1 is appended with "&" when a query already
        // exists and "?" otherwise. For example, ".../file.pdf" becomes ".../file.pdf?native=1"
        // and ".../get?id=5" becomes ".../get?id=5&native=1". Other URLs are downloaded unchanged.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                String downloadUrl = url;
                if (url.contains("appserver.example") || url.contains("appmirror.example")) {
                    if (url.contains("?")) {
                        downloadUrl += "&native=1";
                    } else {
                        downloadUrl += "?native=1";
                    }
                }

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));

                Log.d(TAG, "url: " + downloadUrl);
                Log.d(TAG, "onDownloadStart: " + url);
                Log.d(TAG, "contentDisposition: " + contentDisposition);

                Log.d(TAG, "mimetype: " + mimetype);

                // No file name in the header gives "" (guessed below); a path keeps only its last part
                String filename = new File(contentDisposition.replaceFirst("(?i)^(?:.*filename=\"?([^\"]+)\"?.*|.*)$", "$1")).getName();
                // Worked example of the regex: 'attachment; filename="report 1.pdf"' gives "report
                // 1.pdf". The match ignores case, so "FILENAME=" works too.
                Log.d(TAG, "filename: " + filename);

                if (filename.isEmpty()) {
                    // URLUtil.guessFileName builds a name from the URL, the header and the MIME
                    // type when the header gave none.
                    filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    Log.d(TAG, "filename: " + filename);
                }

                // DownloadManager fetches the file outside the WebView, so the WebView's cookies
                // for this URL are copied into the request to keep the same session.
                String cookies = CookieManager.getInstance().getCookie(url);

                request.addRequestHeader("cookie", cookies);
                Log.d(TAG, "addRequestHeader: cookie " + cookies);

                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file is saved under the returned name in the public Downloads directory, and
                // the system shows a notification while downloading and after completion.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
            }
        });

        // тут рисуем закрывающуюсю полосу прокрутки и делаем ее блеклой
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.setLongClickable(true);
        // Returning false leaves the long press to the WebView, so text selection and the context
        // menu registered above still work.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.d(TAG, "Long click");
                return false;
            }
        });

        if (!receivedIntrumClearCache) {
            bridge.clearFilesCache();
        }

        // Retries only from the offline error state. The flag is cleared first so repeated taps do
        // not start more loads, and the cache is dropped and bypassed so the retry goes to the
        // network instead of the cached copy.
        layoutLoading.setOnClickListener(view -> {
            if (isOfflineError) {
                isOfflineError = false;
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.clearCache(true);
                loadMainpage(false);
            }
        });

        // Remote inspection of the WebViews through Chrome DevTools is switched on only in builds
        // marked debuggable.
        if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Startup order: a token refresh is queued first, then the page is loaded. When online and
        // settings.reset_cache is "1", both caches are emptied, the flag is reset so this happens
        // only once, and the page loads with the "updating" text. Offline, or with any other flag
        // value, it is a plain load.
        IntrumSettings settings = cache.getSettings();
        //Initial queue
        bridge.queueTokenResresh();
        if(!bridge.isOffline()){
            if(settings.reset_cache.equalsIgnoreCase("1")) {
                //Очищаем хранилище запросов и хранилище файлов
                cache.clearFilesCache();
                cache.clearRequestsCache();
                cache.setResetCacheValue(false);
                loadMainpage(true);
            }else{
                loadMainpage(false);
            }
        }else{
            loadMainpage(false);
        }

        // Same download handling as the main view, minus one log line. Afterwards it also closes
        // the overlay with the same steps as the close button, leaving about:blank and an empty
        // history.
        webViewExternal.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                String downloadUrl = url;
                if (url.contains("appserver.example") || url.contains("appmirror.example")) {
                    if (url.contains("?")) {
                        downloadUrl += "&native=1";
                    } else {
                        downloadUrl += "?native=1";
                    }
                }

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));

                Log.d(TAG, "url: " + downloadUrl);
                Log.d(TAG, "contentDisposition: " + contentDisposition);
                Log.d(TAG, "mimetype: " + mimetype);

                // No file name in the header gives "" (guessed below); a path keeps only its last part
                String filename = new File(contentDisposition.replaceFirst("(?i)^(?:.*filename=\"?([^\"]+)\"?.*|.*)$", "$1")).getName();
                Log.d(TAG, "filename: " + filename);

                if (filename.isEmpty()) {
                    filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    Log.d(TAG, "filename: " + filename);
                }

                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);

                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();

                if (layoutExternal != null) {
                    layoutExternal.setVisibility(View.INVISIBLE);
                }

                if (cookieManager != null) {
                    cookieManager.setAcceptCookie(true);
                }

                if (webViewExternal != null) {
                    webViewExternal.loadUrl("about:blank");
                    webViewExternal.clearHistory();
                }
            }
        });

        // Kept in Constants so that onDestroy unregisters the same receiver object; the receiver
        // gets the bridge for connectivity changes.
        Constants.connectionStateReceiver = new ConnectionReceiver(bridge);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(Constants.connectionStateReceiver, filter);

        // Both callbacks are empty, so startup goes on the same way whether the permissions are
        // granted or denied.
        permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
            }
        };

        try {
            // Failures of the permission request are only logged, so a problem in the library
            // cannot stop onCreate.
            TedPermission.with(this)
                    .setPermissionListener(permissionlistener)
                    .setDeniedMessage(getResources().getString(R.string.permissions_denied_msg))
                    .setPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.VIBRATE)
                    .check();
        } catch (Exception e) {
            Log.d(TAG, "TedPermission Error: " + e.getMessage());
        }

        Log.d(TAG, "getLanguage() " + Locale.getDefault().getLanguage());
        // Publishes the resources and this activity in Constants for other components; onDestroy
        // sets Constants.intrum back to null.
        Constants.resources = getResources();

        // With false, this call only checks the overlay permission and never opens settings; a
        // caller passing true opens the system overlay settings page.
        checkOverlayPermissions(false);

        Constants.intrum = this;
        Constants.packageName = this.getPackageName();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String VERSION_KEY = "VERSION_CODE";
        final int CURRENT_VERSION = BuildConfig.VERSION_CODE;
        prefs.contains(VERSION_KEY);
        prefs.getInt(VERSION_KEY, CURRENT_VERSION);
        // Stores the current version code under VERSION_CODE on every start, overwriting any
        // earlier value.
        prefs.edit().putInt(VERSION_KEY, CURRENT_VERSION).apply();

        Log.d(TAG, "On Create End");
    }

    /**
     * Only on API 23 and above, and only when overlays are not allowed and requestIfMissing is
     * true, it opens the system overlay settings page for this package. The outcome comes back to
     * onActivityResult under ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE; on older versions
     * nothing happens.
     */
    public void checkOverlayPermissions(boolean requestIfMissing) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                if (requestIfMissing) {
                    Intent intentOverlayPermission = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intentOverlayPermission, Intrum.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
                }
            }
        }
    }

    /**
     * The timestamp in yyyy_MM_dd_HH_mm_ss form is only a prefix. File.createTempFile adds random
     * digits before ".jpg", so two photos taken in the same second get different files in the
     * public Pictures directory.
     */
    private File create_image() throws IOException {
        @SuppressLint("SimpleDateFormat")
        String file_name = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());
        File sd_directory =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Log.d(TAG, "sd_directory: " + sd_directory);
        return File.createTempFile(file_name, ".jpg", sd_directory);
    }

    private File create_video() throws IOException {
        @SuppressLint("SimpleDateFormat")
        String file_name = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        File sd_directory =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(file_name, ".3gp", sd_directory);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannels() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannelGroup chanelGroupMessages = new NotificationChannelGroup(Constants.NOTIFICATION_GROUP_MESSAGES, getString(R.string.notification_group_messages));
            NotificationChannelGroup chanelGroupNotices = new NotificationChannelGroup(Constants.NOTIFICATION_GROUP_NOTICES, getString(R.string.notification_group_notices));

            NotificationChannel channelMessages = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_MESSAGES, getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_HIGH);
            channelMessages.setGroup(Constants.NOTIFICATION_GROUP_MESSAGES);
            channelMessages.enableLights(true);
            channelMessages.setLightColor(0xFF0099FF);
            channelMessages.enableVibration(true);
            channelMessages.setVibrationPattern(new long[]{0});

            NotificationChannel channelMessagesGroup = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_MESSAGES_GROUP, getString(R.string.notification_channel_messages_group), NotificationManager.IMPORTANCE_HIGH);
            channelMessagesGroup.setGroup(Constants.NOTIFICATION_GROUP_MESSAGES);
            channelMessagesGroup.enableLights(true);
            channelMessagesGroup.setLightColor(0xFF0099FF);
            channelMessagesGroup.enableVibration(true);
            channelMessagesGroup.setVibrationPattern(new long[]{0});

            NotificationChannel channelMessagesRobot = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_MESSAGES_ROBOT, getString(R.string.notification_channel_messages_robot), NotificationManager.IMPORTANCE_HIGH);
            channelMessagesRobot.setGroup(Constants.NOTIFICATION_GROUP_MESSAGES);
            channelMessagesRobot.enableLights(true);
            channelMessagesRobot.setLightColor(0xFF0099FF);
            channelMessagesRobot.enableVibration(true);
            channelMessagesRobot.setVibrationPattern(new long[]{0});

            NotificationChannel channelMessagesExternal = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_MESSAGES_EXTERNAL, getString(R.string.notification_channel_messages_external), NotificationManager.IMPORTANCE_HIGH);
            channelMessagesExternal.setGroup(Constants.NOTIFICATION_GROUP_MESSAGES);
            channelMessagesExternal.enableLights(true);
            channelMessagesExternal.setLightColor(0xFF0099FF);
            channelMessagesExternal.enableVibration(true);
            channelMessagesExternal.setVibrationPattern(new long[]{0});

            NotificationChannel channelTasks = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_TASKS, getString(R.string.notification_channel_tasks), NotificationManager.IMPORTANCE_HIGH);
            channelTasks.setGroup(Constants.NOTIFICATION_GROUP_NOTICES);
            channelTasks.enableLights(true);
            channelTasks.setLightColor(0xFF0099FF);
            channelTasks.enableVibration(true);
            channelTasks.setVibrationPattern(new long[]{0});

            NotificationChannel channelInranet = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_INTRANET, getString(R.string.notification_channel_intranet), NotificationManager.IMPORTANCE_HIGH);
            channelInranet.setGroup(Constants.NOTIFICATION_GROUP_NOTICES);
            channelInranet.enableLights(true);
            channelInranet.setLightColor(0xFF0099FF);
            channelInranet.enableVibration(true);
            channelInranet.setVibrationPattern(new long[]{0});

            NotificationChannel channelRemind = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_REMIND, getString(R.string.notification_channel_remind), NotificationManager.IMPORTANCE_MAX);
            channelRemind.setGroup(Constants.NOTIFICATION_GROUP_NOTICES);
            channelRemind.enableLights(true);
            channelRemind.setLightColor(0xFF0099FF);
            channelRemind.enableVibration(true);
            channelRemind.setVibrationPattern(new long[]{0});

            NotificationChannel channelCrmRemind = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_CRMREMIND, getString(R.string.notification_channel_crmremind), NotificationManager.IMPORTANCE_MAX);
            channelCrmRemind.setGroup(Constants.NOTIFICATION_GROUP_NOTICES);
            channelCrmRemind.enableLights(true);
            channelCrmRemind.setLightColor(0xFF0099FF);
            channelCrmRemind.enableVibration(true);
            channelCrmRemind.setVibrationPattern(new long[]{0});


            // Groups are created before the channels that name them. The messages channel is
            // deleted and created again because createNotificationChannel on an existing id does
            // not change its importance, lights or vibration; the other channels keep whatever
            // settings they had when first created.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannelGroup(chanelGroupMessages);
                notificationManager.createNotificationChannelGroup(chanelGroupNotices);

                // remove old channel
                notificationManager.deleteNotificationChannel(Constants.NOTIFICATION_CHANNEL_MESSAGES);
                // create new
                notificationManager.createNotificationChannel(channelMessages);
                notificationManager.createNotificationChannel(channelMessagesGroup);
                notificationManager.createNotificationChannel(channelMessagesRobot);
                notificationManager.createNotificationChannel(channelMessagesExternal);

                notificationManager.createNotificationChannel(channelTasks);
                notificationManager.createNotificationChannel(channelInranet);
                notificationManager.createNotificationChannel(channelRemind);
                notificationManager.createNotificationChannel(channelCrmRemind);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isActivityInitialized) {
            isActivityInitialized = true;
        }
    }

    public void loadMainpage(boolean updating) {
        if (updating) {
            textLoading.setText(getResources().getString(R.string.updating_in_progress));
        } else {
            textLoading.setText(getResources().getString(R.string.loading_in_progress));
        }

        progressLoading.setVisibility(View.VISIBLE);

        IntrumSettings settings = cache.getSettings();

        String url;
        if (settings.domain.isEmpty()) {
            url = "https://" + Constants.domain + "/m2/";
        } else {
            String settingsDomain = settings.domain;
            if (!settings.domain.contains(".appserver.example")) {
                settingsDomain += ".appserver.example";
            }
            url = "https://" + settingsDomain + "/m2/";
        }

        if (Constants.is_forced_domain) {
            url = "https://" + Constants.forced_domain + "/m2/";
        }

        Log.w("SETTINGS", "Loading url: " + url);
        webView.loadUrl(url);
    }

    /**
     * Puts the screen into the retry state: connection message, no spinner and isOfflineError set,
     * so a tap on the loading layout reloads. With hideWebView it also stops the current load and
     * shows the loading layout in place of the page.
     */
    public void setOfflineError(boolean hideWebView) {
        textLoading.setText(getResources().getString(R.string.connection_not_available));
        progressLoading.setVisibility(View.INVISIBLE);
        isOfflineError = true;

        Log.d(TAG, "Set offline err");

        if (hideWebView) {
            if (webView != null) {
                webView.stopLoading();
                webView.setVisibility(View.INVISIBLE);
                Log.d(TAG, "webView.setVisibility(View.INVISIBLE);");
            } else {
                Log.d(TAG, "webWiew is null!");
            }

            if (layoutLoading != null) {
                layoutLoading.setVisibility(View.VISIBLE);
                Log.d(TAG, "layoutLoading.setVisibility(View.VISIBLE);");
            }
        }
    }

    /**
     * Reverses setOfflineError: the page is shown, the loading layout hidden and the flag cleared.
     * It then finishes Constants.startActivity, when one is set, with no transition animation.
     */
    public void hideLoading() {
        if (layoutLoading != null) {
            layoutLoading.setVisibility(View.INVISIBLE);
            Log.d(TAG, "layoutLoading.setVisibility(View.INVISIBLE);");
        }

        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            Log.d(TAG, "webView.setVisibility(View.VISIBLE);");
        } else {
            Log.d(TAG, "webWiew is null!");
        }

        isOfflineError = false;

        //Закрываем стартовую активити
        if (Constants.startActivity != null) {
            Constants.startActivity.finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Calls a page function through the bridge; does nothing until Constants.bridge has been set
     * in onCreate.
     */
    public void showAuthProgress() {
        if (Constants.bridge != null) {
            String js = "window.showReAuthPopup();";
            Constants.bridge.injectJs(TAG, js);
        }
    }

    public void hideAuthProgress() {
        if (Constants.bridge != null) {
            String js = "window.hideReAuthPopup();";
            Constants.bridge.injectJs(TAG, js);
        }
    }

    /**
     * Back is handled in order. First, an open overlay goes back in its own history, or is closed
     * when it cannot go back. Next, the page is told through the bridge. Last, the main view
     * reloads the start page when its page has no SSL certificate or its title does not end with
     * the app name. For example, a title "Settings - " plus the app name stays, while a title from
     * another site triggers loadMainpage.
     */
    @Override
    public void onBackPressed() {
        //Check external layout visible or not, if yes hide it
        if (layoutExternal != null) {
            if (layoutExternal.getVisibility() == View.VISIBLE) {
                if (webViewExternal != null && webViewExternal.canGoBack()) {
                    webViewExternal.goBack();
                    return;
                } else {
                    layoutExternal.setVisibility(View.INVISIBLE);

                    if (cookieManager != null) {
                        cookieManager.setAcceptCookie(true);
                    }

                    if (webViewExternal != null) {
                        webViewExternal.loadUrl("about:blank");
                        webViewExternal.clearHistory();
                    }
                    return;
                }
            }

            Log.d(TAG, "getLanguage() " + Locale.getDefault().getLanguage());
        }


        if (bridge != null) {
            bridge.goBack();
        }

        Log.d(TAG, "Title: " + webView.getTitle() + "; url: " + webView.getUrl() + "; ");
        SslCertificate certificate = this.webView.getCertificate();
        String app_name = this.getResources().getString(R.string.app_name);

        // A page with no title yet (still loading) is not replaced
        if (certificate == null || app_name != null && webView.getTitle() != null && !webView.getTitle().endsWith(app_name)) {
            loadMainpage(false);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    protected void onResume() {


        //update bridge if reusing by intent
        if (this.bridge != null) {
            bridge.messengerCoreConnect();
        }

        Intent intent = getIntent();
        if (intent != null) {
            if (intentAction(intent)) {
                setIntent(null);
            }
        }

        if (isAppPageLoaded) {
            execCommandOnOpen();
        }

        if (webView.getVisibility() == View.VISIBLE) {
            if (cookieManager != null) {
                cookieManager.setAcceptCookie(true);
            }
        }

        bActivityForeground = true;
        super.onResume();
    }


    /**
     * Logs the three flags and returns true only when all hold: an instance exists, it is in the
     * foreground, and the page has loaded.
     */
    public boolean isApplicationVisible() {
        Log.d(TAG, "isActivityExist = " + isActivityExist + "; bActivityForeground = " + bActivityForeground + "; isAppPageLoaded = " + isAppPageLoaded);
        return isActivityExist && bActivityForeground && isAppPageLoaded;
    }

    /**
     * Each queued command is wrapped. It runs now if the document is complete, or on the page's
     * 'onPageInit' event otherwise. Then a poll starting at iteration 1 retries every 500 ms until
     * mainView and user_id exist and mainPageFirstTimeLoaded is not false. At iteration 11 it runs
     * anyway, so the longest wait is ten 500 ms steps, about 5 s. The queue is cleared afterwards,
     * so each command is injected once.
     */
    protected void execCommandOnOpen() {
        //Если страница уже загружена выполняем обработчик сразу
        if (webView != null && Constants.commandOnOpen.size() > 0) {
            for (String cmdOnOpen : Constants.commandOnOpen) {
                String js_wrapper = String.format("javascript:if (document.readyState == \"complete\"){%1$s}else{document.addEventListener('onPageInit',function(){%1$s})}",
                        String.format(
                                "var fnTmpOnCommand = function (iter) { " +
                                        "console.log('fnTmpOnCommand(' + iter + ')');" +
                                        "var isPassed = (window.hasOwnProperty('mainView') /*&& (window.mainView.activePage.name == 'event-tape' || window.mainView.activePage.name == 'realtyapp-objects-types')*/);" +
                                        "isPassed = isPassed && (!window.hasOwnProperty('mainPageFirstTimeLoaded') || window.mainPageFirstTimeLoaded);" +
                                        "console.log('isPassed = ' + (isPassed ? 'yes' : 'no'));" +
                                        "if ((window.hasOwnProperty('user_id') && isPassed) || iter > 10) { " +
                                        "%1$s } else { " +
                                        "setTimeout(function () { fnTmpOnCommand(iter + 1) }, 500); }" +
                                        "}; fnTmpOnCommand(1);",
                                cmdOnOpen
                        ));
                Log.d(TAG, "Inject js (commandOnOpen): " + js_wrapper);
                webView.loadUrl(js_wrapper);
            }
            Constants.commandOnOpen.clear();
        } else {
            Log.d(TAG, "Constants.commandOnOpen.isEmpty() = " + (Constants.commandOnOpen.isEmpty() ? "TRUE" : "FALSE"));
        }
    }

    @Override
    protected void onPause() {

        if (this.bridge != null) {
            bridge.messengerCoreDisconnect();
        }

        bActivityForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (this.bridge != null) {
            bridge.messengerCoreDisconnect();
        }

        unregisterReceiver(Constants.connectionStateReceiver);

        Constants.intrum = null;

        super.onDestroy();

        isActivityExist = false;
        bActivityForeground = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent: " + (intent == null));
        if (intentAction(intent)) {
            setIntent(null);
        }

        super.onNewIntent(intent);
    }

    /**
     * Turns an intent into queued page commands from three sources: VIEW links with a "#"
     * fragment, SEND or SEND_MULTIPLE shares, and an explicit "action" extra as used by
     * notifications. It returns false for a null intent, and when no action was found and there is
     * no "action" extra. Otherwise it returns true, even for an action the switch does not know,
     * so the caller drops the intent.
     */
    private boolean intentAction(Intent intent) {
        Log.d(TAG, "intentAction called:");
        if (intent == null) {
            return false;
        }
        Log.d(TAG, "intent is not NULL");

        String action = intent.getAction();
        String actionField = null;
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            String data = intent.getDataString();
            if (data != null && data.contains("#")) {
                // Only the text after the last "#" is used, and the branches are tried in order:
                // underscore, then colon, then dash, then none. For example "#task_42" becomes
                // opentask with taskId "42", and "#Article-15" is lowercased to "article" and
                // becomes openarticle "15". A link with no "#" at all reaches none of them.
                String[] parts = data.split("#");
                String hash = parts[parts.length - 1];
                String[] hashChunks;

                if (hash.contains("_")) { //group entity id
                    hashChunks = hash.split("_");
                    if (hashChunks.length >= 2) {
                        String entityType = hashChunks[0];
                        switch (entityType) {
                            case "letter":
                                actionField = "openemail";
                                intent.putExtra("action", actionField);
                                intent.putExtra("entityId", hashChunks[1]);

                                break;
                            case "call":
                                actionField = "opencall";
                                intent.putExtra("action", actionField);
                                intent.putExtra("entityId", hashChunks[1]);
                                break;
                            case "task":
                                actionField = "opentask";
                                intent.putExtra("action", actionField);
                                intent.putExtra("taskId", hashChunks[1]);
                                break;
                        }
                    }
                } else if (hash.contains(":")) { //group client_i_atype
                    hashChunks = hash.split(":");
                    if (hashChunks.length >= 2) {
                        String entityType = hashChunks[0];
                        switch (entityType) {
                            case "SharedDialog":
                                byte[] data64 = Base64.decode(hashChunks[1], Base64.DEFAULT);
                                String base64Data = new String(data64, StandardCharsets.UTF_8);
                                // The decoded payload is prefixed with "?" so Uri.parse treats it
                                // as a query string and getQueryParameter can read it. For
                                // example, a payload "type=conference&id=3&parent_id=8" yields
                                // openconference with conferenceId "3" and groupId "8".
                                Uri uri = Uri.parse("?" + base64Data);

                                String param = uri.getQueryParameter("type");

                                // A payload without a type opens nothing
                                switch (param != null ? param : "") {
                                    case "external":
                                        actionField = "openexternal";
                                        intent.putExtra("action", actionField);
                                        intent.putExtra("clientId", uri.getQueryParameter("client"));
                                        intent.putExtra("groupId", uri.getQueryParameter("group"));
                                        break;
                                    case "conference":
                                        actionField = "openconference";
                                        intent.putExtra("action", actionField);
                                        intent.putExtra("conferenceId", uri.getQueryParameter("id"));
                                        intent.putExtra("groupId", uri.getQueryParameter("parent_id"));
                                        break;
                                }

                                break;
                        }
                    }
                } else if (hash.contains("-")) {//article entity id
                    hashChunks = hash.split("-");
                    if (hashChunks.length >= 2) {
                        String entityType = hashChunks[0].toLowerCase(Locale.getDefault());
                        switch (entityType) {
                            case "article":
                                actionField = "openarticle";
                                intent.putExtra("action", actionField);
                                intent.putExtra("entityId", hashChunks[1]);
                                break;
                        }
                    }
                } else {
                    // Without a fragment marker, the part before "#" is searched for the entity
                    // paths. For example, ".../customer/123" split on "customer/" gives two
                    // pieces, so the action is opencustomer with entityId "123".
                    String urlPath = parts[0]; //Variable for search in subpath of domen
                    if (urlPath.contains("customer/")) {
                        hashChunks = urlPath.split("customer/");
                        // Exactly two pieces are required. A path ending in "customer/" yields one
                        // piece, because split drops the empty tail, and a path with the marker
                        // twice yields three; both are ignored.
                        if (hashChunks.length == 2) {
                            actionField = "opencustomer";
                            intent.putExtra("action", actionField);
                            intent.putExtra("entityId", hashChunks[1]);
                        }
                    } else if (urlPath.contains("stock/")) {
                        hashChunks = urlPath.split("stock/");
                        if (hashChunks.length == 2) {
                            actionField = "openstock";
                            intent.putExtra("action", actionField);
                            intent.putExtra("entityId", hashChunks[1]);
                        }
                    } else if (urlPath.contains("request/")) {
                        hashChunks = urlPath.split("request/");
                        if (hashChunks.length == 2) {
                            actionField = "openrequest";
                            intent.putExtra("action", actionField);
                            intent.putExtra("entityId", hashChunks[1]);
                        }
                    } else if (urlPath.contains("sale/")) {
                        hashChunks = urlPath.split("sale/");
                        if (hashChunks.length == 2) {
                            actionField = "opensale";
                            intent.putExtra("action", actionField);
                            intent.putExtra("entityId", hashChunks[1]);
                        }
                    }
                }
            }
        } else if (action != null && (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE))) {
            Log.d(TAG, "INTENT:" + intent.toString());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Log.e(TAG, key + " : " + (extras.get(key) != null ? extras.get(key) : "NULL"));
                }
            }

            int commandOnOpenSize = Constants.commandOnOpen.size();
            String handleId = Constants.randomString(16);
            String receivedType = intent.getType();
            Log.d(TAG, "Action send. receivedType = " + receivedType);

            ArrayList<Uri> bufferForURIS = new ArrayList<>();
            if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                bufferForURIS = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            } else {
                Uri singleFile = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                bufferForURIS.add(singleFile);
            }

            if (receivedType.startsWith("text/")) {
                String receivedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (receivedText != null) {
                    Log.d(TAG, receivedText);

                    HashMap<Object, String> tmp = new HashMap<>();
                    tmp.put(receivedText, receivedType);

                    Constants.shareEntities.put(handleId, tmp);

                    Constants.commandOnOpen.add("window.onShareEvent('" + handleId + "')");
                }
            } else if (!receivedType.startsWith("text/")) {
                HashMap<Object, String> tmp = new HashMap<>();

                for (Uri uri : bufferForURIS) {
                    if (uri != null && uri.toString().startsWith("content://")) {
                        Log.d(TAG, "EXTRA_STREAM: " + uri.toString());
                        tmp.put(uri.toString(), receivedType);
                    }
                }

                if (tmp.size() > 0) {
                    Constants.shareEntities.put(handleId, tmp);
                    Constants.commandOnOpen.add("window.onShareEvent('" + handleId + "')");
                }
            } else {
                Log.d(TAG, "Unknown share type");
            }

            // Returns true only if this share added a command; a share with nothing usable falls
            // through to the "action" extra check below.
            if (Constants.commandOnOpen.size() > commandOnOpenSize) {
                return true;
            }
        }

        // Notification intents arrive with the action in an extra instead of a link.
        if (actionField == null) {
            if (!intent.hasExtra("action")) {
                Log.d(TAG, "intent action: NULL");
                return false;
            }
            actionField = intent.getStringExtra("action");
            Log.d(TAG, "intent action: " + actionField);
        }

        //Make sure the notification manager is available
        if (Constants.notifManager == null) {
            try {
                Constants.notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            } catch (Exception e) {
                Log.d("DEBUG", e.toString());
            }
        }

        Log.d(TAG, "intentAction: " + actionField);

        if (actionField != null) {
            // Matching ignores case, and the "crm" names are aliases. Each command prefers
            // window.gotoEntityPage when the page defines it and falls back to older page
            // functions. Ids go through jsString so that any quote in them is escaped and stays
            // inside the single-quoted JavaScript literal.
            switch (actionField.toLowerCase()) {
                case "openstock":
                case "openstockcrm": {
                    String entId = intent.getStringExtra("entityId");
                    String gotoPageCmd = String.format("window.gotoEntityPage ? window.gotoEntityPage('stock', '%1$s') : mainView.router.load({url: window.CRM.getLink('stock', '%1$s')})",
                            jsString(entId));
                    Constants.commandOnOpen.add(gotoPageCmd);
                }
                break;
                case "openrequest":
                case "openrequestcrm": {
                    String entId = intent.getStringExtra("entityId");
                    String gotoPageCmd = String.format("window.gotoEntityPage ? window.gotoEntityPage('request', '%1$s') : mainView.router.load({url: window.CRM.getLink('request', '%1$s')})",
                            jsString(entId));
                    Constants.commandOnOpen.add(gotoPageCmd);
                }
                break;
                case "opensale":
                case "opensalecrm": {
                    String entId = intent.getStringExtra("entityId");
                    String gotoPageCmd = String.format("window.gotoEntityPage ? window.gotoEntityPage('sale', '%1$s') : mainView.router.load({url: window.CRM.getLink('sale', '%1$s')})",
                            jsString(entId));
                    Constants.commandOnOpen.add(gotoPageCmd);
                }
                break;
                case "opencustomer":
                case "opencustomercrm": {
                    String entId = intent.getStringExtra("entityId");
                    String gotoPageCmd = String.format("window.gotoEntityPage ? window.gotoEntityPage('customer', '%1$s') : mainView.router.load({url: window.CRM.getLink('customer', '%1$s')})",
                            jsString(entId));
                    Constants.commandOnOpen.add(gotoPageCmd);
                }
                break;
                case "opentask": {
                    String task_id = intent.getStringExtra("taskId");
                    String gotoPageCmd = String.format("window.gotoEntityPage ? window.gotoEntityPage('task', '%1$s') : tasks.open('%1$s', false, 'main')",
                            jsString(task_id));
                    Constants.commandOnOpen.add(gotoPageCmd);

                    // Marks the task read and cancels its notification under the shared tag, with
                    // id equal to the task id plus 50000. For example, task "42" cancels
                    // notification 50042.
                    if (Constants.unreadedTasks.containsKey(task_id)) {
                        Constants.unreadedTasks.put(task_id, new ArrayList<String[]>());
                        Constants.unreadedTasks.remove(task_id);

                        //Cancel notification
                        int notificationId = Integer.parseInt(task_id);
                        notificationId += 50000;
                        Constants.notifManager.cancel("intrum_new_events", notificationId);
                    }
                }
                break;
                case "opencall": {
                    String entId = intent.getStringExtra("entityId");
                    String gotoPageCmd = String.format("window.gotoEntityPage ? window.gotoEntityPage('call', '%1$s') : window.calls.open('%1$s')",
                            jsString(entId));
                    Constants.commandOnOpen.add(gotoPageCmd);
                }
                break;
                case "openemail": {
                    String entId = intent.getStringExtra("entityId");
                    String gotoPageCmd = String.format("window.gotoEntityPage ? window.gotoEntityPage('email', '%1$s') : window.emails.open('%1$s')",
                            jsString(entId));
                    Constants.commandOnOpen.add(gotoPageCmd);
                }
                break;
                case "readgrouped": {
                    String canceledIds = cancelAllNotifications();

                    //Устанавливаем команду для чтения всех уведомлений
                    String readgroupedCmd = "try{ notifications.canceled('" + jsString(canceledIds) + "'); }catch(e){}";
                    Constants.commandOnOpen.add(readgroupedCmd);
                }
                break;
                case "openreminder": {
                    String entId = intent.getStringExtra("eventId");
                    String remindQueue = intent.getStringExtra("queue");
                    // The values "true" and "false" are replaced with an empty queue, so only
                    // other queue values reach the page. The notification id is the event id plus
                    // 90000; for example, event "7" cancels 90007.
                    if (remindQueue.equalsIgnoreCase("true") || remindQueue.equalsIgnoreCase("false")) {
                        remindQueue = "";
                    }
                    String gotoPageCmd = String.format("window.gotoEntityPage ? window.gotoEntityPage('reminder', '%1$s', '%2$s') : mainView.router.load({url:'organizer/eventCardPage.html?id=%1$s&queue=%2$s'})",
                            jsString(entId), jsString(remindQueue));
                    Constants.commandOnOpen.add(gotoPageCmd);

                    if (Constants.unreadedReminders.containsKey(entId)) {
                        Constants.unreadedReminders.remove(entId);
                        //Cancel notification
                        int notificationId = Integer.parseInt(entId);
                        notificationId += 90000;
                        Constants.notifManager.cancel("intrum_new_events", notificationId);
                    }
                }
                break;
                case "openarticle": {
                    String entId = intent.getStringExtra("entityId");
                    String gotoPageCmd = String.format("window.gotoEntityPage ? window.gotoEntityPage('article', '%1$s') : mainView.router.load({url: window.CRM.getLink('article', '%1$s')})",
                            jsString(entId));
                    Constants.commandOnOpen.add(gotoPageCmd);

                    if (Constants.unreadedIntranetArticles.containsKey(entId)) {
                        Constants.unreadedIntranetArticles.remove(entId);

                        //Cancel notification
                        int notificationId = Integer.parseInt(entId);
                        // Article notifications use an offset of 120000; for example, article "15"
                        // cancels notification 120015.
                        notificationId += 120000;
                        Constants.notifManager.cancel("intrum_new_events", notificationId);
                    }
                }
                break;
                case "openexternal": {
                    String entId = intent.getStringExtra("clientId");
                    String groupId = intent.getStringExtra("groupId");
                    String gotoPageCmd = String.format("window.gotoEntityPage ? window.gotoEntityPage('external', '%1$s', '%2$s') : dialogs.openExternal('%1$s', '%2$s')",
                            jsString(entId), jsString(groupId));
                    Constants.commandOnOpen.add(gotoPageCmd);

                    // the notice's unread entry and id are keyed by client id + receivers (groupId)
                    String externalId = entId;
                    try {
                        // Example: client "5" and group "9" give key "14" and notification 160014.
                        // If either value is not a number, the client id alone is used as the key.
                        externalId = String.valueOf(Integer.parseInt(entId) + Integer.parseInt(groupId));
                    } catch (NumberFormatException e) {
                        Log.d(TAG, "openExternal: " + e.getMessage());
                    }
                    if (Constants.unreadedExternalMessages.containsKey(externalId)) {
                        Constants.unreadedExternalMessages.remove(externalId);

                        //Cancel notification
                        int notificationId = Integer.parseInt(externalId);
                        notificationId += 160000;
                        Constants.notifManager.cancel("intrum_new_events", notificationId);
                    }
                }
                break;
                case "openconference": {
                    String entId = intent.getStringExtra("conferenceId");
                    String groupId = intent.getStringExtra("groupId");
                    String openconference = String.format("window.gotoEntityPage ? window.gotoEntityPage('conference', '%1$s', '%2$s') : dialogs.openConference('%1$s', '%2$s')",
                            jsString(entId), jsString(groupId));
                    Constants.commandOnOpen.add(openconference);

                    if (Constants.unreadedConferenceMessages.containsKey(entId)) {
                        Constants.unreadedConferenceMessages.remove(entId);

                        //Cancel notification
                        int notificationId = Integer.parseInt(entId);
                        // Conference notifications use an offset of 60000; for example, conference
                        // "3" cancels notification 60003.
                        notificationId += 60000;
                        Constants.notifManager.cancel("intrum_new_events", notificationId);
                    }
                }
                break;
                case "opendialog": {
                    String dialogUserId = intent.getStringExtra("dialogUserId");
                    String gotoPageCmd = String.format("window.gotoEntityPage ? window.gotoEntityPage('dialog', '%1$s') : dialogs.openDialogWith('%1$s')", jsString(dialogUserId));
                    Constants.commandOnOpen.add(gotoPageCmd);

                    if (Constants.unreadedMessages.containsKey(dialogUserId)) {
                        Constants.unreadedMessages.remove(dialogUserId);

                        //Cancel notification
                        int notificationId = Integer.parseInt(dialogUserId);
                        // Dialog notifications use an offset of 10000; for example, user "21"
                        // cancels notification 10021. The stored message content is dropped even
                        // when there was no unread entry.
                        notificationId += 10000;
                        Constants.notifManager.cancel("intrum_new_events", notificationId);
                    }
                    Constants.unreadedMessagesContent.remove(dialogUserId);
                }
                break;
                // Only logs the chat extras and queues nothing, yet the method still returns true,
                // so the intent counts as consumed.
                case "chat": {
                    Log.d(TAG, "chat_with = " + intent.getStringExtra("chat_with") + " parent = " + intent.getStringExtra("parent") + " isExternal = " + intent.getBooleanExtra("isExternal", false));
                }
            }
        }
        return true;
    }

    private static String jsString(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Builds the text of the ids that were unread, for example "'tasks':[3,5],'conferences':[2]",
     * listing tasks, conferences, reminders and dialogs in the maps' own iteration order. Empty
     * sections are left out; the glue variable puts a comma only between written sections. It then
     * clears all five unread maps; with nothing unread it returns an empty string.
     */
    private String cancelAllNotifications() {
        StringBuilder canceledIds = new StringBuilder();
        String glue = "";
        int unreadedTasksSize = Constants.unreadedTasks.size();
        if (unreadedTasksSize > 0) {
            //Processing tasks cancels
            canceledIds.append("'tasks':[");
            glue = "";
            for (Map.Entry<String, ArrayList<String[]>> entryTask : Constants.unreadedTasks.entrySet()) {
                canceledIds.append(glue).append(entryTask.getKey());
                glue = ",";
            }
            canceledIds.append("]");

            glue = ",";
        }

        int unreadedConferenceMessagesSize = Constants.unreadedConferenceMessages.size();
        if (unreadedConferenceMessagesSize > 0) {
            //Processing conferences cancels
            canceledIds.append(glue).append("'conferences':[");
            glue = "";
            for (Map.Entry<String, ArrayList<String[]>> entryConference : Constants.unreadedConferenceMessages.entrySet()) {
                canceledIds.append(glue).append(entryConference.getKey());
                glue = ",";
            }
            canceledIds.append("]");
        }

        int unreadedRemindersSize = Constants.unreadedReminders.size();
        if (unreadedRemindersSize > 0) {
            //Processing reminders cancels
            canceledIds.append(glue).append("'reminders':[");
            glue = "";
            for (Map.Entry<String, Integer> entryRmindEvent : Constants.unreadedReminders.entrySet()) {
                canceledIds.append(glue).append(entryRmindEvent.getKey());
                glue = ",";
            }
            canceledIds.append("]");
        }

        int unreadedMessagesSize = Constants.unreadedMessages.size();
        if (unreadedMessagesSize > 0) {
            //Processing dialogs cancels
            canceledIds.append(glue).append("'dialogs':[");
            glue = "";
            for (Map.Entry<String, Integer> entryDialog : Constants.unreadedMessages.entrySet()) {
                canceledIds.append(glue).append(entryDialog.getKey());
                glue = ",";
            }
            canceledIds.append("]");
        }

        Constants.unreadedTasks.clear();
        Constants.unreadedConferenceMessages.clear();
        Constants.unreadedReminders.clear();
        Constants.unreadedMessages.clear();
        Constants.unreadedMessagesContent.clear();
        return canceledIds.toString();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.d(TAG, "onActivityResult: " + requestCode);
        Log.d(TAG, "data: " + (intent != null ? "NOT NULL" : "NULL"));
        Bundle extras = (intent != null ? intent.getExtras() : null);

        if (requestCode == Constants.REQUEST_POINT) {
            if (extras != null) {
                String elemId = extras.getString("elem_id");
                Double lat = extras.getDouble("lat");
                Double lon = extras.getDouble("lon");
                Integer zoom = extras.getInt("zoom");
                String latStr = String.valueOf(lat);
                String lonStr = String.valueOf(lon);
                // Each coordinate is cut to 9 characters. For example, lat 55.7558261, lon 37.6173
                // and zoom 12 give "55.755826 37.6173 12". Missing keys read as 0.0, 0.0 and 0,
                // giving "0.0 0.0 0".
                String coordinates = latStr.substring(0, Math.min(9, latStr.length())) + " " + lonStr.substring(0, Math.min(9, lonStr.length())) + " " + zoom;
                Log.d(TAG, "Coordinates received: " + coordinates);
                bridge.setGeoResponse(elemId, coordinates);
            }
        } else if (requestCode == Constants.REQUEST_FILE) {
            if (extras != null) {
                String formId = extras.getString("formId");
                String elemId = extras.getString("field_id");
                String filedata = extras.getString("response");

                // A non-empty formId means a whole-form upload, which is reported only on
                // RESULT_OK and produces no cancel event. Otherwise the field id receives either
                // the response or a cancel event.
                if (formId != null && formId.length() > 0) {
                    if (resultCode == RESULT_OK) {
                        Log.d(TAG, "File upload by form response: " + filedata);
                        bridge.fireFormUploadComplete(formId, filedata);
                    }
                } else {
                    if (resultCode == RESULT_OK) {
                        Log.d(TAG, "File upload response: " + filedata);
                        bridge.setFileUploadResponse(elemId, filedata);
                    } else {
                        Log.d(TAG, "File upload canceled");
                        bridge.setFileUploadCanceled(elemId);
                    }
                }
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            //Old API
            if (mUploadMessage == null) return;
            Uri result = null;

            if (intent != null && resultCode == RESULT_OK) {
                result = intent.getData();
            }
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            // No intent at all, or an ACTION_IMAGE_CAPTURE intent, is treated as a camera result,
            // because the camera wrote to EXTRA_OUTPUT and often returns no data. Camera photos
            // are read through pcam_message. Picker results are read from ClipData when several
            // items were chosen, otherwise from getData. Any item that FileUtils cannot turn into
            // a path is skipped.
            if (mUploadMessageForAndroid5 == null) return;

            ArrayList<Uri> selectedFiles = new ArrayList<>();
            Uri[] results = null;

            boolean bIsCameraResult = (intent == null);
            if (!bIsCameraResult) {
                String action = intent.getAction();
                Log.d(TAG, "Action: " + (action != null ? action : "NULL"));

                if (action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                    bIsCameraResult = true;
                }
            }
            Log.d(TAG, "bIsCameraResult = " + (bIsCameraResult ? "YES" : "NO"));

            ArrayList<String> result_arr = new ArrayList<>();
            if (bIsCameraResult && resultCode == RESULT_OK) {
                Uri p_file_uri = Uri.fromFile(new File(pcam_message));
                String sFileName = null;
                try {
                    sFileName = FileUtils.getFilePathFromURI(getApplicationContext(), p_file_uri);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "FileUtils.getFilePathFromURI failed: " + e.getLocalizedMessage());
                }

                if (sFileName != null) {
                    Log.d(TAG, "File selected: " + sFileName);
                    result_arr.add(sFileName);
                }

            } else {
                if (intent != null && resultCode == RESULT_OK) {
                    if (intent != null) {
                        ClipData clipData = intent.getClipData();
                        int selectedItemsCount = (clipData != null ? clipData.getItemCount() : 0);

                        if (clipData != null && selectedItemsCount > 0) {
                            Log.d(TAG, "clipData not NULL && selectedItemsCount > 0");
                            for (int i = 0; i < selectedItemsCount; i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                Uri uri = item.getUri();

                                String sFileName = null;
                                try {
                                    Log.d(TAG, "src uri: " + uri.toString());
                                    sFileName = FileUtils.getFilePathFromURI(getApplicationContext(), uri);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.d(TAG, "RealtPathUtil.getPath failed: " + e.getLocalizedMessage());
                                }

                                if (sFileName != null) {
                                    Log.d(TAG, "File selected: " + sFileName);
                                    result_arr.add(sFileName);
                                }
                            }
                        } else {
                            Log.d(TAG, "clipData is NULL || selectedItemsCount == 0");
                            Uri uri = intent.getData();

                            if (uri != null) {
                                String sFileName = null;
                                try {
                                    Log.d(TAG, "src uri: " + uri.toString());
                                    sFileName = FileUtils.getFilePathFromURI(getApplicationContext(), uri);
                                    Log.d(TAG, "FileUtils.getPath result: " + sFileName);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.d(TAG, "RealPathUtil.getPath failed: " + e.getLocalizedMessage());
                                }

                                if (sFileName != null) {
                                    result_arr.add(sFileName);
                                }
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "data == null ? " + (intent == null ? "YES" : "NO"));
                    Log.d(TAG, "resultCode != Activity.RESULT_OK ? " + (resultCode == RESULT_OK ? "NO" : "YES") + ": " + resultCode);
                }
            }

            //outer string cycle
            for (String sFileName : result_arr) {
                Log.d(TAG, "sFileName: " + sFileName);
                selectedFiles.add(Uri.fromFile(new File(sFileName)));
            }

            // Each chosen file is passed as a file URI and announced to the media scanner, so the
            // photo or file shows up in galleries. The callback is always answered, with an empty
            // array after a cancel, and then cleared.
            results = new Uri[selectedFiles.size()];
            //inner array cycle
            for (int resultIterator = 0; resultIterator < selectedFiles.size(); resultIterator++) {
                Uri item_uri = selectedFiles.get(resultIterator);
                if (item_uri != null) {
                    Log.v(TAG, "Intrum # result.getPath()=" + item_uri.getPath());
                    String rpath = item_uri.getPath();
                    if (rpath != null) {
                        File file_uri = new File(rpath);
                        Uri contentUri = Uri.fromFile(file_uri);

                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                        sendBroadcast(mediaScanIntent);

                        item_uri = Uri.fromFile(file_uri);
                        Log.d(TAG, "iteration replaced: " + item_uri.toString());
                    }
                }
                results[resultIterator] = item_uri;
            }

            Log.d(TAG, "Passing URIs. Count: " + results.length);
            mUploadMessageForAndroid5.onReceiveValue(results);
            mUploadMessageForAndroid5 = null;
        }

        // Reports the current overlay permission, not the tap the user made, because the settings
        // screen returns no result of its own. Nothing is sent below API 23 or before the bridge
        // exists.
        if (requestCode == Intrum.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            Log.d(TAG, "ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE");
            if (bridge != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Log.d(TAG, "activity We CAN'T draw overlays");
                    bridge.firePermissionEvent("OVERLAY", false);
                } else {
                    Log.d(TAG, "activity We can draw overlays");
                    bridge.firePermissionEvent("OVERLAY", true);
                }
            }
        }
    }

    /**
     * Returns the main page URL, or null without a WebView; the console error handler uses it
     * through Constants.intrum to tag ACRA reports.
     */
    public String getCurrentURL() {
        if (this.webView != null) {
            return this.webView.getUrl();
        }
        return null;
    }
}
