/*
 * Runs a MIDlet of numbered views driven by string globals: startApp builds the canvas, records
 * its size, calls onStart to load the globals and starts a thread whose loop, every 50 ms, carries
 * out a pending view request, advances the current view and repaints. For the first two seconds no
 * view exists, so the splash image is painted; then the view named by global "view.main" is
 * requested. activateView only records a view change, and onViewChange performs it on the loop
 * thread and rebuilds the soft-key commands from globals "cmd.<id>.<n>". Globals, image cache and
 * record helpers are static and shared by all views.
 */
package com.lunagames.pharo.core;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Pharo application: holds the views by id, global string values, images, record stores and the
 * frame loop. Subclass it and override onStart, onCreateView, onViewChange and onPaint.
 */
public class App extends MIDlet implements Runnable, CommandListener {

	/**
	 * Set by the constructor; the static resource loaders call theApp.getClass(), so an App must
	 * exist before they are used.
	 */
	public static App theApp;

	/**
	 * Filled from the canvas in startApp, before onStart runs, and zero until then; VIEWHEIGHT
	 * equals the full canvas height and is the height each view is given.
	 */
	public static int DISPLAYWIDTH;
	public static int DISPLAYHEIGHT;
	public static int VIEWHEIGHT;

	/**
	 * NONE is the viewId before any view exists and is passed as prevView to the first view; EXIT
	 * ends the MIDlet when requested.
	 */
	public static final int SYSTEMVIEW_NONE = -1;
	public static final int SYSTEMVIEW_EXIT = -2;

	/**
	 * Sleep after each loop pass, so at most about 20 frames a second; SPLASH_TIME is the
	 * milliseconds from startApp until view.main is requested.
	 */
	static final int FRAME_DELAY = 50;
	static final int SPLASH_TIME = 2000;

	/**
	 * Globals map string keys to string values, and a null value removes the key. images caches by
	 * resource path, and keptImages lists the paths that flushViewImages spares.
	 */
	static Hashtable globals = new Hashtable();
	static Hashtable images = new Hashtable();
	static Vector keptImages = new Vector();
	static Random random = new Random();

	/**
	 * Pending request written by activateView from any thread and consumed by run; two requests
	 * within one frame leave only the last.
	 */
	static boolean viewRequested;
	static int requestedView;

	Canvas canvas;
	IView view;
	int viewId = SYSTEMVIEW_NONE;
	/**
	 * Each soft-key Command maps to its spec string, "label;viewId;key=value;...".
	 */
	Hashtable commands = new Hashtable();
	/**
	 * Guards startApp, so a call after pauseApp only resumes the view instead of building a second
	 * canvas and thread.
	 */
	boolean started;
	boolean running;
	long startTm;

	public App() {
		theApp = this;
	}

	protected void startApp() {
		if (started) {
			if (view != null) view.resume();
			return;
		}
		started = true;
		canvas = new AppCanvas();
		DISPLAYWIDTH = canvas.getWidth();
		DISPLAYHEIGHT = canvas.getHeight();
		VIEWHEIGHT = canvas.getHeight();
		canvas.setCommandListener(this);
		// onStart runs after the size fields are set, so overrides can lay out from them, and
		// before the canvas is shown.
		onStart();
		Display.getDisplay(this).setCurrent(canvas);
		startTm = System.currentTimeMillis();
		running = true;
		new Thread(this).start();
	}

	protected void pauseApp() {
		// Only the view is paused; the frame loop keeps running.
		pauseActions();
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
		if (view != null) view.close(true);
		view = null;
	}

	/**
	 * Called once, when the application starts. Loads /app.prop.
	 */
	public void onStart() {
		loadGlobalValues("/app.prop");
	}

	protected void pauseActions() {
		if (view != null) view.pause();
	}

