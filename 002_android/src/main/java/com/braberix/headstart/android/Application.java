/*
 * Builds one table of every currency the Java platform knows that has an ISO numeric code, once,
 * when Android creates the application object. The keys are four-digit numeric-code strings held
 * in a TreeMap, so iteration follows the numeric order. getCurrencies and getCurrency are
 * read-only views over that table, and nothing changes it after construction.
 */
package com.braberix.headstart.android;

import com.braberix.headstart.android.models.CurrencyModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The application, with the currencies it can take, keyed by their ISO numeric code zero-padded
 * to four digits (for example "0826" for GBP).
 */
public class Application extends android.app.Application {

	private final Map<String, CurrencyModel> currencies = new TreeMap<String, CurrencyModel>();

	public Application() {
		// In alphabetical order, so that of two currencies sharing a number the first one stays;
		// those without a number are left out.
		List<Currency> available = new ArrayList<Currency>(Currency.getAvailableCurrencies());
		available.sort(Comparator.comparing(Currency::getCurrencyCode));
		for (Currency currency : available) {
			// Formatting with Locale.ROOT keeps ASCII digits under any device locale, and the
			// width of four pads a code, so 826 becomes "0826" and 36 becomes "0036".
			String code = String.format(Locale.ROOT, "%04d", currency.getNumericCode());
			if (currency.getNumericCode() > 0 && !currencies.containsKey(code)) {
				currencies.put(code, new CurrencyModel(code, currency.getCurrencyCode(), currency.getDisplayName(),
						currency.getSymbol(), currency.getDefaultFractionDigits()));
			}
		}
	}

	public List<CurrencyModel> getCurrencies() {
		// Callers get a fresh list in key order, so changing it leaves the table intact.
		return new ArrayList<CurrencyModel>(currencies.values());
	}

	/**
	 * Unknown codes give null.
	 */
	public CurrencyModel getCurrency(String isoCode) {
		// Only the padded form matches, so "826" gives null where "0826" finds GBP.
		return currencies.get(isoCode);
	}
}
