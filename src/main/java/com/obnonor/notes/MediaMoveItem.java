package com.obnonor.notes;

/**
 * One media file to move to the new media folder: its path, the media row and the column that
 * holds the path.
 */
class MediaMoveItem {
	final String path;
	final long id;
	final String column;

	MediaMoveItem(String path, long id, String column) {
		this.path = path;
		this.id = id;
		this.column = column;
	}
}
