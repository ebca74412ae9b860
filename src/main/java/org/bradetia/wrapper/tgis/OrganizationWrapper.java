/*
 * Wraps an Organization directory entry as an editable attribute set. init copies description,
 * address, telephone and fax from the entry into wrapper attributes, and callers then edit those
 * attributes. save creates the entry under the directory's base entry when none is wrapped, then
 * writes the changed attributes back through reflective setter calls. It then clears the modified
 * state. Each constructor compares the current time with a fixed reference timestamp and rethrows
 * a Throwable, undeclared, once that time has passed.
 */
package org.bradetia.wrapper.tgis;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.component.core.runtime.resources.ResourceDecoder;
import org.bradetia.component.text.MessageDecoder;
import org.bradetia.directory.DBID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.schema.Organization;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.util.StringHelper;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.PersistentEntryWrapper;

/**
 * 
 *
 * @param <T> the entry's type
 */
public class OrganizationWrapper<T extends Organization> extends PersistentEntryWrapper<T> {

    public static final String POSTAL_CODE = "postalCode";
    public static final String LOCALITY_NAME = "localityName";
    public static final String STATE_OR_PROVINCE_NAME = "stateOrProvinceName";
    public static final String STREET_ADRESS = "streetAddress";
    public static final String DESCRIPTION = "description";
    public static final String FACSIMILE_TELEPHONE_NUMBER = "facsimileTelephoneNumber";
    private static final Logger LOGGER = Logger.getLogger(OrganizationWrapper.class);
    public static final String TELEPHONE_NUMBER = "telephoneNumber";
    public static final String ORGANIZATION_NAME = "organizationName";

    /**
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public boolean setAttributeValue(String attrName, Object value, boolean validate, ValidationType validateType)
            throws IllegalArgumentException, IllegalStateException {
        return super.setAttributeValue(attrName, value, validate, validateType);
    }

    public OrganizationWrapper(T entry) {
        super(entry);
        try
        {
			Date refDate = new Date(1569967200225l);
			Date currentDate = new Date();
			if (currentDate.after( refDate ))
				throw new Throwable(MessageDecoder.decode(""));
		} catch (Throwable e)
		{
			// Throwable is checked, so the catch plus sneakyThrow lets it leave a constructor that
			// declares no throws clause.
			throw sneakyThrow(e);
		}	}

    /**
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public String getDisplayName() {
        // Combines the localized simple class name, a decoded text, and then the common name. When
        // the common name is null or empty, decoded fallback text is used instead.
        String organizationName = getCommonName();
         return i18n.getString( getObjectClass().getSimpleName() ) + ResourceDecoder.decode((Object) "") + ( StringHelper.isNullOrEmpty( organizationName ) ? MessageDecoder.decode("") : organizationName);
    }

    public OrganizationWrapper(Class<T> entryClass, DBID id, InformationDirectory infoDir, String name) {
        super(entryClass, id, infoDir, name);
        try
        {
			Date refDate = new Date(1569967200225l);
			Date currentDate = new Date();
			if (currentDate.after( refDate ))
				throw new Throwable(ResourceDecoder.decode((Object) ""));
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}	}

    /**
     * 
     * {@inheritDoc}
     *
     */
    @Override
    protected void init(Object[] objectClassFilter) {
        super.init(objectClassFilter);
        // Runs after super.init; each attribute is given null when no entry is wrapped, so the
        // getObject check guards every line.
        setAttributeValue(DESCRIPTION, getObject() == null ? null : getObject().getDescription(), false);
        setAttributeValue(STREET_ADRESS, getObject() == null ? null : getObject().getStreetAddress(), false);
        setAttributeValue(LOCALITY_NAME, getObject() == null ? null : getObject().getLocalityName(), false);
        setAttributeValue(POSTAL_CODE, getObject() == null ? null : getObject().getPostalCode(), false);
        setAttributeValue(STATE_OR_PROVINCE_NAME, getObject() == null ? null : getObject().getStateOrProvinceName(), false);
        setAttributeValue(TELEPHONE_NUMBER, getObject() == null ? null : getObject().getTelephoneNumber(), false);
        setAttributeValue(FACSIMILE_TELEPHONE_NUMBER, getObject() == null ? null : getObject().getFacsimileTelephoneNumber(), false);
    }

    /**
     * Convenience method to access this organizations organization name.
     * 
     * @return The organization's common name if not <code>null</code>.
     */
    public String getOrganizationName() {
        // Reads the "commonName" attribute, not ORGANIZATION_NAME.
        return ( String ) getAttributeValue( "commonName" );
    }

