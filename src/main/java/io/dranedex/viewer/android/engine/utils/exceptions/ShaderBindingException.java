/*
 * Checked exception whose failing shader parameter name is kept only in a public field, not in its
 * message.
 */
package io.dranedex.viewer.android.engine.utils.exceptions;

public class ShaderBindingException extends Exception {

    public String parameter;
    public ShaderBindingException(String parameter)
    {
        this.parameter = parameter;
    }
}
