/*
 * Checks two editor sizing and decoding rules. On a portrait screen, the device target height
 * equals the height of a 1-by-1 block unit minus one gap width. DecodeImageHelper gives a
 * half-width bitmap when asked to downsample and a full-width one otherwise, and the downsampled
 * result is not handed back for a full-size request.
 */
package com.teltario.story.storyeditor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.widget.ImageView;

import com.teltario.story.HostTestSupport;
import com.teltario.story.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BlockRenderingTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "w800dp-h1280dp-port-mdpi")
    public void savedPagesScaleToTheSameLandscapeHeightAsTemplatesOnAPortraitScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int gap = activity.getResources().getDimensionPixelSize(R.dimen.gap_width);
        // Size of a 1-by-1 block unit; the target height must be its height minus one gap.
        Point unit = BlockSizeCalculator.getBlockUnitSize(activity, 1, 1);

        assertEquals(unit.y - gap, BlockSizeCalculator.getDeviceTargetHeight(activity));
    }

    @Test
    public void aFullSizeDecodeIsNotServedTheDownsampledCopy() throws Exception {
        HostTestSupport.registerPhotoStore();
        // 2048 pixels wide by 100 tall, so downsampling shows up clearly in the width.
        File wide = HostTestSupport.writeJpeg(mApp.getCacheDir(), "wide.jpg", 2048, 100, 0xFF3F7FBF);
        DecodeImageHelper helper = new DecodeImageHelper();

        // The downsampled decode comes first, so any cached copy of it would already exist when
        // the full-size decode is asked for. That decode must still give 2048, not 1024.
        assertEquals(1024, decoded(helper, wide, true).getWidth());
        assertEquals(2048, decoded(helper, wide, false).getWidth());
    }

    private Bitmap decoded(DecodeImageHelper helper, File file, boolean downSample) throws Exception {
        final Bitmap[] result = new Bitmap[1];
        // The callback arrives through the main looper; this polls up to 200 times at 10 ms, about
        // two seconds, and returns null if no bitmap came.
        helper.decodeImage(new ImageView(mApp), file.getPath(), bmp -> result[0] = bmp, downSample);
        for (int i = 0; i < 200 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }
}
