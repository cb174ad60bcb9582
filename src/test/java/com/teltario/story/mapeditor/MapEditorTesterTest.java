/*
 * Drives MapEditorTester through its three buttons, then checks the intent it starts for
 * MapEditorActivity and the text it shows for the result handed back. A photo is written and
 * scanned first, so the launched intent can be checked for that photo's store id. The result is
 * built from the launch intent plus a map image Uri and a crop position. It is delivered through
 * the shadow's receiveResult, so the tester's own result handling fills its text view.
 */
package com.teltario.story.mapeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.teltario.story.HostTestSupport;
import com.teltario.story.R;
import com.teltario.story.ui.MapEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MapEditorTesterTest {

    @Test
    public void launchesTheEditorWithItsPointsAndCropSizeAndShowsTheResult() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The photo store is registered before the photo is written and scanned, because scan must
        // hand back a content Uri whose last path segment parses as the photo's id.
        HostTestSupport.registerPhotoStore();
        Uri photo = HostTestSupport.scan(context, HostTestSupport.writeJpeg(
                new File(context.getExternalFilesDir(null), "DCIM"), "a.jpg", 320, 240, 0xFF3F7FBF));
        MapEditorTester tester = Robolectric.buildActivity(MapEditorTester.class).setup().get();

        // The clicks run in this order: add one random GPS point, turn on the crop window, then
        // launch. The asserts below expect exactly one latitude and a crop width of 400.
        tester.findViewById(R.id.add_random_gps).performClick();
        tester.findViewById(R.id.show_crop_window).performClick();
        tester.findViewById(R.id.launch_map_editor).performClick();

        ShadowActivity.IntentForResult started = shadowOf(tester).getNextStartedActivityForResult();
        Intent editor = started.intent;
        assertEquals(MapEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(400, editor.getIntExtra("extra_crop_window_width_px", -1));
        assertEquals(1, editor.getDoubleArrayExtra("extra_latitudes").length);
        assertEquals(Long.parseLong(photo.getLastPathSegment()), editor.getLongArrayExtra("extra_image_ids")[0]);

        // Copying the editor intent keeps its component and extras, and the Uri and x/y position
        // are added the way the editor would return them.
        Intent result = new Intent(editor).setData(Uri.parse("content://media/external/images/media/7"))
                .putExtra("extra_crop_window_position_x", 12).putExtra("extra_crop_window_position_y", 34);
        // Passing the same intent that was started lets the shadow match it to the pending
        // request, so the tester's result callback runs.
        shadowOf(tester).receiveResult(started.intent, Activity.RESULT_OK, result);

        String shown = ((TextView) tester.findViewById(R.id.text_result)).getText().toString();
        // The shown text is passed as the assert message, so a failure prints what the tester
        // actually displayed.
        assertTrue(shown, shown.startsWith("Result : OK\nUri(map image) =content://media/external/images/media/7"));
        assertTrue(shown, shown.contains("position x=12\nposition y=34"));
    }
}
