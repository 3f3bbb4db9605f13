/*
 * Models one grid object whose sprite and state are advanced by paint once per frame. apply turns
 * an item id into an action and reports whether it had any effect. fire starts the firing
 * animation, swapping in a mirror or explosion sprite and possibly killing the hero when a bomb
 * goes off. A bomb's explosion covers the surrounding cells and fires each tile found in
 * MissionCanvas.tiles, so explosions can chain.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Types 26–29 and 30–33 take a direction of type minus 26 or 30, types 34 and 35 are two mirror
 * orientations, and type 36 is drawn from stoneImage and ignores items. States: 0 at rest, 3
 * counting down to fire, 2 firing animation, 1 spent.
 */
public final class Tile {
    public int state;
    public int type;
    public int row;
    public int col;
    /**
     * Created in the constructor only for bombs, fans and lasers. Other types get one from fire.
     */
    public Sprite sprite;
    private static int[] bombFrames;
    private static int[] explodeFrames;
    private static int[][] fanFrames;
    private static int[] mirrorFrames;
    private static int[][] laserFrames;
    /**
     * Counted down once per paint while a non-bomb tile is armed, and the tile fires when it
     * reaches zero.
     */
    private int countdown = 12;
    /**
     * Shared source for the spark jitter drawn while a tile is armed.
     */
    public static Random random;

    public Tile(int type, int row, int col) {
        this.type = type;
        this.row = row;
        this.col = col;
        int x = col * 16;
        int y = row * 16;
        // Bomb frames fill the cell, while fan and laser frames are larger and are shifted up and
        // left so they overhang it.
        if (type == 25) {
            this.sprite = new Sprite(MissionCanvas.bombImage, 16, 16);
            this.sprite.setFrameSequence(bombFrames);
            this.sprite.setPosition(x, y);
        } else if (type >= 26 && type <= 29) {
            this.sprite = new Sprite(MissionCanvas.fanImage, 18, 21);
            int direction = type - 26;
            this.sprite.setFrameSequence(fanFrames[direction]);
            // Direction 3 reuses direction 1's frames, mirrored.
            if (direction == 3) {
                this.sprite.setTransform(Sprite.TRANS_MIRROR);
            }

            this.sprite.setPosition(x - 1, y - 8);
        } else if (type >= 30 && type <= 33) {
            this.sprite = new Sprite(MissionCanvas.laserImage, 24, 20);
            int direction = type - 30;
            this.sprite.setFrameSequence(laserFrames[direction]);
            if (direction == 3) {
                this.sprite.setTransform(Sprite.TRANS_MIRROR);
            }

            this.sprite.setPosition(x - 4, y - 4);
        }

    }

