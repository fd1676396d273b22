package com.zalretra.lightracer3dbasic.multiplayer;

import android.os.RemoteException;

/**
 * An empty stub implementation provided so clients don't have to implement all the methods in
 * IMultiplayerServiceCallback.
 */
public class MultiplayerCallbackAdapter extends IMultiplayerServiceCallback.Stub
{

  /**
   * Callers override only the events they need. The class is concrete, so it can also serve as a
   * callback that ignores every event.
   */
  @Override
  public void onError(String errorText) throws RemoteException
  {
    // Empty placeholder implementation.  For clients to override if they care about errors.
  }

  @Override
  public void onJoinSuccess(MultiplayerGameConfiguration mpGameConfig) throws RemoteException
  {
    // Empty placeholder implementation.
  }

  @Override
  public void gameConfigurationUpdated(MultiplayerGameConfiguration mpGameConfig) throws RemoteException
  {
    // Empty placeholder implementation.
  }

  @Override
  public void hostFound(String ipAddress, int version, String name) throws RemoteException
  {
    // Empty placeholder implementation.
  }

  @Override
  public void hostConnectionLost() throws RemoteException
  {
    // Empty placeholder implementation.
  }

  @Override
  public void clientConnected(MultiplayerClientInfo clientInfo) throws RemoteException
  {
    // Empty placeholder implementation.
  }

  @Override
  public void clientConnectionLost(MultiplayerClientInfo clientInfo) throws RemoteException
  {
    // Empty placeholder implementation.
  }

  @Override
  public void gameStarting() throws RemoteException
  {
    // Empty placeholder implementation.
  }
}
