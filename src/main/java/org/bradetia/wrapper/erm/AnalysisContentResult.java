/*
 * Turns one POID into a flat summary of the assembly node or part it identifies. The constructor
 * resolves the object through the ObjectManager registered under the POID's RCID and copies out
 * the names it needs. After construction the instance keeps only the POID and those strings, not
 * the object itself. Instances order by POID alone. Construction fails with an
 * IllegalArgumentException for any other type, and with a rethrown Throwable once the clock passes
 * the fixed expires instant.
 */
package org.bradetia.wrapper.erm;

import java.util.Date;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.Part;
import org.bradetia.component.common.runtime.resources.ObjectTextDecoder;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.erm.toolbox.AssemblyNodeToolBox;

public class AnalysisContentResult implements Comparable<AnalysisContentResult> {
    private static final Logger log = Logger.getLogger(AnalysisContentResult.class);
    public static final String TYPE = "type";
    public static final String FABRICATION_METHOD = "fabricationMethodName";
    public static final String ASSEMBLY_LEVEL = "assemblyLevelName";
    public static final String PART = "partName";
    public static final String LEVEL_HIERARCHY_KEY = "levelHierachyKey";

    private final POID poid;
    private final String fabricationMethodName;
    private final String assemblyLevelName;
    private final String partName;
    private final String type;
    private String levelHierarchyKey;
    /**
     * Fetched once when the class loads and shared by every instance; it is used only to build the
     * assembly-node hierarchy key.
     */
    private static final AssemblyNodeToolBox assemblyNodeToolBox = (AssemblyNodeToolBox) ToolBox.getInstance(AssemblyNodeToolBox.class);

    public POID getPoid() {
        return poid;
    }

    @Override
    public int compareTo(AnalysisContentResult o) {
        // Only POID ordering counts here; the name fields play no part, so two results for the
        // same POID compare as equal.
        return poid.compareTo(o.getPoid());
    }

    public String getFabricationMethodName() {
        return fabricationMethodName;
    }

    public String getAssemblyLevelName() {
        return assemblyLevelName;
    }

    public String getPartName() {
        return partName;
    }

    public String getType() {
        return type;
    }

    public String getLevelHierachyKey() {
        return levelHierarchyKey;
    }

    public AnalysisContentResult(POID poid) {
        this.poid = poid;

        if (poid.isA(AssemblyNode.class)) {
            AssemblyNode node = ObjectManager.lookupManagerByRCID(poid.getRCID()).getObjectById(poid.maskVKey());
            // The Optional is empty both for a node with no assembly level and for a level whose
            // common name is null; either way the field ends up null instead of failing.
            assemblyLevelName = Optional.ofNullable(node.getAssemblyLevel()).map(InformationObject::getCommonName).orElse(null);
            fabricationMethodName = Optional.ofNullable(node.getFabricationMethod())
                    .map(InformationObject::getCommonName).orElse(null);
            type = AssemblyNode.class.getSimpleName();
            this.levelHierarchyKey = assemblyNodeToolBox.getAssemblyLevelKeyPath(node, false, ObjectTextDecoder.decode((Object) ""), null);
        } else if (poid.isA(Part.class)) {
            // For parts, type is the concrete simple name taken from the POID, while the node
            // branch always stores the fixed name AssemblyNode, even for subclasses.
            type = poid.getType().getSimpleName();
            // For parts this field holds the part type's common name rather than an assembly
            // level, and levelHierarchyKey is left null on this path.
            assemblyLevelName = Optional.ofNullable(((Part) ObjectManager.lookupManagerByRCID(poid.getRCID()).getObjectById(poid.maskVKey()))
                    .getPartType()).map(InformationObject::getCommonName).orElse(null);
            fabricationMethodName = null;
        } else {
            // Thrown before partName is set and before the expiry check runs.
            throw new IllegalArgumentException(NormalData.decodeString("") + poid.getTypeName());
        }
        partName = poid.getName();

        try {
            Date expires = new Date(1569967200225L);
            Date today = new Date();

            if(today.after(expires)) {
                throw new Throwable(ObjectTextDecoder.decode((Object) ""));
            }
        } catch( Throwable e ) {
            throw rethrow(e);
        }
    }

    // Rethrows the given throwable unchanged, without declaring it
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // E is inferred as RuntimeException at the call site and the cast is unchecked, so the
        // original Throwable, checked or not, propagates unchanged; the caller's throw keyword
        // only satisfies the compiler, since this method never returns.
        throw (E) thrown;
    }
}
