/*
 * Shows the picker's folders in a list or grid whose layout a subclass inflates, provided it
 * contains android.R.id.list. Folders come from a FolderItemLoader and get cover and
 * selected-count overrides from maps pushed by PhotoPickerActivity. They are then sorted with the
 * all-folders entry first and copied into the list that FolderListAdapter reads. A tap is passed
 * to the host's FolderListCallbacks. A long press selects or deselects a whole folder through
 * one-shot loaders that edit the activity's PhotoSelectedList, and onActivityCreated needs the
 * list view from onViewCreated and a PhotoPickerActivity host.
 */
package com.teltario.story.photopicker;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.teltario.story.R;
import com.teltario.story.ui.PhotoPickerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

abstract public class FolderListFragment extends CacheableFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        PhotoPickerActivity.FolderCoverChangeListener,
        PhotoPickerActivity.FolderSelectedCountChangeListener {

    private static final String TAG = "FolderListFragment";
    private static final boolean DEBUG = false;
    
    /**
     * Bundle key that carries the folder's bucket id to the select and deselect loaders.
     */
    private static final String ARGS_KEY_BUCKET_ID = "args_key_bucket_id";
    
    /**
     * Separate ids keep the folder load and the two selection loads from replacing each other in
     * the LoaderManager.
     */
    private static final int LOADER_FOLDERS_ID = 0;
    private static final int LOADER_FOLDER_SELECT_ALL_ID = 1;
    private static final int LOADER_FOLDER_DESELECT_ALL_ID = 2;
    
    private PhotoSelectedList<ImageItem> mSelectedList;
    /**
     * Bucket id to cover image, and bucket id to selected count, pushed by the activity and
     * reapplied to each newly loaded folder list; both are null until the first push.
     */
    private Map<String, ImageItem> mFolderCoverMap;
    private Map<String, Integer> mFolderSelectedCountMap;
    
    private static Comparator<FolderItem> sFolderItemSorter = new Comparator<FolderItem>() {
        
        @Override
        public int compare(FolderItem lhs, FolderItem rhs) {
            // The all-folders entry sorts before all others, then folders are ordered by display
            // name with String.compareTo, which is case-sensitive.
            return lhs.getBucketId().equals("ALL_FOLDER_ID_STRING") ? -1 : rhs
                    .getBucketId().equals("ALL_FOLDER_ID_STRING") ? 1 : lhs
                    .getBucketDisplayName().compareTo(rhs.getBucketDisplayName());
        }
    };
    
    /**
     * The same list object is handed to the adapter, so it is refilled in place and never
     * replaced.
     */
    private final ArrayList<FolderItem> mFolderList = new ArrayList<FolderItem>();
    private AbsListView mAbsListView;
    private ArrayAdapter<FolderItem> mListAdapter;
    
    /**
     * No-op callbacks used while detached, so a click then does nothing instead of reaching a
     * stale activity.
     */
    private static FolderListCallbacks sDummyCallbacks = new FolderListCallbacks() {

        @Override
        public void onFolderListItemClicked(AdapterView<?> parent, View view, int position, long id) {
        }
    };
    
    private FolderListCallbacks mCallbacks = sDummyCallbacks;

    abstract public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState);
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        mAbsListView = (AbsListView) view.findViewById(android.R.id.list);
        mAbsListView.setOnItemClickListener(this);
        mAbsListView.setOnItemLongClickListener(this);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // A host that does not implement FolderListCallbacks fails here; only a
        // PhotoPickerActivity host also pushes cover and count updates.
        if (!(activity instanceof FolderListCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        } else {
            if (activity instanceof PhotoPickerActivity) {
                PhotoPickerActivity photoPicker = (PhotoPickerActivity) activity;
                photoPicker.addFolderCoverChangeListener(this);
                photoPicker.addFolderSelectedCountChangeListener(this);
            }
            
            mCallbacks = (FolderListCallbacks) activity;
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();

        // Mirrors onAttach: the listeners are removed and clicks fall back to the no-op callbacks.
        if (getActivity() instanceof PhotoPickerActivity) {
            PhotoPickerActivity photoPicker = (PhotoPickerActivity) getActivity();
            photoPicker.removeFolderCoverChangeListener(this);
            photoPicker.removeFolderSelectedCountChangeListener(this);
        }
        
        mCallbacks = sDummyCallbacks;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host is cast to PhotoPickerActivity without a check, so this fragment needs such a
        // host; its folder cache, its selection list and the list view from onViewCreated must all
        // exist here.
        PhotoPickerActivity pickerActivity = (PhotoPickerActivity) getActivity();
        setLruCache(pickerActivity.getFolderLruCache());
        
        mSelectedList = pickerActivity.getPhotoSelectedList();
        mListAdapter = new FolderListAdapter(pickerActivity, 0, mFolderList, getLruCache());
        mAbsListView.setAdapter(mListAdapter);
        
        // Id 0 equals LOADER_FOLDERS_ID; initLoader reuses an existing loader and its last result
        // when the fragment is recreated.
        getLoaderManager().initLoader(0, null, mFoldersCallback);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            // A selection limit of 1 gets the picker title, and any other limit gets the photo
            // picker title.
            if (mSelectedList.getLimit() == 1)
                actionBar.setTitle(R.string.picker_actionbar_title);
            else
                actionBar.setTitle(R.string.photo_picker_action_bar_title);
            actionBar.setHomeButtonEnabled(false);
        }
    }
    
    private LoaderManager.LoaderCallbacks<List<FolderItem>> mFoldersCallback = new LoaderManager.LoaderCallbacks<List<FolderItem>>() {
        
        @Override
        public Loader<List<FolderItem>> onCreateLoader(int id, Bundle args) {
            FolderItemLoader loader = new FolderItemLoader(getActivity());
            // Content changes reload the folders at most once every 5000 ms.
            loader.setUpdateThrottle(5000);
            
            return loader;
        }
        
        @Override
        public void onLoadFinished(Loader<List<FolderItem>> loader, List<FolderItem> data) {
            // The overrides are applied before sorting and copying, so the adapter never shows an
            // unpatched list; notifyDataSetChanged then redraws the rows from mFolderList.
            updateFolderCover(data);
            updateFolderSelectedCount(data);

            Collections.sort(data, sFolderItemSorter);
            mFolderList.clear();
            mFolderList.addAll(data);
            mListAdapter.notifyDataSetChanged();
        }
        
        @Override
        public void onLoaderReset(Loader<List<FolderItem>> loader) {
        }
    };

    /**
     * Folders missing from the map keep the cover the loader gave them, and a null map leaves all
     * covers untouched.
     */
    private void updateFolderCover(List<FolderItem> data) {
        if (mFolderCoverMap == null) {
            return;
        }
        
        for (int index = 0; index < data.size(); index++) {
            FolderItem folderItem = data.get(index);
            ImageItem imageItem = mFolderCoverMap.get(folderItem.getBucketId());
            if (imageItem != null) {
                folderItem.setCoverId(imageItem.getId());
                folderItem.setCoverOrientation(imageItem.getOrientation()); 
            }
        }
    }

    /**
     * Unlike covers, each folder gets a count: a bucket missing from the map is set to 0, which
     * hides its badge in the adapter.
     */
    private void updateFolderSelectedCount(List<FolderItem> data) {
        if (mFolderSelectedCountMap == null) {
            return;
        }
        
        for (int index = 0; index < data.size(); index++) {
            FolderItem folderItem = data.get(index);
            Integer count = mFolderSelectedCountMap.get(folderItem.getBucketId());
            folderItem.setSelectedCount(count == null ? 0 : count);
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mCallbacks.onFolderListItemClicked(parent, view, position, id);
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Vibrates for 100 ms as feedback before toggling the folder.
        Vibrator vib = (Vibrator) getActivity().
                getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(100);
        
        FolderItem folderItem = (FolderItem) parent.getItemAtPosition(position);
        // A folder whose selected count equals its image count is fully selected, so the long
        // press deselects it; any other count selects the rest. For the all-folders entry,
        // deselecting clears the whole selection list directly, with no loader.
        if ((folderItem.getImageCount()) == (folderItem.getSelectedCount())) {
            if (folderItem.getBucketId() == "ALL_FOLDER_ID_STRING") {
                // all folders
                mSelectedList.clear();
            } else {
                Bundle args = new Bundle();
                args.putString(ARGS_KEY_BUCKET_ID, folderItem.getBucketId());
                // restartLoader replaces any earlier load under this id, so only the latest long
                // press delivers its folder.
                getLoaderManager().restartLoader(LOADER_FOLDER_DESELECT_ALL_ID, args,
                        mFolderDeselectAllCallback);
            }
        } else {
            Bundle args = new Bundle();
            args.putString(ARGS_KEY_BUCKET_ID, folderItem.getBucketId());
            getLoaderManager().restartLoader(LOADER_FOLDER_SELECT_ALL_ID, args,
                    mFolderSelectAllCallback);
        }
        
        // Returning true consumes the long press so that no item click follows it.
        return true;
    }
    
    private LoaderManager.LoaderCallbacks<List<ImageItem>> mFolderSelectAllCallback = new LoaderManager.LoaderCallbacks<List<ImageItem>>() {
        
        @Override
        public Loader<List<ImageItem>> onCreateLoader(int id, Bundle args) {
            FolderSelectAllLoader loader = new FolderSelectAllLoader(getActivity(),
                    args.getString(ARGS_KEY_BUCKET_ID), mSelectedList);
            loader.setUpdateThrottle(5000);
            
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<ImageItem>> loader, List<ImageItem> data) {
            // Destroying the loader first makes it one-shot, so its result is not delivered again
            // when the fragment restarts; the images it returns are not yet selected and are added
            // here.
            getLoaderManager().destroyLoader(LOADER_FOLDER_SELECT_ALL_ID);
            mSelectedList.addAll(data);
        }

        @Override
        public void onLoaderReset(Loader<List<ImageItem>> loader) {
        }
    };

    private LoaderManager.LoaderCallbacks<List<ImageItem>> mFolderDeselectAllCallback = new LoaderManager.LoaderCallbacks<List<ImageItem>>() {

        @Override
        public Loader<List<ImageItem>> onCreateLoader(int id, Bundle args) {
            FolderDeselectAllLoader loader = new FolderDeselectAllLoader(getActivity(),
                    args.getString(ARGS_KEY_BUCKET_ID));
            loader.setUpdateThrottle(5000);
            
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<ImageItem>> loader, List<ImageItem> data) {
            getLoaderManager().destroyLoader(LOADER_FOLDER_DESELECT_ALL_ID);
            // removeAll matches through ImageItem.equals, which compares ids only.
            mSelectedList.removeAll(data);
        }

        @Override
        public void onLoaderReset(Loader<List<ImageItem>> loader) {
        }
    };

    @Override
    public void onFolderCoverChanged(Map<String, ImageItem> folderCoverMap) {
        // The map is kept even before the adapter exists, because the next folder load reapplies
        // it; the adapter stays null until onActivityCreated.
        mFolderCoverMap = folderCoverMap;
        updateFolderCover(mFolderList);
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFolderSelectedCountChanged(Map<String, Integer> folderSelectedCountMap) {
        // Same flow as covers: store the map, patch the current list, then redraw if the adapter
        // exists.
        mFolderSelectedCountMap = folderSelectedCountMap;
        updateFolderSelectedCount(mFolderList);
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }
}
