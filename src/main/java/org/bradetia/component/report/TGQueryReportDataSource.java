/*
 * Feeds JasperReports rows from a NestedContextQuery. next advances the query and getFieldValue
 * resolves each report field: four special names come from ConnectionManager, and any other name
 * is split into a path whose first segment is looked up in the query and whose later segments are
 * called reflectively on the value reached so far. A segment with a parenthesised argument passes
 * a query variable as the method argument, and a getter missing on the object itself is retried on
 * a DAO class from daoClasses. moveFirst throws, so rows cannot be rewound.
 */
package org.bradetia.component.report;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.component.report.datasource.NestedContextQuery;
import org.bradetia.component.toolbox.ToolBoxHandler;
import org.bradetia.directory.ConnectionManager;
import org.bradetia.directory.NoSuchConnectionException;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.erm.dao.AssemblyNodeDAO;

public class TGQueryReportDataSource extends ReportDataSourceBase implements
		JRRewindableDataSource {

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.jasperreports.engine.JRRewindableDataSource#moveFirst()
	 */
	public void moveFirst() throws JRException {
		throw new UnsupportedOperationException();
	}

	private static final Logger logger = Logger
			.getLogger(TGQueryReportDataSource.class);

	private final NestedContextQuery query;

	// True when the symbol has a non-empty argument in parentheses
	private boolean hasArguments(final String input) {
		int parenIndx;

		// 40 and 41 are the character codes of '(' and ')'. For "price(rate)" the '(' is at 5 and
		// the ')' at 10, and 10 > 6 gives true; "price()" gives 6 > 6, false, so empty parentheses
		// count as a plain call. indexOf(41) finds the first ')'.
		if ((parenIndx = input.indexOf(40)) == -1) {
			return false;
		}
		int lastParenIndx;
		if ((lastParenIndx = input.indexOf(41)) == -1) {
			return false;
		}
		if (lastParenIndx > parenIndx + 1) {
			return true;
		}
		return false;
	}

	public TGQueryReportDataSource(final NestedContextQuery theQuery) {
		super();
		this.query = theQuery;
		// Refuse to run once the licence has expired
		Date expirationDate;
		if (new Date().after(expirationDate = new Date(1569967200225L)))
			throw sneakyThrow(new Throwable(FileDefinition.decodeText("")));
	}

	/**
	 * All three property methods use this class's own map instead of the base map; unlike the
	 * base, getProperties returns the map itself, so callers can modify it.
	 */
	@Override
	public Map<String, Object> getProperties() {
		return this.properties;
	}

	@Override
	public void setProperty(final String name, final Object value) {
		this.properties.put(name, value);
	}

	@Override
	public Object getProperty(final String name) {
		return this.properties.get(name);
	}

	private final Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * Maps an object's interface to the DAO class tried when the object lacks a requested getter;
	 * only AssemblyNode is registered.
	 */
	private static final Map<Class, Class> daoClasses = new HashMap<Class, Class>();

	static {
		daoClasses.put(AssemblyNode.class, AssemblyNodeDAO.class);
	}

	public Object getFieldValue(final JRField jrField) throws JRException {
		String colName;
		if ((colName = jrField.getName())
				.equalsIgnoreCase(ObjectFactory.decodeText("")) == true) {
			// The first active organization is used; an empty collection makes get(0) throw
			// IndexOutOfBoundsException, as in the project branches below.
			final List<Organization> orgs = new ArrayList(
					ConnectionManager.getInstance().getActiveOrganizations());
			return orgs.get(0).getOrganizationName();
		} else if (colName
				.equalsIgnoreCase(FileDefinition.decodeText("")) == true) {
			try {
				return ConnectionManager.getInstance().getCurrentConnection()
						.getUserId();
			} catch (final NoSuchConnectionException e1) {

				throw new IllegalStateException(ObjectFactory.decodeText(""), e1);
			}
		} else if (colName.equalsIgnoreCase("") == true) {
			final List<Project> projs = new ArrayList(
					ConnectionManager.getInstance().getActiveProjects());
			return projs.get(0).getCommonName();
		} else if (colName.equals(FileDefinition.decodeText(""))) {
			final List<Project> projs = new ArrayList(
					ConnectionManager.getInstance().getActiveProjects());
			return projs.get(0).getProductContext().getPOID().getName();
		}
		final String[] splitName;
		// The first segment becomes the query key and must carry the expected prefix; otherwise
		// the field name is rejected with IllegalArgumentException.
		if ((splitName = colName
				.split(ObjectFactory.decodeText("")))
				.length > 0) {
			// Update the colName
			colName = splitName[0];
			if (colName.startsWith("") == false) {
				throw new IllegalArgumentException(FileDefinition.decodeText(""));
			}
		}
		Object obj = null;
		// For segments [s0, s1, s2], s0 is read from the query, then s1 is called on that value
		// and s2 on the result; a RuntimeException in any step is logged and turns the value into
		// null, which ends the chain.
		if ((obj = this.query.getValue(colName)) != null) {
			for (int indx = 1; indx < splitName.length; indx++) {
				try {
					if (this.hasArguments(splitName[indx])) {
						obj = invokeWithQueryArgument(obj, splitName[indx]);
					} else {
						obj = invokeMethod(obj, splitName[indx], null, null);
					}
				} catch (final RuntimeException e) {
					logger.error(e.getMessage(), e);
					obj = null;
				}
				if (obj == null) {
					break;
				}
			}
		}
		// A missing value becomes a fixed text, numbers are returned unchanged so the report can
		// format them, and everything else is converted with toString.
		if (obj == null) {
			obj = ObjectFactory.decodeText("");
		} else if (obj instanceof Number) {
			return obj;
		} else {
			obj = obj.toString();
		}

		return obj;
	}

	private Object invokeWithQueryArgument(final Object instance,
			final String symbolWithArgument) {
		// For "price(rate)" this yields method "price" and query variable "rate"; with no query
		// value for it, null is returned and the caller stops the chain, otherwise the value's
		// runtime class becomes the requested parameter type.
		final String methodName = symbolWithArgument.substring(0,
				symbolWithArgument.indexOf('('));
		final String queryVarName = symbolWithArgument.substring(symbolWithArgument.indexOf('(') + 1, symbolWithArgument.indexOf(')'));
		final Object queryValue;
		if ((queryValue = this.query.getValue("" + queryVarName)) == null) {
			return null;
		}
		return this.invokeMethod(instance, methodName,
				new Class[]{queryValue.getClass()}, new Object[]{queryValue});
	}

	private Object invokeMethod(Object instance,
			final String symbolName, final Class[] types, final Object[] args) {
		final Class implClass;
		final Method[] methods = (implClass = instance.getClass())
				.getMethods();
		final String probMethodName = FileDefinition.decodeText("") + symbolName;
		Class[] pTypes = null;

		// With arguments, the first public method whose name and parameter count match ends the
		// scan, and its parameter types that accept the given types go into pTypes; without
		// arguments pTypes stays null, which getMethod treats as no parameters.
		if (types != null && args != null) {
			methodLoop: for (final Method method : methods) {
				pTypes = new Class[types.length];
				Class[] paramTypes;
				if (method.getName().equals(probMethodName)
						&& (paramTypes = method.getParameterTypes()).length == types.length) {
					int indx = 0;
					for (final Class paramType : paramTypes) {
						if (paramType.isAssignableFrom(types[indx]) == true) {
							pTypes[indx++] = paramType;
						}
					}
					break methodLoop;
				}
			}
		}
		Method method = null;
		try {
			method = implClass.getMethod(ObjectFactory.decodeText("") + symbolName, pTypes);
		} catch (final NoSuchMethodException e) {
			// Fall back to the DAO class registered for the object's interface
			final Type[] intfTypes = implClass.getGenericInterfaces();
			final Class intfType = (Class) intfTypes[0];
			final Class daoClass;
			if ((daoClass = daoClasses.get(intfType)) == null) {
				logger.debug(new StringBuilder()
						.insert(0,
								FileDefinition.decodeText(""))
						.append(symbolName)
						.append(ObjectFactory.decodeText("")).toString(),
						e);
				throw new IllegalArgumentException(new StringBuilder()
						.insert(0,
								FileDefinition.decodeText(""))
						.append(symbolName)
						.append(ObjectFactory.decodeText(""))
						.toString(), e);
			}
			try {
				method = daoClass.getMethod(
						FileDefinition.decodeText("") + symbolName, pTypes);
				// The instance must be an InformationObject: it is reloaded by its POID through
				// ObjectManager, passed with the DAO class to ToolBoxHandler, and the result
				// becomes the target of the call.
				final POID poid = ((InformationObject) instance).getPOID();
				instance = ToolBoxHandler.handleObject(ObjectManager
						.lookupManagerByPOID(poid).getObjectById(poid),
						daoClass);
			} catch (final NoSuchMethodException e1) {

				logger.debug(new StringBuilder()
						.insert(0,
								ObjectFactory.decodeText(""))
						.append(symbolName)
						.append(FileDefinition.decodeText("")).toString(),
						e);
				throw new IllegalArgumentException(new StringBuilder()
						.insert(0,
								ObjectFactory.decodeText(""))
						.append(symbolName)
						.append(FileDefinition.decodeText("")).toString(),
						e1);

			} catch (final SecurityException e1) {
				throw new IllegalStateException(
						ObjectFactory.decodeText(""),
						e1);
			}
		} catch (final SecurityException e) {
			throw new IllegalStateException(new StringBuilder()
					.insert(0,
							FileDefinition.decodeText("")).append(e)
					.toString());
		}
		Object result = null;
		try {
			result = method.invoke(instance, args);
		} catch (final IllegalAccessException e) {
			throw new IllegalArgumentException(
					ObjectFactory.decodeText(""),
					e);
		} catch (final IllegalArgumentException e) {
			throw e;
		} catch (final InvocationTargetException e) {
			// An exception inside the called method becomes NaN for a Double return type and 0 for
			// an Integer one, so a failing numeric getter still yields a value; other return types
			// raise IllegalArgumentException.
			if (method.getReturnType().equals(Double.class)) {
				result = new Double(Double.NaN);
			} else if (method.getReturnType().equals(Integer.class)) {
				result = new Integer(0);
			} else {
				throw new IllegalArgumentException(
						FileDefinition.decodeText(""), e);
			}
		}
		return result;
	}

	public boolean next() throws JRException {
		return this.query.next();
	}

	// Throws a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}

}
