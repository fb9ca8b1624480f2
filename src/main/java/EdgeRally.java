/*
 * Runs the game as a MIDlet: startApp puts the canvas on screen and starts its thread, and
 * destroyApp stops that thread and releases the display only once.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class EdgeRally extends MIDlet
{
   
    private RallyCanvas rc = new RallyCanvas(this);
	private static boolean destroyed = false;
	
	private static boolean aborted = false;

    public final void startApp() 
	{
		if (!aborted) 
		{
            Display.getDisplay(this).setCurrent(this.rc);
			rc.startThread();
		}
		
    } // startApp()


    public final void pauseApp() { }
	
	
    public final void destroyApp(boolean unconditional) 
    {
		if (!destroyed)
		{
			destroyed = true;
			rc.stopThread();
			
			Display d = Display.getDisplay(this);
			d.setCurrent(null);
			this.notifyDestroyed();
			
			// Keeps any later startApp from showing the canvas and restarting its thread.
			aborted = true;
		}
    } // destroyApp()
	
    
} // class EdgeRally
