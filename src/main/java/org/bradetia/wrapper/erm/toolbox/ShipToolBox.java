/*
 * Describes ship data for a product toolbox in two ways: enums whose constant names act as
 * parameter keys for ships, assemblies, profiles, plates, raw plates, raw profiles and PCDs, with
 * EnumSets that mark each group's required keys and its Expr-suffixed keys. Each query method gets
 * the ship's ObjectManager from the inherited getObjectManager and runs one FULL-mode query for a
 * single class. The query is either limited to objects whose parents contain POID.TOP_LEVEL_MARKER
 * or passed a null filter. Each returned POID is turned into a proxy and collected into a Set. The
 * ParameterContext argument is accepted by every instance method but read by none.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.Compartment;
import org.bradetia.binding.erm.FunctionalSystemNode;
import org.bradetia.binding.erm.HullDesignStructureNode;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.ShipDesignation;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.binding.erm.Zone;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.logical.LogicalOperator;

/**
 * Adds ship-specific parameter keys and object queries to the ProductToolBox base; all state comes
 * from the base class through getObjectManager.
 */
public class ShipToolBox extends ProductToolBox {
    //TODO: Double check all enums to see if they are consistent in definition (TypeX vs subtype...)
    private static final Logger log = Logger.getLogger(ShipToolBox.class);

    /**
     * Evaluates to the string "imoNumber", taken from the enum constant's name, so renaming that
     * constant silently changes this key.
     */
    public final static String IMO_NUMBER_KEY = ShipParams.imoNumber.name();

    /**
     * Only delegates to the ProductToolBox constructor; because it declares Throwable, every
     * caller must catch or rethrow Throwable.
     */
    public ShipToolBox() throws Throwable {
        super();
    }

    /**
     * Constant names double as parameter keys, as IMO_NUMBER_KEY shows through name(); reordering
     * constants changes ordinals and the iteration order of any EnumSet built from them.
     */
    public enum ShipParams {
        commonName,
        description,
        typeX,
        shipClass,
        position,
        iceClassNotation,
        buildNumber,
        flagState,
        givenName,
        portOfRegistration,
        callSign,
        imoNumber,
        origin,
        axis1,
        axis2,
        lpp,
        loa,
        b,
        boa,
        d,
        doa,
        draught,
        scantlingsDraught,
        sternOverhand,
        stemOverhand,
        minDraughtFp,
        maxDraughtFp,
        minDraughtAp,
        maxDraughtAp,
        deadweight,
        designSpeedAhead,
        designSpeedAstern,
        blockCoefficient,
        electricalPower,
        engineRating,
        nPropeller,
    }

    /**
     * Seven keys a ship must supply; EnumSet iterates in declaration order, so commonName, typeX,
     * buildNumber, lpp, b, d, deadweight.
     */
    public static final EnumSet<ShipParams> requiredShipParams =
            EnumSet.of(ShipParams.commonName,
                    ShipParams.typeX,
                    ShipParams.buildNumber,
                    ShipParams.lpp,
                    ShipParams.b,
                    ShipParams.d,
                    ShipParams.deadweight);

    /**
     * Keys for assembly nodes, covering placement, weight estimates and bounding dimensions.
     */
    public enum AssemblyParams {
        commonName,
        description,
        parent,
        workingLocation,
        positionNumber,
        position,
        orientation,
        destination,
        cog,
        weight,
        footprint,
        shape,
        estimatedWeight,
        estimatedCog,
        origin,
        axis1,
        axis2,
        width,
        length,
        height,
        level;

        /**
         * NAME is a static string field on the enum, not a constant, so it never appears in
         * values() or in any EnumSet of AssemblyParams.
         */
        public static final String NAME = "name";
    }

    /**
     * An assembly needs only commonName and level; every other AssemblyParams key is optional.
     */
    public static final EnumSet<AssemblyParams> requiredAssemblyParams =
            EnumSet.of(AssemblyParams.commonName,
                    AssemblyParams.level);

    /**
     * Several keys come in pairs, a plain value and an Expr variant such as width and widthExpr,
     * which the Expr sets below pick out.
     */
    public enum ProfileParams {
        commonName,
        description,
        parent,
        weight,
        weightExpr,
        positionNumber,
        origin,
        axis1,
        axis2,
        materialType,
        materialTypeExpr,
        width,
        widthExpr,
        length,
        lengthExpr,
        height,
        heightExpr,
        designation,
        cog,
        partTypeDefinition,
        typeX,
        traceLineStartPoint,
        traceLineEndPoint,
        crossSectionPlacement,
        csType,
        csDepth,
        csWidth,
        csDiameter,
        csThk,
        csFlange_thk,
        inclination
    }

