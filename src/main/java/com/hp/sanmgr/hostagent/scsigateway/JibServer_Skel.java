/*
 * Unpacks remote calls aimed at a JibServer object, runs the matching server method and writes its
 * result back on the call's result stream. dispatch first settles which of the nineteen operations
 * is meant. A non-negative index is checked against interfaceHash, and a negative index is
 * replaced by looking up a per-method hash. A switch on that index then reads the arguments,
 * releases the input stream, invokes the server and marshals the return value. Only open and scsi
 * read objects from the wire, and both install limitArgumentClasses first so that no class but
 * String and byte arrays can be deserialized.
 */
package com.hp.sanmgr.hostagent.scsigateway;

import com.hp.jcore.framework.StatusContainer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

/**
 * Holds no per-call state, only two static constants, so each dispatch works solely from its own
 * RemoteCall.
 */
public final class JibServer_Skel implements Skeleton
{
  /**
   * Signatures in index order: entry n is handled by case n of dispatch, so reordering this array
   * without renumbering the switch and the hash mapping would route calls to the wrong method.
   */
  private static final Operation[] operations = {new Operation("int close(int)"), new Operation("int getBusId(int)"), new Operation("com.hp.jcore.framework.StatusContainer getComponentStatus(boolean)"), new Operation("byte getDataBytes(int)[]"), new Operation("int getDataBytesLength(int)"), new Operation("java.lang.String getFilename(int)"), new Operation("java.lang.String getHostType()"), new Operation("int getLastError(int)"), new Operation("java.lang.String getLastErrorText(int)"), new Operation("int getLunId(int)"), new Operation("int getMaxBufferSize(int)"), new Operation("byte getSenseBytes(int)[]"), new Operation("int getSenseBytesLength(int)"), new Operation("long getSuggestedTimeout()"), new Operation("int getTargetId(int)"), new Operation("java.lang.String getVersion()"), new Operation("int open(java.lang.String)"), new Operation("java.lang.String ping()"), new Operation("int scsi(int, byte[], int, int, byte[], int, int)")};
  
  /**
   * Checked only when a caller supplies a non-negative operation index; any other value is
   * rejected with SkeletonMismatchException before a single argument is read.
   */
  static final long interfaceHash = 5439421052189747869L;
  
  public Operation[] getOperations()
  {
    // Hands out a copy so a caller cannot reorder or replace entries in the shared static array
    // whose positions dispatch's case numbers rely on.
    return operations.clone();
  }
  
  /**
   * Installs a deserialization filter on the argument stream that rejects every class except
   * String and byte[] and otherwise defers to the filter that was already present.
   */
  private static void limitArgumentClasses(ObjectInput in)
  {
    // Streams of any other ObjectInput type are left without this filter.
    if (in instanceof ObjectInputStream) {
      ObjectInputStream ois = (ObjectInputStream)in;
      final ObjectInputFilter previous = ois.getObjectInputFilter();
      ois.setObjectInputFilter(info -> {
        Class<?> c = info.serialClass();
        // serialClass is null for checks that concern only depth, reference counts or array
        // lengths, and those fall through to the previous filter. A byte[] argument shows up as
        // byte[].class and passes. Any other class is rejected, which makes readObject throw an
        // InvalidClassException that the calling case wraps in an UnmarshalException.
        if (c != null && c != String.class && c != byte[].class) {
          return ObjectInputFilter.Status.REJECTED;
        }
        // Allowed classes still face the earlier filter's limits, so this narrows that filter
        // rather than replacing it; with no earlier filter the decision is left UNDECIDED.
        return previous != null ? previous.checkInput(info) : ObjectInputFilter.Status.UNDECIDED;
      });
    }
  }
  
