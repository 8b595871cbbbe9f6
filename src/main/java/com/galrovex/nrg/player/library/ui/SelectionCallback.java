/*
 * Listener for the long-press menu that applies the chosen Select or Deselect to the pending
 * selectedPath, clears that path and redraws the list rows.
 */
package com.galrovex.nrg.player.library.ui;

import com.galrovex.nrg.player.utils.ui.menu.ContextMenuListener;

final class SelectionCallback implements ContextMenuListener {

    final ChooseMusicDirActivity activity;

    SelectionCallback(ChooseMusicDirActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onCancel(String s) {
        // Cancel leaves selectedPath set; the next long press overwrites it.
        return false;
    }

    @Override
    public boolean onConfirm(String item) {
        // Returns false without changes when no long press is pending.
        if (activity.selectedPath == null) {
            return false;
        }
        // Select on a folder that is already marked, or a label that matches neither option,
        // changes nothing, but the pending path is still cleared and the rows are still redrawn.
        if (activity.selectLabel.equals(item) && !activity.selectedDirs.contains(activity.selectedPath)) {
            activity.addSelectedDir(activity.selectedPath);
        } else if (activity.deselectLabel.equals(item)) {
            activity.selectedDirs.remove(activity.selectedPath);
        }
        activity.selectedPath = null;
        activity.listView.invalidateViews();
        return true;
    }
}
