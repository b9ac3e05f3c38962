import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.microedition.io.Connection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.junit.Test;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.TestClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: the game started as the host starts it, on MicroEmulator's device without a window. */
final class Emulator {
    /**
     * Sets up MicroEmulator's device as its headless start does (record stores in memory), and runs the test class
     * and the game through MicroEmulator's MIDlet class loader, which rewrites the classes as the host does.
     */
    public static final class Runner extends BlockJUnit4ClassRunner {
        private static Class original;

        public Runner(Class test) throws Exception {
            super(load(original = test));
        }

        private static Class load(Class test) throws Exception {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final FontManager fontManager = new J2SEFontManager();
            EmulatorContext context = new EmulatorContext() {
                private DeviceDisplay display = new J2SEDeviceDisplay(this);
                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public java.io.InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            List<String> params = new ArrayList<String>();
            params.add("--rms");
            params.add("memory");
            new Common(context).initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
            MIDletClassLoader loader = new MIDletClassLoader(Runner.class.getClassLoader());
            loader.disableClassPreporcessing(org.microemu.Injected.class);
            loader.disableClassPreporcessing(org.microemu.app.util.MIDletThread.class);
            loader.disableClassPreporcessing(org.microemu.app.util.MIDletTimer.class);
            loader.disableClassPreporcessing(org.microemu.app.util.MIDletTimerTask.class);
            MIDletResourceLoader.classLoader = loader;
            loader.addClassURL("XMidlet");
            loader.addClassURL(test.getName());
            loader.addClassURL("org.junit.Assert");
            MIDlet midlet = (MIDlet) loader.loadClass("XMidlet").newInstance();
            MIDletBridge.setCurrentMIDlet(midlet);
            java.lang.reflect.Field field = loader.loadClass("Emulator").getDeclaredField("midlet");
            field.setAccessible(true);
            field.set(null, midlet);
            return loader.loadClass(test.getName());
        }

        /** The rewriting drops annotations: the @Test methods are read from the class as the build compiled it. */
        protected List<FrameworkMethod> computeTestMethods() {
            List<FrameworkMethod> methods = new ArrayList<FrameworkMethod>();
            for (FrameworkMethod method : new TestClass(original).getAnnotatedMethods(Test.class))
                try {
                    methods.add(new FrameworkMethod(getTestClass().getJavaClass().getMethod(method.getName())));
                } catch (NoSuchMethodException e) {
                    throw new IllegalStateException(e);
                }
            return methods;
        }
    }

    static XMidlet midlet;
    static GameScreen screen;

    /** Starts XMidlet once per test class and returns its GameScreen. */
    static synchronized GameScreen start() throws Exception {
        if (screen != null)
            return screen;
        midlet.startApp();
        for (int i = 0; i < 200 && !(Display.getDisplay(midlet).getCurrent() instanceof GameScreen); i++)
            Thread.sleep(25);
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        return screen;
    }

    /** The host paints the canvas on its own thread whenever the game thread asks: a frame is a short wait. */
    static void paint() throws InterruptedException {
        Thread.sleep(20);
    }

    /** A key pressed and released, then a few frames. */
    static void press(int keyCode) throws Exception {
        for (int i = 0; i < 100 && (GameScreen.actionPending || GameScreen.frameCounter > 0); i++)
            paint();
        screen.keyPressed(keyCode);
        Thread.sleep(60);
        screen.keyReleased(keyCode);
        for (int i = 0; i < 100 && GameScreen.actionPending; i++)
            paint();
        frames(5);
    }

    /** A key once nothing (a toast, a monster's line, a script) waits on the player, since those take keys first. */
    static void key(int code) throws Exception {
        for (int i = 0; i < 300 && !idle(); i++)
            paint();
        press(code);
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++)
            paint();
    }

    /** From the start to play (state 2) on the first map through the main menu's first entry, with no save: a new game. */
    static GameScreen newGame() throws Exception {
        start();
        waitState(-1);
        press(-7);
        waitState(1);
        press(-5);
        press(-5);
        settle();
        return screen;
    }

    /** Presses FIRE through banners, dialogue and texts until play (state 2) takes keys again. */
    static void settle() throws Exception {
        for (int i = 0; i < 400 && !(GameScreen.screenState == 2 && idle()); i++) {
            if (GameScreen.screenState == 15 || !idle())
                press(-5);
            paint();
        }
        waitState(2);
    }

    /** True when no dialogue, text or script waits on the player. */
    static boolean idle() {
        return screen.pendingEvents.size() == 0 && Toast.list.size() == 0 && EventQueue.events.size() == 0 && GameScreen.scriptLines.size() == 0;
    }

    /** Paints frames until the screen state is the one given, or fails after about five seconds. */
    static void waitState(int state) throws Exception {
        for (int i = 0; i < 250 && GameScreen.screenState != state; i++)
            paint();
        if (GameScreen.screenState != state)
            throw new AssertionError("screen state " + GameScreen.screenState + ", expected " + state);
    }

    /**
     * The host has no "sms" protocol, so every send fails. A test that needs a send to go through gives the host one,
     * for itself alone: each message sent from then on is added to the returned list as "address text". The host's
     * classes are out of the game's class loader's sight, so they are reached through its parent.
     */
    static Vector acceptSms() throws Exception {
        final Vector sent = new Vector();
        ClassLoader host = Emulator.class.getClassLoader().getParent();
        Class delegate = host.loadClass("org.microemu.microedition.io.ConnectorDelegate");
        Object connector = Proxy.newProxyInstance(host, new Class[] {delegate}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, final Object[] args) {
                return new MessageConnection() {
                    final StringBuffer text = new StringBuffer();

                    public Message newMessage(String type) {
                        return new TextMessage() {
                            public void setPayloadText(String payload) {
                                text.append(payload);
                            }
                        };
                    }

                    public void send(Message message) {
                        sent.addElement(args[0] + " " + text);
                    }

                    public void close() {
                    }
                };
            }
        });
        host.loadClass("org.microemu.microedition.ImplFactory").getMethod("registerGCF", String.class, Object.class).invoke(null, "sms", connector);
        return sent;
    }
}
