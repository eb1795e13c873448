/*
 * Hosts a native map object inside a GL surface view and serves as that view's renderer, so
 * resizes, normal frames and off-screen renders all run on the GL thread through onSurfaceChanged
 * and onDrawFrame. The native map and device are created in the constructor. The context factory
 * resumes the map whenever a GL context is created and, when the context is destroyed, starts
 * releaseTask on a new thread, which zeroes mapHandle, shuts down the executor, pauses with
 * disposal, recycles the layers and frees the native map. Almost every operation first checks
 * mapHandle != 0, and view changes also check that the spatial reference is defined; otherwise it
 * returns NaN, null or 0, or does nothing. Navigation calls record lastExtent so that
 * requestRender(false) can refresh feature layers when the extent has moved, and renderBitmap
 * hands a RenderRequest to the GL thread and waits on its latch for up to 30 seconds.
 */
package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.esri.android.io.StorageHelper;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskExecutor;
import com.esri.core.internal.util.SymbolHelperHolder;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * A map used as a view of the map from its internal base class GLSurfaceView.
 * 
 */
class MapSurface extends GLSurfaceView implements GLSurfaceView.Renderer {
  private static final String LOG_TAG = "ArcGIS.LifeCycle";
  /**
   * EGL attribute key that createContext puts in the context attribute list together with the
   * value 2, to request the client API version of the new context.
   */
  private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
  /**
   * Build.MODEL values for which nativeMapCreate gets false as its last argument; filled once in
   * the static initializer.
   */
  private static final HashSet<String> excludedModels = new HashSet<String>();

  /**
   * Called on the GL thread from onSurfaceChanged, after the native map has been set up with the
   * new surface size.
   */
  interface SizeChangedListener {
    public void onMapSurfaceSizeChanged();
  }

  /**
   * Picks an EGL config whose red, green, blue and alpha sizes equal the requested sizes exactly
   * and whose depth and stencil sizes are at least the requested sizes.
   */
  private static class EglConfigChooser implements EGLConfigChooser {

    int redSize;
    int greenSize;
    int blueSize;
    int alphaSize;
    int depthSize;
    int stencilSize;

    public EglConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
      redSize = r;
      greenSize = g;
      blueSize = b;
      alphaSize = a;
      depthSize = depth;
      stencilSize = stencil;
    }

    private static int rendererBit = 4;
    /**
     * Loose filter for eglChooseConfig: at least 4 bits per color channel and the renderable type
     * in rendererBit, which holds 4 when this array is built because it is declared first. The
     * exact match is made afterwards in findMatchingConfig.
     */
    private static int[] configSpec = { EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4,
        EGL10.EGL_RENDERABLE_TYPE, rendererBit, EGL10.EGL_NONE };

    /**
     * Out-parameter shared by every getConfigAttrib call on this instance.
     */
    private int[] attribValue = new int[1];

    /**
     * Two passes: the first eglChooseConfig call has a null array and only counts the matches, and
     * the second fills an array of that size. Throws when no config matches configSpec, and can
     * still return null when no candidate passes findMatchingConfig.
     */
    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
      int[] num_config = new int[1];
      egl.eglChooseConfig(display, configSpec, null, 0, num_config);

      int numConfigs = num_config[0];
      if (numConfigs <= 0) {
        throw new IllegalArgumentException("No configs match configSpec");
      }

