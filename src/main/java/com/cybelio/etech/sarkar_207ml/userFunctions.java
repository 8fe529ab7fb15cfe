/*
 * Wraps Android's runtime-permission check, and a permission request made for a given activity.
 */
package com.cybelio.etech.sarkar_207ml;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Permission checks and requests for the screens.
 */
public class userFunctions {

    private final Context ctx;
    private final Activity activity;

    public userFunctions(Context ctx, Activity activity) {
        this.ctx = ctx;
        this.activity = activity;
    }

    /**
     * True only if every permission is granted; it stops at the first denied one, and an empty
     * list gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestUserPermission(String permission, int requestCode) {
        // Returns at once; the answer arrives later in the activity's onRequestPermissionsResult
        // with this requestCode.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
