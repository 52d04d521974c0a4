/*
 * Stand-in for the AgilePlugin framework (not served by any registry): class names as the framework reports them.
 */
package com.calbetra.agileplugin.redirect;

public class Class {

    public static String getName(java.lang.Class<?> clazz) {
        return clazz.getName();
    }

    public static String getSimpleName(java.lang.Class<?> clazz) {
        return clazz.getSimpleName();
    }
}
