/*
 * Resolves the numeric and text values of work-effort rule parameters by reading attributes from
 * the information objects held in a ParameterContext. A qualified name such as "Plate.width" is
 * split into an Identifier and a Params member. Its value is then summed over the context's child
 * objects, counted from them, or read from a single object. A bare name such as "length" is read
 * from the parent context object. Burner values and the average speeds are read from the facility
 * in use, and type names come from the plate or profile being evaluated. Every attribute is read
 * by calling its public getter through reflection in extractValue.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.StructureNode;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.component.formula.DefaultParameter;
import org.bradetia.component.formula.Parameter;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.lang.DoubleMeasure;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.StringHelper;

public class WorkEffortRuleSetToolBox extends RuleSetToolBox {
    private static final Logger log = Logger.getLogger(WorkEffortRuleSetToolBox.class);
    /*
	Constants
	 */
    /**
     * name of main <code>RuleSet</code> in <code>GlobalProperties</code>.
     */
    public static final String GLOBAL_WORKEFFORT_RULESET = "workContent";

    /**
     * Names of the parameters this toolbox handles, kept sorted by the TreeSet; adding a name a
     * second time leaves the set unchanged.
     */
    public static final Set<String> workEffortParameterNames = new TreeSet<String>();

    static {
        //Part
        workEffortParameterNames.add("Part.weight");
        workEffortParameterNames.add("weight");
        // erst in Part verfügbar
        workEffortParameterNames.add("Part.totalLength");
        workEffortParameterNames.add("Part.totalWidth");
        workEffortParameterNames.add("Part.totalHeight");
        workEffortParameterNames.add("Part.count");

        // erst in Assembly verfügbar
        workEffortParameterNames.add("Assembly.length");
        workEffortParameterNames.add("Assembly.width");
        workEffortParameterNames.add("Assembly.height");
        workEffortParameterNames.add("Assembly.count");
        workEffortParameterNames.add("Assembly.totalWeldLength");

        // BeamMember, Plate, PlateMember, Profile, ProfileMember
        workEffortParameterNames.add("length");
        workEffortParameterNames.add("width");
        workEffortParameterNames.add("height");

        //Plate
        workEffortParameterNames.add("Plate.typeX");
        workEffortParameterNames.add("Plate.materialThickness");
        workEffortParameterNames.add("materialThickness");
        workEffortParameterNames.add("Plate.materialType");
        workEffortParameterNames.add("materialType");
        workEffortParameterNames.add("Plate.perimeterLength");
        workEffortParameterNames.add("Plate.count");

        //Beam
        workEffortParameterNames.add("Profile.length");
        workEffortParameterNames.add("Profile.inclination");
        workEffortParameterNames.add("Profile.typeX");
        workEffortParameterNames.add("Profile.count");
        workEffortParameterNames.add("ProfileCrossSection.typeX");

        //Burner
        workEffortParameterNames.add("Burner.avgCuttingSpeed");
        workEffortParameterNames.add("avgCuttingSpeed");
        workEffortParameterNames.add("Burner.avgIdleSpeed");
        workEffortParameterNames.add("avgIdleSpeed");
        workEffortParameterNames.add("Burner.avgMarkingSpeed");
        workEffortParameterNames.add("avgMarkingSpeed");

        //SubAssembly
        workEffortParameterNames.add("SubAssembly.length");
        workEffortParameterNames.add("SubAssembly.height");
        workEffortParameterNames.add("SubAssembly.width");
        workEffortParameterNames.add("SubAssembly.mass");
        workEffortParameterNames.add("SubAssembly.count");

        //Burner
        workEffortParameterNames.add("Burner.avgIdleSpeed");
        workEffortParameterNames.add("avgIdleSpeed");
        workEffortParameterNames.add("Burner.avgMarkingSpeed");
        workEffortParameterNames.add("avgMarkingSpeed");

    }


    /*
    Enums
     */
    public static enum Params {
        height, length, width, weight,
        avgCuttingSpeed, avgIdleSpeed, avgMarkingSpeed,
        materialThickness, materialType,
        perimeterLength, typeX, inclination,
        Assemblylength, Assemblyheight, Assemblywidth, Assemblyweight, AssemblytotalWeldLength,
        Partheight, Partlength, Partwidth, Partweight, totalLength, totalWeight, totalHeight, totalBreadth, count, totalWeldLength,
        totalWidth, mass
    }

    /**
     * Matches the text before the dot of a qualified parameter; a prefix not listed here, for
     * example "Beam", makes valueOf throw IllegalArgumentException.
     */
    public static enum Identifier {
        Assembly, Part, Plate, Profile, Burner, SubAssembly, ProfileCrossSection
    }


    @Override
    public Parameter evaluateParameter(RuleSet ruleSet, org.bradetia.binding.erm.Parameter parameter, ParameterContext context) {
        // The object name of the parameter's POID is the name being resolved, so it must have the
        // form "Ident.param" or be a bare Params name.
        String parameterName = parameter.getPOID().getObjectName();

        return evaluateParameter(ruleSet, parameterName, context);
    }

    public Parameter evaluateParameter(RuleSet ruleSet, String evalParameter, ParameterContext context) {
        // A null context leaves all four objects null; the qualified path then uses no children,
        // and the bare path returns the default value.
        InformationObject targetObject = context == null ? null : (InformationObject) context.get("$targetIO");
        InformationObject usedFacility = context == null ? null : (InformationObject) context.get("$usedFacility");
        InformationObject contextObj = context == null ? null : (InformationObject) context.get("$parentContextObject");
        InformationObject evaluatingObj = context == null ? null : (InformationObject) context.get("$currentEvaluatedObject");

        // The value starts as the system default for measures, and every early return hands it
        // back unchanged.
        DefaultParameter parameter = new DefaultParameter(evalParameter, ParameterToolBox.getParameterSystemDefaultValue(ValueType.T_MEASURE));
        // Splitting on a literal dot turns "Plate.materialThickness" into ["Plate",
        // "materialThickness"]; only the first two parts are used.
        String[] strArg = evalParameter.split("\\.");
        Double value = 0.0;
        // When a parent context object is present, it replaces the target object for every later
        // lookup and log message.
        if (contextObj != null) targetObject = contextObj;
        if (strArg.length > 1) {
            //identifier = structureNodeParameter .Plate
            String ident = strArg[0];
            // valueOf runs outside the try block, so an unknown prefix propagates as
            // IllegalArgumentException and is not wrapped.
            Identifier identifier = Identifier.valueOf(ident);
            //param = structureNodeParameter .width
            String strParam = strArg[1];
            Params param = Params.valueOf(strParam);
            // The context stores the children untyped, so the cast is unchecked; a value of
            // another type fails only when it is used.
            Set<InformationObject> childsIOs = context == null ? null : (Set<InformationObject>) context.get("$childrenObjects");
            if (identifier.equals(Identifier.Burner)) {//e.g. Burner.avgSpeed and Stucture.avgSpeed are the same
                // Burner values come from the facility in use. Dropping the children locally forces
                // the single-object path and leaves the set held in the context untouched.
                targetObject = usedFacility;
                childsIOs = null;
            }
            try {
                // Type parameters are read from the object being evaluated, not from the target or
                // the children, and both read the typeX attribute.
                if (param.equals(Params.typeX) || param.equals(Params.materialType)) {
                    if (evaluatingObj == null) {
                        //nothing to be done here
                        return parameter;
                    }
                    Object objValue = null;
                    switch (param) {
                        case typeX:
                            // typeX yields the "value" attribute of the type, and materialType
                            // yields its "commonName"; any other object type leaves objValue null,
                            // so the default is returned.
                            if (evaluatingObj instanceof Plate) {
                                Plate plate = (Plate) evaluatingObj;
                                objValue = extractValue("value", plate.getTypeX());
                            } else if (evaluatingObj instanceof Profile) {
                                Profile profile = (Profile) evaluatingObj;
                                objValue = extractValue("value", profile.getTypeX());
                            }
                            if (objValue != null) {
                                parameter.setValue(objValue);
                                log.debug("evaluated parameter " + evalParameter
                                        + (ruleSet == null ? "" : " in RuleSet " + ruleSet.getPOID().getName())
                                        + (evaluatingObj == null ? "" : " with target " + evaluatingObj.getPOID().getName())
                                        + " to: " + parameter);
                            }
                            return parameter;
                        case materialType:
                            if (evaluatingObj instanceof Plate) {
                                Plate plate = (Plate) evaluatingObj;
                                objValue = extractValue("commonName", plate.getTypeX());
                            } else if (evaluatingObj instanceof Profile) {
                                Profile profile = (Profile) evaluatingObj;
                                objValue = extractValue("commonName", profile.getTypeX());
                            }
                            if (objValue != null) {
                                parameter.setValue(objValue);
                            }
                            log.debug("evaluated parameter " + evalParameter
                                    + (ruleSet == null ? "" : " in RuleSet " + ruleSet.getPOID().getName())
                                    + (evaluatingObj == null ? "" : " with target " + evaluatingObj.getPOID().getName())
                                    + " to: " + parameter);
                            return parameter;

                    }
                } else if (param.equals(Params.count)) {
                    // The count is the number of children, or 0 when there are none; three
                    // children give 3.0, and Burner.count always gives 0 because its children were
                    // dropped.
                    parameter.setValue(Optional.ofNullable(childsIOs)
                            .map(Set::size)
                            .orElse(0)
                            .doubleValue());

                    log.debug("evaluated parameter " + evalParameter
                            + (ruleSet == null ? "" : " in RuleSet " + ruleSet.getPOID().getName())
                            + (targetObject == null ? "" : " with target " + targetObject.getPOID().getName())
                            + " to: " + parameter);
                    return parameter;
                }

                // With children present, the value is the running sum over all of them; two plates
                // with widths 100 and 150 give 250.
                if (CollectionsHelper.isNotEmpty(childsIOs)) {
                    for (InformationObject child : childsIOs) {
                        Object extractedValue = extractValue(strParam, child);
                        // Any child whose getter does not return a DoubleMeasure aborts the whole
                        // evaluation rather than being skipped.
                        if (extractedValue instanceof DoubleMeasure) {
                            value += ((DoubleMeasure) extractedValue).doubleValue();
                            log.debug("Value of evaluated parameter " + evalParameter + " for object " + child.getCommonName() + " averages : " + value);
                        } else {
                            throw new IllegalStateException("Don't know how to handle " + (extractedValue == null ? "null" : extractedValue.getClass().getSimpleName()) + " objects.");
                        }
                    }
                } else {
                    // Without children, the single target object (or the facility for Burner)
                    // supplies the value directly.
                    Object extractedValue = extractValue(strParam, targetObject);
                    if (extractedValue instanceof DoubleMeasure) {
                        value = ((DoubleMeasure) extractedValue).doubleValue();
                    } else {
                        throw new IllegalStateException("Don't know how to handle " + (extractedValue == null ? "null" : extractedValue.getClass().getSimpleName()) + " objects.");
                    }
                }

            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | IllegalStateException ex) {
                // Reflection failures and the type check above are rethrown as one
                // IllegalStateException naming the attribute, with the cause kept.
                throw new IllegalStateException("Can't call getter method for param " + strParam, ex);
            }
            // The value is stored only after extraction has succeeded, so a failure never leaves a
            // partial sum in the parameter.
            parameter.setValue(value);
        } else { // Params are defined globally -- eg length, weight,...
            Params param = Params.valueOf(evalParameter);
            // The average speeds belong to the facility, so for these names the facility replaces
            // the parent context object.
            if (param.equals(Params.avgCuttingSpeed) || param.equals(Params.avgIdleSpeed) || param.equals(Params.avgMarkingSpeed)) {
                contextObj = usedFacility;
            }
            // A bare parameter has no target fallback: without a context object or facility, the
            // default value is returned.
            if (contextObj == null) {
                return parameter;
            }
            try {
                Object extractedValue = extractValue(evalParameter, contextObj);

                if (extractedValue instanceof DoubleMeasure) {
                    value = ((DoubleMeasure) extractedValue).doubleValue();
                    parameter.setValue(value);
                } else {
                    throw new IllegalStateException("Don't know how to handle " + extractedValue.getClass().getSimpleName() + " objects.");
                }

            } catch (Exception ex) {
                // Any failure, including a missing getter or a non-measure result, is logged at
                // info level, and the parameter keeps its default value.
                log.info("The contextObj " + contextObj.getCommonName() + " does not contain about get" + evalParameter + " method.");
            }
        }


        // This log is reached by both the qualified numeric path and the bare path; the type and
        // count cases return earlier.
        log.debug("evaluated parameter " + evalParameter
                + (ruleSet == null ? "" : " in RuleSet " + ruleSet.getPOID().getName())
                + (targetObject == null ? "" : " with target " + targetObject.getPOID().getName())
                + " to: " + parameter);
        return parameter;
    }

    /*
    Children
     */
    public List<POID<? extends InformationObject>> getChildrenForType(StructureNode parent, Class type) {
        AssemblyNodeToolBox instance = ToolBox.getInstance(AssemblyNodeToolBox.class);

        // Delegates to the static AssemblyNodeToolBox lookup with the parent's POID and the
        // requested type, passing false and null for the remaining arguments.
        return AssemblyNodeToolBox.getAllChildrenOfType(parent.getPOID(), type, false, null, null, null, null);
    }


    // Calls the getter of the named attribute on the object via reflection.
    private Object extractValue(String attrName, Object object) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class targetClass;
        try {
            // An early-bound object's API class is preferred for the lookup; any other object
            // fails the cast, and the catch falls back to its runtime class.
            targetClass = ((EarlyBoundObject) object).getAPIClass();
        } catch (Exception ex) {
            targetClass = object.getClass();
        }
        Method getter = null;
        if (getter == null) {
            // The getter name is "get" plus the attribute with its first letter upper-cased, so
            // "perimeterLength" becomes getPerimeterLength; getMethod finds only public methods,
            // including inherited ones.
            getter = targetClass.getMethod("get" + StringHelper.toFirstCharUpperCase(attrName));
        }
        // The getter is called with no arguments; an exception it throws arrives wrapped in
        // InvocationTargetException.
        return getter.invoke(object);
    }


}
