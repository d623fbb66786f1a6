package com.hp.jcore.framework;

import java.io.Serializable;

/**
 * Stand-in for the host framework: the status a component reports to its host,
 * a general status number and its message codes.
 */
public class StatusContainer implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int generalStatus;
  private String[] message;

  public void setGeneralStatus(int generalStatus)
  {
    this.generalStatus = generalStatus;
  }

  public int getGeneralStatus()
  {
    return generalStatus;
  }

  public void setMessage(String[] message)
  {
    this.message = message;
  }

  public String[] getMessage()
  {
    return message;
  }
}
