/* Stand-in for the Minecraft client: one client thread that runs tasks in order, and the texture manager. */
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();
    private final ExecutorService clientThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Client thread");
        thread.setDaemon(true);
        return thread;
    });
    private final class_1060 textureManager = new class_1060();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        clientThread.execute(task);
    }

    public class_1060 method_1531() {
        return textureManager;
    }
}
