/*
 * Checks NotificationHub's two kinds of notification under Robolectric. Foreground services share
 * notification id 1. Each start posts its own notification on the foreground channel, and the
 * newest one shows. Stopping a service brings back the notification of one still running, stopping
 * an unknown or already stopped service changes nothing, and the last stop removes it. Messages go
 * to a second channel that is created even when POST_NOTIFICATIONS is missing, but nothing is
 * posted then. Stay-alive messages reuse id 2 and so replace each other, while other messages take
 * ids counting up from 100.
 */
package org.libsdl.app.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Each test reads the shadow of the application's NotificationManager, so posted notifications and
 * created channels can be checked directly.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHubTest {

    /** One of the app's services that run in the foreground (screen capture, remote control...). */
    public static class WorkService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * The same application context is handed to notifyMessage, so its NotificationManager is the
     * one the asserts read.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /**
     * A small icon is set because posting a notification that has no small icon throws.
     */
    private Notification notification(String channel, String text) {
        return new Notification.Builder(app, channel)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentText(text)
                .build();
    }

    private static Service service() {
        // Each call builds and creates a separate service instance, so two calls stand for two
        // different services.
        return Robolectric.buildService(WorkService.class).create().get();
    }

    @Test
    public void servicesShareOneForegroundNotification_newestShows_lastStopRemovesIt() {
        Service capture = service();
        Service remote = service();
        Notification captureNote = notification(NotificationHub.CHANNEL_ID_FOREGROUND, "capturing");
        Notification remoteNote = notification(NotificationHub.CHANNEL_ID_FOREGROUND, "remote");
        // Both services use the same type, so only the order of the start and stop calls decides
        // which notification shows.
        int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;

        NotificationHub.startForegroundNotif(capture, captureNote, type);
        NotificationHub.startForegroundNotif(remote, remoteNote, type);
        // Both starts share one channel, created once with high importance.
        assertEquals(1, notifications.getNotificationChannels().size());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel(NotificationHub.CHANNEL_ID_FOREGROUND).getImportance());
        // Both services are put in the foreground with id 1, so they share a single slot.
        assertEquals(1, shadowOf(capture).getLastForegroundNotificationId());
        assertEquals(1, shadowOf(remote).getLastForegroundNotificationId());
        assertSame(remoteNote, notifications.getNotification(1));

        // Stopping the newest service brings back the notification of the one still running.
        NotificationHub.stopForegroundNotif(remote);
        assertSame(captureNote, notifications.getNotification(1));
        // A second stop of the same service, and a stop of a service that never started, leave the
        // notification untouched.
        NotificationHub.stopForegroundNotif(remote);
        NotificationHub.stopForegroundNotif(service());
        assertSame(captureNote, notifications.getNotification(1));

        NotificationHub.stopForegroundNotif(capture);
        // With no service left, id 1 is removed.
        assertNull(notifications.getNotification(1));
    }

    @Test
    public void messagesNeedPermission_stayAliveOnesReplaceEachOther_othersStack() {
        NotificationHub.notifyMessage(app, notification(NotificationHub.CHANNEL_ID_MESSAGE, "hello"), true);
        assertNotNull(manager.getNotificationChannel(NotificationHub.CHANNEL_ID_MESSAGE));
        // Without POST_NOTIFICATIONS the channel is still created, but nothing is posted.
        assertEquals(0, notifications.size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationHub.notifyMessage(app, notification(NotificationHub.CHANNEL_ID_MESSAGE, "connected"), true);
        Notification latest = notification(NotificationHub.CHANNEL_ID_MESSAGE, "still connected");
        NotificationHub.notifyMessage(app, latest, true);
        // Stay-alive messages share id 2, so the second replaces the first and only the latest is
        // kept.
        assertEquals(1, notifications.size());
        assertSame(latest, notifications.getNotification(2));
        // cancelMessage removes the stay-alive message.
        NotificationHub.cancelMessage(app);
        assertEquals(0, notifications.size());

        NotificationHub.notifyMessage(app, notification(NotificationHub.CHANNEL_ID_MESSAGE, "file received"), false);
        NotificationHub.notifyMessage(app, notification(NotificationHub.CHANNEL_ID_MESSAGE, "file received"), false);
        // Other messages take new ids, 100 then 101, so even identical ones stack.
        assertNotNull(notifications.getNotification(100));
        assertNotNull(notifications.getNotification(101));
    }
}
