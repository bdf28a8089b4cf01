package io.dranedex.viewer.android.regular;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import io.dranedex.viewer.android.regular.Activity.ModelListActivity;
import io.dranedex.viewer.android.regular.View3D.ModelViewActivity;
import io.dranedex.viewer.android.stubs.gl.GLES20StandIn;
import io.dranedex.viewer.android.stubs.gl.GLSurfaceViewStandIn;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: launches the launcher activity as Android would, follows the screens it hands
 * over to and prints the screen that shows with its visible texts; then takes the user's steps
 * given in start.steps. Run it with mvn -q test -Dtest=StartApp (settings as -D system
 * properties).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // the device's free space (Robolectric reports none)
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        ActivityController<ModelListActivity> launcher = Robolectric.buildActivity(ModelListActivity.class).setup();
        screens.push(follow(launcher.get(), launcher, screens));
        print(screens.peek().get());
        // optional user steps, e.g. -Dstart.steps="type text_login demo; click login_do_login_button"
        for (String step : System.getProperty("start.steps", "").split(";")) {
            String[] words = step.trim().split(" ", 2);
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            Activity screen = screens.peek().get();
            int toasts = ShadowToast.shownToastCount();
            String argument = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "type":
                    String[] field = argument.split(" ", 2);
                    TextView input = (TextView) view(screen, field[0]);
                    input.setText(field.length > 1 ? field[1] : "");
                    input.setError(null); // as a keyboard's input does
                    break;
                case "click":
                    view(screen, argument).performClick();
                    break;
                case "menu": // the entry of the options menu the action bar shows, as a tap on it
                    Toolbar bar = (Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
                    bar.getMenu().performIdentifierAction(screen.getResources().getIdentifier(argument, "id", screen.getPackageName()), 0);
                    break;
                case "tap":
                    ListView list = (ListView) view(screen, "model_list_view");
                    for (int i = 0; i < list.getCount(); i++) {
                        if (list.getItemAtPosition(i).toString().equals(argument)) {
                            list.performItemClick(null, i, i);
                        }
                    }
                    break;
                case "back":
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.onBackPressed();
                    } else {
                        screen.onBackPressed();
                    }
                    break;
                case "home": // the app goes to the background, its window and the window's surfaces with it, and comes back
                    screens.peek().pause().stop();
                    screen.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                    settle(500);
                    screen.getWindow().getDecorView().setVisibility(View.VISIBLE);
                    screens.peek().restart().resume();
                    break;
                default:
                    throw new IllegalArgumentException(step);
            }
            settle(Long.getLong("start.settle", 3000));
            while (true) {
                ActivityController<? extends Activity> top = screens.pop();
                screens.push(follow(top.get(), top, screens));
                if (!screens.peek().get().isFinishing() || screens.size() < 2) {
                    break;
                }
                // back to the screen below, with the result of the one that finished and is destroyed
                Activity done = end(screens.pop());
                shadowOf(screens.peek().get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                settle(100);
            }
            print(screens.peek().get());
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /** Takes a screen through pause, stop and destroy, as Android does with one that is done. */
    private static Activity end(ActivityController<? extends Activity> screen) {
        return screen.pause().stop().destroy().get();
    }

    /** The view of the screen, or of its dialog, with that layout id. */
    private static View view(Activity screen, String idName) {
        int id = screen.getResources().getIdentifier(idName, "id", screen.getPackageName());
        View view = screen.findViewById(id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return view == null && dialog != null ? dialog.findViewById(id) : view;
    }

    /** Runs the main looper (frames, task results) for the given time while background tasks work. */
    private static void settle(long millis) throws Exception {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    private static void print(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        if (screen instanceof ModelViewActivity && GLSurfaceViewStandIn.latest != null) {
            System.out.println("  (GL stand-in: " + GLSurfaceViewStandIn.latest.getFrameCount() + " frames, "
                    + GLES20StandIn.drawCount() + " draw calls since the view opened)");
        }
        for (String text : visibleTexts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog != null ? dialog.getContext() : null;
        while (owner instanceof ContextWrapper && owner != screen) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        if (owner == screen && dialog.isShowing()) {
            System.out.println("Dialog:");
            for (String text : visibleTexts(dialog.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        }
    }

    /** Starts each activity the given one hands over to, as Android would, and returns the last. */
    public static Activity follow(Activity activity) throws Exception {
        ActivityController<? extends Activity> last = follow(activity, null, new LinkedList<>()); // null: the given one's
        return last == null ? activity : last.get();
    }

    /** Screens that stay go on below, the others are destroyed; the draw calls counted are the new screen's. */
    private static ActivityController<? extends Activity> follow(Activity activity, ActivityController<? extends Activity> screen,
            Deque<ActivityController<? extends Activity>> below) throws Exception {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            List<ActivityController<? extends Activity>> done = new ArrayList<>();
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                done.addAll(below);
                below.clear();
                done.add(screen);
            } else if (activity.isFinishing()) {
                done.add(screen);
            } else {
                below.push(screen);
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            GLES20StandIn.resetDraws();
            screen = Robolectric.buildActivity(type, next).setup();
            activity = screen.get();
            for (ActivityController<? extends Activity> old : done) {
                if (old != null) end(old);
            }
        }
        return screen;
    }

    /** The texts and hints of the shown views, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().length() > 0 ? textView.getText().toString()
                    : textView.getHint() != null ? "[" + textView.getHint() + "]" : "";
            if (!text.isEmpty()) {
                texts.add(view.getClass().getSimpleName() + ": " + text);
            }
            if (textView.getError() != null) {
                texts.add("  error: " + textView.getError());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
