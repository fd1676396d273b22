/*
 * Provides the OpenGL surface on which the game is drawn and links it to the game thread that runs
 * the world. Construction loads the game resources and creates the renderer with the graphics and
 * on-screen-button preferences. getThread creates the thread lazily and gives the renderer the
 * thread's world. Surface callbacks store the surface state and size and pass them to the thread;
 * release tears everything down in a fixed order.
 */
package com.zalretra.lightracer3dbasic;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

public class LightRacerView extends GLSurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "LightRacerView";
    
    /**
     * Remembered so a thread created later still learns whether the surface exists.
     */
    private boolean isSurfaceCreated;
    /**
     * Height and width stay 0 until the first surfaceChanged, and getThread forwards them only
     * when both are positive.
     */
    private int surfaceHeight;
    private int surfaceWidth;
    
    private WorldRenderer renderer;
    
    private GameResources gameResources;
    private LightRacerGameThread thread;
    
    public LightRacerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // A view inflated from a layout always uses solo mode.
        init(context, LightRacerConstants.MODE_SOLO);
    }
    
    /**
     * Used when the game mode is chosen in code rather than by a layout.
     */
    public LightRacerView(Context context, int mode) {
        super(context);
        
        init(context, mode);
    }
    
    private void init(Context context, int mode) {
        Log.d(TAG, "New Instance");
        
        setFocusable(true);
        setFocusableInTouchMode(true);
        
        // Registers this view for the surface callbacks that it overrides below.
        getHolder().addCallback(this);
        
        gameResources = new GameResources();
        gameResources.loadResources(context);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean advancedGraphicsEnabled = prefs.getBoolean(context.getString(R.string.key_pref_advanced_graphics), true);
        boolean screenButtonsEnabled = prefs.getBoolean(context.getString(R.string.key_pref_on_screen_buttons), true);
        
        renderer = new WorldRenderer(context, gameResources, mode, advancedGraphicsEnabled, screenButtonsEnabled);
        setRenderer(renderer);
        
        // Continuous mode has the renderer draw frames without waiting for requestRender calls.
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Vibration follows the view's pause and resume, with null checks in case resources were
        // not loaded.
        if (gameResources != null && gameResources.vibrationManager != null) {
            gameResources.vibrationManager.onResume();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        if (gameResources != null && gameResources.vibrationManager != null) {
            gameResources.vibrationManager.onPause();
        }
    }
    
    public void setAdvancedGraphicsEnabled(boolean enabled) {
        if (renderer != null) {
            renderer.setAdvancedGraphicsEnabled(enabled);
        }
    }
    
    public void setScreenButtonsEnabled(boolean enabled) {
        if (renderer != null) {
            renderer.setScreenButtonsEnabled(enabled);
        }
    }
    
    public LightRacerGameThread getThread() {
        // A new thread is made when none exists or when the previous one has finished, because a
        // finished Thread cannot be restarted.
        if (thread == null || !thread.isAlive()) {
            thread = new LightRacerGameThread(getContext(), gameResources);
            renderer.setWorld(thread.getWorld());
            // The new thread receives the stored surface state and size, since their callbacks may
            // already have fired before it existed.
            updateThreadSurfaceState();
            
            if (surfaceHeight > 0 && surfaceWidth > 0) {
                thread.setSurfaceSize(surfaceWidth, surfaceHeight);
            }
        }
        
        return thread;
    }
    
    public void pause() {
        if (thread != null) {
            thread.pause();
        }
    }
    
    public void unpause() {
        if (thread != null) {
            thread.unpause();
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
    }
    
    /* Callback invoked when the surface dimensions change. */
    public void surfaceChanged(SurfaceHolder holder, int format,
            int width, int height) {        
        super.surfaceChanged(holder, format, width, height);
        
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        
        // The size is also stored in fields so a thread created later in getThread gets it.
        thread.setSurfaceSize(width, height);
    }
    
    /*
     * Callback invoked when the Surface has been created and is ready to be
     * used.
     */
    public void surfaceCreated(SurfaceHolder holder) {        
        super.surfaceCreated(holder);
        
        isSurfaceCreated = true;
        
        updateThreadSurfaceState();
    }
    
    /*
     * Callback invoked when the Surface has been destroyed and must no longer
     * be touched.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {        
        super.surfaceDestroyed(holder);
        
        isSurfaceCreated = false;
        
        updateThreadSurfaceState();
    }
    
    private void updateThreadSurfaceState() {        
        if (thread != null) {
            thread.setSurfaceCreated(isSurfaceCreated);
        }
    }
    
    private void stopThread() {
        // Tell the thread to shut down and wait for it to finish
        if (thread != null) {
            Log.d(TAG, "Stopping Thread");
            
            boolean retry = true;
            thread.setRunning(false);
            
            // join is retried after each interrupt, so this only returns once the thread has
            // really ended.
            while (retry) {
                try {
                    thread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
            
            Log.d(TAG, "Thread Stopped");
        }
    }
    
    public boolean isRendererReady() {
        // Reports false after release, when renderer is null.
        return renderer == null ? false : renderer.isReady();    
    }
    
    public void release() {
        Log.d(TAG, "Releasing Resources");
        
        if (this.getHolder() != null) {
            // The callbacks are removed first so surface events during teardown do not reach a
            // thread that is being stopped.
            this.getHolder().removeCallback(this);
        }
        
        // The thread is stopped before the resources and renderer it uses are released.
        stopThread();
        
        thread = null;
        
        if (gameResources != null) {
            gameResources.release();
        }
        
        if (renderer != null) {
            renderer.release();
        }
        
        renderer = null;
        
    }
    
}
