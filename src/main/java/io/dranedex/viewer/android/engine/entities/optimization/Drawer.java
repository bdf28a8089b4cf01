/*
 * Draws a list of index ranges from the currently bound buffers.
 */
package io.dranedex.viewer.android.engine.entities.optimization;

import java.util.ArrayList;

interface Drawer {
    void draw(ArrayList<RenderRange> ranges, int indexDataOffset) throws Exception;
}
