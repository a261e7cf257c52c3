/*
 * Weather modes: off, automatic or city; the widget default is OFF.
 */
package com.pririrex.csbw.classes;

public enum WeatherMode
{
	OFF, AUTOMATIC, CITY
}
