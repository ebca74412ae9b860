package org.bradetia.wrapper;


import org.apache.log4j.Logger;
import org.bradetia.directory.DBID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.util.StringHelper;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.util.validation.ValidationType;

/**
 * Wrapper for an entry of the information directory (an organization, a project...). The
 * attributes are those of the entry; a new entry is created in the directory by the subclass when
 * the wrapper is saved. The common name identifies the entry.
 *
 * @param <T> the type of the wrapped entry
 */
public abstract class PersistentEntryWrapper<T extends DirectoryEntry> extends ObjectWrapper<DBID, T> {

    private static final Logger log = Logger.getLogger(PersistentEntryWrapper.class);

    /** the attribute holding the common name of the entry */
    public static final String COMMONNAME = "commonName";

    private InformationDirectory infoDir;
    private DBID id;

    /**
     * Wraps an existing entry; the directory is the one the entry was read from.
     */
    protected PersistentEntryWrapper(T entry) {
        this(entry, (entry == null) ? null : entry.getInfoDir());
    }

    /**
     * Wraps an existing entry of the directory.
     */
    protected PersistentEntryWrapper(T entry, InformationDirectory infoDir) {
        super(entry, true, infoDir);
    }

    /**
     * Wrapper for a new entry of the type.
     *
     * @param entryClass the type of the new entry
     * @param id the identifier of the entry in the directory; may be <code>null</code>
     * @param infoDir the directory the entry is created in
     * @param name the common name of the new entry
     */
    protected PersistentEntryWrapper(Class<T> entryClass, DBID id, InformationDirectory infoDir, String name) {
        super((T) null, entryClass, true, infoDir, id);
        if (name != null) {
            setAttributeValue(COMMONNAME, name, true, ValidationType.noValidation);
        }
    }

    @Override
    protected void initFromArgs(Object[] args) {
        super.initFromArgs(args);
        for (Object arg : args) {
            if (arg instanceof InformationDirectory) {
                infoDir = (InformationDirectory) arg;
            } else if (arg instanceof DBID) {
                id = (DBID) arg;
            }
        }
        if (infoDir == null && getObject() != null) {
            infoDir = getObject().getInfoDir();
        }
    }

    @Override
    protected void init(Object[] args) {
        if (!Boolean.TRUE.equals(isDefined(COMMONNAME))) {
            defineAttribute(COMMONNAME, String.class, (getObject() == null) ? null : getObject().getCommonName());
        }
    }

    @Override
    protected void loadInternalAttributes() {
    }

    /**
     * @return the directory of the entry
     */
    public InformationDirectory getInfodir() {
        if (infoDir == null && getObject() != null) {
            infoDir = getObject().getInfoDir();
        }
        return infoDir;
    }

    @Override
    public DBID getID() {
        return id;
    }

    @Override
    public Object key() {
        String name = getCommonName();
        return (getObject() == null || name == null) ? super.key() : getObjectClass().getSimpleName() + ":" + name;
    }

    public String getCommonName() {
        return (String) getAttributeValue(COMMONNAME);
    }

    @Override
    protected void setObject(T entry) {
        super.setObject(entry);
        if (entry != null && entry.getInfoDir() != null) {
            infoDir = entry.getInfoDir();
        }
    }

    @Override
    public String getDisplayName() {
        String name = getCommonName();
        return getObjectClass().getSimpleName() + " " + (StringHelper.isNullOrEmpty(name) ? "(Unnamed)" : name);
    }

    /**
     * An entry needs a common name.
     */
    @Override
    public ValidationReport validate() throws IllegalArgumentException {
        ValidationReport report = new ValidationReport(key());
        if (StringHelper.isNullOrEmpty(getCommonName())) {
            report.addError("the common name of the " + getObjectClass().getSimpleName() + " is not set");
        }
        return report;
    }
}
