/*
 * Chains touch listeners instead of replacing them: each setOnTouchListener call wraps the new
 * listener around the one installed before it. The newest listener is tried first, and the earlier
 * chain only gets the event when that listener returns false. Any exception is swallowed and the
 * event is reported as not consumed.
 */
package com.zalrotix.seoulbus.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.c.a.a.d;

public class SBDragSortListView extends d {

  View.OnTouchListener touchListener;
  
  public SBDragSortListView(Context context, AttributeSet attr) {
    super(context, attr);
  }

  @Override
  public void setOnTouchListener(final OnTouchListener listener) {
    final OnTouchListener previous = touchListener;
    
    touchListener = new OnTouchListener() {
      
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        try {
          if (listener.onTouch(v, event)) {
            return true;
          } else {
            if (previous != null) {
              return previous.onTouch(v, event);
            }
          }    
        } catch (Exception err) {}
        
        return false;
      }
    };
    
    super.setOnTouchListener(touchListener);
  }
  
}
