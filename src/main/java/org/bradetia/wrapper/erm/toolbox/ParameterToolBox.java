package org.bradetia.wrapper.erm.toolbox;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.measure.Measure;
import javax.measure.unit.Unit;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.component.formula.Parameter;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.objects.ProjectWorkingSet;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.NumberHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class ParameterToolBox extends InformationObjectToolBox
{

    private static final Logger logger = Logger.getLogger(ParameterToolBox.class);

    public static final Map<ValueType, Class> type2ClassMap = new EnumMap<>(ValueType.class);
    static {
        type2ClassMap.put(ValueType.T_BIG_DECIMAL, BigDecimal.class);
        type2ClassMap.put(ValueType.T_BINARY, byte[].class);
        type2ClassMap.put(ValueType.T_BOOLEAN, Boolean.TYPE);
        type2ClassMap.put(ValueType.T_BYTE, Byte.TYPE);
        type2ClassMap.put(ValueType.T_CHARACTER, Character.TYPE);
        type2ClassMap.put(ValueType.T_DATE, Date.class);
        type2ClassMap.put(ValueType.T_DOUBLE, Double.TYPE);
        type2ClassMap.put(ValueType.T_ENUM, Enum.class);
        type2ClassMap.put(ValueType.T_FLOAT, Float.TYPE);
        type2ClassMap.put(ValueType.T_INTEGER, Integer.TYPE);
        type2ClassMap.put(ValueType.T_LONG, Long.TYPE);
        type2ClassMap.put(ValueType.T_MEASURE, Measure.class);
        type2ClassMap.put(ValueType.T_POINT, Point3d.class);
        type2ClassMap.put(ValueType.T_SHORT, Short.TYPE);
        type2ClassMap.put(ValueType.T_STRING, String.class);
        type2ClassMap.put(ValueType.T_VECTOR, Vector3d.class);
    }

    /**
     * Retrieve the value of a parameter using valid rules from ruleset.
     */
    public Parameter getValue(org.bradetia.binding.erm.Parameter p, ParameterContext pc)
    {
        final RuleSet rs = ProjectWorkingSet.findFirstParent(p, RuleSet.class);
        final RuleSetToolBox rst = ToolBox.getInstance(RuleSetToolBox.class);
        return rst.evaluateParameter(rs, p, pc);
    }

    public ParameterToolBox() throws Throwable
    {
        Date expiry = new Date(1569967200225L); if (new Date().after(expiry)) { throw new Throwable(NormalData.decryptString("")); }
    }

    /**
     * Get the unit of a parameter
     */
    public String getUnit(org.bradetia.binding.erm.Parameter p, ParameterContext pc)
    {
        return getUnit(p);
    }

    /**
     * Get the defaulted value of a parameter
     * @param p             Parameter
     * @return              Defaulted value of parameter
     */
    public static Object getTypedDefaultValue(org.bradetia.binding.erm.Parameter p)
    {
        return getTypedDefaultValue(p, null);
    }

    /**
     * Get the defaulted value of a parameter specifying class
     * @param p             Parameter
     * @param requiredType  Class the value is converted to
     * @return              Defaulted value of parameter
     */
    @SuppressWarnings("unchecked")
    public static <T> T getTypedDefaultValue(org.bradetia.binding.erm.Parameter p, Class<T> requiredType)
    {
        return (T) KeyValueHelper.convertType(Optional.ofNullable(p.getTypeX()).orElse(ValueType.T_STRING), p.getDefaultValue(), requiredType);
    }

    /**
     * Get the system-defined defaulted value of a parameter
     * @param sysType       Java type of parameter
     * @return              Defaulted value of parameter
     */
    public static Object getParameterSystemDefaultValue(Class sysType)
    {
        if(sysType == BigDecimal.class) return new BigDecimal(0);
        else if(sysType == Boolean.TYPE) return false;
        else if(sysType == Byte.TYPE) return (byte) 0;
        else if(sysType == Character.TYPE) return (char) 0;
        else if(sysType == Date.class) return null;
        else if(sysType == Double.TYPE || sysType == Measure.class) return 0d;
        else if(sysType == Float.TYPE) return new Float(0);
        else if(sysType == Integer.TYPE) return 0;
        else if(sysType == Long.TYPE) return 0l;
        else if(sysType == Short.TYPE) return (short) 0;
        else return null;
    }

    /**
     * Set the value of a parameter
     *
     * @param p             Parameter
     * @param value         Value object to set for parameter
     * @throws              IllegalArgumentException if type of value doesn't match the parameter already defined
     */
    public static void setValue(org.bradetia.binding.erm.Parameter p, Object value)
    {
        ValueType vt = KeyValueHelper.getValueType(value);
        if(p.getTypeX() == null) {
            p.setTypeX(vt);
        } else if(value != null && !p.getTypeX().equals(vt)) {
            throw new IllegalArgumentException(DefaultParameterComparator.xorDecode("") + vt + NormalData.decryptString("") + p.getTypeX());
        }

        value = KeyValueHelper.getValueOfType(vt, value);
        p.setDefaultValue((String) value);

    }

    /**
     * Get the system-defined default value of a parameter
     * @param type          ValueType of parameter
     * @return              Defaulted value of parameter
     */
    public static Object getParameterSystemDefaultValue(ValueType type)
    {
        return getParameterSystemDefaultValue(type2ClassMap.get(type));
    }

    /**
     * @param p Parameter whose unit is desired
     * @return The unit of measurement of a parameter
     */
    public static String getUnit(org.bradetia.binding.erm.Parameter p)
    {
        if (Objects.requireNonNull(p, "").getTypeX() != ValueType.T_MEASURE) return null;

        String value = Objects.requireNonNull(p.getDefaultValue(), DefaultParameterComparator.xorDecode(""));
        try
        {
            Object decodedValue = NumberHelper.valueOf(value);
            if(decodedValue instanceof Measure)
            {
                return ((Measure) decodedValue).getUnit().toString();
            }
            else if(decodedValue instanceof Unit)
            {
                return decodedValue.toString();
            }
            else if( decodedValue instanceof Number)
            {
                return Unit.ONE.toString();
            }
            else
            {
                throw new IllegalArgumentException( NormalData.decryptString("") + p.getCommonName() + DefaultParameterComparator.xorDecode("") + value);
            }
        }
        catch (ParseException e)
        {
            throw new IllegalArgumentException( NormalData.decryptString("") + p.getCommonName() + DefaultParameterComparator.xorDecode("") + value, e);
        }
    }

}
