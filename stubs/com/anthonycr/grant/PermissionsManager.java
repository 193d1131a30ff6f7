// Stand-in for the Grant library's PermissionsManager, which no registry serves: it checks each
// permission with the context, as the library does.
package com.anthonycr.grant;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionsManager {
    private static final PermissionsManager INSTANCE = new PermissionsManager();

    public static PermissionsManager getInstance() {
        return INSTANCE;
    }

    public boolean hasAllPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }
}
