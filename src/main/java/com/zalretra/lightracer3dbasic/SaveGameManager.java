package com.zalretra.lightracer3dbasic;

import android.content.Context;
import android.os.Bundle;

/**
 * Saved games are not supported; every method here is a no-op.
 */
public class SaveGameManager
{
	private Context context;

	public SaveGameManager(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Always false, so callers never offer to resume a saved game; restoreGame returns null to
	 * match.
	 */
	public boolean hasSaveGame()
	{
		return false;
	}
	
	public void saveGame(Bundle pauseBundle)
	{
		
	}
	
	public Bundle restoreGame()
	{
		return null;
	}
	
	public void clearSaveGame()
	{
		
	}
}
