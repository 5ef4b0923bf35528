/*
 * Backs a list of alert channels with one row each, showing the channel name and a checkbox bound
 * to the user's subscription for that channel. getView binds each row, stores the channel in the
 * checkbox tag and registers the adapter as the checkbox listener. onCheckedChanged then writes
 * each toggle into the shared subscriptions object, which getAlertChannelSubscriptions hands back
 * to the caller.
 */
package com.miretra.mea2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AlertChannelSubscriptions;
import com.miretra.mea2.models.AlertChannel;

import java.util.List;

public class AlertChannelListAdapter extends BaseAdapter
	implements CompoundButton.OnCheckedChangeListener
{
	private final LayoutInflater inflater;
	private List<AlertChannel> channelList;
	private AlertChannelSubscriptions subscriptions;

	public AlertChannelListAdapter(Context context, List<AlertChannel> channelList, AlertChannelSubscriptions subscriptions)
	{
		this.inflater = LayoutInflater.from(context);
		this.channelList = channelList;
		// A null subscriptions argument is replaced by an empty instance, so getView and
		// onCheckedChanged never need a null check.
		this.subscriptions = subscriptions == null ? new AlertChannelSubscriptions() : subscriptions;
	}

	public void setData(List<AlertChannel> channelList)
	{
		this.channelList = channelList;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		// A null list, which setData accepts, counts as zero rows.
		return channelList == null ? 0 : channelList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return channelList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return channelList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.alerts_channel_list_item, null);
		}

		AlertChannel channel = channelList.get(position);

		TextView channelNameView = (TextView) convertView.findViewById(R.id.channel_name);
		channelNameView.setText(channel.getName());

		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.channel_enabled_checkbox);
		// A recycled row still has the previous channel's listener: drop it before setting the state.
		checkBox.setOnCheckedChangeListener(null);

		switch (channel.getType())
		{
			// Always-on channels are shown checked and disabled, so the user cannot change them
			// and their state is never read from subscriptions.
			case ALWAYS_ON:
				checkBox.setEnabled(false);
				checkBox.setChecked(true);
				break;
			case DEFAULT_ON:
			case DEFAULT_OFF:
				checkBox.setEnabled(true);
				checkBox.setChecked(subscriptions.isSubscribedForChannel(channel.getId()));
				break;
		}

		checkBox.setTag(channel);
		// The listener is attached only after setChecked, so binding a row never writes to
		// subscriptions and only user toggles reach onCheckedChanged.
		checkBox.setOnCheckedChangeListener(this);

		return convertView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// The channel comes from the tag set in getView, so it is the row's current channel even
		// after the view was recycled.
		AlertChannel channel = (AlertChannel) buttonView.getTag();
		subscriptions.setSubscription(channel.getId(), isChecked);
	}

	public AlertChannelSubscriptions getAlertChannelSubscriptions()
	{
		return subscriptions;
	}
}
