/*
 * Describes a file or directory entry, holding a name, title, path, uid, size, languages and
 * whether it comes from app assets. A directory entry keeps its children in subFiles, so entries
 * nest into a tree. Callers read and edit that tree through the getters and the add and remove
 * methods.
 */
package kr.galsavo.m_teresa.model;

import java.util.ArrayList;
import java.util.List;

public class AssetFile {
	
	/**
	 * Boxed Boolean, so it can be null; code unboxing isDirectory() or isFromAsset() then throws.
	 */
	Boolean directory;
	Boolean fromAsset;
	String name;
	String path;
	String uid;
	long size;
	String title;
	/**
	 * No constructor sets this; it stays null until setLanguage.
	 */
	List<String> language;
	/**
	 * Null after the no-argument and seven-argument constructors, so add, remove and clear throw
	 * until initSubFileArray or setSubFiles gives a list.
	 */
	ArrayList<AssetFile> subFiles;
	
	public AssetFile() {}
	
	public AssetFile(Boolean isDirectory, Boolean isFromAsset, String name, 
			String title, String path, String uid, long size) {
		this.directory = isDirectory;
		this.fromAsset = isFromAsset;
		this.name = name;
		this.path = path;
		this.uid = uid;
		this.size = size;
		this.title = title;
	}
	public AssetFile(Boolean isDirectory, Boolean isFromAsset, String name, 
			String title, String path, String uid, long size, ArrayList<AssetFile> subFiles) {
		this.directory = isDirectory;
		this.fromAsset = isFromAsset;
		this.name = name;
		this.path = path;
		this.uid = uid;
		this.size = size;
		this.subFiles = subFiles;
		this.title = title;
	}
	public Boolean isDirectory() {
		return directory;
	}
	public void setDirectory(Boolean isDirectory) {
		this.directory = isDirectory;
	}
	public Boolean isFromAsset() {
		return fromAsset;
	}

	public void setFromAsset(Boolean isFromAsset) {
		this.fromAsset = isFromAsset;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public List<String> getLanguage() {
		return language;
	}
	public void setLanguage(List<String> language) {
		this.language = language;
	}
	/**
	 * Replaces any existing children with a new empty list.
	 */
	public void initSubFileArray() {
		subFiles = new ArrayList<AssetFile>();
	}
	/**
	 * Hands out the stored list itself, so changes made through it show in this entry.
	 */
	public ArrayList<AssetFile> getSubFiles() {
		return subFiles;
	}
	/**
	 * Keeps the given list object rather than a copy.
	 */
	public void setSubFiles(ArrayList<AssetFile> subFiles) {
		this.subFiles = subFiles;
	}
	public void addSubFile(AssetFile file) {
		subFiles.add(file);
	}
	/**
	 * Removes by index and throws when position is outside the list.
	 */
	public void removeSubFile(int position) {
		subFiles.remove(position);
	}
	/**
	 * AssetFile does not override equals, so contains and remove match only this exact instance.
	 */
	public void removeSubFile(AssetFile file) {
		if(subFiles.contains(file)) {
			subFiles.remove(file);
		}
	}
	
	public void clearSubFile() {
		subFiles.clear();
	}
	
	
}
