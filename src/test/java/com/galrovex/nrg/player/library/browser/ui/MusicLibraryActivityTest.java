/*
 * Drives the music library screen end to end under Robolectric. setUp writes three tagged MP3s
 * (two by Zed on album Alpha with genre Rock, one by Amy on Beta with genre Jazz) and adds them to
 * the library. It then creates the playback and scan services, registers their binders, waits for
 * the player's media-button receiver and opens the library. Tests reach pages through tab, read
 * titles through rows, and act through tap, longTap, chooseMenuItem and chooseDialogItem, each of
 * which idles the main looper. Results from other threads are awaited with waitFor, which polls a
 * condition for up to 15 seconds, and tearDown destroys both services.
 */
package com.galrovex.nrg.player.library.browser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.SongFiles;
import com.galrovex.nrg.player.library.browser.albums.AlbumBrowserFragment;
import com.galrovex.nrg.player.library.browser.file.ui.ChooseMusicDirActivity;
import com.galrovex.nrg.player.library.browser.playlist.browse.PlaylistBrowser;
import com.galrovex.nrg.player.library.browser.songs.SongBrowserFragment;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.library.scanner.ScanMediaService;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.library.tags.ui.EditTagsActivity;
import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.playback.service.engine.queue.QueueManager;
import com.galrovex.nrg.player.playback.service.view.PlaybackService;
import com.galrovex.nrg.player.playback.ui.main.view.MainScreen;
import com.galrovex.nrg.player.playback.ui.main.view.PlaybackActivity;
import com.galrovex.nrg.player.utils.db.MusicContract;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The music library as the main screen opens it, on a library of three real MP3 files that the
 * player's scanner added, with the playback service bound.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicLibraryActivityTest {

	/**
	 * Where tap touches a row: LEFT maps to x = 1, RIGHT to the width minus one, MIDDLE to half
	 * the width.
	 */
	public static final int LEFT = 0, MIDDLE = 1, RIGHT = 2;

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The controllers are kept so that tearDown can destroy the services that setUp created.
	 */
	private ServiceController<PlaybackService> service;
	private ServiceController<ScanMediaService> scanner;
	/**
	 * An AIDL proxy over the service's binder, used to read the current title, path and queue
	 * size.
	 */
	private IPlaybackService playback;
	private MusicLibraryActivity library;
	private File apple, banana, cherry;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = folders.newFolder("music");
		// Titles mix lower and upper case so the songs tab can be checked for case-insensitive
		// sorting.
		apple = song(dir, "apple", "Zed", "Alpha", "Rock");
		banana = song(dir, "Banana", "Zed", "Alpha", "Rock");
		cherry = song(dir, "cherry", "Amy", "Beta", "Jazz");

		// Only create runs; the binder comes from calling onBind directly with an intent for the
		// service.
		service = Robolectric.buildService(PlaybackService.class).create();
		IBinder binder = service.get().onBind(new Intent(app, PlaybackService.class));
		playback = IPlaybackService.Stub.asInterface(binder);
		bind(PlaybackService.class, binder);
		scanner = Robolectric.buildService(ScanMediaService.class).create();
		bind(ScanMediaService.class, scanner.get().onBind(new Intent(app, ScanMediaService.class)));
		// the player runs before the library opens: its start-up thread has registered its receivers
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !shadowOf(RuntimeEnvironment.getApplication())
						.getReceiversForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON)).isEmpty();
			}
		});

		// the folders tab starts in the folder that holds the music folder
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.last_dir_in_lib), dir.getParent()).commit();
		// as PlaybackActivity.openMusicLibrary starts it
		Intent intent = new Intent(app, MusicLibraryActivity.class).putExtra("is empty queue", true);
		// The activity is built last, after the binders and preferences it reads at start-up are
		// in place.
		library = Robolectric.buildActivity(MusicLibraryActivity.class, intent).setup().get();
	}

	@After
	public void tearDown() {
		service.destroy();
		scanner.destroy();
	}

	private void bind(Class<?> service, IBinder binder) {
		Intent intent = new Intent(app, service);
		// Maps this intent's component to the binder, so a bindService call for the service
		// returns it.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, intent.getComponent(), binder);
	}

	private static File song(File dir, String title, String artist, String album, String genre) throws Exception {
		// SongFiles.mp3 uses the title for both the file name and the title tag; the genre is
		// written with jaudiotagger and committed to the file before it is added, so the library
		// records the genre.
		File file = SongFiles.mp3(dir, title, title, artist, album);
		AudioFile audio = AudioFileIO.read(file);
		audio.getTag().setField(FieldKey.GENRE, genre);
		audio.commit();
		SongFiles.addToLibrary(RuntimeEnvironment.getApplication(), file);
		return file;
	}

	@Test
	public void libraryOpensOnTheSongsTab() throws Exception {
		assertEquals("Music library", text(library, R.id.activity_title));
		// Five pages: folders at 0, then songs, albums, artists and genres at 1 to 4, which is how
		// tab indexes them.
		assertEquals(5, library.pager.getAdapter().getCount());
		assertEquals("Songs", library.pager.getAdapter().getPageTitle(library.pager.getCurrentItem()));
		// sorted by title, whatever the case
		assertEquals(Arrays.asList("Shuffle all songs", "apple", "Banana", "cherry"), rows(tab(1)));
	}

	@Test
	public void eachTabListsItsItems() throws Exception {
		MusicLibraryTabFragment albums = tab(2);
		assertEquals(Arrays.asList("Shuffle all albums", "Alpha", "Beta"), rows(albums));
		// no album has a cover, so each shows the placeholder
		View album = albums.listView.getAdapter().getView(1, null, albums.listView);
		BitmapDrawable art = (BitmapDrawable) ((ImageView) album.findViewById(R.id.art)).getBackground();
		// The background's bitmap must come from the album_art_unknown drawable resource.
		assertEquals(R.drawable.album_art_unknown, shadowOf(art.getBitmap()).getCreatedFromResId());
		assertEquals(Arrays.asList("Shuffle all artists", "Amy", "Zed"), rows(tab(3)));
		assertEquals(Arrays.asList("Shuffle all genres", "Jazz", "Rock"), rows(tab(4)));
	}

	@Test
	public void artistOpensToItsAlbumsAndAlbumToItsSongs() throws Exception {
		// A tap in the middle of a row opens the artist instead of playing or selecting it.
		tap(tab(3), "Zed", MIDDLE);
		MusicLibraryTabFragment albums = opened();
		assertTrue(albums instanceof AlbumBrowserFragment);
		assertEquals(Arrays.asList("Shuffle all albums", "Alpha"), rows(albums));

		tap(albums, "Alpha", MIDDLE);
		MusicLibraryTabFragment songs = opened();
		assertTrue(songs instanceof SongBrowserFragment);
		// the shuffle row and the album's two songs
		List<String> titles = rows(songs);
		// The album's two songs are checked without order, as only their presence is asserted.
		assertEquals(3, titles.size());
		assertTrue(titles.containsAll(Arrays.asList("apple", "Banana")));
		assertEquals("Alpha", text(library, R.id.activity_title));

		// Two back presses go from the songs to the albums and then to the tabbed pager, which
		// becomes visible again.
		library.onBackPressed();
		library.onBackPressed();
		assertEquals(View.VISIBLE, library.pager.getVisibility());
	}

	@Test
	public void genreOpensToItsAlbums() throws Exception {
		tap(tab(4), "Jazz", MIDDLE);

		assertEquals(Arrays.asList("Shuffle all albums", "Beta"), rows(opened()));
	}

	@Test
	public void quickScrollShowsTheLetterOfTheRow() throws Exception {
		MusicLibraryTabFragment songs = tab(1);
		rows(songs);
		ShadowLooper.idleMainLooper();
		View layer = ((ViewGroup) songs.rootView.findViewById(R.id.scrollbar_layout)).getChildAt(0);
		TextView indicator = (TextView) ((ViewGroup) layer).getChildAt(1);

		// A touch at the bottom of the scroll layer maps to the last row, cherry, so the indicator
		// shows C.
		touch(layer, 1, layer.getHeight() - 1, MotionEvent.ACTION_DOWN);

		assertEquals(View.VISIBLE, indicator.getVisibility());
		assertEquals("C", indicator.getText().toString());
	}

	@Test
	public void tappingASongPlaysTheListFromIt() throws Exception {
		// A tap at the left edge plays the tapped list starting from that row.
		tap(tab(1), "Banana", LEFT);

		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "Banana".equals(playback.getTitle());
			}
		});
		assertEquals(banana.getCanonicalPath(), playback.getPath());
		// the whole list went to the queue, in the list's order
		playback.next();
		assertEquals("cherry", playback.getTitle());
	}

	@Test
	public void selectedSongsAreAddedToTheQueue() throws Exception {
		MusicLibraryTabFragment songs = tab(1);
		tap(songs, "apple", RIGHT);
		tap(songs, "cherry", RIGHT);
		// The add button's label counts the selected songs: two right-edge taps give Add (2).
		assertEquals("Add (2)", text(library, R.id.add));

		library.findViewById(R.id.add).performClick();

		// the two songs are added to the queue the player keeps
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Reads the saved queue through PlaylistBrowser, using the id that QueueManager
				// saved for it.
				ArrayList<SongInfo> queue = new PlaylistBrowser(app).getPlaylistSongs(QueueManager.getSavedQueueId(app));
				return queue.size() == 2 && queue.get(0).getTitle().equals("apple") && queue.get(1).getTitle().equals("cherry");
			}
		});
	}

	@Test
	public void playHandsTheSelectedSongsToTheMainScreen() throws Exception {
		// the main screen, started as the launcher does, opens the library for its result
		PlaybackActivity main = MainScreen.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		main.findViewById(R.id.add).performClick();
		Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
		MusicLibraryTabFragment songs = tab(1);
		tap(songs, "apple", RIGHT);
		tap(songs, "cherry", RIGHT);

		// The cancel button ends the library, setting the result that carries the selected songs.
		library.findViewById(R.id.cancel).performClick();
		// the library only hands the songs over: the main screen sets the queue for the result
		assertEquals(0, playback.getQueueSize());
		// Feeds the library's result code and intent into the main screen, which then fills the
		// queue.
		shadowOf(main).receiveResult(opened, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());

		waitForQueue("apple", "cherry");
	}

	@Test
	public void choosingMusicFoldersFromTheMenuStartsAScanAndTheTabsListTheNewFolder() throws Exception {
		// The new song lies in a folder "more" on external storage, outside the library until a
		// scan adds it.
		SongFiles.mp3(new File(Environment.getExternalStorageDirectory(), "more"), "date", "date", "Kim", "Gamma");
		rows(tab(1));
		library.findViewById(R.id.ics_menu_button).performClick();
		chooseMenuItem(app.getString(R.string.music_dirs));
		ShadowActivity.IntentForResult chooser = shadowOf(library).getNextStartedActivityForResult();
		// Counts the services started so far, so the scan intent started after saving is the entry
		// at this index.
		int before = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size();

		// the chooser opens on the storage: check the new folder at its row's right edge, Save
		ChooseMusicDirActivity dirs = Robolectric.buildActivity(ChooseMusicDirActivity.class, chooser.intent).setup().get();
		final ListView list = dirs.getListView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 1;
			}
		});
		// row 0 is "..", row 1 the new folder; once checked it shows as chosen (row type 0)
		touch(list, 100000, 1, MotionEvent.ACTION_DOWN);
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getItemViewType(1) == 0;
			}
		});
		dirs.findViewById(R.id.cancel).performClick();
		// The chooser's result code is delivered with no data, as the chooser saves the folders
		// itself.
		shadowOf(library).receiveResult(chooser.intent, shadowOf(dirs).getResultCode(), null);

		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().get(before);
		assertEquals(ScanMediaService.class.getName(), scan.getComponent().getClassName());
		assertTrue(scan.getBooleanExtra("manual scan", false));
		// Robolectric does not run the started service, so the scan intent is handed to the
		// scanner's onStartCommand with start id 1.
		scanner.get().onStartCommand(scan, 0, 1);
		// once the scan has added the new song, each list tab shows the new folder's items only
		String[][] lists = { { "Shuffle all songs", "date" }, { "Shuffle all albums", "Gamma" },
				{ "Shuffle all artists", "Kim" }, { "Shuffle all genres", "Unknown genre" } };
		for (int i = 0; i < lists.length; i++) {
			final MusicLibraryTabFragment tab = tab(i + 1);
			final String item = lists[i][1];
			// Each tab is first awaited until the new item shows, then compared whole, so leftover
			// rows from the old folder fail the test.
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return rows(tab).contains(item);
				}
			});
			assertEquals(Arrays.asList(lists[i]), rows(tab));
		}
	}

	@Test
	public void selectAllSelectsEverySongAndTappingAgainDeselects() throws Exception {
		MusicLibraryTabFragment songs = tab(1);
		rows(songs);
		library.findViewById(R.id.ics_menu_button).performClick();
		chooseMenuItem("Select all");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Add (3)".equals(text(library, R.id.add));
			}
		});

		// With all three selected, a right-edge tap on each song toggles it off again, back to
		// zero.
		tap(songs, "apple", RIGHT);
		tap(songs, "Banana", RIGHT);
		tap(songs, "cherry", RIGHT);

		assertEquals("Add (0)", text(library, R.id.add));
		assertTrue(library.getSelectedPaths().isEmpty());
	}

	@Test
	public void tagEncodingChosenForTheSelectedSongsIsApplied() throws Exception {
		MusicLibraryTabFragment songs = tab(1);
		tap(songs, "apple", RIGHT);
		// a title that a Windows tagger wrote in windows-1251, read as windows-1252
		final int song = SongFiles.queryInt(app, "song._id", apple);
		ContentValues title = new ContentValues();
		// Encoding the text as Cp1251 and decoding those bytes as Cp1252 yields the garbled title
		// a reader using the wrong charset would show; it is written straight into the song table.
		title.put("song_title", new String("Яблоко".getBytes("Cp1251"), "Cp1252"));
		app.getContentResolver().update(MusicContract.Song.CONTENT_URI, title, "song._id = " + song, null);
		library.findViewById(R.id.ics_menu_button).performClick();
		chooseMenuItem("Tag encoding");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Dialog views are found by resource name at run time through id.
		dialog.findViewById(id("select_encoding")).performClick();
		chooseDialogItem("Cyrillic (Cp1251)");

		dialog.findViewById(id("yes")).performClick();

		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Applying Cp1251 to the selected song restores the original Cyrillic title in the
				// database.
				return "Яблоко".equals(SongFiles.queryString(app, "song_title", song));
			}
		});
	}

	@Test
	public void songMenuShowsInfoAndOpensTagEditor() throws Exception {
		MusicLibraryTabFragment songs = tab(1);
		longTap(songs, "cherry");
		assertEquals(Arrays.asList("Add to playlist", "Edit tags", "Delete", "Song info", "Lyrics"), dialogItems());

		chooseDialogItem("Song info");
		// The song info dialog lists the path as a line "Path:" followed by the song's canonical
		// path.
		assertTrue(dialogItems().contains("Path:\n" + cherry.getCanonicalPath()));
		ShadowDialog.getLatestDialog().dismiss();

		longTap(songs, "cherry");
		chooseDialogItem("Edit tags");
		Intent started = shadowOf(library).getNextStartedActivity();
		assertEquals(EditTagsActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void songMenuAddsTheSongToAPlaylist() throws Exception {
		PlaylistManager.getPlaylistUri(app, "Road");
		final long road = PlaylistManager.getPlaylistId(app, "Road");
		longTap(tab(1), "cherry");

		chooseDialogItem("Add to playlist");
		// The playlist chooser shows each existing playlist by its name in single quotes.
		chooseDialogItem("'Road'");

		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ArrayList<SongInfo> songs = new PlaylistBrowser(app).getPlaylistSongs(road);
				return songs.size() == 1 && "cherry".equals(songs.get(0).getTitle());
			}
		});
	}

	@Test
	public void songMenuSavesTheSongToANewPlaylistNotNamedLikeTheQueue() throws Exception {
		longTap(tab(1), "cherry");
		// with no playlist yet, the name of a new one is asked at once
		chooseDialogItem("Add to playlist");
		Dialog name = ShadowDialog.getLatestDialog();
		EditText title = (EditText) name.findViewById(id("edit"));
		title.setText(app.getString(R.string.queue_title));
		// The yes button stays disabled while the name equals the queue's own title.
		assertFalse(name.findViewById(id("yes")).isEnabled());
		title.setText("Road trip");
		name.findViewById(id("yes")).performClick();

		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ArrayList<SongInfo> songs = new PlaylistBrowser(app).getPlaylistSongs(PlaylistManager.getPlaylistId(app, "Road trip"));
				return songs.size() == 1 && "cherry".equals(songs.get(0).getTitle());
			}
		});
	}

	@Test
	public void songMenuOverwritesAPlaylistOfTheSameName() throws Exception {
		PlaylistManager.getPlaylistUri(app, "Road trip");
		PlaylistManager.addToQueue(app, Arrays.asList((long) SongFiles.queryInt(app, "song._id", apple)),
				PlaylistManager.getPlaylistId(app, "Road trip"));
		longTap(tab(1), "cherry");
		chooseDialogItem("Add to playlist");
		// create_new asks for a name; a name that already exists brings up a second confirmation,
		// which the next yes accepts.
		chooseDialogItem(app.getString(R.string.create_new));
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(id("edit"))).setText("Road trip");
		name.findViewById(id("yes")).performClick();
		ShadowDialog.getLatestDialog().findViewById(id("yes")).performClick();

		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ArrayList<SongInfo> songs = new PlaylistBrowser(app).getPlaylistSongs(PlaylistManager.getPlaylistId(app, "Road trip"));
				// Only cherry remains, so the old playlist's apple was replaced rather than kept
				// alongside.
				return songs.size() == 1 && "cherry".equals(songs.get(0).getTitle());
			}
		});
	}

	/** The phone's media store, which Robolectric lacks: the player deletes the song there too. */
	public static final class MediaStore extends ContentProvider {
		/** The one picture that its gallery holds. */
		static String picture;
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor images = new MatrixCursor(new String[] { "_data" });
			images.addRow(new Object[] { picture });
			return uri.getPath().contains("/images/") ? images : null;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void albumMenuTakesTheCoverFromAPicturePickedInTheGallery() throws Exception {
		Robolectric.setupContentProvider(MediaStore.class, "media");
		File picture = folders.newFile("beach.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MediaStore.picture = picture.getPath();
		// a gallery app is installed to pick it
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "gallery";
		gallery.activityInfo.name = "gallery.Pick";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);

		longTap(tab(2), "Beta");
		final Dialog menu = ShadowDialog.getLatestDialog();
		chooseDialogItem("Album cover");
		// Waits until a dialog other than the album menu is the latest one shown.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != menu;
			}
		});
		// Robolectric's graphics decode a picture even where the album has none, so the player
		// shows it and offers to change it
		ShadowDialog.getLatestDialog().findViewById(id("yes")).performClick();
		chooseDialogItem("Choose an image");
		Intent pick = shadowOf(library).getNextStartedActivityForResult().intent;
		shadowOf(library).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));

		final int song = SongFiles.queryInt(app, "song._id", cherry);
		final String path = picture.getCanonicalPath();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// cherry is Beta's only song, so its song_cover column must end up holding the
				// picked picture's canonical path.
				return path.equals(SongFiles.queryString(app, "song_cover", song));
			}
		});
	}

	@Test
	public void deletingASongAsksFirstThenRemovesTheFile() throws Exception {
		Robolectric.setupContentProvider(MediaStore.class, "media");
		final MusicLibraryTabFragment songs = tab(1);
		longTap(songs, "apple");
		chooseDialogItem("Delete");
		// The file stays on disk until the confirmation dialog's yes is pressed.
		assertTrue(apple.exists());

		ShadowDialog.getLatestDialog().findViewById(id("yes")).performClick();

		assertFalse(apple.exists());
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !rows(songs).contains("apple");
			}
		});
	}

	@Test
	public void deletingAnAlbumNamesThePressedAlbum() throws Exception {
		MusicLibraryTabFragment albums = tab(2);
		longTap(albums, "Alpha");
		// the list redraws its rows while the menu is open
		rows(albums);
		chooseDialogItem("Delete");

		assertEquals("Delete Alpha?", ((TextView) ShadowDialog.getLatestDialog().findViewById(id("msg"))).getText().toString());
	}

	@Test
	public void searchWithNoMatchLeavesTheListEmpty() throws Exception {
		MusicLibraryTabFragment songs = tab(1);
		rows(songs);
		library.findViewById(R.id.ics_menu_button).performClick();
		chooseMenuItem("Search");
		assertEquals(View.VISIBLE, library.findViewById(R.id.search_layout).getVisibility());

		((EditText) library.findViewById(R.id.search)).setText("zzz");

		final ListView list = songs.listView;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// No match leaves no rows at all, not even the shuffle row.
				return list.getAdapter().getCount() == 0;
			}
		});
	}

	@Test
	public void backReturnsToTheMainScreenWithTheNewQueuePlaying() throws Exception {
		tap(tab(3), "Amy", LEFT);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "cherry".equals(playback.getTitle());
			}
		});

		// the first back may bring up the ad screen over the library; the next one closes it
		for (int i = 0; i < 2 && !library.isFinishing(); i++) {
			library.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			library.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			ShadowLooper.idleMainLooper();
		}

		assertTrue(library.isFinishing());
		// Leaving the library keeps the queue it started, so cherry is still the current song.
		assertEquals(cherry.getCanonicalPath(), playback.getPath());
	}

	// ---- helpers

	private MusicLibraryTabFragment tab(int position) {
		// Switching the page and idling lets the pager attach that page's fragment;
		// instantiateItem then returns the fragment the adapter holds for the position.
		library.pager.setCurrentItem(position);
		ShadowLooper.idleMainLooper();
		return (MusicLibraryTabFragment) library.pager.getAdapter().instantiateItem(library.pager, position);
	}

	private MusicLibraryTabFragment opened() {
		ShadowLooper.idleMainLooper();
		// An opened artist or album replaces the pager with a fragment in the single_list
		// container.
		return (MusicLibraryTabFragment) library.getSupportFragmentManager().findFragmentById(R.id.single_list);
	}

	/** The titles of the list's rows, once the tab has loaded them. */
	private static List<String> rows(final MusicLibraryTabFragment tab) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the list has any row at all, which on a loaded tab includes the
				// shuffle row.
				return tab.listView != null && tab.listView.getAdapter() != null && tab.listView.getAdapter().getCount() > 0;
			}
		});
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = tab.listView.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row's view is built fresh with no convertView, so the titles reflect the
			// adapter's current data.
			titles.add(((TextView) adapter.getView(i, null, tab.listView).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/** Touches the row at its left edge (play), middle (open) or right edge (select), then clicks it. */
	public static void tap(MusicLibraryTabFragment tab, String title, int where) throws Exception {
		int position = rows(tab).indexOf(title);
		ListView list = tab.listView;
		// For a list 480 pixels wide, LEFT gives x = 1, RIGHT gives 479 and MIDDLE gives 240.
		int x = where == LEFT ? 1 : where == RIGHT ? list.getWidth() - 1 : list.getWidth() / 2;
		// A down event followed by a cancel lets the list record where the row was touched without
		// the touch itself acting; the explicit click then acts on that spot.
		touch(list, x, 1, MotionEvent.ACTION_DOWN);
		touch(list, x, 1, MotionEvent.ACTION_CANCEL);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		ShadowLooper.idleMainLooper();
	}

	private static void longTap(MusicLibraryTabFragment tab, String title) throws Exception {
		int position = rows(tab).indexOf(title);
		ListView list = tab.listView;
		// The long-click listener is called directly, with the adapter's id for the row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getAdapter().getItemId(position));
		ShadowLooper.idleMainLooper();
	}

	private static void touch(View view, float x, float y, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void chooseMenuItem(String title) {
		ListView menu = (ListView) library.findViewById(R.id.menu);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			// Rows are matched by the text of their menu_item view, and every matching row is
			// clicked.
			if (title.equals(((TextView) row.findViewById(R.id.menu_item)).getText().toString())) {
				menu.performItemClick(row, i, menu.getAdapter().getItemId(i));
			}
		}
		ShadowLooper.idleMainLooper();
	}

	private static ListView dialogList() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return (ListView) dialog.findViewById(id("list"));
	}

	private static List<String> dialogItems() {
		ListView list = dialogList();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add((String) list.getItemAtPosition(i));
		}
		return items;
	}

	private static void chooseDialogItem(String item) {
		ListView list = dialogList();
		int i = dialogItems().indexOf(item);
		// Dialog list rows are plain strings, so the position also serves as the item id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		ShadowLooper.idleMainLooper();
	}

	private void waitForQueue(final String... titles) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<String> queue = new ArrayList<String>();
				for (SongInfo song : new PlaylistBrowser(app).getPlaylistSongs(QueueManager.getSavedQueueId(app))) {
					queue.add(song.getTitle());
				}
				// The queue must hold exactly these titles, in this order.
				return queue.equals(Arrays.asList(titles));
			}
		});
	}

	private static int id(String name) {
		Context app = RuntimeEnvironment.getApplication();
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the tab's worker and loader threads have done their part. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// The condition is checked before each wait, so one that already holds returns at once;
		// otherwise each round idles the looper and sleeps 20 ms until the 15-second deadline
		// fails the test.
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
