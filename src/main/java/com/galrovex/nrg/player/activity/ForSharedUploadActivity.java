/*
 * Shows the upload queue stored under QueueTable.CONTENT_URI as a skinned list and lets the user
 * cancel, retry or delete entries. onStart starts and binds ForSharedUploadService and registers a
 * status receiver. When the service connects, loadQueue swaps in a fresh cursor and adapter.
 * Buttons and the long-press menu either call the bound service through uploadService or delete
 * rows directly and requery the shared cursor. onCreate must build the views and the
 * ServiceConnection before onStart binds it, and onStop undoes the binding and the receiver
 * registration.
 */
package com.galrovex.nrg.player.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.db.QueueTable;
import com.galrovex.nrg.player.stream.fshared.upload.ForSharedUploadService;
import com.galrovex.nrg.player.stream.fshared.upload.IForSharedUploadService;
import com.galrovex.nrg.player.stream.fshared.upload.UploadServiceStub;
import com.galrovex.nrg.player.ui.menu.ActionListener;
import com.galrovex.nrg.player.ui.menu.ContextMenu;
import com.galrovex.nrg.player.utils.ActivityStyler;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.player.utils.ConnectivityChecker;
import com.galrovex.nrg.player.utils.ListViewStyler;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.skins.SkinManager;

public class ForSharedUploadActivity extends NrgListActivity {
    protected String cancelText;
    protected String uploadAgainText;
    protected String deleteText;
    /**
     * Null until the binding connects, and null again after a disconnect or onStop. The cancel-all
     * button checks for null; the context-menu actions call it inside a try that logs any
     * exception.
     */
    IForSharedUploadService uploadService;
    private ServiceConnection serviceConnection;
    private BroadcastReceiver receiver = new StatusReceiver(this);
    /**
     * Position and id of the last long-pressed row, read later by the context-menu listener when
     * an action is picked.
     */
    int selectedPosition;
    long selectedId;
    /**
     * True only while onCreate runs initViews and initService; onStop skips unregistering and
     * unbinding while it is set.
     */
    private boolean initializing;
    SkinManager skinHelper = new SkinManager();

    Cursor cursor;
    ListView listView;
    ContextMenu contextMenu;

