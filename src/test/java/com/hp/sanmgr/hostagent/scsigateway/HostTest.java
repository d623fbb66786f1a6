package com.hp.sanmgr.hostagent.scsigateway;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.sanmgr.hostagent.JibAccess;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The host started as its users start it, in its own JVM, and called from this one.
 */
class HostTest
{
  @Test
  @Timeout(60)
  void startedHostServesCallersAndLogs(@TempDir Path dir) throws Exception
  {
    int port;
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    Path disk = Files.write(dir.resolve("disk"), new byte[512]);
    Path log = dir.resolve("stderr");
    ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djava.rmi.server.hostname=127.0.0.1", "-Djcore.registryPort=" + port, "-cp", "classes",
        "com.hp.jcore.framework.ComponentMgr", JibServerComponent.class.getName());
    builder.environment().put("SGWAY_DEBUG", "1");
    Process host = builder.redirectError(log.toFile()).start();
    try
    {
      String line = new BufferedReader(new InputStreamReader(host.getInputStream())).readLine();
      assertEquals("ScsiGateway bound in the registry on port " + port + ", status 2 2302", line);

      JibAccess gateway = (JibAccess)LocateRegistry.getRegistry("127.0.0.1", port).lookup("ScsiGateway");
      int handle = gateway.open(disk.toString());
      assertTrue(gateway.scsi(handle, new byte[] {(byte)0xff, 0, 0, 0, 0, 0}, 6, 10, null, 0, JibAccess.IO_NO_DATA) < 0);
      assertEquals(0, gateway.close(handle));
    }
    finally
    {
      host.destroy();
      host.waitFor();
    }
    String stderr = Files.readString(log);
    assertTrue(stderr.contains("SGway: open " + disk), stderr);
    assertTrue(stderr.contains("SGway: scsi " + disk + ": opcode 0xff"), stderr);
    assertTrue(stderr.contains("SGway: error 2: "), stderr);
    assertTrue(stderr.contains("SGway: close " + disk), stderr);
  }
}
