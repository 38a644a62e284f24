/*
 * Starts the game: the constructor builds the canvas, loads its assets and runs it on its own
 * thread; startApp then shows it once.
 */
package MACH;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MACH_2 extends MIDlet {
    public Display display;
    public GameCanvas canvas;

    public byte state = 1;

    public MACH_2() {
        display = Display.getDisplay(this);
        if (state == 1) {
            canvas = new GameCanvas(this);
            canvas.loadAssets();
            new Thread(canvas).start();
        }
    }

    public void startApp() {
        if (state == 1) {
            display.setCurrent(canvas);
            // Leaving state 1 makes later startApp calls skip setting the display.
            state = 2;
        }
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        state = 0;
    }
}
