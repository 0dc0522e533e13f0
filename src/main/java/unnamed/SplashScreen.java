/*
 * Shows a sequence of logo images, each centred on a filled background for a little over two
 * seconds, then switches the owner to state 0. update loads /logo/0.png onward on its first call,
 * while frameStart is still zero, and records the start time. render draws the current logo and
 * advances frameIndex by elapsed time; logic does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseScreen
{

    private Image frames[];
    private byte frameIndex;
    private MainCanvas owner;
    private long frameStart;
    private int frameColors[];

    public SplashScreen(MainCanvas gameengine, int i, int ai[])
    {
        frames = null;
        owner = null;
        frames = new Image[i];
        frameColors = ai;
        owner = gameengine;
    }

    public final void update()
    {
        if(frameStart == 0L)
        {
            try
            {
                // The whole loop sits inside one try, so the first image that fails to load leaves
                // that frame and every later frame null.
                for(int i = 0; i < frames.length; i++)
                {
                    frames[i] = Image.createImage((new StringBuffer()).append("/logo/").append(i).append(".png").toString());
                }

            }
            catch(Exception exception) { }
            frameStart = System.currentTimeMillis();
        }
    }

    public final void logic()
    {
    }

    public final void render(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if(frameIndex >= frames.length)
        {
            owner.setState(0);
            frameIndex = 0;
            if(frames != null)
            {
                frames = null;
            }
            return;
        }
        // The first logo always gets a white background. frameColors supplies the rest by index,
        // so it needs at least as many entries as there are frames.
        if(frameIndex == 0)
        {
            g.setColor(0xffffff);
        } else
        {
            g.setColor(frameColors[frameIndex]);
        }
        g.fillRect(0, 0, 176, 208);
        // A logo that failed to load is skipped, leaving only its background.
        if(frames[frameIndex] != null)
        {
            g.drawImage(frames[frameIndex], 88, 104, Graphics.VCENTER | Graphics.HCENTER);
        }
        // Each logo stays on screen for two seconds
        if(System.currentTimeMillis() - frameStart > 2000L)
        {
            frameIndex++;
            frameStart = System.currentTimeMillis();
        }
    }
}
