package com.galrovex.nrg.player.playback.ui.main.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * The parts of the playback screen that expanding the queue hides or shows.
 */
final class ListLcdViews {
    ViewGroup controlLayout;
    ViewGroup repeatShuffleLayout;
    ViewGroup timeLayout;
    View listLcdBottom;
    View listLcdRight;
    View drawer;
}
