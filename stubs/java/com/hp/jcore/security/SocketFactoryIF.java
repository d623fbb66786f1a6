package com.hp.jcore.security;

import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

/**
 * Stand-in for the host framework: the socket factory remote objects are exported with.
 */
public interface SocketFactoryIF extends RMIClientSocketFactory, RMIServerSocketFactory
{
}
