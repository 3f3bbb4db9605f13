// One cell of a path found by PathFinder, linked back to the cell it was reached from
public final class PathNode {
    public int row;
    public int col;
    /**
     * Following parent links from any node retraces, cell by cell, the route by which it was
     * reached.
     */
    public PathNode parent;
    /**
     * cost is the path length from the start, 10 a straight step and 14 a diagonal one; estimate
     * is PathFinder's Manhattan estimate to the target.
     */
    public int cost;
    public int estimate;

    public PathNode(int row, int col, PathNode parent) {
        this.row = row;
        this.col = col;
        this.parent = parent;
    }

    /**
     * Cost so far plus estimate: two straight steps (20) with an estimate of 3 gives 23.
     */
    public final int totalCost() {
        return this.cost + this.estimate;
    }
}
