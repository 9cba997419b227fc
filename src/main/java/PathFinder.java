/**
 * Finds a walkable route across a grid of cells with A* search and returns it as fixed-point pixel
 * waypoints. loadMap supplies the collision map, the map size and the cell sizes the search reads.
 * All search state lives in static fields and arrays, so two searches must not overlap. findPath
 * converts both pixel points to cells and moves a blocked target to a walkable neighbor. It then
 * repeatedly takes the cheapest node from a binary heap, expands its neighbors through
 * relaxNeighbor and moves it to the closed list.
 */
final class PathFinder
{

    /**
     * Cell size in pixels and step costs: costHorizontal for a move along x, costVertical along y,
     * and costDiagonal for the other moves.
     */
    private static byte pathMode = 0, tileWidth, tileHeight, costHorizontal, costVertical, costDiagonal;
    /**
     * Chooses the offset-row neighbor layout. loadMap sets it false, so after loading the square
     * eight-neighbor layout is used.
     */
    private static boolean hexGrid = true;
    private static int mapHeight = 0, mapWidth = 0;
    /**
     * Row-major, one byte per cell; zero marks a walkable cell.
     */
    private static byte[] collisionMap;
    /**
     * targetX and targetY hold the goal cell for the heuristic. toCell writes its result to cellX
     * and cellY instead of returning it.
     */
    private static int targetX, targetY, cellX, cellY;
    /**
     * Nodes already expanded. findNode scans it linearly, so each lookup costs up to closedCount
     * comparisons.
     */
    private static ListNode[] closedNodes = new ListNode[800];
    private static int closedCount, openCount, pathCount;
    /**
     * Open list as a 1-based binary min-heap on posX. Index 0 stays null, the root is at 1, and
     * the children of i are 2i and 2i+1. openCount is one past the last used index.
     */
    private static ListNode[] openHeap = new ListNode[800];
    private static ListNode[] pathNodes = new ListNode[400];
    /**
     * Index set by the last successful findNode. relaxNeighbor relies on it being the neighbor's
     * heap slot when it sifts an improved node up.
     */
    private static int foundIndex;

    // 清除路径节点列表中前n个节点的引用
    private final static void clearNodes(ListNode[] nodeArray, int count)
    {
        // Only the first count entries are cleared. That covers everything a previous search
        // stored, because every store advanced the matching counter.
        int index = 0;
        while (index < count)
            nodeArray[index++] = null;
    }

    // 加载碰撞地图和地图尺寸信息，并设置地图为方格地图
    public static void loadMap(byte[] collisionInfo, byte[] sizeInfo)
    {
        collisionMap = collisionInfo;

        // sizeInfo[1] is the height and sizeInfo[0] the width in cells, both read as unsigned, so
        // each ranges from 0 to 255.
        mapHeight = sizeInfo[1] & 0xFF;
        mapWidth = sizeInfo[0] & 0xFF;

        hexGrid = false;

        //square
        tileWidth = 16;
        tileHeight = 8;
        // A step along x costs the cell width and a step along y the cell height, here 16 and 8.
        costHorizontal = tileWidth;
        costVertical = tileHeight;

        // The diagonal cost comes from Display2.computeScale and is stored as a byte.
        costDiagonal = (byte) Display2.computeScale(tileWidth, tileHeight);
    }

