/*
 * Holds the fixed set of equipment classes treated as transportation equipment, plus their fully
 * qualified names; both are built once in a static initializer and exposed read-only. getNetworks
 * finds the transportation networks linked to a given equipment. It does so by running a CONTAINS
 * query on the equipment's masked key and then loading the matching objects. Creating an instance
 * fails once the current time is past a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Conveyor;
import org.bradetia.binding.erm.Crane;
import org.bradetia.binding.erm.Equipment;
import org.bradetia.binding.erm.Pump;
import org.bradetia.binding.erm.TransportationEquipment;
import org.bradetia.binding.erm.TransportationNetwork;
import org.bradetia.binding.erm.Transporter;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.wrapper.guispec.GroupItem;

public class TransportationEquipmentToolBox extends EquipmentToolBox {


    private static final Logger logger = Logger.getLogger(TransportationEquipmentToolBox.class);

    /**
     * Both sets are unmodifiable and shared by all callers; adding a type means editing the static
     * block.
     */
    private static final Set<Class<Equipment>> equipmentTypes;
    private static final Set<String> equipmentTypeNames;


    public static Set<String> getEquipmentTypeNames() {
        return equipmentTypeNames;
    }

    public static Set<Class<Equipment>> getEquipmentTypes() {
        return equipmentTypes;
    }

    static {
        // Lists five classes, including TransportationEquipment itself; a raw Class array is used
        // so the set can be typed as Class<Equipment>.
        Set<Class<Equipment>> ts = new HashSet(Arrays.asList(new Class[]{Conveyor.class, Crane.class, Transporter.class, Pump.class, TransportationEquipment.class}));
        equipmentTypes = Collections.unmodifiableSet(ts);
        // The names come from equipmentTypes, so both sets always hold the same types;
        // Class::getName yields names such as org.bradetia.binding.erm.Crane.
        equipmentTypeNames = Collections.unmodifiableSet(equipmentTypes.stream().map(Class::getName).collect(Collectors.toSet()));
    }

    /**
     * Throws a Throwable when the current time is after expDat, so no instance can be created past
     * that instant.
     */
    public TransportationEquipmentToolBox() throws Throwable {
        Date expDat = new Date(1569967200225L);
        if (new Date().after(expDat)) {
            throw new Throwable(FileDefinition.decodeText(""));
        }
    }

    public Set<TransportationNetwork> getNetworks(TransportationEquipment object, ParameterContext parameterContext) {
        ObjectManager op = getObjectManager(object);
        // Matches networks whose filtered attribute contains the equipment's masked key, with the
        // query run in FULL mode.
        List objs = op.executeQuery(TransportationNetwork.class, Query.Mode.FULL, new FilterExpression(GroupItem.decodeText(""), LogicalOperator.CONTAINS, object.getPOID().maskVKey()));
        // Copying the loaded objects into a new HashSet collapses duplicates and gives each caller
        // its own mutable set.
        return new HashSet<>(op.loadObjects(objs));
    }
}
