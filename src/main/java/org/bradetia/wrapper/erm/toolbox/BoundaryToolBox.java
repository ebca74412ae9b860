/*
 * Finds the boundary whose numeric designation is one above or one below a given boundary, among
 * all boundaries attached to the same parent. Each lookup first resolves the parent with the
 * inherited getParent. It then wraps the parent in a DAO through ToolBoxHandler, depending on
 * whether it is a hull design structure node or a steel part, and scans that DAO's boundary list.
 * Any other kind of parent raises IllegalArgumentException. Construction fails once the system
 * clock passes a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Boundary;
import org.bradetia.binding.erm.HullDesignStructureNode;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.component.toolbox.ToolBoxHandler;
import org.bradetia.util.ParameterContext;
import org.bradetia.wrapper.erm.dao.HullDesignStructureNodeDAO;
import org.bradetia.wrapper.erm.dao.SteelPartDAO;

public class BoundaryToolBox extends FeatureToolBox {

    private static final Logger logger = Logger.getLogger(BoundaryToolBox.class);

    public BoundaryToolBox() throws Throwable {
        // Refuses to run after a fixed expiry date
        Date date = new Date(1569967200225L);
        // The check runs against the current clock on every construction. The plain Throwable it
        // raises is checked, which is why the constructor declares throws Throwable.
        if (new Date().after(date)) {
            throw new Throwable(ObjectFactory.decode(""));
        }
    }

    /**
     * Get next Boundary following the current
     */
    public Boundary getNext(Boundary current,
                            ParameterContext context) {
        InformationObject parent = getParent(current, context);
        List<Boundary> boundaries = null;

        // The parent's type decides which DAO supplies the sibling list. Both branches fill the
        // same List<Boundary>, so the search below is shared.
        if (parent instanceof HullDesignStructureNode) {
            HullDesignStructureNodeDAO dao = (HullDesignStructureNodeDAO) ToolBoxHandler.handleObject((HullDesignStructureNode) parent,
                    HullDesignStructureNodeDAO.class);
            boundaries = dao.getBoundaries();
        } else if (parent instanceof SteelPart) {
            SteelPartDAO dao = (SteelPartDAO) ToolBoxHandler.handleObject((SteelPart) parent,
                    SteelPartDAO.class);
            boundaries = dao.getBoundaries();
        } else {
            throw new IllegalArgumentException(FileDefinition.decode(""));
        }

        // A list with fewer than two entries can hold no neighbour of the current boundary, so
        // null is returned before any designation is parsed.
        if (boundaries.size() < 2)
            return null;
        // Designations must parse as decimal integers, or NumberFormatException is thrown for the
        // current boundary or any boundary scanned before a match. List order does not matter: for
        // current "3" the first boundary designated "4" is returned, or null if there is none.
        int numOfCurrent = Integer.parseInt(current.getDesignation());
        for (Boundary boundary : boundaries) {
            int n = Integer.parseInt(boundary.getDesignation());
            if (n == numOfCurrent + 1) //next
                return boundary;
        }
        return null;
    }

    /**
     * Get previous boundary preceding the current
     */
    public Boundary getPrev(Boundary current,
                            ParameterContext context) {
        InformationObject parent = getParent(current, context);
        List<Boundary> boundaries = null;
        if (parent instanceof HullDesignStructureNode) {
            HullDesignStructureNodeDAO dao = (HullDesignStructureNodeDAO) ToolBoxHandler.handleObject((HullDesignStructureNode) parent,
                    HullDesignStructureNodeDAO.class);
            boundaries = dao.getBoundaries();
        } else if (parent instanceof SteelPart) {
            SteelPartDAO dao = (SteelPartDAO) ToolBoxHandler.handleObject((SteelPart) parent,
                    SteelPartDAO.class);
            boundaries = dao.getBoundaries();
        } else {
            throw new IllegalArgumentException(ObjectFactory.decode(""));
        }

        if (boundaries.size() < 2)
            return null;
        // Mirrors getNext with the target one lower. For current "3" the first boundary designated
        // "2" is returned, and for current "1" only a boundary designated "0" would match.
        int numOfCurrent = Integer.parseInt(current.getDesignation());
        for (Boundary boundary : boundaries) {
            int n = Integer.parseInt(boundary.getDesignation());
            if (n == numOfCurrent - 1) //previous
                return boundary;
        }
        return null;
    }

    /**
     * Count the boundaries bound to the same parent
     */
    private int countBoundaries(Boundary current,
                                ParameterContext context) {
        //count boundaries
        InformationObject parent = getParent(current, context);
        // Uses the same parent dispatch as getNext and getPrev, but returns the list size, which
        // includes the current boundary itself.
        if (parent instanceof HullDesignStructureNode) {
            HullDesignStructureNodeDAO dao = (HullDesignStructureNodeDAO) ToolBoxHandler.handleObject((HullDesignStructureNode) parent,
                    HullDesignStructureNodeDAO.class);
            return dao.getBoundaries().size();
        } else if (parent instanceof SteelPart) {
            SteelPartDAO dao = (SteelPartDAO) ToolBoxHandler.handleObject((SteelPart) parent,
                    SteelPartDAO.class);
            return dao.getBoundaries().size();
        } else {
            throw new IllegalArgumentException(FileDefinition.decode(""));
        }
    }
}