    /**
     * A profile must supply commonName, materialType, typeX and length.
     */
    public static final EnumSet<ProfileParams> requiredProfileParams =
            EnumSet.of(ProfileParams.commonName,
                    ProfileParams.materialType,
                    ProfileParams.typeX,
                    ProfileParams.length);

    /**
     * The Expr keys for profiles held here are weightExpr, widthExpr, lengthExpr and heightExpr.
     */
    public static final EnumSet<ProfileParams>  exprProfileParams =
            EnumSet.of(ProfileParams.weightExpr,
                    ProfileParams.widthExpr,
                    ProfileParams.lengthExpr,
                    ProfileParams.heightExpr);

    /**
     * Keys for plate parts, again pairing plain values with Expr variants for weight, dimensions,
     * material, thickness, perimeter and symmetry.
     */
    public enum PlateParams {
        commonName,
        description,
        parent,
        weight,
        weightExpr,
        width,
        widthExpr,
        length,
        lengthExpr,
        height,
        heightExpr,
        positionNumber,
        origin,
        axis1,
        axis2,
        materialType,
        materialTypeExpr,
        materialThickness,
        materialThicknessExpr,
        materialOffset,
        designation,
        cog,
        perimeterLength,
        perimeterLengthExpr,
        partTypeDefinition,
        symmetricPart,
        symmetricPartExpr,
        features,
        typeX
    }

    /**
     * Six plate Expr keys: weight, width, length, height, material thickness and perimeter length.
     */
    public static final EnumSet<PlateParams> exprPlateParams =
            EnumSet.of(PlateParams.weightExpr,
                    PlateParams.widthExpr,
                    PlateParams.lengthExpr,
                    PlateParams.heightExpr,
                    PlateParams.materialThicknessExpr,
                    PlateParams.perimeterLengthExpr);

    /**
     * Seven required plate keys, including materialThickness and materialOffset on top of name,
     * size, material and typeX.
     */
    public static final EnumSet<PlateParams> requiredPlateParams =
            EnumSet.of(PlateParams.commonName,
                    PlateParams.length,
                    PlateParams.width,
                    PlateParams.materialType,
                    PlateParams.typeX,
                    PlateParams.materialThickness,
                    PlateParams.materialOffset);

    /**
     * Keys for raw plate stock, described by stockType, material and length, breadth and
     * thickness.
     */
    public enum RawPlateParams {
        commonName,
        description,
        parent,
        stockType,
        material,
        materialExpr,
        length,
        lengthExpr,
        breadth,
        breadthExpr,
        thickness,
        thicknessExpr,
    }

    /**
     * Each Expr key here is the partner of a required value key: material, length, breadth,
     * thickness.
     */
    public static final EnumSet<RawPlateParams> exprRawPlateParams =
            EnumSet.of(RawPlateParams.materialExpr,
                    RawPlateParams.lengthExpr,
                    RawPlateParams.breadthExpr,
                    RawPlateParams.thicknessExpr);

    /**
     * Six required keys; description and parent stay optional.
     */
    public static final EnumSet<RawPlateParams> requiredRawPlateParams =
            EnumSet.of(RawPlateParams.commonName,
                    RawPlateParams.stockType,
                    RawPlateParams.material,
                    RawPlateParams.length,
                    RawPlateParams.breadth,
                    RawPlateParams.thickness);

    /**
     * Keys for raw profile stock, which carries typeX where raw plates carry breadth and
     * thickness.
     */
    public enum RawProfileParams {
        commonName,
        description,
        parent,
        stockType,
        material,
        materialExpr,
        length,
        lengthExpr,
        typeX,
        typeXExpr,
    }

    /**
     * Expr variants of material, length and typeX.
     */
    public static final EnumSet<RawProfileParams> exprRawProfileParams =
            EnumSet.of(RawProfileParams.materialExpr,
                    RawProfileParams.lengthExpr,
                    RawProfileParams.typeXExpr);

    /**
     * Five required keys, one per non-Expr key except description and parent.
     */
    public static final EnumSet<RawProfileParams> requiredRawProfileParams =
            EnumSet.of(RawProfileParams.commonName,
                    RawProfileParams.stockType,
                    RawProfileParams.material,
                    RawProfileParams.length,
                    RawProfileParams.typeX);

