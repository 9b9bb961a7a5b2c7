/*
 * Connects an AWT applet to Host. init builds the Host and registers the applet for its own key
 * events, start runs Host.runLoop on a new thread, and stop silences every clip. Repaints are
 * handed to Host.refresh instead of being drawn here, and typed keys are ignored.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

// ============================================================
// The applet that an applet host loads: runs Host's loop on
// its own thread and hands it keys and repaints
// ============================================================
public final class GameApplet extends Applet implements Runnable, KeyListener
// ============================================================
{
	private Host host;
	
	// ============================================================
	public void init()
	// ============================================================
	{
		host = new Host(this);
		addKeyListener(this);
	}
	
	// ============================================================
	public void start()
	// ============================================================
	{
		// Each call to start makes a fresh thread for the loop, because run is this applet's own
		// method.
		new Thread(this).start();
	}
	
	// ============================================================
	public void stop()
	// ============================================================
	{
		host.stopAllClips();
	}
	
	// ============================================================
	public void run()
	// ============================================================
	{
		host.runLoop();
	}
	
	// ============================================================
	public void update(Graphics g)
	// ============================================================
	{
		// Skips the default update, which clears the background before painting, so a repaint goes
		// straight to Host.refresh without first blanking the applet.
		paint(g);
	}
	
	// ============================================================
	public void paint(Graphics g)
	// ============================================================
	{
		// The Graphics argument is not used, so a paint call with null still reaches Host.
		host.refresh();
	}
	
	public void keyPressed(KeyEvent e) { host.onKeyPressed(e); }
	
	public void keyReleased(KeyEvent e) { host.onKeyReleased(e); }
	
	public void keyTyped(KeyEvent e) {}
}
// ============================================================
