package rgmt.intrum.intrum;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Upload screen (request Constants.REQUEST_FILE of Intrum): lets the user take a photo or pick files, uploads them
 * and returns the server's answer. A page field (extras field_id, task_id, task_step) sends one
 * file through UploadFile; a page form (extras formId and formData, the form's description), or
 * a field given several files, sends them together through UploadFiles.
 */
public class PhotoActivity extends Activity {

    private static final String TAG = "PhotoActivity";
    private static final int REQUEST_PICK = 1;
    // Where a page field's file goes, relative to Constants.root_url
    static final String UPLOAD_PATH = "m/files/upload/";

    private String fieldId;
    private String formId;
    private String formData;
    private String photoPath;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);

        Intent intent = getIntent();
        fieldId = intent.getStringExtra("field_id");
        formId = intent.getStringExtra("formId");
        formData = intent.getStringExtra("formData");

        if (savedInstanceState == null) {
            startActivityForResult(buildPickIntent(intent.getBooleanExtra("justPhoto", false)), REQUEST_PICK);
        }
    }

    private Intent buildPickIntent(boolean justPhoto) {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File photo = new File(dir != null ? dir : getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        photoPath = photo.getAbsolutePath();
        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        if (justPhoto) {
            return camera;
        }

        Intent files = new Intent(Intent.ACTION_GET_CONTENT);
        files.addCategory(Intent.CATEGORY_OPENABLE);
        files.setType("*/*");
        files.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        Intent chooser = Intent.createChooser(files, getString(R.string.title_choose_file_src));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
        return chooser;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }

        ArrayList<String> paths = new ArrayList<>();
        if (resultCode == RESULT_OK) {
            ClipData clip = data != null ? data.getClipData() : null;
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    addPath(paths, clip.getItemAt(i).getUri());
                }
            } else if (data != null && data.getData() != null) {
                addPath(paths, data.getData());
            } else if (new File(photoPath).length() > 0) {
                paths.add(photoPath);
            }
        }

        if (paths.isEmpty()) {
            sendAndFinish("");
        } else if (formData != null || paths.size() > 1) {
            paths.add(0, formData != null ? formData : fieldDescription());
            new UploadFiles(this).execute(paths.toArray(new String[0]));
        } else {
            new UploadFile(this).execute(paths.get(0), fieldDescription());
        }
    }

    private void addPath(ArrayList<String> paths, Uri uri) {
        try {
            paths.add(FileUtils.getFilePathFromURI(this, uri));
        } catch (Exception e) {
            Log.e(TAG, "Cannot read " + uri + ": " + e.getMessage());
        }
    }

    // The description UploadFile reads: the field, the server path and the form's fields
    private String fieldDescription() {
        JSONObject description = new JSONObject();
        try {
            Intent intent = getIntent();
            JSONArray fields = new JSONArray();
            fields.put(new JSONObject().put("name", "task_id").put("type", "text").put("value", String.valueOf(intent.getStringExtra("task_id"))));
            fields.put(new JSONObject().put("name", "task_step").put("type", "text").put("value", String.valueOf(intent.getStringExtra("task_step"))));
            fields.put(new JSONObject().put("name", "file").put("type", "file").put("value", ""));
            description.put("id", fieldId).put("url", UPLOAD_PATH).put("fields", fields);
        } catch (Exception e) {
            Log.e(TAG, "Description error: " + e.getMessage());
        }
        return description.toString();
    }

    public void ShowProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // Hands the upload's answer to Intrum.onActivityResult; an empty answer means it failed
    public void sendAndFinish(String result) {
        Intent data = new Intent();
        data.putExtra("formId", formId);
        data.putExtra("field_id", fieldId);
        data.putExtra("response", result);
        setResult(result == null || result.isEmpty() ? RESULT_CANCELED : RESULT_OK, data);
        finish();
    }
}
