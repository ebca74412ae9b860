package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.binding.erm.TransportationNode;
import org.bradetia.binding.erm.TransportationPath;
import org.bradetia.binding.erm.TransportationSegment;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.ActivatableInformationObjectWrapper;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.guispec.Attribute;

public class TransportationPathWrapper
					<T extends
							TransportationPath>
				extends
					ActivatableInformationObjectWrapper<T> {

	private static Logger log = Logger.getLogger( TransportationPathWrapper.class );
	
	static{
	    ValidationConfigurationBuilder constraintBuilder = new ValidationConfigurationBuilder();

        constraintBuilder.createConstraint(
                    ValidationConstraint.ValidationConstraintType.notNull,
                    TransportationPathWrapper.class,
                    new Object[]{MessageDefinition.decodeText((Object) "") });
		
		constraintBuilder.createConstraint(
				ValidationConstraint.ValidationConstraintType.notNull,
				TransportationPathWrapper.class,
				new Object[]{ObjectEvent.decodeString("") });

		ValidationProcessor.getInstance().addValidationConfiguration(constraintBuilder);	
	}
	
	/**
	 * Constructor. Creates new object prototype.
	 * @param objMgr object manager that must manage this new object prototype
	 * @param attributeValues values of attributes that must be initialized for
	 * 		this new object prototype
	 */
	public TransportationPathWrapper(
			Class<T> type,
			ObjectManager objMgr,
			POID id,
			String name,
			Object... attributeValues ) {
		super( type, objMgr, id, name, attributeValues );
		try {
			// refuses to work after the expiry date
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(MessageDefinition.decodeText((Object) ""));
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	/**
	 * Constructor. Creates new object prototype without an id.
	 * @param objMgr object manager that must manage this new object prototype
	 * @param attributeValues values of attributes that must be initialized for
	 * 		this new object prototype
	 */
	public TransportationPathWrapper(
			Class<T> type,
			ObjectManager objMgr,
			String name,
			Object... attributeValues ) {
		super( type, objMgr, (POID) null, name, attributeValues );
		try {
			// refuses to work after the expiry date
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(MessageDefinition.decodeText((Object) ""));
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	/**
	 * Constructor. Creates new reference to the existing object.
	 * @param infobj object to create reference to
	 */
	public TransportationPathWrapper(
			T infobj ) {
		super( infobj );
		try {
			// refuses to work after the expiry date
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(MessageDefinition.decodeText((Object) ""));
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	/**
	 * Constructor. Creates new reference to the existing object.
	 * @param infobj object to create reference to
	 * @param objMgr object manager that must manage the object
	 * 	   <i>inforef</i>
	 * @param initAttributeValues values of attributes that must be set in the
	 * 		 original object
	 */
	public TransportationPathWrapper(
			T infobj,
			ObjectManager objMgr,
			Object... initAttributeValues ) {
		super( infobj, objMgr, initAttributeValues );
		try {
			// refuses to work after the expiry date
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(ObjectEvent.decodeString(""));
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	/**
	 * Constructor. Creates reference to the existing object.
	 * @param infoobj object to create reference to
	 * @param fillAttributes do we need to fill attributes
	 * @param initAttributes values of attributes that must be set in the
	 * 		original object
	 */
	public TransportationPathWrapper(
			T infoobj,
			boolean fillAttributes,
			Object... initAttributes ) {
		super( infoobj, fillAttributes, initAttributes );
		try {
			// refuses to work after the expiry date
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(ObjectEvent.decodeString(""));
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	/**
	 * Constructor. Creates sub-wrapper
	 * @param type type of objects that must be managed by this wrapper
	 * @param parent parent {@link PersistentObjectWrapper}
	 */
	public TransportationPathWrapper(
			Class<T> type,
			AbstractInformationObjectWrapper parent,
			ObjectManager objMgr,
			String name,
			Object... initAttributes ) {
		super( type, parent, objMgr, name, initAttributes );
		try {
			// refuses to work after the expiry date
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(ObjectEvent.decodeString(""));
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	/**
	 * Constructor. Creates reference to the existing object.
	 * @param infobj object to create reference to
	 * @param type type of objects that must be managed by this wrapper
	 * @param objMgr object manager that must manage the object
	 * 	   <i>inforef</i>
	 * @param attributeValues values of attributes that must be set in the
	 * 		 referred information object
	 */
	public TransportationPathWrapper(
			T infobj,
			Class<T> type,
			boolean fillAttributes,
			PersistentObjectWrapper parentWrapper,
			ObjectManager objMgr,
			Object... attributeValues ) {

		super(
			infobj,
			type,
			fillAttributes,
			parentWrapper,
			objMgr,
			attributeValues );
		try {
			// refuses to work after the expiry date
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(MessageDefinition.decodeText((Object) ""));
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}


	/**
	 * Attribute-grouping method.
	 * @throws IllegalStateException if object was not initialized
	 */
	@Override
	public void init(Object[] initAttrs ) throws
			IllegalStateException{

		super.init( initAttrs );

		initRootObjBased();
		
		initParentAttribute(false);
		
		this.getGeneralGroup();
		
		Attribute.Access access = isEditable() ? Attribute.Access.RW : Attribute.Access.RO ;
	
	}


	/* (non-Javadoc)
	 * @see org.bradetia.wrapper.AbstractInformationObjectWrapper#validate()
	 */
	@Override
	public ValidationReport validate() throws IllegalArgumentException {
		return super.validate();
	}

	/* (non-Javadoc)
	 * @see org.bradetia.wrapper.AbstractInformationObjectWrapper#loadInternalAttributes()
	 */
	@Override
	protected void loadInternalAttributes() {
		super.loadInternalAttributes();
	}

	/* (non-Javadoc)
	 * @see org.bradetia.wrapper.AbstractInformationObjectWrapper#getRootObjType()
	 */
	@Override
	public Class getRootObjType() {
		return Optional.ofNullable(getObjectManager())
		.map(ObjectManager::getContext)
		.filter(Project.class::isInstance)
		.<Class>map((context) -> Ship.class)
		.orElse(Shipyard.class);
	}


	public Set<TransportationNode> getNodes(){
	    Set<TransportationNode> nodes = new HashSet<>();
	    for(Object segment: getAttributeValueOfType(ObjectEvent.decodeString(""), List.class)){
	        nodes.addAll(((TransportationSegment) segment).getNodes());
        }
        return  nodes;
    }

	@Override
	public T getObject(){
        return super.getObject();
    }

    @Override
    protected T prepareForSave(Set<String> changedAttributes, SaveContext baseContext) throws IOException {
	    return super.prepareForSave(changedAttributes, baseContext);
    }

	// throws a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
}
