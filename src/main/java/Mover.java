/*
 * A moving obstacle that walks back and forth along one lane of a grid, vertically with
 * orientation 0 or horizontally with orientation 1. The constructor picks a random facing and
 * starts the mover past the end of its range, opposite the way it walks. It then chooses a lane
 * inside the widest run of free lanes that is not within 17 pixels of the player's line. move
 * steps the position by speed, turns around at the ends and advances the animation. Movers are
 * chained through previous.
 */
import java.awt.Graphics;
import java.awt.Image;

// ============================================================
public final class Mover
// ============================================================
{
	private static final int[] frameSequence = { 0, 0, 1, 2, 3, 4 };
	
	public final Mover previous;
	
	private final Sprite sprite;
	
	private final Image normalImage;
	private final Image flippedImage;
	
	public int orientation;
	/**
	 * 0 moves toward smaller coordinates with the normal image; 1 moves toward larger ones with
	 * the flipped image.
	 */
	private int facing;
	
	public int speed;
	
	/**
	 * Lane index across the direction of travel; xPos and yPos are the pixel position.
	 */
	public int lane;
	public int xPos;
	public int yPos;
	
	// ============================================================
	// orientation 0 moves along y in one of 9 lanes,
	// orientation 1 moves along x in one of 7 lanes
	// ============================================================
	public Mover(Host host, Game game, Player player, Image normalImage, Image flippedImage, 
				 Mover previous, boolean[] yLocations, boolean[] xLocations, int orientation, int speed)
	// ============================================================
	{
		this.previous = previous;
		
		this.orientation = orientation;
		
		this.normalImage = normalImage;
		this.flippedImage = flippedImage;
		
		facing = game.nextInt(100) < 50 ? 0 : 1;
		
		sprite = new Sprite(host, facing == 0 ? this.normalImage : flippedImage,
						    32, 36);
		
		sprite.setSequence(frameSequence);
		
		this.speed = speed;
		
		boolean[] positions = null;
		
		int count = 0;
		
		// Example: facing 0 on orientation 0 starts at y 238 and walks up, while facing 1 starts
		// at -18 and walks down.
		if (orientation == 0)
		{	
			positions = yLocations;
			count = 9;
			yPos = facing == 0 ? 
				   238 : -18;
		}
		else
		{
			positions = xLocations;
			count = 7;
			xPos = facing == 0 ? 
				   302 : -14;
		}
		
		int attempts = 0;
		
		boolean looking = true;
		while (looking)
		{
			int begin = 0;
			int start = 0;
			int gap = 0;
			
			boolean check = true;
			
			// Look for the widest gap between occupied lanes
			if (attempts < count)
			{
				// Boundaries are the occupied lanes and the last lane, with lane 0 as the first
				// start. Example: 9 lanes with 2 and 6 occupied give gaps of 2, 4 and 2, so start
				// is 2, gap is 4, and the lane is 3 or 4.
				for (int i = 0; i < count; i++)
				{	
					if (positions[i] || i == count - 1)
					{
						if (i - begin > gap)
						{
							start = begin;
							gap = i - begin;
						}
						
						begin = i;
					}
				}
			}
			
			// gap stays 0 once count attempts have failed, so any lane may then be drawn.
			if (gap == 0)
			{
				lane = game.nextInt(count);
			}
			else
			{
				lane = start + 1 + game.nextInt(gap - 2);
			}
			
			if (orientation == 0)
			{
				// Lane to pixels: lane 8 of 9 gives x 18 + 256 = 274. A lane within 17 pixels of
				// the player's x is rejected.
				xPos = 18 + lane * 32;
				
				if (Math.abs(this.xPos - player.posX) < 17)
					check = false;
			}
			else
			{
				// Lane 6 of 7 gives y 18 + 234 = 252.
				yPos = 18 + lane * 39;
				
				if (Math.abs(this.yPos - player.posY) < 17)
					check = false;
			}
			
			attempts++;
			
			if (check)
				looking = false;
		}
		
		this.sprite.setPosition(xPos,yPos);
		
		// Two steps run at once; from a start beyond the range, a step clamps the position to the
		// end, e.g. 238 minus speed 4 gives 234, which is clamped to 202.
		this.move();
		this.move();
	}
	
	// ============================================================
	public final void move()
	// ============================================================
	{
		switch (orientation)
		{
			case 0:
				
				// No step is taken while the sprite's frame is 0 or 1.
				if (sprite.frame > 1)
				{
					this.yPos += facing == 0 ? -speed : speed;
					
					// Reaching either end clamps the position to it and turns the mover around,
					// swapping the image to match the new facing.
					if (yPos < 18)
					{ 
						yPos = 18; 
						facing = 1; 
						sprite.setImage(flippedImage, 32, 36);
					}
					else if (yPos > 202)
					{ 
						yPos = 202; 
						facing = 0;
						sprite.setImage(normalImage, 32, 36);
					}
				}
				
				break;
				
			case 1:
				
				if (sprite.frame > 1)
				{
					this.xPos += facing == 0 ? -speed : speed;
					
					if (xPos < 18)
					{ 
						xPos = 18; 
						facing = 1; 
						sprite.setImage(flippedImage, 32, 36);
					}
					else if (xPos > 270)
					{ 
						xPos = 270; 
						facing = 0;
						sprite.setImage(normalImage, 32, 36);
					}
				}
				break;
				
			default: break;
		}
		
		sprite.setPosition(xPos, yPos);
		sprite.advance();
	}
	
	// ============================================================
	public final void render(Graphics g)
	// ============================================================
	{
		sprite.draw(g);
	}
}
