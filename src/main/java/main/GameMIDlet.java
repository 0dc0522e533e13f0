package main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public class GameMIDlet extends javax.microedition.midlet.MIDlet {

    private static GameMIDlet instance;
    public MainCanvas canvas;

    public GameMIDlet() {
        super();
        // Set before MainCanvas is built, because its constructor reaches getInstance() through
        // setState and must get this object back instead of a second MIDlet.
        instance = this;
    }

    public synchronized static GameMIDlet getInstance() {
        if (instance == null) {
            instance = new GameMIDlet();
        }
        System.out.println("mid=" + instance);
        return instance;
    }

    @Override
    public void startApp() {
        // Built here rather than in the constructor: the emulator finds this MIDlet's resources
        // only once the MIDlet is started, and the game thread loads images at once.
        if (canvas == null) {
            canvas = new MainCanvas();
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    @Override
    public void pauseApp() {

    }

    /* (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    @Override
    public void destroyApp(boolean unconditional) {
        // Every call ends the MIDlet, whatever unconditional says.
        notifyDestroyed();
    }

    /**
     * Sets the display. Setting the canvas that is already current is left out, since the
     * emulator hides and shows it again, which pauses the game.
     */
    public void setDisplay(Displayable canvas) {
        if (Display.getDisplay(this).getCurrent() != canvas) {
            Display.getDisplay(this).setCurrent(canvas);
        }

    }

    public void wap() {
        try {
            platformRequest("http://g.uc.cn");
            this.destroyApp(true);
        } catch (Exception ce) {
            ce.printStackTrace();

            this.destroyApp(true);
        }

    }

}
