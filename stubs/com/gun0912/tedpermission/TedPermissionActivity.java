/*
 * Part of the TedPermission stand-in (see TedPermission): a see-through activity that requests the
 * missing permissions from the platform, shows the denied message in a dialog when any stays
 * refused, and then calls the listener of the check that started it.
 */
package com.gun0912.tedpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import java.util.List;

public class TedPermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_DENIED_MESSAGE = "denied_message";
    private static final int REQUEST_PERMISSIONS = 10;

    static PermissionListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final List<String> denied = TedPermission.missing(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS));
        if (denied.isEmpty()) {
            finishWith(denied);
            return;
        }
        // Shown even with no denied message set; the real library then reports the denial without
        // a dialog.
        new AlertDialog.Builder(this)
                .setMessage(getIntent().getStringExtra(EXTRA_DENIED_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> finishWith(denied))
                .show();
    }

    private void finishWith(List<String> denied) {
        PermissionListener result = listener;
        listener = null;
        if (result != null) {
            if (denied.isEmpty()) {
                result.onPermissionGranted();
            } else {
                result.onPermissionDenied(denied);
            }
        }
        finish();
    }
}
