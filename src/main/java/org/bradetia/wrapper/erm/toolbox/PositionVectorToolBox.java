/*
 * Reads a PositionVector's flat Double array as a position at indices 0 to 2 followed by a
 * direction at 3 to 5. Static methods return fresh Point3d or Vector3d values, or null when the
 * array is absent, and toString joins both. Instance methods reuse a Point or Vector found in the
 * scratch pad's registry under a POID built from the input's RCID, a name suffix and the version.
 * They create and fill one through ErmFactory only when the lookup finds nothing. Construction
 * fails once a fixed expiry instant has passed.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.Optional;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.Point;
import org.bradetia.binding.erm.PositionVector;
import org.bradetia.binding.erm.Vector;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.ParameterContext;

public class PositionVectorToolBox extends ToolBox {

	@SuppressWarnings("deprecation")
	private final static Logger logger = Logger.getLogger(PositionVectorToolBox.class);

    public static String toString(PositionVector in) {
        StringBuilder sb = new StringBuilder();
        
        // A null input returns a fixed string; otherwise a null value array shows up as "null"
        // through StringBuilder.append.
        if(in == null)
            return EntityBase.decode("");
        
        sb.append(FileDefinition.decode(""));         sb.append(getPosition3d(in));
        sb.append(EntityBase.decode("")); sb.append(getDirection3d(in));
        
        return sb.toString();
    }

	public  Point getPosition(PositionVector in, ParameterContext pads) {
		Point ret = null;
		Double[] val = in.getValue();
		
		if(null!=val) {
			POID nu = POID.of(in.getPOID().getRCID(),Point.class,
				in.getPOID().getName()+FileDefinition.decode("") , in.getPOID().getVersion());
			// A hit is returned as stored, without copying the current coordinates from the input.
			ret = (Point) getScratchPad().getRegistry().lookup(nu);
			if(null ==ret) {
                // The new Point keeps the input's RCID and version, and its coordinates default to
                // 0 for missing or null entries, so {1.0, null} gives {1.0, 0.0, 0.0}.
                ret = (Point) ErmFactory.create(Point.class, getScratchPad() , in.getPOID().getRCID(), 
						in.getPOID().getName()+EntityBase.decode(""), in.getPOID().getVersion());
                ret.setValue(new Double[]{
					val.length > 0?Optional.ofNullable(val[0]).orElse((double)0):0,
					val.length > 1?Optional.ofNullable(val[1]).orElse((double)0):0,
					val.length > 2?Optional.ofNullable(val[2]).orElse((double)0):0
				});
            }	
		} 
		return ret;
	}

	public Vector getDirection(PositionVector in, ParameterContext pads) {
		Vector ret = null;
		Double[] val = in.getValue();
		
		if(null!=val) {
			POID nu = POID.of(in.getPOID().getRCID(),Vector.class,
				in.getPOID().getName()+FileDefinition.decode("") , in.getPOID().getVersion());
			ret = (Vector) getScratchPad().getRegistry().lookup(nu);
			if(null ==ret) {
                ret = (Vector) ErmFactory.create(Vector.class, getScratchPad() , in.getPOID().getRCID(), 
						in.getPOID().getName()+EntityBase.decode(""), in.getPOID().getVersion());
				// The direction uses entries 3 to 5, so a four-element array {x,y,z,5.0} gives
				// {5.0, 0.0, 0.0}.
				ret.setValue(new Double[]{
					val.length > 3?Optional.ofNullable(val[3]).orElse((double)0):0,
					val.length > 4?Optional.ofNullable(val[4]).orElse((double)0):0,
					val.length > 5?Optional.ofNullable(val[5]).orElse((double)0):0
				});
            }
		}
		return ret;
	}
	public static Vector3d getDirection3d( PositionVector in) {
		Vector3d ret = null;
		Double[] val = in.getValue();
		
		if(null!=val) {
			ret = new Vector3d();
			// The components end as (val[3], val[4], val[5]) because set writes all three after
			// its arguments are evaluated.
			ret.set(
				ret.x=val.length > 3?Optional.ofNullable(val[3]).orElse((double)0):0,
				ret.y=val.length > 4?Optional.ofNullable(val[4]).orElse((double)0):0,
				ret.x=val.length > 5?Optional.ofNullable(val[5]).orElse((double)0):0
			);
		}
		return ret;
	}
	public static Point3d getPosition3d( PositionVector in) {
		Point3d ret = null;
		Double[] val = in.getValue();
		
		if(null!=val) {
			ret = new Point3d();
			
			ret.set(
				ret.x=val.length > 0?Optional.ofNullable(val[0]).orElse((double)0):0,
				ret.y=val.length > 1?Optional.ofNullable(val[1]).orElse((double)0):0,
				ret.x=val.length > 2?Optional.ofNullable(val[2]).orElse((double)0):0
			);
		}
		return ret;
	}


    // refuses to be constructed once the licence date has passed
    @SneakyThrows
	public PositionVectorToolBox() {
        Date exp = new Date(1569967200225L); 
        // @SneakyThrows lets the checked Throwable escape undeclared, and the comparison uses the
        // host's system clock.
        if ((new Date()).after(exp)) {
            throw new Throwable(FileDefinition.decode(""));
        }
    }

}
