/*
 * MIDlet lifecycle entry: the constructor builds the GameCanvas, each start shows it on a new
 * thread and resumes it, and pause forwards to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSOFD extends MIDlet{
	
	
	static Display display = null;
	
	static GameCanvas canvas = null;
		
	static GloftSOFD app;
	
	public GloftSOFD() {
	
		app = this;
		canvas = new GameCanvas();
		
	}
	
	public void destroyApp(boolean unconditional) 
	{
		notifyDestroyed();

	}

	public void pauseApp() 
	{
		canvas.pause();
	}

	public void startApp() 
	{
		// The Display is fetched on the first start only and reused on later restarts.
		if (display == null) 
		{
			display = Display.getDisplay(this);
		}

		if (canvas != null) 
		{
			(new Thread(canvas)).start();
			display.setCurrent(canvas);
			canvas.resume();
		}

	}
	
		
		
		
	}
