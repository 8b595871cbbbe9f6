/*
 * Shows four effect sliders (bass boost, treble boost, preamp and reverb) plus an optional preamp
 * limit toggle, in a layout inflated through the host's skin controller. onViewCreated caches the
 * current values from EqualizerHelper, finds the views and reapplies the remembered enabled flag.
 * onStart binds each slider to a BandSeekBarListener under an id from 10 to 13, draws the cached
 * values and then takes the enabled state from the host. onValueChanged dispatches on that id,
 * updates the label and cached value and forwards it to the host activity as an
 * EqualizerUiListener; a finished drag saves through the helper.
 */
package com.galrovex.nrg.player.equalizer.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.equalizer.model.EqualizerHelper;
import com.galrovex.nrg.player.equalizer.ui.BandSeekBarListener;
import com.galrovex.nrg.player.utils.AppLog;
import com.galrovex.nrg.player.utils.ui.ListScrollHelper;
import com.galrovex.nrg.skins.SkinController;

public class EqualizerEffectsFragment extends Fragment implements BandSeekBarListener.Callback {

	private ViewGroup rootView;

	private EqualizerHelper equalizer;
	private String dbPattern;

	private SkinController skin;

	private ImageView bassBar;
	private ImageView trebleBar;
	private ImageView reverbBar;
	private ImageView preampBar;
	private TextView bassLabel;
	private TextView trebleLabel;
	private TextView reverbLabel;
	private TextView preampLabel;

	private int trebleBoost;
	private int bassBoost;
	private int reverb;
	/**
	 * Cached effect values, filled by loadFromEqualizer and updated by the slider callbacks;
	 * preamp is a gain factor, the other three are used directly as slider positions.
	 */
	private float preamp;

	/**
	 * Toggled only in this fragment; a click reports it to the host but nothing here saves it.
	 */
	private boolean limitOn;
	private Button limitButton;

    /**
     * Remembered so a setControlsEnabled call made before the views exist takes effect in
     * applyEnabled.
     */
    private boolean enabled = true;

