/*
 * Keeps a headless fragment bound to PlaybackService while its activity is started, and hands the
 * service interface to the hosting activity. obtain finds the single fragment stored under a tag,
 * or adds one. onStart starts and binds the service, and onStop unbinds it. When the connection
 * callback fires, it wraps the binder and tells the listener that onAttach took from the activity.
 * The service field is null before connection and after disconnection, and isPlaying answers false
 * in those states.
 */
package com.galrovex.nrg.player.playback.service.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.utils.Logger;

public final class PlaybackServiceFragment extends Fragment {

	public interface PlaybackServiceListener {
	    public void onServiceReady(IPlaybackService playbackService);
    }
    
    private static final String PLAYBACK_SERVICE_FRAGMENT_TAG = "NRG::PlaybackServiceFragment";
   
    /**
     * Returns null for a finishing activity. A newly added fragment is committed asynchronously
     * and allowing state loss, so it can be added even after the activity saved its state.
     */
    public static PlaybackServiceFragment obtain(final FragmentActivity activity) {
        PlaybackServiceFragment result = null;
        if (activity.isFinishing()) {
            result = null;
        } else {
            result = (PlaybackServiceFragment) activity.getSupportFragmentManager().findFragmentByTag(PLAYBACK_SERVICE_FRAGMENT_TAG);
            if (result == null) {
                result = new PlaybackServiceFragment();
                final FragmentManager fm = activity.getSupportFragmentManager();
                fm.beginTransaction().add(result, PLAYBACK_SERVICE_FRAGMENT_TAG).commitAllowingStateLoss();
            }
        }
        return result;
    }
    
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// If the fragment is detached, the listener is null and the service is stored without
			// any callback.
			PlaybackServiceFragment.this.service  = IPlaybackService.Stub.asInterface(service);
			if (listener != null)
				listener.onServiceReady(PlaybackServiceFragment.this.service);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Called when the service's process goes away. The binding itself stays registered
			// until unbindService is called.
			PlaybackServiceFragment.this.service  = null;
		}
	};
    
    private IPlaybackService service;  
    private PlaybackServiceListener listener;
	
    /**
     * Returns false when there is no connection, or when the remote call throws; in that case the
     * error is logged.
     */
    public final boolean isPlaying() {
        boolean result = false;
        if (service != null) {
            try {
                result = service.isPlaying();
            } catch (final Exception e) {
                Logger.errorWithThrowable("NRG::PlaybackServiceFragment", "Fail to check playing status", e);
            }
        }
        return result;
    }

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// Make sure that the hosting activity has implemented
        // the correct callback interface. If not, it's likely that we have
        // a programming error.
		if (!(activity instanceof PlaybackServiceListener)) {
            throw new RuntimeException(activity.toString() + " must implement OnCumulativeFragmentInteractionListener");
        }
		listener = (PlaybackServiceListener) activity;
	}
	
	@Override
	public final void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	@Override
    public final void onStart() {
        super.onStart();
        FragmentActivity activity = getActivity();
        if (activity != null) {        
        	bindPlaybackService(activity);
        }
    }

    @Override
    public final void onStop() {
    	unbindPlaybackService();
        super.onStop();
    }
        
	/**
	 * startService runs first so the service keeps running after unbinding. Bind flags of 0 mean
	 * binding alone does not create the service.
	 */
	public final void bindPlaybackService(final Activity context) {
        context.startService(new Intent(context, PlaybackService.class));
        context.bindService(new Intent().setClass(context, PlaybackService.class), connection, 0);
    }

    /**
     * Failures are logged instead of thrown, for example unbinding when not bound, or a null
     * activity.
     */
    public final void unbindPlaybackService() {
        try {
            getActivity().unbindService(connection);
        } catch (final Exception e) {
            Logger.errorWithThrowable(PLAYBACK_SERVICE_FRAGMENT_TAG, "Fail unbind scan media service", e);
        }
    }	
}
