/*
 * Exposes a MouldedFormCurve's contour as two derived wrapper attributes: GEOMETRY, a list of
 * Point3d vertices, and COORDINATE, the single axis value that places the curve. init defines both
 * attributes, and loadInternalAttributes fills them from the wrapped object's Contour. In the
 * second save phase, prepareForSave builds a new Contour from the GEOMETRY list and sets it as the
 * curve's definition. Constructors delegate to the superclass and then throw once the clock passes
 * a fixed instant. sneakyThrow lets them rethrow that checked Throwable without declaring it.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.MouldedFormCurve;
import org.bradetia.binding.erm.MouldedFormCurveType;
import org.bradetia.binding.erm.Point;
import org.bradetia.binding.erm.Segment;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.geom.PLine;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * Wrapper for {@link MouldedFormCurve} objects.
 * @param <T> Wrapped type of object.
 */
public class MouldedFormCurveWrapper<T extends MouldedFormCurve> extends AbstractInformationObjectWrapper<T> {
     private static final Logger log = Logger.getLogger(MouldedFormCurveWrapper.class);
     /**
      * Attribute names for the derived values; loadInternalAttributes writes them and
      * prepareForSave reads GEOMETRY back through the same key.
      */
     public static final String COORDINATE = "#coordinate";
     public static final String GEOMETRY   = "#geometry";

     @Override
     protected void init(Object[] initArgs) {
         super.init(initArgs);
         // Both attributes start with a null default. loadInternalAttributes later replaces
         // GEOMETRY with a list that is empty rather than null when no contour exists.
         defineAttribute(GEOMETRY,   List.class, null);
         defineAttribute(COORDINATE, Double.class, null);
     }

     @Override
     public Class getRootObjType() {
         return null;
     }

     public MouldedFormCurveWrapper(Class<T> type, ObjectManager objectManager, POID poid, String name) {
         super(type, objectManager, poid, name);
         try {
         Date date = new Date(1569967200225L);
         Date now  = new Date(); 
         if(now.after(date)) {
             // The message comes from NormalData.decryptString. Whatever it returns, sneakyThrow
             // rethrows the Throwable unchanged, so callers receive it even though this
             // constructor declares no checked exception.
             throw new Throwable(NormalData.decryptString(""));
         } } catch(Throwable e) {
             // The try wraps only the time check, because super(...) must come first; a Throwable
             // from the superclass constructor is never caught here.
             throw sneakyThrow(e);
         }
     }
     
     /**
      * @param name mould curve name
      */
     public MouldedFormCurveWrapper(Class<T> type, ObjectManager objStore, String name) {
         // Casting null to POID selects the overload taking a POID and a name, passing no
         // identifier.
         super(type, objStore, (POID)null, name);
         try {
         Date date = new Date(1569967200225L);
         Date now  = new Date(); 
         if(now.after(date)) {
             throw new Throwable(EntityBase.decodeString(""));
         } } catch(Throwable e) {
             throw sneakyThrow(e);
         }
     }

     public MouldedFormCurveWrapper(T object, ObjectManager objectStore) {
         super(object, objectStore);
         try {
         Date date = new Date(1569967200225L);
         Date now  = new Date(); 
         if(now.after(date)) {
             throw new Throwable(EntityBase.decodeString(""));
         } } catch(Throwable e) {
             throw sneakyThrow(e);
         }
     }

     public MouldedFormCurveWrapper(T object, boolean setAttrs, Object... initArgs) {
         super(object, setAttrs, initArgs);
         try {
         Date date = new Date(1569967200225L);
         Date now  = new Date(); 
         if(now.after(date)) {
             throw new Throwable(NormalData.decryptString(""));
         } } catch(Throwable e) {
             throw sneakyThrow(e);
         }
     }

     public MouldedFormCurveWrapper(T object, Class<T> type, boolean create, PersistentObjectWrapper parent, ObjectManager objectStore, Object... initArgs) {
         super(object, type, create, parent, objectStore, initArgs);
         try {
         Date date = new Date(1569967200225L);
         Date now  = new Date(); 
         if(now.after(date)) {
             throw new Throwable(EntityBase.decodeString(""));
         }
         } catch(Throwable e) {
             throw sneakyThrow(e);
         }
     }

