package rgmt.intrum.intrum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the system picker (any openable file, several allowed) and returns its result as its own.
 */
public class FileChooserDialog extends Activity {

    private static final int PICK_FILES = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("*/*");
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(Intent.createChooser(pick, getString(R.string.title_choose_file_src)), PICK_FILES);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }
}
