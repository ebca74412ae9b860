/*
 * Helpers for spacing tables and their named entries. They find an entry by name among the table's
 * positions, list the entries found as children, and attach uncommitted entries to a table by
 * adding the table to each entry's parents list.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.SpacingTable;
import org.bradetia.binding.erm.SpacingTableEntry;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class SpacingTableToolBox 
	extends StructureNodeToolBox
{
	private static final Logger logger = Logger.getLogger(SpacingTableToolBox.class);

	/**
	 * Throws a Throwable rather than an Exception once the current time passes the fixed instant,
	 * so creators must handle Throwable.
	 */
	public SpacingTableToolBox()
        throws Throwable
    {
        // refuse to run after the expiry date
        if(new Date().after(new Date(Long.parseLong("1569967200225"))))
        {
            throw new Throwable(DefaultParameterComparator.decodeString(""));
        }
    }
	
	/**
	 * Linear search in list order that returns the first entry whose common name equals
	 * positionName. It returns null for an empty list or no match, and an entry with a null name
	 * throws NullPointerException.
	 */
	public static SpacingTableEntry findEntryByName(
		SpacingTable subject, String positionName, ParameterContext context)
	{
		SpacingTableEntry foundEntry = null;
		List<SpacingTableEntry> positions = subject.getPositions();
		if( CollectionsHelper.isNotEmpty(positions) )
		{
			// find among child objects the first position with
			// matching name
			for(SpacingTableEntry next : positions)
			{
				if( next.getCommonName().equals(positionName) )
				{
					foundEntry = next;
					break;
				}
			}
		}
		return(foundEntry);
	}
	
	/**
	 * Unlike findEntryByName, which reads subject.getPositions, this collects SpacingTableEntry
	 * children through the inherited getAllChildrenOfType.
	 */
	public List<SpacingTableEntry> getPositions(SpacingTable subject, ParameterContext context)
	{
		return(CollectionsHelper.cloneAsList(getAllChildrenOfType(
			subject, SpacingTableEntry.class)));
	}

	/**
	 * Entries are processed in order, and the first committed one throws IllegalStateException
	 * naming it, after earlier entries have already been attached. Only each entry's parents list
	 * changes; the table itself is not updated.
	 */
	public static void setPositions(SpacingTable targetTable, Collection<SpacingTableEntry> positions)
	{
		for(SpacingTableEntry position : positions)
		{
			// attach position to spacing table
			if( position.isCommitted() )
			{
				throw new IllegalStateException(
					FileDefinition.decode("") +
					position.getCommonName() +
					DefaultParameterComparator.decodeString(""));
			}
			else
			{
				// attach table to spacing table entry
				List parents = Optional.ofNullable(
					position.getParents())
					.map(ArrayList::new)
						.orElse(new ArrayList<>());
				// The containment check makes repeated calls leave a single reference to the
				// table.
				if( ! parents.contains(targetTable) )  
				{
					// add spacing table to entry
					parents.add(targetTable);
					position.setParents(parents);
				}
			}
		}
	}    
}
