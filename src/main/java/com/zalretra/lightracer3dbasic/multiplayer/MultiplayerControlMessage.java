package com.zalretra.lightracer3dbasic.multiplayer;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A message on the control connection between host and client: a topic, such as "Join Game" or
 * "Joined", with optional named values.  Sent with Java serialization.
 */
public class MultiplayerControlMessage implements Serializable
{
  /**
   * Host and client must agree on this value, or the message fails to deserialize.
   */
  private static final long serialVersionUID = 3L;

  private String                  topic;
  /**
   * Each value must itself be serializable, or writing the message throws
   * NotSerializableException.
   */
  private HashMap<String, Object> data;

  public MultiplayerControlMessage(String topic)
  {
    // A topic with no values: getData returns null.
    this(topic, null);
  }

  public MultiplayerControlMessage(String topic, HashMap<String, Object> data)
  {
    this.topic = topic;
    this.data = data;
  }

  public String getTopic()
  {
    return topic;
  }

  /**
   * The values sent with the topic, or null when there are none.
   */
  public HashMap<String, Object> getData()
  {
    return data;
  }
}
