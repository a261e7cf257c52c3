/*
 * Temperature units, Fahrenheit or Centigrade; the widget default is Fahrenheit.
 */
package com.pririrex.csbw.classes;

public enum WeatherTempType
{
	FAHRENHEIT, CENTIGRADE
}
