/*
 * Shows ten equalizer band sliders, and each one maps slider progress 0..30 to a band level of
 * -15..+15. onCreateView inflates the skin layout and collects the slider and label views by
 * index. onStart then attaches a BandSeekListener to each slider and pushes the stored levels into
 * it. Each slider change updates the local level array and is reported to the host activity, which
 * must implement BandsListener, and a drag also calls clearPreset on the controller.
 */
package com.galrovex.nrg.player.equalizer.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.equalizer.core.EqualizerController;
import com.galrovex.nrg.player.equalizer.ui.BandSeekListener;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.ui.UiUtils;
import com.galrovex.nrg.skins.SkinController;

import java.util.ArrayList;

/**
 * Fragment with the equalizer frequency band sliders
 */
public final class BandsFragment extends Fragment implements BandSeekListener.BandChangeListener {

    /**
     * The hosting activity implements this, and onAttach casts to it. A failed cast leaves
     * listener null, so band changes go unreported.
     */
    public interface BandsListener extends EqualizerHost {
        /**
         * call when equalizer frequency band value changed
         *
         * @param band  freq band index
         * @param value new freq band value
         */
        void onBandLevelChanged(int band, int value);
    }

    private EqualizerController presets;
    private BandsListener listener;

    private ViewGroup bandsView, bandsLayout;
    /**
     * bandViews and volumeViews run in parallel: index i in both is band i, and the same index is
     * the band passed to BandSeekListener.
     */
    private ArrayList<ImageView> bandViews = new ArrayList<ImageView>();
    private ArrayList<TextView> volumeViews = new ArrayList<TextView>();
    /**
     * Holds one level per band, -15..+15, indexed like bandViews. It is loaded from the controller
     * and onBandChanged updates it in place.
     */
    private int[] bandLevels;
    private String dbPattern;
    private SkinController skin;
    /**
     * Remembers the last setBandsEnabled value so it can be applied once the views exist.
     */
    private boolean enabled = true;

    public static BandsFragment newInstance() {
        BandsFragment bandsFragment = new BandsFragment();
        return bandsFragment;
    }

    public BandsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must also implement SkinControllerOwner, or this cast throws.
        skin = ((SkinController.SkinControllerOwner) getActivity()).getController();
        presets = EqualizerController.getInstance(getActivity());

        bandsView = (ViewGroup) skin.inflateLayout("equalizer_bands");
        bandLevels = presets.getBands();
        dbPattern = getResources().getString(R.string.db_pattern);

        bandsLayout = (ViewGroup) bandsView.findViewById(skin.getIdResource("eq_layout"));

        // Cleared first because onCreateView can run again on the same fragment instance, which
        // would otherwise add a second set of views.
        bandViews.clear();
        bandViews.add((ImageView) bandsView.findViewById(skin.getIdResource("eq0")));
        bandViews.add((ImageView) bandsView.findViewById(skin.getIdResource("eq1")));
        bandViews.add((ImageView) bandsView.findViewById(skin.getIdResource("eq2")));
        bandViews.add((ImageView) bandsView.findViewById(skin.getIdResource("eq3")));
        bandViews.add((ImageView) bandsView.findViewById(skin.getIdResource("eq4")));
        bandViews.add((ImageView) bandsView.findViewById(skin.getIdResource("eq5")));
        bandViews.add((ImageView) bandsView.findViewById(skin.getIdResource("eq6")));
        bandViews.add((ImageView) bandsView.findViewById(skin.getIdResource("eq7")));
        bandViews.add((ImageView) bandsView.findViewById(skin.getIdResource("eq8")));
        bandViews.add((ImageView) bandsView.findViewById(skin.getIdResource("eq9")));

