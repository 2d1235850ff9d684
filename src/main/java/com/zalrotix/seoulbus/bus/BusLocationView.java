/*
 * Turns a list of vehicles into icon-and-label child views stacked vertically along a route strip.
 * setVehicles wraps each vehicle in a LocationItem and sorts them by section and offset.
 * assignPositions then gives each item a pixel top and bottom from the DimensionProvider sizes.
 * groupOverlapping folds vehicles whose tops fall inside an earlier item's range into that item
 * and computes the total height. renderItems sizes the view and inflates one child per item, with
 * a top margin equal to the item's top, so it must be called after setVehicles for anything to
 * show.
 */
package com.zalrotix.seoulbus.bus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.DensityUtil;

import util.ArrivalUtils;
import util.ResourceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BusLocationView extends FrameLayout {
    /**
     * Extra space in dp added below the lowest item when contentHeight is computed.
     */
    private static final double PADDING_VERTICAL = 20.0;

    /**
     * Per-vehicle layout record: the vehicle, its position within its section and the vertical
     * pixel span it occupies. A group leader keeps the vehicles merged into it in grouped, in the
     * order they were merged.
     */
    public static class LocationItem {
        private VehicleInfo vehicle;
        private double ratio;
        private int top;
        private int bottom;
        private List<LocationItem> grouped;

        private void setBounds(int top, int bottom) {
            this.top = top;
            this.bottom = bottom;
        }

        private LocationItem(VehicleInfo vehicle) {
            this.vehicle = vehicle;
            this.grouped = new ArrayList<>();

            // ratio mean the offset ratio of the vehicle located between 2 stations
            if (vehicle.getSectionDist() <= 0) {
                this.ratio = 0.0;
            } else {
                // For example, an offset of 300 in a section of 1200 gives a ratio of 0.25; a zero
                // or negative section length pins the vehicle to the start of its section instead
                // of dividing by it.
                this.ratio = (double)vehicle.getSectionOffsetDist() / vehicle.getSectionDist();
            }
        }

        /**
         * True when the other item's top lies in this item's half-open range from top up to but
         * not including bottom; the other item's bottom is ignored, so the test is not symmetric.
         */
        private boolean overlaps(LocationItem counterpart) {
            return top <= counterpart.top && counterpart.top < bottom;
        }

        /**
         * Grows the span downward when another vehicle joins the group; zero or negative deltas
         * leave it unchanged.
         */
        private void extendBottom(int delta) {
            if (delta > 0) {
                bottom += delta;
            }
        }
    }

    public static interface VehicleInfo {
        String getVehicleNumber();
        int getRemainSeat();
        int getVehicleType();
        int getSectionOffsetDist();
        int getSectionDist();
        int getSectionOrder();
        String getCongestion();
        String getCollectionStatus();

        boolean isFirstVehicle();
        boolean isLastVehicle();

    }

    public static interface IconProvider {
        Drawable getFirstIcon(String busType);
        Drawable getLastIcon(String busType);
        Drawable getDefaultIcon(String busType);
        Drawable getLowFloorIcon(String busType);
    }

    /**
     * Optional; when set, its value is added to every vehicle's computed top.
     */
    public static interface OffsetProvider {
        int getOffset();
    }

    /**
     * getSize returns the pixel length of a section by index, and getSpacing returns the pixel
     * height of one vehicle item.
     */
    public static interface DimensionProvider {
        int getSize(int section);
        int getSpacing();
    }

    private String busType;
    /**
     * Lowest item bottom plus the vertical padding, reset to zero on each setVehicles call and
     * used as this view's height in renderItems.
     */
    private int contentHeight;
    /**
     * Null until setVehicles is first called; after grouping, each leader comes directly before
     * its grouped vehicles.
     */
    private List<LocationItem> items;
    private IconProvider iconProvider;
    private OffsetProvider offsetProvider;
    private DimensionProvider dimensionProvider;

    public BusLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Children may sit partly outside this view's padding or bounds, for example with a
        // negative offset, and must still be drawn.
        setClipToPadding(false);
        setClipChildren(false);
    }

    /**
     * Gives each item a top and a bottom in pixels, where the bottom is the top plus the spacing.
     * The dimension provider must already be set, even for an empty list.
     */
    private void assignPositions() {
        final int vehicleSpacing = dimensionProvider.getSpacing();

        // position each vehicle from station to end
        SparseIntArray cache = new SparseIntArray();

        // Section sizes are cached by index, with -1 meaning not yet fetched, so each section is
        // asked of the provider once per call; a negative size would be fetched again every time.
        for (LocationItem li : items) {
            // sizes of the preceding sections, then half of the vehicle's own section
            // plus its offset ratio within it, minus half the vehicle spacing
            Integer tmp;
            int pos = 0;
            // Section orders 1 and 2 both map to index 0. Index s is the vehicle's own section, so
            // sections 0 to s-1 are summed whole.
            int s = li.vehicle.getSectionOrder() - 2;
            if (s < 0) {
                s = 0;
            }

            for (int i = 0; i < s; i++) {
                tmp = cache.get(i, -1);
                if (tmp < 0){
                    tmp = dimensionProvider.getSize(i);
                    cache.put(i, tmp);
                }

                pos += tmp;
            }

            tmp = cache.get(s, -1);
            if (tmp < 0) {
                tmp = dimensionProvider.getSize(s);
                cache.put(s, tmp);
            }

            pos += tmp / 2;
            // The compound assignment truncates the double back to int. Example: section order 4
            // gives s = 2, and with sizes of 100, spacing 40 and ratio 0.25, pos = 200 + 50 + (25
            // - 20) = 255, giving bounds 255 to 295.
            pos += li.ratio * tmp - vehicleSpacing / 2;
            if (offsetProvider != null) {
                pos += offsetProvider.getOffset();
            }

            li.setBounds(pos, pos + vehicleSpacing);
        }
    }

    /**
     * Inflates one item layout, fills its label and icon, and sets its top margin to the item's
     * top. Any exception along the way returns null, so renderItems leaves that vehicle out.
     */
    private ViewGroup createVehicleView(LocationItem li) {
        ViewGroup vl = null;
        VehicleInfo vo = li.vehicle;

        try {
            // Inflating against this view without attaching gives the layout FrameLayout margin
            // params, which are cast and read below.
            ViewGroup layout = (ViewGroup) LayoutInflater.from(GlobalApplication.getInstance()).
                    inflate(R.layout.bus_detail_bus_location_item, this, false);
            SpannableStringBuilder vehicleInfo = new SpannableStringBuilder();

            String vehicleNumber = vo.getVehicleNumber();
            int remainSeat = vo.getRemainSeat();
            String remainSeatText = ResourceUtils.getCongestionText(vo.getCongestion());
            boolean isCollectionDelayed = ArrivalUtils.isCollectionDelayed(vo.getCollectionStatus());
            // Counts the label pieces added so far; the count decides the separators and which
            // text view is used.
            int infoCount = 0;

            if (!TextUtils.isEmpty(vehicleNumber)) {
                // Shows only the last four characters, or the whole number when it is shorter.
                vehicleInfo.append(vehicleNumber.substring(Math.max(0, vehicleNumber.length() - 4), vehicleNumber.length()));
                ++ infoCount;
            }

            // A known seat count takes precedence over the congestion text; with no count, an
            // empty congestion text means no seat piece is added.
            if (remainSeat >= 0) {
                remainSeatText = ResourceUtils.getQuantityString(R.plurals.seat, remainSeat, remainSeat);
            } else if (TextUtils.isEmpty(remainSeatText)) {
                remainSeatText = null;
            }

            if (!TextUtils.isEmpty(remainSeatText)) {
                if (vehicleInfo.length() > 0) {
                    vehicleInfo.append(" ");
                }

                int from = vehicleInfo.length();
                vehicleInfo.append(remainSeatText);
                vehicleInfo.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(R.color.red_02)), from, vehicleInfo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ++ infoCount;
            }

            // The low-floor label goes on a new line when two pieces are already present,
            // otherwise after a space.
            if (ResourceUtils.showsLowFloorLabel(vo.getVehicleType())) {
                if (infoCount >= 2) {
                    vehicleInfo.append("\n");
                } else if (vehicleInfo.length() > 0) {
                    vehicleInfo.append(" ");
                }

                vehicleInfo.append(ResourceUtils.getString(R.string.low_floor_short));
                ++ infoCount;
            }

            boolean needBiggerInfoText = false;

            // The delay note is added only while fewer than three pieces exist, always on its own
            // line after other text and at 10 dip. Alone it is plain text; after other pieces it
            // is wrapped in parentheses and forces the big text view.
            if (infoCount < 3 && isCollectionDelayed) {
                int from;

                if (infoCount > 0) {
                    vehicleInfo.append("\n");
                }

                from = vehicleInfo.length();

                if (infoCount == 0) {
                    vehicleInfo.append(ResourceUtils.getString(R.string.delayed));
                } else {
                    needBiggerInfoText = true;
                    vehicleInfo.append("(");
                    vehicleInfo.append(ResourceUtils.getString(R.string.delayed));
                    vehicleInfo.append(")");
                }

                vehicleInfo.setSpan(new AbsoluteSizeSpan(10, true), from, vehicleInfo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ++ infoCount;
            }

            TextView infoView;

            // Example: a number, seat text and low-floor label make three pieces and pick the big
            // view, while a number and seat text alone use the small one.
            if (needBiggerInfoText || infoCount > 2) {
                infoView = (TextView) layout.findViewById(R.id.vehicle_info_big);
            } else {
                infoView = (TextView) layout.findViewById(R.id.vehicle_info_small);
            }

            if (vehicleInfo.length() > 0) {
                infoView.setText(vehicleInfo);
                infoView.setVisibility(VISIBLE);
            }

            Drawable icon;

            // Icons are chosen in priority order: last vehicle, then first vehicle, then
            // low-floor, then default, each for the current bus type.
            if (vo.isLastVehicle()) {
                icon = iconProvider.getLastIcon(busType);
            } else if (vo.isFirstVehicle()) {
                icon = iconProvider.getFirstIcon(busType);
            } else if (ResourceUtils.usesLowFloorIcon(vo.getVehicleType())) {
                icon = iconProvider.getLowFloorIcon(busType);
            } else {
                icon = iconProvider.getDefaultIcon(busType);
            }

            ResourceUtils.applyDrawable(layout.findViewById(R.id.bus_image), icon);

            MarginLayoutParams margins = (MarginLayoutParams) layout.getLayoutParams();
            margins.setMargins(0, li.top, 0, 0);
            vl = layout;
        } catch (Exception e) {
        }

        return vl;
    }

    /**
     * Collapses overlapping vehicles into groups and rebuilds items with each leader followed by
     * its members, while computing contentHeight. It relies on items already being sorted and
     * positioned.
     */
    private void groupOverlapping() {
        final int spacing = dimensionProvider.getSpacing();
        List<LocationItem> l = new ArrayList<>();

        // merge each vehicle into the first earlier one whose bounds contain its top
        for (int i = 0; i < items.size(); i++) {
            LocationItem li = items.get(i);

            for (int j = 0; j < l.size(); j++) {
                LocationItem lj = l.get(j);

                // A vehicle joins the first leader whose range contains its top. Each join pushes
                // that leader's bottom down by half a spacing, so a chain of close vehicles keeps
                // extending the same group.
                if (lj.overlaps(li)) {
                    lj.grouped.add(li);
                    lj.extendBottom(spacing / 2);
                    li = null;
                    break;
                }
            }

            if (li != null) {
                l.add(li);
            }
        }

        List<LocationItem> grouped = new ArrayList<>();

        for (int i = 0; i < l.size(); i++) {
            LocationItem li = l.get(i);
            grouped.add(li);

            // With the stacking below, the last member's bottom equals the leader's extended
            // bottom, so tracking leader bottoms is enough.
            if (li.bottom > contentHeight) {
                contentHeight = li.bottom;
            }

            if (li.grouped.size() > 0) {
                // stack the grouped vehicles below the group's top, half a spacing apart
                int spacing2 = spacing / 2;
                // Example with spacing 40: a leader at 100 to 140 takes a vehicle at 120 (its
                // bottom becomes 160) and one at 150 (its bottom becomes 180). The members are
                // then restacked at 120 to 160 and 140 to 180.
                int pos = li.top + spacing2;

                for (int j = 0; j < li.grouped.size(); j++) {
                    LocationItem lj = li.grouped.get(j);

                    lj.setBounds(pos, pos + spacing);
                    grouped.add(lj);

                    pos += spacing2;
                    if (li.bottom > contentHeight) {
                        contentHeight = li.bottom;
                    }
                }
            }
        }

        // Adds the vertical padding in pixels once the maximum bottom is known.
        contentHeight += DensityUtil.dpToPx(PADDING_VERTICAL);
        items = grouped;
    }

    /**
     * Reuses the view's current layout params and changes only the height, so params must already
     * be set.
     */
    private void setViewHeight(int height) {
        LayoutParams layout = (LayoutParams) getLayoutParams();
        layout.height = height;
        setLayoutParams(layout);
    }

    /**
     * Rebuilds all children from items; clearing first keeps repeated calls from stacking
     * duplicates, and before any setVehicles call nothing is drawn.
     */
    public void renderItems() {
        removeAllViews();

        if (items == null) {
            return;
        }

        // resize view to fit all vehicle items
        setViewHeight(contentHeight);

        for (LocationItem li : items) {
            ViewGroup vl = createVehicleView(li);
            if (vl != null) {
                addView(vl);
            }
        }
    }

    /**
     * Replaces the items and recomputes positions, groups and height, but draws nothing until
     * renderItems is called. A null list leaves an empty item list and a height of 0.
     */
    public void setVehicles(List<? extends VehicleInfo> vehicles) {
        items = new ArrayList<>();
        contentHeight = 0;

        if (vehicles == null) {
            return;
        }

        for (VehicleInfo vo : vehicles) {
            items.add(new LocationItem(vo));
        }

        // Orders by section order and, within one section, by offset distance; groupOverlapping
        // needs this so earlier items come first.
        Collections.sort(items, new Comparator<LocationItem>() {
            @Override
            public int compare(LocationItem lhs, LocationItem rhs) {
                int order1;
                int order2;

                if (lhs.vehicle.getSectionOrder() != rhs.vehicle.getSectionOrder()) {
                    order1 = lhs.vehicle.getSectionOrder();
                    order2 = rhs.vehicle.getSectionOrder();
                } else {
                    order1 = lhs.vehicle.getSectionOffsetDist();
                    order2 = rhs.vehicle.getSectionOffsetDist();
                }

                return order1 - order2;
            }
        });

        assignPositions();
        groupOverlapping();
    }

    public void setBusType(String busType) {
        this.busType = busType;
    }

    public void setIconProvider(IconProvider iconProvider) {
        this.iconProvider = iconProvider;
    }

    public void setOffsetProvider(OffsetProvider offsetProvider) {
        this.offsetProvider = offsetProvider;
    }

    public void setDimensionProvider(DimensionProvider dimensionProvider) {
        this.dimensionProvider = dimensionProvider;
    }
}
