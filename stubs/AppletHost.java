/*
 * Puts the applet in a plain window instead of a browser page. getParameter gives null for every
 * name, resizing is ignored, and the document, status and stream calls do nothing or give nothing
 * back.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

// ============================================================
// Stand-in for a browser's applet host, which does not run on
// this machine: a window holding the 320x256 applet, and the
// stub and context that give it its document base, images and
// audio clips. It calls init and start, and stop and destroy
// when the window closes.
// ============================================================
@SuppressWarnings("removal")
public final class AppletHost implements AppletStub, AppletContext
// ============================================================
{
	public final Applet applet;
	public final Frame frame = new Frame("Game");
	
	private final URL base;
	
	// ============================================================
	public AppletHost(Applet applet) throws MalformedURLException
	// ============================================================
	{
		this.applet = applet;
		base = new File("").getAbsoluteFile().toURI().toURL();
		
		applet.setStub(this);
		applet.setPreferredSize(new Dimension(320, 256));
		frame.add(applet);
		frame.setResizable(false);
		frame.pack();
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				AppletHost.this.applet.stop();
				AppletHost.this.applet.destroy();
				frame.dispose();
			}
		});
		
		applet.init();
		frame.setVisible(true);
		applet.start();
	}
	
	// ============================================================
	public static void main(String[] args) throws Exception
	// ============================================================
	{
		new AppletHost(new GameApplet());
	}
	
	// AppletStub
	public boolean isActive() { return frame.isDisplayable(); }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	public String getParameter(String name) { return null; }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) {}
	
	// AppletContext
	public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
	public void showDocument(URL url) {}
	public void showDocument(URL url, String target) {}
	public void showStatus(String status) {}
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
// ============================================================
