/*
 * Handles the case where no track info could be obtained by closing dialog 3 and showing a long
 * toast with the unable_to_get_track_info text instead of opening the info dialog.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class Audioplayer_1578956898_40cf123a85_21bcde95b2$19 implements Runnable {
	final Audioplayer_1578956898_40cf123a85_21bcde95b2 this$0;
	
	Audioplayer_1578956898_40cf123a85_21bcde95b2$19(Audioplayer_1578956898_40cf123a85_21bcde95b2 audioplayer) {
		this$0 = audioplayer;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
