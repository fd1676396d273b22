/*
 * Holds one client connection's socket, the output and input streams on it, the thread handling
 * its messages and an int position, so they are passed around and torn down together. Every field
 * can be replaced through its setter.
 */
package com.zalretra.lightracer3dbasic.multiplayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ClientDataConnection
{
  private Socket            socket;
  private OutputStream      objOut;
  private InputStream       objIn;
  private Thread            messageHandlerThread;
  private int               clientPos;

  public ClientDataConnection(Socket socket, OutputStream objOut, InputStream objIn, Thread messageHandlerThread,
      int clientPos)
  {
    this.socket = socket;
    this.objOut = objOut;
    this.objIn = objIn;
    this.messageHandlerThread = messageHandlerThread;
    this.clientPos = clientPos;
  }

  public Socket getSocket()
  {
    return socket;
  }

  public void setSocket(Socket socket)
  {
    this.socket = socket;
  }

  public OutputStream getObjOut()
  {
    return objOut;
  }

  public void setObjOut(OutputStream objOut)
  {
    this.objOut = objOut;
  }

  public InputStream getObjIn()
  {
    return objIn;
  }

  public void setObjIn(InputStream objIn)
  {
    this.objIn = objIn;
  }

  public Thread getMessageHandlerThread()
  {
    return messageHandlerThread;
  }

  public void setMessageHandlerThread(Thread messageHandlerThread)
  {
    this.messageHandlerThread = messageHandlerThread;
  }

  public int getClientPos()
  {
    return clientPos;
  }

  public void setClientPos(int clientPos)
  {
    this.clientPos = clientPos;
  }

  public void close() throws IOException
  {
    // The streams are null-checked but the socket is not, so close() needs a non-null socket; if
    // an earlier close throws, the later closes and the nulling below are skipped.
    if (objIn != null)
      objIn.close();
    if (objOut != null)
      objOut.close();
    socket.close();
    // Only the reference is dropped here; the thread itself is not stopped or interrupted.
    messageHandlerThread = null;
    objOut = null;
    objIn = null;
  }

}
