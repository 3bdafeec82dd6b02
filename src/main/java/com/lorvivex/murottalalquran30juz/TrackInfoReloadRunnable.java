/*
 * Fills the owner's about dialog for one AudioItem with no track info: artist, album, genre and
 * comment stay blank, and title and description come from the item. Unlike the loaded listener,
 * this calls prepareAboutDialog before the fields are set.
 */
package com.lorvivex.murottalalquran30juz;

final class TrackInfoReloadRunnable implements Runnable
{
	final Audioplayer_1578956899_21fe31adb5_c9a79d9b05 owner;
	final AudioItem audioItem;
	
	TrackInfoReloadRunnable(Audioplayer_1578956899_21fe31adb5_c9a79d9b05 owner, AudioItem item)
	{
		this.owner = owner;
		audioItem = item;
	}
	
	@Override
	public final void run()
    {
	    owner.removeDialog(3);
		owner.stopTrackInfoLoading();
		owner.prepareAboutDialog();
		
		owner.aboutTitle = audioItem.title;
		owner.aboutArtist = "";
		owner.aboutAlbum = "";
		owner.aboutGenre = "";
		
		owner.aboutComment = "";
		owner.aboutDescription = audioItem.description;
		
		owner.updateAboutText();
		
		owner.trackAboutRequested = true;
		owner.showDialog(2);
			
	}
}
