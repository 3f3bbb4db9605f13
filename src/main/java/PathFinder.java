/*
 * Finds a route between two cells and writes it into the caller's vector, start node first and
 * target last, or leaves it empty when no route exists. The open list is kept sorted by totalCost,
 * so its first element is always the cheapest node to expand. The grid array holds the nodes
 * already expanded. MissionCanvas.isCellEmpty decides which cells can be entered, and the
 * heuristic is ten times the row-plus-column distance.
 */
import java.util.Vector;

// A* search over the 12x10 grid; straight steps cost 10, diagonal steps 14
public final class PathFinder {
    private Vector open = new Vector();
    /**
     * Closed set indexed [row][col], cleared at the start of every search.
     */
    private PathNode[][] grid = new PathNode[12][10];
    private PathNode current;

    public final void findPath(int startRow, int startCol, int targetRow, int targetCol, Vector path) {
        path.removeAllElements();
        if (startRow == targetRow && startCol == targetCol) {
            return;
        }

        this.open.removeAllElements();

        for(int r = 0; r < 12; ++r) {
            for(int c = 0; c < 10; ++c) {
                this.grid[r][c] = null;
            }
        }

        this.addSorted(new PathNode(startRow, startCol, null));

        while(!this.open.isEmpty()) {
            this.current = (PathNode)this.open.firstElement();
            int currentRow = this.current.row;
            int currentCol = this.current.col;
            this.open.removeElement(this.current);
            this.grid[currentRow][currentCol] = this.current;
            // Clips the 3 by 3 neighbourhood to the grid, e.g. row 0 scans rows 0 to 1 and row 11
            // scans rows 10 to 11.
            int minRow = currentRow > 1 ? currentRow - 1 : 0;
            int minCol = currentCol > 1 ? currentCol - 1 : 0;
            int maxRow = currentRow < 10 ? currentRow + 1 : 11;
            int maxCol = currentCol < 8 ? currentCol + 1 : 9;

            for(int r = minRow; r <= maxRow; ++r) {
                for(int c = minCol; c <= maxCol; ++c) {
                    if (r != currentRow || c != currentCol) {
                        if (MissionCanvas.isCellEmpty(r, c)) {
                            PathNode node = new PathNode(r, c, this.current);
                            // 14 approximates 10 times the square root of two, so a diagonal step
                            // costs more than a straight one but less than two straight ones.
                            node.cost = this.current.cost + (r != currentRow && c != currentCol ? 14 : 10);
                            // The target is accepted as soon as it is generated, and it must pass
                            // isCellEmpty like any other cell. The path is built by following
                            // parent links and inserting each node at the front, which leaves the
                            // start node first.
                            if (targetRow == r && targetCol == c) {
                                while(node.parent != null) {
                                    path.insertElementAt(node, 0);
                                    node = node.parent;
                                }

                                path.insertElementAt(node, 0);
                                return;
                            }

                            // Expanded cells are skipped. A cell already open is replaced only by
                            // a cheaper route, and the replacement keeps the old estimate.
                            if (this.grid[r][c] == null) {
                                PathNode existing;
                                if ((existing = findNode(node, this.open)) == null) {
                                    node.estimate = 10 * (Math.abs(targetRow - r) + Math.abs(targetCol - c));
                                    this.addSorted(node);
                                } else if (existing.cost > node.cost) {
                                    node.estimate = existing.estimate;
                                    this.open.removeElement(existing);
                                    this.addSorted(node);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Inserts before the first node whose total is greater or equal, so among equal totals the
     * newest node is expanded first.
     */
    private void addSorted(PathNode node) {
        int size = this.open.size();

        for(int i = 0; i < size; ++i) {
            PathNode other = (PathNode)this.open.elementAt(i);
            if (node.totalCost() <= other.totalCost()) {
                this.open.insertElementAt(node, i);
                return;
            }
        }

        this.open.addElement(node);
    }

    /**
     * Linear search by row and column. Returns the open entry for the same cell, or null.
     */
    private static PathNode findNode(PathNode node, Vector nodes) {
        int size = nodes.size();

        for(int i = 0; i < size; ++i) {
            PathNode other = (PathNode)nodes.elementAt(i);
            if (node.row == other.row && node.col == other.col) {
                return other;
            }
        }

        return null;
    }
}