	/**
	 * Carries out a view change request: SYSTEMVIEW_EXIT ends the MIDlet, any other id replaces
	 * the current view with the one configured as "view.<id>".
	 */
	protected void onViewChange(int view, int prevView) {
		// The old view is closed and dropped first, so input events that arrive during the change
		// find no view and are ignored.
		if (this.view != null) this.view.close(true);
		this.view = null;
		if (view == SYSTEMVIEW_EXIT) {
			running = false;
			notifyDestroyed();
			return;
		}
		viewId = view;
		// Images loaded without keep belong to the old view and are released here.
		flushViewImages();
		Enumeration e = commands.keys();
		while (e.hasMoreElements()) canvas.removeCommand((Command) e.nextElement());
		commands.clear();
		String spec;
		// Reads cmd.<view>.0, cmd.<view>.1 and so on until the first missing index, so a gap hides
		// the later commands. For spec "Save;4;a=1" at n=0 the label is "Save" with priority 1.
		for (int n = 0; (spec = getGlobalValue("cmd." + view + "." + n)) != null; n++) {
			Command c = new Command(splitString(spec, ';')[0], Command.SCREEN, n + 1);
			commands.put(c, spec);
			canvas.addCommand(c);
		}
		// Puts the canvas back, because a view such as TextInputView may have replaced it with a
		// TextBox.
		Display.getDisplay(this).setCurrent(canvas);
		// An unset view.<id> gives the name "", and a null result leaves no view, so onPaint
		// paints the splash again.
		IView v = onCreateView(getGlobalValue("view." + view, ""));
		if (v != null) {
			// Position is set before init, and the view gets the whole canvas; it becomes current
			// only after init returns.
			v.initPosition(0, 0, DISPLAYWIDTH, VIEWHEIGHT);
			v.init(view, prevView, null, true);
		}
		this.view = v;
	}

	/**
	 * @param name the view name configured as "view.<id>"
	 * @return the view, or null: App has no views of its own
	 */
	public IView onCreateView(String name) {
		return null;
	}

