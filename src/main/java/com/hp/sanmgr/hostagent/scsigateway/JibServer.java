package com.hp.sanmgr.hostagent.scsigateway;

import com.hp.jcore.framework.ComponentStatusIF;
import com.hp.jcore.framework.JCoreUnicastRemoteObject;
import com.hp.jcore.framework.ServiceManager;
import com.hp.jcore.framework.StatusContainer;
import com.hp.jcore.security.SocketFactoryIF;
import com.hp.sanmgr.hostagent.JibAccess;

import java.rmi.RemoteException;

/**
 * This class implements the methods defined in the JibAccess interface.  This is a RMI 
 * server implementation of the Jib C layer to allow access to the scsi gateway API
 * over a serversocket connection
 * 
 */
public class JibServer extends JCoreUnicastRemoteObject implements JibAccess, ComponentStatusIF, Runnable
{
  private static final String REV  = "1.0";
  private static final String NAME = "ScsiGateway";    
  private static final String WHAT = "@(#)ScsiGateway " + REV;

  // Do NOT reduce the timeout below 30 minutes (1800 seconds).
  private static final int IDLE_TIMEOUT  = 1800;    // Idle-timeout in seconds
  private static final int SLEEP_INTERVAL= 600;     // Sleep time between timeout checks, in seconds

  private static final String STAT_INIT= "2301";
  private static final String STAT_PASSED="2302";
  private static final String STAT_SHUTDOWN="2303";
  private static final String STAT_BROKEN="2304";

  /**
    * handle to StatusContainer
    */
  private StatusContainer status;

  private long TIMEOUT_VAL = 60 * 1000;

  private boolean broken=false;

  protected String m_library = null;

  protected int m_maxHandles;

  protected Thread m_watchDog = null;

  protected long m_currentTime;
  protected long[] m_handleLastUsed;
  

  /**
   * Constructor of this class.
   * @exception RemoteException
   */
  public JibServer() throws RemoteException 
  {
    super(ServiceManager.getSuggestedRemotePort());
    status = new StatusContainer();
    status.setGeneralStatus(1);
    status.setMessage(new String[] {STAT_INIT});
  }

  public JibServer(Class sf) throws RemoteException, IllegalAccessException, InstantiationException 
  {
    super(ServiceManager.getSuggestedRemotePort(),(SocketFactoryIF)sf.newInstance(),(SocketFactoryIF)sf.newInstance());
    status = new StatusContainer();
    status.setGeneralStatus(1);
    status.setMessage(new String[] {STAT_INIT});
  }

  protected native int jniOpen(String filename);

/**
* Open SCSI generic device by file name.
*
* @param filename     Name of the SCSI generic device in the following format:
*                      NT etc.:   "PhysicalDrive0"
*                      Solaris:   "/dev/rdsk/c0t0d0s2"
*
* @return  Handle to the device or 0 if failed
*/
  public int open(String filename) throws RemoteException 
  {
    if(broken)
      throw new RemoteException("Gateway in BROKEN state");

    if(filename==null || filename.length()==0) 
    {
      throw new RemoteException("Invalid filename");
    }

    int handle;
    synchronized(this)
    {
      handle = jniOpen(filename);
      if(isValidHandle(handle)) 
      {
        startWatchDog();
        setHandleBusy(handle);
      } 
    }
    return handle;

  }

  protected native String jniGetFilename(int handle);

/**
* Get the file name associated with the specified handle.
*
* @param handle   Handle to the SCSI generic device as returned by
*                 open().
* @return  Pointer to a null terminated string of the file name
*/
  public String getFilename(int handle) throws RemoteException
  {
    if(!isValidHandle(handle)) throw new RemoteException("Invalid \"handle\": "+handle);
    setHandleBusy(handle);
    return jniGetFilename(handle);

  }

