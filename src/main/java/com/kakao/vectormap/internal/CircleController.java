/*
 * Turns circle operations on a named view into native engine calls. Each public method first asks
 * the mediator whether the map is initialized and throws a RuntimeException if not, which
 * HighlightCircleLayer catches and logs. Otherwise it fetches the engine handle from the mediator
 * and calls the matching native overload. Circles are built by the mediator's object factory,
 * which receives this controller and a fresh id from getId. Later show, update, move, remove and
 * has calls identify a circle by that id and send its center as a WTM coordinate.
 */
package com.kakao.vectormap.internal;

import com.kakao.vectormap.Circle;
import com.kakao.vectormap.CircleOptions;
import com.kakao.vectormap.IMapObjectFactory;
import com.kakao.vectormap.PlainCoordinate;

class CircleController implements ICircleController, MapDestroyable{
    private IMediator mediator;
    private IMapObjectFactory objectFactory;
    /**
     * Counter behind getId; ids begin at circle_3000 and rise by one per call.
     */
    private int circleId = 3000;

    /**
     * Prefix joined to the counter value to form each circle id.
     */
    static final String ID_PREFIX = "circle_";

    CircleController(IMediator mediator){
        this.mediator = mediator;
        // The factory is read once at construction and reused for every addCircle.
        this.objectFactory = mediator.getObjectFactory();
    }

    @Override
    public Circle addCircle(String viewName, CircleOptions options, boolean render) {
        if (!mediator.isInitialized()){
            throw new RuntimeException(StackTrace.getLog("Initialization Failed, Reload Map Required."));
        }
        // render is passed to the factory unchanged; getId runs first, so the id is consumed even
        // if the factory fails.
        return objectFactory.newCircle(this, viewName, getId(), options, render);
    }

    @Override
    public void showCircle(String viewName, Circle circle, boolean click) {
        if (!mediator.isInitialized()){
            throw new RuntimeException(StackTrace.getLog("Initialization Failed, Reload Map Required."));
        }
        // The center is converted to WTM, and its x and y fill the native mercX and mercY
        // parameters.
        PlainCoordinate coord = circle.getCenterPosition().getWTMCoord();
        // The click flag is passed as the native blocking argument.
        showCircle(mediator.getAppEngineHandle(), viewName, click, circle.getId(), circle.getRadius(), coord.getX(), coord.getY(), circle.getCircleColor(), circle.getStrokeWidth(), circle.getStrokeColor());
    }

    @Override
    public void removeCircle(String viewName, Circle circle, boolean click) {
        if (!mediator.isInitialized()){
            throw new RuntimeException(StackTrace.getLog("Initialization Failed, Reload Map Required."));
        }
        // Removal needs only the circle's id, not its geometry.
        removeCircle(mediator.getAppEngineHandle(), viewName, click, circle.getId());
    }

    @Override
    public void updateCircle(String viewName, Circle circle, boolean click) {
        if (!mediator.isInitialized()){
            throw new RuntimeException(StackTrace.getLog("Initialization Failed, Reload Map Required."));
        }
        PlainCoordinate coord = circle.getCenterPosition().getWTMCoord();
        updateCircle(mediator.getAppEngineHandle(), viewName, click, circle.getId(), circle.getRadius(), coord.getX(), coord.getY(), circle.getCircleColor(), circle.getStrokeWidth(), circle.getStrokeColor());
    }

    @Override
    public void moveCircle(String viewName, Circle circle, boolean click) {
        if (!mediator.isInitialized()){
            throw new RuntimeException(StackTrace.getLog("Initialization Failed, Reload Map Required."));
        }
        PlainCoordinate coord = circle.getCenterPosition().getWTMCoord();
        // Unlike updateCircle, a move sends only id, radius and center, leaving colors and stroke
        // out of the call.
        moveCircle(mediator.getAppEngineHandle(), viewName, click, circle.getId(), circle.getRadius(), coord.getX(), coord.getY());
    }

    @Override
    public boolean hasCircle(String viewName, Circle circle, boolean click) {
        if (!mediator.isInitialized()){
            throw new RuntimeException(StackTrace.getLog("Initialization Failed, Reload Map Required."));
        }
        return hasCircle(mediator.getAppEngineHandle(), viewName, click, circle.getId());
    }

    /**
     * Native overloads take the engine handle first; the view name fills viewId.
     */
    native void showCircle(long engineInstance, String viewId, boolean blocking, String id, int radius, double mercX, double mercY, int circleColor, int strokeWidth, int strokeColor);
    native void setDimmedEnable(long engineInstance, String viewId, boolean enable);
    native void setDimmedColor(long engineInstance, String viewId, int color);
    native void interruptEffectName(long engineInstance, String viewId, String value);
    native void removeAllCircle(long engineInstance, String viewId, boolean blocking);
    native void removeCircle(long engineInstance, String viewId, boolean blocking, String id);
    native void updateCircle(long engineInstance, String viewId, boolean blocking, String id, int radius, double mercX, double mercY, int circleColor, int strokeWidth, int strokeColor);
    native void moveCircle(long engineInstance, String viewId, boolean blocking, String id, int radius, double mercX, double mercY);
    native boolean hasCircle(long engineInstance, String viewId, boolean blocking, String id);

    @Override
    public void setDimmedEnable(String viewName, boolean show){
        if (!mediator.isInitialized()){
            throw new RuntimeException(StackTrace.getLog("Initialization Failed, Reload Map Required."));
        }
        setDimmedEnable(mediator.getAppEngineHandle(), viewName, show);
    }

    @Override
    public void setDimmedColor(String viewName, int color){
        if (!mediator.isInitialized()){
            throw new RuntimeException(StackTrace.getLog("Initialization Failed, Reload Map Required."));
        }
        setDimmedColor(mediator.getAppEngineHandle(), viewName, color);
    }

    @Override
    public void setCoverPoi(String viewName, boolean coverPoi){
        if (!mediator.isInitialized()){
            throw new RuntimeException(StackTrace.getLog("Initialization Failed, Reload Map Required."));
        }
        // true selects the effect name sprite and false selects poi.
        interruptEffectName(mediator.getAppEngineHandle(), viewName, coverPoi ? "sprite" : "poi");
    }

    @Override
    public void removeAllCircle(String viewName, boolean click){
        if (!mediator.isInitialized()){
            throw new RuntimeException(StackTrace.getLog("Initialization Failed, Reload Map Required."));
        }
        removeAllCircle(mediator.getAppEngineHandle(), viewName, click);
    }

    @Override
    public String getId(){
        // Post-increment: the first call returns circle_3000 and leaves circleId at 3001.
        return String.valueOf(ID_PREFIX + circleId++);
    }

    @Override
    public void onMapDestroy() {

    }
}
