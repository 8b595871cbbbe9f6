/*
 * Plain text buttons whose labels show the selected-song count. Both format strings are loaded
 * once in the constructor; updateCount fills each with the number. Both views must be TextViews.
 * Icon and scroll events are ignored.
 */
package com.galrovex.nrg.player.library.browser.ui.buttons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;

final class TextButtons extends ActionButtons {
    private String countFormat, countToPlayFormat;

    public TextButtons(Context context, View add, View cancel) {
        this.firstView = add;
        this.secondView = cancel;

        Resources r = context.getResources();
        countFormat = r.getString(R.string.selected_songs_count_text);
        countToPlayFormat = r.getString(R.string.selected_songs_count_text_to_play);
    }

    @Override
    public final void updateCount(int numSelected) {
        ((TextView) firstView).setText(String.format(countFormat, numSelected));
        ((TextView) secondView).setText(String.format(countToPlayFormat, numSelected));
    }

    @Override
    public final void setTextResource(int resId) {
        ((TextView) firstView).setText(resId);
    }

    @Override
    public final void setText2(String text) {
        ((TextView) secondView).setText(text);
    }

    @Override
    public final void setIcon(Drawable drawable) {
        //do nothing
    }

    @Override
    public final void onListScrolled(AbsListView view) {
        //do nothing
    }
}
