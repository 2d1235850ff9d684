package com.zalrotix.seoulbus.common.snowfall;

import java.util.List;

/** The surface a SnowEngine simulates for: its size, orientation and gravity, and where flakes go. */
public interface SnowScreen {

    void setFlakes(List<SnowEngine.Snowflake> flakes);

    int getScreenHeight();

    int getScreenWidth();

    boolean isLandscape();

    /** Latest gravity reading, x, y and z in m/s². */
    float[] getGravity();
}
