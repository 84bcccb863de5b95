/*
 * Reports a denied permission by integer code, or that all permissions were granted.
 */
package com.android.calendar.init;

public interface PermissionListener {
    void permissionDenied(int permissionName);
    void gotAllPermissions();
}
