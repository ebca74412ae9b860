package org.bradetia.binding.erm;

/**
 * Describes an air conditioning activity (heating, cooling, drying, air exchanges ...).
 */
public interface AirConditioningActivityDescription extends ActivityDescription {
    /** @return the required number of air exchanges per hour */
    Double getAirExchanges();

    Boolean getCool();

    Boolean getHeat();

    Boolean getDry();

    Boolean getDustRemoval();

    Boolean getDehumidify();

    Boolean getHumidify();

    Boolean getExplosiveEnv();

    Boolean getHazardousEnv();

    /** @return the required relative humidity */
    Double getHumidity();

    TemperatureMeasure getTemperature();
}
