/*
 * Lock-screen activity whose window can appear over the keyguard and wake the screen. onCreate
 * sets the show-when-locked and dismiss-keyguard window flags. It also takes a screen-bright wake
 * lock that also turns the screen on. onPause clears the dismiss flag; onResume re-adds it and
 * takes a new wake lock. The keyguard is therefore dismissed only while this activity is in the
 * foreground.
 */
package com.galrovex.nrg.player.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import com.galrovex.nrg.player.utils.Logger;

public class LockScreenActivity2_0 extends LockScreenActivity
{
	public void initServices()
	{
		try
		{
			Window window = getWindow();
			
			window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			
			PowerManager  pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        // The timed acquire releases the lock by itself after 3000 ms, so no release call is
	        // needed.
	        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Lockscreen 2.0");	
	        wakeLock.acquire(3000);
		}
		catch(Exception e)
		{
			// A failure is only logged, and onCreate continues without the flags.
			Logger.error("Lockscreen 2.0", "Fail set lockscreen window flags");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		initServices();
		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		PowerManager  pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Lockscreen 2.0");	
        // A new timed lock is taken on each resume, so the screen turns on again when the activity
        // returns.
        wakeLock.acquire(3000);
        
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}
}
