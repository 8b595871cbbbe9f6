package com.galrovex.nrg.player.playback.ui.main.view;

import java.util.ArrayList;

/**
 * Sort orders whose rows are not in alphabetical order, so the fast scroller is of no use: the
 * default order, by date added and by rating.
 */
final class ScrollSkipQueryList extends ArrayList<String> {
    ScrollSkipQueryList() {
        add("order_number ASC,song_title COLLATE NOCASE ASC");
        add("date_added DESC,artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC,song_title COLLATE NOCASE ASC");
        add("rating DESC,order_number ASC,song_title COLLATE NOCASE ASC");
    }
}
