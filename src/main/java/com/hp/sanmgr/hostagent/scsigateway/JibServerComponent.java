/*
 * Builds the ScsiGateway server, chooses the native gateway library from the os.name and
 * os.version system properties, loads it, then sets up handle tracking and native logging on the
 * server. getServerInterface returns whatever initialize left in sg_server: null before
 * initialize, or when the OS is not recognized, or when construction threw. When an exception or
 * UnsatisfiedLinkError is caught after the server exists, the server is kept but marked broken.
 */
package com.hp.sanmgr.hostagent.scsigateway;

import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.framework.ServerComponent;
import com.hp.sanmgr.hostagent.JibAccess;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This class is calls to create a JibServer instance and Initializes the C level dlls 
 * used by the gateway.
 *
 */
public class JibServerComponent extends ServerComponent
{
  public static final String NT_SHARED_LIB_PATH  = "/lib/SGway.dll";
  public static final String HPUX_SHARED_LIB_PATH  = "/lib/libSGway.sl";
  public static final String SHARED_LIB_PATH  = "/lib/libSGway.so";
  public static final String NETWARE_LIB_PATH  = "/lib/SGway.nlm";
  public static final String HPUX_OS_ID = "HP-UX";
  public static final String NT_OS_ID = "Windows";
  public static final String SUN_OS_ID = "SunOS";
  public static final String SOLARIS_ID = "Solaris";
  public static final String LINUX_ID = "Linux";
  public static final String AIX_ID = "AIX";
  public static final String HP1120_ID = "B.11.2";
  public static final String OSF1_ID = "OSF1";
  public static final String VMS_OS_ID = "OpenVMS";
  public static final String NETWARE_ID = "NetWare";

  private JibServer sg_server;

  public String getName()
  {
    return JibAccess.COMPONENT_NAME;
  }

  public Remote getServerInterface()
  {
     return sg_server;
  }

  public void initialize(ComponentInfo compInfo, ComponentMgr mgr)
  {
     super.initialize(compInfo, mgr);

     try
     {
        // When a socket factory class is supplied, JibServer(Class) creates two instances of it
        // and passes both to the remote-object superclass.
        Class sf = mgr.getSocketFactory();
        if (sf != null)
        {
        	sg_server = new JibServer(sf);
        }
        else
        {
        	sg_server = new JibServer();
        }


        String ostype =   System.getProperty("os.name");
        String uDir   =   System.getProperty("user.dir");
        String osver  =   System.getProperty("os.version");

        // startsWith matches any os.name that begins with Windows; the other branches need an
        // exact match.
        if(ostype.startsWith(NT_OS_ID))
        {
          sg_server.m_library = uDir+NT_SHARED_LIB_PATH;
        }
        else if(SUN_OS_ID.equals(ostype)     || SOLARIS_ID.equals(ostype) ||
                 AIX_ID.equals(ostype) ||
                 LINUX_ID.equals(ostype) ||
                 OSF1_ID.equals(ostype)|| 
                 (HPUX_OS_ID.equals(ostype) && osver.startsWith(HP1120_ID)) )
        {
          sg_server.m_library = uDir+SHARED_LIB_PATH;
        }
        else if(HPUX_OS_ID.equals(ostype))
        {
          sg_server.m_library = uDir+HPUX_SHARED_LIB_PATH;
        }
        else if(VMS_OS_ID.equals(ostype))
        {
	  // This is a bare library name, not a path under user.dir, so it is used with
	  // System.loadLibrary below.
	  sg_server.m_library = "LIBSGWAY";
        }
        else if(NETWARE_ID.equals(ostype))
        {
          sg_server.m_library = uDir+NETWARE_LIB_PATH;
        }
        else
        {
          System.out.println("OS ("+ostype+" "+osver+")"+
                             " is either not supported or not recognized");
          // InitializeHandles is skipped here, so no handle table is allocated.
          sg_server = null;
          return;
        }

        // OpenVMS loads the library by its logical name via System.loadLibrary
        if (!VMS_OS_ID.equals(ostype))
        {
    	    // The library must load before InitializeHandles, because that method calls the native
    	    // jniGetMaxJCB.
    	    System.load(sg_server.m_library);
        }
        else
        {
            System.loadLibrary(sg_server.m_library);
        }

        // Set up handle tracking and native logging upon server start up
        sg_server.InitializeHandles();
        sg_server.InitSGLog(); 

     }
     catch(RemoteException e)
     {
       // If the JibServer constructor threw, sg_server is still null and there is nothing to mark.
       if(sg_server!=null)
         sg_server.setStatusBroken();
       System.out.println("SGway remoteexception "+e);
       e.printStackTrace();
     }
     catch (Exception e)
     {
       if(sg_server!=null)
         sg_server.setStatusBroken();
       System.out.println("SGway exception "+e);
       e.printStackTrace();
     }
     catch(UnsatisfiedLinkError e)
     {
       // UnsatisfiedLinkError is an Error, not an Exception, so only this clause catches a failed
       // load or a missing native method.
       if(sg_server!=null)
         sg_server.setStatusBroken();
       System.out.println("SGway throwable "+e);
       e.printStackTrace();
     }
  }


  /**
   * Shuts down the component by calling super.
   */
  public void shutdown()
  {
     super.shutdown();
  }
}
