/*
 * Builds one reader page holding a photo block and a map block, taps it through
 * ReadCommonFunction, and checks which map editor the tap starts and with what extras. The photo
 * carries EXIF coordinates. The map image carries "satellite" in its EXIF Make tag, and the editor
 * built from the intent is expected to show a satellite map. Overriding the product locale region
 * to cn switches the target to the Baidu editor.
 */
package com.teltario.story.mapeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;

import com.teltario.story.HostTestSupport;
import com.teltario.story.R;
import com.teltario.story.common.read.ReadCommonFunction;
import com.teltario.story.provider.StoryContentManager.ComponentModel;
import com.teltario.story.provider.StoryContentManager.PageModel;
import com.teltario.story.ui.BaiduMapEditorActivity;
import com.teltario.story.ui.MapEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.util.ArrayList;

/** The reader's tap on a map block opens the map editor of the region in read mode. */
@RunWith(RobolectricTestRunner.class)
public class ReaderMapTapTest {

    /**
     * Set by tapMapBlock and compared with the single image id the editor intent carries.
     */
    private long mPhotoId;

    /** Taps the satellite map block of a page whose photo was taken at 25.0375, 121.5637. */
    private Intent tapMapBlock() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HostTestSupport.registerPhotoStore();
        File dir = new File(context.getExternalFilesDir(null), "DCIM");
        File photo = HostTestSupport.writeJpeg(dir, "a.jpg", 320, 240, 0xFF3F7FBF);
        // The latitude later read from the intent's extra_latitudes comes from these EXIF
        // coordinates, so the two values must agree within the 1e-4 tolerance.
        HostTestSupport.writeExif(photo, 1372636800000L, 25.0375, 121.5637);
        mPhotoId = Long.parseLong(HostTestSupport.scan(context, photo).getLastPathSegment());
        File map = HostTestSupport.writeJpeg(dir, "map.jpg", 320, 240, 0xFFEEE8D8);
        // Only the Make tag is changed on the map image, and both editors are asserted to show
        // satellite mode, so that tag is the input under test.
        ExifInterface exif = new ExifInterface(map.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "satellite");
        exif.saveAttributes();
        ArrayList<ComponentModel> blocks = new ArrayList<ComponentModel>();
        // Only the photo block has a location, so the intent is expected to carry exactly one
        // image id, mPhotoId.
        blocks.add(new ComponentModel(320, 240, photo.getAbsolutePath(), null, ComponentModel.TYPE_PHOTO, 0, 0, 1));
        blocks.add(new ComponentModel(320, 240, map.getAbsolutePath(), null, ComponentModel.TYPE_MAP, 0, 0, 1));
        ArrayList<PageModel> pages = new ArrayList<PageModel>();
        pages.add(new PageModel(201, blocks));
        // A plain Activity hosts ReadCommonFunction, and its shadow records the intent the tap
        // starts, which is read with getNextStartedActivity.
        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();

        new ReadCommonFunction(reader).onSingleTapUp(1, pages, 0);

        return shadowOf(reader).getNextStartedActivity();
    }

    @Test
    public void opensTheMapEditorInReadModeWithThePagePhotosAndMapType() throws Exception {
        Intent intent = tapMapBlock();

        assertEquals(MapEditorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(25.0375, intent.getDoubleArrayExtra("extra_latitudes")[0], 1e-4);
        assertArrayEquals(new long[] { mPhotoId }, intent.getLongArrayExtra("extra_image_ids"));
        // Read mode carries no crop window width, unlike the tester's launch.
        assertFalse(intent.hasExtra("extra_crop_window_width_px"));
        // Building the editor from the tap's intent alone checks that the intent is enough to set
        // the satellite map and the read-mode title.
        MapEditorActivity editor = Robolectric.buildActivity(MapEditorActivity.class, intent).setup().get();
        assertTrue(((com.google.android.maps.MapView) editor.findViewById(R.id.map_view)).isSatellite());
        assertEquals(editor.getString(R.string.map_editor_activity_read_mode_name), editor.getActionBar().getTitle());
    }

    @Test
    public void inTheCnRegionOpensTheBaiduMapEditor() throws Exception {
        // The override must come before the tap, because the region is read when the tap chooses
        // the editor class.
        ShadowSystemProperties.override("ro.product.locale.region", "cn");

        Intent intent = tapMapBlock();

        assertEquals(BaiduMapEditorActivity.class.getName(), intent.getComponent().getClassName());
        BaiduMapEditorActivity editor = Robolectric.buildActivity(BaiduMapEditorActivity.class, intent).setup().get();
        assertTrue(((com.baidu.mapapi.map.MapView) editor.findViewById(R.id.map_view)).isSatellite());
    }
}
