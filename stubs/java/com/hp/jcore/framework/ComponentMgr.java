package com.hp.jcore.framework;

import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * Stand-in for the host framework: the manager a component is initialized with,
 * and a main that does the host's part, no more: it creates an RMI registry on
 * jcore.registryPort (default 1099), initializes each component class named in
 * args, binds its server interface under its name and keeps serving.
 */
public class ComponentMgr
{
  /**
   * @return the socket factory class named by system property jcore.socketFactory, null when unset
   */
  public Class getSocketFactory() throws ClassNotFoundException
  {
    String name = System.getProperty("jcore.socketFactory");
    return name == null ? null : Class.forName(name);
  }

  public static void main(String[] args) throws Exception
  {
    int port = Integer.getInteger("jcore.registryPort", 1099);
    Registry registry = LocateRegistry.createRegistry(port);
    ComponentMgr mgr = new ComponentMgr();
    for (String className : args)
    {
      ServerComponent comp = (ServerComponent)Class.forName(className).getDeclaredConstructor().newInstance();
      comp.initialize(new ComponentInfo(), mgr);
      Remote server = comp.getServerInterface();
      if (server == null)
      {
        System.out.println(comp.getName() + ": no server interface, not bound");
        continue;
      }
      registry.rebind(comp.getName(), server);
      String line = comp.getName() + " bound in the registry on port " + port;
      if (server instanceof ComponentStatusIF)
      {
        StatusContainer status = ((ComponentStatusIF)server).getComponentStatus(false);
        line += ", status " + status.getGeneralStatus() + " " + String.join(",", status.getMessage());
      }
      System.out.println(line);
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try
        {
          registry.unbind(comp.getName());
        }
        catch (Exception e)
        {
          // already gone
        }
        comp.shutdown();
      }));
    }
    // The exported registry keeps the JVM serving after main returns.
  }
}
