/*
 * Abstract trusted web activity service that answers extra commands from a chain of handlers and,
 * when NotificationHelper is enabled, reposts notifications on a helper-managed channel instead of
 * taking the default path. The token store is built lazily on the first getTokenStore call and
 * reused afterwards. The constructor registers a DefaultRequestHandler before any subclass can add
 * its own, so it is always asked first.
 */
package R;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityCallbackRemote;
import androidx.browser.trusted.TrustedWebActivityService;

import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore;

/**
 * Base service that routes extra commands through registered request handlers
 * and reposts delegated notifications on a local channel when the notification
 * helper is enabled.
 */
public abstract class DelegatingNotificationService extends TrustedWebActivityService {

    /**
     * Queried in insertion order by onExtraCommand; a handler added twice is asked twice.
     */
    private final List<RequestHandler> handlers = new ArrayList<>();
    private SharedPreferencesTokenStore client;

    public DelegatingNotificationService() {
        addHandler(new DefaultRequestHandler());
    }

    @Override
    public TokenStore getTokenStore() {
        // Built once and cached, so the ARC token is stored only on the first call in this service
        // instance.
        if (client == null) {
            client = new SharedPreferencesTokenStore(this);
            PackageManager packageManager = getPackageManager();
            if (ArcSupport.isArc(packageManager)) {
                // on ARC devices the ARC payment app is registered as well
                client.store(Token.create("org.chromium.arc.payment_app", packageManager));
            }
        }
        return client;
    }

    @Override
    public Bundle onExtraCommand(String method, Bundle args,
            TrustedWebActivityCallbackRemote callback) {
        // the first handler that reports success answers the request
        for (RequestHandler handler : handlers) {
            Bundle response = handler.handle(this, method, args, callback);
            // A handler that does not set "success" to true lets the next handler try.
            if (response.getBoolean("success")) {
                return response;
            }
        }
        // No handler succeeded, so the caller gets an empty bundle.
        return Bundle.EMPTY;
    }

    @Override
    public boolean onNotifyNotificationWithChannel(String tag, int id, Notification notification,
            String channelName) {
        if (!NotificationHelper.isEnabled(this)) {
            // helper disabled, use default behavior
            return super.onNotifyNotificationWithChannel(tag, id, notification, channelName);
        }

        NotificationHelper.createChannel(this, channelName);
        String channelId = NotificationHelper.getChannelId(this, channelName);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O, so older versions skip the canPost check and post
        // the notification unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // the helper decides whether this channel may post at all
            if (!NotificationHelper.canPost(this, channelName)) {
                return false;
            }
            Notification.Builder builder = Notification.Builder.recoverBuilder(this, notification);
            builder.setChannelId(channelId);
            // Summary-only alerting would silence the reposted child notifications, so it is
            // widened to alert for every notification in the group.
            if (notification.getGroupAlertBehavior() == Notification.GROUP_ALERT_SUMMARY) {
                builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
            }
            notification = builder.build();
        }

        // Reaching here always reports success, including on pre-O devices.
        notificationManager.notify(tag, id, notification);
        return true;
    }

    public void addHandler(RequestHandler requestHandler) {
        handlers.add(requestHandler);
    }
}
