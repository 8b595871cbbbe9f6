/*
 * Shows the upload queue from the uploads content table as a skinned list and lets the user act on
 * entries through a background upload service. onStart starts and binds that service and registers
 * a status broadcast receiver, and onStop undoes both. Once the service connects, loadUploads
 * queries the table and installs an UploadAdapter; each status broadcast then redraws the visible
 * rows. Long-pressing a row records its position and id, builds a context menu whose items depend
 * on the row's status, and sends the chosen action either to the service or straight to the
 * content resolver. Action-bar buttons clear finished rows or cancel every upload.
 */
package com.galrovex.nrg.player.library.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.AdsHelper;
import com.galrovex.nrg.player.tracking.ActivityTracker;
import com.galrovex.nrg.player.library.ui.actionbar.ActionBar;
import com.galrovex.nrg.player.library.ui.actionbar.ActionBarFactory;
import com.galrovex.nrg.player.playback.ui.PlaybackActivity;
import com.galrovex.nrg.skins.SkinManager;
import com.galrovex.nrg.player.streaming.fshared.upload.ForSharedUploadService;
import com.galrovex.nrg.player.streaming.fshared.upload.UploadServiceInterface;
import com.galrovex.nrg.player.utils.AppSetup;
import com.galrovex.nrg.player.utils.FeatureUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.activity.NrgListActivity;
import com.galrovex.nrg.player.utils.db.DbContracts;
import com.galrovex.nrg.player.utils.ui.UiUtils;
import com.galrovex.nrg.player.utils.ui.menu.ContextMenu;
import com.galrovex.nrg.player.utils.ui.menu.ContextMenuListener;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScroll;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScrollAdapter;

public class ForSharedUploadActivity extends NrgListActivity
{
    private static final String TAG = "ForSharedUploadActivity";

    /**
     * Null until onServiceConnected runs and again after a disconnect or onStop, so every use
     * either checks it or sits inside a catch.
     */
    private UploadServiceInterface uploadService;

    private ServiceConnection serviceConnection;

    /**
     * Holds the result of bindService so onStop unbinds only when the bind call succeeded.
     */
    private boolean bound;

    /**
     * True only while onCreate runs; onStop leaves the receiver and the binding alone while it is
     * set.
     */
    private boolean creating;

    /**
     * Created with the activity and registered in every onStart, so the same instance is
     * unregistered in onStop.
     */
    private BroadcastReceiver statusReceiver = new StatusReceiver();

    /**
     * Replaced by each loadUploads call, which closes the previous cursor after the new adapter is
     * installed; onDestroy closes the last one.
     */
    Cursor uploadsCursor;

    private int contextPosition;
    /**
     * Row id of the long-pressed entry, read later by the menu listener; it is the _id column,
     * because the adapter is a CursorAdapter.
     */
    long contextId;

    private ViewGroup adsContainer;
    private View adView;

    private ActionBar actionMenu;

    private ContextMenu contextMenu;

    private SkinManager skinManager = new SkinManager();

    protected QuickScroll quickScroll = new QuickScroll();

    /**
     * Labels double as menu keys: the chosen item's text is compared against them to pick the
     * action.
     */
    protected String cancelLabel;
    protected String uploadAgainLabel;
    protected String deleteLabel;

    private View titleBackLayout;

    ListView listView;

    /**
     * Takes the text after the last slash, or the whole string when there is none, since
     * lastIndexOf gives -1 and -1 + 1 is 0; for example "/sdcard/music/a.mp3" gives "a.mp3", and a
     * trailing slash gives "".
     */
    protected static String fileName(String url)
    {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Binds every view field to the current layout and wires its listeners; it runs again after
     * each configuration change because setContentView replaces the views.
     */
    private void initViews()
    {
        View topContainer = findViewById(skinManager.getId("top"));
        skinManager.applySkin(topContainer);

        Resources resources = getResources();

        Typeface neuropol = skinManager.getTypeface("neuropol.ttf");
        TextView titleView = (TextView) findViewById(skinManager.getId("activity_title"));
        titleView.setText(resources.getString(R.string.upload_manager));
        titleView.setTypeface(neuropol);

        adsContainer = (ViewGroup) findViewById(skinManager.getId("with_ads"));

        titleBackLayout = findViewById(skinManager.getId("activity_title_back_layout"));
        // Back from the title closes this screen and opens PlaybackActivity with the "not fresh
        // launch" extra set to true.
        titleBackLayout.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(final View v)
            {
                finish();
                Intent intent = new Intent(ForSharedUploadActivity.this, PlaybackActivity.class);
                intent.putExtra("not fresh launch", true);
                ForSharedUploadActivity.this.startActivity(intent);
            }
        });

