/*
 * Shows a splash image centred on a white canvas, then hands the display to the next screen after
 * 2000 ms or at the first key press. Both the timer and keyPressed go through showNext. It cancels
 * the timer and switches only while the splash is still current, so the second trigger changes
 * nothing.
 */
package sendSms;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the startup image, then the next screen after a short pause or at
 * once on a key press.
 */
public class ShowSplash extends Canvas {
	private Display display;
	private Displayable next;
	private Image splash;
	private Timer timer;

	public ShowSplash(BetamaxSMS parent, Displayable next) {
		this.display = Display.getDisplay(parent);
		this.next = next;
		try {
			splash = Image.createImage("/img/splash.png");
		} catch (IOException ex) {
			// If the image cannot be loaded, splash stays null and paint draws only the white
			// background.
			ex.printStackTrace();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				showNext();
			}
		}, 2000);
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (splash != null) {
			g.drawImage(splash, getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	protected void keyPressed(int keyCode) {
		showNext();
	}

	private void showNext() {
		timer.cancel();
		if (display.getCurrent() == this) {
			display.setCurrent(next);
		}
	}
}
