/*
 * Reposts notifications whose title starts with one of two fixed prefixes as alarm-category alerts
 * and hands every other notification to the base service. On Android O and later the alert sound,
 * vibration and lights live on one channel created on first use. Earlier versions set sound,
 * vibration and priority on each notification instead. The first prefix also makes the sound
 * repeat. onAreNotificationsEnabled reports the same app-level and channel state that the posting
 * path checks.
 */
package com.brarivex.app;

import R.DelegatingNotificationService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import app.res.ResourceIds;

/**
 * Posts owner and team alerts on a dedicated ringing channel; all other
 * notifications go through the base service.
 */
public class DelegationService extends DelegatingNotificationService {

    /** Vibration pattern for team alerts. */
    static final long[] vibrationPattern = new long[]{0L, 700L, 250L, 700L, 250L, 1000L};

    /**
     * Alarm usage plays the sound on the alarm stream, whose volume is separate from the ringer's.
     */
    private AudioAttributes buildAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    /** Returns the team alert channel, creating it on first use. */
    private NotificationChannel ensureAlertChannel(NotificationManager nm) {
        // An app cannot change a channel's sound or vibration after creating it, so an existing
        // channel is returned as is, and edits to those settings below reach only devices that
        // never created it.
        NotificationChannel existing = nm.getNotificationChannel("brarivex_team_alerts");
        if (existing != null) return existing;
        NotificationChannel ch = new NotificationChannel(
                "brarivex_team_alerts",
                "Team alerts",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Alerts from your owner or team. Rings with the TeamBell tune, even on silent.");
        ch.setSound(getAlertSoundUri(), buildAudioAttributes());
        ch.enableVibration(true);
        ch.setVibrationPattern(vibrationPattern);
        ch.enableLights(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
        return ch;
    }

    private Uri getAlertSoundUri() {
        // Builds an android.resource URI from the package name and the numeric resource id.
        return Uri.parse("android.resource://" + getPackageName() + "/" + ResourceIds.alertSoundRes);
    }

    /** False when the gate is closed or the team alert channel has been switched off. */
    @Override
    public boolean onAreNotificationsEnabled(String channelName) {
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel ch = nm.getNotificationChannel("brarivex_team_alerts");
            // A missing channel counts as enabled, since the first alert creates it; channelName
            // is not consulted.
            return ch == null || ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    /** Titles starting with the siren or bell emoji are posted as team alerts;
     *  siren alerts keep ringing until dismissed. Anything else, or any runtime
     *  failure, falls back to the base service. */
    @Override
    public boolean onNotifyNotificationWithChannel(String tag, int id, Notification notification,
            String channelName) {
        try {
            // With app-wide notifications off nothing is posted, not even through the base
            // service.
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return false;

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Bundle extras = notification.extras;
            CharSequence titleField = extras != null
                    ? extras.getCharSequence(Notification.EXTRA_TITLE)
                    : null;
            // A missing extras bundle or title becomes an empty string, which matches neither
            // prefix and goes to the base service.
            String title = titleField == null ? "" : titleField.toString();
            boolean isSiren = title.startsWith("\ud83d\udea8");
            if (!isSiren && !title.startsWith("\ud83d\udd14")) {
                return super.onNotifyNotificationWithChannel(tag, id, notification, channelName);
            }

            Notification.Builder rb =
                    Notification.Builder.recoverBuilder(this, notification)
                            .setCategory(Notification.CATEGORY_ALARM)
                            .setVisibility(Notification.VISIBILITY_PUBLIC);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = ensureAlertChannel(nm);
                // A channel the user has blocked yields false without falling back to the base
                // service.
                if (ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
                rb.setChannelId("brarivex_team_alerts");
            } else {
                // Before O there are no channels, so the alert settings go on the notification
                // itself.
                rb.setSound(getAlertSoundUri(), buildAudioAttributes())
                        .setVibrate(vibrationPattern)
                        .setPriority(Notification.PRIORITY_MAX);
            }
            Notification rendered = rb.build();
            if (isSiren) {
                // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or the
                // notification shade is opened.
                rendered.flags |= Notification.FLAG_INSISTENT;
            }
            nm.notify(tag, id, rendered);
            return true;
        } catch (RuntimeException e) {
            // A runtime failure anywhere above, including while rebuilding or posting, hands the
            // original notification to the base service.
            return super.onNotifyNotificationWithChannel(tag, id, notification, channelName);
        }
    }

    /**
     * Adds nothing to the base service's startup.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
