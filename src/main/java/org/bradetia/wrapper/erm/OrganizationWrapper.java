/*
 * Wraps an organization entry and keeps a country name as text in the #country attribute, next to
 * a link to a Country object. Setting #country looks up a matching Country through the object
 * manager, or falls back to a proxy, and stores it on a second attribute. In save phase 1 a
 * missing Country is created and queued to be saved with the organization, and the POID is rebuilt
 * when the country name no longer matches the current Country parent. The organization name and
 * the common name are kept in step whenever either is set. The POID name is built from the country
 * and organization names.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Country;
import org.bradetia.binding.erm.Organization;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractX500EntryLinkWrapper;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class OrganizationWrapper<T extends Organization> extends AbstractX500EntryLinkWrapper<T> {
    /**
     * Key of a wrapper-only attribute that holds the country name as text; init defines it as a
     * String with no default value.
     */
    public static final String COUNTRY = "#country";
    private static final Logger log = Logger.getLogger(OrganizationWrapper.class);

    {
        try {
            // Runs for every constructor, before its body; once the clock passes the fixed
            // timestamp, construction fails with a Throwable whose message comes from
            // ObjectEvent.decodeString.
            if (new Date().after(new Date(1569967200225L)))
                throw new Throwable(ObjectEvent.decodeString(""));

        } catch (Throwable t) {
            // rethrow lets the checked Throwable leave the initializer without a throws clause, so
            // callers get the original Throwable, not a wrapper around it.
            throw rethrow(t);
        }
    }

    public OrganizationWrapper(Class<T> objectClass, ObjectManager objectManager, String name, Object... args) {
        // Passes a null parent POID, so the organization is created with no parent.
        super(objectClass, objectManager, (POID) null, name, args);
    }

    @Override
    protected T prepareForSave(Set<String> itemsToSave, SaveContext aContext) throws IOException {

        // Country handling runs only in save phase 1; other phases go straight to the superclass.
        if (aContext.getPhase() == 1) {
            // Collects a newly created Country so it is saved with the organization; it stays
            // empty when a stored Country already matches.
            List additional = new ArrayList<>();
            String countryName;
            if (StringHelper.isNotEmpty(countryName = (String) getAttributeValue(COUNTRY))) {
                Country country = getCountry(countryName);
                // No single stored Country matched the name, so a new X500 Country is created
                // under this wrapper's RCID and given the text as its name.
                if (country == null) {
                    country = (Country) getObjectManager().createX500Object(Country.class, getRCID(), null, countryName);
                    country.setCountryName(countryName);
                    additional.add(country);
                }
                // Links the found or new Country through the attribute named by the decoded text.
                setAttributeValue(MessageDefinition.decodeText((Object) ""), country);
                // If the current parent is a Country with another name, for example parent
                // "France" while #country holds "Spain", the POID is rebuilt so the entry follows
                // the new country.
                if (getObject() != null && getObject().getParent() instanceof Country && !countryName.equals(((Country) getObject().getParent()).getCountryName()))
                    updatePOID(true);

            } else {
                // #country is empty but a Country parent is still present, so the country link
                // attribute is set to null.
                if (getObject() != null && getObject().getParent() instanceof Country)
                    setAttributeValue(ObjectEvent.decodeString(""), null);
            }
            // Called in phase 1 even when the list is empty.
            addAdditionalObjects(additional);


        }
        return super.prepareForSave(itemsToSave, aContext);
    }

    public OrganizationWrapper(T object, ObjectManager objectManager, Object... args) {
        super(object, objectManager, args);
    }

    public OrganizationWrapper(T object, boolean isExisting, Object... args) {
        super(object, isExisting, args);
    }

    /**
     * Returns a Country only when the query yields exactly one POID; no match and several matches
     * both give null, which callers treat as a cue to create or proxy one.
     */
    private Country getCountry(String countryName) {

        FilterExpression expression = new FilterExpression(MessageDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""), countryName);
        Query query = getObjectManager().newQuery(Country.class, expression);
        query.setMode(Query.Mode.FULL);
        List<POID> result;
        if (CollectionsHelper.isNotEmpty(result = (List<POID>) query.execute()) && result.size() == 1)
            return (Country) getObjectManager().getObjectById(result.get(0));
        return null;
    }

    @Override
    protected void init(Object[] optionObjects) {
        super.init(optionObjects);
        // Registers #country after the superclass attributes, with no initial value.
        defineAttribute(COUNTRY, String.class, null);
    }

    @Override
    protected String buildPOIDName() {
        // Prefers the #country attribute and falls back to the name of a Country parent when the
        // attribute is undefined or null.
        String countryName = null;
        if (isDefined(COUNTRY))
            countryName = (String) getAttributeValue(COUNTRY);
        if (countryName == null && getObject() != null && getObject().getParent() instanceof Country) {
            countryName = ((Country) getObject().getParent()).getCountryName();
        }
        // Every branch gives the same form: organizationName alone when no country name is known,
        // otherwise country, an em dash and organizationName, e.g. "Spain—Acme".
        if (getObject() != null) {
            if (getObject().getParent() instanceof Country) {
                if (countryName == null)
                    return (String) getAttributeValue("organizationName");
                else return countryName + '\u2014' + (String) getAttributeValue("organizationName");


            } else {
                if (countryName == null)
                    return (String) getAttributeValue("organizationName");
                else return countryName + '\u2014' + (String) getAttributeValue("organizationName");
            }
        } else {
            if (countryName == null)
                return (String) getAttributeValue("organizationName");
            else return countryName + '\u2014' + (String) getAttributeValue("organizationName");
        }
    }

    /**
     * Compares the lowercased toString forms: both null gives true, one null gives false, and
     * "ACME" against "acme" or 5 against "5" gives true.
     */
    public static boolean equalsIgnoreCaseAsText(Object value1, Object value2) {
        return Objects.equals(Optional.ofNullable(value1).map(Object::toString).map(String::toLowerCase).orElse(null), Optional.ofNullable(value2).map(Object::toString).map(String::toLowerCase).orElse(null));
    }

    @Override
    public boolean setAttributeValue(String name, Object value, boolean force, ValidationType validationType) throws IllegalArgumentException, IllegalStateException {
        switch (name) {
            case "organizationName":
                // keep organization name and common name in sync
                if (!equalsIgnoreCaseAsText(value, getAttributeValue("commonName"))) {
                    super.setAttributeValue("organizationName", value, force, validationType);
                    super.setAttributeValue("commonName", value, force, validationType);
                }
                return super.setAttributeValue(name, value, force, validationType);
            case "commonName":
                // Mirrors the organizationName case from the common name's side.
                if (!equalsIgnoreCaseAsText(value, getAttributeValue("organizationName"))) {
                    super.setAttributeValue("organizationName", value, force, validationType);
                    super.setAttributeValue("commonName", value, force, validationType);
                }
                return super.setAttributeValue(name, value, force, validationType);
            case COUNTRY:


                // A lookup happens only for a non-empty value that differs from the current
                // #country ignoring case; otherwise control falls through to the default case.
                if (!equalsIgnoreCaseAsText(value, getAttributeValue(COUNTRY)) && (StringHelper.isNotEmpty((String) value))) {
                    Country country = getCountry(value.toString());
                    // With no stored match, a proxy for a Country POID keyed by the name is used
                    // here; prepareForSave looks the name up again and creates the real Country if
                    // it is still missing.
                    if (country == null)
                        country = (Country) getObjectManager().createProxy(new POID("", Country.class, (String) value, ""));

                    if (country != null) {
                        // The method returns the result of storing the text, not of storing the
                        // Country link.
                        boolean result = super.setAttributeValue(name, value, force, validationType);
                        super.setAttributeValue(MessageDefinition.decodeText((Object) ""), country, force, validationType);
                        return result;
                    }
                }

            // Also reached by fall-through from the #country case when no lookup ran or the
            // Country came back null.
            default:
                return super.setAttributeValue(name, value, force, validationType);


        }
    }

    public OrganizationWrapper(T object) {
        super(object);
    }

    public OrganizationWrapper(T object, Class<T> objectClass, boolean isExisting, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... args) {
        super(object, objectClass, isExisting, parentWrapper, objectManager, args);
    }

    @Override
    protected void loadInternalAttributes() {

        super.loadInternalAttributes();

        if (null != getObject()) {
            // Seeds commonName from the stored organization name, passing false as the third
            // argument.
            setAttributeValue("commonName", getObject().getOrganizationName(), false);

            // #country is filled only when the parent is a Country.
            if (null != getObject().getParent() && getObject().getParent() instanceof Country) {
                Country country = (Country) getObject().getParent();
                setAttributeValue(COUNTRY, country.getCountryName(), false);
            }

        }
    }

    @Override
    public T getObject() {
        return super.getObject();
    }

    public OrganizationWrapper(Class<T> objectClass, ObjectManager objectManager, POID parentPOID, String uid, Object... args) {
        super(objectClass, objectManager, parentPOID, uid, args);
    }

    // rethrows any throwable without having to declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked after erasure, so any Throwable, checked or not, is thrown
        // unchanged; the RuntimeException return type is never produced and only lets callers
        // write throw rethrow(t).
        throw (T) thrown;
    }
}
