/*
 * One shared SoundPool serves the scan tone; initSoundPool must run before play, which uses the
 * static field unchecked.
 */
package com.welravel.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.welravel.xmxa.R;

public class Util
{
	static SoundPool soundPool;

	/**
	 * 加载提示音，其声音ID为1；释放上一次扫描的SoundPool
	 */
	public static void initSoundPool(Context context)
	{
		if(soundPool != null)
		{
			soundPool.release();
		}
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundPool.load(context, R.raw.msg, 1);
	}

	public static void play(int sound, int loop)
	{
		// Full volume on both sides, priority 0, normal rate.
		soundPool.play(sound, 1, 1, 0, loop, 1);
	}
}
