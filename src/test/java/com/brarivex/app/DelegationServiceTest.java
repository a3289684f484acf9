/*
 * Robolectric tests for DelegationService, bound the way a browser binds it and then called
 * through the ITrustedWebActivityService stub. setUp installs a fake browser package as the
 * calling uid, stores its token and binds. Each test then posts with post, queries with canNotify
 * or sends extra commands, and checks what ShadowNotificationManager recorded. The cases cover
 * routing by title: the BELL title goes to the team channel, the siren title also rings
 * insistently, and other titles go through NotificationHelper's per-name channel or, with the
 * helper off, the default path. Others cover the notification gate, extra command dispatch and
 * caller checks.
 */
package com.brarivex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TrustedWebActivityService;

import R.NotificationHelper;

/** Drives DelegationService through its binder with the browser's calls and keys. */
@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {
    private static final String BROWSER = "com.example.browser";
    /**
     * Id of the team alert channel that the BELL and siren titles are routed to.
     */
    private static final String TEAM = "brarivex_team_alerts";
    private static final String BELL = "\uD83D\uDD14 Owner";
    /**
     * Prefix of every Bundle key in the browser's binder calls, as in KEY + PLATFORM_ID.
     */
    private static final String KEY = "android.support.customtabs.trusted.";
    /**
     * Channel name the browser sends; NotificationHelper turns it into helper_Page.
     */
    private static final String CHANNEL = "Page";

    // the manifest starts the app's own Application
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Records posted notifications and lets tests close the app-wide notification gate.
     */
    private final ShadowNotificationManager posted = shadowOf(nm);
    private DelegationService service;
    private ITrustedWebActivityService browser;

    @Before
    public void setUp() {
        // Must come before the token is stored, since Token.create looks up BROWSER's signers in
        // this package manager.
        install(BROWSER, 10100);
        // the browser finds the service by this action
        Intent bind = new Intent(TrustedWebActivityService.ACTION_TRUSTED_WEB_ACTIVITY_SERVICE)
                .setPackage(app.getPackageName());
        // Checks that the manifest resolves the browser's bind action to DelegationService and not
        // to some other service.
        assertEquals(DelegationService.class.getName(), pm.resolveService(bind, 0).serviceInfo.name);
        service = Robolectric.buildService(DelegationService.class, bind).create().get();
        // as the app's launcher would
        service.getTokenStore().store(Token.create(BROWSER, pm));
        // Calls made through this proxy see the calling uid that install set through ShadowBinder.
        browser = ITrustedWebActivityService.Stub.asInterface(service.onBind(bind));
    }

    /**
     * Installs a package and makes it the caller. It has two signers: with one, the token check
     * asks PackageManager.hasSigningCertificate, which Robolectric lacks.
     */
    private void install(String name, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(
                new Signature[]{new Signature("0a0b0c"), new Signature("0d0e0f")});
        shadowOf(pm).installPackage(info);
        // setPackagesForUid maps the uid back to the package, and setCallingUid makes every later
        // binder call come from it, so a later install replaces the caller.
        shadowOf(pm).setPackagesForUid(uid, name);
        ShadowBinder.setCallingUid(uid);
    }

    /**
     * Posts as the browser does, with tag t and the given id, and returns the service's success
     * flag.
     */
    private boolean post(int id, String title) throws RemoteException {
        Bundle args = new Bundle();
        args.putString(KEY + "PLATFORM_TAG", "t");
        args.putInt(KEY + "PLATFORM_ID", id);
        // Built on channel page with GROUP_ALERT_SUMMARY, so tests can see the service change the
        // channel and, on the helper path, the alert behavior.
        args.putParcelable(KEY + "NOTIFICATION", new Notification.Builder(app, "page")
                .setContentTitle(title)
                .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
                .build());
        args.putString(KEY + "CHANNEL_NAME", CHANNEL);
        return browser.notifyNotificationWithChannel(args).getBoolean(KEY + "NOTIFICATION_SUCCESS");
    }

    /**
     * Asks the given binder whether notifications for channel Page are enabled.
     */
    private boolean canNotify(ITrustedWebActivityService caller) throws RemoteException {
        Bundle args = new Bundle();
        args.putString(KEY + "CHANNEL_NAME", CHANNEL);
        return caller.areNotificationsEnabled(args).getBoolean(KEY + "NOTIFICATION_SUCCESS");
    }

    /**
     * A channel registered at IMPORTANCE_NONE plays one the user switched off; createChannel
     * leaves an existing channel alone, so it stays off.
     */
    private void switchOff(String channelId) {
        nm.createNotificationChannel(
                new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_NONE));
    }

    @Test
    public void bellTitleRingsOnTeamChannel() throws RemoteException {
        assertTrue(post(1, BELL));

        Notification n = posted.getNotification("t", 1);
        assertEquals(TEAM, n.getChannelId());
        assertEquals(Notification.CATEGORY_ALARM, n.category);
        // The BELL title sounds as an alarm but without FLAG_INSISTENT, unlike the siren title.
        assertEquals(0, n.flags & Notification.FLAG_INSISTENT);
        NotificationChannel channel = nm.getNotificationChannel(TEAM);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // The sound is an android.resource Uri built from a raw resource id, and the next line
        // pins that id to raw/teambell, so a change of resource ids fails here.
        assertEquals(Uri.parse("android.resource://com.brarivex.app/2131558400"), channel.getSound());
        assertEquals("com.brarivex.app:raw/teambell", app.getResources().getResourceName(2131558400));
        assertEquals(AudioAttributes.USAGE_ALARM, channel.getAudioAttributes().getUsage());
        assertArrayEquals(DelegationService.vibrationPattern, channel.getVibrationPattern());
    }

    @Test
    public void sirenTitleKeepsRinging() throws RemoteException {
        assertTrue(post(1, "\uD83D\uDEA8 Help"));
        assertNotEquals(0, posted.getNotification("t", 1).flags & Notification.FLAG_INSISTENT);
    }

    @Test
    public void plainTitleGoesThroughHelperChannel() throws RemoteException {
        String channelId = NotificationHelper.getChannelId(app, CHANNEL);
        assertTrue(post(1, "News"));
        Notification n = posted.getNotification("t", 1);
        assertEquals(channelId, n.getChannelId());
        // The helper path replaces the builder's GROUP_ALERT_SUMMARY with GROUP_ALERT_ALL.
        assertEquals(Notification.GROUP_ALERT_ALL, n.getGroupAlertBehavior());

        // Once helper_Page is switched off the post fails and nothing new is recorded, so only the
        // first notification remains.
        switchOff(channelId);
        assertFalse(post(2, "News"));
        assertEquals(1, posted.size());
    }

    @Test
    public void plainTitleWithHelperOffUsesDefaultPosting() throws RemoteException {
        // Sets the manifest flag to false on the installed package, so
        // NotificationHelper.isEnabled returns false.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putBoolean("com.brarivex.app.NOTIFICATION_HELPER", false);
        assertTrue(post(1, "News"));
        // The default path posts on page_channel_id rather than on a helper channel.
        assertEquals("page_channel_id", posted.getNotification("t", 1).getChannelId());
    }

    @Test
    public void closedGateOrSilencedTeamChannelBlocks() throws RemoteException {
        // Closing the app-wide gate blocks posting, the enabled query and the permission command
        // alike.
        posted.setNotificationsEnabled(false);
        assertFalse(post(1, "News"));
        assertFalse(canNotify(browser));
        assertEquals(PackageManager.PERMISSION_DENIED, browser.extraCommand(
                "checkNotificationPermission", new Bundle(), null).getInt("permissionStatus"));

        posted.setNotificationsEnabled(true);
        assertTrue(canNotify(browser));
        // With the gate open, a switched-off team channel alone makes canNotify false and blocks
        // BELL posts, even though the query names channel Page.
        switchOff(TEAM);
        assertFalse(canNotify(browser));
        assertFalse(post(1, BELL));
        // Neither phase posted anything.
        assertEquals(0, posted.size());
    }

    @Test
    public void extraCommandsGoToFirstHandlerThatAnswers() throws RemoteException {
        // The built-in handler answers checkNotificationPermission; ping has no handler, so the
        // service returns Bundle.EMPTY itself.
        Bundle answer = browser.extraCommand("checkNotificationPermission", new Bundle(), null);
        assertTrue(answer.getBoolean("success"));
        assertEquals(PackageManager.PERMISSION_GRANTED, answer.getInt("permissionStatus"));
        assertSame(Bundle.EMPTY, browser.extraCommand("ping", new Bundle(), null));

        Bundle pong = new Bundle();
        pong.putBoolean("success", true);
        // An added handler that answers success makes ping succeed, so handlers are asked in turn
        // until one answers.
        service.addHandler((context, method, args, callback) -> pong);
        assertTrue(browser.extraCommand("ping", new Bundle(), null).getBoolean("success"));
    }

    @Test
    public void onlyRegisteredCallersGetThrough() throws RemoteException {
        // Another package becomes the caller without a stored token, and the service refuses it
        // with SecurityException.
        install("com.example.other", 10200);
        assertThrows(SecurityException.class, () -> canNotify(browser));

        // On an ARC device a fresh service, with no stored token and bound with an empty Intent,
        // accepts the ARC payment app as the caller.
        shadowOf(pm).setSystemFeature("org.chromium.arc", true);
        install("org.chromium.arc.payment_app", 10300);
        DelegationService arc = Robolectric.buildService(DelegationService.class).create().get();
        assertTrue(canNotify(ITrustedWebActivityService.Stub.asInterface(arc.onBind(new Intent()))));
        // Repeated calls return the same token store.
        assertSame(arc.getTokenStore(), arc.getTokenStore());
    }
}
