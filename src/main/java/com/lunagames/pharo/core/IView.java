/*
 * App calls initPosition and then init when a view becomes current, frame and paint from its loop,
 * and key and pointer events from the canvas. It calls pause and resume from the MIDlet, and
 * close(true) before the view is replaced or the MIDlet ends.
 */
package com.lunagames.pharo.core;

import com.exploringxml.xml.Node;

import javax.microedition.lcdui.Graphics;

/**
 * A view (screen) of the application. App creates it, feeds it frames, paint calls and input.
 */
public interface IView {
	public void init(int id, int prevID, Node data, boolean visible);

	public void initPosition(int x, int y, int width, int height);

	public void frame();

	public void paint(Graphics g);

	public void close(boolean visible);

	public void pause();

	public void resume();

	public void move(int x, int y);

	/** @param action 21 left, 22 right, 23 fire, 0 any other key */
	public void keyPressed(int key, int action);

	public void keyReleased(int key, int action);

	public void pointerPressed(int x, int y);

	public void pointerDragged(int x, int y);

	public void pointerReleased(int x, int y);
}
