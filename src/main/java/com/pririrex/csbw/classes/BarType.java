/*
 * Bar shape, saved in settings by constant name, so renaming one breaks loading.
 */
package com.pririrex.csbw.classes;

public enum BarType {
    RECTANGLE, NEXUS, FLAT, ROUNDED
}
