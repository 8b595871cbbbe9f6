/*
 * Lists the songs of the media store, optionally narrowed to one album and genre, and lets the
 * user play, shuffle, select, delete or edit them. Setup runs on a worker handler that builds the
 * folder filter and column list. The loader then queries with buildSelection and getSortOrder, and
 * onLoadFinished hands the cursor to SongCursorAdapter. Play, shuffle and bulk selection go
 * through runSongAction, which fills a path list off the UI thread and then plays it or updates
 * the selection count. The selection lives in the shared selectedSongPaths list, and each change
 * to it sends an "UPDATE SELECTED SONGS" broadcast.
 */
package com.galrovex.nrg.player.library.browser.song;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.LibraryAnalytics;
import com.galrovex.nrg.player.library.model.Song;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryTabFragment;
import com.galrovex.nrg.player.library.browser.ui.dialog.BrowserDialog;
import com.galrovex.nrg.player.library.browser.ui.dialog.SongInfoDialog;
import com.galrovex.nrg.player.library.data.store.MediaStoreHelper;
import com.galrovex.nrg.player.library.lyrics.view.ui.ViewLyricsActivity;
import com.galrovex.nrg.player.library.tags.ui.EditTagsActivity;
import com.galrovex.nrg.player.utils.AppLog;
import com.galrovex.nrg.player.utils.CacheUtils;
import com.galrovex.nrg.player.utils.DeviceUtils;
import com.galrovex.nrg.player.utils.FileOperations;
import com.galrovex.nrg.player.utils.db.CursorAdapterUtils;
import com.galrovex.nrg.player.utils.db.MediaStoreContract.SongColumns;
import com.galrovex.nrg.player.utils.ui.dialog.ActionListener;
import com.galrovex.nrg.player.utils.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.utils.ui.dialog.ProgressDialog;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScrollSection;

import java.util.ArrayList;

public class SongBrowserFragment extends MusicLibraryTabFragment
{
    /**
     * Zero means no genre condition; buildSelection adds "genre._id = ..." only for a nonzero id.
     */
    private long genreId = 0;
    /**
     * Used in the selection only when enabledFlag is set, so -1 has no effect outside album mode.
     */
    private long albumId = -1;
    private String albumTitle;

    /**
     * Written on the worker thread in initSongBrowser; buildSelection calls length() on it, so it
     * must be set before any query is built.
     */
    private String musicDirsFilter;

    /**
     * Projection shared by the loader and the filter query, so both cursors expose the column
     * indexes SongCursorAdapter reads in its constructor.
     */
    private String[] songColumns;
    /**
     * Holds a song whose file deletion failed, so onPermissionGranted can retry it after write
     * permission is granted.
     */
    private Song pendingDeleteSong;

    public SongBrowserFragment( ){
        logTag = "SongBrowser";
    }

    /**
     * The boolean is stored under "parent" and becomes enabledFlag, which switches album mode on
     * (album filter, track order, album title as subtitle).
     */
    public static SongBrowserFragment newInstance( boolean enabledFlag, long albumId, long genreId, int tabPosition ){
        Bundle args = new Bundle();
        args.putBoolean( "parent", enabledFlag );
        args.putLong( "album", albumId );
        args.putLong( "genre", genreId );
        args.putInt( "tab position", tabPosition );
        SongBrowserFragment fragment = new SongBrowserFragment();
        fragment.setArguments( args );
        return fragment;
    }

    /**
     * Copies the arguments into fields as soon as they are set, so newInstance callers and
     * framework restores both fill albumId, genreId and enabledFlag before any query runs.
     */
    @Override
    public void setArguments( Bundle args ){
        super.setArguments( args );
        enabledFlag = args.getBoolean( "parent" );
        albumId = args.getLong( "album" );
        genreId = args.getLong( "genre" );
    }

    @Override
    public String getSubtitle(){
        return albumTitle;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
        rootView = (ViewGroup)super.onCreateView( inflater, container, savedInstanceState );
        initSongBrowser();
        return rootView;
    }

