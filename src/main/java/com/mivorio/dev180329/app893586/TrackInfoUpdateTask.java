package com.mivorio.dev180329.app893586;

final class TrackInfoUpdateTask
implements Runnable {
    final AudioItem item;
    final Audioplayer_1635691358_44c9b47cfa owner;
    TrackInfoUpdateTask(Audioplayer_1635691358_44c9b47cfa owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run(){
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.gettingTrackItem = null;
        // The fields are set to the item's title and description, with every other field blank,
        // before showDialog(2) reads them.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
