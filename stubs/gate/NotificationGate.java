package gate;

import android.app.NotificationManager;
import android.content.Context;

/** Stand-in for a notification-permission helper: whether the app may post notifications. */
public final class NotificationGate {
    private final NotificationManager manager;

    private NotificationGate(NotificationManager manager) {
        this.manager = manager;
    }

    public static NotificationGate from(Context context) {
        return new NotificationGate(context.getSystemService(NotificationManager.class));
    }

    /** Also reflects POST_NOTIFICATIONS on Android 13 and up. */
    public boolean isAllowed() {
        return manager.areNotificationsEnabled();
    }
}
