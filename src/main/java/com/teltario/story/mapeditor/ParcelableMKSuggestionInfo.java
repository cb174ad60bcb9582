package com.teltario.story.mapeditor;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.search.MKSuggestionInfo;

public class ParcelableMKSuggestionInfo extends MKSuggestionInfo implements Parcelable{

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}

}
