/*
 * Lists import records as rows, each with a cover thumbnail, a file name and a checkbox. getView
 * decodes the cover on every call through getCoverBitmap, which samples the image down toward
 * about 90 pixels and turns it to match its EXIF orientation. Checkbox state comes from the static
 * sCheckedList of file paths, which setCheckBoxList replaces and every new adapter clears.
 */
package com.teltario.story.storylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.story.ImAndExport.deImportMess;
import com.teltario.story.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StoryListRecoveryArrayAdapter extends ArrayAdapter<deImportMess> {

    private static final String TAG = "StoryListRecoveryArrayAdapter";
    private Context mContext;
    private LayoutInflater mInfalater;
    private Bitmap mDefaultBitmap;
    /**
     * Static, so all instances share it; a row is checked when its filePath appears in this list.
     */
    private static ArrayList<String> sCheckedList = new ArrayList<String>();

    public StoryListRecoveryArrayAdapter(Context context, int textViewResourceId, List<deImportMess> objects) {
        super(context, textViewResourceId, objects);

        mContext = context;
        mInfalater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDefaultBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.photo_picker_default);
        // Because setCheckBoxList stores the caller's list itself, this clear also empties that
        // list.
        sCheckedList.clear();
    }
    
    /**
     * Keeps a reference to the caller's list rather than a copy, so later changes to it show in
     * the checkboxes.
     */
    public static void setCheckBoxList(ArrayList<String> al) {
        sCheckedList = al;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewRef ref;
        if (convertView == null) {
            convertView = mInfalater.inflate(R.layout.story_list_backup_item, null);
            ref = new ViewRef();
            ref.cover = (ImageView)convertView.findViewById(R.id.cover);
            ref.text = (TextView)convertView.findViewById(R.id.title);
            ref.checkbox = (CheckBox)convertView.findViewById(R.id.checkbox);

            convertView.setTag(ref);
        }
        Object obj = convertView.getTag();
        if (obj != null) {
            ref = (ViewRef)obj;

            ImageView cover = ref.cover;
            TextView text = ref.text;
            CheckBox checkbox = ref.checkbox;
            String coverPath = getItem(position).coverPath;

            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The cover is decoded again on every bind; no bitmap is cached between calls.
            cover.setImageBitmap(getCoverBitmap(coverPath));

            String title = getItem(position).strFileName;
            text.setText(title);
            // set text color
            text.setTextColor(Color.BLACK);

            // set CB init status
            checkbox.setChecked(false);

            // Resetting to unchecked first stops a recycled row from keeping the previous row's
            // checkbox state.
            if (!sCheckedList.isEmpty()) {
                checkbox.setChecked(false);
                if (sCheckedList.indexOf(getItem(position).filePath) != -1) {
                    checkbox.setChecked(true);
                }
            }
        }
        return convertView;
    }

    /**
     * Returns the shared default bitmap when the file does not exist or cannot be decoded.
     * Otherwise it returns a sampled bitmap, turned by the EXIF orientation.
     */
    private Bitmap getCoverBitmap(String imagePath) {

        Bitmap bitmap = null;
        int rotateDegrees = 0;

        File image = new File(imagePath);
        if (image.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so the sample size can be picked before
            // any pixel memory is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image.getAbsolutePath(), options);
            options.inSampleSize = calculateInSampleSize(options, 90, 90);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), options);

            // A file that exists but cannot be decoded falls back to the default image.
            if (bitmap == null) {
                bitmap = mDefaultBitmap;
            } else {
                // If the EXIF cannot be read, the IOException is logged and the bitmap is kept as
                // it was. Orientations other than 90, 180 and 270 also leave it unturned.
                try {
                    ExifInterface exif = new ExifInterface(imagePath);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotateDegrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotateDegrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotateDegrees = 270;
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // createBitmap with a rotation matrix makes a new bitmap whose width and height
                // are swapped for 90 and 270 degrees.
                if (rotateDegrees != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotateDegrees);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
            }
        } else {
            bitmap = mDefaultBitmap;
        }
        return bitmap;
    }

    /**
     * Divides the shorter side by its target and rounds. For example, a 400x300 image gives
     * round(300/90) = 3, and a 120x100 image gives round(100/90) = 1. Images within 90x90 keep a
     * size of 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / reqHeight);
            } else {
                inSampleSize = Math.round((float)width / reqWidth);
            }
        }
        return inSampleSize;
    }

    public class ViewRef {
        public ImageView cover;
        public TextView text;
        public CheckBox checkbox;
    }
}
