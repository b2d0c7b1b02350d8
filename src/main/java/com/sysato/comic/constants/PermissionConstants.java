/*
 * Single-permission arrays in the form EasyPermissions' calls take: phone state, and writing to
 * external storage.
 */
package com.sysato.comic.constants;

import android.Manifest;

/**
 * Permission groups the welcome screen asks for.
 */
public class PermissionConstants {
    public static final String[] PERMISSIONS_PHONE = {Manifest.permission.READ_PHONE_STATE};
    public static final String[] PERMISSIONS_WRITE_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
}
