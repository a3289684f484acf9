/*
 * Reports a device as ARC when the package manager lists the org.chromium.arc system feature.
 */
package R;

import android.content.pm.PackageManager;

/** Detects ARC (Chrome OS) devices. */
public final class ArcSupport {
    public static boolean isArc(PackageManager packageManager) {
        return packageManager.hasSystemFeature("org.chromium.arc");
    }
}
