/*
 * String constants; PACKNAME followed by APPNAME spells "com.mellavel.trpc.ObvaZaApp".
 */
package com.obvaza.x5.base;

public class Constants {
    public final static String PACKNAME = "com.mellavel.trpc";
    public final static String APPNAME = ".ObvaZaApp";
    public final static String ACTIVITYCLASSNAME = "MainActivity";
}
