/*
 * Starts the app and keeps its single instance: the constructor builds the MainCanvas, startApp
 * shows it, and quit ends the app through the stored instance.
 */
package daltenor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 代表程序本身。这个类负责把canvas装到display上，没有其他功能
 */

public class DalteNorMIDlet extends MIDlet {
    private static DalteNorMIDlet instance;
    private MainCanvas canvas;

    public DalteNorMIDlet() {
        instance = this;
        canvas = new MainCanvas();
    }

    public void startApp() {
        Display.getDisplay( this ).setCurrent( canvas );
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    /**
     * Assumes the constructor has already run. destroyApp is called by hand because MIDP does not
     * call it after notifyDestroyed.
     */
    public static void quit() {
        instance.destroyApp( true );
        instance.notifyDestroyed();
    }
}
