/*
 * Holds one dashboard entry that pairs a bus stop with a bus line, plus an optional custom title,
 * two colors, a migrated flag and a sort order, and converts it to and from JSON through JsonUtil
 * in COMMON mode. Each field carries an explicit @JsonProperty key while its getter is
 * @JsonIgnore, so the JSON keys come from the field annotations, such as "_busLine" and "_order",
 * not from the getter names. getDisplayTitle chooses what to show when no custom title was set.
 */
package com.zalrotix.seoulbus.favorites;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.models.BusLine;
import com.zalrotix.seoulbus.models.BusStop;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;
import util.JsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DashboardItem implements JSONSerializable {

    public static final int DASHBOARD_ITEM_MAX_SIZE = 6;
    public static final int DEFAULT_TITLE_COLOR = 0xff1f87ce;
    public static final int DEFAULT_BG_COLOR = 0xffffffff; // White

    /**
     * Serialized under "_busLine", not the field name, so renaming this key stops existing JSON
     * from reading back into this field.
     */
    @JsonProperty("_busLine")
    private BusLine busLineData;

    @JsonProperty("_busStop")
    private BusStop busStopData;

    @JsonProperty("title")
    private String title;

    @JsonProperty("titleColor")
    private int titleColor;

    @JsonProperty("bgColor")
    private int bgColor;

    @JsonProperty("migrated")
    private boolean migrated = false;

    @JsonProperty("_order")
    private int orderData;

    /**
     * Every other field keeps its Java default, so both colors are zero here rather than the
     * DEFAULT_ constants.
     */
    protected DashboardItem() {
        orderData = 0;
    }

    /**
     * Fills this instance in place from the JSON string, so any key missing from the JSON leaves
     * its field at the default, for example migrated stays false.
     */
    public DashboardItem(String string) {
        JsonUtil.readInto(JsonUtil.JsonMode.COMMON, string, this);
    }

    public DashboardItem(BusStop busStop, BusLine busLine, int order) {
        this.busLineData = busLine;
        this.busStopData = busStop;
        this.orderData = order;
    }
    
    @JsonIgnore
    public BusLine getBusLine() {
        return busLineData;
    }

    @JsonIgnore
    public BusStop getBusStop() {
        return busStopData;
    }

    @JsonIgnore
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @JsonIgnore
    public int getTitleColor() {
        return titleColor;
    }
    
    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    @JsonIgnore
    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    @JsonIgnore
    public boolean getMigrated() {
        return migrated;
    }

    public void setMigrated(boolean migrated) {
        this.migrated = migrated;
    }

    @JsonIgnore
    public String getDisplayTitle() {
        // A custom title wins. Otherwise, with both stop and line set, the result is the stop
        // name, " - ", then the line name, such as "Stop A - 146". If either is null, the error
        // string comes from the application's resources.
        return title != null ? title :
            (busStopData != null && busLineData != null ?
             busStopData.getName() + " - " + busLineData.getName() :
             GlobalApplication.getInstance().getString(R.string.dashboard_error_msg));
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    @JsonIgnore
    public int getOrder() {
        return orderData;
    }
    
    public void setOrder(int order) {
        this.orderData = order;
    }
}
