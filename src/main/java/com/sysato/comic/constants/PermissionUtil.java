/*
 * Single-permission arrays for storage writing, coarse location and the camera; the storage array
 * holds the same permission as PermissionConstants.PERMISSIONS_WRITE_STORAGE.
 */
package com.sysato.comic.constants;

import android.Manifest;

/**
 * Permission groups asked for through EasyPermissions.
 */
public class PermissionUtil {
    public static final String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] PERMISSIONS_LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final String[] PERMISSIONS_CAMERA = {Manifest.permission.CAMERA};
}
