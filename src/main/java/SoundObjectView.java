/*
 * Shows one animated picture of a selectable sound object and plays that object's sounds, driven
 * by host callbacks: init reads settings and images, frame advances the animation and slide
 * transitions, paint draws the state, and the key and pointer handlers call either the toggling
 * doAction or the next/previous object selection. Settings come from global values, with a
 * per-object property file layered on top whenever more than one object exists. Switching objects
 * takes two steps: a handler only sets gotoObject and a transition state, then frame slides the
 * picture out and sets changeObject, so the next frame loads the new object while paint shows a
 * loading string. The chosen object letter is saved to stored data on close and restored on init.
 */
import com.exploringxml.xml.Node;
import com.lunagames.pharo.core.App;
import com.lunagames.pharo.core.IView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SoundObjectView implements IView {

	/**
	 * True while a repeating sound plays; doAction clears it right after starting a non-repeating
	 * sound, so one-shot sounds never count as playing.
	 */
	boolean playing;
	int frame;
	/**
	 * Time in milliseconds at which frame may next advance the animation.
	 */
	long lastTm;
	Image imgFrame;
	Image[] imgFrames;
	Image imgBg;
	Image imgStart;
	Image imgStop;
	
	Image imgStill;
	
	Image imgLeft;
	Image imgRight;
	
	
	boolean inanim;

	 String s_strFrames;
	
	boolean s_random;
	boolean s_autoStart;
	boolean s_animrewind;
	boolean s_repeat;
	boolean s_uiControl;
	
	int s_framedelay;
	int s_nrOfObjects;
	/**
	 * Number of animation frames, or -1 while s_strFrames holds a path list that
	 * loadCurrentObjectRes has not split yet.
	 */
	int s_frames;
	int s_sounds;
	int s_animmode;
	
	int s_bg;
	
	
	int scroll_x;
	int x_drag;
	
	int x;
	int y;
	int w;
	int h;
	
	static final int ANIM_MODE_LOOP = 1;
	static final int ANIM_MODE_ONCE = 2;
	static final int ANIM_MODE_REVERSE = 3;	
	
	static final int UIO_NONE = 0;
	static final int UIO_NEXT = 1;
	static final int UIO_PREV = 2;
	
	static final int UIO_APPEARNEXT = 3;
	static final int UIO_APPEARPREV = 4;
	
	/**
	 * One of the UIO_ states: NEXT and PREV slide the current picture out, the APPEAR states slide
	 * the new one in, and NONE is idle.
	 */
	int uiObjectTransition;
	
	String gotoObject;
	String currentObject;

	
	/**
	 * Horizontal slide offset; paint negates it for the PREV states so that direction moves the
	 * other way.
	 */
	int xTransition;
	
	boolean pressedInView;
	boolean changeObject;
	boolean startPlay;
	
	/**
	 * Order matters here: the object count must be read before the saved object is checked against
	 * it, and the object's own property file must be applied before loadRes uses the frame
	 * settings. A non-empty timer flag is cleared and becomes a deferred start that frame runs.
	 */
	public void init(int id, int prevID, Node data, boolean visible) {
		applyGlobalSettings();
		
		s_nrOfObjects = App.getGlobalValueInt("sb.objects", 1);
		
		currentObject = getDefaultObject(); 
		
		loadSettingsCurrentObject();
		
		if(s_nrOfObjects > 1) {
			loadObjectSettings();
		}
		loadRes();
		initObjectState();
		
		pressedInView = false;
		startPlay = false;
		if(App.getGlobalValue("sb.sys.timerdone", "").length() > 0) {
			if(!playing) {
				startPlay = true;
			}
			App.setGlobalValue("sb.sys.timerdone", "");
		}

	}

	private void applyGlobalSettings() {

		s_bg = App.getGlobalValueInt("sb.bg", 0x000000);
		s_framedelay = App.getGlobalValueInt("sb.anim.delay", 200);
		
		s_strFrames = App.getGlobalValue("sb.anim.frames","");
		// A value containing a slash is taken as a list of image paths rather than a count, and -1
		// marks that until the list is split.
		if(s_strFrames.indexOf("/") >= 0) {
			s_frames = -1;
		}
		else {
			s_frames = App.getGlobalValueInt("sb.anim.frames", 1);
		}
		
		s_sounds = App.getGlobalValueInt("sb.sounds", 1);
		
		s_animmode = ANIM_MODE_ONCE;
		
		if(App.getGlobalValue("sb.anim.mode", "").indexOf("loop") >  -1) {
			s_animmode = ANIM_MODE_LOOP;

		}
		// Checked after loop, so a mode containing both words ends up as reverse; any other value
		// stays once.
		if(App.getGlobalValue("sb.anim.mode", "").indexOf("reverse") >  -1) {
			s_animmode = ANIM_MODE_REVERSE;

		}
		
		s_random = App.getGlobalValue("sb.order", "").indexOf("random") > -1;
		s_animrewind = App.getGlobalValue("sb.anim.stop", "").indexOf("start") > -1;
		s_repeat = App.getGlobalValue("sb.repeat", "").indexOf("true") > -1;
		// Control buttons show unless the value contains false, so an unset value keeps them on.
		s_uiControl = App.getGlobalValue("sb.control", "").indexOf("false") > -1 == false;
		s_autoStart = App.getGlobalValue("sb.autostart", "").indexOf("true") > -1;
	}

	 void loadObjectSettings() {
		// Values from the object's property file overwrite the globals, and re-applying recomputes
		// every derived setting from them.
		App.loadGlobalValues("/sb.object." + currentObject + ".prop");
		applyGlobalSettings();
	}

	String getDefaultObject() {
		return "a";
	}

	private void initObjectState() {
		lastTm = System.currentTimeMillis();
		frame = 0;
		playing = false;
		inanim = false;
		animplus = true;
		
		currentSound = -1;
	}

	private void loadRes() {
		loadCurrentObjectRes();
		imgBg = App.loadImage("/background.png");
		imgStart = App.loadImage("/button_start.png");
		imgStop = App.loadImage("/button_stop.png");
		
		imgLeft = App.loadImage("/button_left.png");
		imgRight = App.loadImage("/button_right.png");
		
	}

	private void loadCurrentObjectRes() {
		String lst[] = null;
		
		// Example: a frames list "/a.png;/b.png" gives two frames loaded from those paths;
		// otherwise a count of 3 for object b loads /object_b_0.png to /object_b_2.png.
		if(s_frames == -1) { // handle different frames
			lst = App.splitString(s_strFrames, ';');
			s_frames = lst.length;
		}
		
		imgFrames = new Image[s_frames];
		for (int i = 0; i < s_frames; i++) {
			if(lst == null) {
				imgFrames[i] = App.loadImage("/object_"+currentObject + "_"+ i + ".png" );
			}
			else {
				imgFrames[i] = App.loadImage(lst[i]);
			}
		}
		// The array must hold at least one frame here.
		imgFrame = imgFrames[0];
 		imgStill= App.loadImage("/object_"+currentObject + "_s.png" );
	}

	public void initPosition(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.w = width;
		this.h = height;
	}

	/**
	 * Stops a repeating sound through doAction, otherwise stops any one-shot sound still sounding,
	 * then saves the current object letter.
	 */
	public void close(boolean visible) {
		if(playing) {
			doAction();
		}
		else
			SoundAPI.stop();
		
		saveSettingsCurrentObject();
	}

	private void saveSettingsCurrentObject() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try {
            String so = currentObject;
            if(so==null) so = "";
          
            // The record holds a single UTF string, read back the same way by
            // loadSettingsCurrentObject; write failures are ignored.
            dout.writeUTF(so);
            App.saveData("sb2_sett", bout.toByteArray());
        }
        catch(Exception e) { }
		
	}

	private void loadSettingsCurrentObject() {
		currentObject = "a";
		byte data[] = App.loadData("sb2_sett");
		if(data != null) {
	        ByteArrayInputStream bin = new ByteArrayInputStream(data);
	        DataInputStream din = new DataInputStream(bin);
	        try {
	            currentObject = din.readUTF();
	            if(currentObject != null && currentObject.length() > 0) {
	            	// Only the first letter is checked: with two objects, a saved "c" gives index
	            	// 2 and falls back to "a".
	            	int pos = currentObject.charAt(0)-'a';
	            	if(pos >= s_nrOfObjects)
	            		currentObject = "a";
	            }
	            else currentObject = "a";
	            
	        } catch(Exception e) { }
		}
	}

	boolean animplus;
	int diff;
	public void frame() {
		if(changeObject) {
			doObjectChange(gotoObject);
			changeObject=false;
		}
		
		// lastTm is a due time, so each step pushes it s_framedelay ms ahead.
		if(inanim && System.currentTimeMillis() >= lastTm) {
			
			if(animplus) {
				frame++;
				if(frame >= s_frames) {
					// At the end of the frames, loop restarts at 0, reverse stays on the last
					// frame and turns back, and once stops on the last frame, or on 0 when rewind
					// is set. Example for 3 frames in reverse: 0,1,2,2,1,0,0,1.
					if(s_animmode == ANIM_MODE_LOOP) {
						frame = 0;
					}
					if(s_animmode==ANIM_MODE_REVERSE) {
						frame=s_frames-1;
						animplus=false;
					}
					if(s_animmode == ANIM_MODE_ONCE) {
						inanim=false;
						frame=s_frames-1;
						if(s_animrewind) 
							frame = 0;
					}
				}
			}
			else {
				frame--;
				if(frame < 0) {
					animplus=true;
					frame=0;
				}
			}
			
			imgFrame = imgFrames[frame];
			lastTm = System.currentTimeMillis() + s_framedelay;
		
		}
		
		if(uiObjectTransition != UIO_NONE) {
			boolean applyTransition = false;
			// Appear states halve the offset and subtract 2 each frame until it reaches 0; for a
			// 240 px display: 240, 118, 57, 27, 12, 4, 0.
			if(uiObjectTransition == UIO_APPEARNEXT) {
				xTransition-=(xTransition/2+2);
				if(xTransition <= 0) {
					uiObjectTransition = UIO_NONE;
					xTransition = 0;
				}
			}
			// Slide-out moves a fifth of the display width per frame; past a full width it
			// switches to the matching appear state from the far side and requests the object
			// change. Each appear check comes before its slide-out check, so only one step runs
			// per frame.
			if(uiObjectTransition == UIO_NEXT) {
				xTransition-=App.DISPLAYWIDTH/5;
				
				if(xTransition <= -App.DISPLAYWIDTH) {
					uiObjectTransition = UIO_APPEARNEXT;
					xTransition = App.DISPLAYWIDTH;
					applyTransition=true;
				}
			}
			if(uiObjectTransition == UIO_APPEARPREV) {
				xTransition-=(xTransition/2+2);
				if(xTransition <= 0) {
					uiObjectTransition = UIO_NONE;
					xTransition = 0;
				}
			}
			if(uiObjectTransition == UIO_PREV) {
				xTransition-=App.DISPLAYWIDTH/5;
				
				if(xTransition <= -App.DISPLAYWIDTH) {
					uiObjectTransition = UIO_APPEARPREV;
					xTransition = App.DISPLAYWIDTH;
					applyTransition=true;
				}
			}
			
			
			// The drag offset is dropped and the actual load is left to the next frame, so paint
			// can show the loading text in between.
			if(applyTransition) {
				x_draw_offset=0;
				changeObject=true;
			}
		}
		// The deferred start from init runs after any pending object change.
		if(startPlay) {
			doAction();
			startPlay = false;
		}
	}

	public void keyPressed(int key, int action) {
		pressedInView = true;
		
	}

	public void keyReleased(int key, int action) {
		// Only releases whose press reached this view act: action 23 toggles playback, while 22
		// and 21 pick the next and previous object.
		if(pressedInView && action == 23) {
			doAction();
		}
		if(pressedInView && action == 22) {
			nextObject();
		}
		if(pressedInView && action == 21) {
			prevObject();
		}

	}

	public void move(int x, int y) {
		this.x+=x;
		this.y+=y;
	}

	public void paint(Graphics g) {
		g.setColor(s_bg);
		g.fillRect(x,y,w,h);
		
		if(imgBg != null)
			g.drawImage(imgBg, x, y, Graphics.TOP | Graphics.LEFT);
		
		// For the PREV states the offset is negated, so the picture leaves to the right and
		// returns from the left; the drag offset adds on top.
		int xoff = 0;
		if(xTransition != 0) {
			if(uiObjectTransition == UIO_APPEARPREV || uiObjectTransition == UIO_PREV)
				xoff -= xTransition;
			else 
				xoff += xTransition;
		}
		if(x_draw_offset != 0) {
			xoff += x_draw_offset;
		}
		int xcenter = x+(w-x)/2;
		if(imgFrame != null) {
			int xobj = xcenter+ xoff;
			// When a start button exists, the picture is lifted by half its height to leave room
			// for the button at the bottom.
			int yobj = y+(h-y)/2;
			if(imgStart != null)
				yobj-=imgStart.getHeight()>>1;
			
			if(imgStill != null && !playing && !inanim && frame == 0) {
				g.drawImage(imgStill, xobj, yobj, Graphics.HCENTER | Graphics.VCENTER);
			}
			else {
				g.drawImage(imgFrame, xobj, yobj, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	
		if(s_uiControl) {
			if(playing) {
				// Stop button while playing, falling back to the start image when there is no stop
				// image.
				if(imgStop != null) 
					g.drawImage(imgStop, xcenter + xoff, y + h, Graphics.HCENTER | Graphics.BOTTOM);
				else if(imgStart != null) {
					g.drawImage(imgStart, xcenter + xoff, y + h, Graphics.HCENTER | Graphics.BOTTOM);
				}
			} else if(imgStart != null) {
				g.drawImage(imgStart, xcenter+xoff, y + h, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
		
		// Arrows show only while idle with several objects, placed at x 0 and at w rather than
		// relative to x.
		if(s_nrOfObjects > 1 && uiObjectTransition == UIO_NONE && !playing && !dragging) {
			int yc = y+h/2;
			if(imgLeft != null) {
				g.drawImage(imgLeft, 0, yc, Graphics.LEFT | Graphics.VCENTER);
				if(App.isFlashed()) g.drawImage(imgLeft, 0, yc, Graphics.LEFT | Graphics.VCENTER);
			}
			if(imgRight != null) {
				g.drawImage(imgRight, w, yc, Graphics.RIGHT | Graphics.VCENTER);
				if(App.isFlashed()) g.drawImage(imgRight, w, yc, Graphics.RIGHT | Graphics.VCENTER);
			}
		}
		// changeObject is pending between the end of a slide-out and the next frame, which is when
		// this text appears.
		if(changeObject) {
			String sl = App.getGlobalValue("sys.str.loading");
			if(sl != null && sl.length()>0) {
				g.setColor(App.getGlobalValueInt("color.font", -1));
				g.setFont(App.getFont("$bold"));
				g.drawString(sl, App.DISPLAYWIDTH>>1, (App.DISPLAYHEIGHT>>1)-10, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * Same stop logic as close, without saving.
	 */
	public void pause() {
		if(playing) {
			doAction();
		}
		else
			SoundAPI.stop();
		
	}

	int xPrev,yPrev;
	int pointX,pointY;
	boolean dragging = false;
	int x_draw_offset;
	boolean pointerOn = false;
	
	public void pointerDragged(int xp, int yp) {
		if(pointerOn) {
			// A drag starts only once the pointer has moved more than 22 px horizontally from the
			// press point and more than one object exists.
			if(!dragging && s_nrOfObjects > 1) {
				int diff = xp - (pointX);
				if(diff < 0) diff = -diff;
				if(diff > 22) {
					dragging = true;
				}
			}
			
			if(dragging) {
				// xPrev is updated on every move, so the movement before the threshold is not
				// added to the offset.
				int diff = xp - xPrev;
				x_draw_offset += diff;
				scroll_x += diff;
			}
			
			xPrev = xp;
			yPrev = yp;
		}
	}

	public void pointerPressed(int xp, int yp) {
		dragging = false;
		pointerOn = false;
		pressedInView=true;
		
		// Only presses with yp below h arm the pointer; other presses only mark the view as
		// pressed.
		if(yp < h) {
			xPrev = xp;
			yPrev = yp;
			pointX = xp;
			pointY = yp;
			dragging = false;
			pointerOn = true;
		}
	}
	
	public void pointerReleased(int xp, int yp) {
		
		if(pressedInView && pointerOn) {
		
			// A drag ending right of the press point goes to the previous object; any other drag
			// goes to the next.
			if(dragging) {
				if(xp > pointX) {
					prevObject();
				}
				else nextObject();
			}
			else {
				
				boolean doAction = true;
				if(s_nrOfObjects > 1) {
					// A tap within an arrow image's width at either edge switches objects instead
					// of toggling playback.
					if(imgRight!=null && xp > w-imgRight.getWidth()) {
						nextObject();
						doAction = false;
					}
					if(imgLeft!=null && xp < imgLeft.getWidth()) {
						prevObject();
						doAction = false;
					}
				}
				if(doAction) {
					doAction();
				}
			}
			
			dragging=false;
			pointerOn = false;
		}
	}

	public void resume() {}

	/**
	 * Stops the sound first, then replaces settings, images and animation state for the new
	 * object; view images are flushed before the new ones load.
	 */
	private void doObjectChange(String newObject) {
		if(playing) {
			doAction();
		}
		else
			SoundAPI.stop();
		currentObject = newObject;
		App.flushViewImages();
		loadObjectSettings();
		loadCurrentObjectRes();
		initObjectState();
	}

	private void nextObject() {
		
		if(s_nrOfObjects > 1) {
			char cA = 'a';
			// Letters run from a up to one short of cE: with 3 objects cE is d, so from c the next
			// object is a.
			char cE = (char)(s_nrOfObjects+cA);
			char c = currentObject.charAt(0);
			c++;
			if(c >= cE) {
				gotoObject = "a";
				uiObjectTransition = UIO_NEXT;
			}
			else {
				gotoObject = ""+c;
				uiObjectTransition = UIO_NEXT;
			}
		}
	}
	
	private void prevObject() {
		if(s_nrOfObjects > 1) {
			char cA = 'a'; 
			char cLast = (char)(s_nrOfObjects+cA);
			cLast--;
			
			// cE is the character just before a, reached only when stepping back from a, which
			// wraps to the last letter, e.g. c with 3 objects.
			char cE = (char)(cA-1);
			char c = currentObject.charAt(0);
			c--;
			if(c == cE) {
				gotoObject = ""+cLast;
				uiObjectTransition = UIO_PREV;
			}
			else {
				gotoObject = ""+c;
				uiObjectTransition = UIO_PREV;
			}
		}
	}
	
	int currentSound;
	private void doAction() { 
		if(playing) {
			SoundAPI.stop();
			playing = false;
			inanim=false;
			if(s_animrewind) {
				imgFrame = imgFrames[0];
				frame = 0;
			}
		} else {
		// currentSound starts at -1, so the first sequential pick is 0, and the range check wraps
		// the order: with 3 sounds it goes 0,1,2,0.
		int tmpSnd = this.currentSound;
		playing = true;
		if(s_sounds > 0) {
			if(s_random) 
				currentSound = App.getRandom(s_sounds);
			else 
				currentSound++;
			if(currentSound < 0 || currentSound >= s_sounds) 
				currentSound = 0;
			
			String alias = "snd."+currentObject+ "." +currentSound; 
			// With a single object, a missing object-specific alias falls back to snd.<n>.
			if(s_nrOfObjects <= 1 && App.getGlobalValue(alias,"").length() <= 0) {
				alias = "snd."+currentSound;
			}
			// Frames are reloaded only when the sound index changes, since each sound may have its
			// own frame settings.
			if(tmpSnd!=currentSound) {
				checkUpdateAnim(currentSound);
			}
			SoundAPI.playSound(alias,s_repeat);
		}
		lastTm = System.currentTimeMillis() + s_framedelay;
		
		// A non-repeating sound is left to finish on its own while the view treats itself as
		// stopped, so the next action starts another sound.
		if(!s_repeat) {
			playing = false;
		}
		inanim=true;
		
		animplus = true;
		
		// In once mode without rewind the last frame stays visible after a run, so a new run
		// restarts from 0.
		if(!s_animrewind && s_animmode == ANIM_MODE_ONCE) {
			imgFrame = imgFrames[0];
			frame = 0;
		}
		
		}
	}

	/**
	 * Prefers sb.anim.frames.<n> for the given sound and falls back to sb.anim.frames, using the
	 * same slash test as applyGlobalSettings, then reloads the object's images. Example:
	 * sb.anim.frames.2 set to 4 gives four numbered frames for sound 2.
	 */
	private void checkUpdateAnim(int cs) {
		 s_strFrames = App.getGlobalValue("sb.anim.frames."+cs,"");
		 if(s_strFrames.length() > 0) {
				if(s_strFrames.indexOf("/") >= 0) {
					s_frames = -1;
				}
				else {
					s_frames = App.getGlobalValueInt("sb.anim.frames."+cs, 1);
				}
		 }
		 else {
			 s_strFrames = App.getGlobalValue("sb.anim.frames","");
				if(s_strFrames.indexOf("/") >= 0) {
					s_frames = -1;
				}
				else {
					s_frames = App.getGlobalValueInt("sb.anim.frames", 1);
				}
		 }
		loadCurrentObjectRes();
	}

	

}
