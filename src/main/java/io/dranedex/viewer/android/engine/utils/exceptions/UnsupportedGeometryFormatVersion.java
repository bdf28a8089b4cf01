/*
 * Checked exception for an unsupported geometry format version; carries no message or data.
 */
package io.dranedex.viewer.android.engine.utils.exceptions;

public class UnsupportedGeometryFormatVersion extends Exception {
}
