// Stand-in for the Grant permissions library (com.anthonycr.grant), which no Maven repository serves.
package com.anthonycr.grant;

import java.util.HashSet;
import java.util.Set;

/**
 * What to do once Android has answered a permission request: onGranted when every requested
 * permission is granted, otherwise onDenied with the first permission refused.
 */
public abstract class PermissionsResultAction {

    /** Permissions still waiting for Android's answer. */
    final Set<String> pending = new HashSet<>();

    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
