/*
 * Drives the arrange screen in Robolectric on stories built by Editing.story. Its grid shows one
 * card per photo in page order, so in a 2,1,1 story cards 0 and 1 belong to page 1, card 2 to page
 * 2 and card 3 to page 3. Each test opens the screen with open and acts through press, drop or a
 * card's button. It then finishes with done or the Cancel menu and reads the pages back from the
 * story's stored content. A drop must follow a press, because the press starts the drag inside the
 * activity and drop only delivers the drop event to onDrag.
 */
package com.teltario.story.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;

import com.teltario.story.R;
import com.teltario.story.provider.Helper;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.provider.StoryListManager.StoryModel;
import com.teltario.story.ui.ArrangeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;

import java.io.File;

/** The arrange screen as the editor starts it: its drags, Done and Cancel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class ArrangeTest {

    @Test
    public void addPageSplitsThePageAtTheTappedPhoto() throws Exception {
        // One page of three photos, cards 0 to 2. Splitting at card 2 keeps photos 0 and 1 on page
        // 1 and moves photo 2 to a new page 2, and the stored info goes from 1/hard to 2/hard.
        StoryModel story = Editing.story(3);
        ArrangeActivity arrange = open(story);

        // The add-page marks show on the photos that do not start a page.
        card(arrange, 2).findViewById(R.id.add_page).performClick();
        Intent result = done(arrange);
        assertEquals(2, Editing.pages(story));
        assertEquals(2, Editing.page(story, 1).size());
        assertEquals(1, Editing.page(story, 2).size());
        assertEquals("2/hard", new StoryListManager(Editing.context()).get(0).getInfo());
        assertEquals(1, result.getIntExtra("extra_page_number", 0));
    }

    @Test
    public void aPageDraggedByItsNameMovesAfterThePageItIsDroppedOn() throws Exception {
        // Pages hold cards 0-1, 2 and 3. Dragging page 1 by its name label onto card 3 gives the
        // order 2, 3, 1, so page 3 then holds the first page's two photos.
        StoryModel story = Editing.story(2, 1, 1);
        String first = Editing.page(story, 1).get(0).getPath();
        String second = Editing.page(story, 2).get(0).getPath();
        ArrangeActivity arrange = open(story);

        Editing.press(card(arrange, 0).findViewById(android.R.id.text1), 300);
        drop(arrange, card(arrange, 3));
        done(arrange);
        assertEquals(second, Editing.page(story, 1).get(0).getPath());
        assertEquals(first, Editing.page(story, 3).get(0).getPath());
        assertEquals(2, Editing.page(story, 3).size());
    }

    @Test
    public void aPageWithADeletedPhotoStillDragsByItsName() throws Exception {
        StoryModel story = Editing.story(2, 1, 1);
        String first = Editing.page(story, 1).get(0).getPath();
        String second = Editing.page(story, 2).get(0).getPath();
        // Only the file goes; the story still lists the photo, and the test expects the same card
        // positions and outcome as the test above.
        assertTrue(new File(Editing.page(story, 1).get(1).getPath()).delete());
        ArrangeActivity arrange = open(story);

        Editing.press(card(arrange, 0).findViewById(android.R.id.text1), 300);
        drop(arrange, card(arrange, 3));
        done(arrange);
        assertEquals(second, Editing.page(story, 1).get(0).getPath());
        assertEquals(first, Editing.page(story, 3).get(0).getPath());
        assertEquals(2, Editing.page(story, 3).size());
    }

    @Test
    public void aFullPageTakesNoMorePhotos() throws Exception {
        // Page 1 already holds six photos, so dropping page 2's photo (card 6) on it must leave
        // both pages unchanged.
        StoryModel story = Editing.story(6, 1);
        ArrangeActivity arrange = open(story);

        Editing.press(card(arrange, 6).findViewById(R.id.drag_view), 300);
        drop(arrange, card(arrange, 0));
        done(arrange);
        assertEquals(6, Editing.page(story, 1).size());
        assertEquals(1, Editing.page(story, 2).size());
    }

    @Test
    public void cancelLeavesTheStoryAsItWas() throws Exception {
        StoryModel story = Editing.story(2, 1);
        String first = Editing.page(story, 1).get(0).getPath();
        ArrangeActivity arrange = open(story);

        // Page 2's photo is dropped on page 1 before Cancel, so there is a change for Cancel to
        // throw away.
        Editing.press(card(arrange, 2).findViewById(R.id.drag_view), 300);
        drop(arrange, card(arrange, 0));
        shadowOf(arrange).clickMenuItem(R.id.arrange_menu_cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(arrange).getResultCode());
        assertEquals(first, Editing.page(story, 1).get(0).getPath());
        assertEquals(2, Editing.page(story, 1).size());
    }

    /** Opens the arrange screen with the extras the editor gives it, its tutorial already seen. */
    private static ArrangeActivity open(StoryModel story) throws Exception {
        // Written before the activity is built, so the screen finds its tutorial already seen when
        // it starts.
        Editing.context().getSharedPreferences("ArrangeActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("key_show_tutorial", false).commit();
        Intent intent = new Intent(Editing.context(), ArrangeActivity.class)
                .putExtra("extra_story_model", Helper.storyModelToExtra(story)).putExtra("extra_page_number", 1);
        ArrangeActivity arrange = Robolectric.buildActivity(ArrangeActivity.class, intent).setup().get();
        Editing.idle(100);
        return arrange;
    }

    private static View card(ArrangeActivity arrange, int position) {
        // getChildAt counts only the children on screen, so a position equals the card's adapter
        // position only while the grid shows from its first card; these tests use stories of at
        // most seven photos.
        return ((GridView) arrange.findViewById(android.R.id.list)).getChildAt(position);
    }

    /** Drops the dragged card on the left half of target; the grid's drag listener is the activity. */
    private static void drop(ArrangeActivity arrange, View target) {
        // getLeft and getTop are relative to the grid, the same view handed to onDrag, so the
        // point lies 2 px inside the target's left edge and 20 px below its top.
        arrange.onDrag(arrange.findViewById(android.R.id.list), DragEventBuilder.newBuilder()
                .setAction(DragEvent.ACTION_DROP).setX(target.getLeft() + 2).setY(target.getTop() + 20).build());
        Editing.idle(400);
    }

    private static Intent done(ArrangeActivity arrange) {
        shadowOf(arrange).clickMenuItem(R.id.arrange_menu_done);
        // Done may not finish at once. until idles the main looper in 20 ms steps until
        // isFinishing holds, and fails with timed out after 400 steps.
        Editing.until(arrange::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(arrange).getResultCode());
        return shadowOf(arrange).getResultIntent();
    }
}
