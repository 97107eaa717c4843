package com;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for the permission library's answer callback (no registry serves that library):
 * told by PermissionHelper whether every asked permission was granted.
 */
public abstract class PermissionListener {

    /** Every asked permission is granted. */
    public abstract void onGranted();

    /** permArr holds the permissions that were refused. */
    public abstract void onDenied(Context context, ArrayList<String> permArr);
}
