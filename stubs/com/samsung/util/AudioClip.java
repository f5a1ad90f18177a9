/*
 * Stand-in for Samsung's phone sound API, com.samsung.util.AudioClip: a device's
 * library that no registry serves. It makes no sound and reads no file; it only
 * keeps which clip plays, so that sound on can be told from sound off.
 */
package com.samsung.util;

public class AudioClip
{
	// the clip that plays now, null when none does
	public static AudioClip playing;

	public final String file;

	public AudioClip(int type, String file)
	{
		this.file = file;
	}

	public void play(int loop, int volume)
	{
		playing = this;
	}

	public void stop()
	{
		if(playing == this) { playing = null; }
	}
}
