package io.dranedex.viewer.android.regular;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.dranedex.viewer.android.regular.dataModel.SettingsModel;
import io.dranedex.viewer.android.regular.dataModel.SynchronizationModel;
import io.dranedex.viewer.android.regular.dataModel.UserDataModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Test support: the backend stand-in on a free port with a copy of its data (for the test classes
 * that extend this one), the app's shared models dropped between tests, and waiting for the app's
 * background tasks.
 */
public class TestApp {

    public static Process backend;
    public static File backendData;
    public static int backendPort;

    /** Starts stubs/backend/server.js and points the app's settings at it. */
    @BeforeClass
    public static void startBackend() throws Exception {
        Path data = Files.createTempDirectory("backend");
        Path source = Paths.get("stubs/backend/data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Files.copy(path, data.resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        backendData = data.toFile();
        backend = node("stubs/backend/server.js", backendData.getPath());
        pointAt("http://127.0.0.1:" + port + "/");
        backendPort = port;
    }

    /** The port of the last stand-in started. */
    public static int port;

    /** Starts a node stand-in on a free port and reads the port from its first line. */
    public static Process node(String script, String... arguments) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("node", script, "0"));
        command.addAll(Arrays.asList(arguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        port = Integer.parseInt(out.readLine().replaceAll(".*127\\.0\\.0\\.1:(\\d+).*", "$1"));
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        return process;
    }

    public static void pointAt(String baseUrl) {
        System.setProperty("viewer.baseUrl", baseUrl);
        System.setProperty("viewer.feedbackUrl", baseUrl + "feedback");
    }

    @AfterClass
    public static void stopBackend() {
        backend.destroy();
    }

    @Before
    public void resetApp() throws Exception {
        reset();
        pointAt("http://127.0.0.1:" + backendPort + "/");
    }

    /**
     * Drops the app's shared models, which outlive Robolectric's per-test application, and gives
     * the device free space (Robolectric reports none).
     */
    public static void reset() throws Exception {
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        for (Class<?> type : new Class<?>[]{UserDataModel.class, SynchronizationModel.class, SettingsModel.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
