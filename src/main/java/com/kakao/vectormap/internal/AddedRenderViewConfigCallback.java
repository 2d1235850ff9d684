/*
 * Sends the ready callbacks once the configuration for a batch of views has loaded. For each
 * option in the task, it looks up the viewport through the task's mediator and, by option type (0
 * map, 1 road view, 2 store view), passes that viewport and the option's ready callback to
 * MainCallbackHandler. A create or load failure is only logged, and no ready callback fires.
 */
package com.kakao.vectormap.internal;

import android.util.Log;

import com.kakao.vectormap.InitialOptions;
import com.kakao.vectormap.KakaoMap;
import com.kakao.vectormap.KakaoMapOptions;
import com.kakao.vectormap.RoadView;
import com.kakao.vectormap.RoadViewOptions;
import com.kakao.vectormap.StoreView;
import com.kakao.vectormap.StoreViewOptions;
import com.kakao.vectormap.Viewport;

class AddedRenderViewConfigCallback
  implements ConfigCreator.OnLoadListener
{
  final RenderViewAddTask task;

  AddedRenderViewConfigCallback(RenderViewAddTask task)
  {
    this.task = task;
  }

  public void onConfigLoaded()
  {
    for (InitialOptions c : this.task.configs)
    {
      Viewport viewport = this.task.mediator.getViewport(c.getViewId());
      // Skips an option without a viewport. Options after it still get their ready callback if
      // their viewport exists.
      if (viewport == null) {
        continue;
      }
      // The casts require type 0, 1 and 2 to come with the matching options class; any other type
      // matches no branch and gets no callback.
      if (c.getType() == 0)
      {
        MainCallbackHandler.kakaoMapReady((KakaoMap)viewport, ((KakaoMapOptions)c).readyCallback);
      }
      else if (c.getType() == 1)
      {
        MainCallbackHandler.roadViewReady((RoadView)viewport, ((RoadViewOptions)c).readyCallback);
      }
      else if (c.getType() == 2)
      {
        MainCallbackHandler.storeViewReady((StoreView)viewport, ((StoreViewOptions)c).readyCallback);
      }
    }
  }

  public void onConfigCreateFailed(String error)
  {
    Log.e("VectorMap", StackTrace.getLog(error));
  }

  public void onConfigLoadFailed(String error)
  {
    // The suffix tells a load failure apart from a create failure in the log.
    Log.e("VectorMap", StackTrace.getLog(error + ", MapConfig Load failed."));
  }
}