        volumeViews.clear();
        volumeViews.add((TextView) bandsView.findViewById(skin.getIdResource("vol0")));
        volumeViews.add((TextView) bandsView.findViewById(skin.getIdResource("vol1")));
        volumeViews.add((TextView) bandsView.findViewById(skin.getIdResource("vol2")));
        volumeViews.add((TextView) bandsView.findViewById(skin.getIdResource("vol3")));
        volumeViews.add((TextView) bandsView.findViewById(skin.getIdResource("vol4")));
        volumeViews.add((TextView) bandsView.findViewById(skin.getIdResource("vol5")));
        volumeViews.add((TextView) bandsView.findViewById(skin.getIdResource("vol6")));
        volumeViews.add((TextView) bandsView.findViewById(skin.getIdResource("vol7")));
        volumeViews.add((TextView) bandsView.findViewById(skin.getIdResource("vol8")));
        volumeViews.add((TextView) bandsView.findViewById(skin.getIdResource("vol9")));

        // Applies any enabled state that was set before the view existed.
        setBandsEnabled(enabled);
        return bandsView;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try{
            listener = (BandsListener) context;
        }
        catch (ClassCastException cce){
            Logger.errorWithThrowable("EqualizerBandsFragment", "Fragment context doesn't support BandsFragmentListener", cce);
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * Does nothing until onCreateView has built the view. The labels are set after the listeners
     * are attached, using the current bandLevels.
     */
    public void bindTouchListeners() {
        if (bandsView != null) {
            for (int i = 0; i < bandViews.size(); i++) {
                final ImageView bandView = bandViews.get(i);
                final TextView volumeView = volumeViews.get(i);
                // slider range 0..30 maps to band levels -15..+15
                UiUtils.setSeekBarMax(bandView, 30);
                UiUtils.setSeekBarChangeListener(
                        bandView,
                        new BandSeekListener(skin.getSkinContext(), i, volumeView, this));
            }
            updateBandLabels();
        }
    }

    public void updateBandLabels() {
        if (bandsView != null) {
            for (int i = 0; i < bandViews.size(); i++) {
                final ImageView bandView = bandViews.get(i);
                // Going from level to progress adds 15: a level of -6 becomes progress 9 and the
                // label shows -6, and a level of +15 gives 30, the slider maximum.
                final int progress = bandLevels[i] + 15;
                String level = String.format(dbPattern, progress - 15);
                UiUtils.setSeekBarProgress(
                        bandView,
                        volumeViews.get(i),
                        progress,
                        level);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        bindTouchListeners();
    }

    /**
     * Can be called before onCreateView, since the flag is stored and applied there.
     * setPressed(false) drops any pressed look left over from a touch.
     */
    public void setBandsEnabled(boolean enabled) {
        this.enabled = enabled;
        if (bandsView != null) {
            for (View view : bandViews) {
                view.setEnabled(enabled);
                view.setPressed(false);
            }
        }
    }

    /**
     * Runs only during a touch drag and does nothing once the fragment has no activity or
     * listener. Each dragged change calls clearPreset on the controller before the host is told
     * about it.
     */
    @Override
    public void onBandDragging() {
        FragmentActivity activity = getActivity();
        if (activity != null && listener != null) {
            presets.clearPreset(activity);
            listener.onEqualizerChanged();
        }
    }

    @Override
    public void onBandChanged(TextView textView, int bandIndex, int progress) {
        // Going from progress to level subtracts 15: progress 20 shows and stores +5, and progress
        // 0 stores -15.
        textView.setText(String.format(dbPattern, progress - 15));
        int bandValue = progress - 15;
        // Runs for every progress change the listener receives, not only during drags.
        bandLevels[bandIndex] = bandValue;
        if (listener != null) {
            listener.onBandLevelChanged(bandIndex, bandValue);
        }
    }

    @Override
    public void onDragStarted() {
        // Stops parent views from intercepting touch events while a slider is dragged, so the
        // gesture stays with the slider, and onDragStopped lifts this again.
        bandsLayout.requestDisallowInterceptTouchEvent(true);

    }

    @Override
    public void onDragStopped() {
        bandsLayout.requestDisallowInterceptTouchEvent(false);
    }

    /**
     * Only refreshes the array, so call updateBandLabels afterwards to move the sliders and labels
     * to the new levels.
     */
    public void reloadBandLevels() {
        bandLevels = presets.getBands();
    }
}
