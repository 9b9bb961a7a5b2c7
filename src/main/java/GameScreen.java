/*
 * Runs one play screen of a tile-map game. tick advances the logic by mode: mode 1 resets through
 * startGame and then switches to 0, mode 0 runs updateGame, and mode 2 runs the death sequence in
 * updateEnd. draw renders the map, bubbles, player, three enemy lists and the HUD. Assets must
 * first be loaded by calling loadNextStage until it returns 7, because later steps read from a
 * resource reader opened in step 0. updateGame and drawAward share the substate and digit fields,
 * so together they run the award number animation across both calls.
 */
import java.awt.Graphics;
import java.awt.Image;

// Game screen.  Owns the map, the player and all spawned enemies (Mover,
// Enemy, Orbiter), the bubble pickups, the timers and the award animation.
// `stage` flags the challenge shown on the current level (0 none, 1..4).

public final class GameScreen {

  /**
   * Step per speedLevel for flyers; walkers get half of it and bombers use their own formula.
   * speedLevel never exceeds 3: it rises once per pickup from 0, and at bubble counts 3, 4, 5 it
   * becomes 1, 2, 3 before the reset to 0.
   */
  private int[] speedSteps;

  /**
   * Each sound list is played by picking a random index with game.nextInt(length).
   */
  private static final int[] collectSoundIds = {262, 274, 275};
  private static final int[] deathSoundIds = {276, 277, 278, 279};
  private static final int[] awardSoundIds = {288, 289};
  private static final int[] missSoundIds  = {280, 281, 282, 283, 286, 285, 287};
  // Pixel advance per digit (0..9) when drawing numbers.
  private static final int[] digitWidths = {13, 8, 13, 11, 11, 11, 11, 10, 13, 13};

  /**
   * spawnWalker reads enemyKinds[cycle - 1], so cycles 1, 2 and 3 give walker types 2, 3 and 4.
   */
  private static final int[] enemyKinds = {2, 3, 4};

  /**
   * Tile indices for a 10 by 8 map, read row by row in drawMap. loadNextStage copies the map
   * resource into it, so that resource must fit in 80 bytes.
   */
  private byte[] mapData = new byte[80];

  /**
   * Lane occupancy handed to every Mover and Enemy constructor. spawnFlyer and spawnWalker set the
   * entry for the lane the new mover took; startGame and the full restart in updateGame clear
   * them.
   */
  private boolean[] flyerSpawned = new boolean[9];
  private boolean[] walkerSpawned = new boolean[7];

  // Award animation state: 0 lay out digits, 1 show number, 2 zoom, 3 done.
  private int substate = 0;


  private Host host;

  private Game game;
  private SineTable sineTable = new SineTable();

  private int loadStep;
  // mode: 0 playing, 1 start a new game, 2 player dying.
  // endStep: step of the death sequence.
  private int mode;
  private int endStep;

  private Player player;
  private Mover flyers;     // flying mover list
  private Enemy walkers;    // walking mover list
  private Orbiter bombers;     // bombs

  private Bubble pickups;   // bubble list; the head is the pickup bubble
  private Bubble targetPickup; // next bubble the challenge expects, null if none

  private Sprite timerDigitSprite; // numeric digit for the timed-target countdown
  private Sprite scoreDigitSprite;  // 13x16 digits for the main score
  private Sprite hintSprite;    // marker above the target bubble
  private Sprite lifeSprite;

  public Image backgroundImage, tileSheet, digitSheet, smallDigitSheet, hintSheet, pickupImage;
  public Image hawkImageA, hawkImageB, hawkImageC;
  public Image walkerImageA, walkerImageB, walkerImageC, bombImage;
  /**
   * rebuildBubbles uses the first bubbleCount entries, which stays within 5 because bubbleCount is
   * reset to 3 once it passes 5.
   */
  private Image[] bubbleImages = new Image[5];        // colour bubble images
  private Image collectImage;                              // collect effect image
  /**
   * The per-event lists and the direct ids 263, 266 and 267 used below all fall within this range.
   */
  public static final int[] soundIds = {
    257, 258, 259, 260,
    261, 262, 263, 264,
    265, 266, 267, 268,
    269, 270, 271, 272,
    273, 274, 275, 276,
    277, 278, 279, 280,
    281, 282, 283, 284,
    285, 286, 287, 288,
    289
  };
  public Image enemyImageLeft, enemyImageRight, enemyImageUp, enemyImageDown;
  public Image playerImageUp, playerImageDown, playerImageLeft, playerImageRight, playerImageCaught;

