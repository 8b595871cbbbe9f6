/*
 * Edits the tags of one song, or of all songs in an album, artist or genre, both in the audio
 * files (through jaudiotagger) and in the music content provider. onCreate reads the edit target
 * and row id from the intent, loads the stored values into the original* fields and shows them
 * decoded with the chosen charset; the encoding button decodes those originals again with another
 * charset. Saving runs SaveTagsTask: onPreExecute copies the field texts on the UI thread,
 * doInBackground rewrites file tags and then repoints or creates artist, album and genre rows, and
 * onPostExecute closes the screen. The original* fields, the row ids and overrideId are state
 * shared by the UI and the task.
 */
package com.galrovex.nrg.player.library.tags.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.license.License;
import com.galrovex.nrg.player.playback.ui.main.view.PlaybackActivity;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.EncodingUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.activity.NrgActivity;
import com.galrovex.nrg.player.utils.db.MusicContract.Album;
import com.galrovex.nrg.player.utils.db.MusicContract.Artist;
import com.galrovex.nrg.player.utils.db.MusicContract.Genre;
import com.galrovex.nrg.player.utils.db.MusicContract.Song;
import com.galrovex.nrg.player.utils.ui.UiUtils;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.ListDialog;
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;
import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class EditTagsActivity extends NrgActivity {

	/**
	 * Provider row ids of the song, album, artist and genre being edited; the save methods use
	 * them as the old ids whose songs get repointed, and resolveArtistId compares against artistId
	 * to tell its outer call from a nested one.
	 */
	private int artistId, albumId, songId, genreId;
	/**
	 * Cover path of the edited album, copied onto a new album row when a single song is moved to
	 * an album that does not exist yet.
	 */
	private String coverPath;

	/**
	 * Values as stored in the provider, before charset decoding; nulls become empty strings at the
	 * end of onCreate. Edited texts are compared against these to decide whether anything must be
	 * saved, and reset or a new encoding redraws the fields from them.
	 */
	String originalTitle, originalArtist, originalAlbum, originalGenre;
	/**
	 * Year and track as stored; intOrEmpty shows 0 as an empty field, and onPreExecute saves an
	 * empty field back as "0", so an untouched blank compares equal to String.valueOf(0).
	 */
	int originalYear, originalTrack;

	private String filePath;
	private Button saveButton, resetButton;
	private EditText titleEdit, artistEdit, genreEdit, albumEdit, yearEdit, trackNumberEdit;
	private TextView titleLabel, artistLabel, albumLabel, genreLabel, yearLabel, trackLabel;
	Button encodingButton;
	private CheckBox encodeAllCheckBox;
	private View titleBackLayout;
	private ViewGroup adContainer;

	private SkinController skinManager = new SkinController();

	private View adView;
	/**
	 * Album id set by a nested resolveArtistId call during a single-song save; -1 means not set.
	 * Once set it makes the outer resolveArtistId return it instead of saving an album again. It
	 * is not reset, and the activity finishes after each save.
	 */
	private int overrideId = -1;
	/** Genre name entered in genre mode, written to the files by renameGenreSongs. */
	private String renamedGenre;

	/**
	 * Charset value used to decode stored strings for display; starts as the intent's "encoding"
	 * extra and is turned into a button label by its index in encodingValues.
	 */
	String currentEncoding;
	/**
	 * Display names and charset values from two string arrays, kept as parallel lists: the name at
	 * index i belongs to the value at index i.
	 */
	ArrayList<String> encodingNames = new ArrayList<String>();
	ArrayList<String> encodingValues = new ArrayList<String>();
	private String originalEncoding;
	/**
	 * Kind of row being edited, from the "edit target" extra: 1 single song, 2 album, 3 artist, 4
	 * genre. Any other value matches no case in onCreate or the save task, so the fields stay
	 * empty and a save reports success without writing.
	 */
	int editTarget;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialised first, ahead of the layout inflation and the id lookups below that go
		// through this controller.
		skinManager.initWithUiPackage(getApplicationContext(), null);
		// fill encodings lists
		Resources res = getResources();
		String[] array = res.getStringArray(R.array.encoding_entries);
		encodingNames.clear();
		for (String val : array) {
			encodingNames.add(val);
		}
		array = res.getStringArray(R.array.encoding_values);
		encodingValues.clear();
		for (String val : array) {
			encodingValues.add(val);
		}
		AndroidUtils.applySavedOrientation(this);
		setContentView(skinManager.inflateLayout("edit_tags"));
		getWindow().setFormat(PixelFormat.RGBA_8888);
		// Binds the fields and listeners; it has to run before the switch below writes into the
		// edit texts.
		initViews();
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		UiUtils.applyWakeScreenPref(this, mPrefs);
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			editTarget = intent.getExtras().getInt("edit target");
			Cursor cursor;
			switch (editTarget) {

			case 1: // single song
				songId = intent.getExtras().getInt("song");
				originalEncoding = intent.getExtras().getString("encoding");
				currentEncoding = originalEncoding;
				// Column order matters: the reads below use indexes 1 to 11 of this projection.
				String[] cols = { "song._id",
						"song_title",
						"artist_title",
						"album_title",
						"year",
						"track",
						"path",
						"song_artist_id",
						"song_album_id",
						"album_cover",
						"genre_title",
						"song_genre_id" };
				cursor = getContentResolver().query(Song.CONTENT_URI, cols, "song._id = ?", new String[] { String.valueOf(songId) }, null);
				if (cursor != null) {
					// No such row: the activity is asked to finish; finish takes effect only after
					// onCreate returns, so the steps below still run.
					if (cursor.getCount() == 0) {
						cursor.close();
						finish();
					} else {
						cursor.moveToFirst();
						originalTitle = cursor.getString(1);
						originalArtist = cursor.getString(2);
						originalAlbum = cursor.getString(3);
						originalYear = cursor.getInt(4);
						originalTrack = cursor.getInt(5);
						filePath = cursor.getString(6);
						artistId = cursor.getInt(7);
						albumId = cursor.getInt(8);
						coverPath = cursor.getString(9);
						originalGenre = cursor.getString(10);
						genreId = cursor.getInt(11);
						cursor.close();
					}
					// Shows the stored values decoded with the intent's charset; a year or track
					// of 0 appears as an empty field.
					populateFields(originalTitle, originalAlbum, originalArtist, originalGenre, originalTrack, originalYear);
				}

				break;

			case 2: // album
				albumId = intent.getExtras().getInt("album");
				originalEncoding = intent.getExtras().getString("encoding");
				currentEncoding = originalEncoding;
				// Reads below use index 1 album title, 2 year, 3 artist title, 4 artist id, 5
				// cover path.
				cols = new String[] {
						"_id",
						"album_title",
						"year",
						"artist_title",
						"song_artist_id",
						"album_cover" };
				cursor = getContentResolver().query(Album.CONTENT_URI, cols, "album._id = ?", new String[] { String.valueOf(albumId) }, null);
				if (cursor != null) {
					if (cursor.getCount() == 0) {
						cursor.close();
						finish();
					} else {
						cursor.moveToFirst();
						originalAlbum = cursor.getString(1);
						originalArtist = cursor.getString(3);
						originalYear = cursor.getInt(2);
						artistId = cursor.getInt(4);
						coverPath = cursor.getString(5);
						cursor.close();
					}
					// Album mode shows only artist, album and year; the checkbox lets the save
					// decode again the stored titles of all songs in the album.
					setupAlbumMode(originalAlbum, originalArtist, originalYear);
					encodeAllCheckBox.setText(getResources().getString(R.string.recode_all_album_songs));
					encodeAllCheckBox.setVisibility(View.VISIBLE);
				}
				break;

			case 3: // artist
				artistId = intent.getExtras().getInt("artist");
				originalEncoding = intent.getExtras().getString("encoding");
				currentEncoding = originalEncoding;
				cols = new String[] {
						"_id",
						"artist_title" };
				cursor = getContentResolver().query(Artist.CONTENT_URI, cols, "artist._id = ?", new String[] { String.valueOf(artistId) }, null);
				if (cursor != null) {
					if (cursor.getCount() == 0) {
						cursor.close();
						finish();
					} else {
						cursor.moveToFirst();
						originalArtist = cursor.getString(1);
						cursor.close();
					}
					// Artist mode shows only the artist; the checkbox lets the save decode again
					// the stored album and song titles of all the artist's songs.
					setupArtistMode(originalArtist);
					encodeAllCheckBox.setText(getResources().getString(R.string.recode_all_artist_songs));
					encodeAllCheckBox.setVisibility(View.VISIBLE);
				}
				break;

			case 4: // genre
				genreId = intent.getExtras().getInt("genre");
				originalEncoding = intent.getExtras().getString("encoding");
				currentEncoding = originalEncoding;
				cols = new String[] {
						"song_genre_id",
						"genre_title" };
				// The genre title is read from song rows by genre id, so the genre is found only
				// if at least one song uses it; the first matching row gives the title.
				cursor = getContentResolver().query(Song.CONTENT_URI, cols, "song_genre_id = ?", new String[] { String.valueOf(genreId) }, null);
				if (cursor != null) {
					if (cursor.getCount() == 0) {
						cursor.close();
						finish();
					} else {
						cursor.moveToFirst();
						originalGenre = cursor.getString(1);
						cursor.close();
					}
					setupGenreMode(originalGenre);
					// Genre mode reuses the artist wording for the checkbox; checking it makes the
					// save decode again the stored genre titles of the songs in that genre.
					encodeAllCheckBox.setText(getResources().getString(R.string.recode_all_artist_songs));
					encodeAllCheckBox.setVisibility(View.VISIBLE);
				}
				break;
			}
			// With nulls turned into empty strings, the save task can compare with equals without
			// null checks.
			originalTitle = originalTitle == null ? "" : originalTitle; //$NON-NLS-1$
			originalArtist = originalArtist == null ? "" : originalArtist; //$NON-NLS-1$
			originalGenre = originalGenre == null ? "" : originalGenre; //$NON-NLS-1$
			originalAlbum = originalAlbum == null ? "" : originalAlbum; //$NON-NLS-1$
			// Maps the charset value back to its display name through the parallel lists.
			encodingButton.setText(encodingNames.get(encodingValues.indexOf(currentEncoding)));
		}
		// The ad view is fetched only on a fresh start; onConfigurationChanged moves that same
		// view into each new layout.
		if (!License.isProUnlocked() && adContainer != null && savedInstanceState == null) {
			adView = AdManager.getAdView();
			if (adView != null) {
				adContainer.addView(adView);
			}
		}
	}

	/**
	 * Handles a configuration change in place: the field texts and checkbox are saved into a local
	 * Bundle, the skin layout is inflated again, the mode is applied again, and then the saved
	 * texts go back over what the mode setup wrote. Edit target 1 needs no setup call here because
	 * all its fields are restored from the bundle.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Bundle state = new Bundle();
		state.putString("title", titleEdit.getText().toString()); //$NON-NLS-1$
		state.putString("artist", artistEdit.getText().toString()); //$NON-NLS-1$
		state.putString("genre", genreEdit.getText().toString()); //$NON-NLS-1$
		state.putString("album", albumEdit.getText().toString()); //$NON-NLS-1$
		state.putString("track number", trackNumberEdit.getText().toString()); //$NON-NLS-1$
		state.putString("year", yearEdit.getText().toString()); //$NON-NLS-1$
		state.putString("encoding", encodingButton.getText().toString()); //$NON-NLS-1$
		state.putBoolean("encode all", encodeAllCheckBox.isChecked()); //$NON-NLS-1$
		// change layout
		setContentView(skinManager.inflateLayout("edit_tags")); //$NON-NLS-1$
		// init views
		initViews();
		switch (editTarget) {
		case 2:
			setupAlbumMode(originalAlbum, originalArtist, originalYear);
			encodeAllCheckBox.setText(getResources().getString(R.string.recode_all_album_songs));
			encodeAllCheckBox.setVisibility(View.VISIBLE);
			break;
		case 3:
			setupArtistMode(originalArtist);
			encodeAllCheckBox.setText(getResources().getString(R.string.recode_all_artist_songs));
			encodeAllCheckBox.setVisibility(View.VISIBLE);
			break;
		case 4:
			setupGenreMode(originalGenre);
			encodeAllCheckBox.setText(getResources().getString(R.string.recode_all_artist_songs));
			encodeAllCheckBox.setVisibility(View.VISIBLE);
			break;
		}
		// A view can have only one parent, so the ad view is detached from the old layout before
		// it is added to the new container.
		if (adView != null && adContainer != null) {
			if (adView.getParent() instanceof ViewGroup) {
				((ViewGroup) adView.getParent()).removeView(adView);
			}
			adContainer.addView(adView);
		}
		// Restored after the mode setup so that the user's edits win over the decoded originals
		// the setup methods write.
		titleEdit.setText(state.getString("title")); //$NON-NLS-1$
		artistEdit.setText(state.getString("artist")); //$NON-NLS-1$
		genreEdit.setText(state.getString("genre")); //$NON-NLS-1$
		albumEdit.setText(state.getString("album")); //$NON-NLS-1$
		trackNumberEdit.setText(state.getString("track number")); //$NON-NLS-1$
		yearEdit.setText(state.getString("year")); //$NON-NLS-1$
		encodingButton.setText(state.getString("encoding")); //$NON-NLS-1$
		encodeAllCheckBox.setChecked(state.getBoolean("encode all")); //$NON-NLS-1$
	}

	/**
	 * Looks up every view through skin resource ids and attaches the listeners; it runs on create
	 * and again after each layout inflation, so the fields always point at the current layout.
	 */
	private void initViews() {

		// grab needed elements: header label
		Typeface neuropol = SkinController.findTypeface("neuropol.ttf", this.getApplicationContext(), this.getApplicationContext()); //$NON-NLS-1$
		TextView headerText = ((TextView) this.findViewById(skinManager.getIdResource("activity_title"))); //$NON-NLS-1$
		headerText.setTypeface(neuropol);
		headerText.setText(getResources().getString(R.string.edit_tags));

		// grab needed elements: ad container
		adContainer = (ViewGroup) findViewById(skinManager.getIdResource("with_ads")); //$NON-NLS-1$
		saveButton = (Button) findViewById(skinManager.getIdResource("save")); //$NON-NLS-1$
		resetButton = (Button) findViewById(skinManager.getIdResource("reset")); //$NON-NLS-1$
		// grab root elements
		titleEdit = (EditText) findViewById(skinManager.getIdResource("title")); //$NON-NLS-1$
		artistEdit = (EditText) findViewById(skinManager.getIdResource("artist")); //$NON-NLS-1$
		genreEdit = (EditText) findViewById(skinManager.getIdResource("genre")); //$NON-NLS-1$
		albumEdit = (EditText) findViewById(skinManager.getIdResource("album")); //$NON-NLS-1$
		yearEdit = (EditText) findViewById(skinManager.getIdResource("year")); //$NON-NLS-1$
		trackNumberEdit = (EditText) findViewById(skinManager.getIdResource("track")); //$NON-NLS-1$
		titleLabel = (TextView) findViewById(skinManager.getIdResource("title_lbl")); //$NON-NLS-1$
		artistLabel = (TextView) findViewById(skinManager.getIdResource("artist_lbl")); //$NON-NLS-1$
		genreLabel = (TextView) findViewById(skinManager.getIdResource("genre_lbl")); //$NON-NLS-1$
		albumLabel = (TextView) findViewById(skinManager.getIdResource("album_lbl")); //$NON-NLS-1$
		yearLabel = (TextView) findViewById(skinManager.getIdResource("year_lbl")); //$NON-NLS-1$
		trackLabel = (TextView) findViewById(skinManager.getIdResource("track_lbl")); //$NON-NLS-1$
		encodingButton = (Button) findViewById(skinManager.getIdResource("encoding")); //$NON-NLS-1$
		encodeAllCheckBox = (CheckBox) findViewById(skinManager.getIdResource("encode_checkbox")); //$NON-NLS-1$

		titleBackLayout = findViewById(skinManager.getIdResource("activity_title_back_layout")); //$NON-NLS-1$
		titleBackLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The header back area opens the playback screen with the "not fresh launch" extra
				// set to true.
				Intent i = new Intent(EditTagsActivity.this, PlaybackActivity.class);
				i.putExtra("not fresh launch", true); //$NON-NLS-1$
				startActivity(i);
			}
		});

		resetButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reset drops both the edits and the charset choice: the original encoding comes
				// back first, then the fields are redrawn from the stored values with it.
				currentEncoding = originalEncoding;
				switch (editTarget) {
				case 1:
					populateFields(originalTitle, originalAlbum, originalArtist, originalGenre, originalTrack, originalYear);
					break;
				case 2:
					setupAlbumMode(originalAlbum, originalArtist, originalYear);
					break;
				case 3:
					setupArtistMode(originalArtist);
					break;
				case 4:
					setupGenreMode(originalGenre);
					break;
				}
				encodingButton.setText(encodingNames.get(encodingValues.indexOf(currentEncoding)));
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The save runs off the UI thread; the Integer argument is not read by the task.
				new SaveTagsTask().execute(1);
			}
		});

		encodingButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ListDialog encodingDialog = new ListDialog(EditTagsActivity.this);
				encodingDialog.setTitle(getResources().getString(R.string.tag_encoding));
				encodingDialog.setItems(encodingNames.toArray(new String[] {}));
				encodingDialog.setListener(new DialogCallback() {

					@Override
					public boolean onReject(String newValue) {
						return false;
					}

					@Override
					public boolean onConfirm(String newValue) {
						// The chosen name is mapped to its charset value, then the stored
						// originals are decoded again with it, which replaces any text typed in
						// the fields.
						currentEncoding = encodingValues.get(encodingNames.indexOf(newValue));
						switch (editTarget) {
						case 1:
							populateFields(originalTitle, originalAlbum, originalArtist, originalGenre, originalTrack, originalYear);
							break;
						case 2:
							setupAlbumMode(originalAlbum, originalArtist, originalYear);
							break;
						case 3:
							setupArtistMode(originalArtist);
							break;
						case 4:
							setupGenreMode(originalGenre);
						}
						encodingButton.setText(encodingNames.get(encodingValues.indexOf(currentEncoding)));
						Analytics.logEvent("edit tags"); //$NON-NLS-1$
						return true;
					}
				});
				encodingDialog.show2();
			}
		});
	}

	/**
	 * For every song whose stored artist title equals oldArtist, writes newArtist into the file.
	 * With the checkbox checked it also decodes the stored album and song titles with
	 * currentEncoding, saves them to the song row matched by path and writes them to the file;
	 * unchecked, encoderStorage stays null and only the artist field is written. Provider ids are
	 * left to saveArtist.
	 */
	protected final void renameArtistSongs(String oldArtist, String newArtist) {
		Cursor cursor = getContentResolver().query(Song.CONTENT_URI, new String[] { "path",
				"album_title",
				"song_title",
				"artist_title" }, "artist_title = ?", new String[] { oldArtist }, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				String[] encoderStorage = new String[2];
				ContentValues cv = new ContentValues();
				ContentResolver cr = getContentResolver();
				String[] selectionArgs = new String[1];
				// Read once before the loop, so every song is treated the same way.
				boolean updateDb = encodeAllCheckBox.isChecked();
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					String filePath = cursor.getString(0);
					if (updateDb) {
						encoderStorage[0] = cursor.getString(1);
						encoderStorage[1] = cursor.getString(2);
						EncodingUtils.decodeWithCharset(currentEncoding, encoderStorage);
						cv.put("album_title", encoderStorage[0]);
						cv.put("song_title", encoderStorage[1]);
						selectionArgs[0] = filePath;
						cr.update(Song.CONTENT_URI, cv, "path=?", selectionArgs);
					}
					writeTagsToFile(filePath, newArtist, encoderStorage[0], encoderStorage[1], null, null, null);
				}
			}
			cursor.close();
		}
	}

	/**
	 * The file receives the new genre name; when the checkbox is checked the stored genre title is
	 * re-decoded with currentEncoding. The new genre name reaches the genre table only through saveGenre.
	 */
	protected final void renameGenreSongs(String originalGenre) {
		Cursor cursor = getContentResolver().query(Song.CONTENT_URI, new String[] { "path", "genre_title" }, "genre_title = ?", new String[] { originalGenre }, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				String[] encoderStorage = new String[1];
				ContentValues cv = new ContentValues();
				ContentResolver cr = getContentResolver();
				String[] selectionArgs = new String[1];
				boolean updateDb = encodeAllCheckBox.isChecked();
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					String filePath = cursor.getString(0);
					if (updateDb) {
						encoderStorage[0] = cursor.getString(1);
						EncodingUtils.decodeWithCharset(currentEncoding, encoderStorage);
						cv.put("genre_title", encoderStorage[0]);
						selectionArgs[0] = filePath;
						cr.update(Song.CONTENT_URI, cv, "path=?", selectionArgs);
					}
					// The genre written comes from renamedGenre, not from the parameter;
					// doInBackground assigns it right before calling this method.
					writeTagsToFile(filePath, null, null, null, renamedGenre, null, null);
				}
			}
			cursor.close();
		}

	}

	/**
	 * Selects songs by both album title and artist title, so an album name shared by two artists
	 * affects only this artist's songs. Each file gets the new artist, album and year; with the
	 * checkbox checked the stored song title is decoded with currentEncoding, saved to the row
	 * matched by path and written to the file as well.
	 */
	protected final void renameAlbumSongs(String originalAlbum, String originalArtist,
			String newAlbum, final String newArtist, String year) {
		Cursor cursor = getContentResolver().query(Song.CONTENT_URI, new String[] { "path",
				"song_title",
				"album_title",
				"artist_title" }, "album_title = ? AND artist_title = ? ", new String[] { originalAlbum, originalArtist }, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				String[] encoderStorage = new String[1];
				ContentValues cv = new ContentValues();
				ContentResolver cr = getContentResolver();
				String[] selectionArgs = new String[1];
				boolean updateDb = encodeAllCheckBox.isChecked();
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					String filePath = cursor.getString(0);
					if (updateDb) {
						encoderStorage[0] = cursor.getString(1);
						EncodingUtils.decodeWithCharset(currentEncoding, encoderStorage);
						cv.put("song_title", encoderStorage[0]);
						selectionArgs[0] = filePath;
						cr.update(Song.CONTENT_URI, cv, "path=?", selectionArgs);
					}
					writeTagsToFile(filePath, newArtist, newAlbum, encoderStorage[0], null, year, null);
				}
			}
			cursor.close();
		}
	}

	/**
	 * Shows only the artist field, filled with the stored artist decoded with currentEncoding; the
	 * decoded text is read back from the same array.
	 */
	protected final void setupArtistMode(String artist) {
		String[] storage = { artist };
		EncodingUtils.decodeWithCharset(currentEncoding, storage);
		titleEdit.setVisibility(View.GONE);
		artistEdit.setText(storage[0]);
		albumEdit.setVisibility(View.GONE);
		genreEdit.setVisibility(View.GONE);
		yearEdit.setVisibility(View.GONE);
		trackNumberEdit.setVisibility(View.GONE);
		titleLabel.setVisibility(View.GONE);
		albumLabel.setVisibility(View.GONE);
		genreLabel.setVisibility(View.GONE);
		yearLabel.setVisibility(View.GONE);
		trackLabel.setVisibility(View.GONE);
	}

	/**
	 * Shows only the genre field, filled with the stored genre decoded with currentEncoding and
	 * read back from the same array.
	 */
	protected final void setupGenreMode(String genre) {
		String[] storage = { genre };
		EncodingUtils.decodeWithCharset(currentEncoding, storage);
		titleEdit.setVisibility(View.GONE);
		artistEdit.setVisibility(View.GONE);
		albumEdit.setVisibility(View.GONE);
		genreEdit.setText(storage[0]);
		yearEdit.setVisibility(View.GONE);
		trackNumberEdit.setVisibility(View.GONE);
		titleLabel.setVisibility(View.GONE);
		artistLabel.setVisibility(View.GONE);
		albumLabel.setVisibility(View.GONE);
		yearLabel.setVisibility(View.GONE);
		trackLabel.setVisibility(View.GONE);

	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.init();
		Analytics.flush();
	}

	@Override
	protected void onStop() {
		Analytics.pause();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shows artist, album and year; artist and album are decoded together through one array,
	 * element 0 artist and element 1 album.
	 */
	private void setupAlbumMode(String album, String artist, int year) {
		String[] storage = { artist, album };
		EncodingUtils.decodeWithCharset(currentEncoding, storage);
		titleEdit.setVisibility(View.GONE);
		artistEdit.setText(storage[0]);
		albumEdit.setText(storage[1]);
		genreEdit.setVisibility(View.GONE);
		yearEdit.setText(intOrEmpty(year));
		trackNumberEdit.setVisibility(View.GONE);
		titleLabel.setVisibility(View.GONE);
		genreLabel.setVisibility(View.GONE);
		trackLabel.setVisibility(View.GONE);

	}

	/**
	 * Fills all six fields for single-song mode. The four strings are decoded in one call and read
	 * back by position, so the array order title, artist, album, genre must match the reads below;
	 * note it differs from the parameter order.
	 */
	final void populateFields(String title, String album, String artist, String genre, int track, int year) {
		String[] storage = { title, artist, album, genre };
		EncodingUtils.decodeWithCharset(currentEncoding, storage);
		titleEdit.setText(storage[0]);
		artistEdit.setText(storage[1]);
		albumEdit.setText(storage[2]);
		genreEdit.setText(storage[3]);
		yearEdit.setText(intOrEmpty(year));
		trackNumberEdit.setText(intOrEmpty(track));
	}

	/**
	 * Turns a number that is not positive into an empty string: 7 gives "7", while 0 or -1 give
	 * "".
	 */
	private static CharSequence intOrEmpty(int track) {
		return track > 0 ? String.valueOf(track) : ""; //$NON-NLS-1$
	}

	/**
	 * Rewrites tag fields of one audio file with jaudiotagger; each null argument leaves that
	 * field untouched, so callers pass only what they change. Any exception, such as an unreadable
	 * file or a value the tag format rejects, is logged and swallowed, so callers cannot tell
	 * whether the file changed.
	 */
	public static void writeTagsToFile(String filepath, String artistTag, String albumTag, String titleTag, String genreTag, String yearTag, String trackTag) {
		try {
			File targetFile = new File(filepath);
			AudioFile f = AudioFileIO.read(targetFile);
			Tag tag = f.getTag();
			if (titleTag != null) {
				tag.setField(FieldKey.TITLE, titleTag);
			}
			if (artistTag != null) {
				tag.setField(FieldKey.ARTIST, artistTag);
			}
			if (albumTag != null) {
				tag.setField(FieldKey.ALBUM, albumTag);
			}
			if (genreTag != null) {
				tag.setField(FieldKey.GENRE, genreTag);
			}
			if (yearTag != null) {
				tag.setField(FieldKey.YEAR, yearTag);
			}
			if (trackTag != null) {
				tag.setField(FieldKey.TRACK, trackTag);
			}
			// Nothing reaches the file until commit.
			f.commit();
		} catch (Exception e) {
			Logger.errorWithThrowable("EditTags", "Fail save edited tags to file", e);  //$NON-NLS-1$//$NON-NLS-2$
		}
	}

	/**
	 * Fills cv for a song row: if an artist with this title exists its id goes into
	 * song_artist_id, otherwise the title itself goes into artist_title. Null is looked up as the
	 * empty title.
	 */
	public static void linkArtist(ContentResolver cr, String artistTag, ContentValues cv) {
		artistTag = (artistTag == null ? "" : artistTag); //$NON-NLS-1$
		String[] columns = new String[] { "_id" };
		Cursor cursor = cr.query(Artist.CONTENT_URI, columns, "artist_title = ?", new String[] { artistTag }, null); //$NON-NLS-1$
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			cv.put("song_artist_id", cursor.getLong(0));
		} else {
			cv.put("artist_title", artistTag);
		}
		cursor.close();
	}

	/**
	 * Like linkArtist for albums, but the lookup needs album title and artist title to match; tags
	 * doubles as the selection argument array, so its order album, artist follows the where
	 * clause.
	 */
	public static void linkAlbum(ContentResolver cr, String artistTag, String albumTag, ContentValues cv) {
		String[] tags = { albumTag, artistTag };
		tags[0] = (tags[0] == null ? "" : tags[0]); //$NON-NLS-1$
		tags[1] = (tags[1] == null ? "" : tags[1]); //$NON-NLS-1$
		String[] columns = new String[] { "_id" };
		Cursor cursor = cr.query(Album.CONTENT_URI, columns, "album_title = ? AND artist_title = ?", tags, null);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			cv.put("song_album_id", cursor.getLong(0));
		} else {
			cv.put("album_title", tags[0]);
		}
		cursor.close();
	}

	/**
	 * Ad lifecycle calls are forwarded only when an ad view was added.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			AdManager.onResume();
		}
	}

	@Override
	public void onPause() {
		if (adView != null) {
			AdManager.onPause();
		}
		super.onPause();
	}

	/**
	 * Runs a save in three steps: onPreExecute reads the field texts on the UI thread into the
	 * new* fields, doInBackground writes files and provider rows, and onPostExecute reports
	 * failure and finishes the activity. Which new* fields are filled depends on editTarget, and
	 * doInBackground reads only those for the same target; the others stay null.
	 */
	private final class SaveTagsTask extends AsyncTask<Integer, Integer, Boolean> {

		private SpinnerDialog progressDialog;
		private String newArtist;
		private String newAlbum;
		private String newYear;
		private String newTitle;
		private String newGenre;
		private String newTrack;

		@Override
		protected final Boolean doInBackground(Integer... params) {
			boolean result = true;
			switch (editTarget) {
			case 1:
				result = saveSong(result);
				break;
			case 2:
				// The year is compared as text, so a stored 0 and an empty field saved as "0"
				// count as equal.
				if (!newArtist.equals(originalArtist) || !newAlbum.equals(originalAlbum) || !newYear.equals(String.valueOf(originalYear))) {
					renameAlbumSongs(originalAlbum, originalArtist, newAlbum, newArtist, newYear);
					// songId 0 selects album-wide updates in saveArtist and saveAlbum.
					result = resolveArtistId(newArtist, artistId, newAlbum, newYear, 0) > 0;
				}
				break;
			case 3:
				if (!newArtist.equals(originalArtist)) {
					renameArtistSongs(originalArtist, newArtist);
					result = saveArtist(newArtist, null, null, artistId, 0, 0) > 0;
				}
				break;
			case 4:
				if (!newGenre.equals(originalGenre)) {
					// Must be set before renameGenreSongs, which writes this field into each file.
					renamedGenre = newGenre;
					renameGenreSongs(originalGenre);
					result = saveGenre(newGenre, genreId) > 0;
				}
				break;
			}
			return result;
		}

		/**
		 * Saves a single song when any of the six values changed: the file gets all six tags,
		 * resolveArtistId finds or creates the artist and album rows and returns the album id, and
		 * the song row then gets title, track, genre title and album id. Returns the incoming
		 * result on success; an album resolution of -1 or a failing update turns it false.
		 */
		private boolean saveSong(boolean result) {
			if (!newArtist.equals(originalArtist)
					|| !newAlbum.equals(originalAlbum)
					|| !newYear.equals(String.valueOf(originalYear))
					|| !newTitle.equals(originalTitle)
					|| !newGenre.equals(originalGenre)
					|| !newTrack.equals(String.valueOf(originalTrack))) {
				writeTagsToFile(filePath, newArtist, newAlbum, newTitle, newGenre, newYear, newTrack);
				int newAlbumId = resolveArtistId(newArtist, artistId, newAlbum, newYear, songId);
				if (newAlbumId != -1) {
					ContentValues songMetaValues = new ContentValues();
					songMetaValues.put("song_title", newTitle);
					songMetaValues.put("track", newTrack);
					songMetaValues.put("genre_title", newGenre);
					songMetaValues.put("song_album_id", newAlbumId);
					try {
						getContentResolver().update(Song.CONTENT_URI, songMetaValues, "song._id = " + songId, null);
						return result;
					} catch (Exception e) {
						Logger.errorWithThrowable("EditTags", "Can't save in song:", e);  //$NON-NLS-1$//$NON-NLS-2$
					}
				}
				result = false;
			}
			return result;
		}

		/**
		 * Moves songs of the old genre to a genre named newGenre and returns its id, or -1 if
		 * anything throws. An existing genre with that title is reused; otherwise a genre row is
		 * inserted and its id is parsed from the last path segment of the returned Uri.
		 */
		private int saveGenre(String newGenre, int genreId) {
			String sqlReplace;
			// With an old id of 0 or less the filter is null, and the update in the insert branch
			// then applies to every song row.
			if (genreId > 0) {
				sqlReplace = "song_genre_id = " + genreId; //$NON-NLS-1$
			} else {
				sqlReplace = null;
			}
			int newGenreId = -1;
			try {
				String[] columns = new String[] { "_id" };
				String genreWhereClause = "genre_title = ?"; //$NON-NLS-1$
				Cursor cursor = getContentResolver().query(Genre.CONTENT_URI, columns, genreWhereClause, new String[] { newGenre }, null);
				ContentValues cv = new ContentValues();
				if (cursor.getCount() != 0) {
					// we have existing genre
					cursor.moveToFirst();
					newGenreId = (int) cursor.getLong(0);
					cv.put("song_genre_id", newGenreId);
					// Existing genre: only songs with the old genre id are repointed; the old
					// genre row itself is not touched here.
					getContentResolver().update(Song.CONTENT_URI, cv, "song_genre_id = " + genreId, null);
				} else {
					// no that genre
					cv.put("genre_title", newGenre);
					Uri result = getContentResolver().insert(Genre.CONTENT_URI, cv);
					newGenreId = Integer.valueOf(result.getLastPathSegment());
					// cv still holds genre_title, so the songs receive both the new title and the
					// new id.
					cv.put("song_genre_id", newGenreId);
					getContentResolver().update(Song.CONTENT_URI, cv, sqlReplace, null);
				}
				cursor.close();
			} catch (Exception e) {
				Logger.errorWithThrowable("EditTags", "Can't save in genre:", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return newGenreId;
		}

		/**
		 * Returns the album id the edited songs should use: the edited album's id when album,
		 * artist and year are unchanged, overrideId when a nested call already resolved it, the id
		 * from saveAlbum otherwise, or -1 when the artist could not be saved. When the artistId
		 * argument equals the field the call is the outer one and may save the artist, which can
		 * call back here with the new artist id.
		 */
		private int resolveArtistId(String newArtist, int artistId, String newAlbum, String newYear, int toUpdateSongId) {
			int resultAlbumId = albumId;
			// Example, a single song moved from artist id 3 to an existing artist with id 9: the
			// outer call gets 3, equal to the field, so saveArtist runs; it calls back here with
			// 9, which skips this block, fails the unchanged test because 9 differs from 3, saves
			// the album (say id 12) and saveArtist stores 12 in overrideId; the outer call then
			// returns 12.
			if (!newArtist.equals(originalArtist)) {
				// artist tag was changed
				if (EditTagsActivity.this.artistId == artistId) {
					// selected artist is the real one for the song
					artistId = saveArtist(newArtist, newAlbum, newYear, artistId, EditTagsActivity.this.albumId, toUpdateSongId);
				}
			}
			// saveArtist returns -1 when it throws, so no album is resolved and the caller treats
			// the save as failed.
			if (artistId != -1) {
				// new artist is created or resolved
				if ((newAlbum.equals(originalAlbum) && artistId == EditTagsActivity.this.artistId && newYear.equals(String.valueOf(originalYear))) || overrideId != -1) {
					// album, artist and year are the same or already resolved
					if (overrideId >= 0) {
						resultAlbumId = overrideId;
					}
				} else {
					// save new album with existing artist and year
					resultAlbumId = saveAlbum(newAlbum, newYear, artistId, toUpdateSongId);
				}
			} else {
				// artists didn't saved
				resultAlbumId = -1;
			}
			return resultAlbumId;
		}

		/**
		 * Finds or creates the artist named newArtist and moves songs to it, returning its id or
		 * -1 if anything throws. oldAlbumId 0 means artist mode and songId 0 a multi-song edit; a
		 * non-zero songId hands album resolution to a nested resolveArtistId, whose result goes to
		 * overrideId. Album download tries are then reset to 0, for the old album when oldAlbumId
		 * is positive and for every album otherwise.
		 */
		private int saveArtist(String newArtist, String newAlbum, String newYear, int oldArtistId, int oldAlbumId, int songId) {
			String sqlReplace;
			if (oldAlbumId > 0) {
				sqlReplace = "song_album_id = " + oldAlbumId; //$NON-NLS-1$
			} else {
				sqlReplace = null;
			}
			int newArtistId = -1;
			try {
				String[] columns = new String[] { "_id" };
				String artistWhereClause = "artist_title = ?"; //$NON-NLS-1$
				Cursor cursor = getContentResolver().query(Artist.CONTENT_URI, columns, artistWhereClause, new String[] { newArtist }, null);
				ContentValues cv = new ContentValues();
				if (cursor.getCount() != 0) {
					// we have existing artist
					cursor.moveToFirst();
					newArtistId = (int) cursor.getLong(0);
					if (songId == 0) {
						// album editing
						cv.put("song_artist_id", newArtistId);
						// Existing artist, multi-song edit: songs of the old artist, limited to
						// the old album when oldAlbumId is positive, take the existing artist's
						// id.
						getContentResolver().update(Song.CONTENT_URI, cv, "song_artist_id = " + oldArtistId + (sqlReplace == null ? "" : " AND " + sqlReplace), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					} else {
						// single song editing
						overrideId = resolveArtistId(newArtist, newArtistId, newAlbum, newYear, songId);
					}
				} else {
					// no that artist
					if (oldAlbumId == 0) {
						// simple rename
						cv.put("artist_title", newArtist);
						// No such artist in artist mode: the artist row is renamed in place and
						// keeps its id, so song rows need no update.
						getContentResolver().update(Artist.CONTENT_URI, cv, "artist._id = " + oldArtistId, null);
						newArtistId = oldArtistId;
					} else {
						// add new artist and manage old ones
						ContentValues artistValues = new ContentValues();
						artistValues.put("artist_title", newArtist);
						// New artist row; its id is the last path segment of the Uri returned by
						// insert.
						newArtistId = Integer.valueOf(getContentResolver().insert(Artist.CONTENT_URI, artistValues)
								.getLastPathSegment());
						if (songId == 0) {
							cv.put("song_artist_id", newArtistId);
							// sqlReplace limits this to the old album's songs; it is null only for
							// a negative oldAlbumId, and then the update applies to every song.
							getContentResolver().update(Song.CONTENT_URI, cv, sqlReplace, null);
						} else {
							overrideId = resolveArtistId(newArtist, newArtistId, newAlbum, newYear, songId);
						}
					}
				}
				if (oldAlbumId > 0) { // album editing
					resetAlbumDownloadTry(oldAlbumId);
				} else {
					// reset download tries of all albums
					ContentValues tryReset = new ContentValues();
					tryReset.put("album_download_try", 0);
					getContentResolver().update(Album.CONTENT_URI, tryReset, null, null);
				}
				cursor.close();
			} catch (Exception e) {
				Logger.errorWithThrowable("EditTags", "Can't save in artist:", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return newArtistId;
		}

		/**
		 * Finds or creates the album named newAlbum and moves songs to it with the given artist
		 * id, returning the album id or -1 if anything throws. songId above 0 limits each song
		 * update to that one song; 0 applies them to all songs of the edited album. The album
		 * lookup matches the title only.
		 */
		private int saveAlbum(String newAlbum, String newYear, int artistId, int songId) {
			String sqlReplace;
			if (songId > 0) {
				sqlReplace = "song._id = " + songId;
			} else {
				sqlReplace = null;
			}
			int newAlbumId = -1;
			try {
				String[] columns = new String[] { "_id" };
				String albumWhereClause = "album_title = ?"; //$NON-NLS-1$
				Cursor cursor = getContentResolver().query(Album.CONTENT_URI, columns, albumWhereClause, new String[] { newAlbum }, null);
				ContentValues cv = new ContentValues();
				if (cursor.getCount() != 0) {
					// we have existing album, just replace album and artist ids
					cursor.moveToFirst();
					newAlbumId = cursor.getInt(0);
					cv.put("song_album_id", newAlbumId);
					cv.put("song_artist_id", artistId);
					// Existing album: songs of the edited album, or only the one song, take the
					// found album id and the given artist id.
					getContentResolver().update(Song.CONTENT_URI,
							cv,
							"song_album_id = " + albumId + (sqlReplace == null ? "" : " AND " + sqlReplace),  //$NON-NLS-1$//$NON-NLS-2$
							null);
					resetAlbumDownloadTry(newAlbumId);
				} else {
					// no that album
					if (songId == 0) {
						// we'll just update tag of old album
						cv.put("album_title", newAlbum);
						cv.put("album_download_try", 0);
						// Album mode with a new title: the edited album row is renamed in place
						// and keeps its id.
						getContentResolver().update(Album.CONTENT_URI, cv, "album._id = " + albumId, null);
						newAlbumId = albumId;
					} else {
						// create new album to assign changed song
						cv.put("album_title", newAlbum);
						cv.put("album_cover", coverPath);
						cv.put("album_download_try", 0);
						// Single song with a new title: a new album row is inserted with the
						// edited album's cover, and only that song is repointed to it.
						newAlbumId = Integer.valueOf(getContentResolver().insert(Album.CONTENT_URI, cv).getLastPathSegment());
						cv.clear();
						cv.put("song_album_id", newAlbumId);
						cv.put("song_artist_id", artistId);
						getContentResolver().update(Song.CONTENT_URI, cv, sqlReplace, null);
					}
				}
				// The year is stored on song rows, so a changed year is written to the songs now
				// on the resolved album, or only to the one song in single-song mode.
				if (!newYear.equals(String.valueOf(originalYear))) {
					// set year for songs of the resolved album
					cv.clear();
					cv.put("year", newYear);
					getContentResolver().update(Song.CONTENT_URI,
							cv,
							"song_album_id = " + newAlbumId + (sqlReplace == null ? "" : " AND " + sqlReplace), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							null);
				}
				cursor.close();
			} catch (Exception e) {
				Logger.errorWithThrowable("EditTags", "Can't save in artist:", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return newAlbumId;
		}

		/**
		 * Sets album_download_try back to 0 for one album row.
		 */
		private void resetAlbumDownloadTry(int albumId) {
			ContentValues tryReset = new ContentValues();
			tryReset.put("album_download_try", 0);
			getContentResolver().update(Album.CONTENT_URI, tryReset, "album._id = " + albumId, null);
		}

		/**
		 * Runs on the UI thread; the toast appears only for a failed save while the activity is
		 * alive, and the spinner is dismissed and the activity finished in both cases.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (!result) {
				if (ImageUtils.isActivityAlive(EditTagsActivity.this)) {
					Toast.makeText(EditTagsActivity.this, R.string.cant_save, Toast.LENGTH_LONG).show();
				}
			}
			progressDialog.dismissDialog();
			EditTagsActivity.this.finish();
		}

		/**
		 * Captures the field texts on the UI thread before doInBackground starts; an empty year or
		 * track becomes "0" to match String.valueOf of the stored ints.
		 */
		@Override
		protected final void onPreExecute() {
			progressDialog = new SpinnerDialog(EditTagsActivity.this, R.string.please_wait);
			progressDialog.show2();
			switch (editTarget) {
			case 1:
				newArtist = artistEdit.getText().toString();
				newAlbum = albumEdit.getText().toString();
				newYear = yearEdit.getText().toString();
				newTitle = titleEdit.getText().toString();
				newGenre = genreEdit.getText().toString();
				newTrack = trackNumberEdit.getText().toString();
				newYear = TextUtils.isEmpty(newYear) ? String.valueOf(0) : newYear;
				newTrack = TextUtils.isEmpty(newTrack) ? String.valueOf(0) : newTrack;
				break;
			case 2:
				newYear = yearEdit.getText().toString();
				newArtist = artistEdit.getText().toString();
				newAlbum = albumEdit.getText().toString();
				newYear = TextUtils.isEmpty(newYear) ? String.valueOf(0) : newYear;
				break;
			case 3:
				newArtist = artistEdit.getText().toString();
				break;
			case 4:
				newGenre = genreEdit.getText().toString();
				break;
			}
		}
	}
}
