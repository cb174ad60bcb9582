/*
 * Checks the story providers against Robolectric's database: StoryListManager adds, lists, sorts,
 * edits and removes stories, and StoryContentManager stores pages of photo components under a
 * story. The first test follows one story list from insertion to removal, ending with a direct
 * query showing that no component rows remain for the removed story. The second test stores a
 * page, stages an insert and a removal on it, and checks the page that commit() writes out.
 */
package com.teltario.story.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.teltario.story.provider.StoryContentManager.ComponentModel;
import com.teltario.story.provider.StoryContentManager.PageModel;
import com.teltario.story.provider.StoryListManager.StoryModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoryProviderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void storiesAreAddedListedByTimeAndNameEditedAndRemoved() throws Exception {
        StoryListManager manager = new StoryListManager(mContext);
        // The cover string carries a '?' suffix; getCover returns only the path before it.
        StoryModel beta = manager.add(new StoryModel("Beta", "/sdcard/b.jpg?1,0,0,0,1,0,0,0,1,100"));
        Thread.sleep(5); // create_time is in ms: keep the three apart
        StoryModel alpha = manager.add(new StoryModel("Alpha", "/sdcard/a.jpg", "info"));
        Thread.sleep(5);
        manager.add(new StoryModel("Gamma", null));
        // Ids are assigned on add and rise in insertion order.
        assertTrue(beta.mId > 0 && alpha.mId > beta.mId);
        assertEquals("/sdcard/b.jpg", beta.getCover());
        // getList orders by create_time, newest first, so the sleeps above decide this order.
        assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"), names(manager.getList()));
        // sortBy(SORT_BY_NAME) returns names in ascending order.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), names(manager.sortBy(StoryListManager.SORT_BY_NAME)));

        StoryModel zeta = manager.edit(alpha, new StoryModel("Zeta", "/sdcard/z.jpg", "new info"));
        // edit updates the row in place, so the story keeps its id.
        assertEquals(alpha.mId, zeta.mId);
        // The order chosen with sortBy stays in effect for this manager, so getList now returns
        // name order, with Zeta last.
        assertEquals(Arrays.asList("Beta", "Gamma", "Zeta"), names(manager.getList()));
        // A fresh manager lists by time, giving Gamma, Zeta, Beta, so index 1 reads back the
        // edited row with its new fields.
        StoryModel stored = new StoryListManager(mContext).get(1); // by time, newest first; editing keeps create_time
        assertEquals("Zeta", stored.getName());
        assertEquals("/sdcard/z.jpg", stored.getCover());
        assertEquals("new info", stored.getInfo());

        ArrayList<ComponentModel> photos = new ArrayList<ComponentModel>();
        photos.add(new ComponentModel(0, 0, "/sdcard/b.jpg", null, ComponentModel.TYPE_PHOTO, 0f, 0f, 1f));
        ArrayList<PageModel> pages = new ArrayList<PageModel>();
        pages.add(new PageModel(101, photos));
        // One page goes in, and addComponents returns one stored page.
        assertEquals(1, new StoryContentManager(mContext, beta).addComponents(pages).size());

        // remove returns the remaining stories, still in this manager's name order.
        assertEquals(Arrays.asList("Gamma", "Zeta"), names(manager.remove(beta)));
        // The component rows stored under beta are read straight from ComponentTable through the
        // content resolver; none should survive the removal.
        Cursor left = mContext.getContentResolver().query(ComponentTable.TABLE_URI, null, "story_id=?",
                new String[] { String.valueOf(beta.mId) }, null);
        assertEquals(0, left.getCount());
        left.close();
    }

    @Test
    public void removingAStoredPhotoBeforeCommitKeepsTheNewPhotoOnceAndInOrder() {
        StoryModel story = new StoryListManager(mContext).add(new StoryModel("Trip", "/sdcard/2.jpg"));
        ArrayList<ComponentModel> photos = new ArrayList<ComponentModel>();
        for (int i = 1; i <= 3; i++) {
            photos.add(new ComponentModel(0, 0, "/sdcard/" + i + ".jpg", null, ComponentModel.TYPE_PHOTO, 0f, 0f, 1f));
        }
        ArrayList<PageModel> pages = new ArrayList<PageModel>();
        pages.add(new PageModel(301, photos));
        StoryContentManager content = new StoryContentManager(mContext, story);
        content.addComponents(pages);

        ArrayList<ComponentModel> added = new ArrayList<ComponentModel>();
        added.add(new ComponentModel(0, 0, "/sdcard/4.jpg", null, ComponentModel.TYPE_PHOTO, 0f, 0f, 1f));
        // A new photo is added and a stored one removed before commit. The expected paths show
        // 1.jpg gone, 2.jpg and 3.jpg kept, and 4.jpg appearing once at the end, all on a single
        // page.
        content.addComponents(1, added, 401);
        content.removeComponent(1, 1, 301);
        ArrayList<PageModel> stored = content.commit();

        assertEquals(1, stored.size());
        List<String> paths = new ArrayList<String>();
        for (ComponentModel cm : stored.get(0).getAllComponents()) {
            paths.add(cm.getPath());
        }
        assertEquals(Arrays.asList("/sdcard/2.jpg", "/sdcard/3.jpg", "/sdcard/4.jpg"), paths);
    }

    /**
     * Maps stories to their names in list order, so that orders can be compared as plain lists.
     */
    private static List<String> names(List<StoryModel> list) {
        List<String> names = new ArrayList<String>();
        for (StoryModel sm : list) {
            names.add(sm.getName());
        }
        return names;
    }
}
