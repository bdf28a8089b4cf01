/*
 * Checked exception with no message or fields; callers tell it apart by type alone.
 */
package io.dranedex.viewer.android.regular.Activity.exception;

public class MissingAccountException extends Exception {
}