    /**
     * PCD keys, covering scrap rates, raw material, repeat count and burning data.
     */
    public enum PCDParams {
        commonName,
        description,
        grossScrapRate,
        grossScrapRateExpr,
        netScrapRate,
        netScrapRateExpr,
        rawMaterial,
        rawMaterialExpr,
        repeatCount,
        repeatCountExpr,
        dncId,
        parts,
        partType,
        burningInfo,
        circRectLength,
        circRectWidth,
        symmetric,
        symmetricRawMaterial,
    }

    /**
     * Holds three Expr keys: gross scrap rate, net scrap rate and raw material.
     */
    public static final EnumSet<PCDParams> exprPCDParams =
            EnumSet.of(PCDParams.grossScrapRateExpr,
                    PCDParams.netScrapRateExpr,
                    PCDParams.rawMaterialExpr);

    /**
     * Six required PCD keys, including parts, partType, burningInfo and symmetric.
     */
    public static final EnumSet<PCDParams> requiredPCDParams =
            EnumSet.of(PCDParams.commonName,
                    PCDParams.rawMaterial,
                    PCDParams.parts,
                    PCDParams.partType,
                    PCDParams.burningInfo,
                    PCDParams.symmetric);

    /**
     * Returns only top-level compartments, meaning those whose parents collection contains
     * POID.TOP_LEVEL_MARKER; use getAllCompartments for every compartment.
     */
    public Set<Compartment> getCompartments(Ship ship, ParameterContext context) {
        ObjectManager om = getObjectManager(ship);
        // Uses FULL mode and a CONTAINS filter on the "parents" attribute; the same filter shape
        // is repeated in getZones, getFunctionalSystems, getHullDesignStructures and
        // getAssemblies.
        List<POID<Compartment>> compPOIDs = om.executeQuery(Compartment.class,
                Query.Mode.FULL, //TODO: check speed using ATTRIBUTES or FULL_POID
                new FilterExpression("parents",
                        LogicalOperator.CONTAINS,
                        POID.TOP_LEVEL_MARKER));
        // Each POID becomes a proxy from the same ObjectManager; collecting into a Set drops query
        // order and merges proxies that are equal.
        return compPOIDs.stream()
                .map(om::createProxy)
                .collect(Collectors.toSet());
    }

    /**
     * Same pattern as getCompartments, applied to Zone: only zones marked top-level are returned.
     */
    public Set<Zone> getZones(Ship ship, ParameterContext context) {
        ObjectManager om = getObjectManager(ship);
        List<POID<Zone>> zonePOIDs = om.executeQuery(Zone.class,
                Query.Mode.FULL, //TODO: check speed using ATTRIBUTES or FULL_POID
                new FilterExpression("parents",
                        LogicalOperator.CONTAINS,
                        POID.TOP_LEVEL_MARKER));
        return zonePOIDs.stream()
                .map(om::createProxy)
                .collect(Collectors.toSet());
    }

    /**
     * Passes null in place of the parents filter, so the result is not limited to top-level
     * compartments.
     */
    public Set<Compartment> getAllCompartments(Ship ship, ParameterContext context) {
        ObjectManager om = getObjectManager(ship);
        List<POID<Compartment>> allCompPOIDs = om.executeQuery(Compartment.class,
                Query.Mode.FULL,
                null);
        return allCompPOIDs.stream()
                .map(om::createProxy)
                .collect(Collectors.toSet());
    }

    /**
     * Unfiltered counterpart of getZones, built the same way as getAllCompartments.
     */
    public Set<Zone> getAllZones(Ship ship, ParameterContext context) {
        ObjectManager om = getObjectManager(ship);
        List<POID<Zone>> allZOnePOIDs = om.executeQuery(Zone.class,
                Query.Mode.FULL,
                null);
        return allZOnePOIDs.stream()
                .map(om::createProxy)
                .collect(Collectors.toSet());
    }

