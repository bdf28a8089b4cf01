/*
 * Checked exception carrying no data, so handlers branch on its type only.
 */
package io.dranedex.viewer.android.regular.Activity.exception;

public class InsufficientSpaceException extends Exception {
}
