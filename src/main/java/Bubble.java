/*
 * Places a bubble at a random free spot beside the player and animates it each frame. The
 * constructor picks a spot on either side of the player. It retries until the spot is 32 pixels or
 * more away, on at least one axis, from every bubble reachable through next. render draws and
 * steps the animation, and returns false once a finished bubble has played out. A bubble made with
 * first set and with no next one runs a sound-backed wait and pop sequence instead of the bounce
 * loop.
 */
import java.awt.Graphics;
import java.awt.Image;

// ============================================================
public final class Bubble
// ============================================================
{
	private Sprite sprite;
	
	/**
	 * Scratch width of the free range on one side of the player, reused for each of the four
	 * random picks in the constructor.
	 */
	private int space;
	
	/**
	 * Set by finish; render then ends the bubble when its sprite reaches frame 7.
	 */
	public boolean done = false;
	/**
	 * waiting and popped mark the two stages render steps a first bubble through; both start
	 * false.
	 */
	private boolean first = false;
	private boolean waiting = false;
	private boolean popped = false;
	
	/**
	 * Counts render calls so that the first bubble's sprite advances only on every second call.
	 */
	private int frameCounter;
	
	public int x;
	public int y;
	
	/**
	 * Bubbles made earlier, linked through next; the constructor keeps its spot clear of each of
	 * them.
	 */
	public Bubble next;
	
	private final Game game;
	
	/**
	 * Frame sequence of an ordinary bubble; each one starts at a random index of it.
	 */
	private static final int[] BOUNCE_TABLE = {0,0,0,0,0,0,0,0,1,1,2,2,1,2,3,4,5,6,7,8,7,6,5,4,3,2,1};
	/**
	 * Sequence swapped in when the first bubble's sprite reaches frame 10 during the wait stage.
	 */
	private static final int[] END_FRAMES = {9,10,11};
	
	// ============================================================
	public Bubble(Host host, Game game, Image spriteSheet, Bubble nextBubble, Player player, boolean first)
	// ============================================================
	{
		this.game = game;
		this.next = nextBubble;
		this.first = first;
		
		int spriteWidth;
		int spriteHeight;
		
		frameCounter = 0;
		
		// A first bubble uses a 30 by 34 frame and no sequence; others use 16 by 17 frames with
		// the bounce table.
		if (first)
		{
			// Play sound effect
			this.game.playSound(267);
			
			spriteWidth = 30;
			spriteHeight = 34;
			
			sprite = new Sprite(host, spriteSheet, spriteWidth, spriteHeight);
		}
		else
		{
			spriteWidth = 16;
			spriteHeight = 17;
			
			sprite = new Sprite(host, spriteSheet, spriteWidth, spriteHeight);
			
			sprite.setSequence(BOUNCE_TABLE);
			sprite.frame = game.nextInt(BOUNCE_TABLE.length);
		}
		
		final int px = player.posX;
		final int py = player.posY;
		
		// Pick a random spot on either side of the player, retrying
		// until it is far enough from all other bubbles
		boolean looking = true;
		while (looking)
		{
			boolean check = true;
			
			int x1 = 0;
			int x2 = 0;
			int y1 = 0;
			int y2 = 0;
			
			// Left range: x1 lies from 50 up to px minus 33, so with px 100, space is 18 and x1
			// falls in 50..67. With no room, x1 stays 0.
			space = px - 18 - 64;

			if (space > 0)
				x1 = 50 + game.nextInt(space);
			
			// Right range starts 32 past the player; with px 100 and a 16 pixel wide sprite, space
			// is 122 and x2 falls in 132..253.
			space = 238 - spriteWidth - px;
			
			if (space > 0)
				x2 = px + 32 + 
					 game.nextInt(space);
			
			// When both sides fit, a coin flip picks one; otherwise the side that fit is used.
			if (x1 > 0 && x2 > 0)
				this.x = game.nextInt(256) < 128 ? x1 : x2;
			else
				this.x = x1 > 0 ? x1 : x2;
			
			// The same picks are made for y, with 174 as the far limit.
			space = py - 18 - 64;
			
			if (space > 0)
				y1 = 50 + game.nextInt(space);
			
			space = 174 - spriteHeight - py;
			
			if (space > 0)
				y2 = py + 32 + 
					 game.nextInt(space);
			
			if (y1 > 0 && y2 > 0)
				this.y = game.nextInt(256) < 128 ? y1 : y2;
			else
				this.y = y1 > 0 ? y1 : y2;
						
			// Reject the spot if any earlier bubble is under 32 pixels away on both axes; one
			// match is enough, so the walk stops there.
			Bubble bubble = nextBubble;
			while (bubble != null)
			{
				if ( Math.abs(this.x - bubble.x) < 32 && 
					 Math.abs(this.y - bubble.y) < 32 )
				{
					check = false;
					bubble = null;
				}
				else bubble = bubble.next;
			}
			
			if (check)
				looking = false;
		}
		
		// Set first position
		this.sprite.setPosition(this.x,this.y);
	}
	
	// ============================================================
	public final void finish(Image spriteSheet)
	// ============================================================
	{
		// Switches to the given sheet at the small 16 by 17 frame and clears the sequence.
		this.sprite.setImage(spriteSheet, 16, 17);
		
		this.sprite.setSequence(null);
		
		done = true;
	}
	
	// ============================================================
	public final boolean render(Graphics g)
	// ============================================================
	{
		sprite.draw(g);
		
		// Once finish has run, frame 7 ends the bubble: the sprite is dropped and false tells the
		// caller to remove it, so render must not be called after that.
		if (done && sprite.frame == 7)
		{
			sprite = null;
			return false;
		}
		
		// Ordinary bubbles just keep bouncing; a first bubble that still has a next one neither
		// advances nor changes stage.
		if (first == false)
		{
			sprite.advance();
		}
		else if (next == null)
		{
			// Wait stage: the sprite advances every second call until it reaches frame 10, then
			// the end frames play and the looping sound stops.
			if (waiting)
			{
				frameCounter++;
				
				if (frameCounter < 2) 
					return true;
				else
					frameCounter = 0;
				
				this.sprite.advance();
				
				if (this.sprite.frame == 10)
				{
					this.sprite.setSequence(END_FRAMES);
					
					waiting = false;
					popped = true;
					
					// Stop sound effect
					this.game.stopSound(268);
				}
			}
			else if (popped)
			{
				// Popped stage: the end frames keep stepping at half rate.
				frameCounter++;
				
				if (this.frameCounter < 2) return true;
				else this.frameCounter = 0;
				
				this.sprite.advance();
			}
			else
			{
				// Play sound effect
				this.game.startSound(268);
				
				// Enters the wait stage; the sprite does not advance on this call.
				waiting = true;
			}
		}
		
		return true;
	}
}
