/*
 * Describes a currency by its code, short and full names, symbol and number of minor-unit digits,
 * and precomputes the factor between major and minor units. Equality and hashing use only the
 * code.
 */
package com.braberix.headstart.android.models;

import java.math.BigDecimal;

public class CurrencyModel {
	private String code;
	private String shortName;
	private String name;
	private String symbol;
	private int decimalPart;
	private BigDecimal factor;
	
	public CurrencyModel(String code, String shortName, String name, String symbol, int decimalPart){
		this.code = code;
		this.shortName = shortName;
		this.name = name;
		this.symbol = symbol;
		this.decimalPart = decimalPart;
		// The factor is 10 raised to decimalPart: 2 gives 100 and 0 gives 1. Math.pow returns a
		// double, which is exact for these small powers of ten.
		this.factor = new BigDecimal(Math.pow(10, this.decimalPart));
	}
	
	@Override
	public String toString() {
		// With shortName "USD" and name "US Dollar" this gives "USD-US Dollar".
		return shortName+"-"+name;
	}
	
	@Override
	public int hashCode() {
		// The hash depends only on code, in step with equals, and code must be non-null for both.
		final int PRIME = 31;
		int result = 15;
		result = PRIME * result + code.hashCode();
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		CurrencyModel other = (CurrencyModel)o;
		return code.equals(other.code);
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	public String getSymbol() {
		return symbol;
	}

	public int getDecimalPart() {
		return decimalPart;
	}

	public BigDecimal getFactor() {
		return factor;
	}
	
}
