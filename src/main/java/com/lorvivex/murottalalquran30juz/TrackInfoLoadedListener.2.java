/*
 * Takes loaded track info for one AudioItem, fills the owner's about fields, then removes dialog
 * 3, stops the loading and shows dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	final Audioplayer_1578956899_21fe31adb5_c9a79d9b05 owner;
	final AudioItem audioItem;
	
	TrackInfoLoadedListener(Audioplayer_1578956899_21fe31adb5_c9a79d9b05 owner, AudioItem item)
	{
		this.owner = owner;
		audioItem = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
	    owner.removeDialog(3);
		owner.stopTrackInfoLoading();
		
		owner.aboutTitle = audioItem.title;
		// A null trackInfo leaves artist, album and genre empty; title and description always come
		// from the item.
		if(trackInfo != null)
		{
			owner.aboutArtist = trackInfo.artist;
			owner.aboutAlbum = trackInfo.album;
			owner.aboutGenre = trackInfo.genre;
		}
		else
		{
			owner.aboutArtist = "";
			owner.aboutAlbum = "";
			owner.aboutGenre = "";
		}

		owner.aboutComment = "";
		owner.aboutDescription = audioItem.description;
		
		// Runs after every about field is set, and before prepareAboutDialog and showDialog.
		owner.updateAboutText();
		
		owner.trackAboutRequested = true;
		owner.prepareAboutDialog();
		owner.showDialog(2);
			
	}
}
