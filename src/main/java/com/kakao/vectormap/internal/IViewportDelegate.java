/*
 * Operations on one view inside the shared surface: its id and name, its rectangle and visibility,
 * gesture switches, and listeners for resize, focus change, click, long click and double click.
 */
package com.kakao.vectormap.internal;

import android.graphics.Rect;

import com.kakao.vectormap.GestureType;
import com.kakao.vectormap.*;

public abstract interface IViewportDelegate
{
  public abstract void refresh();

  public abstract void setOnViewResizeListener(Viewport$OnViewResizeListener listener);

  public abstract void setOnViewFocusChangeListener(Viewport$OnViewFocusChangeListener listener);

  public abstract void setOnViewClickListener(Viewport$OnViewClickListener listener);

  public abstract void setOnViewLongClickListener(Viewport$OnViewLongClickListener listener);

  public abstract void setOnViewDoubleClickListener(Viewport$OnViewDoubleClickListener listener);

  public abstract void setGestureEnable(int type, GestureType gestureType, boolean enable);

  public abstract String getViewId();

  public abstract String getViewName();

  public abstract void setViewName(String viewName);

  public abstract Rect getViewRect();

  public abstract void resizeViewRect(Rect rect);

  public abstract void setVisible(boolean visible);

  public abstract boolean isVisible();
}
