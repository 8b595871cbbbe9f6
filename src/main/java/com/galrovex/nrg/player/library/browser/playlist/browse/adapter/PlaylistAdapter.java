/*
 * Adapts a playlist cursor to a skinned list that puts two fixed rows ahead of the cursor rows:
 * position 0 with id -1 (last download) and position 1 with id -2 (top rated), so cursor row n
 * appears at position n + 2. getItemViewType asks the ItemStateListener about play and selection
 * state and maps the answers to five view types. getView uses that type both to pick a layout by
 * name from the SkinController and to limit view reuse to matching types. Counts for the fixed
 * rows are taken once at construction, while counts for real playlists are queried on each bind.
 * setListener must run before the list requests view types.
 */
package com.galrovex.nrg.player.library.browser.playlist.browse.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScrollAdapter;

public final class PlaylistAdapter extends SimpleCursorAdapter implements QuickScrollAdapter {
    private SkinController    skin;
    /**
     * Kept next to the superclass cursor so getCursor and the position mapping use one cursor;
     * changeCursor updates both.
     */
    private Cursor            cursor;
    private ItemStateListener listener;
    private PlaylistManager   counter;
    /**
     * Snapshot counts for the two fixed rows; they are not refreshed when the cursor changes.
     */
    private int               topRatedCount;
    private int               lastDownloadCount;
    private String            topRatedLabel;
    private String            lastDownloadLabel;
    /**
     * Resolved only from the constructor's cursor, so any cursor given to changeCursor must keep
     * playlist_title at the same index.
     */
    private int               titleColumn;

    /**
     * Receives the ids from getItemId, including -1 and -2 for the fixed rows; getItemViewType
     * calls it without a null check.
     */
    public interface ItemStateListener {
        boolean isSelectedAt(int position, long id);

        boolean isPlaying(long id);

        boolean isSelected(long id);
    }

    /**
     * Must stay one above the highest type value (4), because the list keeps recycled views per
     * type in the range 0 to typeCount - 1.
     */
    private final int typeCount = 5;
    @SuppressWarnings("unused")
    private final int typeUnset = -1;
    private final int typeNormal = 0;
    private final int typeNormalActive = 1;
    private final int typeSelected = 2;
    private final int typePlaying = 3;
    private final int typeActivePlaying = 4;

    public PlaylistAdapter(SkinController controller, Cursor c, int layout, String[] from,
            int[] to) {
        // Flags 0 turns off automatic requery and content observing, so new data arrives only
        // through changeCursor.
        super(controller.getOwnContext(), layout, c, from, to, 0);
        this.skin = controller;
        this.cursor = c;
        this.counter = PlaylistManager.create(controller.getOwnContext());
        // The cursor must be non-null here, since its column index is read at once.
        this.titleColumn = c.getColumnIndex("playlist_title");

        Context context = controller.getOwnContext();
        lastDownloadLabel = context.getResources().getString(R.string.playlist_last_download);
        topRatedLabel = context.getResources().getString(R.string.playlist_top_rated);

        ContentResolver resolver = context.getContentResolver();
        topRatedCount = PlaylistManager.countRatedSongs(resolver);
        lastDownloadCount = PlaylistManager.countSongs(context);
    }

