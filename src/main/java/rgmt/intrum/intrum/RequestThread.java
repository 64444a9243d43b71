package rgmt.intrum.intrum;

import android.util.Log;

/**
 * Runs one request of the page (IntrumBridge.request) off the UI thread. The answer is kept in
 * the bridge under the request id, and the page's okfunc or failfunc is called with that id.
 * A login page as answer means the session expired: it is renewed from the saved login and the
 * request is sent once more.
 */
public class RequestThread extends Thread {

    private static final String TAG = "RequestThread";

    private final IntrumBridge bridge;
    private final String id;
    private final String method;
    private final String okfunc;
    private final String failfunc;
    private final String params;
    private final String opts;

    RequestThread(IntrumBridge bridge, String id, String method, String okfunc, String failfunc, String params, String opts) {
        this.bridge = bridge;
        this.id = id;
        this.method = method;
        this.okfunc = okfunc;
        this.failfunc = failfunc;
        this.params = params;
        this.opts = opts;
    }

    @Override
    public void run() {
        try {
            RequestOptions options = bridge.parseOptions(opts);
            String response = bridge.nativePostRequest(method, params, options);

            if (response.contains("<title>Вход</title>") && IntrumBridge.staticTryUpdateSession(bridge.context)) {
                Log.d(TAG, "Session renewed, repeating request " + id);
                bridge.saveSession(Constants.session_id);
                response = bridge.nativePostRequest(method, params, options);
            }

            bridge.responses.put(id, response);
            bridge.injectRequestComplete(id, true, okfunc, failfunc);
        } catch (Exception e) {
            Log.e(TAG, "Request " + id + " failed: " + e);
            bridge.injectRequestComplete(id, false, okfunc, failfunc);
        }
    }
}
