package host;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's package monitoring: ShareActionProvider (place details' share items) registers a
 * package monitor, which SDK 35's package manager lacks under Robolectric, so registering does nothing here.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {
    @Implementation
    protected void register(Context context, Looper looper, boolean externalStorage) {
    }

    @Implementation
    protected void register(Context context, Looper looper, UserHandle user, boolean externalStorage) {
    }

    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }

    /**
     * Unregistering is a no-op too, so calling it twice or before register never throws, unlike
     * the framework's IllegalStateException.
     */
    @Implementation
    protected void unregister() {
    }
}
