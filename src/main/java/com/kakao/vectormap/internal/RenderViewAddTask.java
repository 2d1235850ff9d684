/*
 * Adds a batch of views to one render surface. It first tells the native side the view ids and
 * types, then creates and registers a viewport for each option. Next it asks ConfigCreator to
 * build the config at the surface's screen position and the mediator's size, and finally sends
 * each view the surface size. AddedRenderViewConfigCallback later reads the same mediator and
 * configs to fire the ready callbacks.
 */
package com.kakao.vectormap.internal;

import android.view.SurfaceView;

import com.kakao.vectormap.InitialOptions;

import java.util.List;

final class RenderViewAddTask
  implements Runnable
{
  IMediator mediator;
  List<InitialOptions> configs;
  private int clearColor;
  private SurfaceView surfaceView;
  private boolean hasClearColor;

  RenderViewAddTask(boolean hasClearColor, int clearColor, IMediator mediator, List<InitialOptions> configs)
  {
    this.configs = configs;
    this.mediator = mediator;
    this.clearColor = clearColor;
    this.hasClearColor = hasClearColor;
  }

  /**
   * run() needs surfaceView set first; calling it without going through this method leaves
   * surfaceView null when getLocationOnScreen is reached.
   */
  public void run(SurfaceView surfaceView)
  {
    this.surfaceView = surfaceView;
    run();
  }

  public void run()
  {
    String[] viewIds = new String[configs.size()];
    int[] configTypes = new int[configs.size()];
    // Parallel arrays: index i of viewIds and of configTypes describe the same option, in list
    // order.
    for (int i = 0; i < configs.size(); i++)
    {
      viewIds[i] = configs.get(i).getViewId();
      configTypes[i] = configs.get(i).getType();
    }
    mediator.getNativeController().initialize(viewIds, configTypes);
    for (InitialOptions c : configs) {
      mediator.createViewport(c);
    }
    int[] tempLocation = new int[2];
    surfaceView.getLocationOnScreen(tempLocation);
    mediator.getConfigCreator().create(mediator.getAppEngineHandle(), tempLocation[0], tempLocation[1], mediator
      .getWidth(), mediator.getHeight(), this.hasClearColor, this.clearColor, new AddedRenderViewConfigCallback(this), viewIds, configs);
    // A view whose delegate is not found is skipped.
    for (InitialOptions c : configs) {
      if (mediator.getViewportDelegate(c.getViewId()) != null) {
        mediator.getViewportDelegate(c.getViewId()).onScreenResize(mediator.getX(), mediator.getY(), surfaceView.getWidth(), surfaceView.getHeight());
      }
    }
  }
}
