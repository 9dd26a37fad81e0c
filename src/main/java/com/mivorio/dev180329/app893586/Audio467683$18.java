package com.mivorio.dev180329.app893586;

final class Audio467683$18 implements Runnable
{
	final Audio467683 outer;
    final AudioItem item;

	Audio467683$18(Audio467683 audio467683, AudioItem a1)
	{
		outer = audio467683;
		item = a1;
	}

	@Override
	public final void run()
	{
		// Fallback without track info: only the title and description come from the item.
		outer.removeDialog(3);
		Audio467683.access$5300(outer);
		Audio467683.access$5500(outer);
		outer.trackInfoTitle = item.title;
 		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
 		outer.trackInfoYear = "";
		outer.trackInfoGenre = "";
		outer.trackInfoDescription = item.description;
		Audio467683.access$5100(outer);
		outer.trackInfoShown = true;
		// Fields are filled before the dialog is shown so it reads them.
		outer.showDialog(2);
	}
}
