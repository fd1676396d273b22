package com.zalretra.lightracer3dbasic.multiplayer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface to MultiplayerService.  Screens bind to the service and use this to host a game, find
 * and join hosts, and follow the game configuration.
 */
public interface IMultiplayerService extends IInterface
{
  /** Local stub implementation */
  public static abstract class Stub extends Binder implements IMultiplayerService
  {
    /* Internal descriptor */
    private static final String DESCRIPTOR = "com.zalretra.lightracer3dbasic.multiplayer.IMultiplayerService";

    /* Public constructor */
    public Stub()
    {
      // Registers this object under DESCRIPTOR so that queryLocalInterface finds it within the
      // process.
      this.attachInterface(this, DESCRIPTOR);
    }

    /* Cast and return the appropriate interface implementation */
    public static IMultiplayerService asInterface(IBinder obj)
    {
      // A null binder gives a null interface.
      if ((obj == null))
      {
        return null;
      }
      // The service runs in the same process, so the binder normally is the Stub itself.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IMultiplayerService)))
      {
        return ((IMultiplayerService)iin);
      }
      // From another process, every call is marshalled through the Proxy.
      return new IMultiplayerService.Stub.Proxy(obj);
    }

    /* Return this binder */
    public IBinder asBinder()
    {
      return this;
    }

