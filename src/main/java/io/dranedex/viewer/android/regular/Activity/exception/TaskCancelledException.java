/*
 * Checked exception without message or state, identified only by its type.
 */
package io.dranedex.viewer.android.regular.Activity.exception;

public class TaskCancelledException extends Exception {
}
