import com.lunagames.pharo.core.App;
import com.lunagames.pharo.core.IView;
import com.lunagames.pharo.core.LunastreamsAd;
import com.lunagames.pharo.core.LunastreamsHtmlAd;
import com.lunagames.pharo.core.TextInputView;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main application's entry point
 *
 */
public class MIDletEntry extends App {

	static int result = 1;
	
	/**
	 * Shown by onPaint only while s_msgTm is in the future and the text is non-empty.
	 */
	public static String s_msg = "";
	/**
	 * Absolute time in milliseconds; saveSound sets it 4000 ms ahead.
	 */
	public static long s_msgTm = 0;

	// go to view
	int viewGoto = SYSTEMVIEW_NONE;

	
	/**
	 * This is where you can process view change request and do stuff like showing intro ad.
	 * @param view requested view id
	 * @param prevView the previous view id
	 */
	protected void onViewChange(int view, int prevView){
		
		// Any non-empty "save" value counts; clearing it afterwards means each request saves only
		// once.
		boolean save = App.getGlobalValue("save","").length()>0;
		
		//check if we have a sound to save
		if (save) SoundAPI.saveSound(App.getGlobalValue("group.selected"), App.getGlobalValue("label.selected"));
		App.setGlobalValue("save", "");
		
		
		int viewNow = view;
		// A stored target means the previous change was diverted to the ad view, so the stored
		// view replaces the requested one.
		if (viewGoto!=SYSTEMVIEW_NONE)
		{
			viewNow = viewGoto;
			viewGoto = SYSTEMVIEW_NONE;
			
			//exit unless the ad activation succeeded
			if (!LunastreamsAd.activationOK()){
				activateView(SYSTEMVIEW_EXIT);
			}			
		}
		else 
		{
			// show the ad view before going to the main menu
			viewGoto = SYSTEMVIEW_NONE;
			
			// The main view is diverted through the ad view until SbTimer sets "sb.sys.timerdone".
			if (view==App.getGlobalValueInt("view.main") && App.getGlobalValue("sb.sys.timerdone","").length()==0){
				viewGoto = view;
			}
			
			if (viewGoto!=SYSTEMVIEW_NONE){
				viewNow = App.getGlobalValueInt("view.ad");
			}
		}
		
		// The superclass receives the possibly replaced view id, not the requested one.
		super.onViewChange(viewNow, prevView);
		App.setGlobalValue("promo.url", getGlobalValue("bravo.promo.url"));
	}	

	/**
	 * This is called when canvas is refreshed. Do your painting here.
	 * 
	 * @param g Write the graphics to draw into 
	 */
	protected void onPaint(Graphics g){
		super.onPaint(g); 
		
		// The message is drawn after the view so it appears on top.
		if (s_msgTm>System.currentTimeMillis() && s_msg.length()>0){
			g.setFont(App.getFont(""));
			g.setColor(0);
			// dark outline around the message
			g.drawString(s_msg, (DISPLAYWIDTH>>1) - 1, VIEWHEIGHT - 1, Graphics.HCENTER | Graphics.BOTTOM);
			// The four copies are offset one pixel diagonally and drawn before the centre copy,
			// which covers them.
			g.drawString(s_msg, (DISPLAYWIDTH>>1) + 1, VIEWHEIGHT + 1, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawString(s_msg, (DISPLAYWIDTH>>1) - 1, VIEWHEIGHT + 1, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawString(s_msg, (DISPLAYWIDTH>>1) + 1, VIEWHEIGHT - 1, Graphics.HCENTER | Graphics.BOTTOM);
			// setColor(int) ignores the top byte, so 0xffffffff gives white.
			if (App.isFlashed()) g.setColor(196, 196, 196); else g.setColor(0xffffffff);
			g.drawString(s_msg, DISPLAYWIDTH>>1, VIEWHEIGHT, Graphics.HCENTER | Graphics.BOTTOM);
		}
		
	}
	/**
	 * Load here your custom view objects. Unknown names are passed on to
	 * super.onCreateView(name).
	 * @param name the name of the view to be created
	 * @return the IView object loaded
	 */
	public IView onCreateView(String name){  
		IView iview = null;
		if (name.compareTo("pharo.ex.textinput")==0) return new TextInputView();
		else if (name.compareTo("app.sound")==0) return new SoundObjectView();
		else if (name.compareTo("app.timer")==0) return new SbTimer();
		
		// Only the ad views and unknown names reach the single return below.
		if (name.compareTo("pharo.ex.ad")==0) iview = new LunastreamsAd();
		else if (name.compareTo("pharo.ex.htmlad")==0) iview = new LunastreamsHtmlAd();
		else iview = super.onCreateView(name);
		return iview;
	}

	/**
	 * Called when application is started and before onViewChange() is called
	 */
	public void onStart(){
		super.onStart();
		// Prefetch fullscreen ad
		LunastreamsAd.prefetchFull();
		
		
		initDesignGlobals();
		App.setGlobalValue("adson", "true");
		App.setGlobalValue("img.splash", "/splash_free.png");
	}
	
	private void initDesignGlobals(){
		
		int w = App.DISPLAYWIDTH;
		int h = App.VIEWHEIGHT;
		
		int i;
		// Percent sizes use integer division, e.g. w=175 gives "szw-10"=17 and "szw-50"=87.
		for (i=10; i <= 100; i+=10)
			App.setGlobalValue("szw-" + i, "" + (w*i/100), false);
		for (i=10; i <= 100; i+=10)
			App.setGlobalValue("szh-" + i, "" + (h*i/100), false);
		
		Image imgMen = App.loadImage("/menu_bg.png", true);
		App.setGlobalValue("sz-header-w", ""+imgMen.getWidth(), false);
		App.setGlobalValue("sz-header-h", ""+imgMen.getHeight(), false);
		
		App.setGlobalValue("sz-body-x", "4", false);
		// "sz-body-x" must be set first; it is a margin on both sides, e.g. 240-4*2=232.
		App.setGlobalValue("sz-body-w", "" + (App.DISPLAYWIDTH-App.getGlobalValueInt("sz-body-x") * 2), false);
		App.setGlobalValue("sz-body-y", "" + (imgMen.getHeight()+1), false);
		// The body sits one pixel below the header and ends one pixel above the view bottom, e.g.
		// header 40 and height 300 give y=41 and h=258.
		App.setGlobalValue("sz-body-h", "" + (App.VIEWHEIGHT - App.getGlobalValueInt("sz-body-y")-1), false);
		
		App.setGlobalValue("sz-menu-y", "" + (imgMen.getHeight()+App.getScrollIconSize()), false);

		imgMen = App.loadImage("/menu_bg.png", true);
		// Centres the menu, e.g. 240/2-200/2=20.
		App.setGlobalValue("sz-menu-x", "" + (App.DISPLAYWIDTH/2 - imgMen.getWidth()/2), false);
		App.setGlobalValue("sz-menu-w", "" + imgMen.getWidth(), false);
		App.setGlobalValue("sz-menu-h", "" + imgMen.getHeight(), false);
		App.setGlobalValue("sz-menubottom", "" + (App.getGlobalValueInt("sz-menu-h")-2), false);
		App.setGlobalValue("sz-menufull-h", "" + (App.VIEWHEIGHT - App.getGlobalValueInt("sz-menu-y") - App.getScrollIconSize()), false);

	}
	
	/**
	 * Pausing also stops any playing sound.
	 */
	protected void pauseActions() {
		super.pauseActions();
		SoundAPI.stop();
	}
}
