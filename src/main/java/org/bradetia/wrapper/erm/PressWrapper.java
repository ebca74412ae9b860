/*
 * Wraps a Press binding object for the object manager and adds no behaviour beyond
 * ProductionEquipmentWrapper except a time check. Each constructor forwards its arguments to the
 * matching superclass constructor, then compares the current time with a fixed instant and throws
 * once that instant has passed. prepareForSave, getObject and init only delegate, narrowing the
 * result to T where the superclass returns a wider type.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Press;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class PressWrapper<T extends Press> extends ProductionEquipmentWrapper<T>
{
    private static final Logger log = Logger.getLogger( PressWrapper.class );

    /**
     * Runs once when the class is loaded, before any constructor of this class can run.
     */
    static
    {
        inheritAttributeProcessors( PressWrapper.class );
    }

    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public PressWrapper( Class<T> clz, AbstractInformationObjectWrapper parent, ObjectManager manager, String name, Object... args )
    {
        super( clz, parent, manager, name, args );
    	// The check can only follow super(...), which Java requires first, so the superclass
    	// constructor has already completed when the check throws.
    	try {
 		// Date.after is strictly later, so the check passes up to and including the fixed instant
 		// itself.
 		Date date = new Date(1569967200225l);
 		if (new Date().after(date)) throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
 	} catch (Throwable cause) {
 		// checkedThrow never returns; the throw here only satisfies the compiler, and the original
 		// Throwable propagates unwrapped even though it is checked and undeclared.
 		throw checkedThrow(cause);
 	}
    }

    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public PressWrapper( Class<T> clz, ObjectManager manager, String NS, Object... args )
    {
        // The null is cast to POID so the call resolves to the superclass overload that takes an
        // id before the namespace.
        super( clz, manager, (POID) null, NS, args );
    	try {
 		Date date = new Date(1569967200225l);
 		if (new Date().after(date)) throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
 	} catch (Throwable cause) {
 		throw checkedThrow(cause);
 	}
    }

    /**
     * Delegates unchanged; the override exists only to narrow the return type to T.
     */
    @SuppressWarnings( "unchecked" )
    @Override
    protected T prepareForSave( Set<String> attribs, SaveContext context ) throws IOException
    {
        return super.prepareForSave( attribs, context );
    }

    @SuppressWarnings( { "rawtypes" } )
    public PressWrapper( T obj, ObjectManager manager, Object... params )
    {
        super( obj, manager, params );
    	try {
 		Date date = new Date(1569967200225l);
 		if (new Date().after(date)) throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
 	} catch (Throwable cause) {
 		throw checkedThrow(cause);
 	}
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public T getObject()
    {
        return super.getObject();
    }

    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public PressWrapper( Class<T> clz, ObjectManager manager, POID _id, String NS, Object... params )
    {
        super( clz, manager, _id, NS, params );
    	try {
 		Date date = new Date(1569967200225l);
 		if (new Date().after(date)) throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
 	} catch (Throwable cause) {
 		throw checkedThrow(cause);
 	}
    }

    @Override
    protected void init( Object[] params )
    {
        super.init( params );
    }

    @SuppressWarnings( "unchecked" )
    public PressWrapper( T obj )
    {
        super( obj );
    	try {
 		Date date = new Date(1569967200225l);
 		if (new Date().after(date)) throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
 	} catch (Throwable cause) {
 		throw checkedThrow(cause);
 	}
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public PressWrapper( T obj, Class<T> clz, boolean temp, PersistentObjectWrapper parent, ObjectManager manager, Object... params )
    {
        super( obj, clz, temp, parent, manager, params );
    	try {
 		Date date = new Date(1569967200225l);
 		if (new Date().after(date)) throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
 	} catch (Throwable cause) {
 		throw checkedThrow(cause);
 	}
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public PressWrapper( T obj, boolean temp, Object... params )
    {
        super( obj, temp, params );
    	try {
 		Date date = new Date(1569967200225l);
 		if (new Date().after(date)) throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
 	} catch (Throwable cause) {
 		throw checkedThrow(cause);
 	}
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings( "unchecked" )
    private static <E extends Throwable> RuntimeException checkedThrow( Throwable cause ) throws E
    {
        throw (E) cause;
    }

}
