package io.dranedex.viewer.android.engine.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Values turned into bytes read back as the same values. */
public class UtilsTest {
    @Test
    public void floatTurnedIntoBytesReadsBack() {
        assertEquals(1.5f, Utils.toFloat(Utils.toByteArray(1.5f)), 0);
    }
}
