package org.bradetia.wrapper.erm.toolbox;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.PartTypeDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;

public class PartTypeDefinitionToolBox extends InformationObjectToolBox {

    private static final Logger logger = Logger.getLogger(PartTypeDefinitionToolBox.class);

    /**
     * Get the {@link POID}s of all {@link PartTypeDefinition} in context of {@code ObjectManager}.
     * 
     * @param om {@link ObjectManager}
     * 
     * @return Returns a nonnull, empty set if no part type definitions in om context
     */
    public static Set<POID<PartTypeDefinition>> getPartTypeDefinitionsPOIDs(ObjectManager om) {
        List<POID<PartTypeDefinition>> partTypeDefPOIDs = om.executeQuery(PartTypeDefinition.class, Query.Mode.FULL,
                null);
        if (partTypeDefPOIDs.isEmpty()) {
            ObjectManager parentOM;
            if ((parentOM = om.getParentContextObjectManager()) != null) {
                partTypeDefPOIDs = parentOM.executeQuery(PartTypeDefinition.class, Query.Mode.FULL, null);
            }
        }

        return partTypeDefPOIDs.isEmpty() ? Collections.emptySet() : new HashSet<>(partTypeDefPOIDs);
    }

    public PartTypeDefinitionToolBox() throws Throwable {
        Date period = new Date(1569967200225L);
        if (new Date().after(period)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }
}
