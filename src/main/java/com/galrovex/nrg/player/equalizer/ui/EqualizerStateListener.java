/*
 * View side of EqualizerPresenter, told whether the equalizer controls appear enabled.
 */
package com.galrovex.nrg.player.equalizer.ui;

public interface EqualizerStateListener {

    void showDisabled();

    void showEnabled();

}
