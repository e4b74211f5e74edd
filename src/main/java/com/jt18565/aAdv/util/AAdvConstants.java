/*
 * Holds one registered subclass instance as a process-wide source of app settings. A subclass
 * registers itself through setInstance, and the static getters delegate to it. Only getLogTag has
 * a fallback when nothing is registered.
 */
package com.jt18565.aAdv.util;

import com.jt18565.aAdv.prop.NamedProperty;

public abstract class AAdvConstants {
	//Log string for a whole project
	private static final String LOG_TAG = "AAdv_event";

	private static AAdvConstants aAdvConstants = null;

	protected static AAdvConstants getInstance(){
		return aAdvConstants;
	}

	protected static void setInstance(AAdvConstants instance){
		aAdvConstants = instance;
	}
	public abstract String logTag();
	public abstract String privateStorage();
	public abstract NamedProperty<Boolean> eULAStateProperty();

	public static String getLogTag(){
		return AAdvConstants.getInstance() != null ? AAdvConstants.getInstance().logTag() : LOG_TAG;
	}
	
	public static String getPrivateStorage(){
		// Needs setInstance to have run first; otherwise this throws NullPointerException.
		return AAdvConstants.getInstance().privateStorage();
	}

	public static NamedProperty<Boolean> getEULAStateProperty(){
		return AAdvConstants.getInstance().eULAStateProperty();
	}
}
