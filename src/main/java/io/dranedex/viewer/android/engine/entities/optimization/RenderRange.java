/*
 * Marks a span of indices and the span of vertex elements those indices reference. MeshUnion
 * merges these spans, and the drawers turn them into draw calls.
 */
package io.dranedex.viewer.android.engine.entities.optimization;

/**
 * Points to indexes in current buffer that will be drawn;
 */
public class RenderRange {
    private int startIndex;
    private int endIndex;

    private int startElement;
    private int endElement;

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getStartElement() {
        return startElement;
    }

    public int getEndElement() {
        return endElement;
    }

    public RenderRange(int startIndex, int endIndex, int startElement, int endElement) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.startElement = startElement;
        this.endElement = endElement;
    }

    /**
     * The end is exclusive, so a range 30..90 draws 60 indices.
     */
    public int getIndexLength(){
        return endIndex-startIndex;
    }

    /**
     * Only the end bounds move, so merging 0..600 with 900..1200 gives 0..1200 and keeps the
     * original start.
     */
    public void mergeUpperBound(RenderRange newUpperBound) {
        endIndex = newUpperBound.endIndex;
        endElement = newUpperBound.endElement;
    }

    @Override
    protected RenderRange clone() {
        return new RenderRange(startIndex, endIndex, startElement, endElement);
    }
}
