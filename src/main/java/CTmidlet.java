/*
 * MIDlet lifecycle entry point that sets the backlight on start, builds one GameCanvas on the
 * first startApp and forwards later resume, pause and destroy events to it.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CTmidlet extends MIDlet{
	GameCanvas controller;
	public void startApp() {
		DeviceControl.setLights(0,100);
		// A later startApp resumes the existing canvas through showNotify instead of rebuilding
		// it.
		if (controller == null) {
			controller = new GameCanvas(this, Display.getDisplay(this));
		} else {
			controller.showNotify();
		}
	}

	public void pauseApp() {
		if (controller != null){
			controller.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {

		// Turning the lights off and calling notifyDestroyed happen only when a canvas exists.
		if(controller != null){
			controller.quit();
			controller = null;
            DeviceControl.setLights(0, 0);
			notifyDestroyed();
		}
	}
	
}