    /* Transaction IDs, shared by Stub and Proxy */
    static final int TRANSACTION_registerCallback        = (IBinder.FIRST_CALL_TRANSACTION + 0);
    /**
     * Each code is FIRST_CALL_TRANSACTION plus a fixed offset. Stub and Proxy must agree, so new
     * calls go at the end.
     */
    static final int TRANSACTION_unregisterCallback      = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_updateGameConfiguration = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_startGame               = (IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_getGameConfiguration    = (IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_endHosting              = (IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_joinGame                = (IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_disconnect              = (IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_listenForHosts          = (IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_getHostIp               = (IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_getPlayerNumber         = (IBinder.FIRST_CALL_TRANSACTION + 10);

    /* Dispatch transations to appropriate method */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
      switch (code)
      {
        // Answers the framework's query for the interface descriptor.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }

        case TRANSACTION_registerCallback:
        {
          // enforceInterface throws when the parcel's token is not this DESCRIPTOR, so each case
          // checks it first.
          data.enforceInterface(DESCRIPTOR);
          // The binder is turned back into a callback; a null binder gives a null callback.
          this.registerCallback(IMultiplayerServiceCallback.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_unregisterCallback:
        {
          data.enforceInterface(DESCRIPTOR);
          this.unregisterCallback(IMultiplayerServiceCallback.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_updateGameConfiguration:
        {
          // A leading 0 stands for a null configuration, 1 for one that follows.
          data.enforceInterface(DESCRIPTOR);
          MultiplayerGameConfiguration _arg0 = null;
          if (data.readInt() != 0)
          {
            _arg0 = MultiplayerGameConfiguration.CREATOR.createFromParcel(data);
          }
          this.updateGameConfiguration(_arg0);
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_startGame:
        {
          data.enforceInterface(DESCRIPTOR);
          this.startGame();
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_getGameConfiguration:
        {
          data.enforceInterface(DESCRIPTOR);
          MultiplayerGameConfiguration _result = this.getGameConfiguration();
          // writeNoException comes first because the Proxy calls readException before it reads the
          // result.
          reply.writeNoException();
          if (_result != null)
          {
            reply.writeInt(1);
            // This flag marks the parcel as a return value.
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else
          {
            reply.writeInt(0);
          }
          return true;
        }

        case TRANSACTION_endHosting:
        {
          data.enforceInterface(DESCRIPTOR);
          this.endHosting();
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_joinGame:
        {
          // IP address first, then the user name, as the Proxy writes them.
          data.enforceInterface(DESCRIPTOR);
          java.lang.String _arg0 = data.readString();
          java.lang.String _arg1 = data.readString();
          this.joinGame(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_disconnect:
        {
          data.enforceInterface(DESCRIPTOR);
          this.disconnect();
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_listenForHosts:
        {
          data.enforceInterface(DESCRIPTOR);
          this.listenForHosts();
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_getHostIp:
        {
          data.enforceInterface(DESCRIPTOR);
          java.lang.String _result = this.getHostIp();
          reply.writeNoException();
          // A null address is written as a null string and read back as null.
          reply.writeString(_result);
          return true;
        }

        case TRANSACTION_getPlayerNumber:
        {
          data.enforceInterface(DESCRIPTOR);
          int _result = this.getPlayerNumber();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
      }
      // Other codes go to Binder, which handles its own system transactions.
      return super.onTransact(code, data, reply, flags);
    }

    /* Local proxy implementation */
    private static class Proxy implements IMultiplayerService
    {
      /**
       * The remote binder that every call is sent through.
       */
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        mRemote = remote;
      }

      public IBinder asBinder()
      {
        return mRemote;
      }

      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      /**
       * Sends a call that carries no arguments and returns nothing, and waits for its reply so a
       * remote exception reaches the caller.
       */
      private void call(int code) throws RemoteException
      {
        // Pooled parcels go back in finally, even when transact throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flag 0 makes the call wait for the reply.
          mRemote.transact(code, _data, _reply, 0);
          // Rethrows here an exception that the service side reported.
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Callbacks travel as binders; the service side turns them back into callbacks.
       */
      private void callWithCallback(int code, IMultiplayerServiceCallback cb) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null callback is sent as a null binder.
          _data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
          mRemote.transact(code, _data, _reply, 0);
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void registerCallback(IMultiplayerServiceCallback cb) throws RemoteException
      {
        callWithCallback(Stub.TRANSACTION_registerCallback, cb);
      }

      @Override
      public void unregisterCallback(IMultiplayerServiceCallback cb) throws RemoteException
      {
        callWithCallback(Stub.TRANSACTION_unregisterCallback, cb);
      }

      @Override
      public void updateGameConfiguration(MultiplayerGameConfiguration mpGameConfig) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The leading 1 or 0 tells the Stub whether a configuration follows.
          if (mpGameConfig != null)
          {
            _data.writeInt(1);
            // Flag 0 marks it as an argument, not a return value.
            mpGameConfig.writeToParcel(_data, 0);
          }
          else
          {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_updateGameConfiguration, _data, _reply, 0);
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void startGame() throws RemoteException
      {
        call(Stub.TRANSACTION_startGame);
      }

      @Override
      public MultiplayerGameConfiguration getGameConfiguration() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        MultiplayerGameConfiguration _result;
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getGameConfiguration, _data, _reply, 0);
          _reply.readException();
          // The same 0 or 1 marker that the Stub writes before the configuration.
          if (_reply.readInt() != 0)
          {
            _result = MultiplayerGameConfiguration.CREATOR.createFromParcel(_reply);
          }
          else
          {
            _result = null;
          }
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override
      public void endHosting() throws RemoteException
      {
        call(Stub.TRANSACTION_endHosting);
      }

      @Override
      public void joinGame(String ip, String userName) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Written in the order the Stub reads them: address, then user name.
          _data.writeString(ip);
          _data.writeString(userName);
          mRemote.transact(Stub.TRANSACTION_joinGame, _data, _reply, 0);
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void disconnect() throws RemoteException
      {
        call(Stub.TRANSACTION_disconnect);
      }

      @Override
      public void listenForHosts() throws RemoteException
      {
        call(Stub.TRANSACTION_listenForHosts);
      }

      @Override
      public String getHostIp() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        java.lang.String _result;
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getHostIp, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override
      public int getPlayerNumber() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        int _result;
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getPlayerNumber, _data, _reply, 0);
          _reply.readException();
          // Read only after readException, since the Stub writes the result after
          // writeNoException.
          _result = _reply.readInt();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }

  }

  /**
   * Registers a callback for events from the service.
   * @param cb
   * @throws RemoteException
   */
  public void registerCallback(IMultiplayerServiceCallback cb) throws RemoteException;

  /**
   * Removes a callback registered earlier.
   * @param cb
   * @throws RemoteException
   */
  public void unregisterCallback(IMultiplayerServiceCallback cb) throws RemoteException;

  /**
   * Sets the hosted game's configuration.  The first call starts hosting.
   * @param mpGameConfig
   * @throws RemoteException
   */
  public void updateGameConfiguration(MultiplayerGameConfiguration mpGameConfig) throws RemoteException;

  /**
   * Tells the connected clients that the game is starting.
   * @throws RemoteException
   */
  public void startGame() throws RemoteException;

  /**
   * The configuration of the game being hosted or joined, or null if there is none.
   * @return the configuration
   * @throws RemoteException
   */
  public MultiplayerGameConfiguration getGameConfiguration() throws RemoteException;

  /**
   * Stops hosting and drops the connected clients.
   * @throws RemoteException
   */
  public void endHosting() throws RemoteException;

  /**
   * Joins the game hosted at the given address.
   * @param ip
   * @param userName
   * @throws RemoteException
   */
  public void joinGame(String ip, String userName) throws RemoteException;

  /**
   * Leaves the joined game.
   * @throws RemoteException
   */
  public void disconnect() throws RemoteException;

  /**
   * Starts listening for hosts announcing their games.
   * @throws RemoteException
   */
  public void listenForHosts() throws RemoteException;

  /**
   * The address of the host joined, or being joined.
   * @return the host's IP address
   * @throws RemoteException
   */
  public String getHostIp() throws RemoteException;

  /**
   * This device's player number: 1 while hosting, else the number the host gave.
   * @return the player number
   * @throws RemoteException
   */
  public int getPlayerNumber() throws RemoteException;

}
