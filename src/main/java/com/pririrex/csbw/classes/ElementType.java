/*
 * Enumerates the two element shapes: square and circle.
 */
package com.pririrex.csbw.classes;

public enum ElementType
{
	SQUARE,
	CIRCLE
}
