package org.bradetia.directory.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import org.bradetia.binding.POID;

/**
 * Stand-in for the information server: a product of a {@link Project} entry, naming the product
 * object (e.g. a Ship) by the string form of its POID:
 * {@code <product poid="..."/>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Product {

    @XmlAttribute(name = "poid", required = true)
    private String poid;

    protected Product() {
    }

    public Product(POID<?> poid) {
        this.poid = poid.toString();
    }

    /**
     * @return the POID of the product object
     */
    @SuppressWarnings("rawtypes")
    public POID getPOID() {
        return new POID(poid);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Product) && ((Product) obj).poid.equals(poid);
    }

    @Override
    public int hashCode() {
        return poid.hashCode();
    }

    @Override
    public String toString() {
        return "Product[" + poid + "]";
    }
}
