package mapbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import databinding.KakaoMapButtonBinding;

/**
 * Floating button that hands over to the map app: an icon with a title. Subclasses fill icon and
 * title in bindContent(). Collapsed it shows the icon only; expand() shows the title after a delay
 * with a short heartbeat so the user notices it.
 */
public abstract class KakaoMapButtonBase extends FrameLayout {

    private final KakaoMapButtonBinding binding;

    private final Runnable expandRunnable = new Runnable() {
        @Override
        public void run() {
            binding.titleView.setVisibility(VISIBLE);
            Animation beat = new ScaleAnimation(1f, 1.1f, 1f, 1.1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            beat.setDuration(250);
            beat.setRepeatMode(Animation.REVERSE);
            beat.setRepeatCount(3);
            startAnimation(beat);
        }
    };

    public KakaoMapButtonBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        binding = KakaoMapButtonBinding.inflate(LayoutInflater.from(context), this, true);
        bindContent();
    }

    protected abstract void bindContent();

    protected KakaoMapButtonBinding getBinding() {
        return binding;
    }

    public void expand(long delayMs) {
        setVisibility(VISIBLE);
        removeCallbacks(expandRunnable);
        postDelayed(expandRunnable, delayMs);
    }

    public void collapse() {
        setVisibility(VISIBLE);
        removeCallbacks(expandRunnable);
        binding.titleView.setVisibility(GONE);
    }

    public void hide() {
        removeCallbacks(expandRunnable);
        setVisibility(GONE);
    }
}
