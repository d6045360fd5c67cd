package com.braberix.headstart.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.braberix.headstart.api.DeviceDescriptor;

import java.util.Collection;
import java.util.Iterator;

/**
 * Class that implements Parcelable interface and wraps DeviceDescriptor data supposed to be passed by intent
 *
 */
public class ParcelDeviceDescriptor implements Parcelable {
	
	/**
	 * Creator class that actually create a copy of DeviceDescriptor from parcel.
	 */
	public static class Creator implements android.os.Parcelable.Creator<ParcelDeviceDescriptor> {

		/**
		 * Reads in the exact order writeToParcel writes: type, name, attribute count, then the
		 * keys array and the values array. The arrays are present only when the count is above 0.
		 */
		@Override
		public ParcelDeviceDescriptor createFromParcel(Parcel source) {
			
			String type = source.readString();
			String name = source.readString();
			int attrCount = source.readInt();
			DeviceDescriptor result = new DeviceDescriptor(type, name);
			
			if (attrCount > 0) {
				String[] keys = new String[attrCount];
				// readStringArray fills an array that is already allocated, so its length must
				// equal the written one. The count is written first for this reason.
				source.readStringArray(keys);
				String[] values = new String[attrCount];
				source.readStringArray(values);
		
				// keys[i] pairs with values[i]. Both arrays were written from the same iteration.
				for(int i = 0; i < keys.length; i++) {
					result.setAttribute(keys[i], values[i]);
				}
			}
			return new ParcelDeviceDescriptor(result);
		}

		@Override
		public ParcelDeviceDescriptor[] newArray(int size) {
			return new ParcelDeviceDescriptor[size];
		}
		
		public void writeToParcel(ParcelDeviceDescriptor data, Parcel parcel, int flags) {
			
			parcel.writeString(data.deviceDescriptor.getType());
			parcel.writeString(data.deviceDescriptor.getName());
			
			// A null attribute collection is written as count 0, so the reader skips both arrays.
			Collection<String> attrs = data.deviceDescriptor.attributes();
			if (attrs != null) { 
				parcel.writeInt(attrs.size());
			
				if (attrs.size() > 0) {
					String[] keys = new String[attrs.size()];
					String[] values = new String[attrs.size()];
					int i = 0;
					Iterator<String> iterator = attrs.iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						keys[i] = key;
						values[i] = data.deviceDescriptor.getAttribute(key);
						++i;
					}
					parcel.writeStringArray(keys);
					parcel.writeStringArray(values);
				}
			} else {
				parcel.writeInt(0);
			}
		}		
	}
	
	/**
	 * Public field to retrieve custom parcel creator from CREATOR
	 */
	public final static ParcelDeviceDescriptor.Creator CREATOR =  new ParcelDeviceDescriptor.Creator();

	/**
	 * Stored DeviceDescriptor, that we desire to parcel
	 */
	private DeviceDescriptor deviceDescriptor;

	/**
	 * Basic constructor that stores descriptor to be parceled.
	 * @param deviceDescriptor - DeviceDescriptor that needs to be parceled
	 */
	public ParcelDeviceDescriptor(DeviceDescriptor deviceDescriptor) {
		
		this.deviceDescriptor = deviceDescriptor;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Writing goes through the Creator so the read and write orders sit side by side.
		CREATOR.writeToParcel(this, parcel, flags);
	}
	
	public DeviceDescriptor getResult() {
		return deviceDescriptor;
	}
};
