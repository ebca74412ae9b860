package org.bradetia.directory;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Stand-in for the information server: the base of the entries of the embedded directory
 * (organizations, projects, ...). An entry has a common name and belongs to the
 * {@link InformationDirectory} it was read from; it is stored as JAXB XML in the directory folder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlTransient
public class DirectoryEntry {

    @XmlAttribute(name = "name", required = true)
    protected String commonName;

    @XmlTransient
    private InformationDirectory infoDir;

    protected DirectoryEntry() {
    }

    protected DirectoryEntry(String commonName) {
        this.commonName = commonName;
    }

    public String getCommonName() {
        return commonName;
    }

    /**
     * @return the directory this entry belongs to, null for an entry not read from a directory
     */
    public InformationDirectory getInfoDir() {
        return infoDir;
    }

    void setInfoDir(InformationDirectory infoDir) {
        this.infoDir = infoDir;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if ((obj == null) || (obj.getClass() != getClass()))
            return false;
        DirectoryEntry other = (DirectoryEntry) obj;
        return (commonName != null) && commonName.equals(other.commonName) && (infoDir == other.infoDir);
    }

    @Override
    public int hashCode() {
        return (commonName == null) ? 0 : commonName.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + commonName + "]";
    }
}
