/*
 * Shows the about screen: a title and slogan in a bundled font, the app version, a build date
 * rebuilt from a dotted resource string, and a five-row list whose row positions map to actions in
 * onListItemClick. Analytics is set up in onCreate, a session opens in onStart and closes in
 * onStop.
 */
package com.galrovex.nrg.player.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.util.Analytics;
import com.galrovex.nrg.player.util.AppUtils;

public class AboutActivity extends ListActivity
{
  private String helpLabel;
  private String versionHistoryLabel;
  private String checkUpdateLabel;
  private String creditsLabel;
  private String licensesLabel;
  private TextView dateBuildView;
  private TextView versionView;
  private String[] monthNames;
  private ViewGroup linkLayout;
  private TextView sloganView;

  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);

    // 1 is Window.FEATURE_NO_TITLE. Window features must be requested before setContentView, so
    // this call has to stay above the next one.
    requestWindowFeature(1);

    setContentView(R.layout.about);
    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change music volume while this
    // screen is in front.
    setVolumeControlStream(3);

    Analytics.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));

    Resources res = getResources();
    this.monthNames = res.getStringArray(R.array.monthes);
    this.checkUpdateLabel = res.getString(R.string.check_for_update);
    this.versionHistoryLabel = res.getString(R.string.version_history);
    this.helpLabel = res.getString(R.string.help);
    this.creditsLabel = res.getString(R.string.credits);
    this.licensesLabel = res.getString(R.string.licenses);

    Typeface neuropol = AppUtils.getTypeface(this, "neuropol.ttf");
    TextView title = (TextView)findViewById(R.id.activity_title);
    title.setTypeface(neuropol);
    title.setText(R.string.about);
    this.sloganView = ((TextView)findViewById(R.id.slogan));
    this.sloganView.setTypeface(neuropol);
    this.versionView = ((TextView)findViewById(R.id.version));
    this.dateBuildView = ((TextView)findViewById(R.id.date_build));

    this.linkLayout = ((ViewGroup)findViewById(R.id.link_layout));

    this.versionView.setText(AppUtils.getVersion(this));
    String date = getResources().getString(R.string.build_date);
    // The build date must have exactly three dot-separated parts with a numeric middle part. A
    // middle part of 3 selects monthNames[2], which is the third entry. Fewer parts, a non-numeric
    // month or a month outside the array's range will throw here and stop onCreate.
    String[] dateInfo = date.split("\\.");
    this.dateBuildView.setText(String.format("%1$s %2$s %3$s", new Object[] { dateInfo[0], this.monthNames[(Integer.parseInt(dateInfo[1]) - 1)], dateInfo[2] }));
    this.linkLayout.setOnTouchListener(new LinkTouchListener(this));

    // The label order in this array sets the list positions that onListItemClick switches on.
    // Reordering the labels without reordering the cases would start the wrong action.
    ArrayAdapter adapter = new ArrayAdapter(this, R.layout.about_list_item, R.id.item, new String[] { this.checkUpdateLabel, this.versionHistoryLabel, this.helpLabel, this.creditsLabel, this.licensesLabel });
    setListAdapter(adapter);
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    super.onListItemClick(l, v, position, id);
    // The cases follow the label array built in onCreate: 0 check for update, 1 version history, 2
    // help, 3 credits, 4 licenses.
    switch (position)
    {
    case 0:
      new CheckUpdateTask(this).execute(new Integer[] { Integer.valueOf(1) });
      break;
    case 1:
      startActivity(new Intent(this, VersionHistoryActivity.class));
      break;
    case 2:
        // Help is not a separate screen. PlaybackActivity is started with the action string "show
        // help", and it must recognise that exact string.
        Intent help = new Intent(this, PlaybackActivity.class);
        help.setAction("show help");
        startActivity(help);
        break;
    case 3:
      startActivity(new Intent(this, CreditsActivity.class));
      break;
    case 4:
      startActivity(new Intent(this, LicensesActivity.class));
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    Analytics.startSession(this);
    Analytics.dispatch();
  }

  @Override
  protected void onStop()
  {
    // The analytics session is closed before the superclass stop, which mirrors onStart, where it
    // opens after the superclass start.
    Analytics.stopSession(this);
    super.onStop();
  }
}
