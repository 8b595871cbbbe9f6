/*
 * Decides whether the equalizer screen shows as enabled or disabled. attach stores the view
 * listener and at once tells it which state to show, based on the pro-license check, and detach
 * drops the listener.
 */
package com.galrovex.nrg.player.equalizer.presenter;

import android.content.Context;

import com.galrovex.nrg.player.equalizer.ui.EqualizerStateListener;
import com.galrovex.nrg.player.license.pro.ProManager;

public final class EqualizerPresenter {

    private Context context;
    private EqualizerStateListener listener;

    public EqualizerPresenter(Context context) {
        this.context = context;
    }

    public void attach(EqualizerStateListener listener) {
        this.listener = listener;

        if(ProManager.isPro())
            listener.showEnabled();
        else
            listener.showDisabled();

    }

    public void detach() {
        this.listener = null;
    }

}
