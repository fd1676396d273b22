/*
 * Carries a client's name and IP address between processes as a Parcelable. The fields are written
 * and read back as two strings, name first, and CREATOR rebuilds an instance from a Parcel.
 */
package com.zalretra.lightracer3dbasic.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

public class MultiplayerClientInfo implements Parcelable
{
  private String  clientName;
  private String  ipAddress;
  
  public MultiplayerClientInfo()
  {
    
  }

  public String getClientName()
  {
    return clientName;
  }

  public void setClientName(String clientName)
  {
    this.clientName = clientName;
  }

  public String getIpAddress()
  {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress)
  {
    this.ipAddress = ipAddress;
  }
  
  
  /********** Parcelable support **********/
  
  @SuppressWarnings("unused")
  public static final Parcelable.Creator<MultiplayerClientInfo> CREATOR = new Parcelable.Creator<MultiplayerClientInfo>()
  {
      @Override
      public MultiplayerClientInfo createFromParcel(Parcel in)
      {
          // Builds the object through the private Parcel constructor, which reads the fields in
          // write order.
          return new MultiplayerClientInfo(in);
      }

      @Override
      public MultiplayerClientInfo[] newArray(int size)
      {
          return new MultiplayerClientInfo[size];
      }
  };

  private MultiplayerClientInfo(Parcel in)
  {
      readFromParcel(in);
  }

  @Override
  public int describeContents()
  {
      // Zero, because the object holds no file descriptors.
      return 0;
  }

  public void writeToParcel(Parcel out, int flags)
  {
      writeToParcel(out);
  }
  
  public void writeToParcel(Parcel out)
  {
    // Name goes before IP; readFromParcel must keep this order or the two strings are swapped on
    // arrival.
    out.writeString(clientName);
    out.writeString(ipAddress);
  }

  public void readFromParcel(Parcel in)
  {
    clientName = in.readString();
    ipAddress = in.readString();
  }
}
