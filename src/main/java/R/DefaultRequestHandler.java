/*
 * Answers only the checkNotificationPermission command, returning a PackageManager grant or denial
 * for whether the app may currently post notifications. Any other method gets an empty Bundle.
 */
package R;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.browser.trusted.TrustedWebActivityCallbackRemote;
import androidx.core.app.NotificationManagerCompat;

/** Answers the browser asking whether the app may notify. */
public class DefaultRequestHandler implements RequestHandler {
    @Override
    public Bundle handle(Context context, String method, Bundle args,
            TrustedWebActivityCallbackRemote callback) {
        Bundle response = new Bundle();
        // For other methods no success key is set, and Bundle.getBoolean reads a missing key as
        // false, which the RequestHandler contract treats as not answered.
        if ("checkNotificationPermission".equals(method)) {
            response.putBoolean("success", true);
            response.putInt("permissionStatus",
                    NotificationManagerCompat.from(context).areNotificationsEnabled()
                            ? PackageManager.PERMISSION_GRANTED
                            : PackageManager.PERMISSION_DENIED);
        }
        return response;
    }
}
