// Stand-in for com.michaelflisar.gdprdialog.GDPRLocation of the GDPR dialog library (no registry
// serves it). Written from the app's call sites: the app passes IN_EAA_OR_UNKNOWN; NOT_IN_EAA is the
// stand-in's own counterpart. The location is recorded with the stored choice.
package com.michaelflisar.gdprdialog;

/** Where the user is, as far as the caller knows. */
public enum GDPRLocation {
    /** Inside the European Economic Area, or not known. */
    IN_EAA_OR_UNKNOWN,
    /** Known to be outside the European Economic Area. */
    NOT_IN_EAA
}
