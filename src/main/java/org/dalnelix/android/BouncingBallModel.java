/*
 * Integrates a 2-D acceleration into the velocity and position of a ball of given radius inside a
 * pixel rectangle, bouncing it off the edges. Setters are called from the UI thread while
 * updatePhysics runs repeatedly on a loop thread. Fields shared between them are read and written
 * under LOCK, and readers should take LOCK to get a matching ballPixelX and ballPixelY.
 * updatePhysics does nothing until setSize gives a positive width and height, and its first call
 * after that only records the time.
 */
package org.dalnelix.android;

import android.os.Vibrator;

import java.util.concurrent.atomic.AtomicReference;

public class BouncingBallModel {
    private float accelX;
    private float accelY;
    private float velocityX, velocityY;
    public float ballPixelX, ballPixelY;
    private int ballRadius;
    
    /**
     * Wall-clock time of the last physics step, or -1 before the first one.
     */
    private volatile long lastTimeMs = -1;
    public final Object LOCK = new Object();
    private int pixelWidth, pixelHeight;
    private final float pixelsPerMeter = 10;
    /**
     * Fraction of speed kept, with its direction reversed, when the ball hits an edge.
     */
    private static final float rebound = 0.8f;
    
    /**
     * A bounce that leaves the speed below this value stops motion on that axis.
     */
    private static final float STOP_BOUNCING_VELOCITY = 2.0f;
    
    /**
     * Held atomically because it is set from the UI thread and read by the thread running
     * updatePhysics.
     */
    private AtomicReference<Vibrator> vibratorRef = new AtomicReference<Vibrator>();

    public BouncingBallModel(int r) {
        this.ballRadius = r;
    }
    
    public void setAccel(float ax, float ay) {
        synchronized (LOCK) {
            this.accelX = ax;
            this.accelY = ay;
        }
    }
    
    public void setSize(int w, int h) {
        synchronized (LOCK) {
            this.pixelWidth = w;
            this.pixelHeight = h;
        }
    }
    
    public int getBallRadius() {
        return this.ballRadius;
    }

    public void setBallRadius(int r) {
        this.ballRadius = r;
    }

    /**
     * Places the ball directly and zeroes its velocity so it starts from rest.
     */
    public void moveBall(int x, int y) {
        synchronized (LOCK) {
            this.ballPixelX = x;
            this.ballPixelY = y;
            this.velocityX = 0;
            this.velocityY = 0;
        }
    }
    
    public void updatePhysics() {
        float width, height;
        float ax, ay;
        float posX, posY;
        float velX, velY;
        // Works on a snapshot taken under LOCK so the step runs without holding the lock.
        synchronized (LOCK) {
            width = this.pixelWidth;
            height = this.pixelHeight;
            posX = this.ballPixelX;
            posY = this.ballPixelY;
            velX = this.velocityX;
            velY = this.velocityY;
            ax = this.accelX;
            // Y increases towards the bottom at the moment
            ay = -this.accelY;
        }
        if ((width <= 0) || (height <= 0)) {
            return;
        }
        long curTime = System.currentTimeMillis();
        if (this.lastTimeMs < 0) {
            this.lastTimeMs = curTime;
        }
        else {
            long diffTime = curTime - this.lastTimeMs;
            this.lastTimeMs = curTime;
            // Calculate the velocity and position changes since the last update
            velX += diffTime * ax / 1000.0f * this.pixelsPerMeter;
            velY += diffTime * ay / 1000.0f * this.pixelsPerMeter;
            posX += diffTime * velX / 1000.0f * this.pixelsPerMeter;
            posY += diffTime * velY / 1000.0f * this.pixelsPerMeter;
            // Check for the ball moving beyond the boundaries of the screen
            boolean bounceY = false;
            // The ball is clamped so its edge touches the wall, and its velocity is reflected and
            // scaled by rebound.
            if (posY - this.ballRadius < 0) {
                posY = this.ballRadius;
                velY = -velY * rebound;
                bounceY = true;
            } else if (posY + this.ballRadius > height) {
                posY = height - this.ballRadius;
                velY = -velY * rebound;
                bounceY = true;
            }
            // For example, hitting the wall at a speed of 2.4 rebounds at 1.92, which is below
            // 2.0, so the ball stops on this axis. Clearing bounceY then also skips the vibration.
            if (bounceY && (Math.abs(velY) < STOP_BOUNCING_VELOCITY)) {
                // Model a low-bouncing surface which stops the subject when
                // the ball bounces slowly on its elasticity.
                velY = 0;
                bounceY = false;
            }
            boolean bounceX = false;
            if (posX - this.ballRadius < 0) {
                posX = this.ballRadius;
                velX = -velX * rebound;
                bounceX = true;
            } else if (posX + this.ballRadius > width) {
                posX = width - this.ballRadius;
                velX = -velX * rebound;
                bounceX = true;
            }
            if (bounceX && (Math.abs(velX) < STOP_BOUNCING_VELOCITY)) {
                // Model a low-bouncing surface which stops the subject when
                // the ball bounces slowly on its elasticity.
                velX = 0;
                bounceX = false;
            }
            // The results are written back under LOCK so a drawing thread never sees a
            // half-updated position.
            synchronized (LOCK) {
                this.ballPixelX = posX;
                this.ballPixelY = posY;
                this.velocityX = velX;
                this.velocityY = velY;
            }
            // A bounce on either axis vibrates once for 20 ms, unless setVibrator was given null.
            if (bounceX || bounceY) {
                Vibrator vibrator = this.vibratorRef.get();
                if (vibrator != null) {
                    vibrator.vibrate(20);
                }
            }
        }
    }
    
    public void setVibrator(Vibrator v) {
        this.vibratorRef.set(v);
    }
}
