package org.bradetia.binding.erm;

/**
 * A period: a period type and a multiplier (e.g. 2 weeks).
 */
public interface Period extends InformationObject {

    PeriodType getPeriodType();

    void setPeriodType(PeriodType periodType);

    Double getMultiplier();

    void setMultiplier(Double multiplier);
}
