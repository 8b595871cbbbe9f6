/*
 * Edits the stored metadata of a song, album, artist or genre, chosen by the int extra "edit
 * target" (1 to 4), and writes the changes both into the audio files and into the app's content
 * provider. onCreate reads the current row into the title and id fields, then fills the edit boxes
 * through setAllFields, setSongFields, showArtistOnly or showGenreOnly, which first pass the text
 * through AppSetup.convertEncoding with currentEncoding; the encoding menu and the reset button
 * refill the boxes the same way. Save runs SaveTagsTask, whose saveTags compares the box text with
 * the loaded originals and, only on a difference, calls the recode helpers, saveTagsToFile and the
 * artist, album and genre resolvers before finishing the activity. The loaded titles and ids are
 * the shared baseline for both change detection and the database updates, and pendingAlbumId
 * carries an album id out of a nested saveArtist call.
 */
package com.galrovex.nrg.player.library.modules.tags.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ffmpeg.nrg.player.Tag;
import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.ActivityTracker;
import com.galrovex.nrg.player.ads.AdsHelper;
import com.galrovex.nrg.player.playback.ui.PlaybackActivity;
import com.galrovex.nrg.player.utils.AppSetup;
import com.galrovex.nrg.player.utils.FeatureUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.activity.NrgActivity;
import com.galrovex.nrg.player.utils.db.DbContracts;
import com.galrovex.nrg.player.utils.ui.UiUtils;
import com.galrovex.nrg.player.utils.ui.dialogs.ContextMenu;
import com.galrovex.nrg.player.utils.ui.dialogs.ContextMenuListener;
import com.galrovex.nrg.player.utils.ui.dialogs.WaitDialog;
import com.galrovex.nrg.skins.SkinManager;
import com.galrovex.nrg.skins.utils.ImageUtils;

import java.util.ArrayList;

public class EditTagsActivity extends NrgActivity {

	/**
	 * Values loaded in onCreate; saveTags compares the edit boxes against them, and reset and the
	 * encoding menu redisplay them. When the intent has extras, onCreate replaces null titles with
	 * "" so the equals checks in saveTags work.
	 */
	String songTitle;
	String albumTitle;
	String artistTitle;
	String genreTitle;
	/**
	 * Both ints are shown through formatIntOrEmpty and compared as String.valueOf text, so a
	 * stored 0 shows as an empty box and an empty box saved as "0" counts as unchanged.
	 */
	int    trackNumber;
	int    year;
	private String  filePath;

	/**
	 * Database ids of the edited record; which ones onCreate fills depends on editTarget (song
	 * fills artist, album, song and genre; album fills album and artist; artist and genre fill
	 * only their own), the rest stay 0.
	 */
	private int artistId;
	private int albumId;
	private int songId;
	private int genreId;
	// Album id resolved by a nested artist save, -1 if none
	private int pendingAlbumId = -1;
	/**
	 * Copied into the album row that saveAlbumForSong inserts when a single song moves to a new
	 * album title.
	 */
	private String albumCover;
	
	private Button saveButton;
	private Button resetButton;
	
	private EditText trackEdit;
	private EditText yearEdit;
	private EditText genreEdit;
	private EditText albumEdit;
	private EditText artistEdit;
	private EditText titleEdit;
	private CheckBox encodeAllCheckBox;

	private TextView trackLabel;
	private TextView yearLabel;
	private TextView genreLabel;
	private TextView albumLabel;
	private TextView artistLabel;
	private TextView titleLabel;
	
	private View     backLayout;
	
	Button encodingButton;
	/**
	 * Encoding value from the "encoding" extra; reset copies it back into currentEncoding, which
	 * the menu changes and every display and recode conversion uses.
	 */
	private String originalEncoding;
	String         currentEncoding;
	
	/**
	 * Parallel lists from R.array.encoding_entries and R.array.encoding_values: the name at index
	 * i is the label for the value at index i. Lookups take indexOf in one list and get in the
	 * other, so currentEncoding must be one of the loaded values.
	 */
	ArrayList encodingNames;
	ArrayList encodingValues;
	
	private View            adView;
	private ViewGroup       adContainer; 
	
	/**
	 * 1 = song, 2 = album, 3 = artist, 4 = genre, as read from the "edit target" extra; any other
	 * value leaves the boxes untouched and makes saveTags return true without writing.
	 */
	int editTarget;
	
	/**
	 * Resolves view ids and layouts by name; onCreate calls init before the first setContentView
	 * and initViews lookup.
	 */
	private SkinManager skinResources;
	
	public EditTagsActivity() {
		super();
		skinResources = new SkinManager();
		encodingNames  = new ArrayList();
		encodingValues = new ArrayList();
	}
	
	/**
	 * Updating track information in a file
	 * 
	 * @param filePath - Path to file
	 * @param artist - Artist title
	 * @param album - Album title
	 * @param title - Track title
	 * @param genre - Genre title
	 * @param year - Track year
	 * @param track - Track number
	 */
	public static void saveTagsToFile(String filePath, String artist, String album, String title, String genre, String year, String track) {
		// A null argument leaves that tag unchanged. Year and track go through Integer.valueOf, so
		// a non-numeric string throws before tag.save() and none of the setters are written; every
		// exception is only logged, so callers never learn of a failure, which is why saveTags
		// turns an empty year or track into "0".
		try {
			Tag tag = new Tag(filePath);
			
			if (title != null) {
				tag.setTitle(title);
			}
			if (artist != null) {
				tag.setArtist(artist);
			}
			if (album != null) {
				tag.setAlbum(album);
			}
			if (genre != null) {
				tag.setGenre(genre);
			}
			if (year != null) {
				tag.setYear(Integer.valueOf(year));
			}
			if (track != null) {
				tag.setTrack(Integer.valueOf(track));
			}

			tag.save();

		} catch (Exception ex) {
			Logger.error("EditTags", "Fail save edited tags to file", ex);
		}
	}
	

