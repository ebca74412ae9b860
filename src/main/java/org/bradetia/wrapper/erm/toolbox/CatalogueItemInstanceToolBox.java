/*
 * Answers navigation questions about a catalogue item instance by walking its parents: the owning
 * catalogue, the item class, and the property definitions reached through that class. It can also
 * list related document links through the directory. None of the four public methods reads its
 * ParameterContext argument. The constructor throws a Throwable once the current time is past a
 * fixed instant held in the constructor.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Catalogue;
import org.bradetia.binding.erm.CatalogueItemClass;
import org.bradetia.binding.erm.CatalogueItemInstance;
import org.bradetia.binding.erm.CatalogueProperty;
import org.bradetia.binding.erm.DocumentLink;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.directory.DirectoryUtilities;
import org.bradetia.directory.schema.Tiss;
import org.bradetia.util.ParameterContext;

public class CatalogueItemInstanceToolBox extends ErmObjectToolBox {

    private static final Logger LOG = Logger.getLogger(CatalogueItemInstanceToolBox.class);

    public CatalogueItemInstanceToolBox() throws Throwable {
        final Date timeLimit = new Date(1569967200225L);
        if (new Date().after(timeLimit))
            throw new Throwable(EntityBase.decodeText(""));
    }

    /**
     * @return the parent Catalogue of the <code>itemInstance</code>
     */
    public Catalogue getCatalogue(CatalogueItemInstance itemInstance, ParameterContext params) {
        // Parents are checked in iteration order and the first match wins. A direct Catalogue
        // parent is returned as is, while a CatalogueItemClass parent defers to that class's own
        // getCatalogue, so an instance filed under a class still resolves to a catalogue.
        for (InformationObject parent : itemInstance.getParents()) {
            if (parent instanceof Catalogue)
                return (Catalogue) parent;

            if (parent instanceof CatalogueItemClass)
                return ((CatalogueItemClass) parent).getCatalogue();
        }
        // Null when no parent is a Catalogue or a CatalogueItemClass, which includes an instance
        // with no parents at all.
        return null;
    }

    public List<POID<DocumentLink>> getDocumentLinkPOIDs(CatalogueItemInstance itemInstance, ParameterContext params) {
        // Searches every DocumentLink in the working set's context for links whose attribute,
        // named by the decoded text, equals this instance's POID in LDAP search form. The matches
        // then go through DirectoryUtilities.findLastVersions with its flag set to true.
        final List<POID<DocumentLink>> documentLinkList =  DirectoryUtilities.findLastVersions(
                getObjectManager(itemInstance.getPOID()).getProjectWorkingSet().getContext().getIOTypeExtent(DocumentLink.class),
                Tiss.tEQ(MessageDefinition.decodeText((Object) ""), itemInstance.getPOID().toLDAPSearchExpr()), true);

        return documentLinkList;
    }

    public Set<CatalogueProperty> getAllPropertyDefinitions(CatalogueItemInstance itemInstance, ParameterContext params) {
        return itemInstance.getItemClass().getAllProperties();
    }

    public CatalogueItemClass getItemClass(CatalogueItemInstance itemInstance, ParameterContext params) {
        // Returns the first CatalogueItemClass among the parents, or null if there is none; unlike
        // getCatalogue, a Catalogue parent is passed over rather than used.
        for (InformationObject ioParent : itemInstance.getParents()) {
            if (ioParent instanceof CatalogueItemClass)
                return (CatalogueItemClass) ioParent;
        }
        return null;
    }
}