  public void dispatch(Remote remote, RemoteCall call, int opnum, long hash)
    throws Exception
  {
    // A negative opnum means the caller identified the method by its hash.
    if (opnum < 0) {
      // Each accepted hash maps to exactly one index between 0 and 18, and that mapping must stay
      // consistent with the operations array; an unlisted hash is refused before the input stream
      // is touched.
      if (hash == 9207103105742098204L) opnum = 0; else if (hash == 6897398900163567512L) opnum = 1; else if (hash == 4485198176718801536L) opnum = 12; else if (hash == 5407284718101264451L) opnum = 13; else if (hash == 6512975134337986387L) opnum = 14; else if (hash == -3525736285643648625L) opnum = 4; else if (hash == 4349439568796925034L) opnum = 5; else if (hash == 48496374832070953L) opnum = 6; else if (hash == -1850858704607040110L) opnum = 2; else if (hash == 549606003281019468L) opnum = 9; else if (hash == 2213596690886755598L) opnum = 7; else if (hash == -1489566358800145627L) opnum = 8; else if (hash == -5446979740928503443L) opnum = 3; else if (hash == -8081107751519807347L) opnum = 15; else if (hash == 6001194492740851399L) opnum = 16; else if (hash == -5977121354941433790L) opnum = 17; else if (hash == 1755145272745003128L) opnum = 18; else if (hash == 3794176491663613949L) opnum = 11; else if (hash == -7133443021874066669L) opnum = 10; else
        throw new UnmarshalException("invalid method hash");
    } else {
      // With an explicit index, the whole interface is identified by one hash, so any value other
      // than interfaceHash is refused.
      if (hash != interfaceHash) {
        throw new SkeletonMismatchException("interface hash mismatch");
      }
    }
    // Throws ClassCastException if the registered remote object is not a JibServer; that exception
    // leaves dispatch like any other.
    JibServer server = (JibServer)remote;
    // Every case keeps the same order: read arguments, release the input stream in a finally block
    // so it is released even when reading fails, call the server, then open the result stream with
    // true to mark a normal return. An exception from the server method propagates out of dispatch
    // before any result stream is opened.
    switch (opnum)
    {
    case 0:
    {
      int handle;
      try {
        ObjectInput in = call.getInputStream();
        // The stub must have written exactly one int here; a stream that ends early raises an
        // EOFException, which is wrapped as UnmarshalException.
        handle = in.readInt();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } finally {
        call.releaseInputStream();
      }
      int result = server.close(handle);
      try {
        call.getResultStream(true).writeInt(result);
      } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      return;
    }
    case 1:
    {
      int handle;
      try {
        ObjectInput in = call.getInputStream();
        handle = in.readInt();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } finally {
        call.releaseInputStream();
      }
      int result = server.getBusId(handle);
      try {
        call.getResultStream(true).writeInt(result);
      } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      return;
    }
    case 2:
    {
      boolean flag;
      try {
        ObjectInput in = call.getInputStream();
        flag = in.readBoolean();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } finally {
        call.releaseInputStream();
      }
      StatusContainer result = server.getComponentStatus(flag);
      try {
        // The StatusContainer goes through ordinary object serialization, so it and everything it
        // refers to must be serializable, or writeObject fails and the failure surfaces as a
        // MarshalException.
        call.getResultStream(true).writeObject(result);
      } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      return;
    }
    case 3:
    {
      int handle;
      try {
        ObjectInput in = call.getInputStream();
        handle = in.readInt();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } finally {
        call.releaseInputStream();
      }
      // A null array from the server is written as a null reference rather than an empty array.
      byte[] result = server.getDataBytes(handle);
      try {
        call.getResultStream(true).writeObject(result);
      } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      return;
    }
    case 4:
    {
      int handle;
      try {
        ObjectInput in = call.getInputStream();
        handle = in.readInt();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } finally {
        call.releaseInputStream();
      }
      int result = server.getDataBytesLength(handle);
      try {
        call.getResultStream(true).writeInt(result);
      } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      return;
    }
    case 5:
    {
      int handle;
      try {
        ObjectInput in = call.getInputStream();
        handle = in.readInt();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } finally {
        call.releaseInputStream();
      }
      String result = server.getFilename(handle);
      try {
        call.getResultStream(true).writeObject(result);
      } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      return;
    }
    case 6:
    {
      // There are no arguments to read, but the input stream is still released, as in the other
      // cases, before the result stream is requested.
      call.releaseInputStream();
      String result = server.getHostType();
      try {
        call.getResultStream(true).writeObject(result);
      } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      return;
    }
    case 7:
    {
      int handle;
      try {
        ObjectInput in = call.getInputStream();
        handle = in.readInt();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } finally {
        call.releaseInputStream();
      }
      int result = server.getLastError(handle);
      try {
        call.getResultStream(true).writeInt(result);
      } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      return;
    }
    case 8:
    {
      int handle;
      try {
        ObjectInput in = call.getInputStream();
        handle = in.readInt();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } finally {
        call.releaseInputStream();
      }
      String result = server.getLastErrorText(handle);
      try {
        call.getResultStream(true).writeObject(result);
      } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      return;
    }
    case 9:
    {
      int handle;
      try {
        ObjectInput in = call.getInputStream();
        handle = in.readInt();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } finally {
        call.releaseInputStream();
      }
      int result = server.getLunId(handle);
      try {
        call.getResultStream(true).writeInt(result);
      } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      return;
    }
    case 10:
    {
      int handle;
      try {
        ObjectInput in = call.getInputStream();
        handle = in.readInt();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } finally {
        call.releaseInputStream();
      }
      int result = server.getMaxBufferSize(handle);
      try {
        call.getResultStream(true).writeInt(result);
      } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      return;
    }
    case 11:
    {
      int handle;
      try {
        ObjectInput in = call.getInputStream();
        handle = in.readInt();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } finally {
        call.releaseInputStream();
      }
      byte[] result = server.getSenseBytes(handle);
      try {
        call.getResultStream(true).writeObject(result);
      } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      return;
    }
    case 12:
    {
      int handle;
      try {
        ObjectInput in = call.getInputStream();
        handle = in.readInt();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } finally {
        call.releaseInputStream();
      }
      int result = server.getSenseBytesLength(handle);
      try {
        call.getResultStream(true).writeInt(result);
      } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      return;
    }
    case 13:
    {
      call.releaseInputStream();
      long result = server.getSuggestedTimeout();
      try {
        // The timeout travels as a long, so the stub has to read it back with readLong; any
        // mismatch in width would misalign everything read afterwards.
        call.getResultStream(true).writeLong(result);
      } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      return;
    }
    case 14:
    {
      int handle;
      try {
        ObjectInput in = call.getInputStream();
        handle = in.readInt();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } finally {
        call.releaseInputStream();
      }
      int result = server.getTargetId(handle);
      try {
        call.getResultStream(true).writeInt(result);
      } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      return;
    }
    case 15:
    {
      call.releaseInputStream();
      String result = server.getVersion();
      try {
        call.getResultStream(true).writeObject(result);
      } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      return;
    }
    case 16:
    {
      String name;
      try {
        ObjectInput in = call.getInputStream();
        // The filter is in place before the first readObject, so the name can only arrive as a
        // String or as null.
        limitArgumentClasses(in);
        // A null reference reads as null and is passed to open unchanged.
        name = (String)in.readObject();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } catch (ClassNotFoundException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } finally {
        call.releaseInputStream();
      }
      int result = server.open(name);
      try {
        call.getResultStream(true).writeInt(result);
      } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      return;
    }
    case 17:
    {
      call.releaseInputStream();
      String result = server.ping();
      try {
        call.getResultStream(true).writeObject(result);
      } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      return;
    }
    case 18:
    {
      // Seven arguments arrive in signature order: int, byte[], int, int, byte[], int, int.
      // Reading them in any other order would take bytes meant for one argument as another.
      int handle;
      byte[] cdb;
      int cdb_len;
      int timeout;
      byte[] data_buf;
      int data_buf_len;
      int io_direction;
      try {
        ObjectInput in = call.getInputStream();
        limitArgumentClasses(in);
        handle = in.readInt();
        // Lengths are read separately from the arrays and are not compared with them here; for
        // example, a 6-byte cdb may arrive with cdb_len 10, and scsi receives both exactly as
        // sent.
        cdb = (byte[])in.readObject();
        cdb_len = in.readInt();
        timeout = in.readInt();
        data_buf = (byte[])in.readObject();
        data_buf_len = in.readInt();
        io_direction = in.readInt();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } catch (ClassNotFoundException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } finally {
        call.releaseInputStream();
      }
      // Only the int result is sent back; data_buf is not written to the result stream, so any
      // change scsi makes to that array stays on the server side.
      int result = server.scsi(handle, cdb, cdb_len, timeout, data_buf, data_buf_len, io_direction);
      try {
        call.getResultStream(true).writeInt(result);
      } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      return;
    }
    }
    
    // Reached only for a non-negative index above 18 that passed the interfaceHash check, because
    // every case returns and every hash-resolved index falls within 0 to 18.
    throw new UnmarshalException("invalid method number");
  }
}
