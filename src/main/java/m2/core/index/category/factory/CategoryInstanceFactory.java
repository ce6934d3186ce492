/*
 * Builds an object of a class named at runtime by calling the public constructor whose parameter
 * types match parameterTypes, passing parameters to it. Every reflection failure is rethrown as an
 * NxException that carries the class name and a message naming the cause.
 */
package m2.core.index.category.factory;

import aiur.nexus.common.NxException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class CategoryInstanceFactory {
	public static Object getCategoryInstance(String reflector, Object[] parameters, Class<?>[] parameterTypes) throws NxException {
		String name = null;
		try {
			Class<?> categoryClass = Class.forName(reflector);
			// name is set only after the class loads, so a ClassNotFoundException reports it as
			// null in the messages.
			name = categoryClass.getName();
			Constructor<?> constructor = categoryClass.getConstructor(parameterTypes);
			return constructor.newInstance(parameters);
		} catch (ClassNotFoundException e) {
			throw new NxException(name + "Factory", "[ERROR] make " + name,
					"CategoryInstanceFactory not intalled", e);
		} catch (SecurityException e) {
			throw new NxException(name + "Factory", "[ERROR] make " + name,
					"CategoryInstanceFactory occur security exception", e);
		} catch (IllegalArgumentException e) {
			throw new NxException(name + "Factory", "[ERROR] make " + name,
					"CategoryInstanceFactory class is included Illegal Arguments", e);
		} catch (NoSuchMethodException e) {
			throw new NxException(name + "Factory", "[ERROR] make " + name,
					"There is no such Method", e);
		} catch (InstantiationException e) {
			throw new NxException(name + "Factory", "[ERROR] make " + name,
					"Cannot Instantiate CategoryIndex class", e);
		} catch (IllegalAccessException e) {
			throw new NxException(name + "Factory", "[ERROR] make " + name,
					"Illegal Access CategoryInstanceFactory class", e);
		} catch (InvocationTargetException e) {
			throw new NxException(name + "Factory", "[ERROR] make " + name,
					"Cannot invoke Target", e);
		}
	}
}
