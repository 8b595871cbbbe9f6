/*
 * Headless fragment that keeps the playback service started and bound while its host activity is
 * started. obtainFragment finds it by tag or adds a new one. onStart binds and onStop unbinds. The
 * connection callback stores the AIDL interface and hands it to the host, which must implement
 * OnCumulativeFragmentInteractionListener. isPlaying reads the stored interface, so it reports
 * false until the connection is made.
 */
package com.galrovex.nrg.player.playback.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.playback.logic.background.PlaybackService;
import com.galrovex.nrg.player.utils.AppLog;

/**
 * Фрагмент отвечающий за связывание и обмен данными с сервисом воспроизведения.
 * <br> Для получения активного фрагмента нужно пользоваться статическим методом {@link #obtainFragment(android.support.v4.app.FragmentActivity)}.
 */
public class PlaybackServiceFragment extends Fragment {
	private IPlaybackService playbackService;
	private OnCumulativeFragmentInteractionListener listener;

	/**
	 * Returns false when the service is not connected or the remote call throws; the error is only
	 * logged.
	 */
	public boolean isPlaying() {
		boolean isPlaying = false;
		if (playbackService != null) {
			try {
				isPlaying = playbackService.isPlaying();
			} catch (Exception e) {
				AppLog.error("NRG::PlaybackServiceFragment", "Fail to check playing status", e);
			}
		}
		return isPlaying;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Casting here makes a host without the interface fail at attach time rather than when the
		// service connects.
		if (activity instanceof OnCumulativeFragmentInteractionListener) {
			listener = (OnCumulativeFragmentInteractionListener) activity;
		} else {
			throw new RuntimeException(activity.toString()
					+ " must implement OnCumulativeFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onStart() {
		super.onStart();

		final Activity activity = getActivity();
		if (activity != null) {
			bindPlaybackService(activity);
		}
	}

	@Override
	public void onStop() {
		unbindPlaybackService();
		super.onStop();
	}

	/**
	 * Stores the service interface when the service connects and passes it to the listener.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// The interface is stored either way, but the listener is notified only while the fragment
		// is attached.
		public void onServiceConnected(ComponentName className, IBinder service) {
			playbackService = IPlaybackService.Stub.asInterface(service);
			if (listener != null) {
				listener.onPlaybackServiceConnected(playbackService);
			}
		}

		// Only the stored interface is cleared and the listener gets no callback, so isPlaying
		// returns false from here on.
		public void onServiceDisconnected(ComponentName className) {
			playbackService = null;
		}
	};

	/**
	 * Запускает сервис воспроизведения и связывается с ним.
	 */
	public void bindPlaybackService(Activity activity) {
		// Starting the service first keeps it running after unbinding, and lets the bind below
		// with flags 0 (no auto-create) attach to the running instance.
		Intent playbackService = new Intent(activity, PlaybackService.class);
		activity.startService(playbackService);
		activity.bindService(new Intent().setClass(activity, PlaybackService.class), serviceConnection, 0);
	}

	public void unbindPlaybackService() {
		try {
			// Errors are logged and ignored, such as unbinding without a binding or having no
			// activity.
			getActivity().unbindService(serviceConnection);
		} catch (Exception e) {
			AppLog.error("NRG::PlaybackServiceFragment", "Fail unbind scan media service", e);
		}
	}

	/**
	 * Получает <b>текущий активный</b> PlaybackServiceFragment, либо создаёт новый.
	 */
	public static PlaybackServiceFragment obtainFragment(FragmentActivity activity) {
		PlaybackServiceFragment fragment = null;

		// Returns null for a finishing activity. Otherwise the tag lookup keeps one instance per
		// activity, and commitAllowingStateLoss allows the add even after state was saved.
		if (!activity.isFinishing()) {
			FragmentManager fm = activity.getSupportFragmentManager();
			fragment = (PlaybackServiceFragment) fm.findFragmentByTag("NRG::PlaybackServiceFragment");
			if (fragment == null) {
				fragment = new PlaybackServiceFragment();
				fm.beginTransaction().add(fragment, "NRG::PlaybackServiceFragment").commitAllowingStateLoss();
			}
		}

		return fragment;
	}

	public interface OnCumulativeFragmentInteractionListener {
		void onPlaybackServiceConnected(IPlaybackService playbackService);
	}
}
