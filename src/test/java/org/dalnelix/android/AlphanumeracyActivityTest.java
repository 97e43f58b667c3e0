/*
 * Launches AlphanumeracyActivity under Robolectric with a shadow accelerometer, then drives it the
 * way Android would and checks the results through its private fields. Input arrives as sensor
 * events through the shadow sensor manager, touches through dispatchTouchEvent, menu items through
 * performIdentifierAction, and dialog buttons followed by idling the main looper. State is read
 * back by reflection with field and replaced with setField. The launch step has to run before
 * every test: the sensor must exist before setup() takes the activity through create, start and
 * resume, and the shared model is fetched from the activity only after that.
 */
package org.dalnelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVibrator;

/** Drives AlphanumeracyActivity as Android does, one test for each thing the player does with it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlphanumeracyActivityTest {
    /**
     * Every colour a pick can produce must be in this list; the tests check membership only, never
     * order.
     */
    private static final List<Integer> COLOURS = Arrays.asList(
            Color.RED, Color.BLUE, Color.GREEN, Color.BLACK, Color.MAGENTA, Color.YELLOW, Color.CYAN);

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One sensor instance is both registered with the manager and stamped on every event that read
     * sends, so the activity's listener sees readings from the sensor it subscribed to.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ShadowSensorManager sensors;
    private ActivityController<AlphanumeracyActivity> controller;
    private AlphanumeracyActivity activity;
    private BouncingBallModel model;

    @Before
    public void launch() throws Exception {
        // The accelerometer is added before buildActivity().setup(), so it is already present when
        // the activity starts listening.
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        controller = Robolectric.buildActivity(AlphanumeracyActivity.class).setup();
        activity = controller.get();
        // The tests change this same object directly (setAccel, moveBall, setSize), so the
        // activity and the tests share one model.
        model = (BouncingBallModel) field(activity, "model");
    }

    @Test
    public void startShowsALowercaseLetterInAColourWithItsMeasuredRadius() throws Exception {
        assertTrue(activity.findViewById(R.id.bouncing_ball_surface) instanceof SurfaceView);
        String letter = (String) field(activity, "letter");
        assertTrue(letter.matches("[a-z]"));
        Paint paint = (Paint) field(activity, "mPaint");
        assertTrue(COLOURS.contains(paint.getColor()));
        Rect bounds = new Rect();
        paint.getTextBounds(letter, 0, 1, bounds);
        assertTrue(bounds.height() > 0);
        // Radius is half the larger text bound, using integer division; for example, bounds 12
        // wide and 17 high give 17 / 2 = 8.
        assertEquals(Math.max(bounds.width(), bounds.height()) / 2, model.getBallRadius());
    }

    @Test
    public void tiltMovesTheDrawnCharacterToTheCornerUntilTheSurfaceGoes() throws Exception {
        // drawText is called on the game loop thread while this thread streams the list, so the
        // list must allow concurrent adds during iteration.
        List<Object[]> drawn = new CopyOnWriteArrayList<>();
        Bitmap screen = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = recordingCanvas(screen, drawn);
        // The proxy returns the recording canvas from lockCanvas and null from every other method,
        // so each frame the loop draws lands in drawn.
        setField(activity, "holder", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null));
        ShadowSurfaceView.FakeSurfaceHolder fake =
                shadowOf((SurfaceView) activity.findViewById(R.id.bouncing_ball_surface)).getFakeSurfaceHolder();
        // Calling both callbacks on every listener mimics the system creating a 400 by 600
        // surface; the thread later read from gameLoop is what these callbacks leave running.
        for (SurfaceHolder.Callback callback : fake.getCallbacks()) {
            callback.surfaceCreated(fake);
            callback.surfaceChanged(fake, 0, 400, 600);
        }
        tilt(-30, 30);
        // If this opposite reading were applied, the ball would head for the top left, and the
        // wait below would time out.
        read(30, -30); // dropped: within 50 ms of the last reading
        int radius = model.getBallRadius();
        // The text's x sits half a radius left of the ball's rightmost centre; for example, radius
        // 10 gives 400 - 10 - 5 = 385 and bottomEdge 590.
        float rightEdge = 400 - radius - radius / 2;
        float bottomEdge = 600 - radius;
        long end = System.currentTimeMillis() + 5000;
        Object[] atCorner;
        // The loop polls for up to five seconds for a draw at exactly the corner; exact float
        // equality holds because the model clamps the ball to the edge.
        while ((atCorner = drawn.stream().filter(draw -> (float) draw[1] == rightEdge && (float) draw[2] == bottomEdge)
                .findFirst().orElse(null)) == null) {
            assertTrue("the character never reached the bottom right corner", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        assertEquals(field(activity, "letter"), atCorner[0]);
        assertEquals(((Paint) field(activity, "mPaint")).getColor(), atCorner[3]);
        // drawText is overridden to record instead of paint, so this white pixel comes from
        // whatever else the activity paints on the canvas before the text.
        assertEquals(Color.WHITE, screen.getPixel(0, 0));

        Thread loop = (Thread) field(activity, "gameLoop");
        // After surfaceDestroyed the loop thread must finish within a second, and the draw count
        // must not grow over the next 50 ms.
        activity.surfaceDestroyed(fake);
        loop.join(1000);
        assertFalse(loop.isAlive());
        int draws = drawn.size();
        Thread.sleep(50);
        assertEquals(draws, drawn.size());
    }

    @Test
    public void bouncesBuzzOnlyInTheForeground() throws Exception {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A reading of -50 on x pushes the ball towards the right edge, where bounceAtRightEdge
        // makes it hit the wall.
        tilt(-50, 0);
        bounceAtRightEdge();
        assertEquals(20, shadowOf(vibrator).getMilliseconds());

        controller.pause();
        // Clearing the shadow's recorded duration lets the next assertion see only buzzes made
        // while paused.
        ShadowVibrator.reset();
        assertTrue(sensors.getListeners().isEmpty());
        // Pausing must both unregister the sensor listener and zero the model's acceleration.
        assertEquals(0f, (float) field(model, "accelX"), 0);
        // This restores the push towards the right that the pause cleared, so the ball still
        // bounces and only the buzz is missing.
        model.setAccel(50, 0);
        bounceAtRightEdge();
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        controller.resume();
        assertFalse(sensors.getListeners().isEmpty());
        // After resume, the acceleration set above still holds, so the same bounce must buzz for
        // 20 ms again.
        bounceAtRightEdge();
        assertEquals(20, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void eachTouchPicksANewCharacterAndColour() throws Exception {
        Paint paint = (Paint) field(activity, "mPaint");
        Set<String> letters = new HashSet<>();
        Set<Integer> colours = new HashSet<>();
        // With 30 touches, ending up with a single letter or a single colour is vanishingly
        // unlikely unless picking is broken.
        for (int i = 0; i < 30; i++) {
            letters.add(touch());
            assertEquals(field(activity, "colour"), paint.getColor());
            colours.add(paint.getColor());
        }
        assertTrue(letters.size() > 1);
        assertTrue(colours.size() > 1);
        assertTrue(COLOURS.containsAll(colours));
    }

    @Test
    public void menuSwitchesTheCharacterSet() throws Exception {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The six items are, in order: lowercase, uppercase, both cases (52 characters), digits 0
        // to 9, two-digit numbers 10 to 99, and custom.
        assertEquals(6, menu.size());
        assertEquals("Lowercase letters", menu.getItem(0).getTitle().toString());
        assertEquals("Custom letters", menu.getItem(5).getTitle().toString());
        assertTrue(picks(menu, 1, 50).stream().allMatch(s -> s.matches("[A-Z]")));
        // 2000 touches are expected to hit all 52 letters of mixed case; likewise 300 touches for
        // the ten digits, and 2000 for both ends of the 90 two-digit numbers.
        assertEquals(52, picks(menu, 2, 2000).size());
        Set<String> tens = picks(menu, 3, 300);
        assertEquals(new HashSet<>(Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")), tens);
        Set<String> hundreds = picks(menu, 4, 2000);
        assertTrue(hundreds.contains("10") && hundreds.contains("99"));
        assertTrue(hundreds.stream().allMatch(s -> s.matches("[1-9][0-9]")));
        assertTrue(picks(menu, 0, 50).stream().allMatch(s -> s.matches("[a-z]")));
    }

    @Test
    public void customLettersAreUsedSavedAndRestored() throws Exception {
        // Switching to digits first shows that accepting custom letters replaces whatever mode was
        // active, since the later touches return only x, y and z.
        picks(shadowOf(activity).getOptionsMenu(), 3, 1); // OK leaves the numbers mode too
        AlertDialog dialog = openCustomDialog(activity);
        assertEquals("Choose custom letters", shadowOf(dialog).getTitle().toString());
        assertEquals(R.drawable.alert_dialog_icon, ((ShadowAlertDialog) shadowOf(dialog)).getIconId());
        answer(dialog, "xyz", AlertDialog.BUTTON_POSITIVE);
        // The accepted text is stored under the key "text" in the activity's private preferences.
        assertEquals("xyz", activity.getPreferences(Context.MODE_PRIVATE).getString("text", null));
        assertEquals(new HashSet<>(Arrays.asList("x", "y", "z")), touches(300));

        // Neither a cancelled "q" nor an empty OK may change the stored text or the characters
        // that touches pick.
        answer(openCustomDialog(activity), "q", AlertDialog.BUTTON_NEGATIVE);
        answer(openCustomDialog(activity), "", AlertDialog.BUTTON_POSITIVE); // an empty OK changes nothing
        assertEquals("xyz", activity.getPreferences(Context.MODE_PRIVATE).getString("text", null));
        assertEquals(new HashSet<>(Arrays.asList("x", "y", "z")), touches(300));

        // Destroying the activity and building a new one shows that the saved text is read back
        // into the dialog's edit field.
        controller.pause().stop().destroy();
        AlphanumeracyActivity next = Robolectric.buildActivity(AlphanumeracyActivity.class).setup().get();
        assertEquals("xyz", ((EditText) openCustomDialog(next).findViewById(R.id.custom_letters_edit))
                .getText().toString());
    }

    private AlertDialog openCustomDialog(AlphanumeracyActivity target) {
        Menu menu = shadowOf(target).getOptionsMenu();
        // Item 5 opens the custom letters dialog; asserting that it is showing fails early if the
        // menu does not open it.
        assertTrue(menu.performIdentifierAction(menu.getItem(5).getItemId(), 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void answer(AlertDialog dialog, String text, int button) {
        ((EditText) dialog.findViewById(R.id.custom_letters_edit)).setText(text);
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work that the button click posts before the caller makes
        // its assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Set<String> picks(Menu menu, int item, int touches) throws Exception {
        assertTrue(menu.performIdentifierAction(menu.getItem(item).getItemId(), 0));
        return touches(touches);
    }

    private Set<String> touches(int count) throws Exception {
        Set<String> picked = new HashSet<>();
        for (int i = 0; i < count; i++) {
            picked.add(touch());
        }
        return picked;
    }

    /** Touches the screen below the action bar and returns the character picked. */
    private String touch() throws Exception {
        // The touch must be consumed, since the return value must be true; each touch replaces the
        // activity's letter field, which is read straight after.
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0)));
        return (String) field(activity, "letter");
    }

    /** Sends an accelerometer reading 60 ms after the last; a negative x tilts the right edge down, a positive y the bottom. */
    private void tilt(float x, float y) throws InterruptedException {
        // Waiting 60 ms clears the 50 ms window in which the activity drops readings, so this
        // reading is applied.
        Thread.sleep(60);
        read(x, y);
    }

    private void read(float x, float y) {
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, 0}).build());
    }

    /** Steps the model as the game loop does, from the right edge of a 200 by 200 surface. */
    private void bounceAtRightEdge() throws InterruptedException {
        model.setSize(200, 200);
        // The ball starts one radius from the right edge of the 200-wide surface, touching the
        // wall.
        model.moveBall(200 - model.getBallRadius(), 100);
        model.updatePhysics();
        // The first updatePhysics only records the time; the 20 ms pause gives the second call a
        // nonzero elapsed time to move the ball.
        Thread.sleep(20);
        model.updatePhysics();
    }

    private static Canvas recordingCanvas(Bitmap screen, List<Object[]> drawn) {
        // The canvas still draws into the bitmap, but text is recorded as text, x, y and colour
        // instead of being painted.
        return new Canvas(screen) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(new Object[] {text, x, y, paint.getColor()});
            }
        };
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the owner's exact runtime class, not on
        // its superclasses; BouncingBallModelTest also uses this helper and setField.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
