/*
 * Shows an editor for the tags of one song, album or artist, chosen by the "edit target" extra,
 * and lets the user re-read the stored text in another character encoding before saving. onCreate
 * loads the parallel encoding name and value lists, inflates the skinned layout, binds the views,
 * and then reads the target row from the content provider into plain fields. The fill methods
 * render those fields through ActivityStyler.recode with currentEncoding and do not change them,
 * so picking another encoding or pressing reset always re-renders from the loaded values. Save
 * hands off to SaveTagsTask. The static helpers resolve artist and album ids for song values and
 * write tags into audio files, and the update methods rewrite every song of an artist or album.
 */
package com.galrovex.nrg.player.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.db.AlbumTable;
import com.galrovex.nrg.player.db.ArtistTable;
import com.galrovex.nrg.player.db.AudioStore;
import com.galrovex.nrg.player.ui.menu.ActionListener;
import com.galrovex.nrg.player.ui.menu.ContextMenu;
import com.galrovex.nrg.player.utils.ActivityStyler;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.player.utils.ConnectivityChecker;
import com.galrovex.nrg.player.utils.ListViewStyler;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.skins.SkinManager;

import java.util.ArrayList;

/**
 * Show tags and allow edit them
 */
public class EditTagsActivity extends NrgActivity {
    /**
     * Which kind of row is edited: 1 is a song, 2 an album, 3 an artist, matching getTargetType.
     * Reset, encoding selection and loading all switch on it, and any other value leaves the form
     * unfilled.
     */
    int editTarget;
    int songId;
    int albumId;
    int artistId;
    String albumCover;
    /**
     * Encoding used to render the stored strings. It starts equal to originalEncoding from the
     * intent, changes when an item in the encoding menu is picked, and reset sets it back.
     */
    String currentEncoding;
    String originalEncoding;
    /**
     * songTitle, albumTitle and artistName hold the text as read from the database. They are never
     * recoded in place, so each re-render starts again from the raw values.
     */
    String songTitle;
    String albumTitle;
    String artistName;
    int trackNumber;
    int year;
    int pendingIndex = -1;
    String filePath;
    private Button saveButton;
    private Button resetButton;
    private TextView titleLabel;
    private TextView artistLabel;
    private TextView albumLabel;
    private TextView yearLabel;
    private TextView trackLabel;
    Button encodingButton;
    private CheckBox encodeCheckBox;
    /**
     * Parallel lists filled from the encoding_entries and encoding_values resources. The display
     * name at index i belongs to the value at index i, and lookups convert between them with
     * indexOf on one list and get on the other.
     */
    ArrayList encodingNames = new ArrayList();
    ArrayList encodingValues = new ArrayList();
    private View titleBackLayout;
    EditText titleEdit;
    EditText artistEdit;
    EditText albumEdit;
    EditText yearEdit;
    EditText trackEdit;
    private ViewGroup adContainer;
    private View adView;
    private SkinManager skinManager = new SkinManager();

    /**
     * Used for year and track. Zero or a negative number gives "", so a track of 0 shows an empty
     * field while 7 shows "7".
     */
    private CharSequence formatNumber(int number) {
        return number > 0 ? String.valueOf(number) : "";
    }