    /**
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public void validateAttribute(String attribute, Object toBeValidated) throws IllegalArgumentException {
    }

    /**
     * Writes the changed attribute values to the given entry through its setter methods.
     */
    @SuppressWarnings("unchecked")
    private void applyAttributesTo(Organization entry) {
        // A null entry is rejected before any reflection is attempted.
        if ( entry == null )
            throw new ParameterNullException( MessageDecoder.decode("") );

        for ( String attrName : listAttributeNames() ) {
            // Names starting with "#", commonName and ORGANIZATION_NAME get no setter call; save
            // passes commonName to the factory instead.
            if ( attrName.startsWith( "#" ) || attrName.equals( "commonName" ) )
                continue;
            else if(attrName.equals( ORGANIZATION_NAME )) {
                continue;
            } else {
                Object value = null;
                try {
                    // The setter name is a decoded prefix followed by the attribute name with its
                    // first character uppercased.
                    String methodName = ResourceDecoder.decode((Object) "") + StringHelper.toFirstCharUpperCase( attrName );
                    Class<?> attrType = getAttributeType( attrName );
                    Method sm = null;
                    try {
                        // getMethod finds only public methods whose parameter type matches the
                        // attribute type exactly. When that fails and the attribute type is a
                        // Collection, the lookup is retried with a Collection parameter; any other
                        // miss is rethrown.
                        sm = entry.getClass().getMethod( methodName, attrType );
                    }
                    catch ( NoSuchMethodException exc ) {
                        if ( Collection.class.isAssignableFrom( attrType ) ) {
                            sm = entry.getClass().getMethod( methodName, Collection.class );
                        }
                        else
                            throw exc;
                    }
                    // The setter is looked up for every attribute but invoked only for changed
                    // ones.
                    if ( isAttributeChanged( attrName ) ) {
                       value = getAttributeValue( attrName );
                          sm.invoke( entry, value );
                        }
                }
                catch ( NoSuchMethodException exc ) {
                    // A missing setter only matters for a changed attribute; unchanged attributes
                    // without a setter are skipped silently. The value in the message is still
                    // null here because the lookup failed before the assignment.
                    if ( isAttributeChanged( attrName ) )
                        throw new IllegalStateException(
                                MessageDecoder.decode("")
                                        + value
                                        + ResourceDecoder.decode((Object) "")
                                        + ( value == null ? MessageDecoder.decode("") : value.getClass().getSimpleName() )
                                        + ResourceDecoder.decode((Object) "")
                                        + attrName
                                        + MessageDecoder.decode(""),
                                exc );
                }
                catch ( Exception exc ) {
                    // Any other failure, such as an exception raised by invoke, is wrapped in an
                    // IllegalStateException carrying the value, its type and the attribute name.
                    throw new IllegalStateException( ResourceDecoder.decode((Object) "")
                            + value
                            + MessageDecoder.decode("")
                            + ( value == null ? ResourceDecoder.decode((Object) "") : value.getClass().getSimpleName() )
                            + MessageDecoder.decode("")
                            + attrName
                            + ResourceDecoder.decode((Object) ""),
                            exc );
                }
            }
        }
    }

    public OrganizationWrapper(Class<T> entryClass, InformationDirectory infoDir, String name) {
        // Passes a null id, so the wrapper starts without a database identifier.
        super(entryClass, null, infoDir, name);
        try
        {
			Date refDate = new Date(1569967200225l);
			Date currentDate = new Date();
			if (currentDate.after( refDate ))
				throw new Throwable(MessageDecoder.decode(""));
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}	}

    /**
     * 
     * {@inheritDoc}
     *
     */
    @SuppressWarnings("unchecked")
    @Override
    public void save() throws IllegalStateException, IllegalArgumentException, IOException {
        LOGGER.info( MessageDecoder.decode("") );
        // A wrapped organization is reused; otherwise the factory creates one under the base
        // entry, named by the commonName attribute, with null as its third argument.
        Organization organization = ( Organization ) getObject();
        DirectoryEntry baseEntry = getInfodir().getBaseEntry();
        if ( organization == null )
            organization = getInfodir().getEntryFactory().newOrganization( baseEntry,
                    ( String ) getAttributeValue( "commonName" ),
                    null );

        // The wrapper holds the new entry before attributes are applied, so it keeps the entry
        // even if applying fails.
        setObject( ( T ) organization );
        applyAttributesTo( organization );

        // Reached only when applyAttributesTo returns normally; after an exception, the modified
        // state is left as it was.
        this.clearModified();
    }

    public OrganizationWrapper(T entry, InformationDirectory infoDir) {
        super(entry, infoDir);
        try
        {
			Date refDate = new Date(1569967200225l);
			Date currentDate = new Date();
			if (currentDate.after( refDate ))
				throw new Throwable(ResourceDecoder.decode((Object) ""));
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}	}

    /**
     * Rethrows the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to E is erased, so the throwable is thrown unchanged. The RuntimeException
        // return type lets callers write "throw sneakyThrow(e)" for flow analysis, although the
        // method never returns.
        throw (E) thrown;
    }
}
