/*
 * Copies the key, city and district of a Baidu suggestion into a Parcelable subclass so that
 * suggestion lists can be stored in a Bundle and rebuilt later. The CREATOR must read the three
 * strings in exactly the order writeToParcel writes them.
 */
package com.teltario.story.mapeditor;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.search.MKSuggestionInfo;

public class ParcelableMKSuggestionInfo extends MKSuggestionInfo implements Parcelable{

	public ParcelableMKSuggestionInfo(MKSuggestionInfo info) {
		key = info.key;
		city = info.city;
		district = info.district;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeString(city);
		dest.writeString(district);
	}

	public static final Parcelable.Creator<ParcelableMKSuggestionInfo> CREATOR = new Parcelable.Creator<ParcelableMKSuggestionInfo>() {
		@Override
		public ParcelableMKSuggestionInfo createFromParcel(Parcel in) {
			// Reads into a plain suggestion first so the copy constructor remains the only place
			// that fills the fields.
			MKSuggestionInfo info = new MKSuggestionInfo();
			info.key = in.readString();
			info.city = in.readString();
			info.district = in.readString();
			return new ParcelableMKSuggestionInfo(info);
		}

		@Override
		public ParcelableMKSuggestionInfo[] newArray(int size) {
			return new ParcelableMKSuggestionInfo[size];
		}
	};

}
