/*
 * Reuses all of the parent widget's drawing and click behaviour unchanged.
 */
package com.pririrex.csbw.providers;

public class SearchBarWidgetProvider_4x1 extends SearchBarWidgetProvider {
}
