/*
 * Exposes an image geometry binding as three wrapper attributes: the list of objects it is linked
 * to, the image bytes and a Java 3D transform. init defines the attributes, loadInternalAttributes
 * fills them from the binding's parent links and image definition, and prepareForSave writes them
 * back in save phase 2 by creating new GeometryLink, ImageDefinition and HomogeneousTransformation
 * child objects under the saved object. Every constructor first delegates to the base wrapper and
 * then throws once the system clock is past a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.media.j3d.Transform3D;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.GeometryLink;
import org.bradetia.binding.erm.HomogeneousTransformation;
import org.bradetia.binding.erm.ImageDefinition;
import org.bradetia.binding.erm.ImageGeometry;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.component.core.runtime.resources.TextDecoder;
import org.bradetia.component.support.MessageDecoder;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.ArraysHelper;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * The ImageGeometry Wrapper wraps an ImageGeometry Binding.
 * It combines an image definition (image and transformation)
 * with links to other objects.
 */
public class ImageGeometryWrapper<T extends ImageGeometry> extends AbstractInformationObjectWrapper<T> {

    private static final Logger log = Logger.getLogger(ImageGeometryWrapper.class);
    
    /**
     * Attribute keys shared by init, loadInternalAttributes and prepareForSave; changing one
     * breaks the round trip between load and save.
     */
    public static final String TRANSFORMATION = "#transformation";
    public static final String LINKED_TO = "#linkedTo";
    public static final String IMAGE = "#image";
    
    // Constructors
    
    public ImageGeometryWrapper(Class<T> type, ObjectManager om, String obName) {
        super(type, om, (POID) null, obName);
        // Throws the decoded message as an undeclared Throwable once the current time is after the
        // fixed instant, so no wrapper of this type can be built past it; the same check ends
        // every constructor.
        if(new Date().after(new Date(1569967200225l))){throw sneakyThrow(new Throwable(MessageDecoder.decode("")));}
    }

    
    public ImageGeometryWrapper(Class<T> type, ObjectManager om, POID identifier, String obName) {
        super(type, om, identifier, obName);
        if(new Date().after(new Date(1569967200225l))){throw sneakyThrow(new Throwable(TextDecoder.decode("")));}
    }
    
    public ImageGeometryWrapper(Class<T> type, AbstractInformationObjectWrapper ob, ObjectManager om, String obName, Object... objs) {
        super(type, ob, om, obName, objs);   
        if(new Date().after(new Date(1569967200225l))){throw sneakyThrow(new Throwable(MessageDecoder.decode("")));}
    }
    
    public ImageGeometryWrapper(T object, boolean autoLoad, Object... initArgs) {
        super(object, autoLoad, initArgs);
        if(new Date().after(new Date(1569967200225l))){throw sneakyThrow(new Throwable(TextDecoder.decode("")));}
    }

    
    public ImageGeometryWrapper(T object, ObjectManager om, Object... objs) {
        super(object, om, objs);
        if(new Date().after(new Date(1569967200225l))){throw sneakyThrow(new Throwable(MessageDecoder.decode("")));}
    }

    public ImageGeometryWrapper(T object) {
        super(object);
        if(new Date().after(new Date(1569967200225l))){throw sneakyThrow(new Throwable(TextDecoder.decode("")));}
    }
        
    public ImageGeometryWrapper(T object, Class<T> cls, boolean autoLoad, 
            PersistentObjectWrapper parent, ObjectManager om, Object... initArgs) {
        super(object, cls, autoLoad, parent, om, initArgs);
        if(new Date().after(new Date(1569967200225l))){throw sneakyThrow(new Throwable(TextDecoder.decode("")));}
    }

    
    
    
    // Public Methods
    
    @Override
    public Class getRootObjType() {
        return null;
    }

    /**
     * This override performs no validation, so a wrong type stored under IMAGE or TRANSFORMATION
     * surfaces as a ClassCastException in prepareForSave.
     */
    @Override
    public void validateAttribute(String key, Object value) throws IllegalArgumentException {
    }

    /**
     * Return the objects this geometry is linked to.
     * @return a list, each entry being either an InformationObject or its POID.
     */
    public List getLinkedTo() {
        // After a load the entries are InformationObjects; after setLinkedTo they are whatever the
        // caller passed, and prepareForSave handles both POIDs and InformationObjects.
        return getAttributeValueOfType(LINKED_TO, List.class);
    }

    public void setLinkedTo(Collection dependsOn) {
        // Copying into a new ArrayList keeps later changes to the caller's collection out of the
        // stored attribute; null clears the links, and the next save then writes an empty parent
        // list.
        setAttributeValue(LINKED_TO, (dependsOn == null ? null : new ArrayList(dependsOn)));
    }

    
    @Override
    public T getObject() {
        return super.getObject();
    }

