/*
 * Opens dialog 2 on an Audio467697 screen from an AudioItem alone. Dialog 3 is removed, the
 * pending lookup is dropped, and the owner's shared info fields are rewritten before showDialog(2)
 * reads them.
 */
package com.mivorio.dev180329.app893586;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are cleared so
 * values from an earlier item do not remain.
 */
final class Audio467697AudioItemRefreshTask implements Runnable
{
    final Audio467697 owner;
    final AudioItem item;
    
    Audio467697AudioItemRefreshTask(final Audio467697 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingItem = null;
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        // The dialog for the new item starts scrolled to the top.
        this.owner.infoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
