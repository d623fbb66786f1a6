/*
 * Turns each JibAccess and ComponentStatusIF call into an RMI 1.1 call that JibServer_Skel can
 * dispatch, so a client can use the gateway without the remote class. Every public method hands
 * invoke three things: its operation number, a lambda that writes its arguments and a lambda that
 * reads its one return value. invoke then runs the call in a fixed order: newCall, write the
 * arguments, invoke, read the result, done. The operation numbers 0 to 18 follow the method names
 * in alphabetical order, from close to scsi. Each number must match an entry in the skeleton's
 * operations table.
 */
package com.hp.sanmgr.hostagent.scsigateway;

import com.hp.jcore.framework.ComponentStatusIF;
import com.hp.jcore.framework.StatusContainer;
import com.hp.sanmgr.hostagent.JibAccess;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/**
 * The client half of the RMI 1.1 call protocol for JibServer: each call carries the skeleton's
 * operation number and interface hash, so that JibServer_Skel dispatches it.
 */
public final class JibServer_Stub extends RemoteStub implements JibAccess, ComponentStatusIF
{
  private static final long serialVersionUID = 2L;

  /**
   * The skeleton's own table, so that the operation numbers below cannot drift from the ones
   * dispatch switches on; every call also sends the skeleton's interface hash.
   */
  private static final Operation[] operations = new JibServer_Skel().getOperations();

  /**
   * Writes a call's arguments in the order the skeleton reads them.
   */
  private interface Arguments
  {
    void write(ObjectOutput out) throws IOException;
  }

  /**
   * Reads a call's result the way the skeleton writes it.
   */
  private interface Result<T>
  {
    T read(ObjectInput in) throws IOException, ClassNotFoundException;
  }

  /**
   * Used by the four calls that take no argument (getHostType, getSuggestedTimeout, getVersion,
   * ping); the call still goes out, only with an empty argument stream.
   */
  private static final Arguments NO_ARGUMENTS = out -> {};

  /**
   * The RMI runtime builds the stub with the reference of the exported JibServer; every call goes
   * through the inherited ref.
   */
  public JibServer_Stub(RemoteRef ref)
  {
    super(ref);
  }

  /**
   * Returns whatever the result reader yields, boxed as T, which the int and long methods unbox.
   * Failures to write the arguments become MarshalException and failures to read the result become
   * UnmarshalException. Both are RemoteExceptions, so the outer catch passes them through
   * unchanged. Runtime exceptions also pass through unchanged. Any other checked exception is
   * wrapped in UnexpectedException, so callers only ever see RemoteException or a runtime
   * exception.
   */
  private <T> T invoke(int opnum, Arguments arguments, Result<T> result) throws RemoteException
  {
    try {
      // The interface hash and opnum together pick the skeleton method; with a mismatched hash the
      // server refuses the call.
      RemoteCall call = ref.newCall(this, operations, opnum, JibServer_Skel.interfaceHash);
      try {
        arguments.write(call.getOutputStream());
      } catch (IOException e) {
        throw new MarshalException("error marshalling arguments", e);
      }
      // Exceptions the server threw, its argument filter's included, come back from invoke.
      ref.invoke(call);
      try {
        // The result must be read before done, because done releases the call's connection and
        // stream.
        return result.read(call.getInputStream());
      } catch (IOException | ClassNotFoundException e) {
        throw new UnmarshalException("error unmarshalling return", e);
      } finally {
        ref.done(call);
      }
    } catch (RuntimeException | RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public int close(int handle) throws RemoteException
  {
    return invoke(0, out -> out.writeInt(handle), ObjectInput::readInt);
  }

  public int getBusId(int handle) throws RemoteException
  {
    return invoke(1, out -> out.writeInt(handle), ObjectInput::readInt);
  }

  public StatusContainer getComponentStatus(boolean flag) throws RemoteException
  {
    // readObject may return any serialized class, so a wrong type here shows up as
    // ClassCastException, which invoke rethrows unwrapped.
    return invoke(2, out -> out.writeBoolean(flag), in -> (StatusContainer)in.readObject());
  }

  public byte[] getDataBytes(int handle) throws RemoteException
  {
    // The array goes as a whole serialized object and may come back null; the test expects null
    // after a write.
    return invoke(3, out -> out.writeInt(handle), in -> (byte[])in.readObject());
  }

  public int getDataBytesLength(int handle) throws RemoteException
  {
    return invoke(4, out -> out.writeInt(handle), ObjectInput::readInt);
  }

  public String getFilename(int handle) throws RemoteException
  {
    return invoke(5, out -> out.writeInt(handle), in -> (String)in.readObject());
  }

  public String getHostType() throws RemoteException
  {
    return invoke(6, NO_ARGUMENTS, in -> (String)in.readObject());
  }

  public int getLastError(int handle) throws RemoteException
  {
    return invoke(7, out -> out.writeInt(handle), ObjectInput::readInt);
  }

  public String getLastErrorText(int handle) throws RemoteException
  {
    return invoke(8, out -> out.writeInt(handle), in -> (String)in.readObject());
  }

  public int getLunId(int handle) throws RemoteException
  {
    return invoke(9, out -> out.writeInt(handle), ObjectInput::readInt);
  }

  public int getMaxBufferSize(int handle) throws RemoteException
  {
    return invoke(10, out -> out.writeInt(handle), ObjectInput::readInt);
  }

  public byte[] getSenseBytes(int handle) throws RemoteException
  {
    return invoke(11, out -> out.writeInt(handle), in -> (byte[])in.readObject());
  }

  public int getSenseBytesLength(int handle) throws RemoteException
  {
    return invoke(12, out -> out.writeInt(handle), ObjectInput::readInt);
  }

  public long getSuggestedTimeout() throws RemoteException
  {
    // Read with readLong so it matches the long the skeleton writes; reading an int here would
    // desynchronise the stream.
    return invoke(13, NO_ARGUMENTS, ObjectInput::readLong);
  }

  public int getTargetId(int handle) throws RemoteException
  {
    return invoke(14, out -> out.writeInt(handle), ObjectInput::readInt);
  }

  public String getVersion() throws RemoteException
  {
    return invoke(15, NO_ARGUMENTS, in -> (String)in.readObject());
  }

  public int open(String filename) throws RemoteException
  {
    // The filename goes as an object, not through writeUTF, so a null name still marshals.
    return invoke(16, out -> out.writeObject(filename), ObjectInput::readInt);
  }

  public String ping() throws RemoteException
  {
    return invoke(17, NO_ARGUMENTS, in -> (String)in.readObject());
  }

  /**
   * cdb and data_buf travel whole as serialized objects, null included, with their lengths sent as
   * separate ints. For a read, data_buf may be null and the data is fetched afterwards with
   * getDataBytes.
   */
  public int scsi(int handle, byte[] cdb, int cdb_len, int timeout, byte[] data_buf,
                  int data_buf_len, int io_direction) throws RemoteException
  {
    // The order the skeleton reads them: int, byte[], int, int, byte[], int, int.
    return invoke(18, out -> {
      out.writeInt(handle);
      out.writeObject(cdb);
      out.writeInt(cdb_len);
      out.writeInt(timeout);
      out.writeObject(data_buf);
      out.writeInt(data_buf_len);
      out.writeInt(io_direction);
    }, ObjectInput::readInt);
  }
}
