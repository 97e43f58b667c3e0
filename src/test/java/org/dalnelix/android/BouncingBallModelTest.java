/*
 * Tests BouncingBallModel on its own, with radius 10 on a 100 by 100 surface and a shadow vibrator
 * to observe buzzes. Each case places the ball, sets its velocity through setField, and runs step,
 * which makes the game loop's two updatePhysics calls: the first only records the time, and the
 * second moves the ball.
 */
package org.dalnelix.android;

import static org.dalnelix.android.AlphanumeracyActivityTest.field;
import static org.dalnelix.android.AlphanumeracyActivityTest.setField;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

/** The model's rules: clamp and rebound at each edge, buzz, and no step without a size. */
@RunWith(RobolectricTestRunner.class)
public class BouncingBallModelTest {
    private final Vibrator vibrator =
            (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    private final BouncingBallModel model = new BouncingBallModel(10);

    @Test
    public void eachEdgeClampsAndReboundsAtEightyPercentWithABuzz() throws Exception {
        model.setVibrator(vibrator);
        // x, y and velocity at an edge, towards it
        float[][] edges = {{10, 50, -100, 0}, {90, 50, 100, 0}, {50, 10, 0, -100}, {50, 90, 0, 100}};
        // Each case starts the ball one radius from a wall, moving at 100 towards it; after the
        // step it stays at that coordinate, and the velocity reverses at 80 percent, so -100
        // becomes 80.
        for (float[] edge : edges) {
            // Clearing the vibrator each time makes every edge prove its own 20 ms buzz.
            ShadowVibrator.reset();
            model.moveBall((int) edge[0], (int) edge[1]);
            setField(model, "velocityX", edge[2]);
            setField(model, "velocityY", edge[3]);
            step();
            assertEquals(edge[0], model.ballPixelX, 0);
            assertEquals(edge[1], model.ballPixelY, 0);
            assertEquals(-0.8f * edge[2], (float) field(model, "velocityX"), 0.001f);
            assertEquals(-0.8f * edge[3], (float) field(model, "velocityY"), 0.001f);
            assertEquals(20, shadowOf(vibrator).getMilliseconds());
        }
    }

    @Test
    public void aSlowReboundStopsWithoutABuzz() throws Exception {
        model.setVibrator(vibrator);
        // A velocity of 2 into the right wall ends at 0 instead of reversing to -1.6, and it gives
        // no buzz.
        model.moveBall(90, 50);
        setField(model, "velocityX", 2f);
        step();
        assertEquals(90, model.ballPixelX, 0);
        assertEquals(0f, (float) field(model, "velocityX"), 0);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void aZeroSizeMovesNothing() throws Exception {
        // With a zero size, the ball stays at 50, 50 despite an acceleration of 10 and real
        // elapsed time between the two steps.
        model.setSize(0, 0);
        model.moveBall(50, 50);
        model.setAccel(10, 10);
        model.updatePhysics();
        Thread.sleep(20);
        model.updatePhysics();
        assertEquals(50, model.ballPixelX, 0);
        assertEquals(50, model.ballPixelY, 0);
    }

    /** Two steps of a 100 by 100 surface, as the game loop makes them: the first only records the time. */
    private void step() throws Exception {
        model.setSize(100, 100);
        // Resetting lastTimeMs puts the model back in the state where the next call only records
        // the time, so repeated steps in the edge loop don't carry over the previous case's
        // timestamp.
        setField(model, "lastTimeMs", -1L);
        model.updatePhysics();
        Thread.sleep(20);
        model.updatePhysics();
    }
}
