/*
 * Draws one randomly chosen character on a SurfaceView and lets device tilt move it about, with a
 * BouncingBallModel doing the physics. Accelerometer readings arrive through onSensorChanged and
 * are passed to the model as acceleration. A GameLoop thread, started when the surface is created,
 * repeatedly draws the model's current position and then advances the physics. The options menu
 * and the custom-letters dialog choose the pool of characters, and each touch picks a new
 * character and colour, whose measured size becomes the model's ball radius. The UI thread and the
 * loop thread share the model's position through its LOCK.
 */
package org.dalnelix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

/**
 * Uses the accelerometer to integrate the device's acceleration to a position. This is illustrated
 * by bouncing a randomly chosen letter or number around the screen.
 */
public class AlphanumeracyActivity extends Activity implements SurfaceHolder.Callback, SensorListener {
    /**
     * Set in onCreate; draw() uses holder from the game loop thread to lock and post canvases.
     */
    private SurfaceView surface;
    private SurfaceHolder holder;
    
    /**
     * Item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected, so each must be
     * distinct.
     */
    private static final int MENU_LOWER = 1;
    private static final int MENU_UPPER = 2;
    private static final int MENU_MIXED = 3;
    private static final int MENU_NUMBERS10 = 4;
    private static final int MENU_NUMBERS100 = 5;
    private static final int MENU_CUSTOM = 6;
    
    /**
     * Passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_CUSTOM = 1;
    
    /**
     * Each new character takes a colour chosen uniformly at random from this palette.
     */
    private static final int[] COLOURS = {
        Color.RED, Color.BLUE, Color.GREEN, Color.BLACK, Color.MAGENTA,
        Color.YELLOW, Color.CYAN
    };
    
    private Paint mPaint;
    private Paint backgroundPaint;
    /**
     * Half the larger side of the current character's text bounds, in pixels. It is declared
     * before model, so the model is built with the starting value 20 until updateLetter measures a
     * real character.
     */
    private int letter_size = 20;
    private final BouncingBallModel model = new BouncingBallModel(letter_size);
    /**
     * Time in milliseconds of the last accelerometer reading passed to the model, or -1 before the
     * first one.
     */
    private long lastSensorUpdate = -1;
    private SensorManager sensorMgr;
    private GameLoop gameLoop;
    /**
     * Pool that updateLetter draws from when numbers is 0. It must not be empty, because
     * updateLetter takes a one-character substring at a random index.
     */
    private String letters = "abcdefghijklmnopqrstuvwxyz";
    private String letter = "a";
    /**
     * Text preloaded into the custom letters dialog, replaced on each resume by any saved
     * preference.
     */
    private String custom_letters = "abc123";
    private int colour = Color.RED;
    /**
     * 0 means draw from letters; 10 and 100 switch to random numbers and ignore letters until a
     * letter menu item or the custom letters dialog's OK sets this back to 0.
     */
    private int numbers = 0;

