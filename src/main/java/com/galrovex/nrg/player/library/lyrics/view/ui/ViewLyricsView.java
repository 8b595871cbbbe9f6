/*
 * Renders the read-only lyrics screen in one of three states: lyrics, error or get-pro. Each state
 * is shown by its LyricsView method, which also hides the progress bar and the other two states'
 * views, so only the latest result's state stays visible. The edit button belongs to the lyrics
 * state and the add button to the error state. Both open the editor for pro users and otherwise
 * ask the Listener to unlock. The back arrow and the get-pro button map straight to close and
 * getPro.
 */
package com.galrovex.nrg.player.library.lyrics.view.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.license.pro.ProManager;

public final class ViewLyricsView implements LyricsView {
    private Listener listener;
    private View rootView;
    private ProgressBar progressBar;
    private View textLayout;
    private TextView lyricsText;
    private TextView errorText;
    private View addButton;
    private View editButton;
    private TextView titleText;
    private View getProLayout;

    public ViewLyricsView(View rootView) {
        this.rootView = rootView;

        progressBar = (ProgressBar) this.rootView.findViewById(R.id.progress);
        // SRC_IN keeps the spinner's shape and replaces its color with white.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        textLayout = this.rootView.findViewById(R.id.textLayout);
        lyricsText = (TextView) this.rootView.findViewById(R.id.text);
        errorText = (TextView) this.rootView.findViewById(R.id.error);
        addButton = this.rootView.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Pro status is checked at click time, so a user who upgraded after the result
                    // was shown goes straight to the editor.
                    if (ProManager.isPro()) {
                        listener.openEditor();
                    } else {
                        listener.unlock();
                    }
                }
            }
        });

        this.rootView.findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.close();
                }
            }
        });

        editButton = this.rootView.findViewById(R.id.edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (ProManager.isPro()) {
                        listener.openEditor();
                    } else {
                        listener.unlock();
                    }
                }
            }
        });
        titleText = (TextView) this.rootView.findViewById(R.id.title);
        getProLayout = this.rootView.findViewById(R.id.getProLayout);
        this.rootView.findViewById(R.id.getPro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.getPro();
                }
            }
        });
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showLyrics(String lyrics) {
        hideProgress();
        hideError();
        hideGetPro();
        lyricsText.setText(lyrics);
        textLayout.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void showError(String info) {
        hideProgress();
        hideTextLayout();
        hideGetPro();
        errorText.setText(info);
        errorText.setVisibility(View.VISIBLE);
        // The add button appears together with the error, letting a song without lyrics get some.
        // It follows the same pro rule as the edit button.
        addButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void showGetPro() {
        // Unlike the other two states, get-pro shows no edit or add button. Its purchase button is
        // wired once in the constructor.
        hideTextLayout();
        hideError();
        hideProgress();
        getProLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTitle(String title) {
        titleText.setText(title);
    }

    private void hideError() {
        errorText.setVisibility(View.GONE);
        // The error text and the add button always toggle together, as the text layout and the
        // edit button do in hideTextLayout.
        addButton.setVisibility(View.GONE);
    }

    private void hideTextLayout() {
        textLayout.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
    }

    private void hideGetPro() {
        getProLayout.setVisibility(View.GONE);
    }

    /**
     * Until a listener is set, every click on this screen is ignored.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * openEditor and unlock are chosen here from ProManager on each click, while close and getPro
     * each come from a single button.
     */
    public interface Listener {
        void openEditor();

        void close();

        void getPro();

        void unlock();
    }
}
