package com.hp.sanmgr.hostagent;

import com.hp.jcore.framework.StatusContainer;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface specifies the RMI callable methods needed to invoke the C Jib access API.  
 */
public interface JibAccess extends Remote
{
	/** The component name: {@value}. */
	String COMPONENT_NAME = "ScsiGateway";

	/** Transfer direction flag WRITE: {@value} */
	int IO_WRITE  = 0;

	/** Transfer direction flag READ: {@value} */
	int IO_READ   = 1;

	/** Transfer direction flag NO_DATA: {@value} */
	int IO_NO_DATA= 2;

/**
  * Open SCSI generic device by file name.
  *
  * @param filename A String which specifies the name of the SCSI generic device in the following format:
  *
  * <ul>
  * <li>SOLARIS: "/dev/rdsk/c0t0d0s2"</li>
  * <li>HPUX: "/dev/rdsk/c0t0d0" </li>
  * <li>NT etc.: "PhysicalDrive0" </li>
  * <li>Windows: "PhysicalDrive0"</li>
  * <li>OpenVMS: "/dev/pga0" (specifies a FC adapter device instead of a disk unit)</li>
  * </ul>
  *
  * @return int which is a unique integer for the open instance or -1 on failure
  */
	int open(String filename)    throws RemoteException;

/**
  * Get the file name associated with the specified handle.
  *
  * @param handle Unique integer of an open instance as returned by the open() method.
  *
  * @return String containing the file name 
  */
	String getFilename(int handle)  throws RemoteException;

/**
  * Send a SCSI generic command to the device associated with the specified handle.
  *
  * @param handle  Unique integer of an open instance as returned by the open() method.
  * @param cdb  Byte array of length cdb_len that contains the SCSI command to be issued.
  * @param cdb_len  Integer that specifies the length of the command in the cdb parameter.
  * @param timeout  Integer that specifies in seconds, how long scsi() will wait for the completion of the SCSI command.
  * @param data_buf  Byte array of length data_buf_len that holds data that's to be sent or reveived depending on the
             io_direction parameter.  For io_direction of IO_NO_DATA (NO data transfer) this parameter may be null 
  *          (no allocation required), for io_direction of IO_WRITE, data is sent from this buffer or for
  *          io_direction of IO_READ, data is received into this buffer.
  * @param data_buf_len  Integer that specifies the length of the data_buf parameter
  * @param io_direction  Integer that specifies the data transfer direction.  For IO_NO_DATA (no data transfers)
             the data_buf parameter may be null.  For IO_WRITE, the data_buf parameter specifies the data
  *          to be transfered to the SCSI device.  For IO_READ, the data_buf parameter receives the data read
  *          from the SCSI device.
  *
  * @return integer representing the status of the command, as follows:
  * <ul>
  * <li>0  --- if successful</li>
  * <li>Negative --- value if failure</li>
  * </ul>
  */
	int scsi(int handle, byte[] cdb, int cdb_len,
		 int timeout, byte[] data_buf,
		 int data_buf_len, int io_direction) throws RemoteException;

/**
  * Return an array of bytes containing the sense data waiting from the last SCSI command issued. 
  * This may be a valid byte[] if the last SCSI command caused some of the sense byte to be written.
  *
  * @param handle  Unique integer of an open instance as returned by the open() method.
  *
  * @return byte array containing all of the delivered sense data or null if no sense bytes are available.
  */
	byte[] getSenseBytes(int handle) throws RemoteException;

/**
  * Returns the number of bytes waiting from the last SCSI command issued.  This may be a positive 
  * integer if the last SCSI command caused some of the sense byte to be written.
  *
  * @param handle  Unique integer of an open instance as returned by the open() method.
  *
  * @return integer containing the length of the delivered sense data or zero
  */
	int getSenseBytesLength(int handle)									throws RemoteException;

/**
  * Return an array of bytes containing the data waiting from the last SCSI command issued. 
  * This may be a valid byte[] if the last SCSI command caused some of the data byte to be written.
  *
  * @param handle  Unique integer of an open instance as returned by the open() method.
  *
  * @return byte array containing all of the data or null if no data bytes are available.
  */
	byte[] getDataBytes(int handle)  throws RemoteException;

/**
  * Returns the number of bytes waiting from the last SCSI command issued.  This may be a positive 
  * integer if the last SCSI command caused some of the data byte to be written.
  *
  * @param handle  Unique integer of an open instance as returned by the open() method.
  *
  * @return integer containing the length of the delivered data or zero
  */
	int getDataBytesLength(int handle)									throws RemoteException;

/**
  * Returns an integer of the last error code.
  *
  * @param handle  Unique integer of an open instance as returned by the open() method.
  *
  * @return An integer of the error code of the last error.
  */
	int getLastError(int handle)										throws RemoteException;

/**
  * Return a String of the last error.
  *
  * @param handle  Unique integer of an open instance as returned by the open() method.
  *
  * @return A String representing the error
  */
	String getLastErrorText(int handle)									throws RemoteException;

/**
  * Close an open SCSI generic device handle.
  *
  * @param handle  Unique integer of an open instance as returned by the open() method.
  *
  * @return An integer 0 is successful, negative otherwise.
  */
	int close(int handle)         										throws RemoteException;

/**
* return the current version of the HP 'C' Gateway
*/
	String getVersion()       										throws RemoteException;

/**
* Return the largest buffer real SCSI buffer that was successfully received and sent to the 
* device associated with the specified handle.
*
* @param handle  Unique integer of an open instance as returned by the open() method.
*
* @return integer  representing the max buffer size on success else: -1
*/
	int getMaxBufferSize(int handle)									throws RemoteException;

/**
* Return the HBA bus ID for this handle
* Operating System: Solaris, HPUX
*
* @param handle  Unique integer of an open instance as returned by the open() method.
*
* @return integer  representing the HBA device on success else: -1
*/
	int getBusId(int handle)											throws RemoteException;

/**
* Return the target ID for this handle
* Operating System: Solaris, HPUX
*
* @param handle  Unique integer of an open instance as returned by the open() method.
*
* @return integer  representing the target ID device on success else: -1
*/
	int getTargetId(int handle)											throws RemoteException;

/**
* Return the LUN ID for this handle
* Operating System: Solaris, HPUX
*
* @param handle  Unique integer of an open instance as returned by the open() method.
*
* @return integer  representing the LUN ID device on success else: -1
*/
	int getLunId(int handle)											throws RemoteException;

/**
* return the string representing the host type: i.e. Solaris, HP-UX, NT, etc...
*
* @return String  containing the type of Operating System on which the Client is running 
*         or null if no type is available
*/
	String getHostType()												throws RemoteException;

/**
   * this is a test method
   *
   * @return String containing ready alert
   * @exception RemoteException
   */
  String   ping()                                             throws  RemoteException;	

  /**
   * return the suggested timeout
   * @return timeout in milliseconds
   * @exception RemoteException
   */
  long  getSuggestedTimeout()                                 throws  RemoteException;
  /* method to tell master the status of the component. */

  /**
   * get the status of the component
   * @param flag
   * @exception RemoteException
   * @return StatusContainer - returns the status of the Component
   */
  StatusContainer     getComponentStatus(boolean flag)        throws RemoteException;
}
