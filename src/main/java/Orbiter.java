import java.awt.Graphics;
import java.awt.Image;

// ============================================================
public final class Orbiter
// ============================================================
{
	public final Orbiter previous;
	
	private final Sprite sprite;
	private final SineTable trig;
	
	/**
	 * 1 increases the angle and 0 decreases it. Each orbiter turns the opposite way to the one
	 * before it.
	 */
	private int direction;
	
	private int radius;
	private int angle;
	
	private int period;
	
	private int frameCounter;
	
	public int speed;
	public int x;
	public int y;
	
	private int centerX;
	private int centerY;
	
	// ============================================================
	public Orbiter(Host host, SineTable trigTable, Game game, Player player, Image spriteSheet, Orbiter previous, int speed)
	// ============================================================
	{
		this.trig = trigTable;
		
		period = 6434;
		
		this.previous = previous;
		
		// The angle is independent of the starting position set below; the first advance() moves
		// the sprite onto the circle.
		this.angle = period - 1608;
		
		frameCounter = 0;
		
		if (previous == null)
			direction = game.nextInt(100) < 50 ? 0 : 1;
		else
			direction = previous.direction == 1 ? 0 : 1;
		
		this.speed = speed;
		
		this.x = 148;
		this.centerX = 148;
		this.centerY = 114;
		
		// Pick a radius that keeps clear of the player and of the other orbiters
		int attempts = 0;
		boolean looking = true;
		while (looking)
		{
			boolean check = true;
			
			// Radius is 64..86. Candidates are retried until y is at least 32 from the player's y
			// and the radius differs from every earlier one by 32 or more, or until 23 candidates
			// have failed: with the player's y under 60, or with any earlier orbiter (two radii in
			// 64..86 never differ by 32), no radius keeps clear, and the last one stays.
			this.radius = game.nextInt(23) + 64;
			
			this.y = this.centerY - this.radius;
					   
			if (Math.abs(this.y - player.posY) < 32)
			{
				check = false;
			}
			else
			{
				Orbiter orbiter = previous;
				while (orbiter != null)
				{
					if (Math.abs(orbiter.radius - this.radius) < 32)
						check = false;
					
					orbiter = orbiter.previous;
				}
			}
			
			if (check || ++attempts == 23)
				looking = false;
		}
		
		this.sprite = new Sprite(host, spriteSheet, 
							     32, 
							     32);
		
		this.sprite.setPosition(this.x,this.y);
	}
	
	// ============================================================
	public final void advance()
	// ============================================================
	{
		angle += direction == 1 ? speed : -speed;
		
		// A single correction per step assumes speed is below period. angle can equal period
		// exactly.
		if (angle > period)
			angle -= period;
		else if (angle < 0)
			angle += period;
		
		// >> 10 divides by 1024 after the multiply. For example, a product of 65536 gives 64
		// pixels.
		x = centerX + (trig.cos(angle) * radius >> 10);
		y = centerY + (trig.sin(angle) * radius >> 10);
	}
	
	// ============================================================
	public final void render(Graphics g)
	// ============================================================
	{
		sprite.setPosition(x,y);
		
		frameCounter++;
		
		// The animation steps on every third render, while the position updates on every render.
		if (frameCounter == 3)
		{
			frameCounter = 0;
			
			sprite.advance();
		}
		
		sprite.draw(g);
	}
}
