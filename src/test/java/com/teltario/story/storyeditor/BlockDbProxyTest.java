/*
 * Checks that edits queued in BlockDbProxy survive a page change and the editor closing. Each test
 * holds the proxy's executor with a task that blocks on mGate. It queues a removal and a commit
 * behind that task, changes page or clears the proxy, then opens the gate. Block counts are read
 * back from storage through a fresh StoryContentManager, using a story filled from 8 added photos.
 */
package com.teltario.story.storyeditor;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.teltario.story.HostTestSupport;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryListManager.StoryModel;
import com.teltario.story.storyeditor.BlockBaseManager.BlkDesc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class BlockDbProxyTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Count 1, so the single countDown releases the blocking task.
     */
    private final CountDownLatch mGate = new CountDownLatch(1);

    @Test
    public void aRemovalQueuedBeforeAnotherPageLoadsStaysOnItsPage() throws Exception {
        StoryModel story = autoFilled();
        int first = blocks(story, 1);
        int second = blocks(story, 2);
        BlockDbProxy proxy = heldOnPage(story, 1);
        // Still waiting behind the gate when the proxy switches to page 2, yet it must be applied
        // to page 1.
        Future<Integer> removal = proxy.removeComponent(0, (first - 1) * 100 + 1);
        onPage(proxy, story, 2);
        mGate.countDown();
        // Waits for the removal and then for the commit that is queued after it, before counts are
        // read.
        removal.get();
        proxy.commitChanges(false).get();

        assertEquals(first - 1, blocks(story, 1));
        assertEquals(second, blocks(story, 2));
    }

    @Test
    public void editsStillQueuedWhenTheEditorClosesAreSaved() throws Exception {
        StoryModel story = autoFilled();
        int first = blocks(story, 1);
        BlockDbProxy proxy = heldOnPage(story, 1);
        proxy.removeComponent(0, (first - 1) * 100 + 1);
        Future<?> commit = proxy.commitChanges(false);
        // Clears the proxy while the commit still waits; the queued removal must still reach
        // storage.
        proxy.clearAllData();
        mGate.countDown();
        commit.get();

        assertEquals(first - 1, blocks(story, 1));
    }

    private StoryModel autoFilled() throws Exception {
        HostTestSupport.registerPhotoStore();
        return HostTestSupport.addStory(mApp, "Trip", HostTestSupport.addPhotos(mApp, 8));
    }

    /** The proxy on the page, its database thread held until mGate opens. */
    private BlockDbProxy heldOnPage(StoryModel story, int page) throws Exception {
        BlockDbProxy proxy = new BlockDbProxy();
        onPage(proxy, story, page);
        // Reaches the private executor by reflection; the task submitted here waits on mGate, and
        // later proxy work is meant to queue behind it.
        Field executor = BlockDbProxy.class.getDeclaredField("mExecutor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(proxy)).submit(() -> {
            mGate.await();
            return null;
        });
        return proxy;
    }

    private void onPage(BlockDbProxy proxy, StoryModel story, int page) {
        proxy.loadComponents(new ArrayList<BlkDesc>(), new ArrayList<BlkDesc>(), mApp, story, page);
    }

    private int blocks(StoryModel story, int page) {
        // A new manager reads what was committed, not the proxy's in-memory state.
        return new StoryContentManager(mApp, story).getPage(page).getAllComponents().size();
    }
}