  /**
   * lives starts at 1 here and in startGame, so the first death ends the game.
   */
  private int score, highScore, lives = 1, bubbleCount, wave, level;
  /**
   * cycle counts passes through waves 1 to 3, and loops counts how often cycle has run past 3;
   * together they decide which enemy is added next.
   */
  private int cycle;
  private int loops;
  /**
   * Cleared when a wrong bubble is taken on stage 1, which loses the 5000 bonus; set again after
   * each pickup.
   */
  private boolean bonusAvailable = true;
  private long nearMissTime;     // last time a near-miss sound played
  private int speedLevel;    // index into speedSteps
  private boolean scoreChanged;
  private int scoreDigitCount, highScoreDigitCount; // score and high-score digit counts
  /**
   * Digits are stored least significant first, so drawing walks the buffers from the top index
   * down; six entries hold scores up to 999999.
   */
  private byte[] scoreDigitBuf = new byte[6];
  private byte[] timeDigits = new byte[2];
  private byte[] highScoreDigits = new byte[6];
  /**
   * Both clocks count in 1024 ms units, by shifting elapsed milliseconds right by 10.
   */
  private long timerStart, bonusTimerStart;

  // Award number: left x and zoom step.
  private int digitsX, digitAnim;
  // Award value still to show.
  private int pendingBonus;
  /**
   * pendingDigits holds at most four digits, enough for the 5000 bonus or the largest time bonus
   * of 15 * 100 = 1500.
   */
  private int pendingDigitCount, digitFrame;
  private byte[] pendingDigits = new byte[4];
  private int timeLeft, timeDigitCount;
  private int timeWidth, bonusCountdown; // pixel width of the time digits; seconds left on the challenge countdown

  /**
   * True from a pickup until drawAward reaches substate 3 and updateGame clears it.
   */
  private boolean awarding;
  private int stepCounter;

  public GameScreen(Host host, Game game) {
    this.host = host;
    this.game = game;
    loadStep = 0;
    // Mode 1 makes the first tick run startGame, and draw shows nothing until then.
    mode = 1;
  }

  // Loads one batch of assets per call; returns the next step number.
  public final int loadNextStage() {
    // Every step after the first keeps reading from the gfx.lump reader opened in step 0. The
    // loadImage calls must therefore follow the order of images in that resource, and the steps
    // must run in sequence.
    switch (loadStep) {
      case 0:
        host.openResourceList("grassy.map", true);
        int mapLength = host.readStreamBytes();
        // The copy length comes from readStreamBytes; more than 80 bytes makes arraycopy throw.
        System.arraycopy(host.bytes, 0, mapData, 0, mapLength);
        host.closeReader();
        host.openResourceList("gfx.lump", true);
        backgroundImage = host.loadImage();
        game.tileSheet = host.loadImage();
        game.tileSprite = new Sprite(host, game.tileSheet, 16, 16);
        // Runs once, filling only ballImages[0].
        for (int ballIdx = 0; ballIdx < 1; ballIdx++)
          game.ballImages[ballIdx] = host.loadImage();
        game.titleImage = host.loadImage();
        game.subtitleImage = host.loadImage();
        break;
      case 1:
        tileSheet = host.loadImage();
        hintSheet = host.loadImage();
        smallDigitSheet = host.loadImage();
        digitSheet = host.loadImage();
        pickupImage = host.loadImage();
        break;
      case 2:
        collectImage = host.loadImage();
        for (int n = 0; n < 5; n++)
          bubbleImages[n] = host.loadImage();
        break;
      case 3:
        playerImageDown = host.loadImage();
        playerImageLeft = host.loadImage();
        playerImageRight = host.loadImage();
        playerImageUp = host.loadImage();
        playerImageCaught = host.loadImage();
        break;
      case 4:
        enemyImageDown = host.loadImage();
        enemyImageLeft = host.loadImage();
        enemyImageRight = host.loadImage();
        enemyImageUp = host.loadImage();
        break;
      case 5:
        hawkImageA = host.loadImage();
        hawkImageB = host.loadImage();
        hawkImageC = host.loadImage();
        break;
      case 6:
        walkerImageA = host.loadImage();
        walkerImageB = host.loadImage();
        walkerImageC = host.loadImage();
        bombImage = host.loadImage();
        host.closeReader();
        // The sprites are built here because their sheets were loaded in steps 1 and 3. The 24 by
        // 28 life frame matches the player centre offsets used in updateGame.
        scoreDigitSprite = new Sprite(host, digitSheet, 13, 16);
        timerDigitSprite = new Sprite(host, smallDigitSheet, 6, 8);
        hintSprite = new Sprite(host, hintSheet, 10, 10);
        lifeSprite = new Sprite(host, playerImageDown, 24, 28);
        break;
    }
    // Past step 6 the switch does nothing, so further calls only keep counting up.
    loadStep++;
    return loadStep;
  }

