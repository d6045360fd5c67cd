/*
 * Carries a FinancialTransactionResult across a Parcel by flattening its fields in a fixed order
 * and rebuilding the object on read. The wrapper's writeToParcel delegates to the shared CREATOR.
 * That CREATOR's writeToParcel and createFromParcel must list the fields in exactly the same
 * sequence, because a Parcel is read by position, not by name. getResult returns the wrapped
 * object on the sending side and the rebuilt one on the receiving side.
 */
package com.braberix.headstart.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.braberix.headstart.api.FinancialTransactionResult;

/**
 * Class that implements Parcelable interface and wraps FinancialTransactionResult data supposed to be passed by intent
 *
 */
public class ParcelFinancialTransactionResult implements Parcelable {

	/**
	 * Creator class that actually create a copy of FinancialTransactionResult data from parcel.
	 */
	public static class Creator implements android.os.Parcelable.Creator<ParcelFinancialTransactionResult> {
		/**
		 * Reads in the writer's order: four ints, seven strings, four nullable Integers, then nine
		 * strings. Moving any read shifts every field after it.
		 */
		public ParcelFinancialTransactionResult createFromParcel(Parcel parcel) {
		    int operationStatus = parcel.readInt();
		 
		    int transactionStatus = parcel.readInt();
		    int type = parcel.readInt();
		    int authorizedAmount = parcel.readInt();
		    
		    // Currency is read fifth, where the writer puts it, even though the constructor takes
		    // it much later in its argument list.
		    String currency = parcel.readString();
		    String transactionId = parcel.readString();
		    String merchantReceipt = parcel.readString();
		    String customerReceipt = parcel.readString();
			String statusMessage = parcel.readString();
			String transactionType = parcel.readString();
			String financialStatus = parcel.readString();
			// readValue pairs with writeValue, which stores a type tag ahead of the value, so a
			// null amount comes back as null rather than 0. With a null class loader the default
			// loader is used, which is enough for Integer.
			Integer requestAmount = (Integer)parcel.readValue(null);
			Integer gratuityAmount = (Integer)parcel.readValue(null);
			Integer gratuityPercentage = (Integer)parcel.readValue(null);
			Integer totalAmount = (Integer)parcel.readValue(null);
			String eftTransactionId = parcel.readString();
			String eftTimestamp = parcel.readString();
			String authorisationCode = parcel.readString();
			String cvm = parcel.readString();
			String cardEntryType = parcel.readString();
			String cardSchemeName = parcel.readString();
			String errorMessage = parcel.readString();
			String customerReference = parcel.readString();
			String budgetNumber = parcel.readString();
			
			@SuppressWarnings("deprecation")
			FinancialTransactionResult result = new FinancialTransactionResult(
					operationStatus, 
	        		transactionStatus, 
	        		authorizedAmount, 
	        		transactionId, 
	        		merchantReceipt, 
	        		customerReceipt, 
	        		statusMessage, 
	        		transactionType, 
	        		financialStatus, 
	        		requestAmount, 
	        		gratuityAmount, 
	        		gratuityPercentage, 
	        		totalAmount, 
	        		currency, 
	        		eftTransactionId, 
	        		eftTimestamp, 
	        		authorisationCode, 
	        		cvm, 
	        		cardEntryType, 
	        		cardSchemeName, 
	        		errorMessage, 
	        		customerReference, 
	        		budgetNumber);
			// The constructor has no type parameter, so type is set on the built result directly.
			result.type = type;
			result.currency = currency;
			return new ParcelFinancialTransactionResult(result);
		}

		/**
		 * Parcelable.Creator needs this to build typed arrays when a list of these is unparcelled.
		 */
		public ParcelFinancialTransactionResult[] newArray(int size) {
		    return new ParcelFinancialTransactionResult[size];
		}
		
		/**
		 * Each write here must have a matching read in createFromParcel at the same position. A
		 * new field has to be added at the same place in both methods.
		 */
		public void writeToParcel(ParcelFinancialTransactionResult data, Parcel parcel, int flags) {
		    parcel.writeInt(data.result.operationStatus);
		    parcel.writeInt(data.result.transactionStatus);
		    parcel.writeInt(data.result.type);
		    parcel.writeInt(data.result.authorizedAmount);
		    parcel.writeString(data.result.currency);
		    parcel.writeString(data.result.transactionId);
		    parcel.writeString(data.result.merchantReceipt);
		    parcel.writeString(data.result.customerReceipt);
		    parcel.writeString(data.result.statusMessage);
		    parcel.writeString(data.result.transactionType);
		    parcel.writeString(data.result.financialStatus);
		    // writeValue rather than writeInt is used for these Integer fields so that a null
		    // survives the round trip.
		    parcel.writeValue(data.result.requestAmount);
		    parcel.writeValue(data.result.gratuityAmount);
		    parcel.writeValue(data.result.gratuityPercentage);
		    parcel.writeValue(data.result.totalAmount);
		    parcel.writeString(data.result.eftTransactionId);
		    parcel.writeString(data.result.eftTimestamp);
		    parcel.writeString(data.result.authorisationCode);
		    parcel.writeString(data.result.cvm);
		    parcel.writeString(data.result.cardEntryType);
		    parcel.writeString(data.result.cardSchemeName);
		    parcel.writeString(data.result.errorMessage);
		    parcel.writeString(data.result.customerReference);
		    parcel.writeString(data.result.budgetNumber);
		}
	};

	/**
	 * Public field to retrieve custom parcel creator from CREATOR
	 */
	public final static ParcelFinancialTransactionResult.Creator CREATOR = new ParcelFinancialTransactionResult.Creator();

	/**
	 * Stored FinancialTransactionResult, that we desire to parcel
	 */
	private FinancialTransactionResult result;

	/**
	 * Basic constructor that stores result to be parceled.
	 * @param result - FinancialTransactionResult that needs to be parceled
	 */
	public ParcelFinancialTransactionResult(FinancialTransactionResult result) {
		// Only the reference is stored, so later changes to the result show in what is written.
		this.result = result;
	}

	@Override
	public int describeContents() {
		// The written data holds no file descriptors, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Delegates to the creator so the read and write layouts sit side by side.
		CREATOR.writeToParcel(this, parcel, flags);
	}

	public FinancialTransactionResult getResult() {
		return result;
	}
};
