/*
 * Turns a cursor into list rows, with a header row in mode 2 and extra label rows after the cursor
 * rows in mode 1; positions map to cursor rows by subtracting the header count. getItemId gives
 * cursor rows their "_id" and the trailing rows negative ids, and getView hands those ids to the
 * delete button and the title click. swapCursor and release close the cursor being replaced.
 * Several methods move the one shared cursor, so each read positions it first.
 */
package com.galrovex.nrg.player.utils.ui.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.skins.SkinController;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the rows of a cursor (presets, colour presets, background themes), each row showing the
 * cursor's "from" columns in the "to" views of a skin layout. Rows that are not immutable get a
 * delete button when a delete handler is set. Mode 1 (spinner) shows it only with its edit buttons
 * on, and adds the optional create, repeat and stretch rows after the cursor rows (ids -1, -2,
 * -3); mode 2 (float menu) shows the selected title as the first row.
 */
public class CursorListAdapter extends BaseAdapter {

    /** Icons and deletion of rows. */
    public interface ItemListener {
        Drawable getIcon(String name);

        void onDelete(int id);
    }

    /** Icons and deletion of rows. */
    public interface Callbacks {
        void onDeleteItem(int id);

        Drawable getIcon(String key);
    }

    private final Activity activity;
    private final SkinController skin;
    private final int layout;
    private final String[] from;
    private final int[] to;
    /**
     * The shown cursor; null or closed counts as zero rows.
     */
    private Cursor cursor;

    /**
     * 1 adds the trailing rows, 2 adds the header row; any other value adds neither.
     */
    private int mode;
    private int editLayout;
    private int firstItemLayout;
    private boolean editButtons;
    private boolean createItem;
    private String createLabel;
    private String emptyLabel;
    private String selectedTitle;
    /**
     * Both addRepeatItem and addStretchItem append here, so the order of those calls decides which
     * row gets which negative id.
     */
    private final List<String> extraLabels = new ArrayList<String>();
    /**
     * Looked up by row id in rowTitle, not by position.
     */
    private List<String> items;
    private ItemListener listener;
    /**
     * Takes precedence over listener for both icons and delete clicks in getView.
     */
    private Callbacks callbacks;
    /**
     * Receives the row's id as text when the title of an editable row is tapped.
     */
    private DialogCallback itemCallback;

    public CursorListAdapter(Activity activity, SkinController skin, int layout, Cursor cursor,
                             String[] from, int[] to) {
        this.activity = activity;
        this.skin = skin;
        this.layout = layout;
        this.cursor = cursor;
        this.from = from;
        this.to = to;
    }

    public final Cursor getCursor() {
        return cursor;
    }

