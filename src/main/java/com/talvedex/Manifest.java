package com.talvedex;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
	  public static final class permission {
	    /**
	     * Generated from the custom permission declared in the app manifest.
	     */
	    public static final String talvedex="getui.permission.GetuiService.com.talvedex";
	  }
}
