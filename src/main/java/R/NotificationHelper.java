package R;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import base.NotificationChannels;

/** A channel of its own for each sending package's notifications. */
public final class NotificationHelper {

    /** The flag set on the manifest's application element; false when absent. */
    public static boolean isEnabled(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null && metaData.getBoolean("com.brarivex.app.NOTIFICATION_HELPER");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The prefix keeps these ids apart from the team alert channel and the base's own. */
    public static String getChannelId(Context context, String pkg) {
        return "helper_" + pkg;
    }

    /** An existing channel is left as it is, so one the user switched off stays off. */
    public static void createChannel(Context context, String pkg) {
        // called before the caller's version check
        if (android.os.Build.VERSION.SDK_INT < 26 || channel(context, pkg) != null) return;
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                NotificationChannels.create(getChannelId(context, pkg), pkg,
                        NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static boolean canPost(Context context, String pkg) {
        NotificationChannel channel = channel(context, pkg);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    private static NotificationChannel channel(Context context, String pkg) {
        return context.getSystemService(NotificationManager.class)
                .getNotificationChannel(getChannelId(context, pkg));
    }
}
