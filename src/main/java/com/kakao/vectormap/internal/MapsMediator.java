/*
 * Central hub for one map surface. The constructor builds one controller of each kind, most of
 * them given this mediator so they can reach one another through it, and setSize keeps the surface
 * position and size. createViewport turns an InitialOptions into a delegate plus a public view
 * object and registers both by view id, for getViewport and getViewportDelegate to find.
 * addToAsset feeds a bitmap or raw bytes into the native asset store once per id, and mapDestroy
 * clears the initialized flag and passes the destroy notice on.
 */
package com.kakao.vectormap.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.kakao.vectormap.IMapObjectFactory;
import com.kakao.vectormap.InitialOptions;
import com.kakao.vectormap.MapSettings;
import com.kakao.vectormap.Viewport;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class MapsMediator implements IMediator
{
  private Context context;
  /**
   * Keyed by view id and filled only by createViewport; a second option with the same id replaces
   * the earlier entry.
   */
  private Map<String, ViewportDelegate> delegateMap;
  private Map<String, Viewport> viewportMap;
  private IAppEngineController appEngineController;
  private IPolylineDelegate polylineController;
  private INativeConnector nativeConnector;
  private INativePoiController poiController;
  private IInfoWindowController infoWindowController;
  private IFrameAnimationController frameAnimationController;
  private ICircleController circleController;
  private ICurrentLocationDelegate currentLocationController;
  private MapEngineController mapEngineController;
  private IMapCameraController mapCameraController;
  private MapSettings mapSettings;
  private ConfigCreator configCreator;
  private IMapObjectFactory objectFactory;
  /**
   * Stays -1 until setSize runs, so an early getSurfaceViewSize yields a Rect starting at (-1,
   * -1).
   */
  private float x = -1.0F;
  private float y = -1.0F;
  private int width;
  private int height;
  /**
   * Native engine handle, 0 until setAppEngineHandle; RenderViewAddTask passes it to
   * ConfigCreator.create.
   */
  long appEngineHandle;
  private boolean isInitialized = false;

  /**
   * objectFactory is assigned first because newMapSettings is called on it at the end, after the
   * controllers have been built.
   */
  MapsMediator(Context context, IMapObjectFactory objectFactory)
  {
    this.context = context;
    this.objectFactory = objectFactory;
    this.delegateMap = new HashMap();
    this.viewportMap = new HashMap();
    this.appEngineController = new AppEngineController();
    this.polylineController = new PolylineController(this);
    this.nativeConnector = new NativeConnector(this);
    this.poiController = new PoiController(this);
    this.infoWindowController = new InfoWindowController(this);
    this.frameAnimationController = new FrameAnimationController(this);
    this.circleController = new CircleController(this);
    this.currentLocationController = new CurrentLocationController(this);
    this.mapEngineController = new MapEngineController();
    this.mapCameraController = new MapCameraController(this);
    this.mapSettings = objectFactory.newMapSettings(this);
    this.configCreator = new ConfigCreator();
  }

  /**
   * Left and top are the truncated x and y, while right and bottom carry width and height as they
   * are, not x+width. E.g. x=10.7, y=5, width=300, height=200 gives Rect(10, 5, 300, 200).
   */
  public Rect getSurfaceViewSize()
  {
    return new Rect((int)this.x, (int)this.y, this.width, this.height);
  }

  /**
   * Null for any id never passed to createViewport; RenderViewAddTask checks for that null before
   * resizing a view.
   */
  public ViewportDelegate getViewportDelegate(String id)
  {
    return this.delegateMap.containsKey(id) ? (ViewportDelegate)this.delegateMap.get(id) : null;
  }

  public Viewport getViewport(String id)
  {
    return this.viewportMap.containsKey(id) ? (Viewport)this.viewportMap.get(id) : null;
  }

  public void mapDestroy()
  {
    this.isInitialized = false;
    // The checks are chained with else-if, so only the first controller in this order that
    // implements MapDestroyable is notified.
    if ((this.nativeConnector instanceof MapDestroyable))
    {
      ((MapDestroyable)this.nativeConnector).onMapDestroy();
    } else if ((this.polylineController instanceof MapDestroyable))
    {
      ((MapDestroyable)this.polylineController).onMapDestroy();
    } else if ((this.poiController instanceof MapDestroyable))
    {
      ((MapDestroyable)this.poiController).onMapDestroy();
    } else if ((this.infoWindowController instanceof MapDestroyable))
    {
      ((MapDestroyable)this.infoWindowController).onMapDestroy();
    } else if ((this.frameAnimationController instanceof MapDestroyable))
    {
      ((MapDestroyable)this.frameAnimationController).onMapDestroy();
    } else if ((this.currentLocationController instanceof MapDestroyable))
    {
      ((MapDestroyable)this.currentLocationController).onMapDestroy();
    } else if ((this.mapCameraController instanceof MapDestroyable))
    {
      ((MapDestroyable)this.mapCameraController).onMapDestroy();
    }
    // Settings are always notified, then each delegate that implements MapDestroyable.
    this.mapSettings.onMapDestroy();
    for (ViewportDelegate d : this.delegateMap.values()) {
      if ((d instanceof MapDestroyable)) {
        d.onMapDestroy();
      }
    }
  }

  public float getX()
  {
    return this.x;
  }

  public float getY()
  {
    return this.y;
  }

  public int getWidth()
  {
    return this.width;
  }

  public int getHeight()
  {
    return this.height;
  }

  /**
   * Only stores the values; RenderViewAddTask reads them when it adds views.
   */
  public void setSize(float x, float y, int w, int h)
  {
    this.x = x;
    this.y = y;
    this.width = w;
    this.height = h;
  }

  public Iterable<ViewportDelegate> getViewportDelegates()
  {
    return this.delegateMap.values();
  }

  public synchronized void setAppEngineHandle(long handle)
  {
    this.appEngineHandle = handle;
  }

  public long getAppEngineHandle()
  {
    return this.appEngineHandle;
  }

  public String addToAsset(String id, int resId, String data, Bitmap bitmap)
  {
    // With an empty id nothing is registered and an empty string is returned.
    if (VectorUtils.isEmpty(id)) {
      return "";
    }
    // The store is checked by id first, so a second call with the same id keeps the first content
    // and still returns the id.
    if (!MapEngineController.hasResourceAtNativeAsset(id))
    {
      byte[] rawBytes;
      // A bitmap takes priority over resId and data. Those two are read only when bitmap is null,
      // and if they yield no bytes nothing is added, though the id is still returned.
      if (bitmap != null)
      {
        MapEngineController.addBitmapToNativeAsset(id, bitmap);
      }
      else
      {
        rawBytes = getBytes(this.context, resId, data);
        if (rawBytes != null) {
          MapEngineController.addByteArrayToNativeAsset(id, rawBytes);
        }
      }
    }
    return id;
  }

  public synchronized void setInitialize(boolean init)
  {
    this.isInitialized = init;
  }

  // Reads a raw resource when resId is positive, otherwise the named asset file.
  byte[] getBytes(Context context, int resId, String data)
  {
    byte[] rawBytes = null;
    InputStream in = null;
    try
    {
      if (resId > 0) {
        in = context.getResources().openRawResource(resId);
      } else if ((data != null) && (!data.isEmpty())) {
        in = context.getAssets().open(data);
      }
      // in stays null when resId is not positive and data is null or empty, so the method returns
      // null.
      if (in != null)
      {
        // The buffer is sized from available() and filled by a single read call.
        int sz = in.available();
        rawBytes = new byte[sz];
        in.read(rawBytes, 0, rawBytes.length);
      }
    }
    catch (IOException e)
    {
      // Errors are logged, not thrown; rawBytes keeps whatever was assigned before the failure.
      Log.e("VectorMap", "AssetOptions: " + e.getMessage());
    }
    finally
    {
      if (in != null) {
        try
        {
          in.close();
        }
        catch (IOException ignored) {}
      }
    }
    return rawBytes;
  }

  public synchronized boolean isInitialized()
  {
    return this.isInitialized;
  }

  public IAppEngineController getAppEngineController()
  {
    return this.appEngineController;
  }

  public INativeConnector getNativeController()
  {
    return this.nativeConnector;
  }

  public IPolylineDelegate getPolylineController()
  {
    return this.polylineController;
  }

  public INativePoiController getPoiController()
  {
    return this.poiController;
  }

  public IInfoWindowController getInfoWindowController()
  {
    return this.infoWindowController;
  }

  public IFrameAnimationController getFrameAnimationController()
  {
    return this.frameAnimationController;
  }

  public ICircleController getCircleController()
  {
    return this.circleController;
  }

  public ICurrentLocationDelegate getCurrentLocationController()
  {
    return this.currentLocationController;
  }

  public MapEngineController getMapEngineController()
  {
    return this.mapEngineController;
  }

  public IMapCameraController getMapCameraController()
  {
    return this.mapCameraController;
  }

  public MapSettings getMapSettings()
  {
    return this.mapSettings;
  }

  public ConfigCreator getConfigCreator()
  {
    return this.configCreator;
  }

  public IMapObjectFactory getObjectFactory()
  {
    return this.objectFactory;
  }

  public Viewport createViewport(InitialOptions config)
  {
    ViewportDelegate delegate = null;
    Viewport viewport = null;
    // Types 0, 1 and 2 give a KakaoMap, RoadView or StoreView with delegate kind 1, 2 or 3; any
    // other type throws before anything is registered.
    switch (config.getType())
    {
      case 0:
        delegate = new KakaoMapDelegate(config.getViewId(), 1, this);
        viewport = this.objectFactory.newKakaoMap((KakaoMapDelegate)delegate);
        break;
      case 1:
        delegate = new RoadViewDelegate(config.getViewId(), 2, this);
        viewport = this.objectFactory.newRoadView((RoadViewDelegate)delegate);
        break;
      case 2:
        delegate = new StoreViewDelegate(config.getViewId(), 3, this);
        viewport = this.objectFactory.newStoreView((StoreViewDelegate)delegate);
        break;
      default:
        throw new RuntimeException("createViewport Failed. ConfigType is invalid.");
    }
    viewport.setViewName(config.getViewName());
    // Both maps are keyed by the view's own id, while callers look entries up with the option's
    // view id.
    viewportMap.put(viewport.getViewId(), viewport);
    delegateMap.put(viewport.getViewId(), delegate);
    return viewport;
  }
}