        listView = getListView();
        UiUtils.applyListStyle(listView, skinManager);

        AppSetup.initialize();
        actionMenu = ActionBarFactory.create(this, skinManager);
        actionMenu.setMode(1);
        actionMenu.setPosition(0);
        actionMenu.setRightButtonText(skinManager.getString("clear_history"));
        actionMenu.setRightButtonIcon(skinManager.getDrawable("menu_ic_delete_plst_all"));
        actionMenu.setRightButtonListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // removes finished uploads from the history
                    ForSharedUploadActivity.this.getContentResolver().delete(DbContracts.UploadsTable.CONTENT_URI, "status > 2", null);
                    // Requery refreshes the adapter's cursor so the deleted rows leave the list at
                    // once.
                    uploadsCursor.requery();
                }
                catch (Exception e)
                {
                    Logger.error(TAG, "Fail clear history", e);
                }
            }
        });
        actionMenu.setLeftButtonText(skinManager.getString("cancel_all"));
        actionMenu.setLeftButtonIcon(skinManager.getDrawable("menu_ic_clear_plst"));
        actionMenu.setLeftButtonListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Reads the field into a local once; while the service is not connected the
                    // button does nothing.
                    UploadServiceInterface service = uploadService;
                    if (service != null)
                    {
                        service.cancelAllUploads();
                    }
                }
                catch (RemoteException e)
                {
                    Logger.error(TAG, "Fail cancel all uploads", e);
                }
            }
        });

        // Scrolling the list through quick scroll lets the action bar react to the list's
        // position.
        quickScroll.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                actionMenu.onListScroll(view);
            }

            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }
        });

        cancelLabel = resources.getString(R.string.cancel);
        uploadAgainLabel = resources.getString(R.string.upload_again);
        deleteLabel = resources.getString(R.string.delete);

         // context menu
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            // Long press stores the position and id in fields, because the menu listener runs
            // later and reads them from there.
            public boolean onItemLongClick(final AdapterView parent, View v, int position, long id)
            {
                contextPosition = position;
                contextId = id;
                contextMenu = new ContextMenu(ForSharedUploadActivity.this);

                // All three items are added up front; prepareContextMenu then shows or hides them
                // by status.
                contextMenu.setItems(uploadAgainLabel, cancelLabel, deleteLabel);
                contextMenu.setListener(new ContextMenuListener()
                {
                    public boolean onItemLongPressed(String tag)
                    {
                        return false;
                    }

                    // Any failure, including a null uploadService, is logged, and the selection
                    // still reports it was handled.
                    public boolean onItemSelected(String menuItem)
                    {
                        try
                        {
                            if (uploadAgainLabel.equals(menuItem))
                            {
                                // The cursor id is a long and the service takes an int, so ids
                                // above Integer.MAX_VALUE would wrap.
                                uploadService.uploadAgain((int) contextId);
                            }
                            else if (cancelLabel.equals(menuItem))
                            {
                                uploadService.cancelUpload((int) contextId);
                            }
                            else if (deleteLabel.equals(menuItem))
                            {
                                // Deletes the single row whose _id matches the pressed entry, then
                                // requeries so the list drops it.
                                ForSharedUploadActivity.this.getContentResolver().delete(DbContracts.UploadsTable.CONTENT_URI, "_id = " + contextId, null);
                                uploadsCursor.requery();
                            }
                        }
                        catch (Exception e)
                        {
                            Logger.error(TAG, "Fail make context menu action", e);
                        }
                        return true;
                    }
                });
                // The menu is shown only if the row could be read; the long press counts as
                // consumed either way.
                if (prepareContextMenu(contextMenu, position))
                {
                    contextMenu.show();
                }
                return true;
            }
        });
    }

    /**
     * Queries _id, path, dest_dir and status in _id order and swaps in a new adapter over the
     * result.
     */
    protected final void loadUploads()
    {
        Cursor oldCursor = uploadsCursor;
        uploadsCursor = getContentResolver().query(DbContracts.UploadsTable.CONTENT_URI, new String[] {
                "_id", "path", "dest_dir", "status"
        },
                null, null, "_id ASC");
        final UploadAdapter adapter = new UploadAdapter(skinManager.getSkinContext(), skinManager.getLayoutId("upload_item"), uploadsCursor,
                new String[] {"path"}, new int[] {skinManager.getId("name")});
        ForSharedUploadActivity.this.setListAdapter(adapter);
        // The old cursor is closed only after setListAdapter, so the list is never left holding a
        // closed cursor.
        if (oldCursor != null)
        {
            oldCursor.close();
        }
        final ViewGroup scrollbarLayout = (ViewGroup) findViewById(skinManager.getId("scrollbar_layout"));
        if (scrollbarLayout != null)
        {
            // Posting to the list defers quick-scroll setup until the list's queued work runs on
            // the UI thread; layouts without a scrollbar_layout skip quick scroll.
            listView.post(new Runnable()
            {
                public void run()
                {
                    // Quick scroll is initialised and shown once; later reloads only hand it the
                    // new adapter.
                    if (!quickScroll.isInitialized())
                    {
                        quickScroll.init(skinManager, scrollbarLayout, listView, adapter, 0);
                        quickScroll.show();
                    }
                    else
                    {
                        quickScroll.setAdapter(adapter);
                    }
                }
            });
        }
    }

    /**
     * Moves the shared cursor to the row and sets title and items from its path and status;
     * returns false on any exception, so the menu stays hidden.
     */
    protected final boolean prepareContextMenu(final ContextMenu contextMenu, final int position)
    {
        boolean result = true;
        try
        {
            uploadsCursor.moveToPosition(position);
            String url = uploadsCursor.getString(uploadsCursor.getColumnIndex("path"));
            final int status = uploadsCursor.getInt(uploadsCursor.getColumnIndex("status"));
            contextMenu.setTitle(url.startsWith("http://") ? url : fileName(url));
            // Status 0 to 2 offers only Cancel in slot 0; 3 and above offer Upload again in slot 0
            // and Delete in slot 1. The 3 boundary matches the "status > 2" clear-history filter.
            if (status < 3)
            {
                contextMenu.hideItem(uploadAgainLabel);
                contextMenu.hideItem(deleteLabel);
                contextMenu.showItem(cancelLabel, 0);
            }
            else
            {
                contextMenu.showItem(uploadAgainLabel, 0);
                contextMenu.showItem(deleteLabel, 1);
                contextMenu.hideItem(cancelLabel);
            }
        }
        catch (Exception e)
        {
            Logger.error(TAG, "Fail prepare context menu", e);
            result = false;
        }

        return result;
    }

    /**
     * Reinflates the layout and reruns initViews so the view fields point at the new views.
     */
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        setContentView(skinManager.getContentLayout("file_browser"));
        initViews();
    }

    /**
     * Only builds views and the connection here; binding happens in onStart, and the upload list
     * loads once the service connects.
     */
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        skinManager.init(getApplicationContext());

        creating = true;

        setContentView(skinManager.getContentLayout("file_browser"));

        initViews();

        UiUtils.applyPreferences(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

        // The list is loaded only after connection, while bindView draws status icons only when
        // uploadService is set.
        serviceConnection = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                uploadService = UploadServiceInterface.UploadServiceBinder.fromBinder(service);
                try
                {
                    loadUploads();

                    listView.invalidateViews();
                }
                catch (Exception e)
                {
                    Logger.warning(TAG, "Fail get queue save status");
                }
            }

            public void onServiceDisconnected(ComponentName className)
            {
                uploadService = null;
            }
        };

        AppSetup.attach(this);

        // Cleared before the ad setup, so onStop acts normally for any stop after onCreate
        // returns.
        creating = false;

        if (!FeatureUtils.isAdFree())
        {
            // An ad view is created only on a first creation, not when restoring from saved state,
            // and only when not ad-free; adView stays null otherwise, which turns the pause and
            // resume calls into no-ops.
            if (adsContainer != null && savedInstanceState == null)
            {
                adView = AdsHelper.createAdView();
                if (adView != null)
                {
                    adsContainer.addView(adView);
                }
            }
        }
    }

    /**
     * Releases the skin manager and closes the last cursor loaded.
     */
    protected void onDestroy()
    {
        findViewById(skinManager.getId("top"));
        SkinManager.release();
        if (uploadsCursor != null)
        {
            uploadsCursor.close();
        }

        System.gc();

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        if (adView != null)
        {
            AdsHelper.pauseAds();
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (adView != null)
        {
            AdsHelper.resumeAds();
        }
    }

    /**
     * startService comes first because bindService with flags 0 does not create the service, it
     * only binds to one already running.
     */
    protected void onStart()
    {
        super.onStart();
        startService(new Intent(this, ForSharedUploadService.class));
        // The result is kept so onStop unbinds only what was bound.
        bound = bindService(new Intent().setClass(this, ForSharedUploadService.class), serviceConnection, 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ForSharedUploadService.change status");
        registerReceiver(statusReceiver, filter);
    }

    /**
     * Unregisters and unbinds everything onStart set up, and nulls the service so stale calls fall
     * into the null checks and catch blocks.
     */
    protected void onStop()
    {
        if (!creating)
        {
            unregisterReceiver(statusReceiver);
            // The service is unbound whenever the bind call in onStart succeeded, whether or not
            // the connection arrived or was later dropped.
            if (bound)
            {
                unbindService(serviceConnection);
                bound = false;
            }
            uploadService = null;
        }
        ActivityTracker.activityStopped(this);
        super.onStop();
    }

    /**
     * Cursor adapter that shows the file name and a status icon for each upload, and gives quick
     * scroll a one-letter section per row.
     */
    private final class UploadAdapter extends SimpleCursorAdapter implements QuickScrollAdapter
    {
        private int pathColumn;
        private int statusColumn;

        public UploadAdapter(final Context context, final int res, final Cursor c, final String[] from, final int[] to)
        {
            super(context, res, c, from, to);

            // Column indexes are looked up once from the cursor passed in, which is why each
            // loadUploads call builds a new adapter.
            pathColumn = c.getColumnIndex("path");
            statusColumn = c.getColumnIndex("status");
        }

        @Override
        public String getSectionTitle(final int position)
        {
            final Cursor cursor = getCursor();

            cursor.moveToPosition(position);

            final String filePath = fileName(cursor.getString(pathColumn));
            return TextUtils.isEmpty(filePath) ? "" : filePath.substring(0, 1).toUpperCase();
        }

        @Override
        public int getScrollPosition(final int position)
        {
            return position;
        }

        /**
         * Reuses the holder made in newView; the status views are updated only while the service
         * is connected.
         */
        @Override
        public void bindView(final View view, final Context context, final Cursor cursor)
        {
            super.bindView(view, context, cursor);

            final UploadItemHolder holder = (UploadItemHolder) view.getTag();
            String path = cursor.getString(pathColumn);

            holder.nameView.setText(fileName(path));
            UploadServiceInterface service = uploadService;
            try
            {
                int status;
                // -1 means no icon; status 2 leaves it so, and any value outside 0 to 4 changes
                // nothing.
                int statusIcon = -1;
                if (service != null)
                {
                    status = cursor.getInt(statusColumn);
                    // Status 0 and 4 show the error icon, 1 the waiting icon, 2 a progress bar in
                    // place of the icon, and 3 the success icon.
                    switch (status)
                    {
                        case 0:
                        case 4:
                            statusIcon = skinManager.getDrawableId("upload_error");
                            break;
                        case 1:
                            statusIcon = skinManager.getDrawableId("upload_waiting");
                            break;
                        case 2:
                            holder.progressBar.setVisibility(View.VISIBLE);
                            holder.statusIcon.setVisibility(View.GONE);
                            break;
                        case 3:
                            statusIcon = skinManager.getDrawableId("upload_success");
                            break;
                    }
                    // Showing an icon also hides the progress bar, so a recycled row that was in
                    // progress switches back.
                    if (statusIcon != -1)
                    {
                        holder.statusIcon.setImageResource(statusIcon);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                    }
                }
            }
            catch (Exception e)
            {
                Logger.error(TAG, "Fail get status for " + path, e);
            }
        }

        /**
         * Looks up the row's child views once and stores them in a holder tag, so bindView can
         * skip findViewById on every bind.
         */
        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent)
        {
            final View view = super.newView(context, cursor, parent);

            final UploadItemHolder holder = new UploadItemHolder();
            holder.nameView = (TextView) view.findViewById(skinManager.getId("name"));
            holder.statusIcon = (ImageView) view.findViewById(skinManager.getId("status"));
            holder.progressBar = (ProgressBar) view.findViewById(skinManager.getId("progress"));

            view.setTag(holder);
            return view;
        }

        private final class UploadItemHolder
        {
            public TextView nameView;
            public ImageView statusIcon;
            public ProgressBar progressBar;
        }
    }

    /**
     * Reacts to the service's "change status" broadcast by redrawing the visible rows, which runs
     * bindView on each of them again.
     */
    private final class StatusReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent)
        {
            // The broadcast can arrive before initViews has set listView, so a null list is
            // skipped.
            if (listView != null)
            {
                listView.invalidateViews();
            }
        }
    }
}
