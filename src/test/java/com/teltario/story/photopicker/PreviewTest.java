/*
 * Covers two picker flows that rely on decoded thumbnails. In the first, a long press on a photo
 * opens PreviewActivity over its folder; selection changes made there are handed back through the
 * picker's result handling. In the second, cover mode shows a given id list with a preselected
 * photo, loads a tapped photo into the cover square and returns its crop values. The picker is
 * opened through PhotoPickerTest's open and grid helpers, and Idle waits for work the pager and
 * image loading finish off the main thread.
 */
package com.teltario.story.photopicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.teltario.story.HostTestSupport;
import com.teltario.story.R;
import com.teltario.story.ui.PhotoPickerActivity;
import com.teltario.story.ui.PreviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.IOException;

// Photo thumbnails are decoded from the photo store's files, which takes Robolectric's native graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void photos() throws IOException {
        HostTestSupport.registerPhotoStore();
        // Six photos are added, so Camera holds four and appears at folder position 1.
        HostTestSupport.addPhotos(app, 6);
    }

    /** The photo of the preview's current page, which a tap selects or deselects. */
    private static View currentPhoto(PreviewActivity preview) {
        // instantiateItem at the current index returns the fragment already shown, so the returned
        // view is the one a user would tap.
        ViewPager pager = (ViewPager) preview.findViewById(R.id.view_pager);
        PreviewPageFragment page = (PreviewPageFragment) pager.getAdapter()
                .instantiateItem(pager, pager.getCurrentItem());
        // the support library wraps the page's own root in a frame of its own
        ViewGroup root = (ViewGroup) ((ViewGroup) page.getView()).getChildAt(0);
        return root.getChildAt(0);
    }

    @Test
    public void longPressOnAPhotoPreviewsItsFolderAndHandsBackTheSelection() {
        PhotoPickerActivity picker = PhotoPickerTest.open(new Intent(app, PhotoPickerActivity.class));
        PhotoPickerTest.grid(picker, 3).performItemClick(null, 1, 0);
        AbsListView photos = PhotoPickerTest.grid(picker, 4);
        ImageItem first = (ImageItem) photos.getItemAtPosition(0);
        ImageItem second = (ImageItem) photos.getItemAtPosition(1);
        // Only the first photo is selected before the preview opens.
        photos.performItemClick(null, 0, 0);

        // A long press on position 1 starts PreviewActivity for a result instead of toggling that
        // photo.
        photos.getOnItemLongClickListener().onItemLongClick(photos, null, 1, 0);
        IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(PreviewActivity.class.getName(), started.intent.getComponent().getClassName());

        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, started.intent).setup().get();
        ViewPager pager = (ViewPager) preview.findViewById(R.id.view_pager);
        // The preview is ready when it pages through all four photos of the folder and opens on
        // the pressed one, index 1.
        Idle.until(() -> pager.getAdapter().getCount() == 4 && pager.getCurrentItem() == 1);
        // A photo's activated state mirrors its selection: the second starts unselected and a tap
        // selects it.
        assertFalse(currentPhoto(preview).isActivated());
        currentPhoto(preview).performClick();
        assertTrue(currentPhoto(preview).isActivated());

        // The left arrow pages back to index 0. That photo is still activated from the picker, a
        // tap deselects it, and on the first page the arrow is hidden with INVISIBLE.
        preview.findViewById(R.id.preview_to_left).performClick();
        Idle.until(() -> pager.getCurrentItem() == 0);
        assertTrue(currentPhoto(preview).isActivated());
        currentPhoto(preview).performClick();
        assertFalse(currentPhoto(preview).isActivated());
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.preview_to_left).getVisibility());

        // Back sets RESULT_OK with the changed selection. Handing that result to the picker with
        // the intent that started it runs the picker's result handling.
        preview.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        shadowOf(picker).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        // After the result, only the second photo is selected. The grid keeps its order, since
        // position 0 still holds the first photo.
        Idle.until(() -> picker.getPhotoSelectedList().size() == 1);
        assertEquals(second, picker.getPhotoSelectedList().get(0));
        assertTrue(photos.isItemChecked(1));
        assertFalse(photos.isItemChecked(0));
        assertEquals(first.getId(), ((ImageItem) photos.getItemAtPosition(0)).getId());
    }

    @Test
    public void coverModeShowsTheStoryPhotosAndReturnsTheCrop() {
        // The first three ids by ascending _id. With fewer than three rows the remaining slots
        // stay 0.
        long[] ids = new long[3];
        Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id" }, null, null, "_id");
        for (int i = 0; i < 3 && cursor.moveToNext(); i++) {
            ids[i] = cursor.getLong(0);
        }
        cursor.close();

        // Cover mode: a limit of 1, the selected strip hidden, the preview shown, a custom title,
        // the custom list of three ids with ids[2] preselected, and the story name and page text.
        PhotoPickerActivity picker = PhotoPickerTest.open(new Intent(app, PhotoPickerActivity.class)
                .putExtra("extra_limit", 1).putExtra("extra_show_selected_area", false)
                .putExtra("extra_show_preview", true).putExtra("extra_custom_title", "Cover")
                .putExtra("extra_custom_image_list", ids)
                .putExtra("extra_selected_image_ids", new long[] { ids[2] })
                .putExtra("story_name", "Trip").putExtra("page_number", "3 pages"));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.preview_cover).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.photo_selected_container).getVisibility());
        // The grid shows the custom list, 3 cells in its order, so ids[2] is checked at position
        // 2.
        AbsListView photos = PhotoPickerTest.grid(picker, 3);
        assertTrue(photos.isItemChecked(2));

        // With a limit of 1, tapping position 0 replaces the selection, so ids[2] gets unchecked.
        photos.performItemClick(null, 0, 0);
        // the tapped photo loads into the cover square, cropped to fill it
        ImageView cover = (ImageView) picker.findViewById(R.id.preview_cover).findViewById(android.R.id.icon);
        // The cover's scale type turning to MATRIX marks that the tapped photo has loaded and its
        // fill crop is applied.
        Idle.until(() -> cover.getScaleType() == ImageView.ScaleType.MATRIX);
        assertFalse(photos.isItemChecked(2));

        shadowOf(picker).clickMenuItem(R.id.menu_finish);
        Intent result = shadowOf(picker).getResultIntent();
        assertArrayEquals(new long[] { ids[0] }, result.getLongArrayExtra("extra_selected_image_ids"));
        // The result carries ten crop floats. The tenth equals the story tile image width in
        // pixels, the same width later passed to getCoverMatrix.
        float[] crop = result.getFloatArrayExtra("extra_cover_matrix_value");
        assertEquals(10, crop.length);
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.story_list_item_image_width), crop[9], 0f);
    }
}
