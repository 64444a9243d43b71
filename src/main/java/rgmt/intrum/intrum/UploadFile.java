/*
 * Uploads one local file as a multipart/form-data POST on a background thread and hands the
 * server's reply text to the calling PhotoActivity. execute takes two strings: the file path, then
 * a JSON description whose "url" gives the target and whose "fields" give the form parts.
 * onPreExecute asks the activity to show progress. doInBackground parses the JSON, writes each
 * text field and then the file part, and reads the whole response. onPostExecute hides progress
 * and passes that text to sendAndFinish; parse and I/O failures are logged, and whatever was read,
 * possibly empty, is returned.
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

public class UploadFile extends AsyncTask<String, Integer, String> {

    /**
     * Client whose cookie store receives the session cookie in initCookies; the upload request
     * itself sets its own Cookie header.
     */
    private DefaultHttpClient httpclient = new DefaultHttpClient();
    /**
     * Activity notified before and after the upload; each callback checks it for null first.
     */
    private PhotoActivity current;

    public UploadFile(PhotoActivity context) {
        current = context;
        initCookies();
    }

    /**
     * Scopes the session cookie to Constants.domain with path "/" so it matches every path on that
     * domain.
     */
    private void initCookies(){
        BasicClientCookie cookie = new BasicClientCookie("PHPSESSID", Constants.session_id);
        cookie.setDomain(Constants.domain);
        cookie.setPath("/");
        httpclient.getCookieStore().addCookie(cookie);
    }

    /**
     * Decides whether an absolute upload URL may carry the session id. The host must equal the
     * configured domain or be a subdomain of it, compared in lower case with any leading dot
     * dropped. Example: ".example.com" accepts "example.com" and "img.example.com" but rejects
     * "badexample.com", because the suffix check includes the dot. A null host, a null domain or
     * an empty domain gives false.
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

        Map<String, String> params  = new HashMap<String, String>();
        String upload_url = "";
        String filefield = "";

        try {
            // urls[1] is the JSON description; urls[0] is the file path.
            JSONObject json = new JSONObject(urls[1]);
            // The value is discarded, but getString throws when "id" is missing, which ends
            // parsing before "url" and "fields" are read.
            json.getString("id");
            upload_url = json.getString("url");

            JSONArray fields = json.getJSONArray("fields");

            for(int i=0;i<fields.length(); i++){
                JSONObject jfield = fields.getJSONObject(i);
                String name = jfield.getString("name");
                String type = jfield.getString("type");
                String value =  jfield.getString("value");

                // A field of type "file" names the file part, and a field named "files" does too,
                // with its value dropped; any other field becomes a text part. The last match
                // wins, and with no match the file part is named just "[]".
                if(type.equals("file")) {
                    filefield = name;
                }else if(name.equals("files")){
                    filefield = "files";
                }else{
                    params.put(name, value);
                }

            }
        }catch(JSONException e){
            Log.e("DEBUG", "Json parsing error: "+ e.getMessage() + " // " + urls[1]);
        }


        File sourceFile = new File(urls[0]);

        try {
            int bytesRead, bufferSize;
            byte[] buffer;
            int maxBufferSize = 1024;

            // The current millisecond time in hex serves as the part separator.
            String boundary = Long.toHexString(System.currentTimeMillis());
            String CRLF = "\r\n";

            int progress = 0;
            // The size is cast to int and used only for progress values.
            int length = (int)sourceFile.length();

            // Open a HTTP connection to the URL
            URL url;
            boolean sendSession;

            // A relative url (no "://") is resolved against Constants.root_url and always gets the
            // session cookie; an absolute one gets it only when isSessionDomain accepts its host.
            if(!upload_url.contains("://")){
                url = new URL(Constants.root_url+upload_url);
                sendSession = true;
            }else{
                url = new URL(upload_url);
                sendSession = isSessionDomain(url);
            }

            URLConnection conn = url.openConnection();
            // For an HTTP URL, enabling output turns the request into a POST.
            conn.setDoOutput(true); // Allow Outputs

            if (sendSession) {
                Log.d("DEBUG", "Cookie: PHPSESSID=***");

                conn.setRequestProperty("Cookie", "PHPSESSID=" + Constants.session_id);
            }

            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream outputStream = conn.getOutputStream();

            PrintWriter writer = null;

            try {
                writer = new PrintWriter(outputStream, true);

                // Each text field becomes its own part: boundary line, Content-Disposition, blank
                // line, value.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    writer.append("--" + boundary).append(CRLF);
                    writer.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"").append(CRLF);
                    writer.append(CRLF);
                    writer.append(entry.getValue()).append(CRLF).flush();
                    Log.d("DEBUG", entry.getKey()+"="+entry.getValue());
                }

                Log.d("DEBUG", filefield+"="+sourceFile.getName());
                writer.append("--" + boundary).append(CRLF);
                writer.append("Content-Disposition: form-data; name=\""+ filefield +"[]\"; filename=\"" + sourceFile.getName() + "\"").append(CRLF);
                // The type is guessed from the file name's extension; a null guess falls back to
                // application/octet-stream.
                writer.append("Content-Type: " + Objects.toString(URLConnection.guessContentTypeFromName(sourceFile.getName()), "application/octet-stream")).append(CRLF);
                writer.append("Content-Transfer-Encoding: binary").append(CRLF);
                // The flush puts the part headers on the stream before raw file bytes are written
                // to the same outputStream.
                writer.append(CRLF).flush();
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(sourceFile);


                    bufferSize = maxBufferSize;
                    buffer = new byte[bufferSize];

                    // read file and write it into form...
                    bytesRead = fileInputStream.read(buffer);

                    // Copies in 1024-byte chunks and publishes before adding each chunk. For a
                    // 3000-byte file the reports are 0%, 34% and 68%, then the 100 sent after the
                    // body.
                    while (bytesRead > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                        publishProgress((int) (( (float) progress/length)*100), progress, length);
                        progress += bytesRead;
                        bytesRead = fileInputStream.read(buffer);
                    }

                    outputStream.flush();
                } finally {
                    if (fileInputStream != null) try { fileInputStream.close(); } catch (IOException logOrIgnore) {}; }

                // CRLF ends the file part, and the boundary followed by "--" ends the body.
                writer.append(CRLF).flush();
                writer.append("--" + boundary + "--").append(CRLF);
            } finally {
                // Closing the writer also closes outputStream, completing the request body before
                // the response is read.
                if (writer != null) writer.close();
            }

            publishProgress(100, length, length);

            // getInputStream waits for the server's reply, which is decoded with the platform
            // default charset.
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            char[] inputBuffer = new char[1024];
            int charRead = 0;

            // charRead starts at 0 so the loop runs at least once; it stops when read returns -1.
            while (charRead >= 0) {
                charRead = in.read(inputBuffer, 0, 1024);
                if (charRead > 0) {
                    response.append(inputBuffer, 0, charRead);
                }
            }

            in.close();

        }catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String predict_data = "";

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
