/*
 * Draws a terminal block's front face as one textured quad on every render call. The data comes
 * from the block's controller, or from the block itself when it has none. If that source runs a
 * terminal with a non-zero pixel size, its pixel buffer goes into a TerminalTexture cached under
 * the source's position. That upload happens at most once per millisecond per key, and a block in
 * a multi-member ScreenGroup samples only its own sub-region. Otherwise a 48x32 pattern of falling
 * green columns is generated and uploaded on every call. Upload statistics are printed and reset
 * every 500 renders.
 */
package io.vallazo.huorn.client.renderer;

import io.vallazo.huorn.block.ScreenGroup;
import io.vallazo.huorn.block.TerminalBlock;
import io.vallazo.huorn.block.TerminalBlockEntity;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_2350;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5614;
import net.minecraft.class_7833;
import net.minecraft.class_827;

import org.joml.Matrix4f;

public class TerminalBlockRenderer implements class_827<TerminalBlockEntity> {
    /**
     * Keyed by the packed position from method_10063 of the block whose data is shown, so grouped
     * blocks share their controller's entry.
     */
    private final Map<Long, TerminalTexture> textures = new HashMap<>();
    /**
     * Millisecond stamp of the last time uploadedThisFrame was cleared.
     */
    private long lastFrameTime = 0;
    /**
     * Texture keys already uploaded in the current millisecond, so group members sharing a
     * controller trigger one upload between them.
     */
    private final Set<Long> uploadedThisFrame = new HashSet<>();

    /**
     * Counters for the periodic performance line; the upload totals are averaged over
     * profileUploadCount.
     */
    private long profileFrameCount = 0;
    private long profileUploadNs = 0;
    private long profileRenderNs = 0;
    private long profileRainNs = 0;
    private int profileUploadCount = 0;
    private int profileRenderCount = 0;
    private int profileRainCount = 0;
    private int profileUploadPixels = 0;

    public TerminalBlockRenderer(class_5614.class_5615 context) {
    }

