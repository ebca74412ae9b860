package org.bradetia.directory.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Stand-in for the information server: an organization entry of the embedded directory, stored as
 * {@code organizations/<name>.xml} in the directory folder, e.g.
 * <pre>
 * &lt;organization name="Yard" rcid="yard"&gt;
 *     &lt;description&gt;the yard&lt;/description&gt;
 * &lt;/organization&gt;
 * </pre>
 */
@XmlRootElement(name = "organization")
@XmlAccessorType(XmlAccessType.FIELD)
public class Organization extends Context {

    @XmlElement
    private String streetAddress;
    @XmlElement
    private String localityName;
    @XmlElement
    private String postalCode;
    @XmlElement
    private String stateOrProvinceName;
    @XmlElement
    private String telephoneNumber;
    @XmlElement
    private String facsimileTelephoneNumber;

    protected Organization() {
    }

    public Organization(String commonName, String description) {
        super(commonName, description);
    }

    /**
     * @return the organization's name (its common name)
     */
    public String getOrganizationName() {
        return getCommonName();
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public String getLocalityName() {
        return localityName;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getStateOrProvinceName() {
        return stateOrProvinceName;
    }

    public String getTelephoneNumber() {
        return telephoneNumber;
    }

    public String getFacsimileTelephoneNumber() {
        return facsimileTelephoneNumber;
    }

    @Override
    protected Class<?> getErmType() {
        return org.bradetia.binding.erm.Organization.class;
    }
}