  protected native int jniScsi(int handle, byte[] cdb, int cdb_len, int timeout, byte[] data_buf,
                             int data_buf_len, int io_direction);
/**
* Send a SCSI generic command to the device associated with the specified handle.
*
* @param handle       Handle to the SCSI generic device as returned by
*                     open()  
* @param cdb          the bytes of the CDB to be issued
* @param cdb_len      specifies the length of the CDB in bytes
* @param timeout      timeout of the command in seconds
* @param data_buf     the buffer where to/from the data is to be transfered
* @param data_buf_len specifies the length of data_buf in bytes
* @param io_direction specifies whether a READ or WRITE is to be performed
*
* @return             0 if successful, -1 if an error occurred
*/
  public int scsi(int handle, byte[] cdb, int cdb_len,
                int timeout, byte[] data_buf,
                int data_buf_len, int io_direction) throws RemoteException
  {
    if(!isValidHandle(handle)) throw new RemoteException("Invalid \"handle\": "+handle);
    if(cdb==null) throw new RemoteException("No \"cdb\" supplied");
    if(io_direction!=JibAccess.IO_WRITE && io_direction!=JibAccess.IO_READ 
         && io_direction!=JibAccess.IO_NO_DATA)
    {
      throw new RemoteException("Invalid \"io_direction\": "+io_direction);
    }
    if(io_direction==JibAccess.IO_WRITE) 
    {
      if(data_buf==null) throw new RemoteException("No \"data_buf\" supplied");
      if(data_buf.length<data_buf_len) 
      {
        throw new RemoteException("\"data_buf_len\" ("
                                 +data_buf_len
                                 +") exceeds size"
                                 +"of \"data_buf\" ("
                                 +data_buf.length+")");
      }
    }

    setHandleBusy(handle);
    return jniScsi( handle, cdb, cdb_len, timeout,
                    data_buf, data_buf_len, io_direction);
  }

  protected native byte[] jniGetSenseBytes(int handle);
/**
  * Retrieves delivered sense data from last failed SCSI command issued.
  *
  * @param handle       Handle to the SCSI generic device as returned by
  *                     open()
  *
  * @return             Pointer to a buffer containing the sense data.
  *                     Pointer will be set to NULL if there is an error.
  */
  public byte[] getSenseBytes(int handle) throws RemoteException
  {
    if(!isValidHandle(handle)) throw new RemoteException("Invalid \"handle\": "+handle);    
    setHandleBusy(handle);
    return jniGetSenseBytes(handle);

  }

  protected native int jniGetSenseBytesLength(int handle);

/**
* Retrieves the value of the sense length.
*
* @param handle       Handle to the SCSI generic device as returned by
*                     open()
*
* @return  specifies the length of the sense data in bytes
*/
  public int getSenseBytesLength(int handle) throws RemoteException
  {

    if(!isValidHandle(handle)) throw new RemoteException("Invalid \"handle\": "+handle);    
    setHandleBusy(handle);
    return jniGetSenseBytesLength(handle);

  }

  protected native byte[] jniGetDataBytes(int handle);

/**
  * Retrieves the data delivered by the last SCSI command issued.
  *
  * @param handle       Handle to the SCSI generic device as returned by
  *                     open()
  *
  * @return             Pointer to a buffer containing the data.
  *                     Pointer will be set to NULL if there is an error.
  */
  public byte[] getDataBytes(int handle) throws RemoteException
  {

    if(!isValidHandle(handle)) throw new RemoteException("Invalid \"handle\": "+handle);    
    setHandleBusy(handle);
    return jniGetDataBytes(handle);
  }

  protected native int jniGetDataBytesLength(int handle);

/**
* Retrieves the value of the data length.
* 
* @param handle       Handle to the SCSI generic device as returned by
*                     open()
*
* @return  specifies the length of the data in bytes
*/
  public int getDataBytesLength(int handle) throws RemoteException
  {
    if(!isValidHandle(handle)) throw new RemoteException("Invalid \"handle\": "+handle);    
    setHandleBusy(handle);
    return jniGetDataBytesLength(handle);
  }

  protected native int jniGetLastError(int handle);

/**
* Returns an integer of the last error code.
*
* @param handle       Handle to the SCSI generic device as returned by
*                     open().
*
* @return             An integer of the error code.
*
*/
  public int getLastError(int handle) throws RemoteException
  {
    if(!isValidHandle(handle)) throw new RemoteException("Invalid \"handle\": "+handle);    
    setHandleBusy(handle);
    return jniGetLastError(handle);

  }

