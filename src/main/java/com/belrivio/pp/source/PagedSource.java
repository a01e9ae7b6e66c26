/*
 * Contract for a navigable list served a page at a time as parallel arrays of names, URLs,
 * thumbnails and flags, with per-index items and descriptions, page stepping, item selection and
 * depth.
 */
package com.belrivio.pp.source;

/**
 * Interface for paged sources
 *
 */

public interface PagedSource {
	public boolean contains(String url);
	public String getDescription(int index);
	public boolean setItems(String[] root);
	public String getPath();
	public void setPath(String path);
	public boolean selectItem(int index);
	public int getDepth();
	public String[] getItem(int index);
	public Object getRoot();
	public boolean loadPage();
	public String[] getNames();
	public String[] getUrls();
	public String[] getThumbs();
	public int[] getFlags();
	public boolean canGoBack();
	public boolean previousPage();
	public boolean nextPage();
	public boolean isReadOnly();
	public boolean isDeep();
}
