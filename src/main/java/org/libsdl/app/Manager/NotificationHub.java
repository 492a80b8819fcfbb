/*
 * Posts Android notifications of two kinds: one foreground-service notification shared by every
 * service, and ordinary message notifications. Each service that goes foreground is tracked by its
 * identity hash in a set and in an insertion-ordered map, both changed under the class lock. A
 * reference count decides what stopping a service does: either remove the shared notification, or
 * detach it and re-show the newest notification of the services still running. Message
 * notifications create their channel on demand, need the post-notifications permission, and either
 * reuse one fixed id or take a fresh id from a counter.
 */
package org.libsdl.app.Manager;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.libsdl.app.Other.LocalizedStrings;

public class NotificationHub {

    public static final String CHANNEL_ID_FOREGROUND = "foreground_channel";
    public static final int NOTIFY_ID_FOREGROUND = 1;

    public static final String CHANNEL_ID_MESSAGE = "message_channel";

    public static final int NOTIFY_ID_MESSAGE = 2;

    /**
     * Holds the keys of services now in the foreground. The boolean results of add and remove
     * decide whether refCount changes, so starting the same service twice counts it once.
     */
    private static final Set<Integer> ACTIVE = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    /**
     * Not thread-safe by itself, so it is only touched from the synchronized methods. Its
     * insertion order lets the last entry stand for the newest registration.
     */
    private static final LinkedHashMap<Integer, Notification> ACTIVE_NOTIFS = new LinkedHashMap<>();

    /**
     * Tracks how many distinct keys are in ACTIVE, and never drops below zero.
     */
    private static int refCount = 0;

    public static synchronized void startForegroundNotif(Service svc, Notification notif, int type) {
        if (svc == null) return;
        if (notif == null) return;
        NotificationManager nm = svc.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // The channel is created only on the first call; later calls reuse the existing channel as
        // it is.
        if (nm.getNotificationChannel(CHANNEL_ID_FOREGROUND) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID_FOREGROUND, "ForegroundService Channel",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(LocalizedStrings.get(LocalizedStrings.notif_channel_desc));
            nm.createNotificationChannel(ch);
        }
        int svcKey = System.identityHashCode(svc);
        boolean isNewService = ACTIVE.add(svcKey);
        // A put on a key already in a LinkedHashMap keeps its old position. Removing the key first
        // moves a refreshed service to the end.
        ACTIVE_NOTIFS.remove(svcKey);
        ACTIVE_NOTIFS.put(svcKey, notif);
        // notify and startForeground both use the same id, so all services share one visible
        // notification and the latest call replaces its content.
        nm.notify(NOTIFY_ID_FOREGROUND, notif);
        svc.startForeground(NOTIFY_ID_FOREGROUND, notif, type);
        if (isNewService) {
            ++refCount;
        }
        dumpActiveNotifs();
        Log.i("J-NTF", String.format("startForegroundNotif:%s", 
            notif.extras != null ? notif.extras.getCharSequence(Notification.EXTRA_TEXT) : ""));
    }

    public static synchronized void stopForegroundNotif(Service svc) {
        if (svc == null) return;
        int svcKey = System.identityHashCode(svc);
        boolean removed = ACTIVE.remove(svcKey);
        // Stopping a service that was never started, or was already stopped, changes nothing.
        if (!removed) return;
        ACTIVE_NOTIFS.remove(svcKey);
        if (refCount > 0) {
            --refCount;
        }
        try { 
            // For example, with two services started, stopping the first takes refCount from 2 to
            // 1 and uses DETACH, so the notification stays. Stopping the second takes it to 0 and
            // uses REMOVE. A failure here is logged and the steps below still run.
            svc.stopForeground(refCount == 0 ? Service.STOP_FOREGROUND_REMOVE : Service.STOP_FOREGROUND_DETACH);
        } catch (Throwable e) {
            Log.i("J-NTF", "stopForegroundNotif failed:" + e);
        }
        NotificationManager nm = svc.getSystemService(NotificationManager.class);
        if (nm == null) return;
        Log.i("J-NTF", "stopForegroundNotif");
        if (refCount == 0) {
            nm.cancel(NOTIFY_ID_FOREGROUND);
        } else {
            // Show the most recently registered notification of the remaining services
            Notification lastNotif = null;
            if (!ACTIVE_NOTIFS.isEmpty()) {
                // The loop leaves lastNotif set to the final entry, which is the most recently
                // registered service.
                for (Notification notif : ACTIVE_NOTIFS.values()) {
                    lastNotif = notif;
                }
            }
            if (lastNotif != null) {
                nm.notify(NOTIFY_ID_FOREGROUND, lastNotif);
            }
        }
    }

    private static void dumpActiveNotifs() {
        if (ACTIVE_NOTIFS.isEmpty()) {
            Log.i("J-NTF", "ACTIVE_NOTIFS=[]");
            return;
        }
        StringBuilder sb = new StringBuilder("ACTIVE_NOTIFS=[");
        boolean first = true;
        for (Map.Entry<Integer, Notification> entry : ACTIVE_NOTIFS.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            Integer key = entry.getKey();
            Notification notif = entry.getValue();
            Bundle extras = notif != null ? notif.extras : null;
            CharSequence title = extras != null ? extras.getCharSequence(Notification.EXTRA_TITLE) : null;
            CharSequence text = extras != null ? extras.getCharSequence(Notification.EXTRA_TEXT) : null;
            sb.append("key=").append(key)
              .append(", title=").append(title)
              .append(", text=").append(text);
        }
        Log.i("J-NTF", sb.append("]").toString());
    }

    public static void notifyMessage(Context ctx, Notification notification, boolean stayAlive) {
        try {
            String channelId = notification.getChannelId();
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Message",
                    NotificationManager.IMPORTANCE_DEFAULT
                );
                manager.createNotificationChannel(channel);
            }
            // The channel is created before this check, but without the permission the message is
            // dropped silently.
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Example: a stayAlive message always uses id 2, so it replaces the previous one and
            // cancelMessage can remove it. Other messages get ids 100, 101 and so on, and each
            // shows separately.
            int id = stayAlive ? NOTIFY_ID_MESSAGE : g_notify_message_id.getAndIncrement();
            NotificationManagerCompat.from(ctx).notify(id, notification);
        } catch (Throwable e) {
            Log.e("J-NTF", "notifyMessage failed:", e);
        }
    }

    /**
     * Starts at 100, above the fixed ids 1 and 2.
     */
    private static final AtomicInteger g_notify_message_id = new AtomicInteger(100);

    public static void cancelMessage(Context ctx) {
        try {
            // Only the fixed stayAlive id is cancelled; messages with counter-issued ids stay
            // shown.
            NotificationManagerCompat.from(ctx).cancel(NOTIFY_ID_MESSAGE);
            Log.i("J-NTF", "cancelMessage");
        } catch (Throwable e) {
            Log.e("J-NTF", "cancelMessage failed:", e);
        }
    }
}
