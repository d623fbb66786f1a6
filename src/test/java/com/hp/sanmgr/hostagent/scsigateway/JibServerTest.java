/*
 * Calls JibServer directly, without RMI, through one component shared by every test. The calls run
 * against four-block disk files in a temp directory. Every test except gatewayFacts opens its own
 * file and closes its handle, so tests don't share device state. Each test checks one part of the
 * contract: handles, data transfer, argument checks, sense data and errors, device address, fixed
 * facts and the watchdog.
 */
package com.hp.sanmgr.hostagent.scsigateway;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.sanmgr.hostagent.JibAccess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gateway's calls through the C library, on the stand-in disk (stubs/sgdisk.c, preloaded).
 */
class JibServerTest
{
  private static final byte[] TEST_UNIT_READY = {0x00, 0, 0, 0, 0, 0};
  private static final byte[] READ_CAPACITY = {0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  private static final JibServerComponent component = new JibServerComponent();
  private static JibServer gateway;

  @TempDir
  static Path dir;

  @BeforeAll
  static void start()
  {
    component.initialize(new ComponentInfo(), new ComponentMgr());
    // The cast to the concrete class gives the tests the package-level m_watchDog,
    // m_handleLastUsed and jniGetFilename.
    gateway = (JibServer)component.getServerInterface();
  }

  @AfterAll
  static void stop()
  {
    component.shutdown();
  }

  /** A disk file of four blocks. */
  private static Path disk(String name) throws Exception
  {
    // 4 × 512 = 2048 zero bytes, so blocks 0 to 3 exist.
    return Files.write(dir.resolve(name), new byte[4 * 512]);
  }

  /** READ(10) or WRITE(10) of count blocks at lba. */
  private static byte[] readWrite(int opcode, int lba, int count)
  {
    // Byte 5 is the lowest byte of the big-endian LBA (bytes 2–5), and byte 8 the lowest of the
    // transfer length (bytes 7–8). So lba and count must stay below 256.
    return new byte[] {(byte)opcode, 0, 0, 0, 0, (byte)lba, 0, 0, (byte)count, 0};
  }

  @Test
  void openNamesAndClosesADevice() throws Exception
  {
    Path file = disk("disk0");
    int handle = gateway.open(file.toString());
    assertTrue(handle >= 0);
    assertEquals(file.toString(), gateway.getFilename(handle));
    assertEquals(0, gateway.close(handle));
    // A second close of the same handle returns -1 instead of throwing.
    assertEquals(-1, gateway.close(handle));

    // An empty name is rejected with an exception, while a missing file gives -1, with the error
    // text kept under handle -1.
    assertThrows(RemoteException.class, () -> gateway.open(""));
    assertEquals(-1, gateway.open(dir.resolve("missing").toString()));
    assertTrue(gateway.getLastErrorText(-1).contains("No such file"), gateway.getLastErrorText(-1));
  }

  @Test
  void writeThenReadBack() throws Exception
  {
    int handle = gateway.open(disk("disk1").toString());
    assertEquals(0, gateway.getMaxBufferSize(handle));
    assertEquals(0, gateway.scsi(handle, READ_CAPACITY, 10, 10, null, 8, JibAccess.IO_READ));
    // READ CAPACITY gives the last LBA as 3 and the block length as 0x200 = 512, which matches the
    // four blocks disk writes.
    assertArrayEquals(new byte[] {0, 0, 0, 3, 0, 0, 2, 0}, gateway.getDataBytes(handle));
    assertEquals(8, gateway.getMaxBufferSize(handle));

    byte[] written = new byte[1024];
    for (int i = 0; i < written.length; i++)
      written[i] = (byte)i;
    // Writes blocks 1 and 2, 1024 bytes of i mod 256; the test expects getDataBytes to be null
    // after a write.
    assertEquals(0, gateway.scsi(handle, readWrite(0x2a, 1, 2), 10, 10, written, 1024, JibAccess.IO_WRITE));
    assertNull(gateway.getDataBytes(handle));
    byte[] local = new byte[1024];
    assertEquals(0, gateway.scsi(handle, readWrite(0x28, 1, 2), 10, 10, local, 1024, JibAccess.IO_READ));
    assertArrayEquals(written, gateway.getDataBytes(handle));
    assertArrayEquals(written, local);
    assertEquals(1024, gateway.getDataBytesLength(handle));
    assertEquals(1024, gateway.getMaxBufferSize(handle));
    gateway.close(handle);
  }

  @Test
  void scsiRejectsBadArguments() throws Exception
  {
    int handle = gateway.open(disk("disk2").toString());
    // An io_direction of 3 is refused, like a null CDB, a null or short write buffer (100 < 512)
    // and handle -1.
    assertThrows(RemoteException.class, () -> gateway.scsi(handle, TEST_UNIT_READY, 6, 10, null, 0, 3));
    assertThrows(RemoteException.class, () -> gateway.scsi(handle, null, 6, 10, null, 0, JibAccess.IO_NO_DATA));
    assertThrows(RemoteException.class,
                 () -> gateway.scsi(handle, readWrite(0x2a, 0, 1), 10, 10, null, 512, JibAccess.IO_WRITE));
    assertThrows(RemoteException.class,
                 () -> gateway.scsi(handle, readWrite(0x2a, 0, 1), 10, 10, new byte[100], 512, JibAccess.IO_WRITE));
    assertThrows(RemoteException.class, () -> gateway.scsi(-1, TEST_UNIT_READY, 6, 10, null, 0, JibAccess.IO_NO_DATA));
    gateway.close(handle);
  }

  @Test
  void failingCommandKeepsSenseAndError() throws Exception
  {
    int handle = gateway.open(disk("disk3").toString());
    // In fixed-format sense data, byte 2's low nibble is the sense key and byte 12 the additional
    // sense code; the test expects key 5 and code 0x20.
    assertTrue(gateway.scsi(handle, new byte[] {(byte)0xff, 0, 0, 0, 0, 0}, 6, 10, null, 0, JibAccess.IO_NO_DATA) < 0);
    byte[] sense = gateway.getSenseBytes(handle);
    assertEquals(sense.length, gateway.getSenseBytesLength(handle));
    assertEquals(5, sense[2] & 0x0f);
    assertEquals(0x20, sense[12]);
    assertEquals(2, gateway.getLastError(handle));
    assertTrue(gateway.getLastErrorText(handle).contains("ASC 0x20"), gateway.getLastErrorText(handle));

    // LBA 3 with count 2 would also need block 4, past the last block 3, so the read fails with
    // code 0x21.
    assertTrue(gateway.scsi(handle, readWrite(0x28, 3, 2), 10, 10, null, 1024, JibAccess.IO_READ) < 0);
    assertEquals(0x21, gateway.getSenseBytes(handle)[12]);

    // A successful command clears the stored sense bytes and sets the last error back to 0.
    assertEquals(0, gateway.scsi(handle, TEST_UNIT_READY, 6, 10, null, 0, JibAccess.IO_NO_DATA));
    assertNull(gateway.getSenseBytes(handle));
    assertEquals(0, gateway.getLastError(handle));
    gateway.close(handle);
  }

  @Test
  void deviceAddressComesFromTheDevice() throws Exception
  {
    int handle = gateway.open(disk("c2t5d1").toString());
    // The values come from the name c2t5d1, giving bus 2, target 5 and LUN 1; after close each
    // getter returns -1.
    assertEquals(2, gateway.getBusId(handle));
    assertEquals(5, gateway.getTargetId(handle));
    assertEquals(1, gateway.getLunId(handle));
    gateway.close(handle);
    assertEquals(-1, gateway.getBusId(handle));
    assertEquals(-1, gateway.getTargetId(handle));
    assertEquals(-1, gateway.getLunId(handle));
  }

  @Test
  void gatewayFacts() throws Exception
  {
    assertTrue(gateway.getVersion().matches("SGway \\d+\\.\\d+"), gateway.getVersion());
    assertEquals(System.getProperty("os.name"), gateway.getHostType());
    // ping is expected to return the version and the host type joined by one space.
    assertEquals(gateway.getVersion() + " " + gateway.getHostType(), gateway.ping());
    assertEquals(60000, gateway.getSuggestedTimeout());
  }

  @Test
  void watchdogClosesIdleHandlesAndEnds() throws Exception
  {
    int idle = gateway.open(disk("disk4").toString());
    int busy = gateway.open(disk("disk5").toString());
    Thread watchDog = gateway.m_watchDog;
    assertTrue(watchDog.isAlive());
    // A last-used value of 1 lets the watchdog's next pass close the idle handle, while busy keeps
    // the value open gave it.
    gateway.m_handleLastUsed[idle] = 1;
    watchDog.interrupt();
    // Polls up to 100 × 50 ms, about 5 s, for the watchdog to close the idle handle.
    for (int i = 0; i < 100 && gateway.jniGetFilename(idle) != null; i++)
      Thread.sleep(50);
    assertNull(gateway.jniGetFilename(idle));
    assertNotNull(gateway.jniGetFilename(busy));

    gateway.close(busy);
    // With no handle left open, the interrupt is expected to end the thread, which also clears
    // m_watchDog.
    watchDog.interrupt();
    watchDog.join(5000);
    assertFalse(watchDog.isAlive());
    assertNull(gateway.m_watchDog);
  }
}