    /** Shows the rows of a new cursor and closes the old one. */
    public final void swapCursor(Cursor newCursor) {
        // Passing the current cursor again does not close it, so re-setting the same cursor keeps
        // it usable.
        if (cursor != null && cursor != newCursor && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = newCursor;
        notifyDataSetChanged();
    }

    public final void release() {
        // Closes the current cursor and leaves only the header and trailing rows.
        swapCursor(null);
    }

    public final void refresh() {
        notifyDataSetChanged();
    }

    public final void setListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Same as setItemCallback; the ItemListener is left as it was.
     */
    public final void setListener(DialogCallback callback) {
        setItemCallback(callback);
    }

    public final void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public final void setItemCallback(DialogCallback callback) {
        this.itemCallback = callback;
    }

    public final void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    /**
     * Does not redraw, so rows already shown change only on the next refresh.
     */
    public final void enableEditButtons() {
        editButtons = true;
    }

    public final void setEditLayout(int editLayout) {
        this.editLayout = editLayout;
    }

    public final void setFirstItemLayout(int firstItemLayout) {
        this.firstItemLayout = firstItemLayout;
    }

    public final void setEmptyLabel(String emptyLabel) {
        this.emptyLabel = emptyLabel;
    }

    public final void setCreateLabel(String createLabel) {
        this.createLabel = createLabel;
    }

    public final void enableCreateItem() {
        createItem = true;
    }

    public final void addRepeatItem(String label) {
        extraLabels.add(label);
    }

    public final void addStretchItem(String label) {
        extraLabels.add(label);
    }

    /** Titles shown for the rows with ids 1, 2, ... instead of their stored titles. */
    public final void setItems(List<String> items) {
        this.items = items;
    }

    public final void setSelectedTitle(String title) {
        this.selectedTitle = title;
        notifyDataSetChanged();
    }

    /** Shows the title of the row with this id as the selected one; 0 or an unknown id shows the default title. */
    public final void setSelectedId(int id) {
        String title = null;
        // Scans every row, so with duplicate ids the last match wins; an id of 0 or less skips the
        // scan. The cursor is left on the last row visited.
        for (int i = 0; id > 0 && i < cursorCount(); i++) {
            if (cursor.moveToPosition(i) && rowId() == id) {
                title = rowTitle();
            }
        }
        if (title != null) {
            setSelectedTitle(title);
        } else {
            notifyDataSetChanged();
        }
    }

    public final boolean isSelectedItem(int position) {
        return mode == 2 && position == 0;
    }

    private int cursorCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    private int header() {
        return mode == 2 ? 1 : 0;
    }

    /**
     * Built anew on each call: the create row first, then the repeat and stretch labels.
     */
    private List<String> trailingLabels() {
        List<String> labels = new ArrayList<String>();
        if (mode == 1) {
            if (createItem) {
                labels.add(createLabel);
            }
            labels.addAll(extraLabels);
        }
        return labels;
    }

    @Override
    public int getCount() {
        // Example: mode 1 with 4 cursor rows, the create row on and one repeat label gives 0 + 4 +
        // 2 = 6.
        return header() + cursorCount() + trailingLabels().size();
    }

    @Override
    public Object getItem(int position) {
        int row = position - header();
        // Returns the cursor itself moved to the row, so the caller must read it before anything
        // else moves it.
        if (row >= 0 && row < cursorCount() && cursor.moveToPosition(row)) {
            return cursor;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        int row = position - header();
        // The header row has id 0.
        if (row < 0) {
            return 0;
        }
        // Cursor rows give their _id, or 0 if the row can't be reached; rows after them count down
        // from -1. With 4 cursor rows, row 4 is -1 and row 5 is -2.
        if (row < cursorCount()) {
            return cursor.moveToPosition(row) ? rowId() : 0;
        }
        // create, repeat and stretch rows
        return -(row - cursorCount() + 1);
    }

    private int rowId() {
        int index = cursor.getColumnIndex("_id");
        // A missing "_id" column gives 0, which setSelectedId never matches since it needs an id
        // above 0.
        return index < 0 ? 0 : cursor.getInt(index);
    }

    private String rowTitle() {
        int id = rowId();
        // Example: items ["A", "B"] and id 2 give "B"; id 3 or 0 falls back to the from[0] column,
        // and a missing column gives "".
        if (items != null && id > 0 && id <= items.size()) {
            return items.get(id - 1);
        }
        int index = cursor.getColumnIndex(from[0]);
        return index < 0 ? "" : cursor.getString(index);
    }

    private boolean rowImmutable() {
        int index = cursor.getColumnIndex("immutable");
        // Only the exact text "true" counts; with no such column every row can be deleted.
        return index >= 0 && "true".equals(cursor.getString(index));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int row = position - header();
        // Rows the user made get a delete button; the spinner (mode 1) only once its edit buttons are on.
        boolean edit = (mode != 1 || editButtons) && (callbacks != null || listener != null)
                && row >= 0 && row < cursorCount() && cursor.moveToPosition(row) && !rowImmutable();
        // The header uses firstItemLayout when set, editable rows use editLayout when set, and all
        // others use the base layout. The edit test above has already moved the cursor to this
        // row.
        int rowLayout = row < 0 && firstItemLayout != 0 ? firstItemLayout
                : edit && editLayout != 0 ? editLayout : layout;
        View view = skin.inflate(rowLayout);
        // to[0] is the title view for every kind of row.
        TextView title = (TextView) view.findViewById(to[0]);
        final String label;
        String iconKey = null;
        if (row < 0) {
            label = selectedTitle;
        } else if (row < cursorCount() && cursor.moveToPosition(row)) {
            label = rowTitle();
            // Columns after the first are copied only into TextViews this layout has; absent views
            // or columns are skipped.
            for (int i = 1; i < from.length && i < to.length; i++) {
                View v = view.findViewById(to[i]);
                int index = cursor.getColumnIndex(from[i]);
                if (v instanceof TextView && index >= 0) {
                    ((TextView) v).setText(cursor.getString(index));
                }
            }
            int pathIndex = cursor.getColumnIndex("path");
            // The icon key is the "path" column when there is one, else the title.
            iconKey = pathIndex >= 0 ? cursor.getString(pathIndex) : label;
        } else {
            // With 4 cursor rows, row 4 reads the first trailing label.
            label = trailingLabels().get(row - cursorCount());
        }
        if (title != null) {
            // A null or empty label shows the empty label instead.
            title.setText(label == null || label.length() == 0 ? emptyLabel : label);
        }
        ImageView icon = (ImageView) view.findViewById(skin.getIdResource("icon"));
        // Only cursor rows have an icon key, so header and trailing rows keep the layout's own
        // image.
        if (icon != null && iconKey != null) {
            Drawable drawable = callbacks != null ? callbacks.getIcon(iconKey)
                    : listener != null ? listener.getIcon(iconKey) : null;
            icon.setImageDrawable(drawable);
        }
        View delete = view.findViewById(skin.getIdResource("delete"));
        if (delete != null) {
            // The id is taken while binding so both click handlers report this row, whatever the
            // cursor points at later.
            final int id = (int) getItemId(position);
            // Non-editable rows hide the button but still get its click handler.
            delete.setVisibility(edit ? View.VISIBLE : View.GONE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callbacks != null) {
                        callbacks.onDeleteItem(id);
                    } else if (listener != null) {
                        listener.onDelete(id);
                    }
                }
            });
            if (edit && itemCallback != null && title != null) {
                // The row's button takes the touch, so the title passes the row's choice on.
                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemCallback.onConfirm(String.valueOf(id));
                    }
                });
            }
        }
        return view;
    }
}
