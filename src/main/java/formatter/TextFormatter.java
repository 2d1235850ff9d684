package formatter;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.zalrotix.seoulbus.R;

import util.ResourceUtils;

/** Texts of the home-screen widgets, styled with spans (a widget's views take no text styles). */
public final class TextFormatter {

    private TextFormatter() {
    }

    /** The text in sizeSp, color and, when bold, bold. */
    public static CharSequence format(String text, int sizeSp, int color, boolean bold) {
        SpannableString styled = new SpannableString(text == null ? "" : text);
        styled.setSpan(new AbsoluteSizeSpan(sizeSp, true), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styled.setSpan(new ForegroundColorSpan(color), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (bold) {
            styled.setSpan(new StyleSpan(Typeface.BOLD), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return styled;
    }

    public static CharSequence styleText(String text, int sizeSp, int color, boolean bold) {
        return format(text, sizeSp, color, bold);
    }

    /** Seconds until a bus arrives as minutes and seconds, e.g. 125 as "2분 5초". */
    public static CharSequence formatArrivalTime(Integer seconds, boolean bold) {
        int time = seconds == null ? 0 : Math.max(0, seconds);
        String text = ResourceUtils.getQuantityString(R.plurals.minutes, time / 60, time / 60) + " "
                + ResourceUtils.getQuantityString(R.plurals.seconds, time % 60, time % 60);
        return format(text, 14, ResourceUtils.getColor(R.color.black_02), bold);
    }
}