  // Resets all state for a fresh game.
  private void startGame() {
    lives = 1;
    highScoreDigitCount = 0;
    scoreDigitCount = 0;
    score = 0;
    scoreChanged = true;
    timeChanged = true;
    endStep = 0;
    stage = 0;
    pendingAward = 0;
    awarding = false;
    substate = 0;
    timerStart = bonusTimerStart = System.currentTimeMillis();
    nearMissTime = 0;
    stepCounter = 0;
    // The saved high score is split into digits, least significant first; the do-while gives 0 a
    // single digit.
    highScore = game.saveData[0];
    wave = 1;
    level = 1;
    cycle = 0;
    loops = 0;
    speedLevel = 0;
    speedSteps = new int[] {4, 6, 8, 8};
    timeLeft = 15;
    bonusCountdown = 5;
    int digitsLeft = highScore;
    do {
      highScoreDigits[highScoreDigitCount] = (byte) (digitsLeft % 10);
      digitsLeft /= 10;
      highScoreDigitCount++;
    } while (digitsLeft > 0);
    for (int i = 0; i < 9; i++)
      flyerSpawned[i] = false;
    for (int i = 0; i < 7; i++)
      walkerSpawned[i] = false;
    // The player starts blinking so the first seconds are harmless; updateGame turns blinking off
    // once two seconds have passed.
    player = new Player(host, game, this, playerImageDown, playerImageCaught);
    player.blinking = true;
    flyers = null;
    walkers = null;
    bombers = null;
    bubbleCount = 3;
    pickups = null;
    // Each new Bubble receives the current list as its link. After the loop the head is
    // bubbleImages[2], which becomes the target; the pickup bubble then goes in front as the new
    // head.
    for (int i = 0; i < 3; i++)
      pickups = new Bubble(host, game, bubbleImages[i], pickups, player, false);
    targetPickup = pickups;
    pickups = new Bubble(host, game, pickupImage, pickups, player, true);
    spawnFlyer();
    wave++;
  }

  // Re-anchors the level clock and the challenge countdown to now, keeping
  // the seconds already used.
  public final void updateTimers() {
    // Setting nearMissTime to now also holds back the near-miss sound for 1.2 s.
    nearMissTime = System.currentTimeMillis();
    // Subtraction binds tighter than the shift, so this is (15 - timeLeft) << 10. For example,
    // timeLeft 10 moves timerStart back 5 * 1024 = 5120 ms, and updateGame again reads 5 elapsed
    // units.
    timerStart = nearMissTime - (15 - timeLeft << 10);
    bonusTimerStart = nearMissTime - (5 - bonusCountdown << 10);
  }

  private void spawnFlyer() {
    int orientation;
    // The first flyer picks orientation 0 or 1 with even odds; later flyers take the opposite of
    // the list head, so orientations alternate.
    if (flyers == null)
      orientation = game.nextInt(100) < 50 ? 1 : 0;
    else
      orientation = flyers.orientation == 0 ? 1 : 0;
    flyers = new Mover(
        host, game, player, orientation==0 ? enemyImageUp : enemyImageLeft,
        orientation==0 ? enemyImageDown : enemyImageRight, flyers, flyerSpawned, walkerSpawned, orientation, speedSteps[0]);
    // Orientation 0 marks its lane in flyerSpawned (9 entries), orientation 1 in walkerSpawned (7
    // entries).
    if (orientation==0) {
      flyerSpawned[flyers.lane] = true;
    } else {
      walkerSpawned[flyers.lane] = true;
    }
  }

