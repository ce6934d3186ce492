/*
 * Creates an object by reflection from a class name, the constructor's argument types and the
 * argument values. Every reflection failure caught here, including SecurityException and
 * IllegalArgumentException, is rethrown as an NxException whose last message names the failure,
 * with the original exception as its cause.
 */
package m2.core.service.stopcategory;

import aiur.nexus.common.NxException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * factory for making stop category manager.
 * 
 * 
 */
public class FieldStopcategoryManagerFactory {

	/**
	 * The caller must cast the returned Object. parameter and parameterTypes must match in length
	 * and order: for a (File, boolean) constructor, pass types {File.class, boolean.class} and
	 * values {file, Boolean.TRUE}.
	 */
	public static Object getManager(String reflector, Object[] parameter, Class[] parameterTypes) throws NxException{
		try {
			Class cClass = Class.forName(reflector);

			// getConstructor finds only public constructors whose declared types equal
			// parameterTypes exactly, so listing a subtype gives NoSuchMethodException.
			Constructor constructor = cClass.getConstructor(parameterTypes);
			return constructor.newInstance(parameter);

		} catch (ClassNotFoundException e) {
			throw new NxException("FieldStopcategoryMakerFactory","[ERROR] make FieldStopcategoryMaker",
					"FieldStopcategoryMaker not intalled", e);
		} catch (SecurityException e) {
			throw new NxException("FieldStopcategoryMakerFactory","[ERROR] make FieldStopcategoryMaker",
					"FieldStopcategoryMaker occur security exception", e);
		} catch (IllegalArgumentException e) {
			throw new NxException("FieldStopcategoryMakerFactory","[ERROR] make FieldStopcategoryMaker",
					"FieldStopcategoryMaker class is included Illegal Arguments", e);
		} catch (NoSuchMethodException e) {
			throw new NxException("FieldStopcategoryMakerFactory","[ERROR] make FieldStopcategoryMaker",
					"There is no such Method", e);
		} catch (InstantiationException e) {
			throw new NxException("FieldStopcategoryMakerFactory","[ERROR] make FieldStopcategoryMaker",
					"Cannot Instantiate CategoryIndex class", e);
				
		} catch (IllegalAccessException e) {
			throw new NxException("FieldStopcategoryMakerFactory","[ERROR] make FieldStopcategoryMaker",
					"Illegal Access FieldStopcategoryMaker class", e);
		} catch (InvocationTargetException e) {
			// The exception thrown by the constructor itself is the cause of this
			// InvocationTargetException, so it is the cause's cause of the NxException.
			throw new NxException("FieldStopcategoryMakerFactory","[ERROR] make FieldStopcategoryMaker",
					"Cannot invoke Target", e);
		}
	}
}
