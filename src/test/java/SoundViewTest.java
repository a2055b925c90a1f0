/*
 * Steps through one run of the program: the methods execute in name order, a_ to e_, and each
 * starts from the object and view the previous one left. The view field is replaced in c_ because
 * coming back from the ads creates a new view. e_ must run last, since it ends the program.
 */
import static org.junit.Assert.*;

import com.lunagames.pharo.core.App;
import com.lunagames.pharo.core.LunastreamsAd;
import com.lunagames.pharo.core.LunastreamsHtmlAd;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 3, 4, 5, 9 and 10 on the sound view, in one run of the program, step by step.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundViewTest {

	static SoundObjectView view;

	@BeforeClass
	public static void start() throws Exception {
		view = Emulator.startToMain();
	}

	/** The colour at the middle of the object. */
	static int objectColour() {
		// Sampled 8 pixels above the centre of the view area.
		return Emulator.pixel(Emulator.screen(), App.DISPLAYWIDTH / 2, App.VIEWHEIGHT / 2 - 8);
	}

	static void changeTo(String object) throws Exception {
		// Waits until the object is current and its transition has finished.
		Emulator.waitFor(() -> object.equals(view.currentObject) && view.uiObjectTransition == SoundObjectView.UIO_NONE);
	}

	@Test
	public void a_fireAnimatesAndWithRepeatStops() throws Exception {
		assertEquals("a", view.currentObject);
		// Starts from the idle colour; the second FIRE must stop the repeating sound and restore
		// the idle colour, with currentSound back to 0.
		assertEquals(0x808080, objectColour());
		Emulator.key(Canvas.FIRE);
		Emulator.waitFor(() -> view.playing);
		Emulator.waitFor(() -> objectColour() == 0x8000ff);
		Emulator.waitFor(() -> objectColour() == 0xff8000);

		Emulator.key(Canvas.FIRE);
		Emulator.waitFor(() -> objectColour() == 0x808080);
		assertFalse(view.playing);
		assertFalse(view.inanim);
		assertEquals(0, view.currentSound);
	}

	@Test
	public void b_keysTapsAndDragsChangeTheObject() throws Exception {
		Emulator.key(Canvas.RIGHT);
		changeTo("b");
		assertEquals(SoundObjectView.ANIM_MODE_REVERSE, view.s_animmode);
		assertEquals(2, view.imgFrames.length);
		assertEquals(0xdcdcdc, objectColour());

		// On b, FIRE runs the reverse animation (animplus turns false) without playing a sound.
		Emulator.key(Canvas.FIRE);
		Emulator.waitFor(() -> !view.animplus);
		assertFalse(view.playing);

		// A tap at the left edge goes back to a, and a 60-pixel leftward drag, from 100 to 40,
		// moves on to b.
		Emulator.tap(2, App.VIEWHEIGHT / 2);
		changeTo("a");
		Emulator.display().pointerPressed(100, 50);
		Emulator.display().pointerDragged(70, 50);
		Emulator.display().pointerDragged(40, 50);
		Emulator.display().pointerReleased(40, 50);
		changeTo("b");
	}

	@Test
	public void c_morePromoPageClosesTheViewWhichSavesItsObject() throws Exception {
		Emulator.command("More");
		Emulator.waitView(LunastreamsHtmlAd.class);
		// Leaving the view for More has saved the object name as the first UTF string of record
		// store sb2_sett, and the new view restores it.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(App.loadData("sb2_sett")));
		assertEquals("b", in.readUTF());
		Emulator.key(Canvas.FIRE);
		Emulator.waitView(LunastreamsAd.class);
		Emulator.key(Canvas.FIRE);
		view = (SoundObjectView) Emulator.waitView(SoundObjectView.class);
		assertEquals("b", view.currentObject);
	}

	@Test
	public void d_pauseStopsRepeatSound() throws Exception {
		Emulator.key(Canvas.LEFT);
		changeTo("a");
		Emulator.key(Canvas.FIRE);
		Emulator.waitFor(() -> view.playing);
		// pauseApp reaches the view through App.pauseApp, and the repeating sound must stop before
		// it returns; startApp afterwards only resumes, since started is already set.
		MIDletBridge.getMIDletAccess(App.theApp).pauseApp();
		assertFalse(view.playing);
		MIDletBridge.getMIDletAccess(App.theApp).startApp();
	}

	@Test
	public void e_exitEndsTheProgram() throws Exception {
		Emulator.key(Canvas.RIGHT);
		changeTo("b");
		Emulator.command("Exit");
		// Closing the view on exit also saves the object.
		Emulator.waitFor(() -> Emulator.view() == null);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(App.loadData("sb2_sett")));
		assertEquals("b", in.readUTF());
	}
}
