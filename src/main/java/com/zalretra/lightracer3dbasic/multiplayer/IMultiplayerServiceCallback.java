/*
 * Defines the events a multiplayer service reports to its client and carries them over Binder. The
 * Proxy side turns each call into a Parcel holding the interface token and the arguments, and
 * sends it one-way under its transaction code. The Stub side checks the token, reads the arguments
 * back in the same order and calls the matching abstract method, which a subclass implements.
 * asInterface picks between the two: an in-process Stub is returned directly, and anything else is
 * wrapped in a Proxy. Writer and reader must agree on both the codes and the field order.
 */
package com.zalretra.lightracer3dbasic.multiplayer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback provided to MultiplayerService.  The callbacks are invoked to inform the client about
 * events and status from the multiplayer system.
 */
public interface IMultiplayerServiceCallback extends IInterface
{
  /** Local stub implementation */
  public static abstract class Stub extends Binder implements
      IMultiplayerServiceCallback
  {
    /* Public constructor */
    public Stub()
    {
      super();
      // Registering this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
      // hand it straight back to callers in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }

    /* Internal descriptor */
    private static final String DESCRIPTOR = "com.zalretra.lightracer3dbasic.multiplayer.IMultiplayerServiceCallback";

    /* Cast and return the appropriate interface implementation */
    public static IMultiplayerServiceCallback asInterface(IBinder obj)
    {
      // A null binder yields null rather than a Proxy around nothing.
      if ((obj == null))
      {
        return null;
      }
      // A local match needs no marshalling, so calls go straight to the Stub's methods.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IMultiplayerServiceCallback)))
      {
        return ((IMultiplayerServiceCallback)iin);
      }
      // Without a local match, every call is marshalled through a Proxy wrapping the binder.
      return new IMultiplayerServiceCallback.Stub.Proxy(obj);
    }

    /* Return this binder */
    public IBinder asBinder()
    {
      // The Stub is itself the Binder, so it returns itself.
      return this;
    }

    /* Transaction IDs */
    static final int TRANSACTION_onError                 = (IBinder.FIRST_CALL_TRANSACTION + 0);
    /**
     * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, with onError at offset 0. The
     * Proxy sends these same constants and onTransact switches on them, so inserting or reordering
     * one shifts every later code for both sides.
     */
    static final int TRANSACTION_onJoinSuccess           = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_gameConfigurationUpdated= (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_hostFound               = (IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_hostConnectionLost      = (IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_clientConnected         = (IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_clientConnectionLost    = (IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_gameStarting            = (IBinder.FIRST_CALL_TRANSACTION + 7);

    /* Dispatch transations to appropriate method */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {

      // Each case returns true once handled; codes not listed go to Binder's default handling
      // below.
      switch (code)
      {
        // Answers a request for the interface name. It is the only case that writes to reply,
        // since every Proxy call is one-way and passes no reply Parcel.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }

        case TRANSACTION_onError:
        {
          // Checks that the token the Proxy wrote first matches DESCRIPTOR before any argument is
          // read; a mismatch throws instead of dispatching.
          data.enforceInterface(DESCRIPTOR);
          java.lang.String _arg0;
          // A single string, which comes back null if the sender passed null.
          _arg0 = data.readString();
          this.onError(_arg0);
          return true;
        }
        
        // The handler receives the configuration the Proxy wrote: a leading 0 stands for null, 1
        // for a configuration whose fields follow in its writeToParcel order.
        case TRANSACTION_onJoinSuccess:
        {
          data.enforceInterface(DESCRIPTOR);
          MultiplayerGameConfiguration _arg0 = null;
          if (data.readInt() != 0)
          {
            _arg0 = MultiplayerGameConfiguration.CREATOR.createFromParcel(data);
          }
          this.onJoinSuccess(_arg0);
          return true;
        }
        
        case TRANSACTION_gameConfigurationUpdated:
        {
          data.enforceInterface(DESCRIPTOR);
          MultiplayerGameConfiguration _arg0 = null;
          // Decoded exactly like onJoinSuccess: 0 gives a null configuration, and 1 means its
          // fields follow.
          if (data.readInt() != 0)
          {
            _arg0 = MultiplayerGameConfiguration.CREATOR.createFromParcel(data);
          }
          this.gameConfigurationUpdated(_arg0);
          return true;
        }

        case TRANSACTION_hostFound:
        {
          data.enforceInterface(DESCRIPTOR);
          java.lang.String _arg0;
          // Reads IP address, then version, then name, mirroring the Proxy's writes. The two
          // strings are told apart only by position, so swapping the reads would silently exchange
          // address and name.
          _arg0 = data.readString();
          int _arg1;
          _arg1 = data.readInt();
          java.lang.String _arg2;
          _arg2 = data.readString();
          this.hostFound(_arg0, _arg1, _arg2);
          return true;
        }

        case TRANSACTION_hostConnectionLost:
        {
          data.enforceInterface(DESCRIPTOR);
          // Carries nothing beyond the interface token, so there is nothing to read.
          this.hostConnectionLost();
          return true;
        }

        case TRANSACTION_clientConnected:
        {
          data.enforceInterface(DESCRIPTOR);
          // The handler receives the client info the Proxy wrote: 0 for null, or 1 followed by its
          // name and IP strings.
          MultiplayerClientInfo _arg0 = null;
          if (data.readInt() != 0)
          {
            _arg0 = MultiplayerClientInfo.CREATOR.createFromParcel(data);
          }
          this.clientConnected(_arg0);
          return true;
        }
        
        case TRANSACTION_clientConnectionLost:
        {
          data.enforceInterface(DESCRIPTOR);
          // Uses the same 0 or 1 marker, followed by name and IP, as clientConnected.
          MultiplayerClientInfo _arg0 = null;
          if (data.readInt() != 0)
          {
            _arg0 = MultiplayerClientInfo.CREATOR.createFromParcel(data);
          }
          this.clientConnectionLost(_arg0);
          return true;
        }
        
        case TRANSACTION_gameStarting:
        {
          data.enforceInterface(DESCRIPTOR);
          this.gameStarting();
          return true;
        }

      }
      // Codes not matched above go to Binder's own handling, which returns false for unknown ones.
      return super.onTransact(code, data, reply, flags);
    }

    /* Local proxy implementation */
    private static class Proxy implements IMultiplayerServiceCallback
    {
      /**
       * The remote binder every call is sent through; it is also what asBinder hands out.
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
        // Returns the same name the Stub checks with enforceInterface.
        return DESCRIPTOR;
      }

      @Override
      public void onError(String errorText) throws RemoteException
      {
        // Parcels come from a shared pool; recycling in finally returns this one even when
        // transact throws.
        Parcel _data = Parcel.obtain();
        try
        {
          // The token must be written first because the receiver's enforceInterface reads it
          // before anything else.
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(errorText);
          // FLAG_ONEWAY sends without waiting for the handler to run, so no reply Parcel is used
          // and nothing the callback does comes back to this caller.
          mRemote.transact(Stub.TRANSACTION_onError, _data, null,
                  IBinder.FLAG_ONEWAY);
        }
        finally
        {
          _data.recycle();
        }
      }
      
      @Override
      public void onJoinSuccess(MultiplayerGameConfiguration mpGameConfig) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Worked case: a configuration is sent as 1 followed by its eleven fields, from hostName
          // to state. Null is sent as a lone 0, which the receiver turns back into null.
          if (mpGameConfig != null)
          {
            _data.writeInt(1);
            // The flags value is passed through, but the configuration's writeToParcel does not
            // use it.
            mpGameConfig.writeToParcel(_data, 0);
          }
          else
          {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_onJoinSuccess, _data, null,
                  IBinder.FLAG_ONEWAY);
        }
        finally
        {
          _data.recycle();
        }
      }
      
      @Override
      public void gameConfigurationUpdated(MultiplayerGameConfiguration mpGameConfig) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Encoded exactly as in onJoinSuccess; only the transaction code differs.
          if (mpGameConfig != null)
          {
            _data.writeInt(1);
            mpGameConfig.writeToParcel(_data, 0);
          }
          else
          {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_gameConfigurationUpdated, _data, null,
                  IBinder.FLAG_ONEWAY);
        }
        finally
        {
          _data.recycle();
        }
      }

      @Override
      public void hostFound(String ipAddress, int version, String name) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          // This order (IP, version, name) is the one onTransact reads back.
          _data.writeString(ipAddress);
          _data.writeInt(version);
          _data.writeString(name);
          mRemote.transact(Stub.TRANSACTION_hostFound, _data, null,
                  IBinder.FLAG_ONEWAY);
        }
        finally
        {
          _data.recycle();
        }
      }

      @Override
      public void hostConnectionLost() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          // No arguments: the token alone identifies the event.
          mRemote.transact(Stub.TRANSACTION_hostConnectionLost, _data, null,
                  IBinder.FLAG_ONEWAY);
        }
        finally
        {
          _data.recycle();
        }
      }
      
      @Override
      public void clientConnected(MultiplayerClientInfo clientInfo) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The marker lets a null client info make the trip, since writeToParcel cannot be called
          // on null.
          if (clientInfo != null)
          {
            _data.writeInt(1);
            clientInfo.writeToParcel(_data, 0);
          }
          else
          {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_clientConnected, _data, null,
                  IBinder.FLAG_ONEWAY);
        }
        finally
        {
          _data.recycle();
        }
      }
      
      @Override
      public void clientConnectionLost(MultiplayerClientInfo clientInfo) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (clientInfo != null)
          {
            _data.writeInt(1);
            clientInfo.writeToParcel(_data, 0);
          }
          else
          {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_clientConnectionLost, _data, null,
                  IBinder.FLAG_ONEWAY);
        }
        finally
        {
          _data.recycle();
        }
      }
      
      @Override
      public void gameStarting() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try
        {
          // Only the token is written, matching the empty read in onTransact.
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_gameStarting, _data, null,
                  IBinder.FLAG_ONEWAY);
        }
        finally
        {
          _data.recycle();
        }
      }
  
    }

  }
  
  /**
   * A requested operation failed
   * @param error
   * @throws RemoteException
   */
  public void onError(String error) throws RemoteException;

  /**
   * A join operation was successful.  Provide the game configuration to the client.
   * @param mpGameConfig
   * @throws RemoteException
   */
  public void onJoinSuccess(MultiplayerGameConfiguration mpGameConfig) throws RemoteException;

  /**
   * The game configuration has been updated.  Provide the updated configuration to the client.
   * @param mpGameConfig
   * @throws RemoteException
   */
  public void gameConfigurationUpdated(MultiplayerGameConfiguration mpGameConfig) throws RemoteException;

  /**
   * A host was found during discovery
   * @param ipAddress
   * @param version
   * @param hostName
   * @throws RemoteException
   */
  public void hostFound(String ipAddress, int version, String hostName) throws RemoteException;
  
  /**
   * The current connection to the host was lost.
   * @throws RemoteException
   */
  public void hostConnectionLost() throws RemoteException;
  
  /**
   * A client has connected.
   * @param clientInfo
   * @throws RemoteException
   */
  public void clientConnected(MultiplayerClientInfo clientInfo) throws RemoteException;
  
  /**
   * A client connection has been lost.
   * @param clientInfo
   * @throws RemoteException
   */
  public void clientConnectionLost(MultiplayerClientInfo clientInfo) throws RemoteException;
  
  /**
   * The game is starting
   * @throws RemoteException
   */
  public void gameStarting() throws RemoteException;
  
}
