/*
 * Feeds an expandable list with four groups: library, playlists, network and browse. Library
 * entries are fixed and carry hard-coded ids. Playlists are read from BPMediaLib on each reload,
 * network entries are added from outside through addLanItem, and browse has two fixed names.
 * notifyDataSetChanged runs reload first, which rebuilds library and playlists and empties the
 * network list, while notifyViewChanged redraws without reloading. Group and child ids are
 * combined on a scale of 10^18.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.nortalix.bsplayeran.drawer.Triple;

import java.util.ArrayList;
import java.util.List;

public class NavigationAdapter extends BaseExpandableListAdapter {

	private Context context;
	/**
	 * Each group is an id and a title. The id is what getGroupId and the combined ids use.
	 */
	private List<Pair<Long,String>> groups;
	/**
	 * These are the positions of the library and playlist groups in groups, matching the order in
	 * which the constructor adds them.
	 */
	private final int libraryGroupIndex = 0;
	private final int playlistGroupIndex = 1;

	/**
	 * Each child is an id, a title and an extra integer. The lists stay null until the first
	 * reload, which the constructor runs.
	 */
	private List<Triple<Long, String, Integer>> libraryItems = null;
	private List<Triple<Long, String, Integer>> playlistItems = null;
	private List<Triple<Long, String, Integer>> lanItems = null;
	private final String[] browserNames = new String[]{"File browser","LAN"};
	/**
	 * This is the index of the last library entry, which is 6 for the seven entries reload adds.
	 */
	private int lastLibraryIndex;

	/**
	 * Receives clicks on a group header's action button. While it is null, those clicks are
	 * ignored.
	 */
	private ExpandableListView.OnGroupClickListener groupClickListener = null;

	/**
	 * Keeps a row's views in the row's tag, so a recycled row skips the findViewById lookups.
	 * Child rows leave actionButton null.
	 */
	private static class ViewHolder {
		TextView titleView;
		ImageView iconView;
		ImageButton actionButton;
	}

	/**
	 * Each list is cleared in place once it exists. The playlist step opens and closes its own
	 * BPMediaLib, so every reload queries the database.
	 */
	private void reload(){
		if(libraryItems==null){
			libraryItems = new ArrayList<Triple<Long, String, Integer>>();
		}else{
			libraryItems.clear();
		}
		libraryItems.add(new Triple<Long, String, Integer>(1L, context.getString(R.string.s_videog), 0));
		libraryItems.add(new Triple<Long, String, Integer>(2L, context.getString(R.string.s_audiog), 0));
		libraryItems.add(new Triple<Long, String, Integer>(3L, context.getString(R.string.s_images), 0));
		libraryItems.add(new Triple<Long, String, Integer>(4L, context.getString(R.string.s_streams), 0));
		// Negative ids mark the history and play-queue entries. getChildView here and
		// getCategoryTitle in PlaylistListAdapter switch on the same ids.
		libraryItems.add(new Triple<Long, String, Integer>(-2L, context.getString(R.string.s_recent_played), 0));
		libraryItems.add(new Triple<Long, String, Integer>(-1L, context.getString(R.string.s_most_played), 0));
		libraryItems.add(new Triple<Long, String, Integer>(-500L, context.getString(R.string.s_play_queue), 0));
		lastLibraryIndex = libraryItems.size()-1;

		if(playlistItems==null){
			playlistItems = new ArrayList<Triple<Long, String, Integer>>();
		}else{
			playlistItems.clear();
		}
		BPMediaLib mediaLib = new BPMediaLib(context);
		mediaLib.open();
		ArrayList<Triple<Long,String,Integer>> data = mediaLib.listPlaylists();
		mediaLib.close();
		for(int i=0;i<data.size();++i){
			playlistItems.add(new Triple<Long, String, Integer>(data.get(i).first, data.get(i).second, data.get(i).third));
		}

		// Network entries are emptied on every reload, so they have to be added again with
		// addLanItem after notifyDataSetChanged.
		if(lanItems==null){
			lanItems = new ArrayList<Triple<Long, String, Integer>>();
		}else{
			lanItems.clear();
		}
	}

	/**
	 * Groups are added in the order that the index fields and the switches in the child methods
	 * assume: 0 library, 1 playlists, 2 network, 3 browse.
	 */
	NavigationAdapter(Context c){
		context = c;
		groups = new ArrayList<Pair<Long, String>>();
		groups.add(new Pair<Long, String>(1L, context.getString(R.string.s_library)));
		groups.add(new Pair<Long, String>(2L, context.getString(R.string.s_playlists)));
		groups.add(new Pair<Long, String>(3L, context.getString(R.string.s_network)));
		groups.add(new Pair<Long, String>(4L, context.getString(R.string.s_browse)));
		reload();
	}

	public void setOnGroupClickListener(ExpandableListView.OnGroupClickListener listener) {
		groupClickListener = listener;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A position outside 0 to 3 has no children.
		switch(groupPosition)
		{
		case 0:
			return libraryItems.size();
		case 1:
			return playlistItems.size();
		case 2:
			return lanItems.size();
		case 3:
			return browserNames.length;
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		switch(groupPosition)
		{
			case 0:
				// Children are given as titles only. Ids come from getChildId and the extra
				// integer comes from getChildExtra.
				return libraryItems.get(childPosition).second;
			case 1:
				return playlistItems.get(childPosition).second;
			case 2:
				return lanItems.get(childPosition).second;
			case 3:
				return browserNames[childPosition];
		}
		return null;
	}

	/**
	 * Returns the third field of the child's triple. It is 0 for library, network and browse
	 * entries, and for a playlist it is whatever listPlaylists returned.
	 */
	public int getChildExtra(int groupPosition, int childPosition){
		switch(groupPosition)
		{
			case 0:
				return libraryItems.get(childPosition).third;
			case 1:
				return playlistItems.get(childPosition).third;
			case 2:
				return lanItems.get(childPosition).third;
			case 3:
				return 0;
		}
		return 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// A position past the last group gives -1 instead of throwing.
		return groupPosition<groups.size() ? (long)groups.get(groupPosition).first : -1;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		switch(groupPosition)
		{
			case 0:
				return libraryItems.get(childPosition).first;
			case 1:
				return playlistItems.get(childPosition).first;
			case 2:
				return lanItems.get(childPosition).first;
		}
		// Browse children have no stored id, so their id is their position plus one: 1 for "File
		// browser" and 2 for "LAN".
		return childPosition+1;
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from the stored triples or, for browse, from a fixed position, not from the
		// list order.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		View group_view = null;

		if (convertView == null) {
			viewHolder = new ViewHolder();

			group_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_layouth, null);
			viewHolder.titleView = (TextView) group_view.findViewById(R.id.nav_title);
			viewHolder.iconView = (ImageView) group_view.findViewById(R.id.nav_image);
			viewHolder.actionButton = (ImageButton)group_view.findViewById(R.id.navbtn);
			// The button is kept unfocusable so that the header row, not the button, takes focus.
			viewHolder.actionButton.setFocusable(false);

			// The listener is attached once per inflated header and reads the group from the tag
			// when clicked, so a recycled header reports the group it currently shows.
			viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(groupClickListener!=null){
						// Passes null as the list and 0 as the id; the tag holds the row's group.
						groupClickListener.onGroupClick(null, v, (Integer) v.getTag(), 0);
					}
				}
			});

			group_view.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			group_view = convertView;
		}

		viewHolder.titleView.setText((String)(((Pair) getGroup(groupPosition)).second));

		// Only the playlist header shows the action button. The tag is reset on every bind so that
		// it always matches the current group.
		viewHolder.actionButton.setVisibility(groupPosition==playlistGroupIndex ? View.VISIBLE : View.GONE);
		viewHolder.actionButton.setTag(groupPosition);
		
		return group_view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		View child_view = null;

		if (convertView == null) {
			viewHolder = new ViewHolder();

			child_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_layout, null);
			viewHolder.titleView = (TextView) child_view.findViewById(R.id.nav_title);
			viewHolder.iconView = (ImageView) child_view.findViewById(R.id.nav_image);

			child_view.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			child_view = convertView;
		}

		viewHolder.titleView.setText((String)getChild(groupPosition, childPosition));

		if(groupPosition==libraryGroupIndex)
		{
			// Library icons are chosen by entry id, not by position. Ids -2 and -1 share the
			// played icon, and any id not listed gets the special-folder icon.
			int id = (int) getChildId(groupPosition, childPosition);
			switch(id)
			{
			case -2:
			case -1:
				viewHolder.iconView.setImageResource(R.drawable.ic_gui_played);
				break;
			case 1:
				viewHolder.iconView.setImageResource(R.drawable.ic_gui_video);
				break;
			case 2:
				viewHolder.iconView.setImageResource(R.drawable.ic_gui_audio);
				break;
			case 3:
				viewHolder.iconView.setImageResource(R.drawable.ic_gui_images);
				break;
			case 4:
				viewHolder.iconView.setImageResource(R.drawable.ic_gui_streams);
				break;
			case -500:
				viewHolder.iconView.setImageResource(R.drawable.ic_gui_play_queue);
				break;
			default:
				viewHolder.iconView.setImageResource(R.drawable.ic_gui_special_folder);
				break;
			}
		}
		else if(groupPosition==playlistGroupIndex){
			viewHolder.iconView.setImageResource(R.drawable.ic_gui_special_folder);
		}
		else if(groupPosition==2){
			viewHolder.iconView.setImageResource(R.drawable.ic_gui_lan);
		}
		else if(groupPosition==3){
			// Row 0 is the file browser and row 1 is LAN, in the order of browserNames.
			if(childPosition==0){
				viewHolder.iconView.setImageResource(R.drawable.ic_gui_folder);
			}
			else if (childPosition==1){
				viewHolder.iconView.setImageResource(R.drawable.ic_gui_lan);
			}
		}

		// In the dark theme every child icon is tinted light grey.
		if(!ThemeConfig.lightTheme && viewHolder.iconView!=null){
			viewHolder.iconView.setColorFilter(0xffdddddd);
		}
		
		return child_view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Rebuilds library and playlists and clears the network entries before the list redraws.
		reload();
        super.notifyDataSetChanged();
    }

    /**
     * The entry is only stored here. To show it, call notifyViewChanged rather than
     * notifyDataSetChanged, which would clear it again.
     */
    public void addLanItem(int id, String name){
        lanItems.add(new Triple<Long, String, Integer>((long)id, name, 0));
    }

    public void clearLanItems(){
        lanItems.clear();
    }

	/**
	 * Redraws from the current lists without calling reload.
	 */
	public void notifyViewChanged(){
		super.notifyDataSetChanged();
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		// Example: group id 2 and child id 5 give 2000000000000000005. Group ids go up to 4, whose
		// product 4e18 stays under Long.MAX_VALUE, about 9.22e18.
		return groupId * 1000000000000000000L + childId;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		// Uses the same 10^18 scale, so a group's combined id is the base that its children's ids
		// are added to.
		return groupId * 1000000000000000000L;
	}
}
