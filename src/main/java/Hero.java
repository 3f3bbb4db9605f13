/*
 * Controls the player sprite on a grid of 16-pixel cells, moving it two pixels per frame toward a
 * target cell taken from a queue of PathNode entries that PathFinder fills. render is called once
 * per frame and drives everything: each time the reference pixel lands exactly on a cell corner,
 * it reacts to that cell's entry in MissionCanvas.cellTypes, drops queue nodes already reached and
 * picks the next target, and then stepToward moves the sprite. The public state field decides
 * whether the hero walks, pushes, is carried by fans while climbing, or plays its death animation.
 * apply, hitByBeam, die and the cell reactions change that state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Hero extends Sprite {
    /**
     * The target position in pixels, which stepToward moves toward.
     */
    private int targetX;
    private int targetY;
    private static final int[] idleFrames;
    private static final int[] fireFrames;
    private static final int[] pushFrames;
    private static final int[] moveFrames;
    private static final int[] climbFrames;
    /**
     * Holds PathNode entries whose head is the cell being walked to. startPush, startClimb, die
     * and placeAt empty it, which stops the walk at the next cell.
     */
    private Vector pathQueue = new Vector();
    /**
     * Cell where the last aligned-frame reaction ran. A cell's effect only fires when the aligned
     * cell differs from this, so standing still does not retrigger it every frame.
     */
    private int lastRow;
    private int lastCol;
    /**
     * 0 is set by idle, 1 by startWalk, 2 by startPush, 3 by startClimb and 4 by die; 5 is set
     * once the fire animation ends.
     */
    public int state;
    private PathFinder pathFinder = new PathFinder();

    public Hero() {
        // Frames are 18 by 27 pixels from the shared hero image.
        super(MissionCanvas.dweepImage, 18, 27);
        this.setFrameSequence(idleFrames);
        // Every position is measured at this reference pixel, so getRefPixelX() / 16 is the hero's
        // column and getRefPixelY() / 16 its row.
        super.defineReferencePixel(1, 12);
    }

    /**
     * Only works while idle or walking. While a path is in progress, the search starts from the
     * queued head node the hero is already moving to, so the current step finishes before the new
     * route begins. A route to the start cell leaves the queue empty, and the hero just completes
     * its current step.
     */
    public final void planPath(int targetRow, int targetCol) {
        if (this.state == 0 || this.state == 1) {
            if (this.pathQueue.isEmpty()) {
                this.pathFinder.findPath(super.getRefPixelY() / 16, super.getRefPixelX() / 16, targetRow, targetCol, this.pathQueue);
            } else {
                PathNode node = (PathNode)this.pathQueue.firstElement();
                this.pathFinder.findPath(node.row, node.col, targetRow, targetCol, this.pathQueue);
            }
        }
    }

    /**
     * Leaves the queue alone, so a path queued earlier resumes.
     */
    private void startWalk() {
        this.state = 1;
        this.setFrameSequence(moveFrames);
    }

    public final void idle() {
        this.state = 0;
        this.setFrameSequence(idleFrames);
    }

    /**
     * Ignored in state 3. Walking stops, and any other state dies, which die itself skips in
     * states 4 and 5.
     */
    public final void hitByBeam() {
        if (this.state != 3) {
            if (this.state == 1) {
                this.idle();
            } else {
                this.die();
            }
        }

    }

    public final void die() {
        if (this.state != 4 && this.state != 5) {
            this.state = 4;
            this.setFrameSequence(fireFrames);
            this.pathQueue.removeAllElements();
            MainMIDlet.vibrate(1000);
        }
    }

    /**
     * Returns true only when the item changed the hero's state.
     */
    public final boolean apply(int item) {
        switch(item) {
        case 4:
        case 6:
            if (this.state == 0) {
                this.startWalk();
                return true;
            }

            if (this.state == 3) {
                this.startWalk();
                // Rounds to the nearest cell before placing, e.g. y = 40 gives (40 + 8) / 16 = 3,
                // so the hero snaps to row 3. placeAt also clears any queued path.
                int x = super.getRefPixelX();
                int y = super.getRefPixelY();
                this.placeAt((y + 8) / 16, (x + 8) / 16);
                return true;
            }
            break;
        // Item 5 toggles: idle fires, walking stops, and pushing resumes walking.
        case 5:
            switch(this.state) {
            case 0:
                this.die();
                return true;
            case 1:
                this.idle();
                return true;
            case 2:
                this.startWalk();
                return true;
            default:
                return false;
            }
        default:
            break;
        }
        return false;
    }

    private void startPush() {
        this.state = 2;
        this.pathQueue.removeAllElements();
        this.setFrameSequence(pushFrames);
    }

    private void startClimb() {
        this.state = 3;
        this.pathQueue.removeAllElements();
        this.setFrameSequence(climbFrames);
    }

    public final void placeAt(int row, int col) {
        // A path queued before the hero was moved here would lead it back, so it is dropped.
        this.pathQueue.removeAllElements();
        // Setting the target to the new position keeps stepToward from moving the hero. Recording
        // the cell as last visited stops its reaction from firing on the next aligned frame.
        this.targetX = col * 16;
        this.targetY = row * 16;
        this.lastRow = row;
        this.lastCol = col;
        super.setRefPixelPosition(this.targetX, this.targetY);
    }

    /**
     * Moves both axes at once, so an offset on both gives a diagonal step. Because targets are
     * multiples of 16 and the step is 2, an even position always lands exactly on the target.
     * Neither axis moves toward its target once x is 159 or y is 191 going up, or once it is 0
     * going down.
     */
    private void stepToward() {
        int x = super.getRefPixelX();
        int y = super.getRefPixelY();
        if (x < this.targetX && x < 159) {
            x += 2;
        } else if (x > this.targetX && x > 0) {
            x -= 2;
        }

        if (y < this.targetY && y < 191) {
            y += 2;
        } else if (y > this.targetY && y > 0) {
            y -= 2;
        }

        super.setRefPixelPosition(x, y);
    }

    /**
     * Per-frame update followed by drawing. row and col use truncating division, so they name a
     * cell only when the position is aligned.
     */
    public final void render(Graphics graphics) {
        int x = super.getRefPixelX();
        int y = super.getRefPixelY();
        int row = y / 16;
        int col = x / 16;
        switch(this.state) {
        case 0:
        case 1:
            if (x % 16 == 0 && y % 16 == 0) {
                if (this.lastRow != row || this.lastCol != col) {
                    int cellType;
                    // 0 does nothing. 1 starts a climb from idle but just stops a walker. 2 starts
                    // pushing. 3 switches MissionCanvas to stage 3. Any other value is offered to
                    // the inventory and removed from the grid only when accepted.
                    switch(cellType = MissionCanvas.cellTypes[row][col]) {
                    case 0:
                        break;
                    case 1:
                        if (this.state == 0) {
                            this.startClimb();
                        } else {
                            this.idle();
                        }
                        break;
                    case 2:
                        this.startPush();
                        break;
                    case 3:
                        MissionCanvas.setStage(3);
                        break;
                    default:
                        if (MissionCanvas.addToInventory(cellType)) {
                            MissionCanvas.cellTypes[row][col] = 0;
                        }
                    }
                }

                // When the head node is the cell just reached, it is dropped and the following
                // node becomes the target. For example, a queue of (2,3),(2,4) with the hero
                // aligned at (2,3) gives targetX 64 and targetY 32. If the dropped node was the
                // last one, the target stays on the current cell.
                if (!this.pathQueue.isEmpty()) {
                    PathNode node = (PathNode)this.pathQueue.firstElement();
                    int nextRow = node.row;
                    int nextCol = node.col;
                    if (nextRow == row && nextCol == col) {
                        this.pathQueue.removeElementAt(0);
                        if (!this.pathQueue.isEmpty()) {
                            PathNode following = (PathNode)this.pathQueue.firstElement();
                            nextRow = following.row;
                            nextCol = following.col;
                        }
                    }

                    this.targetX = nextCol * 16;
                    this.targetY = nextRow * 16;
                }

                // Recorded after the reaction so that this cell is not handled again until the
                // hero has left it.
                this.lastRow = row;
                this.lastCol = col;
            }

            this.stepToward();
            break;
        case 3:
            if (x % 16 == 0 && y % 16 == 0) {
                this.lastRow = row;
                this.lastCol = col;
                // fans up to two cells away push the hero away from them
                int pushRight = 0;
                int pushLeft = 0;
                int pushUp = 0;
                int pushDown = 0;
                Tile near = MissionCanvas.getCell(row - 1, col);
                Tile far = MissionCanvas.getCell(row - 2, col);
                if (hasType(near, 28)) {
                    pushDown = 32;
                } else if (hasType(far, 28)) {
                    pushDown = 16;
                }

                near = MissionCanvas.getCell(row + 1, col);
                far = MissionCanvas.getCell(row + 2, col);
                if (hasType(near, 26)) {
                    pushUp = 32;
                } else if (hasType(far, 26)) {
                    pushUp = 16;
                }

                near = MissionCanvas.getCell(row, col - 1);
                far = MissionCanvas.getCell(row, col - 2);
                if (hasType(near, 27)) {
                    pushRight = 32;
                } else if (hasType(far, 27)) {
                    pushRight = 16;
                }

                near = MissionCanvas.getCell(row, col + 1);
                far = MissionCanvas.getCell(row, col + 2);
                if (hasType(near, 29)) {
                    pushLeft = 32;
                } else if (hasType(far, 29)) {
                    pushLeft = 16;
                }

                // Pushes from opposite sides cancel out. Otherwise the net push is applied, e.g. a
                // type 28 directly above gives pushDown 32, so targetY = y + 32, two cells down.
                this.targetY = pushUp != 0 && pushDown != 0 ? y : y + pushDown - pushUp;
                this.targetX = pushRight != 0 && pushLeft != 0 ? x : x + pushRight - pushLeft;

                // When pushed on both axes, the move is limited to one cell on each, e.g. pushDown
                // 16 and pushRight 32 give a target of x + 16, y + 16.
                if (x != this.targetX && y != this.targetY) {
                    this.targetX = x + (pushRight - pushLeft > 0 ? 16 : -16);
                    this.targetY = y + (pushDown - pushUp > 0 ? 16 : -16);
                }
            }

            this.stepToward();
            break;
        case 4:
            // Once the fire animation reaches its last sequence index, the hero enters state 5 and
            // the canvas switches to stage 2. Returning here skips painting from then on.
            if (super.getFrame() >= super.getFrameSequenceLength() - 1) {
                this.state = 5;
                MissionCanvas.setStage(2);
                return;
            }
            break;
        case 5:
            return;
        default:
            break;
        }

        // Reached in states 0 to 3, and in state 4 before its last frame.
        super.nextFrame();
        super.paint(graphics);
    }

    /**
     * A null tile counts as not matching, so getCell results can be tested directly.
     */
    private static boolean hasType(Tile tile, int type) {
        if (tile != null && tile.type == type) {
            return true;
        } else {
            return false;
        }
    }

    static {
        // Each entry is a frame index in the hero image. A repeated entry holds that frame for
        // several ticks, e.g. push shows frame 17 for sixteen ticks.
        idleFrames = new int[]{0, 1, 2, 3, 2, 1};
        fireFrames = new int[]{4, 5, 6, 7, 8, 9, 10, 11, 12, 11};
        pushFrames = new int[]{17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 18, 18};
        moveFrames = new int[]{13, 14, 15, 16, 15, 14};
        climbFrames = new int[]{19, 19, 20, 20, 19, 19, 20, 20, 19, 19, 20, 20, 19, 19, 20, 20, 19, 19, 21, 21};
    }
}
