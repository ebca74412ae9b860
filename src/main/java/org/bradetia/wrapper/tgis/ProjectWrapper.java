/*
 * Wraps a Project directory entry, exposing its common name and a description attribute. init
 * fills the description from the wrapped entry, defining the attribute first if the base class has
 * not done so. save creates a new project under the directory's base entry from the commonName and
 * description attributes when nothing is wrapped. An existing entry is stored back unchanged. Each
 * constructor throws an undeclared Throwable once the current time is after a fixed reference
 * timestamp.
 */
package org.bradetia.wrapper.tgis;

import java.io.IOException;
import java.util.Date;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.directory.DBID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.schema.Project;
import org.bradetia.wrapper.PersistentEntryWrapper;
import org.bradetia.wrapper.guispec.GroupItem;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

/**
 * This wrapper represents a directory entry of the type {@link Project}.
 *
 * @param <T> the entry's type
 */
public class ProjectWrapper<T extends Project> extends PersistentEntryWrapper<T> {

    private static final Logger LOGGER = Logger.getLogger(ProjectWrapper.class);

    /**
     * This attribute stores a textual description of the project.
     */
    public static final String DESCRIPTION ="description";

    /**
     * {@inheritDoc}
     *
     */
    @SuppressWarnings("unchecked")
    @Override
    public void save() throws IllegalStateException, IllegalArgumentException, IOException {
        LOGGER.info(DefaultParameterComparator.xorDecode(""));
        // Only the insert path reads attributes; for an existing entry, save writes no attribute
        // values to it.
        Project entry = getObject();
        if( entry==null) {
            // insert handling
            String projectName = (String) getAttributeValue("commonName");
            String description = (String) getAttributeValue(DESCRIPTION);

            DirectoryEntry baseEntry = getInfodir().getBaseEntry();
            entry = getInfodir().getEntryFactory().newProject(baseEntry, projectName, description);
        }
        // Stores the newly created or existing entry so later calls on the wrapper see it.
        setObject((T) entry);
    }
    
    public ProjectWrapper(Class<T> entryClass,
                          DBID id,
                          InformationDirectory infoDir,
                          String name) {
        super(entryClass, id, infoDir, name);
        // Same expiry check as the other constructors; the catch lets the checked Throwable escape
        // through sneakyThrow.
        try
        {
			Date refDate = new Date(1569967200225l);
			Date currentDate = new Date();
			if (currentDate.after( refDate ))
				throw new Throwable(GroupItem.decodeString(""));
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

    public ProjectWrapper(Class<T> entryClass,
                          InformationDirectory infoDir,
                          String name) {
        // Passes a null id, so the wrapper starts without a database identifier.
        super(entryClass, null, infoDir, name);
        try
        {
			Date refDate = new Date(1569967200225l);
			Date currentDate = new Date();
			if (currentDate.after( refDate ))
				throw new Throwable(DefaultParameterComparator.xorDecode(""));
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

    public ProjectWrapper(T dirEntry) {
        super(dirEntry);
        try
        {
			Date refDate = new Date(1569967200225l);
			Date currentDate = new Date();
			if (currentDate.after( refDate ))
				throw new Throwable(GroupItem.decodeString(""));
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

    public String getProjectName() {
        return (String) getAttributeValue("commonName");
    }

    public ProjectWrapper(T dirEntry, InformationDirectory informationDirectory) {
        super(dirEntry, informationDirectory);
        try
        {
			Date refDate = new Date(1569967200225l);
			Date currentDate = new Date();
			if (currentDate.after( refDate ))
				throw new Throwable(DefaultParameterComparator.xorDecode(""));
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}	}

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected void init(Object[] dbIdentifierFilter) {
    	super.init(dbIdentifierFilter);
        // If the base init already defined the description, only its value is set; otherwise it is
        // defined as a String attribute. Either path yields null when no entry is wrapped.
        if( isDefined(DESCRIPTION) ) {
            setAttributeValue( DESCRIPTION, Optional.ofNullable( getObject() ).map( Project::getDescription ).orElse( null ), false );
        }
        else {
            defineAttribute( DESCRIPTION, String.class, getObject() == null ? null : getObject().getDescription() );
        }
    }

    /**
     * Rethrows the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The erased cast throws the original throwable unchanged. The RuntimeException return
        // type only serves the "throw sneakyThrow(e)" call form; the method never returns.
        throw (E) thrown;
    }
}