    // A* search from the start pixel to the target pixel; returns pixel waypoints (<< 8) or a single error code
    public static int[][] findPath(int startPixelX, int startPixelY, int targetPixelX, int targetPixelY)
    {
        // Returns a waypoint array, or a one-element array holding an error code: -1 when the
        // target and all the neighbors tried for it are blocked, -2 when the start is blocked, -3
        // when the open list runs dry, and -4 when 200 expansions pass without reaching the
        // target.
        toCell(targetPixelX, targetPixelY);
        targetX = cellX;
        targetY = cellY;
        Display2.debugPrint("has pathing!!!!!!!!!!!!!!!!");

        //target can not arrive
        if(!isWalkable(targetX, targetY))
        {
            if(hexGrid)
            {
                // Offset-row layout: rows two apart share a column, and which diagonal neighbors
                // exist depends on whether the row index is even.
                if(isWalkable(targetX , targetY - 2))
                {
                    targetY -= 2;
                }
                else if(isWalkable(targetX , targetY + 2))
                {
                    targetY += 2;
                }
                else if(isWalkable(targetX - 1 , targetY))
                {
                    targetX -= 1;
                }
                else if(isWalkable(targetX + 1 , targetY))
                {
                    targetX += 1;
                }
                else if(isWalkable(targetX  , targetY - 1))
                {
                    targetY -= 1;
                }
                else if(isWalkable(targetX  , targetY + 1))
                {
                    targetY += 1;
                }
                else if(targetY % 2 == 0 && isWalkable(targetX - 1 , targetY - 1))
                {
                    targetX -= 1;
                    targetY -= 1;
                }
                else if(targetY % 2 == 0 && isWalkable(targetX - 1 , targetY + 1))
                {
                    targetX -= 1;
                    targetY += 1;
                }
                else if(targetY % 2 != 0 && isWalkable(targetX + 1 , targetY - 1))
                {
                    targetX += 1;
                    targetY -= 1;
                }
                else if(targetY % 2 != 0 && isWalkable(targetX + 1 , targetY + 1))
                {
                    targetX += 1;
                    targetY += 1;
                }
                else
                {
                    Display2.debugPrint("dest can not arrive");
                    return new int[][]{{-1}};
                }
            }
            else
            {
                // Square grid: the first walkable cell among the four straight neighbors, then the
                // four diagonals, in this fixed order, becomes the target. The path then leads to
                // that cell, not to the requested one.
                if(isWalkable(targetX  , targetY - 1))
                {
                    targetY -= 1;
                }
                else if(isWalkable(targetX  , targetY + 1))
                {
                    targetY += 1;
                }
                else if(isWalkable(targetX - 1 , targetY ))
                {
                    targetX -= 1;
                }
                else if(isWalkable(targetX + 1 , targetY))
                {
                    targetX += 1;
                }
                else if(isWalkable(targetX - 1 , targetY - 1))
                {
                    targetX -= 1;
                    targetY -= 1;
                }
                else if(isWalkable(targetX - 1 , targetY + 1))
                {
                    targetX -= 1;
                    targetY += 1;
                }
                else if(isWalkable(targetX + 1 , targetY - 1))
                {
                    targetX += 1;
                    targetY -= 1;
                }
                else if(isWalkable(targetX + 1 , targetY + 1))
                {
                    targetX += 1;
                    targetY += 1;
                }
                else
                {
                    Display2.debugPrint("dest can not arrive");
                    return new int[][]{{-1}};
                }
            }
        }

        ListNode curNode;
        // The start node has no previous node, so following next from any node ends here.
        ListNode startNode = new ListNode();
        toCell(startPixelX, startPixelY);
        startNode.height = cellX;
        startNode.flags = cellY;

        // cannot move
        if (!isWalkable(startNode.height, startNode.flags))
        {
            Display2.debugPrint("start can not move");
            return new int[][]{{-2}};
        }

        // Releases the nodes of the previous search. Each counter is reset only after its clear,
        // because clearNodes reads it.
        clearNodes(closedNodes, closedCount);
        closedCount = 0;

        clearNodes(openHeap, openCount);
        // Slot 0 stays empty so that parent and child indices come from halving and doubling.
        openHeap[0] = null;
        openCount = 1;

        clearNodes(pathNodes, pathCount);
        pathCount = 0;

        int iterations = 0;
        startNode.posY = 0;
        // The start has zero path cost, so its total equals its estimate.
        startNode.width = (int)(heuristic(startNode.height, startNode.flags));
        startNode.posX = startNode.posY + startNode.width;
        openHeap[openCount] = startNode;
        openCount++;

        // Each pass expands curNode, which is always the current heap root.
        for(curNode = startNode; iterations++ < 200;)
        {
            // cannot reach
            if(curNode == null)
                return new int[][]{{-3}};

            // target reached
            if(curNode.height == targetX && curNode.flags == targetY)
            {
                // Counts the nodes from the target back to the start along next.
                ListNode targetNode = curNode;

                do
                {
                    pathNodes[pathCount] = startNode;
                    pathCount++;
                }
                while((curNode = curNode.next) != null);

                pathNodes[pathCount] = curNode;
                // Example: a target, one middle node and the start form a chain of 3. pathCount
                // reaches 3 and this makes it 4, so 3 rows are allocated. Filling runs from row 2
                // down, so row 0 is the start cell and row 2 the target.
                int[][] goals = new int[++pathCount - 1][2];
                curNode = targetNode;
                int row = pathCount - 2;

                while(row >= 0)
                {
                    if(hexGrid)
                    {
                        // Odd rows sit half a cell further right, and y uses the cell's lower edge
                        // rather than its center.
                        goals[row][0] = ((curNode.height * tileWidth) + (curNode.flags % 2 == 0 ? 0 : (tileWidth / 2)) + (tileWidth / 2)) << 8;
                        goals[row][1] = ((curNode.flags * tileHeight) + tileHeight) << 8;
                        curNode = curNode.next;
                    }
                    else
                    {
                        // A square waypoint is the cell center shifted left 8 bits. With 16 by 8
                        // cells, cell (3,5) gives x 56 and y 44, returned as 14336 and 11264.
                        goals[row][0] = ((curNode.height * tileWidth) + (tileWidth >> 1)) << 8;
                        goals[row][1] = ((curNode.flags * tileHeight) + (tileHeight >> 1)) << 8;
                        curNode = curNode.next;
                    }

                    row--;
                }

                return goals;
            }

            ListNode tmpNode = curNode;
            // Removes the root, which is curNode, before expanding it: the last element moves to
            // index 1 and is sifted down below.
            int heapIndex = openCount;

            if(heapIndex > 1)
            {
                ListNode goal = openHeap[1];
                ListNode lastNode = openHeap[heapIndex - 1];
                openHeap[1] = lastNode;
                ListNode[] openHeapCopy = openHeap;
                int heapCount = openCount;

                int removeIndex = heapIndex - 1;
                ListNode[] openHeapCopy1 = openHeapCopy;
                lastNode = null;
                openHeapCopy1[removeIndex] = lastNode;
                int shiftIndex = heapIndex - 1;

                while(shiftIndex < heapCount - 2)
                {
                    openHeapCopy1[shiftIndex] = openHeapCopy1[shiftIndex + 1];
                    ++shiftIndex;
                }

                --openCount;
                heapIndex = 1;

                // sift the moved node down to restore the heap order
                while(true)
                {
                    int count = openCount;
                    int leftChild = heapIndex << 1;
                    int rightChild = (heapIndex << 1) + 1;

                    ListNode openNude;
                    ListNode tmpNode2;

                    if(leftChild >= count)
                    {
                        break;
                    }

                    // Only a left child exists, so only it is compared.
                    if(leftChild == count - 1)
                    {
                        openNude = openHeap[heapIndex];
                        tmpNode2 = openHeap[leftChild];
                        if(openNude.posX > tmpNode2.posX)
                        {
                            tmpNode = tmpNode2;
                            openHeap[leftChild] = openNude;
                            openHeap[heapIndex] = tmpNode;
                            heapIndex = leftChild;
                        }
                        else
                        {
                            break;
                        }
                    }
                    else if(rightChild < count)
                    {
                        tmpNode = openHeap[rightChild];
                        tmpNode2 = openHeap[leftChild];
                        openNude = openHeap[heapIndex];
                        // With two children, the smaller one (the left child on ties) is swapped
                        // up if its total is below the moved node's.
                        if(tmpNode2.posX <= tmpNode.posX)
                        {
                            if(openNude.posX > tmpNode2.posX)
                            {
                                tmpNode = tmpNode2;
                                openHeap[leftChild] = openNude;
                                openHeap[heapIndex] = tmpNode;
                                heapIndex = leftChild;
                            }
                            else
                            {
                                break;
                            }
                        }
                        else if(openNude.posX > tmpNode.posX)
                        {
                            tmpNode2 = tmpNode;
                            openHeap[rightChild] = openNude;
                            openHeap[heapIndex] = tmpNode2;
                            heapIndex = rightChild;
                        }
                        else
                        {
                            break;
                        }
                    }
                }
            }

            int nodeX = curNode.height;
            int nodeY = curNode.flags;

            // Eight candidates: two rows up and down, left and right, one row up and down, and two
            // more on the side set by the row parity.
            if(hexGrid)
            {
                if(isWalkable(nodeX, nodeY - 2))
                {
                    relaxNeighbor(curNode, nodeX, nodeY - 2, costVertical);
                }

                if(isWalkable(nodeX, nodeY + 2))
                {
                    relaxNeighbor(curNode, nodeX, nodeY + 2, costVertical);
                }

                if(isWalkable(nodeX - 1, nodeY))
                {
                    relaxNeighbor(curNode, nodeX - 1, nodeY, costHorizontal);
                }

                if(isWalkable(nodeX + 1, nodeY))
                {
                    relaxNeighbor(curNode, nodeX + 1, nodeY, costHorizontal);
                }

                if(isWalkable(nodeX, nodeY - 1))
                {
                    relaxNeighbor(curNode, nodeX, nodeY - 1, costDiagonal);
                }

                if(isWalkable(nodeX, nodeY + 1))
                {
                    relaxNeighbor(curNode, nodeX, nodeY + 1, costDiagonal);
                }

                if(nodeY % 2 == 0)
                {
                    if(isWalkable(nodeX - 1, nodeY - 1))
                    {
                        relaxNeighbor(curNode, nodeX - 1, nodeY - 1, costDiagonal);
                    }

                    if(isWalkable(nodeX - 1, nodeY + 1))
                    {
                        relaxNeighbor(curNode, nodeX - 1, nodeY + 1, costDiagonal);
                    }
                }
                else
                {
                    if(isWalkable(nodeX + 1, nodeY - 1))
                    {
                        relaxNeighbor(curNode, nodeX + 1, nodeY - 1, costDiagonal);
                    }

                    if(isWalkable(nodeX + 1, nodeY + 1))
                    {
                        relaxNeighbor(curNode, nodeX + 1, nodeY + 1, costDiagonal);
                    }
                }
            }
            else
            {
                // Square grid: four straight moves at the axis costs, then four diagonal moves at
                // costDiagonal. A diagonal is allowed even when both straight cells beside it are
                // blocked.
                if(isWalkable(nodeX, nodeY - 1))
                {
                    relaxNeighbor(curNode, nodeX, nodeY - 1, costVertical);
                }

                if(isWalkable(nodeX, nodeY + 1))
                {
                    relaxNeighbor(curNode, nodeX, nodeY + 1, costVertical);
                }

                if(isWalkable(nodeX - 1, nodeY))
                {
                    relaxNeighbor(curNode, nodeX - 1, nodeY, costHorizontal);
                }

                if(isWalkable(nodeX + 1, nodeY))
                {
                    relaxNeighbor(curNode, nodeX + 1, nodeY, costHorizontal);
                }

                if(isWalkable(nodeX - 1, nodeY - 1))
                {
                    relaxNeighbor(curNode, nodeX - 1, nodeY - 1, costDiagonal);
                }

                if(isWalkable(nodeX - 1, nodeY + 1))
                {
                    relaxNeighbor(curNode, nodeX - 1, nodeY + 1, costDiagonal);
                }

                if(isWalkable(nodeX + 1, nodeY - 1))
                {
                    relaxNeighbor(curNode, nodeX + 1, nodeY - 1, costDiagonal);
                }

                if(isWalkable(nodeX + 1, nodeY + 1))
                {
                    relaxNeighbor(curNode, nodeX + 1, nodeY + 1, costDiagonal);
                }
            }

            // The expanded node joins the closed list. If the heap is now empty, curNode stays
            // null and the next pass returns -3.
            closedNodes[closedCount] = curNode;
            closedCount++;
            curNode = null;
            if (openCount > 1)
            {
                curNode = openHeap[1];
            }
        }

        return new int[][]{{-4}};
    }

