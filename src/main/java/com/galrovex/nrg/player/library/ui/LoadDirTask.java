/*
 * Background task that lists one folder and hands the result to a fresh adapter. doInBackground
 * climbs from the requested path toward the root until some folder can be read, sets currentDir
 * and currentDirPath as it goes, then sorts the entries and adds a "/.." row at the top unless it
 * is at the root. onPostExecute installs the new FileAdapter, scrolls to lastDir and passes the
 * adapter to quick scroll.
 */
package com.galrovex.nrg.player.library.ui;

import android.os.AsyncTask;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class LoadDirTask extends AsyncTask {

    final String startPath;
    final ChooseMusicDirActivity activity;

    LoadDirTask(ChooseMusicDirActivity activity, String startPath) {
        this.activity = activity;
        this.startPath = startPath;
    }

    protected void onPreExecute() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
        File[] files = null;
        String startPath = (String) this.startPath;
        // A null result from listFiles means the folder could not be read. The loop posts an error
        // toast and retries with the parent, and it records the unreadable folder as lastDir so
        // that the parent listing scrolls to it.
        while (files == null) { // Make sure to load files from non-null dir
            if ("/sdcard".equals(startPath)) { // Resolve /sdcard path
                startPath = ChooseMusicDirActivity.resolveStartPath(startPath);
            }
            activity.currentDir = new File(startPath);
            activity.currentDirPath = PathUtils.getPath(activity.currentDir);
            files = activity.currentDir.listFiles(activity.dirFilter);
            if (files == null) { // Dir is not available
                activity.runOnUiThread(new ErrorToastRunnable(activity));
                activity.lastDir  = activity.currentDir;
                startPath = activity.currentDir.getParent();
            }
        }
        List<File> filesList = new ArrayList<File>();
        for (File file : files) {
            filesList.add(file);
        }
        if (filesList.size() > 0) {
            Collections.sort(filesList, new FileNameComparator(activity));
        }
        // The "/.." marker is a pseudo-entry and not a real file; the click handlers and the
        // adapter recognise it by its absolute path.
        if (activity.currentDir.getParentFile() != null && !"/".equals(activity.currentDir.getAbsolutePath())) {
            filesList.add(0, new File("/.."));
        }

        return filesList;
    }

    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object o) {
        List<File> filesList = (ArrayList<File>) o;
        ChooseMusicDirActivity.FileAdapter adapter = (ChooseMusicDirActivity.FileAdapter) activity.listView.getAdapter();
        if (adapter != null) {
            // The old adapter is cleared before being replaced, and a new FileAdapter is built for
            // each listing so that its filter copy matches the new folder.
            adapter.clear();
        }
        adapter = activity.new FileAdapter(activity.skinManager.getContext(), activity.skinManager.getLayoutId("file_browser_item"), activity.skinManager.getId("title"), filesList);
        activity.setListAdapter(adapter);
        // indexOf relies on File.equals, so lastDir is found only when its path matches an entry's
        // path; otherwise the position is -1.
        int position = filesList.indexOf(activity.lastDir);
        ViewGroup scrollParent = (ViewGroup) activity.findViewById(activity.skinManager.getId("scrollbar_layout"));
        if (scrollParent != null) {
            activity.listView.post(new ScrollPostRunnable(this, scrollParent, adapter, position));
        }
        activity.listView.setSelection(position);
    }
}