    public final void setListener(ItemStateListener listener2) {
        this.listener = listener2;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.SimpleCursorAdapter#changeCursor(android.database.Cursor)
     */
    @Override
    public final void changeCursor(Cursor cursor2) {
        super.changeCursor(cursor2);
        this.cursor = cursor2;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.SimpleCursorAdapter#getCursor()
     */
    @Override
    public final Cursor getCursor() {
        return this.cursor;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.BaseAdapter#getCount()
     */
    @Override
    public final int getCount() {
        // Two extra positions hold the fixed rows; with no cursor the list is empty, fixed rows
        // included.
        return cursor == null ? 0 : (cursor.getCount() + 2);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.CursorAdapter#getItem(int)
     */
    @Override
    public final Object getItem(int position) {
        // Rows are not exposed as objects; callers work with ids from getItemId.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.CursorAdapter#getItemId(int)
     */
    @Override
    public final long getItemId(int position) {
        // Stays 0 for a null or closed cursor and for positions past the last row, so the fixed
        // rows also get 0 then.
        long id = 0;
        boolean closed = this.cursor == null || this.cursor.isClosed();
        if (!closed) {
            boolean pos = position >= 2;
            if (pos) {
                // Removes the two fixed rows, e.g. position 5 reads cursor row 3.
                position = position - 2;
                if (position < this.cursor.getCount()) {
                    this.cursor.moveToPosition(position);
                    // Column 0 is read as the id, so the cursor must put _id first.
                    id = this.cursor.getInt(0);
                }
            } else {
                switch (position) {
                    case 0:
                        // last download
                        id = -1L;
                        break;
                    case 1:
                        // top rated
                        id = -2L;
                        break;
                    default:
                        break;
                }
            }
        }
        return id;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.BaseAdapter#getItemViewType(int)
     */
    @Override
    public final int getItemViewType(int position) {
        // Playing wins with typeActivePlaying (4); otherwise isSelectedAt chooses typeSelected (2)
        // or typePlaying (3), depending on isSelected, and without it isSelected gives typeNormal
        // (0), else typeNormalActive (1). E.g. not playing, isSelectedAt true, isSelected false
        // gives 3.
        long id = this.getItemId(position);
        boolean playing = this.listener.isPlaying(id);
        return playing ? typeActivePlaying : (listener.isSelectedAt(position, id) ?
                (this.listener.isSelected(id) ? typeSelected : typePlaying) :
                (this.listener.isSelected(id) ? typeNormal : typeNormalActive));
    }

    /*
     * (non-Javadoc)
     * @see android.widget.BaseAdapter#getViewTypeCount()
     */
    @Override
    public final int getViewTypeCount() {
        return typeCount;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.SimpleCursorAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = null;
        }
        // A recycled view is reused only when its holder was built for the same type, so icons and
        // visibility set below never carry over into a row of another type.
        if (convertView == null || holder != null && holder.viewType != type) {
            // Types 4, 0 and 2 use the active layout; types 1 and 3 use the plain one.
            String layoutName = (type == typeActivePlaying || type == typeNormal ||
                    type == typeSelected) ? "playlist_browser_item_active" : "playlist_browser_item";
            convertView = skin.inflateLayout(layoutName);
            holder = new ViewHolder(convertView);
            holder.viewType = type;
            convertView.setTag(holder);
        }

        // With no usable cursor the view is returned without binding any text or icons.
        boolean closing = this.cursor == null || this.cursor.isClosed();
        if (!closing) {

            // Only types 3 and 2 set the play icon; other types keep what their layout supplies.
            if (type == typePlaying) {
                int playable = skin.getDrawableResource("drawableleft_ml_pause_mask");
                holder.playView.setImageResource(playable);
            } else if (type == typeSelected) {
                int playable = skin.getDrawableResource("drawableleft_ml_pause_selected_mask");
                holder.playView.setImageResource(playable);
            }

            String playlistName;
            int viewId;
            int lengthSong;
            boolean countings = position >= 2;
            if (countings) {
                // Moves the shared cursor; later calls in this bind rely on it staying on this
                // row.
                cursor.moveToPosition(position - 2);
                playlistName = cursor.getString(titleColumn);
            } else {
                switch (position) {
                    case 0:
                        playlistName = this.lastDownloadLabel;
                        break;
                    case 1:
                        playlistName = this.topRatedLabel;
                        break;
                    default:
                        playlistName = "";
                        break;
                }
            }
            holder.titleView.setText(playlistName);
            boolean binds = position >= 2;
            if (binds) {
                // Types 0 and 2 get the selected icon variant; the fixed rows use the special mask
                // pair instead.
                boolean selected = type == typeNormal || type == typeSelected;
                String maskId = selected ? "drawableleft_playlist_selected_mask" : "drawableleft_playlist_mask";
                viewId = skin.getDrawableResource(maskId);
            } else {
                // holder.viewType equals type here, because a holder of any other type was
                // replaced above.
                boolean maskInfo = holder.viewType == typeNormal || holder.viewType == typeSelected;
                String maskId = maskInfo ? "drawableleft_playlist_special_selected_mask" :
                        "drawableleft_playlist_special_mask";
                viewId = skin.getDrawableResource(maskId);
            }
            holder.iconView.setImageResource(viewId);
            // Because only type-4 views are reused for type 4, the hidden count never needs to be
            // made visible again for other types.
            if (type == typeActivePlaying) {
                holder.countView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                if (position >= 2) {
                    long id = this.getItemId(position);
                    // Costs one query per bind of a real playlist; getItemId moves the cursor
                    // again to the same row.
                    lengthSong = counter.countSongsInPlaylist(id);
                } else {
                    switch (position) {
                        case 0:
                            lengthSong = lastDownloadCount;
                            break;
                        case 1:
                            lengthSong = topRatedCount;
                            break;
                        default:
                            lengthSong = 0;
                            break;
                    }
                }
                // E.g. a count of 12 shows "(12)", while zero leaves the text empty.
                if (lengthSong > 0) {
                    holder.countView.setText("(" + lengthSong + ")");
                } else {
                    holder.countView.setText("");
                }
            }
        }

        return convertView;
    }

    /**
     * a viewHolder
     */
    private final class ViewHolder {
        public ImageView   playView;
        public TextView    titleView;
        public ImageView   iconView;
        public TextView    countView;
        public ProgressBar progressBar;
        public int         viewType = -1;

        public ViewHolder(View view) {
            // Views are found by skin id names; a layout lacking one leaves that field null.
            countView = (TextView) view.findViewById(skin.getIdResource("count"));
            titleView = (TextView) view.findViewById(skin.getIdResource("title"));
            iconView = (ImageView) view.findViewById(skin.getIdResource("img"));
            playView = (ImageView) view.findViewById(skin.getIdResource("ml_play"));
            progressBar = (ProgressBar) view.findViewById(skin.getIdResource("progress"));
        }
    }

    /*
     * (non-Javadoc)
     * @see com.galrovex.nrg.skins.ui.quickscroll.QuickScrollAdapter#getIndicatorText(int)
     */
    @Override
    public final String getIndicatorText(int position) {
        String title = this.getTitle(position);
        // Uses the first character uppercased; a null or empty title gives "".
        return TextUtils.isEmpty(title) ? "" : title.substring(0, 1).toUpperCase();
    }

    /*
     * (non-Javadoc)
     * @see com.galrovex.nrg.skins.ui.quickscroll.QuickScrollAdapter#getScrollPosition(int)
     */
    @Override
    public final int getScrollPosition(int position) {
        // Quick-scroll positions map one to one onto adapter positions, fixed rows included.
        return position;
    }

    public final String getTitle(int position) {
        String title;
        long id = this.getItemId(position);
        // Any id at or below 0 that is not -1 or -2, including the 0 returned for a closed cursor,
        // gets an empty title.
        if (id > 0) {
            Cursor cursor = this.cursor;
            cursor.moveToPosition(position - 2);
            // The column is looked up by name here, unlike getView, which uses the cached
            // titleColumn.
            int columnIndex = cursor.getColumnIndex("playlist_title");
            title = cursor.getString(columnIndex);
        } else {
            Context ascontext = skin.getOwnContext();
            Resources resources = ascontext.getResources();
            switch ((int) id) {
                case -2:
                    title = resources.getString(R.string.playlist_top_rated);
                    break;
                case -1:
                    title = resources.getString(R.string.playlist_last_download);
                    break;
                default:
                    title = "";
                    break;
            }
        }
        return title;
    }
}
