/*
 * Moves an XMLCommandResult across a Parcel. The writer flattens type, status message, serial
 * number, battery data and Bluetooth info in a fixed order, and the creator reads them back in the
 * same order to rebuild the object. Booleans travel as single bytes, 1 for true and 0 for false.
 * Missing Bluetooth info is written as defaults, so the reader always builds a
 * BluetoothInformation.
 */
package com.braberix.headstart.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.braberix.headstart.api.BluetoothInformation;
import com.braberix.headstart.api.XMLCommandResult;

/**
 * Class that implements Parcelable interface and wraps XmlCommandResult data supposed to be passed by intent
 *
 */
public class ParcelXmlCommandResult implements Parcelable {

	/**
	 * Creator class that actually create a copy of XmlCommandResult data from parcel.
	 */
	public static class Creator implements android.os.Parcelable.Creator<ParcelXmlCommandResult> {
		/**
		 * Always builds a BluetoothInformation, even when the sender had none, filling it from the
		 * default values written in its place.
		 */
		public ParcelXmlCommandResult createFromParcel(Parcel parcel) {
		     int type=parcel.readInt();
	         String statusMessage=parcel.readString();
	         String serialNumber = parcel.readString();
	         int batteryStatus = parcel.readInt();
	         int batteryMv = parcel.readInt();
	         // Any byte other than 1 reads as false.
	         boolean batteryCharging = (parcel.readByte() == 1);
	         boolean externalPower = (parcel.readByte() == 1);
	         BluetoothInformation btInfo = new BluetoothInformation();
	         btInfo.bTReconnectRequired = (parcel.readByte() == 1);
	         btInfo.bluetoothName = parcel.readString();
	         btInfo.oldBluetoothName = parcel.readString();
	         XMLCommandResult result = new  XMLCommandResult(type, btInfo, statusMessage, serialNumber, batteryStatus, batteryMv, batteryCharging, externalPower);
			return new ParcelXmlCommandResult(result);
		}

		public ParcelXmlCommandResult[] newArray(int size) {
		    return new ParcelXmlCommandResult[size];
		}
		
		public void writeToParcel(ParcelXmlCommandResult data, Parcel parcel, int flags) {
		    // The order here must mirror createFromParcel exactly, since fields are read back by
		    // position.
		    parcel.writeInt(data.result.type);
	        parcel.writeString(data.result.statusMessage);
	        parcel.writeString(data.result.serialNumber);
	        parcel.writeInt(data.result.batteryStatus);
	        parcel.writeInt(data.result.batteryMv);
	        parcel.writeByte((byte)(data.result.batteryCharging ? 1 : 0));
	        parcel.writeByte((byte)(data.result.externalPower ? 1 : 0));
	        
	        // bTReconnectRequired is a nullable Boolean. A null value, or a missing btInfo, is
	        // written as 0, so the receiver reads false rather than null.
	        if ((data.result.btInfo != null) && (data.result.btInfo.bTReconnectRequired != null)) {
		        parcel.writeByte((byte)(data.result.btInfo.bTReconnectRequired ? 1 : 0));
	        } else {
	        	parcel.writeByte((byte) 0);
	        }
	        // A null name is written as an empty string, so the receiver gets an empty string
	        // where the sender had null.
	        if ((data.result.btInfo != null) && (data.result.btInfo.bluetoothName != null))
	        	parcel.writeString(data.result.btInfo.bluetoothName);
	        else 
	        	parcel.writeString("");
	        if ((data.result.btInfo != null) && (data.result.btInfo.oldBluetoothName != null))
	        	parcel.writeString(data.result.btInfo.oldBluetoothName);
	        else
	        	parcel.writeString("");
	        
		}
	};

	/**
	 * Public field to retrieve custom parcel creator from CREATOR
	 */
	public final static ParcelXmlCommandResult.Creator CREATOR = new ParcelXmlCommandResult.Creator();

	/**
	 * Stored XmlCommandResult, that we desire to parcel
	 */
	private XMLCommandResult result;

	/**
	 * Basic constructor that stores result to be parceled.
	 * @param result - XmlCommandResult that needs to be parceled
	 */
	public ParcelXmlCommandResult(XMLCommandResult result) {
		this.result = result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Delegates to the shared creator so the write layout matches its reader.
		CREATOR.writeToParcel(this, parcel, flags);
	}

	public XMLCommandResult getResult() {
		return result;
	}
};
