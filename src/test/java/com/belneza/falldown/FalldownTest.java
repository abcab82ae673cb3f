/*
 * Robolectric tests that drive the falldown activity and its falldownView through launch, menu
 * touches, the options menu, orientation events, lifecycle and surface callbacks, then check the
 * view's mode and fields, the status text and pixels of the drawn frame. launch() runs before
 * every test: it clears the shared GameSurface bitmap, registers an orientation sensor and builds
 * a fresh activity. The helpers run the game thread on the test thread for a counted number of
 * frames through GameSurface.framesLeft, so each frame is already in GameSurface.frame when an
 * assertion reads it. Order matters: a frame must be drawn before a touch on its buttons is
 * judged, and the next frame shows the touch's effect.
 */
package com.belneza.falldown;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * The GameSurface shadow gives every SurfaceView a holder that draws into a static bitmap, and
 * NATIVE graphics mode makes decoding and drawing produce real pixels that getPixel can compare.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FalldownTest {
    private Intent launcher;
    private ActivityController<falldown> controller;
    private falldown activity;
    private falldownView view;
    private TextView status;
    /**
     * The sensor is added to the SensorManager in launch() before setup(), so the activity finds
     * it when it registers; tiltSteersTheBall checks that registration.
     */
    private Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
    private SensorManager sensors;
    /**
     * W and H are the laid-out view size, and T is one twelfth of the width, the unit the tests
     * use for tiles and touch positions; for W = 480, T = 40.
     */
    private int W, H, T;

    @Before
    public void launch() {
        // frame is static and outlives a test, so it is nulled here and the next lockCanvas
        // allocates a bitmap sized to this test's view.
        GameSurface.frame = null;
        sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(orientation);
        launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.belneza.falldown");
        controller = Robolectric.buildActivity(falldown.class, launcher).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.fall);
        status = activity.findViewById(R.id.text);
        W = view.getWidth();
        H = view.getHeight();
        T = W / 12;
    }

    /** The device gives the surface its size; the game thread runs here for n frames. */
    private void frames(int n) {
        // run() is called directly instead of start(), so the loop is synchronous; lockCanvas
        // clears the running flag once framesLeft counts down to zero or the game is lost, which
        // ends run(). Idling the main looper then delivers whatever the game posted there before
        // assertions read the view.
        view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, W, H);
        GameSurface.framesLeft = n;
        view.getThread().setRunning(true);
        view.getThread().run();
        ShadowLooper.idleMainLooper();
    }

    /** The menu drawn, a touch on game type 0 starts the game; its first frame is drawn. */
    private void startGame() {
        // The menu must be drawn before the touch; (0.3 W, 0.79 H) is the game type 0 button, as
        // menuChoosesSkinAndGameType confirms.
        frames(1);
        touch(0.3 * W, 0.79 * H);
        frames(1);
    }

    /** Runs n frames, each adding a row to a cleared field. */
    private void rows(int n) {
        // countby set to mMaxCount makes the next frame add a row, and clearing mArrayPos to -1
        // empties the field each time, so blocks never pile up under the ball; each row scores one
        // point, so rows(13) gives a score of 13.
        view.countby = view.mMaxCount;
        for (int i = 0; i < n; i++) {
            view.mArrayPos = -1;
            frames(1);
        }
        // Restoring countby lets normal timing resume after the forced rows.
        view.countby = 4;
    }

    /** Opens the options menu, as the menu key does, and picks item i. */
    private Menu menu(int i) {
        // Item order is 0 Start, 1 Stop, 2 Pause, 3 Resume, as
        // optionsMenuStartsStopsPausesAndResumes asserts.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.getItem(i));
        return menu;
    }

    /** Stops the game from the options menu, and the lose screen is drawn. */
    private void stop() {
        menu(1);
        frames(1);
    }

    /**
     * Only the roll, the third orientation value, is set; the other two stay zero.
     */
    private void tilt(float roll) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {0, 0, roll}).build());
    }

    private String loadedUrl() {
        return shadowOf(activity.webview).getLastLoadedUrl();
    }

    /**
     * Only ACTION_DOWN is sent, and the looper is idled so any work the touch posts has run before
     * the caller asserts.
     */
    private void touch(double x, double y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (float) x, (float) y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The colour of a drawable as the game decodes it. */
    private int colour(int drawable) {
        // Decoding as RGB_565 quantises the colour the same way the frame's pixel was produced, so
        // equal colours compare equal; the top-left pixel stands for the whole drawable.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(activity.getResources(), drawable, options).getPixel(0, 0);
    }

    /** The view's private block array, for placing a tile by hand. */
    private int[] blocks(String name) throws Exception {
        // Reflection reaches the private field, and the returned array is the view's own, so
        // writes to it change the game's state.
        Field field = falldownView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (int[]) field.get(view);
    }

    private int pixel(double x, double y) {
        return GameSurface.frame.getPixel((int) x, (int) y);
    }

    /** The four score digits as drawn, told apart by their colours. */
    private String digits() {
        // The array index equals the digit's value, so the loop counter d is the digit itself.
        int[] drawables = {R.drawable.zero, R.drawable.one, R.drawable.two, R.drawable.three, R.drawable.four,
                R.drawable.five, R.drawable.six, R.drawable.seven, R.drawable.eight, R.drawable.nine};
        // Each digit is 0.8 T wide, starting at x = 10 and y = 5, and its centre is sampled; with
        // T = 40 the width is 32 and digit i is read at x = 26 + 32 i, y = 21. If no drawable
        // matches, d reaches 10 and "10" is appended, so a comparison with a four-digit string
        // fails.
        int width = (int) (0.8 * T);
        String shown = "";
        for (int i = 0; i < 4; i++) {
            int d = 0;
            while (d < 10 && colour(drawables[d]) != pixel(10 + i * width + width / 2, 5 + width / 2)) d++;
            shown += d;
        }
        return shown;
    }

    @Test
    public void launchShowsTheGameMenu() throws InterruptedException {
        // The package's launch intent must resolve to the falldown activity.
        assertEquals(falldown.class.getName(), launcher.getComponent().getClassName());
        assertNotNull(activity.findViewById(R.id.ad));
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SurfaceHolder holder = view.getHolder();
        // surfaceCreated starts the thread for real here, and join waits until lockCanvas stops it
        // after three frames.
        GameSurface.framesLeft = 3;
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGB_565, W, H);
        view.getThread().join();
        ShadowLooper.idleMainLooper();
        assertEquals(falldownView.STATE_READY, view.mMode);
        assertEquals(colour(R.drawable.titlescreen), pixel(W / 2, H / 3));
        assertEquals(activity.getString(R.string.mode_ready), status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
    }

    @Test
    public void menuChoosesSkinAndGameType() {
        frames(1);
        // (0.7 W, 0.55 H) picks skin 2; the next frame shows the right-hand button changed while
        // the left one keeps the title colour.
        touch(0.7 * W, 0.55 * H);
        frames(1);
        assertEquals(2, view.skin);
        assertNotEquals(colour(R.drawable.titlescreen), pixel(0.75 * W, 0.49 * H));
        assertEquals(colour(R.drawable.titlescreen), pixel(0.25 * W, 0.49 * H));
        touch(0.3 * W, 0.79 * H);
        frames(1);
        assertEquals(falldownView.STATE_RUNNING, view.mMode);
        assertEquals(0, view.GAME_TYPE);
        // The ball is drawn with the plain lander image, sampled a third of a tile inside its
        // top-left corner.
        assertEquals(colour(R.drawable.n_lander_plain), pixel(view.xLeft + T / 3, view.yTop + T / 3));
    }

    @Test
    public void playRaisesRowsWithGapsAndCountsPoints() {
        startGame();
        int fallen = view.yTop;
        // With nothing under it, the ball falls mUpRate pixels a frame, and 39 frames earn one
        // point.
        frames(39);
        assertEquals(1, view.score);
        assertEquals(fallen + 39 * view.mUpRate, view.yTop);
        int blocks = 0;
        // Block-coloured pixels are counted along one line inside the newest row; more than zero
        // but at most 11 T of the 12 T width means the row holds blocks and at least a tile-wide
        // gap.
        for (int x = 0; x < W; x++) if (pixel(x, H + T - 15 * view.mUpRate + 4) == colour(R.drawable.block_image)) blocks++;
        assertTrue(blocks > 0 && blocks <= 11 * T);
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    public void aTallScreenHoldsAllItsRows() {
        startGame();
        frames(400);
        assertEquals(10, view.score);
    }

    @Test
    public void tiltSteersTheBall() {
        assertTrue(shadowOf(sensors).hasListener(activity));
        startGame();
        int x = view.xLeft;
        // A roll of 5 moves the ball 4 pixels left in one frame, and pausing the activity
        // unregisters its listener.
        tilt(5);
        frames(1);
        assertEquals(x - 4, view.xLeft);
        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(activity));
    }

    @Test
    public void touchFocusAndOnPausePauseARunningGame() {
        startGame();
        // Each touch toggles between running and paused; losing focus pauses, and onPause keeps
        // the game paused after the touch resumed it.
        touch(W / 2, H / 2);
        assertEquals(falldownView.STATE_PAUSE, view.mMode);
        assertEquals(activity.getString(R.string.mode_pause), status.getText().toString());
        touch(W / 2, H / 2);
        assertEquals(falldownView.STATE_RUNNING, view.mMode);
        view.onWindowFocusChanged(false);
        assertEquals(falldownView.STATE_PAUSE, view.mMode);
        touch(W / 2, H / 2);
        controller.pause();
        assertEquals(falldownView.STATE_PAUSE, view.mMode);
    }

    @Test
    public void optionsMenuStartsStopsPausesAndResumes() {
        startGame();
        Menu menu = menu(1);
        assertEquals("Start Stop Pause Resume", menu.getItem(0).getTitle() + " " + menu.getItem(1).getTitle() + " "
                + menu.getItem(2).getTitle() + " " + menu.getItem(3).getTitle());
        frames(1);
        assertEquals(falldownView.STATE_LOSE, view.mMode);
        assertEquals(activity.getString(R.string.message_stopped) + "\n" + activity.getString(R.string.mode_lose),
                status.getText().toString());
        assertEquals(colour(R.drawable.lose), pixel(W / 2, H / 2));
        // i = 0 picks Start (item 0), then i = 1 and 2 pick Pause (item 2) and Resume (item 3).
        int[] modes = {falldownView.STATE_RUNNING, falldownView.STATE_PAUSE, falldownView.STATE_RUNNING};
        for (int i = 0; i < 3; i++) {
            menu(i == 0 ? 0 : i + 1);
            assertEquals(modes[i], view.mMode);
        }
    }

    @Test
    public void loseShowsTheScoreAndRetryStartsAFreshGame() {
        startGame();
        // Twenty-three rows give a score to show, and up to 5000 frames let blocks reach the top
        // so the game is lost.
        rows(23);
        frames(5000);
        assertEquals(falldownView.STATE_LOSE, view.mMode);
        assertEquals(colour(R.drawable.lose), pixel(W / 2, H / 2));
        int text = 0;
        // Black pixels along a 40-pixel line right of 0.67 W show that the score text is drawn on
        // the lose screen.
        for (int x = (int) (0.67 * W); x < 0.67 * W + 40; x++) if (pixel(x, 0.37 * H - 5) == 0xFF000000) text++;
        assertTrue(text > 0);
        // The retry button at (6 T, 0.56 H) must reset score, field, speed and row interval to
        // their starting values.
        touch(6 * T, 0.56 * H);
        assertEquals(falldownView.STATE_RUNNING, view.mMode);
        assertEquals(0, view.score);
        assertEquals(-1, view.mArrayPos);
        assertEquals(4, view.mUpRate);
        assertEquals(150, view.mMaxCount);
    }

    @Test
    public void highScoreSendsTheNameAndScore() {
        startGame();
        // Three rows give a score of 3, shown as 45 because each point adds fifteen; that value
        // goes into the sent address.
        rows(3);
        stop();
        // The high-score button is at (6 T, 0.73 H); the web view must replace the activity's
        // content.
        touch(6 * T, 0.73 * H);
        assertSame(activity.webview, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("http://scores.example/falldownTEST.php?code=SCORE_CODE_PLACEHOLDER", loadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Ann Lee");
        // Confirming the dialog sends the typed name, with its space encoded as %20, together with
        // the shown score.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("http://scores.example/falldownTEST.php?fname=Ann%20Lee&score=45&code=SCORE_CODE_PLACEHOLDER",
                loadedUrl());
    }

    @Test
    public void backRestartsFromTheHighScorePageAndFinishesElsewhere() {
        startGame();
        stop();
        touch(6 * T, 0.73 * H);
        // Back from the high-score page finishes the activity and starts a new one; back from the
        // game only finishes.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(falldown.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        falldown other = Robolectric.buildActivity(falldown.class, launcher).setup().get();
        other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void recreatedActivityComesBackPaused() {
        startGame();
        // A recreated activity must restore the game paused rather than running.
        controller.recreate();
        falldownView restored = controller.get().findViewById(R.id.fall);
        assertEquals(falldownView.STATE_PAUSE, restored.mMode);
    }

    @Test
    public void adHidesWhileRunningAndFadesInWithTheText() {
        // The ad starts visible and unanimated, hides with the status text while running, and
        // fades back in through an AlphaAnimation when a touch pauses.
        View ad = activity.findViewById(R.id.ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertNull(ad.getAnimation());
        startGame();
        assertEquals(View.INVISIBLE, ad.getVisibility());
        assertEquals(View.INVISIBLE, status.getVisibility());
        touch(W / 2, H / 2);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(ad.getAnimation() instanceof AlphaAnimation);
    }

    @Test
    public void surfaceLifecycleStartsStopsAndRebuildsTheThread() throws InterruptedException {
        SurfaceHolder holder = view.getHolder();
        // surfaceCreated starts the existing thread; after two frames framesLeft is 0, and
        // surfaceDestroyed leaves that thread terminated.
        falldownView.falldownThread first = view.getThread();
        GameSurface.framesLeft = 2;
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGB_565, W, H);
        first.join();
        assertEquals(0, GameSurface.framesLeft);
        view.surfaceDestroyed(holder);
        assertEquals(Thread.State.TERMINATED, first.getState());
        startGame();
        stop();
        GameSurface.frame = null;
        GameSurface.framesLeft = 3;
        // A finished Java thread cannot be started again, so a new surfaceCreated must build
        // another thread; it stops at its first lockCanvas because the game is lost, and redraws
        // the lose screen into a new bitmap.
        view.surfaceCreated(holder);
        assertNotSame(first, view.getThread());
        view.getThread().join(10000);
        assertEquals(falldownView.STATE_LOSE, view.mMode);
        assertEquals(colour(R.drawable.lose), pixel(W / 2, H / 2));
    }

    // The rules of play.

    @Test
    public void eachPointAddsFifteenToTheShownDigits() {
        startGame();
        rows(13);
        // Thirteen points show as 195 (13 × 15), and one more shows 210.
        assertEquals("0195", digits());
        rows(1);
        assertEquals("0210", digits());
    }

    @Test
    public void speedRisesEvery22PointsDownTo70() {
        startGame();
        // At 22 points the ball speed rises from 4 to 5 and the row interval drops from 150 to
        // 130.
        rows(22);
        assertEquals(5, view.mUpRate);
        assertEquals(130, view.mMaxCount);
        // With the interval already at 70 and oldScore 21 behind, one more point raises the speed
        // to 6 while the interval stays at 70.
        view.mMaxCount = 70;
        view.oldScore = view.score - 21;
        rows(1);
        assertEquals(6, view.mUpRate);
        assertEquals(70, view.mMaxCount);
    }

    @Test
    public void everyNewRowLeavesAGap() {
        startGame();
        // After each of 200 rows, mArrayPos must stay below 11, which the test takes to mean the
        // row left a gap.
        for (int i = 0; i < 200; i++) {
            rows(1);
            assertTrue(view.mArrayPos < 11);
        }
    }

    @Test
    public void aBlockUnderTheBallCarriesItUpAndATilePastTheTopLoses() {
        startGame();
        // Frames run until a block is under the ball, at most 1000; the next frame carries the
        // ball up by mUpRate.
        for (int i = 0; i < 1000 && !view.collide; i++) frames(1);
        assertTrue(view.collide);
        int y = view.yTop;
        frames(1);
        assertEquals(y - view.mUpRate, view.yTop);
        frames(5000);
        assertEquals(falldownView.STATE_LOSE, view.mMode);
        int half = (int) (0.8 * T) / 2;
        // The game is lost within one step of the ball's top passing T plus half its drawn size
        // above the screen.
        assertTrue(view.yTop < -T - half && view.yTop >= -T - half - view.mUpRate);
    }

    @Test
    public void contactIsJudgedWhereTheBallIsDrawn() throws Exception {
        startGame();
        // half is half the drawn ball size; with T = 40, half is 16, mX is 243 and block 0 at
        // column 5 sits 28 pixels below yTop, so checkCollision alone must report contact.
        int half = (int) (0.8 * T) / 2;
        view.mX = 6 * T + half - T / 3;
        blocks("ArrayX")[0] = 5;
        blocks("ArrayY")[0] = view.yTop + half + 12;
        view.mArrayPos = 0;
        view.getThread().checkCollision();
        assertTrue(view.collide);
    }

    @Test
    public void tiltSpeedIsCappedAndSmallTiltsDrift() {
        // A roll of -12 gives full rightward movement with speed capped at 10; a roll of 10 gives
        // full leftward movement at speed 8; a roll of 0.3 leaves a drift of 0.8.
        tilt(-12);
        assertEquals(1, view.mMoving, 0);
        assertEquals(10, view.mSpeed);
        tilt(10);
        assertEquals(-1, view.mMoving, 0);
        assertEquals(8, view.mSpeed);
        tilt(0.3f);
        assertEquals(0.8, view.mMoving, 0);
    }

    @Test
    public void touchesBesideTheButtonsChangeNothing() {
        frames(1);
        view.skin = 2;
        view.GAME_TYPE = 0;
        // Six points just outside the menu buttons must change neither the mode nor the skin; only
        // (0.7 W, 0.79 H) selects game type 1.
        double[][] beside = {{0.5, 0.55}, {0.3, 0.49}, {0.3, 0.85}, {0.5, 0.79}, {0.95, 0.79}, {0.07, 0.55}};
        for (double[] at : beside) touch(at[0] * W, at[1] * H);
        assertEquals(falldownView.STATE_READY, view.mMode);
        assertEquals(2, view.skin);
        touch(0.7 * W, 0.79 * H);
        assertEquals(1, view.GAME_TYPE);
        frames(1);
        stop();
        // Touches beside the lose screen's buttons must keep the game lost and load no page.
        touch(6 * T, 0.64 * H);
        touch(3.9 * T, 0.56 * H);
        touch(6 * T, 0.49 * H);
        assertEquals(falldownView.STATE_LOSE, view.mMode);
        assertNull(loadedUrl());
    }

    @Test
    public void highScoreOfflineShowsTheOfflinePageAndCancelSendsNothing() {
        // With no active network, the high-score button loads the offline page, and cancelling the
        // dialog leaves newString null.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        startGame();
        stop();
        touch(6 * T, 0.73 * H);
        assertEquals("http://noInternet/", loadedUrl());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.newString);
    }
}
