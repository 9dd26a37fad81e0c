package com.mivorio.dev180329.app893586;

/**
 * Shows dialog 2 using only the item's title and description; every other track info field is
 * blanked. access$5500 runs before the fields are filled here.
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
		Audio467689.access$5300(this$0);
		Audio467689.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio467689.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio467689 this$0;
	final AudioItem item;
}
