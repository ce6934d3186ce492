/*
 * Builds a manager instance reflectively from a class name and a matching pair of constructor type
 * and value arrays. Any reflection failure, including SecurityException and
 * IllegalArgumentException, is wrapped in an NxException that keeps the original exception as its
 * cause.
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
public class StopcategoryManagerFactory {

	/**
	 * parameterTypes selects the constructor and parameter supplies its values in the same order.
	 * Primitive types such as int.class take boxed values, which newInstance unboxes.
	 */
	public static Object getManager(String reflector, Object[] parameter, Class[] parameterTypes) throws NxException{
		try {
			Class cClass = Class.forName(reflector);

			// Only a public constructor with exactly these parameter types is found. Anything else
			// ends in the NoSuchMethodException branch.
			Constructor constructor = cClass.getConstructor(parameterTypes);
			return constructor.newInstance(parameter);

		} catch (ClassNotFoundException e) {
			throw new NxException("StopcategoryMakerFactory","[ERROR] make StopcategoryMaker",
					"StopcategoryMaker not intalled", e);
		} catch (SecurityException e) {
			throw new NxException("StopcategoryMakerFactory","[ERROR] make StopcategoryMaker",
					"StopcategoryMaker occur security exception", e);
		} catch (IllegalArgumentException e) {
			throw new NxException("StopcategoryMakerFactory","[ERROR] make StopcategoryMaker",
					"StopcategoryMaker class is included Illegal Arguments", e);
		} catch (NoSuchMethodException e) {
			throw new NxException("StopcategoryMakerFactory","[ERROR] make StopcategoryMaker",
					"There is no such Method", e);
		} catch (InstantiationException e) {
			throw new NxException("StopcategoryMakerFactory","[ERROR] make StopcategoryMaker",
					"Cannot Instantiate CategoryIndex class", e);
				
		} catch (IllegalAccessException e) {
			throw new NxException("StopcategoryMakerFactory","[ERROR] make StopcategoryMaker",
					"Illegal Access StopcategoryMaker class", e);
		} catch (InvocationTargetException e) {
			// The real error from inside the constructor is e.getCause(), so it is nested one
			// level below the NxException.
			throw new NxException("StopcategoryMakerFactory","[ERROR] make StopcategoryMaker",
					"Cannot invoke Target", e);
		}
	}
}
