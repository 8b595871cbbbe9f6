/*
 * Lists a directory off the main thread and packages the result as a FileListData, with the
 * position pointing at a previously selected file name. The constructor marks the content as
 * changed, so the first onStartLoading starts one background load. Later starts reuse that result
 * until the content changes again.
 */
package com.galrovex.nrg.player.library.browser.file.listing;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.galrovex.nrg.player.library.browser.file.DirListing;
import com.galrovex.nrg.player.library.browser.file.FileBrowser;

import java.io.File;
import java.util.List;

public final class FileListLoader extends AsyncTaskLoader<Object> {

	private FileBrowser fileBrowser;
	private String selectedName;
	private String directory;


	public FileListLoader(Context context, String directory, String selectedName) {
		super(context);
		this.directory = directory;
		this.selectedName = selectedName;
		fileBrowser = new FileBrowser(context);
		onContentChanged();
	}

	@Override
	public Object loadInBackground() {
		DirListing dirlisting = fileBrowser.listDirectory(directory);
		// an empty or unreadable directory falls back to the music root
		if (dirlisting.getFiles() == null || dirlisting.getFiles().size() == 0) {
			dirlisting = fileBrowser.listDirectory("/--MUSIC--ROOT--DIR--");
		}

		FileListData data = new FileListData();
		// currentPath keeps the requested directory even when the music-root fallback listing has
		// replaced it.
		data.setCurrentPath(directory);

		List<File> files = dirlisting.getFiles();

		// Position stays 0 when selectedName is empty or not found. For example, "b.mp3" in [a,
		// b.mp3, c] gives 1, and only the first match counts.
		int position = 0;
		if (!TextUtils.isEmpty(selectedName) && files != null) {
			for (int i = 0; i < files.size(); i++) {				
				String name = files.get(i).getName();
				if (selectedName.equals(name)) {
					position = i;
					break;
				}
			}
		}

		data.setPosition(position);
		data.setFiles(dirlisting.getFiles());
		if (dirlisting.getMessage() != null) {
			data.setInfo(dirlisting.getMessage());
		}

		return data;
	}

	
	@Override
	protected void onStartLoading() {
		// takeContentChanged clears the flag, so forceLoad runs once per change.
		if (takeContentChanged()){
			forceLoad();
		}
		
	}
}
