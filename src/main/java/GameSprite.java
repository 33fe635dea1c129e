/**
 * Holds the position and motion state of one sprite whose behaviour is picked by its type code,
 * with every field public so callers read and set them directly. Callers place it with
 * setPosition, configure it with init, then drive it each frame through update and render.
 * setState resets the motion parameters and records GameScreen.frameCount, so render and update
 * can time animations from the last state change. Type 2 sprites move along a straight line from
 * their start point toward the x of the aimed column, bent sideways by a growing offset in state
 * 30, and checkHit can freeze them by zeroing stepY. Type 5 sprites bounce horizontally between
 * the edges of a 0..90 range.
 */
public class GameSprite {

    public int type;
    public int x, y;
    public int state;
    public int level;
    public int startFrame;
    public int variant;
    public int timer;
    public int width;
    public int startX, startY;
    public int rangeX, rangeY;
    public int phase;
    public int stepY;
    public int velocity;
    public int direction;
    public int lane;

    public GameSprite(int aType) {
        type = aType;
    }

    /**
     * Only type 1 sprites are clamped, to x in 0..29, so setPosition(35, y) leaves x at 29; every
     * other type keeps whatever values it is given.
     */
    public void setPosition(int aX, int aY) {
        x = aX;
        y = aY;
        switch (type) {
            case 1:
                if (x < 0) {
                    x = 0;
                } else if (x > 29) {
                    x = 29;
                }
                break;
        }
    }

    /**
     * Case 5 falls through into case 4, so a type 5 sprite gets velocity, a reset direction and a
     * width, while type 4 gets only the width; any other type records just the lane.
     */
    public void init(int aLane, int aVal1, int aVal2) {
        lane = aLane;
        switch (type) {
            case 5:
                velocity = aVal1;
                direction = 0;
            case 4:
                width = aVal2;
                break;
        }
    }

