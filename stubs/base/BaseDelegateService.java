package base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import gate.NotificationGate;

/** Stand-in for the browser's delegation library: the service that a browser binds to. */
public abstract class BaseDelegateService extends Service {

    public abstract DelegateClient getClient();

    public abstract boolean canNotify(String tag);

    public abstract Bundle dispatchRequest(String method, Bundle args, RequestCallback callback);

    /** Default posting: on a channel named after the sending package. */
    public boolean postNotification(String tag, int id, Notification notification, String pkg) {
        if (!NotificationGate.from(this).isAllowed()) return false;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(
                    NotificationChannels.create(pkg, pkg, NotificationManager.IMPORTANCE_DEFAULT));
            notification = Notification.Builder.recoverBuilder(this, notification)
                    .setChannelId(pkg).build();
        }
        nm.notify(tag, id, notification);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DelegateBinder();
    }

    /** What the browser calls; only a registered caller gets through. */
    public class DelegateBinder extends Binder {
        public boolean canNotify(String tag) {
            checkCaller();
            return BaseDelegateService.this.canNotify(tag);
        }

        public boolean postNotification(String tag, int id, Notification notification, String pkg) {
            checkCaller();
            return BaseDelegateService.this.postNotification(tag, id, notification, pkg);
        }

        public Bundle dispatchRequest(String method, Bundle args, RequestCallback callback) {
            checkCaller();
            return BaseDelegateService.this.dispatchRequest(method, args, callback);
        }

        private void checkCaller() {
            PackageManager pm = getPackageManager();
            String[] packages = pm.getPackagesForUid(Binder.getCallingUid());
            if (packages != null) {
                for (String name : packages) {
                    PackageToken token = PackageToken.fromPackage(name, pm);
                    if (token != null && getClient().isRegistered(token)) return;
                }
            }
            throw new SecurityException();
        }
    }
}
