/*
 * Drives the story editor in Robolectric, opened with the reader's intent on stories that Editing
 * builds with a known number of photos per page, and checks both the views and the story's stored
 * pages. Each test opens the editor with Editing.open and acts through clicks, taps, drags, drag
 * events or results fed back with receiveResult. It then waits with Editing.until or settled
 * before reading the store. close runs after each test and destroys the editor that open started.
 * Some edits reach the store only when the page is left, so those tests call leave, or move to
 * another page, before reading the store.
 */
package com.teltario.story.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.story.HostTestSupport;
import com.teltario.story.R;
import com.teltario.story.curl.CurlActivity;
import com.teltario.story.provider.Helper;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryContentManager.ComponentModel;
import com.teltario.story.provider.StoryListManager.StoryModel;
import com.teltario.story.storyeditor.BlockBaseManager.BlockType;
import com.teltario.story.storyeditor.ComponentInfoWrapper;
import com.teltario.story.ui.ArrangeActivity;
import com.teltario.story.ui.MapEditorActivity;
import com.teltario.story.ui.PhotoPickerActivity;
import com.teltario.story.ui.StoryEditorActivity;
import com.teltario.story.ui.StoryEditorTutorialActivity;
import com.teltario.story.util.ClipDataUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * The qualifiers give a 1280 by 800 dp landscape tablet at mdpi, where one dp is one pixel, so the
 * pixel distances used by the drags below are also dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class StoryEditorTest {

    @After
    public void close() {
        // Editing keeps the controller in a static field; destroying it here stops the editor's
        // worker threads before the next test builds another editor.
        Editing.close();
    }

    @Test
    public void opensTheStoryAtThePageTheReaderGives() throws Exception {
        StoryModel story = Editing.autoFilled(8);
        StoryEditorActivity editor = Editing.open(story, 2);

        // The block count is read from the store because the auto-fill, not the test, decides how
        // many photos page 2 gets.
        int blocks = Editing.page(story, 2).size();
        for (int i = 0; i < blocks; i++) {
            assertEquals(View.VISIBLE, Editing.block(editor, i).getVisibility());
        }
        // The container holds the blocks with one gap between each neighbouring pair, so n blocks
        // give 2n - 1 children; for example, 3 blocks and 2 gaps make 5.
        assertEquals(blocks * 2 - 1, Editing.blocks(editor).getChildCount());
        assertEquals("2/" + Editing.pages(story), pageLabel(editor));
    }

    @Test
    public void addsThePhotosPickedInThePhotoPicker() throws Exception {
        StoryModel story = Editing.story(3, 1);
        StoryEditorActivity editor = Editing.open(story, 1);

        editor.findViewById(R.id.btn_add_photo).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        // The test expects 3 for a page that already has 3 photos; a single tapped photo asks for
        // 1, and ArrangeTest treats a six-photo page as full.
        assertEquals(3, picker.getIntExtra("extra_limit", 0));

        // The picker answers with photo store ids. The assertions expect id 4 to be page 2's
        // photo, the fourth file addPhotos scanned, and expect it to be added right after the
        // page's own three photos, at index 3.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(PhotoPickerActivity.EXTRA_SELECTED_IMAGE_IDS, new long[] { 4, 1 }));
        // until checks the store between idles of the main looper until it holds 3 + 2 = 5 photos;
        // settled then waits for the rebuilt page.
        Editing.until(() -> Editing.page(story, 1).size() == 5);
        Editing.settled(editor);
        // Five blocks give 9 children. The template's hundreds digit follows the block count: 5xx
        // here, and n*100+1 in Editing.story.
        assertEquals(9, Editing.blocks(editor).getChildCount());
        assertEquals(5, new StoryContentManager(Editing.context(), story).getPage(1).getTemplate() / 100);
        assertEquals(Editing.page(story, 2).get(0).getPath(), Editing.page(story, 1).get(3).getPath());
    }

    @Test
    public void addsATextBlockAndEditsItOnATap() throws Exception {
        StoryModel story = Editing.story(2);
        StoryEditorActivity editor = Editing.open(story, 1);

        editor.findViewById(R.id.btn_add_text).performClick();
        // getLatestDialog returns the dialog shown most recently, which is the text dialog here
        // and again after the tap below.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Sunset");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Editing.until(() -> Editing.page(story, 1).size() == 3);
        Editing.settled(editor);
        // The new text block is appended after the page's two photos, at index 2.
        ComponentModel text = Editing.page(story, 1).get(2);
        assertEquals(ComponentModel.TYPE_TEXT, text.getType());
        assertEquals("Sunset", new ComponentInfoWrapper(text).getTextString());

        View block = Editing.block(editor, 2);
        Editing.tap(block, block.getWidth() / 2, block.getHeight() / 2);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText field = (EditText) dialog.findViewById(R.id.editText);
        assertEquals("Sunset", field.getText().toString());
        field.setText("Sunrise");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the store is checked here; until fails with timed out if the edited text never
        // reaches it.
        Editing.until(() -> "Sunrise".equals(new ComponentInfoWrapper(Editing.page(story, 1).get(2)).getTextString()));
    }

    @Test
    public void tappingAPhotoReplacesItWithThePickedOne() throws Exception {
        StoryModel story = Editing.story(3, 1);
        StoryEditorActivity editor = Editing.open(story, 1);
        // A photo already in the story. photoId scans its file again, which keeps its id, and the
        // picker's result then carries that id.
        String other = Editing.page(story, 2).get(0).getPath();

        View block = Editing.block(editor, 1);
        Editing.tap(block, block.getWidth() / 2, block.getHeight() / 2);
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(1, picker.getIntExtra("extra_limit", 0));
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(PhotoPickerActivity.EXTRA_SELECTED_IMAGE_IDS, new long[] { Editing.photoId(other) }));
        // The replacement is read from the store only after leave. The page keeps 3 photos because
        // the photo at index 1 is replaced, not added.
        Editing.idle(500);

        leave(editor);
        assertEquals(other, Editing.page(story, 1).get(1).getPath());
        assertEquals(3, Editing.page(story, 1).size());
    }

    @Test
    public void addsAMapFromTheMapEditorAndEditsItOnATap() throws Exception {
        StoryModel story = Editing.story(2);
        StoryEditorActivity editor = Editing.open(story, 1);

        editor.findViewById(R.id.btn_add_map).performClick();
        Intent mapEditor = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MapEditorActivity.class.getName(), mapEditor.getComponent().getClassName());
        // The first launch only has to carry a positive crop width; the second launch, after a tap
        // on the map block, must carry that block's own width.
        assertTrue(mapEditor.getIntExtra("extra_crop_window_width_px", 0) > 0);
        // The map image is written under the app's files directory, and mapResult scans it so the
        // result carries its photo store Uri.
        File map = HostTestSupport.writeJpeg(new File(Editing.context().getFilesDir(), "maps"), "map1.jpg", 800, 600, 0xFF80C080);
        shadowOf(editor).receiveResult(mapEditor, Activity.RESULT_OK, mapResult(mapEditor, map));
        Editing.until(() -> Editing.page(story, 1).size() == 3);
        Editing.settled(editor);
        // The map is appended after the two photos as the page's third component.
        assertEquals(ComponentModel.TYPE_MAP, Editing.page(story, 1).get(2).getType());

        View block = Editing.block(editor, 2);
        Editing.tap(block, block.getWidth() / 2, block.getHeight() / 2);
        mapEditor = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(block.getWidth(), mapEditor.getIntExtra("extra_crop_window_width_px", 0));
        File map2 = HostTestSupport.writeJpeg(new File(Editing.context().getFilesDir(), "maps"), "map2.jpg", 800, 600, 0xFF8080C0);
        shadowOf(editor).receiveResult(mapEditor, Activity.RESULT_OK, mapResult(mapEditor, map2));
        Editing.idle(500);

        leave(editor);
        assertEquals(map2.getAbsolutePath(), Editing.page(story, 1).get(2).getPath());
    }

    @Test
    public void theMapEditorOpensWhenAPhotoOfThePageWasDeleted() throws Exception {
        StoryModel story = Editing.story(3);
        // addPhotos writes GPS positions only for even indexes, photos 0 and 2 here. Deleting
        // photo 0's file therefore leaves one place for the map editor.
        assertTrue(new File(Editing.page(story, 1).get(0).getPath()).delete());
        StoryEditorActivity editor = Editing.open(story, 1);

        editor.findViewById(R.id.btn_add_map).performClick();
        Intent mapEditor = shadowOf(editor).getNextStartedActivity();
        assertNotNull("no map editor started", mapEditor);
        assertEquals(MapEditorActivity.class.getName(), mapEditor.getComponent().getClassName());
        // The third photo still gives its place; the second has none.
        assertEquals(1, mapEditor.getDoubleArrayExtra("extra_latitudes").length);
    }

    @Test
    public void panningAPhotoIsSavedWhenThePageIsLeft() throws Exception {
        StoryModel story = Editing.story(2, 1);
        StoryEditorActivity editor = Editing.open(story, 1);

        View block = Editing.block(editor, 0);
        // Drags 40 px right from the block's centre in four moves; moving to the next page is what
        // stores page 1.
        Editing.drag(block, block.getWidth() / 2, block.getHeight() / 2, 40, 0);
        editor.getActionBar().getCustomView().findViewById(R.id.btn_next_page).performClick();
        Editing.settled(editor);
        // Both halves show a landscape photo alike; only the panned one moved.
        ArrayList<ComponentModel> page = Editing.page(story, 1);
        assertTrue(page.get(0).getTranslateX() - page.get(1).getTranslateX() > 30);
    }

    @Test
    public void draggingAGapResizesTheBlocksBesideIt() throws Exception {
        StoryModel story = Editing.story(2, 1);
        StoryEditorActivity editor = Editing.open(story, 1);
        // gap_1 lies between blocks 0 and 1, as the width checks below show.
        View gap = editor.findViewById(R.id.gap_1);
        int left = Editing.block(editor, 0).getLayoutParams().width;
        int right = Editing.block(editor, 1).getLayoutParams().width;

        // Dragging the gap 60 px left narrows block 0 by 60 and widens block 1 by 60, so their
        // total stays the same. At mdpi, 60 px is 60 dp.
        Editing.drag(gap, gap.getWidth() / 2, gap.getHeight() / 2, -60, 0);
        assertEquals(left - 60, Editing.block(editor, 0).getLayoutParams().width);
        assertEquals(right + 60, Editing.block(editor, 1).getLayoutParams().width);
        leave(editor);
        // The stored width is checked after leave and is in the same pixels as the layout params.
        assertEquals(left - 60, Editing.page(story, 1).get(0).getWidth());
    }

    @Test
    public void droppingABlockOnAnotherSwapsTheirPhotos() throws Exception {
        StoryModel story = Editing.story(3, 1);
        StoryEditorActivity editor = Editing.open(story, 1);
        // page returns a new list read from the store, so before keeps the order the page had
        // before the drop.
        ArrayList<ComponentModel> before = Editing.page(story, 1);

        View window = editor.getWindow().getDecorView();
        ClipData clip = blockClip(0);
        // DRAG_STARTED goes to the whole window so every view in it sees the drag begin. The drop
        // then goes to the window at the target's centre, in window coordinates from
        // getLocationInWindow.
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(clip.getDescription()).build());
        int[] at = new int[2];
        View target = Editing.block(editor, 2);
        target.getLocationInWindow(at);
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(at[0] + target.getWidth() / 2).setY(at[1] + target.getHeight() / 2)
                .setClipData(clip).setClipDescription(clip.getDescription()).build());
        // DRAG_ENDED with a true result closes the drag as one that succeeded.
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED)
                .setClipDescription(clip.getDescription()).setResult(true).build());
        Editing.idle(800);

        ArrayList<ComponentModel> after = Editing.page(story, 1);
        assertEquals(before.get(2).getPath(), after.get(0).getPath());
        assertEquals(before.get(0).getPath(), after.get(2).getPath());
        // Only blocks 0 and 2 swap photos; block 1 between them keeps its own.
        assertEquals(before.get(1).getPath(), after.get(1).getPath());
    }

    @Test
    public void changesTheTemplatePickedInTheList() throws Exception {
        StoryModel story = Editing.story(3);
        StoryEditorActivity editor = Editing.open(story, 1);
        View first = Editing.block(editor, 0);
        int width = first.getLayoutParams().width;

        GridView templates = (GridView) editor.findViewById(R.id.list_pick_template);
        // A three-photo page offers six templates. Editing.story gave this page 301, and picking
        // position 4 must store 305.
        assertEquals(6, templates.getAdapter().getCount());
        templates.performItemClick(null, 4, 4);
        Editing.until(() -> new StoryContentManager(Editing.context(), story).getPage(1).getTemplate() == 305);
        Editing.idle(800);
        // first is the view found before the change, so the test expects block 0's view to be kept
        // and widened by the new template.
        assertTrue(first.getLayoutParams().width > width);
    }

    @Test
    public void goesToTheNextAndThePreviousPage() throws Exception {
        StoryModel story = Editing.story(2, 3, 1);
        StoryEditorActivity editor = Editing.open(story, 1);
        Button previous = (Button) editor.getActionBar().getCustomView().findViewById(R.id.btn_previous_page);
        // Page 1 has no previous page, so this button starts disabled; the same Button is clicked
        // later, once page 2 shows.
        assertFalse(previous.isEnabled());

        editor.getActionBar().getCustomView().findViewById(R.id.btn_next_page).performClick();
        Editing.settled(editor);
        assertEquals("2/3", pageLabel(editor));
        // Page 2 holds 3 blocks, giving 5 children; page 1 holds 2 blocks, giving 3 children.
        assertEquals(5, Editing.blocks(editor).getChildCount());

        previous.performClick();
        Editing.settled(editor);
        assertEquals("1/3", pageLabel(editor));
        assertEquals(3, Editing.blocks(editor).getChildCount());
    }

    @Test
    public void thePageLabelShowsAThumbnailAPageAndATapEntersThatPage() throws Exception {
        StoryModel story = Editing.story(2, 1, 3);
        StoryEditorActivity editor = Editing.open(story, 1);
        View strip = editor.findViewById(R.id.change_page_layout);
        GridView pages = (GridView) editor.findViewById(R.id.ed_thumbnail_work_space);

        editor.getActionBar().getCustomView().findViewById(R.id.btn_change_page).performClick();
        Editing.idle(400);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // The strip shows one thumbnail per page, three here. Item 2 is page 3, whose 3 blocks
        // give 5 children.
        assertEquals(3, pages.getChildCount());
        pages.performItemClick(pages.getChildAt(2), 2, 2);
        Editing.settled(editor);
        assertEquals(View.GONE, strip.getVisibility());
        assertEquals("3/3", pageLabel(editor));
        assertEquals(5, Editing.blocks(editor).getChildCount());
    }

    @Test
    public void deletesABlockDroppedOnTheTrash() throws Exception {
        StoryModel story = Editing.story(3, 1);
        StoryEditorActivity editor = Editing.open(story, 1);
        String kept = Editing.page(story, 1).get(1).getPath();

        View trash = editor.findViewById(R.id.ic_trashcan);
        // drop returns whether the trash took the drop. Block 0 goes, and the old block 1 moves to
        // index 0.
        assertTrue(drop(editor, trash, 0));
        Editing.until(() -> Editing.page(story, 1).size() == 2);
        Editing.settled(editor);
        assertEquals(kept, Editing.page(story, 1).get(0).getPath());
        assertEquals(3, Editing.blocks(editor).getChildCount());
        // Two blocks remain, giving 3 children, and page 1 still exists, so the story keeps 2
        // pages.
        assertEquals(2, Editing.pages(story));
    }

    @Test
    public void deletingTheOnlyBlockOfAPageRemovesThePageButNotTheLastPage() throws Exception {
        // The only block of page 1 goes with its page, and the old page 2 becomes page 1 with its
        // three photos.
        StoryModel story = Editing.story(1, 3);
        StoryEditorActivity editor = Editing.open(story, 1);

        assertTrue(drop(editor, editor.findViewById(R.id.ic_trashcan), 0));
        Editing.settled(editor);
        assertEquals(1, Editing.pages(story));
        assertEquals(3, Editing.page(story, 1).size());
        assertEquals("1/1", pageLabel(editor));

        // Editing keeps one controller, so the first editor is destroyed before a second story is
        // opened. addPhotos writes IMG_0001.jpg again, and scan keeps its id.
        Editing.close();
        story = Editing.story(1);
        editor = Editing.open(story, 1);
        // On a story with a single page holding a single block, the trash refuses the drop and the
        // page count stays 1.
        assertFalse(drop(editor, editor.findViewById(R.id.ic_trashcan), 0));
        Editing.idle(800);
        assertEquals(1, Editing.pages(story));
    }

    @Test
    public void arrangeMovesAPhotoToTheOtherPageAndTheEditorShowsIt() throws Exception {
        StoryModel story = Editing.story(2, 3);
        StoryEditorActivity editor = Editing.open(story, 1);
        String moved = Editing.page(story, 2).get(0).getPath();

        shadowOf(editor).clickMenuItem(R.id.action_arrange);
        // The start may be recorded only after the looper runs, so the test idles until one is
        // there; peek leaves it in place for the get that follows.
        Editing.until(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(ArrangeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("extra_page_number", 0));

        Editing.context().getSharedPreferences("ArrangeActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("key_show_tutorial", false).commit();
        // The arrange screen is built by hand from the editor's own intent, after its tutorial is
        // turned off.
        ArrangeActivity arrange = Robolectric.buildActivity(ArrangeActivity.class, intent).setup().get();
        GridView grid = (GridView) arrange.findViewById(android.R.id.list);
        Editing.idle(100);
        // Press the first photo of page 2 until its drag starts, then drop it on the left of page 1's first
        // (the grid's drag listener is the activity).
        Editing.press(grid.getChildAt(2).findViewById(R.id.drag_view), 300);
        // Grid positions 0 and 1 are page 1's photos, so child 2 is the first photo of page 2 and
        // child 0 the first photo of page 1.
        View target = grid.getChildAt(0);
        // The coordinates are relative to the grid, 2 px inside the target's left edge: the same
        // point ArrangeTest.drop uses.
        arrange.onDrag(grid, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(target.getLeft() + 2).setY(target.getTop() + 20).build());
        shadowOf(arrange).clickMenuItem(R.id.arrange_menu_done);
        Editing.until(arrange::isFinishing);
        // Arrange writes the store itself: the moved photo already leads page 1, and page 2 is
        // down to 2, before the editor hears of it.
        assertEquals(moved, Editing.page(story, 1).get(0).getPath());
        assertEquals(2, Editing.page(story, 2).size());

        // Arrange's result code and intent are handed back for the launching intent. The editor
        // then shows page 1 with 3 blocks, giving 5 children and the label 1/2.
        shadowOf(editor).receiveResult(intent, shadowOf(arrange).getResultCode(), shadowOf(arrange).getResultIntent());
        Editing.settled(editor);
        assertEquals("1/2", pageLabel(editor));
        assertEquals(5, Editing.blocks(editor).getChildCount());
    }

    @Test
    public void readGoesBackToTheReaderOnTheCurrentPage() throws Exception {
        StoryModel story = Editing.story(2, 3);
        StoryEditorActivity editor = Editing.open(story, 2);

        shadowOf(editor).clickMenuItem(R.id.action_read);
        Editing.until(editor::isFinishing);
        Intent reader = shadowOf(editor).getNextStartedActivity();
        assertEquals(CurlActivity.class.getName(), reader.getComponent().getClassName());
        // key_switch_index is 0-based, so page 2 gives 1.
        assertEquals(1, reader.getIntExtra("key_switch_index", -1));
        // The story travels as a byte array made by Helper.storyModelToExtra and is read back here
        // with extraToStoryModel.
        assertEquals(story.getName(), Helper.extraToStoryModel(reader.getByteArrayExtra("story_item_extra")).getName());
    }

    @Test
    public void theFirstStartShowsTheTutorial() throws Exception {
        StoryModel story = Editing.story(1);
        // Built without Editing.open, which would mark the tutorial read. The preferences start
        // empty in each test, so the editor starts the tutorial for a result.
        ActivityController<StoryEditorActivity> controller = Robolectric.buildActivity(StoryEditorActivity.class,
                Editing.editorIntent(story, 1)).setup();
        StoryEditorActivity editor = controller.get();

        Intent tutorial = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(StoryEditorTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // settled waits for the editor's own page before the tutorial is built from the recorded
        // intent.
        Editing.settled(editor);

        StoryEditorTutorialActivity tips = Robolectric.buildActivity(StoryEditorTutorialActivity.class, tutorial).setup().get();
        assertEquals(tips.getString(R.string.msg_tip_drag_drop_block),
                ((TextView) tips.findViewById(R.id.tv_tutorial_tip)).getText().toString());
        assertNotNull(((ImageView) tips.findViewById(R.id.img_tutorial_tip)).getDrawable());
        // The tip text and the next button must both sit fully inside the window's height on this
        // landscape screen.
        assertTrue(insideWindow(tips.findViewById(R.id.tv_tutorial_tip)));
        assertTrue(insideWindow(tips.findViewById(R.id.btn_next_tip)));
        // Four clicks of next step through the tips. Afterwards the tips activity must finish with
        // RESULT_OK, and isHasReadTutorial must report the tutorial read.
        for (int i = 0; i < 4; i++) {
            tips.findViewById(R.id.btn_next_tip).performClick();
            Editing.idle(100);
        }
        Editing.until(tips::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tips).getResultCode());
        assertTrue(StoryEditorTutorialActivity.isHasReadTutorial(editor));
        // Editing.close only destroys the controller that Editing.open stored, so this one is
        // destroyed here.
        controller.pause().stop().destroy();
    }

    /** Leaves the editor for the reader, which saves the page first. */
    private static void leave(StoryEditorActivity editor) {
        shadowOf(editor).clickMenuItem(R.id.action_read);
        Editing.until(editor::isFinishing);
    }

    /** What the map editor returns: its launching intent with the captured map and the crop window. */
    private static Intent mapResult(Intent launch, File map) {
        // new Intent(launch) copies the launch's component and extras, so the result keeps the
        // crop width the editor sent. setData adds the map's photo store Uri from scan.
        return new Intent(launch).setData(HostTestSupport.scan(Editing.context(), map))
                .putExtra("extra_crop_window_position_x", 100).putExtra("extra_crop_window_position_y", 50);
    }

    private static boolean insideWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Only the vertical span is checked: a zero height, a top above the window or a bottom
        // past the root's height fails. For example, a 40 px view at y 780 in an 800 px window
        // ends at 820 and does not fit.
        return view.getHeight() > 0 && at[1] >= 0
                && at[1] + view.getHeight() <= view.getRootView().getHeight();
    }

    private static String pageLabel(StoryEditorActivity editor) {
        // The label reads current/total, for example 2/3 for the second of three pages.
        return ((Button) editor.getActionBar().getCustomView().findViewById(R.id.btn_change_page)).getText().toString();
    }

    /** The clip of a drag of photo block n, as BlockBaseLayout starts it. */
    private static ClipData blockClip(int n) {
        int id = R.id.block_1 + n;
        // The extras carry the dragged block's id and type. Block ids are taken as consecutive
        // from R.id.block_1, as in Editing.block.
        Intent block = new Intent().putExtra("BlockViewId", id).putExtra("BlockViewType", BlockType.TYPE_IMG);
        return ClipData.newIntent(ClipDataUtil.ClipLabelHelper.makeLabel(BlockType.TYPE_IMG, id), block);
    }

    /** Drags block n and drops it on target. */
    private static boolean drop(StoryEditorActivity editor, View target, int n) {
        ClipData clip = blockClip(n);
        // DRAG_STARTED goes to the whole window, which must show the trash icons. The drop then
        // goes straight to target with no coordinates, and dispatchDragEvent's return tells
        // whether target took it.
        editor.getWindow().getDecorView().dispatchDragEvent(DragEventBuilder.newBuilder()
                .setAction(DragEvent.ACTION_DRAG_STARTED).setClipDescription(clip.getDescription()).build());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.trashcan_icons_layout).getVisibility());
        return target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setClipData(clip).setClipDescription(clip.getDescription()).build());
    }
}
