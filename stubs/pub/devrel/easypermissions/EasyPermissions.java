// Small replacement for EasyPermissions (its served versions need AndroidX): checks and requests
// runtime permissions through the support library.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class EasyPermissions {
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both overloads ignore the rationale and request at once, unlike EasyPermissions, which may
     * first show it in a dialog.
     */
    public static void requestPermissions(Activity activity, String rationale, int requestCode,
                                          String... permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void requestPermissions(Fragment fragment, String rationale, int requestCode,
                                          String... permissions) {
        fragment.requestPermissions(permissions, requestCode);
    }
}
