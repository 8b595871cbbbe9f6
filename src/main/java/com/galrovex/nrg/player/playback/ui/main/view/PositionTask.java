package com.galrovex.nrg.player.playback.ui.main.view;

/**
 * Queue position jobs: 1 plays the row, 2 selects it again once the list has settled, 3 marks it
 * as the playing row after a move and reloads the rows. Made without a position, it shows the current repeat and shuffle modes.
 */
final class PositionTask implements Runnable {
    private final PlaybackActivity activity;
    private final int position;
    private final int type;

    PositionTask(PlaybackActivity activity, int position, int type) {
        this.activity = activity;
        this.position = position;
        this.type = type;
    }

    PositionTask(PlaybackActivity activity) {
        this(activity, -1, 0);
    }

    @Override
    public void run() {
        switch (type) {
            case 0:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackActivity.updateRepeatButton(activity, activity.playbackQueue.getRepeatMode());
                        PlaybackActivity.updateShuffleButton(activity, activity.playbackQueue.getShuffleMode());
                    }
                });
                break;
            case 1:
                PlaybackActivity.playPosition(activity, position);
                break;
            case 2:
                activity.queueList.setSelection(position);
                break;
            case 3:
                activity.currentIndex = position;
                PlaybackActivity.requestQueueRefresh(activity);
                break;
        }
    }
}
