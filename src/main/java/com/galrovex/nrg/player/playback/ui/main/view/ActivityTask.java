package com.galrovex.nrg.player.playback.ui.main.view;

/**
 * Small jobs of the playback screen, posted to its worker threads or its list.
 * 0 scrolls the queue to the top, 1 asks for a rating, 2 refreshes the queue rows and buttons,
 * 3 reads the track info again, 4 binds the playback service when it is not bound, 6 frees memory
 * before another screen opens, 7 keeps the playing row in view, 8 loads the saved queue when the
 * list is empty.
 */
final class ActivityTask implements Runnable {
    private final PlaybackActivity activity;
    private final int type;

    ActivityTask(PlaybackActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void run() {
        switch (type) {
            case 0:
                activity.queueList.setSelection(0);
                break;
            case 1:
                activity.showRateDialog();
                break;
            case 2:
                PlaybackActivity.notifyQueueChanged(activity);
                activity.updateNavigationButtons();
                break;
            case 3:
                activity.updateTrackInfo();
                break;
            case 4:
                if (activity.playbackService == null) {
                    activity.initViews();
                }
                break;
            case 6:
                System.gc();
                break;
            case 7:
                activity.queueList.setSelection(Math.max(activity.currentIndex, 0));
                break;
            case 8:
                activity.playbackQueue.loadQueue(activity);
                break;
        }
    }
}
