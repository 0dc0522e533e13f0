/*
 * Base for screens run by MainCanvas: tick calls logic before update, render draws, keyCode holds
 * the pending key, and the static game is shared by every screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
{
  // -100 means no key pending
  public int keyCode = -100;
  public static MainCanvas game = null;
  
  public BaseScreen() {}
  
  public final void clearKeyIf(boolean clear)
  {
    if (clear) {
      keyCode = -100;
    }
  }
  
  public final void clearKey()
  {
    keyCode = -100;
  }
  
  public abstract void update();
  
  public abstract void render(Graphics graphics);
  
  public abstract void logic();
  
  public void tick()
  {
    logic();
    update();
  }
}
