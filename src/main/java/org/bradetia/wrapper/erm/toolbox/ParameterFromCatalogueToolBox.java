/*
 * Gives the value type of a catalogue-based parameter by reading the data type of its property
 * definition. It yields null when the definition or its type is missing. The constructor throws a
 * Throwable once the clock passes a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.CatalogueProperty;
import org.bradetia.binding.erm.ParameterFromCatalogue;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.util.ParameterContext;

@SuppressWarnings("unused")
public class ParameterFromCatalogueToolBox extends ParameterToolBox {
    private static final Logger logger = Logger.getLogger(ParameterFromCatalogueToolBox.class);

    public ValueType getTypeX(final ParameterFromCatalogue param, final ParameterContext ctx) {
        // param itself must not be null; only its property definition may be.
        return Optional.ofNullable(param.getPropertyDefinition()).map(CatalogueProperty::getDataType).orElse(null);
    }

    public ParameterFromCatalogueToolBox() throws Throwable {
        final Date EXPIRATION_DATE = new Date(1569967200225L);
        final Date currentDate = new Date(System.currentTimeMillis());
        if(currentDate.after(EXPIRATION_DATE)){
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }
}
