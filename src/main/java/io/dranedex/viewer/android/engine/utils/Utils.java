/*
 * Static helpers for the viewer engine, in four groups: binary stream reading and writing, HTTP
 * body transfer, small set and number utilities, and OpenGL ES queries and drawing. The readers
 * share two static scratch arrays and use little-endian order for integers. HTTP helpers feed
 * response streams through FromStreamToStream, which copies in chunks, reports progress and stops
 * on task cancellation. The GL helpers call GLES20 directly, so they must run on a thread with a
 * current GL context; the extension set is cached on first use.
 */
package io.dranedex.viewer.android.engine.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.util.Log;

import io.dranedex.viewer.android.engine.geometry.Matrix4x4;
import io.dranedex.viewer.android.engine.shaders.OneColorShader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Holder for static helpers only; the private constructor blocks instances.
 */
public class Utils
{
    private Utils()
    {
    }

    /**
     * Callback that receives the size of each chunk copied by the stream-copy helpers.
     */
    public interface IProgressInc
    {
        /**
         * Called once per read with the count just copied, which can be 0.
         */
        void ProgressInc(int inc);
    }

    /**
     * Throws IOException if input ends before slen bytes are gone; a slen of 0 or less skips
     * nothing.
     */
    public static void SkipBytes(InputStream inputStream,
                                 long slen) throws IOException
    {
        // skip may skip fewer bytes than asked, so it is repeated until slen bytes are gone. It
        // gives 0 at the end of input too, so then one byte is read to tell the two apart.
        for(long s = 0 ; s < slen ; )
        {
            long skipped = inputStream.skip(slen - s);
            if(skipped <= 0)
            {
                if(inputStream.read() < 0)
                    throw new IOException("Unexpected end of file");
                skipped = 1;
            }
            s += skipped;
        }
    }

