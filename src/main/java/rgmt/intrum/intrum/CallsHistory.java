/*
 * Reads the device call log for a page shown in a WebView and returns it to the page as JSON. The
 * page sets filters and callback names through setOptions, then calls query. query runs
 * getHistory, which builds a selection and a sort/limit clause from the shared CallsHistoryQuery
 * and copies each cursor row into a CallsHistoryRow. getHistory also matches each row's SIM column
 * against the Subscriptions list kept in shared preferences and wraps the rows in a
 * CallsHistoryResponse. When the same read runs through run on a started thread, the page polls
 * hasResponse and then fetches getResponseAsJsonString. If an onResponse callback name is set,
 * getHistory posts a call to it on the WebView's thread.
 */
package rgmt.intrum.intrum;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallsHistory extends Thread {
    private static final String TAG = CallsHistory.class.getSimpleName();

    /**
     * Ordered list of known SIM ICC ids. A row's position in rows is its simSlotNumber, and the
     * order is stored in shared preferences as one semicolon-joined string.
     */
    public class Subscriptions {
        ArrayList<SubscriptionRow>  rows = null;

        public Subscriptions() {
            rows = new ArrayList<>();
        }

        public void add(SubscriptionRow row) {
            rows.add(row);
        }

        // Registers an unknown subscription and returns null for it
        public CallsHistory.SubscriptionRow getSubscription(String icc) {
            if (icc == null) {
                return null;
            }

            for (SubscriptionRow row : rows) {
                // Prefix match, so a stored id matches any longer id that begins with it; for
                // example, a stored "12" matches a column value of "1234".
                if (icc.startsWith(row.icc)) {
                    return row;
                }
            }

            // The slot number is the list size before adding, so the first unknown SIM on an empty
            // list gets slot 0 and the next one gets slot 1.
            SubscriptionRow row = new SubscriptionRow(icc, 0, 0, "MOBILE OPERATOR", "MOBILE OPERATOR", "", rows.size());

            rows.add(row);

            // Saved at once so that the new id keeps its slot when loadSubscriptions rereads the
            // list on the next getHistory.
            saveSubscriptions();

            // The caller leaves the SIM fields at their defaults for this first row only; later
            // rows with the same id match the row just added.
            return null;
        }

        /**
         * Only the ICC ids are written, in list order and joined by ";" (ids A and B become
         * "A;B"). Every other field is rebuilt with placeholder values on load.
         */
        private void saveSubscriptions() {
            StringBuilder list = new StringBuilder();

            String separator = "";

            for (SubscriptionRow row : rows) {
                list.append(separator);
                list.append(row.icc);

                separator = ";";
            }

            // Preferences are opened lazily and cached in the outer class's sharedPref, which
            // loadSubscriptions shares.
            if (sharedPref == null) {
                sharedPref = context.getSharedPreferences(
                                context.getString(R.string.preferences_filename),
                                Context.MODE_PRIVATE);
            }

            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();

                editor.putString("orderedSubscriptionList", list.toString());
                editor.apply();
            }
        }

        /**
         * Replaces the in-memory list with the stored order, and each id's slot becomes its index
         * in the stored string. A missing or empty entry leaves the current list untouched.
         */
        void loadSubscriptions() {
            if (sharedPref == null) {
                sharedPref = context.getSharedPreferences(
                        context.getString(R.string.preferences_filename),
                        Context.MODE_PRIVATE);
            }

            if (sharedPref == null) {
                return;
            }

            String subscriptionOrder = sharedPref.getString("orderedSubscriptionList", "");

            if (subscriptionOrder != null && !subscriptionOrder.isEmpty()) {
                String[] iccList = subscriptionOrder.split(";");

                // A value made only of separators, such as ";", splits into an empty array, so the
                // list is not cleared in that case.
                if (iccList.length > 0) {
                    rows.clear();

                    for (String icc : iccList) {
                        Log.d(TAG, "Subscripion loaded: " + icc + "; MOBILE OPERATOR; " + rows.size());

                        rows.add(new SubscriptionRow(
                                icc,
                                0,
                                0,
                                "MOBILE OPERATOR",
                                "MOBILE OPERATOR",
                                "",
                                rows.size()
                        ));
                    }
                }
            }
        }
    }

    /**
     * One SIM entry. Both places here that build one pass 0 for mcc and mnc and "MOBILE OPERATOR"
     * as the carrier and display names.
     */
    public class SubscriptionRow {
        public String  icc;
        public int     mcc;
        public int     mnc;
        public String  carrierName;
        public String  displayName;
        public String  number;
        public int     simSlotNumber;

        public SubscriptionRow(String icc, int mcc, int mnc, String carrierName, String displayName, String number, int simSlotNumber) {
            super();

            this.icc = icc;
            this.mcc = mcc;
            this.mnc = mnc;
            this.carrierName = carrierName;
            this.displayName = displayName;
            this.number = number;
            this.simSlotNumber = simSlotNumber;
        }

        @Override
        public String toString() {
            return String.format(
                    "SubscriptionRow: icc: %s; mcc: %d; mnc: %d; carrierName: %s; displayName: %s; number: %s; simSlotNumber: %d",
                    icc, mcc, mnc, carrierName, displayName, number, simSlotNumber
            );
        }
    }

    /**
     * One call-log entry. Any field whose column the device's log lacks keeps its default of 0 or
     * null, because getLong and getString fall back instead of throwing.
     */
    public class CallsHistoryRow {
        public int      id = 0;
        public boolean  isNew = false;
        public long     date = 0;
        public long     lastModified = 0;
        public String   subscriptionId = null;
        public String   number = null;
        public String   normalizedNumber = null;
        public String   name = null;
        public String   countryISO = null;
        public String   geocodedLocation = null;
        public int      duration = 0;
        public int      type = 0;
        public String   typeName = null;
        public int      simCardNum = 0;
        public String   carrierName = null;
        public String   displayName = null;

        public CallsHistoryRow() {
            super();
        }

        @Override
        public String toString() {
            return  String.format("CallHistoryRow: _id: %d; isNew: %b; date: %d; lastModified: %d; subscriptionId: %s; ", id, isNew, date, lastModified, subscriptionId) +
                    String.format("number: %s; normalizedNumber: %s; name: %s; countryISO: %s; geocodedLocation: %s; ",
                            number, normalizedNumber, name, countryISO, geocodedLocation) +
                    String.format("duration: %d; type: %d; typeName: %s; simCardNum: %d; carrierName: %s; displayName: %s;",
                            duration, type, typeName, simCardNum, carrierName, displayName);
        }

        /**
         * Returns null if any put throws. String fields that are null are left out of the object,
         * because JSONObject.put with a null value removes the key.
         */
        public JSONObject toJSONObject() {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("id", id);
                jObj.put("isNew", isNew);
                jObj.put("date", date);
                jObj.put("lastModified", lastModified);
                jObj.put("subscriptionId", subscriptionId);
                jObj.put("number", number);
                jObj.put("normalizedNumber", normalizedNumber);
                jObj.put("name", name);
                jObj.put("countryISO", countryISO);
                jObj.put("geocodedLocation", geocodedLocation);
                jObj.put("duration", duration);
                jObj.put("type", type);
                jObj.put("typeName", typeName);
                jObj.put("simCardNum", simCardNum);
                jObj.put("carrierName", carrierName);
                jObj.put("displayName", displayName);
            } catch (Exception e) {
                Log.w(TAG, "CallsHistoryRow.toJSONObject(): " + e.getLocalizedMessage());
                return null;
            }

            return jObj;
        }
    }

    public class CallsHistoryResponse {
        private ArrayList<CallsHistoryRow> rows = null;
        private boolean isError = false;
        private String errorDescription = null;

        public CallsHistoryResponse() {
            rows = new ArrayList<>();
        }

        public void addRow(CallsHistoryRow row) {
            rows.add(row);
        }

        public void setError(String errorDescription) {
            this.errorDescription = errorDescription;
            this.isError = true;
        }

        /**
         * Produces {rows, isError} and adds errorDescription only after setError has been called.
         */
        public JSONObject toJSONObject() {
            JSONObject jObj = new JSONObject();
            JSONArray jRows = new JSONArray();

            for (CallsHistoryRow row : rows) {
                JSONObject jRow = row.toJSONObject();

                jRows.put(jRow);
            }

            try {
                jObj.put("rows", jRows);
                jObj.put("isError", isError);

                if (errorDescription != null) {
                    jObj.put("errorDescription", errorDescription);
                }
            } catch (Exception e) {
                Log.w(TAG, "CallsHistoryResponse.toJSONArray(): " + e.getLocalizedMessage());
                return null;
            }

            return jObj;
        }
    }

    /**
     * Filter state shared by every call. setOptions changes only the keys present in its argument,
     * so values from earlier calls stay in effect. Dates use the "yyyy-MM-dd HH:mm:ss" form, and
     * page is 1-based.
     */
    public class CallsHistoryQuery {
        public String dateFrom = null;
        public String dateTo = null;
        public String phone = null;
        public int    page = 1;
        public int    limit = 100;
    }

    private Context         context = null;
    private WebView         webView = null;
    private String          foundedSimColumn = null;
    /**
     * Set at the end of the constructor, so isReady() reports true for any constructed instance.
     */
    private boolean         isReady = false;
    /**
     * False until the first read; after each read it is true only if the provider returned a
     * cursor.
     */
    private boolean         isPermissionsGranted = false;
    private String          callbackOnReady = null;
    private Subscriptions   subscriptions = null;
    // Written by the worker thread (run), read from the page's thread
    private volatile boolean hasResponse = false;
    private volatile CallsHistoryResponse response = null;
    private String          callbackOnResponse = null;

    /**
     * Parses in the device's default time zone, and this one instance is shared by every call to
     * mysqlDateToTimestamp.
     */
    private SimpleDateFormat mysqlDatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public CallsHistoryQuery query = null;

    private SharedPreferences sharedPref = null;

    /**
     * Reads nothing from storage here; subscriptions are loaded from preferences at the start of
     * each getHistory.
     */
    public CallsHistory(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;

        this.query = new CallsHistoryQuery();
        this.hasResponse = false;
        this.subscriptions = new Subscriptions();
        this.isReady = true;
    }

    /**
     * Builds the selection for the call-log provider by joining only the filters that are set with
     * AND. For example, dateFrom plus phone p gives "date >= <ms> AND (number LIKE '%p%' OR
     * normalized_number LIKE '%p%')". When no filter is set the result is an empty string.
     */
    private String buildSqlWhere() {
        if (query == null) {
            // "1" is an always-true condition, so every row matches.
            return "1";
        }

        StringBuffer where = new StringBuffer();
        String and = "";

        if (query.dateFrom != null) {
            where.append(and + "date >= " + mysqlDateToTimestamp(query.dateFrom));
            and = " AND ";
        }

        if (query.dateTo != null) {
            where.append(and + "date <= " + mysqlDateToTimestamp(query.dateTo));
            and = " AND ";
        }

        // A blank phone, or the literal text "null", counts as no phone filter.
        if (query.phone != null && (!query.phone.trim().isEmpty() && !query.phone.equals("null"))) {
            // Quotes are doubled so the value stays inside the SQL string literal
            String phone = query.phone.replace("'", "''");

            where.append(and + "(number LIKE '%" + phone + "%'");

            // normalized_number is matched only on API 21 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                where.append(" OR normalized_number LIKE '%" + phone + "%'");
            }

            where.append(")");

            and = " AND ";
        }

        return where.toString();
    }

    /**
     * Sorts newest first by _id and appends LIMIT to the sort-order argument. The offset is
     * (page-1)*limit, so page 3 with limit 100 gives "`_id` DESC LIMIT 200, 100". A page of 0 or
     * less counts as 1, and a limit of 0 or less adds no LIMIT at all.
     */
    private String buildSqlOrder() {
        StringBuffer order = new StringBuffer("`_id` DESC");

        if (query == null) {
            return order.toString();
        }

        if (query.limit > 0) {
            int page = query.page > 0 ? query.page : 1;

            order.append(" LIMIT ");
            order.append((page - 1) * query.limit);
            order.append(", ");
            order.append(query.limit);
        }

        return order.toString();
    }

    private void getSubscriptionsList() {
        subscriptions.loadSubscriptions();
    }

    /**
     * Reloads subscriptions first so SIM slots follow the stored order, then queries the log. A
     * null cursor, including the one left by a SecurityException, clears isPermissionsGranted and
     * produces an error response. hasResponse and the onResponse callback happen in both cases.
     */
    private CallsHistoryResponse getHistory() {
        CallsHistoryResponse response = new CallsHistoryResponse();
        getSubscriptionsList();

        Cursor q = null;
        try {
            q = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, buildSqlWhere(), null, buildSqlOrder());
        } catch (SecurityException e) {
            Log.w(TAG, "getHistory(): " + e.getLocalizedMessage());
        }

        isPermissionsGranted = q != null;
        if (q == null) {
            response.setError("No access to the call log (READ_CALL_LOG)");
        } else {
            // Looked up once per cursor, because the column set is the same for every row.
            int simColumn = getSimIdColumn(q);
            while (q.moveToNext()) {
                CallsHistoryRow row = new CallsHistoryRow();
                row.id = (int) getLong(q, CallLog.Calls._ID);
                row.isNew = getLong(q, CallLog.Calls.NEW) == 1;
                row.date = getLong(q, CallLog.Calls.DATE);
                // last_modified is read by name, so on a log without that column getLong returns
                // 0.
                row.lastModified = getLong(q, "last_modified");
                row.subscriptionId = getString(q, CallLog.Calls.PHONE_ACCOUNT_ID);
                row.number = getString(q, CallLog.Calls.NUMBER);
                row.normalizedNumber = getString(q, CallLog.Calls.CACHED_NORMALIZED_NUMBER);
                row.name = getString(q, CallLog.Calls.CACHED_NAME);
                row.countryISO = getString(q, CallLog.Calls.COUNTRY_ISO);
                row.geocodedLocation = getString(q, CallLog.Calls.GEOCODED_LOCATION);
                row.duration = (int) getLong(q, CallLog.Calls.DURATION);
                row.type = (int) getLong(q, CallLog.Calls.TYPE);
                row.typeName = getTypeName(row.type);

                // When the device has no recognised SIM column, no row gets SIM fields.
                SubscriptionRow sim = simColumn >= 0 ? subscriptions.getSubscription(q.getString(simColumn)) : null;
                if (sim != null) {
                    row.simCardNum = sim.simSlotNumber;
                    row.carrierName = sim.carrierName;
                    row.displayName = sim.displayName;
                }
                response.addRow(row);
            }
            q.close();
        }
        // Set before the callback is posted, so a callback that checks hasResponse() finds it
        // true.
        hasResponse = true;

        if (callbackOnResponse != null) {
            injectJs(callbackOnResponse + "();");
        }

        Log.d(TAG, "getHistory(): founded history rows number: " + response.rows.size());

        return response;
    }

    /**
     * Synchronous form: runs the read on the calling bridge thread and returns the JSON directly.
     * If the response cannot be serialised, it returns a fixed error object instead.
     */
    @JavascriptInterface
    public String query() {
        hasResponse = false;

        response = getHistory();

        JSONObject jObj = response.toJSONObject();

        if (jObj == null) {
            return "{\"isError\": true, \"errorDescription\": \"Internal error #F5\"}";
        } else {
            return jObj.toString();
        }
    }

    /**
     * Options are applied first, so filters and callbacks given here also persist for later calls.
     */
    @JavascriptInterface
    public String query(String queryText) {
        hasResponse = false;

        setOptions(queryText);

        return query();
    }

    /**
     * Posts to the WebView's thread, where loadUrl must run. The code is wrapped in try/catch, so
     * a page-side error is logged to the console with TAG rather than left uncaught.
     */
    private void injectJs(String jscode) {
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    String code = "javascript:try{" + jscode + "}catch(e){console.error('" +  TAG + ":',e)}";

                    Log.d(TAG, "Inject js: " + code);

                    webView.loadUrl(code);
                }
            });
        }
    }

    private String getSqlDateNow() {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy-hh-mm-ss");

        Date date = new Date();
        String todayString = format.format(date);

        return todayString;
    }

    /**
     * Converts a "yyyy-MM-dd HH:mm:ss" string to epoch milliseconds, the unit of the date column.
     * An unparseable string gives 0, so a bad dateFrom matches every row and a bad dateTo matches
     * none.
     */
    private Long mysqlDateToTimestamp(String datetime) {
        Long timestamp = 0L;

        try{
            timestamp = mysqlDatetime.parse(datetime).getTime();
        }catch(ParseException ex){
            Log.e(TAG, ex.getLocalizedMessage());
        }


        return timestamp;
    }

    /**
     * Returns the index of the first of these names that the cursor has and records that name. If
     * none is present, it logs every column name and returns -1, which getHistory treats as no SIM
     * data.
     */
    private int getSimIdColumn(Cursor q) {
        String[] simIds = new String[] { "sim_id", "simid", "sub_id" };

        for (String simId : simIds) {
            int col = q.getColumnIndex(simId);

            if (col >= 0) {
                Log.d("DEBUG", "sim_id column found: " + simId);

                foundedSimColumn = simId;

                return col;
            }
        }

        StringBuilder simIdList = new StringBuilder();

        String[] colls = q.getColumnNames();
        for (int i = 0; i < colls.length; i++) {
            simIdList.append("`" + colls[i] + "`; ");
        }

        Log.d("DEBUG", "Columns: " + simIdList);
        Log.d("DEBUG", "no sim_id column found");

        return -1;
    }

    /**
     * Dumps every column of the current row as one "name = value" line each.
     */
    private String historyRowToString(Cursor q) {
        String rowStr = "";

        String[] colls = q.getColumnNames();
        for (int i = 0; i < colls.length; i++) {
            rowStr += "`" + colls[i] + "` = " + q.getString(i) + "\n";
        }

        return rowStr;
    }

    /**
     * getColumnIndex gives -1 for an unknown column, so a missing column yields null instead of an
     * exception.
     */
    private static String getString(Cursor q, String column) {
        int col = q.getColumnIndex(column);
        return col >= 0 ? q.getString(col) : null;
    }

    /**
     * A missing column yields 0, which also becomes a row's id, duration or type.
     */
    private static long getLong(Cursor q, String column) {
        int col = q.getColumnIndex(column);
        return col >= 0 ? q.getLong(col) : 0;
    }

    /**
     * Maps a CallLog type constant to a name; any other value gives "unknown".
     */
    private static String getTypeName(int type) {
        switch (type) {
            case CallLog.Calls.INCOMING_TYPE:
                return "incoming";
            case CallLog.Calls.OUTGOING_TYPE:
                return "outgoing";
            case CallLog.Calls.MISSED_TYPE:
                return "missed";
            case CallLog.Calls.VOICEMAIL_TYPE:
                return "voicemail";
            case CallLog.Calls.REJECTED_TYPE:
                return "rejected";
            case CallLog.Calls.BLOCKED_TYPE:
                return "blocked";
            default:
                return "unknown";
        }
    }

    private String getSimInfo(int simId) {
        return "";
    }

    @JavascriptInterface
    public boolean hasResponse() {
        return hasResponse;
    }

    @JavascriptInterface
    public boolean isReady() {
        return isReady;
    }

    @JavascriptInterface
    public boolean isPermissionsGranted() {
        return isPermissionsGranted;
    }

    /**
     * Returns "[]" until a read has finished; after that it returns the last stored response,
     * which is a JSON object rather than an array.
     */
    @JavascriptInterface
    public String getResponseAsJsonString() {
        if (hasResponse == false || response == null) {
            return "[]";
        }

        return response.toJSONObject().toString();
    }

    /**
     * Only keys present in the argument change; unknown keys are ignored, and malformed JSON is
     * logged and changes nothing. A value that getString or getInt cannot read resets that field
     * to its local default (null, page 1 or limit 100). A JSON null phone arrives as the text
     * "null", which buildSqlWhere ignores.
     */
    @JavascriptInterface
    public void setOptions(String arg) {
        Log.d(TAG, "Set Options arg: " + arg);

        try {
            JSONObject jObj = new JSONObject(arg);

            Iterator<String> keys = jObj.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                switch (key) {
                    case "dateFrom": {
                        String dateFrom = null;

                        try {
                            dateFrom = jObj.getString(key);
                        } catch (JSONException e) {
                            Log.w(TAG, "queryCallsHistory: error while 'dateFrom' field parsing");
                        }

                        query.dateFrom = dateFrom;

                        Log.d(TAG, "dateFrom is set to " + query.dateFrom);

                        break;
                    }
                    case "dateTo": {
                        String dateTo = null;

                        try {
                            dateTo = jObj.getString(key);
                        } catch (JSONException e) {
                            Log.w(TAG, "queryCallsHistory: error while 'dateTo' field parsing");
                        }

                        query.dateTo = dateTo;

                        Log.d(TAG, "dateTo is set to " + query.dateTo);

                        break;
                    }
                    case "phone": {
                        String phone = null;
                        try {
                            phone = jObj.getString(key);
                        } catch (JSONException e) {
                            Log.w(TAG, "queryCallsHistory: error while 'phone' field parsing");
                        }
                        query.phone = phone;

                        Log.d(TAG, "phone is set to " + query.phone);

                        break;
                    }
                    case "page":
                        int page = 1;

                        try {
                            page = jObj.getInt(key);
                        } catch (JSONException e) {
                            Log.w(TAG, "queryCallsHistory: error while 'page' field parsing");
                        }

                        query.page = page;

                        break;
                    case "limit": {
                        int limit = 100;

                        try {
                            limit = jObj.getInt(key);
                        } catch (JSONException e) {
                            Log.w(TAG, "queryCallsHistory: error while 'limit' field parsing");
                        }

                        query.limit = limit;

                        Log.d(TAG, "limit is set to " + query.limit);

                        break;
                    }
                    case "onReady":
                        String onReadyCallback = null;

                        try {
                            onReadyCallback = jObj.getString(key);
                        } catch (JSONException e) {
                            Log.w(TAG, "queryCallsHistory: error while 'onReady' field parsing");
                        }

                        callbackOnReady = onReadyCallback;

                        break;
                    case "onResponse":
                        String onResponseCallback = null;

                        try {
                            onResponseCallback = jObj.getString(key);
                        } catch (JSONException e) {
                            Log.w(TAG, "queryCallsHistory: error while 'onResponse' field parsing");
                        }

                        callbackOnResponse = onResponseCallback;

                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "queryCallsHistory: " + e.getLocalizedMessage());
        }
    }

    /**
     * Thread body: reads the log on this worker and stores the result in the volatile response
     * field for getResponseAsJsonString. super.run() does nothing, because no Runnable was passed
     * to Thread.
     */
    @Override
    public void run() {
        response = getHistory();

        super.run();
    }

    @Override
    public synchronized void start() {
        super.start();
    }
}
