/*
 * Turns SeekBar callbacks for one slider into BandChangeListener calls that carry a fixed band
 * index and value label. Every progress change is passed on as onBandChanged. onBandDragging
 * follows only while a touch drag is in progress, which a flag set in onStartTrackingTouch and
 * cleared in onStopTrackingTouch keeps track of.
 */
package com.galrovex.nrg.player.equalizer.ui;

import android.content.Context;
import android.os.Vibrator;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrovex.nrg.player.utils.Logger;

/**
 * Processes EQ bands seek and it's lables<br/>
 * Implementation: OnSeekBarChangeListener
 */
public final class BandSeekListener implements SeekBar.OnSeekBarChangeListener {

	public interface BandChangeListener {

		void onBandChanged(TextView textView, int bandIndex, int progress);

		void onBandDragging();

		void onDragStarted();

		void onDragStopped();
	}

	private boolean tracking;
	private int band;
	private TextView volumeView;
	private Vibrator vibrator;
	private BandChangeListener listener;

	public BandSeekListener(Context context, int eqBand, TextView volumeView,
			BandChangeListener listener) {
		this.band = eqBand;
		this.volumeView = volumeView;
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		this.listener = listener;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Failures in the listener are logged, not thrown, so the slider keeps working and the
		// dragging callback below still runs.
		try {
			if (listener != null) {
				listener.onBandChanged(volumeView, band, progress);
			}
		} catch (Exception e) {
			Logger.errorWithThrowable("EQ", 
					"Fail set eq for " + band + " channel " + progress + " volume", e);
		}
		
		// The tracking flag, not fromUser, decides this, so progress that code sets while no drag
		// is active does not reach onBandDragging.
		if (tracking) {
			if (listener != null) {
				listener.onBandDragging();
			}
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (listener != null) {
			listener.onDragStopped();
		}
		tracking = false;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (listener != null){
			listener.onDragStarted();
		}
		tracking = true;
		vibrator.vibrate(30);
	}
}
