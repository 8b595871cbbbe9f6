/*
 * Holds the result of one directory listing for the file browser: the files, the index of the
 * entry to show as selected, an optional info message and the directory path that was requested.
 */
package com.galrovex.nrg.player.library.browser.file.listing;

import com.galrovex.nrg.skins.utils.Message2;

import java.io.File;
import java.util.List;

public final class FileListData {

	/**
	 * Index into files of the entry to select; the loader leaves it 0 when nothing matched.
	 */
	private int position;
	private List<File> files;
	/**
	 * Stays null unless the listing carried a message.
	 */
	private Message2 info;
	private String currentPath;

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	public List<File> getFiles() {
		return files;
	}

	public void setFiles(List<File> files) {
		this.files = files;
	}

	public Message2 getInfo() {
		return info;
	}

	public void setInfo(Message2 info) {
		this.info = info;
	}

	public String getCurrentPath() {
		return currentPath;
	}

	public void setCurrentPath(String currentPath) {
		this.currentPath = currentPath;
	}

}
