package com.selnolia.msgService.localpost;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Builds a symbol table from flat properties. "name.class" creates an instance, "name.prop" calls
 * a setter on it, and dotless keys become plain values.
 */
public class Configurer {
	public static final Logger LOGGER = Logger.getLogger(Configurer.class);
	
	public Map<String, Object> configure(Map properties) {
		Map<String, Object> symbolTable = new HashMap<String, Object>();
		try {
			for (Object key : properties.keySet()) {
				String keyString = (String) key;
				if (keyString.endsWith(".class")) {
					String className = (String) properties.get(keyString);
					// Each class needs an accessible no-argument constructor.
					Class<?> myClass = Class.forName(className);
					// For example, "parser.class" = "x.Y" stores a new Y under "parser".
					String symbolName = keyString.substring(0, keyString.length() - ".class".length());
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Adding Symbol: " + symbolName);
					}
					symbolTable.put(symbolName, myClass.newInstance());
				}
			}

			// Apply any .property values.  Do this in a separate loop to
			// ensure that all classes which might be referred to as property
			// values have been instantiated and put into the
			// symbol table by the time the values are applied.
			for (String symbol : symbolTable.keySet()) {
				for (Object key : properties.keySet()) {
					String keyString = (String) key;
					// The prefix also matches "name.class" itself, so a setClass(String) method,
					// if present, receives the class name.
					if (keyString.startsWith(symbol + ".")) {
						setProperty(symbolTable, symbolTable.get(symbol),
								   keyString.substring(symbol.length() + 1), 
								   (String) properties.get(keyString));
					}
				}
			}

			// Plain values are added after the setters run, so setters cannot refer to them. A
			// dotless key with the same name as an instance replaces that instance.
			Iterator<String> iter = properties.keySet().iterator();
			while (iter.hasNext()) {
				// String values and the like
				String key = iter.next();
				if (key.indexOf('.') < 0) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Adding Symbol: " + key);
					}
					symbolTable.put(key, properties.get(key));
				}
			}

		} catch (Exception e) {
			// Any failure is logged and thrown, so no partial table is returned.
			LOGGER.error(e, e);
			throw new IllegalArgumentException("Error configuring from the properties", e);
		}
		return symbolTable;
	}

	void setProperty(Map<String, Object> symbolTable, Object object, String propertyName, String propertyValueString) throws IllegalAccessException, InvocationTargetException {
		// check to see if there's a single argument setter method with the String parameter type
		Method method = getStringSetter(object, propertyName);
		Object arg = propertyValueString;
		
		if (method == null) {
			Object symbolTableValue = symbolTable.get(propertyValueString);
			if (symbolTableValue != null) {
				method = findBestSetter(object, propertyName, symbolTableValue);
				arg = symbolTableValue; // note: arg will still be propertyValueString if there's no symbol
			}
		}
		
		if (method != null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Setting property \"" + propertyName + "\" to \"" + propertyValueString + "\" on object of type " + object.getClass().getName());
			}
			method.invoke(object, arg);
		}
	}

	Method findBestSetter(Object object, String propertyName, Object candidateValue) {
		Method[] methods = object.getClass().getMethods();
		
		// check to see if there's a single argument setter method
		for (Method method : methods) {
			if (method.getName().equals(makeSetter(propertyName))) {
				Class<?>[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == 1 && parameterTypes[0].isInstance(candidateValue)) {
					return method;
				}
			}
		}
		
		return null;
	}

	Method getStringSetter(Object object, String propertyName) {
		try {
			return object.getClass().getMethod(makeSetter(propertyName), String.class);
		} catch (SecurityException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	String makeSetter(String propertyName) {
		// For example, "timeout" becomes "setTimeout". An empty name throws
		// StringIndexOutOfBoundsException.
		return "set" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
	}
}