    /**
     * The worker computes the filter and columns first, and only then posts menu setup and
     * tabInitialized to the UI thread, so the tab is marked ready after its query inputs exist.
     */
    private void initSongBrowser(){
        workerHandler.post( new Runnable(){
            @Override
            public void run(){
                musicDirsFilter = getMusicDirsSelection( skinInflater.getAppContext() );
                setupColumns();

                runOnUi( new Runnable(){
                    @Override
                    public void run(){
                        setupSelectionMenu();
                        tabInitialized = true;
                    }
                } );
            }
        } );
    }

    @Override
    protected int getMenuResId(){
        return hashCode();
    }

    // Restricts songs to the configured music folders; online songs are always included
    public static String getMusicDirsSelection( Context context ){
        // Empty preference splits to a single empty string, which the check below treats as "no
        // folders" and returns "". For "a--;--b" the result is "(path LIKE '%a%' OR path LIKE
        // '%b%') OR online = 1".
        String selection = "";
        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences( context );
        String[] musicDirs = mSettings.getString( context.getResources().getString( R.string.music_dirs_list ), "" ).split( "--;--" );
        if( musicDirs.length > 0 && !musicDirs[0].equals( "" ) ){
            selection = "(";
            for( String f : musicDirs )
                selection += "path LIKE " + DatabaseUtils.sqlEscapeString( "%" + f + "%" ) + " OR ";
            // Trims the trailing " OR " left after the last folder clause.
            selection = selection.substring( 0, selection.length() - " OR ".length() );
            selection += ")";

            selection += " OR online = 1";
        }
        return selection;
    }

