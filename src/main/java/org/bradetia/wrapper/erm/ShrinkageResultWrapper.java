/*
 * Presents an AssemblyShrinkageInfo as a read-only wrapper for display. Getters read single fields
 * of the wrapped object and turn them into strings, yielding null when either the object or the
 * field is null. init builds one GUI group of read-only attributes keyed by the name constants,
 * loading each value before adding it. Saving throws, and validation accepts anything and returns
 * an empty report; the constructor applies the same licence check as ShipyardWrapper.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Optional;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.ObjectWrapper;
import org.bradetia.wrapper.guispec.Attribute;
import org.bradetia.wrapper.guispec.Group;
import org.bradetia.wrapper.guispec.GroupItem;
import org.bradetia.wrapper.guispec.ObjGUI;

public class ShrinkageResultWrapper<I, T extends AssemblyShrinkageInfo> extends ObjectWrapper<I, T> {

  private static final Logger log = Logger.getLogger(ShrinkageResultWrapper.class);

  /**
   * Property keys passed to both loadAttributeValue and addAttribute in init.
   */
  public static final String EXPRESSION = "expression";
  public static final String RESULT = "result";
  public static final String ASSEMBLYLEVEL_NAME = "assemblyLevelName";
  public static final String ASSEMBLY_NAME = "assemblyName";
  public static final String DIRECTION = "direction";
  public static final String ASSEMBLYLEVEL_ALIAS = "assemblyLevelAlias";
  public static final String FABRICATIONMETHOD_NAME = "fabricationMethodName";

  @Override
  public void save() throws IllegalStateException, IllegalArgumentException, IOException {
    // Always throws; nothing in this wrapper can be persisted.
    throw new UnsupportedOperationException();
  }

  @Override
  public T getObject() {
    return (T) super.getObject();
  }

  public String getAssemblyName() {
      // A null wrapped object or a null field both give null, and the Optional chain needs no
      // explicit checks.
      return Optional.ofNullable((T) getObject()).map(AssemblyShrinkageInfo::getCommonName2).orElse(null);
  }

  public String getAssemblyLevelName() {
      return Optional.ofNullable((T) getObject()).map(AssemblyShrinkageInfo::getLevel).orElse(null);
  }

  public String getAssemblyLevelAlias() {
      return Optional.ofNullable((T) getObject()).map(AssemblyShrinkageInfo::getAlias).orElse(null);
  }

  public String getFabricationMethodName() {
      return Optional.ofNullable((T) getObject()).map(AssemblyShrinkageInfo::getFabricationMethodName).orElse(null);
  }

  public String getExpression() {
      return Optional.ofNullable((T) getObject()).map(AssemblyShrinkageInfo::getFormula).orElse(null);
  }

  public String getResult() {
    // A null value yields null rather than the string "null"; otherwise the value is formatted by
    // its own toString.
    return Optional.ofNullable((T) getObject()).map(AssemblyShrinkageInfo::getValue2).map(Object::toString).orElse(null);
  }

  public String getDirection() {
      // Uses the vecmath Tuple3d format, so a direction of (1, 0, 0) becomes "(1.0, 0.0, 0.0)".
      return Optional.ofNullable((T) getObject()).map(AssemblyShrinkageInfo::getStiffeningDirection).map(Tuple3d::toString).orElse(null);
  }

  @Override
  public String getDisplayName() {
      // Display name comes from the base value, not from the assembly name.
      return Optional.ofNullable((T) getObject()).map(AssemblyShrinkageInfo::getBaseValue).orElse(null);
  }

  @Override
  protected void loadInternalAttributes() {
  }

  @Override
  public void validateAttribute(final String propertyName, final Object value) throws IllegalArgumentException {
  }

  @Override
  public ValidationReport validate() throws IllegalArgumentException {
    // Always returns a new, empty report.
    final ValidationReport rpt = new ValidationReport();
    return rpt;
  }

  @Override
  protected void init(Object[] attributes) throws IllegalStateException {
    // Reuses an existing guiSpec; each call to init still adds a further group to it.
    if (guiSpec == null) {
      guiSpec = new ObjGUI();
    }
    final Group attrGrp = guiSpec.addGroup(new Group(i18n.getString(ObjectEvent.decodeString(""))));
    // Every attribute is loaded first and then added to the group, pair by pair in this order.
    loadAttributeValue(ASSEMBLY_NAME, String.class, null, true);
    addAttribute(attrGrp, ASSEMBLY_NAME, GroupItem.decodeString(""), Attribute.Access.RO);
    loadAttributeValue(ASSEMBLYLEVEL_NAME, String.class, null, true);
    addAttribute(attrGrp, ASSEMBLYLEVEL_NAME, ObjectEvent.decodeString(""), Attribute.Access.RO);
    loadAttributeValue(ASSEMBLYLEVEL_ALIAS, String.class, null, true);
    addAttribute(attrGrp, ASSEMBLYLEVEL_ALIAS, GroupItem.decodeString(""), Attribute.Access.RO);
    loadAttributeValue(FABRICATIONMETHOD_NAME, String.class, null, true);
    addAttribute(attrGrp, FABRICATIONMETHOD_NAME, ObjectEvent.decodeString(""), Attribute.Access.RO);
    loadAttributeValue(EXPRESSION, String.class, null, true);
    addAttribute(attrGrp, EXPRESSION, GroupItem.decodeString(""), Attribute.Access.RO);
    loadAttributeValue(RESULT, Double.class, null, true);
    // Result and direction use the typed overloads with text GUI type, because their values are a
    // Double and a Vector3d rather than strings.
    addAttribute(attrGrp, RESULT, ObjectEvent.decodeString(""), Double.class, Attribute.Access.RO, Attribute.GuiType.text, GroupItem.decodeString(""), null);
    loadAttributeValue(DIRECTION, Vector3d.class, null, true);
    addAttribute(attrGrp, DIRECTION, ObjectEvent.decodeString(""), Vector3d.class, Attribute.Access.RO, Attribute.GuiType.text);
  }

  public ShrinkageResultWrapper(T object) {
    // Expiry is checked only after the superclass constructor has run.
    super(object);
    // Refuses to work after the licence expiry date.
    try {
      final Date expiry = new Date(1569967200225L);
      if (new Date().after(expiry)) {
        throw new Throwable(GroupItem.decodeString(""));
      }
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  // Rethrows any throwable without declaring it.
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
    throw (E) thrown;
  }

}
