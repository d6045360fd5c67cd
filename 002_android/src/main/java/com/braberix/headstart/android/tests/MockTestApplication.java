/*
 * Replaces the application's currency lookups with a fixed map of two CurrencyModel entries built
 * in the constructor. Each entry is keyed by the same code passed as the model's first argument.
 */
package com.braberix.headstart.android.tests;

import com.braberix.headstart.android.Application;
import com.braberix.headstart.android.models.CurrencyModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MockTestApplication extends Application {
	private Map<String, CurrencyModel> currencies = new HashMap<String, CurrencyModel>();
	public MockTestApplication(){
		currencies.put("0840", new CurrencyModel("0840", "USD", "Americal dollar", "$", 2));
		currencies.put("0826", new CurrencyModel("0826", "GBP", "British pound", "Â£", 2));
	}
	@Override
	public List<CurrencyModel> getCurrencies() {
		// Returns a new list on each call, in HashMap order, so callers can change it without
		// touching the map.
		return new ArrayList<CurrencyModel>(currencies.values());
	}


	@Override
	public CurrencyModel getCurrency(String isoCode) {
		// An unknown code returns null.
		return currencies.get(isoCode);
	}
}