    /**
     * Returns true only when the item changed the tile. Item 6 fires the tile directly.
     */
    public final boolean apply(int item) {
        if (this.type == 36) {
            return false;
        } else {
            if (item == 6) {
                return this.fire();
            }

            // Item 5 arms type 25 and item 4 disarms it, resetting its frame; item 64 arms any tile
            // at rest that has a sprite, which a mirror gets only when it fires.
            if (item == 5) {
                if (this.type == 25 && this.state == 0) {
                    this.state = 3;
                    return true;
                }
            } else if (item == 4) {
                if (this.type == 25 && this.state == 3) {
                    this.state = 0;
                    this.sprite.setFrame(0);
                    return true;
                }
            } else {
                int direction;
                if (item != 7 && item != 8) {
                    if (item == 64 && this.state == 0 && this.sprite != null) {
                        this.state = 3;
                    }
                } else {
                    // items 7 and 8 rotate fans and lasers clockwise or counter-clockwise
                    if (this.type >= 26 && this.type <= 29 && this.state == 0) {
                        direction = this.type - 26;
                        if (item == 7) {
                            // Item 7 adds one to the direction and item 8 subtracts one. Adding 4
                            // keeps the remainder non-negative, so type 26 with item 8 becomes
                            // direction 3, type 29.
                            direction = ++direction % 4;
                        } else {
                            direction = (direction - 1 + 4) % 4;
                        }

                        this.sprite.setFrameSequence(fanFrames[direction]);
                        this.sprite.setTransform(direction == 3 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
                        this.type = 26 + direction;
                        this.sprite.setPosition(this.col * 16 - 1, this.row * 16 - 8);
                        return true;
                    }

                    if (this.type >= 30 && this.type <= 33 && this.state == 0) {
                        direction = this.type - 30;
                        if (item == 7) {
                            direction = ++direction % 4;
                        } else {
                            direction = (direction - 1 + 4) % 4;
                        }

                        this.sprite.setFrameSequence(laserFrames[direction]);
                        this.sprite.setTransform(direction == 3 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
                        this.type = 30 + direction;
                        this.sprite.setPosition(this.col * 16 - 4, this.row * 16 - 4);
                        return true;
                    }

                    // Item 7 or 8 flips a resting mirror between its two orientations.
                    if (this.type <= 35 && this.type >= 34 && this.state == 0) {
                        this.type = this.type == 35 ? 34 : 35;
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Fires only from state 0 or 3, which prevents re-firing during an explosion chain.
     */
    private boolean fire() {
        if (this.state != 2 && this.state != 1 && this.type != 36) {
            this.state = 2;
            int x = this.col * 16;
            int y = this.row * 16;
            if (this.type == 35 || this.type == 34) {
                // Mirrors get a new 24 by 24 sprite, mirrored for type 34. Every other type gets
                // an explosion sprite.
                this.sprite = new Sprite(MissionCanvas.mirrorImage, 24, 24);
                if (this.type == 34) {
                    this.sprite.setTransform(Sprite.TRANS_MIRROR);
                }

                this.sprite.setPosition(x - 4, y - 8);
                this.sprite.setFrameSequence(mirrorFrames);
            } else {
                this.sprite = new Sprite(MissionCanvas.explodeImage, 20, 20);
                this.sprite.setFrameSequence(explodeFrames);
                this.sprite.setPosition(x - 2, y - 2);
                if (this.type == 25) {
                    int playerX = MissionCanvas.hero.getRefPixelX();
                    int playerY = MissionCanvas.hero.getRefPixelY();
                    // Kills the hero when its reference pixel is within 23 pixels on both axes,
                    // unless it is climbing. For example, a bomb at cell (2,3) sits at x 48, y 32,
                    // so a hero at (64, 32) is 16 pixels away and dies.
                    if (playerY < y + 24 && playerY > y - 24 && playerX < x + 24 && playerX > x - 24 && MissionCanvas.hero.state != 3) {
                        MissionCanvas.hero.die();
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public final void paint(Graphics graphics) {
        switch(this.state) {
        case 0:
            if (this.type == 36) {
                // The 23 px stone is drawn 7 px above its cell, taken from column
                // backgroundIndex * 16 of the image.
                graphics.drawRegion(MissionCanvas.stoneImage, MissionCanvas.backgroundIndex * 16, 0, 16, 23, Sprite.TRANS_NONE, this.col * 16, this.row * 16 - 7, Graphics.TOP | Graphics.LEFT);
            } else if ((this.type < 26 || this.type > 29) && (this.type < 30 || this.type > 33)) {
                // A resting bomb draws its current frame without advancing. Mirrors are drawn from
                // mirrorTile, mirrored for type 34.
                if (this.type != 35 && this.type != 34) {
                    this.sprite.paint(graphics);
                } else {
                    graphics.drawRegion(MissionCanvas.mirrorTile, 0, 0, 16, 24, this.type == 35 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR, this.col * 16, this.row * 16 - 8, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // Fans and lasers keep animating while at rest.
                this.sprite.nextFrame();
                this.sprite.paint(graphics);
            }
            break;
        case 1:
        default:
            break;
        case 2:
            this.sprite.nextFrame();
            if (this.type == 25) {
                // the explosion covers the surrounding 3x3 cells and sets off what is there
                int minRow = this.row > 1 ? this.row - 1 : 0;
                int minCol = this.col > 1 ? this.col - 1 : 0;
                int maxRow = this.row < 10 ? this.row + 1 : 11;
                int maxCol = this.col < 8 ? this.col + 1 : 9;

                for(int r = minRow; r <= maxRow; ++r) {
                    for(int c = minCol; c <= maxCol; ++c) {
                        // One sprite is moved and drawn once for each covered cell.
                        this.sprite.setPosition(c * 16 - 2, r * 16 - 2);
                        this.sprite.paint(graphics);
                        Tile neighbour;
                        // Sequence index 3 occurs only once per explosion, so each neighbour is
                        // fired a single time. The bomb itself is in the block but is skipped
                        // because it is already in state 2.
                        if (this.sprite.getFrame() == 3 && (neighbour = MissionCanvas.tiles[r][c]) != null) {
                            neighbour.fire();
                        }
                    }
                }
            } else {
                this.sprite.paint(graphics);
            }

            // After the last frame the tile is spent and draws nothing more.
            if (this.isAnimationDone()) {
                this.state = 1;
            }
            break;
        case 3:
            this.sprite.nextFrame();
            this.sprite.paint(graphics);
            // A bomb's countdown is its 20-step blinking sequence, and it explodes on the last
            // step.
            if (this.type == 25) {
                if (this.isAnimationDone()) {
                    this.fire();
                }
            } else {
                int x = this.col * 16 + 3;
                int y = this.row * 16 + 3;
                // nextInt can be negative, so each remainder lies between -4 and 4, scattering the
                // two sparks around the tile.
                graphics.drawImage(MissionCanvas.firingImage, x + random.nextInt() % 5, y + random.nextInt() % 5, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(MissionCanvas.firingImage, x + random.nextInt() % 5, y + random.nextInt() % 5, Graphics.TOP | Graphics.LEFT);
                --this.countdown;
                if (this.countdown == 0) {
                    this.fire();
                }
            }
        }

    }

    private boolean isAnimationDone() {
        // True on the final sequence index, not the final image frame.
        return this.sprite.getFrame() == this.sprite.getFrameSequenceLength() - 1;
    }

    static {
        bombFrames = new int[]{0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1};
        explodeFrames = new int[]{0, 1, 2, 2, 3, 3, 2, 1, 0};
        // Direction 3 shares direction 1's frames and is mirrored when drawn.
        fanFrames = new int[][]{{0, 1, 2, 3}, {4, 5, 6}, {7, 8, 9, 10}, {4, 5, 6}};
        mirrorFrames = new int[]{0, 1, 2, 3, 3};
        laserFrames = new int[][]{{0, 1}, {2, 3}, {4, 5}, {2, 3}};
        random = new Random();
    }
}
