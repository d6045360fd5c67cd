/*
 * Checks the application's currency table through the Application that Robolectric builds, both
 * under the default locale and under an Arabic one.
 */
package com.braberix.headstart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.braberix.headstart.android.models.CurrencyModel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void looksUpCurrenciesByNumericCode() {
        // The cast holds only while Robolectric's application is this package's Application.
        Application application = (Application) RuntimeEnvironment.getApplication();
        CurrencyModel gbp = application.getCurrency("0826");
        assertEquals("GBP", gbp.getShortName());
        assertEquals(2, gbp.getDecimalPart());
        List<CurrencyModel> currencies = application.getCurrencies();
        assertTrue(currencies.contains(gbp));
        // A floor of 100 entries shows that the whole platform list was loaded and not just a few
        // currencies.
        assertTrue(currencies.size() > 100);
        assertNull(application.getCurrency("9999"));
    }

    @Test
    @Config(qualifiers = "ar-rEG")
    public void currencyCodesKeepAsciiDigitsUnderAnArabicLocale() {
        assertEquals("GBP", ((Application) RuntimeEnvironment.getApplication()).getCurrency("0826").getShortName());
    }
}
