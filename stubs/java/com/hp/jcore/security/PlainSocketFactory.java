package com.hp.jcore.security;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the host framework: a socket factory of plain sockets.
 */
public class PlainSocketFactory implements SocketFactoryIF, Serializable
{
  private static final long serialVersionUID = 1L;

  public Socket createSocket(String host, int port) throws IOException
  {
    return new Socket(host, port);
  }

  public ServerSocket createServerSocket(int port) throws IOException
  {
    return new ServerSocket(port);
  }
}
