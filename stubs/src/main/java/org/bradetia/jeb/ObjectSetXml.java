package org.bradetia.jeb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.measure.unit.Unit;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.jeb.tgeb.EarlyBoundObjectTGEBImpl;
import org.bradetia.lang.DoubleMeasure;

/**
 * XML form of an {@link ObjectSet} (JAXB): one record per object with its model type, POID,
 * committed state and attributes; attribute values are typed (strings, numbers, booleans,
 * enums, dates, measures (formula or constant with unit), POIDs, references to other objects, arrays, collections and maps of
 * these, other serializable values in base64).
 * <p>
 * Stand-in for the object store (early-bound objects) that is not available here.
 */
final class ObjectSetXml {

    private static JAXBContext context;

    private ObjectSetXml() {
    }

    private static synchronized JAXBContext context() throws JAXBException {
        if (context == null) {
            context = JAXBContext.newInstance(SetRecord.class);
        }
        return context;
    }

    /** The ObjectSet. */
    @XmlRootElement(name = "objectSet")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SetRecord {
        @XmlAttribute
        String name;
        @XmlAttribute
        String rcid;
        @XmlAttribute
        String opMode;
        @XmlAttribute
        String versioningModel;
        @XmlElement(name = "key")
        List<String> keys = new ArrayList<>();
        @XmlElement(name = "object")
        List<ObjectRecord> objects = new ArrayList<>();
    }

    /** One object of the set. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ObjectRecord {
        @XmlAttribute
        String type;
        @XmlAttribute
        String poid;
        @XmlAttribute
        boolean committed;
        @XmlAttribute
        boolean proxy;
        @XmlElement(name = "attribute")
        List<AttributeRecord> attributes = new ArrayList<>();
    }

    /** One attribute of an object. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class AttributeRecord {
        @XmlAttribute
        String name;
        @XmlElement(name = "value")
        ValueRecord value;
    }

    /** A typed value; collections, maps and arrays have items (maps: key and value in turn). */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ValueRecord {
        @XmlAttribute
        String kind;
        @XmlAttribute(name = "class")
        String type;
        @XmlAttribute
        String unit;
        @XmlElement
        String text;
        @XmlElement
        String unitData;
        @XmlElement(name = "item")
        List<ValueRecord> items;
    }

    // ------------------------------------------------------------------ writing

    static void write(ObjectSet os, OutputStream out) throws IOException {
        SetRecord set = new SetRecord();
        set.name = os.getName();
        set.rcid = os.getRCID();
        set.opMode = os.getOpMode().name();
        set.versioningModel = os.getVersioningModel().name();
        for (BoundObjectInstance key : os.getKeySet()) {
            set.keys.add(key.getPOID().toString());
        }
        for (EarlyBoundObject o : os.getContent()) {
            ObjectRecord record = new ObjectRecord();
            record.type = o.getAPIClass().getName();
            record.poid = o.getPOID().toString();
            record.committed = o.isCommitted();
            for (Map.Entry<String, Object> e : ((EarlyBoundObjectTGEBImpl) o).getRawAttributes().entrySet()) {
                AttributeRecord a = new AttributeRecord();
                a.name = e.getKey();
                a.value = encode(e.getValue());
                record.attributes.add(a);
            }
            set.objects.add(record);
        }
        for (EarlyBoundObject p : os.getProxies()) {
            ObjectRecord record = new ObjectRecord();
            record.type = p.getAPIClass().getName();
            record.poid = p.getPOID().toString();
            record.proxy = true;
            set.objects.add(record);
        }
        try {
            Marshaller m = context().createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            m.marshal(set, out);
        } catch (JAXBException ex) {
            throw new IOException("cannot write " + os + " as XML", ex);
        }
    }

    private static ValueRecord value(String kind, String type, String text) {
        ValueRecord v = new ValueRecord();
        v.kind = kind;
        v.type = type;
        v.text = text;
        return v;
    }

