package com.solrelio.protocoldispatcher;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Kinds of video channel error the dispatcher reports to the AAM2 service. Crosses the binder by name.
 */
public enum EVideoChannelError implements Parcelable {
	VCE_PUBLIC_NOTIFICATION_ERROR,
	VCE_ERROR_OPEN_SOCKET_CONNECTION,
	VCE_SOCKET_CONNECTION_CLOSED;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name());
	}

	public static final Parcelable.Creator<EVideoChannelError> CREATOR = new Parcelable.Creator<EVideoChannelError>() {
		@Override
		public EVideoChannelError createFromParcel(Parcel in) {
			return EVideoChannelError.valueOf(in.readString());
		}

		@Override
		public EVideoChannelError[] newArray(int size) {
			return new EVideoChannelError[size];
		}
	};
}
