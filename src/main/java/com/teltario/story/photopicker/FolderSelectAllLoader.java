package com.teltario.story.photopicker;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Loads the images of one bucket, or of every bucket for ALL_FOLDER_ID_STRING, that are not in the
 * given selection list.
 */
public class FolderSelectAllLoader extends AsyncTaskLoader<List<ImageItem>> {

    private final String mBucketId;
    private final PhotoSelectedList<ImageItem> mPhotoSelectedList;
    private List<ImageItem> mData;
    
    public FolderSelectAllLoader(Context context, String bucketId,
            PhotoSelectedList<ImageItem> photoSelectedList) {
        super(context);
        
        mBucketId = bucketId;
        mPhotoSelectedList = photoSelectedList;
    }

    @Override
    public List<ImageItem> loadInBackground() {
        List<ImageItem> data = new ArrayList<ImageItem>();
        
        // Each pass binds at most 600 selected ids as NOT IN arguments and runs one query.
        // fromIndex carries across passes until every selected id has been bound once. With an
        // empty selection, the loop runs once and the clause ends as "_id NOT IN ()".
        int fromIndex = 0;
        boolean firstPass = true;
        do {
            ArrayList<String> whereArgs = new ArrayList<String>();
            final StringBuilder where = new StringBuilder();
            if (!mBucketId.equals("ALL_FOLDER_ID_STRING")){
            	where.append("bucket_id = ? AND ");
            	whereArgs.add(mBucketId);
            }
            
            // query the selected ids in chunks of at most 600 arguments
            where.append(Media._ID);
            where.append(" NOT IN (");
            for (int count = 0; fromIndex < mPhotoSelectedList.size()
                    && count != 600; count++, fromIndex++) {
                whereArgs.add(mPhotoSelectedList.get(fromIndex).getId() + "");
                where.append("?");
                where.append(",");
            }
            // Drops the comma after the last placeholder. For example, three ids give "_id NOT IN
            // (?,?,?)".
            if (where.charAt(where.length() - 1) == ',')
                where.deleteCharAt(where.lastIndexOf(","));
            where.append(")");

            Cursor cursor = getContext().getContentResolver().
                    query(
                            Media.EXTERNAL_CONTENT_URI, 
                            new String[] { 
                                    Media._ID, 
                                    Media.ORIENTATION,
                                    Media.BUCKET_ID
                            }, 
                            where.toString(), 
                            whereArgs.toArray(new String[whereArgs.size()]), 
                            null
                    );
            
            // Start before the first row so the while loop visits every row.
            Set<Long> passIds = new HashSet<Long>();
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                // Columns are read in projection order: id, orientation, bucket id.
                if (firstPass) {
                    data.add(new ImageItem(cursor.getLong(0), cursor.getInt(1), cursor.getString(2)));
                }
                passIds.add(cursor.getLong(0));
            }
            cursor.close();
            // Later passes keep only the images that every pass returned.
            if (!firstPass) {
                for (Iterator<ImageItem> it = data.iterator(); it.hasNext();) {
                    if (!passIds.contains(it.next().getId())) {
                        it.remove();
                    }
                }
            }
            firstPass = false;
        } while (fromIndex < mPhotoSelectedList.size());
        
        return data;
    }
    
    @Override
    public void deliverResult(List<ImageItem> data) {
        if (isReset()) {
            // An async query came in while the loader is reset
            if (data != null) {
                onReleaseResources(data);
            }
        }
        List<ImageItem> oldData = data;
        // Keeps the last result so onStartLoading can redeliver it without querying again.
        mData = data;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(data);
        }

        // Release the resources associated with 'oldData' if needed.
        if (oldData != null) {
            onReleaseResources(oldData);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mData);
        }

        if (takeContentChanged() || mData == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }
    
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
    
    @Override
    public void onCanceled(List<ImageItem> data) {
        super.onCanceled(data);

        // At this point we can release the resources associated with 'data' if needed.
        onReleaseResources(data);
    }
    
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'data' if needed.
        if (mData != null) {
            onReleaseResources(mData);
            mData = null;
        }
    }
    
    /**
     * Helper function to take care of releasing resources associated with an
     * actively loaded data set.
     */
    private void onReleaseResources(List<ImageItem> data) {
    }
}
