/*
 * Shows the preamp, bass boost, treble boost and reverb sliders, plus a button that works as the
 * preamp limit lamp. onViewCreated loads the current values from EqualizerController, sets up the
 * lamp and looks up the views. onStart then binds each slider to a BandSeekListener whose band
 * index is an effect id and fills in the labels. Slider changes come back through onBandChanged,
 * which updates the matching field and reports it to the host activity through EffectsListener.
 */
package com.galrovex.nrg.player.equalizer.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.equalizer.core.EqualizerController;
import com.galrovex.nrg.player.equalizer.ui.BandSeekListener;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.ui.UiUtils;
import com.galrovex.nrg.skins.SkinController;

/**
 * implementation of EQ effects controls
 */
public final class EffectsFragment extends Fragment implements BandSeekListener.BandChangeListener {

    public static EffectsFragment newInstance() {
        EffectsFragment effectsFragment = new EffectsFragment();
        return effectsFragment;
    }

    /**
     * The host activity implements this. onAttach casts to it and leaves listener null if the cast
     * fails.
     */
    public interface EffectsListener extends EqualizerHost {
        /**
         * call when preamp level changed
         *
         * @param value preamp level
         */
        void onPreampChanged(float value);

        /**
         * call when the preamp limit lamp is toggled
         *
         * @param isOn true if the lamp is on
         */
        void onPreampLimitToggled(boolean isOn);

        /**
         * call when bass boost value changed
         *
         * @param level effect value
         */
        void onBassBoostChanged(int level);

        /**
         * call when treble boost value changed
         *
         * @param level effect value
         */
        void onTrebleBoostChanged(int level);

        /**
         * call when reverb value changed
         *
         * @param level effect value
         */
        void onReverbChanged(int level);
    }

    // effects Views
    private ImageView bassBoostView, trebleBoostView, preampView, reverbView;
    // effects values Labels
    private TextView bassBoostVolume, trebleBoostVolume, preampVolume, reverbVolume;
    /**
     * Null when the skin layout has no preamp_limit view, and every use checks for this.
     */
    Button limitButton;

    /**
     * Holds the last requested enabled state, so onViewCreated can apply it to views created
     * later.
     */
    private boolean effectsEnabled = true;

    // effects values
    private int bassBoost;
    /**
     * bassBoost, trebleBoost and reverb hold raw slider progress, 0..15 once bound, and only
     * preamp is converted.
     */
    private int trebleBoost;
    private int reverb;
    /**
     * Preamp gain factor: onBandChanged derives it from slider progress and refreshValueLabels
     * converts it back.
     */
    private float preamp;

    private EqualizerController presets;
    private String dbPattern;
    private ViewGroup rootView;
    SkinController skin;
    EffectsListener listener;
    /**
     * State of the preamp limit lamp, loaded from isLimitPreamp and flipped by each click.
     */
    boolean lampOn;

    public EffectsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        skin = ((SkinController.SkinControllerOwner) getActivity()).getController();
        presets = EqualizerController.getInstance(getActivity());

        // Only inflates here, and the view lookups wait for onViewCreated.
        rootView = (ViewGroup) skin.inflateLayout("equalizer_effects");

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dbPattern = getResources().getString(R.string.db_pattern);

        // Values are loaded before the lamp is tinted so that lampOn reflects the controller's
        // limit setting.
        loadEffectValues();

