package io.dranedex.viewer.android.engine.vrgui;

import static org.junit.Assert.assertEquals;

import android.opengl.GLES20;
import android.os.SystemClock;
import android.view.MotionEvent;

import io.dranedex.viewer.android.engine.geometry.Rotation3D;
import io.dranedex.viewer.android.engine.shaders.AbstractShader;
import io.dranedex.viewer.android.engine.utils.SettingsItem;
import io.dranedex.viewer.android.stubs.gl.GLES20StandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** The in-scene VR GUI draws through TextPainter in a frame's GL context. */
@RunWith(RobolectricTestRunner.class)
public class VrGuiTest {
    @Before
    public void freshContext() {
        GLES20StandIn.reset();
        AbstractShader.ClearAllShaders();
    }

    /** Vertex counts of the text draws (glDrawArrays of triangles, 6 per character) since the last call. */
    static List<Integer> textDraws() {
        List<Integer> counts = new ArrayList<>();
        for (GLES20StandIn.Draw d : GLES20StandIn.draws) if (d.mode == GLES20.GL_TRIANGLES) counts.add(d.count);
        // Clearing the record makes each call count only the draws made since the previous call.
        GLES20StandIn.resetDraws();
        return counts;
    }

    static MotionEvent touch(int action, float y) {
        // Every event has down time 0 and x 100; only the action and y vary.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, y, 0);
    }

    @Test
    public void menuDrawsTitlesAndTapRunsCentredItem() {
        List<String> run = new ArrayList<>();
        SettingsItem[] items = new SettingsItem[3];
        // Each item is stored at its title length minus one, so A, Bb and Ccc fill indices 0, 1
        // and 2, and each action records its own title.
        for (String title : new String[]{"A", "Bb", "Ccc"}) {
            items[title.length() - 1] = new SettingsItem() {
                public String title() { return title; }
                public void action() { run.add(title); }
            };
        }
        ListMenu menu = new ListMenu();
        menu.setItems(items);
        Rotation3D ahead = new Rotation3D();
        menu.EvalAnimation(ahead, 0.02);
        menu.Draw(ahead, 1.5, 1, 0, 0.5);
        // One draw per title: 1, 2 and 3 characters at six vertices each give 6, 12 and 18.
        assertEquals(List.of(6, 12, 18), textDraws());
        // a drag of one item (ItemAngle * 300 px) up in small moves centres "Ccc" and taps nothing
        menu.DoFingerDown(touch(MotionEvent.ACTION_DOWN, 500));
        for (int i = 1; i <= 4; i++) menu.DoFingerMove(touch(MotionEvent.ACTION_MOVE, 500 - (float) (ListMenu.ItemAngle * 300) * i / 4));
        menu.EvalAnimation(ahead, 0.02);
        // The single Ccc in the final list shows that this drag's release ran no action.
        menu.DoFingerUp(touch(MotionEvent.ACTION_UP, 0));
        // then a tap runs it
        menu.DoFingerDown(touch(MotionEvent.ACTION_DOWN, 500));
        menu.DoFingerUp(touch(MotionEvent.ACTION_UP, 500));
        // one move over 300 px is no tap
        menu.DoFingerDown(touch(MotionEvent.ACTION_DOWN, 500));
        menu.DoFingerMove(touch(MotionEvent.ACTION_MOVE, 900));
        menu.DoFingerUp(touch(MotionEvent.ACTION_UP, 900));
        // Of the three gestures only the still tap ran an action, since the 400 px move is over
        // the 300 px limit.
        assertEquals(List.of("Ccc"), run);
    }

    @Test
    public void liftAfterTheListShrinksRunsNothing() {
        List<String> run = new ArrayList<>();
        ListMenu menu = new ListMenu();
        // the seven built-in items are scrolled to the fourth, which the frame selects
        menu.EvalAnimation(new Rotation3D(), 0.02);
        menu.setItems(new SettingsItem[]{new SettingsItem() {
            public String title() { return "Only"; }
            public void action() { run.add(title()); }
        }});
        menu.DoFingerDown(touch(MotionEvent.ACTION_DOWN, 500));
        menu.DoFingerUp(touch(MotionEvent.ACTION_UP, 500));
        // The selection left at the fourth item has no counterpart in the one-item list, so the
        // tap runs no action.
        assertEquals(List.of(), run);
    }

    /** Instrumenting the package routes its System.nanoTime() to Robolectric's clock. */
    @Test @Config(instrumentedPackages = "io.dranedex.viewer.android.engine.vrgui")
    public void notificationShowsThenVanishesAfterFadeOut() {
        Notifications3D notifications = new Notifications3D();
        notifications.SetNotification("Saved");
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
        notifications.Draw(1.5, 1, 0);
        // Three seconds after being set, "Saved" is still drawn: five characters at six vertices
        // each give 30.
        assertEquals(List.of(30), textDraws());
        ShadowSystemClock.advanceBy(Duration.ofMillis(3400));
        notifications.Draw(1.5, 1, 0);
        // After 6.4 s in all nothing is drawn; drawCount counts every draw, not only triangles,
        // since textDraws last cleared them.
        assertEquals(0, GLES20StandIn.drawCount());
    }

    /** Frames draw on the GL thread while another thread sets new notifications. */
    @Test
    public void notificationSetWhileFramesDrawIt() throws Exception {
        Notifications3D notifications = new Notifications3D();
        notifications.SetNotification("Saved");
        // The AtomicBoolean makes the stop flag set here visible to the setter thread.
        AtomicBoolean done = new AtomicBoolean();
        Thread other = new Thread(() -> { while (!done.get()) notifications.SetNotification("Saved"); });
        other.start();
        try {
            // There is no assertion: the test fails only if Draw throws while the notification is
            // replaced under it.
            for (int i = 0; i < 100; i++) notifications.Draw(1.5, 1, 0);
        } finally {
            // Stopping and joining in finally ends the setter thread even when a draw throws.
            done.set(true);
            other.join();
        }
    }
}
