package org.bradetia.binding.erm;

import javax.measure.unit.Unit;
import org.bradetia.lang.DoubleMeasure;
import org.jscience.economics.money.Currency;
import org.jscience.economics.money.Money;

/**
 * An amount of money (standard unit: euro).
 */
public class MoneyMeasure extends DoubleMeasure<Money> {

    private static final long serialVersionUID = 1L;

    /** The unit in which a plain double value of this measure is given. */
    public static final Unit<Money> STANDARD_UNIT = Currency.EUR;

    /** @param value the value in {@link #STANDARD_UNIT} */
    public MoneyMeasure(double value) {
        super(value, STANDARD_UNIT);
    }

    /** @param formula a constant, a distribution or a state dependent value in {@link #STANDARD_UNIT} */
    public MoneyMeasure(String formula) {
        super(formula, STANDARD_UNIT);
    }
}
