/*
 * Draws snowflakes that SnowEngine computes, acting as the engine's SnowScreen: the engine reads
 * the screen size, orientation and gravity from this view and pushes flake lists through
 * setFlakes. setFlakes posts an invalidate, and onDraw paints a bitmap sized to each flake. start
 * creates the engine once, fetches the SensorManager, registers a gravity listener and starts the
 * simulation; stop cancels pending sensor work, unregisters and stops the simulation. Gravity is
 * sampled, not streamed: after each reading the listener is removed and re-registered 1.5 s later,
 * so the engine's gravity changes at most about once per that interval.
 */
package com.zalrotix.seoulbus.common.snowfall;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.DensityUtil;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import task.TaskScheduler;

/**
 * SnowFallView is the UI to draw snow flake animation on the screen.
 *
 * It injects appropriate parameters to SnowEngine and retrieve snow
 * flake data and perform the drawing.
 *
 * This view has to be in full screen width and height to make sure
 * that snow does not fall down outside of the view.
 */
public class SnowFallView extends View implements SnowScreen {
    /**
     * Lets setFlakes request a redraw on the main thread whichever thread calls it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean landscape = false;

    /**
     * Holds the x, y and z gravity values; getGravity hands out this same array, which sensor
     * events overwrite in place.
     */
    private float[] gravity = new float[3];

    private Bitmap snowball = null;

    private Bitmap smallSnow = null;

    private Bitmap mediumSnow = null;

    private Bitmap largeSnow = null;

    /**
     * Stays null until the engine's first setFlakes, and until then onDraw draws only the
     * translucent overlay.
     */
    private List<SnowEngine.Snowflake> flakes = null;

    private SensorManager sensorManager;

    private Sensor gravitySensor;

    /**
     * Pending re-registration scheduled by restartSensorAfterDelay; stop cancels it.
     */
    private ScheduledFuture<?> resumeTask;

    final SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Drops events that arrive after the first sample and before unregistering takes
            // effect; registerSensor clears the flag for the next cycle.
            if (gravityReceived) {
                return;
            }

            if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
                System.arraycopy(event.values, 0, gravity, 0, 3);
                gravityReceived = true;

                // Unregister the gravity sensor and register it again after a short delay.
                restartSensorAfterDelay();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private SnowEngine snowEngine = null;

    private boolean running = false;

    private boolean gravityReceived = false;

    private Paint paint;

    public SnowFallView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();

        loadBitmaps();
    }

    // Loads the snowball bitmap once and keeps scaled copies for each flake size.
    private void loadBitmaps() {
        final Resources resources = getResources();
        // Decoded once and then scaled to the engine's three dp sizes, with filtering off; onDraw
        // never scales per frame.
        snowball = BitmapFactory.decodeResource(resources, R.drawable.snowball);

        smallSnow = Bitmap
                .createScaledBitmap(snowball, (int) DensityUtil.dpToPx(SnowEngine.SMALL_SIZE), (int) DensityUtil.dpToPx(SnowEngine.SMALL_SIZE), false);

        mediumSnow = Bitmap
                .createScaledBitmap(snowball, (int) DensityUtil.dpToPx(SnowEngine.MEDIUM_SIZE), (int) DensityUtil.dpToPx(SnowEngine.MEDIUM_SIZE), false);

        largeSnow = Bitmap
                .createScaledBitmap(snowball, (int) DensityUtil.dpToPx(SnowEngine.LARGE_SIZE), (int) DensityUtil.dpToPx(SnowEngine.LARGE_SIZE), false);
    }

    private void registerSensor() {
        // Checked again inside the lock: if stop cleared running meanwhile, nothing is registered,
        // and if registration wins the lock first, stop's unregister runs after it.
        if (!running) {
            return;
        }

        final SensorManager manager = sensorManager;
        if (manager != null) {
            synchronized (manager) {
                if (!running) {
                    return;
                }
                // Re-opens the listener so the next gravity event is copied.
                gravityReceived = false;
                gravitySensor = manager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                manager.registerListener(sensorListener, gravitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    private void unregisterSensor() {
        final SensorManager manager = sensorManager;
        if (manager == null) {
            return;
        }

        synchronized (manager) {
            // A null sensor means nothing is registered, so repeated unregister calls, such as
            // stop after the delayed task, do nothing.
            if (gravitySensor == null) {
                return;
            }
            manager.unregisterListener(sensorListener, gravitySensor);
            gravitySensor = null;
        }
    }

    @Override
    public void setFlakes(List<SnowEngine.Snowflake> flakes) {
        this.flakes = flakes;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * Pauses the snow fall animation and releases the gravity sensor.
     */
    public void stop() {
        // Calling stop before any start has nothing to stop.
        if (snowEngine == null) {
            return;
        }

        if (resumeTask != null) {
            // The interrupting cancel keeps a queued re-registration from running after the view
            // is stopped.
            resumeTask.cancel(true);
        }

        running = false;

        unregisterSensor();
        // With no manager, a re-registration that still runs returns early until start supplies a
        // new one.
        sensorManager = null;

        snowEngine.stopSimulation();
    }

    /**
     * Starts or restarts the snow fall animation.
     */
    public void start() {
        if (snowEngine == null) {
            // The engine is created lazily and reused across later stop and start cycles.
            snowEngine = new SnowEngine(this);
        }

        running = true;

        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        registerSensor();
        snowEngine.startSimulation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each frame starts with black at alpha 16 of 255 over the canvas before the flakes are
        // painted.
        canvas.drawARGB(16, 0, 0, 0);

        if (flakes == null) {
            return;
        }

        for (SnowEngine.Snowflake flake : flakes) {
            final SnowEngine.Snowflake.SnowflakeSize size = flake.getSize();
            // Bitmaps are drawn with their top-left corner at the flake's position; any size other
            // than LARGE or SMALL uses the medium bitmap.
            if (size == SnowEngine.Snowflake.SnowflakeSize.LARGE) {
                canvas.drawBitmap(largeSnow, flake.getX(), flake.getY(), paint);
            } else if (size == SnowEngine.Snowflake.SnowflakeSize.SMALL) {
                canvas.drawBitmap(smallSnow, flake.getX(), flake.getY(), paint);
            } else {
                canvas.drawBitmap(mediumSnow, flake.getX(), flake.getY(), paint);
            }
        }
    }

    private void restartSensorAfterDelay() {
        // Unregistering runs on the executor rather than inside the sensor callback, and the next
        // registration is scheduled 1500 ms after that.
        TaskScheduler.executor.execute(new Runnable() {
            @Override
            public void run() {
                unregisterSensor();
                resumeTask = TaskScheduler.executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        registerSensor();
                    }
                }, 1500, TimeUnit.MILLISECONDS);
            }
        });
    }

    @Override
    public int getScreenHeight() {
        // Uses the display's pixel size, not this view's measured size, so flake bounds come from
        // the whole screen.
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    @Override
    public int getScreenWidth() {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    @Override
    public boolean isLandscape() {
        return landscape;
    }

    @Override
    public float[] getGravity() {
        return gravity;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Stored only for isLandscape, which the engine queries.
        landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
