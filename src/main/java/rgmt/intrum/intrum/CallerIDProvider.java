/*
 * Answers the system dialer's contact-directory queries. onCreate registers three URI patterns
 * under an authority read from resources, and query dispatches on the match code. A directories
 * query returns one row describing this directory, labelled with the app name. A phone lookup
 * reads domain and credentials from the shared settings cache, posts the number to the server, and
 * turns the first two lines of the reply into a display name and a label. The primary-photo
 * pattern and unmatched URIs both give null; insert, update, delete and getType only log, and
 * onCreate must run before query, since matching relies on the patterns it adds.
 */
package rgmt.intrum.intrum;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.Directory;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Base64;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Provide contact information to the dialer.
 */
public class CallerIDProvider extends ContentProvider {

    /**
     * Codes returned by uriMatcher for the directory, phone-lookup and photo patterns; query
     * switches on them.
     */
    final static int DIRECTORIES = 1;
    final static int PHONE_LOOKUP = 2;
	final static int PRIMARY_PHOTO = 3;
	
	final static String PRIMARY_PHOTO_URI = "photo/primary_photo";

    private static final String TAG = "CallerIDProvider";
    
    /**
     * -1 is the code for a URI with no registered pattern, which falls to the default case in
     * query and yields null.
     */
    private UriMatcher uriMatcher = new UriMatcher(-1);