    /**
     * Button 2 runs action 0 with no start position, so it adds every song matching the current
     * query to selectedSongPaths and refreshes the count rather than starting playback.
     */
    private void setupSelectionMenu(){
        showSelectionMenu();
        contextMenu.setOnButtonClickListener( 2, new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                playSelection( selectedSongPaths, 0 );
            }
        } );
    }

    /**
     * Only action 3 gets start position 0, which makes runSongAction play the result; every other
     * action gets -1 and only updates the selection.
     */
    private void playSelection( final ArrayList<String> songsResult, int action ){
        int firstPlayPosition;
        switch( action ){
            case 3:
                firstPlayPosition = 0;
                break;
            default:
                firstPlayPosition = -1;
        }
        runSongAction( songsResult, action, firstPlayPosition );
        LibraryAnalytics.logPlaySelected( getDataSource() );
    }

    private void runSongAction( final ArrayList<String> songsResult, final int action, final int firstPlayPosition ){
        // Background work fills a copy, and the shared list is replaced only in onPostExecute on
        // the UI thread, so the adapter never sees it half-built.
        final ArrayList<String> filledSongs = new ArrayList<String>( songsResult );
        AsyncTask<Object, Object, Object> selectAllTask = new AsyncTask<Object, Object, Object>(){
            private ProgressDialog progressDialog = new ProgressDialog( getActivity(), R.string.please_wait );
			
			@Override
            protected Object doInBackground( Object... params ){
                fillSongs( filledSongs, action );
                return null;
            }

            @Override
            protected void onPostExecute( Object result ){
                // A cancelled task leaves the caller's list and the dialog untouched.
                if( !isCancelled() ){
                    songsResult.clear();
                    songsResult.addAll( filledSongs );
                	listView.invalidateViews();
                	progressDialog.dismiss();

                    // A non-negative position means "play after filling"; a negative one means the
                    // call only changed the selection.
                    if( firstPlayPosition >= 0 ){
                        Activity activity = getActivity();
                        if( activity == null )
                            return;
                        TabCallbacks listener = requireCallbacks();
                        if( listener != null ){
                            int firstSong;
                            // For shuffle the list is already in random order, so playback starts
                            // at its head; otherwise the clicked row's path is looked up in the
                            // filled list, and indexOf gives -1 if it is absent.
                            if( action == 3 )
                                firstSong = 0;
                            else{
                                String firstSongPath = getPathAt( firstPlayPosition );
                                firstSong = songsResult.indexOf( firstSongPath );
                            }
                            // Album mode with shuffle gives "songs-in-album-shuffle" and source 3;
                            // a plain tab tap gives "songs" and source 2.
                            String playType = "songs" + (enabledFlag ? "-in-album" : "") + (action == 3 ? "-shuffle" : "");
                            int source = !enabledFlag ? 2 : 3;
                            listener.playSongs( songsResult, firstSong, playType, source, enabledFlag ?
                                    MediaStoreHelper.getAlbumTitle( getContext(), albumId ) : "" );
                        }
                    }else
                        updateSelectionCount( songsResult.size() );
                }
            }

            @Override
			protected void onPreExecute(){
				progressDialog.show();
			}
        };
        selectAllTask.execute( 1 );
    }
    
    /**
     * Runs on the AsyncTask thread. It queries paths with the tab's current filter and the order
     * for the action. Actions 0, 2 and 3 append paths not already present; action 1 removes them.
     * Failures are logged and the cursor is always closed.
     */
    protected void fillSongs( ArrayList<String> songsResult, int action ){
        String order = getSortForAction( action );
        ContentResolver resolver = skinInflater.getAppContext().getContentResolver();
        Cursor cursor = resolver.query( SongColumns.CONTENT_URI, new String[]{ "path" },
                buildSelection(filterText), null, order );
        if( cursor != null ){
            try{
                cursor.moveToFirst();
                while( !cursor.isAfterLast() ){
                    String songPath = cursor.getString( 0 );
                    switch( action ){
                        case 0:
                        case 2:
                        case 3:
                            // contains keeps the list free of duplicates when a path already
                            // selected comes up again.
                            if( !songsResult.contains( songPath ) )
                                songsResult.add( songPath );
                            break;
                        case 1:
                            songsResult.remove( songPath );
                            break;
					}
                    cursor.moveToNext();
                }
            }catch( Exception e ){
                AppLog.error( logTag, "Fail select song in selectAll method", e );
            }finally{
                cursor.close();
            }
        }
        // Sent even when the query returns null, so listeners re-read the selection after every
        // fill.
        skinInflater.getAppContext().sendBroadcast( new Intent( "UPDATE SELECTED SONGS" ) );
    }

    /**
     * Action 2 sorts by artist, album and track, action 3 uses SQLite RANDOM() for a shuffled
     * list, and the rest reuse the tab's own sort.
     */
    private String getSortForAction( int action ){
        String order;
        switch( action ) {
            case 2:
                order = "artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,track COLLATE NOCASE ASC";
                break;
            case 3:
                order = "RANDOM()";
                break;
            default:
                order = getSortOrder();
        }
        return order;
    }

	private void setupColumns(){
		songColumns = new String[] {
				"song._id",
				"song_title",
                "path",
				"album_title",
				"artist_title",
				"duration" };
	}

    /**
     * In album mode the album title is read once from the first row; later loads skip this because
     * albumTitle is no longer null.
     */
    @Override
    public void onLoadFinished( Loader loader, Object result ){
        Cursor cursor = (Cursor) result;
        if( enabledFlag ){
            if( albumTitle == null && cursor != null && cursor.getCount() > 0 ){
                cursor.moveToFirst();
                albumTitle = cursor.getString( cursor.getColumnIndex( "album_title" ) );
                TabCallbacks listener = requireCallbacks();
                if( listener != null )
                    listener.setSearchText( albumTitle );
            }
        }
        updateSongList( cursor );
    }

    /**
     * Uses the same selection and order as queryFiltered, so loader results and adapter filter
     * results line up with fillSongs.
     */
    @Override
    public Loader<Cursor> onCreateLoader( int id, Bundle args ){
        String order = getSortOrder();
        String selection = buildSelection(filterText);
        return new CursorLoader( skinInflater.getAppContext(), SongColumns.CONTENT_URI, songColumns, selection, null, order );
    }

    @Override
    public void onLoaderReset( Loader loader ){
        CursorAdapterUtils.changeCursor( (CursorAdapter)getAdapter(), null );
    }

	/**
	 * A null cursor ends the hosting activity. Otherwise the first cursor creates the adapter and
	 * later ones swap into it.
	 */
	private void updateSongList( Cursor cursor ){
		if( cursor == null ){
            Activity activity = getActivity();
            if( activity != null )
                activity.finish();
            return;
        }
        SongCursorAdapter adapter = (SongCursorAdapter)getAdapter();
		if( adapter != null )
            refreshAdapter( cursor, adapter );
        else{
            adapter = createAdapter( cursor );
            setAdapter( adapter );
        }
	}

    /**
     * The adapter filter reruns the full selection with the typed constraint, keeping album, genre
     * and folder conditions.
     */
    @NonNull
    private SongCursorAdapter createAdapter( Cursor cursor ){
        SongCursorAdapter adapter = new SongCursorAdapter( skinInflater.getSkinContext(),
                skinInflater.getLayoutId( "song_browser_item" ),
                cursor,
                new String[]{ "song_title", "album_title", "artist_title" },
                new int[]{ skinInflater.getViewId( "title" ), skinInflater.getViewId( "album" ), skinInflater.getViewId( "artist" ) } );
        adapter.setFilterQueryProvider( new FilterQueryProvider(){
            @Override
            public Cursor runQuery( CharSequence constraint ){
                return queryFiltered( constraint.toString() );
            }
        } );
        return adapter;
    }

    /**
     * Redraws the rows and count because selection marks and the playing row depend on state
     * outside the cursor.
     */
    private void refreshAdapter( Cursor cursor, SongCursorAdapter adapter ){
        CursorAdapterUtils.changeCursor( adapter, cursor );
        listView.invalidateViews();
        updateSelectionCount( selectedSongPaths.size() );
    }

    private Cursor queryFiltered( String filter ){
        String order = getSortOrder();
        String selection = buildSelection(filter);
        return skinInflater.getAppContext().getContentResolver().query( SongColumns.CONTENT_URI, songColumns, selection, null, order );
    }

    /**
     * Album mode sorts by track number; otherwise titles are sorted A to Z ignoring case.
     */
    public String getSortOrder(){
        String order = "song_title COLLATE NOCASE ASC";
        if( enabledFlag )
            order = "track";
        return order;
    }

    /**
     * Conditions are joined with AND. For album 5, genre 0, filter "x" and a folder filter, the
     * result is "(song_title LIKE '%x%' OR album_title LIKE '%x%' OR artist_title LIKE '%x%' ) AND
     * song_album_id = 5 AND ((path LIKE ...) OR online = 1)". It returns null when nothing
     * applies.
     */
    public String buildSelection( String filter ){
        String selection = null;
        if( enabledFlag )
            selection = "song_album_id = " + albumId;
        if( genreId != 0 )
            selection = ( selection == null ? "" : selection + " AND " ) + "genre._id = " + genreId;
        if( filter != null ){
            // sqlEscapeString quotes the pattern and doubles embedded quotes, so the filter text
            // cannot end the literal.
            filter = DatabaseUtils.sqlEscapeString( "%" + filter + "%" );
            String filterSelection = String.format( "(song_title LIKE %1$s OR album_title LIKE %2$s OR artist_title LIKE %3$s )",
                    filter, filter, filter );
            if( selection == null )
                selection = filterSelection;
            else
                selection = filterSelection + " AND " + selection;
        }
        if( musicDirsFilter.length() > 0 ){
            if( selection != null )
                selection += " AND ";
            else
                selection = "";
            // The extra parentheses keep the folder filter's trailing "OR online = 1" from
            // escaping the AND with the earlier conditions.
            selection += "(" + musicDirsFilter + ")";
        }
        return selection;
    }

	/**
	 * Tapping the song already playing only asks the host to refresh. Any other song is played
	 * with a fresh list from runSongAction, starting at the tapped row's path.
	 */
	private void playSongAt( int position, long id ){
        Song song = library.loadSong( skinInflater.getAppContext(), id );
        if( song != null ){
            if( isCurrentlyPlaying( song.getPath() ) ){
                TabCallbacks listener = requireCallbacks();
                if( listener != null )
                    listener.refreshList();
            }else{
                // Action 0 with a real position gathers every matching path in tab order and then
                // starts at the tapped one.
                runSongAction( new ArrayList<String>(), 0, position );
                LibraryAnalytics.logPlaySong( getDataSource() );
            }
        }
	}

	/**
	 * Shuffle starts from an empty list, so only the random-order query result is played and the
	 * current selection is untouched.
	 */
	private void shuffleAll(){
		playSelection( new ArrayList<String>(), 3 );
        LibraryAnalytics.logShuffleAll( getDataSource() );
	}

    /**
     * Nothing is shown if the id does not load a song; otherwise the dialog shows the title and
     * confirming runs deleteSong, whose result onConfirm returns.
     */
    private void confirmDeleteSong( long id ){
        final Song song = library.loadSong( skinInflater.getAppContext(), id );
        if( song != null ){
            ConfirmDialog dlg = new ConfirmDialog( getHostActivity(), R.string.delete, R.string.dlg_delete_msg );
            dlg.setActionListener( new ActionListener(){
                @Override
                public boolean onCancel( String actionId ){
                    return false;
                }

                @Override
                public boolean onConfirm( String actionId ){
                    return deleteSong( song );
                }
            } );
            dlg.show( new String[]{ song.getTitle() } );
        }
    }

    /**
     * On success the path leaves the selection, playOrQueueSong is called with the song, and a
     * refresh is posted to the UI thread. On failure the song is parked and write permission is
     * requested, and false is returned.
     */
    private boolean deleteSong( final Song song ){
        boolean isDeleted = FileOperations.delete( song.getPath() );
        if( isDeleted ){
            selectedSongPaths.remove( song.getPath() );
            playOrQueueSong( song );
            getActivity().runOnUiThread( new Runnable(){
                @Override
                public void run(){
                    scheduleRefresh();
                }
            } );
        }else{
            pendingDeleteSong = song;
            requestWritePermission();
        }
        return isDeleted;
    }

    private void openEditTags( int songId ){
        Intent editActivity = new Intent( getActivity(), EditTagsActivity.class );
        editActivity.putExtra( "edit target", 1 );
        editActivity.putExtra( "song", songId );
        editActivity.putExtra( "encoding", CacheUtils.getEncoding() );
        startActivityForResult( editActivity, 1 );
    }

	private void showPlaylistDialog( int position ){
        String path = getPathAt( position );
        ArrayList<String> paths = new ArrayList<String>();
        paths.add( path );
        ProgressDialog.addToPlaylist( paths );
	}

    /**
     * Returns false and changes nothing when the row's path is not selected, which lets
     * onItemClick use select-then-deselect as a toggle.
     */
    private boolean deselectSong( int position ){
        boolean isDeselected = false;
        String songPath = getPathAt( position );
        if( selectedSongPaths.contains( songPath ) ){
            selectedSongPaths.remove( songPath );
            isDeselected = true;
            listView.invalidateViews();
            updateSelectionCount( selectedSongPaths.size() );
            skinInflater.getAppContext().sendBroadcast( new Intent( "UPDATE SELECTED SONGS" ) );
        }
        return isDeselected;
    }

    private String getPathAt( int position ){
        return ( (SongCursorAdapter)getAdapter() ).getPath( position );
    }

    /**
     * Returns false when the path is already selected; only an actual addition triggers a redraw,
     * a count update and the broadcast.
     */
    private boolean selectSong( int position ){
        boolean isSelected = false;
        String songPath = getPathAt( position );
        if( !selectedSongPaths.contains( songPath ) ){
            selectedSongPaths.add( songPath );
            isSelected = true;
            listView.invalidateViews();
            updateSelectionCount( selectedSongPaths.size() );
            skinInflater.getAppContext().sendBroadcast( new Intent( "UPDATE SELECTED SONGS" ) );
        }
        return isSelected;
    }

    /**
     * Item id 0 is the shuffle row (getItemId returns 0 for it). A tap near the left edge plays
     * the song. Any other tap toggles selection: selectSong fails on an already selected row, so
     * deselectSong removes it.
     */
    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ){
        // Every click reaches the analytics call below, whichever branch runs.
        if( id == 0 )
            shuffleAll();
        else if( leftEdgeTouched )
            playSongAt( position, id );
        else if( !selectSong( position ) )
            deselectSong( position );
        LibraryAnalytics.logItemClick( getDataSource() );
    }

    @Override
    public void onResume(){
        super.onResume();
        AppLog.debug( "", "Songs: resume" );
        scheduleRefresh();
    }

    /**
     * Closes the adapter's current cursor before the fragment is torn down.
     */
    @Override
    public void onDestroy() {
        SongCursorAdapter adapter = (SongCursorAdapter)listView.getAdapter();
        if( adapter != null ){
            Cursor cursor = adapter.getCursor();
            if( cursor != null )
                cursor.close();
        }
        super.onDestroy();
    }

    /**
     * Retries the delete once with the parked song and then clears it, so a second grant does
     * nothing.
     */
    @Override
    protected void onPermissionGranted(){
        if( pendingDeleteSong != null ){
            deleteSong( pendingDeleteSong );
            // Cleared after the retry; if the retry fails again, deleteSong parks the same song
            // again, but this line then resets it to null.
            pendingDeleteSong = null;
        }
    }

    @Override
    protected String getDataSource(){
        return "song";
    }

    /**
     * Returns false when there are no callbacks or they are not ready. Otherwise it compares the
     * path with the string the callbacks return from getTitle.
     */
    private boolean isCurrentlyPlaying( String path ){
        boolean isCurrent = false;
        TabCallbacks listener = requireCallbacks();
        if( listener != null && listener.isReady() ){
            String currentPlaying = listener.getTitle();
            isCurrent = path.equals( currentPlaying );
        }
        return isCurrent;
    }

    /**
     * Cursor adapter with an optional extra shuffle row at position 0. List positions are shifted
     * to cursor rows through toCursorPosition, and each row picks one of five layouts from its
     * playing and selected state.
     */
    private class SongCursorAdapter extends SimpleCursorAdapter implements QuickScrollSection{
        /**
         * These four row types plus shuffle must stay within 0..viewTypeCount-1 for the list's
         * view recycling; typeNone marks a holder that has no type.
         */
        private final int viewTypeCount = 5;
        private final int typeSelected = 0;
        private final int typeNormal = 1;
        private final int typePlayingSelected = 2;
        private final int typePlaying = 3;
        private final int typeShuffle = 4;
        private final int typeNone = -1;

        /**
         * Recomputed from each cursor; with an empty or null cursor the shuffle row is hidden, so
         * an empty list shows no rows at all.
         */
        private boolean showShuffle = true;
        private int durationColumn;
        private int pathColumn;
        private int titleColumn;
        private int albumColumn;
        private int artistColumn;
        private int pauseMaskRes;
        private int pauseSelectedMaskRes;

        public SongCursorAdapter( Context context, int layout, Cursor c, String[] from, int[] to ){
            super( context, layout, c, from, to, 0 );
            updateShowShuffle( c );
            durationColumn = c.getColumnIndex( "duration" );
            pathColumn = c.getColumnIndex( "path" );
            titleColumn = c.getColumnIndex( "song_title" );
            albumColumn = c.getColumnIndex( "album_title" );
            artistColumn = c.getColumnIndex( "artist_title" );
            pauseMaskRes = skinInflater.getDrawableId( "drawableleft_ml_pause_mask" );
            pauseSelectedMaskRes = skinInflater.getDrawableId( "drawableleft_ml_pause_selected_mask" );
        }

        /**
         * Combines the fragment's shuffle setting with the cursor having rows.
         */
        private void updateShowShuffle( Cursor cursor ) {
            showShuffle = shuffle && ( cursor != null ) && ( cursor.getCount() > 0 );
        }

        @Override
        public int getViewTypeCount() {
            return viewTypeCount;
        }

        /**
         * The playing check comes first, so a selected playing song gets typePlayingSelected
         * rather than typeSelected.
         */
        @Override
        public int getItemViewType( int position ) {
            int type;

            if ( isShuffleItem( position ) )
                type = typeShuffle;
            else {
                Cursor cursor = getCursor();
                cursor.moveToPosition( toCursorPosition( position ) );
                String path = cursor.getString( pathColumn );
                if ( isCurrentlyPlaying( path ) ) {
                    if ( selectedSongPaths.contains( path ) ) {
                        type = typePlayingSelected;
                    } else {
                        type = typePlaying;
                    }
                } else {
                    if ( selectedSongPaths.contains( path ) ) {
                        type = typeSelected;
                    } else {
                        type = typeNormal;
                    }
                }
            }
            return type;
        }

        private boolean isShuffleItem( int position ) {
            return ( position == 0 ) && showShuffle;
        }

        /**
         * One extra row for shuffle: a 10-song cursor gives 11 rows.
         */
        @Override
        public int getCount(){
            int count = super.getCount();
            if( showShuffle )
                count++;
            return count;
        }

        /**
         * The shuffle flag is updated before the swap, so getCount already reflects the new cursor
         * when the list is told to redraw.
         */
        @Override
        public Cursor swapCursor( Cursor newCursor ) {
            updateShowShuffle( newCursor );
            return super.swapCursor( newCursor );
        }

        /**
         * Quick-scroll label is the first title letter in upper case, e.g. "yesterday" gives "Y";
         * a null or empty title gives "".
         */
        @Override
        public String getSectionLabel( int number, int groupIndex ) {
            Cursor cursor = getCursor();
            cursor.moveToPosition( toCursorPosition( number ) );
            String name = cursor.getString( titleColumn );
            return TextUtils.isEmpty( name ) ? "" : name.substring( 0, 1 ).toUpperCase();
        }

        @Override
        public int getSectionPosition( int number, int groupIndex ) {
            return number;
        }

        /**
         * The shuffle row reports id 0, which onItemClick and onPrepareContextMenu test for. Song
         * rows report the cursor's _id for the shifted row.
         */
        @Override
        public long getItemId( int position ) {
            return isShuffleItem( position ) ?
                    0 : super.getItemId( toCursorPosition( position ) );
        }

        public String getTitle( int position ) {
            Cursor cursor = getCursor();
            cursor.moveToPosition( toCursorPosition( position ) );
            return cursor.getString( titleColumn );
        }

        public String getPath( int position ) {
            Cursor cursor = getCursor();
            cursor.moveToPosition( toCursorPosition( position ) );
            return cursor.getString( pathColumn );
        }

        /**
         * A recycled view is reused only when its holder's type matches the needed type. Otherwise
         * a new layout is inflated: the active layout for selected rows, the shuffle layout for
         * row 0, and the plain item otherwise.
         */
        @Override
        public View getView( int position, View convertView, ViewGroup parent ){
            ViewHolder holder = null;
            int type = getItemViewType( position );
            if ( convertView != null ) {
                holder = (ViewHolder) convertView.getTag();
            }
            // A recycled view whose tag is not a holder keeps a null holder, so it is returned
            // without binding.
            if ( ( convertView == null ) || ( ( holder != null ) && ( holder.viewType != type ) ) ) {
                String layout = "song_browser_item";
                switch ( type ) {
                    case typePlayingSelected:
                    case typeSelected:
                        layout = "song_browser_item_active";
                        break;
                    case typeShuffle:
                        layout = "music_library_list_item_shuffle";
                        break;
                }
                convertView = skinInflater.inflate( layout, null );
                if ( type != typeShuffle ) {
                    holder = new SongHolder( convertView, type );
                } else {
                    holder = new ShuffleHolder( convertView );
                }
                convertView.setTag( holder );
            }
            if ( holder != null ) {
                holder.bind( position );
            }
            return convertView;
        }

        // Skips the shuffle row shown at the top of the list
        private int toCursorPosition( int position ) {
            // With the shuffle row shown, position 3 maps to cursor row 2; without it, positions
            // map one to one.
            return  position == 0 ?
                    0 : position - ( showShuffle ? 1 : 0 );
        }

        /**
         * Each holder caches its row's views and type, so getView can check the type before
         * reusing a view and bind without new lookups.
         */
        private abstract class ViewHolder {
            protected View itemView;
            public int viewType = typeNone;
            protected TextView titleView;
            protected TextView albumView;
            protected TextView artistView;
            protected TextView durationView;
            protected String[] textBuffer;

            public abstract void bind( int position );

            public ViewHolder( View item ) {
                itemView = item;
            }
        }

        private class SongHolder extends ViewHolder {

            /**
             * Playing rows get the pause mask on their play icon; the selected and plain variants
             * use different mask drawables.
             */
            public SongHolder( View item, int type ) {
                super( item );
                titleView = (TextView) item.findViewById( skinInflater.getViewId( "title" ) );
                albumView = (TextView) item.findViewById( skinInflater.getViewId( "album" ) );
                artistView = (TextView) item.findViewById( skinInflater.getViewId( "artist" ) );
                durationView = (TextView) item.findViewById( skinInflater.getViewId( "duration" ) );
                textBuffer = new String[3];
                viewType = type;
                if( type == typePlayingSelected ){
                    final ImageView playIcon = (ImageView)item.findViewById( skinInflater.getViewId( "ml_play" ) );
                    if( playIcon != null )
                        playIcon.setImageResource( pauseSelectedMaskRes );
                }else if( type == typePlaying ){
                    final ImageView playIcon = (ImageView)item.findViewById( skinInflater.getViewId( "ml_play" ) );
                    if( playIcon != null )
                        playIcon.setImageResource( pauseMaskRes );
                }
            }

            /**
             * Moves the cursor to the row, lets SimpleCursorAdapter fill the mapped text views,
             * then sets the duration and, when needed, re-encodes the texts.
             */
            @Override
            public void bind( int position ) {
                Cursor cursor = getCursor();
                cursor.moveToPosition( toCursorPosition( position ) );
                // If the base binding throws a NullPointerException, the row is logged and the
                // three text views are filled directly from the cursor.
                try {
                    SongCursorAdapter.super.bindView( itemView, itemView.getContext(), cursor );
                } catch ( NullPointerException npe ) {
                    AppLog.error( logTag, "Fail bind song data", npe );
                    cursor.moveToPosition( toCursorPosition( position ) );
                    titleView.setText( cursor.getString( titleColumn ) );
                    albumView.setText( cursor.getString( albumColumn ) );
                    artistView.setText( cursor.getString( artistColumn ) );
                }
                
                // The stored duration is divided by 1000 before formatting, so 215000 becomes 215
                // seconds.
                durationView.setText( DeviceUtils.formatDuration( cursor.getInt( durationColumn ) / 1000 ) );
                
                // For any encoding other than "default", the three texts go through
                // CacheUtils.convertEncoding in one buffer ordered title, artist, album and are
                // written back in that order.
                if (!"default".equals( encoding )) {
                    textBuffer[0] = titleView.getText().toString();
                    textBuffer[1] = artistView.getText().toString();
                    textBuffer[2] = albumView.getText().toString();
                    
                    CacheUtils.convertEncoding( textBuffer );
                    
                    titleView.setText( textBuffer[0] );
                    artistView.setText( textBuffer[1] );
                    albumView.setText( textBuffer[2] );
                }
            }
        }

        /**
         * The shuffle row's text is set once when the holder is created, so bind has nothing to
         * update.
         */
        private class ShuffleHolder extends ViewHolder {
            public ShuffleHolder( View item ) {
                super( item );

                titleView = (TextView) item.findViewById( skinInflater.getViewId( "title" ) );
                titleView.setText( skinInflater.getString( "nrg_musicLibrary_shuffle_songs" ) );
            }

            @Override
            public void bind( int position ) {
            }
        }
    }

    @Override
    public void onDeleteRequested( int position, long id ){
        confirmDeleteSong( id );
    }

    @Override
    public void onEditRequested( int position, long id ){
        openEditTags( (int) id );
    }

    @Override
    public void onPlaylistRequested( int position, long id ){
        showPlaylistDialog( position );
    }

    /**
     * Matches the action id against the same localized strings that onPrepareContextMenu adds,
     * opening song info or the lyrics screen for the row's id.
     */
    @Override
    public void onContextAction( final String actionId, int position, long id ){
        final String getInfo = getResources().getString( R.string.nrg_songContext_getInfo );
        String lyrics = getResources().getString( R.string.nrg_songContext_lyrics );
        if( getInfo.equals( actionId ) ){
            Song song = library.loadSong( getActivity(), id );
            SongInfoDialog dlg = new SongInfoDialog( getActivity(), song );
            dlg.show();
            LibraryAnalytics.logSongInfo( getDataSource() );
        }else if( lyrics.equals( actionId ) ){
            Intent intent = new Intent( getActivity(), ViewLyricsActivity.class );
            intent.putExtra( "song id", id );
            startActivity( intent );
            LibraryAnalytics.logLyrics( getDataSource() );
        }
    }

    /**
     * Returns false for the shuffle row (id 0), so no menu is built for it. Song rows get the info
     * and lyrics actions and the row's title as the dialog title.
     */
    @Override
    public boolean onPrepareContextMenu( BrowserDialog dlg ){
        if( dlg.getItemId() == 0 )
            return false;
        final String getInfo = getResources().getString( R.string.nrg_songContext_getInfo );
        dlg.addAction( getInfo );
        String lyrics = getResources().getString( R.string.nrg_songContext_lyrics );
        dlg.addAction( lyrics );
        String name = ( (SongCursorAdapter) getAdapter() ).getTitle( dlg.getPosition() );
        dlg.setTitle( name );
        return true;
    }
}
