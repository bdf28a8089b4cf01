/*
 * Message-less checked exception; its class alone carries the meaning to catch blocks.
 */
package io.dranedex.viewer.android.regular.Activity.exception;

public class EmptyModelsResponseException extends Exception {
}
