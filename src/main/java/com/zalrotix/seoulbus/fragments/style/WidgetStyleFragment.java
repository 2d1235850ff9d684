/*
 * Edits four widget style values (title colour, theme, background colour, alpha) that start from
 * the fragment arguments. Every swatch tap, theme choice or user drag updates one field and then
 * reports all four through notifyStyle. The host activity must implement StyleListener, because
 * notifyStyle casts it.
 */
package com.zalrotix.seoulbus.fragments.style;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.appwidget.WidgetTheme;
import com.zalrotix.seoulbus.common.DensityUtil;

/**
 * Style step of the older widget configuration: title colour, background shape, background colour
 * and alpha (0..255). Each change goes to the activity (a {@link StyleListener}) at once, which
 * redraws its preview and keeps the values for saving.
 */
public class WidgetStyleFragment extends Fragment {

    /** Told each style change. */
    public interface StyleListener {
        void onStyleChanged(int color, WidgetTheme theme, int bgColor, int alpha);
    }

    /**
     * Keys for the argument bundle that newInstance fills and onCreateView reads back.
     */
    private static final String ARG_COLOR = "color";
    private static final String ARG_THEME = "theme";
    private static final String ARG_BG_COLOR = "bg_color";
    private static final String ARG_ALPHA = "alpha";

    /**
     * Current values, changed by the view listeners and always sent to the activity as a full set.
     */
    private int color;
    private WidgetTheme theme;
    private int bgColor;
    private int alpha;

    /**
     * Theme is stored as a Serializable, so onCreateView reads it back with a cast to WidgetTheme.
     */
    public static WidgetStyleFragment newInstance(int color, WidgetTheme theme, int bgColor, int alpha) {
        WidgetStyleFragment fragment = new WidgetStyleFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLOR, color);
        args.putSerializable(ARG_THEME, theme);
        args.putInt(ARG_BG_COLOR, bgColor);
        args.putInt(ARG_ALPHA, alpha);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fields are reset from the arguments each time the view is built.
        color = getArguments().getInt(ARG_COLOR);
        theme = (WidgetTheme) getArguments().getSerializable(ARG_THEME);
        bgColor = getArguments().getInt(ARG_BG_COLOR);
        alpha = getArguments().getInt(ARG_ALPHA);
        View view = inflater.inflate(R.layout.fragment_widget_style, container, false);

        // Title and background rows are built from the same palette, so with an eight-entry array
        // each row gets eight swatches.
        int[] colors = getResources().getIntArray(R.array.widget_style_colors);
        addSwatches((LinearLayout) view.findViewById(R.id.title_colors), colors, true);
        addSwatches((LinearLayout) view.findViewById(R.id.bg_colors), colors, false);

        RadioGroup themes = view.findViewById(R.id.themes);
        String[] themeNames = getResources().getStringArray(R.array.widget_theme_names);
        // Builds one radio button per WidgetTheme value, labelled by its ordinal, so
        // widget_theme_names must hold at least as many names as there are values, in the same
        // order.
        for (final WidgetTheme t : WidgetTheme.values()) {
            RadioButton button = new RadioButton(getActivity());
            // A generated id lets the RadioGroup check this button and uncheck the others.
            button.setId(View.generateViewId());
            button.setText(themeNames[t.ordinal()]);
            themes.addView(button);
            // Preselects the button for the theme that came in the arguments.
            if (t == theme) {
                themes.check(button.getId());
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    theme = t;
                    notifyStyle();
                }
            });
        }

        SeekBar alphaBar = view.findViewById(R.id.alpha_bar);
        // The bar range 0..255 matches the alpha range, so progress is used directly as alpha.
        alphaBar.setMax(255);
        alphaBar.setProgress(alpha);
        alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The listener is attached after setProgress, and only user drags change alpha and
                // notify.
                if (fromUser) {
                    alpha = progress;
                    notifyStyle();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return view;
    }

    /**
     * The title flag picks whether a tap sets the title colour or the background colour.
     */
    private void addSwatches(LinearLayout row, int[] colors, final boolean title) {
        // Each swatch is a 32dp square with an 8dp gap on its right, converted to pixels for this
        // screen's density.
        int size = DensityUtil.dpToPx(getActivity(), 32);
        for (final int c : colors) {
            View swatch = new View(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.rightMargin = DensityUtil.dpToPx(getActivity(), 8);
            swatch.setLayoutParams(params);
            swatch.setBackgroundColor(c);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (title) {
                        color = c;
                    } else {
                        bgColor = c;
                    }
                    notifyStyle();
                }
            });
            row.addView(swatch);
        }
    }

    private void notifyStyle() {
        ((StyleListener) getActivity()).onStyleChanged(color, theme, bgColor, alpha);
    }
}
