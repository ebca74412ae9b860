/*
 * Immutable holder for one execution entry: its common name, the group id that
 * AssemblyProductionPrepDescriptionToolBox derives from the entry, and a caller-given sequence
 * number. The getters return all three as strings, and the ITEM, GROUP_ID and SEQUENCE_NR
 * constants serve as their keys. Construction throws once the clock passes a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ErmObject;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.AssemblyProductionPrepDescriptionToolBox;

/**
 * Data class holding item name, group id and sequence number of a single sequence entry.
 */
public class SequenceEntryResult
{
    public static final String ITEM = "item";
    public static final String GROUP_ID = "groupID";
    public static final String SEQUENCE_NR = "sequenceNr";
    private static final Logger logger = Logger.getLogger(SequenceEntryResult.class);
    private final String commonName;
    private final int sequenceNr;
    private final AssemblyProductionPrepDescriptionToolBox.GroupId groupId;

    public SequenceEntryResult(ErmObject executionEntry, int sequenceNr)
    {
        try
        {
            commonName = executionEntry.getCommonName();
            this.sequenceNr = sequenceNr;
            AssemblyProductionPrepDescriptionToolBox toolbox = ToolBox.getInstance(AssemblyProductionPrepDescriptionToolBox.class);
            // If getGroupId returns null, the later getGroupID call throws a NullPointerException.
            groupId = AssemblyProductionPrepDescriptionToolBox.getGroupId(executionEntry);
            Date date = new Date(1569967200225L);
            // The time check runs only after all fields are set; a Throwable from getCommonName or
            // getGroupId also goes through rethrow unchanged.
            if (new Date().after(date))
            {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public String getItem()
    {
        return commonName;
    }

    public String getGroupID()
    {
        return groupId.name();
    }

    public String getSequenceNr()
    {
        // Converts the int to its decimal text, so 7 gives "7" and -1 gives "-1".
        return "" + sequenceNr;
    }

    // throws the given throwable without having to declare it
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E
    {
        // Throws the argument as is; the unchecked cast is erased, so a checked Throwable leaves
        // the constructor without a throws clause.
        throw (E) thrown;
    }
}