    /**
     * Binds every widget through the ids the skin resolves, then wires the listeners. It must run
     * after setContentView and before loadEditTarget, because the fill methods and the encoding
     * button text use these fields.
     */
    private void initViews() {
        // Set custom font
        Typeface typeface = SkinManager.loadTypeface("neuropol.ttf",
                getApplicationContext(), getApplicationContext());

        TextView titleText = (TextView) findViewById(skinManager
                .findId("activity_title"));
        titleText.setTypeface(typeface);
        titleText.setText(getResources().getString(R.string.edit_tags));

        adContainer = (ViewGroup) findViewById(skinManager
                .findId("with_ads"));

        saveButton = (Button) findViewById(skinManager
                .findId("save"));
        resetButton = (Button) findViewById(skinManager
                .findId("reset"));
        titleEdit = (EditText) findViewById(skinManager
                .findId("title"));
        artistEdit = (EditText) findViewById(skinManager
                .findId("artist"));
        albumEdit = (EditText) findViewById(skinManager
                .findId("album"));
        yearEdit = (EditText) findViewById(skinManager
                .findId("year"));
        trackEdit = (EditText) findViewById(skinManager
                .findId("track"));
        titleLabel = (TextView) findViewById(skinManager
                .findId("title_lbl"));
        artistLabel = (TextView) findViewById(skinManager
                .findId("artist_lbl"));
        albumLabel = (TextView) findViewById(skinManager
                .findId("album_lbl"));
        yearLabel = (TextView) findViewById(skinManager
                .findId("year_lbl"));
        trackLabel = (TextView) findViewById(skinManager
                .findId("track_lbl"));
        encodingButton = (Button) findViewById(skinManager
                .findId("encoding"));
        encodeCheckBox = (CheckBox) findViewById(skinManager
                .findId("encode_checkbox"));
        titleBackLayout = findViewById(skinManager
                .findId("activity_title_back_layout"));

        // Tapping the title bar starts PlaybackActivity on top of this screen; it does not finish
        // this one.
        titleBackLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(EditTagsActivity.this,
                        PlaybackActivity.class);
                startActivity(intent);
            }
        });

        // Reset restores the encoding from the intent and re-renders from the loaded fields, which
        // discards any unsaved edits typed into the boxes.
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentEncoding = originalEncoding;
                // Update UI
                switch (editTarget) {
                    case 1:
                        fillSongFields(songTitle, albumTitle, artistName, trackNumber,
                                year);
                        break;
                    case 2:
                        fillAlbumFields(albumTitle, artistName, year);
                        break;
                    case 3:
                        fillArtistFields(artistName);
                        break;
                }
                // Turns the encoding value back into its display name through the parallel lists.
                encodingButton.setText((CharSequence) encodingNames
                        .get(encodingValues.indexOf(currentEncoding)));
            }
        });

        // The save work runs in SaveTagsTask, which is given this activity; execute is called with
        // the single argument 1.
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SaveTagsTask taskRunner = new SaveTagsTask(EditTagsActivity.this);
                taskRunner.execute(1);
            }
        });

        // A new menu is built on every click, so it always reflects the current encodingNames
        // list.
        encodingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ContextMenu contextMenu = createEncodingDialog();
                contextMenu.show();
            }
        });
    }

    /**
     * Adds one key to songValues. If an artist row has this exact title, its id goes in as
     * song_artist_id; if no row matches, the title itself goes in as artist_title. A null artist
     * becomes "" so the selection argument is never null. When several rows match, only the first
     * one is used. The cursor is closed here, but songValues stays with the caller.
     */
    public static void putArtistId(ContentResolver contentResolver, String artist,
                                   ContentValues songValues) {
        artist = (artist == null) ? "" : artist;

        String[] projection = new String[]{"_id"};
        String where = "artist_title = ?";

        String whereClause[] = {artist};
        Cursor artistlistcursor = contentResolver.query(ArtistTable.CONTENT_URI,
                projection, where, whereClause, null);

        if (artistlistcursor.getCount() != 0) {
            artistlistcursor.moveToFirst();
            // save songs artist id
            songValues.put("song_artist_id",
                    artistlistcursor.getLong(0));
        } else {
            // save songs artist title
            songValues.put("artist_title", artist);
        }

        artistlistcursor.close();
    }

    /**
     * Like putArtistId, but it matches album title and artist title together, so two albums with
     * the same name by different artists resolve to different rows. Example: album "A" by "B"
     * whose row has id 5 puts song_album_id 5; with no such row it puts album_title "A".
     */
    public static void putAlbumId(ContentResolver contentResolver, String artist,
                                  String album, ContentValues songValues) {
        artist = (artist == null) ? "" : artist;
        album = (album == null) ? "" : album;

        String[] projection = new String[]{"_id"};
        String where = "album_title = ? AND artist_title = ?";

        String whereClause[] = {album, artist};
        Cursor albumlistcursor = contentResolver.query(AlbumTable.CONTENT_URI,
                projection, where, whereClause, null);

        if (albumlistcursor.getCount() != 0) {
            albumlistcursor.moveToFirst();
            // save songs album id
            songValues.put("song_album_id",
                    albumlistcursor.getLong(0));
        } else {
            // save songs album title
            songValues.put("album_title", album);
        }

        albumlistcursor.close();
    }

    /**
     * Album form. The artist and album text is recoded with currentEncoding, the year goes through
     * formatNumber, and the title and track rows are hidden. The array holds artist and then
     * album, and the views read the same slots back after the recode call.
     */
    private void fillAlbumFields(String album, String artist, int year) {
        String[] src = {artist, album};
        ActivityStyler.recode(currentEncoding, src);

        titleEdit.setVisibility(View.GONE);
        artistEdit.setText(src[0]);
        albumEdit.setText(src[1]);
        yearEdit.setText(formatNumber(year));
        trackEdit.setVisibility(View.GONE);
        titleLabel.setVisibility(View.GONE);
        trackLabel.setVisibility(View.GONE);
    }

    /**
     * Song form. The parameters come in the order title, album, artist, but the array is built as
     * title, artist, album, and the views read those slots back after the recode. Nothing is
     * hidden here, so the song form shows the layout's default visibility.
     */
    private void fillSongFields(String title, String album, String artist,
                                int trackNumber, int year) {
        String[] src = {title, artist, album};
        ActivityStyler.recode(currentEncoding, src);

        titleEdit.setText(src[0]);
        artistEdit.setText(src[1]);
        albumEdit.setText(src[2]);
        yearEdit.setText(formatNumber(year));
        trackEdit.setText(formatNumber(trackNumber));
    }

    /**
     * Writes tags into the audio file at path through the Tag class, and each null argument leaves
     * that tag alone. Year and track are parsed with Integer.valueOf, so "2004" becomes 2004,
     * while "" or "abc" throws NumberFormatException. Every exception is logged and swallowed, so
     * the caller gets no error signal. Because save() comes last, a failure in any setter or parse
     * means nothing at all is written to the file.
     */
    public static void saveTagsToFile(String path, String artist, String album,
                                      String title, String year, String track) {
        try {
            com.ffmpeg.nrg.player.Tag tag = new com.ffmpeg.nrg.player.Tag(path);
            if (title != null) {
                tag.setTitle(title);
            }
            if (artist != null) {
                tag.setArtist(artist);
            }
            if (album != null) {
                tag.setAlbum(album);
            }
            if (year != null) {
                tag.setYear(Integer.valueOf(year).intValue());
            }
            if (track != null) {
                tag.setTrack(Integer.valueOf(track).intValue());
            }

            tag.save();

        } catch (Exception e) {
            Logger.error("EditTags",
                    "Fail save edited tags to file", e);
        }
    }

    /**
     * Builds the encoding chooser from the display names. Picking an item maps the name to its
     * value, re-renders the current form, updates the button label and sends an analytics event. A
     * long press is not consumed.
     */
    final ContextMenu createEncodingDialog() {
        ContextMenu contextMenu = new ContextMenu(this);
        contextMenu.setTitle(getResources().getString(R.string.tag_encoding));
        contextMenu.setItems((String[]) encodingNames.toArray(new String[0]));
        contextMenu.setListener(new ActionListener() {
            public boolean onItemLongSelected(String tag) {
                return false;
            }

            public boolean onItemSelected(String value) {
                // Looks up the value for the picked display name by shared index, then re-renders
                // from the loaded fields.
                currentEncoding = (String) encodingValues.get(encodingNames.indexOf(value));
                // update ui
                switch (editTarget) {
                    case 1:
                        fillSongFields(songTitle, albumTitle, artistName,
                                trackNumber, year);
                        break;
                    case 2:
                        fillAlbumFields(albumTitle, artistName, year);
                        break;
                    case 3:
                        fillArtistFields(artistName);
                        break;
                }
                encodingButton.setText((CharSequence) encodingNames
                        .get(encodingValues.indexOf(currentEncoding)));

                Analytics.trackEvent(EditTagsActivity.this,
                        "EditTags", "Convert Encoding", currentEncoding, 0);
                return true;
            }

        });
        return contextMenu;
    }

    /**
     * Applies the list theme, then reads the target from the intent extras. Each kind queries one
     * row by id, and values are taken by their position in the projection, so the getString and
     * getInt indexes must stay in line with the projection order. An empty result calls finish(),
     * yet the form is still filled from the current fields and the method runs to its end. A null
     * cursor skips the fill. Missing extras leave everything untouched, including the encoding
     * button text.
     */
    private void loadEditTarget() {
        // Load theme
        ListViewStyler.applyTheme(this, PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext()));
        // Load intent
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            editTarget = intent.getExtras().getInt("edit target");
            switch (editTarget) {
                case 1: {
                    songId = intent.getExtras().getInt("song");
                    originalEncoding = intent.getExtras().getString(
                            "encoding");
                    currentEncoding = originalEncoding;

                    // The positions used below are 0 _id, 1 song_title, 2 artist_title, 3
                    // album_title, 4 year, 5 track, 6 path, 7 song_artist_id, 8 song_album_id and
                    // 9 album_cover.
                    String[] projection = new String[]{
                            "_id",
                            "song_title",
                            "artist_title",
                            "album_title",
                            "year",
                            "track",
                            "path",
                            "song_artist_id",
                            "song_album_id",
                            "album_cover"};
                    String where = "song._id = ?";
                    Cursor songcursor = getContentResolver().query(
                            AudioStore.CONTENT_URI, projection,
                            where, new String[]{String.valueOf(songId)},
                            null);

                    if (songcursor != null) {
                        if (songcursor.getCount() == 0) {
                            songcursor.close();
                            finish();
                        } else {
                            songcursor.moveToFirst();
                            songTitle = songcursor.getString(1);
                            artistName = songcursor.getString(2);
                            albumTitle = songcursor.getString(3);
                            year = songcursor.getInt(4);
                            trackNumber = songcursor.getInt(5);
                            filePath = songcursor.getString(6);
                            artistId = songcursor.getInt(7);
                            albumId = songcursor.getInt(8);
                            albumCover = songcursor.getString(9);
                            songcursor.close();
                        }
                        fillSongFields(songTitle, albumTitle, artistName,
                                trackNumber, year);
                    }
                }
                break;
                case 2: {
                    albumId = intent.getExtras().getInt("album");
                    originalEncoding = intent.getExtras().getString(
                            "encoding");
                    currentEncoding = originalEncoding;

                    // Here position 2 is the year and 3 the artist title, so the reads below are
                    // not in column order.
                    String[] projection = new String[]{"_id",
                            "album_title", "year",
                            "artist_title", "song_artist_id",
                            "album_cover"};
                    String where = "album._id = ?";
                    Cursor albumcursor = getContentResolver().query(
                            AlbumTable.CONTENT_URI, projection,
                            where,
                            new String[]{String.valueOf(albumId)},
                            null);

                    if (albumcursor != null) {
                        if (albumcursor.getCount() == 0) {
                            albumcursor.close();
                            finish();
                        } else {
                            albumcursor.moveToFirst();
                            albumTitle = albumcursor.getString(1);
                            artistName = albumcursor.getString(3);
                            year = albumcursor.getInt(2);
                            artistId = albumcursor.getInt(4);
                            albumCover = albumcursor.getString(5);
                            albumcursor.close();
                        }
                        fillAlbumFields(albumTitle, artistName, year);
                        // Only the album and artist targets show this checkbox. The update methods
                        // read it to decide whether to recode the titles of every matching song.
                        encodeCheckBox.setText(getResources().getString(
                                R.string.recode_all_album_songs));
                        encodeCheckBox.setVisibility(View.VISIBLE);
                    }
                }
                break;
                case 3: {
                    artistId = intent.getExtras().getInt("artist");
                    originalEncoding = intent.getExtras().getString(
                            "encoding");
                    currentEncoding = originalEncoding;

                    String[] projection = new String[]{"_id",
                            "artist_title"};
                    String where = "artist._id = ?";
                    Cursor artistcursor = getContentResolver().query(
                            ArtistTable.CONTENT_URI, projection,
                            where,
                            new String[]{String.valueOf(artistId)},
                            null);

                    if (artistcursor != null) {
                        if (artistcursor.getCount() == 0) {
                            artistcursor.close();
                            finish();
                        } else {
                            artistcursor.moveToFirst();
                            artistName = artistcursor.getString(1);
                            artistcursor.close();
                        }
                        fillArtistFields(artistName);
                        encodeCheckBox.setText(getResources().getString(
                                R.string.recode_all_artist_songs));
                        encodeCheckBox.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }

            // These defaults are applied after the form has already been filled, so they matter
            // for later re-renders through reset or encoding selection and for code that reads the
            // fields afterward.
            songTitle = (songTitle == null) ? "" : songTitle;
            artistName = (artistName == null) ? "" : artistName;
            albumTitle = (albumTitle == null) ? "" : albumTitle;

            encodingButton.setText((CharSequence) encodingNames
                    .get(encodingValues.indexOf(currentEncoding)));
        }
    }

    /**
     * Each list is cleared before it is filled, so calling this again does not duplicate entries.
     * It must run before loadEditTarget, which looks up a display name from these lists.
     */
    private void loadEncodings() {
        Resources res = getResources();
        String[] _encodingNames = res.getStringArray(R.array.encoding_entries);
        encodingNames.clear();
        for (String name : _encodingNames) {
            encodingNames.add(name);
        }

        String[] _encodingValues = res.getStringArray(R.array.encoding_values);
        encodingValues.clear();
        for (String value : _encodingValues) {
            encodingValues.add(value);
        }

        ActivityStyler.setup(this);
    }

    /**
     * The result depends only on editTarget, because the incoming argument is overwritten in every
     * branch: 1 gives "song", 2 "album", 3 "artist", and anything else "".
     */
    protected String getTargetType(String type) {
        switch (editTarget) {
            case 1:
                type = "song";
                break;
            case 2:
                type = "album";
                break;
            case 3:
                type = "artist";
                break;
            default:
                type = "";
                break;
        }

        return type;
    }

    /**
     * For every song whose artist_title equals oldArtist, writes newArtist into the file tags.
     * When the checkbox is checked, the album and song titles are first recoded with
     * currentEncoding, stored back in the song row matched by path, and also written to the file.
     * When it is unchecked, both src slots stay null, so saveTagsToFile leaves the album and title
     * tags unchanged. The song rows' artist_title is not updated here.
     */
    protected void updateArtistSongs(String oldArtist, String newArtist) {
        String[] projection = new String[]{"path",
                "album_title", "song_title",
                "artist_title"};

        String where = "artist_title = ?";
        String[] whereArgs = {oldArtist};

        Cursor cur = getContentResolver().query(AudioStore.CONTENT_URI,
                projection, where, whereArgs, null);

        // src, values and newWhereArgs are reused across rows. In each checked iteration both src
        // slots and both ContentValues keys are overwritten before use, so nothing carries over
        // from the previous song.
        String[] src = new String[2];
        if (cur != null) {
            if (cur.getCount() > 0) {
                ContentValues values = new ContentValues();
                ContentResolver resolver = getContentResolver();
                String[] newWhereArgs = new String[1];
                boolean recodeAllSongs = encodeCheckBox.isChecked();

                cur.moveToFirst();

                while (!cur.isAfterLast()) {
                    String path = cur.getString(0);

                    if (recodeAllSongs) {
                        // get values
                        src[0] = cur.getString(1);
                        src[1] = cur.getString(2);

                        // encode
                        ActivityStyler.recode(currentEncoding, src);

                        // set new value
                        values.put("album_title", src[0]);
                        values.put("song_title", src[1]);

                        // save song
                        newWhereArgs[0] = path;
                        resolver.update(AudioStore.CONTENT_URI, values,
                                "path=?", newWhereArgs);
                    }

                    // save tags to file
                    saveTagsToFile(path, newArtist, src[0], src[1], null,
                            null);

                    cur.moveToNext();
                }
            }

            cur.close();
        }
    }

    /**
     * For every song whose album and artist match the old pair, writes the new artist, album and
     * year into the file. The song title is recoded and stored, both in the row matched by path
     * and in the file, only when the checkbox is checked. The track tag is never written here. A
     * non-numeric newYear makes saveTagsToFile write nothing for that file.
     */
    protected void updateAlbumSongs(String oldAlbum, String oldArtist,
                                    String newAlbum, String newArtist, String newYear) {
        String[] projection = new String[]{"path",
                "song_title", "album_title",
                "artist_title"};

        String where = "album_title = ? AND artist_title = ? ";
        String[] whereArgs = {oldAlbum, oldArtist};

        Cursor cur = getContentResolver().query(
                AudioStore.CONTENT_URI, projection, where, whereArgs,
                null);

        // There is a single slot for the song title. It stays null when the checkbox is unchanged
        // off, so the file's title tag is left as it is.
        String[] src = new String[1];

        if (cur != null) {
            if (cur.getCount() > 0) {
                ContentValues values = new ContentValues();
                ContentResolver resolver = getContentResolver();
                String[] newWhereArgs = new String[1];
                boolean recodeAllSongs = encodeCheckBox.isChecked();

                cur.moveToFirst();

                while (!cur.isAfterLast()) {
                    String path = cur.getString(0);

                    if (recodeAllSongs) {
                        // get values
                        src[0] = cur.getString(1);

                        // encode
                        ActivityStyler.recode(currentEncoding, src);

                        // set new value
                        values.put("song_title", src[0]);

                        // save song
                        newWhereArgs[0] = path;
                        resolver.update(AudioStore.CONTENT_URI, values,
                                "path=?", newWhereArgs);
                    }

                    // save tags to file
                    saveTagsToFile(path, newArtist, newAlbum, src[0], newYear,
                            null);

                    cur.moveToNext();
                }
            }

            cur.close();
        }
    }

    /**
     * Artist form: only the artist box is left visible, and its text is recoded with
     * currentEncoding from the loaded name.
     */
    protected void fillArtistFields(String artist) {
        String[] src = {artist};
        ActivityStyler.recode(currentEncoding, src);

        titleEdit.setVisibility(View.GONE);
        artistEdit.setText(src[0]);
        albumEdit.setVisibility(View.GONE);
        yearEdit.setVisibility(View.GONE);
        trackEdit.setVisibility(View.GONE);
        titleLabel.setVisibility(View.GONE);
        albumLabel.setVisibility(View.GONE);
        yearLabel.setVisibility(View.GONE);
        trackLabel.setVisibility(View.GONE);
    }

    /**
     * Returning false means the search key does not open a search on this screen.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * The order matters. The skin must be initialized before any findId or inflate call,
     * loadEncodings must run before loadEditTarget, Android requires requestWindowFeature before
     * setContentView, and initViews must bind the widgets before loadEditTarget fills them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        skinManager.init(getApplicationContext());

        Analytics.init(this,
                getResources().getString(R.string.trace_url),
                getResources().getString(R.string.trace_verification_code));

        loadEncodings();

        // Load style
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActivityStyler.applyStyle(this);

        // Init widgets
        setContentView(skinManager.inflate("edit_tags",
                (ViewGroup) null));
        getWindow().setFormat(PixelFormat.RGBA_8888);
        initViews();
        loadEditTarget();

        // Init ad
        if (!ConnectivityChecker.check() && adContainer != null
                && savedInstanceState == null) {
            adView = AdManager.createAdView(this, "edit-tags");
            if (adView != null)
                adContainer.addView(adView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause, and in onResume it is resumed only after
        // super.onResume, mirroring this order.
        if (adView != null)
            AdManager.pause(adView);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            AdManager.resume(adView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics.start here is paired with Analytics.stop in onStop, and a page view is
        // recorded each time the screen becomes visible.
        Analytics.start(this);
        Analytics.trackPage(this,
                "EditTags");
    }

    @Override
    protected void onStop() {
        Analytics.stop(this);
        super.onStop();
    }
}
