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
        Audioplayer_1635691358_44c9b47cfa.access$5300(this.owner);
        Audioplayer_1635691358_44c9b47cfa.access$5500(this.owner);
        // The fields are set to the item's title and url, with every other field blank, before
        // showDialog(2) reads them.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoUrl = this.item.url;
        Audioplayer_1635691358_44c9b47cfa.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
