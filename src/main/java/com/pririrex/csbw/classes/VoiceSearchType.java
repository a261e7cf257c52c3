/*
 * Three Google voice search choices; the widget defaults to GOOGLE_NOW.
 */
package com.pririrex.csbw.classes;

public enum VoiceSearchType
{
	GOOGLE_NOW,
	GOOGLE_WEB_SEARCH,
	GOOGLE_ASSISTANT
}
