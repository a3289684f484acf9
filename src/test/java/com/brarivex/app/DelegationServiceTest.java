package com.brarivex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Bundle;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import R.NotificationHelper;
import base.BaseDelegateService.DelegateBinder;
import base.PackageToken;

/** Drives DelegationService through its binder, as the browser does. */
@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {
    private static final String BROWSER = "com.example.browser";
    private static final String TEAM = "brarivex_team_alerts";
    private static final String BELL = "\uD83D\uDD14 Owner";

    // the manifest starts the app's own Application
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager posted = shadowOf(nm);
    private DelegationService service;
    private DelegateBinder binder;

    @Before
    public void setUp() {
        install(BROWSER, 10100);
        service = Robolectric.buildService(DelegationService.class).create().get();
        // as the app's launcher would
        service.getClient().register(PackageToken.fromPackage(BROWSER, pm));
        binder = (DelegateBinder) service.onBind(new Intent());
    }

    /** Installs a signed package and makes it the caller. */
    private void install(String name, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.signatures = new Signature[]{new Signature("0a0b0c")};
        shadowOf(pm).installPackage(info);
        shadowOf(pm).setPackagesForUid(uid, name);
        ShadowBinder.setCallingUid(uid);
    }

    private boolean post(int id, String title) {
        return binder.postNotification("t", id, new Notification.Builder(app, "page")
                .setContentTitle(title)
                .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
                .build(), BROWSER);
    }

    private void switchOff(String channelId) {
        nm.createNotificationChannel(
                new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_NONE));
    }

    @Test
    public void bellTitleRingsOnTeamChannel() {
        assertTrue(post(1, BELL));

        Notification n = posted.getNotification("t", 1);
        assertEquals(TEAM, n.getChannelId());
        assertEquals(Notification.CATEGORY_ALARM, n.category);
        assertEquals(0, n.flags & Notification.FLAG_INSISTENT);
        NotificationChannel channel = nm.getNotificationChannel(TEAM);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(Uri.parse("android.resource://com.brarivex.app/2131558400"), channel.getSound());
        assertEquals("com.brarivex.app:raw/teambell", app.getResources().getResourceName(2131558400));
        assertEquals(AudioAttributes.USAGE_ALARM, channel.getAudioAttributes().getUsage());
        assertArrayEquals(DelegationService.vibrationPattern, channel.getVibrationPattern());
    }

    @Test
    public void sirenTitleKeepsRinging() {
        assertTrue(post(1, "\uD83D\uDEA8 Help"));
        assertNotEquals(0, posted.getNotification("t", 1).flags & Notification.FLAG_INSISTENT);
    }

    @Test
    public void plainTitleGoesThroughHelperChannel() {
        String channelId = NotificationHelper.getChannelId(app, BROWSER);
        assertTrue(post(1, "News"));
        Notification n = posted.getNotification("t", 1);
        assertEquals(channelId, n.getChannelId());
        assertEquals(Notification.GROUP_ALERT_ALL, n.getGroupAlertBehavior());

        switchOff(channelId);
        assertFalse(post(2, "News"));
        assertEquals(1, posted.size());
    }

    @Test
    public void plainTitleWithHelperOffUsesDefaultPosting() {
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putBoolean("com.brarivex.app.NOTIFICATION_HELPER", false);
        assertTrue(post(1, "News"));
        assertEquals(BROWSER, posted.getNotification("t", 1).getChannelId());
    }

    @Test
    public void closedGateOrSilencedTeamChannelBlocks() {
        posted.setNotificationsEnabled(false);
        assertFalse(post(1, "News"));
        assertFalse(binder.canNotify("t"));
        assertEquals(PackageManager.PERMISSION_DENIED, binder.dispatchRequest(
                "checkNotificationPermission", new Bundle(), null).getInt("permissionStatus"));

        posted.setNotificationsEnabled(true);
        assertTrue(binder.canNotify("t"));
        switchOff(TEAM);
        assertFalse(binder.canNotify("t"));
        assertFalse(post(1, BELL));
        assertEquals(0, posted.size());
    }

    @Test
    public void extraCommandsGoToFirstHandlerThatAnswers() {
        Bundle answer = binder.dispatchRequest("checkNotificationPermission", new Bundle(), null);
        assertTrue(answer.getBoolean("success"));
        assertEquals(PackageManager.PERMISSION_GRANTED, answer.getInt("permissionStatus"));
        assertSame(Bundle.EMPTY, binder.dispatchRequest("ping", new Bundle(), null));

        Bundle pong = new Bundle();
        pong.putBoolean("success", true);
        service.addHandler((context, method, args, callback) -> pong);
        assertTrue(binder.dispatchRequest("ping", new Bundle(), null).getBoolean("success"));
    }

    @Test
    public void onlyRegisteredCallersGetThrough() {
        install("com.example.other", 10200);
        assertThrows(SecurityException.class, () -> binder.canNotify("t"));

        shadowOf(pm).setSystemFeature("org.chromium.arc", true);
        install("org.chromium.arc.payment_app", 10300);
        DelegationService arc = Robolectric.buildService(DelegationService.class).create().get();
        assertTrue(((DelegateBinder) arc.onBind(new Intent())).canNotify("t"));
        assertSame(arc.getClient(), arc.getClient());
    }
}
