/*
 * Wraps a PagedSource and adds a local mode that lists CustomsStore entries for the wrapped
 * source's current path, ten per page. local starts true, turns false when setItems gets a
 * non-null root and turns true again on setItems(null). In local mode, names, URLs, descriptions,
 * thumbnails and flags come from arrays built by loadPage; otherwise each call passes through to
 * the wrapped source.
 */
package com.belrivio.pp.source;

import java.util.ArrayList;

/**
 * Paged list with customizable contents
 *
 */

public class PagedList implements PagedSource {
	private PagedSource source=null;
	private boolean local=true;
	private int page=0;
	private String[] names=null;
	private String[] urls=null;
	private int[] flags=null;
	private String[] descriptions=null;
	private String[] thumbs=null;
	/**
	 * Set by nextPage so that loadPage can report running past the last page as a failure.
	 */
	private boolean navigated=false;

	public PagedList(PagedSource source){
		this.source=source;
	}

	public PagedSource getSource(){
		return source;
	}
	
	@Override
	public String getDescription(int index){
		if (local)
			return (descriptions==null || index>=descriptions.length)? null : descriptions[index];
		else
			return source.getDescription(index);
	}

	@Override
	public boolean contains(String url){
		return false;
	}

	@Override
	public boolean setItems(String[] root){
		// The wrapped source still receives the call, and its result is returned.
		local=(root==null);
		return source.setItems(root);
	}

	@Override
	public String getPath(){
		return source.getPath();
	}

	@Override
	public void setPath(String path){
		// Path changes are forwarded only at depth 6 or more and are ignored otherwise.
		if (getDepth()>=6)
			source.setPath(path);
	}

	@Override
	public boolean selectItem(int index){
		if (local){
			// Builds the same four-element item as getItem and hands it to setItems, which leaves
			// local mode.
			if (names==null || names.length<=index || urls==null || urls.length<=index)
				return false;
			else
				return setItems(new String[]{ names[index], urls[index], (descriptions==null || descriptions.length<=index)? null : descriptions[index],
					(thumbs==null || thumbs.length<=index)? null : thumbs[index] });
		}
		else
			return source.selectItem(index);
	}

	@Override
	public int getDepth(){
		return source.getDepth();
	}

	@Override
	public String[] getItem(int index){
		if (local){
			if (names==null || names.length<=index || urls==null || urls.length<=index)
				return null;
			else
				return new String[]{ names[index], urls[index], (descriptions==null || descriptions.length<=index)? null : descriptions[index],
					(thumbs==null || thumbs.length<=index)? null : thumbs[index] };
		}
		else
			return source.getItem(index);
	}

	@Override
	public Object getRoot(){
		return source.getRoot();
	}

	@Override
	public boolean loadPage(){
		if (local){
			// Entries arrive newest first, so page 0 shows the ten most recently modified.
			ArrayList<CustomsStore.CustomEntry> customs=CustomsStore.listCustoms(getPath());
			// With no entries, everything resets to page 0 with null arrays, and the call still
			// succeeds.
			if (customs.size()<=0){
				page=0;
				navigated=false;
				names=null;
				urls=null;
				descriptions=null;
				thumbs=null;
				return true;
			}

			// Pages hold 10 entries; step back if the current page is past the end
			boolean truncated=false;
			// With 23 entries the last page index is (23-1)/10 = 2, so page 3 steps back to 2.
			while (page>(customs.size()-1)/10){
				page--;
				truncated=true;
			}
			
			// When nextPage overshoots, this returns false without rebuilding the arrays, leaving
			// the previously loaded page in place.
			if (truncated && navigated){
				navigated=false;
				return false;
			}
			else
				navigated=false;

			// For page 2 of 23 entries, start is 20 and end is cut from 30 to 23, giving three
			// items.
			int start=page*10;
			int end=(page+1)*10;
			
			if (end>=customs.size())
				end=customs.size();
			
			names=new String[end-start];
			urls=new String[end-start];
			flags=new int[end-start];
			descriptions=new String[end-start];
			thumbs=new String[end-start];
			
			for (int i=start; i<end; i++){
				names[i-start]=customs.get(i).name;
				urls[i-start]=customs.get(i).url;
				flags[i-start]=2;
				descriptions[i-start]=customs.get(i).description;
				thumbs[i-start]=customs.get(i).thumbUrl;
			}

			return true;
		}
		else
			return source.loadPage();
	}

	@Override
	public String[] getNames(){
		if (local)
			return names;
		else
			return source.getNames();
	}

	@Override
	public String[] getUrls(){
		if (local)
			return urls;
		else
			return source.getUrls();
	}

	@Override
	public String[] getThumbs(){
		if (local)
			return thumbs;
		else
			return source.getThumbs();
	}

	@Override
	public int[] getFlags(){
		if (!local)
			return source.getFlags();
		else
			return flags;
	}

	@Override
	public boolean canGoBack(){
		// The local list always reports that it can go back.
		return local || source.canGoBack();
	}

	@Override
	public boolean previousPage(){
		if (local){
			// Stepping back reloads from the store, which also picks up entries changed since the
			// last load.
			if (page==0)
				return false;
			else{
				page--;
				return loadPage();
			}
		}
		else
			return source.previousPage() || setItems(null);
	}

	@Override
	public boolean nextPage(){
		if (local){
			// The page is advanced before loading; loadPage steps it back if it is past the end.
			page++;
			navigated=true;
			return loadPage();
		}
		else
			return source.nextPage();
	}

	@Override
	public boolean isReadOnly(){
		return false;
	}

	@Override
	public boolean isDeep(){
		// Deep only at depth 6 or more, and only when the wrapped source also reports deep.
		return getDepth()>=6 && source.isDeep();
	}
}