    /**
     * Closed cells are ignored, and new cells become open nodes sifted up the heap. An open node
     * found with a larger path cost takes fromNode as its parent and the new cost. foundIndex is
     * read only after the open-list search, so at that point it holds the node's heap slot.
     */
    private static void relaxNeighbor(ListNode fromNode, int destX, int destY, int cost)
    {
        int g = fromNode.posY + cost;
        ListNode neighbor;
        if((neighbor = findNode(closedNodes, closedCount, destX, destY)) == null)
        {
            if((neighbor = findNode(openHeap, openCount, destX, destY)) == null)
            {
                neighbor = new ListNode();
                neighbor.next = fromNode;
                neighbor.posY = g;

                neighbor.width = heuristic(destX, destY);
                neighbor.height = destX;
                neighbor.flags = destY;

                // Straight-line bonus: when the step from grandparent to parent equals the step
                // from parent to this cell in both x and y, the estimate drops by costVertical,
                // which favors going straight. Example: cells (1,1), (2,1), (3,1) give x steps -1
                // and -1 and y steps 0 and 0.
                if(neighbor.next != null && neighbor.next.next != null)
                {
                    int dx1 = neighbor.next.next.height - neighbor.next.height;
                    int dy1 = neighbor.next.height - neighbor.height;
                    int dx2 = neighbor.next.next.flags - neighbor.next.flags;
                    int dy2 = neighbor.next.flags - neighbor.flags;
                    if(dx1 == dy1 && dx2 == dy2)
                    {
                        neighbor.width -= costVertical;
                    }
                }

                neighbor.posX = neighbor.posY + neighbor.width;
                neighbor.height = destX;
                neighbor.flags = destY;
                openHeap[openCount] = neighbor;
                int index = ++openCount - 1;

                // sift the new node up
                int parentIndex;
                // Sift up: while the parent at index/2 has a strictly larger total, the two swap.
                // Index 5 checks 2, then 1, and stops at the root.
                while((parentIndex = index >> 1) != 0)
                {
                    neighbor = openHeap[index];
                    ListNode parent = openHeap[parentIndex];
                    if(neighbor.posX >= parent.posX)
                    {
                        break;
                    }
                    ListNode temp = parent;
                    openHeap[parentIndex] = neighbor;
                    openHeap[index] = temp;
                    index = parentIndex;
                }
            }
            else
            {
                // Only a strictly cheaper path replaces the parent. The estimate is kept, and the
                // node can only move toward the root because its total dropped.
                if (neighbor.posY > g)
                {
                    neighbor.next = fromNode;
                    neighbor.posY = g;
                    neighbor.posX = g + neighbor.width;
                    int index = foundIndex;

                    int parentIndex;
                    while((parentIndex = index >> 1) != 0)
                    {
                        neighbor = openHeap[index];
                        ListNode parent = openHeap[parentIndex];
                        if(neighbor.posX < parent.posX)
                        {
                            ListNode temp = parent;
                            openHeap[parentIndex] = neighbor;
                            openHeap[index] = temp;
                            index = parentIndex;
                        }
                        else
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear scan of the first count slots, skipping nulls; a match records its slot in
     * foundIndex. When no slot matches, it returns null and leaves foundIndex unchanged.
     */
    private static ListNode findNode(ListNode[] nodeArray, int count, int NodeX, int NodeY)
    {
        int index = 0;

        ListNode node;

        while(index < count)
        {
            if((node = nodeArray[index]) != null && node.height == NodeX && node.flags == NodeY)
            {
                foundIndex = index;
                return node;
            }

            index++;
        }

        return null;
    }

    /**
     * Square grid: the axis distances to the target weighted by the step costs. For example, 3
     * cells in x and 2 in y give 3*16 + 2*8 = 64. On the offset-row grid, an even row difference
     * counts half the rows at costVertical plus the columns at costHorizontal.
     */
    private static final int heuristic(int pixelX, int pixelY)
    {
        if (hexGrid)
        {
            if ((targetY - pixelY) % 2 == 0)
                return Math.abs(targetX - pixelX) * costHorizontal + 
                	(Math.abs(targetY - pixelY) / 2) * costVertical;

            int ax = Math.abs(targetX - pixelX);
            int ay = Math.abs(targetX - pixelX);
            return ((ax - ay % 2 == 0) ? 0 : 1) * costHorizontal + 
            		(Math.abs(targetY - pixelY) / 2) * costVertical + costDiagonal;
        }
        return Math.abs(targetX - pixelX) * costHorizontal + 
        		Math.abs(targetY - pixelY) * costVertical;
    }

    /**
     * Square grid: integer division by the cell size, so pixel (50, 21) maps to cell (3, 2). On
     * the offset-row grid, odd rows are shifted half a cell, and pixels in a cell's upper corner
     * triangles move to the row above.
     */
    private static void toCell(int pixelX, int pixelY)
    {
        if (hexGrid)
        {
            int cellBase = ((pixelY / tileHeight) % 2 == 0) ? 1 : 0;
            int offsetX = cellBase != 0 ? 0 : (tileWidth / 2);
            int tempCellY = (pixelY / tileHeight);
            int tempCellX = (pixelX - offsetX) / tileWidth;
            int ax = (pixelX - offsetX) % tileWidth;
            int ay = pixelY % tileHeight;
            if(ax < tileWidth / 2 && ay * 2 < tileWidth / 2 - ax)
            {
                tempCellY -= 1;
                if(cellBase != 0)
                {
                    tempCellX -= 1;
                }
            }
            else
            {
                if(ax > tileWidth / 2 && ay * 2 < ax - tileWidth / 2)
                {
                    tempCellY -= 1;
                    if(cellBase == 0)
                    {
                        tempCellX += 1;
                    }
                }
            }

            cellX = tempCellX;
            cellY = tempCellY;
        }
        else
        {
            cellX = pixelX / tileWidth;
            cellY = pixelY / tileHeight;
        }
    }

    /**
     * Bounds are tested before the map is indexed, so cells off the map count as blocked instead
     * of throwing. Cell (3,2) on a 40-wide map reads index 2*40+3 = 83.
     */
    private static final boolean isWalkable(int X, int Y)
    {
        return X >= 0 &&
               X < mapWidth &&
               Y >= 0 &&
               Y < mapHeight &&
               collisionMap[Y * mapWidth + X] == 0;
    }
}
