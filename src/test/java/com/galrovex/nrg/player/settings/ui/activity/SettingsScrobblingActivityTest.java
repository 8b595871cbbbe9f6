package com.galrovex.nrg.player.settings.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.track.Track;
import com.galrovex.nrg.player.playback.service.engine.tracking.LastFmScrobbler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Switching scrobbling on makes the player report what it plays to the scrobbler app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScrobblingActivityTest {

    @Test
    public void simpleScrobblingOnReportsPlayedSongs() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsScrobblingActivity page = Robolectric.buildActivity(SettingsScrobblingActivity.class).setup().get();

        SettingsPages.click(page, app.getString(R.string.simple_lastfm_pref));
        LastFmScrobbler.getInstance(app).onPlay(app, new Track() {
            public String getArtist() { return "Artist"; }
            public String getAlbum() { return "Album"; }
            public String getTitle() { return "Song"; }
            public int getDuration() { return 200000; }
        }, 0);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent played = sent.get(sent.size() - 1);
        assertEquals("com.adam.aslfms.notify.playstatechanged", played.getAction());
        assertEquals("Song", played.getStringExtra("track"));
        // The scrobbler app is not installed, so its store page opens.
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
    }
}
