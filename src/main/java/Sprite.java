import java.awt.Graphics;
import java.awt.Image;

// ============================================================
// Animated sprite: equal cells stacked in a vertical strip,
// cell n at (0, n * frameHeight)
// ============================================================
public final class Sprite
// ============================================================
{
	private final Host host;
	
	private Image image;
	private int frameWidth;
	private int frameHeight;
	
	/**
	 * With a sequence, frame indexes it and the sequence names the cell; without one, frame is the
	 * cell. digit is added to the cell, so the digit sprites, which never advance, pick cell digit.
	 */
	private int[] sequence;
	
	public int frame;
	public int digit;
	public boolean active = true;
	
	private int x;
	private int y;
	
	// ============================================================
	public Sprite(Host host, Image image, int frameWidth, int frameHeight)
	// ============================================================
	{
		this.host = host;
		setImage(image, frameWidth, frameHeight);
	}
	
	// ============================================================
	public final void setImage(Image image, int frameWidth, int frameHeight)
	// ============================================================
	{
		// Keeps frame, so a mover turning at a bound keeps its step in the animation.
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}
	
	// ============================================================
	public final void setSequence(int[] sequence)
	// ============================================================
	{
		// A new sequence, or none, starts from frame 0.
		this.sequence = sequence;
		frame = 0;
	}
	
	// ============================================================
	public final void setPosition(int x, int y)
	// ============================================================
	{
		this.x = x;
		this.y = y;
	}
	
	// ============================================================
	public final void advance()
	// ============================================================
	{
		// Wraps to 0 past the sequence, or past the last cell of the image.
		int count = sequence != null ? sequence.length : Host.getImageHeight(image) / frameHeight;
		
		if (++frame >= count) frame = 0;
	}
	
	// ============================================================
	public final void draw(Graphics g)
	// ============================================================
	{
		if (!active) return;
		
		int cell = digit + (sequence != null ? sequence[frame] : frame);
		
		host.drawRegion(g, image, 0, cell * frameHeight, frameWidth, frameHeight, x, y);
	}
}
// ============================================================
