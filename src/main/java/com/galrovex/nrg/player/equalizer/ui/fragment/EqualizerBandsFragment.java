/*
 * Shows ten equalizer band sliders, eq0 to eq9, each paired with a level label vol0 to vol9, in a
 * layout inflated by the host's skin controller. onCreateView reads the band levels from
 * EqualizerHelper, collects the views and reapplies the remembered enabled flag. onStart then
 * binds a BandSeekBarListener to every slider and draws the cached levels. Slider callbacks turn
 * progress back into a level from -15 to 15, store it in bandLevels and pass it to the host
 * activity, which must implement both SkinController.SkinHost and EqualizerUiListener; a finished
 * drag saves through the helper.
 */
package com.galrovex.nrg.player.equalizer.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.equalizer.model.EqualizerHelper;
import com.galrovex.nrg.player.equalizer.ui.BandSeekBarListener;
import com.galrovex.nrg.player.utils.ui.ListScrollHelper;
import com.galrovex.nrg.skins.SkinController;

import java.util.ArrayList;

public class EqualizerBandsFragment extends Fragment implements BandSeekBarListener.Callback {

	private EqualizerHelper equalizer;
	private ViewGroup rootView;
	private SkinController skin;
	private String dbPattern;
	/**
	 * Levels indexed by band number 0 to 9; onValueChanged writes each new level into this array
	 * and updateLabels reads it.
	 */
	private int[] bandLevels;

	/**
	 * seekBars and volumeTexts are parallel lists: index i in each belongs to band i, so both must
	 * hold the same number of views.
	 */
	private ArrayList<ImageView> seekBars = new ArrayList<ImageView>();
	private ArrayList<TextView> volumeTexts = new ArrayList<TextView>();
	private ViewGroup bandsLayout;
    /**
     * Remembered so that a setBandsEnabled call made before the view exists is applied by
     * restoreEnabled once onCreateView has built it.
     */
    private boolean enabled = true;

    public static EqualizerBandsFragment newInstance() {
		EqualizerBandsFragment fragment = new EqualizerBandsFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host activity is cast without a check, so it must implement SkinController.SkinHost
		// or this throws ClassCastException.
		skin = ((SkinController.SkinHost) getActivity()).getSkinController();
		equalizer = EqualizerHelper.getInstance(getActivity());
        rootView = (ViewGroup) skin.inflate("equalizer_bands",(ViewGroup)null);

        loadBandLevels();
        initViews();
        // Must follow initViews, because setBandsEnabled walks seekBars, which stays empty until
        // initSeekBars fills it.
        restoreEnabled();
        return rootView;
	}

    private void restoreEnabled() {
        setBandsEnabled(enabled);
    }

    private void initViews() {
        bandsLayout = (ViewGroup) rootView.findViewById(skin.getId("eq_layout"));

        initSeekBars();
        initVolumeTexts();
    }

    private void initVolumeTexts() {
        // Cleared first so a recreated view replaces the ten references instead of appending ten
        // more after the old ones.
        volumeTexts.clear();
        volumeTexts.add((TextView) rootView.findViewById(skin.getId("vol0")));
        volumeTexts.add((TextView) rootView.findViewById(skin.getId("vol1")));
        volumeTexts.add((TextView) rootView.findViewById(skin.getId("vol2")));
        volumeTexts.add((TextView) rootView.findViewById(skin.getId("vol3")));
        volumeTexts.add((TextView) rootView.findViewById(skin.getId("vol4")));
        volumeTexts.add((TextView) rootView.findViewById(skin.getId("vol5")));
        volumeTexts.add((TextView) rootView.findViewById(skin.getId("vol6")));
        volumeTexts.add((TextView) rootView.findViewById(skin.getId("vol7")));
        volumeTexts.add((TextView) rootView.findViewById(skin.getId("vol8")));
        volumeTexts.add((TextView) rootView.findViewById(skin.getId("vol9")));
    }

