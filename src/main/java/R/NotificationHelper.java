/*
 * Gives each channel name the browser sends an app channel of its own, whose id is the name with a
 * helper_ prefix. isEnabled reads a boolean from the application's manifest meta-data.
 * createChannel registers the channel on Android O and later, and only when it is absent. canPost
 * then tells whether a post to that channel would be shown.
 */
package R;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/** A channel of its own for each channel that the browser names. */
public final class NotificationHelper {

    /** The flag set on the manifest's application element; false when absent. */
    public static boolean isEnabled(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A null metaData Bundle and a missing key both yield false.
            return metaData != null && metaData.getBoolean("com.brarivex.app.NOTIFICATION_HELPER");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The prefix keeps these ids apart from the team alert channel and the base's own. */
    public static String getChannelId(Context context, String channelName) {
        // Example: the name Page gives the id helper_Page; the context is not used.
        return "helper_" + channelName;
    }

    /** An existing channel is left as it is, so one the user switched off stays off. */
    public static void createChannel(Context context, String channelName) {
        // called before the caller's version check
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || channel(context, channelName) != null) return;
        // The browser's name becomes the user-visible label, at default importance.
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(getChannelId(context, channelName), channelName,
                        NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static boolean canPost(Context context, String channelName) {
        NotificationChannel channel = channel(context, channelName);
        // A channel that does not exist yet counts as postable; only one set to IMPORTANCE_NONE
        // blocks.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    private static NotificationChannel channel(Context context, String channelName) {
        return context.getSystemService(NotificationManager.class)
                .getNotificationChannel(getChannelId(context, channelName));
    }
}
