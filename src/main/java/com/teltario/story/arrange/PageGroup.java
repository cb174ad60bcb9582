/*
 * Group of page items that keeps the page model and the component count it was built with. Its
 * name is the page index, zero-padded to two digits.
 */
package com.teltario.story.arrange;

import com.teltario.story.provider.StoryContentManager;

/**
 * 
 * PageGroup is a subclass of Group holding the items of one page
 *
 */
public class PageGroup extends Group<PageGroupItem> {
	private static final long serialVersionUID = 1276990510349425598L;

	private int mPageIndex;

	private final StoryContentManager.PageModel mPageModel;
	private final int mOldComponentSize;
	
	public PageGroup(int pageIndex, StoryContentManager.PageModel pageModel, int componentSize) {
		mPageIndex = pageIndex;
		mPageModel = pageModel;
		mOldComponentSize = componentSize;
	}
	
	@Override
	public String getGroupName() {
		// Example: index 7 gives "07" and index 12 gives "12".
		return mPageIndex<10 ? "0" + mPageIndex : "" + mPageIndex;
	}
	
	public void setPageIndex(int pageIndex) {
		mPageIndex = pageIndex;
	}
	
	public StoryContentManager.PageModel getPageModel() {
		return mPageModel;
	}
	
	public int getOldComponentSize() {
		return mOldComponentSize;
	}

}
