/*
 * Asks for the draw-over-other-apps permission and reports the result to the page bridge. On API
 * 23+ it opens the overlay settings screen for this package when created. When that screen
 * returns, it checks Settings.canDrawOverlays and fires an OVERLAY event with true or false.
 */
package rgmt.intrum.intrum;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

public class PermissionsActivity extends Activity {

    private int request = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            request = Intrum.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE;

            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + Constants.packageName)
            );
            startActivityForResult(intent, Intrum.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

            Log.d("DEBUG", "PermissionsActivity requestCode  = " + requestCode);

            // Only the overlay request code fires an event, but every result finishes the activity
            // below.
            if (requestCode == Intrum.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
                Log.d("DEBUG", "ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE");
                // Without a bridge no event is fired, though the activity still finishes.
                if (Constants.bridge != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        Log.d("DEBUG", "activity We CAN'T draw overlays");
                        Constants.bridge.firePermissionEvent("OVERLAY", false);
                    } else {
                        Log.d("DEBUG", "activity We can draw overlays");
                        Constants.bridge.firePermissionEvent("OVERLAY", true);
                    }
                }
            }

        finish();
    }
}