  protected native String jniGetLastErrorText(int handle);

/**
* Returns a string of the last error.
*
* @param handle       Handle to the SCSI generic device as returned by
*                     open().
*
* @return             A string describing the last error.
*/
  public String getLastErrorText(int handle) throws RemoteException
  {
    if(broken)
      throw new RemoteException("Gateway in BROKEN state");
    return jniGetLastErrorText(handle);

  }

  protected native int jniClose(int handle);
/**
* Close an open SCSI generic device handle.
*
* @param  handle      Handle to the SCSI generic device as returned by
*                     open()
*
* @return             status returned by the native close
*/
  public int close(int handle) throws RemoteException
  {
    if(!isValidHandle(handle)) throw new RemoteException("Invalid \"handle\": "+handle);
    
    int status;
    synchronized(this)
    {
      clearHandleTime(handle);
      status = jniClose(handle);
    }
    return status;

  }

  protected native String jniGetVersion();
/**
* returns the current version of the C Gateway
*/
  public String getVersion() throws RemoteException
  {
    if(broken)
      throw new RemoteException("Gateway in BROKEN state");

    return  jniGetVersion().substring(4);
  }

  protected native int jniGetMaxBufferSize(int handle);
/**
  * Return the largest buffer real SCSI buffer that was successfully received and sent to
  * the device associated with the specified handle.
  *
  * @param handle
  *                Handle to the SCSI generic device as returned by
  *                open()
  *
  * @return  length in bytes of the buffer size on success else -1
  */
  public int getMaxBufferSize(int handle) throws RemoteException
  {
    if(broken)
      throw new RemoteException("Gateway in BROKEN state");

    return  jniGetMaxBufferSize(handle);
  }

  protected native int jniGetBusId(int handle);
/**
  * Return the HBA bus ID for this handle
  * Operating System: Solaris, HPUX
  *
  * @param handle
  *                Handle to the SCSI generic device as returned by
  *                open()
  *
  * @return  HBA device on success else: -1
  */
  public int getBusId(int handle) throws RemoteException
  {
    if(broken)
      throw new RemoteException("Gateway in BROKEN state");
  
    return  jniGetBusId(handle);

  }

  protected native int jniGetTargetId(int handle);
/**
  * Return the target ID for this handle
  * Operating System: Solaris, HPUX
  *
  * @param handle
  *                Handle to the SCSI generic device as returned by
  *                open()
  *
  * @return  Target ID device on success else: -1
  */
  public int getTargetId(int handle) throws RemoteException
  {
    if(broken)
      throw new RemoteException("Gateway in BROKEN state");

    return  jniGetTargetId(handle);

  }

  protected native int jniGetLunId(int handle);
/**
  * Return the LUN ID for this handle
  * Operating System: Solaris, HPUX
  *
  * @param handle
  *                Handle to the SCSI generic device as returned by
  *                open()
  *
  * @return  LUN ID device on success else: -1
  */
  public int getLunId(int handle) throws RemoteException
  {
    return  jniGetLunId(handle);

  }

  protected native int jniInitSGwayLog();
/**
* Initialize the logger to log messages from RTI API.
*
* Scsi Gateway messaging looks for RTI component debugging flag, logs messages
* from the APIs
*
*/
  public int InitSGLog() throws RemoteException
  {
    return jniInitSGwayLog();
  }


  protected native String  jniGetHostType();
/**
  * returns the string representing the host type: i.e. Solaris, HP-UX, NT, etc...
  *
  * @return HostType string
  */
  public String getHostType() throws RemoteException
  {
    if(broken)
      throw new RemoteException("Gateway in BROKEN state");

    return jniGetHostType();
  }

  protected native int jniIsValidHandle(int handle);

