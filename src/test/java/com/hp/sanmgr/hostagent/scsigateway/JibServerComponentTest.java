/*
 * Drives JibServerComponent the way the host does: initialize, use its server interface, then shut
 * down. Each test gets a fresh component, and stop shuts it down afterwards. The tests cover a
 * normal start, a start with user.dir pointing at an empty directory, export through a socket
 * factory named by a system property, and calls refused after shutdown.
 */
package com.hp.sanmgr.hostagent.scsigateway;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.framework.StatusContainer;
import com.hp.jcore.security.PlainSocketFactory;
import com.hp.sanmgr.hostagent.JibAccess;

import java.nio.file.Path;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The component as the host joins it: start, broken start, socket factory and stop.
 */
class JibServerComponentTest
{
  private final JibServerComponent component = new JibServerComponent();

  @AfterEach
  void stop()
  {
    component.shutdown();
  }

  @Test
  void startServesTheGateway() throws Exception
  {
    // The status is read straight from the local object, without RMI; the test expects general
    // status 2 and message code 2302.
    component.initialize(new ComponentInfo(), new ComponentMgr());
    assertEquals("ScsiGateway", component.getName());
    StatusContainer status = ((JibAccess)component.getServerInterface()).getComponentStatus(false);
    assertEquals(2, status.getGeneralStatus());
    assertArrayEquals(new String[] {"2302"}, status.getMessage());
  }

  @Test
  void missingLibraryLeavesTheGatewayBroken(@TempDir Path dir) throws Exception
  {
    String userDir = System.getProperty("user.dir");
    // The property is restored in finally, so a failed initialize cannot leave later tests running
    // from the temp directory.
    System.setProperty("user.dir", dir.toString());
    try
    {
      component.initialize(new ComponentInfo(), new ComponentMgr());
    }
    finally
    {
      System.setProperty("user.dir", userDir);
    }
    JibAccess gateway = (JibAccess)component.getServerInterface();
    StatusContainer status = gateway.getComponentStatus(false);
    assertEquals(4, status.getGeneralStatus());
    assertArrayEquals(new String[] {"2304"}, status.getMessage());
    // The broken component stays reachable for status queries, but gateway calls fail with this
    // message.
    RemoteException e = assertThrows(RemoteException.class, () -> gateway.open("x"));
    assertEquals("Gateway in BROKEN state", e.getMessage());
  }

  @Test
  void hostSocketFactoryServesTheGateway() throws Exception
  {
    // ComponentMgr.getSocketFactory reads this property during initialize, so it is cleared right
    // after and later tests export without it.
    System.setProperty("jcore.socketFactory", PlainSocketFactory.class.getName());
    try
    {
      component.initialize(new ComponentInfo(), new ComponentMgr());
    }
    finally
    {
      System.clearProperty("jcore.socketFactory");
    }
    JibAccess stub = (JibAccess)RemoteObject.toStub(component.getServerInterface());
    // The exported stub's toString names its client socket factory, which shows the factory was
    // used.
    assertTrue(stub.toString().contains(PlainSocketFactory.class.getName()), stub.toString());
    assertEquals(60000, stub.getSuggestedTimeout());
  }

  @Test
  void shutdownRefusesCalls() throws Exception
  {
    component.initialize(new ComponentInfo(), new ComponentMgr());
    JibAccess stub = (JibAccess)RemoteObject.toStub(component.getServerInterface());
    assertEquals(60000, stub.getSuggestedTimeout());
    component.shutdown();
    // After shutdown the object is unexported, so the same stub's next call fails with a
    // RemoteException.
    assertThrows(RemoteException.class, stub::getSuggestedTimeout);
  }
}
