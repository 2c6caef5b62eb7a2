/*
 * Removes dialog 3 from audio and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev442089.app510882;

import android.widget.Toast;

final class Audio77296ErrorRunnable implements Runnable
{
	final Audio77324 audio;
	
	Audio77296ErrorRunnable(Audio77324 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