  private void spawnWalker() {
    // cycle is 1 to 3 here, because updateGame calls this only after cycle++ and only when cycle
    // has not passed 3.
    int type = enemyKinds[cycle - 1];
    walkers = new Enemy(host, game, player,
        hawkImageB, type==4 ? hawkImageC : hawkImageA, walkerImageB,
        type==4 ? walkerImageC : walkerImageA, walkers, flyerSpawned, walkerSpawned, type,
        speedSteps[speedLevel] >> 1);
    // Type 2 marks its slot in flyerSpawned; types 3 and 4 mark theirs in walkerSpawned.
    if (type==2)
      flyerSpawned[walkers.slot] = true;
    else
      walkerSpawned[walkers.slot] = true;
  }

  // Push the current speed step to every active enemy.
  private void applySpeed() {
    // Called after every speedLevel change so enemies already on the map pick up the new step.
    // Bombers go from 25 at level 0 to 61 at level 3.
    for (Mover flyer = flyers; flyer != null; flyer = flyer.previous)
      flyer.speed = speedSteps[speedLevel];
    for (Enemy walker = walkers; walker != null; walker = walker.previous)
      walker.speed = speedSteps[speedLevel] >> 1;

    for (Orbiter bomber = bombers; bomber != null; bomber = bomber.previous)
      bomber.speed = 25 + speedLevel * 12;
  }

  /**
   * Time bonus held back while pendingBonus is shown; substate 2 moves it into pendingBonus for a
   * second display.
   */
  private int pendingAward;
  /**
   * Stages 1 and 2 mark the target with the hint sprite, 3 and 4 with a countdown. On 2 and 4 only
   * the target bubble can be taken, and on 4 an expired countdown kills the player.
   */
  private int stage = 0;

