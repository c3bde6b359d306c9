package com.pritelor.TpQuick;

/**
 * Holds a single no-op static method.
 */
public class EmptyHelper {
	
	/**
	 * Has no effect when called.
	 */
	public static void doNothing(){}
	
}
