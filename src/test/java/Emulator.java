/*
 * Runs the program's MIDletEntry inside MicroEmulator's headless host with the system class
 * loader, so the tests see the same App statics the program uses. The helpers read App's private
 * view field by reflection and poll it with a 5 s timeout. They send keys, taps and commands
 * through the emulator's DisplayAccess, and paint the screen into an offscreen image for pixel
 * checks.
 */
import com.lunagames.pharo.core.App;
import com.lunagames.pharo.core.LunastreamsAd;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: starts the program under MicroEmulator's Headless host and drives it the way the
 * emulator's keys, screen and soft keys do.
 */
public class Emulator {

	static void start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "MIDletEntry" });
	}

	/** Starts the program, looks at the ad and dismisses it: the sound view shows. */
	static SoundObjectView startToMain() throws Exception {
		start();
		waitView(LunastreamsAd.class);
		// Painting once makes the ad set its shown flag before FIRE dismisses it.
		screen();
		key(Canvas.FIRE);
		return (SoundObjectView) waitView(SoundObjectView.class);
	}

	/** Waits up to five seconds until check is true. */
	static void waitFor(Callable<Boolean> check) throws Exception {
		// 100 polls 50 ms apart, then one last check decides.
		for (int i = 0; i < 100 && !check.call(); i++) Thread.sleep(50);
		if (!check.call()) throw new AssertionError("timed out");
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(App.theApp).getDisplayAccess();
	}

	/** The current view of the running program. */
	static Object view() throws Exception {
		Field f = App.class.getDeclaredField("view");
		f.setAccessible(true);
		return f.get(App.theApp);
	}

	/** Waits up to five seconds until the current view is of class c. */
	static Object waitView(final Class c) throws Exception {
		// The class must match exactly, so waiting for LunastreamsAd does not accept its subclass
		// LunastreamsHtmlAd.
		waitFor(() -> view() != null && view().getClass() == c);
		return view();
	}

	/** Presses and releases the key of a game action (Canvas.LEFT, RIGHT, FIRE). */
	static void key(int gameAction) throws Exception {
		// The key code comes from the current displayable, which must be a Canvas; while a TextBox
		// is current, this throws ClassCastException.
		int code = ((Canvas) display().getCurrent()).getKeyCode(gameAction);
		display().keyPressed(code);
		display().keyReleased(code);
	}

	static void tap(int x, int y) {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
	}

	/** Chooses the soft-key command labelled label on the current screen. */
	static void command(String label) {
		Vector cmds = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < cmds.size(); i++) {
			Command c = ((CommandUI) cmds.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				display().commandAction(c, display().getCurrent());
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	/** The screen as the program paints it. */
	static Image screen() {
		Image img = Image.createImage(App.DISPLAYWIDTH, App.DISPLAYHEIGHT);
		((MIDletEntry) App.theApp).onPaint(img.getGraphics());
		return img;
	}

	static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off, so results compare with 0xRRGGBB constants.
		return rgb[0] & 0xffffff;
	}
}
