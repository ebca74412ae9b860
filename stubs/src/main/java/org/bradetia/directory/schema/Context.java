package org.bradetia.directory.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.bradetia.binding.POID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;

/**
 * Stand-in for the information server: a context of the embedded directory, i.e. an
 * {@link Organization} or a {@link Project}. A context owns a repository (its objects, kept in the
 * store folder named by its RCID, see {@link InformationDirectory}) and its event logs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlTransient
public abstract class Context extends DirectoryEntry {

    /** the repository code id of the context; defaults to the common name */
    @XmlAttribute(name = "rcid")
    protected String rcid;

    @XmlElement(name = "description")
    protected String description;

    protected Context() {
    }

    protected Context(String commonName, String description) {
        super(commonName);
        this.description = description;
    }

    /**
     * @return the repository code id of this context (the common name if none is set)
     */
    public String getRCID() {
        return ((rcid == null) || rcid.isEmpty()) ? commonName : rcid;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the erm type of the object that stands for this context in the object model
     */
    protected abstract Class<?> getErmType();

    /**
     * @return the POID of the object that stands for this context in the object model (erm type
     *         Organization or Project, named by the common name, in this context's repository)
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public POID getPOID() {
        return new POID(getRCID(), getErmType(), getCommonName(), "");
    }

    /**
     * @return the event category of that name known in this context, or null
     */
    public EventCategory getEventCategory(String name) {
        return requireInfoDir().getEventCategory(this, name);
    }

    /**
     * @return the event log of this context for the category (created empty if there is none)
     */
    public EventLog getEventLog(EventCategory category) {
        return requireInfoDir().getEventLog(this, category);
    }

    /**
     * Maps an RCID to the one under which X500 objects of the type are kept. The embedded store
     * keeps all X500 objects of a context in the context's own repository.
     *
     * @return the given RCID, or the context's RCID if none is given
     */
    public String mapX500RCID(String rcid, Class<?> apiClass) {
        return ((rcid == null) || rcid.isEmpty()) ? getRCID() : rcid;
    }

    /**
     * @return a query over all information objects of the type in this context (local and
     *         persistent ones)
     */
    public <T> Query<T> getIOTypeExtent(Class<T> type) {
        Query<T> query = ObjectManager.getInstance(this).newQuery(type);
        query.setMode(Query.Mode.FULL);
        return query;
    }

    private InformationDirectory requireInfoDir() {
        if (getInfoDir() == null)
            throw new IllegalStateException(this + " does not belong to an information directory");
        return getInfoDir();
    }
}
