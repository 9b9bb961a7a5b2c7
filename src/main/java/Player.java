/*
 * Controls the player: update() reads the arrow flags on Game, turns or moves the walking sprite,
 * and plays a one-shot caught animation once setState(ST_CAUGHT) is called. Changing direction
 * takes two updates. The first only records the new facing and stays idle, and the second enters
 * the walking state. draw() shows the caught sprite or the walking sprite, and can make the
 * walking sprite blink.
 */
import java.awt.Graphics;
import java.awt.Image;

public final class Player {
    /**
     * Frame order for the walking animation, advanced once per moving update.
     */
    private static final int[] frameSequence = {
        2, 0, 1, 0, 2, 3, 4, 3
    };
    public static final int ST_IDLE = 0;
    public static final int ST_LEFT = 1;
    public static final int ST_RIGHT = 2;
    public static final int ST_UP = 3;
    public static final int ST_DOWN = 4;
    public static final int ST_CAUGHT = 5;
    private Game input;
    private GameScreen screen;
    private Sprite sprite;
    private Sprite caughtSprite;
    private int state;
    // 0 = left, 1 = right, 2 = up, 3 = down
    private int facing;
    public int posX;
    public int posY;
    /**
     * Counts draw() calls, not updates, while blinking is set.
     */
    private int blinkTicks;
    public boolean blinking;

    /**
     * sprite is the normal walking sprite. caughtSprite is shown only in ST_CAUGHT. Both use
     * 24x28 frames.
     */
    public Player(Host host, Game input, GameScreen screen, Image walkImage, Image caughtImage) {
        this.input = input;
        this.screen = screen;
        sprite = new Sprite(host, walkImage, 24, 28);
        sprite.setSequence(frameSequence);
        caughtSprite = new Sprite(host, caughtImage, 24, 28);
        reset();
    }

    public final void reset() {
        // Start position and the down-facing image; facing 3 is set to match.
        posX = 148;
        posY = 114;
        state = ST_IDLE;
        blinking = false;
        blinkTicks = 0;
        // Facing 3 (down) matches playerImageDown, set just below.
        facing = 3;
        caughtSprite.active = false;
        sprite.setImage(screen.playerImageDown, 24, 28);
        sprite.frame = 0;
        sprite.setPosition(posX, posY);
        sprite.active = true;
        caughtSprite.frame = 0;
    }

    /**
     * For a direction state that differs from facing, only facing changes and state drops to
     * ST_IDLE. Because the input stays the same, the next update calls again and now enters the
     * walking state.
     */
    public final void setState(int state) {
        this.state = state;
        switch (state) {
            default:
                return;
            case ST_IDLE: {
                switch (facing) {
                    default: break;
                    case 0: sprite.setImage(screen.playerImageLeft, 24, 28); break;
                    case 1: sprite.setImage(screen.playerImageRight, 24, 28); break;
                    case 2: sprite.setImage(screen.playerImageUp, 24, 28); break;
                    case 3: sprite.setImage(screen.playerImageDown, 24, 28); break;
                }
                sprite.frame = 0;
                return;
            }
            case ST_LEFT: {
                if (facing != 0) {
                    facing = 0;
                    this.state = ST_IDLE;
                    return;
                }
                sprite.setImage(screen.playerImageLeft, 24, 28);
                sprite.frame = 0;
                return;
            }
            case ST_RIGHT: {
                if (facing != 1) {
                    facing = 1;
                    this.state = ST_IDLE;
                    return;
                }
                sprite.setImage(screen.playerImageRight, 24, 28);
                sprite.frame = 0;
                return;
            }
            case ST_UP: {
                if (facing != 2) {
                    facing = 2;
                    this.state = ST_IDLE;
                    return;
                }
                sprite.setImage(screen.playerImageUp, 24, 28);
                sprite.frame = 0;
                return;
            }
            case ST_DOWN: {
                if (facing != 3) {
                    facing = 3;
                    this.state = ST_IDLE;
                    return;
                }
                sprite.setImage(screen.playerImageDown, 24, 28);
                sprite.frame = 0;
                return;
            }
            case ST_CAUGHT: {
                // caughtSprite takes over at the current spot, and the walking sprite is hidden so the
                // two never draw together.
                caughtSprite.setPosition(posX, posY);
                sprite.active = false;
                caughtSprite.active = true;
                return;
            }
        }
    }

    private void setPosition(int x, int y) {
        posX = x;
        posY = y;
        sprite.setPosition(posX, posY);
    }

    /**
     * Steps are 4 px and are checked before moving, so the limits can be overshot. From x 148,
     * left stops at 20 and right stops at 276. From y 114, up stops at 22 and down stops at 206.
     */
    private void moveLeft() {
        if (posX > 22) {
            posX -= 4;
            setPosition(posX, posY);
        }
    }

    private void moveRight() {
        if (posX < 274) {
            posX += 4;
            setPosition(posX, posY);
        }
    }

    private void moveUp() {
        if (posY > 22) {
            posY -= 4;
            setPosition(posX, posY);
        }
    }

    private void moveDown() {
        if (posY < 206) {
            posY += 4;
            setPosition(posX, posY);
        }
    }

    /**
     * Only one direction wins, in the order left, right, up, down, and setState runs only on a
     * change.
     */
    private void updateStateFromInput() {
        int newState = ST_IDLE;
        if (input.left) {
            newState = ST_LEFT;
        } else
        if (input.right) {
            newState = ST_RIGHT;
        } else
        if (input.up) {
            newState = ST_UP;
        } else
        if (input.down) {
            newState = ST_DOWN;
        }
        if (newState != state) {
            setState(newState);
        }
    }

    /**
     * Returns false only when the caught animation ends; every other path returns true. An idle
     * player skips the walking frame step.
     */
    public final boolean update() {
        if (state != ST_CAUGHT) {
            updateStateFromInput();
        }
        switch (state) {
            case ST_LEFT: moveLeft(); break;
            case ST_RIGHT: moveRight(); break;
            case ST_UP: moveUp(); break;
            case ST_DOWN: moveDown(); break;
            case ST_IDLE: return true;
            case ST_CAUGHT: {
                caughtSprite.advance();
                // A frame of 0 after an advance marks the end of the caught sequence, so the
                // sprite is hidden.
                if (caughtSprite.frame == 0) {
                    caughtSprite.active = false;
                    return false;
                }
                return true;
            }
        }
        sprite.advance();
        return true;
    }

    public final void draw(Graphics g) {
        if (state == ST_CAUGHT) {
            caughtSprite.draw(g);
            return;
        }
        // A 7-draw cycle: counts 1 to 4 draw, counts 5 and 6 skip, and count 7 skips and resets to
        // 0.
        if (blinking) {
            blinkTicks++;
            if (blinkTicks > 4) {
                if (blinkTicks > 6) {
                    blinkTicks = 0;
                }
                return;
            }
        }
        sprite.draw(g);
    }
}