	protected void onPaint(Graphics g) {
		if (view != null) {
			view.paint(g);
			return;
		}
		// With no view: a black background and the splash image, loaded with keep so flushes never
		// drop it, centred in the view area.
		g.setColor(0);
		g.fillRect(0, 0, DISPLAYWIDTH, DISPLAYHEIGHT);
		Image img = loadImage(getGlobalValue("img.splash", ""), true);
		if (img != null) g.drawImage(img, DISPLAYWIDTH >> 1, VIEWHEIGHT >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	public void commandAction(Command c, Displayable d) {
		String spec = (String) commands.get(c);
		if (spec == null) return;
		String[] parts = splitString(spec, ';');
		// Fields from index 2 are assignments applied before the view request, so the new view
		// already sees them; a field without '=' or starting with it is skipped. "Timer;7;t=5"
		// sets t to "5" and requests view 7, and a non-numeric view field throws
		// NumberFormatException.
		for (int i = 2; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0) setGlobalValue(parts[i].substring(0, eq), parts[i].substring(eq + 1));
		}
		activateView(Integer.parseInt(parts[1].trim()));
	}

	public void run() {
		boolean mainRequested = false;
		while (running) {
			// Requested once, on the first pass at least SPLASH_TIME after startApp; an unset
			// view.main requests view 0.
			if (!mainRequested && System.currentTimeMillis() - startTm >= SPLASH_TIME) {
				mainRequested = true;
				activateView(getGlobalValueInt("view.main"));
			}
			if (viewRequested) {
				// The flag is cleared before the change, so a request made while the new view
				// initialises survives to the next pass.
				viewRequested = false;
				onViewChange(requestedView, viewId);
			}
			// frame runs before repaint, so each paint shows the advanced state.
			if (view != null) view.frame();
			canvas.repaint();
			try {
				Thread.sleep(FRAME_DELAY);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Requests a view change; the frame loop carries it out before the next frame.
	 */
	public static void activateView(int id) {
		requestedView = id;
		viewRequested = true;
	}

	public static String getGlobalValue(String key) {
		return (String) globals.get(key);
	}

	public static String getGlobalValue(String key, String def) {
		String v = getGlobalValue(key);
		return v == null ? def : v;
	}

	public static int getGlobalValueInt(String key) {
		return getGlobalValueInt(key, 0);
	}

	public static int getGlobalValueInt(String key, int def) {
		try {
			// A missing key makes trim throw NullPointerException, which is caught like a parse
			// failure: " 12 " gives 12, while "x" or an unset key gives def.
			return Integer.parseInt(getGlobalValue(key).trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static void setGlobalValue(String key, String value) {
		setGlobalValue(key, value, true);
	}

	/**
	 * @param overwrite false keeps a value that is already set
	 */
	public static void setGlobalValue(String key, String value, boolean overwrite) {
		// A null value removes the key whatever overwrite says.
		if (value == null) globals.remove(key);
		else if (overwrite || !globals.containsKey(key)) globals.put(key, value);
	}

	/**
	 * Sets the globals of a UTF-8 resource of "key=value" lines, overwriting.
	 */
	public static void loadGlobalValues(String path) {
		try {
			// Any failure, including a missing resource, happens before any line is applied and
			// leaves the globals unchanged.
			InputStream in = theApp.getClass().getResourceAsStream(path);
			InputStreamReader r = new InputStreamReader(in, "UTF-8");
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c = r.read()) != -1) sb.append((char) c);
			r.close();
			// Splits on '\n' only; trim removes a trailing '\r'. A line with no '=' or a leading
			// '=' is skipped; "a = 1" sets a to "1", and a value may contain further '='.
			String[] lines = splitString(sb.toString(), '\n');
			for (int i = 0; i < lines.length; i++) {
				int eq = lines[i].indexOf('=');
				if (eq > 0) setGlobalValue(lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1).trim());
			}
		} catch (Exception e) {
		}
	}

	public static Image loadImage(String path) {
		return loadImage(path, false);
	}

	/**
	 * @param keep true keeps the image cached over flushViewImages
	 * @return the cached image, or null when the resource is missing
	 */
	public static Image loadImage(String path, boolean keep) {
		Image img = (Image) images.get(path);
		// A failed load is not cached, so every call retries it and returns null again.
		if (img == null) {
			try {
				img = Image.createImage(path);
			} catch (Exception e) {
				return null;
			}
			images.put(path, img);
		}
		// keep also marks an image that was cached earlier without it.
		if (keep && !keptImages.contains(path)) keptImages.addElement(path);
		return img;
	}

	/**
	 * Drops the cached images that were not loaded with keep.
	 */
	public static void flushViewImages() {
		Enumeration e = images.keys();
		while (e.hasMoreElements()) {
			Object path = e.nextElement();
			if (!keptImages.contains(path)) images.remove(path);
		}
	}

	public static Font getFont(String name) {
		// Any name other than these two, including an empty one, gives the default font.
		if (name.equals("$header")) return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		if (name.equals("$bold")) return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		return Font.getDefaultFont();
	}

	/**
	 * @return true in every other half second, for blinking
	 */
	public static boolean isFlashed() {
		// At 1250 ms, 1250/500 = 2, which is even, so true; at 1700 ms the quotient 3 gives false.
		return System.currentTimeMillis() / 500 % 2 == 0;
	}

	public static int getScrollIconSize() {
		return 8;
	}

	/**
	 * Empty pieces are kept, and the result always has at least one element: "a;;b" gives "a", "",
	 * "b"; "" gives one empty string; a trailing separator adds a trailing empty string.
	 */
	public static String[] splitString(String s, char c) {
		Vector parts = new Vector();
		int start = 0, pos;
		while ((pos = s.indexOf(c, start)) >= 0) {
			parts.addElement(s.substring(start, pos));
			start = pos + 1;
		}
		parts.addElement(s.substring(start));
		String[] res = new String[parts.size()];
		parts.copyInto(res);
		return res;
	}

	/**
	 * @return 0 to n-1
	 */
	public static int getRandom(int n) {
		// n must be positive; Random.nextInt throws IllegalArgumentException otherwise.
		return random.nextInt(n);
	}

	/**
	 * Stores data as the one record of record store name.
	 */
	public static void saveData(String name, byte[] data) {
		try {
			// Record id 1 is the first record added to a new store, so later saves overwrite it;
			// every exception, including one from null data, is swallowed.
			RecordStore rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() > 0) rs.setRecord(1, data, 0, data.length);
			else rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * @return the record of record store name, or null when there is none
	 */
	public static byte[] loadData(String name) {
		try {
			// Opening with false fails for a store that does not exist, and getRecord(1) fails on
			// an empty store; both give null.
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isSoundOn() {
		// Sound is on unless sys.sound is exactly "off"; an unset key counts as on.
		return !"off".equals(getGlobalValue("sys.sound"));
	}

	/**
	 * The canvas passes paint calls to onPaint, keys and the pointer to the current view.
	 */
	class AppCanvas extends Canvas {
		protected void paint(Graphics g) {
			onPaint(g);
		}

		/**
		 * Turns game actions into the codes IView documents; getGameAction throws for an invalid
		 * key code, which then gives 0 like any other key.
		 */
		int action(int key) {
			try {
				switch (getGameAction(key)) {
				case LEFT: return 21;
				case RIGHT: return 22;
				case FIRE: return 23;
				}
			} catch (Exception e) {
			}
			return 0;
		}

		protected void keyPressed(int key) {
			if (view != null) view.keyPressed(key, action(key));
		}

		protected void keyReleased(int key) {
			if (view != null) view.keyReleased(key, action(key));
		}

		protected void pointerPressed(int x, int y) {
			if (view != null) view.pointerPressed(x, y);
		}

		protected void pointerDragged(int x, int y) {
			if (view != null) view.pointerDragged(x, y);
		}

		protected void pointerReleased(int x, int y) {
			if (view != null) view.pointerReleased(x, y);
		}
	}
}
