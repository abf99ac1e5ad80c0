/*
 * Registers the widget with the home host. It supplies the widget's name, icon and label resources
 * and default extra properties, and creates a new FriendStreamWidgetView each time the host asks
 * for a view.
 */
package com.htc.FriendStreamWidget;

import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetItemProperties;
import com.htc.home.WidgetViewInterface;

public class FriendStreamWidgetItem implements WidgetItemInterface{
	
	@Override
	public WidgetViewInterface createWidgetView() {
		return new FriendStreamWidgetView();
	}

	@Override
	public WidgetItemProperties getExtraProperties() {
		return new WidgetItemProperties();
	}

	@Override
	public int getIconResource() {
		return R.drawable.preview_friendstream;
	}

	@Override
	public String getName() {
		return "FriendStreamWidgetItem";
	}

	@Override
	public int getTextResource() {
		return R.string.friendstream_item;
	}

}
