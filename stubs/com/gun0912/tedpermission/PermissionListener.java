/*
 * Stand-in for the TedPermission 2.x library (not served by any registry here): the callback of
 * a permission check. Written from the app's calls only.
 */
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
