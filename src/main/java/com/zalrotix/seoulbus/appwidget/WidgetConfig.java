package com.zalrotix.seoulbus.appwidget;

import com.zalrotix.seoulbus.models.BusLine;
import com.zalrotix.seoulbus.models.BusStop;

/**
 * What an older home-screen widget shows and how: its stop, its line and the line's place at the
 * stop (the direction), and its style (title colour, background shape and colour, alpha 0..255).
 * Stored by {@link WidgetConfigSaver}.
 */
public class WidgetConfig {

    public static final WidgetTheme DEFAULT_THEME = WidgetTheme.ROUND;

    private final BusStop busStop;
    private final BusLine busLine;
    private final int direction;
    private final int titleColor;
    private final WidgetTheme background;
    private final int backgroundColor;
    private final int alpha;

    WidgetConfig(BusStop busStop, BusLine busLine, int direction, int titleColor, WidgetTheme background,
                 int backgroundColor, int alpha) {
        this.busStop = busStop;
        this.busLine = busLine;
        this.direction = direction;
        this.titleColor = titleColor;
        this.background = background;
        this.backgroundColor = backgroundColor;
        this.alpha = alpha;
    }

    public BusStop getBusStop() {
        return busStop;
    }

    public BusLine getBusLine() {
        return busLine;
    }

    public int getDirection() {
        return direction;
    }

    public String getStationName() {
        return busStop == null ? null : busStop.getName();
    }

    public String getRouteName() {
        return busLine == null ? null : busLine.getName();
    }

    public int getTitleColor() {
        return titleColor;
    }

    public WidgetTheme getBackground() {
        return background;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getAlpha() {
        return alpha;
    }
}
