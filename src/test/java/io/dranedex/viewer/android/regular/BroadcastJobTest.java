/*
 * Starts a Node broadcast server once per class, sets the viewer.broadcastUrl system property to
 * it, and reads the server's record as JSON over HTTP. The live test writes a V2 scene and opens
 * ModelViewActivity on it. It then switches broadcasting on from the render-mode dialog and moves
 * the camera with the volume key. Finally it checks that sends stop while paused, resume
 * afterwards, and end with a stopped record when switched off. The other test calls
 * PackViewerStateToJSON directly.
 */
package io.dranedex.viewer.android.regular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import io.dranedex.viewer.android.engine.PositionBroadcast;
import io.dranedex.viewer.android.engine.SceneWriter;
import io.dranedex.viewer.android.engine.geometry.Matrix4x4;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.regular.View3D.ModelViewActivity;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The viewer's position broadcast from the 3D view to the broadcast stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastJobTest {

    /**
     * Both fields are set once in startServer and shared by every test in the class.
     */
    private static Process server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestApp.node("stubs/broadcast/server.js");
        // The property is set before any test builds the activity.
        port = TestApp.port;
        System.setProperty("viewer.broadcastUrl", "http://127.0.0.1:" + port);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** The stand-in's record of the id the scene was recorded under. */
    private static JSONObject record() throws Exception {
        // The "\A" delimiter makes next() return the whole response body. With one scene per test,
        // the first key's record is the one wanted, and null means nothing has been recorded yet.
        try (Scanner in = new Scanner(new URL("http://127.0.0.1:" + port + "/positions").openStream()).useDelimiter("\\A")) {
            JSONObject records = new JSONObject(in.next());
            return records.length() == 0 ? null : records.getJSONObject(records.keys().next());
        }
    }

    /** Runs frames (and the broadcast's timer) for the given time. */
    private static void frames(long millis) throws Exception {
        // Each step moves the main looper clock by 16 ms and sleeps 4 ms of real time, so work on
        // other threads can run. For 1000 ms that is 63 steps (t = 0 to 992).
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(4);
        }
    }

    private static int count() throws Exception {
        return record().getInt("count");
    }

    @Test
    public void broadcastSendsTheMovingPositionWhileShownAndStopsWhenTurnedOff() throws Exception {
        File dir = Files.createTempDirectory("scene").toFile();
        File geometry = new File(dir, "g"), textures = new File(dir, "t");
        // A version 2 scene with no skybox. The paths and the id "scene-42" reach the activity
        // through its intent extras.
        Files.write(geometry.toPath(), SceneWriter.scene(2, SceneWriter.NONE));
        Files.write(textures.toPath(), SceneWriter.textures(2, SceneWriter.NONE));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModelViewActivity.class)
                .putExtra(ModelViewActivity.iUrlId, "scene-42")
                .putExtra(ModelViewActivity.iFileNameG, geometry.getPath())
                .putExtra(ModelViewActivity.iFileNameT, textures.getPath());
        ActivityController<ModelViewActivity> controller = Robolectric.buildActivity(ModelViewActivity.class, intent).setup();
        ModelViewActivity view = controller.get();
        frames(1000);

        // The broadcast button toggles, so this first press switches broadcasting on.
        view.findViewById(R.id.model_render_mode_indicator_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.model_view_dialog_broadcast_button).performClick();
        // Polls for up to about 10 s of simulated frames until at least three sends are recorded.
        for (int i = 0; i < 100 && (record() == null || count() < 3); i++) {
            frames(100);
        }
        assertEquals("scene-42", record().getString("urlId"));
        JSONObject before = record().getJSONObject("data");

        // Holding volume up for 300 ms moves the camera, which should change the broadcast X,Y.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        frames(300);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        frames(300);
        JSONObject after = record().getJSONObject("data");
        assertNotEquals(before.getDouble("X") + "," + before.getDouble("Y"), after.getDouble("X") + "," + after.getDouble("Y"));

        // The first 200 ms after pausing let any send already under way finish before the count is
        // fixed.
        controller.pause();
        frames(200);
        int paused = count();
        frames(300);
        assertEquals(paused, count());
        controller.resume();
        frames(300);
        assertTrue(count() > paused);

        // The reset makes getLatestDialog return the newly opened dialog, so the second press
        // switches broadcasting off.
        ShadowDialog.reset();
        view.findViewById(R.id.model_render_mode_indicator_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.model_view_dialog_broadcast_button).performClick();
        for (int i = 0; i < 50 && !record().getBoolean("stopped"); i++) {
            frames(100);
        }
        assertTrue(record().getBoolean("stopped"));
    }

    @Test
    public void packingGivesThePositionAndTheMatrixRotationOrNothing() throws Exception {
        // a turn of 0.5 rad about the Y axis
        Matrix4x4 rotation = Matrix4x4.GetRotate(0.5, 0, 1, 0);
        // A 0.5 rad turn about Y packs as RY = -0.5 with RX and RZ zero, and a null position or
        // null matrix gives null.
        JSONObject packed = PositionBroadcast.PackViewerStateToJSON(new Point3D(1, 2, 3), rotation);
        assertEquals("1.0 2.0 3.0", packed.getDouble("X") + " " + packed.getDouble("Y") + " " + packed.getDouble("Z"));
        assertEquals(0, packed.getDouble("RX"), 1e-6);
        assertEquals(-0.5, packed.getDouble("RY"), 1e-6);
        assertEquals(0, packed.getDouble("RZ"), 1e-6);
        assertNull(PositionBroadcast.PackViewerStateToJSON(null, rotation));
        assertNull(PositionBroadcast.PackViewerStateToJSON(new Point3D(1, 2, 3), null));
    }
}