    /**
     * Paints are set up before updateLetter because it measures the chosen character with mPaint.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bouncing_ball);
        surface = findViewById(R.id.bouncing_ball_surface);
        holder = surface.getHolder();
        // Registering this activity as the callback is what makes surfaceCreated start the game
        // loop and surfaceChanged size the model.
        surface.getHolder().addCallback(this);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(5.0f);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setTextSize(130);
        mPaint.setColor(colour);
        mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        // Picks the first character so the ball radius matches real text before the first frame is
        // drawn.
        updateLetter();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Set up the menu items that the user can
        // use to specify the kind of characters shown.
        menu.add(Menu.NONE, MENU_LOWER, Menu.NONE, R.string.menu_lower);
        menu.add(Menu.NONE, MENU_UPPER, Menu.NONE, R.string.menu_upper);
        menu.add(Menu.NONE, MENU_MIXED, Menu.NONE, R.string.menu_mixed);
        menu.add(Menu.NONE, MENU_NUMBERS10, Menu.NONE, R.string.menu_numbers10);
        menu.add(Menu.NONE, MENU_NUMBERS100, Menu.NONE, R.string.menu_numbers100);
        menu.add(Menu.NONE, MENU_CUSTOM, Menu.NONE, R.string.menu_custom);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A return value of TRUE means the menu selection
        // is handled here.
        boolean retval = true;
        // Handle each kind of known menu item.
        switch (item.getItemId()) {
            // Change to lowercase
            case MENU_LOWER: {
                letters = "abcdefghijklmnopqrstuvwxyz";
                numbers = 0;
                updateLetter();
                break;
            }
            // Change to uppercase
            case MENU_UPPER: {
                letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
                numbers = 0;
                updateLetter();
                break;
            }
            // Change to mixedcase
            case MENU_MIXED: {
                letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
                numbers = 0;
                updateLetter();
                break;
            }
            case MENU_NUMBERS10: {
                numbers = 10;
                updateLetter();
                break;
            }
            case MENU_NUMBERS100: {
                numbers = 100;
                updateLetter();
                break;
            }
            case MENU_CUSTOM: {
                // showDialog returns without waiting for the user, so this updateLetter still
                // draws from the pool in effect. A pool chosen with OK applies from a later pick,
                // such as the next touch.
                showDialog(DIALOG_CUSTOM);
                updateLetter();
                break;
            }
            default: {
                retval = false;
            }
        }
        return retval;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Returns null for any id other than DIALOG_CUSTOM. For DIALOG_CUSTOM, the activity keeps
        // the dialog built here and reuses it for later showDialog calls with the same id.
        Dialog dialog = null;
        
        LayoutInflater factory = null;
        View textEntryView = null;
        switch (id) {
            case DIALOG_CUSTOM:
                factory = LayoutInflater.from(this);
                textEntryView = factory.inflate(R.layout.choose_custom_letters, null);
                final EditText input = textEntryView.findViewById(R.id.custom_letters_edit);
                input.setText(custom_letters);
                dialog = new AlertDialog.Builder(AlphanumeracyActivity.this)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setTitle(R.string.custom_letters_title)
                    .setView(textEntryView)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            /* User clicked OK so use and save the entered letters; an empty entry
                               changes nothing, as updateLetter needs at least one letter */
                            if (input.length() == 0) {
                                return;
                            }
                            letters = input.getText().toString();
                            numbers = 0;
                            // Saved under the key "text", which onResume reads back into
                            // custom_letters.
                            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
                            editor.putString("text", letters);
                            editor.commit();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            /* User clicked cancel so nothing changes */
                        }
                    })
                    .create();
            default:
        }
        return dialog;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Dropping the vibrator stops bounce vibration while paused. Zeroing acceleration stops
        // the last reading from steering the ball, though its velocity is kept.
        model.setVibrator(null);
        sensorMgr.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
        sensorMgr = null;
        model.setAccel(0, 0);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        sensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
        
        // Registration returns false when no accelerometer is available. The ball then gets no
        // acceleration from the sensor.
        boolean accelSupported = sensorMgr.registerListener(this,
                SensorManager.SENSOR_ACCELEROMETER,
                SensorManager.SENSOR_DELAY_GAME);
        
        if (!accelSupported) {
            sensorMgr.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
        }
        
        Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        model.setVibrator(vibrator);
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The null default tells a never-saved preference apart from a saved one, so the field's
        // starting text is kept when nothing was saved.
        String restoredText = prefs.getString("text", null);
        if (restoredText != null) {
            custom_letters = restoredText;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs for every touch event, including moves, so dragging a finger keeps changing the
        // character.
        updateLetter();
        return true;
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The model uses these dimensions as the bounds the ball bounces within.
        model.setSize(width, height);
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new thread is made each time because a Java Thread can only be started once, and
        // surfaceDestroyed discards the old one.
        gameLoop = new GameLoop();
        gameLoop.start();
    }
    
    private void draw() {
        Canvas canvas = null;
        try {
            // lockCanvas can return null when the surface is not ready. In that case nothing is
            // drawn or posted, and only a canvas that was actually locked gets unlocked.
            canvas = holder.lockCanvas();
            if (canvas != null) {
                doDraw(canvas);
            }
        } finally {
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
    
    /**
     * Picks a new character and colour, then resizes the model's ball to the character's drawn
     * size.
     */
    private void updateLetter() {
        if (numbers == 10) {
            // Picks a value from 0 to 9.
            int value = (int)(Math.random() * 10);
            letter = new Integer(value).toString();
        }
        else if (numbers == 100) {
            // Picks a value from 10 to 99.
            int value = (int)(Math.random() * 90) + 10;
            letter = new Integer(value).toString();
        }
        else {
            // Index is in [0, letters.length() - 1]. For the 26-letter pool, a random value of 0.5
            // gives index 13, which is "n".
            int index = (int)(Math.random() * letters.length());
            letter = letters.substring(index, index + 1);
        }
        int colour_index = (int)(Math.random() * COLOURS.length);
        colour = COLOURS[colour_index];
        mPaint.setColor(colour);
        Rect bounds = new Rect();
        mPaint.getTextBounds(letter, 0, letter.length(), bounds);
        // The larger text dimension sets the radius. For example, bounds 70 wide and 95 tall give
        // letter_size 47.
        if (bounds.height() >= bounds.width()) {
            letter_size = bounds.height() / 2;
        }
        else {
            letter_size = bounds.width() / 2;
        }
        // Setting the radius makes the model keep the whole character inside the screen edges when
        // it bounces.
        model.setBallRadius(letter_size);
    }
    
    private void doDraw(Canvas canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        canvas.drawRect(0, 0, w, h, backgroundPaint);
        float x;
        float y;
        // Both coordinates are read under LOCK so they come from the same physics step.
        synchronized (model.LOCK) {
            x = model.ballPixelX;
            y = model.ballPixelY;
        }
        // x is shifted left by half of letter_size to roughly centre the text. y is the text
        // baseline.
        canvas.drawText(letter, x - (letter_size / 2), y, mPaint);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            // A zero size makes updatePhysics return at once while the loop is being stopped.
            model.setSize(0, 0);
            // safeStop interrupts the thread, which breaks it out of its sleep.
            gameLoop.safeStop();
        } finally {
            gameLoop = null;
        }
    }

    public void onAccuracyChanged(int sensor, int accuracy) {
    }

    public void onSensorChanged(int sensor, float[] values) {
        if (sensor != SensorManager.SENSOR_ACCELEROMETER) {
            return;
        }
        long curTime = System.currentTimeMillis();
        // Readings that arrive 50 ms or less after the last accepted one are dropped. For example,
        // readings at 0, 30 and 60 ms pass only the ones at 0 and 60.
        if ((lastSensorUpdate == -1) || (curTime - lastSensorUpdate > 50)) {
            lastSensorUpdate = curTime;
            model.setAccel(values[SensorManager.DATA_X],
                    values[SensorManager.DATA_Y]);
        }        
    }
    
    /**
     * Runs on its own thread, drawing a frame and then advancing the model roughly every 5 ms
     * until safeStop is called.
     */
    private class GameLoop extends Thread {
        /**
         * volatile so that a false value set by safeStop on the UI thread is seen by the loop.
         */
        private volatile boolean running = true;
        
        public void run() {
            while (running) {
                try {
                    // Sleep for 5 ms. The sleep method throws InterruptedException.
                    TimeUnit.MILLISECONDS.sleep(5);
                    draw();
                    // Physics runs after the draw, so each frame shows the position from the
                    // previous step.
                    model.updatePhysics();
                } catch (InterruptedException e) {
                    // The interrupt method was called on this thread
                    running = false;
                }
            }
        }
        
        /**
         * Clearing the flag stops the loop after its current pass. The interrupt ends a sleep
         * already in progress through InterruptedException.
         */
        public void safeStop() {
            running = false;
            interrupt();
        }
    }
}
