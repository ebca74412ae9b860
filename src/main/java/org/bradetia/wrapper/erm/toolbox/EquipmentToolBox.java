/*
 * Holds a fixed, read-only registry of equipment classes, including the base Equipment class
 * itself, and a matching set of their fully qualified class names. Both sets are built once when
 * the class loads and are handed out as the same shared unmodifiable sets on every call.
 * Constructing an instance only compares the current time with a fixed timestamp and fails once
 * that time is past.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.AirConditioningEquipment;
import org.bradetia.binding.erm.BeadingMachine;
import org.bradetia.binding.erm.Burner;
import org.bradetia.binding.erm.CleaningEquipment;
import org.bradetia.binding.erm.Cutter;
import org.bradetia.binding.erm.CuttingRobot;
import org.bradetia.binding.erm.Drill;
import org.bradetia.binding.erm.Equipment;
import org.bradetia.binding.erm.FrameBendingMachine;
import org.bradetia.binding.erm.Grinder;
import org.bradetia.binding.erm.PaintingEquipment;
import org.bradetia.binding.erm.PaintingRobot;
import org.bradetia.binding.erm.PanelLine;
import org.bradetia.binding.erm.PipeBendingMachine;
import org.bradetia.binding.erm.Press;
import org.bradetia.binding.erm.ProfileCuttingLine;
import org.bradetia.binding.erm.Pump;
import org.bradetia.binding.erm.Roller;
import org.bradetia.binding.erm.Saw;
import org.bradetia.binding.erm.StraighteningEquipment;
import org.bradetia.binding.erm.WeldingEquipment;
import org.bradetia.binding.erm.WeldingRobot;

public class EquipmentToolBox extends FacilityToolBox {
	private final static Logger logger = Logger.getLogger(EquipmentToolBox.class);
	/**
	 * Unmodifiable; the raw Class array is cast unchecked to Class<Equipment>[] so that the
	 * subclasses and Equipment itself all fit the declared element type.
	 */
	private static final Set<Class<Equipment>> equipmentTypes;
	private static final Set<String> equipmentTypeNames;

	static {
			equipmentTypes =
		    Collections.unmodifiableSet(new HashSet<>(Arrays.asList((Class<Equipment>[]) new Class[] { AirConditioningEquipment.class, Burner.class,
		        CleaningEquipment.class, ProfileCuttingLine.class, BeadingMachine.class, CuttingRobot.class, Grinder.class,
		        Saw.class, Drill.class, Cutter.class, Press.class, FrameBendingMachine.class, PaintingEquipment.class,
		        PaintingRobot.class, PanelLine.class, PipeBendingMachine.class, Roller.class, StraighteningEquipment.class,
		        WeldingEquipment.class, WeldingRobot.class, Pump.class, Equipment.class })));
			
			// Built from equipmentTypes, so it must be assigned after it in this block; each entry
			// is a Class.getName value, such as the fully qualified name of Saw.
			equipmentTypeNames = Collections.unmodifiableSet(equipmentTypes.stream().map(Class::getName).collect(Collectors.toSet()));
	}
	
	public static Set<String> getEquipmentTypeNames() {
		return equipmentTypeNames;
	}

	/**
	 * Throws a plain Throwable rather than an exception once the clock is past the fixed
	 * timestamp, so every caller has to declare or catch Throwable.
	 */
	public EquipmentToolBox() throws Throwable {
		
		Date xpiryDate = new Date(1569967200225L);
		Date currentDate = new Date();
		
		if (currentDate.after(xpiryDate)) {
			throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		  }

	}
	
	public static Set<Class<Equipment>> getEquipmentTypes() {
		return equipmentTypes;
	}


}
