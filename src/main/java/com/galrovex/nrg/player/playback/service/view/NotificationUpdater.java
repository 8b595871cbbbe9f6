/*
 * Builds the ongoing playback notification from a snapshot of track details and puts
 * PlaybackService in the foreground with it. It runs as a Runnable. The small layout is filled
 * through PlaybackService.fillNotificationViews on every version. On API 16 and later a second,
 * expanded layout is filled the same way. Because startForeground is given the same id each time,
 * running it again replaces the previous notification.
 */
package com.galrovex.nrg.player.playback.service.view;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.playback.ui.main.view.PlaybackActivity;

final class NotificationUpdater implements Runnable {
    final PlaybackService service;

    final String artist;

    final String title;

    final String album;

    final long duration;

    final int rating;

    final int queuePosition;

    /**
     * The values are copied at construction, so run() shows them even if the service moves on to
     * another track before run() executes.
     */
    NotificationUpdater(PlaybackService playbackService, String artist2, String title2, String album2, long duration2, int rating2, int queuePosition2) {
        super();
        service = playbackService;
        artist = artist2;
        title = title2;
        album = album2;
        duration = duration2;
        rating = rating2;
        queuePosition = queuePosition2;
    }

    @Override
    public final void run() {
        Notification noti;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
        // Ongoing and not auto-cancelled, so the user cannot swipe it away. Only-alert-once keeps
        // repeated updates quiet.
        builder.setOnlyAlertOnce(true).setAutoCancel(false).setOngoing(true);
        builder.setTicker(String.format(service.getString(R.string.status_start), artist + " - " + title));
        builder.setSmallIcon(R.drawable.status_notification);

        Intent intent = new Intent(service, PlaybackActivity.class);
        intent.putExtra("not fresh launch", true);
        // FLAG_ACTIVITY_NEW_TASK is needed because a service, not an activity, starts
        // PlaybackActivity from this intent.
        PendingIntent contentIntent = PendingIntent.getActivity(service, 0, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
        builder.setContentIntent(contentIntent);

        // Fill views.
        RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.notification);
        PlaybackService.fillNotificationViews(service, views, artist, title, album, duration, queuePosition, rating, Build.VERSION.SDK_INT > 10,
                        true);
        // On API 11 and later, the rating and duration views are hidden and the layout is also
        // handed to the builder. Older versions get the layout only through the direct assignment
        // below.
        if (Build.VERSION.SDK_INT > 10) {
            views.setViewVisibility(R.id.rating, View.GONE);
            views.setViewVisibility(R.id.duration, View.GONE);
            builder.setContent(views);
        }
        noti = builder.getNotification();
        // The layout is assigned after the build on every version, so the custom view is shown
        // even where the builder ignored it.
        noti.contentView = views;

        // bigContentView exists only from API 16, hence the guard.
        if (Build.VERSION.SDK_INT >= 16) {
            RemoteViews bigViews = new RemoteViews(service.getPackageName(), R.layout.notification_big);
            PlaybackService.fillNotificationViews(service, bigViews, artist, title, album, duration, queuePosition, rating, true, false);
            noti.bigContentView = bigViews;
        }
        service.startForeground(R.string.status_notification, noti);
    }
}
