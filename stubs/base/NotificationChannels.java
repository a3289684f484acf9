package base;

import android.app.NotificationChannel;

/** Stand-in for the browser's delegation library: builds notification channels. */
public final class NotificationChannels {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