    static ValueRecord encode(Object value) throws IOException {
        if (value == null) {
            return value("null", null, null);
        }
        Class<?> c = value.getClass();
        if (value instanceof String) {
            return value("string", null, (String) value);
        }
        if (value instanceof Boolean) {
            return value("boolean", null, value.toString());
        }
        if (value instanceof Character) {
            return value("char", null, value.toString());
        }
        if (value instanceof Number && c.getName().startsWith("java.")) {
            return value("number", c.getName(), value.toString());
        }
        if (value instanceof Enum) {
            return value("enum", ((Enum<?>) value).getDeclaringClass().getName(), ((Enum<?>) value).name());
        }
        if (value instanceof Date) {
            return value("date", c.getName(), Long.toString(((Date) value).getTime()));
        }
        if (value instanceof EarlyBoundObject) {
            EarlyBoundObject o = (EarlyBoundObject) value;
            return value("ref", o.getAPIClass().getName(), o.getPOID().toString());
        }
        if (value instanceof POID) {
            return value("poid", null, value.toString());
        }
        if (c.isArray()) {
            ValueRecord v = value("array", c.getComponentType().getName(), null);
            v.items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                v.items.add(encode(Array.get(value, i)));
            }
            return v;
        }
        if (value instanceof Collection) {
            String kind = value instanceof SortedSet ? "sortedset" : (value instanceof Set ? "set" : "list");
            ValueRecord v = value(kind, c.getName(), null);
            v.items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                v.items.add(encode(item));
            }
            return v;
        }
        if (value instanceof Map) {
            ValueRecord v = value(value instanceof SortedMap ? "sortedmap" : "map", c.getName(), null);
            v.items = new ArrayList<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                v.items.add(encode(e.getKey()));
                v.items.add(encode(e.getValue()));
            }
            return v;
        }
        if (value instanceof DoubleMeasure) {
            DoubleMeasure<?> m = (DoubleMeasure<?>) value;
            ValueRecord v = value("measure", c.getName(), m.getValueDescriptor().convertToFormula());
            Unit<?> u = m.getUnit();
            v.unit = u.toString();
            if (!u.equals(parseUnit(v.unit))) {
                v.unitData = serialize(u);
            }
            return v;
        }
        if (c.getName().startsWith("java.time.")) {
            return value("text", c.getName(), value.toString());
        }
        if (value instanceof Serializable) {
            return value("serialized", c.getName(), serialize(value));
        }
        throw new IOException("cannot write attribute value of " + c.getName() + ": " + value);
    }

    private static String serialize(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
            oos.writeObject(value);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static Object deserialize(String text) throws IOException, ClassNotFoundException {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return ois.readObject();
        }
    }

    private static Unit<?> parseUnit(String text) {
        try {
            return Unit.valueOf(text);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Rebuilds a measure of the class from its formula (or constant) in the unit: with the
     * (String, Unit) or (double, Unit) constructor, else through the (double) or (String)
     * constructor that take the value in the class's STANDARD_UNIT.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object newMeasure(Class<?> c, String formula, Unit unit) throws ReflectiveOperationException {
        try {
            return c.getConstructor(String.class, Unit.class).newInstance(formula, unit);
        } catch (NoSuchMethodException ex) {
            // try the next constructor
        }
        Double constant;
        try {
            constant = Double.valueOf(formula);
        } catch (NumberFormatException ex) {
            constant = null;
        }
        if (constant != null) {
            try {
                return c.getConstructor(double.class, Unit.class).newInstance(constant, unit);
            } catch (NoSuchMethodException ex) {
                // try the next constructor
            }
        }
        Unit standard = (Unit) c.getField("STANDARD_UNIT").get(null);
        DoubleMeasure inStandard = new DoubleMeasure(formula, unit).to(standard);
        DoubleMeasure m;
        if (constant != null) {
            m = (DoubleMeasure) c.getConstructor(double.class).newInstance(inStandard.doubleValue());
        } else {
            m = (DoubleMeasure) c.getConstructor(String.class).newInstance(inStandard.getValueDescriptor().convertToFormula());
        }
        return m.to(unit);
    }

    // ------------------------------------------------------------------ reading

    static ObjectSet read(ObjectSetRegistry registry, InputStream in) throws IOException {
        SetRecord set;
        try {
            set = (SetRecord) context().createUnmarshaller().unmarshal(in);
        } catch (JAXBException ex) {
            throw new IOException("cannot read ObjectSet XML", ex);
        }
        ObjectSet os = registry.newObjectSet(set.name,
                set.opMode == null ? ObjectSet.OpMode.DEFAULT : ObjectSet.OpMode.valueOf(set.opMode),
                set.versioningModel == null ? ObjectSet.VersioningModel.DEFAULT : ObjectSet.VersioningModel.valueOf(set.versioningModel),
                set.rcid);
        Map<POID, EarlyBoundObject> objects = new HashMap<>();
        List<EarlyBoundObjectTGEBImpl> created = new ArrayList<>();
        for (ObjectRecord record : set.objects) {
            Class<?> type = loadClass(record.type);
            POID poid = new POID(record.poid);
            if (record.proxy) {
                EarlyBoundObjectTGEBImpl.newProxy(os, poid, type);
            } else {
                EarlyBoundObjectTGEBImpl o = (EarlyBoundObjectTGEBImpl) EarlyBoundObjectTGEBImpl.create(type, os, poid);
                objects.put(o.getPOID(), o);
                created.add(o);
            }
        }
        for (int i = 0, j = 0; i < set.objects.size(); i++) {
            ObjectRecord record = set.objects.get(i);
            if (record.proxy) {
                continue;
            }
            EarlyBoundObjectTGEBImpl o = created.get(j++);
            for (AttributeRecord a : record.attributes) {
                o.setGenericAttribute(a.name, decode(a.value, os, objects));
            }
        }
        for (int i = 0, j = 0; i < set.objects.size(); i++) {
            ObjectRecord record = set.objects.get(i);
            if (!record.proxy) {
                EarlyBoundObjectTGEBImpl o = created.get(j++);
                if (record.committed) {
                    o.commit();
                }
            }
        }
        for (String key : set.keys) {
            POID keyPOID = new POID(key);
            EarlyBoundObject k = objects.get(keyPOID);
            // a key object that is not in the file is kept as a reference
            os.getKeySet().add(k != null ? k : EarlyBoundObjectTGEBImpl.newProxy(os, keyPOID));
        }
        return os;
    }

    private static Class<?> loadClass(String name) throws IOException {
        switch (name) {
            case "boolean": return boolean.class;
            case "char": return char.class;
            case "byte": return byte.class;
            case "short": return short.class;
            case "int": return int.class;
            case "long": return long.class;
            case "float": return float.class;
            case "double": return double.class;
            default:
                try {
                    return Class.forName(name, false, ObjectSetXml.class.getClassLoader());
                } catch (ClassNotFoundException ex) {
                    throw new IOException("unknown class " + name, ex);
                }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object decode(ValueRecord v, ObjectSet os, Map<POID, EarlyBoundObject> objects) throws IOException {
        if (v == null || v.kind == null || v.kind.equals("null")) {
            return null;
        }
        String text = v.text == null ? "" : v.text;
        try {
            switch (v.kind) {
                case "string":
                    return text;
                case "boolean":
                    return Boolean.valueOf(text);
                case "char":
                    return text.isEmpty() ? '\0' : text.charAt(0);
                case "number":
                    return loadClass(v.type).getConstructor(String.class).newInstance(text);
                case "enum":
                    return Enum.valueOf((Class<? extends Enum>) loadClass(v.type), text);
                case "date":
                    return loadClass(v.type).getConstructor(long.class).newInstance(Long.parseLong(text));
                case "poid":
                    return new POID(text);
                case "ref": {
                    POID poid = new POID(text);
                    EarlyBoundObject o = objects.get(poid);
                    if (o != null) {
                        return o;
                    }
                    Class<?> type = loadClass(v.type);
                    return EarlyBoundObjectTGEBImpl.newProxy(os, poid, type);
                }
                case "array": {
                    Class<?> component = loadClass(v.type);
                    List<ValueRecord> items = v.items == null ? new ArrayList<>() : v.items;
                    Object array = Array.newInstance(component, items.size());
                    for (int i = 0; i < items.size(); i++) {
                        Array.set(array, i, decode(items.get(i), os, objects));
                    }
                    return array;
                }
                case "list":
                case "set":
                case "sortedset": {
                    Collection<Object> c = newCollection(v.kind, v.type);
                    if (v.items != null) {
                        for (ValueRecord item : v.items) {
                            c.add(decode(item, os, objects));
                        }
                    }
                    return c;
                }
                case "map":
                case "sortedmap": {
                    Map<Object, Object> m = v.kind.equals("sortedmap") ? new TreeMap<>() : new LinkedHashMap<>();
                    if (v.items != null) {
                        for (int i = 0; i + 1 < v.items.size(); i += 2) {
                            m.put(decode(v.items.get(i), os, objects), decode(v.items.get(i + 1), os, objects));
                        }
                    }
                    return m;
                }
                case "measure": {
                    Unit<?> unit = v.unitData != null ? (Unit<?>) deserialize(v.unitData) : parseUnit(v.unit == null ? "" : v.unit);
                    if (unit == null) {
                        throw new IOException("unknown unit " + v.unit);
                    }
                    return newMeasure(loadClass(v.type), text, unit);
                }
                case "text":
                    return loadClass(v.type).getMethod("parse", CharSequence.class).invoke(null, text);
                case "serialized":
                    return deserialize(text);
                default:
                    throw new IOException("unknown kind of value " + v.kind);
            }
        } catch (ReflectiveOperationException | RuntimeException ex) {
            throw new IOException("cannot read value " + v.kind + " " + v.type + " " + text, ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static Collection<Object> newCollection(String kind, String className) throws IOException {
        try {
            Class<?> c = loadClass(className);
            if (Collection.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) {
                Constructor<?> ctor = c.getConstructor();
                return (Collection<Object>) ctor.newInstance();
            }
        } catch (IOException | ReflectiveOperationException ex) {
            // immutable or special collection: use a plain one of the same kind
        }
        switch (kind) {
            case "sortedset":
                return new TreeSet<>();
            case "set":
                return new LinkedHashSet<>();
            default:
                return new ArrayList<>();
        }
    }
}
