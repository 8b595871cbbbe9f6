/*
 * Backs the lyrics editor screen. It implements LyricsView so LyricsLoaderCallbacks can fill the
 * title and the editable text, and it forwards back-arrow and search clicks to a Listener as save
 * and viewFile. The activity checks isLoaded before saving on pause, so the field is not saved
 * until the loader has answered.
 */
package com.galrovex.nrg.player.library.lyrics.edit.view;

import android.view.View;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.lyrics.view.ui.LyricsView;

public final class EditLyricsView implements LyricsView {
    private Listener listener;
    private View rootView;
    private TextView titleText;
    private TextView lyricsText;
    /** Set once the loader has delivered the stored lyrics or reported that there are none. */
    private boolean loaded;

    public EditLyricsView(View rootView) {
        this.rootView = rootView;
        lyricsText = (TextView) this.rootView.findViewById(R.id.text);
        lyricsText.setHintTextColor(lyricsText.getContext().getResources().getColor(R.color.gray50));

        titleText = (TextView) this.rootView.findViewById(R.id.title);

        this.rootView.findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks that arrive before setListener is called are ignored.
                if (listener != null) {
                    listener.save();
                }
            }
        });

        this.rootView.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.viewFile();
                }
            }
        });
    }

    public interface Listener {
        void save();

        void viewFile();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void showLyrics(String lyrics) {
        lyricsText.setText(lyrics);
        loaded = true;
    }

    @Override
    public void showError(String info) {
        // An error also counts as loaded. A song with no lyrics yet therefore gets whatever the
        // user types saved on pause.
        loaded = true;
    }

    @Override
    public void showGetPro() {

    }

    @Override
    public void setTitle(String title) {
        titleText.setText(title);
    }

    public String getLyrics() {
        return lyricsText.getText().toString();
    }

    public boolean isLoaded() {
        return loaded;
    }
}
