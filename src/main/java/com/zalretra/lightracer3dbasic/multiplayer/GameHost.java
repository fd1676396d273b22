/*
 * Records one host seen during discovery (its version number, name, IP address and the time in
 * milliseconds it was last seen), with equality decided by IP address.
 */
package com.zalretra.lightracer3dbasic.multiplayer;

public class GameHost
{
  private int           version;
  private String        name;
  private String        ipAddress;
  private long          lastSeenMs;

  public GameHost(int version, String name, String ipAddress, long lastSeenMs)
  {
    this.version = version;
    this.name = name;
    this.ipAddress = ipAddress;
    this.lastSeenMs = lastSeenMs;
  }

  public int getVersion()
  {
    return version;
  }

  public void setVersion(int version)
  {
    this.version = version;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getIpAddress()
  {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress)
  {
    this.ipAddress = ipAddress;
  }

  public long getLastSeenMs()
  {
    return lastSeenMs;
  }

  public void setLastSeenMs(long lastSeenMs)
  {
    this.lastSeenMs = lastSeenMs;
  }

  @Override
  public boolean equals(Object o)
  {
    if (o instanceof GameHost)
    {
      GameHost gh = (GameHost)o;
      String ghIp = gh.getIpAddress();
      // Two hosts with the same non-null IP string are equal even if their names, versions or
      // times differ; otherwise the result falls back to Object identity.
      if (ipAddress != null && ghIp != null && ipAddress.equals(ghIp))
      {
        return true;
      }
    }
    return super.equals(o);
  }
}