  /**
   * Order within one tick: award step, player move, bubble collisions with level progression,
   * enemy moves and hits, then the clocks. Any hit or timeout sets mode 2 and returns, so lists
   * after the hitting enemy do not move that tick.
   */
  private void updateGame() {
    long now = System.currentTimeMillis();
    if (awarding) {
      // This side lays out the digits (0), holds the clocks while the number shows (1), chains a
      // second number (2) and ends the award (3). drawAward moves substate from 1 to 2 and from 2
      // to 3.
      switch (substate) {
        case 0:
          digitAnim = 1;
          pendingDigitCount = 0;
          digitFrame = 0;
          int digitSum = 0;
          // pendingBonus is split into digits and their widths summed so the number can be centred
          // on x 160. For example, 1500 gives 13+13+11+8 = 45 and digitsX = 160 - 22 = 138.
          do {
            pendingDigits[pendingDigitCount] = (byte) (pendingBonus % 10);
            digitSum += digitWidths[pendingDigits[pendingDigitCount]];
            pendingBonus /= 10;
            pendingDigitCount++;
          } while (pendingBonus > 0);
          digitsX = 160 - (digitSum >> 1);
          substate = 1;
          return;
        case 1:
          // Both clocks are pinned to now and the method returns early, so nothing moves and no
          // time is used while the number is shown.
          bonusTimerStart = now;
          timerStart = now;
          bonusCountdown = 5;
          return;
        case 2:
          // If a time bonus is waiting behind the 5000 bonus, it is shown next from substate 0;
          // otherwise play resumes while the zoom runs.
          if (pendingAward > 0) {
            pendingBonus = pendingAward;
            pendingAward = 0;
            substate = 0;
            return;
          }
          break;
        case 3:
          awarding = false;
          substate = 0;
          break;
      }
    }

    // Blinking makes enemy contact harmless. It lasts from a fresh 15-second clock until two
    // seconds have been used.
    if (timeLeft == 15)
      player.blinking = true;
    else if (15 - timeLeft == 2)
      player.blinking = false;
    player.update();
    // Centre of the player.
    int x = player.posX + 12;
    int y = player.posY + 14;
    // Bubble collisions; the head of the list is the pickup bubble.
    Bubble prev = null, node = pickups;
    while (node != null) {
      if (node.done) {
        prev = node;
        node = node.next;
        continue;
      }
      // A colour bubble (any node after the head) is hit when the player centre is within 17 px of
      // the bubble centre on both axes.
      if (prev != null && Math.abs(x - (node.x + 8)) < 17 && Math.abs(y - (node.y + 8)) < 17) {
        // Stage 3 with a wrong bubble drops to stage 2 and restarts the countdown; stage 1 drops
        // the target and the bonus. The right bubble moves the target to the next node and
        // restarts the countdown.
        if (stage != 0 && bonusAvailable) {
          if (node != targetPickup) {
            if (stage == 2 || stage == 4) {
              break;
            }
            if (stage == 3) {
              stage = 2;
              bonusTimerStart = now;
            } else {
              targetPickup = null;
              bonusAvailable = false;
            }
          } else {
            targetPickup = node.next;
            bonusTimerStart = now;
          }
        }

        game.playSound(collectSoundIds[game.nextInt(collectSoundIds.length)]);
        // Later ticks skip nodes flagged done, and draw unlinks a bubble once its render returns
        // false.
        node.finish(collectImage);
        score += 100;
        scoreChanged = true;
        break;
      } else if (prev == null && Math.abs(x - (node.x + 15)) < 17 && Math.abs(y - (node.y + 17)) < 17) {
        // The pickup only counts once no other bubble is left in the list.
        if (node.next != null)
          break;
        // Stage 1 with the order kept pays 5000, which is shown first; the time bonus then waits
        // in pendingAward.
        if (bonusAvailable && stage == 1) {
          pendingBonus = 5000;
          score += 5000;
          scoreChanged = true;
        } else {
          pendingBonus = 0;
        }

        // Time bonus: 100 per second left.
        if (timeLeft > 0) {
          pendingAward = timeLeft * 100;
          score += pendingAward;
          scoreChanged = true;
        } else {
          pendingAward = 0;
          pendingDigits[0] = 0;
          pendingDigitCount = 1;
        }

        // Without the 5000 bonus the time bonus is shown directly; for example, 7 seconds left
        // shows 700.
        if (pendingBonus == 0 && pendingAward > 0) {
          pendingBonus = pendingAward;
          pendingAward = 0;
        }

        // Taking the pickup clears stage 1, and stage 3 falls back to stage 2.
        if (stage == 1)
          stage = 0;
        else if (stage == 3)
          stage = 2;

        // Each pickup adds one bubble for the next round and raises the speed. After the count
        // passes 5, the count and speed reset and the wave advances.
        speedLevel++;
        applySpeed();
        bubbleCount++;
        if (bubbleCount > 5) {
          bubbleCount = 3;
          speedLevel = 0;
          applySpeed();
          wave++;
          // Past wave 3 the cycle advances. Cycles 1 to 3 each add a walker, the first overflow
          // adds a bomber, and the second restarts at level 1 with faster steps and a single
          // flyer.
          if (wave > 3) {
            if (cycle < 3)
              wave = 1;
            if (stage == 0)
              stage = 1;
            else if (stage == 2)
              stage = 3;
            cycle++;
            if (cycle > 3) {
              wave = 3;
              loops++;
              if (loops > 1) {
                if (stage != 4)
                  stage = 2;
                wave = 1;
                level = 1;
                flyers = null;
                cycle = 0;
                walkers = null;
                loops = 0;
                bombers = null;
                bubbleCount = 3;
                // Raise each of the enemies' speed steps by the first, which is raised last.
                for (int i = speedSteps.length - 1; i >= 0; i--)
                  speedSteps[i] += speedSteps[0];
                for (int i = 0; i < 9; i++)
                  flyerSpawned[i] = false;
                for (int i = 0; i < 7; i++)
                  walkerSpawned[i] = false;
                spawnFlyer();
              } else {
                // The bomber starts at 25, matching applySpeed for speedLevel 0, which was just
                // reset.
                bombers = new Orbiter(host, sineTable, game, player, bombImage, bombers, 25);
              }
            } else {
              spawnWalker();
            }
          } else {
            // Within a cycle, each wave adds another flyer until level reaches 6.
            if (level < 6) {
              level++;
              spawnFlyer();
            }
          }
        }
        // rebuildBubbles zeroes timeLeft while the award restarts the clock. The next clock check
        // therefore sets timeLeft to 15, which turns blinking on again.
        rebuildBubbles();

        awarding = true;
        bonusAvailable = true;
        break;
      }
      prev = node;
      node = node.next;
    }
    // At most one near-miss sound every 1.2 seconds.
    boolean nearMissPlayed = now - nearMissTime < 1200L;
    boolean blinking = player.blinking;
    // The three enemy loops share one flag, so at most one near-miss sound plays. A hit needs 17
    // px on both axes from each enemy's centre offset; a near miss needs 25 px.
    for (Mover flyer = flyers; flyer != null; flyer = flyer.previous) {
      flyer.move();
      int dx = Math.abs(x - (flyer.xPos + 16)), dy = Math.abs(y - (flyer.yPos + 18));
      if (!blinking && dx < 17 && dy < 17) {
        mode = 2;
        return;
      }
      if (!nearMissPlayed && dx < 25 && dy < 25) {
        nearMissPlayed = true;

        nearMissTime = now;

        game.playSound(missSoundIds[game.nextInt(missSoundIds.length)]);
      }
    }

    for (Enemy walker = walkers; walker != null; walker = walker.previous) {
      walker.update();
      int dx = Math.abs(x - (walker.posX + 10)), dy = Math.abs(y - (walker.posY + 10));
      // Walkers in phase 0 are harmless.
      if (!blinking && walker.phase != 0 && dx < 17 && dy < 17) {
        mode = 2;
        return;
      }
      if (!nearMissPlayed && dx < 25 && dy < 25) {
        nearMissPlayed = true;
        nearMissTime = now;
        game.playSound(missSoundIds[game.nextInt(missSoundIds.length)]);
      }
    }

    for (Orbiter bomber = bombers; bomber != null; bomber = bomber.previous) {
      bomber.advance();
      int dx = Math.abs(x - (bomber.x + 16)), dy = Math.abs(y - (bomber.y + 18));
      if (!blinking && dx < 17 && dy < 17) {
        mode = 2;
        return;
      }
      if (!nearMissPlayed && dx < 25 && dy < 25) {
        nearMissPlayed = true;
        nearMissTime = now;
        game.playSound(missSoundIds[game.nextInt(missSoundIds.length)]);
      }
    }

    if (substate != 1) {
      int elapsed;
      // The shift binds looser than the subtraction, so elapsed counts whole 1024 ms units since
      // timerStart. timeLeft and the redraw flag change only when that count moves, and the
      // warning plays on each change while fewer than 5 seconds remain.
      if ((elapsed = (int) (now - timerStart >> 10)) != 15 - timeLeft) {
        timeLeft = 15 - elapsed;
        timeChanged = true;
        if (timeLeft < 5) {
          // Warning for the final seconds of the level.
          game.playSound(263);
        }
      }

      // The countdown runs only on stages 3 and 4. More than 5 units after its last restart, stage
      // 4 kills the player and stage 3 falls back to 2.
      if (stage == 3 || stage == 4) {
        int bonusElapsed;
        if ((bonusElapsed = (int) (now - bonusTimerStart >> 10)) != 5 - bonusCountdown)
          bonusCountdown = 5 - bonusElapsed;

        if (bonusElapsed > 5) {
          if (stage == 4)
            mode = 2;
          else
            stage = 2;
        }
      }

      // Death comes one unit after timeLeft reaches 0, when elapsed is 16.
      if (elapsed > 15)
        mode = 2;
    }
  }

