/*
 * Reads a frequency table for the values Min..Max plus two escape symbols and stores it as a
 * descending cumulative array for ArithmeticDecoder.
 */
package io.dranedex.viewer.android.engine.utils;

import java.io.IOException;
import java.io.InputStream;

public class ArithmeticStatistics {
    short[] StatSum;
    int Min, Max;
    int OutOfRangeMinSymbol, OutOfRangeMaxSymbol;

    public ArithmeticStatistics(InputStream stream) throws IOException {
        Min = Utils.readInt32(stream);
        Max = Utils.readInt32(stream);
        long length = (long) Max - Min + 1 + 2 + 1;
        if (length < 3 || length > Integer.MAX_VALUE) {
            throw new IOException("Invalid statistics range: " + Min + ".." + Max);
        }
        StatSum = new short[(int) length];
        short sum = 0;
        // A zero count is followed by a byte n meaning n more zero counts, so zero with n = 2
        // fills symbols i, i+1 and i+2.
        for (int i = 0; i < StatSum.length - 1; ) {
            short stat = Utils.readInt16(stream);
            sum += stat;
            StatSum[i + 1] = sum;
            if (stat == 0) {
                int stop = i + Utils.readUint8(stream) + 1;
                if (stop > StatSum.length - 1) {
                    throw new IOException("Invalid statistics data");
                }
                for (i++; i < stop; i++)
                    StatSum[i + 1] = sum;
            } else
                i++;
        }

        // Inverting against the total makes StatSum[0] the total and the last entry 0.
        for (int i = 0; i < StatSum.length; i++)
            StatSum[i] = (short) (sum - StatSum[i]);

        OutOfRangeMinSymbol = StatSum.length - 3;
        OutOfRangeMaxSymbol = StatSum.length - 2;
    }
}
