// Stand-in for the Grant permissions library (com.anthonycr.grant), which no Maven repository serves.
package com.anthonycr.grant;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Asks Android, through the activity, for the permissions not granted yet, and answers each
 * PermissionsResultAction when Android's answer comes back. The answer reaches this class only
 * through notifyPermissionsChange, which the activity calls from onRequestPermissionsResult.
 */
public class PermissionsManager {

    /**
     * Request code of the requests made here; not 0, which SplashScreenActivity keeps for its own
     * request.
     */
    private static final int REQUEST_CODE = 1;

    private static PermissionsManager instance;

    private final List<PermissionsResultAction> mActions = new ArrayList<>();

    public static synchronized PermissionsManager getInstance() {
        if (instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    /**
     * Calls onGranted at once when all permissions are granted already; otherwise asks Android
     * for the missing ones and answers when notifyPermissionsChange brings the result.
     */
    public void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions,
                                                       PermissionsResultAction action) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            action.onGranted();
            return;
        }
        action.pending.addAll(missing);
        mActions.add(action);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), REQUEST_CODE);
    }

    /**
     * Same as requestPermissionsIfNecessaryForResult for every permission the app's manifest asks for.
     */
    public void requestAllManifestPermissionsIfNecessary(Activity activity, PermissionsResultAction action) {
        String[] permissions = null;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            permissions = info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always there
        }
        requestPermissionsIfNecessaryForResult(activity, permissions == null ? new String[0] : permissions, action);
    }

    /**
     * Android's answer, as passed to Activity.onRequestPermissionsResult. A refused permission ends
     * each action waiting on it with onDenied; an action whose permissions are all granted gets
     * onGranted.
     */
    public void notifyPermissionsChange(String[] permissions, int[] results) {
        List<PermissionsResultAction> answered = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        Iterator<PermissionsResultAction> iterator = mActions.iterator();
        while (iterator.hasNext()) {
            PermissionsResultAction action = iterator.next();
            String refusedPermission = null;
            for (int i = 0; i < permissions.length && i < results.length; i++) {
                if (!action.pending.contains(permissions[i])) {
                    continue;
                }
                if (results[i] == PackageManager.PERMISSION_GRANTED) {
                    action.pending.remove(permissions[i]);
                } else {
                    refusedPermission = permissions[i];
                    break;
                }
            }
            if (refusedPermission != null || action.pending.isEmpty()) {
                iterator.remove();
                answered.add(action);
                refused.add(refusedPermission);
            }
        }
        // answered after the loop, so an action may ask again from its callback
        for (int i = 0; i < answered.size(); i++) {
            if (refused.get(i) == null) {
                answered.get(i).onGranted();
            } else {
                answered.get(i).onDenied(refused.get(i));
            }
        }
    }
}
