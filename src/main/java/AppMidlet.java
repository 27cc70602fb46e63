/*
 * Builds the game canvas when the MIDlet is constructed, shows it and runs it on its own thread;
 * the static instance lets other code call shutdown, which saves records through destroyApp, tells
 * the platform, then clears the reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 推箱子类。
 */
public class AppMidlet extends MIDlet {

    static AppMidlet instance; // MIDlet类的引用，以供其他类启动、结束应用程序。
    PushBoxCanvas canvas;    // 推箱子游戏中所有的绘制和处理都是在这里进行的。

    public AppMidlet() {
        instance = this;
        canvas = new PushBoxCanvas();

        // 使其能够接受外界(系统）事件。
        Display.getDisplay(this).setCurrent(canvas);

        // 启动线程。
        new Thread(canvas).start();
    }

    public final void startApp() {}

    public final void pauseApp() {}

    public final void destroyApp(boolean unconditional) {
        // The guard lets destroyApp run even after shutdown has cleared instance.
        if(instance != null && instance.canvas != null) {
            instance.canvas.saveRecords();
        }
    }

    public static final void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // Cleared last, after destroyApp has used it to reach the canvas.
        instance = null;
    }
}
