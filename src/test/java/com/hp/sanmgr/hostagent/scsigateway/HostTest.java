/*
 * Starts the gateway the way its users do, in a child JVM running ComponentMgr with
 * JibServerComponent, and then calls it over RMI from the test JVM. startHost waits for the host's
 * bind line, then looks up the stub that every test shares. The tests cover the stub path, the
 * skeleton refusing a wrongly typed argument, and the debug log the host writes to the stderr file
 * in the shared temp directory.
 */
package com.hp.sanmgr.hostagent.scsigateway;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.sanmgr.hostagent.JibAccess;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.UnmarshalException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteRef;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The host started as its users start it, in its own JVM, and called from this one.
 */
@Timeout(60)
class HostTest
{
  @TempDir
  static Path dir;

  private static Process host;
  private static JibAccess gateway;

  @BeforeAll
  static void startHost() throws Exception
  {
    // Binding port 0 lets the OS pick a free port; the socket is closed at once so that the
    // child's registry can take that port.
    int port;
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djava.rmi.server.hostname=127.0.0.1", "-Djcore.registryPort=" + port, "-cp", "classes",
        "com.hp.jcore.framework.ComponentMgr", JibServerComponent.class.getName());
    // Turns on the SGway debug lines that debugLogShowsCallsAndFailures looks for in the stderr
    // file.
    builder.environment().put("SGWAY_DEBUG", "1");
    host = builder.redirectError(dir.resolve("stderr").toFile()).start();
    // ComponentMgr prints this line only after rebind and the status query, so reading it also
    // waits until the gateway can be looked up.
    String line = new BufferedReader(new InputStreamReader(host.getInputStream())).readLine();
    assertEquals("ScsiGateway bound in the registry on port " + port + ", status 2 2302", line);
    gateway = (JibAccess)LocateRegistry.getRegistry("127.0.0.1", port).lookup("ScsiGateway");
  }

  @AfterAll
  static void stopHost() throws Exception
  {
    host.destroy();
    host.waitFor();
  }

  @Test
  void callsGoThroughTheStub() throws Exception
  {
    assertInstanceOf(JibServer_Stub.class, gateway);
    int handle = gateway.open(Files.write(dir.resolve("disk0"), new byte[512]).toString());
    byte[] block = new byte[512];
    block[7] = 7;
    // WRITE(10) of one block at LBA 0: byte 8 of the CDB holds the low byte of the transfer
    // length.
    assertEquals(0, gateway.scsi(handle, new byte[] {0x2a, 0, 0, 0, 0, 0, 0, 0, 1, 0}, 10, 10, block, 512,
                                 JibAccess.IO_WRITE));
    // READ(10) with a null buffer: the block comes back only through getDataBytes.
    assertEquals(0, gateway.scsi(handle, new byte[] {0x28, 0, 0, 0, 0, 0, 0, 0, 1, 0}, 10, 10, null, 512,
                                 JibAccess.IO_READ));
    assertArrayEquals(block, gateway.getDataBytes(handle));
    assertEquals(0, gateway.close(handle));
    assertEquals(2, gateway.getComponentStatus(true).getGeneralStatus());
    assertEquals(60000, gateway.getSuggestedTimeout());
  }

  @Test
  void skeletonRefusesOtherArgumentClasses() throws Exception
  {
    RemoteRef ref = ((RemoteObject)gateway).getRef();
    // Builds opnum 16 (open) by hand with the skeleton's hash, but writes an Integer where open
    // expects a String.
    RemoteCall call = ref.newCall((RemoteObject)gateway, new JibServer_Skel().getOperations(), 16,
                                  JibServer_Skel.interfaceHash);
    call.getOutputStream().writeObject(Integer.valueOf(1));
    Exception e = assertThrows(Exception.class, () -> ref.invoke(call));
    // The server's exception reaches this JVM wrapped, and its cause is the UnmarshalException the
    // skeleton raised while reading the argument.
    assertInstanceOf(UnmarshalException.class, e.getCause(), e.toString());
  }

  @Test
  void debugLogShowsCallsAndFailures() throws Exception
  {
    String disk = Files.write(dir.resolve("disk1"), new byte[512]).toString();
    int handle = gateway.open(disk);
    // Opcode 0xff is refused by the device, so scsi returns a negative value and the host logs
    // error 2.
    assertTrue(gateway.scsi(handle, new byte[] {(byte)0xff, 0, 0, 0, 0, 0}, 6, 10, null, 0, JibAccess.IO_NO_DATA) < 0);
    assertEquals(0, gateway.close(handle));
    String stderr = Files.readString(dir.resolve("stderr"));
    assertTrue(stderr.contains("SGway: open " + disk), stderr);
    assertTrue(stderr.contains("SGway: scsi " + disk + ": opcode 0xff"), stderr);
    assertTrue(stderr.contains("SGway: error 2: "), stderr);
    assertTrue(stderr.contains("SGway: close " + disk), stderr);
  }
}
