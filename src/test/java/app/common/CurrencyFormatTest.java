/*
 * Checks that CurrencyFormat adds the sign of the currency stored in the preferences, or ₽ when
 * none is stored.
 */
package app.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.math.BigDecimal;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import su.zenlebex.client305_MVGroupTechnologics.App;

@RunWith(RobolectricTestRunner.class)
public class CurrencyFormatTest {
    @Test
    public void amountsCarryTheCurrencyFromThePreferences() {
        // With the US locale the decimal separator is a point, which the expected strings below
        // depend on.
        Locale.setDefault(Locale.US);
        Context context = RuntimeEnvironment.getApplication();
        // A whole amount shows no fraction digits, while 150.5 further down gets two.
        assertEquals("150 ₽", CurrencyFormat.formatAmount(context, 150, true));

        App.getDefaultPreferences().edit().putString("currency", "eur").commit();
        assertEquals("150.50 €", CurrencyFormat.formatAmount(context, 150.5, true));
        // 1E+3 is written out in full as 1000, not in exponent form.
        assertEquals("1000 €", CurrencyFormat.formatDecimal(context, new BigDecimal("1E+3"), true));
        assertEquals("abc €", CurrencyFormat.formatText(context, "abc"));
        // With false no sign is added, and a null amount prints as 0.
        assertEquals("0", CurrencyFormat.formatDecimal(context, null, false));

        App.getDefaultPreferences().edit().putString("currency", "usd").commit();
        assertEquals("usd", CurrencyFormat.getCurrency(context).code);
    }
}
