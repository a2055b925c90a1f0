/*
 * Inherits the press-then-release dismissal; never sets shown.
 */
package com.lunagames.pharo.core;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Lunastreams HTML ad view ("pharo.ex.htmlad"): instead of loading the promo
 * page it paints its address, global "promo.url". As with the fullscreen ad, a key or tap pressed
 * and released there returns to the previous view.
 */
public class LunastreamsHtmlAd extends LunastreamsAd {

	public void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(x, y, w, h);
		g.setColor(0);
		g.setFont(App.getFont(""));
		g.drawString(App.getGlobalValue("promo.url", ""), x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.BASELINE);
	}
}
