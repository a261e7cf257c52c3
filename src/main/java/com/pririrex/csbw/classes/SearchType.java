/*
 * Three search choices: CSBW_SEARCH, GOOGLE_NOW and APP; the widget defaults to CSBW_SEARCH.
 */
package com.pririrex.csbw.classes;

public enum SearchType
{
	CSBW_SEARCH,

	GOOGLE_NOW,

	APP;
}
