/*
 * Launches without waiting for the menu and confirms a splash state is still showing. It then
 * hides the canvas behind another Displayable and expects the MIDlet to end within 3 s.
 */
package daltenor;

import static daltenor.Phone.*;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screen hidden during the splash ends the MIDlet. */
public class SplashHideTest {

    @Test
    public void hiddenDuringTheSplashTheMidletEnds() throws Exception {
        launch();
        assertTrue(MainCanvas.state < MENU);
        Display.getDisplay(midlet).setCurrent(new Form("other"));
        until("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
    }
}
