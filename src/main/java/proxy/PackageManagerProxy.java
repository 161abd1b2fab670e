package proxy;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Calls PackageManager.getPackageInfo without declaring its checked exception; a
 * NameNotFoundException still reaches the caller (see PackageHelper.getVersionName).
 */
public final class PackageManagerProxy {
    private PackageManagerProxy() {
    }

    public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags) {
        try {
            return pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            throw PackageManagerProxy.<RuntimeException>sneaky(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable e) throws T {
        throw (T) e;
    }
}
