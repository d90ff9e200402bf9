/*
 * Stand-in for the myTarget SDK's version constant; that SDK is not served. VERSION is the
 * stand-in's own version, not one of the SDK's.
 */
package com.my.target.common;

public class MyTargetVersion {
    public static final String VERSION = "0.0.0-stand-in";
}
