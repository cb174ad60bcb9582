/*
 * Test screen that launches MapEditorActivity and shows what it returns. The launch Intent carries
 * a crop window size, but only while the toggle is checked, and the points collected so far. Each
 * tap on the add button appends one random coordinate and one image id to three parallel lists, so
 * index i in every list describes the same point. When the editor returns to this screen under
 * request code 0, its result extras are written out as text in mResult.
 */
package com.teltario.story.mapeditor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teltario.story.R;
import com.teltario.story.ui.MapEditorActivity;

import java.util.ArrayList;
import java.util.Random;

/**
 * Tester for {@link MapEditorActivity}
 */
public class MapEditorTester extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private TextView mResult;
    private Button mLaunch;
    private Button mAddGps;
    private TextView mGpsInfo;
    private ToggleButton mShowCropWindow;
    private EditText mWidth;
    private EditText mHeight;

    /**
     * Bounds for the random coordinates: each value is a uniform fraction of these bounds with a
     * random sign, so latitudes fall in (-90, 90) and longitudes in (-180, 180).
     */
    private double MAX_LATITUDE = 90;
    private double MAX_LONGITUDE = 180;
    /**
     * These three lists always grow together, one entry each per add click, which lets onClick
     * size every array from mLatitudes alone.
     */
    private ArrayList<Double> mLatitudes = new ArrayList<Double>();
    private ArrayList<Double> mLongitudes = new ArrayList<Double>();
    private ArrayList<Long> mImageIds = new ArrayList<Long>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_editor_tester);

        mShowCropWindow = (ToggleButton) findViewById(R.id.show_crop_window);
        mShowCropWindow.setOnCheckedChangeListener(this);

        mWidth = (EditText) findViewById(R.id.text_width);
        mHeight = (EditText) findViewById(R.id.text_height);

        mAddGps = (Button) findViewById(R.id.add_random_gps);
        mAddGps.setOnClickListener(this);

        mGpsInfo = (TextView) findViewById(R.id.text_gps);

        mLaunch = (Button) findViewById(R.id.launch_map_editor);
        mLaunch.setOnClickListener(this);

        mResult = (TextView) findViewById(R.id.text_result);
    }

    @Override
    public void onClick(View view) {
        if (view == mLaunch) {
            // test MapEditor
            Intent mapEditor = new Intent(this, MapEditorActivity.class);
            if (mShowCropWindow.isChecked()) {
                // Both fields must hold integer text when the toggle is checked, because the text
                // is passed straight to Integer.parseInt.
                mapEditor.putExtra("extra_crop_window_width_px",
                        Integer.parseInt(mWidth.getText().toString()));
                mapEditor.putExtra(
                        "extra_crop_window_height_px",
                        Integer.parseInt(mHeight.getText().toString()));
            }
            // Coordinate and image id arrays are sent only when at least one point was added;
            // otherwise the editor gets no point extras at all.
            if (mLatitudes.size() > 0) {
                double[] latitudes = new double[mLatitudes.size()];
                double[] longitudes = new double[mLatitudes.size()];
                long[] imageIds = new long[mLatitudes.size()];
                for (int i = 0; i < latitudes.length; i++) {
                    latitudes[i] = mLatitudes.get(i);
                    longitudes[i] = mLongitudes.get(i);
                    imageIds[i] = mImageIds.get(i);
                }
                mapEditor.putExtra("extra_latitudes", latitudes);
                mapEditor.putExtra("extra_longitudes",
                        longitudes);
                mapEditor.putExtra("extra_image_ids", imageIds);
            }
            // Request code 0 is the only code onActivityResult handles.
            startActivityForResult(mapEditor ,0);
        } else if (view == mAddGps) {
            // A new generator seeded with the current time is made on every click. Example: if
            // nextBoolean returns true and nextDouble returns 0.5, the latitude is 45.0.
            Random random = new Random(System.currentTimeMillis());
            mLatitudes.add(random.nextBoolean() ? MAX_LATITUDE
                    * random.nextDouble() : -MAX_LATITUDE * random.nextDouble());
            mLongitudes.add(random.nextBoolean() ? MAX_LONGITUDE
                    * random.nextDouble() : -MAX_LONGITUDE * random.nextDouble());

            // The n-th point takes the first column of row n-1 in the external images query. For
            // example, the third point with five images on the device reads row 2. If there are
            // fewer rows than points, the id is 0 instead.
            Cursor testCursor = MediaStore.Images.Media.query(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
            if (testCursor.getCount() >= mLatitudes.size()) {
                testCursor.moveToPosition(mLatitudes.size()-1);
                mImageIds.add(testCursor.getLong(0));
            } else {
                mImageIds.add((long) 0);
            }
            // The cursor is closed on both branches before the label is refreshed.
            testCursor.close();
            updateGpsInfo();
        }
    }

    /**
     * Writes one "latitude,longitude" line per point, in the order the points were added.
     */
    private void updateGpsInfo() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mLatitudes.size(); i++) {
            builder.append(String.valueOf(mLatitudes.get(i)) + ","
                    + String.valueOf(mLongitudes.get(i)) + "\n");
        }
        mGpsInfo.setText(builder.toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == RESULT_CANCELED) {
                mResult.setText("Result : canceled.");
            } else if (resultCode == RESULT_OK) {
                StringBuilder builder = new StringBuilder();
                builder.append("Result : OK\n");
                // Each extra falls back to -1 if absent. The height is read only when the width
                // extra exists, and y only when x exists, so each pair is assumed to come back
                // together.
                builder.append("Uri(map image) =" + data.getData().toString()
                        + "\n");
                if (data.hasExtra("extra_map_image_width_px")) {
                    builder.append("Image width="
                            + data.getIntExtra(
                                    "extra_map_image_width_px",
                                    -1) + "\n");
                    builder.append("Image height="
                            + data.getIntExtra(
                                    "extra_map_image_height_px",
                                    -1) + "\n");
                }
                if (data.hasExtra("extra_crop_window_position_x")) {
                    builder.append("position x="
                            + data.getIntExtra(
                                    "extra_crop_window_position_x",
                                    -1) + "\n");
                    builder.append("position y="
                            + data.getIntExtra(
                                    "extra_crop_window_position_y",
                                    -1) + "\n");
                }
                mResult.setText(builder.toString());
            } else {
                // Covers any result code other than canceled or OK.
                mResult.setText("Result : unknow.");
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Keeps the size fields editable only while the toggle is checked, which matches onClick
        // reading them only in that case.
        if (isChecked) {
            mWidth.setEnabled(true);
            mHeight.setEnabled(true);
        } else {
            mWidth.setEnabled(false);
            mHeight.setEnabled(false);
        }
    }
}
