package com.hp.jcore.framework;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;

/**
 * Stand-in for the host framework: a component that serves one remote interface.
 */
public abstract class ServerComponent
{
  protected ComponentInfo compInfo;
  protected ComponentMgr mgr;

  public abstract String getName();

  public abstract Remote getServerInterface();

  public void initialize(ComponentInfo compInfo, ComponentMgr mgr)
  {
    this.compInfo = compInfo;
    this.mgr = mgr;
  }

  /**
   * Unexports the server interface, so that no further call reaches it.
   */
  public void shutdown()
  {
    Remote server = getServerInterface();
    if (server == null)
      return;
    try
    {
      UnicastRemoteObject.unexportObject(server, true);
    }
    catch (NoSuchObjectException e)
    {
      // not exported: nothing to stop
    }
  }
}
