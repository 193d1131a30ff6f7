// Stand-in for the SafeDK SDK's start hook, which no registry serves: there is no SDK to start.
package com.safedk.android.internal;

import android.app.Application;

public class DexBridge {
    public static void appClassOnCreateBefore(Application application) {
    }
}
