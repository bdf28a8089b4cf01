/*
 * Checked exception with no message or cause, identified only by its type.
 */
package io.dranedex.viewer.android.engine.movement;

class MinimumHeightGreaterThanMaximumException extends Exception
{
    public MinimumHeightGreaterThanMaximumException(){}
}
