package com.zalrotix.seoulbus.common.snowfall;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import task.TaskScheduler;

/**
 * Moves snow flakes down the screen about 30 times a second on the TaskScheduler thread and hands
 * a copy of them to the screen after each step. Larger flakes fall faster; the sideways drift
 * follows the device tilt read from the screen's gravity.
 */
public class SnowEngine {

    /** Flake sizes in dp. */
    public static final double SMALL_SIZE = 4.0;
    public static final double MEDIUM_SIZE = 7.0;
    public static final double LARGE_SIZE = 10.0;

    private static final int FLAKE_COUNT = 40;
    private static final long FRAME_MS = 33;

    private final SnowScreen screen;
    private final List<Snowflake> flakes = new ArrayList<>();
    private final Random random = new Random();
    private ScheduledFuture<?> task;

    public SnowEngine(SnowScreen screen) {
        this.screen = screen;
    }

    public synchronized void startSimulation() {
        if (task != null) {
            return;
        }
        task = TaskScheduler.executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                step();
            }
        }, 0, FRAME_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopSimulation() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    private void step() {
        final int width = screen.getScreenWidth();
        final int height = screen.getScreenHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        final float[] g = screen.getGravity();
        // Tilting the device to one side pulls the flakes that way; in landscape the axes swap.
        final float tilt = screen.isLandscape() ? g[1] : -g[0];
        while (flakes.size() < FLAKE_COUNT) {
            flakes.add(new Snowflake(Snowflake.SnowflakeSize.values()[random.nextInt(3)], random.nextFloat() * width, -random.nextFloat() * height));
        }
        for (Snowflake f : flakes) {
            final float fall = height * FRAME_MS / (1000f * f.size.fallSeconds);
            f.y += fall;
            f.x += fall * tilt / 9.8f;
            if (f.y > height || f.x < -width / 10f || f.x > width * 1.1f) {
                f.x = random.nextFloat() * width;
                f.y = 0;
            }
        }
        final List<Snowflake> copy = new ArrayList<>(flakes.size());
        for (Snowflake f : flakes) {
            copy.add(new Snowflake(f.size, f.x, f.y));
        }
        screen.setFlakes(copy);
    }

    /** One flake: its size and top-left position in pixels. */
    public static class Snowflake {

        public enum SnowflakeSize {
            SMALL(7f), MEDIUM(5.5f), LARGE(4f);

            final float fallSeconds;

            SnowflakeSize(float fallSeconds) {
                this.fallSeconds = fallSeconds;
            }
        }

        private final SnowflakeSize size;
        private float x;
        private float y;

        Snowflake(SnowflakeSize size, float x, float y) {
            this.size = size;
            this.x = x;
            this.y = y;
        }

        public SnowflakeSize getSize() {
            return size;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }
}