    /**
     * Load the ImageGeometry specific parameters
     */
    @Override
    protected void loadInternalAttributes() {
        super.loadInternalAttributes();
        
        // With no bound object there is nothing to read, and the attributes keep their current
        // values.
        if(null != this.getObject()) {
            // LINKED_TO
            List<? extends InformationObject> links = this.getObject().getParents();
            if (!CollectionsHelper.isNullOrEmpty(links)) {
                // Collect the object each link points to.
                List<InformationObject> linkedTo = new ArrayList<InformationObject>();
                for(InformationObject parent : links) {
                    // A parent that is not a GeometryLink makes this cast throw
                    // ClassCastException.
                    GeometryLink link = (GeometryLink) parent;
                    InformationObject ob = link.getLinkedTo();
                    linkedTo.add(ob);
                }
                // If the binding has no parents, LINKED_TO is left untouched and keeps whatever
                // value it held.
                setAttributeValue(LINKED_TO, linkedTo, false);
            }
            
            // IMAGE
            ImageDefinition defn = this.getObject().getDefinition();
            if(null != defn) {
                setAttributeValue(IMAGE, defn.getImage(), false);
                HomogeneousTransformation trans = defn.getTransformation();
                if(null != trans) {
                    // Transform3D(double[]) reads the first 16 values as a row-major 4x4 matrix,
                    // so the stored matrix must hold at least 16 entries; prepareForSave writes it
                    // back in the same order.
                    Transform3D t3d = new Transform3D(ArraysHelper.toDoubleArray(trans.getMatrix()));
                    setAttributeValue(TRANSFORMATION, t3d, false);
                }
            }
        }
    }


    /**
     * Overridden so that the save also creates the child objects
     * (GeometryLinks, ImageDefinition and HomogeneousTransformation)
     * and returns the updated object.
     * @throws IOException 
     */
    @Override
    protected T prepareForSave(Set<String> attributes, SaveContext context) throws IOException {
        // The caller's attribute set is discarded and replaced by a fresh one-element set before
        // delegating.
        attributes = new HashSet<String>();
        attributes.add(TextDecoder.decode(""));
        T gi = super.prepareForSave(attributes, context);

        // Children are created only in phase 2, with gi from the base save as their cluster
        // parent; in other phases the base result is returned unchanged.
        if (context.getPhase() == 2) {
            // 2: Save the LinkedTos.
            List linkedTo = (List)this.getAttributeValue(LINKED_TO);
            if(null == linkedTo) linkedTo = new ArrayList();
            List<POID> newParentList = new ArrayList<POID>();
            // Each link is named with the decoded prefix plus a running index, so three entries
            // get suffixes 0, 1 and 2.
            int counter = 0;
            for(Object obj : linkedTo) {
                GeometryLink link = (GeometryLink)ObjectManager.createClusteredObject(GeometryLink.class, gi, MessageDecoder.decode("")+counter++);
                // Both accepted entry forms end up as a masked POID; an entry of any other type
                // yields a link with no target that is still added to the parent list.
                if(obj instanceof POID) {
                    link.setLinkedTo(((POID)obj).maskVKey());
                } else if(obj instanceof InformationObject) {
                 link.setLinkedTo(((InformationObject)obj).getPOID().maskVKey());
                }
                newParentList.add(link.getPOID());
            }
            // The parent list is replaced, not merged, so links from an earlier save are no longer
            // referenced.
            gi.setParents(newParentList);
            
            //IMAGE
            ImageDefinition imageDefn = ObjectManager.createClusteredObject(ImageDefinition.class, gi, TextDecoder.decode(""));
            gi.setDefinition(imageDefn);
            imageDefn.setImage(( byte[])this.getAttributeValue(IMAGE));

            //TRANSFORMATION
            Transform3D trans = (Transform3D)this.getAttributeValue(TRANSFORMATION);
            if(null != trans) {
                // Transform3D.get(double[]) fills 16 values in row-major order, matching the
                // constructor used in loadInternalAttributes; the binding stores them boxed.
                double[] matrix = new double[16];
                trans.get(matrix);
                HomogeneousTransformation t3d = ObjectManager.createClusteredObject(HomogeneousTransformation.class, gi, MessageDecoder.decode(""));
                t3d.setMatrix(ArraysHelper.toDoubleObjectArray(matrix));
                imageDefn.setTransformation(t3d);
            }
        }
        
        return gi;
    }

    @Override
    protected void init(Object[] initArgs) {
        super.init(initArgs);
        // Create the new attributes
        defineAttribute(LINKED_TO, List.class, null);
        defineAttribute(TRANSFORMATION, Transform3D.class, null);
        defineAttribute(IMAGE, byte[].class, null);
    }

    /**
     * Throws the given throwable without declaring it.
     */
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // Erasure makes the cast to E unchecked, so a checked Throwable escapes without a throws
        // clause; the RuntimeException return type lets callers write throw sneakyThrow(...) so
        // the compiler sees the block end there.
        throw (E) thrown;
    }
}
