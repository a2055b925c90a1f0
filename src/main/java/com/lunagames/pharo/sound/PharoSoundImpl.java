/*
 * Keeps one static Player: every playSound first stops and closes the previous one, so sounds
 * never overlap. stopSound resets the field, so repeated calls do nothing.
 */
package com.lunagames.pharo.sound;

import com.lunagames.pharo.core.App;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the WAV resources named by sound aliases (globals) through MMAPI, one at a time.
 */
public class PharoSoundImpl {

	static Player player;

	/**
	 * Stops the sound playing, then plays the resource named by global alias when sound is on.
	 * @param loop true repeats the sound until it is stopped
	 */
	public static void playSound(String alias, boolean loop) {
		stopSound();
		if (!App.isSoundOn()) return;
		try {
			// The alias is looked up in the globals to get the resource path.
			player = Manager.createPlayer(App.theApp.getClass().getResourceAsStream(App.getGlobalValue(alias)), "audio/x-wav");
			// In MMAPI, -1 is the loop-forever count.
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		} catch (Exception e) {
			// no audio device, or no such sound: errors are ignored
		}
	}

	public static void stopSound() {
		if (player == null) return;
		try {
			player.stop();
			player.close();
		} catch (Exception e) {
		}
		player = null;
	}
}
