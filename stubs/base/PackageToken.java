package base;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** Stand-in for the browser's delegation library: a package's name and signing certificate. */
public final class PackageToken {
    private final String value;

    private PackageToken(String value) {
        this.value = value;
    }

    /** Null when the package is not installed. */
    public static PackageToken fromPackage(String packageName, PackageManager pm) {
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return new PackageToken(packageName + ":" + info.signatures[0].toCharsString());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return value;
    }
}
