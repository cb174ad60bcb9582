/*
 * Contract for persisting story blocks: loading one page of a story into memory and saving its
 * components or committing all story changes asynchronously through Future results, plus the page
 * dirty flag and total block count.
 */
package com.teltario.story.storyeditor;

import android.content.Context;

import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryListManager;

import java.util.ArrayList;
import java.util.concurrent.Future;

/**
 * Interface to handle blocks that should store to Db.
 */
public interface BlockDbOperation {

    void loadFromDb(Context context, StoryListManager.StoryModel story, int currentIndex);

    Future savePageComponents();

    Future<ArrayList<StoryContentManager.PageModel>> commitStoryChanges(boolean isFromRenderService);

    int getCurrentPageDirtyFlag();

    void setTotalBlockCount(int totalBlockCount);
}
