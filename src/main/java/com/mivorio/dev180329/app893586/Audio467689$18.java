package com.mivorio.dev180329.app893586;

/**
 * Shows dialog 2 using only the item's title and description; every other track info field is
 * blanked.
 */
final class Audio467689$18
	implements Runnable
{

	Audio467689$18(Audio467689 audio467689, AudioItem audioitem)
	{
		this$0 = audio467689;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio467689 this$0;
	final AudioItem item;
}
