package org.bradetia.binding.erm;

import java.util.List;
import java.util.Set;

/**
 * The description of a welding activity: the welds, welding process, position, passes, automation
 * and tack welding.
 */
public interface WeldingActivityDescription extends ActivityDescription {

    Set<Weld> getWelds();

    WeldingEquipmentType getProcess();

    WeldingPosition getPosition();

    Integer getNumberOfWeldPasses();

    ModeOfOperation getDegreeOfAutomation();

    Boolean getTackWeldUsed();

    /** @return the welds in the order they are welded */
    List<Weld> getSequences();
}
