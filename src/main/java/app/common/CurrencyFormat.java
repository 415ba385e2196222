package app.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.ui.CurrencyInfo;

import su.zenlebex.client305_MVGroupTechnologics.App;

/**
 * Static helpers that turn amounts into display text, appending the symbol of the currency stored
 * under the "currency" preference.
 */
public abstract class CurrencyFormat {

	private static final Map<String, CurrencyInfo> currencies;

	static {
		Map<String, CurrencyInfo> map = new HashMap<>();
		map.put("eur", new CurrencyInfo("eur", "EUR", "€", "%.2f"));
		map.put("usd", new CurrencyInfo("usd", "USD", "$", "%.2f"));
		map.put("rur", new CurrencyInfo("rur", "руб.", "₽", "%.0f"));
		map.put("kzt", new CurrencyInfo("kzt", "тг.", "₸", "%.0f"));
		map.put("azn", new CurrencyInfo("azn", "azn", "₼", "%.2f"));
		map.put("amd", new CurrencyInfo("amd", "AMD", "֏", "%.2f"));
		map.put("tjs", new CurrencyInfo("tjs", "сом.", "с.", "%.2f"));
		map.put("byn", new CurrencyInfo("byn", "руб.", "р.", "%.2f"));
		map.put("irr", new CurrencyInfo("irr", "IRR", "﷼", "%.2f"));
		map.put("czk", new CurrencyInfo("czk", "Kč", "Kč", "%.2f"));
		map.put("gel", new CurrencyInfo("gel", "ლარი", "₾", "%.2f"));
		map.put("kgs", new CurrencyInfo("kgs", "сом", "с", "%.2f"));
		map.put("uah", new CurrencyInfo("uah", "грн", "₴", "%.2f"));
		map.put("uzs", new CurrencyInfo("uzs", "сўм", "сўм", "%.2f"));
		map.put("inr", new CurrencyInfo("inr", "Rs.", "₹", "%.2f"));
		map.put("sek", new CurrencyInfo("sek", "kr", "kr", "%.2f"));
		map.put("chf", new CurrencyInfo("chf", "CHF", "CHF", "%.2f"));
		map.put("bob", new CurrencyInfo("bob", "BOB", "Bs", "%.2f"));
		map.put("dkk", new CurrencyInfo("dkk", "kr", "kr", "%.2f"));
		map.put("xof", new CurrencyInfo("xof", "BCEAO", "₣", "%.2f"));
		map.put("xaf", new CurrencyInfo("xaf", "BEAC", "₣", "%.2f"));
		map.put("ghs", new CurrencyInfo("ghs", "Cedi", "GH₵", "%.2f"));
		map.put("ngn", new CurrencyInfo("ngn", "Naira", "₦", "%.2f"));
		map.put("all", new CurrencyInfo("all", "Lek", "L", "%.2f"));
		map.put("tmt", new CurrencyInfo("tmt", "TMT", "T", "%.2f"));
		map.put("try", new CurrencyInfo("try", "TRY", "₺", "%.2f"));
		map.put("pln", new CurrencyInfo("pln", "PLN", "zł", "%.2f"));
		map.put("aud", new CurrencyInfo("aud", "AUD", "A$", "%.2f"));
		// The table is read-only after class initialisation, and any put on it throws
		// UnsupportedOperationException. Lookup keys are lowercase and case-sensitive.
		currencies = Collections.unmodifiableMap(map);
	}

	public static String formatAmount(Context context, double amount, boolean withCurrency) {
		String formattedNumber;

		long amountLong = (long) amount;

		// Whole amounts print with no decimals: 150.0 gives "150" but 150.5 gives "150.50".
		// Out-of-range values such as 1e19 clamp in the cast and fail this test, so they take the
		// "%.2f" branch.
		if (amount == amountLong) {
			formattedNumber = String.format(Locale.getDefault(), "%d", amountLong);
		} else {
			// Every currency gets two decimals here. The separator follows the device locale, so
			// 150.5 can print as "150,50".
			formattedNumber = String.format(Locale.getDefault(), "%.2f", amount);
		}

		if (!withCurrency) {
			return formattedNumber;
		} else {
			// The symbol follows a space, e.g. "150 ₽" for "rur".
			return String.format(Locale.getDefault(), "%s %s", formattedNumber, getCurrency(context).symbol);
		}
	}

	/**
	 * Convert user input to the same format, but with currency added
	 *
	 * @param amount Text with numbers or used input
	 * @return Formatted text
	 */
	public static String formatText(Context context, String amount) {

		return formatTextAmount(context, amount, true);
	}

	/**
	 * Convert text to the same format
	 *
	 * @param amount Text with numbers or previously formatted text
	 * @return Formatted text
	 */
	public static String formatTextAmount(Context context, String amount, boolean withCurrency) {

		// parseDouble trims whitespace and accepts forms like "1e3" (giving "1000"). A null amount
		// throws NullPointerException, which is not caught.
		try {
			// user or other user entered only numbers?
			return formatAmount(context, Double.parseDouble(amount), withCurrency);
		} catch (NumberFormatException e) {
			// not a plain number, keep the text as it is
			if (!withCurrency) {
				// Non-numeric text is passed through. With currency, "abc" becomes "abc ₽", and
				// text already ending in a symbol gains another.
				return amount;
			} else {
				return String.format(Locale.getDefault(), "%s %s", amount, getCurrency(context).symbol);
			}
		}
	}

	/**
	 * Convert BigDecimal amount to text format with optional currency symbol
	 *
	 * @param amount BigDecimal number - can be null or zero
	 * @param withCurrency Will be result contain currency symbol
	 * @return Formatted text
	 */
	public static String formatDecimal(Context context, BigDecimal amount, boolean withCurrency) {

		// Null prints as "0". BigDecimal.toString may give "1E+3", which still parses to "1000".
		return formatTextAmount(context, amount != null ? amount.toString() : "0", withCurrency);
	}


	/**
	 * Get current currency configured by user
	 */
	public static CurrencyInfo getCurrency(Context context) {

		SharedPreferences prefs = App.getDefaultPreferences();

		// A missing or unknown key, e.g. "EUR" in uppercase, falls back to "rur".
		CurrencyInfo result = currencies.get(prefs.getString("currency", "rur"));

		if (result == null) {
			result = currencies.get("rur");
		}

		return result;
	}

}