  /**
   * Recreates bubbleCount colour bubbles plus the pickup head, retargets the first colour bubble
   * and refills the countdown.
   */
  private void rebuildBubbles() {
    pickups = null;
    for (int i = 0; i < bubbleCount; i++)
      pickups =
          new Bubble(host, game, bubbleImages[i], pickups, player, false);
    targetPickup = pickups;
    pickups =
        new Bubble(host, game, pickupImage, pickups, player, true);
    timeLeft = 0;
    bonusCountdown = 5;
  }

  // Death sequence; on the last life saves the score and leaves to screen 2.
  private void updateEnd() {
    // Runs once per tick in mode 2. Step 0 starts the caught state and its sounds, step 1 advances
    // the player every second tick until update returns false, and step 2 waits 25 ticks before
    // taking a life.
    switch (endStep) {
      case 0:
        stepCounter = 0;
        player.setState(Player.ST_CAUGHT);
        game.startMusic(267);
        game.playSound(deathSoundIds[game.nextInt(deathSoundIds.length)]);
        endStep = 1;
        return;
      case 1:
        stepCounter++;
        if (stepCounter==2) {
          stepCounter = 0;
          if (!player.update()) {
            endStep = 2;
            return;
          }
        }
        break;
      case 2:
        // Short pause after the death animation.
        stepCounter++;
        if (stepCounter==25) {
          stepCounter = 0;
          endStep = 0;

          lives--;
          // Setting mode 1 before leaving to screen 2 makes the next tick on this screen start a
          // new game.
          if (lives==0) {
            game.saveScore(score);
            mode = 1;
            game.setScreen(2);
            return;
          }

          // Otherwise the round restarts with the same bubbleCount, a full 15 seconds and blinking
          // protection; enemies stay where they are.
          player.reset();
          player.blinking = true;
          timerStart = bonusTimerStart = System.currentTimeMillis();
          nearMissTime = 0;
          stepCounter = 0;
          timeLeft = 15;
          bonusCountdown = 5;
          timeChanged = true;
          rebuildBubbles();
          mode = 0;
        }
        break;
    }
  }

