/*
 * Declares an empty data-model class with no fields or methods.
 */
package io.dranedex.viewer.android.regular.dataModel;

public class ResourcesModel {
}
