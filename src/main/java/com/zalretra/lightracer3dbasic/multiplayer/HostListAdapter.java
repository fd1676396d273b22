package com.zalretra.lightracer3dbasic.multiplayer;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalretra.lightracer3dbasic.JoinGameActivity;
import com.zalretra.lightracer3dbasic.R;

import java.util.ArrayList;

/**
 * Lists the hosts found on the network, one row each: the host's name and a Join button that
 * joins that host through JoinGameActivity.  A host running another version has no name and is
 * shown as incompatible.
 */
public class HostListAdapter extends BaseAdapter
{
  private Context             context;
  /**
   * Not copied: the caller's list is the one shown.
   */
  private ArrayList<GameHost> hosts;

  public HostListAdapter(Context context, ArrayList<GameHost> hosts)
  {
    this.context = context;
    this.hosts = hosts;
  }

  /**
   * The list itself, not a copy: callers change it and then set the adapter again.
   */
  public ArrayList<GameHost> getList()
  {
    return hosts;
  }

  @Override
  public int getCount()
  {
    return hosts.size();
  }

  @Override
  public Object getItem(int position)
  {
    return hosts.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    // Position doubles as the id, so ids change when hosts are added or removed.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    // Final so the click listener can capture it.
    final GameHost host = hosts.get(position);
    // getDimension gives pixels, hence COMPLEX_UNIT_PX below, so the size is not scaled twice.
    float textSize = context.getResources().getDimension(R.dimen.mp_host_list_text_size);

    // A new row is built on every call; convertView is not reused.
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(LinearLayout.HORIZONTAL);

    TextView nameText = new TextView(context);
    nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    // A null name marks a host running another version.
    if (host.getName() == null)
    {
      nameText.setText(host.getIpAddress() + " - incompatible version (" + host.getVersion() + ")");
    }
    else
    {
      nameText.setText(host.getName());
    }
    // Width 0 with weight 1 gives the name all the space the button leaves.
    row.addView(nameText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    Button joinButton = new Button(context);
    joinButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    joinButton.setText(R.string.join);
    // The listener casts the context to JoinGameActivity, so the adapter must be built with that
    // activity.
    joinButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ((JoinGameActivity)context).joinGame(host.getIpAddress());
      }
    });
    row.addView(joinButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    return row;
  }
}