    private void initViews() {
        skinHelper.applyTheme(findViewById(skinHelper.getId("top")));
        Resources resources = getResources();

        Typeface typeface = skinHelper.getTypeface("neuropol.ttf");

        TextView title = (TextView) findViewById(skinHelper.getId("activity_title"));
        title.setText(resources.getString(R.string.upload_manager));
        title.setTypeface(typeface);

        adContainer = (ViewGroup) findViewById(skinHelper.getId("with_ads"));
        
        backButtonView = findViewById(skinHelper.getId("activity_title_back_layout"));
        backButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen and explicitly opens PlaybackActivity rather than only
                // returning to the previous screen.
                finish();

                Intent i = new Intent(ForSharedUploadActivity.this, PlaybackActivity.class);
                startActivity(i);
            }
        });

        listView = getListView();
        ListViewStyler.style(listView, skinHelper);
        ActivityStyler.apply(listView);

        // The shared layout's add and cancel buttons are relabelled here as cancel-all and
        // clear-history.
        Button addButton = (Button) findViewById(skinHelper.getId("add"));
        addButton.setText(resources.getString(R.string.cancel_all));
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (uploadService != null) {
                        uploadService.cancelAllUploads();
                    }
                } catch (RemoteException e) {
                    Logger.error("ForSharedUploadActivity", "Fail cancel all uploads", e);
                }
            }
        });

        Button cancelButton = (Button) findViewById(skinHelper.getId("cancel"));
        cancelButton.setText(resources.getString(R.string.clear_history));
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Deletes every queue row whose status is above 2, which are the rows for
                    // which the long-press menu offers upload-again and delete, then requeries so
                    // the list drops them.
                    getContentResolver().delete(
                            QueueTable.CONTENT_URI, "status > 2", null);
                    cursor.requery();
                } catch (Exception e) {
                    Logger.error("ForSharedUploadActivity", "Fail clear history", e);
                }
            }
        });

        cancelText = resources.getString(R.string.cancel);
        uploadAgainText = resources.getString(R.string.upload_again);
        deleteText = resources.getString(R.string.delete);

        // Records the pressed row, builds a fresh three-item menu, then trims it for that row. The
        // menu is shown only when prepareContextMenu succeeds, and returning true consumes the
        // long press.
        listView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(
                    AdapterView<?> adapterView, View view, int position, long id) {
                selectedPosition = position;
                selectedId = id;
                showContextMenu();

                if (prepareContextMenu(contextMenu, position, id)) {
                    contextMenu.show();
                }

                return true;
            }
        });
    }

    /**
     * Builds a new menu with all three actions each time, because prepareContextMenu removes items
     * and a reused menu would keep losing them. It does not display the menu; the long-click
     * handler shows it after preparation.
     */
    final void showContextMenu() {
        contextMenu = new ContextMenu(this);
        contextMenu.addItems(uploadAgainText, cancelText, deleteText);
        contextMenu.setListener(new ActionListener() {
            @Override
            public boolean onMenuOpened(String id) {
                return false;
            }

            @Override
            public boolean onMenuItemSelected(String id) {
                try {
                    // Items are matched by their label text, so the three labels must stay
                    // distinct. The long row id is narrowed to int for the service calls.
                    if (uploadAgainText.equals(id)) {
                        uploadService.uploadAgain((int) selectedId);
                    } else if (cancelText.equals(id)) {
                        uploadService.cancelUpload((int) selectedId);
                    } else if (deleteText.equals(id)) {
                        // Delete bypasses the service: it removes the row by _id directly, then
                        // requeries the shared cursor.
                        getContentResolver().delete(QueueTable.CONTENT_URI, "_id = " + selectedId, null);
                        cursor.requery();
                    }
                } catch (Exception e) {
                    Logger.error("ForSharedUploadActivity", "Fail make context menu action", e);
                }

                return true;
            }
        });
    }

    private void initService() {
        // Loads the list styling preferences here; the list itself is only filled once the service
        // connects.
        ListViewStyler.loadPreferences(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Every connection reloads the queue, so a rebind after onStop replaces the
                // cursor. Failures are only logged as a warning.
                uploadService = UploadServiceStub.asInterface(service);
                try {
                    loadQueue();
                    listView.invalidateViews();
                } catch (Exception e) {
                    Logger.warn("ForSharedUploadActivity", "Fail get queue save status");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                uploadService = null;
            }
        };
        ActivityStyler.attach(this);
    }

    /**
     * The new cursor and adapter are installed before the old cursor is closed, so the list never
     * points at a closed cursor. Rows come back oldest _id first, and path is the only column
     * mapped into the row view.
     */
    protected void loadQueue() {
        Cursor previous = cursor;
        cursor = getContentResolver().query(
                    QueueTable.CONTENT_URI, new String[] {"_id", "path", "dest_dir", "status"}, null, null, "_id ASC");
        setListAdapter(new UploadAdapter(
                this, skinHelper.getInflater(),
                skinHelper.getLayoutId("upload_item"), cursor, new String[] {"path"},
                new int[] {skinHelper.getId("name")}));
        if (previous != null) {
            previous.close();
        }
    }

    /**
     * Reads path and status from the cursor row at the pressed position, sets the title and
     * removes the actions that do not apply. Any exception, such as a missing column or a null
     * path, makes it return false, so the menu is not shown.
     */
    protected boolean prepareContextMenu(ContextMenu menu, int position, long id) {
        boolean result = true;
        try {
            cursor.moveToPosition(position);
            String fileName = cursor.getString(cursor.getColumnIndex("path"));
            int state = cursor.getInt(cursor.getColumnIndex("status"));
            if (fileName.startsWith("http://")) {
                menu.setTitle(fileName);
            } else {
                // Local paths show only the part after the last slash, so /sdcard/Music/a.mp3
                // gives a.mp3. A path with no slash gives lastIndexOf -1, so substring(0) keeps
                // the whole path.
                String name = fileName.substring(fileName.lastIndexOf("/") + 1);
                menu.setTitle(name);
            }

            // Entries below status 3 can only be cancelled; the others can be uploaded again or deleted
            if (state < 3) {
                menu.removeItem(uploadAgainText);
                menu.removeItem(deleteText);
                menu.setItemState(cancelText, 0);
            } else {
                menu.setItemState(uploadAgainText, 0);
                menu.setItemState(deleteText, 1);
                menu.removeItem(cancelText);
            }
        } catch (Exception e) {
            Logger.error("ForSharedUploadActivity", "Fail prepare context menu", e);
            result = false;
        }
        return result;
    }

    private ViewGroup adContainer;
    private View backButtonView;
    private View adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        skinHelper.init(getApplicationContext());
        initializing = true;
        Analytics.trace(this, getResources().getString(R.string.trace_url), getResources()
                .getString(R.string.trace_verification_code));
        // requestWindowFeature must come before setContentView, and skinHelper.init must come
        // before the inflate and getId lookups used from here on.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActivityStyler.apply(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(skinHelper.inflate("file_browser", null));
        initViews();
        initService();
        initializing = false;

        if (!ConnectivityChecker.isOnline() && adContainer != null && savedInstanceState == null) {
            // adView is kept so that onPause and onResume can forward to AdManager. It stays null
            // when no ad loads, and both methods check for that.
            adView = AdManager.loadAd(this, "4shared-upload");
            if (adView != null) {
                adContainer.addView(adView);
            }
        }
    }

    @Override
    protected void onDestroy() {
        SkinManager.release(findViewById(skinHelper.getId("top")));
        // Closes the cursor last installed by loadQueue; earlier cursors were closed as they were
        // replaced.
        if (cursor != null) {
            cursor.close();
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            AdManager.pause(adView);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            AdManager.resume(adView);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service is started before binding because the bind uses flags 0, without
        // BIND_AUTO_CREATE, so binding alone would not create the service. The explicit start also
        // keeps the service running after unbind.
        startService(new Intent(this, ForSharedUploadService.class));
        bindService(new Intent().setClass(this, ForSharedUploadService.class), serviceConnection, 0);
        IntentFilter filter = new IntentFilter();
        // Status-change broadcasts under this action reach StatusReceiver while the screen is
        // started; onStop removes the registration.
        filter.addAction("ForSharedUploadService.change status");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        if (!initializing) {
            unregisterReceiver(receiver);
            // The binding made in onStart is dropped whether or not the service has connected yet.
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                uploadService = null;
            }
        }
        Analytics.stop(this);
        super.onStop();
    }
}
