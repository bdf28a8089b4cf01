/*
 * Tests how the login and models tasks and the download helpers in Utils turn server answers into
 * results or exceptions, using a local HttpServer that replays the static body and status. Each
 * test sets those two fields before the request goes out. The login and models helpers start the
 * real task, and waitFor polls until its delegate has stored either the exception or the value.
 * The last tests open a plain HttpURLConnection to the same server and gunzip what the Utils save
 * methods wrote, to compare it with the bytes that were served.
 */
package io.dranedex.viewer.android.regular;

import static io.dranedex.viewer.android.regular.TestApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.dranedex.viewer.android.engine.utils.Utils;
import io.dranedex.viewer.android.regular.Activity.exception.AppIsOutdatedException;
import io.dranedex.viewer.android.regular.Activity.exception.EmptyLoginResponseException;
import io.dranedex.viewer.android.regular.Activity.exception.EmptyModelsResponseException;
import io.dranedex.viewer.android.regular.Activity.exception.InvalidHttpResponseCodeException;
import io.dranedex.viewer.android.regular.Activity.exception.MissingAccountException;
import io.dranedex.viewer.android.regular.dataModel.SynchronizationModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How the login and models tasks, and the download helpers under them, read the server's answers,
 * against a server that gives exactly the answer under test.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseRulesTest {

    private static HttpServer server;
    /**
     * Volatile because the test thread writes these and the server's handler thread reads them on
     * each request.
     */
    private static volatile String body;
    private static volatile int status;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; reset and connection read it back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // An empty body is sent with length -1, which HttpServer treats as no body; a length
            // of 0 would mean a chunked body instead.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void reset() throws Exception {
        TestApp.reset();
        TestApp.pointAt("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // Tests that set 404 or 500 would otherwise leak that status into the next test.
        status = 200;
    }

    /**
     * An array so the anonymous delegates can store the outcome; the slots are cleared before each
     * call so waitFor does not stop on the previous answer.
     */
    private final Object[] result = new Object[2];

    private Object login(String answer) throws Exception {
        body = answer;
        result[0] = result[1] = null;
        SynchronizationModel.getSharedModel(RuntimeEnvironment.getApplication()).createLoginTask("user", "pass",
                new SynchronizationModel.LoginTaskDelegate() {
                    public void onProgressStarted() {
                    }

                    public void onLoginTaskComplete(boolean cancelled, String sessionId, Exception exception) {
                        result[0] = exception != null ? exception : sessionId;
                    }

                    public void onProgressCompleted() {
                    }
                }).execute();
        waitFor(() -> result[0] != null);
        return result[0];
    }

    private Object models(String answer) throws Exception {
        body = answer;
        result[0] = result[1] = null;
        SynchronizationModel.getSharedModel(RuntimeEnvironment.getApplication()).createDownloadModelsTask("sid",
                new SynchronizationModel.DownloadModelsTaskDelegate() {
                    public void onProgressStarted() {
                    }

                    public void onModelsTaskComplete(boolean cancelled, JSONObject models, Exception exception) {
                        result[0] = exception != null ? exception : models;
                    }

                    public void onProgressCompleted() {
                    }
                }).execute();
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void loginAnswerGivesTheSaltedHashOrTheError() throws Exception {
        // The salt key matches despite its case and the leading '&', and "a%2Bb" is URL-decoded to
        // "a+b", so the expected result is the hash of "pass" followed by "a+b".
        assertEquals(Utils.EvalSHA256("passa+b"), login("&Salt=a%2Bb&outdated=false"));
        assertTrue(login("salt=x&outdated=TRUE") instanceof AppIsOutdatedException);
        // A pair without '=' makes the whole answer unreadable, even though a salt is present.
        assertTrue(login("salt=x&broken") instanceof EmptyLoginResponseException);
        // An answer with no salt is read as an unknown account.
        assertTrue(login("outdated=false") instanceof MissingAccountException);
    }

    @Test
    public void modelsAnswerEmptyOutdatedOrNotOkIsAnError() throws Exception {
        assertTrue(models("") instanceof EmptyModelsResponseException);
        assertTrue(models("Outdated") instanceof AppIsOutdatedException);
        // The body "{}" would be valid, so only the 500 status can cause this error, and the
        // message must carry that code.
        status = 500;
        Object error = models("{}");
        assertTrue(error instanceof InvalidHttpResponseCodeException);
        assertTrue(((Exception) error).getLocalizedMessage().contains("500"));
    }

    private HttpURLConnection connection() throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/").openConnection();
    }

    @Test
    public void notOkAnswerReadAsTextGivesTheConnectionsError() {
        body = "";
        status = 404;
        // HttpURLConnection throws FileNotFoundException for a 404 when its input stream is read,
        // and the helper lets that exception pass through.
        assertThrows(FileNotFoundException.class, () -> Utils.GetHttpResponseDataAsString(connection()));
    }

    private static byte[] gunzip(ByteArrayOutputStream out) throws Exception {
        return new GZIPInputStream(new ByteArrayInputStream(out.toByteArray())).readAllBytes();
    }

    @Test
    public void plainAnswerSavedCompressedReadsBack() throws Exception {
        body = "{\"models\":[]}";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(Utils.SaveHttpResponseDataToStream(connection(), out, true, null, null));
        assertEquals(body, new String(gunzip(out), StandardCharsets.UTF_8));
    }

    @Test
    public void geometrySavedCompressedReadsBackWithItsLightmapCoordinatesBlended() throws Exception {
        // The buffer has 167 bytes: an 11-byte header, then 20 bytes for the downres texture, then
        // five ints ending at offset 51, two tex coord floats at 51 and 55, and the rest.
        ByteBuffer mesh = ByteBuffer.allocate(167).order(ByteOrder.LITTLE_ENDIAN);
        mesh.putInt(0x56526E65).put((byte) 't').put((byte) 0).put((byte) 0).putInt(1); // header, format 0; one mesh
        mesh.putInt(0).putFloat(2).putFloat(3).putFloat(0.5f).putFloat(0.75f); // downres texture 0: scale, offset
        mesh.putInt(0).putInt(0).putInt(0).putInt(0).putInt(1).putFloat(0.5f).putFloat(0.5f).putInt(0); // one tex coord
        mesh.putInt(0).putInt(0).put(new byte[92]).putInt(0);
        body = new String(mesh.array(), StandardCharsets.ISO_8859_1); // bytes below 0x80 pass as UTF-8
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(Utils.SaveHttpGeometryDataToStream(connection(), out, true, null, inc -> { }));
        // The expected output scales each coordinate and adds the offset: 0.5*2+0.5 = 1.5 at
        // offset 51 and 0.5*3+0.75 = 2.25 at offset 55, while every other byte stays as it was
        // sent.
        mesh.putFloat(51, 0.5f * 2 + 0.5f).putFloat(55, 0.5f * 3 + 0.75f);
        assertArrayEquals(mesh.array(), gunzip(out));
    }
}
