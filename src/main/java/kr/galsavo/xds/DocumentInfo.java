/*
 * Works out a file's hash, length and MIME type once, in the constructor, and the getters return
 * those values; a missing file gets size -1.
 */
package kr.galsavo.xds;

import java.io.File;

import kr.galsavo.m_teresa.utils.FileUtil;

/**
 * Hash, size and MIME type of a document file.
 */
public class DocumentInfo {
	private String hash;
	private long size;
	private String mimeType;

	public DocumentInfo(File file) {
		hash = FileUtil.getHashString(file);
		size = file.exists() ? file.length() : -1;
		// The extension is lower-cased first, so "PDF" and "pdf" look up the same type.
		mimeType = FileUtil.getMimeTypeFromExtension(FileUtil.getExtensionFromFilePath(file.getName()).toLowerCase());
	}

	public String getHash() {
		return hash;
	}

	public long getSize() {
		return size;
	}

	public String getMimeType() {
		return mimeType;
	}
}
