/*
 * Checked exception carrying no data; MeshStreamBlender throws it on a header mismatch.
 */
package io.dranedex.viewer.android.engine.utils;

class InvalidFileFedException extends Exception {}