    private Uri authorityUri = null;
    public boolean onCreate() {

        android.util.Log.d(TAG, "CallerIDProvider onCreate");

        // The same authority prefixes all three patterns, so a URI under any other authority
        // matches nothing.
        String authority = getContext().getString(R.string.callerid_authority);

        android.util.Log.d(TAG, "[" + authority + "] content://" + authority);
        authorityUri = Uri.parse("content://"+authority);

        uriMatcher.addURI(authority, "directories", DIRECTORIES);
        // The asterisk matches exactly one segment, so phone_lookup/5551234 matches, but bare
        // phone_lookup does not.
        uriMatcher.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
		uriMatcher.addURI(authority, PRIMARY_PHOTO_URI, PRIMARY_PHOTO);
        return true;
    }
    /*
    * The dialer queries the directory description and looks up contact info
    * for a phone number; the info is fetched from the server.
    */
    public Cursor query(Uri aUri, String[] aRequestedFields, String aWhereClause,
                        String[] aWhereValues, String aOrderBy)
    {

        android.util.Log.d(TAG, "CallerIDProvider.query#2");


        int match = uriMatcher.match(aUri);

        switch(match) {
            case DIRECTORIES: {

                String label = getContext().getString(R.string.app_name);

                // Create a cursor with the data requested
                MatrixCursor cursor = new MatrixCursor(aRequestedFields);
                
                // The row is filled by position in the caller's requested column order, with i
                // tracking the column, so any projection works and unknown columns get null.
                Object[] row = new Object[aRequestedFields.length];
                
                int i = 0;
                for (String field : aRequestedFields) {
                    switch(field) {
                        // Per the ContactsContract constants, 0 means no shortcut support and 1
                        // allows export only to the same account.
                        case Directory.SHORTCUT_SUPPORT:
                            row[i] = 0;
                            break;
                        case Directory.EXPORT_SUPPORT:
                            row[i] = 1;
                            break;
                        case Directory.ACCOUNT_NAME:
                        case Directory.ACCOUNT_TYPE:
                        case Directory.DISPLAY_NAME:
                            row[i] = label;
                            break;
                        // A string resource id rather than text, so the label is resolved from
                        // this package's resources.
                        case Directory.TYPE_RESOURCE_ID:
                            row[i] = R.string.app_name;
                            break;
                        default:
                            row[i] = null;
                            break;
                    }
                    i++;
                }

                cursor.addRow(row);

                return cursor;
			}
                
			
            case PHONE_LOOKUP: 
			{
				
                // Create an object of the data requested
                MatrixCursor cursor = new MatrixCursor(aRequestedFields);

                // Segment 0 is phone_lookup and segment 1 the number, so .../phone_lookup/5551234
                // gives 5551234.
                String lookupKey = aUri.getPathSegments().get(1);

                android.util.Log.d(TAG, "uri: " + aUri.toString());
                android.util.Log.d(TAG, "uri: " + aUri.getPath());

                // The cache is a static field in Constants shared with other code; it is created
                // here if nothing has created it yet.
                if (Constants.cache == null){
                    Constants.cache = new DBCache(this.getContext());
                }

                String domain = Constants.cache.getSettings().domain;

                // With no saved domain, or below without both credentials, the lookup returns null
                // (no caller info) before any network call.
                if (domain == null || domain.isEmpty()) {
                    return null;
                }

                // A domain with the alternate suffix but not the main one gets the main suffix
                // appended, so the request goes to the main host.
                if (!domain.contains(".crmhost.example") && domain.contains(".crmalt.example"))
                    domain = domain + ".crmhost.example";

                String api_string = "https://"+domain+"/m/api/1/phone2client";
                HttpPost httppost = new HttpPost(api_string);

                /*  HTTP Basic Auth */
                String login = Constants.cache.getSettings().login;
                String passw = Constants.cache.getSettings().password;

                if (login == null || passw == null || login.trim().isEmpty() || passw.trim().isEmpty()) return null;

                // Login and password are joined with the " |&| " separator and Base64-encoded
                // without line breaks.
                String userPass = login + " |&| " + passw;
                String authBasic = Base64.encodeToString(userPass.getBytes(), Base64.NO_WRAP);

                httppost.setHeader(new BasicHeader("Authorization: Basic", authBasic));

                List<NameValuePair> postParams = new ArrayList<NameValuePair>(1);
                postParams.add(new BasicNameValuePair("phone", lookupKey));
                try {
                    httppost.setEntity(new UrlEncodedFormEntity(postParams));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                BasicResponseHandler responseHandler = new BasicResponseHandler();

                // A new client is made for each lookup, and execute blocks the calling thread
                // until the reply arrives or fails.
                DefaultHttpClient httpclient = new DefaultHttpClient();

                String response = null;
                try {
                    Log.d(TAG, "Sending POST request to url: "+api_string);
                    // BasicResponseHandler throws for status 300 and above; that and any network
                    // failure are caught here, leaving response null.
                    response = httpclient.execute(httppost, responseHandler);
                } catch (Exception e) {
                    Log.e(TAG, "Contact: " + e.getMessage());
                    e.printStackTrace();
                }

                if (response == null || response.trim().isEmpty()) return null;

                Log.d("Contact", response);

                // A body opening as a JSON object with a success field is a status reply, not
                // contact text, so it counts as no match.
                if(response.startsWith("{\"success\""))
                    return null;

                String client;
                String rieltor = null;
                // The reply is read line by line: "A\nB" gives display name A and label B, while a
                // single line "A" leaves the label null.
                String[] RealtorClient = response.split("\n");

                client = RealtorClient[0];
                if (RealtorClient.length > 1 && !RealtorClient[1].isEmpty()) rieltor = RealtorClient[1];

                Object[] row = new Object[aRequestedFields.length];

                int i = 0;
                for (String field : aRequestedFields) {
                    switch(field) {
                        case PhoneLookup._ID:
                            // The row does not come from the local contacts table, so a fixed id
                            // of -1 is reported.
                            row[i] = -1;
                            break;
                        case PhoneLookup.DISPLAY_NAME:
                            row[i] = client == null ? response : client;
                            break;
                        case PhoneLookup.LABEL:
                            row[i] = rieltor;
                            break;
                        default:
                            row[i] = null;
                            break;
                    }
                    i++;
                }

                cursor.addRow(row);

                return cursor;
            }
            // This includes the registered primary-photo pattern, for which no row is built.
            default:
                return null;
        }
    }

    /**
     * The provider is read-only: getType and the write methods below only log, returning null or
     * zero rows affected.
     */
    public String getType(Uri aUri) {

        android.util.Log.d(TAG, "CallerIDProvider.getType");
        return null;
    }

    public Uri insert(Uri aUri, ContentValues aParams) {

        android.util.Log.d(TAG, "CallerIDProvider.insert");
        return null;
    }

    public int delete(Uri aUri, String aWhereClause, String[] aWhereValues) {

        android.util.Log.d(TAG, "CallerIDProvider.delete");
        return 0;
    }

    public int update(Uri aUri, ContentValues aValues, String aWhereClause, String[] aWhereValues) {

        android.util.Log.d(TAG, "CallerIDProvider.update");
        return 0;
    }    

    /**
     * Asset files and stream types fall back to ContentProvider's defaults after logging.
     */
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {

        android.util.Log.d(TAG, "CallerIDProvider.openAssetFile");
        return super.openAssetFile(uri, mode);
    }

    public void attachInfo(Context context, ProviderInfo info) {

        android.util.Log.d(TAG, "CallerIDProvider.attachInfo: " + info.authority + "; " + info.toString());
        super.attachInfo(context, info);
    }
    
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        
        android.util.Log.d(TAG, "CallerIDProvider.attachInfo");
        return super.getStreamTypes(uri, mimeTypeFilter);
    }  
}
