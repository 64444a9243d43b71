/*
 * Drives the page bridge into native screens and back: the map picker, the upload screen and the
 * WebView's file chooser. Each flow calls a bridge method, takes the activity the main screen
 * started for result, builds that activity with Robolectric, answers it as the user or system
 * would, then hands its result back to the main screen. The check is the last JavaScript loaded
 * into the main WebView, or the response stored for it on the bridge. The upload tests also use
 * signInData, the uploads directory and serverGot from AppTest to check what reached the test
 * server.
 */
package rgmt.intrum.intrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Button;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The map picker, file uploads, the page's file chooser. */
public class MapAndFilesTest extends AppTest {

    /**
     * Opens the map for field "geo1" at the given position, taps a point only when one is given,
     * presses Send and returns the script the main screen runs with the answer.
     */
    String pickOnMap(Intrum intrum, String pos, LatLng tap) {
        Constants.bridge.showGeoLocation("geo1", pos);
        // The started intent is the one used to build the map screen, so the screen gets exactly
        // the extras the bridge call put there.
        Intent started = shadowOf(intrum).getNextStartedActivityForResult().intent;
        assertEquals(GeoActivity.class.getName(), started.getComponent().getClassName());

        GeoActivity geo = Robolectric.buildActivity(GeoActivity.class, started).setup().get();
        idleFor(0);
        // With no tap the position sent back must be the starting one unchanged.
        if (tap != null) {
            geo.onMapClick(tap);
        }
        ((Button) geo.findViewById(R.id.btnSendLocation)).performClick();
        ShadowActivity shadowGeo = shadowOf(geo);
        assertEquals(Activity.RESULT_OK, shadowGeo.getResultCode());

        // Feeding the map screen's result to the main activity is what produces the _geoResponse
        // call read below.
        shadowOf(intrum).receiveResult(started, shadowGeo.getResultCode(), shadowGeo.getResultIntent());
        return lastJs(intrum.webView);
    }

    @Test
    public void savedOrTappedPointIsSentBackToTheField() {
        Intrum intrum = startApp(null);
        // With no tap, "55.7558 37.6173 12" comes back as given. With a tap at (55.75, 37.61) from
        // a start of "55.7 37.6 12", the answer is "55.75 37.61 14", so both the coordinates and
        // the zoom part change.
        assertEquals("javascript:try{window.html._geoResponse(\"geo1\", \"55.7558 37.6173 12\")}catch(e){console.error('setGeoResponse:',e)}",
                pickOnMap(intrum, "55.7558 37.6173 12", null));
        assertEquals("javascript:try{window.html._geoResponse(\"geo1\", \"55.75 37.61 14\")}catch(e){console.error('setGeoResponse:',e)}",
                pickOnMap(intrum, "55.7 37.6 12", new LatLng(55.75, 37.61)));
    }

