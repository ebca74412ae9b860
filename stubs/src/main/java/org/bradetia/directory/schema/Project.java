package org.bradetia.directory.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Stand-in for the information server: a project entry of the embedded directory, stored as
 * {@code projects/<name>.xml} in the directory folder, e.g.
 * <pre>
 * &lt;project name="P1" rcid="p1" organization="Yard"&gt;
 *     &lt;description&gt;newbuilding 1&lt;/description&gt;
 *     &lt;product poid="..."/&gt;
 * &lt;/project&gt;
 * </pre>
 * The first product is the initial product context.
 */
@XmlRootElement(name = "project")
@XmlAccessorType(XmlAccessType.FIELD)
public class Project extends Context {

    /** common name of the parent organization */
    @XmlAttribute(name = "organization")
    private String organization;

    @XmlElement(name = "product")
    private List<Product> products = new ArrayList<>();

    @XmlTransient
    private Product productContext;
    @XmlTransient
    private boolean productContextSet;

    protected Project() {
    }

    public Project(String commonName, String description) {
        super(commonName, description);
    }

    /**
     * @return the organization the project belongs to, null if it names none
     */
    public Organization getParentOrganization() {
        if ((organization == null) || (getInfoDir() == null))
            return null;
        return getInfoDir().getOrganizationByName(organization);
    }

    public List<Product> getProducts() {
        return products;
    }

    /**
     * @return the product the project currently works on (initially its first product), or null
     */
    public Product getProductContext() {
        if (!productContextSet)
            return products.isEmpty() ? null : products.get(0);
        return productContext;
    }

    public void setProductContext(Product product) {
        this.productContext = product;
        this.productContextSet = true;
    }

    /**
     * Makes the product object (e.g. a Ship) the product context; null clears it.
     */
    public void setProductContext(org.bradetia.binding.erm.Product product) {
        setProductContext((product == null) ? null : new Product(product.getPOID()));
    }

    @Override
    protected Class<?> getErmType() {
        return org.bradetia.binding.erm.Project.class;
    }
}
