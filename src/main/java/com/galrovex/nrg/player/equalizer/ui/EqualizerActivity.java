/*
 * Hosts the skinned equalizer screen: it builds a tabbed pager of band and effect fragments,
 * receives their changes through the listener callbacks and passes each one to the shared
 * EqualizerController, then asks the playback service to refresh the player. The playback service
 * is requested in onPostResume and arrives later in onServiceReady, so it can still be null while
 * the user is already adjusting values. On/off toggles and overwrite saves run on a dedicated
 * audio-priority HandlerThread, and their results are posted back with runOnUiThread. The layout
 * is built twice over: once by initViews from onCreate, and again after onConfigurationChanged.
 * The current preset is shown on a preset button or in the title, depending on whether the skin
 * layout has a float button.
 */
package com.galrovex.nrg.player.equalizer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.equalizer.EqualizerTracker;
import com.galrovex.nrg.player.equalizer.core.EqualizerController;
import com.galrovex.nrg.player.equalizer.ui.fragment.BandsFragment;
import com.galrovex.nrg.player.equalizer.ui.fragment.EffectsFragment;
import com.galrovex.nrg.player.equalizer.ui.fragment.EqualizerHost;
import com.galrovex.nrg.player.equalizer.ui.fragment.ProEffectsFragment;
import com.galrovex.nrg.player.equalizer.ui.pager.EqualizerPagerAdapter;
import com.galrovex.nrg.player.license.License;
import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.playback.service.view.PlaybackServiceFragment;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.activity.NrgFragmentActivity;
import com.galrovex.nrg.player.utils.ui.UiUtils;
import com.galrovex.nrg.player.utils.ui.adapter.CursorListAdapter;
import com.galrovex.nrg.player.utils.ui.dialog.AbstractDialog;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.InputDialog;
import com.galrovex.nrg.player.utils.ui.dialog.ListDialog;
import com.galrovex.nrg.player.utils.ui.dialog.MessageDialog;
import com.galrovex.nrg.player.utils.ui.dialog.PresetDialog;
import com.galrovex.nrg.player.utils.ui.popup.BasePopup;
import com.galrovex.nrg.player.utils.ui.popup.FloatMenu;
import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.ui.jazzy.JazzyViewPager;
import com.galrovex.nrg.skins.ui.tutorial.HelpView;
import com.galrovex.nrg.skins.utils.Callback;
import com.galrovex.nrg.skins.utils.ImageUtils;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.Random;

/**
 * Equalizer Graphical interface 
 */
