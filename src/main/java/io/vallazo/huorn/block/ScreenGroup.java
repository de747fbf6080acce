package io.vallazo.huorn.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2382;
import net.minecraft.class_2680;

/**
 * Represents a group of connected terminal blocks that form a multi-block screen.
 * Connected terminals are blocks aligned horizontally or vertically that share the
 * same facing, creating a single tiled display surface.
 */
public class ScreenGroup {
    private final List<class_2338> members;
    /**
     * Sort order is Y descending, then X ascending, then Z ascending, so on an east/west screen
     * the tie-break is Z, not X.
     */
    private final class_2338 controllerPos;  // Topmost member with the lowest X, then Z
    private final class_2350 facing;
    private final int gridCols;
    private final int gridRows;
    /**
     * Bounds are taken from the members in the constructor; with an empty member list they would
     * stay at the integer extremes, but scan never builds a group of fewer than two.
     */
    private final int minX, maxX, minZ, maxZ, maxY;

    private ScreenGroup(List<class_2338> members, class_2338 controllerPos, class_2350 facing, int gridCols, int gridRows) {
        this.members = Collections.unmodifiableList(members);
        this.controllerPos = controllerPos;
        this.facing = facing;
        this.gridCols = gridCols;
        this.gridRows = gridRows;

        // Cache bounds for sub-region calculations
        int mnX = Integer.MAX_VALUE, mxX = Integer.MIN_VALUE;
        int mnZ = Integer.MAX_VALUE, mxZ = Integer.MIN_VALUE;
        int mxY = Integer.MIN_VALUE;
        for (class_2338 p : members) {
            mnX = Math.min(mnX, p.method_10263());
            mxX = Math.max(mxX, p.method_10263());
            mnZ = Math.min(mnZ, p.method_10260());
            mxZ = Math.max(mxZ, p.method_10260());
            mxY = Math.max(mxY, p.method_10264());
        }
        this.minX = mnX; this.maxX = mxX;
        this.minZ = mnZ; this.maxZ = mxZ;
        this.maxY = mxY;
    }

    /**
     * Scans connected terminal blocks starting from a position.
     * Finds all contiguous terminals with matching facing that form a perfect rectangle.
     *
     * @param level The level
     * @param origin Starting position
     * @return ScreenGroup if valid, null if not a rectangle or only single block
     */
    public static ScreenGroup scan(class_1937 level, class_2338 origin) {
        class_2680 originState = level.method_8320(origin);
        if (!(originState.method_26204() instanceof TerminalBlock)) {
            return null;
        }

        class_2350 facing = originState.method_11654(TerminalBlock.FACING);

        // Determine orientation
        class_2350 right = facing.method_10170();

        // Flood fill to find all connected terminals
        Set<class_2338> connected = new HashSet<>();
        Queue<class_2338> queue = new LinkedList<>();
        queue.add(origin);
        connected.add(origin);

        while (!queue.isEmpty()) {
            class_2338 pos = queue.poll();

            // Check all 4 directions (left, right, up, down)
            for (class_2350 dir : new class_2350[]{right, right.method_10153(), class_2350.field_11036, class_2350.field_11033}) {
                class_2338 neighbor = pos.method_10093(dir);

                // The visited set stops revisits and makes the fill end on any connected shape.
                if (connected.contains(neighbor)) continue;

                class_2680 neighborState = level.method_8320(neighbor);

                // A neighbour with a different facing ends the fill in that direction, so screens
                // facing different ways stay separate.
                if (neighborState.method_26204() instanceof TerminalBlock &&
                    neighborState.method_11654(TerminalBlock.FACING) == facing) {
                    connected.add(neighbor);
                    queue.add(neighbor);
                }
            }
        }

        // Single block = no group
        if (connected.size() <= 1) {
            return null;
        }

        // Check if it forms a perfect rectangle
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;

        for (class_2338 pos : connected) {
            minX = Math.min(minX, pos.method_10263());
            maxX = Math.max(maxX, pos.method_10263());
            minY = Math.min(minY, pos.method_10264());
            maxY = Math.max(maxY, pos.method_10264());
            minZ = Math.min(minZ, pos.method_10260());
            maxZ = Math.max(maxZ, pos.method_10260());
        }

        int gridCols, gridRows;
        // The depth axis is skipped because every in-plane member shares it.
        if (facing.method_10166() == class_2350.class_2351.field_11051) {
            // Facing north/south - columns run along X
            gridCols = maxX - minX + 1;
            gridRows = maxY - minY + 1;
        } else {
            // Facing east/west - columns run along Z
            gridCols = maxZ - minZ + 1;
            gridRows = maxY - minY + 1;
        }

        int expectedSize = gridCols * gridRows;

        // A rectangle of c x r cells holds exactly c*r blocks; an L of 3 blocks in a 2x2 box fails
        // (3 != 4) and yields null.
        if (connected.size() != expectedSize) {
            return null; // Not a perfect rectangle
        }

        // Build sorted list for consistent ordering
        List<class_2338> sortedMembers = new ArrayList<>(connected);
        // Sorting makes the controller and member order independent of HashSet iteration order.
        sortedMembers.sort(Comparator
                .comparingInt(class_2382::method_10264).reversed()
                .thenComparingInt(class_2382::method_10263)
                .thenComparingInt(class_2382::method_10260));

        // The controller is the top row's first member in sort order, so every member of the same
        // group chooses the same one.
        class_2338 controller = sortedMembers.get(0); // First in sorted order

        return new ScreenGroup(sortedMembers, controller, facing, gridCols, gridRows);
    }

    /**
     * Gets the UV sub-region for a given member block.
     * @param memberPos Position of the member block
     * @return float[4] = {u0, v0, u1, v1} in normalized coords (0.0 to 1.0)
     */
    public float[] getSubRegion(class_2338 memberPos) {
        // Row is counted down from the top edge, matching v growing downward.
        int blockRow = maxY - memberPos.method_10264();
        int blockCol;
        if (facing.method_10166() == class_2350.class_2351.field_11051) {
            // Columns are counted from the viewer's left, so the axis direction flips with facing;
            // e.g. facing north, X=maxX is column 0.
            blockCol = (facing == class_2350.field_11043)
                    ? (maxX - memberPos.method_10263())
                    : (memberPos.method_10263() - minX);
        } else {
            blockCol = (facing == class_2350.field_11034)
                    ? (maxZ - memberPos.method_10260())
                    : (memberPos.method_10260() - minZ);
        }

        // Each block gets an equal slice; e.g. column 1 of 3 gives u0 = 0.333, u1 = 0.667.
        float u0 = (float) blockCol / gridCols;
        float v0 = (float) blockRow / gridRows;
        float u1 = (float) (blockCol + 1) / gridCols;
        float v1 = (float) (blockRow + 1) / gridRows;

        return new float[] { u0, v0, u1, v1 };
    }

    public List<class_2338> getMembers() { return members; }
    public class_2338 getControllerPos() { return controllerPos; }
    public class_2350 getFacing() { return facing; }
    public int getGridCols() { return gridCols; }
    public int getGridRows() { return gridRows; }

    /**
     * Character grid size scales with block count; e.g. 3 columns at 40 per block gives 120.
     */
    public int totalCols(int colsPerBlock) { return gridCols * colsPerBlock; }
    public int totalRows(int rowsPerBlock) { return gridRows * rowsPerBlock; }
}
