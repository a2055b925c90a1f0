/*
 * Static sound helpers, mostly delegating to PharoSoundImpl. saveSound stores the file named by a
 * global as a ringtone and sets MIDletEntry.s_msg and s_msgTm, so onPaint shows "Sound saved!" for
 * four seconds. playSoundWAV keeps one shared Player for WAV resources.
 */
import com.lunagames.pharo.core.App;
import com.lunagames.pharo.sound.PharoSoundImpl;

import j2ab.android.app.J2ABMIDletActivity;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundAPI
{
	static Player plr = null;
	
	static String lastSound="";
	
	public static void playSound(String alias, boolean loop){
		PharoSoundImpl.playSound(alias, loop);
	}
	public static void stop(){
		PharoSoundImpl.stopSound();
	}
	public static void saveSound(String alias, String title){
		J2ABMIDletActivity.saveRingtone(App.getGlobalValue(alias),title);
		
		MIDletEntry.s_msg = "Sound saved!";
		MIDletEntry.s_msgTm = System.currentTimeMillis() + 4000;
		
	}
    
	static void playSoundWAV(String alias,boolean repeat){
		boolean soundOn = App.isSoundOn();
		try{
			if (soundOn){
				String sFile = App.getGlobalValue(alias);				
				// The existing player is restarted when lastSound begins with this alias.
				if (lastSound.indexOf(alias)==0 && plr!=null){
					plr.start();
				}
				else
				{	
					if (plr!=null) plr.close();
					plr = Manager.createPlayer(
							App.theApp .getClass().getResourceAsStream(sFile),
							"audio/x-wav");
					// A loop count of -1 repeats without end.
					plr.setLoopCount(repeat?-1:1);
					plr.start();
					lastSound = alias;
				}
			}
			
		}catch (Exception e) {
			// playback errors are ignored
		}

	}
}
