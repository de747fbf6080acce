package io.vallazo.huorn.nativelib;

import java.nio.ByteBuffer;

/**
 * JNI binding to the native terminal library.
 */
public class NativeTerminal implements AutoCloseable {

    // Load native library on class initialization
    static {
        // The library is extracted and loaded once, when this class is first initialized, so every
        // native method below is bound before any constructor runs.
        String libPath = NativeLoader.extractLibrary();
        System.load(libPath);
        System.out.println("[Huorn] Native methods registered for " + NativeTerminal.class.getName() +
                         " (classloader: " + NativeTerminal.class.getClassLoader().getClass().getName() + ")");
    }

    // Native handle to the terminal instance
    private long handle;
    private volatile boolean closed = false;

    /**
     * Creates a new native terminal with the specified configuration.
     *
     * @param cols Number of columns
     * @param rows Number of rows
     * @param fontSize Font size
     * @param shell Shell command to run
     * @param workingDir Working directory for the shell
     * @param backend Backend name; "plain" is used when null
     */
    public NativeTerminal(int cols, int rows, float fontSize, String shell,
                         String workingDir, String backend) {
        String backendName = (backend != null) ? backend : "plain";
        // A handle of zero means the native side could not create the terminal, and every other
        // method treats zero as "no terminal".
        this.handle = nativeCreate(cols, rows, fontSize, shell, workingDir, backendName);
        if (this.handle == 0) {
            throw new RuntimeException("Failed to create native terminal");
        }
    }

    /**
     * Sends text input to the PTY.
     *
     * @param text Text to send
     */
    public void sendText(String text) {
        checkNotClosed();
        nativeSendText(handle, text);
    }

    /**
     * Sends a key event to the PTY.
     *
     * @param keyCode Key code
     * @param modifiers Modifier flags
     */
    public void sendKey(int keyCode, int modifiers) {
        checkNotClosed();
        nativeSendKey(handle, keyCode, modifiers);
    }

    /**
     * Copies the pixel data into a direct ByteBuffer.
     *
     * @param buffer Direct ByteBuffer to write pixels into
     * @return true if data was written
     */
    public boolean getPixelData(ByteBuffer buffer) {
        checkNotClosed();
        // The native side writes straight into the buffer's memory, which only a direct buffer
        // exposes.
        if (!buffer.isDirect()) {
            throw new IllegalArgumentException("ByteBuffer must be direct");
        }
        return nativeGetPixelData(handle, buffer);
    }

    /**
     * Gets terminal dimensions.
     *
     * @return int array of dimensions reported by the native side
     */
    public int[] getDimensions() {
        checkNotClosed();
        return nativeGetDimensions(handle);
    }

    /**
     * Resizes the terminal.
     *
     * @param cols New number of columns
     * @param rows New number of rows
     */
    public void resize(int cols, int rows) {
        checkNotClosed();
        nativeResize(handle, cols, rows);
    }

    /**
     * Polls for PTY output and feeds it to the terminal emulator.
     *
     * @return true if new data was processed
     */
    public boolean pollPty() {
        checkNotClosed();
        return nativePollPty(handle);
    }

    /**
     * Checks if the terminal is still alive (shell process running).
     *
     * @return true if shell is running
     */
    public boolean isAlive() {
        checkNotClosed();
        return nativeIsAlive(handle);
    }

    /**
     * Scrolls the terminal scrollback view.
     *
     * @param delta Scroll amount
     */
    public void scroll(int delta) {
        checkNotClosed();
        nativeScroll(handle, delta);
    }

    @Override
    public void close() {
        // Closing twice, or closing a terminal whose handle is already zero, does nothing.
        if (!closed && handle != 0) {
            // Capture handle and clear it immediately on calling thread
            final long h = handle;
            // The handle is cleared and the flag set before the destroy thread starts, so later
            // calls on this object fail in checkNotClosed instead of reaching a handle being
            // freed.
            handle = 0;
            closed = true;

            // Destroy in background thread
            Thread destroyThread = new Thread(() -> {
                try {
                    nativeDestroy(h);
                } catch (Exception ex) {
                    System.err.println("[Huorn] Error destroying terminal: " + ex);
                }
            }, "huorn-destroy");
            // A daemon thread does not keep the JVM alive if destruction is still running at exit.
            destroyThread.setDaemon(true);
            destroyThread.start();
        }
    }

    /**
     * Checks if the terminal has been closed.
     *
     * @return true if closed
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Gets the native handle.
     *
     * @return Native handle
     */
    public long getHandle() {
        // Returns zero once close() has run.
        return handle;
    }

    private void checkNotClosed() {
        // Only the flag is checked, so a method called on another thread while close() runs can
        // still pass this check.
        if (closed) {
            throw new IllegalStateException("NativeTerminal has been closed");
        }
    }

    // ============== Native Methods ==============

    private static native long nativeCreate(int cols, int rows, float fontSize,
                                           String shell, String workingDir, String backend);
    private static native void nativeDestroy(long handle);
    private static native void nativeSendText(long handle, String text);
    private static native void nativeSendKey(long handle, int keyCode, int modifiers);
    private static native boolean nativeGetPixelData(long handle, ByteBuffer buffer);
    private static native int[] nativeGetDimensions(long handle);
    private static native void nativeResize(long handle, int cols, int rows);
    private static native boolean nativePollPty(long handle);
    private static native boolean nativeIsAlive(long handle);
    private static native void nativeScroll(long handle, int delta);

    // Audit Methods
    public static native void nativeInitAudit(String path);
    /**
     * Unlike the instance methods, these are public and take the handle directly, so callers pass
     * it themselves.
     */
    public static native void nativeAuditEvent(long handle, String eventType, String details);
    public static native void nativeAuditEventGlobal(String eventType, String details);
}
