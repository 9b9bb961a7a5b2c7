/*
 * Connects the game to the applet it runs in: resource loading, sound, keys, the frame loop and
 * drawing. Resources come either from a list file read line by line, each line naming one
 * resource, or from one path set by openResourceList that each loader then reuses. Loaded sounds
 * get ids from 1000 and loops get ids from 2000; playClip and stopClip take these ids. runLoop
 * builds the Game, then updates and draws it into a 320 by 256 back buffer about every 40 ms and
 * copies that to the screen until stopAllClips clears running. Keys reach the game as small action
 * numbers.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

// ============================================================
// Host platform functions
// ============================================================
public final class Host
// ============================================================
{
	/**
	 * vsync turns on sleeping out the rest of each frame. With skipFlip set, drawFrame copies to
	 * the screen only while flip is true, and flip toggles on every call, so every second frame is
	 * shown.
	 */
	public boolean vsync = true;
	public boolean flip = true;
	public boolean skipFlip = false;
	
	/**
	 * Created in runLoop, so the key handlers need the loop to have started.
	 */
	private Game game;
	private Applet applet;
	
	private Graphics screenGraphics;
	
	/**
	 * In list mode, reader is the open list and currentLine the last line read; in single mode,
	 * currentLine holds the one path with a leading slash.
	 */
	private BufferedReader reader;
	private String currentLine = null;
	
	/**
	 * Loaded sound clips and loops; each count is how many slots are filled, and each limit is the
	 * size set by allocateClips.
	 */
	private AudioClip[] clips;
	private int clipLimit;
	private int clipCount;
	
	private AudioClip[] loops;
	private int loopLimit;
	private int loopCount;
	
	private Image doubleBuffer = null;
	/**
	 * True when resources come from a list file, false for a single path.
	 */
	private boolean useLines = true;
	/**
	 * Cleared by stopAllClips to end runLoop after its current frame.
	 */
	private boolean running = true;
	
	/**
	 * The milliseconds left in the frame budget, slept before the next frame.
	 */
	private long sleepMillis;
	/**
	 * Milliseconds the last frame's update, draw and copy took.
	 */
	private long frameElapsed;
			
	public static String getLanguage()
	{
		// Fixed language code; nothing here reads the system locale.
		return "en";
	}
	
	/**
	 * bytes holds the last result of readResourceBytes or readStreamBytes and is cleared by
	 * closeReader; copiedBytes holds the copy made by setBytes.
	 */
	public byte[] bytes = null;
	public byte[] copiedBytes = null;
	
	// ============================================================
	public Host(Applet applet)
	// ============================================================
	{
		this.applet = applet;
		// Prints the page address the applet was loaded from.
		System.out.println(this.applet.getDocumentBase().toString());
	}
	
	// ============================================================
	// Clear the back buffer with a solid color
	// ============================================================
	public final void fillBackground(int color)
	// ============================================================
	{
		// There is no back buffer until runLoop creates it, so this does nothing before then.
		if (doubleBuffer == null) return;
		
		Graphics bufferGraphics = doubleBuffer.getGraphics();
		bufferGraphics.setColor(new Color(color));
		// A 1000 by 1000 fill covers the whole 320 by 256 buffer.
		bufferGraphics.fillRect(0,0,1000,1000);
		bufferGraphics.dispose();
	}
	
	// ============================================================
	// Loading functions
	// ============================================================
	
	// ============================================================
	public final void allocateClips(int soundCount, int loopCount)
	// ============================================================
	{
		// An array is only made for a positive count; with zero, the matching loadClip branch
		// returns -1 at once because count equals limit.
		if (soundCount > 0) clips = new AudioClip[soundCount];
		clipLimit = soundCount;
		
		if (loopCount > 0) loops = new AudioClip[loopCount];
		this.loopLimit = loopCount;
		
		// The counters restart, so clips loaded before this call are forgotten.
		this.loopCount = 0;
		this.clipCount = 0;
	}
	
	// ============================================================
	public final boolean openResourceList(String path, boolean isList)
	// ============================================================
	{
		// Both modes prefix a slash so the path is looked up from the classpath root. Returns
		// false only when a list file is missing; a single path is not checked here.
		useLines = isList;
		if (useLines)
		{
			reader = null;
			
			path = "/" + path;
			
			InputStream stream = getClass().getResourceAsStream(path);
			if (stream == null) return false;
			// The list is read as ISO-8859-1, one character per byte.
			reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.ISO_8859_1));
		}
		else currentLine = "/" + path;
		
		return true;
	}
	
	// ============================================================
	public final void closeReader()
	// ============================================================
	{
		if (reader != null)
		{
			try { reader.close(); }
			catch (IOException e) {}
			// Closing also drops the last loaded bytes.
			reader = null;
		}
		bytes = null;
	}
	
	// ============================================================
	public final Image loadImage()
	// ============================================================
	{
		if (useLines)
		{
			// In list mode each call consumes the next line and returns null at the end of the
			// list; in single mode the same path is loaded on every call.
			try { currentLine = reader.readLine(); }
			catch (IOException e) {}
			
			if (currentLine == null) return null;
		}
		
		Image image = applet.getImage(getClass().getResource(currentLine));
		
		// Blocks until the image has loaded; an interrupt ends the wait early and the image is
		// returned as it is.
		MediaTracker tracker = new MediaTracker(applet);
		tracker.addImage(image,1);
		
		try { tracker.waitForID(1); }
		catch (InterruptedException ie) { }
		
		return image;
	}
	
	// ============================================================
	// format 0 loads a sound clip (ids from 1000),
	// format 1 loads a loop (ids from 2000)
	// ============================================================
	public final int loadClip(int format)
	// ============================================================
	{
		switch (format)
		{
			case 0:
				// A full array, the end of the list or an unknown format all give -1. Example:
				// with two sounds loaded, the third gets 1000 + 2 = 1002 and clipCount becomes 3.
				if (clipCount == clipLimit) return -1;
				
				if (useLines)
				{
					try { currentLine = reader.readLine(); }
					catch (IOException e) {}
				}
				
				if (currentLine == null) return -1;
				
				clips[clipCount] = applet.getAudioClip(getClass().getResource(currentLine));
				// Each clip is played and stopped once as it is loaded.
				clips[clipCount].play();
				clips[clipCount].stop();
				
				return 1000 + clipCount++;
				
			case 1:
				
				if (loopCount == loopLimit) return -1;
				
				if (useLines)
				{				
					try { currentLine = reader.readLine(); }
					catch (IOException e) {}
				}
				
				if (currentLine == null) return -1;
				
				// Loops follow the same steps with their own array, their own counter and ids from
				// 2000.
				loops[loopCount] = applet.getAudioClip(getClass().getResource(currentLine));
				loops[loopCount].play();
				loops[loopCount].stop();
				
				return 2000 + loopCount++;
		}
		
		return -1;
	}
	
	// ============================================================
	public final boolean advanceLine()
	// ============================================================
	{
		// Needs an open reader from openResourceList with isList set.
		try { currentLine = reader.readLine(); }
		catch (IOException e) {}
		
		// Skips one line of the list; false once the list is exhausted.
		if (currentLine == null) return false;
		
		return true;
	}
	
	/**
	 * Reads the whole resource named by the next list line, or by the single path, into bytes and
	 * returns its length. A missing resource, the end of the list or a read error give 0 and leave
	 * bytes as before; an empty resource also gives 0 but sets bytes to an empty array.
	 */
	public final int readResourceBytes()
	{
		int count = 0;
		
		if (useLines)
		{
			try { currentLine = reader.readLine(); }
			catch (IOException e) {}
		}
		
		if (currentLine == null) return 0;
		
		InputStream stream = getClass().getResourceAsStream(currentLine);
		if (stream == null) return 0;
		
		ByteArrayOutputStream binaryStream = new ByteArrayOutputStream();
		
		// The stream is closed when the block ends, including on error.
		try (stream)
		{
			int b;
			while (true)
			{
				b = stream.read();
				
				if (b == -1) break;
				
				binaryStream.write(b);
				count++;
			}
		}
		catch (IOException e)
		{
			return 0;
		}
		
		bytes = binaryStream.toByteArray();
		System.gc();
		
		return count;
	}
	
	/**
	 * Reads characters as bytes until the end of the stream. In single mode it first opens the
	 * path as a new reader, closing any earlier reader and clearing bytes. In list mode it reads
	 * whatever is left of the open list after the lines already consumed. Returns the count, or 0
	 * on a missing path or a read error.
	 */
	public final int readStreamBytes()
	{
		int count = 0;
		
		if (useLines == false)
		{
			InputStream stream = getClass().getResourceAsStream(currentLine);
			if (stream == null) return 0;
			closeReader();
			reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.ISO_8859_1));
		}
		
		ByteArrayOutputStream binaryStream = new ByteArrayOutputStream();
		
		try
		{
			int b;
			while (true)
			{
				// ISO-8859-1 maps each byte to the character of the same value, so write keeps it.
				b = reader.read();
				
				if (b == -1) break;
				
				binaryStream.write(b);
				count++;
			}
		}
		catch (IOException e)
		{
			return 0;
		}
		
		bytes = binaryStream.toByteArray();
		System.gc();
		
		return count;
	}
	
	// ============================================================
	public final boolean playClip(int clipID, boolean looping)
	// ============================================================
	{		
		// Ids under 2000 index clips counting from 1000, and the rest index loops counting from
		// 2000, so a -1 from a failed load must not be passed. Example: 2001 with looping set
		// loops the second loop clip.
		if (clipID < 2000)
		{
			if (looping) clips[clipID - 1000].loop();
			else clips[clipID - 1000].play();
		}
		else
		{
			if (looping) loops[clipID - 2000].loop();
			else loops[clipID - 2000].play();
		}
		
		return true;
	}
	
	// ============================================================
	public final boolean stopClip(int clipID)
	// ============================================================
	{
		if (clipID < 2000)
			clips[clipID - 1000].stop();
		else
			loops[clipID - 2000].stop();
		
		return true;
	}
	
	// ============================================================
	public final boolean setBytes(byte[] b)
	{
		// The copy is made element by element, so later changes to b don't reach copiedBytes.
		copiedBytes = new byte[b.length];
		
		for (int i = 0; i < b.length; i++)
		{
			copiedBytes[i] = b[i];
		}
		
		return true;
	}
	
	// ============================================================
	// Mapping keyEvent parameters to our actions
	// ============================================================
	private static int keyToAction(KeyEvent e)
	// ============================================================
	{
		// Arrows give 1 to 4, Enter or Space give 5, and P or numpad 0 give 6; any other key gives
		// -1, which is still passed on to the game.
		switch (e.getKeyCode())
		{
			case KeyEvent.VK_UP:
				return 1;
				
			case KeyEvent.VK_DOWN:
				return 2;
				
			case KeyEvent.VK_LEFT:
				return 3;
				
			case KeyEvent.VK_RIGHT:
				return 4;
				
			case KeyEvent.VK_ENTER:
			case KeyEvent.VK_SPACE:
				return 5;
				
			case KeyEvent.VK_P:
			case KeyEvent.VK_NUMPAD0:
				return 6;
		}
		
		return -1;
	}
	
	// ============================================================
	// Unified key-handling code: forward to game again using 
	// abstract action-value
	// ============================================================
	public final void onKeyPressed(KeyEvent e)
	// ============================================================
	{
		// Press and release share the same mapping; the boolean tells them apart.
		game.handleAction(keyToAction(e), true);				
	}
	
	// ============================================================
	public final void onKeyReleased(KeyEvent e)
	// ============================================================
	{
		game.handleAction(keyToAction(e), false);
	}
	
	// ============================================================
	public final void stopAllClips()
	// ============================================================
	{
		// Ends runLoop after the frame in progress and stops every clip and loop loaded so far.
		running = false;
		
		for (int i = 0; i < clipCount; i++) clips[i].stop();
		for (int i = 0; i < loopCount; i++) loops[i].stop();
	}
	
	// ============================================================
	public final void runLoop()
	// ============================================================
	{
		// g draws into this back buffer for the whole loop.
		doubleBuffer = applet.createImage(320, 256);
		Graphics g = doubleBuffer.getGraphics();
		
		applet.requestFocus();
		
		// The screen graphics are fetched once; g draws into the back buffer.
		screenGraphics = applet.getGraphics();
		
		game = new Game(this);
		
		// Frame budget in milliseconds, about 25 frames a second.
		long frameExpected = 40;
		long frameStart;
		
		while (running)
		{	
			frameStart = System.currentTimeMillis();
			
			game.update();
			game.draw(g);
			
			drawFrame(screenGraphics);
			
			frameElapsed = System.currentTimeMillis() - frameStart;
			// Example: a frame that took 15 ms sleeps 25 ms. A frame that took 50 ms, or any frame
			// with vsync off, only yields and records 0 sleep.
			sleepMillis = frameExpected - frameElapsed;
			
			if (vsync && sleepMillis > 0) 
			{
				try { Thread.sleep(sleepMillis); }
				catch (InterruptedException ie) { }
			}
			else
			{
				Thread.yield();
				frameElapsed = System.currentTimeMillis() - frameStart;
				sleepMillis = 0;
			}
		}
	}
	
	// ============================================================
	private void drawFrame(Graphics g)
	// ============================================================
	{
		if (g == null) return;
	
		// Without skipFlip every call copies the buffer; with it, only calls made while flip is
		// true do.
		if (skipFlip == false || flip)
		{
			if (doubleBuffer != null)
				g.drawImage(doubleBuffer,0,0,null);
		}
		
		flip = !flip;
	}
	
	// ============================================================
	// Re-draw the current frame, without advancing the game
	// ============================================================
	public final void refresh ()
	// ============================================================
	{
		// Copies the back buffer again without updating or drawing the game; like any other frame,
		// it also toggles flip.
		drawCurrent();
	}

	// ============================================================
	private void drawCurrent()
	// ============================================================
	{
		drawFrame(screenGraphics);		
	}
	
	// ============================================================
	// Drawing functions
	// ============================================================
	public static void setColor(Graphics g, int color)
	{
		g.setColor(new Color(color));
	}
	
	// ============================================================
	public final void drawRegion(Graphics g, Image image, int sx, int sy, 
		                         int sw, int sh, int dx, int dy)
	// ============================================================
	{
		// Copies an sw by sh block from (sx, sy) in the image to (dx, dy) without scaling; does
		// nothing when g or image is null.
		if (g != null && image != null) 
			g.drawImage(image, dx, dy, dx + sw, dy + sh, 
					               sx, sy, sx + sw, sy + sh, applet);
	}
	
	// ============================================================
	public static void drawImage(Graphics g, Image image, int x, int y)
	// ============================================================
	{
		g.drawImage(image,x,y,null);
	}
	
	// ============================================================
	public static int getImageWidth (Image image)
	// ============================================================
	{
		return image.getWidth(null);
	}
	
	// ============================================================
	public static int getImageHeight (Image image)
	// ============================================================
	{
		return image.getHeight(null);
	}
	
	// ============================================================
	private static int stringWidth (Graphics g, String text)
	// ============================================================
	{
		return g.getFontMetrics().stringWidth(text);
	}
	
	// ============================================================
	// Anchor flags: 0x10 and 2 shift down, 1 centers and
	// 8 right-aligns horizontally
	// ============================================================
	public final void drawText(Graphics g, String text, 
							   int x, int y, int anchor, 
							   int color, boolean shadow)
	// ============================================================
	{
		// drawString places the baseline at y, so 0x10 moves the text down one full font height
		// and 2 moves it down half of one. Example: a 40 pixel wide string centred at x 100 is
		// drawn from x 80.
		if ((anchor & 0x10) != 0)
			y += g.getFontMetrics().getHeight();
		else if ((anchor & 2) != 0)
			y += g.getFontMetrics().getHeight() >> 1;
		
		if ((anchor & 1) != 0)
			x -= stringWidth(g,text) >> 1;
		else if ((anchor & 8) != 0)
			x -= stringWidth(g,text);
		
		// The shadow is the text in black, offset one pixel in each of four directions, with the
		// coloured text drawn over it; g keeps the last colour set.
		if (shadow)
		{
			g.setColor(Color.black);
			
			g.drawString(text,x - 1,y);
			g.drawString(text,x + 1,y);
			g.drawString(text,x,y - 1);
			g.drawString(text,x,y + 1);
		}
		
		g.setColor(new Color(color));
		
		g.drawString(text,x,y);
	}
	
	// ============================================================
	public static Font createFont(int style, int size)
	// ============================================================
	{
		// size indexes this table, so only 0, 1 and 2 are valid.
		int[] fontSizes = { 12, 14, 16 };
		int fontStyle = 0;
		
		// Bit 2 gives bold and otherwise plain; bit 4 adds italic on top. Example: style 6 gives
		// bold italic.
		if ( (style & 2) != 0 ) fontStyle = Font.BOLD;
		else if ( (style & 1) != 0 ) fontStyle = Font.PLAIN;
		
		if ( (style & 4) != 0 ) fontStyle |= Font.ITALIC;
		
		return new Font("Arial", fontStyle, fontSizes[size]);
	}
	
	// ============================================================
	public static int getFontHeight(Graphics g, Font font)
	// ============================================================
	{
		return g.getFontMetrics(font).getHeight();
	}
	
	// ============================================================
}
// ============================================================
