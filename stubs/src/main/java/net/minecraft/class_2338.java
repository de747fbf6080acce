// Stand-in for Minecraft's BlockPos (net.minecraft.core.BlockPos), intermediary class_2338.
package net.minecraft;

public class class_2338 extends class_2382 {
    // asLong packs x and z in 26 bits each and y in 12 bits, as the game does.
    private static final int XZ_BITS = 26, Y_BITS = 12;

    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    public class_2338 method_10093(class_2350 dir) {
        return new class_2338(method_10263() + dir.dx, method_10264() + dir.dy, method_10260() + dir.dz);
    }

    public long method_10063() {
        long x = method_10263() & ((1L << XZ_BITS) - 1);
        long z = method_10260() & ((1L << XZ_BITS) - 1);
        long y = method_10264() & ((1L << Y_BITS) - 1);
        return (x << (XZ_BITS + Y_BITS)) | (z << Y_BITS) | y;
    }

    public static class_2338 method_10092(long packed) {
        int x = (int) (packed << 0 >> (XZ_BITS + Y_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        int z = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        return new class_2338(x, y, z);
    }

    // Host: this position moved by the given amounts.
    public class_2338 offset(int dx, int dy, int dz) {
        return new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
    }

    @Override public String toString() {
        return "BlockPos{x=" + method_10263() + ", y=" + method_10264() + ", z=" + method_10260() + "}";
    }
}