      EGLConfig[] configs = new EGLConfig[numConfigs];
      egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config);

      return findMatchingConfig(egl, display, configs);
    }

    /**
     * Returns the first config, in driver order, that passes both checks, or null when none does.
     * With the (5, 6, 5, 0, 0, 0) chooser used by this surface, that is the first 5-6-5 config
     * with no alpha, with any depth or stencil.
     */
    public EGLConfig findMatchingConfig(EGL10 egl, EGLDisplay display,
        EGLConfig[] configs) {
      for (EGLConfig config : configs) {
        // An attribute that cannot be read counts as 0, which passes the depth or stencil check
        // only when the requested size is 0.
        int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
        int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
        if ((d >= depthSize) && (s >= stencilSize)) {
          int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
          int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
          int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
          int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
          if ((r == redSize) && (g == greenSize) && (b == blueSize)
              && (a == alphaSize)) {
            return config;
          }
        }
      }

      return null;
    }

    private int getConfigAttrib(EGL10 egl, EGLDisplay display,
        EGLConfig config, int attribute, int defaultValue) {
      // Falls back to defaultValue when the query fails, so callers never see a stale value left
      // in attribValue.
      if (egl.eglGetConfigAttrib(display, config, attribute, attribValue)) {

        return attribValue[0];
      }
      return defaultValue;
    }
  }

  /**
   * Creates client-version-2 contexts and ties the native map lifecycle to the GL context: the map
   * is resumed on creation and released on destruction.
   */
  class ContextFactory implements EGLContextFactory {
    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
      Log.d(LOG_TAG, ">  MapSurface.Context created. " + MapSurface.this.toString());
      // Drains any EGL errors left from earlier calls, so the check after creation reports only
      // errors from eglCreateContext.
      checkEglError("Before eglCreateContext", egl);
      int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
      EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
      checkEglError("After eglCreateContext", egl);
      // After an earlier context loss releaseTask has zeroed mapHandle, so resume recreates the
      // native map here before unpausing it.
      MapSurface.this.resume();
      return context;
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
      Log.d(LOG_TAG, "   MapSurface.destroyContext <start>:" + Thread.currentThread().getName());
      // The release runs on its own thread, so the EGL context is destroyed without waiting for
      // it. releaseTask itself runs its body only once per map, through the destroyed flag.
      new Thread(releaseTask).start();            
      egl.eglDestroyContext(display, context);
      Log.d(LOG_TAG, "   MapSurface.destroyContext <done>");
    }
  }
  
  /**
   * Holds a layer together with the index at which it is to be inserted.
   */
  static final class PendingLayer {
    Layer layer;
    int index;
    public PendingLayer(Layer layer, int index) {
      this.layer = layer;
      this.index = index;
    }
  }
  
  /**
   * The context for the deferred rendering. The rendering request has to be
   * initiated from OpenGL rendering thread.
   */
  static class RenderRequest {
    /**
     * Static, so every RenderRequest shares it; each constructor sets inPurgeable on it again.
     */
    private final static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    Bitmap bitmap;
    // Ensure only one off screen rendering request at a time.
    AtomicBoolean requested = new AtomicBoolean(false);
    // Event to mark that the rendering is done.
    CountDownLatch done = null;
    // State of the off screen rendering request.
    short state = OFF_SCREEN_DISPOSED;

    /**
     * request() sets INITED and renderBitmap resets the state to DISPOSED after waiting.
     * onDrawFrame renders off screen only in INITED and renders normally in the other two states.
     */
    static final int OFF_SCREEN_DISPOSED = -1;
    static final int OFF_SCREEN_RENDERED = 1;
    static final int OFF_SCREEN_INITED = 0;

    // Center point of the rendering.
    float centerX = 0f;
    float centerY = 0f;
    /**
     * Requested bitmap size in pixels. Unless both values are positive, onDrawFrame skips the
     * off-screen render and the latch is not counted down, so renderBitmap waits out its timeout.
     */
    int width = 0;
    int height = 0;

    RenderRequest() {
      decodeOptions.inPurgeable = true;
    }

    public boolean isDone() {
      return state == OFF_SCREEN_RENDERED;
    }

    /**
     * Called on the caller's thread by renderBitmap. A new latch with a count of 1 is made for
     * each request, so onDrawFrame counts down the latch that this caller waits on.
     */
    void request(float centerX, float centerY, int width, int height) {
      this.centerX = centerX;
      this.centerY = centerY;
      this.width = width;
      this.height = height;
      this.state = OFF_SCREEN_INITED;
      done = new CountDownLatch(1);
    }

    /**
     * Get the latest rendering.
     */ 
    public Bitmap getBitmap() {
      return bitmap;
    }
  }

  /**
   * Set by the first run of releaseTask so the release happens only once. resume clears it when it
   * recreates the native map.
   */
  final AtomicBoolean destroyed;
  // dpi used for rendering.
  private float dpi = 120f;
  // The cached map spatial reference.
  SpatialReference spatialReference = null;
  // The off screen rendering request.
  final RenderRequest renderRequest;
  
  // The work queue and task processor.
  final transient Handler handler;
  /**
   * Shut down by releaseTask. The field is final and nothing shown here creates a new executor.
   */
  final transient TaskExecutor threadPool;
  
  // FLAGS
  private final AtomicBoolean ready;
  /**
   * Installed as the view's EGL context factory in initializeSurface.
   */
  volatile ContextFactory contextFactory;
  // Listens to map suface size changes.
  SizeChangedListener sizeChangedListener = null;

  // Map life cycle states
  final AtomicInteger pauseState;
  // States of the map spatial reference.
  static final int SPATIAL_REFERENCE_INIT = 0;
  static final int SPATIAL_REFERENCE_DEFINED = 1;
  /**
   * Native device created once in initializeSurface and passed to pause, unpause and both render
   * calls; releaseTask does not clear it.
   */
  volatile long deviceHandle;

  // Wrap around enabled.
  boolean wrapAround = false;
  // layers in the map.
  final List<Layer> layers = Collections.synchronizedList(new ArrayList<Layer>());
  // State of the map spatial reference.
  final AtomicInteger spatialRefState = new AtomicInteger(SPATIAL_REFERENCE_INIT);
  // Pointer of the native map object.
  volatile long mapHandle;
  // Last map extent.
  private Envelope lastExtent = null;
  /**
   * A live task is cancelled with interruption and this reference is dropped during release.
   */
  WeakReference<WebMapTask> webMapTask;
  /**
   * The path to the cache folder.
   */
  final String cachePath;

  /**
   * Told that the animation finished by requestRender(false) whenever lastExtent is set.
   */
  private MapAnimationListener animationListener;

  /**
   * In the layout editor nothing native is created, so mapHandle stays 0 and every guarded method
   * does nothing. Otherwise the app cache folder, when there is one, becomes both the native map's
   * cache path and the geodatabase temp folder.
   */
  public MapSurface(Context context, Handler handler) {
    super(context);
    this.handler = handler;
    destroyed = new AtomicBoolean(false);
    renderRequest = new RenderRequest();
    pauseState = new AtomicInteger(0);
    threadPool = new TaskExecutor();
    ready = new AtomicBoolean(false);

    if (isInEditMode()) {
      cachePath = null;
    } else {
      File cacheFolder = StorageHelper.getCacheFolder(context);
      cachePath = cacheFolder != null ? cacheFolder.getAbsolutePath() : null;
      // cachePath must be assigned before this call, because initializeSurface passes it to
      // nativeMapCreate.
      initializeSurface(context);
      if (cachePath != null) {
        setTempFolder(cachePath);
      }
    }
  }

  private static void setTempFolder(String path) {
    Geodatabase.setTempFolder(path);
  }

  /*
   * Device models for which the native map is created with the last
   * nativeMapCreate option turned off.
   */
  static {
    // Runs once when the class loads: it installs the symbol helper, fills excludedModels and
    // initializes storage before any instance is built.
    SymbolHelperHolder.set(new SymbolHelper());
    excludedModels.add("PC36100");
    excludedModels.add("Nexus One");
    StorageHelper.initialize();
  }

  private void initializeSurface(Context context) {
    // Determine the resolution of the device.
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics dm = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(dm);
    // The geometric mean of the horizontal and vertical densities; for example, xdpi 240 and ydpi
    // 260 give sqrt(62400), about 249.8.
    dpi = (float) Math.sqrt(dm.xdpi * dm.ydpi);

    // Set context factory
    contextFactory = new ContextFactory();
    // Must be set before setRenderer, because GLSurfaceView rejects factory and chooser changes
    // once a renderer is set.
    setEGLContextFactory(contextFactory);

    /*
     * We need to choose an EGLConfig that matches the format of our surface
     * exactly. This is going to be done in our custom config chooser. See
     * EglConfigChooser class definition above.
     */
    setEGLConfigChooser(new EglConfigChooser(5, 6, 5, 0, 0, 0));

    /* Set the renderer responsible for frame rendering */
    setRenderer(this);

    // A transparent background, so the view draws no opaque color behind the GL surface.
    setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    // Render only when needed.
    setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

    // Create native map
    mapHandle = nativeMapCreate(cachePath, 100, 100, dpi,
        (Build.VERSION.SDK_INT > 8) && !excludedModels.contains(Build.MODEL));
    // The map above is created at 100x100; onSurfaceChanged later passes the real size to
    // nativeMapSetup. The last flag is true only above API level 8 on models that are not in
    // excludedModels.
    Log.d(LOG_TAG, "   MapSurface initialize " + toString());
    deviceHandle = nativeDeviceCreate();
  }

  /**
   * Schedules a frame. When the call is not animating and an earlier extent was recorded, it
   * notifies the animation listener and refreshes feature layers only if the extent changed.
   * Example: pan stores E1, the view moves to E2, so requestRender(false) stores E2 and refreshes;
   * a second call without movement compares E2 with E2 and does nothing.
   */
  private void requestRender(boolean isAnimating) {
    super.requestRender();
    if (lastExtent != null && !isAnimating) {
      if (animationListener != null) {
        animationListener.onAnimationFinished();
      }
      Envelope e = queryExtent();
      if (!lastExtent.equals(e)) {
        lastExtent = e;
        refreshFeatureLayers();
      }
    }
  }

  public void refreshFeatureLayers() {

    // Iterating a Collections.synchronizedList needs its lock held, which also keeps addLayer and
    // removeLayer from changing the list during the loop.
    synchronized (layers) {
      for (Layer layer : layers) {
        if (layer instanceof ArcGISFeatureLayer) {
          ((ArcGISFeatureLayer) layer).refresh();
        }
      }
    }
  }

  @Override
  public void finalize() {
    // Any Throwable from the superclass finalizer is swallowed.
    try {
      super.finalize();
    } catch (Throwable e) {
      // Ignore
    }
  }

  /*
   * Sets the layer context after the spatial reference has been retrieved from
   * native map.
   */
  private void spatialReferenceInitialized() {

    Log.d(LOG_TAG, "   MapSurface SpatialReference initialized!");
    // Only the first change to DEFINED posts INITIALIZED; later calls keep the state and only make
    // sure the spatial reference is cached.
    if (spatialRefState.getAndSet(SPATIAL_REFERENCE_DEFINED) != SPATIAL_REFERENCE_DEFINED) {
      notifyStatus(OnStatusChangedListener.STATUS.INITIALIZED);

    }

    getSpatialReference();
  }

  /**
   * A compareAndSet whose expected and new values are equal never changes the state, so this
   * returns true exactly when the state is DEFINED.
   */
  boolean isSpatialReferenceReady() {
    return spatialRefState.compareAndSet(SPATIAL_REFERENCE_DEFINED, SPATIAL_REFERENCE_DEFINED);
  }

  void pan(float fromX, float fromY, boolean anim) {
    // Apply last map extent.
    lastExtent = queryExtent();
    if (mapHandle != 0 && isSpatialReferenceReady()) {
      nativeMapPan(mapHandle, fromX, fromY, anim);
    }
  }

  void setScale(double s, boolean anim) {
    lastExtent = queryExtent();
    if (mapHandle != 0 && isSpatialReferenceReady()) {
      nativeMapSetScale(mapHandle, s, anim);
    }
  }

  /**
   * A null point is ignored.
   */
  void setScaleAt(double s, Point p) {
    lastExtent = queryExtent();
    if (mapHandle != 0 && isSpatialReferenceReady() && p != null) {
      nativeMapSetScaleAt(mapHandle, s, p.getX(), p.getY());
    }
  }

  /**
   * NaN means no native map or no spatial reference yet.
   */
  double getScale() {
    if (mapHandle != 0 && isSpatialReferenceReady()) {
      return nativeMapGetScale(mapHandle);
    }
    return Double.NaN;
  }

  public void zoom(double zoom) {
    lastExtent = queryExtent();
    if (mapHandle != 0 && isSpatialReferenceReady()) {
      nativeMapZoom(mapHandle, zoom);
    }
  }

  public void zoomAt(double zoom, float x, float y, boolean anim) {
    lastExtent = queryExtent();
    if (mapHandle != 0 && isSpatialReferenceReady()) {
      nativeMapZoomAt(mapHandle, zoom, x, y, anim);
    }
  }

  /*
   * Pauses the map.
   */
  public void pause(boolean now) {
    // Pauses with the current handle; releaseTask instead passes the handle it saved before
    // zeroing mapHandle.
    pauseMap(now, this.mapHandle);
  }

  /**
   * pauseState is 1 while running, 0 while paused and -1 once released. A disposing pause moves
   * any state to -1 and calls native pause only the first time. A plain pause only moves 1 to 0.
   * Resume only moves 0 to 1; a map recreated by resume starts again at 0.
   */
  synchronized void pauseMap(boolean disposeNow, long rawHandle) {
    // With a zero handle there is nothing to pause, and pauseState is left as it is.
    if (rawHandle != 0) {
      if (disposeNow) {
        // getAndSet makes disposal run once: a second disposing call sees -1 and skips the native
        // call.
        int state = pauseState.getAndSet(-1);
        if (state != -1) {
          Log.d(LOG_TAG, "   MapSurface released");
          nativeMapPause(rawHandle, true, deviceHandle);
        }
      } else {
        if (pauseState.compareAndSet(1, 0)) {
          Log.d(LOG_TAG, "   MapSurface paused");
          nativeMapPause(rawHandle, false, deviceHandle);
        }
      }
    }
  }

  /*
   * Un-pause the map.
   */
  public synchronized void resume() {
    // In case the mapHandle has been recycled.
    if (mapHandle == 0) {
      // Recreated at the view's current size, with the same cache path, dpi and flag as the first
      // creation. Success resets pauseState to 0 and clears destroyed, so a later context loss can
      // release this map.
      this.mapHandle = nativeMapCreate(cachePath, this.getWidth(), this.getHeight(), dpi, (Build.VERSION.SDK_INT > 8 && !excludedModels.contains(Build.MODEL)));
      if (mapHandle != 0) {
        pauseState.set(0);
        destroyed.set(false);
      }
    }
    
    // Only state 0 is unpaused, so a second resume, or a resume after a disposing pause that left
    // mapHandle set, does nothing here.
    if (mapHandle != 0 && pauseState.compareAndSet(0, 1)) {
      Log.d(LOG_TAG, "   MapSurface unpaused");
      nativeMapUnPause(mapHandle, deviceHandle);
    }
  }

  /**
   * Release the memory used by the map and break the cycle of references
   * between layers and the map.
   */
  Runnable releaseTask = new Runnable() {
    // Runs on the thread started by destroyContext. The spatial reference state is reset before
    // the destroyed check, so guarded calls stop using the native map even on a repeated run.
    @Override
    public void run() {
      // Reset spatial reference to init.
      spatialRefState.set(SPATIAL_REFERENCE_INIT);
      // Only the first run after each creation performs the release.
      if (destroyed.compareAndSet(false, true)) {
        // The block holds the MapSurface monitor, so it shares a monitor with lockMap, pauseMap
        // and resume.
        synchronized (MapSurface.this) {
          // mapHandle is zeroed at once so other threads see 0 and skip the native map, while the
          // saved handle is still used below to pause and to release.
          long handle = mapHandle;
          mapHandle = 0; 
          Log.d(LOG_TAG, "   MapSurface.destroyContext <- release WebMapTask>:" + Thread.currentThread().getName());
          // A NullPointerException here is caught and ignored, and the release goes on.
          if (webMapTask != null)
          try{
              WebMapTask task = webMapTask.get();
              if (task != null) {
                task.cancel(true);
              }
              webMapTask = null;
          }catch(NullPointerException e){
          }
          Log.d(LOG_TAG, "   MapSurface.destroyContext <- shutdown threadpool>");
          threadPool.shutdown();
          Log.d(LOG_TAG, "   MapSurface.destroyContext <- pause (release)>");
          try {
            // A disposing pause with the saved handle; a failure is logged and the release
            // continues.
            pauseMap(true, handle);
          } catch (Exception e) {
            Log.w("ArcGIS", "Can not release the context.", e);
          }
          Log.d(LOG_TAG, "   MapSurface.destroyContext <- recycle layers>");
          try {
            // If one recycle throws, the later layers are not recycled, but the finally still
            // empties the list.
            for (Layer layer : layers) {
              layer.recycle();
            }
          } catch (Exception e) {
            Log.w("ArcGIS", "Can not release layers.", e);
          } finally {
            layers.clear();
          }
          Log.d(LOG_TAG, "   MapSurface.destroyContext <- release map>");
          // The native map is freed last, after its layers have been recycled and the map paused.
          if (handle != 0) {
            MapSurface.this.nativeMapRelease(handle);
            Log.d(LOG_TAG, " < MapSurface.Context recycled. " + toString());
          }
        }
        Log.d(LOG_TAG, "   MapSurface.destroyContext <- release done!>");
      }
    }
  };

  /**
   * Checks the egl error and logs every pending error.
   * 
   * @param prompt
   *          Additional information to be used in the error message.
   * @param egl
   *          EGL interface.
   */
  static void checkEglError(String prompt, EGL10 egl) {
    int error;
    // Each eglGetError call returns and clears one error, so the loop logs every pending error in
    // hex until EGL_SUCCESS.
    while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
      Log.e("ArcGIS", String.format("%s: EGL error: 0x%x", prompt, error));
    }
  }

  /** @see Renderer */
  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    // Only logs; size-dependent setup happens in onSurfaceChanged.
    Log.d(LOG_TAG, "   MapSurface SurfaceCreated");
  }

  /** @see Renderer */
  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    Log.d(LOG_TAG, "   MapSurface SurfaceChanged:" + width + "," + height);
    // After release the handle is 0, and both the native setup and the listener are skipped.
    if (mapHandle != 0) {
      nativeMapSetup(mapHandle, width, height);
      if (sizeChangedListener != null) {
        sizeChangedListener.onMapSurfaceSizeChanged();
      }
    }
  }

  /**
   * This is called by android.opengl.GLSurfaceView to render the map.
   */
  @Override
  public void onDrawFrame(GL10 gl) {
    // Check if it is still valid.
    if (mapHandle != 0) {
      // Check off screen rendering request.
      switch (renderRequest.state) {
      // Off-screen request: renders into renderRequest.bitmap when its size still matches,
      // otherwise into a new ARGB_8888 bitmap that replaces the old one. Example: a 200x100
      // request after another 200x100 one reuses the bitmap; a 300x100 request allocates a new
      // one.
      case RenderRequest.OFF_SCREEN_INITED:
        // Render off screen.
        if ((renderRequest.width > 0) && (renderRequest.height > 0)) {
          // Takes renderRequest's monitor first, then this surface's monitor through lockMap.
          synchronized (renderRequest) {
            // lockMap returns 0 once the map has been released, and unlockMap then skips the
            // unlock.
            long lockHandle = lockMap();
            try {
              // Access the latest bitmap.
              if ((renderRequest.bitmap != null)
                  && (renderRequest.width == renderRequest.bitmap.getWidth())
                  && (renderRequest.height == renderRequest.bitmap.getHeight())) {
                // Request a new rendering.
                nativeMapRenderToFile(mapHandle, renderRequest.centerX,
                    renderRequest.centerY, renderRequest.bitmap, deviceHandle);
              } else {
                // The new bitmap is drawn before the old one is recycled, so renderRequest.bitmap
                // only changes once the new image exists.
                Bitmap bitmap = Bitmap.createBitmap(renderRequest.width,
                    renderRequest.height, Bitmap.Config.ARGB_8888);
                nativeMapRenderToFile(mapHandle, renderRequest.centerX,
                    renderRequest.centerY, bitmap, deviceHandle);

                try {
                  if (renderRequest.bitmap != null
                      && !renderRequest.bitmap.isRecycled()) {
                    renderRequest.bitmap.recycle();
                  }
                } catch (Exception e) {
                  // Do nothing.
                } finally {
                  // Cleared in the finally block so that a failed recycle still drops the old
                  // reference before it is replaced.
                  renderRequest.bitmap = null;
                }

                renderRequest.bitmap = bitmap;

              }
            } finally {
              unlockMap(lockHandle);
            }
          }
          // Wakes the thread in renderBitmap; this line is reached only when width and height are
          // positive.
          renderRequest.done.countDown();
        }
        break;
      case RenderRequest.OFF_SCREEN_DISPOSED:
      // Normal frames pass the lock handle rather than mapHandle to the native render and leave
      // the state unchanged.
      case RenderRequest.OFF_SCREEN_RENDERED:
        long lockHandle = lockMap();
        try {
          nativeMapRender(lockHandle, deviceHandle);
        } finally {
          unlockMap(lockHandle);
        }
        break;
      }
    }

  }

  /**
   * Posts a message to the map's handler, with the status value under "status" in its data and
   * this surface as obj, so the status is handled on the handler's thread rather than on the GL or
   * release thread.
   */
  void notifyStatus(OnStatusChangedListener.STATUS status) {
    Message message = handler.obtainMessage();
    Bundle bundle = new Bundle();
    bundle.putInt("status", status.getValue());
    message.setData(bundle);
    message.obj = this;
    handler.sendMessage(message);
  }

  /**
   * Returns the native layer id, or -1 when the map or the layer has no native handle. Render
   * resolution is applied before the native add, and a negative id from it throws. An index below
   * 0 appends to the list; otherwise the layer goes in at the same index that was given to the
   * native map.
   */
  int addLayer(Layer layer, int index) {
    // Determine if tiled cache.
    int addedLayerId = -1;
    if (mapHandle != 0 && (layer.nativeHandle != 0)) {

      if (layer instanceof TiledLayer) {
        applyRenderResolution(layer, TiledLayer.maxRenderPixelsPerInch);
      } else if (layer instanceof DynamicLayer) {
        applyRenderResolution(layer, DynamicLayer.maxRenderPixelsPerInch);
      }

      addedLayerId = nativeMapAddLayer(mapHandle, layer.nativeHandle, index);
      Log.d(LOG_TAG, "surface.addLayer ->" + layer.getUrl());
      if (addedLayerId < 0) {
        throw new RuntimeException("Failed to add the layer: " + layer);
      }

      layer.mapHandler = handler;
      layer.mapSurface = this;

      // Leaf layers inside the group get the same handler, surface and resolution as the group
      // itself.
      if (layer instanceof GroupLayer) {

        registerGroupLayer((GroupLayer) layer);
      }

      if (index < 0) {
        layers.add(layer);
      } else {
        layers.add(index, layer);
      }
    } else {
      // If mapHandle = 0 then the map has already been destroyed.
      Log.e("ArcGIS", "The map or layer has been destroyed or recycled.");
    }
    return addedLayerId;
  }

  /**
   * Recursively register all sublayer in the group.
   * 
   * @param gLayer
   */
  private void registerGroupLayer(GroupLayer gLayer) {

    // Nested groups are walked recursively. Only non-group layers get the handler, surface and
    // render resolution; nested group layers themselves are not assigned them.
    Layer[] layers = gLayer.getLayers();
    if (layers != null && layers.length > 0) {
      for (Layer sublayer : layers) {
        if (sublayer instanceof GroupLayer) {
          registerGroupLayer((GroupLayer) sublayer);
        } else {
          sublayer.mapHandler = handler;
          sublayer.mapSurface = this;
          if (sublayer instanceof TiledLayer) {
            applyRenderResolution(sublayer, TiledLayer.maxRenderPixelsPerInch);
          } else if (sublayer instanceof DynamicLayer) {
            applyRenderResolution(sublayer, DynamicLayer.maxRenderPixelsPerInch);
          }
        }
      }
    }
  }

  /**
   * Caps the layer's render density at the given maximum unless the layer asks for native
   * resolution. Example with a maximum of 240: dpi 320 gives 240 and dpi 160 gives 160, while a
   * native-resolution layer gets 320 or 160.
   */
  private void applyRenderResolution(Layer layer, float resolution) {
    if (layer.isRenderNativeResolution()) {
      // Assuming user knows what the device can handle.
      layer.setRenderPixelsPerInch(dpi);
    } else if (dpi >= resolution)
      layer.setRenderPixelsPerInch(resolution);
    else {
      layer.setRenderPixelsPerInch(dpi);
    }
  }

  public void removeLayer(int index) {

    // Does nothing before the spatial reference is defined. An index outside the list makes
    // layers.get throw IndexOutOfBoundsException.
    if ((mapHandle != 0) && isSpatialReferenceReady()) {
      Layer layer = layers.get(index);
      if (layer != null) {
        nativeMapRemoveLayerAtIndex(mapHandle, layer.nativeHandle, index);
        layer.mapHandler = null;
        layer.mapSurface = null;
        layers.remove(index);
      }
    }
  }

  /**
   * NaN when there is no map or no spatial reference; zoomToGeometry relies on this.
   */
  public double getResolution() {
    if (mapHandle != 0 && isSpatialReferenceReady()) {
      return nativeMapGetResolution(mapHandle);
    }
    return Double.NaN;
  }

  /**
   * null unless the native call returns exactly two coordinates.
   */
  Point getMapAnchor() {
    Point p = null;
    if (mapHandle != 0 && isSpatialReferenceReady()) {
      double[] coord = nativeMapGetMapAnchor(mapHandle);
      if (coord != null && coord.length == 2) {
        p = new Point(coord[0], coord[1]);
      }
    }
    return p;
  }

  /**
   * Unlike most navigation calls, this one does not wait for the spatial reference; null or empty
   * points are ignored.
   */
  void setMapAnchor(Point pt, boolean anim) {
    lastExtent = queryExtent();
    if (mapHandle != 0 && pt != null && !pt.isEmpty()) {
      nativeMapSetMapAnchor(mapHandle, pt.getX(), pt.getY(), anim);
    }
  }

  Envelope getMaxExtent() {
    if (mapHandle != 0) {
      // Four values read as xmin, ymin, xmax, ymax; any other result gives null.
      double[] extent = nativeMapGetMaxExtent(mapHandle);
      if (extent != null && extent.length == 4) {
        return new Envelope(extent[0], extent[1], extent[2], extent[3]);
      }
    }
    return null;
  }

  void setMaxExtent(Envelope env) {

    if (mapHandle != 0 && env != null && !env.isEmpty()) {
      nativeMapSetMaxExtent(mapHandle, env.getXMin(), env.getYMin(), env.getXMax(), env.getYMax());
    }
  }

  /**
   * Splits each packed ARGB int into {r, g, b, a} values from 0 to 255. Example: 0x80FF0000
   * becomes {255, 0, 0, 128}.
   */
  void setBackground(int topColor, int bottomColor, float ditherX, float ditherY) {
    if (mapHandle != 0) {
      int[] top = new int[] { (topColor >> 16) & 0xFF, (topColor >> 8) & 0xFF,
          topColor & 0xFF, (topColor >> 24) & 0xFF };
      int[] bottom = new int[] { (bottomColor >> 16) & 0xFF,
          (bottomColor >> 8) & 0xFF, bottomColor & 0xFF,
          (bottomColor >> 24) & 0xFF };
      nativeSetBackground(mapHandle, top, bottom, ditherX, ditherY);
    }
  }

  /**
   * While the map exists, sr and env must not be null. Returns the native result, or false after
   * release.
   */
  boolean setSpatialReference(SpatialReference sr, Envelope env) {
    if (mapHandle != 0) {
      return nativeSetSpatialReference(mapHandle, sr.getID(), sr.getText(),
          env.getXMin(), env.getYMin(), env.getXMax(), env.getYMax());
    }
    return false;
  }

  /**
   * Moves the anchor first and then sets the resolution, both with the same anim flag; location
   * must not be null.
   */
  void setAnchoredResolution(Point location, double res, boolean anim) {
    lastExtent = queryExtent();
    if (mapHandle != 0 && isSpatialReferenceReady()) {
      nativeMapSetMapAnchor(mapHandle, location.getX(), location.getY(), anim);
      nativeMapSetResolution(mapHandle, res, anim);
    }
  }

  /**
   * Does not wait for the spatial reference, unlike setScale and zoom.
   */
  void setResolution(double resolution, boolean anim) {
    lastExtent = queryExtent();
    if (mapHandle != 0) {
      nativeMapSetResolution(mapHandle, resolution, anim);
    }
  }

  void setResolutionAt(double resolution, float x, float y, boolean anim) {
    lastExtent = queryExtent();
    if (mapHandle != 0) {
      nativeMapSetResolutionAt(mapHandle, resolution, x, y, anim);
    }
  }

  /**
   * Before the spatial reference is defined, the geometry's envelope is only set as the map
   * extent, and only if it has positive width and height. After that, the vertices are projected
   * to screen pixels and their bounding box is found; the map is then centered on the box and
   * rescaled so the box fills the view less the padding. A Point only becomes the anchor, and
   * other types or single-vertex geometries are ignored.
   */
  public void zoomToGeometry(Geometry geom, int padding, boolean anim) {
    if (geom != null && !geom.isEmpty()) {
      lastExtent = queryExtent();
      if (mapHandle != 0) {
        if (!isSpatialReferenceReady()) {
          // Map is not ready, just set the extent.
          Envelope env = new Envelope();
          geom.queryEnvelope(env);
          if (!env.isEmpty() && env.getWidth() > 0 && env.getHeight() > 0) {
            nativeMapSetExtent(mapHandle, env.getXMin(), env.getYMin(), env.getXMax(), env.getYMax());
          }
        } else {
          Point[] corners = null;
          if (geom instanceof Envelope) {
            Envelope env = (Envelope) geom;
            corners = new Point[] { env.getUpperLeft(), env.getUpperRight(), env.getLowerLeft(), env.getLowerRight() };
          } else if (geom instanceof MultiPath) {
            MultiPath path = (MultiPath) geom;
            corners = new Point[path.getPointCount()];

            for (int i = 0; i < corners.length; i++) {
              corners[i] = path.getPoint(i);
            }
          } else if (geom instanceof MultiPoint) {
            MultiPoint points = (MultiPoint) geom;
            corners = new Point[points.getPointCount()];

            for (int i = 0; i < corners.length; i++) {
              corners[i] = points.getPoint(i);
            }
          } else if (geom instanceof Point) {
            setMapAnchor((Point) geom, true);
            return;
          }

          if (corners != null && corners.length > 1) {
            double res = this.getResolution();
            if (!Double.isNaN(res) && (res > 0)) {

              // The first corner seeds both the minimum and the maximum screen corners.
              Point upperLeft = mapToScreen((Point) corners[0].copy());
              if (upperLeft != null && !upperLeft.isEmpty()) {

                Point lowerRight = (Point) upperLeft.copy();

                // The else-if only grows the maximum when the minimum did not move. This holds
                // because both start at the same point, so a value cannot be below the minimum and
                // above the maximum at once.
                for (int i = 0; i < corners.length; i++) {
                  Point c = mapToScreen(corners[i]);
                  if (c == null || c.isEmpty()) {
                    return;
                  }
                  if (c.getX() < upperLeft.getX()) {
                    upperLeft.setX(c.getX());
                  } else if (c.getX() > lowerRight.getX()) {
                    lowerRight.setX(c.getX());
                  }

                  if (c.getY() < upperLeft.getY()) {
                    upperLeft.setY(c.getY());
                  } else if (c.getY() > lowerRight.getY()) {
                    lowerRight.setY(c.getY());
                  }
                }

                // Half the box size, so upperLeft plus these offsets is the box center in screen
                // pixels.
                double offsetX = (lowerRight.getX() - upperLeft.getX()) / 2;
                double offsetY = (lowerRight.getY() - upperLeft.getY()) / 2;

                Point p = screenToMap(new Point(upperLeft.getX() + offsetX, upperLeft.getY() + offsetY));
                if (p != null && !p.isEmpty()) {
                  int viewWidth = this.getWidth();
                  int viewHeight = this.getHeight();

                  // Padding is dropped when it is not positive, or when the view's width and
                  // height are both no larger than it.
                  if (padding <= 0 || viewWidth <= padding && viewHeight <= padding) {
                    // Ignore a padding that does not fit the view.
                    padding = 0;
                  }
                  // Resolution scales by the larger ratio of box size to padded view size.
                  // Example: resolution 10, a 400x200 px box, an 800x600 view and no padding give
                  // ratios 0.5 and 0.333, so the new resolution is 5 and the box spans the view's
                  // width.
                  double gWidth = (lowerRight.getX() - upperLeft.getX()) / (viewWidth - padding);
                  double gHeight = (lowerRight.getY() - upperLeft.getY()) / (viewHeight - padding);
                  res *= (gWidth > gHeight ? gWidth : gHeight);

                  setAnchoredResolution(p, res, anim);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Builds a closed ring (xmin,ymin), (xmax,ymin), (xmax,ymax), (xmin,ymax) from the native
   * extent; returns null after release or when any value is NaN.
   */
  public Polygon queryExtentPolygon() {
    Polygon polygon = null;
    if (mapHandle != 0) {
      double[] xy = nativeQueryExtent(mapHandle);
      if (xy != null && xy.length == 4 && !Double.isNaN(xy[0]) && !Double.isNaN(xy[1]) && !Double.isNaN(xy[2])
          && !Double.isNaN(xy[3])) {
        polygon = new Polygon();
        polygon.startPath(new Point(xy[0], xy[1]));
        polygon.lineTo(new Point(xy[2], xy[1]));
        polygon.lineTo(new Point(xy[2], xy[3]));
        polygon.lineTo(new Point(xy[0], xy[3]));

        polygon.closeAllPaths();
      }
    }
    return polygon;
  }

  /**
   * Does not need the spatial reference. Returns null when any value is NaN, and requestRender
   * treats a null lastExtent as nothing to compare.
   */
  private Envelope queryExtent() {
    if (mapHandle != 0) {
      double[] extent = nativeQueryExtent(mapHandle);
      if (extent != null && extent.length == 4 && !Double.isNaN(extent[0]) && !Double.isNaN(extent[1])
          && !Double.isNaN(extent[2]) && !Double.isNaN(extent[3])) {
        return new Envelope(extent[0], extent[1], extent[2], extent[3]);
      }
    }
    // No rendering yet.
    return null;
  }

  /**
   * The native call returns floats, so the screen coordinates carry float precision.
   */
  Point mapToScreen(Point mpt) {
    Point pt = null;
    if (mapHandle != 0 && isSpatialReferenceReady() && mpt != null) {
      float[] screenPoint = nativeMapToScreenPoint(mapHandle, mpt.getX(), mpt.getY());
      if (screenPoint != null && screenPoint.length == 2) {
        pt = new Point(screenPoint[0], screenPoint[1]);
      }
    }
    return pt;
  }

  /**
   * The point is narrowed to float before the native conversion.
   */
  Point screenToMap(Point pt) {
    if (mapHandle != 0 && isSpatialReferenceReady() && pt != null) {
      double[] mapPoint = nativeMapToMapPoint(mapHandle, (float) pt.getX(), (float) pt.getY());
      if (mapPoint != null && mapPoint.length == 2) {
        return new Point(mapPoint[0], mapPoint[1]);
      }
    }
    return null;
  }

  Point screenToMap(float x, float y) {
    Point mapPoint = null;
    if (mapHandle != 0 && isSpatialReferenceReady()) {
      double[] point = nativeMapToMapPoint(mapHandle, x, y);
      if (point != null && point.length == 2) {
        mapPoint = new Point(point[0], point[1]);
      }
    }
    return mapPoint;
  }

  /**
   * Cached after the first success. A positive numeric code in the first element wins; otherwise a
   * non-empty WKT string in the second element is used. A code of "0" or a non-numeric code falls
   * through to the WKT, and when neither works the result stays null and is asked again on the
   * next call.
   */
  public SpatialReference getSpatialReference() {
    if (spatialReference == null && mapHandle != 0 && isSpatialReferenceReady()) {
      String[] codeWKT = nativeMapGetSpatialReference(mapHandle);
      if (codeWKT != null && codeWKT.length == 2) {
        if (codeWKT[0] != null) {
          int code = -1;
          try {
            code = Integer.parseInt(codeWKT[0]);
            if (code > 0) {
              Log.d(LOG_TAG, "   MapSurface SpatialReference:" + code);
              spatialReference = SpatialReference.create(code);
              return spatialReference;
            }
          }
          // Ignore the parsing exception.
          catch (NumberFormatException e) {
          }
        }

        if (codeWKT[1] != null && codeWKT[1].length() > 0) {
          Log.d(LOG_TAG, "   MapSurface SpatialReference:" + codeWKT[1]);
          spatialReference = SpatialReference.create(codeWKT[1]);
        }
      }
    }
    return spatialReference;
  }

  /**
   * Each layer with a native handle is removed with a counter that starts at size-1 and counts
   * down. With three layers, the first in the list gets index 2, the next 1 and the last 0. Layers
   * with no native handle use no index.
   */
  void removeAllLayers() {
    if ((mapHandle != 0) && isSpatialReferenceReady()) {
      int index = layers.size();
      for (Layer layer : layers) {
        if (layer.nativeHandle != 0) {
          nativeMapRemoveLayerAtIndex(mapHandle, layer.nativeHandle, --index);
        }
      }
      layers.clear();
    }
  }

  /**
   * Returns a snapshot array, so later list changes do not affect it.
   */
  Layer[] getLayers() {
    return (Layer[]) layers.toArray(new Layer[layers.size()]);
  }

  /**
   * Rotates about the screen point (x, y).
   */
  void setOrientationAt(double angle, float x, float y, boolean anim) {
    lastExtent = queryExtent();
    if (mapHandle != 0 && isSpatialReferenceReady()) {
      nativeMapSetOrientationAt(mapHandle, angle, x, y, anim);
    }
  }

  void setOrientation(double angle, boolean anim) {
    lastExtent = queryExtent();
    if (mapHandle != 0 && isSpatialReferenceReady()) {
      nativeMapSetOrientation(mapHandle, angle, anim);
    }
  }

  /**
   * Returns 0.0 rather than NaN when the map is not ready.
   */
  double getOrientation() {
    if (mapHandle != 0 && isSpatialReferenceReady()) {
      return nativeMapGetOrientation(mapHandle);
    } else {
      return 0.0;
    }
  }

  /**
   * Resolution limits do not need the spatial reference; the getters return NaN after release.
   */
  double getMinResolution() {
    if (mapHandle != 0) {
      return nativeGetMinResolution(mapHandle);
    }

    return Double.NaN;
  }

  void setMinResolution(double resolution) {
    if (mapHandle != 0) {
      nativeSetMinResolution(mapHandle, resolution);
    }
  }

  double getMaxResolution() {
    if (mapHandle != 0) {
      return nativeGetMaxResolution(mapHandle);
    }

    return Double.NaN;
  }

  void setMaxResolution(double resolution) {
    if (mapHandle != 0) {
      nativeSetMaxResolution(mapHandle, resolution);
    }
  }

  float getDpi() {
    return dpi;
  }

  /**
   * Forces the map to be redrawn.
   */
  private void forceRedraw() {
    // Clears requested right after asking for the redraw, so the next renderBitmap can trigger
    // another one.
    nativeForceRedraw(mapHandle);
    renderRequest.requested.set(false);
  }

  /**
   * Render the map to a bitmap. The method blocks until the map is drawn to the
   * bitmap or 30 seconds have passed.
   * 
   * @param centerX
   * @param centerY
   * @param width
   * @param height
   */
  Bitmap renderBitmap(float centerX, float centerY, int width, int height) {
    Bitmap bitmap = null;
    if (mapHandle != 0) {
      // The request fields are written on the caller's thread here and read by onDrawFrame on the
      // GL thread.
      renderRequest.request(centerX, centerY, width, height);
      // Forces a redraw only when no request is marked as in progress.
      if (renderRequest.requested.compareAndSet(false, true)) {
        forceRedraw();
      }
      try {
        // The result of await is ignored, so after a timeout whatever bitmap is currently held is
        // returned.
        renderRequest.done.await(30, TimeUnit.SECONDS);
        return renderRequest.getBitmap();
      } catch (InterruptedException e) {
        e.printStackTrace();
      } finally {
        // Resetting to DISPOSED stops onDrawFrame from repeating this request and returns it to
        // normal frames.
        renderRequest.state = RenderRequest.OFF_SCREEN_DISPOSED;
      }
    }

    return bitmap;
  }

  Bitmap createSwatch(Symbol symbol, Geometry geometry, int width, int height, int rgbaBackground) {
    Bitmap swatch = null;
    if (mapHandle != 0 && symbol != null && geometry != null) {

      swatch = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      try {

        // Color.argb gets blue in the red position and red in the blue position, so the two
        // channels are swapped before the int reaches native code. Example: 0xFF112233 is passed
        // as 0xFF332211.
        nativeCreateGraphicImage(
            mapHandle,
            symbol.toJson(),
            Color.argb(Color.alpha(rgbaBackground), Color.blue(rgbaBackground),
                Color.green(rgbaBackground), Color.red(rgbaBackground)), swatch,
            GeometryEngine.geometryToEsriShape(geometry));

      } catch (Exception e) {
        Log.e("ArcGIS", "Can not create the swatch for the symbol.", e);
        // Any failure, including one from toJson or the shape conversion, is rethrown as
        // IllegalArgumentException.
        throw new IllegalArgumentException(e);
      }
    }
    return swatch;
  }

  /**
   * Returns an empty array when the map has been released, either array is null or the lengths
   * differ. Each symbol is serialized and each geometry converted to a shape with a blank bitmap
   * of the given size, then all are drawn in one native call. A null element makes the loop throw,
   * which is rethrown as IllegalArgumentException.
   */
  Bitmap[] createSwatches(Symbol[] symbols, Geometry[] geometries, int width, int height, int rgbaBackground) {
    Bitmap[] swatches = new Bitmap[] {};
    if (mapHandle != 0 && symbols != null && geometries != null && symbols.length == geometries.length) {

      swatches = new Bitmap[symbols.length];
      String[] symbolStrings = new String[symbols.length];
      Object[] shapes = new Object[symbols.length];
      try {
        for (int i = 0; i < symbols.length; i++) {
          symbolStrings[i] = symbols[i].toJson();
          shapes[i] = GeometryEngine.geometryToEsriShape(geometries[i]);

          swatches[i] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        nativeCreateGraphicImages(
            mapHandle,
            symbolStrings.length,
            symbolStrings,
            shapes,
            width,
            height,
            Color.argb(Color.alpha(rgbaBackground), Color.blue(rgbaBackground),
                Color.green(rgbaBackground), Color.red(rgbaBackground)), swatches);

      } catch (Exception e) {
        Log.e("ArcGIS", "Can not create the swatch for the symbol.", e);
        throw new IllegalArgumentException(e);
      }
    }
    return swatches;
  }

  /**
   * Returns 0 after release.
   */
  long getGpsLayerHandle() {
    if (mapHandle != 0) {
      return nativeGetGPSLayer(mapHandle);
    }
    return 0l;
  }

  /**
   * Locks the native map. Each call should be paired with unlockMap.
   * 
   * @return the lock handle, or 0 if the map has been released.
   */
  protected synchronized long lockMap() {
    // Synchronized on this, like pauseMap, resume and the block in releaseTask, so reading
    // mapHandle and calling nativeLock cannot interleave with releaseTask zeroing it.
    return mapHandle != 0 ? nativeLock(mapHandle) : 0;
  }

  void unlockMap(long lockHandle) {

    // A zero lock handle from lockMap after release is ignored.
    if (lockHandle != 0) {

      nativeUnlock(lockHandle);
    }
  }

  /**
   * Enables/disables wrapping of the map in the longitudinal direction.
   */
  public void setWrapAround(boolean enable) {
    // The flag is kept even while there is no native map.
    wrapAround = enable;
    if (mapHandle != 0) {
      if (enable) {
        nativeEnableWrapAround(mapHandle);
      } else {
        nativeDisableWrapAround(mapHandle);
      }
    }
  }

  public boolean isWrapAround() {
    // When the flag is off, false is returned without asking native code; when it is on, the
    // native answer is returned.
    if (wrapAround && mapHandle != 0) {
      // For wrap around maps, the only way to know if the wrap around is set
      //  is using the native method.
      return nativeIsWrapAroundEnabled(mapHandle);
    }
    
    return wrapAround;
  }

  /**
   * These magnifier calls do nothing once the map has been released.
   */
  public void initMagnifier(Bitmap topBitmap, Bitmap maskBitmap) {
    if (mapHandle != 0) {
      nativeInitMagnifier(mapHandle, topBitmap, maskBitmap);
    }
  }

  public void displayMagnifierAt(float x, float y) {
    if (mapHandle != 0) {
      nativeDisplayMagnifierAt(mapHandle, x, y);
    }
  }

  public void toggleMagnifier(boolean show) {
    if (mapHandle != 0) {
      nativeToggleMagnifier(mapHandle, show);
    }
  }

  /**
   * Passed straight to the native map; does nothing after release.
   */
  public void setInteracting(boolean interating) {
    if (mapHandle != 0) {
      nativeSetInteracting(mapHandle, interating);
    }
  }

  public void setSelectionColorWidth(int selectionColorWidth) {
    if (mapHandle != 0) {
      nativeSetSelectionColorWidth(mapHandle, selectionColorWidth);
    }
  }

  public void setMaxScale(double scale) {
    if (mapHandle != 0) {
      nativeSetMaxScale(mapHandle, scale);
    }
  }

  /**
   * Returns 0 rather than NaN after release, as getMinScale does.
   */
  public double getMaxScale() {
    if (mapHandle != 0) {

      return nativeGetMaxScale(mapHandle);
    }
    return 0d;
  }

  public void setMinScale(double scale) {
    if (mapHandle != 0) {
      nativeSetMinScale(mapHandle, scale);
    }
  }

  public double getMinScale() {
    if (mapHandle != 0) {
      return nativeGetMinScale(mapHandle);
    }
    return 0d;
  }

  /**
   * Used by requestRender(false) when a previous extent has been recorded.
   */
  void setAnimationListener(MapAnimationListener listener) {
    this.animationListener = listener;
  }

  // Native methods
  private native long nativeMapCreate(String cachePath, int width, int height, float dpi, boolean enablePBuffer);

  /**
   * Its handle is passed to the pause, unpause and render calls.
   */
  private native long nativeDeviceCreate();

  native void nativeSetAnimating(long handle, boolean mapIsAnimating);

  /**
   * Returns {code, wkt}, as read by getSpatialReference.
   */
  native String[] nativeMapGetSpatialReference(long lockHandle);

  private native void nativeMapPause(long lockHandle, boolean disposeContext, long deviceHandle);

  private native void nativeMapUnPause(long lockHandle, long deviceHandle);

  native int nativeMapAddLayer(long mapHandle, long layerHandle, int index);

  native void nativeMapSetExtent(long mapHandle, double minX, double minY, double maxX, double maxY);

  native void nativeMapRemoveLayerAtIndex(long mapHandle, long layerHandle, int index);

  /**
   * onDrawFrame passes the handle returned by nativeLock rather than mapHandle.
   */
  private native void nativeMapRender(long lockHandle, long deviceHandle);

  private native void nativeMapPan(long lockHandle, float fromX, float fromY, boolean anim);

  private native void nativeMapRelease(long mapHandle);

  private native double nativeMapGetResolution(long lockHandle);

  private native void nativeMapZoom(long lockHandle, double scale);

  private native void nativeMapZoomAt(long lockHandle, double scale, float x, float y, boolean anim);

  /**
   * Returns the handle that nativeUnlock and nativeMapRender take; onDrawFrame gets it through
   * lockMap.
   */
  native long nativeLock(long mapHandle);

  native long nativeUnlock(long lockHandle);

  private native void nativeMapSetup(long lockHandle, int width, int height);

  private native void nativeMapSetScale(long lockHandle, double scale, boolean anim);

  private native double nativeMapGetScale(long lockHandle);

  private native void nativeMapSetScaleAt(long lockHandle, double scale, double x, double y);

  /**
   * Four values read as xmin, ymin, xmax, ymax by queryExtent and queryExtentPolygon.
   */
  native double[] nativeQueryExtent(long lockHandle);

  native float[] nativeMapToScreenPoint(long lockHandle, double x, double y);

  native double[] nativeMapToMapPoint(long lockHandle, float x, float y);

  native double[] nativeMapGetMapAnchor(long lockHandle);

  native void nativeMapSetMapAnchor(long lockHandle, double x, double y, boolean anim);

  native void nativeMapSetMaxExtent(long lockHandle, double minX, double minY, double maxX, double maxY);

  native double[] nativeMapGetMaxExtent(long lockHandle);

  native void nativeSetBackground(long lockHandle, int[] topColor, int[] bottomColor, float ditherX,
      float ditherY);

  native boolean nativeSetSpatialReference(long lockHandle, int arcgis, String wkt, double minX, double minY,
      double maxX, double maxY);

  private native void nativeMapSetResolution(long lockHandle, double resolution, boolean anim);

  private native void nativeMapSetResolutionAt(long lockHandle, double resolution, float x, float y, boolean anim);

  native void nativeMapSetOrientationAt(long lockHandle, double angle, float x, float y, boolean anim);

  native void nativeMapSetOrientation(long lockHandle, double angle, boolean anim);

  native double nativeMapGetOrientation(long lockHandle);

  native void nativeForceRedraw(long mapHandle);

  native long nativeGetGPSLayer(long lockHandle);

  native int nativeMapGetLayerCount(long lockHandle);

  native void nativeSetMinResolution(long lockHandle, double resolution);

  native void nativeSetMaxResolution(long lockHandle, double resolution);

  native double nativeGetMinResolution(long lockHandle);

  native double nativeGetMaxResolution(long lockHandle);

  native void nativeEnableWrapAround(long lockHandle);

  native void nativeDisableWrapAround(long lockHandle);
  
  native boolean nativeIsWrapAroundEnabled(long lockHandle);

  native void nativeToggleMagnifier(long lockHandle, boolean show);

  native void nativeInitMagnifier(long lockHandle, Bitmap left, Bitmap right);

  native void nativeDisplayMagnifierAt(long lockHandle, float x, float y);

  /**
   * Draws around the given center into the given bitmap; only onDrawFrame's off-screen branch
   * calls it, and it ignores the boolean result.
   */
  private native boolean nativeMapRenderToFile(long lockHandle, float centerX, float centerY, Bitmap bitmap,
      long deviceHandle);

  native void nativeSetInteracting(long lockHandle, boolean interating);

  native void nativeSetSelectionColorWidth(long lockHandle, int selectionColorWidth);

  native void nativeSetMaxScale(long lockHandle, double scale);

  native void nativeSetMinScale(long lockHandle, double scale);

  native double nativeGetMaxScale(long lockHandle);

  native double nativeGetMinScale(long lockHandle);

  // Use canvas to draw an image.
  native void nativeCreateGraphicImage(long handle, String symbol, int rgbaBackground, Bitmap swatch, byte[] shape);

  /**
   * Draws length symbol and shape pairs into the matching swatches in one call.
   */
  native void nativeCreateGraphicImages(long handle, int length, String[] symbols, Object[] shapes, int width,
      int height, int rgbaBackground, Bitmap[] swatches);

}
