/*
 * Forwards the download result for one AudioItem to the owner's handleDownloadResult, and for two
 * state codes stores the reported file name in the owner's downloadFileName.
 */
package com.lorvivex.murottalalquran30juz;

final class TrackDownloadListener implements FileDownloader.DownloadListener
{
	final Audioplayer_1578956899_21fe31adb5_c9a79d9b05 owner;
	final AudioItem audioItem;
	
	TrackDownloadListener(Audioplayer_1578956899_21fe31adb5_c9a79d9b05 owner, AudioItem item)
	{
		this.owner = owner;
		audioItem = item;
	}
	
	@Override
	public final void onDownloadFinished(DownloadResult downloadResult)
    {
	    // The item given at construction goes back with the result, so the owner knows which track
	    // it belongs to.
	    owner.handleDownloadResult(audioItem, downloadResult);
    }

	@Override
	public final void onDownloadStateChanged(String fileName, int state)
	{
		// Remember the local file name for these two download states.
		if((state == -3) || (state == -1))
    	{
    		owner.downloadFileName = fileName;
    	}
    }		
}