    private void initSeekBars() {
        seekBars.clear();
        seekBars.add((ImageView) rootView.findViewById(skin.getId("eq0")));
        seekBars.add((ImageView) rootView.findViewById(skin.getId("eq1")));
        seekBars.add((ImageView) rootView.findViewById(skin.getId("eq2")));
        seekBars.add((ImageView) rootView.findViewById(skin.getId("eq3")));
        seekBars.add((ImageView) rootView.findViewById(skin.getId("eq4")));
        seekBars.add((ImageView) rootView.findViewById(skin.getId("eq5")));
        seekBars.add((ImageView) rootView.findViewById(skin.getId("eq6")));
        seekBars.add((ImageView) rootView.findViewById(skin.getId("eq7")));
        seekBars.add((ImageView) rootView.findViewById(skin.getId("eq8")));
        seekBars.add((ImageView) rootView.findViewById(skin.getId("eq9")));
    }

    private void loadBandLevels() {
        bandLevels = equalizer.getBandLevels();
        // Filled later by String.format with one integer, the band level.
        dbPattern = getResources().getString(R.string.db_pattern);
    }

	public void setupBands() {
		if (rootView != null) {
			for (int i = 0; i < seekBars.size(); i++) {
                ImageView seekBar = seekBars.get(i);
				// Max 30 gives 31 positions, one per level from -15 to 15; the band number passed
				// on is the index i that onValueChanged later receives as bandIndex.
				setupBand(seekBar, volumeTexts.get(i), i, 30);
			}
			updateLabels();
		}
	}

    public void setupBand(ImageView seekBar, TextView text, int bandNumber, int max) {
        ListScrollHelper.setMax(seekBar, max);
        ListScrollHelper.setSeekBarListener(seekBar, new BandSeekBarListener(skin.getSkinResources(), bandNumber, text, this));
    }

    public void updateLabels() {
		if (rootView != null) {
			for (int i = 0; i < seekBars.size(); i++) {
                ImageView seekBar = seekBars.get(i);
                int volume = bandLevels[i];
                // band levels range from -15 to 15, the seek bar from 0 to 30
                int progress = volume + 15;

                // For example a level of -6 gives progress 9, and the label is formatted with 9 -
                // 15 = -6.
                ListScrollHelper.setProgress(seekBar, volumeTexts.get(i), progress, String.format(dbPattern, progress - 15));
			}
		}
	}

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so listeners are bound again and labels redrawn from bandLevels
        // each time.
        setupBands();
    }

    public void setBandsEnabled(boolean isEnabled) {
        enabled = isEnabled;
        if (rootView != null) {
            for (View bar : seekBars) {
                bar.setEnabled(isEnabled);
                bar.setPressed(false);
            }
        }
    }

	@Override
	public void onChangeFinished() {
		Activity activity = getActivity();
		// Skipped when the fragment is detached; otherwise settings are saved before the host is
		// notified.
		if (activity != null) {
			equalizer.save(activity);
			((EqualizerUiListener)activity).onEqualizerSaved();
		}
	}

	@Override
	public void onValueChanged(TextView volumeText, int bandIndex, int progress) {
		// Example: progress 20 becomes a level of 20 - 15 = 5, which is both shown and stored.
		volumeText.setText(String.format(dbPattern, progress - 15));
        int volume = progress - 15;
        bandLevels[bandIndex] = volume;

        final Activity activity = getActivity();
		if (activity != null) {
			((EqualizerUiListener)activity).onBandChanged(bandIndex, volume);
		}
	}

	@Override
	public void onTouchStarted() {
		// Keeps ancestors of bandsLayout from intercepting the touch stream while a slider is
		// dragged; onTouchEnded releases this again.
		bandsLayout.requestDisallowInterceptTouchEvent(true);
	}

	@Override
	public void onTouchEnded() {
		bandsLayout.requestDisallowInterceptTouchEvent(false);
	}

    public void reloadBandLevels() {
        // Only replaces the cached array; the labels change on the next updateLabels call or
        // onStart.
        bandLevels = equalizer.getBandLevels();
    }
}
