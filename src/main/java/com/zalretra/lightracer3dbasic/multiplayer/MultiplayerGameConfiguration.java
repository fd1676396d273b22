/*
 * Describes one multiplayer game as plain fields with getters and setters: host name, level,
 * speed, rounds, the states, names and IPs of players 2 and 3, and the overall game state. It
 * crosses processes as a Parcelable, using one fixed eleven-value order in writeToParcel and
 * readFromParcel, and it can also be Java-serialized. The int constants name the small index
 * values used for level, speed, rounds, game state and player state.
 */
package com.zalretra.lightracer3dbasic.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MultiplayerGameConfiguration implements Parcelable, Serializable
{
  /**
   * An explicit ID keeps Java serialization from deriving one from the class shape, so serialized
   * data stays readable while this value is unchanged.
   */
  private static final long serialVersionUID = 7178200011078235707L;
  
  public static final int LEVEL_PLAIN         = 0;
  public static final int LEVEL_PORTALS       = 1;
  public static final int LEVEL_POWERLINE_1   = 2;
  public static final int LEVEL_POWERLINE_2   = 3;
  public static final int LEVEL_POWERBOX      = 4;
  public static final int LEVEL_POWERCROSS    = 5;
  public static final int LEVEL_LASERSWEEP    = 6;
  
  /**
   * Speeds are zero-based: SPEED_1 is 0 and SPEED_10 is 9, so the stored value is the speed number
   * minus one.
   */
  public static final int SPEED_1             = 0;
  public static final int SPEED_2             = 1;
  public static final int SPEED_3             = 2;
  public static final int SPEED_4             = 3;
  public static final int SPEED_5             = 4;
  public static final int SPEED_6             = 5;
  public static final int SPEED_7             = 6;
  public static final int SPEED_8             = 7;
  public static final int SPEED_9             = 8;
  public static final int SPEED_10            = 9;

  /**
   * These are indexes, not counts: ROUNDS_5 stores 1, and storing 5 would match none of these
   * constants.
   */
  public static final int ROUNDS_3            = 0;
  public static final int ROUNDS_5            = 1;
  public static final int ROUNDS_7            = 2;
  
  public static final int STATE_WAITING       = 0;
  public static final int STATE_RUNNING       = 1;
  public static final int STATE_COMPLETE      = 2;
  
  public static final int PLAYER_STATE_OPEN       = 0;
  public static final int PLAYER_STATE_CLOSED     = 1;
  public static final int PLAYER_STATE_CPU_EASY   = 2;
  public static final int PLAYER_STATE_CPU_MEDIUM = 3;
  public static final int PLAYER_STATE_CPU_HARD   = 4;
  public static final int PLAYER_STATE_CLIENT     = 5;
  
  private String  hostName;
  private int     level;
  private int     speed;
  private int     rounds;
  private int     p2State;
  private String  p2Name;
  private String  p2ip;
  private int     p3State;
  private String  p3Name;
  private String  p3ip;
  private int     state;
  
  /**
   * A new configuration has every int at 0, which equals LEVEL_PLAIN, SPEED_1, ROUNDS_3,
   * STATE_WAITING and PLAYER_STATE_OPEN for both players. Every string starts out null.
   */
  public MultiplayerGameConfiguration()
  {
    
  }

  public String getHostName()
  {
    return hostName;
  }

  public void setHostName(String hostName)
  {
    this.hostName = hostName;
  }

  public int getLevel()
  {
    return level;
  }

  /**
   * No setter checks its value against the constants, so any int is stored and parceled as given.
   */
  public void setLevel(int level)
  {
    this.level = level;
  }

  public int getSpeed()
  {
    return speed;
  }

  public void setSpeed(int speed)
  {
    this.speed = speed;
  }

  public int getRounds()
  {
    return rounds;
  }

  public void setRounds(int rounds)
  {
    this.rounds = rounds;
  }

  public int getP2State()
  {
    return p2State;
  }

  public void setP2State(int state)
  {
    this.p2State = state;
  }

  public String getP2Name()
  {
    return p2Name;
  }

  public void setP2Name(String name)
  {
    this.p2Name = name;
  }

  public int getP3State()
  {
    return p3State;
  }

  public void setP3State(int state)
  {
    this.p3State = state;
  }

  public String getP3Name()
  {
    return p3Name;
  }

  public void setP3Name(String name)
  {
    this.p3Name = name;
  }

  public String getP2ip()
  {
    return p2ip;
  }

  public void setP2ip(String p2ip)
  {
    this.p2ip = p2ip;
  }

  public String getP3ip()
  {
    return p3ip;
  }

  public void setP3ip(String p3ip)
  {
    this.p3ip = p3ip;
  }

  public int getState()
  {
    return state;
  }

  public void setState(int state)
  {
    this.state = state;
  }

  /********** Parcelable support **********/
  
  @SuppressWarnings("unused")
  public static final Parcelable.Creator<MultiplayerGameConfiguration> CREATOR = new Parcelable.Creator<MultiplayerGameConfiguration>()
  {
      @Override
      public MultiplayerGameConfiguration createFromParcel(Parcel in)
      {
          // Rebuilds through the private Parcel constructor, reading the fields in write order.
          return new MultiplayerGameConfiguration(in);
      }

      @Override
      public MultiplayerGameConfiguration[] newArray(int size)
      {
          return new MultiplayerGameConfiguration[size];
      }
  };

  private MultiplayerGameConfiguration(Parcel in)
  {
      readFromParcel(in);
  }

  @Override
  public int describeContents()
  {
      return 0;
  }

  public void writeToParcel(Parcel out, int flags)
  {
      // The flags are not used; both overloads write the same eleven values.
      writeToParcel(out);
  }
  
  public void writeToParcel(Parcel out)
  {
    // The order is hostName, level, speed, rounds, then p2 state, name and ip, then p3 state, name
    // and ip, then state. Values are not tagged, so readFromParcel must match this exactly or
    // later fields take the wrong values.
    out.writeString(hostName);
    out.writeInt(level);
    out.writeInt(speed);
    out.writeInt(rounds);
    out.writeInt(p2State);
    out.writeString(p2Name);
    out.writeString(p2ip);
    out.writeInt(p3State);
    out.writeString(p3Name);
    out.writeString(p3ip);
    out.writeInt(state);
  }

  public void readFromParcel(Parcel in)
  {
    // Reads in the exact write order; a new field must go in at the same position in both methods.
    hostName = in.readString();
    level = in.readInt();
    speed = in.readInt();
    rounds = in.readInt();
    p2State = in.readInt();
    p2Name = in.readString();
    p2ip = in.readString();
    p3State = in.readInt();
    p3Name = in.readString();
    p3ip = in.readString();
    state = in.readInt();
  }	
}