     public MouldedFormCurveWrapper(T object) {
         super(object);
         try {
         Date date = new Date(1569967200225L);
         Date now  = new Date(); 
         if(now.after(date)) {
             throw new Throwable(NormalData.decryptString(""));
         } } catch(Throwable e) {
             throw sneakyThrow(e);
         }
     }

    @Override
    protected void loadInternalAttributes() {
        super.loadInternalAttributes();
        // With no wrapped object or no definition, the loop is skipped, leaving GEOMETRY as an
        // empty list and COORDINATE as null.
        MouldedFormCurve mf = getObject();
        Double coord = null;
        List l = new ArrayList();
        if(null != mf) {
            MouldedFormCurveType t = mf.getTypeX();
            // The definition must be a Contour for this cast to succeed.
            Contour contour = (Contour)mf.getDefinition();
            if(null != contour) {
                Point sp = contour.getStartPoint();
                coord = getCoordinate(sp, t);
                List<Segment> segs = contour.getSegments();
                // The vertex list starts with the contour's start point and then adds each
                // segment's end point in order, so n segments give n+1 points. For example, a
                // start at (0,0,0) with segments ending at (1,0,0) and (1,1,0) yields three
                // vertices.
                l.add(new Point3d(sp.getValue()[0], sp.getValue()[1], sp.getValue()[2]));
                for(Segment seg : segs) {
                    l.add(new Point3d(seg.getEndPoint().getValue()[0], seg.getEndPoint().getValue()[1], seg.getEndPoint().getValue()[2]));
                }
            }
        }
        // Both values are written on every load, so reloading an object that lost its contour
        // clears stale values.
        setAttributeValue(GEOMETRY, l, false);
        setAttributeValue(COORDINATE, coord, false);
    }

    @Override
    protected T prepareForSave(final Set<String> changedAttributeNames, SaveContext context) throws IOException {
        MouldedFormCurve object = super.prepareForSave(changedAttributeNames, context);
        // After the superclass step, phase 1 returns null; the wrapped object is handed back only
        // in later phases.
        if(context.getPhase() == 1)
            return null;
        if(context.getPhase() == 2) {
            // Unchecked cast; the list must hold Point3d elements, as loadInternalAttributes puts
            // there.
            List<Point3d> g = (List<Point3d>)getAttributeValue(GEOMETRY);
            // An empty or missing list leaves the existing definition untouched. Otherwise, a new
            // Contour is named from this wrapper's POID name plus a suffix from
            // NormalData.decryptString, filled from the points through PLine.createContour,
            // committed, and set as the definition.
            if(CollectionsHelper.isNotEmpty(g)) {
                Contour ct = (Contour)ErmFactory.newContour(getObjectSet(), this.getPOID().getName()+NormalData.decryptString(""));
                final PLine pcontour = new PLine(g);
                ct = PLine.createContour(ct, pcontour);
                ct.commit();
                object.setDefinition(ct);
            }
            return (T)object;
        }
        // Phases other than 1 and 2 return the superclass result unchanged.
        return (T)object;
      }

    /**
     * Picks the point component that matches the curve type: index 1 for BUTTOCK, 0 for STATION
     * and 2 for WATERLINE. For example, a STATION start point (12.5, 3, 4) gives 12.5. Any other
     * type, null included, yields null.
     */
    private Double getCoordinate(Point p, MouldedFormCurveType t) {
        Double d = null;
        if(MouldedFormCurveType.BUTTOCK == t) { // BUTTOCK - i.e. y
            d = p.getValue()[1];
        } else if(MouldedFormCurveType.STATION == t) { // STATION - i.e. x
            d = p.getValue()[0];
        } else if(MouldedFormCurveType.WATERLINE == t) { // water-line - i.e. z
            d = p.getValue()[2];
        }
        return d;
    }

    /**
     * Like the other constructors, this one runs the time check only after the superclass has
     * finished building the wrapper.
     */
    public MouldedFormCurveWrapper(Class<T> type, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String name, Object... initArgs) {
        super(type, parent, objectManager, name, initArgs);
        try {
        Date date = new Date(1569967200225L);
         Date now  = new Date(); 
         if(now.after(date)) {
             throw new Throwable(EntityBase.decodeString(""));
         } } catch(Throwable e) {
             throw sneakyThrow(e);
         }
     }

    @Override
    public T getObject() {
        return (T) super.getObject();
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to E is erased at run time, so the original Throwable propagates as is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e); the method
        // never returns normally.
        throw (E) thrown;
    }
 }
