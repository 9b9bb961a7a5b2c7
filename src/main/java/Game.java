import java.awt.Graphics;
import java.awt.Image;
import java.util.Random;

// ============================================================
// Game: the loading, title and play screens, the input state,
// random numbers, sound and the saved best score
// ============================================================
public final class Game
// ============================================================
{
	// Held directions, read by Player.
	public boolean left;
	public boolean right;
	public boolean up;
	public boolean down;
	
	// Title screen images, handed over by GameScreen.loadNextStage.
	public Image tileSheet;
	public Image titleImage;
	public Image subtitleImage;
	public Image[] ballImages = new Image[1];
	public Sprite tileSprite;
	
	/**
	 * saveData[0] holds the best score.
	 */
	public int[] saveData = new int[1];
	
	private final Host host;
	private final GameScreen screen;
	private final Random rand = new Random();
	
	/**
	 * 0 loading, 1 playing, 2 title.
	 */
	private int screenId = 0;
	private boolean paused = false;
	
	// ============================================================
	public Game(Host host)
	// ============================================================
	{
		this.host = host;
		
		// One clip per GameScreen.soundIds entry, in that order, from the lines of sounds.lump.
		host.allocateClips(GameScreen.soundIds.length, 0);
		host.openResourceList("sounds.lump", true);
		for (int i = 0; i < GameScreen.soundIds.length; i++) host.loadClip(0);
		host.closeReader();
		
		screen = new GameScreen(host, this);
	}
	
	// ============================================================
	public final int nextInt(int n)
	// ============================================================
	{
		// A number from 0 to n - 1. Mover and Enemy ask for 0 or less when the free run of lanes
		// is one or two wide, and get 0.
		return n > 0 ? rand.nextInt(n) : 0;
	}
	
	// ============================================================
	public final void setScreen(int screenId)
	// ============================================================
	{
		this.screenId = screenId;
	}
	
	// ============================================================
	public final void saveScore(int score)
	// ============================================================
	{
		if (score > saveData[0]) saveData[0] = score;
	}
	
	// ============================================================
	// Sound ids run from GameScreen.soundIds[0] (257) and are
	// loaded as clips 1000 upward
	// ============================================================
	private static int clipId(int id)
	// ============================================================
	{
		return 1000 + id - GameScreen.soundIds[0];
	}
	
	// ============================================================
	public final void playSound(int id)
	// ============================================================
	{
		host.playClip(clipId(id), false);
	}
	
	// ============================================================
	public final void startSound(int id)
	// ============================================================
	{
		host.playClip(clipId(id), true);
	}
	
	// ============================================================
	public final void startMusic(int id)
	// ============================================================
	{
		startSound(id);
	}
	
	// ============================================================
	public final void stopSound(int id)
	// ============================================================
	{
		host.stopClip(clipId(id));
	}
	
	// ============================================================
	public final void handleAction(int action, boolean pressed)
	// ============================================================
	{
		switch (action)
		{
			case 1: up = pressed; break;
			case 2: down = pressed; break;
			case 3: left = pressed; break;
			case 4: right = pressed; break;
			
			case 5:
				if (pressed && screenId == 2) screenId = 1;
				break;
				
			case 6:
				if (pressed && screenId == 1)
				{
					// The clocks are re-anchored before play resumes, so the paused time is not
					// counted.
					if (paused) screen.updateTimers();
					paused = !paused;
				}
				break;
		}
	}
	
	// ============================================================
	public final void update()
	// ============================================================
	{
		switch (screenId)
		{
			case 0:
				if (screen.loadNextStage() == 7) screenId = 2;
				break;
				
			case 1:
				if (!paused) screen.tick();
				break;
		}
	}
	
	// ============================================================
	public final void draw(Graphics g)
	// ============================================================
	{
		switch (screenId)
		{
			case 0:
				host.fillBackground(0);
				break;
				
			case 1:
				// While paused the last frame stays, since drawing steps the animations.
				if (paused) host.drawText(g, "PAUSED", 160, 128, 1 | 2, 0xffffff, true);
				else screen.draw(g);
				break;
				
			case 2:
				for (int y = 0; y < 256; y += 16)
				{
					for (int x = 0; x < 320; x += 16)
					{
						tileSprite.setPosition(x, y);
						tileSprite.draw(g);
					}
				}
				
				Host.drawImage(g, titleImage, 160 - (Host.getImageWidth(titleImage) >> 1), 40);
				Host.drawImage(g, subtitleImage, 160 - (Host.getImageWidth(subtitleImage) >> 1), 96);
				Host.drawImage(g, ballImages[0], 160 - (Host.getImageWidth(ballImages[0]) >> 1), 128);
				
				host.drawText(g, "BEST " + saveData[0], 160, 196, 1, 0xffffff, true);
				host.drawText(g, "PRESS ENTER", 160, 224, 1, 0xffff00, true);
				break;
		}
	}
}
// ============================================================