    public static EqualizerEffectsFragment newInstance() {
		EqualizerEffectsFragment fragment = new EqualizerEffectsFragment();
		return fragment;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        skin = ((SkinController.SkinHost) getActivity()).getSkinController();
        equalizer = EqualizerHelper.getInstance(getActivity());
        rootView = (ViewGroup) skin.inflate("equalizer_effects",(ViewGroup)null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // loadStrings also caches the effect values, so they are present before onStart calls
        // refreshValues.
        loadStrings();
        initViews();
        // Needs findViews to have run first, because setControlsEnabled touches all four bars.
        applyEnabled();
    }

    private void applyEnabled() {
        setControlsEnabled(enabled);
    }

    private void loadStrings() {
        dbPattern = getResources().getString(R.string.db_pattern);
        loadFromEqualizer();
    }

    private void initViews() {
        setupLimitButton();
        findViews();
    }

    private void findViews() {
        bassBar = (ImageView) rootView.findViewById(skin.getId("eq_bass_boost"));
        trebleBar = (ImageView) rootView.findViewById(skin.getId("eq_treble_boost"));
        preampBar = (ImageView) rootView.findViewById(skin.getId("eq_preamp"));
        reverbBar = (ImageView) rootView.findViewById(skin.getId("eq_reverb"));

        bassLabel = (TextView) rootView.findViewById(skin.getId("vol_bass_boost"));
        trebleLabel = (TextView) rootView.findViewById(skin.getId("vol_treble_boost"));
        preampLabel = (TextView) rootView.findViewById(skin.getId("vol_preamp"));
        reverbLabel = (TextView) rootView.findViewById(skin.getId("vol_reverb"));
    }

    private void setupLimitButton() {
        limitButton = (Button) rootView.findViewById(skin.getId("preamp_limit"));
        // The skin may omit this button; limitButton then stays null and both the lamp and the
        // click setup are skipped.
        if (limitButton != null) {
            scheduleLampUpdate();
            bindLimitClick();
        }
    }

    private void bindLimitClick() {
        limitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag and recolors the lamp, then tells the host only if the fragment
                // is still attached.
                limitOn = !limitOn;
                updateLimitLamp();

                Activity activity = getActivity();
                if (activity != null) {
                    ((EqualizerUiListener) activity).onPreampLimitChanged(limitOn);
                }
            }
        });
    }

    private void scheduleLampUpdate() {
        // The lamp color is applied twice: once when the button's message queue next runs it, and
        // again 1000 ms later.
        limitButton.post(new Runnable() {
            public void run() { updateLimitLamp(); }
        });
        limitButton.postDelayed(new Runnable() {
            public void run() { updateLimitLamp(); }
        }, 1000);
    }

    private void updateLimitLamp() {
        // The lamp color is looked up from the skin by name, chosen by limitOn.
        ListScrollHelper.applyColor(limitButton, limitOn ? skin.getColor("btn_ineq_lamp_on_color") : skin.getColor("btn_ineq_lamp_off_color"));
    }

    public void setControlsEnabled(boolean isEnabled) {
        enabled = isEnabled;
        if (rootView != null) {
            bassBar.setPressed(false);
            trebleBar.setPressed(false);
            preampBar.setPressed(false);
            reverbBar.setPressed(false);

            bassBar.setEnabled(isEnabled);
            trebleBar.setEnabled(isEnabled);
            reverbBar.setEnabled(isEnabled);

            preampBar.setEnabled(isEnabled);
            // the skin may have no preamp limit button
            if (limitButton != null) {
                limitButton.setEnabled(isEnabled);
            }
        }
    }

    public void refreshValues() {
        if (rootView != null) {
            // Bass and treble labels go through dbPattern; reverb is shown as a bare number.
            ListScrollHelper.setProgress(bassBar, bassLabel, bassBoost, String.format(dbPattern, bassBoost));
            ListScrollHelper.setProgress(trebleBar, trebleLabel, trebleBoost, String.format(dbPattern, trebleBoost));
            ListScrollHelper.setProgress(reverbBar, reverbLabel, reverb, String.valueOf(reverb));
            updatePreampText(preampLabel);
        }
    }

    private void updatePreampText(TextView preampText) {
        // preamp gain is stored as a factor, shown as a percentage
        int preampProgress = Math.round(preamp * getPreampScale() / getPreampMultiplier());
        // Example: a factor of 1.0 gives round(1.0 * 200 / 2) = 100 and the label 100%; the full
        // scale of 200 stands for a factor of 2.0.
        ListScrollHelper.setProgress(preampBar, preampText, preampProgress, preampProgress + "%");
    }

    public void applyEffects() {
        if (rootView != null) {
            try {
                // The ids 11, 12, 10 and 13 are the band numbers onValueChanged switches on; bass,
                // treble and reverb get max 15, preamp gets getPreampScale().
                setupSlider(bassBar, bassLabel, 11, 15);
                setupSlider(trebleBar, trebleLabel, 12, 15);
                setupSlider(preampBar, preampLabel, 10, getPreampScale());
                setupSlider(reverbBar, reverbLabel, 13, 15);
            } catch (Exception e) {
                AppLog.error("EqualizerEffectsFragment", "Fail set eq value. Init effects.", e);
            }

            refreshValues();

            // Null when the fragment is detached, in which case the enabled state is left as it
            // is; an attached activity that does not implement EqualizerUiListener makes
            // getEffectsHost throw ClassCastException.
            EqualizerUiListener listener = getEffectsHost();
            if (listener != null)
                setControlsEnabled(listener.isEqualizerEnabled());
        }
    }

    public EqualizerUiListener getEffectsHost() {
        return (EqualizerUiListener) getActivity();
    }

    public void setupSlider(ImageView seekBar, TextView text, int bandNumber, int max) {
        ListScrollHelper.setMax(seekBar, max);
        ListScrollHelper.setSeekBarListener(seekBar, new BandSeekBarListener(skin.getSkinResources(), bandNumber, text, this));
    }

    private int getPreampScale() {
        // Slider maximum for preamp; this full scale maps to the factor from getPreampMultiplier.
        return 200;
    }

    private float getPreampMultiplier() {
        return 2f;
    }



	@Override
	public void onStart() {
		super.onStart();
		applyEffects();
	}

	@Override
	public void onChangeFinished() {
		// Saves with the current activity, then tells it, as an EqualizerUiListener, that the
		// settings were saved.
		equalizer.save(getActivity());
        ((EqualizerUiListener)getActivity()).onEqualizerSaved();
	}

	@Override
	public void onValueChanged(TextView volumeText, int bandId, int value) {
		Activity activity = getActivity();
		// Any other id is ignored.
		switch (bandId) {
			case 11:
                applyBass(volumeText, value, activity);
				break;
			case 12:
                applyTreble(volumeText, value, activity);
				break;
			case 13:
                applyReverb(volumeText, value, activity);
				break;
			case 10:
                applyPreamp(volumeText, value, activity);
				break;
			default:
				break;
		}
	}

    private void applyReverb(TextView volumeText, int value, Activity activity) {
        volumeText.setText(String.valueOf(value));
        reverb = value;
        if (activity != null) {
            ((EqualizerUiListener) activity).onReverbChanged(reverb);
        }
    }

    private void applyTreble(TextView volumeText, int value, Activity activity) {
        volumeText.setText(String.format(dbPattern, value));
        trebleBoost = value;
        if (activity != null) {
            ((EqualizerUiListener) activity).onTrebleBoostChanged(trebleBoost);
        }
    }

    private void applyBass(TextView volumeText, int value, Activity activity) {
        volumeText.setText(String.format(dbPattern, value));
        bassBoost = value;
        if (activity != null) {
            ((EqualizerUiListener) activity).onBassBoostChanged(bassBoost);
        }
    }

    private void applyPreamp(TextView volumeText, int progress, Activity activity) {
        volumeText.setText(progress + "%");
        // The float cast keeps the division from truncating: progress 150 gives 150 / 200 = 0.75,
        // times 2 = 1.5, where integer division would give 0.
        preamp = (float)progress / getPreampScale() * getPreampMultiplier();
        if (activity != null) {
            ((EqualizerUiListener) activity).onPreampChanged(preamp);
        }
    }

    @Override
	public void onTouchStarted() {
	}

	@Override
	public void onTouchEnded() {
	}

	/**
	 * Public; after calling it, refreshValues must run for the sliders to show the new values.
	 */
	public void loadFromEqualizer() {
		bassBoost = equalizer.getBassBoost();
		trebleBoost = equalizer.getTrebleBoost();
		limitOn = equalizer.isPreampLimitOn();
		preamp = equalizer.getPreamp();
		reverb = equalizer.getReverb();
	}
}
