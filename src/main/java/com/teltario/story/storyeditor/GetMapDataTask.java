/*
 * Collects GPS positions for a story's image blocks and is meant to run as a Callable on a worker
 * thread. call picks the image blocks out of the list and fills in a missing file path from the
 * block's MediaStore id. It then resolves each path back to a MediaStore id and reads latitude and
 * longitude from the file's EXIF data. It returns MapBlockData holding three parallel arrays for
 * just the images that have a location. The block descriptors are changed in place, and any
 * failure is rethrown as a RuntimeException.
 */
package com.teltario.story.storyeditor;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.provider.MediaStore.Images;
import android.text.TextUtils;

import com.teltario.story.storyeditor.BlockBaseManager.BlkDesc;
import com.teltario.story.storyeditor.BlockBaseManager.BlkImgDesc;
import com.teltario.story.storyeditor.BlockBaseManager.BlockType;
import com.teltario.story.storyeditor.BlockBaseManager.MapBlockData;
import com.teltario.story.util.Log;
import com.teltario.story.util.TimeMeasure;
import com.teltario.story.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class GetMapDataTask implements Callable<MapBlockData> {

    private static final String TAG = "GetMapDataTask";
    private static final boolean DBG = true;
    private final Context mContext;
    /**
     * The list is the caller's, and call writes imgPath and imageId into its descriptors.
     */
    private final ArrayList<BlkDesc> mTotalBlks;

    public GetMapDataTask(Context context, ArrayList<BlkDesc> totalBlks) {
        mContext = context;
        mTotalBlks = totalBlks;
    }

    @Override
    public MapBlockData call() {

        try {
            TimeMeasure time = new TimeMeasure();
            MapBlockData data = new MapBlockData();
            ArrayList<BlkDesc> imageBlks = new ArrayList<BlkDesc>(mTotalBlks.size());
            for (int i = 0 ; i < mTotalBlks.size(); i++) {
                BlkDesc blk = mTotalBlks.get(i);
                // Only TYPE_IMG blocks are kept, and later code casts them to BlkImgDesc, so each
                // image block must be that class.
                if (BlockType.TYPE_IMG.equals(blk.blockType)) {
                    BlkDescWrapper imgBlk = new BlkDescWrapper(blk);
                    Log.d(TAG, "Image(%d)  path:%s", i, imgBlk.getImagePath());
                    imageBlks.add(blk);
                }
            }
            int imageBlkCounts = imageBlks.size();
            if (imageBlkCounts == 0) {
                // With no image blocks, the returned data keeps whatever arrays MapBlockData
                // starts with.
                return data;
            }
            ArrayList<Double> latitudes = new ArrayList<Double>(imageBlkCounts);
            ArrayList<Double> longitudes = new ArrayList<Double>(imageBlkCounts);
            ArrayList<Long> imgids = new ArrayList<Long>(imageBlkCounts);

            // Besides building the path array, this loop fills a missing imgPath from the block's
            // MediaStore id, and the next loop depends on that path.
            if (DBG) {
                String[] strPathArray = new String[imageBlkCounts];
                for (int i = 0; i < strPathArray.length; i++) {
                    BlkImgDesc imgBlkDesc = (BlkImgDesc) imageBlks.get(i);
                    if (TextUtils.isEmpty(imgBlkDesc.imgPath)) {
                        imgBlkDesc.imgPath = DecodeImageHelper.getImagePathFromId(mContext, imgBlkDesc.imageId);
                    }
                    strPathArray[i] = imgBlkDesc.imgPath;
                }
            }

            for (int i = 0; i < imageBlkCounts; i++) {
                BlkImgDesc imgBlkDesc = (BlkImgDesc) imageBlks.get(i);
                // Turning the path back into an id makes imageId match the current MediaStore row;
                // -1 (no row or more than one) skips the block.
                long imgid = getImageIdFromPath(mContext, imgBlkDesc.imgPath);
                if (imgid < 0) {
                    continue;
                } else {
                    Utility.assertTrue(imgBlkDesc.imgPath != null, "[Jordan] blkDesc.imgPath is NULL ?!?");
                    imgBlkDesc.imageId = imgid;
                    // DBG for Image Path & ImageId
                    BlkDescWrapper imgBlk = new BlkDescWrapper(imgBlkDesc);
                    Log.d(TAG, "(%d) Type:%d   Id:%d  Path:%s",
                            i, imgBlkDesc.blockType.ordinal(), imgBlk.getImageId(), imgBlk.getImagePath());

                    ExifInterface exif;
                    try {
                        // A file whose EXIF cannot be read skips only this block.
                        exif = new ExifInterface(imgBlkDesc.imgPath);
                    } catch (IOException ioe) {
                        Log.e(TAG, "(%d) Cannot read EXIF  Path:%s", i, imgBlkDesc.imgPath);
                        continue;
                    }
                    float[] latLng = new float[2];
                    // getLatLong returns false when the EXIF data has no GPS tags, and such a
                    // block is dropped from all three lists together.
                    if (exif.getLatLong(latLng)) {
                        latitudes.add(Double.valueOf(latLng[0]));
                        longitudes.add(Double.valueOf(latLng[1]));
                        imgids.add(Long.valueOf(imgBlkDesc.imageId));
                        Log.d(TAG, "Lat: %f     Lng: %f", latLng[0], latLng[1]);
                    } else {
                        continue;
                    }
                }
            }

            // The lists are only ever added to together in one branch, so index i of each
            // describes the same image.
            Utility.assertTrue(latitudes.size() == longitudes.size(),
                    "[Jordan] The size of two ArrayList must be the same");
            Utility.assertTrue(latitudes.size() == imgids.size(),
                    "[Jordan] The size of two ArrayList must be the same");

            int validImgCounts = latitudes.size();

            // Example: 5 image blocks of which 3 have GPS give arrays of length 3, and the log
            // shows valid/total = 3/5.
            data.latitudes = new double[validImgCounts];
            data.longitudes = new double[validImgCounts];
            data.imgids = new long[validImgCounts];
            for (int i = 0; i < validImgCounts; i++) {
                data.latitudes[i] = latitudes.get(i).doubleValue();
                data.longitudes[i] = longitudes.get(i).doubleValue();
                data.imgids[i] = imgids.get(i).longValue();
            }
            Log.e(TAG, "valid/total = %d/%d", validImgCounts, imageBlkCounts);
            time.diffTime("GetMapDataTask --------------------------------- (images: %d)", imageBlkCounts);

            return data;
        } catch (Throwable e) {
            e.printStackTrace();
            throw new RuntimeException("[Jordan] Error during GetMapDataTask.call()");
        }
    }

    public static long getImageIdFromPath(Context context, String path) {
        // MediaStore.Images.Media.EXTERNAL_CONTENT_URI, URI of external storage
        // MediaStore.Images.Media.INTERNAL_CONTENT_URI, URI of internal storage
        long id = -1;
        String strWhere = Images.Media.DATA + " = ?";
        // String.valueOf turns a null path into the text "null", which in practice matches no row
        // and gives -1.
        Cursor cursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { Images.Media._ID, Images.Media.DATA },
                strWhere,
                new String[] { String.valueOf(path) },
                null);
        // Exactly one matching row is needed: both a miss and duplicate rows return -1, and the
        // cursor is closed either way.
        if (cursor.moveToFirst() && cursor.getCount() == 1) {
            Utility.assertTrue(cursor.getCount() == 1, "[Jordan] Get more than 1 ID !!????");
            id = cursor.getLong(0);
            cursor.close();
            cursor = null;
        } else {
            cursor.close();
            return -1;
        }
        return id;
    }

    @Deprecated
    public static long[] getImageIdFromPath(Context context, String[] imagePaths){

        // Builds one IN query with a placeholder per path; three paths give "_data IN (?,?,?)"
        // with the paths as arguments.
        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append(Images.Media.DATA);
        whereBuilder.append(" IN (");
        String[] whereArgs = new String[imagePaths.length];

        for(int i = 0; i < imagePaths.length; i++){
            whereBuilder.append("?");
            whereArgs[i] = String.valueOf(imagePaths[i]);

            if(i < imagePaths.length - 1){
                whereBuilder.append(",");
            }
        }

        whereBuilder.append(")");
        Cursor idCursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {Images.Media._ID, Images.Media.DATA}, whereBuilder.toString(), whereArgs, null);
        idCursor.moveToFirst();

        // When DBG is set, a count mismatch is logged path by path and row by row before the
        // assertion below checks it.
        if (idCursor.getCount() != imagePaths.length) { // Check Path-->ID
            if (DBG) {
                Log.d(TAG, "cursor.getCount() = %d", idCursor.getCount());
                Log.d(TAG, " pathArray.length = %d", imagePaths.length);
                for (int i = 0; i < imagePaths.length; i++) {
                    Log.e(TAG, "(Path->ID)  [%d] Path: %s", i, imagePaths[i]);
                }
                for (int i = 0; i < idCursor.getCount(); i++) {
                    idCursor.moveToPosition(i);
                    Log.e(TAG, "(Path->ID)  [%d] ID: %s   Path:%s", i, idCursor.getLong(0), idCursor.getString(1));
                }
            }
        }

        Utility.assertTrue(idCursor.getCount() == imagePaths.length, "[Jordan] The size are not equal...");
        int index = 0;
        long[] idLong = new long[idCursor.getCount()];
        idCursor.moveToFirst();
        // Ids come back in the cursor's row order, and the query gives no sort order.
        while(index < idLong.length) {
            idCursor.moveToPosition(index);
            // Column index
            idLong[index] = idCursor.getLong(0);
            index++;
         }
        idCursor.close();
        return idLong;
    }
}
