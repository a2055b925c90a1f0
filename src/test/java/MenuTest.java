/*
 * Drives the main view's soft keys against one program started in @BeforeClass. Each test ends
 * back on SoundObjectView, so the two tests can run in either order.
 */
import static org.junit.Assert.*;

import com.lunagames.pharo.core.App;
import com.lunagames.pharo.core.LunastreamsAd;
import com.lunagames.pharo.core.LunastreamsHtmlAd;
import com.lunagames.pharo.core.TextInputView;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 6 and 7: the Save and Timer commands of the main view.
 */
public class MenuTest {

	/**
	 * The ringtone stub writes into ringtones.dir (default "ringtones"), while this File falls
	 * back to the working directory, so the test run needs the property set.
	 */
	static final File RINGTONE = new File(System.getProperty("ringtones.dir"), "Soundboard bell.wav");

	@BeforeClass
	public static void start() throws Exception {
		Emulator.startToMain();
	}

	@Test
	public void saveWritesTheRingtoneOnTheNextViewChange() throws Exception {
		RINGTONE.delete();
		Emulator.command("More");
		Emulator.waitView(LunastreamsHtmlAd.class);
		// Visiting More and the ads writes nothing.
		assertFalse(RINGTONE.exists());
		Emulator.key(Canvas.FIRE);
		Emulator.waitView(LunastreamsAd.class);
		Emulator.key(Canvas.FIRE);
		Emulator.waitView(SoundObjectView.class);

		Emulator.command("Save");
		Emulator.waitView(LunastreamsAd.class);
		// The saved ringtone must be a byte copy of the a0.wav resource.
		byte[] wav = Files.readAllBytes(new File("src/main/resources/a0.wav").toPath());
		assertArrayEquals(wav, Files.readAllBytes(RINGTONE.toPath()));
		assertEquals("Sound saved!", MIDletEntry.s_msg);
		long left = MIDletEntry.s_msgTm - System.currentTimeMillis();
		// The message expires about 4 s after Save; the range allows up to a second between
		// setting it and this check.
		assertTrue(left > 3000 && left <= 4000);
		// Painting the ad marks it shown before FIRE dismisses it.
		Emulator.screen();
		Emulator.key(Canvas.FIRE);
		Emulator.waitView(SoundObjectView.class);
	}

	@Test
	public void timerCountsDownThenTheSoundPlays() throws Exception {
		// An empty entry returns at once (under 800 ms), while "2" keeps the view away for at
		// least 1900 ms: two seconds less 100 ms of slack. Either way the sound then animates and
		// FIRE stops it.
		String[] entries = { "", "2" };
		for (int i = 0; i < entries.length; i++) {
			Emulator.command("Timer");
			Emulator.waitView(TextInputView.class);
			Emulator.waitFor(() -> Emulator.display().getCurrent() instanceof TextBox);
			((TextBox) Emulator.display().getCurrent()).setString(entries[i]);
			long start = System.currentTimeMillis();
			Emulator.command("OK");
			SoundObjectView view = (SoundObjectView) Emulator.waitView(SoundObjectView.class);
			long took = System.currentTimeMillis() - start;
			assertTrue(i == 0 ? took < 800 : took >= 1900);
			Emulator.waitFor(() -> view.inanim);
			Emulator.key(Canvas.FIRE);
			Emulator.waitFor(() -> !view.playing);
		}
	}
}
