/*
 * Opens dialog 2 for an AudioItem without any fetched track data, taking the owner and item at
 * construction. run first closes dialog 3 and nulls trackInfoTask and pendingItem, then fills the
 * display fields.
 */
package com.mivorio.dev180329.app893586;

final class Audio467683ShowTrackInfoRunnable implements Runnable
{
	final Audioplayer_1635691395_c596a3664b outer;
    final AudioItem item;

	Audio467683ShowTrackInfoRunnable(Audioplayer_1635691395_c596a3664b activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback without track info: only the title and description come from the item.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
 		// Artist, album, year and shoutcast are set to empty strings, never null.
 		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
 		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// Fields are filled before the dialog is shown so it reads them.
		outer.showDialog(2);
	}
}
