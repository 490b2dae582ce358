package org.renvivel.oca.parser;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.TreeMap;

/**
 * Selects, by the run-time classes of the arguments, the nearest matching
 * method of a class (multiple dispatch), which is not available in Java.
 * 
 */
public class DispatchHelper {
	
	/** Caches the <code>Method</code>s already found */
	private static Hashtable dispatchCache = new Hashtable();
	
	/**
	 * Collects all methods named <code>methodName</code> declared by this
	 * <code>targetClass</code> or by its superclasses that are accessible
	 * from the <code>targetClass</code>.
	 * 
	 * @param targetClass The target object's class.
	 * @param methodName  The target method's name.
	 * @return A list of methods available to the target class.
	 */
	static LinkedList getMethodSet(Class targetClass, String methodName) {
		// Walks from targetClass up to Object. An overridden method appears once per declaring
		// class, subclass first, and this order decides ties later.
		Class currentClass = targetClass;
		LinkedList methodList = new LinkedList();
		do {
			Method [] classMethods = currentClass.getDeclaredMethods();
			for (int i = 0; i < classMethods.length; i++) {
				Method currentMethod = classMethods[i];
				if (currentMethod.getName().equals(methodName)) {
					// Check accessibility
					int accessModifiers = currentMethod.getModifiers();
					// Private methods count only in targetClass itself; a superclass method from
					// another package must be public or protected.
					if ( (currentClass==targetClass || !Modifier.isPrivate(accessModifiers)) &&
							(currentClass.getPackage()==targetClass.getPackage() ||
									Modifier.isPublic(accessModifiers) ||
									Modifier.isProtected(accessModifiers) ) )
						methodList.add(currentMethod);
				}
			}
			currentClass = currentClass.getSuperclass();
		} while (currentClass != null);
		return methodList;
	}
	
	/**
	 * Finds the ASTXYZ class that called its own xyz() method.
	 * 
	 * @return the <b>dynamic</b> ASTXYZ class that invoked the xyz() method.
	 */
	static Class getDispatchCallingClass() {
		// The exception is thrown only to capture the current stack trace.
		try {
    		// Get the dynamic ASTXYZ class that called its own xyz() method
			throw new Exception();
		} catch (Exception e) {
			// The caller's caller is the third element of the stack trace
			StackTraceElement[] elements = e.getStackTrace();
			// Element 0 is this method, 1 its caller and 2 the caller's caller. A VM may omit
			// frames, hence the length check and the error.
			if (elements.length >= 3)
				try {
					return Class.forName(elements[2].getClassName());
				} catch (ClassNotFoundException cnfe) {
					// A class name that cannot be loaded yields Object.class rather than an error.
					return Object.class;
				}
			throw new DispatchReflectionError("KA-BOOM!");
		}
	}
	
	/**
	 * Finds the method named <code>methodName</code> of the <code>targetClass</code>
	 * whose parameter types are nearest to the run-time classes of <code>args</code>.
	 * Each parameter scores the square of the number of superclass steps from the
	 * argument's class to the parameter type; an exact match is returned at once,
	 * otherwise the first method found with the lowest score is chosen.
	 * Results are cached by signature.
	 * 
	 * @return The nearest <code>Method</code>, or <code>null</code> if none matches.
	 */
    static Method getNearestMethod(Class targetClass, String methodName, Object [] args) {
	    Method result = null;
	    // Construct a unique method signature as a key
	    String methodKey = "" + targetClass.getName() + "::" + methodName + "(";
	    // Key example: "org.renvivel.oca.parser.ASTSubtraction::subtract(java.math.BigInteger,
	    // java.math.BigDecimal)". A null argument throws NullPointerException here.
	    for (int i = 0; i < args.length; i++) {
		   	if (i > 0)
		   		methodKey += ", ";
		   	methodKey += args[i].getClass().getName();
	       }
		methodKey += ")";
	    // Has this method been retrieved before?
	   	if ((result = (Method )dispatchCache.get(methodKey)) == null) {
	   		// No, it has not! Construct an ordered list of all the Object's 
	    	// ancestor classes (their types) for each parameter passed to the method. 
	   		LinkedList [] argTypes = new LinkedList[args.length];
	   		for (int i = 0; i < args.length; i++) {
	   			argTypes[i] = new LinkedList();
	   			Class currentArgType = args[i].getClass();
	   			// Only the superclass chain is listed, so parameters typed as interfaces or
	   			// primitives never match.
	   			do {
	   				argTypes[i].add(currentArgType);
	   				currentArgType = currentArgType.getSuperclass();
	   			} while (currentArgType != null);		// we include the Object class itself
	   		}
	      	// Get the list of methods accessible from the target class.
	   		LinkedList methodList = getMethodSet(targetClass, methodName);	    
	   		// Score the available methods against this Object's signature and find the
	      	// nearest method.  LinkedList.get() is not so 
	   		// fast with long lists, switch to ListIterator.next().
	       	ListIterator methodIterator = methodList.listIterator(0);
	    	TreeMap scoredMethods = new TreeMap();
	       	methodSearchLoop: for (int i = 0; i < methodList.size(); i++) {   // for each method   
	            Method currentMethod = (Method) methodIterator.next();
	           	Class [] currentParams = currentMethod.getParameterTypes();
	           	int currentScore = 0;
	           	// Ignore methods with different number of parameters
	           	if (currentParams.length == argTypes.length) {  
	           		// The method has a possible signature 
	           		// for this Object: check parameters's types 
	           		for (int j = 0; j < argTypes.length; j++) {
	           			ListIterator paramIterator = argTypes[j].listIterator(0);
	           			// We stop at the first match because the nearest ancestor
	           			// class occurs first in the argument types' list.
	           			for (int k = 0; k < argTypes[j].size(); k++) {
	           				if (currentParams[j] == paramIterator.next()) {
	           					// We have a parameter match! Sum this distance to the current score.
	           					currentScore += k*k;
	           					break;
	           				}
	           				// No ancestor matches this parameter. Therefore this method is not
	           				// suitable for this signature: examine the next method.
	           				if (k == argTypes[j].size()-1)
	           					continue methodSearchLoop;
	           			}
					}      		
	           		// By this stage we have found that, for each parameter of this method, 
					// an ancestor class exists.
					if (currentScore == 0) {
						// SPECIAL case: there is a perfect parameter match! Must get out
						// immediately without looking for other options.
						result = currentMethod;
						// A score of zero means every parameter matches exactly, so no other
						// method can score lower.
						break methodSearchLoop;
					}
					// Check whether we already have a matching method with this score.
					if (scoredMethods.get(new Integer(currentScore)) == null)
						scoredMethods.put(new Integer(currentScore), currentMethod);
				}
	       	} // method search loop
	
	       	// The lowest score wins. On equal scores the first method listed was kept, which is
	       	// the one from the nearest declaring class.
	       	if (result == null && scoredMethods.size() > 0)
	       		// A suitable method has been found!
	       		result = (Method) scoredMethods.get(scoredMethods.firstKey());
	       	
	       	// Cache the method's signature
	       	if (result != null)
	       		dispatchCache.put(methodKey, result);
	    	return result;
	   	}
	   	// Cache hit for the same target class, method name and argument classes.
	   	return result;
    }    
}
