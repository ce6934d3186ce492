/*
 * Creates an object of a class named at runtime through reflection, using the public constructor
 * whose parameter types exactly match the given array and passing it the given arguments. Each
 * reflection failure is rethrown as an NxException with a message naming the kind of failure, so
 * callers handle a single exception type.
 */
package m2.core.service.categoryRecommend;

import aiur.nexus.common.NxException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class CategoryRecommendManagerFactory {	
	  /**
	   * parameterTypes must match the declared constructor signature exactly, because
	   * getConstructor does not widen or box: Integer.class for an int parameter gives
	   * NoSuchMethodException. The caller must cast the returned Object.
	   */
	  public static Object getManager(String reflector, Object[] parameters, Class[] parameterTypes) 
	  throws NxException{
		
		Class cClass;
		 try
		 {			 
				cClass = Class.forName(reflector);
				Constructor constructor = cClass.getConstructor(parameterTypes);
				
			return constructor.newInstance(parameters);
		
		 } catch(ClassNotFoundException e1) {
			 throw new NxException("RecommendCatMakerFactory", "[ERROR] make RecommendCatMaker", 
			 "RecommendCatMaker not intalled", e1);   
		 } catch (SecurityException e1) {
			
				throw new NxException("RecommendCatMakerFactory", "[ERROR] make RecommendCatMaker", 
				                "RecommendCatMaker occur security exception", e1);   
		 } catch (IllegalArgumentException e1) {
				throw new NxException("RecommendCatMakerFactory", "[ERROR] make RecommendCatMaker", 
				                "RecommendCatMaker class is included Illegal Arguments", e1); 
		 } catch (NoSuchMethodException e1) {
				throw new NxException("RecommendCatMakerFactory", "[ERROR] make RecommendCatMaker", 
					            "There is no such Method", e1); 
			
		 } catch (InstantiationException e1) {
				throw new NxException("RecommendCatMakerFactory", "[ERROR] make RecommendCatMaker", 
					            "Cannot Instantiate CategoryIndex class", e1); 
	
		 } catch (IllegalAccessException e1) {
				throw new NxException("RecommendCatMakerFactory", "[ERROR] make RecommendCatMaker", 
					            "Illegal Access RecommendCatMaker class", e1); 
			
		 } catch (InvocationTargetException e1) {
				throw new NxException("RecommendCatMakerFactory", "[ERROR] make RecommendCatMaker", 
					            "Cannot invoke Target", e1); 
		 }
	  	  }
}