    @Test
    public void viewOnlyMapShowsCloseAlone() {
        // With isOnlyView set, Send is hidden, Cancel reads as close, and a map tap still leaves
        // the result as cancelled.
        Intent intent = new Intent().putExtra("elem_id", "g").putExtra("pos", "1 2 3").putExtra("isOnlyView", true);
        GeoActivity geo = Robolectric.buildActivity(GeoActivity.class, intent).setup().get();
        assertEquals(View.GONE, geo.findViewById(R.id.btnSendLocation).getVisibility());
        assertEquals(app.getString(R.string.simple_close), ((Button) geo.findViewById(R.id.btnCancel)).getText().toString());
        geo.onMapClick(new LatLng(5, 5));
        geo.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(geo).getResultCode());
    }

    @Test
    public void pickedFileIsUploadedForTheField() throws Exception {
        // Credentials must be set before the upload, and serverGot then checks the request line
        // the test server saw.
        signInData("demo", "demo-pass");
        Intrum intrum = startApp(null);
        Constants.bridge.showUploadFileDialog("file1", "31", "2");
        Intent started = shadowOf(intrum).getNextStartedActivityForResult().intent;
        assertEquals(PhotoActivity.class.getName(), started.getComponent().getClassName());

        File picked = new File(app.getCacheDir(), "report.txt");
        Files.write(picked.toPath(), "quarter report".getBytes(StandardCharsets.UTF_8));
        // The picker answers with a file: Uri in the cache directory. waitFor is used because the
        // upload screen is not finished by the time pick returns.
        PhotoActivity photo = pick(started, new Intent().setData(Uri.fromFile(picked)));
        waitFor(photo::isFinishing);
        // The server stores the file under its own name with the exact bytes. The size 14 in the
        // stored reply is the byte length of "quarter report".
        assertEquals("quarter report", new String(Files.readAllBytes(uploads.resolve("report.txt")), StandardCharsets.UTF_8));
        assertTrue(serverGot("POST /m/files/upload/"));

        shadowOf(intrum).receiveResult(started, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        String js = lastJs(intrum.webView);
        assertTrue(js, js.contains("window.html._fileUploadResponse(\"file1\", \""));
        // The regex takes the id out of _fileUploadResponse("file1", "<id>"). getResponseById
        // returns the reply body kept under that id.
        String uid = js.replaceFirst("(?s).*_fileUploadResponse\\(\"file1\", \"([^\"]+)\"\\).*", "$1");
        assertEquals("{\"success\":true,\"data\":{\"files\":[{\"name\":\"report.txt\",\"size\":14}]}}", Constants.bridge.getResponseById(uid));
    }

    @Test
    public void formFilesAreUploadedTogetherAndTheFormHearsTheAnswer() throws Exception {
        signInData("demo", "demo-pass");
        Intrum intrum = startApp(null);
        // A form with one text field and one empty file field: the bridge opens the picker for the
        // form's files, and the whole form is posted to its url m/forms/save/.
        String form = "{\"id\":\"f7\",\"url\":\"m/forms/save/\",\"fields\":[{\"name\":\"title\",\"type\":\"text\",\"value\":\"T\"},{\"name\":\"docs\",\"type\":\"file\",\"value\":\"\"}]}";
        Constants.bridge.uploadFormProcess("f7", form);
        Intent started = shadowOf(intrum).getNextStartedActivityForResult().intent;

        Uri one = TestFiles.register("one.txt");
        // Two ClipData items stand for a multiple selection. One is registered through TestFiles,
        // the other is a content Uri under the same authority, and both must reach the server.
        ClipData clip = ClipData.newRawUri("files", one);
        clip.addItem(new ClipData.Item(Uri.parse("content://rgmt.test.files/two.txt")));
        Intent answer = new Intent();
        answer.setClipData(clip);
        PhotoActivity photo = pick(started, answer);
        waitFor(photo::isFinishing);
        assertEquals("content of two.txt", new String(Files.readAllBytes(uploads.resolve("two.txt")), StandardCharsets.UTF_8));
        assertTrue(serverGot("POST /m/forms/save/"));

        shadowOf(intrum).receiveResult(started, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        String js = lastJs(intrum.webView);
        assertTrue(js, js.contains("window.fireFormResponseEvent(\"f7\", \""));
        // The form answer is passed as Base64. Decoded, it has detail.data holding the server
        // reply, where size 18 matches the 18 bytes of "content of one.txt".
        String base64 = js.replaceFirst("(?s).*fireFormResponseEvent\\(\"f7\", \"([^\"]+)\"\\).*", "$1");
        JSONObject detail = new JSONObject(new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8)).getJSONObject("detail");
        assertTrue(detail.getString("data"), detail.getString("data").contains("{\"name\":\"one.txt\",\"size\":18}"));
    }

    @Test
    public void cancelledPickTellsTheFieldItWasCancelled() {
        Intrum intrum = startApp(null);
        Constants.bridge.showUploadFileDialog("file2", "1", "1");
        Intent started = shadowOf(intrum).getNextStartedActivityForResult().intent;
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, started).setup().get();
        // The cancelled picker returns no data. The upload screen must finish at once, and the
        // field is told _fileUploadCanceled instead of receiving a response.
        Intent picker = shadowOf(photo).getNextStartedActivityForResult().intent;
        shadowOf(photo).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(photo.isFinishing());
        shadowOf(intrum).receiveResult(started, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        assertEquals("javascript:try{window.html._fileUploadCanceled(\"file2\")}catch(e){console.error('setFileUploadCanceled:',e)}", lastJs(intrum.webView));
    }

    @Test
    public void sessionGoesOnlyToTheSessionDomain() throws Exception {
        // isSessionDomain is private and static, so it is reached by reflection and invoked with a
        // null receiver.
        Method rule = UploadFile.class.getDeclaredMethod("isSessionDomain", URL.class);
        rule.setAccessible(true);
        Constants.domain = ".acme.crmhost.example";
        // With domain ".acme.crmhost.example", the bare host and a subdomain in other letter case
        // both match. "badacme..." does not, because the host must end at the dot boundary. A
        // domain of "." must not match "example.".
        assertTrue((Boolean) rule.invoke(null, new URL("https://acme.crmhost.example/up")));
        assertTrue((Boolean) rule.invoke(null, new URL("https://files.ACME.crmhost.example/up")));
        assertFalse((Boolean) rule.invoke(null, new URL("https://badacme.crmhost.example/up")));
        Constants.domain = ".";
        assertFalse((Boolean) rule.invoke(null, new URL("https://example./up")));
    }

    @Test
    public void pageFileChooserHandsBackCopiedFiles() throws Exception {
        Intrum intrum = startApp(null);
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> picked[0] = value;
        web(intrum.webView).getWebChromeClient().onShowFileChooser(intrum.webView, callback, EntitiesAndSharingTest.chooserParams("*/*"));
        Intent chooser = shadowOf(intrum).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Uri content = TestFiles.register("scan.pdf");
        // The picked content Uri is copied, and the callback gets a file: Uri whose file holds the
        // same bytes as the source.
        shadowOf(intrum).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(content));
        assertEquals(1, picked[0].length);
        assertEquals("file", picked[0][0].getScheme());
        assertEquals("content of scan.pdf", new String(Files.readAllBytes(new File(picked[0][0].getPath()).toPath()), StandardCharsets.UTF_8));
    }

    /** Builds the upload screen and answers its picker as the system would. */
    PhotoActivity pick(Intent started, Intent answer) {
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, started).setup().get();
        // The upload screen starts its own picker during setup, and answering that request stands
        // in for the system picker UI.
        Intent picker = shadowOf(photo).getNextStartedActivityForResult().intent;
        shadowOf(photo).receiveResult(picker, Activity.RESULT_OK, answer);
        return photo;
    }
}
