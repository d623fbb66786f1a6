package com.hp.jcore.framework;

import com.hp.jcore.security.SocketFactoryIF;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Stand-in for the host framework: a remote object exported when it is built,
 * on the given port and, where given, through the host's socket factories.
 */
public class JCoreUnicastRemoteObject extends UnicastRemoteObject
{
  protected JCoreUnicastRemoteObject(int port) throws RemoteException
  {
    super(port);
  }

  protected JCoreUnicastRemoteObject(int port, SocketFactoryIF csf, SocketFactoryIF ssf) throws RemoteException
  {
    super(port, csf, ssf);
  }
}
