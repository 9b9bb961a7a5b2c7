/*
 * Runs one edge-mounted slasher: the constructor picks a free slot along one edge of the
 * playfield, then each update() call advances a three-phase cycle. In phase 0 it waits while the
 * player is lined up with its slot, in phase 1 it strikes toward the point where the player stood,
 * and in phase 2 it returns to where it started. Two sprites are kept: a fixed base at the slot
 * and a moving blade whose position is posX/posY. draw() paints both, base first.
 */
import java.awt.Graphics;
import java.awt.Image;

public final class Enemy {
    /**
     * Base sprite with 32x32 frames; it stays at the slot and only cycles frames, once every third
     * update.
     */
    private final Sprite mainSprite;
    /**
     * Moving sprite with 20x20 frames; it plays bounceFrames and follows posX/posY.
     */
    private final Sprite sprite;
    public final Enemy previous;
    private final Game game;
    private final Player player;
    /**
     * 0 means the slot runs along x on the top or bottom edge and the strike moves in y; 1 means
     * the slot runs along y on a side edge and the strike moves in x.
     */
    private int orientation;
    /**
     * 0 moves toward smaller coordinates and 1 toward larger ones; it is flipped at each
     * turnaround, so after a full strike it holds its starting value again.
     */
    private int direction;
    public int speed;
    /**
     * 0 waiting, 1 striking out, 2 returning to rest.
     */
    public int phase;
    public int slot;
    public int posX;
    public int posY;
    /**
     * Rest point of the moving sprite, fixed in the constructor; phase 2 ends here.
     */
    private int restX;
    private int restY;
    /**
     * Player position captured when the swing starts; the strike aims here even if the player
     * moves afterwards.
     */
    private int hitX;
    private int hitY;
    /**
     * Counts consecutive updates with the player aligned; it drops to 0 as soon as alignment
     * breaks, so the windup must be uninterrupted.
     */
    private int waitTicks;
    private int frameTick;
    private static final int[] bounceFrames = {
        0, 1, 2, 3, 2, 1
    };
    private static final int[] sfxWindupIds = {
        258, 259, 270
    };
    private static final int[] sfxSwingIds = {
        271, 272, 273
    };
    private static final int[] sfxHitIds = {
        257, 260, 261
    };

    /**
     * Types 2 to 4 fix the orientation and direction. Any other type keeps orientation equal to
     * the type, and type 1 also picks its direction at random.
     */
    public Enemy(Host host, Game game, Player player, Image iVSlash,
            Image iVSlashMirror, Image iHSlash, Image iHSlashMirror,
            Enemy previous, boolean[] obstH, boolean[] obstV, int type, int speed) {
        this.previous = previous;
        this.game = game;
        this.player = player;
        orientation = type;
        this.speed = speed;
        phase = 0;
        frameTick = 0;
        waitTicks = 0;
        switch (type) {

            case 2: {
                direction = 1;
                orientation = 0;
                mainSprite = new Sprite(host, iVSlashMirror, 32, 32);
                sprite = new Sprite(host, iHSlashMirror, 20, 20);
                break;
            }

            case 3: {
                direction = 1;
                orientation = 1;
                mainSprite = new Sprite(host, iVSlash, 32, 32);
                sprite = new Sprite(host, iHSlash, 20, 20);
                break;
            }

            case 4: {
                direction = 0;
                orientation = 1;
                mainSprite = new Sprite(host, iVSlashMirror, 32, 32);
                sprite = new Sprite(host, iHSlashMirror, 20, 20);
                break;
            }

            default: {
                // Type 1 uses direction 0 only when nextInt(100) is below 50; type 0 always gets
                // direction 1.
                direction = (type == 1) && (game.nextInt(100) < 50) ? 0 : 1;
                mainSprite = new Sprite(host, direction == 0 ? iVSlashMirror : iVSlash, 32, 32);
                sprite = new Sprite(host, direction == 0 ? iHSlashMirror : iHSlash, 20, 20);
                break;
            }
        }
        sprite.setSequence(bounceFrames);
        // obst must have at least limit entries: 9 for horizontal slots and 7 for vertical ones,
        // since every index below limit is read.
        boolean[] obst = orientation == 0 ? obstH : obstV;
        int limit = orientation == 0 ? 9 : 7;
        if(orientation == 0) {
            // Direction 0 strikes toward smaller values, so it sits on the far edge (y 223 or x
            // 287); direction 1 sits at 1.
            posY = direction == 0 ? 223 : 1;
        } else {
            posX = direction == 0 ? 287 : 1;
        }
        int attempts = 0;
        boolean valid;
        do {
            int free = 0;
            int start = 0;
            int size = 0;
            valid = true;
            // once limit attempts have failed, fall back to a purely random slot
            if (attempts < limit) {
                // Finds the widest run between obstacle indices, treating the last index as a
                // boundary. Example with limit 9 and only obst[4] true: at i=4 the gap is 4 with
                // start 0, and at i=8 the gap is 8-4=4, which is not larger, so start stays 0 and
                // size stays 4.
                for (int i = 0;  i < limit;  i++) {
                    if (obst[i] || (i == (limit - 1))) {
                        if ((i - free) > size) {
                            size = i - free;
                            start = free;
                        }
                        free = i;
                    }
                }
            }
            // size stays 0 only when the gap search was skipped, because the last index always
            // yields a gap of at least 1.
            if (size == 0) {
                slot = game.nextInt(limit);
            } else {
                // Offsets past the run's starting boundary, so the start index itself is not
                // picked.
                slot = start+1 + game.nextInt(size-2);
            }
            if (orientation == 0) {
                // Slot pitch is 32 px, so slot 3 gives posX 114.
                posX = 18 + slot * 32;
                // A slot within 17 px of the player's coordinate is rejected and the loop draws
                // again, so an enemy never appears already lined up.
                if (Math.abs(posX - player.posX) < 17) {
                    valid = false;
                }
            } else {
                posY = 18 + slot * 35;
                if (Math.abs(posY - player.posY) < 17) {
                    valid = false;
                }
            }
            attempts++;
        } while (!valid);
        mainSprite.setPosition(posX, posY);
        // The blade is offset from the base: +6/-5 for horizontal slots and +7/-8 for vertical
        // ones.
        posX += (orientation == 0 ? 6 : 7);
        posY += (orientation == 0 ? -5 : -8);
        restX = posX;
        restY = posY;
        sprite.setPosition(posX, posY);
    }