    /**
     * Copies until end of input and returns true. It returns false on any IOException or when the
     * task is cancelled, and leaves both streams open for the caller to close.
     */
    public static boolean FromStreamToStream(InputStream inputStream,
                                             OutputStream outputStream,
                                             AsyncTask<?, ?, ?> task,
                                             IProgressInc progressInc)
    {
        // An 8 KiB chunk bounds the memory used and sets how often cancellation and progress are
        // checked.
        byte[] buffer = new byte[8 * 1024];
        while(true)
        {
            int inc = 0;
            try
            {
                inc = inputStream.read(buffer);
                if(inc < 0)
                    break;
                else if(inc > 0)
                    outputStream.write(buffer,
                                       0,
                                       inc);
                // Cancellation is checked after each chunk is written, so up to one chunk may
                // reach the output after cancel is requested.
                if(task != null)
                    if(task.isCancelled())
                        return false;

                // Progress gets the raw count of this read, including a 0 from a read that
                // returned nothing.
                if(progressInc != null)
                {
                    progressInc.ProgressInc(inc);
                }
            }
            catch(IOException e)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Shared 128 KiB scratch array for the readBytes family; calls that use it must not overlap,
     * or their chunks mix.
     */
    private static byte[] ReadBuff = new byte[128 * 1024];

    /**
     * The array size is taken from the file length before reading, and the stream is closed in
     * finally even when the read throws.
     */
    public static byte[] ReadAllBytes(File file) throws IOException
    {
        int length = (int) file.length();
        byte[] bytes = new byte[length];
        FileInputStream ios = new FileInputStream(file);
        try
        {
            // read may return fewer bytes than asked, so the loop runs until the array is full. A
            // read error or an early end is logged and thrown.
            for(int pos = 0 ; pos < length ; )
            {
                try
                {
                    int size = ios.read(bytes,
                                        pos,
                                        length - pos);
                    if(size < 0)
                        throw new IOException("Unexpected end of file");
                    pos += size;
                }
                catch(Exception e)
                {
                    // The error is logged under this tag and then rethrown unchanged to the
                    // caller.
                    Log.d("ModelsDirectory",
                          e.getMessage());
                    throw e;
                }
            }
        }
        finally
        {
            ios.close();
        }
        return bytes;
    }

    /**
     * Decodes an unsigned LEB128 value: seven bits per byte, low group first, with the high bit
     * meaning more bytes follow. For example, 0xAC 0x02 gives 44 | (2 << 7) = 300.
     */
    public static final int readUintLEB128(InputStream inputStream) throws IOException
    {
        int result = 0;
        for(int shift = 0 ; ; shift += 7)
        {
            int b = inputStream.read();
            if(b < 0)
                throw new IOException("Unexpected end of file");
            // Past 4 groups the shift reaches 28 and more, so bits of a fifth byte beyond 32 are
            // lost.
            result |= (b & 0x7f) << shift;
            if(b < 0x80)
                break;
        }
        return result;
    }

    /**
     * Encodes i in LEB128, the inverse of readUintLEB128. For example, 300 writes 0xAC (44 | 0x80)
     * and then 0x02, and 0 writes the single byte 0x00.
     */
    public static void writeUintLEB128(OutputStream s,
                                       int i) throws IOException
    {
        boolean more = true;
        while(more)
        {
            int b = i & 0x7f;
            i >>= 7;
            // The continuation bit is set only while bits remain after this group.
            more = i > 0;
            if(more)
                b |= 0x80;
            s.write(b);
        }
    }

    /**
     * Reads strings stored as a LEB128 length followed by one LEB128 value per char, as written by
     * WriteStringsInLEB128. It returns null on a broken record and the strings read so far at end
     * of input.
     */
    public static String[] ReadStringsInLEB128(File file)
    {
        try
        {
            ArrayList<String> res = new ArrayList<>();
            InputStream is = null;
            long fileSize = file.length();
            try
            {
                is = new BufferedInputStream(new FileInputStream(file));
                while(true)
                {
                    int len = 0;
                    try
                    {
                        // Any failure while reading the length, end of file included, ends the
                        // list normally.
                        len = readUintLEB128(is);
                    }
                    catch(IOException e)
                    {
                        break;
                    }
                    // fileSize is a running byte budget that counts one byte for the length and
                    // one per char.
                    fileSize -= 1;
                    // A length larger than the remaining budget means the last record cannot be
                    // complete, so the whole call returns null.
                    if(len > fileSize || len < 0) throw new IOException("Last string is not full");
                    char[] chars = new char[len];
                    for(int i = 0 ; i < len ; i++)
                    {
                        chars[i] = (char) readUintLEB128(is);
                    }
                    fileSize -= len;
                    res.add(new String(chars));
                }
            }
            finally
            {
                if(is != null)
                    is.close();
            }
            return res.toArray(new String[res.size()]);
        }
        catch(IOException e)
        {
            return null;
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset. It returns "" if MD5 is not
     * available.
     */
    public static String MD5(String s)
    {
        MessageDigest md;
        try
        {
            // Create MD5 Hash
            md = MessageDigest.getInstance("MD5");
        }
        catch(NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            return "";
        }
        md.update(s.getBytes());
        // The signum of 1 makes the digest read as positive.
        BigInteger i = new BigInteger(1,
                                      md.digest());
        // toString(16) drops leading zero digits, so the result can be shorter than 32 characters.
        return i.toString(16);
    }

    /**
     * Returns false on any IOException; the stream is closed in finally either way.
     */
    public static boolean WriteStringsInLEB128(File file,
                                               String[] strings)
    {
        OutputStream os = null;
        try
        {
            try
            {
                os = new BufferedOutputStream(new FileOutputStream(file));
                for(int i = 0 ; i < strings.length ; i++)
                {
                    String s = strings[i];
                    // Length is in chars (UTF-16 code units), and each char is its own LEB128
                    // value. For example, 'é' (233) takes two bytes, 0xE9 0x01.
                    writeUintLEB128(os,
                                    s.length());
                    for(int j = 0 ; j < s.length() ; j++)
                        writeUintLEB128(os,
                                        s.charAt(j));
                }
            }
            finally
            {
                if(os != null)
                    os.close();
            }
        }
        catch(IOException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Reads to the end, closes the reader and returns all the text; a read error ends the text the
     * same way end of input does.
     */
    public static String ReadStringFromStream(InputStreamReader isr)
    {
        char[] buffer = new char[1024 * 8];
        StringBuilder sb = new StringBuilder();
        while(true)
        {
            // Stays -1 if read throws, so an IOException falls through to the close-and-finish
            // path.
            int size = -1;
            try
            {
                size = isr.read(buffer);
            }
            catch(IOException e)
            {
            }
            // A read of 0 chars appends nothing and the loop reads again.
            if(size >= 0)
            {
                sb.append(buffer,
                          0,
                          size);
                continue;
            }
            try
            {
                isr.close();
            }
            catch(IOException e)
            {
            }
            break;// finish
        }
        return sb.toString();
    }

    /**
     * Two lowercase hex digits per byte, high nibble first; an empty array gives "".
     */
    public static String bytesToHexString(byte[] src)
    {
        StringBuffer stringBuffer = new StringBuffer();
        for(int i = 0 ; i < src.length ; i++)
        {
            // The mask removes sign extension. For example, byte 0x3F gives 3 → '3', then 15 → 15
            // + 'a' − 10 = 'f'.
            int v1 = (src[i] >> 4) & 0xf;
            if(v1 < 10)
                v1 += '0';
            else
                v1 += (('a' - 10));
            stringBuffer.append((char) v1);
            v1 = src[i] & 0xf;
            if(v1 < 10)
                v1 += '0';
            else
                v1 += (('a' - 10));
            stringBuffer.append((char) v1);
        }
        return stringBuffer.toString();
    }

    /**
     * Shows a cancelable dialog that has only a message; the listener, if given, runs when the
     * user dismisses it with back or an outside tap.
     */
    public static void Alert(Context context,
                             String message,
                             DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(true);
        if(onCancelListener != null)
            builder.setOnCancelListener(onCancelListener);
        builder.create()
               .show();
    }

    /**
     * Writes data as UTF-8 to the request body, flushes, and closes both the writer and the
     * connection's output stream.
     */
    public static void PutHttpRequestData(HttpURLConnection uc,
                                          String data) throws IOException
    {
        BufferedWriter writer = null;
        OutputStream oStream = null;
        try
        {
            oStream = uc.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(oStream,
                                                               "UTF-8"));
            writer.write(data);
            writer.flush();
        }
        catch(UnsupportedEncodingException e)
        {
        }
        finally
        {
            try
            {
                if(writer != null)
                    writer.close();
                if(oStream != null)
                    oStream.close();
            }
            catch(UnsupportedEncodingException e)
            {
            }
        }
    }

    /**
     * Reads the whole response body as UTF-8 text and closes the stream in finally.
     */
    public static String GetHttpResponseDataAsString(HttpURLConnection uc) throws IOException
    {
        InputStream inputStream = null;
        try
        {
            inputStream = new BufferedInputStream(uc.getInputStream());
            String contentEncoding = uc.getHeaderField("Content-Encoding");
            // The Content-Encoding check ignores case, and a missing header counts as not gzip.
            if("gzip".equals(contentEncoding == null ? "" : contentEncoding.toLowerCase()))
                inputStream = new GZIPInputStream(inputStream);
            return ReadStringFromStream(new InputStreamReader(inputStream,
                                                              "UTF-8"));
        }
        finally
        {
            if(inputStream != null)
                inputStream.close();
        }
    }

    /**
     * Copies the response body into outputStream. When compress is true the output is gzip data;
     * when it is false the output is plain bytes. It returns false on IOException, cancellation or
     * a failed close.
     */
    public static boolean SaveHttpResponseDataToStream(HttpURLConnection uc,
                                                       OutputStream outputStream,
                                                       boolean compress,
                                                       AsyncTask<?, ?, ?> task,
                                                       IProgressInc progressInc)
    {
        InputStream inputStream = null;
        try
        {
            boolean result;
            inputStream = new BufferedInputStream(uc.getInputStream());
            String contentEncoding = uc.getHeaderField("Content-Encoding");
            boolean isResponceGZIP = "gzip".equals(contentEncoding == null ? "" : contentEncoding.toLowerCase());
            // When the wanted form already matches the response, bytes pass through untouched.
            // Otherwise the output is gzipped if compress is true, or the input is gunzipped if
            // compress is false.
            if(compress != isResponceGZIP)
            {
                if(compress)
                    outputStream = new GZIPOutputStream(outputStream);
                else
                    inputStream = new GZIPInputStream(inputStream);
            }
            // finish runs even when the copy returned false, so the gzip trailer is still written
            // after a cancel.
            result = FromStreamToStream(inputStream,
                                        outputStream,
                                        task,
                                        progressInc);
            // The gzip trailer is written here; the caller's stream stays open.
            if(compress && !isResponceGZIP)
                ((GZIPOutputStream) outputStream).finish();
            return result;
        }
        catch(IOException e)
        {
            return false;
        }
        finally
        {
            try
            {
                if(inputStream != null)
                    inputStream.close();
            }
            catch(IOException e)
            {
                return false;
            }
        }
    }

    /**
     * Like SaveHttpResponseDataToStream, but it always decodes gzip input, and it first passes
     * both streams to MeshStreamBlender before any plain copy.
     */
    public static boolean SaveHttpGeometryDataToStream(HttpURLConnection uc,
                                                       OutputStream outputStream,
                                                       boolean compress,
                                                       AsyncTask<?, ?, ?> task,
                                                       IProgressInc progressInc)
    {
        InputStream inputStream = null;
        try
        {
            boolean result;
            inputStream = new BufferedInputStream(uc.getInputStream());
            String contentEncoding = uc.getHeaderField("Content-Encoding");
            if("gzip".equals(contentEncoding == null ? "" : contentEncoding.toLowerCase()))
                inputStream = new GZIPInputStream(inputStream);
            if(compress)
            {
                outputStream = new GZIPOutputStream(outputStream);
            }
            // The blender works on the same two streams, so FromStreamToStream then copies
            // whatever input it left unread.
            result = new MeshStreamBlender(inputStream,
                                           outputStream,
                                           task,
                                           progressInc).blendLightmapsIntoTextureCoords();
            // The remaining bytes are copied only if the blender returned true; otherwise false is
            // returned after finishing any gzip output.
            if(result)
                result = FromStreamToStream(inputStream,
                                            outputStream,
                                            task,
                                            progressInc);
            if(compress)
                ((GZIPOutputStream) outputStream).finish();
            return result;
        }
        catch(IOException e)
        {
            return false;
        }
        finally
        {
            try
            {
                if(inputStream != null)
                    inputStream.close();
            }
            catch(IOException e)
            {
                return false;
            }
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 64 lowercase hex
     * chars, or "" if SHA-256 is not available.
     */
    public static String EvalSHA256(String x)
    {
        try
        {
            // Create SHA-256 Hash
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(x.getBytes());
            return Utils.bytesToHexString(digest.digest());
        }
        catch(NoSuchAlgorithmException e)
        {
            return "";
        }
    }

    /**
     * Symmetric difference of two arrays that must be sorted ascending with no repeats. A first
     * pass sizes the result exactly and a second pass fills it, so the output is sorted too.
     */
    public static int[] SetsXor(int[] a, int[] b, boolean fastPass)
    {
        // With fastPass, an empty side returns the other array itself rather than a copy.
        if(fastPass)
        {
            if(a.length == 0)
                return b;
            else if(b.length == 0)
                return a;
        }
        int x = 0;
        int y = 0;
        int c = 0;
        // count elements of the common part that are present in only one of the arrays
        while(x < a.length && y < b.length)
        {
            if(a[x] == b[y])
            {
                x++;
                y++;
            }
            else if(a[x] < b[y])
            {
                x++;
                c++;
            }
            else
            {
                y++;
                c++;
            }
        }
        // Worked example: a={1,3,5}, b={3,4}. Pass one skips 1 (c=1), matches 3, skips 4 (c=2),
        // and stops with x=2, y=2. The size is 1+0+2=3, and the result is {1,4,5}.
        int[] res = new int[a.length - x + b.length - y + c];
        x = 0;
        y = 0;
        c = 0;
        while(x < a.length && y < b.length)
        {
            if(a[x] == b[y])
            {
                x++;
                y++;
            }
            else if(a[x] < b[y])
            {
                res[c++] = a[x++];
            }
            else
            {
                res[c++] = b[y++];
            }
        }
        // At most one of these tail loops copies anything, because the merge loop ends when one
        // array is used up.
        while(x < a.length)
        {
            res[c++] = a[x++];
        }
        while(y < b.length)
        {
            res[c++] = b[y++];
        }
        return res;
    }

    /**
     * Builds a new set of values in exactly one of a and b; with fastPass, an empty side returns
     * the other set object itself.
     */
    public static HashSet<Integer> SetsXor(HashSet<Integer> a, HashSet<Integer> b, boolean fastPass)
    {
        if(fastPass)
        {
            if(a.isEmpty())
                return b;
            else if(b.isEmpty())
                return a;
        }
        HashSet<Integer> res = new HashSet<>();
        for(Integer v : a)
            if(!b.contains(v))
                res.add(v);
        for(Integer v : b)
            if(!a.contains(v))
                res.add(v);
        return res;
    }

    /**
     * Same as the HashSet version but the result is a TreeSet, so it iterates in ascending order.
     */
    public static SortedSet<Integer> sortedSetsXor(SortedSet<Integer> a, SortedSet<Integer> b, boolean fastPass)
    {
        if(fastPass)
        {
            if(a.isEmpty())
                return b;
            else if(b.isEmpty())
                return a;
        }
        SortedSet<Integer> res = new TreeSet<>();
        for(Integer v : a)
            if(!b.contains(v))
                res.add(v);
        for(Integer v : b)
            if(!a.contains(v))
                res.add(v);
        return res;
    }

    /**
     * Little-endian: low byte first. For example, 0x01020304 gives {4,3,2,1}.
     */
    public static final byte[] intToByteArray(int value)
    {
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }

    public static final int intFromByteArray(byte[] bytes, int offset)
    {
        // The top byte is not masked because shifting it by 24 discards its sign-extended bits
        // anyway.
        return (bytes[offset] & 0xff) |
               ((bytes[offset + 1] & 0xff) << 8) |
               ((bytes[offset + 2] & 0xff) << 16) |
               (bytes[offset + 3] << 24);
    }

    /**
     * ByteBuffer defaults to big-endian, so this byte order is the reverse of intToByteArray's.
     */
    public static byte[] toByteArray(float value)
    {
        byte[] bytes = new byte[4];
        ByteBuffer.wrap(bytes).putFloat(value);
        return bytes;
    }

    /**
     * Reads the first four bytes as a big-endian float, the inverse of toByteArray.
     */
    public static float toFloat(byte[] bytes)
    {
        return ByteBuffer.wrap(bytes).getFloat();
    }

    /**
     * Shared scratch array used by freadInt32; calls must not overlap.
     */
    static private byte[] IntReadBytes = new byte[4];

    /**
     * Reads a little-endian 32-bit int one byte at a time, so it throws on a short stream instead
     * of returning a partial value.
     */
    public static final int readInt32(InputStream s) throws IOException
    {
        int c = s.read();
        if(c < 0)
            throw new IOException("Unexpected end of file");
        int res = c;
        c = s.read();
        if(c < 0)
            throw new IOException("Unexpected end of file");
        res |= (c << 8);
        c = s.read();
        if(c < 0)
            throw new IOException("Unexpected end of file");
        res |= (c << 16);
        c = s.read();
        if(c < 0)
            throw new IOException("Unexpected end of file");
        return res | (c << 24);
    }

    /**
     * Same result as readInt32 but uses block reads into the shared 4-byte array, looping until
     * all four bytes arrive.
     */
    public static final int freadInt32(InputStream s) throws IOException
    {
        for(int p = 0 ; p < IntReadBytes.length ; )
        {
            int c = s.read(IntReadBytes,
                           p,
                           IntReadBytes.length - p);
            if(c < 0)
                throw new IOException("Unexpected end of file");
            p += c;
        }
        return (IntReadBytes[0] & 0xff) |
               ((IntReadBytes[1] & 0xff) << 8) |
               ((IntReadBytes[2] & 0xff) << 16) |
               ((IntReadBytes[3] & 0xff) << 24);
    }

    /**
     * Little-endian 16-bit value; the cast to short makes 0xFF 0xFF come out as −1.
     */
    public static final short readInt16(InputStream s) throws IOException
    {
        int c = s.read();
        if(c < 0)
            throw new IOException("Unexpected end of file");
        int res = c;
        c = s.read();
        if(c < 0)
            throw new IOException("Unexpected end of file");
        return (short) (res | (c << 8));
    }

    /**
     * Returns the next byte as signed, so 0xFF comes out as −1.
     */
    public static final byte readInt8(InputStream s) throws IOException
    {
        int c = s.read();
        if(c < 0)
            throw new IOException("Unexpected end of file");
        return (byte) (c);
    }

    /**
     * Returns the next byte as 0 to 255 and throws at end of input.
     */
    public static final int readUint8(InputStream s) throws IOException
    {
        int c = s.read();
        if(c < 0)
            throw new IOException("Unexpected end of file");
        return c;
    }

    /**
     * Any nonzero byte counts as true.
     */
    public static final boolean readBool(InputStream s) throws IOException
    {
        return readUint8(s) != 0;
    }

    /**
     * The four little-endian bytes are read as IEEE 754 float bits.
     */
    public static final float readFloat32(InputStream s) throws IOException
    {
        return Float.intBitsToFloat(readInt32(s));
    }

    /**
     * Makes a 4-byte little-endian byte-length prefix followed by UTF-8 bytes, the layout
     * stringFromStream reads. For example, "ab" gives {2,0,0,0,'a','b'}.
     */
    public static final byte[] stringToByteArray(String str)
    {
        byte[] bytes;
        try
        {
            bytes = str.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            return null;
        }
        // The prefix counts UTF-8 bytes, not chars, so a string like "é" gets length 2.
        int len = bytes.length;
        byte[] result = new byte[bytes.length + 4];
        result[0] = (byte) len;
        result[1] = (byte) (len >>> 8);
        result[2] = (byte) (len >>> 16);
        result[3] = (byte) (len >>> 24);
        System.arraycopy(bytes,
                         0,
                         result,
                         4,
                         bytes.length);
        return result;
    }

    /**
     * Reads the length with readInt32, then exactly that many bytes, and decodes them as UTF-8.
     */
    public static final String stringFromStream(InputStream s) throws IOException
    {
        int len = readInt32(s);
        byte[] bytes = new byte[len];
        for(int p = 0 ; p < len ; )
        {
            int c = s.read(bytes,
                           p,
                           len - p);
            if(c < 0)
                throw new IOException("Unexpected end of file");
            p += c;
        }
        try
        {
            return new String(bytes,
                              "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            return "";
        }
    }

    /**
     * Fills byteBuffer from position 0 with bytesToRead bytes and leaves its position at 0. It
     * throws InvalidParameterException for a heap buffer or one with too little capacity.
     */
    public static void readBytesToDirectBuffer(InputStream s,
                                               ByteBuffer byteBuffer,
                                               int bytesToRead) throws Exception
    {
        if(!byteBuffer.isDirect())
            throw new InvalidParameterException("ByteBuffer should be a direct one");
        if(byteBuffer.capacity() < bytesToRead)
            throw new InvalidParameterException("ByteBuffer is not large enough to read data");
        byteBuffer.rewind();

        // Works in chunks of up to 128 KiB through ReadBuff. For example, 300000 bytes read as
        // 131072 + 131072 + 37856 when the stream returns full chunks.
        for(int position = 0 ; position < bytesToRead ; )
        {
            int cRead = Math.min(ReadBuff.length,
                                 bytesToRead - position);
            int readed = s.read(ReadBuff,
                                0,
                                cRead);
            if(readed < 0)
                throw new IOException("Unexpected end of file");
            byteBuffer.put(ReadBuff,
                           0,
                           readed);
            position += readed;
        }
        // Rewinds so the caller, such as a GL upload, reads from the start.
        byteBuffer.rewind();
    }

    /**
     * Allocates a native-order direct buffer of size bytes, fills it fully from the stream, and
     * returns it at position 0.
     */
    public static final ByteBuffer readBytesAllocateDirect(InputStream s,
                                                           int size) throws IOException
    {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        for(int p = 0 ; p < size ; )
        {
            int cRead = Math.min(ReadBuff.length,
                                 size - p);
            int readed = s.read(ReadBuff,
                                0,
                                cRead);
            if(readed < 0)
                throw new IOException("Unexpected end of file");
            byteBuffer.put(ReadBuff,
                           0,
                           readed);
            p += readed;
        }
        byteBuffer.position(0);
        return byteBuffer;
    }

    /**
     * Same as readBytesAllocateDirect but on the Java heap, for data that is not handed to GL.
     */
    public static final ByteBuffer readBytes(InputStream s,
                                             int size) throws IOException
    {
        ByteBuffer byteBuffer = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        for(int p = 0 ; p < size ; )
        {
            int cRead = Math.min(ReadBuff.length,
                                 size - p);
            int readed = s.read(ReadBuff,
                                0,
                                cRead);
            if(readed < 0)
                throw new IOException("Unexpected end of file");
            byteBuffer.put(ReadBuff,
                           0,
                           readed);
            p += readed;
        }
        byteBuffer.position(0);
        return byteBuffer;
    }

    /**
     * Rewinds first, so the capacity check and the fill both start at 0. Unlike
     * readBytesToDirectBuffer, it accepts heap buffers and reports too little space as
     * IOException.
     */
    public static void readBytesToBuffer(InputStream s,
                                         ByteBuffer buffer,
                                         int sizeRead) throws IOException
    {
        buffer.rewind();
        if(buffer.capacity() < sizeRead)
            throw new IOException("Insufficient buffer space");
        for(int restSize = sizeRead ; restSize > 0 ; )
        {
            int cRead = Math.min(ReadBuff.length,
                                 restSize);
            int readed = s.read(ReadBuff,
                                0,
                                cRead);
            if(readed < 0)
                throw new IOException("Unexpected end of file");
            buffer.put(ReadBuff,
                       0,
                       readed);
            restSize -= readed;
        }
        buffer.rewind();
    }

    /**
     * Writes every byte up to capacity using absolute gets, so position does not matter, but the
     * limit must equal capacity or get throws.
     */
    static public void byteBufferToByteArrayOutput(ByteBuffer inBuff,
                                                   ByteArrayOutputStream bs)
    {
        inBuff.rewind();
        for(int i = 0 ; i < inBuff.capacity() ; i++)
        {
            bs.write(inBuff.get(i));
        }
    }

    static public void floatArrayToByteArrayOutput(float[] fs,
                                                   ConvenientByteArrayOutputStream bs)
    {
        for(int i = 0 ; i < fs.length ; i++)
        {
            // Raw bits keep NaN payloads exactly; the byte order is whatever writeInt uses.
            bs.writeInt(Float.floatToRawIntBits(fs[i]));
        }
    }

    /**
     * Opens a buffered file stream and adds gunzipping when the path ends in ".gz", in any case.
     */
    static public InputStream streamForFile(String url) throws Exception
    {
        InputStream is = new BufferedInputStream(new FileInputStream(new File(url)));
        if(url.toLowerCase()
              .endsWith(".gz"))
        {
            try
            {
                is = new GZIPInputStream(is);
            }
            catch(IOException e)
            {
                // The GZIPInputStream constructor reads the gzip header, so a non-gzip file fails
                // here; the file is closed before the error is rethrown.
                is.close();
                throw e;
            }
        }
        return is;
    }

    /**
     * Lazily filled cache of the GL extension names; once built it is never refreshed.
     */
    static HashSet<String> GLExtensions = null;

    public static boolean glExtensionSupport(String extension)
    {
        // The first call needs a current GL context on this thread, because that is when the
        // extension string is read.
        if(GLExtensions == null)
        {
            GLExtensions = new HashSet<>();
            for(String ext : GLES20.glGetString(GLES20.GL_EXTENSIONS)
                                   .split(" "))
            {
                // GL_EXT_shader_texture_lod is ignored on PowerVR renderers
                boolean allowed = !(ext.equals("GL_EXT_shader_texture_lod") &&
                                    GLES20.glGetString(GLES20.GL_RENDERER)
                                          .contains("PowerVR"));
                if(allowed)
                    GLExtensions.add(ext);
            }
        }
        return GLExtensions.contains(extension);
    }

    /**
     * True at GLSL ES 3.0 or higher without checking the extension list; otherwise the extension
     * decides.
     */
    public static boolean gles3OrExtension(String extension)
    {
        if(CheckGLSLVersion(3,
                            0))
            return true;
        return glExtensionSupport(extension);
    }

    /**
     * Compares the shading-language version against reqMajor.reqMinor. For example, "OpenGL ES
     * GLSL ES 3.00" with (3,0) is true, and with (3,1) it is false because minor 0 < 1.
     */
    public static boolean CheckGLSLVersion(int reqMajor,
                                           int reqMinor)
    {
        // Version strings look like "OpenGL ES GLSL ES 3.0"
        String glVersion = GLES20.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION);
        Pattern pattern = Pattern.compile("OpenGL ES GLSL ES ([0-9]+)(\\.([0-9]+))?");
        Matcher matcher = pattern.matcher(glVersion);
        // find() matches anywhere in the string; no match at all returns false.
        if(matcher.find()) {
            try
            {
                int major = Integer.parseInt(matcher.group(1));
                if(major > reqMajor)
                    return true;
                else if(major < reqMajor)
                    return false;
                else // major == reqMajor
                {
                    // Minor is not parsed when 0 is required, so a version with no minor part
                    // still passes.
                    if(reqMinor == 0)
                        return true;
                    // group(3) is null when there is no minor part; parseInt then throws, and the
                    // catch returns false.
                    int minor = Integer.parseInt(matcher.group(3));
                    if(minor >= reqMinor)
                        return true;
                }
            }
            catch(Exception e)
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Same comparison as CheckGLSLVersion against GL_VERSION. For example, "OpenGL ES 3.2" with
     * (3,1) is true because 2 ≥ 1.
     */
    public static boolean CheckGLVersion(int reqMajor,
                                         int reqMinor)
    {
        // Legal version strings look like this: "OpenGL ES X.Y"
        String glVersion = GLES20.glGetString(GLES20.GL_VERSION);
        Pattern pattern = Pattern.compile("OpenGL ES ([0-9]+)(\\.([0-9]+))?");
        Matcher matcher = pattern.matcher(glVersion);
        if(matcher.find()) {
            try
            {
                int major = Integer.parseInt(matcher.group(1));
                if(major > reqMajor)
                    return true;
                else if(major < reqMajor)
                    return false;
                else // major == reqMajor
                {
                    if(reqMinor == 0)
                        return true;
                    int minor = Integer.parseInt(matcher.group(3));
                    if(minor >= reqMinor)
                        return true;
                }
            }
            catch(Exception e)
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the driver's maximum anisotropy when the extension is present, otherwise 1, meaning
     * no anisotropic filtering.
     */
    public static int glAnisotropyLevel()
    {
        if(Utils.glExtensionSupport("GL_EXT_texture_filter_anisotropic"))
        {
            int[] anisotropyMax = new int[1];
            GLES20.glGetIntegerv(GLES11Ext.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT,
                                 anisotropyMax,
                                 0);
            return anisotropyMax[0];
        }
        else
        {
            return 1;
        }
    }

    /**
     * Applies to the texture currently bound to GL_TEXTURE_2D; without the extension nothing
     * happens.
     */
    public static void glSetAnisotropyLevel(int anisotropyLevel)
    {
        if(Utils.glExtensionSupport("GL_EXT_texture_filter_anisotropic"))
        {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                   GLES11Ext.GL_TEXTURE_MAX_ANISOTROPY_EXT,
                                   anisotropyLevel);
        }
    }

    /**
     * Draws a filled unit square, x and y from 0 to 1 at z 0, mapped by rectTransform in one
     * color, from client-side vertex memory.
     */
    public static void DrawRectangle(Matrix4x4 rectTransform,
                                     int color)
    {
        OneColorShader oneColorShader = OneColorShader.GetInstance();
        oneColorShader.Use();
        oneColorShader.SetColor(color);
        oneColorShader.SetMatrix(new Matrix4x4[]{rectTransform});
        // A bound array buffer would make the pointer below an offset into it, so it is unbound;
        // it stays unbound after the call.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,
                            0);
        // The element array binding is saved here and put back at the end, so the caller's binding
        // survives the draw.
        int elementBuffer[] = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING,
                             elementBuffer,
                             0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,
                            0);
        // The four corners are in fan order: (0,0), (0,1), (1,1), (1,0).
        float rectVerts[] = new float[]{0, 0, 0,
                                        0, 1, 0,
                                        1, 1, 0,
                                        1, 0, 0};
        // Client-side attribute data must be a direct native-order buffer; a new one is allocated
        // on each call.
        FloatBuffer vertexData = ByteBuffer.allocateDirect(4 * rectVerts.length)
                                           .order(ByteOrder.nativeOrder())
                                           .asFloatBuffer();
        vertexData.put(rectVerts)
                  .position(0);
        GLES20.glEnableVertexAttribArray(oneColorShader.mPosHandle);
        GLES20.glVertexAttribPointer(oneColorShader.mPosHandle,
                                     3,
                                     GLES20.GL_FLOAT,
                                     false,
                                     3 * 4,
                                     vertexData);
        // Four vertices, 12 floats / 3, make a fan of two triangles that covers the square.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN,
                            0,
                            rectVerts.length / 3);
        GLES20.glDisableVertexAttribArray(oneColorShader.mPosHandle);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,
                            elementBuffer[0]);
    }

    /**
     * Uppercases only the first char; null or empty gives "". For example, "model" becomes
     * "Model".
     */
    public static String Capitalize(String string)
    {
        if(string == null || string.length() == 0)
            return "";
        char c = string.charAt(0);
        if(!Character.isUpperCase(c))
            return Character.toUpperCase(c) + string.substring(1);
        return string;
    }

    String[] GL_EXTENSIONS_VALUE = null;

    boolean CheckExtension(String name)
    {
        if(GL_EXTENSIONS_VALUE == null)
        {
            GL_EXTENSIONS_VALUE = GLES20.glGetString(GLES20.GL_EXTENSIONS)
                                         .split(" ");
        }
        for(String string : GL_EXTENSIONS_VALUE)
        {
            if(string.equals(name))
                return true;
        }
        return false;
    }

    /**
     * Returns min whenever min > max, because max is applied first. For example, (5, 10, 2) gives
     * min(5,2) = 2, then max(2,10) = 10.
     */
    public static float unsafeClamp(float value,
                                    float min,
                                    float max)
    {
        return Math.max(Math.min(value,
                                 max),
                        min);
    }

    /**
     * Returns −1, 0 or 1 by comparison, so the sign of Integer.MIN_VALUE is −1 with no overflow.
     */
    public static int sign(int number)
    {
        return number < 0 ? -1 : (number > 0 ? 1 : 0);
    }

    public static double sqr(double number)
    {
        return number * number;
    }
}