	/**
	 * Binds every view field by its skin id name and attaches the listeners;
	 * onConfigurationChanged calls it again after re-inflating the layout, because the fields
	 * would otherwise still point at the old views.
	 */
	private void initViews() {
		
		Typeface typeface = SkinManager.getTypeface("neuropol.ttf", getApplicationContext(), getApplicationContext());
		TextView titleTextView = (TextView) findViewById(skinResources.getId("activity_title"));
		titleTextView.setTypeface(typeface);
		titleTextView.setText(getResources().getString(R.string.edit_tags));
				
		adContainer = (ViewGroup) findViewById(skinResources.getId("with_ads"));
		saveButton = (Button) findViewById(skinResources.getId("save"));
		resetButton = (Button) findViewById(skinResources.getId("reset"));
		
		
		titleEdit = (EditText) findViewById(skinResources.getId("title"));
		artistEdit = (EditText) findViewById(skinResources.getId("artist"));
		genreEdit = (EditText) findViewById(skinResources.getId("genre"));
		albumEdit = (EditText) findViewById(skinResources.getId("album"));
		yearEdit = (EditText) findViewById(skinResources.getId("year"));
		trackEdit = (EditText) findViewById(skinResources.getId("track"));
				
		titleLabel = (TextView) findViewById(skinResources.getId("title_lbl"));
		artistLabel = (TextView) findViewById(skinResources.getId("artist_lbl"));
		genreLabel = (TextView) findViewById(skinResources.getId("genre_lbl"));
		albumLabel = (TextView) findViewById(skinResources.getId("album_lbl"));
		yearLabel = (TextView) findViewById(skinResources.getId("year_lbl"));
		trackLabel = (TextView) findViewById(skinResources.getId("track_lbl"));
		
		encodingButton = (Button) findViewById(skinResources.getId("encoding"));
		encodeAllCheckBox = (CheckBox) findViewById(skinResources.getId("encode_checkbox"));
		
		backLayout = findViewById(skinResources.getId("activity_title_back_layout"));
		// Opens PlaybackActivity with the "not fresh launch" flag instead of finishing this
		// screen.
		backLayout.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				Intent playbackActivityIntent = new Intent(EditTagsActivity.this, PlaybackActivity.class);
				playbackActivityIntent.putExtra("not fresh launch", true);
				startActivity(playbackActivityIntent);
			}
		});
		
		
		
		resetButton.setOnClickListener(new Button.OnClickListener() {
			public final void onClick(View v) {
				// Restoring the original encoding and redisplaying the loaded values discards any
				// typed edits for the current target.
				currentEncoding = originalEncoding;

				switch (editTarget) {
				case 1:
					setAllFields(songTitle, albumTitle, artistTitle,genreTitle,
									trackNumber, year);
					break;

				case 2:
					setSongFields(albumTitle, artistTitle, year);
					break;

				case 3:
					showArtistOnly(artistTitle);
					break;

				case 4:
					showGenreOnly(genreTitle);
					break;
				}
				// The label is the name at the index of currentEncoding in encodingValues.
				encodingButton.setText((CharSequence)encodingNames.get(encodingValues
						.indexOf(currentEncoding)));
			}
		});
		saveButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				// The argument is not read by doInBackground; the task takes everything from the
				// activity's fields and edit boxes.
				new SaveTagsTask().execute(1);

			}

		});

		encodingButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				
				ContextMenu contextMenu = new ContextMenu(EditTagsActivity.this);
				contextMenu.setTitle(getResources().getString(R.string.tag_encoding));
				
				// Items are display names; onItemClick receives the chosen name as itemId and maps
				// it back to a value through its index.
				contextMenu.setItems((String[])encodingNames.toArray(new String[0]));
				
				contextMenu.setListener(new ContextMenuListener() {
					@Override
					public boolean onItemLongClick(String itemId) {
						return false;
					}
					@Override
					public boolean onItemClick(String itemId) {
						
						currentEncoding = (String)encodingValues.get(encodingNames.indexOf(itemId));
						
							// The loaded values, not the current box text, are reconverted with
							// the chosen encoding, so typed edits are replaced.
							switch (editTarget) {
							case 1:
								setAllFields(songTitle, albumTitle, artistTitle,
										genreTitle, trackNumber, year);
								break;

							case 2:
								setSongFields(albumTitle, artistTitle, year);
								break;

							case 3:
								showArtistOnly(artistTitle);
								break;

							case 4:
								showGenreOnly(genreTitle);
								break;
							}
							encodingButton.setText((CharSequence)encodingNames.get(encodingValues.indexOf(currentEncoding)));
							ActivityTracker.trackEvent("EditTags", "Convert Encoding", currentEncoding);
							return true;
												
					}
				});
				
				contextMenu.show();
			}
		});
	}

	/**
	 * Set values for text edit boxes
	 * 
	 * @param album - Track album
	 * @param artist - Track artist
	 * @param year - Track year
	 */
	private void setSongFields(String album, String artist, int year) {
		// convertEncoding's results are read back from the same array, so the slots must stay in
		// this order: artist at 0, album at 1.
		String [] parameters = new String [] {artist, album};		
		AppSetup.convertEncoding(currentEncoding, parameters);

		// Album mode keeps only the artist, album and year boxes; the album and artist labels are
		// left as they are.
		trackEdit.setVisibility(View.GONE);
		artistEdit.setText(parameters[0]);
		albumEdit.setText(parameters[1]);
		genreEdit.setVisibility(View.GONE);
		yearEdit.setText(formatIntOrEmpty(year));
		titleEdit.setVisibility(View.GONE);
		titleLabel.setVisibility(View.GONE);
		genreLabel.setVisibility(View.GONE);
		trackLabel.setVisibility(View.GONE);
	}

	final void setAllFields(String title, String album, String artist, String genre, int track, int year) {
		
		// Slot order title, artist, album, genre must match the reads that follow.
		String [] parameters = new String [] {title, artist, album, genre};		
		AppSetup.convertEncoding(currentEncoding, parameters);

		titleEdit.setText(parameters[0]);
		artistEdit.setText(parameters[1]);
		albumEdit.setText(parameters[2]);
		genreEdit.setText(parameters[3]);
		yearEdit.setText(formatIntOrEmpty(year));
		trackEdit.setText(formatIntOrEmpty(track));
	}
	
	/**
	 * Values of zero or below show as an empty box, e.g. year 0 gives "" and 1999 gives "1999".
	 */
	private static CharSequence formatIntOrEmpty(int value) {
		return (value > 0) ? String.valueOf(value) : "";
	}

	
	/**
	 * Looks up the artist by exact title; on a match it puts its id under song_artist_id,
	 * otherwise it puts the title under artist_title. A null artist is searched as "". The cursor
	 * from query is used without a null check.
	 */
	public static void putArtistReference(ContentResolver content, String artist, ContentValues contentValues) {
		if (artist == null) {
			artist = "";
		}
		
		String [] projection = new String [] {android.provider.BaseColumns._ID};
		String selection = "artist_title = ?";
		
		Cursor check = content.query(DbContracts.Artists.CONTENT_URI, projection, 
			selection, new String [] {artist}, null);
		
		if (check.getCount() != 0) {
			check.moveToFirst();
			contentValues.put("song_artist_id", check.getLong(0));
		} else {
			contentValues.put("artist_title", artist);
		}
		
		check.close();
	}
	
	/**
	 * Like putArtistReference, but an album matches only when both album_title and artist_title
	 * equal the given strings; on a match the id goes under song_album_id, otherwise the title
	 * under album_title.
	 */
	public static void putAlbumReference(ContentResolver content, String artist, String album, ContentValues contentValues) {
		if (album == null) {
			album = "";
		}
		if (artist == null) {
			artist = "";
		}
		
		String [] projection = new String [] {android.provider.BaseColumns._ID};
		String selection = "album_title = ? AND artist_title = ?";
		
		Cursor check = content.query(DbContracts.Albums.CONTENT_URI, projection, 
			selection, new String [] {album, artist}, null);
		
		if (check.getCount() != 0) {
			check.moveToFirst();
			contentValues.put("song_album_id", check.getLong(0));
		} else {
			contentValues.put("album_title", album);
		}
		
		check.close();
	}
	
	/**
	 * Shows a wait dialog, runs saveTags on the background thread, then on the UI thread reports
	 * failure, logs the event and finishes the activity whether or not the save succeeded.
	 */
	private final class SaveTagsTask extends AsyncTask {
		private WaitDialog progressDialog;

		@Override
		protected final void onPreExecute() {
			progressDialog = new WaitDialog(EditTagsActivity.this, (byte) 0);
			progressDialog.show();
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			return saveTags();
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The toast appears only for a false result and only while the activity is still
			// alive.
			if (!(Boolean)result && ImageUtils.isActivityAlive(EditTagsActivity.this)) {
				Toast.makeText(EditTagsActivity.this, R.string.cant_save, Toast.LENGTH_LONG).show();
			}
			String.valueOf(EditTagsActivity.this.editTarget);
			ActivityTracker.trackEvent("EditTags", "Save tags data", EditTagsActivity.this.getTargetType());
			progressDialog.dismiss();
			finish();
		}
				
		/**
		 * Returns the album id the song or songs should end up in, or -1 when the artist step
		 * produced no id. If nothing relevant changed, the activity's albumId is returned
		 * unchanged. For example, with only the year changed, the artist step is skipped and
		 * saveAlbumForSong re-resolves the album by title and writes the year.
		 */
		private int saveArtistForSong(String artist, int artistId, String album, String year, int songId) {
			int currentArtistId = artistId;
			int currentAlbumId = albumId;
			
			if (!artist.equals(artistTitle)) {
				// saveArtist is entered only when the passed id equals the activity's artistId.
				// Nested calls from saveArtist pass the found or inserted artist id, so they go on
				// to the album step instead.
				if (EditTagsActivity.this.artistId == currentArtistId) {
					// If we need to split songs to another Artists
					currentArtistId = saveArtist(artist, album, year, currentArtistId, currentAlbumId, songId);
				}
			}
			if (currentArtistId == -1) {
				return -1;
			}
			// Any of a changed album title, a changed artist id, a changed year text or an album
			// already resolved by a nested call triggers the album step.
			if (!album.equals(albumTitle) || currentArtistId != EditTagsActivity.this.artistId || !year.equals(String.valueOf(EditTagsActivity.this.year)) || pendingAlbumId != -1) {									
				// A value of 0 or more means a nested saveArtistForSong already resolved the
				// album, so the songs are not moved a second time.
				if (pendingAlbumId >= 0) {
					currentAlbumId = pendingAlbumId;
				} else {
					// If we need to split songs to another Albums
					currentAlbumId = saveAlbumForSong(album, year, currentArtistId, songId);
				}
			} 
			return currentAlbumId;
		}
		
		/**
		 * With songId above 0, every song update is limited to that one song; with songId 0 (album
		 * mode) it covers every song of the old albumId. An existing album is matched by title
		 * alone, and the songs are moved to it with the new artist id. With no match, album mode
		 * renames the current album row in place, while song mode inserts a new album row and
		 * moves the song there. Returns -1 if an exception happens before an id is set.
		 */
		private int saveAlbumForSong(String album, String year, int artistId, int songId) {
			
			String whereAlbumSongs = null;
			if (songId > 0) {
				 whereAlbumSongs = "song._id = " + songId;
			}
			
			int currentAlbumId = -1;
			int currentArtistId = artistId;

			try {
				String [] projection = new String [] {android.provider.BaseColumns._ID};
				
				Cursor check = getContentResolver().query(DbContracts.Albums.CONTENT_URI, projection, "album_title = ?", new String [] {album}, null);
				
				ContentValues contentValues = new ContentValues();
				if (check.getCount() != 0) {
					check.moveToFirst();
					currentAlbumId = check.getInt(0);
					contentValues.put("song_album_id", currentAlbumId);
					contentValues.put("song_artist_id", currentArtistId);
					getContentResolver().update(DbContracts.Songs.CONTENT_URI, contentValues, "song_album_id = " + albumId + (whereAlbumSongs == null ? "" : " AND " + whereAlbumSongs), null);
					markAlbumDownloadTry(currentAlbumId);
				} else {
					if (songId == 0) {
						contentValues.put("album_title", album);
						contentValues.put("album_download_try", 0);
						getContentResolver().update(DbContracts.Albums.CONTENT_URI, contentValues, "album._id = " + albumId, null);
						currentAlbumId = albumId;
					} else {
						contentValues.put("album_title", album);
						contentValues.put("album_cover", albumCover);
						contentValues.put("album_download_try", 0);
						Uri insertAlbumUri = getContentResolver().insert(DbContracts.Albums.CONTENT_URI, contentValues);
						// The new row id is the last path segment of the insert URI, e.g. a URI
						// ending in "/57" gives 57.
						currentAlbumId = Integer.valueOf(insertAlbumUri.getLastPathSegment());
						contentValues = new ContentValues();
						contentValues.put("song_album_id", currentAlbumId);
						contentValues.put("song_artist_id", currentArtistId);
						getContentResolver().update(DbContracts.Songs.CONTENT_URI, contentValues, whereAlbumSongs, null);
					}
				}
				// The year is written only to songs now in currentAlbumId, further limited to the
				// edited song when songId is set.
				if (!year.equals(String.valueOf(EditTagsActivity.this.year))) {
					contentValues = new ContentValues();
					contentValues.put("year", year);
					getContentResolver().update(DbContracts.Songs.CONTENT_URI, contentValues, "song_album_id = " + currentAlbumId + (whereAlbumSongs == null ? "" : " AND " + whereAlbumSongs), null);												
				}
				check.close();
			} catch (Exception ex) {
				Logger.error("EditTags", "Can't save in artist:", ex);
			}
			return currentAlbumId;
		}

		/**
		 * With albumId above 0, song updates are limited to that album. An artist matched by title
		 * either gets the songs of the old artist id (songId 0) or, for a single song, is passed
		 * to a nested saveArtistForSong whose album result goes into pendingAlbumId. With no
		 * match, albumId 0 (artist mode) renames the existing artist row in place; otherwise a new
		 * artist row is inserted and used the same way. Returns -1 if an exception happens before
		 * an id is set.
		 */
		private int saveArtist(String artist, String album, String year, int artistId, int albumId, int songId) {
			String whereArtistSongs = null;
			if (albumId > 0) {				
				whereArtistSongs = "song_album_id = " + albumId;
			}
			int currentArtistId = -1;
			
			try {
				String[] projection = new String [] {android.provider.BaseColumns._ID};
				
				Cursor check = getContentResolver().query(DbContracts.Artists.CONTENT_URI, projection, "artist_title = ?", new String[] {artist}, null);
				
				ContentValues contentValues = new ContentValues();
				
				if (check.getCount() != 0) {
					check.moveToFirst();
					currentArtistId = (int)check.getLong(0);
					if (songId == 0) {
						contentValues.put("song_artist_id", currentArtistId);
						getContentResolver().update(DbContracts.Songs.CONTENT_URI, contentValues, "song_artist_id = " + artistId + (whereArtistSongs == null ? "" : " AND " + whereArtistSongs), null);
					} else {
						pendingAlbumId = saveArtistForSong(artist, currentArtistId, album, year, songId);
					}
				} else {
					if (albumId == 0) {
						contentValues.put("artist_title", artist);
						getContentResolver().update(DbContracts.Artists.CONTENT_URI, contentValues, "artist._id = " + artistId, null);
						currentArtistId = artistId;
					} else {
						contentValues = new ContentValues();
						contentValues.put("artist_title", artist);
						Uri insertAlbumUri = getContentResolver().insert(DbContracts.Artists.CONTENT_URI, contentValues);
						currentArtistId = Integer.valueOf(insertAlbumUri.getLastPathSegment());
						if (songId == 0) {
							contentValues = new ContentValues();
							contentValues.put("song_artist_id", currentArtistId);
							getContentResolver().update(DbContracts.Songs.CONTENT_URI, contentValues, whereArtistSongs, null);
						} else {
							pendingAlbumId = saveArtistForSong(artist, currentArtistId, album, year, songId);
						}
					}										
				}
				
				// album_download_try is set to 0 for the touched album, or for every album row
				// when albumId is not positive, as in artist mode.
				if (albumId > 0) {
					markAlbumDownloadTry(albumId);
				} else {
					ContentValues contentValues2 = new ContentValues();
					contentValues2.put("album_download_try", 0);
					getContentResolver().update(DbContracts.Albums.CONTENT_URI, contentValues2, null, null);					
				}
				check.close();
			} catch (Exception ex) {
				Logger.error("EditTags", "Can't save in artist:", ex);
			}
			return currentArtistId;
		}
		
		
		
		/**
		 * Update song database with edited tags data
		 * 
		 * @return Returns true if successful, or false otherwise
		 */
		private Boolean saveTags() {
			Boolean saveResult = true;
			String year, artist, album, track, genre, title;
						
			switch (editTarget) {	
				case 1:
					artist = artistEdit.getText().toString();
					album  = albumEdit.getText().toString();
					year   = yearEdit.getText().toString();
					title  = titleEdit.getText().toString();
					genre  = genreEdit.getText().toString();
					track  = trackEdit.getText().toString();
					
					if (artist == null) {
						artist = "";
					}
					if (genre == null) {
						genre = "";
					}
					if (album == null) {
						album = "";
					}
					if (TextUtils.isEmpty(year)) {
						year = "0";
					}
					if (TextUtils.isEmpty(track)) {
						track = "0";
					}
					
					// Every field is compared as text, e.g. track box "" becomes "0" and equals
					// String.valueOf(0), so it counts as unchanged.
					if (!artist.equals(artistTitle) || !album.equals(albumTitle) || !year.equals(String.valueOf(EditTagsActivity.this.year)) || !title.equals(EditTagsActivity.this.songTitle) || !genre.equals(genreTitle) || !track.equals(String.valueOf(trackNumber))) {
						// If we have changes - save it to file and database
						saveTagsToFile(filePath, artist, album, title, genre, year, track);
						
						// A result of -1 returns false before the song row is touched.
						int currentAlbumId = saveArtistForSong(artist, artistId, album, year, songId);
					
						if (currentAlbumId == -1) {
							return false;
						}				
						ContentValues contentValues = new ContentValues();
					
						contentValues.put("song_title", title);
						contentValues.put("track", track);
						contentValues.put("genre_title", genre);
						contentValues.put("song_album_id", currentAlbumId);
					
						try {
							// The song row is matched by _id; genre is written only as the
							// genre_title text here, song_genre_id is left as it is.
							getContentResolver().update(DbContracts.Songs.CONTENT_URI, contentValues, android.provider.BaseColumns._ID + " = " + songId, null);
						} catch (Exception ex) {
							Logger.error("EditTags", "Can't save in song:", ex);
							saveResult = false;
						}					
					}
					break;
				case 2:
					year   = yearEdit.getText().toString();
					artist = artistEdit.getText().toString();
					album  = albumEdit.getText().toString();
					
					if (artist == null) {
						artist = "";
					}
					if (album == null) {
						album = "";
					}
					if (TextUtils.isEmpty(year)) {
						year = "0";
					}
										
					if (!artist.equals(artistTitle) || !album.equals(albumTitle) || !year.equals(String.valueOf(EditTagsActivity.this.year))) {
						// The recode helpers find songs by the old titles, so they run before the
						// database rename or move changes those titles. Success means a positive
						// album id.
						recodeAlbum(albumTitle, artistTitle, album, artist, year);					
						saveResult = saveArtistForSong(artist, artistId, album, year, 0) > 0;
					}
					break;
				case 3:
					artist = artistEdit.getText().toString();
					if (artist == null) {
						artist = "";
					}
					if (!artist.equals(artistTitle)) {
						recodeArtist(artistTitle, artist);
						// With albumId 0 and songId 0, saveArtist never reaches the nested
						// saveArtistForSong, so passing null album and year is acceptable here.
						// Success means a positive artist id.
						saveResult = saveArtist(artist, null, null, artistId, 0, 0) > 0;
					}
					break;
				case 4:
					genre = genreEdit.getText().toString();
					if (genre == null) {
						genre = "";
					}
					if (!genre.equals(genreTitle)) {
						// recodeGenre finds songs by the old genre title and writes the new genre
						// from the box into each file before the genre ids are updated.
						recodeGenre(genreTitle);
						saveResult = findOrCreateGenre(genre, genreId) > 0;						
					}					
					break;
			}

			return saveResult;
		}
		/**
		 * Sets album_download_try to 0 for one album row.
		 */
		private void markAlbumDownloadTry( int currentAlbumId) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("album_download_try", 0);
			getContentResolver().update(DbContracts.Albums.CONTENT_URI, contentValues, "album._id = " + currentAlbumId, null);
		}
		/**
		 * A genre matched by title gets every song of the old genreId. Otherwise a new genre row
		 * is inserted, and the same ContentValues, which still holds genre_title, is reused, so
		 * the songs get both the new title and the new id. Returns -1 if an exception happens
		 * before an id is set.
		 */
		private int findOrCreateGenre(String genre, int genreId) {
			
			String whereGenreSongs = 
				genreId > 0 ? "song_genre_id = " + genreId : null;			
	
			int currentGenreId = -1;
			
			try {
				String [] projection = new String [] {android.provider.BaseColumns._ID};
				
				Cursor check = getContentResolver().query(DbContracts.Genres.CONTENT_URI, 
					projection, "genre_title = ?", new String[] {genre}, null);
				
				ContentValues contentValues = new ContentValues();
				
				if (check.getCount() != 0) {
					check.moveToFirst();
					currentGenreId = (int)check.getLong(0);
					contentValues.put("song_genre_id", currentGenreId);
					getContentResolver().update(DbContracts.Songs.CONTENT_URI, contentValues, "song_genre_id = " + genreId, null);
				} else {
					contentValues.put("genre_title", genre);
					Uri insertAlbumUri = getContentResolver().insert(DbContracts.Genres.CONTENT_URI, contentValues);

					currentGenreId = Integer.valueOf(insertAlbumUri.getLastPathSegment());
					contentValues.put("song_genre_id", currentGenreId);
					getContentResolver().update(DbContracts.Songs.CONTENT_URI, contentValues, whereGenreSongs, null);
				}
				
				check.close();
			} catch (Exception ex) {
				Logger.error("EditTags", "Can't save in genre:", ex);
			}
			
			return currentGenreId;
		}
	}



	/**
	 * Label for the save analytics event; an unknown target gives "".
	 */
	protected final String getTargetType() {
		switch (editTarget) {	
			case 1:
				return "song";
			case 2:
				return "album";
			case 3:
				return "artist";
			case 4:
				return "genre";
			default:
				return "";
		}		
	}



	/**
	 * For each song whose genre_title equals the old genre, the genre box text is written into the
	 * file. When the encode-all box is checked, the stored genre_title is also converted with
	 * currentEncoding and written back to rows with that path.
	 */
	protected final void recodeGenre(String genre) {
		Cursor recodeList = getContentResolver().query(
		    DbContracts.Songs.CONTENT_URI, 
		    new String [] {"path", "genre_title"}, 
		    "genre_title = ?", 
		    new String [] {genre}, 
		    null);
		if (recodeList != null) {
			if (recodeList.getCount() > 0) {
				String [] parameters = new String [1];
				// Need to recode all songs in the genre. 
				ContentValues contentValues = new ContentValues();

				ContentResolver contentResolver = getContentResolver();

				String [] whereArgs = new String [1];
				String path;
				boolean recodeAll = encodeAllCheckBox.isChecked();
				
				// Each file gets the new genre name from the edit box; "encode all" also
				// converts the stored genre title from currentEncoding in the database.
				for (recodeList.moveToFirst(); !recodeList.isAfterLast(); recodeList.moveToNext()) {
					path = recodeList.getString(0);
					
					if (recodeAll) {
						parameters[0] = recodeList.getString(1);					
						
						AppSetup.convertEncoding(currentEncoding, parameters);
						contentValues.put("genre_title", parameters[0]);
						
						whereArgs[0] = path;
						contentResolver.update(DbContracts.Songs.CONTENT_URI, contentValues, "path=?", whereArgs);
					}				
					saveTagsToFile(path, null, null, null, genreEdit.getText().toString(), null, null);
				}
			}
			recodeList.close();
		}
	}



	/**
	 * parameters starts as two nulls and is filled only when encode-all is checked. When
	 * unchecked, saveTagsToFile receives null album and title and changes only the artist. When
	 * checked, the converted album and song titles go to both the database rows and the file.
	 */
	protected final void recodeArtist(String artist, String newArtist) {

		Cursor recodeList = getContentResolver().query(
		    DbContracts.Songs.CONTENT_URI, 
		    new String [] {"path", "album_title", "song_title", "artist_title"}, 
		    "artist_title = ?", 
		    new String [] {artist}, 
		    null);
		if (recodeList != null) {
			if (recodeList.getCount() > 0) {
				String [] parameters = new String [2];
				// Need to recode all songs in the artist. 
				ContentValues contentValues = new ContentValues();

				ContentResolver contentResolver = getContentResolver();

				String [] whereArgs = new String [1];
				String path;
				boolean recodeAll = encodeAllCheckBox.isChecked();
				
				for (recodeList.moveToFirst(); !recodeList.isAfterLast(); recodeList.moveToNext()) {
					path = recodeList.getString(0);
					
					if (recodeAll) {
						parameters[0] = recodeList.getString(1);		
						parameters[1] = recodeList.getString(2);		
						
						AppSetup.convertEncoding(currentEncoding, parameters);
						contentValues.put("album_title", parameters[0]);
						contentValues.put("song_title", parameters[1]);
						
						whereArgs[0] = path;
						contentResolver.update(DbContracts.Songs.CONTENT_URI, contentValues, "path=?", whereArgs);
					}				
					saveTagsToFile(path, newArtist, parameters[0], parameters[1], null, null, null);
				}
			}
			recodeList.close();
		}
	}



	/**
	 * Finds songs by the old album and artist titles and writes the new artist, album and year
	 * into each file. The title slot stays null unless encode-all is checked, in which case the
	 * converted song title is stored and also written to the file.
	 */
	protected final void recodeAlbum(String album, String artist, String newAlbum, String newArtist, String newYear) {
		Cursor recodeList = getContentResolver().query(
			    DbContracts.Songs.CONTENT_URI, 
			    new String [] {"path", "song_title", "album_title", "artist_title"}, 
			    "album_title = ? AND artist_title = ? ", 
			    new String [] {album, artist}, 
			    null);
		if (recodeList != null) {
			if (recodeList.getCount() > 0) {
				String [] parameters = new String [1];
				// Need to recode all songs in the album and artist
				ContentValues contentValues = new ContentValues();

				ContentResolver contentResolver = getContentResolver();

				String [] whereArgs = new String [1];
				String path;
				boolean recodeAll = encodeAllCheckBox.isChecked();

				for (recodeList.moveToFirst(); !recodeList.isAfterLast(); recodeList.moveToNext()) {

					path = recodeList.getString(0);

					if (recodeAll) {
						parameters[0] = recodeList.getString(1);

						AppSetup.convertEncoding(currentEncoding, parameters);
						contentValues.put("song_title", parameters[0]);

						whereArgs[0] = path;
						contentResolver.update(DbContracts.Songs.CONTENT_URI, contentValues, "path=?", whereArgs);
					}
					saveTagsToFile(path, newArtist, newAlbum, parameters[0], null, newYear, null);
				}
			}
			recodeList.close();
		}
	}
	/**
	 * Artist mode: only the artist box and its label stay visible.
	 */
	protected final void showArtistOnly(String artist) {
		String [] parameters = new String [] {artist};		
		AppSetup.convertEncoding(currentEncoding, parameters);
	
		titleEdit.setVisibility(View.GONE);
		artistEdit.setText(parameters[0]);
		albumEdit.setVisibility(View.GONE);
		genreEdit.setVisibility(View.GONE);
		yearEdit.setVisibility(View.GONE);
		trackEdit.setVisibility(View.GONE);

		titleLabel.setVisibility(View.GONE);
		albumLabel.setVisibility(View.GONE);
		genreLabel.setVisibility(View.GONE);
		yearLabel.setVisibility(View.GONE);
		trackLabel.setVisibility(View.GONE);
	}
	/**
	 * Genre mode: only the genre box and its label stay visible.
	 */
	protected final void showGenreOnly(String genre) {
		String [] parameters = new String [] {genre};		
		AppSetup.convertEncoding(currentEncoding, parameters);
	
		titleEdit.setVisibility(View.GONE);
		artistEdit.setVisibility(View.GONE);
		albumEdit.setVisibility(View.GONE);
		genreEdit.setText(parameters[0]);
		yearEdit.setVisibility(View.GONE);
		trackEdit.setVisibility(View.GONE);

		titleLabel.setVisibility(View.GONE);
		artistLabel.setVisibility(View.GONE);
		albumLabel.setVisibility(View.GONE);
		yearLabel.setVisibility(View.GONE);
		trackLabel.setVisibility(View.GONE);
	}
	/**
	 * Snapshots the box texts and the encode-all state, re-inflates the layout, rebinds views and
	 * restores the snapshot. The target switch is there for the visibility changes; the converted
	 * values it sets are overwritten by the restored texts right after. There is no case 1 for the
	 * same reason.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Bundle bundle = new Bundle();
		bundle.putString("title", titleEdit.getText().toString());
		bundle.putString("artist", artistEdit.getText().toString());
		bundle.putString("genre", genreEdit.getText().toString());
		bundle.putString("album", albumEdit.getText().toString());
		bundle.putString("track number", trackEdit.getText().toString());
		bundle.putString("year", yearEdit.getText().toString());
		bundle.putString("encoding", encodingButton.getText().toString());
		bundle.putBoolean("encode all", encodeAllCheckBox.isChecked());
		bundle.putString("encode label", encodeAllCheckBox.getText().toString());
		bundle.putInt("encode visibility", encodeAllCheckBox.getVisibility());
		
		setContentView(skinResources.getLayoutId("edit_tags"));
		initViews();
		switch (editTarget) {
		case 2:
			setSongFields(albumTitle, artistTitle, year);
			break;
		case 3:
			showArtistOnly(artistTitle);
			break;
		case 4:
			showGenreOnly(genreTitle);
			break;
		}

		titleEdit.setText(bundle.getString("title"));
		artistEdit.setText(bundle.getString("artist"));
		genreEdit.setText(bundle.getString("genre"));
		albumEdit.setText(bundle.getString("album"));
		trackEdit.setText(bundle.getString("track number"));
		yearEdit.setText(bundle.getString("year"));
		encodingButton.setText(bundle.getString("encoding"));
		encodeAllCheckBox.setChecked(bundle.getBoolean("encode all"));
		encodeAllCheckBox.setText(bundle.getString("encode label"));
		encodeAllCheckBox.setVisibility(bundle.getInt("encode visibility"));

	}
	
	/**
	 * Encoding lists are loaded before initViews and the label lookup, and skinResources.init runs
	 * before setContentView, because both depend on them. Each target then loads its row by id and
	 * calls finish() when no row matches.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		skinResources.init(getApplicationContext());
		
		// Get encodings
		Resources resources = getResources();
		String [] encodingEntries = resources.getStringArray(R.array.encoding_entries);
		encodingNames.clear();
		for (String s : encodingEntries) {
			encodingNames.add(s);
		}
		
		String [] encodingValuesArray = resources.getStringArray(R.array.encoding_values);						
		encodingValues.clear();
		for (String s : encodingValuesArray) {
			encodingValues.add(s);
		}

        AppSetup.setupActivity(this);
		
		setContentView(skinResources.getLayoutId("edit_tags"));
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		initViews();
		
		UiUtils.applyPreferences(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

		Intent intent = getIntent();
		if (intent != null) {
			if (intent.getExtras() != null) {
				editTarget = intent.getExtras().getInt("edit target");
		
				switch (editTarget) {
					case 1:
						songId = intent.getExtras().getInt("song");
						originalEncoding = intent.getExtras().getString("encoding");
						currentEncoding = originalEncoding;
						
						String[] projection = new String[] { android.provider.BaseColumns._ID,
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
							"song_genre_id",
						};
						
						String selection = "song._id = ?";
						
						Cursor cursor = getContentResolver().query(DbContracts.Songs.CONTENT_URI, projection, 
							selection, new String [] {String.valueOf(songId)}, null);
			
						if (cursor != null) {
							if (cursor.getCount() == 0) {
								cursor.close();
								finish();
							} else {
								cursor.moveToFirst();					
								songTitle = cursor.getString(1);
								artistTitle = cursor.getString(2);							
								albumTitle = cursor.getString(3);
								year = cursor.getInt(4);
								trackNumber = cursor.getInt(5);
								filePath = cursor.getString(6);
								artistId = cursor.getInt(7);
								albumId = cursor.getInt(8);
								albumCover = cursor.getString(9);
								genreTitle = cursor.getString(10);
								genreId = cursor.getInt(11);
								
								cursor.close();
							}
							setAllFields(songTitle, albumTitle, artistTitle, genreTitle, trackNumber, year);
						}
						
						break;
					case 2:
						albumId = intent.getExtras().getInt("album");
						originalEncoding = intent.getExtras().getString("encoding");
						currentEncoding = originalEncoding;
						
						projection = new String[] { android.provider.BaseColumns._ID, "album_title", "year", 
								"artist_title", "song_artist_id", "album_cover" };
						
						cursor = getContentResolver().query(DbContracts.Albums.CONTENT_URI, projection, 
							"album._id = ?", new String [] {String.valueOf(albumId)}, null);
			
						if (cursor != null) {
							if (cursor.getCount() == 0) {
								cursor.close();
								finish();
							} else {
								cursor.moveToFirst();					
								albumTitle = cursor.getString(1);
								artistTitle = cursor.getString(3);							
								year = cursor.getInt(2);
								artistId = cursor.getInt(4);
								albumCover = cursor.getString(5);
								
								cursor.close();
							}
							setSongFields(albumTitle, artistTitle, year);
							encodeAllCheckBox.setText(getResources().getString(R.string.recode_all_album_songs));
							encodeAllCheckBox.setVisibility(View.VISIBLE);
						}								
						break;
					case 3:
						artistId = intent.getExtras().getInt("artist");
						originalEncoding = intent.getExtras().getString("encoding");
						currentEncoding = originalEncoding;
						
						projection = new String[] { android.provider.BaseColumns._ID, "artist_title"};
						
						cursor = getContentResolver().query(DbContracts.Artists.CONTENT_URI, projection, 
							"artist._id = ?", new String [] {String.valueOf(artistId)}, null);
			
						if (cursor != null) {
							if (cursor.getCount() == 0) {
								cursor.close();
								finish();
							} else {
								cursor.moveToFirst();					
								artistTitle = cursor.getString(1);							
								
								cursor.close();
							}
							showArtistOnly(artistTitle);
							encodeAllCheckBox.setText(getResources().getString(R.string.recode_all_artist_songs));
							encodeAllCheckBox.setVisibility(View.VISIBLE);
						}								
						break;
					case 4:
						genreId = intent.getExtras().getInt("genre");
						originalEncoding = intent.getExtras().getString("encoding");
						currentEncoding = originalEncoding;
						
						// The genre title comes from the first song row with that song_genre_id,
						// not from the genres table.
						projection = new String[] { "song_genre_id", 
							"genre_title" };
						
						String genreSelection = "song_genre_id = ?";
		
						cursor = getContentResolver().query(DbContracts.Songs.CONTENT_URI, projection, genreSelection, 
							new String [] {String.valueOf(genreId)}, null);
			
						if (cursor != null) {
							if (cursor.getCount() == 0) {
								cursor.close();
								finish();
							} else {
								cursor.moveToFirst();					
								genreTitle = cursor.getString(1);							
								
								cursor.close();
							}
							showGenreOnly(genreTitle);
							encodeAllCheckBox.setText(getResources().getString(R.string.recode_all_artist_songs));
							encodeAllCheckBox.setVisibility(View.VISIBLE);
						}								
						break;						
				}

				// Null titles become "" so saveTags can call equals on both sides.
				songTitle = songTitle == null ? "" : songTitle;
				artistTitle = artistTitle == null ? "" : artistTitle;
				genreTitle = genreTitle == null ? "" : genreTitle;
				albumTitle = albumTitle == null ? "" : albumTitle;

				// Requires the "encoding" extra to be one of the encoding_values entries.
				encodingButton.setText((CharSequence)encodingNames.get(encodingValues.indexOf(currentEncoding)));
			}
		}

        // An ad is added only on a first creation (icicle null) in the non-full version; adView
        // being set is what turns on the pause and resume calls.
        if (!FeatureUtils.isFullVersion() && adContainer != null) {
            if (icicle == null) {
                adView = AdsHelper.getAdView();
                if (adView != null) {
                    adContainer.addView(adView);
                }
            }
        }
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
		
	@Override
	public void onPause() {
		if (adView != null) {
			AdsHelper.pauseAd();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (adView != null) {
 			AdsHelper.resumeAd(); 
		}
	}
		
	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search key from opening search on this screen.
		return false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop.
		ActivityTracker.activityStart(this);
		ActivityTracker.dispatch();
	}

	@Override
	protected void onStop() {
		ActivityTracker.activityStop(this);
		super.onStop();
	}
}
