/*
 * Stand-in for the TedPermission 2.x library (not served by any registry here): a small working
 * replacement with the members the app calls. check() asks the platform which of the permissions
 * are not granted; when some are missing, TedPermissionActivity requests them, shows the denied
 * message if any stays refused and tells the listener.
 */
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class TedPermission {

    private final Context context;
    private PermissionListener listener;
    private String deniedMessage;
    private String[] permissions = new String[0];

    private TedPermission(Context context) {
        this.context = context;
    }

    public static TedPermission with(Context context) {
        return new TedPermission(context);
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    static List<String> missing(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * A missing listener or empty permission list passes here, where the real check throws for
     * both.
     */
    public void check() {
        List<String> denied = missing(context, permissions);
        if (denied.isEmpty()) {
            if (listener != null) {
                listener.onPermissionGranted();
            }
            return;
        }
        TedPermissionActivity.listener = listener;
        context.startActivity(new Intent(context, TedPermissionActivity.class)
                .putExtra(TedPermissionActivity.EXTRA_PERMISSIONS, denied.toArray(new String[0]))
                .putExtra(TedPermissionActivity.EXTRA_DENIED_MESSAGE, deniedMessage)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
