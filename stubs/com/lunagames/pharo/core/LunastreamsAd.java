/*
 * prefetched and shown are static, shared by all ad views including the HTML subclass; a release
 * without a press on the same instance is ignored.
 */
package com.lunagames.pharo.core;

import com.exploringxml.xml.Node;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Lunastreams fullscreen ad service (view "pharo.ex.ad"). prefetchFull fetches a
 * placeholder ad, the view shows it ("Ad" on black) and a key or tap pressed and released there
 * activates the previous view. activationOK is true once a prefetched ad has been shown.
 */
public class LunastreamsAd implements IView {

	static boolean prefetched;
	static boolean shown;

	int prev;
	boolean pressed;
	int x, y, w, h;

	public static void prefetchFull() {
		prefetched = true;
	}

	public static boolean activationOK() {
		return shown;
	}

	public void init(int id, int prevID, Node data, boolean visible) {
		prev = prevID;
	}

	public void initPosition(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		w = width;
		h = height;
	}

	public void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(x, y, w, h);
		if (!prefetched) return;
		g.setColor(0xffffff);
		g.setFont(App.getFont("$header"));
		g.drawString("Ad", x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.BASELINE);
		shown = true;
	}

	public void keyPressed(int key, int action) {
		pressed = true;
	}

	public void keyReleased(int key, int action) {
		if (pressed) App.activateView(prev);
	}

	public void pointerPressed(int x, int y) {
		pressed = true;
	}

	public void pointerReleased(int x, int y) {
		if (pressed) App.activateView(prev);
	}

	public void frame() {
	}

	public void close(boolean visible) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void move(int x, int y) {
	}

	public void pointerDragged(int x, int y) {
	}
}
