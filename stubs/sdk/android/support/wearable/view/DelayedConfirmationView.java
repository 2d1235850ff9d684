// Stand-in for android.support.wearable.view.DelayedConfirmationView (wearable support library, not served): a timer that reports when it runs out or is tapped; draws nothing.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DelayedConfirmationView extends View {

    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }

    private DelayedConfirmationListener listener;
    private long totalTimeMs;
    private final Runnable finished = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onTimerFinished(DelayedConfirmationView.this);
            }
        }
    };

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCallbacks(finished);
                if (listener != null) {
                    listener.onTimerSelected(v);
                }
            }
        });
    }

    public void setListener(DelayedConfirmationListener listener) {
        this.listener = listener;
    }

    public void setTotalTimeMs(long totalTimeMs) {
        this.totalTimeMs = totalTimeMs;
    }

    public void start() {
        removeCallbacks(finished);
        postDelayed(finished, totalTimeMs);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(finished);
        super.onDetachedFromWindow();
    }
}