  /**
   * Draws 8 rows of 10 tiles, 32 px each, for a 320 by 256 field; each byte selects a 32 px high
   * strip of tileSheet.
   */
  private void drawMap(Graphics graphics) {
    int pos = 0;
    int y = 0;
    for (int row = 0; row < 8; row++) {
      int x = 0;
      for (int col = 0; col < 10; col++) {
        int idx;
        // Negative bytes map to 128 minus the value; for example, -3 gives tile 131.
        if ((idx = mapData[pos++]) < 0) {
          idx = 128 - idx;
        }
        host.drawRegion(graphics, tileSheet, 0, idx * 32, 32, 32, x, y);
        x += 32;
      }
      y += 32;
    }
  }

  private void drawTarget(Graphics graphics) {
    // Stages 1 and 2 draw the animated hint centred 10 px above the target; stages 3 and 4 draw
    // the countdown digit 8 px above it. draw only calls this when stage is not 0.
    if (targetPickup != null) {
      int lx = 0;
      int ly = 0;
      Sprite sprite = null;
      switch (stage) {
        case 1:
        case 2:
          sprite = hintSprite;
          lx = targetPickup.x + 8 - 5;
          ly = targetPickup.y - 10;
          sprite.advance();
          break;
        case 3:
        case 4:
          sprite = timerDigitSprite;
          lx = targetPickup.x + 8 - 3;
          ly = targetPickup.y - 8;
          sprite.digit = bonusCountdown;
          break;
        default:
          break;
      }
      sprite.setPosition(lx, ly);
      sprite.draw(graphics);
    }
  }

  private boolean timeChanged;
  /**
   * Digit buffers are rebuilt only when their flags are set; the time digits stay frozen during
   * the death sequence.
   */
  private void drawHud(Graphics graphics) {
    int sc = score;
    int tl = timeLeft;
    // Update the score digits; promote to high score.
    if (scoreChanged) {
      scoreChanged = false;
      scoreDigitCount = 0;
      do {
        scoreDigitBuf[scoreDigitCount] = (byte) (sc % 10);
        sc /= 10;
        scoreDigitCount++;
      } while (sc > 0);
      // A score above the high score copies its digits, so the high score display follows the
      // score as it rises.
      if (score > highScore) {
        highScore = score;
        highScoreDigitCount = scoreDigitCount;
        for (int i = 0; i < scoreDigitCount; i++)
          highScoreDigits[i] = scoreDigitBuf[i];
      }
    }
    if (timeChanged && mode != 2) {
      timeChanged = false;
      timeDigitCount = 0;
      int width = 0;
      do {
        timeDigits[timeDigitCount] = (byte) (tl % 10);
        width += digitWidths[timeDigits[timeDigitCount]];
        tl /= 10;
        timeDigitCount++;
      } while (tl > 0);
      timeWidth = width;
    }
    // One icon per remaining life.
    int x = 124;
    for (int i = 0; i < lives; i++) {
      lifeSprite.setPosition(x, 232);
      lifeSprite.draw(graphics);
      x += 12;
    }
    // Seconds remaining, centred on x 186.
    x = 186 - (timeWidth >> 1);
    for (int i = timeDigitCount - 1; i >= 0; i--) {
      scoreDigitSprite.digit = timeDigits[i];
      scoreDigitSprite.setPosition(x, 236);
      scoreDigitSprite.draw(graphics);
      x += digitWidths[timeDigits[i]];
    }
    // Current score from x 18.
    x = 18;
    for (int i = scoreDigitCount - 1; i >= 0; i--) {
      scoreDigitSprite.digit = scoreDigitBuf[i];
      scoreDigitSprite.setPosition(x, 236);
      scoreDigitSprite.draw(graphics);
      x += digitWidths[scoreDigitBuf[i]];
    }
    // High score right-aligned to x 302.
    x = 302;
    // High score digits go least significant first, and each steps x left by its own width before
    // drawing, so the number ends at x 302.
    for (int i = 0; i < highScoreDigitCount; i++) {
      x = x - digitWidths[highScoreDigits[i]];
      scoreDigitSprite.digit = highScoreDigits[i];
      scoreDigitSprite.setPosition(x, 236);
      scoreDigitSprite.draw(graphics);
    }
  }

