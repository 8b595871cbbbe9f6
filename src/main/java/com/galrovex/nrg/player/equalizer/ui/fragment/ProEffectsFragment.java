/*
 * Shows one skinned seek control for a single effect level, reports each change to the host
 * activity and tells it when a drag clears the preset. The level comes from the stored virtualizer
 * level in EqualizerSettings. The lifecycle sets things up in order: onAttach gets the host
 * callback and creates the presenter, onCreateView inflates the skin layout, onViewCreated loads
 * the level and wires the purchase button, and onStart binds the control. Between onResume and
 * onPause the presenter holds this fragment as its state listener and shows or hides the
 * "pro_layout" panel through showDisabled and showEnabled.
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
import com.galrovex.nrg.player.license.FeatureLogger;
import com.galrovex.nrg.player.billing.ui.UiBillingController;
import com.galrovex.nrg.player.equalizer.presenter.EqualizerPresenter;
import com.galrovex.nrg.player.equalizer.settings.EqualizerSettings;
import com.galrovex.nrg.player.equalizer.ui.BandSeekListener;
import com.galrovex.nrg.player.equalizer.ui.EqualizerStateListener;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.ui.UiUtils;
import com.galrovex.nrg.skins.SkinController;

public final class ProEffectsFragment extends Fragment implements EqualizerStateListener, BandSeekListener.BandChangeListener {

    /**
     * Stays null if the host activity does not implement ProEffectsCallback, so every use checks
     * for null first.
     */
    private ProEffectsCallback callback;

    private SkinController skinContext;
    private ViewGroup rootView;
    private String dbPattern;

    /**
     * Kept even while no view exists, so a call made before onViewCreated still takes effect when
     * that method applies it.
     */
    private boolean balanceEnabled = true;

    /**
     * Filled from settings by loadEffectValue and from drags by onBandChanged, then pushed to the
     * control by refreshEffectValue.
     */
    private int effectValue;

    private ImageView balanceView;
    /**
     * Created only once in onAttach and kept when the fragment is attached again.
     */
    EqualizerPresenter engine;
    private EqualizerSettings equalizerSettings;

    public static ProEffectsFragment newInstance() {
        return new ProEffectsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must implement SkinControllerOwner, or this cast throws
        // ClassCastException.
        skinContext = ((SkinController.SkinControllerOwner) getActivity()).getController();
        equalizerSettings = EqualizerSettings.getInstance(getActivity());
        // A non-null rootView is the guard that the public methods use to tell whether the views
        // exist yet.
        rootView = (ViewGroup) skinContext.inflateLayout("equalizer_pro_effects");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dbPattern = getResources().getString(R.string.db_pattern);
        // Only reads the level here; initEffects shows it on the control at onStart.
        loadEffectValue();
        balanceView = ((ImageView) rootView.findViewById(skinContext.getIdResource("eq_balance")));
        setBalanceEnabled(balanceEnabled);
        View button = rootView.findViewById(skinContext.getIdResource("getPro"));
        // Some skin layouts may not have this button.
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UiBillingController controller = new UiBillingController();
                    controller.purchaseItem(getActivity(), "pro");
                    FeatureLogger.logProRequest("effects");
                }
            });
        }
        FeatureLogger.trackProFeature("effects");
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // A ClassCastException is only logged, and the fragment then runs without a host
            // callback.
            callback = (ProEffectsCallback) context;
        } catch (ClassCastException e) {
            Logger.errorWithThrowable("EqualizerProEffectsFragment", "Fragment context doesn't support ProEffectsListener", e);
        }

        if (engine == null) {
            engine = new EqualizerPresenter(context.getApplicationContext());
        }
    }

    @Override
    public void onDetach() {
        // Cleared so later drag callbacks don't reach an activity that has been detached.
        callback = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with detach in onPause, so the presenter can change the pro panel only while the
        // fragment is resumed.
        engine.attach(this);
    }

    @Override
    public void onPause() {
        engine.detach();
        super.onPause();
    }

    public void setBalanceEnabled(boolean enabled) {
        balanceEnabled = enabled;
        if (rootView != null) {
            // Clears any pressed state before the enabled flag changes.
            balanceView.setPressed(false);
            balanceView.setEnabled(enabled);
        }
    }

    public void refreshEffectValue() {
        if (rootView != null) {
            UiUtils.setSeekBarProgress(balanceView, null, effectValue, null);
        }
    }

    public void initEffects() {
        if (rootView != null) {
            try {
                final ImageView balanceView = this.balanceView;
                // Band id 14 matches the only case that onBandChanged handles, so drags on this
                // control update effectValue.
                UiUtils.setSeekBarMax(balanceView, 30);
                BandSeekListener seekListener = new BandSeekListener(skinContext.getSkinContext(), 14, null, this);
                UiUtils.setSeekBarChangeListener(balanceView, seekListener);
            } catch (Exception e) {
                // A failed setup is only logged, and the method still refreshes the value and the
                // enabled state.
                Logger.errorWithThrowable("EqualizerProEffectsFragment", "Fail set eq value. Init effects.", e);
            }
            refreshEffectValue();
            if (callback != null) {
                // The control's enabled state follows whether the host's equalizer is on.
                setBalanceEnabled(callback.isEqualizerEnabled());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        initEffects();
    }

    public interface ProEffectsCallback extends EqualizerHost {

        void onEffectChanged(int value);

    }

    @Override
    public void onBandDragging() {
        // Every drag clears the stored preset before the host hears of the change.
        equalizerSettings.clearPreset(getActivity());
        if (callback != null) {
            callback.onEqualizerChanged();
        }
    }

    @Override
    public void onBandChanged(TextView valueTextView, int band, int level) {
        // Other bands are ignored. For example, level 20 on band 14 sets effectValue to 20 and
        // calls onEffectChanged(20).
        switch (band) {
            case 14:
                effectValue = level;
                if (callback != null) {
                    callback.onEffectChanged(effectValue);
                }
                break;
        }
    }

    @Override
    public void onDragStopped() {

    }

    @Override
    public void onDragStarted() {

    }

    public void loadEffectValue() {
        effectValue = equalizerSettings.getVirtualizerLevel();
    }

    @Override
    public void showDisabled() {
        // Needs the view from onCreateView. A visible panel means the effect is shown as
        // unavailable.
        View proView = rootView.findViewById(skinContext.getIdResource("pro_layout"));
        proView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showEnabled() {
        View proView = rootView.findViewById(skinContext.getIdResource("pro_layout"));
        proView.setVisibility(View.GONE);
    }
}