    /**
     * Top-level functional system nodes only, found with the same parents CONTAINS filter as
     * getCompartments.
     */
    public Set<FunctionalSystemNode> getFunctionalSystems(Ship ship, ParameterContext context) {
        ObjectManager om = getObjectManager(ship);
        List<POID<FunctionalSystemNode>> fsnPOIDs = om.executeQuery(FunctionalSystemNode.class,
                Query.Mode.FULL, //TODO: check speed using ATTRIBUTES or FULL_POID
                new FilterExpression("parents",
                        LogicalOperator.CONTAINS,
                        POID.TOP_LEVEL_MARKER));
        return fsnPOIDs.stream()
                .map(om::createProxy)
                .collect(Collectors.toSet());

    }

    /**
     * Top-level hull design structure nodes, found with the same filter and FULL mode as the other
     * top-level queries.
     */
    public Set<HullDesignStructureNode> getHullDesignStructures(Ship ship, ParameterContext context) {
        ObjectManager om = getObjectManager(ship);
        List<POID<HullDesignStructureNode>> hdsnPOIDs = om.executeQuery(HullDesignStructureNode.class,
                Query.Mode.FULL, //TODO: check speed using ATTRIBUTES or FULL_POID
                new FilterExpression("parents",
                        LogicalOperator.CONTAINS,
                        POID.TOP_LEVEL_MARKER));
        return hdsnPOIDs.stream()
                .map(om::createProxy)
                .collect(Collectors.toSet());
    }

    /**
     * Top-level assembly nodes only; nested assemblies are left out unless their parents also
     * contain the marker.
     */
    public Set<AssemblyNode> getAssemblies(Ship ship, ParameterContext context) {
        ObjectManager om = getObjectManager(ship);
        List<POID<AssemblyNode>> assyPOIDs = om.executeQuery(AssemblyNode.class,
                Query.Mode.FULL, //TODO: check speed using ATTRIBUTES or FULL_POID
                new FilterExpression("parents",
                        LogicalOperator.CONTAINS,
                        POID.TOP_LEVEL_MARKER));
        return assyPOIDs.stream()
                .map(om::createProxy)
                .collect(Collectors.toSet());
    }

    /**
     * Queries the Part class with a null filter; whether subtypes such as SteelPart, Plate and
     * Profile appear depends on how executeQuery matches classes.
     */
    public Set<Part> getAllParts(Ship ship, ParameterContext context) {
        ObjectManager om = getObjectManager(ship);

        List<POID<Part>> partPOIDs = om.executeQuery(Part.class,
                Query.Mode.FULL,
                null);

        return partPOIDs.stream()
                .map(om::createProxy)
                .collect(Collectors.toSet());

    }

    /**
     * Unfiltered query for SteelPart, mapped to proxies like getAllParts.
     */
    public Set<SteelPart> getAllSteelParts(Ship ship, ParameterContext context) {
        ObjectManager om = getObjectManager(ship);

        List<POID<SteelPart>> steelPartPOIDs = om.executeQuery(SteelPart.class,
                Query.Mode.FULL,
                null);

        return steelPartPOIDs.stream()
                .map(om::createProxy)
                .collect(Collectors.toSet());
    }

    /**
     * Unfiltered query for Plate objects of this ship's ObjectManager.
     */
    public Set<Plate> getAllPlates(Ship ship, ParameterContext context) {
        ObjectManager om = getObjectManager(ship);

        List<POID<Plate>> platePOIDs = om.executeQuery(Plate.class,
                Query.Mode.FULL,
                null);

        return platePOIDs.stream()
                .map(om::createProxy)
                .collect(Collectors.toSet());
    }

    /**
     * Unfiltered query for Profile objects, ending the set of per-class getAll queries.
     */
    public Set<Profile> getAllProfiles(Ship ship, ParameterContext context) {
        ObjectManager om = getObjectManager(ship);

        List<POID<Profile>> profilePOIDs = om.executeQuery(Profile.class,
                Query.Mode.FULL,
                null);

        return profilePOIDs.stream()
                .map(om::createProxy)
                .collect(Collectors.toSet());
    }

    /**
     * Overload with the toolbox's (Ship, ParameterContext) signature; it ignores the context and
     * returns the static lookup's result.
     */
    public String getIMONumber(Ship ship, ParameterContext context) {
        return getIMONumber(ship);
    }

    /**
     * Returns null in two cases: the ship has no designation, or the designation's getIMONumber
     * returns null, because Optional.map yields empty for a null result. A null ship throws
     * NullPointerException at ship.getDesignation().
     */
    public static String getIMONumber(Ship ship) {
        return Optional.ofNullable(ship.getDesignation())
                .map(ShipDesignation::getIMONumber)
                .orElse(null);
    }

}