  /**
   * Called from draw while awarding. Substate 0 plays an award sound each frame until the next
   * tick lays out the digits. Substate 1 shows the number for 26 frames, then plays 266 and starts
   * the zoom; substate 2 spreads the rows until digitAnim passes 32.
   */
  private void drawAward(Graphics graphics) {
    int x = digitsX;
    switch (substate) {
      case 0:
        game.playSound(awardSoundIds[game.nextInt(awardSoundIds.length)]);
        return;
      case 1:
        int xPos = digitsX;
        for (int i = pendingDigitCount - 1; i >= 0; i--) {
          scoreDigitSprite.digit = pendingDigits[i];
          scoreDigitSprite.setPosition(xPos, 120);
          scoreDigitSprite.draw(graphics);
          xPos += digitWidths[pendingDigits[i]];
        }
        if (++digitFrame > 25) {
          game.playSound(266);
          substate = 2;
        }
        break;
      case 2:
        if (digitAnim > 32) {
          substate = 3;
          return;
        }

        // Draw each digit row by row, spreading the rows apart vertically.
        for (int i = pendingDigitCount - 1; i >= 0; i--) {
          // Each digit occupies a 16 px high cell in digitSheet, so t is the top row of its cell.
          int w = digitWidths[pendingDigits[i]], t = pendingDigits[i] * 16;
          // Step j draws cell rows 8 - j and 7 + j, that is rows 1 to 6 and 9 to 14, placed j *
          // digitAnim above and below y 128, and stops once that offset passes 128. For example,
          // digitAnim 3 with j = 2 puts row 6 at y 122 and row 9 at y 133.
          for (int j = 2, k; j < 8 && (k = j * digitAnim) <= 128; j++) {
            host.drawRegion(graphics, digitSheet, 0, t + (8 - j), w, 1, x, 128 - k);
            host.drawRegion(graphics, digitSheet, 0, t + (8 + j - 1), w, 1, x, 128 + k - 1);
          }
          x += w;
        }

        digitAnim += 2;
        break;
    }
  }

  /**
   * Mode 1 draws nothing, so nothing is drawn before the first startGame creates the player.
   */
  public final void draw(Graphics graphics) {
    switch (mode) {
      case 0:
      case 2:
        drawMap(graphics);
        // Draw bubbles, unlinking the ones that are finished.
        Bubble node = pickups, prev = null;
        // Unlinking here lets the pickup head's next become null once all colour bubbles have
        // finished, and updateGame needs that before it accepts the pickup.
        while (node != null) {
          if (!node.render(graphics)) {
            node = node.next;
            prev.next = node;
            continue;
          }
          prev = node;
          node = node.next;
        }
        if (stage != 0)
          drawTarget(graphics);
        player.draw(graphics);
        for (Mover flyer = flyers; flyer != null; flyer = flyer.previous)
          flyer.render(graphics);
        for (Enemy walker = walkers; walker != null; walker = walker.previous)
          walker.draw(graphics);
        for (Orbiter bomb = bombers; bomb != null; bomb = bomb.previous)
          bomb.render(graphics);
        if (awarding)
          drawAward(graphics);
        drawHud(graphics);
        break;
      case 1:
        break;
    }
  }

  /**
   * Mode 1 resets and switches to play within the same tick, so the next tick already runs
   * updateGame.
   */
  public final void tick() {
    switch (mode) {
      case 0:
        updateGame();
        break;
      case 1:
        startGame();
        mode = 0;
        break;
      case 2:
        updateEnd();
        break;
    }
  }
}
