/*
 * Carries a DeviceState across Android parcels as three values: the state int, the status message
 * and the cancel flag. Both directions live in the nested Creator, and the instance writeToParcel
 * only delegates to it, so the read and write order is kept in one place. The wrapped DeviceState
 * is rebuilt as a new object on the reading side and handed out through getResult.
 */
package com.braberix.headstart.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.braberix.headstart.eft.DeviceState;

/**
 * Class that implements Parcelable interface and wraps DeviceState data supposed to be passed by intent
 *
 */
public class ParcelDeviceState implements Parcelable {

	/**
	 * Creator class that actually create a copy of DeviceState data from parcel.
	 */
	public static class Creator implements android.os.Parcelable.Creator<ParcelDeviceState> {
		/**
		 * Reads in the order writeToParcel writes: state, status message, cancel flag.
		 */
		public ParcelDeviceState createFromParcel(Parcel parcel) {
			int state = parcel.readInt();
			String statusMessage = parcel.readString();
			// The flag travels as one byte, and any byte other than 1 reads back as false.
			boolean cancelAllowed = (parcel.readByte() == 1);
			return new ParcelDeviceState(new DeviceState(state, statusMessage, cancelAllowed));
		}

		public ParcelDeviceState[] newArray(int size) {
			return new ParcelDeviceState[size];
		}

		public void writeToParcel(ParcelDeviceState data, Parcel parcel, int flags) {
			// This order must stay the same as in createFromParcel, or the reader would take the
			// message bytes as the int.
			parcel.writeInt(data.result.getState());
			parcel.writeString(data.result.getStatusMessage());
			parcel.writeByte((byte) (data.result.isCancelAllowed() ? 1 : 0));
		}
	};

	/**
	 * Public field to retrieve custom parcel creator from CREATOR
	 */
	public final static ParcelDeviceState.Creator CREATOR = new ParcelDeviceState.Creator();

	/**
	 * Stored DeviceState, that we desire to parcel
	 */
	private DeviceState result;

	public ParcelDeviceState(DeviceState result) {
		this.result = result;
	}

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		CREATOR.writeToParcel(this, parcel, flags);
	}

	public DeviceState getResult() {
		return result;
	}
};
