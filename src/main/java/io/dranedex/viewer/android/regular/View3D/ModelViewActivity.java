/*
 * Shows a 3D scene in an OpenGL view and turns touches, on-screen buttons, volume keys and
 * joystick input into movement, panning and zoom commands for the Renderer. Callers start it with
 * Show, which passes a scene id, two file names and a flip flag as extras; onCreate reads them,
 * builds the Renderer and GL view, wires the controls and starts in non-VR mode. As the delegate
 * set on the Renderer, the activity fades the loading logo, returns failures to the caller and
 * shows loading and frame statistics. As the settings dialog's delegate, it reads and changes
 * render mode, speed, broadcasting and VR mode. A PositionBroadcast tied to the scene id packs the
 * renderer's position and head matrix, and is paused whenever the activity is paused.
 */
package io.dranedex.viewer.android.regular.View3D;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.dranedex.viewer.android.engine.PositionBroadcast;
import io.dranedex.viewer.android.engine.movement.FlightMovement;
import io.dranedex.viewer.android.engine.movement.MovementIntention;
import io.dranedex.viewer.android.engine.movement.MultiStoreyMovement;
import io.dranedex.viewer.android.engine.movement.OrbitMovement;
import io.dranedex.viewer.android.engine.movement.PlainMovement;
import io.dranedex.viewer.android.engine.movement.PlanMovement;
import io.dranedex.viewer.android.engine.movement.renderInfo.InteractionInfo;
import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfoProvider;
import io.dranedex.viewer.android.engine.sceneReading.SceneReader;
import io.dranedex.viewer.android.engine.utils.Model;
import io.dranedex.viewer.android.regular.Dialog.ModelView3DHintDialog;
import io.dranedex.viewer.android.regular.Dialog.ModelViewSettingsDialog;
import io.dranedex.viewer.android.regular.Dialog.ModelViewSettingsDialogModeItem;
import io.dranedex.viewer.android.regular.Dialog.ModelViewVRHintDialog;
import io.dranedex.viewer.android.regular.R;
import io.dranedex.viewer.android.regular.dataModel.SettingsModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ModelViewActivity extends Activity implements RendererDelegate, ModelViewSettingsDialog.Delegate {
    /**
     * Keys of the intent extras that Show writes and onCreate reads back; a missing Flip extra
     * reads as false.
     */
    public static final String
            iUrlId = "UrlId",
            iFileNameG = "FileNameG",
            iFileNameT = "FileNameT",
            iFlip = "Flip";
    /**
     * Name of the private preferences file, and the key in it that counts how many times the 3D
     * hint has been shown automatically.
     */
    private static final String
            MODEL_VIEW_SETTINGS = "modelview",
            HINT_DISPLAY_COUNT_KEY = "hintDisplayed";
    /**
     * showHintIfNeeded stops once the stored count reaches this value, so the hint appears
     * automatically at most twice per install.
     */
    private static final int MAX_HINT_DISPLAY_COUNT = 2;
    /**
     * Created in configureBroadcast during onCreate; onResume, onPause and onDestroy all use it
     * and expect it to be non-null.
     */
    private PositionBroadcast mBroadcast;
    /**
     * Static, so every instance shares it; it runs the delayed reveal of the GL view, the logo
     * animation and the first-hint check, and it is handed to the PositionBroadcast.
     */
    static final Handler handler = new Handler();
    private MyGLSurfaceView glSurfaceView;
    private Renderer renderer;
    private LinearLayout hostView;
    private Button vrMenuButton, hintButton,
            closeSceneButton;
    private View touchView;
    /**
     * Built once in configureTouches; setVrMode attaches it to touchView in normal mode or to the
     * GL view in VR mode, clearing it from the other.
     */
    private View.OnTouchListener touchListener;
    private ScaleGestureDetector scaleDetector;
    public ImageView loadingIconView;
    /**
     * Bound to the main looper, so reportSceneLoadingStats can build its dialog on the UI thread
     * whatever thread calls it.
     */
    private Handler mainThreadHandler;
    /**
     * Read from the settings in onCreate; it decides whether the FPS text is shown and is passed
     * to the Renderer.
     */
    private boolean logFPS = false;
    /**
     * Written only by setVrMode; the touch listener reads it to choose between VR forward movement
     * and panning.
     */
    private boolean vrModeEnabled;


    /**
     * Request code used by Show; RENDER_RESULT_FAILURE is the result code handleFailure sets
     * before finishing.
     */
    public static final int RENDER_REQUEST = 1003;
    public static final int RENDER_RESULT_FAILURE = 1004;


    /**
     * Starts the viewer for a result, so the calling activity can receive RENDER_RESULT_FAILURE
     * and the "error" extra in onActivityResult.
     */
    public static void Show(Activity activity, String sceneId, String fileNameG, String fileNameT, boolean flipImage) {
        Intent intent = new Intent(activity, ModelViewActivity.class);
        intent.putExtra(iUrlId, sceneId);
        intent.putExtra(iFileNameG, fileNameG);
        intent.putExtra(iFileNameT, fileNameT);
        intent.putExtra(iFlip, flipImage);
        activity.startActivityForResult(intent, RENDER_REQUEST);
    }


    private View indicatorView;
    private View threeDimensionIndicatorView, vrIndicatorView;
    private TextView fpsTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_3dview);
        // Created before anything can post to it, since reportSceneLoadingStats may be called once
        // the renderer is running.
        mainThreadHandler = new Handler(getMainLooper());
        SettingsModel settingsModel = SettingsModel.getSharedModel(this);
        int msaaLevel = settingsModel.getMSAALevel();
        logFPS = settingsModel.getFPSEnabled();
        hostView = (LinearLayout) findViewById(R.id.model_view_gl_host_view);
        touchView = findViewById(R.id.model_view_touch_view);
        closeSceneButton = (Button) findViewById(R.id.model_view_close_button);
        vrMenuButton = (Button) findViewById(R.id.model_view_vr_menu_button);
        hintButton = (Button) findViewById(R.id.model_view_hint_button);
        indicatorView = findViewById(R.id.model_render_mode_indicator_layout);
        threeDimensionIndicatorView = findViewById(R.id.model_view_3d_mode_indicator_view);
        vrIndicatorView = findViewById(R.id.model_view_vr_mode_indicator_view);
        fpsTextView = (TextView) findViewById(R.id.fps_text);
        loadingIconView = (ImageView) findViewById(R.id.load_icon);
        // Stores the ActivityManager in a static field of Model before the renderer and GL view
        // are created.
        Model.am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        Intent i = getIntent();
        String sceneid = i.getStringExtra(iUrlId);
        String fileNameG = i.getStringExtra(iFileNameG);
        String fileNameT = i.getStringExtra(iFileNameT);
        boolean flip = i.getBooleanExtra(iFlip, false);
        // rotationAnimation exists only from API 18, so older devices keep the default; newer ones
        // crossfade on every rotation, including the landscape lock that VR mode requests.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Window wn = getWindow();
            WindowManager.LayoutParams p = wn.getAttributes();
            p.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
            wn.setAttributes(p);
        }
        // The order matters: the renderer and GL view must exist before the listeners and
        // setVrMode use them, configureMovementButtons must find the buttons before
        // setMoveButtonsVisible, and configureTouches must build touchListener before
        // setVrMode(false) attaches it, or a null listener would be installed.
        createGlView(fileNameG, fileNameT, flip, msaaLevel);
        configureBroadcast(sceneid);
        configureMovementButtons();
        fpsTextView.setVisibility(logFPS ? View.VISIBLE : View.GONE);
        setMoveButtonsVisible(true);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        configureTouches();
        configureSecondaryButtons();
        // Starting outside VR keeps sensor orientation, shows the on-screen controls and routes
        // touches through touchView.
        setVrMode(false);
        initiateSceneLoading();
    }

    @Override
    protected void onResume() {
        // Broadcasting resumes with the activity and pauses with it in onPause.
        mBroadcast.setPaused(false);
        super.onResume();
    }

    @Override
    protected void onPause() {
        mBroadcast.setPaused(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The model and the shaders are released once, on the GL thread while its context is
        // still current.
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.onRendererShutdown();
            }
        });
        super.onDestroy();
        mBroadcast.recycle();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Volume up moves forward, and volume down or Enter moves backward, while the key is held;
        // any other action on those keys, such as the release, sets None. Returning true consumes
        // the key, so the system volume does not change.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    renderer.updateMovementIntention(MovementIntention.Forward);
                } else {
                    renderer.updateMovementIntention(MovementIntention.None);
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_ENTER:
                if (action == KeyEvent.ACTION_DOWN) {
                    renderer.updateMovementIntention(MovementIntention.Backward);
                } else {
                    renderer.updateMovementIntention(MovementIntention.None);
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only joystick sources are read: the Y axis past ±0.5 picks a direction, so a stick at
        // 0.3 counts as centered and stops movement. Every generic motion event is reported as
        // handled, whatever its source.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                double axisY = event.getAxisValue(MotionEvent.AXIS_Y);
                if (axisY > 0.5) {
                    //backward
                    renderer.updateMovementIntention(MovementIntention.Backward);
                } else if (axisY < -0.5) {
                    //forward
                    renderer.updateMovementIntention(MovementIntention.Forward);
                } else {
                    renderer.updateMovementIntention(MovementIntention.None);
                }
            }
        }
        return true;
    }

    private void initiateSceneLoading() {
        // Posted on the static handler, so the GL view becomes visible 500 ms after onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                glSurfaceView.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    /**
     * Depends on configureMovementButtons having assigned both buttons first.
     */
    private void setMoveButtonsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        moveFrontButton.setVisibility(visibility);
        moveBackButton.setVisibility(visibility);
    }

    /**
     * Each switch clears the movement intention first, so a held move does not carry into the new
     * mode. VR hides every control except the menu button, sends touches straight to the GL view,
     * locks landscape and shows the VR hint on each entry; normal mode restores the controls, the
     * touch overlay and sensor orientation.
     */
    private void setVrMode(boolean isVrMode) {
        vrModeEnabled = isVrMode;
        renderer.updateMovementIntention(MovementIntention.None);
        if (isVrMode) {
            closeSceneButton.setVisibility(View.GONE);
            hintButton.setVisibility(View.GONE);
            moveBackButton.setVisibility(View.GONE);
            moveFrontButton.setVisibility(View.GONE);
            vrMenuButton.setVisibility(View.VISIBLE);
            indicatorView.setVisibility(View.GONE);
            glSurfaceView.setOnTouchListener(touchListener);
            touchView.setVisibility(View.GONE);
            touchView.setOnTouchListener(null);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            showVRHint();
        } else {
            closeSceneButton.setVisibility(View.VISIBLE);
            hintButton.setVisibility(View.VISIBLE);
            moveBackButton.setVisibility(View.VISIBLE);
            moveFrontButton.setVisibility(View.VISIBLE);
            vrMenuButton.setVisibility(View.GONE);
            indicatorView.setVisibility(View.VISIBLE);
            glSurfaceView.setOnTouchListener(null);
            touchView.setVisibility(View.VISIBLE);
            touchView.setOnTouchListener(touchListener);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }


    private void createGlView(String fileNameG, String fileNameT, boolean flip, int msaaLevel) {
        // The activity becomes the renderer's delegate for logo, failure and statistics callbacks,
        // and the GL view fills the host layout.
        renderer = new Renderer(fileNameG, fileNameT, flip, logFPS);
        renderer.delegate = ModelViewActivity.this;
        glSurfaceView = new MyGLSurfaceView(this, renderer, this, msaaLevel);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        hostView.addView(glSurfaceView, layoutParams);
    }


    public Button moveBackButton;
    public Button moveFrontButton;

    /**
     * Each button moves only while pressed: ACTION_DOWN sets its direction and ACTION_UP sets
     * None. Returning false lets the button's own touch handling still run, so it still shows its
     * pressed state.
     */
    private void configureMovementButtons() {
        moveBackButton = (Button) findViewById(R.id.moveback_button);
        moveBackButton.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            renderer.updateMovementIntention(MovementIntention.Backward);
                        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            renderer.updateMovementIntention(MovementIntention.None);
                        }

                        return false;
                    }

                }
        );
        moveFrontButton = (Button) findViewById(R.id.moveforward_button);
        moveFrontButton.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            renderer.updateMovementIntention(MovementIntention.Forward);
                        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            renderer.updateMovementIntention(MovementIntention.None);
                        }
                        return false;
                    }

                }
        );
    }

    private void configureBroadcast(String sceneid) {
        // GetPostData returns null until both the GL view and the renderer exist; after that it
        // packs the renderer's current position and head matrix into JSON. Broadcasting is
        // switched on and off from the settings dialog through onBroadcastEnabled.
        mBroadcast = new PositionBroadcast(false, sceneid, handler) {
            @Override
            public JSONObject GetPostData() {
                if (glSurfaceView == null || renderer == null)
                    return null;
                return PackViewerStateToJSON(renderer.getCurrentPosition(), renderer.getHeadMatrix());
            }

            @Override
            public void ShowConnectionError() {
            }
        };
    }


    private void configureSecondaryButtons() {
        // The 3D indicator starts selected. Close finishes without setting a result, and the mode
        // indicator and the VR menu button open the same settings dialog.
        threeDimensionIndicatorView.setSelected(true);
        closeSceneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        indicatorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettings();
            }
        });
        vrMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettings();
            }
        });
        hintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHint();
            }
        });
    }

    private void showSettings() {
        // This activity is both the dialog's context and the delegate that answers its get and on
        // callbacks.
        ModelViewSettingsDialog modelViewSettingsDialog = new ModelViewSettingsDialog(ModelViewActivity.this, ModelViewActivity.this);
        modelViewSettingsDialog.show();
    }

    private void showHintIfNeeded() {
        SharedPreferences sharedPreferences = getSharedPreferences(MODEL_VIEW_SETTINGS, Context.MODE_PRIVATE);
        // Worked count: a stored 0 becomes 1 and the hint shows; 1 becomes 2 and it shows; at 2
        // the method returns. commit writes synchronously before the dialog appears.
        int displayCount = sharedPreferences.getInt(HINT_DISPLAY_COUNT_KEY, 0);
        if (displayCount >= MAX_HINT_DISPLAY_COUNT) {
            return;
        }
        displayCount++;
        sharedPreferences.edit().putInt(HINT_DISPLAY_COUNT_KEY, displayCount).commit();
        showHint();
    }

    private void showHint() {
        new ModelView3DHintDialog(this).show();
    }

    private void showVRHint() {
        new ModelViewVRHintDialog(this).show();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The reciprocal is passed: a pinch-out with factor 1.25 sends 0.8, and a pinch-in
            // with 0.8 sends 1.25.
            renderer.updateScale(1 / detector.getScaleFactor());
            return true;
        }

    }

    /**
     * The previous centroid, spread and per-pointer positions survive between events, so each
     * touch event is measured against the one before it.
     */
    double StartFingerX, StartFingerY;
    double PrewFingerX, PrewFingerY, PrewFingerDist = 0;
    HashMap<Integer, PointF> PrewFingers = new HashMap<Integer, PointF>();

    private void configureTouches() {
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View p_v, MotionEvent p_e) {
                // Every event reaches the scale detector first, so a pinch zooms while the
                // centroid logic below still pans.
                scaleDetector.onTouchEvent(p_e);
                if (p_e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    StartFingerX = p_e.getX();
                    StartFingerY = p_e.getY();
                    // In VR, a touch held on the GL view moves forward until the finger lifts.
                    if (getVrModeEnabled()) {
                        renderer.updateMovementIntention(MovementIntention.Forward);
                    }

                }
                if (p_e.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (getVrModeEnabled()) {
                        renderer.updateMovementIntention(MovementIntention.None);
                    }

                }
                // скорректированное число тачей, для рассчета медианы
                int p_actionIndex = (p_e.getActionMasked() == MotionEvent.ACTION_POINTER_UP) ? p_e.getActionIndex() : -1;
                int p_pointerCount = p_e.getPointerCount();
                // On ACTION_POINTER_UP the lifting pointer is still in the event, so its index is
                // skipped and the divisor drops by one; for any other action nothing is skipped.
                int l_skipCount = (p_actionIndex >= 0) ? 1 : 0;

                // среднее арифметическое
                double l_middleX = 0, l_middleY = 0;
                for (int p_pointerIndex = 0; p_pointerIndex < p_pointerCount; p_pointerIndex++) {
                    if (p_pointerIndex == p_actionIndex) continue;
                    l_middleX += p_e.getX(p_pointerIndex);
                    l_middleY += p_e.getY(p_pointerIndex);
                }
                // Example: fingers at (100,100) and (300,100), with the second lifting in a
                // POINTER_UP, give the centroid (100,100) from the first finger alone. The divisor
                // is at least one, because a POINTER_UP carries two or more pointers.
                l_middleX /= (p_pointerCount - l_skipCount);
                l_middleY /= (p_pointerCount - l_skipCount);

                // среднеквадратическое отклонение вокруг медианы, угол и дистанция построения и углы вокруг пивота
                double l_maxDistance2 = 0;
                // l_maxDistance2 first gathers the sum of squared distances of the counted
                // pointers from the centroid.
                for (int p_pointerIndex = 0; p_pointerIndex < p_pointerCount; p_pointerIndex++) {
                    if (p_pointerIndex == p_actionIndex) continue;
                    double l_distance2 = Math.pow(l_middleX - p_e.getX(p_pointerIndex), 2) + Math.pow(l_middleY - p_e.getY(p_pointerIndex), 2);
                    l_maxDistance2 += l_distance2;

                    // угол вокруг пивота
                    {
                        // Looks up this pointer's position from the previous event by pointer id;
                        // a pointer new in this event has no entry.
                        PointF p_p = PrewFingers.get(new Integer(p_e.getPointerId(p_pointerIndex)));
                        if (p_p != null) {
                            double a1 = Math.atan2(p_p.y - PrewFingerY, p_p.x - PrewFingerX);
                            double a2 = Math.atan2(p_e.getY(p_pointerIndex) - l_middleY, p_e.getX(p_pointerIndex) - l_middleX);
                            double delta = a1 - a2;
                            if (delta > Math.PI) delta -= 2 * Math.PI;
                            int deltaSign = delta < -Math.PI ? -1 : (delta == -Math.PI ? 0 : +1);
                            double distance2 = Math.sqrt(l_distance2);
                        }
                    }
                }
                // Square root of the summed squares divided by the counted pointers minus one:
                // fingers at (0,0) and (2,0) give centroid (1,0), sum 2 and sqrt(2/1) ≈ 1.41; with
                // a single counted pointer the spread is 0.
                l_maxDistance2 = (p_pointerCount > l_skipCount + 1) ? Math.sqrt(l_maxDistance2 / (p_pointerCount - l_skipCount - 1)) : 0;

                // Outside VR, a move pans by the change of centroid: previous (100,200) and
                // current (110,195) pan by (10,−5). The centroid is stored after ACTION_DOWN and
                // after every lift, so the first move of a gesture, or after a finger leaves, does
                // not jump.
                if (p_e.getAction() == MotionEvent.ACTION_MOVE) {
                    if (!getVrModeEnabled()) {
                        PointF aDir = new PointF((float) (l_middleX - PrewFingerX), (float) (l_middleY - PrewFingerY));
                        renderer.updatePanning(aDir);
                    }
                }
                // Rebuilt from this event's counted pointers only, so a lifting finger is not
                // matched on the next event.
                PrewFingers.clear();
                for (int p_pointerIndex = 0; p_pointerIndex < p_pointerCount; p_pointerIndex++) {
                    if (p_pointerIndex == p_actionIndex) continue;
                    PrewFingers.put(new Integer(p_e.getPointerId(p_pointerIndex)), new PointF(p_e.getX(p_pointerIndex), p_e.getY(p_pointerIndex)));
                }

                // бафим
                PrewFingerX = l_middleX;
                PrewFingerY = l_middleY;
                // Stored for the next event, together with the centroid above.
                PrewFingerDist = l_maxDistance2;
                return true;
            }
        };
    }

    /**
     * Starts true, so the first HideLogoAnimationPlay call runs the fade.
     */
    boolean LogoVisible = true;

    void HideLogoAnimationPlay() {

        // The flag flips before posting, so repeated calls never queue a second animation.
        if (!LogoVisible) return;
        LogoVisible = false;

        synchronized (handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Fades from opaque to clear while growing from 1x to 3x about the icon's
                    // centre over 1000 ms. A view animation without fill-after reverts when it
                    // ends, so onAnimationEnd sets GONE to keep the icon hidden.
                    AnimationSet pAlphaSet = new AnimationSet(false);
                    AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
                    alphaAnim.setDuration(1000);
                    pAlphaSet.addAnimation(alphaAnim);

                    ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 3.0f, 1.0f, 3.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnim.setDuration(1000);
                    pAlphaSet.addAnimation(scaleAnim);

                    pAlphaSet.setAnimationListener(
                            new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation p_a) {
                                }

                                @Override
                                public void onAnimationEnd(Animation p_a) {
                                    loadingIconView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation p_a) {

                                }
                            }
                    );
                    loadingIconView.startAnimation(pAlphaSet);

                }

            });
        }
    }

    @Override
    public void fadeLogo() {
        // The hint check is posted to the same handler after the logo runnable, so it runs after
        // the fade has started.
        HideLogoAnimationPlay();
        handler.post(new Runnable() {
            @Override
            public void run() {
                showHintIfNeeded();
            }
        });
    }

    @Override
    public void handleFailure(Exception e) {
        // The exception goes back under the "error" extra with RENDER_RESULT_FAILURE, then the
        // activity closes, returning control to the caller that used Show.
        Intent intent = new Intent();
        intent.putExtra("error", e);
        setResult(RENDER_RESULT_FAILURE, intent);
        finish();
    }

    @Override
    public void reportSceneLoadingStats(final SceneReader.LoadingStats loadingStats) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only lowered texture quality produces a message; no other loading statistic is
                // shown here.
                if (loadingStats.decreasedTextureQuality) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ModelViewActivity.this, R.style.AppCompatAlertDialogStyle);
                    alertDialogBuilder.setMessage(R.string.decreased_textures);
                    alertDialogBuilder.create().show();
                }
            }
        });
    }

    @Override
    public void logStats(double fps, double pyramidTime, double drawTime, int drawCalls, int meshCount, long vertexCount, long triangleCount) {
        // The two times are divided by 1,000,000, so 16,500,000 shows as 16.50. Vertex and triangle
        // counts are divided by 1000 and shown with K, so 2,500,000 shows as 2500K.
        fpsTextView.setText(
                String.format("F:%.2f\nP: %2.2f\nR: %2.2f\nD: %d\nM: %d\nV: %dK\nT: %dK", fps,

                        pyramidTime / 1000 / 1000,
                        drawTime / 1000 / 1000,
                        drawCalls,
                        meshCount,
                        (long) (vertexCount / 1000.),
                        (long) (triangleCount / 1000.))
        );
    }

    @Override
    public List<ModelViewSettingsDialogModeItem> getModes() {
        // Each provider becomes one item with the same flight icon. The branches are tested in
        // order, so the first matching class picks the title, and multi-storey, plain and
        // unrecognised providers all get the walking title.
        ArrayList<RenderInfoProvider> providers = renderer.getAvailableRenderModes();
        ArrayList<ModelViewSettingsDialogModeItem> items = new ArrayList<>();
        for (RenderInfoProvider provider : providers) {
            int title;
            if (provider instanceof MultiStoreyMovement) {
                title = R.string.model_view_waking_mode;
            } else if (provider instanceof FlightMovement) {
                title = R.string.model_view_flight_mode;
            } else if (provider instanceof OrbitMovement) {
                title = R.string.model_view_orbit_mode;
            } else if (provider instanceof PlainMovement) {
                title = R.string.model_view_waking_mode;
            } else if (provider instanceof PlanMovement) {
                title = R.string.model_view_plan_mode;
            } else {
                title = R.string.model_view_waking_mode;
            }
            items.add(new ModelViewSettingsDialogModeItem(provider, R.drawable.flight_mode_icon, title));
        }
        return items;

    }

    @Override
    public RenderInfoProvider getSelectedMode() {
        // Passes straight through to the renderer, as do the broadcast and speed getters below;
        // the dialog uses them to show current choices.
        return renderer.getCurrentInfoProvider();
    }

    @Override
    public boolean getBroadcastEnabled() {
        return mBroadcast.getIsBroadcast();
    }

    @Override
    public float getSelectedSpeedOption() {
        return renderer.getSpeedMultiplicationFactor();
    }

    @Override
    public void onSelectedMode(ModelViewSettingsDialog dialog, final ModelViewSettingsDialogModeItem modeItem) {
        // The chosen mode applies only when the dialog is dismissed. A Dialog holds one dismiss
        // listener, so this and onVRModeEnabled replace each other, and only the last of the two
        // made before dismissal takes effect.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                renderer.setCurrentInfoProvider(modeItem.getProvider());
            }
        });
    }

    @Override
    public void onBroadcastEnabled(ModelViewSettingsDialog dialog, boolean enabled) {
        // Broadcast and speed changes apply at once, unlike mode and VR choices, which wait for
        // dismissal.
        mBroadcast.setIsBroadcast(enabled);
    }

    @Override
    public void onSpeedChange(ModelViewSettingsDialog dialog, float x) {
        renderer.setSpeedMultiplicationFactor(x);
    }

    @Override
    public boolean getIsInVRMode() {
        // Both VR getters return the same field set by setVrMode.
        return vrModeEnabled;
    }

    @Override
    public boolean getVrModeEnabled() {
        return vrModeEnabled;
    }

    @Override
    public void onVRModeEnabled(ModelViewSettingsDialog dialog, final boolean vrMode) {
        // Deferred until dismissal, like onSelectedMode, and competing with it for the dialog's
        // single dismiss listener.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setVrMode(vrMode);

            }
        });
    }

    @Override
    public void renderProviderChanged(InteractionInfo info) {

    }
}
