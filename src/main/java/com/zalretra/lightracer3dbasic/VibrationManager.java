/*
 * Plays named vibration effects for game events through VibeSystem. The constructor starts
 * VibeSystem, loads an IVT effect file (a copy on external storage wins over the bundled asset),
 * then registers three fixed patterns by name. Each event method passes a name to playEffect,
 * which does nothing and returns 0 unless setEnabled(true) was called. onPause, onResume and
 * release forward lifecycle calls with the stored context; release clears that context, so the
 * other lifecycle calls belong before it.
 */
package com.zalretra.lightracer3dbasic;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.dortara.android.VibeSystem;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class VibrationManager
{
    private static final String TAG = "VibrationManager";
    
    private static final long TURN_VIBRATION_LENGTH = 25L;
    private static final long EXPLOSION_VIBRATION_LENGTH = 500L;
    
    /**
     * Only the first three names are paired with the static patterns below.
     */
    private static final String VIBE_NAME_TURN = "turn";
    private static final String VIBE_NAME_PLAYER_EXPLODE = "player explode";
    private static final String VIBE_NAME_ENEMY_EXPLODE = "enemy explode";
    private static final String VIBE_NAME_ITEM_PICKUP = "item pickup";
    private static final String VIBE_NAME_PORTAL = "portal";
    private static final String VIBE_NAME_TRAIL_DROP = "trail drop";
    
    /**
     * Rows pair with VIBRATION_NAMES by index: turn gets the short length, both explosions the
     * long one.
     */
    private static final long[][] VIBRATION_PATTERNS = new long[][]
    {
        { 0, TURN_VIBRATION_LENGTH },
        { 0, EXPLOSION_VIBRATION_LENGTH },
        { 0, EXPLOSION_VIBRATION_LENGTH }
    };

    private static final String[] VIBRATION_NAMES =
    {
        VIBE_NAME_TURN,
        VIBE_NAME_PLAYER_EXPLODE,
        VIBE_NAME_ENEMY_EXPLODE
    };

    private VibeSystem vibeSystem = null;

    /**
     * False until setEnabled is called, so nothing plays by default.
     */
    private boolean enabled;
    private Context context;
    
    public VibrationManager(Context context)
    {
        this.context = context;
        
        vibeSystem = new VibeSystem();
        vibeSystem.onCreate(context);

        // Each branch loads the same file name, whatever the device.
        if (vibeSystem.isGalaxy())
            vibeSystem.setEffects(loadIVT("lightracer3d_galaxys.ivt"));
        else if (Build.MODEL.equalsIgnoreCase("Behold II"))
            vibeSystem.setEffects(loadIVT("lightracer3d_galaxys.ivt"));
        else
            vibeSystem.setEffects(loadIVT("lightracer3d_galaxys.ivt"));
        
        // Add the static patterns
        vibeSystem.setEffects(VIBRATION_PATTERNS, VIBRATION_NAMES);
    }
    
    private byte[] loadIVT(String resourceName)
    {
        byte[] ivt;
        
        // A readable file of the same name in external storage takes precedence over the asset.
        File extStorageDir = Environment.getExternalStorageDirectory();
        File ivtFile = new File(extStorageDir.getAbsolutePath() + "/" + resourceName);
        
        Log.i(TAG, "Checking for presence of " + ivtFile);

        if (ivtFile.exists() && ivtFile.canRead())
        {
            Log.i(TAG, "Using IVT From " + ivtFile);
            
            // An IOException here falls through to loading the asset.
            try
            {
                InputStream iStream = new FileInputStream(ivtFile);

                ivt = readInputStream(iStream);
                
                return ivt;
            }
            catch (IOException e)
            {
            }
        }
        
        try
        {
            InputStream iStream = context.getAssets().open(resourceName);

            ivt = readInputStream(iStream);
        }
        catch (IOException e)
        {
            // On failure an empty array is returned rather than an exception.
            Log.e(TAG, "Error loading IVT from assets " + resourceName);

            ivt = new byte[0];
        }
        
        return ivt;
    }
    
    /**
     * Reads the whole stream into one array; the caller passes ownership of the stream, which is
     * closed after a full read.
     */
    private byte[] readInputStream(InputStream iStream) throws IOException
    {
        byte[] ivt;
        
        // The array size comes from available(), and readFully reads until it is filled.
        int size = iStream.available();
        
        ivt = new byte[size];
        
        new DataInputStream(iStream).readFully(ivt);
        
        iStream.close();
        
        return ivt;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    public void turn()
    {
        playEffect(VIBE_NAME_TURN);
    }
    
    public void enemyExplode()
    {
        playEffect(VIBE_NAME_ENEMY_EXPLODE);
    }
    
    public void playerExplode()
    {
        playEffect(VIBE_NAME_PLAYER_EXPLODE);
    }
    
    public void itemPickup()
    {
        playEffect(VIBE_NAME_ITEM_PICKUP);
    }
    
    public void portal()
    {
        playEffect(VIBE_NAME_PORTAL);
    }

    public void trailDrop()
    {
        playEffect(VIBE_NAME_TRAIL_DROP);
    }

    /**
     * Returns VibeSystem's result, or 0 when disabled; the event methods ignore it.
     */
    private int playEffect(String effectName)
    {
        return enabled ? vibeSystem.playEffect(effectName) : 0;
    }

    public void onPause()
    {
        vibeSystem.onPause(context);
    }
    
    public void onResume()
    {
        vibeSystem.onResume(context);
    }
    
    /**
     * Shuts VibeSystem down and drops the context, so onPause and onResume must not follow.
     */
    public void release()
    {
        vibeSystem.onDestroy(context);
        
        context = null;
    }
}
