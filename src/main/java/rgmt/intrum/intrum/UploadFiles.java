/*
 * Uploads several local files in one multipart/form-data POST on a background thread and hands the
 * server's reply text to the calling PhotoActivity. execute takes the JSON description first and
 * then one or more file paths. Each step catches its own exceptions and leaves its result null,
 * and a later step runs only when the earlier result is non-null. Text fields are written first,
 * then one part per file in argument order, all under the same field name. Progress is shown
 * before the upload and hidden after, and the response text, empty when nothing was read, goes to
 * sendAndFinish.
 */
package rgmt.intrum.intrum;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadFiles extends AsyncTask<String, Integer, String> {

    private final static String TAG = "UploadFiles";

    /**
     * Holds the session cookie built in initCookies; the request below sends the session id
     * through its own header.
     */
    private DefaultHttpClient httpclient = new DefaultHttpClient();
    /**
     * Activity notified before and after the upload; null is checked before each call.
     */
    private PhotoActivity current;

    public UploadFiles(PhotoActivity context) {

        current = context;
        initCookies();
    }

    /**
     * Scopes the session cookie to Constants.domain with path "/".
     */
    private void initCookies(){
        BasicClientCookie cookie = new BasicClientCookie("PHPSESSID", Constants.session_id);
        cookie.setDomain(Constants.domain);
        cookie.setPath("/");
        httpclient.getCookieStore().addCookie(cookie);
    }

    /**
     * Accepts a host equal to the configured domain or ending in "." plus it, in lower case and
     * with a leading dot removed. Example: "shop.example.com" matches "example.com", but
     * "myexample.com" does not. A null or empty domain and a null host give false.
     */
    private static boolean isSessionDomain(URL url) {
        String host = url.getHost();
        String domain = Constants.domain;
        if (host == null || domain == null) return false;
        if (domain.startsWith(".")) domain = domain.substring(1);
        if (domain.isEmpty()) return false;
        host = host.toLowerCase(Locale.US);
        domain = domain.toLowerCase(Locale.US);
        return host.equals(domain) || host.endsWith("." + domain);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(current != null)
            current.ShowProgress(true);
    }

    @Override
    protected String doInBackground(String... urls) {

        StringBuilder response = new StringBuilder();

        // Declared up front so each later stage can test the previous stage's result for null and
        // skip itself.
        URL url = null;
        URLConnection conn = null;
        OutputStream outputStream = null;
        Map<String, String> params  = new HashMap<String, String>();
        String upload_url = "";
        String filefield = "";

        try {
            // Here urls[0] is the JSON and the file paths start at urls[1].
            JSONObject json = new JSONObject(urls[0]);
            // The value is unused, but a missing "id" throws and stops parsing before "url" and
            // "fields".
            json.getString("id");
            upload_url = json.getString("url");

            JSONArray fields = json.getJSONArray("fields");

            for(int i=0;i<fields.length(); i++){
                JSONObject jfield = fields.getJSONObject(i);
                String name = jfield.getString("name");
                String type = jfield.getString("type");
                String value =  jfield.getString("value");

                // A "file"-typed field, or one named "files", sets the file field name; other
                // fields become text parts. The last match wins.
                if(type.equals("file")) {
                    filefield = name;
                }else if(name.equals("files")){
                    filefield = "files";
                }else{
                    params.put(name, value);
                }

            }
        }catch(JSONException e){
            Log.e("DEBUG", "Json parsing error: "+ e.getMessage() + " // " + urls[0]);
        }

        int maxBufferSize = 1024;

        String boundary = Long.toHexString(System.currentTimeMillis());
        String CRLF = "\r\n";

        // Stays false when the URL cannot be built; url is then null and nothing is sent.
        boolean sendSession = false;

        try{
            // A relative url is joined to Constants.root_url and always carries the session id; an
            // absolute one carries it only for the session domain.
            if(!upload_url.contains("://")){
                url = new URL(Constants.root_url+upload_url);
                sendSession = true;
            }else{
                url = new URL(upload_url);
                sendSession = isSessionDomain(url);
            }
        }catch (MalformedURLException e) {
            Log.d(TAG, e.getLocalizedMessage());
        }

        if(url != null){
            try{
                conn = url.openConnection();
            }catch(IOException e) {
                Log.d(TAG, e.getLocalizedMessage());
            }
        }

        // At least one file path is required; with only the JSON argument no request is made and
        // "" is returned.
        if (conn != null && urls.length > 1) {

            int bytesRead;
            byte[] buffer;

            int progress = 0;
            // Holds the current file's size; after the loop it holds the last file's size, which
            // the final progress call reports.
            int length = 0;

            conn.setDoOutput(true); // Allow Outputs

            if (sendSession) {
                Log.d("DEBUG", "Cookie: PHPSESSID=***");

                conn.setRequestProperty("Cookie", "PHPSESSID=" + Constants.session_id);
            }

            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            try {
                outputStream = conn.getOutputStream();
            } catch (IOException e) {
                Log.d(TAG, e.getLocalizedMessage());
            }

            // Without an output stream no body is written, but the response is still requested
            // below.
            if(outputStream != null){
                PrintWriter writer = new PrintWriter(outputStream, true);

                for (Map.Entry<String, String> entry : params.entrySet()) {
                    writer.append("--" + boundary).append(CRLF);
                    writer.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"").append(CRLF);
                    writer.append(CRLF);
                    writer.append(entry.getValue()).append(CRLF).flush();
                    Log.d("DEBUG", entry.getKey() + "=" + entry.getValue());
                }

                // Every file gets its own part named filefield plus "[]", in the order the paths
                // were passed.
                for(int i=0; i<urls.length -1 ; i++) { // first param is the json string, the rest are file paths
                    File sourceFile = new File(urls[i+1]);
                    length = (int)sourceFile.length();

                    Log.d("DEBUG", filefield+"="+sourceFile.getName());
                    writer.append("--" + boundary).append(CRLF);
                    writer.append("Content-Disposition: form-data; name=\""+ filefield +"[]\"; filename=\"" + sourceFile.getName() + "\"").append(CRLF);
                    writer.append("Content-Type: " + Objects.toString(URLConnection.guessContentTypeFromName(sourceFile.getName()), "application/octet-stream")).append(CRLF);
                    writer.append("Content-Transfer-Encoding: binary").append(CRLF);
                    writer.append(CRLF).flush();
                    FileInputStream fileInputStream = null;
                    try {
                        fileInputStream = new FileInputStream(sourceFile);

                        buffer = new byte[maxBufferSize];
                        // Reset per file, so percentages climb from 0 for each file rather than
                        // across the whole batch.
                        progress = 0;

                        // read file and write it into form...
                        bytesRead = fileInputStream.read(buffer);

                        while (bytesRead > 0) {
                            outputStream.write(buffer, 0, bytesRead);


                            // Published before the chunk is added: a 2048-byte file reports 0% and
                            // then 50%.
                            publishProgress((int) (((float) progress / length) * 100), progress, length);
                            progress += bytesRead;

                            bytesRead = fileInputStream.read(buffer);
                        }
                        outputStream.flush();
                    }catch(IOException e) {
                        Log.d(TAG, e.getLocalizedMessage());
                    } finally {
                        if (fileInputStream != null) try {
                            fileInputStream.close();
                        } catch (IOException ignored) {
                        }
                        ;
                    }

                    writer.append(CRLF).flush();

                }
                // The closing boundary ends the body, and closing the writer also closes
                // outputStream.
                writer.append("--" + boundary + "--").append(CRLF);
                writer.close();
                publishProgress(100, length, length);
            }

            // Requesting the input stream waits for the server's reply; failures leave in null and
            // the result empty.
            InputStreamReader in = null;
            try {
                in = new InputStreamReader(conn.getInputStream());
            }catch (IOException e) {
                Log.d(TAG, e.getLocalizedMessage());
            }

            if(in != null) {

                char[] inputBuffer = new char[1024];
                int charRead = 0;

                try {
                    // Reads in 1024-char chunks until read returns -1, decoding with the platform
                    // default charset.
                    while (charRead >= 0) {
                        charRead = in.read(inputBuffer, 0, 1024);
                        if (charRead > 0) {
                            response.append(inputBuffer, 0, charRead);
                        }
                    }

                    in.close();
                }catch (IOException e) {
                    Log.d(TAG, e.getLocalizedMessage());
                }
            }

        }

        String predict_data = "";

        // The returned text becomes onPostExecute's argument.
        try {
            predict_data = response.toString();
            Log.d("DEBUG", predict_data);
            return predict_data;
        }catch(Exception e){
            e.printStackTrace();
            Log.d("DEBUG", "Upload response: "+predict_data);
            return "";
        }

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }


    @Override
    protected void onPostExecute(String result) {
        if(current != null) {
            current.ShowProgress(false);
            current.sendAndFinish(result);
        }
    }

}
