package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks an activity for the permissions of getPermissions() that it does not hold yet. The activity
 * hands its onRequestPermissionsResult here; each answer is recorded as a Result, and a denial
 * calls onPermissionDenied, or onPermissionPermanentlyDenied when the user may not be asked again.
 */
public abstract class PermissionHelper {
    private static final int REQUEST_CODE = 1;

    /** The permissions granted and denied in one answer. */
    public static class Result {
        public ArrayList<String> granted = new ArrayList<>();
        public ArrayList<String> denied = new ArrayList<>();
    }

    private final List<Result> results = new ArrayList<>();
    private Activity activity;

    public abstract List<String> getPermissions();

    public abstract void onPermissionDenied(Activity activity);

    public abstract void onPermissionPermanentlyDenied(Activity activity);

    public void request(Activity activity) {
        this.activity = activity;
        List<String> missing = new ArrayList<>();
        for (String permission : getPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Result result = new Result();
        boolean mayAskAgain = false;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                result.granted.add(permissions[i]);
            } else {
                result.denied.add(permissions[i]);
                mayAskAgain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
            }
        }
        results.add(result);
        if (result.denied.isEmpty()) {
            return;
        }
        if (mayAskAgain) {
            onPermissionDenied(activity);
        } else {
            onPermissionPermanentlyDenied(activity);
        }
    }

    public List<Result> getResults() {
        return results;
    }
}
