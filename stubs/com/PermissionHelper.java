package com;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Map;

/**
 * Stand-in for the permission library (no registry serves it): checks which permissions are
 * granted, asks for the rest through the platform's permission request and reports the answer to
 * the listener. The callers give neither a rationale nor options.
 */
public final class PermissionHelper {
    private static int requests;

    private PermissionHelper() {
    }

    public static void check(final Context context, String[] permissions, String rationale, Object options,
                             final PermissionListener listener) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onGranted();
            return;
        }
        if (!(context instanceof ComponentActivity)) {
            listener.onDenied(context, missing);
            return;
        }
        final String[] asked = missing.toArray(new String[0]);
        final ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<String[]> request = ((ComponentActivity) context).getActivityResultRegistry().register(
                "PermissionHelper#" + (requests++), new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> result) -> {
                    launcher[0].unregister();
                    ArrayList<String> refused = new ArrayList<>();
                    for (String permission : asked) {
                        if (!Boolean.TRUE.equals(result.get(permission))) {
                            refused.add(permission);
                        }
                    }
                    if (refused.isEmpty()) {
                        listener.onGranted();
                    } else {
                        listener.onDenied(context, refused);
                    }
                });
        launcher[0] = request;
        request.launch(asked);
    }
}