public class EqualizerActivity extends NrgFragmentActivity 
		implements BandsFragment.BandsListener, EffectsFragment.EffectsListener, EqualizerHost, ProEffectsFragment.ProEffectsCallback, PlaybackServiceFragment.PlaybackServiceListener, SkinController.SkinControllerOwner {

	/**
	 * Null until onServiceReady delivers the bound service; notifyBandVolume and finish check for
	 * null before use.
	 */
	IPlaybackService playbackService;
	/**
	 * Read and cleared by onPostResume, so the service is requested once per initViews run.
	 */
	boolean needsServiceBinding;

	EqualizerController equalizer;
	/**
	 * Started in onCreate and quit in onDestroy; its looper backs soundHandler.
	 */
	private HandlerThread soundThread;
	/**
	 * Runs posted jobs one at a time in posting order, so a toggle and a preset save never touch
	 * the controller concurrently from this handler.
	 */
	Handler soundHandler;
	EqualizerPagerAdapter pagerAdapter;

	/** text for presets button when no preset is selected */
	private String presetsLabel;
	/** activity title text */
	String titleText;

	/**
	 * Pager tab index read from preferences in onCreate; initViews uses it to choose the starting
	 * page.
	 */
	private int lastTab;
	
	TextView titleView;
	/**
	 * Non-null only when the skin layout has a float_button; every place that casts its adapter to
	 * CursorListAdapter assumes this menu exists whenever presetButton is null.
	 */
	BasePopup floatMenu;
	private View floatButton;
	private View backButtonLayout;

	/**
	 * Registered in onStart and unregistered in onStop; only the eject action produces the toast,
	 * even though the filter also lets mounted events through.
	 */
	private BroadcastReceiver mediaReceiver = new BroadcastReceiver() { 
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT) && ImageUtils.isActivityAlive(EqualizerActivity.this)) {
				Toast.makeText(EqualizerActivity.this, R.string.insert_sd_card, Toast.LENGTH_LONG).show();
			}
		}
	};
	/**
	 * Initialised at the top of onCreate, before any layout, id, typeface or string lookup goes
	 * through it.
	 */
	private SkinController skin = new SkinController();
	Button eqOnButton;
	View offLayout;
	Button presetButton;
	private Button saveButton;
	View helpView;

	JazzyViewPager viewPager;
	PageIndicator tabIndicator;

	PresetDialog presetMenu;

	/**
	 * One-shot flag so the entry ad from onServiceReady is shown at most once per activity
	 * instance.
	 */
	private boolean adsShown;
	/**
	 * Set inside the UI runnable posted by finish; the next finish call then skips the ad and
	 * really closes the activity.
	 */
	private boolean finishAdShown;
	
	/**
	 * The saved bundle is emptied before super.onCreate, so the fragment manager restores no old
	 * fragments and the pager adapter always creates fresh ones.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		skin.initWithUiPackage(getApplicationContext(), null);
		
		if (savedInstanceState != null) { savedInstanceState.clear(); }
		System.gc();
		super.onCreate(savedInstanceState);

		// Setting ui of equalizer activity
		setContentView(skin.inflateLayout("equalizer"));
		//Setting format of main window
		getWindow().setFormat(PixelFormat.RGBA_8888);

		//Create thread to change settings of equalizer
        soundThread = new HandlerThread("sound effects", Process.THREAD_PRIORITY_AUDIO);
        // The thread must be started before getLooper is called on the next line, because the
        // handler is bound to that looper.
        soundThread.start();
		soundHandler = new Handler(soundThread.getLooper());

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		// Shared controller instance; toggles, presets and effect levels all go through it.
		equalizer = EqualizerController.getInstance(this);

		//index of tab to show after opening eq
		lastTab = settings.getInt(getResources().getString(R.string.last_tab_in_eq), 0); 
		
		// Saving title for presets button
		presetsLabel = getResources().getString(R.string.presets);

		// Applies the stored keep-screen-awake preference to this activity's window.
		UiUtils.applyWakeScreenPref(this, settings);
		// assign orientation from stored value
		AndroidUtils.applySavedOrientation(this);

		// Must run last, because it reads skin, equalizer, lastTab and presetsLabel, which are set
		// above.
		initViews();
	}

	/**
	 * Back presses are consumed in steps: the first closes an open float menu, the next hides a
	 * visible help overlay, and only then does the activity handle back normally.
	 */
	@Override
	public void onBackPressed() {
		if (!dismissFloatMenu()) {
			boolean interrupted = false;
			if (isHelpVisible()) {
				interrupted = true;
				helpView.setVisibility(View.GONE);
			}
			if (!interrupted) {
				try {
					super.onBackPressed();
				} catch (IllegalStateException e) {
					// A state exception from the framework's back handling is logged instead of
					// crashing the activity.
					Logger.errorWithThrowable("Equalizer", "Fail to process back command for equalizer activity", e);
				}
			}
		}
	}
	
	/**
	 * FloatMenu decides whether the touch belongs to the open menu and otherwise hands it to
	 * touchDispatcher for normal delivery.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return FloatMenu.dispatchTouch(floatMenu, event, touchDispatcher );
	}

	private FloatMenu.TouchInterceptor touchDispatcher = new FloatMenu.TouchInterceptor() {
		@Override
		public boolean intercept(MotionEvent event) {
			// Calls the superclass directly; calling this.dispatchTouchEvent would loop back into
			// FloatMenu.dispatchTouch.
			return EqualizerActivity.super.dispatchTouchEvent(event);
		}
	};
	
	/**
	 * Returns true only when a menu was actually showing, which lets onBackPressed stop there.
	 */
	private boolean dismissFloatMenu() {
		boolean dismissed = false;
		if (floatMenu != null && floatMenu.isShowing()) {
			floatMenu.hideIfShowing();
			dismissed = true;
		}
		return dismissed;
	}

	/**
	 * Rebuilds every view reference, listener, the pager and its adapter; it runs from onCreate
	 * and again after a configuration change has inflated a fresh layout.
	 */
	private void initViews() {
				
		//change background
		skin.applyBackground(findViewById(skin.getIdResource("top")));

		// Set on every initViews run, so after a configuration change the next onPostResume
		// obtains the playback service again.
		needsServiceBinding = true;
		
		Typeface typefaceTitles = skin.getTypeface("neuropol.ttf");
		//set title of activity
		titleText = getResources().getString(R.string.equalizer);
		titleView = (TextView) findViewById(skin.getIdResource("activity_title"));
		titleView.setTypeface(typefaceTitles);
		titleView.setText(titleText);
		
		//Setting listener for clicking on title back button
		backButtonLayout = findViewById(skin.getIdResource("activity_title_back_layout"));
		backButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Skins differ: a layout with a close_help view uses a simple overlay closed by that
		// button, and one without it makes the whole help view clickable and may page through help
		// screens.
		helpView = findViewById(skin.getIdResource("help_main"));
		View closeHelp = findViewById(skin.getIdResource("close_help"));

		if (closeHelp != null) {
			Typeface tf = skin.getTypeface("betinasb_slave.ttf");
			closeHelp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					helpView.setVisibility(View.GONE);
					// Closing help brings back the "off" cover if the equalizer is disabled,
					// because the cover was hidden while help was visible.
					if (!equalizer.isEnabled()) {
						offLayout.setVisibility(View.VISIBLE);
					}
				}
			});
			
			// set type faces
			((TextView) findViewById(skin.getIdResource("onoffText"))).setTypeface(tf);
			((TextView) findViewById(skin.getIdResource("presetText"))).setTypeface(tf);
			((TextView) findViewById(skin.getIdResource("savePresetsText"))).setTypeface(tf);
			((TextView) findViewById(skin.getIdResource("frequencyText"))).setTypeface(tf);
			((TextView) findViewById(skin.getIdResource("close_help"))).setTypeface(tf);
			((TextView) findViewById(skin.getIdResource("show_on_text"))).setTypeface(tf);
		} else {
			helpView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Clears the first-run flag so the help overlay is not shown automatically
					// again.
					markHelpShown();
					if (!equalizer.isEnabled()) {
						offLayout.setVisibility(View.VISIBLE);
					}
					// Returns to the first tab, since the paging help may have switched to the
					// second tab.
					tabIndicator.setCurrentItem(0);
				}
			});
			
			if (helpView instanceof HelpView) {
				((HelpView) helpView).setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int arg0) { }
					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) { }
					@Override
					public void onPageSelected(int position) {
						// help pages from the fourth one describe the second tab
						if (position >= 3) {
							tabIndicator.setCurrentItem(1);
						} else {
							tabIndicator.setCurrentItem(0);
						}
					}
				});
			}
		}
		
		// show help first run
		boolean needTips = helpView != null && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show eq help", false);
		// offLayout is assigned further down in this method, so on the first run it is still null
		// here and is skipped; updateEnabledState later keeps it hidden while help is visible.
		if (needTips) {
			if (offLayout != null) {
				offLayout.setVisibility(View.GONE);	
			}
			helpView.setVisibility(View.VISIBLE);
		} else {
			// With no help to show, the flag is stored as false.
			markHelpShown();
		}
		
		// Create viewpager for fragments
		ViewGroup pagerLayout = (ViewGroup) findViewById(skin.getIdResource("pager"));
		// Clears the container so that a rebuild after a configuration change does not stack a
		// second pager on top of the old one.
		pagerLayout.removeAllViews();

		//configure tab indicator
		tabIndicator = skin.getTabIndicator();
		LinearLayout.LayoutParams tabParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		ViewGroup row = (ViewGroup) findViewById(skin.getIdResource("tabs"));
		// Skins without a separate "tabs" row place the indicator in the pager container itself.
		if (row == null) {
			row = pagerLayout;
		}

		// Removes any indicator left from a previous initViews run before adding the current one.
		row.removeAllViews();
		row.addView((View) tabIndicator, tabParams);

		//create layout for ViewPager
		viewPager = new JazzyViewPager(skin.getSkinContext());
		viewPager.setId(123);
		viewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.ZoomIn);

		pagerLayout.addView(viewPager);

		//create adapter for fragment work
		pagerAdapter = new EqualizerPagerAdapter(getSupportFragmentManager(), skin);
		// Keeps JazzyViewPager's position-to-object map in step with the adapter, which the pager
		// needs for its transition effect; destroyed pages are removed from the container by their
		// stored view.
		pagerAdapter.setPageListener(new EqualizerPagerAdapter.PageListener() {
			@Override
			public void onPageDestroyed(ViewGroup container, int position) {
				container.removeView(viewPager.getViewForPosition(position));
			}

			@Override
			public void onPageInstantiated(Object view, int position) {
				viewPager.setObjectForPosition(view, position);
			}
		});
		viewPager.setAdapter(pagerAdapter);
		// Keeps every page alive; for example, with three pages the limit is 2, so no fragment is
		// torn down while the user swipes between tabs.
		viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
		// Restores the tab that savePagerTab stored before the last stop.
		viewPager.setCurrentItem(lastTab);
		tabIndicator.setViewPager(viewPager);
		
		//Initialize button on/off eq
		eqOnButton = (Button) findViewById(skin.getIdResource("eq_on"));
		// The button is disabled until the background toggle finishes, so repeated taps cannot
		// queue several toggles at once.
		eqOnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				eqOnButton.setEnabled(false);
				soundHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// Flips the current state: a disabled equalizer is enabled and vice
							// versa, then the service is told the new state.
							equalizer.setEnabled(EqualizerActivity.this, !equalizer.isEnabled());
							savePagerTab();
							playbackService.onEqualizerChanged(equalizer.isEnabled());
						} catch (Exception e) {
							Logger.errorWithThrowable("Equalizer", "On/off eq failed", e);
						} finally {
							enableOnUiThread();
							final String eventName = equalizer.isEnabled() ? "on" : "off";
							EqualizerTracker.onPresetSelected(eventName);
						}
					}

					// Button views may only be touched on the UI thread, so the refresh is posted
					// there from the sound thread.
					private void enableOnUiThread() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (equalizer.isEnabled()) {
									updateOnOffButton("eq_on", "btn_ineq_lamp_on_color", true);
								} else {
									updateOnOffButton("eq_off", "btn_ineq_lamp_off_color", false);
								}
								eqOnButton.setEnabled(true);
							}
						});
					}
				});
			}
		});
		
		//Init layout of shape off eq
		offLayout = findViewById(skin.getIdResource("off_layout"));
		
		//Initialize float button
		floatButton = findViewById(skin.getIdResource("float_button"));
		if (floatButton != null) {
			//Initialize float menu for eq
			floatMenu = FloatMenu.create(this, skin,
					PresetAdapters.createAdapter(this, skin, "float_menu_item"),
					createFloatMenuListener(),
					new DialogCallback() {

						@Override
						public boolean onConfirm(String arg0) {
							// onPreExecute creates the input dialog on the UI thread first, and
							// doInBackground then builds the list: item 0 is the "create new"
							// label, followed by each stored name in single quotes; for example,
							// presets Rock and Jazz give [create new, 'Rock', 'Jazz'].
							new AsyncTask<String, Void, Object>() {
								
								InputDialog inputDialog;
								private String label;

								@Override
								protected Object doInBackground(String... arg0) {
									SavePresetListener saveListener = new NewPresetListener();
									inputDialog.setTitle(R.string.save);
									inputDialog.setMessageResource(R.string.dlg_msg_input_title);
									inputDialog.setListener(saveListener);
									String defaultName = EqualizerController.getDefaultPresetName(EqualizerActivity.this);
									inputDialog.setTextAndSelectAll(defaultName);
										
									ArrayList<String> names = EqualizerController.getPresetNames(EqualizerActivity.this);
									String[] items = new String[names.size() + 1];
									label = getResources().getString(R.string.create_new);
									items[0] = label;
									int i = 1;
									for (String name : names) {
										items[i++] = "'" + name + "'";
									}
									return items;
								}
								
								@Override
								protected void onPreExecute() {
									inputDialog = new InputDialog(EqualizerActivity.this, true) {
										@Override
										protected boolean validate(String preset) {
											// Reports whether the typed name already matches a
											// stored preset.
											return EqualizerController.presetExists(EqualizerActivity.this, preset);
										}
									};
								}
								
								@Override
								protected void onPostExecute(Object menuItems) {
									String[] items = (String[]) menuItems;
									SavePresetListener saveListener = new SavePresetListener();
									final MessageDialog overwriteDlg = new MessageDialog(EqualizerActivity.this);
									overwriteDlg.setTitle(R.string.overwrite);
									overwriteDlg.setMessageResource(R.string.overwrite_question);
									overwriteDlg.setYesTextResource(R.string.overwrite);
									overwriteDlg.setNoTextResource(R.string.cancel);
									overwriteDlg.setListener(saveListener);
										
									// The chooser list is used only when at least one preset
									// exists; with none, items has length 1 and the input dialog
									// opens directly.
									final ListDialog listDlg = items.length > 1 
											? new ListDialog(EqualizerActivity.this) 
											: null;
									AbstractDialog dialogToOpen = inputDialog;
									if (listDlg != null) {
										dialogToOpen = listDlg;
										listDlg.setTitle(R.string.presets);
										listDlg.setItems(items);
										listDlg.setListener(new DialogCallback() {
											@Override
											public boolean onConfirm(String name) {
												// Choosing the "create new" label opens the input
												// dialog; any other entry has its quotes stripped,
												// so "'Rock'" becomes "Rock", which is passed to the
												// overwrite dialog as its argument and its message
												// text.
												if (name.equals(label)) {
													inputDialog.show2();
												} else {
													overwriteDlg.setCallbackArg(name.substring(1, name.length() - 1));
													overwriteDlg.formatMessage(new String[] {name.substring(1, name.length() - 1)});
												}
												return true;
											}

											@Override
											public boolean onReject(String arg0) {
												return false;
											}
										});
									}
									
									// The task finishes asynchronously, so the dialog is shown
									// only if the activity is still alive by then.
									if (ImageUtils.isActivityAlive(EqualizerActivity.this)) {
										dialogToOpen.show2();
									}
								}
							}.execute("");
							Analytics.logEvent("");
							return false;
						}
						@Override
						public boolean onReject(String arg0) {
							return false;
						}
						
					}, R.string.save_effects);
			
			// Opens the float menu on tap; the menu itself lists, selects and saves presets.
			floatButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					floatMenu.showIfHidden();
				}
			});
		}
		
		//Init button of preset menu
		if (floatButton == null) {
			presetButton = (Button) findViewById(skin.getIdResource("eq_preset"));
			presetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// A new presets dialog is built on every tap and shares the float menu's
					// select and remove callback.
					presetMenu = new EqualizerPresetsTab(EqualizerActivity.this);
					presetMenu.setListener(createFloatMenuListener());
					presetMenu.show2();
					
				}
			});
			
			//Init button "save preset"
			saveButton = (Button) findViewById(skin.getIdResource("save"));
			// Runs the same choose-or-create save flow as the float menu's save entry, including
			// the quoted list and the input dialog used when no presets exist yet.
			saveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new AsyncTask<String, Void, Object>() {
						
						InputDialog inputDialog;
						private String label;

						@Override
						protected Object doInBackground(String... arg0) {
							SavePresetListener saveListener = new NewPresetListener();
							inputDialog.setTitle(R.string.save);
							inputDialog.setMessageResource(R.string.dlg_msg_input_title);
							inputDialog.setListener(saveListener);
							String defaultName = EqualizerController.getDefaultPresetName(EqualizerActivity.this);
							inputDialog.setTextAndSelectAll(defaultName);
								
							ArrayList<String> names = EqualizerController.getPresetNames(EqualizerActivity.this);
							String[] items = new String[names.size() + 1];
							label = getResources().getString(R.string.create_new);
							items[0] = label;
							int i = 1;
							for (String name : names) {
								items[i++] = "'" + name + "'";
							}
							return items;
						}
						
						@Override
						protected void onPreExecute() {
							inputDialog = new InputDialog(EqualizerActivity.this, true) {
								@Override
								protected boolean validate(String preset) {
									return EqualizerController.presetExists(EqualizerActivity.this, preset);
								}
							};
						}
						
						@Override
						protected void onPostExecute(Object menuItems) {
							String[] items = (String[]) menuItems;
							SavePresetListener saveListener = new SavePresetListener();
							final MessageDialog overwriteDlg = new MessageDialog(EqualizerActivity.this);
							overwriteDlg.setTitle(R.string.overwrite);
							overwriteDlg.setMessageResource(R.string.overwrite_question);
							overwriteDlg.setYesTextResource(R.string.overwrite);
							overwriteDlg.setNoTextResource(R.string.cancel);
							overwriteDlg.setListener(saveListener);
								
							final ListDialog listDlg = items.length > 1 
									? new ListDialog(EqualizerActivity.this) 
									: null;
							AbstractDialog dialogToOpen = inputDialog;
							if (listDlg != null) {
								dialogToOpen = listDlg;
								listDlg.setTitle(R.string.presets);
								listDlg.setItems(items);
								listDlg.setListener(new DialogCallback() {
									@Override
									public boolean onConfirm(String name) {
										if (name.equals(label)) {
											inputDialog.show2();
										} else {
											overwriteDlg.setCallbackArg(name.substring(1, name.length() - 1));
											overwriteDlg.formatMessage(new String[] {name.substring(1, name.length() - 1)});
										}
										return true;
									}

									@Override
									public boolean onReject(String arg0) {
										return false;
									}
								});
							}
							
							if (ImageUtils.isActivityAlive(EqualizerActivity.this)) {
								dialogToOpen.show2();
							}
						}
					}.execute("");
					Analytics.logEvent("");
				}
			});
		}
		
		//Displayed name of preset near title (or default name if it is not selected)
		equalizer.getPresetTitle(this, new Callback() {
			@Override
			public void onSuccess(Object presetObject) {
				final String preset = (String) presetObject;
				if (preset != null) {
					if (presetButton != null) {
						presetButton.setText(preset);
					} else {
						((CursorListAdapter) floatMenu.getAdapter()).setSelectedId(equalizer.getPresetId());
						// For example, a title text of "Equalizer" and a preset of "Rock" give
						// "Equalizer (Rock)".
						titleView.setText(String.format("%1$s (%2$s)", titleText, preset));
					}
				} else {
					onEqualizerChanged();
				}
				pagerAdapter.pauseAll();
				updateEnabledState(equalizer.isEnabled());
			}

			@Override
			public void onFailure() { /* do nothing */ }
		});
		
		// Refreshes the on/off button after the current layout pass, and again one second later
		// through the delayed copy below.
		eqOnButton.post(new Runnable() {
			@Override
			public void run() {
				if (equalizer.isEnabled()) {
					updateOnOffButton("eq_on", "btn_ineq_lamp_on_color", true);
				} else {
					updateOnOffButton("eq_off", "btn_ineq_lamp_off_color", false);
				}
			}
		});
		eqOnButton.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (equalizer.isEnabled()) {
					updateOnOffButton("eq_on", "btn_ineq_lamp_on_color", true);
				} else {
					updateOnOffButton("eq_off", "btn_ineq_lamp_off_color", false);
				}
			}
		}, 1000);
	}
	
	/**
	 * The flag makes the service request happen once after each initViews run instead of on every
	 * resume.
	 */
	@Override
	protected void onPostResume() { // support-v4 r7 has no onResumeFragments; this runs at the same point
		super.onPostResume();
		if (needsServiceBinding) {
			needsServiceBinding = false;
			// obtain playback service
			PlaybackServiceFragment.obtain(this);
		}
	}
	
	/**
	 * Replaces the label only while the button's current text color is non-zero, tints its
	 * compound drawables with the given skin color, and then applies the matching enabled state to
	 * the rest of the screen.
	 */
	final void updateOnOffButton(String label, String drawable, boolean on) {
		int buttonLabel = skin.getStringResource(label);
		if (eqOnButton.getCurrentTextColor() != 0) {
			eqOnButton.setText(buttonLabel);
		}

		int res = skin.getDrawableResource(drawable);
		UiUtils.tintCompoundDrawables(eqOnButton, res);

		updateEnabledState(on);
	}
	
	/**
	 * Both callbacks receive the preset id as a decimal string; a non-numeric argument makes
	 * parseInt in onReject throw.
	 */
	final DialogCallback createFloatMenuListener() {
		final EqualizerActivity activity = this;
		return new DialogCallback() {

			@Override
			public boolean onReject(String arg0) {
				int id = Integer.parseInt(arg0);
				// Removing the preset that is currently loaded also clears it from the controller
				// and resets the displayed label.
				if (id == equalizer.getPresetId()) {
					equalizer.clearPreset(activity);
					onEqualizerChanged();
				}
				return false;
			}
			
			@Override
			public boolean onConfirm(String arg0) {
				// Loads the preset asynchronously; the callback receives the id actually loaded,
				// and the no-preset id resets the labels on the UI thread.
				equalizer.loadPresetAsync(activity, Integer.valueOf(arg0), new Callback() {

					@Override
					public void onSuccess(Object result) {
						Integer id = (Integer)result;
						if (id != EqualizerController.getNoPresetId()) {
							//Log event of load preset
							String preset;
							// Ids above the band count are logged as "user"; lower ids are logged
							// by their built-in preset name.
							if (equalizer.getPresetId() > EqualizerController.getBandCount()) {
								preset = "user";
							} else {
								preset = EqualizerController.getPresetName(equalizer.getPresetId());
							}
							Analytics.logEvent(preset);
							
							pagerAdapter.resumeAll();
						}

						if (id != EqualizerController.getNoPresetId()) {
							equalizer.getPresetTitle(activity, new Callback() {
								
								@Override
								public void onSuccess(Object result) {
									final String preset = (String)result;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											pagerAdapter.releaseAll();
											if (preset != null) {
												if (presetButton != null) {
													presetButton.setText(preset);
												} else {
													((CursorListAdapter) floatMenu.getAdapter()).setSelectedId(equalizer.getPresetId());
													titleView.setText(String.format("%1$s (%2$s)", titleText, preset));
												}
											} else {
												onEqualizerChanged();
											}
										}
									});
								}
								
								@Override
								public void onFailure() { /* do nothing */ }
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onEqualizerChanged();
								}
							});
						}
					}
					
					@Override
					public void onFailure() { /* do nothing */ }
					
				});
				return true;
			}
		};
	}

	/**
	 * Stores false under the help key, so initViews skips the overlay on later runs.
	 */
	final void markHelpShown() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("show eq help", false).apply();
	}

	/**
	 * The "off" cover is shown only when the equalizer is disabled and help is not visible; preset
	 * and save controls follow the same enabled flag.
	 */
	private void updateEnabledState(boolean enabled) {
		pagerAdapter.setEnabledAll(enabled);

		offLayout.setVisibility(enabled || isHelpVisible() ? View.GONE : View.VISIBLE);
		if (presetButton != null) {
			presetButton.setEnabled(enabled);
			saveButton.setEnabled(enabled);
		}
		if (floatButton != null) {
			floatButton.setEnabled(enabled);
		}
	}

	private boolean isHelpVisible() {
		return helpView != null && helpView.getVisibility() == View.VISIBLE;

	}
	
	/**
	 * Reapplies the enabled state each time the screen becomes visible, because the controller's
	 * state can change while the activity is stopped.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.init();

		// Do we need to call this every time?
		Analytics.flush();

		//on/off eq
		updateEnabledState(equalizer.isEnabled());
		
		//register of media receiver (listener for media events)
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction (Intent.ACTION_MEDIA_EJECT);
		iFilter.addAction (Intent.ACTION_MEDIA_MOUNTED);
		// Media mount and eject broadcasts carry file: URIs, and without a data scheme the filter
		// would not match them.
		iFilter.addDataScheme ("file");
		registerReceiver(mediaReceiver, iFilter);

		//reload float menu cursor with presets changes
		reloadCursor();
	}
	
	/**
	 * Without a pro license, the first finish call shows an ad and returns without closing; the ad
	 * receives whether playback is stopped, and a null service counts as playing. If isPlaying
	 * throws, the error is logged and the activity finishes normally.
	 */
	@Override
	public void finish() {
		if (!License.isProUnlocked()) {
			if (!finishAdShown) {
				try {
					final boolean looping = playbackService == null || playbackService.isPlaying();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finishAdShown = true;
							AdManager.showAd(EqualizerActivity.this, EqualizerActivity.this, true, !looping, 8);
						}
					});
					return;
				} catch (Exception e) {
					Logger.errorWithThrowable("Equalizer", "Fail check if a song playing", e);
				}
			}
		}
		super.finish();
	}

	/**
	 * Stores the visible tab under the same key that onCreate reads into lastTab.
	 */
	final void savePagerTab() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putInt(getResources().getString(R.string.last_tab_in_eq), viewPager.getCurrentItem());
		editor.apply();
	}
	
	/**
	 * The layout is rebuilt in place rather than by recreating the activity: the old view and menu
	 * cursor are released first, then a fresh layout is inflated and initViews wires everything
	 * again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		savePagerTab();
		super.onConfigurationChanged(newConfig);
		cleanupView();
		closeFloatCursor();
		setContentView(skin.inflateLayout("equalizer"));
		initViews();
		pagerAdapter.releaseAll();
	}

	/**
	 * Mirrors onStart: the receiver registered there is unregistered here, and the help flag is
	 * cleared so the overlay is not shown on the next start.
	 */
	@Override
	protected void onStop() {
		dismissFloatMenu();
		savePagerTab();
		markHelpShown();

		unregisterReceiver(mediaReceiver);
		Analytics.pause();
		super.onStop();
	}

	/**
	 * Closes the adapter cursor of the current float menu; any error is logged so that teardown
	 * continues.
	 */
	private void closeFloatCursor() {
		if (floatMenu != null) {
			BasePopup menu = floatMenu;
			try {
				CursorListAdapter adapter = (CursorListAdapter) menu.getAdapter();
				if (adapter != null && adapter.getCursor() != null) {
					adapter.getCursor().close();
				}
			} catch (Exception e) {
				Logger.errorWithThrowable("NRG::NrgMenu", "Fail to close float menu cursor", e);
			}
		}
	}
	
	/**
	 * Quitting the looper drops any toggle or save job still queued on the sound thread.
	 */
	@Override
	protected void onDestroy() {
		cleanupView();
		closeFloatCursor();

		soundThread.quit();
		super.onDestroy();
	}
	
	private void cleanupView() {
		findViewById(skin.getIdResource("top"));
		SkinController.prepare();

		System.gc();
	}

	/**
	 * Shows the "no preset" state: the generic label on the preset button, or selected id 0 in the
	 * float menu with the plain title.
	 */
	@Override
	public final void onEqualizerChanged() {
		if (presetButton != null) {
			presetButton.setText(presetsLabel);
		} else {
			((CursorListAdapter) floatMenu.getAdapter()).setSelectedId(0);
			titleView.setText(titleText);
		}
	}
	
	@Override
	public boolean onSearchRequested() { return false; }

	@Override
	public final SkinController getController() {
		return skin;
	}

	/**
	 * Stores the service for later refresh calls and, without a pro license, shows the entry ad
	 * once; nextInt(1) always returns 0, so that branch runs on every first delivery.
	 */
	@Override
	public final void onServiceReady(IPlaybackService playbackService) {
		this.playbackService = playbackService;
		if (!License.isProUnlocked() && !adsShown) {
			adsShown = true;

			Random rand = new Random();
			int randomName = rand.nextInt(1);
			if (randomName == 0) {
				try {
					final boolean looping = playbackService == null || playbackService.isPlaying();
					AdManager.showAd(this, this, false, !looping, 7);
				} catch (Exception e) {
					Logger.errorWithThrowable("Equalizer", "Fail to show ads", e);
				}
			}
		}
	}
	
	
	/**
	 * Reload cursor of float menu with presets
	 */
	protected final void reloadCursor() {
		// Replaces the float menu's cursor with a fresh descending preset query; without a float
		// menu there is nothing to reload.
		if (floatMenu != null) {
			Cursor c = EqualizerController.getPresetCursorDesc(this);
			((CursorListAdapter) floatMenu.getAdapter()).swapCursor(c);
		}
	}
	
	//region of methods for work with equalizer
	//------------------------------------------------------------------------------
	/**
	 * This method setting for equalizer new volume and band
	 * @param hrz
	 * @param volume
	 */
	@Override
	public final void onBandLevelChanged(final int hrz, final int volume) {
		// The band level is applied asynchronously, and the player is refreshed only after the
		// controller reports success.
		equalizer.setBandLevel(this, hrz, volume, new Callback() {
		
			@Override
			public void onSuccess(Object arg0) {
				notifyBandVolume();
			}

			@Override
			public void onFailure() {
				Logger.error("Equalizer", "Fail to set eq band volume hrz = " + hrz + ", volumne = " + volume);
			}
		});
	}

	/**
	 * The player is refreshed only while the equalizer is enabled and the service is bound;
	 * otherwise the new value is only stored in the controller.
	 */
	private void notifyBandVolume() {
		if (equalizer.isEnabled() && playbackService != null) {
			try {
				playbackService.refreshPlayer();
			} catch (RemoteException e) {
				Logger.errorWithThrowable("Equalizer", "Fail set band volume", e);
			}
		}
	}

	@Override
	public final boolean isEqualizerEnabled() {
		return equalizer.isEnabled();
	}

	@Override
	public final void onPreampChanged(float value) {
		// Written straight to the controller field and persisted at once, then pushed to the
		// player like the other effect changes.
		equalizer.preamp = value;
		//save in preferences immediately
		PreferenceManager.getDefaultSharedPreferences(this).edit().putFloat("preamp pref float", value).apply();
		notifyBandVolume();
	}

	@Override
	public final void onBassBoostChanged(int value) {
		equalizer.setBassBoostLevel(this, value);
		notifyBandVolume();
	}
	
	@Override
	public final void onTrebleBoostChanged(int value) {
		equalizer.setVirtualizerLevel(this, value);
		notifyBandVolume();
	} 

	@Override
	public final void onReverbChanged(int value) {
		equalizer.setReverbLevel(this, value);
		notifyBandVolume();
	}

	@Override
	public final void onEffectChanged(int value) {
		equalizer.setEffectLevel(this, value);
		notifyBandVolume();
	}

	@Override
	public final void onPreampLimitToggled(final boolean isEnabled) {
		// Runs on a background task; the help toast is shown on the first three enables only, for
		// example a stored count of 2 shows the toast and stores 3, after which the test count < 3
		// fails.
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... arg0) {
				equalizer.setLimitPreamp(EqualizerActivity.this, isEnabled);
				notifyBandVolume();
				Analytics.logEvent(isEnabled ? "on" : "off");
				
				//Show compressor help on the first three uses
				boolean showCompressorHelp = false;
				if (isEnabled) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(EqualizerActivity.this);
					int showCompressorHelpCount = settings.getInt("show compressor help", 0);
					if (showCompressorHelpCount < 3) {
						showCompressorHelp = true;
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("show compressor help", ++showCompressorHelpCount).apply();
					}
				}
				return showCompressorHelp;
			}

			@Override
			protected void onPostExecute(Object obj) {
				boolean showCompressorHelp = (Boolean) obj;
				
				if (showCompressorHelp) {
					Toast.makeText(EqualizerActivity.this, R.string.help_equalizer_compressor_message, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	//Listener for saving equalizer preset
	class SavePresetListener implements DialogCallback {

		@Override
		public boolean onReject(String arg0) {
			return false;
		}
		
		/**
		 * Saves under the chosen name on the sound thread, overwriting a preset of the same name.
		 */
		@Override
		public boolean onConfirm(String arg0) {
			saveNamedPreset(arg0);
			return true;
		}
		
		/**
		 * The save runs on the sound thread and its label update is posted back to the UI thread;
		 * a null name resets the display to the no-preset state.
		 */
		protected final void saveNamedPreset(final String name) {
			soundHandler.post(new Runnable() {
				@Override
				public void run() {
					final long presetId = equalizer.savePreset(EqualizerActivity.this, name);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (name != null) {
								if (presetButton != null) {
									presetButton.setText(name);
								} else {
									((CursorListAdapter) floatMenu.getAdapter()).setSelectedId((int) presetId);
									titleView.setText(String.format("%1$s (%2$s)", titleText, name));
								}
							} else {
								onEqualizerChanged();
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Used by the input dialog for new names; unlike its parent, it saves asynchronously through
	 * the controller and reloads the menu cursor so the new preset appears in the list.
	 */
	final class NewPresetListener extends SavePresetListener {
		@Override
		public final boolean onConfirm(final String name) {
			equalizer.savePresetAsync(EqualizerActivity.this, name, new Callback() {
				@Override
				public void onSuccess(Object result) {
					final Long presetId = (Long)result;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (name != null) {
								if (presetButton != null) {
									presetButton.setText(name);
								} else {
									((CursorListAdapter) floatMenu.getAdapter()).setSelectedId(presetId.intValue());
									titleView.setText(String.format("%1$s (%2$s)", titleText, name));
								}
							} else {
								onEqualizerChanged();
							}
							reloadCursor();
						}
					});
				}
				@Override
				public void onFailure() { /* do nothing */ }
			});
			return true;
		}

		@Override
		public final boolean onReject(final String name) {
			// Asks before overwriting; confirming saves under the same name through the parent's
			// saveNamedPreset on the sound thread.
			MessageDialog overwriteDlg = new MessageDialog(EqualizerActivity.this);
			overwriteDlg.setTitle(R.string.overwrite);
			overwriteDlg.setMessageResource(R.string.overwrite_question);
			overwriteDlg.setYesTextResource(R.string.overwrite);
			overwriteDlg.setNoTextResource(R.string.cancel);
			overwriteDlg.setListener(new DialogCallback() {
				@Override
				public boolean onConfirm(String arg0) {
					saveNamedPreset(name);
					return true;
				}

				@Override
				public boolean onReject(String arg0) {
					return false;
				}
			});
			overwriteDlg.formatMessage(new String[] {name});
			return false;
		}
	}
}
