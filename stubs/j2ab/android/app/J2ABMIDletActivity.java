/*
 * Copies the resource in 4096-byte chunks; failures are swallowed, so callers never learn of them.
 */
package j2ab.android.app;

import com.lunagames.pharo.core.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Stand-in for the J2AB Android bridge, which saved a sound as the phone's ringtone. Here the
 * sound resource is copied into the folder named by system property "ringtones.dir"
 * (default "ringtones").
 */
public class J2ABMIDletActivity {

	/**
	 * @param file the sound resource, e.g. "/a0.wav"
	 * @param title the ringtone's name; the file's extension is added to it
	 */
	public static void saveRingtone(String file, String title) {
		try {
			File dir = new File(System.getProperty("ringtones.dir", "ringtones"));
			dir.mkdirs();
			InputStream in = App.theApp.getClass().getResourceAsStream(file);
			FileOutputStream out = new FileOutputStream(new File(dir, title + file.substring(file.lastIndexOf('.'))));
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			out.close();
			in.close();
		} catch (Exception e) {
		}
	}
}