        limitButton = (Button) rootView.findViewById(skin.getIdResource("preamp_limit"));
        if (limitButton != null) {
            // The tint is applied twice, on the next message loop pass and again after 1000 ms.
            // Both runnables read lampOn when they run, so a click in between is shown.
            limitButton.post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.tintCompoundDrawables(limitButton,
                            (lampOn) ? skin.getDrawableResource("btn_ineq_lamp_on_color") : skin.getDrawableResource("btn_ineq_lamp_off_color"));

                }
            });
            limitButton.postDelayed(new Runnable() {

                @Override
                public void run() {
                    UiUtils.tintCompoundDrawables(limitButton,
                            (lampOn) ? skin.getDrawableResource("btn_ineq_lamp_on_color") : skin.getDrawableResource("btn_ineq_lamp_off_color"));

                }
            }, 1000);
            // Each click flips the lamp, tints it again and reports the new state to the host.
            limitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lampOn = !lampOn;

                    UiUtils.tintCompoundDrawables(limitButton,
                            (lampOn) ? skin.getDrawableResource("btn_ineq_lamp_on_color")
                                    : skin.getDrawableResource("btn_ineq_lamp_off_color"));

                    if (listener != null) {
                        listener.onPreampLimitToggled(lampOn);
                    }
                }
            });
        }

        bassBoostView = (ImageView) rootView.findViewById(skin.getIdResource("eq_bass_boost"));
        trebleBoostView = (ImageView) rootView.findViewById(skin.getIdResource("eq_treble_boost"));
        preampView = (ImageView) rootView.findViewById(skin.getIdResource("eq_preamp"));
        reverbView = (ImageView) rootView.findViewById(skin.getIdResource("eq_reverb"));

        bassBoostVolume = (TextView) rootView.findViewById(skin.getIdResource("vol_bass_boost"));
        trebleBoostVolume = (TextView) rootView.findViewById(skin.getIdResource("vol_treble_boost"));
        preampVolume = (TextView) rootView.findViewById(skin.getIdResource("vol_preamp"));
        reverbVolume = (TextView) rootView.findViewById(skin.getIdResource("vol_reverb"));

        // Applies an enabled state that may have been set before these views existed.
        onEffectsToggled(effectsEnabled);// set effects widget state
    }


    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try{
            listener = (EffectsListener) context;
        }
        catch (ClassCastException cce){
            Logger.errorWithThrowable("EqualizerEffectsFragment", "Fragment context doesn't support EffectsFragmentListener", cce);
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * set widgets to disabled or enabled state
     *
     * @param enabled if true => set enabled state else disabled state
     */
    public void onEffectsToggled(boolean enabled) {
        // Before the view exists only the flag is stored, and the pressed state is cleared before
        // each slider is enabled or disabled.
        effectsEnabled = enabled;
        if (rootView != null) {
            bassBoostView.setPressed(false);
            trebleBoostView.setPressed(false);
            preampView.setPressed(false);
            reverbView.setPressed(false);

            bassBoostView.setEnabled(enabled);
            trebleBoostView.setEnabled(enabled);
            reverbView.setEnabled(enabled);
            preampView.setEnabled(enabled);

            if (limitButton != null) {
                limitButton.setEnabled(enabled);
            }
        }
    }

    /**
     * Does nothing until the view exists. The bass and treble labels use the dB pattern and the
     * reverb label shows the bare number. For example, a preamp of 0.75 gives Math.round(0.75 *
     * 200 / 2) = 75 and the label 75%.
     */
    public void refreshValueLabels() {
        if (rootView != null) {
            UiUtils.setSeekBarProgress(
                    bassBoostView,
                            bassBoostVolume,
                            bassBoost,
                            String.format(dbPattern, bassBoost));

            UiUtils.setSeekBarProgress(
                    trebleBoostView,
                    trebleBoostVolume,
                    trebleBoost,
                    String.format(dbPattern, trebleBoost));

            UiUtils.setSeekBarProgress(
                    reverbView,
                    reverbVolume,
                    reverb,
                    String.valueOf(reverb));

            // preamp factor 0..2 shown as slider 0..200 percent
            UiUtils.setSeekBarProgress(
                    preampView,
                    preampVolume,
                    Math.round(preamp * 200.0F / 2.0F),
                    Math.round(preamp * 200.0F / 2.0F) + "%");
        }
    }

    /**
     * Called from onStart. Binding errors are logged, and the labels and enabled state are still
     * applied. The enabled state comes from the host's isEqualizerEnabled, so the activity must
     * implement EqualizerHost.
     */
    public void applyEffectValues() {
        // on this moment view is not exist
        if (rootView != null) {

            try {
                // effect ids: 10 preamp, 11 bass boost, 12 treble boost, 13 reverb
                bindSlider(bassBoostView, bassBoostVolume, 11, 15);
                // The bass, treble and reverb sliders run 0..15, and the preamp slider runs 0..200
                // so its progress reads directly as a percent.
                bindSlider(trebleBoostView, trebleBoostVolume, 12, 15);
                bindSlider(preampView, preampVolume, 10, 200);
                bindSlider(reverbView, reverbVolume, 13, 15);
            } catch (Exception e) {
                Logger.errorWithThrowable("EqualizerEffectsFragment", "Fail set eq value. Init effects.", e);
            }

            // The labels are set after binding, so each slider already has its maximum when its
            // progress is set.
            refreshValueLabels();

            EqualizerHost host = (EqualizerHost) getActivity();
            if (host != null) {
                onEffectsToggled(host.isEqualizerEnabled());
            }
        }
    }

    /**
     * The effect id is passed as the listener's band index, which is how onBandChanged tells the
     * sliders apart.
     */
    private void bindSlider(ImageView sliderView, TextView valueView, int controller, int maxValue) {
        UiUtils.setSeekBarMax(sliderView, maxValue);
        UiUtils.setSeekBarChangeListener(sliderView, new BandSeekListener(skin.getSkinContext(), controller,
                valueView, this));
    }

    @Override
    public void onStart() {
        super.onStart();
        applyEffectValues();
    }

    /**
     * Called during a touch drag on any effect slider: it clears the controller's preset and
     * notifies the host. It needs the fragment to be attached to an activity that implements
     * EqualizerHost.
     */
    @Override
    public void onBandDragging() {
        presets.clearPreset(getActivity());
        ((EqualizerHost) getActivity()).onEqualizerChanged();
    }

    @Override
    public void onBandChanged(TextView textView, int bandIndex, int progress) {

        getActivity();

        // Switches on the effect id given in bindSlider, and an unknown id changes nothing.
        switch (bandIndex) {

            case 10: // preamp
                textView.setText(progress + "%");
                // Progress 0..200 becomes a factor 0..2: progress 150 gives 150 / 200 * 2 = 1.5,
                // with the label 150%.
                preamp = progress / 200.0F * 2.0F;
                if (listener != null) {
                    listener.onPreampChanged(preamp);
                }
                break;

            case 11: // bass boost
                textView.setText(String.format(dbPattern, progress));
                // Stored as raw progress, and the label uses the dB pattern with the same number.
                bassBoost = progress;
                if (listener != null) {
                    listener.onBassBoostChanged(bassBoost);
                }
                break;

            case 12: // treble boost
                textView.setText(String.format(dbPattern, progress));
                trebleBoost = progress;
                if (listener != null) {
                    listener.onTrebleBoostChanged(trebleBoost);
                }
                break;

            case 13: // reverb
                // Reverb is stored and shown as plain progress, with no dB formatting.
                textView.setText(String.valueOf(progress));
                reverb = progress;
                if (listener != null) {
                    listener.onReverbChanged(reverb);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Nothing happens at drag start or stop, so unlike BandsFragment this leaves parent touch
     * interception as it is.
     */
    @Override
    public void onDragStarted() {
    }

    @Override
    public void onDragStopped() {
    }

    /**
     * Reads all values from the shared controller into the fields, and the sliders change only
     * when refreshValueLabels runs. lampOn follows isLimitPreamp, and preamp comes straight from
     * the controller's field.
     */
    public void loadEffectValues() {
        bassBoost = presets.getBassBoostLevel();
        trebleBoost = presets.getTrebleBoostLevel();
        lampOn = presets.isLimitPreamp();
        preamp = presets.preamp;
        reverb = presets.getPreampLevel(); // stored under the preamp name, as the player reads it
    }
}