    public final void update() {
        switch (phase) {
            case 0: {
                // Aligned means the player's coordinate along the slot axis is within 17 px of the
                // blade's.
                if ((orientation == 0) && (Math.abs(posX - player.posX) < 17)
                    || (orientation == 1) && (Math.abs(posY - player.posY) < 17)) {
                    waitTicks++;
                    // Timeline while aligned: windup sound at tick 10, one blade frame step at 27,
                    // swing sound, target capture and phase 1 at 28.
                    switch (waitTicks) {
                        case 10: game.playSound(sfxWindupIds[game.nextInt(sfxWindupIds.length)]); break;
                        case 27: sprite.advance(); break;
                        case 28: {
                            game.playSound(sfxSwingIds[game.nextInt(sfxSwingIds.length)]);
                            waitTicks = 0;
                            hitX = player.posX;
                            hitY = player.posY;
                            phase = 1;
                            break;
                        }
                    }
                } else {
                    waitTicks = 0;
                }
                break;
            }
            case 1: {
                // Moves toward the captured point. Once it passes, it clamps to the point,
                // reverses direction, plays a hit sound and enters phase 2.
                if (orientation == 0) {
                    posY += (direction == 0 ? -speed : speed);
                    if (direction == 0) {
                        posY -= speed;
                        if (posY < hitY) {
                            posY = hitY;
                            direction = 1;
                            phase = 2;
                            game.playSound(sfxHitIds[game.nextInt(sfxHitIds.length)]);
                        }
                    } else {
                        posY += speed;
                        if (posY > hitY) {
                            posY = hitY;
                            direction = 0;
                            phase = 2;
                            game.playSound(sfxHitIds[game.nextInt(sfxHitIds.length)]);
                        }
                    }
                } else {
                    posX += (direction == 0 ? -speed : speed);
                    if (direction == 0) {
                        posX -= speed;
                        if (posX < hitX) {
                            posX = hitX;
                            direction = 1;
                            phase = 2;
                            game.playSound(sfxHitIds[game.nextInt(sfxHitIds.length)]);
                        }
                    } else {
                        posX += speed;
                        if (posX > hitX) {
                            posX = hitX;
                            direction = 0;
                            phase = 2;
                            game.playSound(sfxHitIds[game.nextInt(sfxHitIds.length)]);
                        }
                    }
                }
                sprite.advance();
                break;
            }
            // Mirrors phase 1 but heads for the rest point. On arrival it reverses direction back
            // and resets the blade frame so the next windup starts from frame 0.
            case 2: {
                sprite.advance();
                if (orientation == 0) {
                    posY += (direction == 0 ? -speed : speed);
                    if (direction == 0) {
                        posY -= speed;
                        if (posY < restY) {
                            posY = restY;
                            direction = 1;
                            phase = 0;
                            sprite.frame = 0;
                        }
                    } else {
                        posY += speed;
                        if (posY > restY) {
                            posY = restY;
                            direction = 0;
                            phase = 0;
                            sprite.frame = 0;
                        }
                    }
                } else {
                    posX += (direction == 0 ? -speed : speed);
                    if (direction == 0) {
                        posX -= speed;
                        if (posX < restX) {
                            posX = restX;
                            direction = 1;
                            phase = 0;
                            sprite.frame = 0;
                        }
                    } else {
                        posX += speed;
                        if (posX > restX) {
                            posX = restX;
                            direction = 0;
                            phase = 0;
                            sprite.frame = 0;
                        }
                    }
                }
                break;
            }
        }
        sprite.setPosition(posX, posY);
        // The base sprite animates at a third of the update rate.
        if (++frameTick == 3) {
            frameTick = 0;
            mainSprite.advance();
        }
    }

    public final void draw(Graphics g) {
        mainSprite.draw(g);
        sprite.draw(g);
    }
}
