/*
 * Tests the first-run tutorial that StoryListActivity drives through the INITIAL_TUTORIAL
 * preference. With no value stored, the list starts the welcome screen; its OK button stores
 * DISMISS_IMPORT_TYPE. On the list's next resume the import step starts: a download offer when the
 * gallery package is missing, or the tutorial's own import page when it is installed. Its OK
 * button stores DISMISS_NORMAL_TYPE, and after that no screen starts. Backing out of either step
 * stores a "back" value, and the list then finishes on resume and restores the step's own value,
 * so the next launch shows that step again.
 */
package com.teltario.story.storylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.teltario.story.R;
import com.teltario.story.ui.StoryImportTutorialActivity;
import com.teltario.story.ui.StoryListActivity;
import com.teltario.story.ui.StoryListTutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class StoryListTutorialTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs =
            mApp.getSharedPreferences(StoryListActivity.PREFS_STORY_LIST, Context.MODE_PRIVATE);

    private int stored() {
        // -1 means nothing has been stored yet.
        return mPrefs.getInt(StoryListActivity.INITIAL_TUTORIAL, -1);
    }

    @Test
    public void firstRunShowsWelcomeThenImportStepThenNothing() {
        ActivityController<StoryListActivity> list = Robolectric.buildActivity(StoryListActivity.class).setup();
        Intent welcome = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(StoryListTutorialActivity.class.getName(), welcome.getComponent().getClassName());

        StoryListTutorialActivity tutorial = Robolectric.buildActivity(StoryListTutorialActivity.class, welcome).setup().get();
        tutorial.findViewById(R.id.ok).performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(StoryListActivity.DISMISS_IMPORT_TYPE, stored());

        // back on the list: without the gallery app the import step is the download offer
        list.pause().resume();
        Intent importStep = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(StoryImportTutorialActivity.class.getName(), importStep.getComponent().getClassName());
        StoryImportTutorialActivity download = Robolectric.buildActivity(StoryImportTutorialActivity.class, importStep).setup().get();
        download.findViewById(R.id.ok).performClick();
        Intent view = shadowOf(download).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(StoryListActivity.ASUS_STUDIO_DOWNLOAD_URL, view.getDataString());
        assertEquals(StoryListActivity.DISMISS_NORMAL_TYPE, stored());

        list.pause().resume();
        // Once DISMISS_NORMAL_TYPE is stored, a resume starts nothing.
        assertEquals(null, shadowOf(list.get()).getNextStartedActivity());
    }

    @Test
    public void withTheGalleryAppTheImportStepIsTheTutorialsOwnAndEndsIt() {
        // Only the package's presence counts here; it has no version name.
        PackageInfo gallery = new PackageInfo();
        gallery.packageName = StoryListActivity.ASUS_STUDIO;
        gallery.applicationInfo = new ApplicationInfo();
        gallery.applicationInfo.packageName = StoryListActivity.ASUS_STUDIO;
        shadowOf(mApp.getPackageManager()).installPackage(gallery);
        mPrefs.edit().putInt(StoryListActivity.INITIAL_TUTORIAL, StoryListActivity.DISMISS_IMPORT_TYPE).commit();

        Intent importStep = shadowOf(Robolectric.buildActivity(StoryListActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(StoryListTutorialActivity.class.getName(), importStep.getComponent().getClassName());
        Robolectric.buildActivity(StoryListTutorialActivity.class, importStep).setup().get().findViewById(R.id.ok).performClick();
        assertEquals(StoryListActivity.DISMISS_NORMAL_TYPE, stored());
    }

    @Test
    public void backOutOfATutorialLeavesTheAppAndShowsItAgainNextTime() {
        ActivityController<StoryListActivity> list = Robolectric.buildActivity(StoryListActivity.class).setup();
        Intent welcome = shadowOf(list.get()).getNextStartedActivity();
        // Back on the welcome screen stores DISMISS_INITIAL_BACK_TYPE; the list then finishes on
        // resume and stores DISMISS_INITIAL_TYPE.
        Robolectric.buildActivity(StoryListTutorialActivity.class, welcome).setup().get().onBackPressed();
        assertEquals(StoryListActivity.DISMISS_INITIAL_BACK_TYPE, stored());
        list.pause().resume();
        assertTrue(list.get().isFinishing());
        assertEquals(StoryListActivity.DISMISS_INITIAL_TYPE, stored());

        // Starting directly at the import step checks the same back-and-retry rule for that step.
        mPrefs.edit().putInt(StoryListActivity.INITIAL_TUTORIAL, StoryListActivity.DISMISS_IMPORT_TYPE).commit();
        ActivityController<StoryListActivity> next = Robolectric.buildActivity(StoryListActivity.class).setup();
        Intent importStep = shadowOf(next.get()).getNextStartedActivity();
        Robolectric.buildActivity(StoryImportTutorialActivity.class, importStep).setup().get().onBackPressed();
        assertEquals(StoryListActivity.DISMISS_IMPORT_BACK_TYPE, stored());
        next.pause().resume();
        assertTrue(next.get().isFinishing());
        assertEquals(StoryListActivity.DISMISS_IMPORT_TYPE, stored());
    }
}
