/*
 * Lists the chat rooms: each raw JSON array from the list data becomes a RoomlistEntry, the
 * adapter shows its display name and user count under a header chosen by its section number, and a
 * click joins that room through the activity. The part's submenu depends on the chat service
 * state, offering connect when offline and otherwise disconnect and an away toggle. Away changes
 * are posted as AWAY_STATUS chat events on the EventBus, with the last confirmed text remembered
 * for the next time.
 */
package de.jalvivik.monorail;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.jalvivik.eventbus.EventBus;
import de.jalvivik.http.HttpParams;
import de.jalvivik.json.JSONArray;
import de.jalvivik.monorail.chat.ChatService;
import de.jalvivik.widget.BaseAdapterWithHeaders;

import java.util.List;

final class PartChat extends ListBasedPart<PartChat.RoomlistEntry>
{
	/**
	 * Static, so the last away text is shared by all PartChat instances while the process lives
	 * and prefills the next away dialog.
	 */
	private static String lastAwayMessage;
	
	static class ViewHolder
	{
		TextView roomName;
		TextView userNumber;
	}
	
	static class RoomlistEntry
	{
		final int currentUsers;
		final int section;
		final String name;
		
		// Used for display
		final String displayName;
		
		/**
		 * Reads the name at index 0, the display name at 1, the user count at 2 and the section at
		 * 4; index 3 is not read. For ["lobby", "", 12, 0, 2] the entry shows "lobby" with 12
		 * users in section 2.
		 */
		RoomlistEntry(final JSONArray arr)
		{
			// We just crash if this goes wrong
			name = arr.getString(0);
			String dn = arr.getString(1);
			displayName = (dn == null || dn.length() == 0) ? name : dn;
			currentUsers = arr.optInt(2, 0);
			section = arr.optInt(4, 0);
		}
		
		@Override
		public String toString()
		{
			return displayName;
		}
	}
	
	PartChat(MainActivity activity)
	{
		super(activity, "chat-roomlist", null);
	}
	
	@Override
	boolean isFilterable()
	{
		// Filtering and the search hint are offered only once an adapter has been built.
		return (adapter != null);
	}
	
	@Override
	String searchHint()
	{
		return (adapter == null) ? null : getString(R.string.label_search_chatrooms);
	}
	
	@Override
	String subTitle()
	{
		return getString(R.string.subtitle_chatrooms);
	}
	
	private class Adapter extends BaseAdapterWithHeaders<RoomlistEntry>
	{
		Adapter(String[] sectionHeaders, List<RoomlistEntry> data)
		{
			super(PartChat.this.activity, sectionHeaders, data);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v;
			ViewHolder holder;
			// New rows cache their two TextViews in a ViewHolder tag; recycled rows reuse it
			// instead of looking the views up again.
			if (convertView == null)
			{
				v = inflater.inflate(R.layout.room_list_item, parent, false);
				holder = new ViewHolder();
				holder.roomName = (TextView)v.findViewById(R.id.roomName);
				holder.userNumber = (TextView)v.findViewById(R.id.userNumber);
				v.setTag(holder);
			}
			else
			{
				v = convertView;
				holder = (ViewHolder)v.getTag();
			}
		
			RoomlistEntry entry = data.get(position);

			holder.roomName.setText(entry.displayName);
			// A count of zero shows as blank rather than "0".
			holder.userNumber.setText((entry.currentUsers == 0) ? "" : String.valueOf(entry.currentUsers));
	
			return v;
		}
	
		@Override
		public long getHeaderId(int position)
		{
			// The section number is the header id, so entries sharing a section fall under one
			// header; a null entry goes under 0.
			long ret = 0;
			
			RoomlistEntry entry = data.get(position);
			if (entry != null)
				ret = entry.section;
			
			return ret;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		RoomlistEntry entry = (RoomlistEntry)adapter.getItem(position);
		if (entry != null)
			activity.joinRoom(entry.name, entry.displayName);
	}
	
	@Override
	void prepareMenu(SubMenu subMenu)
	{
		ChatService service = ChatService.instance;
		ChatService.State chatState;
		// No running service counts as offline.
		if (service == null)
			chatState = ChatService.State.OFFLINE;
		else
			chatState = service.getState();

		// Offline shows only a connect item under id 0; any other state gets disconnect under id 0
		// plus a checkable away item under id 1.
		if (chatState == ChatService.State.OFFLINE)
		{
			MenuItem connectItem = subMenu.add(0, 0, 0, getString(R.string.menuitem_connect));
			connectItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem menuItem)
				{
					activity.connectToChat(null);
					return true;
				}
			});
		}
		else
		{
			MenuItem disconnectItem = subMenu.add(0, 0, 0, getString(R.string.menuitem_disconnect));
			disconnectItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem menuItem)
				{
					activity.disconnectFromChat();
					return true;
				}
			});
			
			final MenuItem awayItem = subMenu.add(0, 1, 0, R.string.menuitem_away);
			awayItem.setCheckable(true);
			awayItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(final MenuItem item)
				{
					// With no service the click is consumed and nothing changes.
					if (ChatService.instance == null)
						return true;
					
					// Unchecking clears the away status by posting a null message.
					if (item.isChecked())
					{
						EventBus.instance.post(new Event.ChatEvent(Event.ChatEvent.Type.AWAY_STATUS, null));
						item.setChecked(false);
						return true;
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.away_alert_title);
					builder.setMessage(R.string.away_alert_message);
					final EditText input = new EditText(activity);
					final String defaultMessage = getString(R.string.away_default);
					// Prefilled with the last confirmed away text, or the default when there is
					// none.
					input.setText((lastAwayMessage != null) ? lastAwayMessage : defaultMessage);
					builder.setView(input);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							String text = input.getText().toString();
							// Empty input falls back to the default message, which is then stored
							// as the last away text.
							if ("".equals(text))
								text = defaultMessage;

							lastAwayMessage = text;
							
							EventBus.instance.post(new Event.ChatEvent(Event.ChatEvent.Type.AWAY_STATUS, text));
							// The item is checked only after OK; Cancel leaves it unchecked.
							item.setChecked(true);
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) { /* Empty */ }
					});
					builder.show();
					return true;
				}
			});
			// Mirrors the current state: checked only when the service reports AWAY.
			awayItem.setChecked((chatState == ChatService.State.AWAY) ? true : false);
		}
	}
	
	@Override
	RoomlistEntry makeItem(Object json)
	{
		// Each raw item is expected to be a JSONArray; anything else fails the cast.
		return new RoomlistEntry((JSONArray)json);
	}
	
	@Override
	HttpParams apiParams()
	{
		return null;
	}
	
	@Override
	BaseAdapterWithHeaders<RoomlistEntry> makeAdapter(String headers[], List<RoomlistEntry> data)
	{
		return new Adapter(headers, data);
	}
}
