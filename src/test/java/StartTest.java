/*
 * Starts the program and checks, in order: the splash phase, the globals the program sets up, the
 * ad shown before the main view, and the ending when an ad could not be shown.
 */
import static org.junit.Assert.*;

import com.lunagames.pharo.core.App;
import com.lunagames.pharo.core.LunastreamsAd;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Jobs 1 and 2: the splash, the design globals, the ad before the main view.
 */
public class StartTest {

	@Test
	public void splashThenAdThenSoundView() throws Exception {
		Emulator.start();
		// img.splash appears once onStart has loaded the globals; for two seconds there is still
		// no view, so the screen shows the splash.
		Emulator.waitFor(() -> App.getGlobalValue("img.splash") != null);
		assertNull(Emulator.view());
		assertEquals(0xc82828, Emulator.pixel(Emulator.screen(), App.DISPLAYWIDTH / 2, App.VIEWHEIGHT / 2));
		assertEquals(App.DISPLAYWIDTH - 8, App.getGlobalValueInt("sz-body-w"));
		assertEquals(25, App.getGlobalValueInt("sz-body-y"));

		Emulator.waitView(LunastreamsAd.class);
		// A corner pixel of 0 is the ad's black fill.
		assertEquals(0, Emulator.pixel(Emulator.screen(), 2, 2));
		assertEquals(App.getGlobalValue("bravo.promo.url"), App.getGlobalValue("promo.url"));
		Emulator.key(Canvas.FIRE);
		Emulator.waitView(SoundObjectView.class);

		// an ad that could not be fetched is never shown: dismissing it ends the program
		Field prefetched = LunastreamsAd.class.getDeclaredField("prefetched");
		Field shown = LunastreamsAd.class.getDeclaredField("shown");
		prefetched.setAccessible(true);
		shown.setAccessible(true);
		prefetched.set(null, false);
		shown.set(null, false);
		App.activateView(App.getGlobalValueInt("view.main"));
		Emulator.waitView(LunastreamsAd.class);
		Emulator.key(Canvas.FIRE);
		Emulator.waitFor(() -> Emulator.view() == null);
		// Six frames of waiting show that no later request revives a view.
		Thread.sleep(300);
		assertNull(Emulator.view());
	}
}
