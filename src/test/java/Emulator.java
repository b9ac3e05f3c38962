import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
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
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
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
        /**
         * The class as compiled, kept for computeTestMethods, since JUnit is handed the rewritten
         * class.
         */
        private static Class original;

        public Runner(Class test) throws Exception {
            // Nothing may run before super, so the class is remembered inside the argument.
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
            // Record stores in memory: each run starts with no save.
            params.add("--rms");
            params.add("memory");
            new Common(context).initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
            MIDletClassLoader loader = new MIDletClassLoader(Runner.class.getClassLoader());
            // These MicroEmulator classes are left unrewritten by the game's loader.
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
            // The Emulator the test calls comes from the game's loader and may be a class apart
            // from this one, so its fields are reached by reflection.
            java.lang.reflect.Field field = loader.loadClass("Emulator").getDeclaredField("midlet");
            field.setAccessible(true);
            field.set(null, midlet);
            field = loader.loadClass("Emulator").getDeclaredField("painted");
            field.setAccessible(true);
            final Runnable painted = (Runnable) field.get(null);
            // Each host repaint runs that Emulator's painted hook, on the host's thread.
            component.addDisplayRepaintListener(new DisplayRepaintListener() {
                public void repaintInvoked(MutableImage image) {
                    painted.run();
                }
            });
            return loader.loadClass(test.getName());
        }

        /** The rewriting drops annotations: the @Test methods are read from the class as the build compiled it. */
        protected List<FrameworkMethod> computeTestMethods() {
            List<FrameworkMethod> methods = new ArrayList<FrameworkMethod>();
            for (FrameworkMethod method : new TestClass(original).getAnnotatedMethods(Test.class))
                try {
                    // Test methods take no arguments, so the name alone finds each one in the
                    // rewritten class.
                    methods.add(new FrameworkMethod(getTestClass().getJavaClass().getMethod(method.getName())));
                } catch (NoSuchMethodException e) {
                    throw new IllegalStateException(e);
                }
            return methods;
        }
    }

    static XMidlet midlet;
    static GameScreen screen;
    /** The screen states the game has painted, each once in a row: ",0,-1,1,11,15,5,2". */
    static String states = "";
    private static long since;

    /** Starts XMidlet once per test class and returns its GameScreen. */
    static synchronized GameScreen start() throws Exception {
        if (screen != null)
            return screen;
        // startApp is called directly; the loop waits until the game's screen is current.
        midlet.startApp();
        while (waiting(!(Display.getDisplay(midlet).getCurrent() instanceof GameScreen)));
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        return screen;
    }

    /** Run after each paint, on the host's thread. */
    private static final Runnable painted = new Runnable() {
        public void run() {
            // A state repeated across paints is recorded once; a return to an earlier state after
            // another is recorded again.
            if (!states.endsWith("," + GameScreen.screenState))
                states += "," + GameScreen.screenState;
        }
    };

    /**
     * For `while (Emulator.waiting(notYet));`: sleeps 20 ms and answers true while notYet holds, for at most 30 s in a row,
     * far above what a quiet machine needs; the assert after the loop tells. Not for a loop whose body waits too.
     */
    static boolean waiting(boolean notYet) throws InterruptedException {
        // since is shared by all callers, which is why two waits must not nest.
        long now = System.currentTimeMillis();
        if (since == 0)
            since = now;
        if (!notYet || now - since > 30000) {
            // Cleared on every false answer, so the next loop gets its own 30 s.
            since = 0;
            return false;
        }
        Thread.sleep(20);
        return true;
    }

    /** Waits until the game has painted count whole frames more; GameScreen.animFrame counts each paint that ran to its end, so this fails when paint throws. */
    static void frames(int count) throws Exception {
        // The +1 skips the frame already in progress. Example: animFrame 7, count 1, waits for 9.
        int end = GameScreen.animFrame + count + 1;
        while (waiting(GameScreen.animFrame < end));
        assertTrue("a paint stopped short", GameScreen.animFrame >= end);
    }

    /** A key pressed, held until the game thread has taken it, released, then a frame. */
    static void press(int keyCode) throws Exception {
        while (waiting(GameScreen.actionPending || GameScreen.frameCounter > 0));
        screen.keyPressed(keyCode);
        while (waiting(GameScreen.actionPending));
        screen.keyReleased(keyCode);
        frames(1);
    }

    /** A key once nothing (a toast, a monster's line, a script) waits on the player, since those take keys first. */
    static void key(int code) throws Exception {
        while (waiting(!idle()));
        press(code);
    }

    /** From the start to play (state 2) on the first map through the main menu's first entry, with no save: a new game, its monsters standing still. Once a game is on, that game. */
    static GameScreen newGame() throws Exception {
        start();
        // A hero in party[0] means a game is on; it is returned without being reset.
        if (GameScreen.party[0] != null)
            return screen;
        mainMenu();
        press(-5);
        settle();
        calm();
        return screen;
    }

    /** From the start, "No" to music, to the main menu's list. */
    static void mainMenu() throws Exception {
        start();
        // State -1 asks about music: the right soft key answers No, then FIRE picks the main
        // menu's first entry.
        waitState(-1);
        press(-7);
        waitState(1);
        press(-5);
    }

    /** Each roll of the game its lowest until BaseCanvas.random is set anew: every chance taken, every range at its start. */
    static void lowestRolls() {
        // Only nextInt() is replaced; a roll drawn through any other method of Random is left
        // unchanged.
        BaseCanvas.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
    }

    /** The monsters on the map stand still. */
    static void calm() {
        // toArray copies the Vector in one synchronized step, so the game thread changing sprites
        // cannot disturb the loop.
        Object[] all = GameScreen.sprites.toArray();
        for (int i = 1; i < all.length; i++)
            if (all[i] instanceof Fighter && ((Fighter) all[i]).role == 1)
                ((Fighter) all[i]).aiEnabled = 0;
    }

    /** A live monster on the map, or null. */
    static Fighter monster() {
        Object[] all = GameScreen.sprites.toArray();
        for (int i = 1; i < all.length; i++)
            if (all[i] instanceof Fighter && ((Fighter) all[i]).role == 1 && !((Fighter) all[i]).dead)
                return (Fighter) all[i];
        return null;
    }

    /** Through banners, loading, dialogue and texts until play (state 2) takes keys again. */
    static void settle() throws Exception {
        // At most 100 rounds; the assert reports a game that never returns to play.
        for (int i = 0; i < 100 && !(GameScreen.screenState == 2 && idle()); i++)
            talkOut();
        assertEquals(2, GameScreen.screenState);
    }

    /** True when dialogue, a text or a popup waits on a key (and takes it, whatever the screen). */
    static boolean talking() {
        return screen.pendingEvents.size() > 0 || Toast.list.size() > 0 || EventQueue.events.size() > 0;
    }

    /** True when no dialogue, text or script waits on the player. */
    static boolean idle() {
        return !talking() && GameScreen.scriptLines.size() == 0;
    }

    /** Waits until the screen state is the one given. */
    static void waitState(int state) throws Exception {
        while (waiting(GameScreen.screenState != state));
        assertEquals(state, GameScreen.screenState);
    }

    /** A frame, then frames until no script runs, pressing FIRE on each line of dialogue, text or popup (never on play, where it would act). */
    static void talkOut() throws Exception {
        frames(1);
        // FIRE is pressed only while something talks; otherwise frames pass, so no key reaches
        // play.
        for (int i = 0; i < 500 && !idle(); i++)
            if (talking())
                press(-5);
            else
                frames(1);
        assertTrue(idle());
    }

    /** Frames until the choice menu (state 32), pressing FIRE on each line of dialogue before it, then picks its entry n. */
    static void choose(int n) throws Exception {
        for (int i = 0; i < 200 && GameScreen.screenState != 32; i++)
            if (talking())
                press(-5);
            else
                frames(1);
        assertEquals(32, GameScreen.screenState);
        for (int i = 0; i < n; i++)
            press(-2);
        press(-5);
    }

    /** Waits for the stage-result panel, then FIRE, which it reads while held as it paints: once to skip the counting, once to close. */
    static void closeResultPanel() throws Exception {
        while (waiting(!GameScreen.showResult || screen.resultTimer <= 10));
        for (int i = 0; i < 20 && GameScreen.showResult; i++) {
            // Held over two frames, since the panel reads the key while it paints.
            screen.keyPressed(-5);
            frames(2);
            screen.keyReleased(-5);
        }
        assertFalse(GameScreen.showResult);
    }

    /** Holds a direction key (arrow or 2/4/6/8) until the hero's x (left/right) or y (up/down) has passed the target. */
    static void walk(int key, int target) throws Exception {
        // Up, down, 2 and 8 move along y; up, left, 2 and 4 lower the coordinate, so back flips
        // the comparison. Example: going left from x 88 to 80, it waits while -x < -80.
        boolean y = key == -1 || key == -2 || key == 50 || key == 56;
        int back = key == -1 || key == -3 || key == 50 || key == 52 ? -1 : 1;
        while (waiting(GameScreen.frameCounter > 0)); // a key pressed then is dropped
        screen.keyPressed(key);
        while (waiting((y ? hero().worldY : hero().worldX) * back < target * back));
        screen.keyReleased(key);
        assertTrue(hero().worldX + "," + hero().worldY, (y ? hero().worldY : hero().worldX) * back >= target * back);
        frames(1);
    }

    /** Stands the hero below the NPC whose talk script is the one named, presses FIRE once the NPC is in reach, and picks entry n of its menu. */
    static void ask(String name, int entry) throws Exception {
        Fighter npc = script(name);
        hero().worldX = npc.worldX;
        // 12 pixels below the NPC, then a wait until the game selects it.
        hero().worldY = npc.worldY + 12;
        while (waiting(GameScreen.sprites.indexOf(npc) != GameScreen.selectedIndex));
        key(-5);
        choose(entry);
    }

    static Fighter hero() {
        return GameScreen.party[0];
    }

    /** The NPC whose talk script is the one named. */
    static Fighter script(String name) {
        Object[] all = GameScreen.sprites.toArray();
        for (int i = 0; i < all.length; i++)
            if (all[i] instanceof Fighter && name.equals(((Fighter) all[i]).scriptName))
                return (Fighter) all[i];
        return null;
    }

    /** How many of the item the bag holds. */
    static int count(int item) {
        int n = 0;
        // An item can sit in several entries, as two swords do, so the counts are summed.
        for (int i = 0; i < GameScreen.itemList.size(); i++)
            if (((Effect2) GameScreen.itemList.elementAt(i)).id == item)
                n += ((Effect2) GameScreen.itemList.elementAt(i)).count;
        return n;
    }

    /**
     * The host has no "sms" protocol, so every send fails. A test that needs a send to go through gives the host one,
     * for itself alone: each message sent from then on is added to the returned list as "address text". The host's
     * classes are out of the game's class loader's sight, so they are reached through its parent.
     */
    static Vector acceptSms() throws Exception {
        // A Vector, since the game thread may add to it.
        final Vector sent = new Vector();
        ClassLoader host = Emulator.class.getClassLoader().getParent();
        Class delegate = host.loadClass("org.microemu.microedition.io.ConnectorDelegate");
        // Every call on the delegate, whatever the method, returns a fresh connection and takes
        // its first argument as the address.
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
        // Registered under "sms" only for the host behind this test's loader.
        host.loadClass("org.microemu.microedition.ImplFactory").getMethod("registerGCF", String.class, Object.class).invoke(null, "sms", connector);
        return sent;
    }
}
