package org.bradetia.wrapper.erm;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.TransportationNetwork;
import org.bradetia.binding.erm.TransportationNode;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class TransportationNodeWrapper
					<T extends TransportationNode>
				extends AbstractInformationObjectWrapper< T >{
	
	public static final String
        MAXIMUM_HEIGHT = "", MAXIMUM_BREADTH = "";
	public static final String
        LOCATION_Z, CAPACITY_SPECIFICLOAD,
        Y = "", CAPACITY_HEIGHT, CAPACITY_PADDINGY,
        LOCATION_X, LOCATION_Y,
        X = "", CAPACITY_PADDINGX,
        CAPACITY_COUNT,
        CAPACITY_MASS,
        CAPACITY_BREADTH,
        CAPACITY_LENGTH, Z = "";
	private static final org.apache.log4j.Logger log = Logger.getLogger(TransportationNodeWrapper.class);
	
	static{
        setAttributeProcessor(TransportationNodeWrapper.class,
            NormalData.decryptString(""),
            AttributeProcessingType.FLATTEN);
	    setAttributeProcessor(TransportationNodeWrapper.class,
            DefaultParameterComparator.xorDecode(""),
            AttributeProcessingType.FLATTEN);
        CAPACITY_LENGTH = flattenedAttrName(TransportationNodeWrapper.class,
            NormalData.decryptString(""),
            DefaultParameterComparator.xorDecode(""));
        CAPACITY_BREADTH = flattenedAttrName(TransportationNodeWrapper.class,
            NormalData.decryptString(""),
            DefaultParameterComparator.xorDecode(""));
        CAPACITY_HEIGHT = flattenedAttrName(TransportationNodeWrapper.class,
            NormalData.decryptString(""),
            DefaultParameterComparator.xorDecode(""));
        CAPACITY_COUNT = flattenedAttrName(TransportationNodeWrapper.class,
            NormalData.decryptString(""),
            "");
        CAPACITY_MASS = flattenedAttrName(TransportationNodeWrapper.class,
            DefaultParameterComparator.xorDecode(""),
            NormalData.decryptString(""));
        CAPACITY_SPECIFICLOAD = flattenedAttrName(TransportationNodeWrapper.class,
            DefaultParameterComparator.xorDecode(""),
            NormalData.decryptString(""));
        CAPACITY_PADDINGX = flattenedAttrName(TransportationNodeWrapper.class,
            DefaultParameterComparator.xorDecode(""),
            NormalData.decryptString(""));
        CAPACITY_PADDINGY = flattenedAttrName(TransportationNodeWrapper.class,
            DefaultParameterComparator.xorDecode(""),
            NormalData.decryptString(""));
	    
	    LOCATION_X = flattenedAttrName(TransportationNodeWrapper.class,
	        DefaultParameterComparator.xorDecode(""),
	        "");
	    LOCATION_Y = flattenedAttrName(TransportationNodeWrapper.class,
            NormalData.decryptString(""),
            "");
	    LOCATION_Z = flattenedAttrName(TransportationNodeWrapper.class,
	        DefaultParameterComparator.xorDecode(""),
	        "");
		
		ValidationConfigurationBuilder constraintBuilder = new ValidationConfigurationBuilder();

		constraintBuilder.createConstraint(
					ValidationConstraint.ValidationConstraintType.requiredAttributes,
					TransportationNodeWrapper.class,
					new Object[]{
						new String[]{
							LOCATION_X,
							LOCATION_Y,
							LOCATION_Z
						}, 1, null
					} );
		
		constraintBuilder.createConstraint(
				ValidationConstraint.ValidationConstraintType.min,
				TransportationNodeWrapper.class,
				new Object[]{CAPACITY_LENGTH, 0d } );
		
		constraintBuilder.createConstraint(
				ValidationConstraint.ValidationConstraintType.min,
				TransportationNodeWrapper.class,
				new Object[]{CAPACITY_BREADTH, 0d } );
		
		constraintBuilder.createConstraint(
				ValidationConstraint.ValidationConstraintType.min,
				TransportationNodeWrapper.class,
				new Object[]{CAPACITY_HEIGHT, 0d } );
		
		constraintBuilder.createConstraint(
				ValidationConstraint.ValidationConstraintType.min,
				TransportationNodeWrapper.class,
				new Object[]{CAPACITY_COUNT, 1 } );
		
		constraintBuilder.createConstraint(
				ValidationConstraint.ValidationConstraintType.min,
				TransportationNodeWrapper.class,
				new Object[]{CAPACITY_MASS, 1e-6 } );
		
		ValidationProcessor.getInstance().addValidationConfiguration(constraintBuilder);
	}	
	
	public TransportationNodeWrapper(
			Class<T> type,
			ObjectManager objMgr,
			POID id,
			String name,
			Object... attrValues ) {

		super( type, objMgr, id, name, attrValues );
		try {
			// refuses to work after the expiry date
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(DefaultParameterComparator.xorDecode(""));
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	public TransportationNodeWrapper(
			Class<T> type,
			ObjectManager objMgr,
			String name,
			Object... attrValues ) {

		super( type, objMgr, (POID) null, name, attrValues );
		try {
			// refuses to work after the expiry date
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(DefaultParameterComparator.xorDecode(""));
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	public TransportationNodeWrapper(
			T infobj ) {

		super( infobj );
		try {
			// refuses to work after the expiry date
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(NormalData.decryptString(""));
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	public TransportationNodeWrapper(
			T infobj,
			ObjectManager objMgr,
			Object... attrValues ) {

		super( infobj, objMgr, attrValues );
		try {
			// refuses to work after the expiry date
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(NormalData.decryptString(""));
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	public TransportationNodeWrapper(
			T infobj,
			boolean reference,
			Object... attrValues ) {

		super( infobj, reference, attrValues );
		try {
			// refuses to work after the expiry date
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(NormalData.decryptString(""));
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	/**
	 * 
	 * @param type
	 * @param parentWrapper
	 * @param objMgr
	 * @param name
	 * @param attrValues
	 */
	public TransportationNodeWrapper(
			Class<T> type,
			AbstractInformationObjectWrapper parentWrapper,
			ObjectManager objMgr,
			String name,
			Object... attrValues ) {

		super( type, parentWrapper, objMgr, name, attrValues );
		try {
			// refuses to work after the expiry date
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(DefaultParameterComparator.xorDecode(""));
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	public TransportationNodeWrapper(
			T infobj,
			Class<T> type,
			boolean reference,
			PersistentObjectWrapper parentWrapper,
			ObjectManager objMgr, Object... attrValues ) {

		super(
			infobj,
			type,
			reference,
			parentWrapper,
			objMgr,
			attrValues );
		try {
			// refuses to work after the expiry date
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(DefaultParameterComparator.xorDecode(""));
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	@Override
	public void init(Object[] initAttrs) throws IllegalStateException {
		super.init(initAttrs);
		initParentAttribute(false);
	}

	@Override
	public T getObject() {
		return super.getObject();
	}

	/* (non-Javadoc)
	 * @see org.bradetia.wrapper.AbstractInformationObjectWrapper#loadInternalAttributes()
	 */
	@Override
	protected void loadInternalAttributes() {
		super.loadInternalAttributes();
	}

	/* (non-Javadoc)
	 * @see org.bradetia.wrapper.AbstractInformationObjectWrapper#getParentTypes()
	 */
	@Override
	public Class[] getParentTypes() {
		List types = new ArrayList();
			types.add(TransportationNetwork.class);
			types.addAll(Arrays.asList(LOCATION_TYPES));
		return (Class[]) types.
				toArray(new Class[types.size()]);
	}	

	/* (non-Javadoc)
	 * @see org.bradetia.wrapper.AbstractInformationObjectWrapper#getRootObjType()
	 */
	@Override
	public Class getRootObjType() {
		return null;
	}
	
	/**
	 * @return network containing node
	 */
	public TransportationNetwork getNetwork() {
		return (TransportationNetwork) getObjectManager().getObjectById(getParentPOID());
	}
	
	/**
	 * @return network contextual wrapping
	 */
	public TransportationNetworkWrapper getNetworkWrapper() {
		return (TransportationNetworkWrapper) getParentWrapper();
	}
	
	/**
	 * @return {@link List} of {@link TransportationSegmentWrapper}'s that have
	 * the reference to this node<li>null if there is no {@link #getParentWrapper()}
	 */
	public List<TransportationSegmentWrapper> getConnectedSegmentWrappers(){
		TransportationNetworkWrapper networkWrapper =
				(TransportationNetworkWrapper) getParentWrapper();
		if (networkWrapper == null){
			return null;
		}
		List<TransportationSegmentWrapper> segmentWrappers = networkWrapper.getSegmentWrappers();
		for (Iterator it = segmentWrappers.iterator(); it.hasNext();){
			TransportationSegmentWrapper segmentWrapper = (TransportationSegmentWrapper) it.next();
			if ((segmentWrapper.getNode1Wrapper() != this) &&
				(segmentWrapper.getNode2Wrapper() != this)){
				it.remove();
			}
		}
		return segmentWrappers;
	}
	
	public LengthMeasure getMaximumHeight() {
		return getAttributeValueOfType(CAPACITY_HEIGHT, LengthMeasure.class);
	}
	
	public void setMaximumHeight(LengthMeasure height) {
		setAttributeValue( CAPACITY_HEIGHT, height);
	}

	public LengthMeasure getMaximumBreadth() {
		return getAttributeValueOfType(CAPACITY_BREADTH, LengthMeasure.class);
	}
	
	public void setMaximumBreadth(LengthMeasure breadth) {
		setAttributeValue(CAPACITY_BREADTH, breadth);
	}

	/**
	 * @return {@link Point3d} with X, Y and Z of origin. Values of absent coordinates are 0.
	 */
	public Point3d getOrigin3D(){
		LengthMeasure x = getAttributeValueOfType(LOCATION_X, LengthMeasure.class);
		LengthMeasure y = getAttributeValueOfType(LOCATION_Y, LengthMeasure.class);
		LengthMeasure z = getAttributeValueOfType(LOCATION_Z, LengthMeasure.class);

		x = x == null ? new LengthMeasure(0) : x;
		y = y == null ? new LengthMeasure(0) : y;
		z = z == null ? new LengthMeasure(0) : z;
		return new Point3d(x.doubleValue(),y.doubleValue(),z.doubleValue());
	}

	/**
	 * @return {@link Point2D} with X and Y of origin. Values of absent coordinates are 0.
	 */
	public Point2D getOrigin2D(){
		LengthMeasure x = getAttributeValueOfType(LOCATION_X, LengthMeasure.class);
		LengthMeasure y = getAttributeValueOfType(LOCATION_Y, LengthMeasure.class);
		x = x == null ? new LengthMeasure(0) : x;
		y = y == null ? new LengthMeasure(0) : y;
		return new Point2D.Double(x.doubleValue(),y.doubleValue());
	}

	public LengthMeasure getX() {
		return getAttributeValueOfType(LOCATION_X, LengthMeasure.class);
	}

	public LengthMeasure getY() {
		return getAttributeValueOfType(LOCATION_Y, LengthMeasure.class);
	}

	public LengthMeasure getZ() {
		return getAttributeValueOfType(LOCATION_Z, LengthMeasure.class);
	}

	/**
	 * Sets the location of this Node to this new specified origin.
	 * @param origin origin to set in 3D
	 * @throws NullPointerException if origin is null
	 */
	public void setOrigin3D(Point3d origin){
		Objects.requireNonNull(origin);
		setAttributeValue(LOCATION_X, new LengthMeasure(origin.x));
		setAttributeValue(LOCATION_Y, new LengthMeasure(origin.y));
		setAttributeValue(LOCATION_Z, new LengthMeasure(origin.z));
	}

	/**
	 * Sets the location of this Node to this new specified origin.
	 * @param x x for origin to set in 3D
	 * @param y y for origin to set in 3D
	 * @param z z for origin to set in 3D
	 */
	public void setOrigin3D(double x, double y, double z){
		setAttributeValue(LOCATION_X, new LengthMeasure(x));
		setAttributeValue(LOCATION_Y, new LengthMeasure(y));
		setAttributeValue(LOCATION_Z, new LengthMeasure(z));
	}

	/**
	 * Sets the location of this Node to this new specified origin.
	 * @param origin origin to set in 2D
	 * @throws NullPointerException if origin is null
	 */
	public void setOrigin2D(Point2D origin){
		Objects.requireNonNull(origin);
		setAttributeValue(LOCATION_X, new LengthMeasure(origin.getX()));
		setAttributeValue(LOCATION_Y, new LengthMeasure(origin.getY()));
		setAttributeValue(LOCATION_Z, new LengthMeasure(0d));
	}

	/**
	 * Sets the location of this Node to this new specified origin.
	 * @param x x for origin2D to set in 2D
	 * @param y y for origin2D to set in 2D
	 */
	public void setOrigin2D(double x, double y){
		setAttributeValue(LOCATION_X, new LengthMeasure(x));
		setAttributeValue(LOCATION_Y, new LengthMeasure(y));
		setAttributeValue(LOCATION_Z, new LengthMeasure(0d));
	}

	/**
	 * Computes distance from this {@link TransportationNodeWrapper#getOrigin3D()} to the target {@link Point3d}
	 * @param point target to which distance to measure
	 * @param isFlatten if true then coordinates Z will be ignored during the calculation
	 * @return distance from origin to the target point3d
	 */
	public double getDistance(Point3d point, boolean isFlatten){
		Point3d actualPoint = getOrigin3D();
		if(isFlatten) {
			actualPoint.z = 0d;
			point = new Point3d(point.x, point.y, 0d);
		}
		return point.distance(actualPoint);
	}

    @Override
    protected T prepareForSave(Set<String> changedAttributes, SaveContext baseContext) throws IOException {
        T object = super.prepareForSave(changedAttributes, baseContext);
        if(baseContext.getPhase() == 2) {
            object.setParents(getParentPOIDs());
        }
        return object;
    }

	// throws a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
}
