/*
 * Shows a TextBox in place of App's canvas: init builds the box from the globals and makes it
 * current, and the view's own command listener stores the text and requests the next or previous
 * view. The box goes away because App's onViewChange makes the canvas current again for the
 * following view. The canvas-side methods are empty, since nothing of this view is drawn there.
 */
package com.lunagames.pharo.core;

import com.exploringxml.xml.Node;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * View "pharo.ex.textinput": a TextBox titled by global "view.<id>.title" that edits global
 * "input.<name>", name being global "view.<id>.input". OK stores the text and activates view
 * "view.<id>.next"; Back activates the previous view.
 */
public class TextInputView implements IView, CommandListener {

	TextBox box;
	Command cmdOk = new Command("OK", Command.OK, 1);
	Command cmdBack = new Command("Back", Command.BACK, 2);
	String key;
	int next;
	int prev;

	public void init(int id, int prevID, Node data, boolean visible) {
		// An unset view.<id>.input makes the key "input.null", and an unset view.<id>.next makes
		// next 0.
		key = "input." + App.getGlobalValue("view." + id + ".input");
		next = App.getGlobalValueInt("view." + id + ".next");
		prev = prevID;
		// The box starts with the stored value, so a later visit shows the last text entered; its
		// maximum length is 64.
		box = new TextBox(App.getGlobalValue("view." + id + ".title", ""), App.getGlobalValue(key, ""), 64, TextField.ANY);
		box.addCommand(cmdOk);
		box.addCommand(cmdBack);
		box.setCommandListener(this);
		Display.getDisplay(App.theApp).setCurrent(box);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == cmdOk) {
			App.setGlobalValue(key, box.getString());
			App.activateView(next);
		} else {
			// Any command other than OK, Back included, returns without storing the text.
			App.activateView(prev);
		}
	}

	public void initPosition(int x, int y, int width, int height) {
	}

	public void frame() {
	}

	public void paint(Graphics g) {
	}

	public void close(boolean visible) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void move(int x, int y) {
	}

	public void keyPressed(int key, int action) {
	}

	public void keyReleased(int key, int action) {
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerDragged(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}
}
