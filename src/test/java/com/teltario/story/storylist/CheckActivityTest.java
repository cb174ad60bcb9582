/*
 * Tests CheckActivity as other apps reach it: ask() resolves an implicit intent within this
 * package through the activity's intent filter, creates the activity, expects it to finish at once
 * and returns its result code. The test covers both actions: before any story exists, "exist"
 * answers CANCELED and a free name answers OK. After "Beach" is added, "exist" answers OK, "Beach"
 * answers CANCELED and "beach" answers OK, so names are compared case-sensitively.
 */
package com.teltario.story.storylist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.teltario.story.CheckActivity;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.provider.StoryListManager.StoryModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Another app's request, resolved through CheckActivity's intent filter. */
    private int ask(String action, String name) {
        Intent intent = new Intent(action).setPackage(mApp.getPackageName());
        if (name != null) {
            intent.putExtra("extra_string_to_be_checked", name);
        }
        // resolveActivity returns null when nothing in the package handles the action, so a
        // missing filter fails the test here.
        intent.setComponent(mApp.getPackageManager().resolveActivity(intent, 0).activityInfo.getComponentName());
        // Only create() runs, so the answer is given during onCreate.
        Activity check = Robolectric.buildActivity(CheckActivity.class, intent).create().get();
        assertEquals(true, check.isFinishing());
        return shadowOf(check).getResultCode();
    }

    @Test
    public void answersWhetherANameIsTakenAndWhetherAnyStoryExists() {
        assertEquals(Activity.RESULT_CANCELED, ask("action_check_exist_story", null));
        assertEquals(Activity.RESULT_OK, ask("action_check_name", "Beach"));

        new StoryListManager(mApp).add(new StoryModel("Beach", "", "0"));
        assertEquals(Activity.RESULT_OK, ask("action_check_exist_story", null));
        assertEquals(Activity.RESULT_CANCELED, ask("action_check_name", "Beach"));
        assertEquals(Activity.RESULT_OK, ask("action_check_name", "beach"));
    }
}
