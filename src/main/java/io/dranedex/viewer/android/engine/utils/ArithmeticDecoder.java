/*
 * Decodes integers from an arithmetic-coded bit stream in a ByteBuffer, using the cumulative table
 * in Statistic, which must be assigned before the first decode. The constructor fills a 16-bit
 * value register. Each symbol narrows [low, high] to its share of the table, and RecalcBorders
 * rescales the interval, pulling fresh bits through input_bit. Escape symbols add a raw four-byte
 * offset, and the set methods chain Decode calls into delta-coded lists.
 */
package io.dranedex.viewer.android.engine.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

public class ArithmeticDecoder {
    /**
     * With 16 bits, TOP_VALUE is 65535, FIRST_QTR 16384, HALF 32768 and THIRD_QTR 49152.
     */
    private final int BITS_IN_REGISTER = 16;
    private final int TOP_VALUE = ((1 << BITS_IN_REGISTER) - 1);
    private final int FIRST_QTR = (TOP_VALUE / 4 + 1);
    private final int HALF = (2 * FIRST_QTR);
    private final int THIRD_QTR = (3 * FIRST_QTR);
    public ArithmeticStatistics Statistic;
    private int buffer, bits_to_go = 0, value, low, high;
    private boolean garbage_bits = false;
    private ByteBuffer Data;

    public ArithmeticDecoder(ByteBuffer data) throws IOException {
        Data = data;
        value = 0;
        low = 0;
        high = TOP_VALUE;
        for (int i = 0; i < BITS_IN_REGISTER; ++i)
            value = 2 * value + input_bit();
    }

    private int input_bit() throws IOException {
        if (bits_to_go == 0) {
            if (Data.hasRemaining()) {
                buffer = Data.get() & 0xFF;
                bits_to_go = 8;
            } else {
                if (garbage_bits) {
                    throw new IOException("Помилка в стиснених даних");
                }
                garbage_bits = true;
                bits_to_go = 32;
            }
        }

        int t = buffer;
        buffer = buffer >> 1;
        bits_to_go--;

        return t & 1;
    }

    /**
     * sums must be non-increasing; returns the first index in [min, max] whose entry is at most
     * value, or -1 if sums[max] still exceeds it.
     */
    private static int binarySearch(short[] sums, short value, int min, int max) {
        if (sums[min] <= value)
            return min;
        if (sums[max] > value)
            return -1;
        while (min != max) {
            int middle = (min + max) >> 1;

            // sums[min] > value >= sums[max]

            if (sums[middle] > value)
                min = middle + 1;
            else if (sums[middle] <= value)
                max = middle;

            // so interval is continuously decreasing to empty
        }
        return min;
    }

    private int DecodeSymbol() throws IOException {
        int range, cum;

        range = high - low + 1;
        // StatSum counts down from the total in StatSum[0], so symbol s owns [StatSum[s+1],
        // StatSum[s]); with {10, 7, 3, 0} and cum 5 the search finds index 2, giving symbol 1 and
        // the interval [3, 7).
        cum = (((value - low + 1) * Statistic.StatSum[0] - 1) / range);
        int symbol = binarySearch(Statistic.StatSum, (short) cum, 1, Statistic.StatSum.length - 1);
        symbol--;
        RecalcBorders(Statistic.StatSum[symbol + 1], Statistic.StatSum[symbol], Statistic.StatSum[0]);
        return (symbol);
    }

    private int DecodeByte() throws IOException {
        int range;
        short cum;

        range = high - low + 1;
        // A flat 256-value model laid out in reverse: byte b owns [255-b, 256-b).
        cum = (short) (255 - (((value - low + 1) * 256 - 1) / range));

        RecalcBorders((short) (255 - cum), (short) (256 - cum), (short) 256);

        return (cum);
    }

    // four bytes, least significant first
    private int DecodeUint() throws IOException {
        // Operands evaluate left to right, so the first decoded byte lands in the lowest position.
        return (DecodeByte() | DecodeByte() << 8 | DecodeByte() << 16 | DecodeByte() << 24);
    }

    private void RecalcBorders(short CumFreq, short CandidateCumFreq, short TotFreq) throws IOException {
        int range;

        range = high - low + 1;
        high = low + (range * CandidateCumFreq) / TotFreq - 1;
        low = low + (range * CumFreq) / TotFreq;

        // Doubling repeats while the interval sits in one half or straddles the middle quarters,
        // which leaves high - low above a quarter of the register so the next scaling keeps
        // precision.
        for (; ; ) {
            if (high >= HALF) {
                if (low >= HALF) {
                    value -= HALF;
                    low -= HALF;
                    high -= HALF;
                } else if (low >= FIRST_QTR && high < THIRD_QTR) {
                    value -= FIRST_QTR;
                    low -= FIRST_QTR;
                    high -= FIRST_QTR;
                } else break;
            }
            low += low;
            high += high + 1;
            value = value * 2 + input_bit();
        }
    }

    public int Decode() throws IOException {
        int symbol = DecodeSymbol();
        // With Min 0, the below-range escape followed by offset 0 decodes to -1.
        if (symbol == Statistic.OutOfRangeMinSymbol)
            return (Statistic.Min - DecodeUint() - 1);
        else if (symbol == Statistic.OutOfRangeMaxSymbol)
            return (Statistic.Max + DecodeUint() + 1);
        else
            return (symbol + Statistic.Min);
    }

    public HashSet<Integer> DecodeSet() throws IOException {
        int x;
        HashSet<Integer> SetResult = new HashSet<Integer>();

        // A leading 0 means an empty set; otherwise the first element is x - 1 and later nonzero
        // deltas add on until a 0, so 3, 2, 5, 0 gives {2, 4, 9}.
        x = Decode();
        if (x > 0) {
            x--;
            SetResult.add(x);

            for (; ; ) {
                int d = Decode();
                if (d == 0) break;
                x += d;
                SetResult.add(x);
            }
        }

        return (SetResult);
    }

    public SortedSet<Integer> decodeSortedSet() throws IOException {
        int x;
        SortedSet<Integer> SetResult = new TreeSet<Integer>();

        x = Decode();
        if (x > 0) {
            x--;
            SetResult.add(x);

            for (; ; ) {
                int d = Decode();
                if (d == 0) break;
                x += d;
                SetResult.add(x);
            }
        }

        return (SetResult);
    }

    public int[] DecodeSetAsArray() throws IOException {
        int x;
        ArrayList<Integer> SetResult = new ArrayList<Integer>();

        // Same encoding as DecodeSet; the array keeps decode order and any repeated element.
        x = Decode();
        if (x > 0) {
            x--;
            SetResult.add(x);

            for (; ; ) {
                int d = Decode();
                if (d == 0) break;
                x += d;
                SetResult.add(x);
            }
        }

        int[] ArrayResult = new int[SetResult.size()];
        for (int i = 0; i < ArrayResult.length; i++)
            ArrayResult[i] = SetResult.get(i);

        return (ArrayResult);
    }
}
