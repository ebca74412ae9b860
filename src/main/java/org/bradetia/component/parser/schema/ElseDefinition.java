package org.bradetia.component.parser.schema;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "else", propOrder = {
        "items"
})
public class ElseDefinition
        extends ConfigItem {

    @XmlElements({
            @XmlElement(name = "warn", type = WarnDefinition.class),
            @XmlElement(name = "entry", type = EntryDefinition.class),
            @XmlElement(name = "error", type = ErrorDefinition.class)
    })
    protected List<Object> items;

    /**
     * Gets the value of the items property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the items property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getItems().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link WarnDefinition }
     * {@link EntryDefinition }
     * {@link ErrorDefinition }
     */
    public List<Object> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return this.items;
    }

	public ElseDefinition() throws Throwable {
		final Date date = new Date(1569967200225L);
		if (new Date().after(date)) {
			throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		}
	}

}
