/*
 * Drives the photo picker and preview tester screens under Robolectric, against a photo store
 * seeded with three photos before each test. Each test builds a tester activity, clicks a launch
 * button and reads back the intent the tester started from its shadow. For the picker, that intent
 * opens the picker through PhotoPickerTest.open. The test acts on the picker, then hands the
 * picker's result code and intent back to the tester with receiveResult, so the tester's result
 * text can be checked. Nothing is really started: each step of the round trip is replayed by hand
 * and must follow the click that produced it.
 */
package com.teltario.story.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class TestersTest {

    /**
     * The Robolectric application context, taken when the test instance is built; the photo
     * seeding writes through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each test starts with the same three stored photos; the store is
     * registered before the photos are added to it.
     */
    @Before
    public void photos() throws IOException {
        HostTestSupport.registerPhotoStore();
        HostTestSupport.addPhotos(app, 3);
    }

    @Test
    public void photoPickerTesterLaunchesThePickerAndShowsItsResult() {
        // setup() takes the tester through create, start and resume, so its views exist and
        // respond to clicks.
        PhotoPickerTester tester = Robolectric.buildActivity(PhotoPickerTester.class).setup().get();
        ((EditText) tester.findViewById(R.id.text_limit)).setText("2");
        // show_cancel is clicked before the launch; the picker opened below is then closed through
        // its menu_cancel item.
        tester.findViewById(R.id.show_cancel).performClick();
        tester.findViewById(R.id.launch_photo_picker).performClick();

        // Pops the start-for-result request that the click recorded; its intent is the one the
        // result is later matched against in receiveResult.
        IntentForResult started = shadowOf(tester).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), started.intent.getComponent().getClassName());
        PhotoPickerActivity picker = PhotoPickerTest.open(started.intent);
        // The limit typed as "2" reaches the picker's selection list through the launch intent.
        assertEquals(2, picker.getPhotoSelectedList().getLimit());
        shadowOf(picker).clickMenuItem(R.id.menu_cancel);
        // The code and intent the picker set on cancel are delivered back as if the picker had
        // finished.
        shadowOf(tester).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TextView result = (TextView) tester.findViewById(R.id.text_result);
        assertEquals("Result : canceled.", result.getText().toString());
        // After a canceled result, the custom-list launch stays disabled.
        assertFalse(tester.findViewById(R.id.launch_photo_picker_custom_list).isEnabled());

        tester.findViewById(R.id.launch_photo_picker).performClick();
        started = shadowOf(tester).getNextStartedActivityForResult();
        picker = PhotoPickerTest.open(started.intent);
        // Two grid items are clicked, yet the result below reports one selection; the id read from
        // entry 0 of the selected list is what both the result text and the custom launch must
        // show.
        PhotoPickerTest.grid(picker, 3).performItemClick(null, 0, 0);
        PhotoPickerTest.grid(picker, 3).performItemClick(null, 2, 0);
        long id = picker.getPhotoSelectedList().get(0).getId();
        shadowOf(picker).clickMenuItem(R.id.menu_finish);
        // RESULT_OK is passed here directly, while the picker's result intent is still taken from
        // its shadow.
        shadowOf(tester).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The result text is the count, then a newline, then each id followed by a comma inside
        // parentheses: with id 7 it reads "Result : 1 selected \n(7,)\n".
        assertEquals("Result : 1 selected \n(" + id + ",)\n", result.getText().toString());

        // the custom launch shows just the photos of the last result
        tester.findViewById(R.id.launch_photo_picker_custom_list).performClick();
        picker = PhotoPickerTest.open(shadowOf(tester).getNextStartedActivityForResult().intent);
        // The custom launch's grid holds a single item, the photo whose id came back in the last
        // result.
        assertEquals(id, ((ImageItem) PhotoPickerTest.grid(picker, 1).getItemAtPosition(0)).getId());
    }

    @Test
    public void photoPickerTesterWithAnEmptyLimitLaunchesNothingAndSaysSo() {
        PhotoPickerTester tester = Robolectric.buildActivity(PhotoPickerTester.class).setup().get();
        ((EditText) tester.findViewById(R.id.text_limit)).setText("");
        tester.findViewById(R.id.launch_photo_picker).performClick();

        // An empty limit is rejected before any launch: nothing is started for a result, and the
        // result text reports it.
        assertNull(shadowOf(tester).getNextStartedActivityForResult());
        assertEquals("Result : invalid limit.", ((TextView) tester.findViewById(R.id.text_result)).getText().toString());
    }

    @Test
    public void previewTesterLaunchesThePreviewOfAllPhotosWithTheSecondSelected() {
        PreviewTester tester = Robolectric.buildActivity(PreviewTester.class).setup().get();
        tester.findViewById(R.id.launch_photo_picker_preview).performClick();

        // The preview is started with plain startActivity rather than for a result, so
        // getNextStartedActivity is the call that reads it.
        Intent started = shadowOf(tester).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, started).setup().get();
        assertFalse(preview.isFinishing());
        // The pager holds one page for each of the three seeded photos.
        assertEquals(3, ((ViewPager) preview.findViewById(R.id.view_pager)).getAdapter().getCount());
        long[] ids = started.getLongArrayExtra("extra_image_ids");
        // These ImageItems carry only an id, so the check turns on ids alone: the second id in
        // extra_image_ids counts as selected and the first does not.
        assertTrue(preview.isImageSelected(new ImageItem(ids[1], 0, null)));
        assertFalse(preview.isImageSelected(new ImageItem(ids[0], 0, null)));
    }
}
