/*
 * The three suggestion sources: history, app and keyword.
 */
package com.pririrex.csbw.classes;

public enum SuggestionType
{
	HISTORY,
	APP,
	KEYWORD
}