    public void setState(int aState) {
        // Setting the current state again does nothing, so startFrame is not reset and animations
        // timed from it keep running.
        if (state != aState) {

            state = aState;

            switch (type) {
                case 2:
                    switch (state) {
                        case 20:
                            startX = x;
                            startY = y;
                            // rangeX is the horizontal distance to cover and rangeY the vertical
                            // distance down to y 15; update divides by rangeY, so entering state
                            // 20 expects y to differ from 15.
                            rangeX = GameScreen.columnToX(GameScreen.instance.aim) - x;
                            rangeY = y - 15;
                            // stepY of -4 moves the sprite 4 units toward smaller y on each
                            // update, and timer counts down by one per update while in state 20.
                            stepY = -4;
                            timer = 10;
                            break;
                        // Re-anchors the line at the current point while keeping rangeX and
                        // rangeY, so the path continues from here with the same slope.
                        case 30:
                            startX = x;
                            startY = y;
                            timer = 0;
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Recorded for every type, so elapsed frames in render and update are always measured
            // from the last actual state change.
            startFrame = GameScreen.frameCount;
        }
    }

    /**
     * x0 and y0 offset only the type 1 drawing; the other types project their position through
     * GameScreen.scaleX and scale y by 65/100, so y 100 draws at row 65.
     */
    public void render(int x0, int y0, int aFrame) {
        switch (type) {
            case 1: {
                // Type 1 x counts in steps of 3 pixels, so the clamped range 0..29 spans pixels x0
                // to x0 + 87.
                int px = x0 + x * 3;
                int py = y0 + y;

                switch (state) {
                    case 10:
                        GameScreen.drawSprite(GameScreen.images[2], px + 5, py, GameScreen.imageData[2], 7, 33, false);
                        break;
                    case 20:
                        GameScreen.drawSprite(GameScreen.images[2], px + 5, py, GameScreen.imageData[2], 5 + GameScreen.columnIndex, 33, false);
                        break;
                }

                GameScreen.drawSprite(GameScreen.images[2], px, py, GameScreen.imageData[2], 3 + GameScreen.columnIndex, 33, false);

                // The overlay appears only in S_SHOOT with the GP_SCOREBOARD sub-state; (af & 2)
                // moves the second frame down by 2 pixels for two frames out of every four, and
                // finished picks frame 33 or 34.
                if (GameScreen.state == GameScreen.S_SHOOT && GameScreen.subState == GameScreen.GP_SCOREBOARD) {
                    int af = GameScreen.frameCount - GameScreen.frameAtAction;
                    if (GameScreen.finished) {
                        GameScreen.drawSprite(GameScreen.images[2], px + 15, py - 20, GameScreen.imageData[2], 32, 20, false);
                        GameScreen.drawSprite(GameScreen.images[2], px + 23, py - 18 + (af & 2), GameScreen.imageData[2], 33, 20, false);
                    } else {

                        GameScreen.drawSprite(GameScreen.images[2], px + 15, py - 20, GameScreen.imageData[2], 32, 20, false);
                        GameScreen.drawSprite(GameScreen.images[2], px + 23, py - 18 + (af & 2), GameScreen.imageData[2], 34, 20, false);
                    }
                }
            }
            break;
            case 2:
                switch (state) {
                    case 0:
                        // State 0 draws 3 pixels right and 4 pixels up compared with the moving
                        // states.
                        int px = GameScreen.scaleX(x, y) + 3;
                        int py = y * 65 / 100 - 4;
                        GameScreen.drawSprite(GameScreen.images[2], px, py, GameScreen.imageData[2], 0, 33, false);
                        break;
                    case 20:
                    case 30:
                        px = GameScreen.scaleX(x, y);
                        py = y * 65 / 100;
                        int af = 1;
                        // The frame is chosen by depth: y up to 50 draws frame 2, 51..75 draws
                        // frame 1, and above 75 draws frame 0.
                        if (y <= 75) {
                            if (y <= 50) {
                                af = 0;
                            } else {
                                af = 1;
                            }
                        } else {
                            af = 2;
                        }
                        GameScreen.drawSprite(GameScreen.images[2], px, py, GameScreen.imageData[2], 2 - af, 33, false);
                        break;
                    case 40:
                        px = GameScreen.scaleX(x, y);
                        py = y * 65 / 100;
                        // Advances one frame per two game frames since entering state 40, so
                        // frames 12..17 play over 12 game frames and nothing is drawn after that.
                        af = (GameScreen.frameCount - startFrame) >> 1;
                        if (af < 6) {
                            // From level 4 on, two copies are drawn, shifted left and right by
                            // half of imageData[2][50].
                            if (level < 4) {
                                GameScreen.drawSprite(GameScreen.images[2], px, py, GameScreen.imageData[2], 12 + af, 33, false);
                            } else {
                                GameScreen.drawSprite(GameScreen.images[2], px - GameScreen.imageData[2][50] / 2, py, GameScreen.imageData[2], 12 + af, 33, false);
                                GameScreen.drawSprite(GameScreen.images[2], px + GameScreen.imageData[2][50] / 2, py, GameScreen.imageData[2], 12 + af, 33, false);
                            }
                        }
                        break;
                }
                break;
            case 3:
                switch (state) {
                    case 0: {
                        int t;
                        // The frame depends on GameScreen.levelIndex: 0 gives 4, 1 gives 5, 2
                        // gives 2, and any other value gives 3.
                        switch (GameScreen.levelIndex) {
                            case 0:
                                t = 4;
                                break;
                            case 1:
                                t = 5;
                                break;
                            case 2:
                                t = 2;
                                break;
                            default:
                                t = 3;
                                break;
                        }

                        int px = GameScreen.scaleX(x, y);
                        int py = y * 65 / 100;
                        GameScreen.drawSprite(GameScreen.images[3], px, py, GameScreen.imageData[3], t, 33, false);
                    }
                    break;
                }
                break;
            case 4:
                int px = GameScreen.scaleX(x, y);
                int py = y * 65 / 100;
                GameScreen.drawSprite(GameScreen.images[3], px, py, GameScreen.imageData[3], 1, 33, false);
                break;
            case 5:

                px = GameScreen.scaleX(x, y);
                py = y * 65 / 100;
                // The sprite is drawn mirrored while it moves with positive velocity.
                GameScreen.drawSprite(GameScreen.images[3], px, py, GameScreen.imageData[3], 0, 33, velocity > 0);
                break;
        }
    }

    public void update() {
        int newX = 0, newY = 0;
        switch (type) {
            case 2:
                // A zero stepY, which is both the initial value and what checkHit sets, freezes
                // the sprite in place.
                if (stepY == 0) {
                    return;
                }

                newY = y + stepY;

                // x follows the straight line from (startX, startY); with startY 100, rangeY 85
                // and rangeX 30, the first step to newY 96 gives 4 * 30 / 85 = 1 by integer
                // division, so newX = startX + 1.
                newX = (startY - newY) * rangeX / rangeY + startX;

                switch (state) {
                    case 20:
                        timer--;
                        break;
                    case 30:
                        // The sideways offset grows with the square of the frames since state 30
                        // began: variants 0..2 push left and 4..6 push right, the outer variants
                        // hardest. Variant 0 at af 3 gives -(9 + 15) / 2 = -12; variant 3 or any
                        // other value adds nothing.
                        int af = GameScreen.frameCount - startFrame;
                        int delta = 0;
                        switch (variant) {
                            case 0:
                                delta = -(af * af + af * 5) / 2;
                                break;
                            case 1:
                                delta = -(af * af + af * 3) / 2;
                                break;
                            case 2:
                                delta = -(af * af + af) / 2;
                                break;
                            case 4:
                                delta = (af * af + af) / 2;
                                break;
                            case 5:
                                delta = (af * af + af * 3) / 2;
                                break;
                            case 6:
                                delta = (af * af + af * 5) / 2;
                                break;
                        }
                        newX += delta;
                        break;
                }
                // direction and velocity keep only the sign of the last step, which is -1, 0 or 1.
                direction = MainMIDlet.sign(newY - y);
                velocity = MainMIDlet.sign(newX - x);

                y = newY;
                x = newX;
                break;
            case 5:
                if (velocity != 0) {
                    // Moves 2 units per update; crossing either edge puts x back at 1 or 88 and
                    // reverses velocity.
                    x += velocity * 2;
                    if (x < 0) {
                        x = 1;
                        velocity = -velocity;
                    } else if (x >= 90) {
                        x = 88;
                        velocity = -velocity;
                    }
                }
                break;
        }
    }

    /**
     * Stops this sprite when its y lies in (other.y, other.y + 4] and its x lies strictly within
     * half the other's width of the other's x; an other at x 40 with width 10 catches x 36..44.
     * Every match sets the same result, so the loop scans the whole array.
     */
    public void checkHit(GameSprite[] sprites) {
        if (sprites == null) {
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            if (y <= sprites[i].y + 4 && y > sprites[i].y && x > sprites[i].x - (sprites[i].width >> 1) && x < sprites[i].x + (sprites[i].width >> 1)) {
                stepY = 0;
            }
        }
    }

    /**
     * Puts every sprite not already in state 50 that lies within radius r into state 50, comparing
     * squared distances so no square root is needed. r grows by 5 every three levels: levels 0..2
     * use 20 and level 3 uses 25.
     */
    public void alertNeighbors(GameSprite[] sprites) {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].state != 50) {
                int dx = sprites[i].x - x;
                int dy = sprites[i].y - y;
                int d = dx * dx + dy * dy;
                int r = 20 + (level / 3) * 5;
                if (d < r * r) {
                    sprites[i].setState(50);
                }
            }
        }
    }
}
