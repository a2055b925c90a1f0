/*
 * A countdown view that runs from the number of seconds in global "input.timer". Each call to init
 * clears the shared "sb.sys.timerdone" flag and restarts the count. Each frame subtracts the real
 * time elapsed since the previous frame. Once the count reaches zero, the view sets the flag and,
 * on the first such frame only, activates the view stored in "view.main". MIDletEntry.onViewChange
 * reads the same flag to decide whether to route a main-menu request to "view.ad" first.
 */
import com.exploringxml.xml.Node;
import com.lunagames.pharo.core.App;
import com.lunagames.pharo.core.IView;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SbTimer implements IView {
  boolean done;
  long lastTm;
  long wait;
  int x, y, w, h;
  String sound;
  boolean showMenuTxt;

  public void close(boolean isTopLevel) {
  }

  public void frame() {

    if (done) {
      // Only the first done frame after init sees the flag empty, so activateView runs once even
      // though every later frame sets the flag again.
      boolean first = App.getGlobalValue("sb.sys.timerdone", "").length() == 0;
      App.setGlobalValue("sb.sys.timerdone", "true");

      if (first) {
        // Go to main without exiting
        App.activateView(App.getGlobalValueInt("view.main"));
      }

    } else {
      // Elapsed time is measured per frame; with wait 3000 and 50 ms frames the count ends after
      // about 60 frames.
      long diff = System.currentTimeMillis() - lastTm;
      wait -= diff;
      lastTm = System.currentTimeMillis();
    }

    // end
    if (wait <= 0 && !done) {
      // After the count ends, wait is set to 1000, so paint shows 1 instead of 0 or a negative
      // number.
      wait = 1000;
      done = true;
    }
  }

  public void init(int viewId, int prevViewId, Node config, boolean isTopLevel) {
    App.setGlobalValue("sb.sys.timerdone", "");
    sound = App.getGlobalValue("group.selected");
    // The global holds seconds; the default of 0 makes wait 0, so the view finishes on its first
    // frame.
    wait = App.getGlobalValueInt("input.timer", 0) * 1000;
    lastTm = System.currentTimeMillis();
    done = false;
    showMenuTxt = false;
  }

  public void initPosition(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    w = width;
    h = height;
  }

  public void keyPressed(int key, int action) {
  }

  public void keyReleased(int key, int action) {
  }

  public void move(int x, int y) {
    this.x += x;
    this.y += y;
  }

  public void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(x, y, w, h);

    Font ft = App.getFont("$header");
    g.setFont(ft);
    if (showMenuTxt) {
      g.setColor(196, 196, 196);
      g.drawString("Press Back key", x + w / 2, (y + h / 2) - ft.getHeight(), Graphics.HCENTER | Graphics.TOP);
      g.drawString("to return to menu", x + w / 2, (y + h / 2), Graphics.HCENTER | Graphics.TOP);
    } else {
      g.setColor(96, 96, 96);
      // Integer division truncates, so a remaining 2500 ms is drawn as 2.
      g.drawString((wait / 1000) + "", x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.TOP);
    }
  }

  public void pause() {
  }

  public void pointerDragged(int x, int y) {
  }

  public void pointerPressed(int x, int y) {
  }

  public void pointerReleased(int x, int y) {
  }

  public void resume() {
  }
}