    @Override
    public void method_3569(TerminalBlockEntity entity, float partialTick,
                      class_4587 poseStack, class_4597 bufferSource,
                      int packedLight, int packedOverlay) {

        class_2350 facing = entity.method_11010().method_11654(TerminalBlock.FACING);
        // A grouped block shows its controller's terminal; with a null controller the block shows
        // its own data.
        TerminalBlockEntity dataSource = entity.getController();
        if (dataSource == null) {
            dataSource = entity;
        }

        poseStack.method_22903();
        // Rotates about the block centre, so the quad built below in local 0..1 coordinates lands
        // on the facing side.
        applyFacingRotation(poseStack, facing);

        Matrix4f mat = poseStack.method_23760().method_23761();

        // packedLight is ignored; every vertex uses this fixed light value.
        int light = 0x00F000F0;
        float x0 = 0f, x1 = 1f;
        float y0 = 0f, y1 = 1f;
        // A small offset off the face keeps the quad from z-fighting with the block's own surface.
        float z = 0.001f;

        // Check if we're part of a screen group
        ScreenGroup group = entity.getScreenGroup();
        // A group of one is treated as standalone and keeps the full 0..1 UVs.
        boolean inGroup = group != null && group.getMembers().size() > 1;

        if (dataSource.isTerminalRunning() && dataSource.getPixelWidth() > 0 && dataSource.getPixelHeight() > 0) {
            long texKey = dataSource.method_11016().method_10063();
            TerminalTexture termTex = textures.get(texKey);
            // Rebuilt when missing or when the terminal's pixel size has changed; the old one is
            // closed to release its texture.
            if (termTex == null || termTex.getWidth() != dataSource.getPixelWidth() || termTex.getHeight() != dataSource.getPixelHeight()) {
                if (termTex != null) termTex.close();
                termTex = new TerminalTexture(dataSource.getPixelWidth(), dataSource.getPixelHeight());
                textures.put(texKey, termTex);
            }

            // Upload once per frame - use texKey as unique identifier
            long frameTime = System.nanoTime() / 1_000_000;
            // A "frame" here is one millisecond of System.nanoTime. Two frames in the same
            // millisecond skip the second upload, and one frame spanning a millisecond boundary
            // can upload twice.
            if (frameTime != lastFrameTime) {
                uploadedThisFrame.clear();
                lastFrameTime = frameTime;
            }
            if (!uploadedThisFrame.contains(texKey)) {
                ByteBuffer buf = dataSource.getPixelBuffer();
                // With a null buffer nothing is uploaded but the key is still marked, so the old
                // contents stay until the next millisecond.
                if (buf != null) {
                    long t0 = System.nanoTime();
                    termTex.upload(buf, dataSource.getPixelWidth(), dataSource.getPixelHeight());
                    profileUploadNs += System.nanoTime() - t0;
                    profileUploadCount++;
                    profileUploadPixels += dataSource.getPixelWidth() * dataSource.getPixelHeight();
                    // Mark as clean after uploading
                    dataSource.clearTextureUpdateFlag();
                }
                uploadedThisFrame.add(texKey);
            }

            // Calculate UVs based on group membership
            float u0 = 0f, v0 = 0f, u1 = 1f, v1 = 1f;

            if (inGroup) {
                // getSubRegion returns u0, v0, u1, v1 for this block's cell of the shared texture.
                float[] uv = group.getSubRegion(entity.method_11016());
                u0 = uv[0];
                v0 = uv[1];
                u1 = uv[2];
                v1 = uv[3];
            }

            class_4588 vc = bufferSource.getBuffer(termTex.getRenderType());
            // u runs opposite to local x and v opposite to local y. The vertices go (x0,y1),
            // (x1,y1), (x1,y0), (x0,y0).
            vc.method_22918(mat, x0, y1, z).method_1336(255, 255, 255, 255).method_22913(u1, v0).method_22916(light).method_1344();
            vc.method_22918(mat, x1, y1, z).method_1336(255, 255, 255, 255).method_22913(u0, v0).method_22916(light).method_1344();
            vc.method_22918(mat, x1, y0, z).method_1336(255, 255, 255, 255).method_22913(u0, v1).method_22916(light).method_1344();
            vc.method_22918(mat, x0, y0, z).method_1336(255, 255, 255, 255).method_22913(u1, v1).method_22916(light).method_1344();
        } else {
            long posKey = entity.method_11016().method_10063();
            // Rain textures are keyed by this block's own position, the key a standalone block's
            // terminal texture used too; one of another size is replaced by a 48x32 one.
            TerminalTexture rainTex = textures.get(posKey);
            if (rainTex == null || rainTex.getWidth() != 48 || rainTex.getHeight() != 32) {
                if (rainTex != null) rainTex.close();
                rainTex = new TerminalTexture(48, 32);
                textures.put(posKey, rainTex);
            }

            // The animation steps every 200 ms. The seed mixes position and step, so a block's
            // noise is stable within a step and differs between blocks.
            long tick = System.currentTimeMillis() / 200;
            // A new direct buffer of 48 * 32 * 4 bytes is allocated on every call.
            ByteBuffer buf = ByteBuffer.allocateDirect(48 * 32 * 4);
            Random rng = new Random(posKey * 31 + tick);
            for (int py = 0; py < 32; py++) {
                for (int px = 0; px < 48; px++) {
                    // Per-column phase from position and column index, e.g. px 2 adds 14 before
                    // masking to 16 bits, so columns fall out of step.
                    int colSeed = (int)((posKey + px * 7) & 0xFFFF);
                    // The head advances one row per step and wraps every 32 steps.
                    int head = (int)((tick + colSeed) % 32);
                    // dist counts rows behind the head, wrapping. E.g. head 10 and py 7 give dist
                    // 3 and g = 120 - 54 = 66, and dist 5 gives 30.
                    int dist = (head - py + 32) % 32;
                    int g;
                    if (dist == 0) {
                        g = 200 + rng.nextInt(56);
                    } else if (dist < 6) {
                        g = 120 - dist * 18;
                    } else {
                        g = rng.nextInt(15);
                    }
                    // Bytes go out R, G, B, A, with only green varying and alpha 0xFF.
                    buf.put((byte) 0).put((byte) g).put((byte) 0).put((byte) 0xFF);
                }
            }
            // flip sets the limit to the bytes written and the position back to 0 before upload
            // reads the buffer.
            buf.flip();
            rainTex.upload(buf, 48, 32);

            class_4588 vc = bufferSource.getBuffer(rainTex.getRenderType());
            // Same mirrored UV layout as the terminal quad, spanning the whole texture.
            vc.method_22918(mat, x0, y1, z).method_1336(255, 255, 255, 255).method_22913(1f, 0f).method_22916(light).method_1344();
            vc.method_22918(mat, x1, y1, z).method_1336(255, 255, 255, 255).method_22913(0f, 0f).method_22916(light).method_1344();
            vc.method_22918(mat, x1, y0, z).method_1336(255, 255, 255, 255).method_22913(0f, 1f).method_22916(light).method_1344();
            vc.method_22918(mat, x0, y0, z).method_1336(255, 255, 255, 255).method_22913(1f, 1f).method_22916(light).method_1344();
        }

        // Pops the push made before the rotation, so later renders see the pose stack unchanged.
        poseStack.method_22909();
        profileRenderCount++;
        // Every 500 calls prints averages and resets the counters, e.g. 10 uploads totalling
        // 20,000,000 ns give 2.00 ms average.
        if (profileRenderCount % 500 == 0) {
            System.out.printf("[Huorn-Perf] Last 500 renders: uploads=%d (%.2fms avg, %dpx avg) totalRenders=%d%n",
                profileUploadCount, profileUploadCount > 0 ? (double)profileUploadNs/1_000_000/profileUploadCount : 0.0,
                profileUploadCount > 0 ? profileUploadPixels/profileUploadCount : 0, profileRenderCount);
            profileUploadNs = 0; profileUploadCount = 0; profileUploadPixels = 0; profileRenderCount = 0;
        }
    }

    private void applyFacingRotation(class_4587 poseStack, class_2350 facing) {
        // Translate to the centre, rotate, then translate back, so the turn is about the block's
        // middle; any facing not listed keeps 0 degrees.
        poseStack.method_22904(0.5, 0.5, 0.5);
        float yRot = switch (facing) {
            case field_11035 -> 180f;
            case field_11039 -> 90f;
            case field_11034 -> -90f;
            default -> 0f;
        };
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(yRot));
        poseStack.method_22904(-0.5, -0.5, -0.5);
    }

    @Override
    public boolean method_3563(TerminalBlockEntity blockEntity) {
        return true;
    }
}
