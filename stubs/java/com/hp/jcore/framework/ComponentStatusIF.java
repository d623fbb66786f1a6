package com.hp.jcore.framework;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Stand-in for the host framework: a component server that reports its status.
 */
public interface ComponentStatusIF extends Remote
{
  StatusContainer getComponentStatus(boolean flag) throws RemoteException;
}
