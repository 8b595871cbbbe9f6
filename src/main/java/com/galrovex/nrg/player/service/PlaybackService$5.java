/*
 * Builds and posts the ongoing notification for the current song. Up to API 10, the custom view is
 * attached directly to the built notification. Above 10, it goes through setContent with the
 * rating and duration views hidden. From API 16, an expanded bigContentView built from
 * notification_big is added as well.
 */
package com.galrovex.nrg.player.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.activity.PlaybackActivity;

class PlaybackService$5
        implements Runnable {
    final PlaybackService service;
    final String title;
    final String artist;
    final String album;
    final long duration;
    final int rating;
    final int trackNumber;

    PlaybackService$5(PlaybackService service, String title, String artist, String album, long duration, int rating, int trackNumber) {
        this.service = service;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.rating = rating;
        this.trackNumber = trackNumber;
    }

    @Override
    public void run() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
        // Ongoing and not auto-cancelled keeps the notification in place while playing. Alert-once
        // stops later updates from sounding again.
        builder.setOnlyAlertOnce(true).setAutoCancel(false).setOngoing(true);
        String songText = title + " - " + artist;
        builder.setTicker(String.format(service.getString(R.string.status_start), songText));
        builder.setSmallIcon(R.drawable.status_notification);
        Intent playbackIntent = new Intent(service, PlaybackActivity.class);
        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which is needed to start an activity from a
        // service context.
        builder.setContentIntent(PendingIntent.getActivity(service, 0, playbackIntent.addFlags(268435456), 0));
        RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.notification);
        service.updateNotificationViews(views, title, artist, album, duration, rating, trackNumber, Build.VERSION.SDK_INT > 10, true);
        if (Build.VERSION.SDK_INT > 10) {
            // 8 is View.GONE, so the compact layout drops rating and duration on newer releases.
            views.setViewVisibility(R.id.rating, 8);
            views.setViewVisibility(R.id.duration, 8);
            builder.setContent(views);
        }
        Notification notification = builder.build();
        // Up to API 10 the views were never given to the builder, so they are set on contentView
        // after build().
        if (Build.VERSION.SDK_INT <= 10) {
            notification.contentView = views;
        } else if (Build.VERSION.SDK_INT >= 16) {
            RemoteViews bigViews = new RemoteViews(service.getPackageName(), R.layout.notification_big);
            service.updateNotificationViews(bigViews, title, artist, album, duration, rating, trackNumber, true, false);
            notification.bigContentView = bigViews;
        }
        // The notification is posted under the id R.string.status_notification, so each call
        // replaces the previous one.
        service.showNotification(R.string.status_notification, notification);
    }
}