  /**
  * This method determines weather or not the handle passed in is in a valid range.
  *
  * @param  handle is the handle to the SCSI generic device as returned by
  *                open()
  */
  protected boolean isValidHandle(int handle)
  {
    return jniIsValidHandle(handle)>0;
  }

  
  /**
   * allocates the last-used table for all native handles
   * and marks the component as passed
   * 
   */
  public void InitializeHandles()
  {
    m_maxHandles=jniGetMaxJCB();

    m_handleLastUsed = new long[m_maxHandles];
    for (int n=0; n<m_maxHandles; n++)
    {
      //initialize time of all handles to zero
      //0 == unused
      m_handleLastUsed[n]=0;
    }
    status.setGeneralStatus(2);
    status.setMessage(new String[] {STAT_PASSED});
  }
  
  protected native int jniGetJCBIndex(int handle);
  protected native int jniGetMaxJCB();

  /**
   * this method will activate a timer which will allow jib to 
   * gracefully shutdown open handles after they time out
   * it is lazily initiated
   *
   * called by open()
   */
  protected void startWatchDog()
  {
    m_currentTime=System.currentTimeMillis();
    if(m_watchDog==null) 
    {
      m_watchDog = new Thread(this);
      m_watchDog.setDaemon(true);
      m_watchDog.start();
    }
  }

  /**
   * set the last time of access for this handle
   * called by all IO functions
   * 
   */
  protected void setHandleBusy(int handle) 
  {
    int jhandle = jniGetJCBIndex(handle);
    m_handleLastUsed[jhandle]=m_currentTime;
  }

  /**
   * reset the handle from "active" to "unused"
   * calld by close()
   * 
   */
  protected void clearHandleTime(int handle) throws RemoteException
  {
    if(broken)
      throw new RemoteException("Gateway in BROKEN state");
    int jhandle = jniGetJCBIndex(handle);
    m_handleLastUsed[jhandle]=0;
  }

  /**
   * periodically scan jib handles for age
   * age is calculated using last used time.
   * time-outs happen after IDLE_TIMEOUT seconds.
   * when there are no open handles, watchdog thread is terminated
   */
  public void run() 
  {
    do 
    {
      try 
      {
        Thread.sleep(SLEEP_INTERVAL * 1000);
      } catch(Exception e) 
      {
      }
      m_currentTime=System.currentTimeMillis();
      long lastUsed;
      int active_count=0;
      long idle_time;
      // scan and stop under the lock that open() holds, so no handle is opened unwatched
      synchronized(this)
      {
        for(int i=0;i<m_maxHandles;i++) 
        {
          lastUsed=m_handleLastUsed[i];
          if(lastUsed!=0) 
          {
            active_count++;
            idle_time=m_currentTime-lastUsed;
            if(idle_time > (IDLE_TIMEOUT * 1000))
            { 
              //close the handle; a handle is its JCB index
              jniClose(i);
              m_handleLastUsed[i]=0;
            }
          }
        }
        if(active_count==0) 
        {
          m_watchDog = null;
          break;
        }
      }
    }while(true);
  }

  /**
   * This method returns the gateway version and the self info.
   * @return String containing the gate way version and the self info.
   */
  public String ping() throws RemoteException
  {
    StringBuffer sb = new StringBuffer();

    sb.append(getVersion()).append(" ").append(getHostType());

    return sb.toString();
  }

  /**
   * This method returns the StatusContainer to indicate if the Gateway is working.
   * @param flag     boolean flag.
   * @return StatusContainer status object.
   * @exception RemoteException
   */
  public StatusContainer     getComponentStatus(boolean flag)        throws RemoteException
  {
    return status;
  }
    
  /**
   * This method will return how long before the RPC will time out in milliseconds
   * @return TIMEOUT_VAL
   * @exception RemoteException
   */
  
  public long getSuggestedTimeout()                              throws  RemoteException
  {
    return TIMEOUT_VAL;
  }
  
  /**
   * This method is used to set gateway status working as BROKEN.
   */
  public void setStatusBroken()
  {
    broken = true;
    status.setGeneralStatus(4);
    status.setMessage(new String[] {STAT_BROKEN});
  }
  
}
