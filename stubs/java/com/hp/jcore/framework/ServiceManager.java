package com.hp.jcore.framework;

/**
 * Stand-in for the host framework: the port remote objects are exported on,
 * from system property jcore.remotePort; 0 (any free port) when unset.
 */
public class ServiceManager
{
  public static int getSuggestedRemotePort()
  {
    return Integer.getInteger("jcore.remotePort", 0);
  }
}
