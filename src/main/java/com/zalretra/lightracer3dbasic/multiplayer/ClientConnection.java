package com.zalretra.lightracer3dbasic.multiplayer;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * A client connected to the host's control socket, whose streams carry serialized objects.
 */
public class ClientConnection extends ClientDataConnection
{
  public ClientConnection(Socket socket, ObjectOutputStream objOut, ObjectInputStream objIn,
      Thread messageHandlerThread, int clientPos)
  {
    // The socket, streams, handler thread and clientPos are all kept by ClientDataConnection.
    super(socket, objOut, objIn, messageHandlerThread, clientPos);
  }

  /**
   * The stream that messages and configurations are written to; null after close.
   */
  @Override
  public ObjectOutputStream getObjOut()
  {
    // The constructor takes an ObjectOutputStream, which the cast expects, and a null passes
    // through it.
    return (ObjectOutputStream)super.getObjOut();
  }
}
