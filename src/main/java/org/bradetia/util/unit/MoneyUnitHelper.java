package org.bradetia.util.unit;

import javax.measure.unit.Unit;
import javax.measure.unit.UnitFormat;

import org.jscience.economics.money.Currency;

/**
 * Reads units that may contain currencies (e.g. "EUR", "EUR/h", "USD/m^2").
 */
public final class MoneyUnitHelper {

    private static boolean labelled;

    private MoneyUnitHelper() {
    }

    private static synchronized void labelCurrencies() {
        if (labelled) {
            return;
        }
        UnitFormat format = UnitFormat.getInstance();
        for (Currency c : new Currency[] { Currency.AUD, Currency.CAD, Currency.CNY, Currency.EUR, Currency.GBP,
                Currency.JPY, Currency.KRW, Currency.TWD, Currency.USD }) {
            format.label(c, c.getCode());
        }
        labelled = true;
    }

    /**
     * The unit of the text, currency codes included.
     *
     * @throws IllegalArgumentException when the text is no unit
     */
    public static Unit<?> valueOf(String text) {
        labelCurrencies();
        return Unit.valueOf(text.trim());
    }
}
