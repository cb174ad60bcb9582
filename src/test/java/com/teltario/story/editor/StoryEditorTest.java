package com.teltario.story.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.teltario.story.R;
import com.teltario.story.curl.CurlActivity;
import com.teltario.story.provider.Helper;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryContentManager.ComponentModel;
import com.teltario.story.provider.StoryListManager.StoryModel;
import com.teltario.story.storyeditor.BlockBaseManager.BlockType;
import com.teltario.story.storyeditor.ComponentInfoWrapper;
import com.teltario.story.ui.ArrangeActivity;
import com.teltario.story.ui.PhotoPickerActivity;
import com.teltario.story.ui.StoryEditorActivity;
import com.teltario.story.ui.StoryEditorTutorialActivity;
import com.teltario.story.util.ClipDataUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class StoryEditorTest {

    @After
    public void close() {
        Editing.close();
    }

    @Test
    public void opensTheStoryAtThePageTheReaderGives() throws Exception {
        StoryModel story = Editing.autoFilled(8);
        StoryEditorActivity editor = Editing.open(story, 2);

        int blocks = Editing.page(story, 2).size();
        for (int i = 0; i < blocks; i++) {
            assertEquals(View.VISIBLE, Editing.block(editor, i).getVisibility());
        }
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
        assertEquals(3, picker.getIntExtra("extra_limit", 0));

        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(PhotoPickerActivity.EXTRA_SELECTED_IMAGE_IDS, new long[] { 4, 1 }));
        Editing.until(() -> Editing.page(story, 1).size() == 5);
        Editing.settled(editor);
        assertEquals(9, Editing.blocks(editor).getChildCount());
        assertEquals(5, new StoryContentManager(Editing.context(), story).getPage(1).getTemplate() / 100);
        assertEquals(Editing.page(story, 2).get(0).getPath(), Editing.page(story, 1).get(3).getPath());
    }

    @Test
    public void addsATextBlockAndEditsItOnATap() throws Exception {
        StoryModel story = Editing.story(2);
        StoryEditorActivity editor = Editing.open(story, 1);

        editor.findViewById(R.id.btn_add_text).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Sunset");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Editing.until(() -> Editing.page(story, 1).size() == 3);
        Editing.settled(editor);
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
        Editing.until(() -> "Sunrise".equals(new ComponentInfoWrapper(Editing.page(story, 1).get(2)).getTextString()));
    }

    @Test
    public void changesTheTemplatePickedInTheList() throws Exception {
        StoryModel story = Editing.story(3);
        StoryEditorActivity editor = Editing.open(story, 1);
        View first = Editing.block(editor, 0);
        int width = first.getLayoutParams().width;

        GridView templates = (GridView) editor.findViewById(R.id.list_pick_template);
        assertEquals(6, templates.getAdapter().getCount());
        templates.performItemClick(null, 0, 0);
        Editing.until(() -> new StoryContentManager(Editing.context(), story).getPage(1).getTemplate() == 301);
        Editing.idle(800);
        assertTrue(first.getLayoutParams().width < width);
    }

    @Test
    public void goesToTheNextAndThePreviousPage() throws Exception {
        StoryModel story = Editing.story(2, 3, 1);
        StoryEditorActivity editor = Editing.open(story, 1);
        Button previous = (Button) editor.getActionBar().getCustomView().findViewById(R.id.btn_previous_page);
        assertFalse(previous.isEnabled());

        editor.getActionBar().getCustomView().findViewById(R.id.btn_next_page).performClick();
        Editing.settled(editor);
        assertEquals("2/3", pageLabel(editor));
        assertEquals(5, Editing.blocks(editor).getChildCount());

        previous.performClick();
        Editing.settled(editor);
        assertEquals("1/3", pageLabel(editor));
        assertEquals(3, Editing.blocks(editor).getChildCount());
    }

    @Test
    public void deletesABlockDroppedOnTheTrash() throws Exception {
        StoryModel story = Editing.story(3, 1);
        StoryEditorActivity editor = Editing.open(story, 1);
        String kept = Editing.page(story, 1).get(1).getPath();

        View trash = editor.findViewById(R.id.ic_trashcan);
        assertTrue(drop(editor, trash, 0));
        Editing.until(() -> Editing.page(story, 1).size() == 2);
        Editing.settled(editor);
        assertEquals(kept, Editing.page(story, 1).get(0).getPath());
        assertEquals(3, Editing.blocks(editor).getChildCount());
        assertEquals(2, Editing.pages(story));
    }

    @Test
    public void deletingTheOnlyBlockOfAPageRemovesThePage() throws Exception {
        StoryModel story = Editing.story(2, 1, 3);
        StoryEditorActivity editor = Editing.open(story, 2);

        assertTrue(drop(editor, editor.findViewById(R.id.ic_trashcan), 0));
        Editing.settled(editor);
        assertEquals(2, Editing.pages(story));
        assertEquals(3, Editing.page(story, 2).size());
        assertEquals("2/2", pageLabel(editor));
    }

    @Test
    public void arrangeMovesAPhotoToTheOtherPageAndTheEditorShowsIt() throws Exception {
        StoryModel story = Editing.story(2, 3);
        StoryEditorActivity editor = Editing.open(story, 1);
        String moved = Editing.page(story, 2).get(0).getPath();

        shadowOf(editor).clickMenuItem(R.id.action_arrange);
        Editing.until(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(ArrangeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("extra_page_number", 0));

        Editing.context().getSharedPreferences("ArrangeActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("key_show_tutorial", false).commit();
        ArrangeActivity arrange = Robolectric.buildActivity(ArrangeActivity.class, intent).setup().get();
        GridView grid = (GridView) arrange.findViewById(android.R.id.list);
        Editing.idle(100);
        // Press the first photo of page 2 until its drag starts, then drop it on the left of page 1's first.
        Editing.press(grid.getChildAt(2).findViewById(R.id.drag_view), 300);
        View target = grid.getChildAt(0);
        grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(target.getLeft() + 2).setY(target.getTop() + target.getHeight() / 2).build());
        shadowOf(arrange).clickMenuItem(R.id.arrange_menu_done);
        Editing.until(arrange::isFinishing);
        assertEquals(moved, Editing.page(story, 1).get(0).getPath());
        assertEquals(2, Editing.page(story, 2).size());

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
        assertEquals(1, reader.getIntExtra("key_switch_index", -1));
        assertEquals(story.getName(), Helper.extraToStoryModel(reader.getByteArrayExtra("story_item_extra")).getName());
    }

    @Test
    public void theFirstStartShowsTheTutorial() throws Exception {
        StoryModel story = Editing.story(1);
        StoryEditorActivity editor = Robolectric.buildActivity(StoryEditorActivity.class,
                Editing.editorIntent(story, 1)).setup().get();

        Intent tutorial = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(StoryEditorTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        Editing.settled(editor);
        editor.finish();
    }

    private static String pageLabel(StoryEditorActivity editor) {
        return ((Button) editor.getActionBar().getCustomView().findViewById(R.id.btn_change_page)).getText().toString();
    }

    /** Drags block n (as BlockBaseLayout starts it) and drops it on target. */
    private static boolean drop(StoryEditorActivity editor, View target, int n) {
        int id = R.id.block_1 + n;
        Intent block = new Intent().putExtra("BlockViewId", id).putExtra("BlockViewType", BlockType.TYPE_IMG);
        ClipData clip = ClipData.newIntent(ClipDataUtil.ClipLabelHelper.makeLabel(BlockType.TYPE_IMG, id), block);
        editor.getWindow().getDecorView().dispatchDragEvent(DragEventBuilder.newBuilder()
                .setAction(DragEvent.ACTION_DRAG_STARTED).setClipDescription(clip.getDescription()).build());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.trashcan_icons_layout).getVisibility());
        return target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setClipData(clip).setClipDescription(clip.getDescription()).build());
    }
}
