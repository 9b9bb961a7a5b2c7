/*
 * Drives the game's jobs through a real Host in an AppletHost window. Most tests step Game
 * directly, calling update then draw onto a 320x256 off-screen buffer. Private state of Game,
 * GameScreen, Host and the actors is read and written through reflection. Helpers reach the title
 * screen, start play, place the player on bubbles and clear whole sets. Checks then compare
 * fields, pixels of the buffer, and recording clips swapped into Host's clip slots.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

// The game's jobs, driven through the applet host stand-in, Host, Game, GameScreen and the actors.
// A test steps Game itself (update then draw, as Host.runLoop does) unless it runs the real loop.
@Timeout(60)
class GameTest
{
	/**
	 * Each test must assign stand, through title or directly, because close uses it after every
	 * test.
	 */
	private AppletHost stand;
	/**
	 * Same size as the applet, so a pixel read at a draw coordinate sees what Game drew there.
	 */
	private final BufferedImage buffer = new BufferedImage(320, 256, BufferedImage.TYPE_INT_RGB);
	private final Graphics g = buffer.getGraphics();
	
	@AfterEach
	void close()
	{
		// The closing event runs the window listener in AppletHost, which stops and destroys the
		// applet and disposes the frame.
		stand.frame.dispatchEvent(new WindowEvent(stand.frame, WindowEvent.WINDOW_CLOSING));
	}
	
	static Object get(Object o, String name) throws Exception
	{
		// getDeclaredField looks only at the object's exact class, so a field inherited from a
		// superclass is not found.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
	
	static void set(Object o, String name, Object value) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
	
	static void await(Callable<Boolean> condition) throws Exception
	{
		// Polls up to 200 times at 50 ms, about ten seconds, then asserts once more, so a
		// condition still false fails.
		for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
		assertTrue(condition.call());
	}
	
	// A Game on its own Host, loaded and on the title screen.
	Game title() throws Exception
	{
		// A plain Applet does nothing on init and start, so only the Game built here gets driven.
		stand = new AppletHost(new Applet());
		Game game = new Game(new Host(stand.applet));
		// Game leaves loading when GameScreen.loadNextStage returns 7, and seven steps are
		// expected to reach that; the next line checks it.
		for (int i = 0; i < 7; i++) step(game, 1);
		assertEquals(2, get(game, "screenId"));
		return game;
	}
	
	Game play() throws Exception
	{
		Game game = title();
		// Action 5 moves the title screen (2) to play (1), and the step runs the first tick.
		game.handleAction(5, true);
		step(game, 1);
		return game;
	}
	
	void step(Game game, int ticks)
	{
		for (int i = 0; i < ticks; i++)
		{
			game.update();
			game.draw(g);
		}
	}
	
	static GameScreen screen(Game game) throws Exception { return (GameScreen) get(game, "screen"); }
	
	static Player player(Game game) throws Exception { return (Player) get(screen(game), "player"); }
	
	static int score(Game game) throws Exception { return (Integer) get(screen(game), "score"); }
	
	// Puts the player's centre on the bubble's centre.
	void touch(Game game, Bubble bubble, boolean pickup) throws Exception
	{
		Player player = player(game);
		// The player's centre is 12 right and 14 below posX and posY. A plain bubble at (100, 50)
		// has its centre at (108, 58), so posX becomes 96 and posY 44.
		player.posX = bubble.x + (pickup ? 15 : 8) - 12;
		player.posY = bubble.y + (pickup ? 17 : 8) - 14;
		step(game, 1);
	}
	
	// Takes the bubbles in list order, then the pickup, and plays out the award.
	void clearSet(Game game) throws Exception
	{
		Bubble pickup = (Bubble) get(screen(game), "pickups");
		// The list head is the pickup itself, so the plain bubbles start at its next link.
		for (Bubble b = pickup.next; b != null; b = b.next) touch(game, b, false);
		// Ten steps give the popped bubbles time to leave the list, so that only the pickup
		// remains.
		step(game, 10);
		assertNull(pickup.next);
		touch(game, pickup, true);
		while ((Boolean) get(screen(game), "awarding")) step(game, 1);
	}
	
	static int count(Object list, String link) throws Exception
	{
		int n = 0;
		// Follows the named link field until null, counting the start object too; a null start
		// gives 0.
		for (; list != null; list = get(list, link)) n++;
		return n;
	}
	
	@Test
	void aBomberIsPlacedWhereverThePlayerStands() throws Exception
	{
		Game game = play();
		Player player = player(game);
		GameScreen screen = screen(game);
		Orbiter previous = null;
		// The player is moved from the top of the walkable rows down in 4-pixel steps. Each bomber
		// is linked to the one before it, and each must finish being built within two seconds.
		for (int y = 22; y <= 206; y += 4)
		{
			player.posY = y;
			Orbiter earlier = previous;
			previous = assertTimeoutPreemptively(java.time.Duration.ofSeconds(2), () ->
				new Orbiter((Host) get(game, "host"), new SineTable(), game, player, screen.bombImage, earlier, 25));
		}
	}
	
	@Test
	void moversAndWalkersFindALaneWhenEveryLaneIsTaken() throws Exception
	{
		Game game = play();
		GameScreen screen = screen(game);
		Host host = (Host) get(game, "host");
		// All nine column flags and all seven row flags are set. The constructors only have to
		// return; nothing else is asserted.
		boolean[] columns = new boolean[9], rows = new boolean[7];
		java.util.Arrays.fill(columns, true);
		java.util.Arrays.fill(rows, true);
		for (int orientation = 0; orientation < 2; orientation++)
			new Mover(host, game, player(game), screen.enemyImageLeft, screen.enemyImageRight, null, columns, rows, orientation, 4);
		for (int kind = 2; kind <= 4; kind++)
			new Enemy(host, game, player(game), screen.hawkImageA, screen.hawkImageB, screen.walkerImageA,
			          screen.walkerImageB, null, columns, rows, kind, 2);
	}
	
	@Test
	void startLoadsTitleStartsPlayAndStopsThroughTheApplet() throws Exception
	{
		stand = new AppletHost(new GameApplet());
		Host host = (Host) get(stand.applet, "host");
		// Waits for the applet's thread to build the Game and reach the title screen.
		await(() -> get(host, "game") != null && (Integer) get(get(host, "game"), "screenId") == 2);
		Game game = (Game) get(host, "game");
		assertEquals(GameScreen.soundIds.length, get(host, "clipCount"));
		assertNotNull(game.titleImage);
		assertNotNull(game.subtitleImage);
		assertNotNull(game.ballImages[0]);
		assertNotNull(game.tileSprite);
		
		// Enter goes through keyPressed to Host, and the next wait shows that it starts play.
		stand.applet.dispatchEvent(new KeyEvent(stand.applet, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		await(() -> (Integer) get(game, "screenId") == 1 && player(game) != null);
		assertEquals(148, player(game).posX);
		// paint ignores its Graphics and calls Host.refresh, so null is enough here.
		stand.applet.paint(null);
		
		// Closes the window here so the loop's state can be checked. The close that runs after the
		// test repeats the event on a frame that is already disposed.
		close();
		assertFalse((Boolean) get(host, "running"));
		
		// A missing resource fails without throwing, and a binary one loads byte for byte.
		assertFalse(host.openResourceList("missing.lump", true));
		host.openResourceList("missing.map", false);
		// A missing resource opened as a non-list reads zero bytes.
		assertEquals(0, host.readStreamBytes());
		byte[] png = getClass().getResourceAsStream("/title.png").readAllBytes();
		host.openResourceList("title.png", true);
		assertEquals(png.length, host.readStreamBytes());
		assertArrayEquals(png, host.bytes);
	}
	
	@Test
	void arrowsTurnThenWalkInsideTheBoardLeftFirst() throws Exception
	{
		Game game = play();
		Player player = player(game);
		game.right = true;
		// The first step with right held only turns the player. The second moves it 4 pixels, from
		// 148 to 152, and steps its walk sprite to frame 1.
		step(game, 1);
		assertEquals(148, player.posX);
		step(game, 1);
		assertEquals(152, player.posX);
		assertEquals(1, ((Sprite) get(player, "sprite")).frame);
		game.left = true;
		// With both arrows held, left wins, and two steps bring the player back to 148 as for the
		// right turn.
		step(game, 2);
		assertEquals(148, player.posX);
		// Sixty steps of 4 pixels would cover 240, far more than the 128 to reach 20, so the
		// player stops at the left bound.
		step(game, 60);
		assertEquals(20, player.posX);
		game.left = game.right = false;
		game.up = true;
		step(game, 60);
		assertEquals(22, player.posY);
	}
	
	@Test
	void bubblesScoreThenThePickupGivesTheTimeBonusAndANewSet() throws Exception
	{
		Game game = play();
		GameScreen screen = screen(game);
		Bubble pickup = (Bubble) get(screen, "pickups");
		Bubble first = pickup.next;
		touch(game, first, false);
		assertEquals(100, score(game));
		assertTrue(first.done);
		
		// Taking the pickup while plain bubbles remain gives no award.
		touch(game, pickup, true);
		assertFalse((Boolean) get(screen, "awarding"));
		
		clearSet(game);
		// Three bubbles at 100 each plus the 1500 time bonus. The next set then holds four bubbles
		// behind the pickup.
		assertEquals(300 + 1500, score(game));
		assertEquals(4, count(((Bubble) get(screen, "pickups")).next, "next"));
	}
	
	@Test
	void levelsAddFlyersWalkersThenABomberAndRestartAfterTwoLoops() throws Exception
	{
		Game game = play();
		GameScreen screen = screen(game);
		// Actors are counted along their previous links. Two flyers are expected by set 3, a
		// walker by set 6 and a bomber by set 33. At set 36 the board restarts with one flyer, and
		// each speed step sits above 4, 6, 8 and 8.
		for (int set = 1; set <= 40; set++)
		{
			clearSet(game);
			step(game, 5);
			if (set == 3) assertEquals(2, count(get(screen, "flyers"), "previous"));
			if (set == 6) assertEquals(1, count(get(screen, "walkers"), "previous"));
			if (set == 33) assertEquals(1, count(get(screen, "bombers"), "previous"));
			if (set == 36)
			{
				assertNull(get(screen, "bombers"));
				assertNull(get(screen, "walkers"));
				assertEquals(1, count(get(screen, "flyers"), "previous"));
				int[] steps = (int[]) get(screen, "speedSteps");
				assertTrue(steps[0] > 4 && steps[1] > 6 && steps[2] > 8 && steps[3] > 8);
			}
		}
	}
	
	@Test
	void challengeMarksTheNextBubbleAndAnOrderedStageOnePaysTheBonus() throws Exception
	{
		Game game = play();
		GameScreen screen = screen(game);
		for (int set = 0; set < 6; set++) clearSet(game);
		assertEquals(1, get(screen, "stage"));
		
		Bubble target = (Bubble) get(screen, "targetPickup");
		set(screen, "flyers", null);
		set(screen, "walkers", null);
		step(game, 1);
		// A red pixel 5 right of and 5 above the target bubble's corner marks it as the next to
		// take.
		assertEquals(0xff0000, buffer.getRGB(target.x + 5, target.y - 5) & 0xffffff);
		
		int before = score(game);
		clearSet(game);
		// An in-order stage-one set adds 5000 to the 300 and 1500, and the stage falls back to 0.
		assertEquals(before + 300 + 5000 + 1500, score(game));
		assertEquals(0, get(screen, "stage"));
		
		// After the restart at set 36 the board asks for order (stage 2), then with a countdown.
		for (int set = 7; set < 45; set++) clearSet(game);
		assertEquals(3, get(screen, "stage"));
		target = (Bubble) get(screen, "targetPickup");
		set(screen, "flyers", null);
		set(screen, "walkers", null);
		step(game, 1);
		// At stage 3 the pixel 6 right of and 4 above the target is white.
		assertEquals(0xffffff, buffer.getRGB(target.x + 6, target.y - 4) & 0xffffff);
		Bubble wrong = target.next;
		// Taking the bubble after the target drops the stage from 3 to 2, and the wrong bubble
		// still pops.
		touch(game, wrong, false);
		assertEquals(2, get(screen, "stage"));
		assertTrue(wrong.done);
	}
	
	@SuppressWarnings("removal")
	static final class Clip implements java.applet.AudioClip
	{
		String last;
		public void play() { last = "play"; }
		public void loop() { last = "loop"; }
		public void stop() { last = "stop"; }
	}
	
	// Puts a recording clip in each of the host's slots.
	static Clip[] record(Game game) throws Exception
	{
		Object[] slots = (Object[]) get(get(game, "host"), "clips");
		Clip[] clips = new Clip[slots.length];
		// Each slot of Host's clip array is replaced, so later play, loop and stop calls land on
		// these recorders.
		for (int i = 0; i < slots.length; i++) slots[i] = clips[i] = new Clip();
		return clips;
	}
	
	@Test
	void soundsPlayByIdAndThePickupsLoopStopsWhenItPops() throws Exception
	{
		Game game = play();
		Clip[] clips = record(game);
		game.playSound(257);
		// Sound 257 is the first id, so it lands in slot 0, and 267 loops slot 10.
		assertEquals("play", clips[0].last);
		game.startMusic(267);
		assertEquals("loop", clips[10].last);
		
		Bubble pickup = new Bubble((Host) get(game, "host"), game, screen(game).pickupImage, null, player(game), true);
		pickup.render(g);
		// A new pickup loops sound 268 (slot 11) on its first render and stops it after twenty
		// more. Its sprite is back at frame 0 then, and two further renders move it to frame 1.
		assertEquals("loop", clips[11].last);
		for (int i = 0; i < 20; i++) pickup.render(g);
		assertEquals("stop", clips[11].last);
		Sprite sprite = (Sprite) get(pickup, "sprite");
		assertEquals(0, sprite.frame);
		pickup.render(g);
		pickup.render(g);
		assertEquals(1, sprite.frame);
	}
	
	@Test
	void theLevelClockWarnsUnderFiveSecondsAndKillsAtZero() throws Exception
	{
		Game game = play();
		GameScreen screen = screen(game);
		Clip[] clips = record(game);
		set(screen, "timerStart", System.currentTimeMillis() - 11 * 1024 - 10);
		step(game, 1);
		assertEquals(4, get(screen, "timeLeft"));
		assertEquals("play", clips[263 - 257].last);
		assertEquals(0, get(screen, "mode"));
		set(screen, "timerStart", System.currentTimeMillis() - 16 * 1024 - 10);
		step(game, 1);
		assertEquals(2, get(screen, "mode"));
	}
	
	@Test
	void deathSavesTheBestScoreAndTheNextGameShowsIt() throws Exception
	{
		Game game = play();
		GameScreen screen = screen(game);
		touch(game, ((Bubble) get(screen, "pickups")).next, false);
		set(screen, "timerStart", System.currentTimeMillis() - 16 * 1024 - 10);
		step(game, 1);
		assertEquals(2, get(screen, "mode"));
		
		// Gives the death up to 100 steps to return to the title screen, where the 100 points are
		// saved as the best.
		for (int i = 0; i < 100 && (Integer) get(game, "screenId") == 1; i++) step(game, 1);
		assertEquals(2, get(game, "screenId"));
		assertEquals(100, game.saveData[0]);
		
		game.handleAction(5, true);
		step(game, 1);
		assertEquals(100, get(screen, "highScore"));
	}
	
	@Test
	void hudShowsScoreSecondsLifeAndABestThatFollowsTheScore() throws Exception
	{
		Game game = play();
		step(game, 1);
		int white = 0xffffff;
		assertEquals(white, buffer.getRGB(20, 240) & white);
		assertEquals(white, buffer.getRGB(186, 240) & white);
		assertEquals(white, buffer.getRGB(300, 240) & white);
		assertEquals(0xf0f0f0, buffer.getRGB(130, 250) & white);
		// Before any points, the pixel at (270, 240) is not white; after the first bubble it is.
		assertNotEquals(white, buffer.getRGB(270, 240) & white);
		
		touch(game, ((Bubble) get(screen(game), "pickups")).next, false);
		assertEquals(white, buffer.getRGB(270, 240) & white);
		assertEquals(java.awt.Font.BOLD | java.awt.Font.ITALIC, Host.createFont(6, 0).getStyle());
	}
	
	@Test
	void pauseStopsPlayAndResumeKeepsTheSecondsLeft() throws Exception
	{
		Game game = play();
		GameScreen screen = screen(game);
		game.handleAction(6, true);
		game.right = true;
		step(game, 3);
		assertEquals(148, player(game).posX);
		
		set(screen, "timerStart", (Long) get(screen, "timerStart") - 5000);
		game.handleAction(6, true);
		step(game, 2);
		assertEquals(152, player(game).posX);
		assertEquals(15, get(screen, "timeLeft"));
	}
}
