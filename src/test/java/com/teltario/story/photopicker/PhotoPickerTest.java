/*
 * Exercises PhotoPickerActivity against six photos in two folders: browsing the folder grid,
 * tapping photos, long-pressing folders, using the select-all menu item and hitting the selection
 * limit. The static helpers open and grid are shared with the other picker tests. grid first
 * flushes fragment transactions, then waits through Idle until the list reaches the expected cell
 * count, because loaders fill it off the main thread. Selection state is read from the grid's
 * checked items, the count text, folder badges and the activity's PhotoSelectedList.
 */
package com.teltario.story.photopicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.TextView;

import com.teltario.story.HostTestSupport;
import com.teltario.story.R;
import com.teltario.story.ui.PhotoPickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void photos() throws IOException {
        // The store is registered before photos are added, so the picker's queries find them.
        HostTestSupport.registerPhotoStore();
        // four photos in DCIM/Camera, two in Pictures/Trip
        HostTestSupport.addPhotos(app, 6);
    }

    /**
     * setup() runs the activity through create, start and resume, so its fragments and loaders are
     * started.
     */
    static PhotoPickerActivity open(Intent intent) {
        return Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
    }

    /** The grid the picker shows now (folders or photos), once it holds count cells. */
    static AbsListView grid(PhotoPickerActivity picker, int count) {
        // Flushing pending transactions first ensures the fragment now in folder_detail_container,
        // whether the folder grid or the photo grid, is attached before its list is looked up.
        picker.getSupportFragmentManager().executePendingTransactions();
        final AbsListView list = (AbsListView) picker.findViewById(R.id.folder_detail_container)
                .findViewById(android.R.id.list);
        // Waits on the cell count rather than a fixed time. Idle fails with "timed out" after
        // about 300 rounds of 10 ms if the count never matches.
        Idle.until(() -> list.getCount() == count);
        return list;
    }

    private static void longPress(AbsListView list, int position) {
        // Calls the listener directly with a null view and id 0, so the picker's long-click
        // handling may only rely on the list and the position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    /** The index-th photo on the first page of the selected strip. */
    private static View stripPhoto(PhotoPickerActivity picker, int index) {
        ViewPager pager = (ViewPager) picker.findViewById(R.id.view_pager);
        // For a page already created by the pager, instantiateItem returns that existing fragment,
        // so its live views can be clicked.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        // the support library wraps the page's own root in a frame of its own
        ViewGroup photos = (ViewGroup) ((ViewGroup) page.getView()).getChildAt(0);
        return photos.getChildAt(index).findViewById(android.R.id.icon);
    }

    private static FolderItem folder(AbsListView list, int position) {
        return (FolderItem) list.getItemAtPosition(position);
    }

    @Test
    public void picksPhotosOfAFolderAndReturnsThemInTapOrder() {
        // A limit of 600 is far above the six photos, so no tap in this test is refused.
        PhotoPickerActivity picker = open(new Intent(app, PhotoPickerActivity.class).putExtra("extra_limit", 600));

        // The folder grid holds three cells: All photos with all six, then Camera with 4 and Trip
        // with 2, as set up in photos(), each with a non-zero cover id.
        AbsListView folders = grid(picker, 3);
        String[] names = { "All photos", "Camera", "Trip" };
        int[] counts = { 6, 4, 2 };
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], folder(folders, i).getBucketDisplayName());
            assertEquals(counts[i], folder(folders, i).getImageCount());
            assertNotEquals(0, folder(folders, i).getCoverId());
        }

        // Position 2 is Trip, whose grid holds its two photos.
        folders.performItemClick(null, 2, 0);
        AbsListView photos = grid(picker, 2);
        ImageItem newer = (ImageItem) photos.getItemAtPosition(0);
        ImageItem older = (ImageItem) photos.getItemAtPosition(1);
        // The older photo is tapped first. The result lists ids in tap order, older then newer,
        // not in grid order.
        photos.performItemClick(null, 1, 0);
        photos.performItemClick(null, 0, 0);
        assertTrue(photos.isItemChecked(0) && photos.isItemChecked(1));
        assertEquals("2", ((TextView) picker.findViewById(R.id.text_count)).getText().toString());
        // a tap on a photo of the selected strip removes it
        stripPhoto(picker, 1).performClick();
        // Strip index 1 is the second photo tapped, the newer one at grid position 0, so the count
        // drops to 1 and that cell is unchecked.
        assertEquals("1", ((TextView) picker.findViewById(R.id.text_count)).getText().toString());
        assertTrue(!photos.isItemChecked(0));
        // Selecting the newer photo again puts it back at the end of the tap order.
        photos.performItemClick(null, 0, 0);

        // Back leaves the folder for the folder grid. Trip's cell then reports 2 selected and
        // shows its text2 badge.
        picker.onBackPressed();
        folders = grid(picker, 3);
        assertEquals(2, folder(folders, 2).getSelectedCount());
        assertEquals(View.VISIBLE, folders.getAdapter().getView(2, null, folders)
                .findViewById(android.R.id.text2).getVisibility());

        // Finish sets RESULT_OK with ids and orientations in the same tap order, and the picker
        // finishes itself.
        shadowOf(picker).clickMenuItem(R.id.menu_finish);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertArrayEquals(new long[] { older.getId(), newer.getId() },
                result.getLongArrayExtra("extra_selected_image_ids"));
        assertArrayEquals(new int[] { older.getOrientation(), newer.getOrientation() },
                result.getIntArrayExtra("extra_selected_image_orientations"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void longPressOrMenuSelectsAllOfAFolderAndOnAFullFolderDeselectsIt() {
        PhotoPickerActivity picker = open(new Intent(app, PhotoPickerActivity.class));
        AbsListView folders = grid(picker, 3);
        PhotoSelectedList<ImageItem> selected = picker.getPhotoSelectedList();

        // A long press on a folder that is not fully selected selects all of its photos, and a
        // second long press on the now-full folder clears them. The selection fills off the main
        // thread, hence the waits.
        longPress(folders, 2);
        Idle.until(() -> selected.size() == 2);
        assertEquals(2, folder(folders, 2).getSelectedCount());
        longPress(folders, 2);
        Idle.until(() -> selected.isEmpty());

        // Camera adds 4, then All photos adds only the missing 2 to reach 6. The last long press
        // on the full All photos folder empties the list with no wait, so deselection happens at
        // once.
        longPress(folders, 1);
        Idle.until(() -> selected.size() == 4);
        longPress(folders, 0);
        Idle.until(() -> selected.size() == 6);
        assertEquals(6, folder(folders, 0).getSelectedCount());
        longPress(folders, 0);
        assertTrue(selected.isEmpty());

        // in a folder, the select-all item of the menu does the same
        folders.performItemClick(null, 1, 0);
        AbsListView photos = grid(picker, 4);
        // Idling lets the options menu be rebuilt for the photo grid before the select-all item is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem selectAll = shadowOf(picker).getOptionsMenu().findItem(R.id.menu_select_all);
        assertEquals(app.getString(R.string.photo_picker_action_bar_select_all), selectAll.getTitle().toString());
        // The item is dispatched through onMenuItemSelected with FEATURE_OPTIONS_PANEL, as a tap
        // on the action bar would be. Its title toggles between select all and deselect all.
        picker.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, selectAll);
        assertEquals(4, selected.size());
        assertEquals(4, photos.getCheckedItemCount());
        assertEquals(app.getString(R.string.photo_picker_action_bar_deselect_all), selectAll.getTitle().toString());
        picker.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, selectAll);
        assertTrue(selected.isEmpty());
    }

    @Test
    public void selectionStopsAtTheLimitWithAToast() {
        PhotoPickerActivity picker = open(new Intent(app, PhotoPickerActivity.class).putExtra("extra_limit", 3));
        AbsListView folders = grid(picker, 3);
        PhotoSelectedList<ImageItem> selected = picker.getPhotoSelectedList();

        // Camera has 4 photos but the limit is 3, so the long press stops at 3 and shows the limit
        // toast.
        longPress(folders, 1);
        Idle.until(() -> selected.size() == 3);
        assertEquals(app.getString(R.string.photo_picker_up_to_limit), ShadowToast.getTextOfLatestToast());

        folders.performItemClick(null, 1, 0);
        AbsListView photos = grid(picker, 4);
        // With 3 of 4 cells checked, this loop ends on the one unchecked position.
        int unchecked = 0;
        while (photos.isItemChecked(unchecked)) {
            unchecked++;
        }
        // Clearing toasts first means the assert below sees a toast from this tap and not the
        // earlier one.
        ShadowToast.reset();
        photos.performItemClick(null, unchecked, 0);
        assertEquals(3, selected.size());
        // The refused tap leaves the cell unchecked and the selection at 3.
        assertTrue(!photos.isItemChecked(unchecked));
        assertEquals(app.getString(R.string.photo_picker_up_to_limit), ShadowToast.getTextOfLatestToast());
    }
}
