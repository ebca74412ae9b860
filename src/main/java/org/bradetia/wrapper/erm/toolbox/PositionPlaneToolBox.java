/*
 * Reads a PositionPlane's flat Double array as three triples: a position at indices 0 to 2, a
 * first direction at 3 to 5 and a second direction at 6 to 8. It turns them into vecmath values or
 * into Point and Vector objects held in a registry. The static *3d methods build fresh Point3d or
 * Vector3d values on each call, and toString joins them. The instance methods first look up an
 * object in the scratch pad's registry by a POID derived from the plane's POID, and create and
 * fill a new one through ErmFactory only when none is found. Construction fails after a fixed
 * expiry instant.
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
import org.bradetia.binding.erm.PositionPlane;
import org.bradetia.binding.erm.Vector;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.ParameterContext;
import org.bradetia.wrapper.guispec.GroupItem;

public class PositionPlaneToolBox extends ToolBox {

	@SuppressWarnings("deprecation")
	private final static Logger logger = Logger.getLogger(PositionPlaneToolBox.class);

	/**
	 * Returns null when the plane has no value array, and each missing or null entry becomes 0, so
	 * a six-element array gives (0,0,0); the plane itself must not be null.
	 */
	public static Vector3d getDir2_3d( PositionPlane in) {
		Point3d ret = null;
		Double[] val = in.getValue();
		
		if(null!=val) {
			ret = new Point3d();
			// set overwrites all three components after its arguments are evaluated, so the result
			// is (val[6], val[7], val[8]).
			ret.set(
				ret.x=val.length > 6?Optional.ofNullable(val[6]).orElse((double)0):0,
				ret.y=val.length > 7?Optional.ofNullable(val[7]).orElse((double)0):0,
				ret.x=val.length > 8?Optional.ofNullable(val[8]).orElse((double)0):0
			);
		}
		return null!=ret?new Vector3d(ret):null;
	}

	public  Vector getDir2(PositionPlane in, ParameterContext pads) {
		Vector ret = null;
		Double[] val = in.getValue();
		
		if(null!=val) {
			POID nu = POID.of(in.getPOID().getRCID(),Vector.class,
				in.getPOID().getName()+GroupItem.decode("") , in.getPOID().getVersion());
			// A Vector already registered under this POID is returned unchanged, and its value is
			// not refreshed from the plane.
			ret = (Vector) getScratchPad().getRegistry().lookup(nu);
			if(null ==ret) {
				ret = (Vector) ErmFactory.create(Vector.class, getScratchPad() , 
						in.getPOID().getName()+ConfigItem.decode(""));
				// Only a newly created vector is filled, from entries 6 to 8, each defaulting to 0
				// when absent or null.
				ret.setValue(new Double[]{
					val.length > 6?Optional.ofNullable(val[6]).orElse((double)0):0,
					val.length > 7?Optional.ofNullable(val[7]).orElse((double)0):0,
					val.length > 8?Optional.ofNullable(val[8]).orElse((double)0):0
				});
            }
		}
		return ret;
	}


	public Vector getDir1(PositionPlane in, ParameterContext pads) {
		Vector ret = null;
		Double[] val = in.getValue();
		
		if(null!=val) {
			POID nu = POID.of(in.getPOID().getRCID(),Vector.class,
				in.getPOID().getName()+GroupItem.decode("") , in.getPOID().getVersion());
			ret = (Vector) getScratchPad().getRegistry().lookup(nu);
			if(null ==ret) {
				ret = (Vector) ErmFactory.create(Vector.class, getScratchPad() , 
					in.getPOID().getName()+ConfigItem.decode(""));
				// Entries 3 to 5 form the first direction, so a five-element array
				// {a,b,c,4.0,null} gives {4.0, 0.0, 0.0}.
				ret.setValue(new Double[]{
					val.length > 3?Optional.ofNullable(val[3]).orElse((double)0):0,
					val.length > 4?Optional.ofNullable(val[4]).orElse((double)0):0,
					val.length > 5?Optional.ofNullable(val[5]).orElse((double)0):0
				});
            }
		}
		return ret;
	}
	public static Vector3d getDir1_3d( PositionPlane in) {
		Vector3d ret = null;
		Double[] val = in.getValue();
		
		if(null!=val) {
			ret = new Vector3d();
			ret.set(
				ret.x=val.length > 3?Optional.ofNullable(val[3]).orElse((double)0):0,
				ret.y=val.length > 4?Optional.ofNullable(val[4]).orElse((double)0):0,
				ret.x=val.length > 5?Optional.ofNullable(val[5]).orElse((double)0):0
			);
		}
		return ret;
	}
	public static Point3d getPosition3d( PositionPlane in) {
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
	public  Point getPosition(PositionPlane in, ParameterContext pads) {
		Point ret = null;
		Double[] val = in.getValue();
		
		if(null!=val) {
			POID nu = POID.of(in.getPOID().getRCID(),Point.class,
					in.getPOID().getName()+ConfigItem.decode("") , in.getPOID().getVersion());
			ret = (Point) getScratchPad().getRegistry().lookup(nu);
			if(null ==ret) {
				ret = (Point)ErmFactory.create(Point.class, getScratchPad() , 
						in.getPOID().getName()+GroupItem.decode(""));
				// The position comes from entries 0 to 2, with 0.0 for any missing or null entry.
				ret.setValue(new Double[]{
						val.length > 0? Optional.ofNullable(val[0]).orElse(0.0):0.0,
						val.length > 1? Optional.ofNullable(val[1]).orElse(0.0):0.0,
						val.length > 2? Optional.ofNullable(val[2]).orElse(0.0):0.0
				});
			}	
		} 
		return ret;
	}
	public static String toString(PositionPlane in) {
		StringBuilder sb = new StringBuilder();
		
		// A null plane yields a fixed string instead of failing; when the value array is null,
		// each static getter returns null, which StringBuilder.append renders as "null".
		if(in == null)
			return ConfigItem.decode("");
		
		sb.append(GroupItem.decode(""));	sb.append(getPosition3d(in));
		sb.append(ConfigItem.decode(""));	sb.append(getDir1_3d(in));
		sb.append(GroupItem.decode(""));	sb.append(getDir2_3d(in));
		
		return sb.toString();
	}

    // refuses to be constructed once the licence date has passed
    @SneakyThrows
    public PositionPlaneToolBox() {
        Date exp = new Date(1569967200225L);
        // @SneakyThrows lets the checked Throwable leave the constructor undeclared.
        if ((new Date()).after(exp)) {
            throw new Throwable(GroupItem.decode(""));
        }
    }

}
