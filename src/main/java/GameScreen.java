/*
 * Runs the game's canvas and frame loop. A thread started in the constructor calls run() about
 * every 80 ms; run() hands any queued key to handleKey, updates the player, monster AI and camera
 * while screenState is 2, and repaints through serviceRepaints so paint() finishes before the next
 * frame starts. The static screenState chooses what paint and handleKey do, and each menu or
 * dialog keeps the screen to return to in its returnState. Game flow comes from script files:
 * runScript loads their lines into scriptLines, and paint calls runScriptLines once a frame to run
 * the next command, while busyFlag, pausedState and open dialogs hold the script until they end.
 * Maps are read from big-endian resources, and saves and settings go to RMS record stores in a
 * fixed field order that the load methods read back.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static so the static helpers and script commands can reach it. It is touched
 * from run() on the game thread and from paint() and the input callbacks; paint is reached from
 * run through serviceRepaints.
 */
public final class GameScreen extends BaseCanvas implements Runnable {

    /**
     * Holds the screenState that hideNotify saved before switching to the paused screen 29; any
     * key on that screen restores it in handleKey.
     */
    static int scrollOffset = -10;
    /**
     * Main menu labels; handleCommand maps cursor 0 to 5 to new game, continue, help, about,
     * options and exit in this order.
     */
    static final String mainMenuItems[] = {
        "Start Game", "Continue", "Game Help", "Game On", "Game Setup", "Exit Game"
    };
    /**
     * Tabs of the in-game menu. paintMenuScreen uses cursor + 1 as the tab number 1 to 5 and as
     * the sprite action of the menu frame.
     */
    static final String[] tabNames = {"Status", "Item", "Skills", "Task", "System"};
    /**
     * In-game system menu; handleCommand treats index 0 as back to game, 1 as back to town, 2 as
     * save, 3 as setup, 4 as help and 5 as back to the main menu.
     */
    static final String[] menuItems = {
            "Back to Game", "Back to Town",
            "Save Game",    "Game Setup",
            "Game Help",    "Back to Menu"
    };
    /**
     * Each menu and dialog below is built when its screen opens and set to null when it closes.
     * handleKey and paint test them for null, and the opener stores the screenState to return to
     * in their returnState.
     */
    static Menu mainMenu;
    static Menu itemMenu;
    static Menu gameMenu;
    static Menu loadList;
    static Menu upgradeMenu;
    static Menu confirmMenu2;
    static Menu helpPanel;
    static Menu skillMenu;
    static Menu gameWorld;
    static Menu dialogWidget;
    static Menu equipMenu;
    static Menu confirmMenu;
    static Dialog aboutDialog;
    static Dialog dialogInfo;
    static Dialog centerPanel;
    static Dialog rightPanel;
    /**
     * Image strips. backgroundImage is the tile sheet of the current scene map, the four num
     * images are digit strips read by drawText, and iconImage holds the grade overlays drawn with
     * drawImageClipped frames 0 and 1.
     */
    static Image backgroundImage;
    static Image barImage;
    static Image digitSheet;
    static Image digitFont;
    static Image barImage2;
    static Image iconImage;
    // variables
    static Vector sprites = new Vector();
    /**
     * Lines of the running script, each a three-digit command id followed by comma-separated
     * arguments; messageIndex points at the next line to run.
     */
    static Vector scriptLines = new Vector();
    /**
     * Script variables as Marker objects with a name, value and extra. saveGame writes the value
     * and extra of each by position and loadGame reads them back into the existing list, so the
     * variables must be created in the same order before a load.
     */
    static Vector markers = new Vector();
    /**
     * The inventory of Effect2 items. refreshInventory keeps it sorted by id, and the bag grid
     * indexes it directly.
     */
    static Vector itemList = new Vector();
    /**
     * Path cache for loadImageCached: entryNames[i] and entryImages[i] pair up for i below
     * entryCount. resetMapState replaces both arrays with empty ones of maxEntries slots.
     */
    static byte entryCount;
    static byte maxEntries = 40;
    static String entryNames[] = new String[maxEntries];
    static Image entryImages[] = new Image[maxEntries];
    /**
     * Count of filled slots in the ImageLoader cache (itemNames and resources) that
     * loadResourceCached searches; it plays the same part as entryCount.
     */
    static byte cursorMode;
    static final byte maxResources = maxEntries;
    static String itemNames[] = new String[maxResources];
    static ImageLoader resources[] = new ImageLoader[maxResources];
    /**
     * Selects the current screen: -1 music prompt, 0 logos, 1 main menu, 2 gameplay, 5 loading, 6
     * about, 7 sound options, 11 start of loading, 15 intro, 22 SMS confirmation, 25 scrolling
     * help text and 29 paused. The other values are gameplay with a menu or panel open on top.
     */
    static byte screenState;
    /**
     * Screen to go back to from the sound options, the skill tab, the scrolling help text and the
     * intro.
     */
    static byte prevScreen;
    /**
     * Frame count raised once per paint. Blinking arrows and overlays use animFrame % 2, and
     * slower cycles use larger moduli.
     */
    static int animFrame;
    /**
     * Index in party of the unit that input, the arrow sprite and the trigger checks use.
     */
    static int selectedIndex2;
    /**
     * Three party fighters made by resetMapState; only party[0] is added to sprites and can act at
     * first.
     */
    static Fighter[] party = new Fighter[3];
    /**
     * The pet fighter of type extraMemberId; it is in sprites only while extraMemberActive is
     * true.
     */
    static Fighter extraMember;
    static boolean extraMemberActive;
    static boolean battleEnded;
    static int turnCounter;
    /**
     * Equipment slots. applyItem puts an item of type t (4 to 13) in slot t - 4, and saveGame
     * writes -1 for an empty slot.
     */
    static Effect2[] effects = new Effect2[10];
    static int selectedSlot = -1;
    /**
     * Flag words for setFlag and getFlag, 30 flags per int. resetMapState makes five words filled
     * with Integer.MAX_VALUE, so all 150 flags start set.
     */
    static int[] counters;
    static String currentMapName;
    /**
     * Frames left to show currentMapName in the top-right corner; resetState sets it to 20.
     */
    static int messageTimer;
    /**
     * Path of the script that is written first in a save record. Continuing a game runs it, and
     * resetState replaces it with defaultMusicTrack when that is set.
     */
    static String firstMusicPath = "/1.ms";
    static String currentMap;
    /**
     * Set by runScript to the script path when fileName.substring(1, dot - 1) parses as a number
     * (for "/12.ms" that part is "1"); otherwise it stays null.
     */
    static String defaultMusicTrack = firstMusicPath;
    /**
     * Return script set by command 63. While it is non-null saving is refused, and "Back to Town"
     * or closing the result panel reloads the world map and runs it.
     */
    static String lastText;
    /**
     * Whether music plays; chosen on the prompt screen and toggled on the sound options screen.
     */
    static boolean autoPlay;
    /**
     * Kept between 0 and 100 in steps of 10 by adjustVolume and stored with the settings.
     */
    static int volume = 100;
    static MusicPlayer bgmPlayer;
    static int gold;
    /**
     * Count of enemies still to defeat on the current map. spawnSprite, spawnNpc and spawnRandom
     * raise it, handleDefeat lowers it and ends the map or wave at zero, and enterMap resets it.
     */
    static int cameraY;
    static int zoomLevel;
    static Sprite portraitSprite;
    /**
     * Arrow drawn over the controlled unit while dataLoaded is true.
     */
    Sprite ptSprite;
    Sprite bgSprite;
    Sprite mainMenuSprite;
    static Sprite menuSprite;
    Sprite armSheet;
    Image backImage;
    Image backdropImage;
    MessageBox2 messageBox = new MessageBox2();
    Image logoImages[];
    /**
     * Rows of /buy.dat; column 0 holds the names listed in the SMS purchase menu.
     */
    GameData buyData;
    /**
     * Helper object from the SMS payment library used by the purchase flow. Its methods supply the
     * message count, the figures shown in the confirmation and the arguments passed to
     * DeviceInfo.sendSms. It stays null when creating it throws.
     */
    static com.downjoy.j2me.smspack.util.a smsHelper;
    /**
     * Index in sprites of the talkable NPC (role 3) or box (role 4) next to the controlled unit,
     * set every gameplay frame by findHoveredSprite; -1 when there is none. The fire key acts on
     * it.
     */
    static int selectedIndex = -1;
    /**
     * Last pointer position: actionDelay holds x and pointerY holds y, and both are read by
     * isPointerInRect.
     */
    static int actionDelay;
    static int pointerY;
    /**
     * keyPressed stores the key in labelLine and sets actionPending. run() then calls handleKey
     * with it on the game thread and clears the flag.
     */
    static boolean actionPending;
    static int labelLine;
    /**
     * While this is above zero keyPressed ignores keys. run() lowers it by one each frame, so
     * setting it to 10 blocks input for about ten frames.
     */
    static int frameCounter;
    /**
     * Set by script command 42. It blocks key actions, the fire key and monster AI while true.
     */
    static boolean busy = false;
    int actionType;
    /**
     * Step of the basic attack combo: 0 after the first swing, raised to 3 by repeated fire
     * presses. hitFlag and attackType are reset or set with each step.
     */
    static byte comboStep;
    static byte hitFlag;
    static byte attackType;
    /**
     * advancePhase turns animStep 1 into 2 and resets the leader's frame counter.
     */
    static byte animStep;
    /**
     * Frames spent holding skill 1. advancePhase raises it while castingSpell is true and starts a
     * one-pixel shake lasting 1 frame after 12 frames, and 2 frames after 24.
     */
    static int damageTotal;
    static int killCount;
    static int comboCount;
    /**
     * True from starting skill 1 until the key with code 49 is released or the pointer lifts;
     * advancePhase counts frames while it holds.
     */
    static boolean castingSpell;
    static byte frameIndex;
    static boolean isBlocked;
    static byte pressCount;
    /**
     * When true and no portrait sequence runs, the fire key starts the special (battleTurn 1)
     * instead of a normal attack; the sequence and the result panel clear it.
     */
    static boolean mapLoaded;
    /**
     * Charge of the skill bar, drawn as a fill of actionTimer percent of the bar width and
     * blinking at 100. It is saved with the game and reset to 0 when the special starts.
     */
    static int actionTimer;
    Image rankImage;
    /**
     * drawSplash shows gainAmount in large digits for gainTimer frames.
     */
    static int gainTimer;
    static int gainAmount;
    static int coins;
    /**
     * Targets that the result panel counts up to; the shown fields rise by one per frame until
     * they reach them.
     */
    static int rewardExp;
    static int rewardGold;
    static int rewardKills;
    /**
     * Values currently displayed on the result panel; the first fire press sets them to their
     * targets at once.
     */
    int shownExp;
    int shownGold;
    int shownKills;
    int shownScore;
    /**
     * Score of the current map run. handleDefeat raises it by a third of each enemy's exp (a half
     * with double exp), and it is added to the leader's exp when the result panel closes.
     */
    int rewardScore;
    /**
     * Per-skill arrays sized by the skill table's row count; useSkill refuses skill n while
     * cooldowns[n - 1] is above zero.
     */
    static int cooldowns[];
    static int attackPower[];
    /**
     * Level of each skill, shown in the skill tab; resetMapState sets every entry to 1 and each
     * upgrade adds one.
     */
    static int[] classIds;
    static int experience2[];
    /**
     * Points spent on skill upgrades; each level gained brings three.
     */
    static int skillPoints;
    static int itemCount;
    Image groundImage;
    /**
     * Selected skill in the skill tab, numbered from 1 to the skill table's row count.
     */
    int cursorSlot;
    Sprite battleLayer;
    /**
     * While set, paint adds a "/sk3" effect near the leader every 8 frames until menuDepth passes
     * a duration of Database.table.getValue(7, 11) plus 6 per level of skill 7.
     */
    static boolean pauseFlag;
    static int menuDepth;
    /**
     * Step in pixels of the portrait slide in paintSlide; -1 means it is set from the portrait
     * width on the next frame.
     */
    static int lastKey = -1;
    /**
     * Left edge of the leader's portrait; screenWidth means it is off screen.
     */
    static int portraitX = BaseCanvas.screenWidth;
    /**
     * Phase of the special move's portrait sequence: -1 idle, 1 sliding in, 2 waiting for the
     * flash to end and 3 sliding out.
     */
    static int battleTurn = -1;
    String currentPath = "";
    /**
     * Messages already sent toward the purchase in progress. It is saved in the settings after
     * every message so an interrupted purchase continues where it stopped, and it is reset to 0
     * once the purchase completes.
     */
    static int experience;
    /**
     * One entry per purchase option, set to 1 once bought and stored with the settings.
     * handleDefeat doubles exp when entry 2 is 1, and scripts read entry 0 as &buy0.
     */
    static int[] buyCounts = new int[10];
    /**
     * Copies of the loaded scroll offset and leader position, down to savedMapDir. loadGame fills
     * them and resetState applies them once after a continue.
     */
    int hudAlpha;
    int fadeLevel;
    int savedMapX;
    int savedMapY;
    int savedMapZ;
    int attackFrame;
    int savedMapDir;
    /**
     * Last position and size reported by the Camera, copied in drawMap and written to the save
     * record.
     */
    int knockback;
    int animFrame2;
    int poseIndex;
    int cameoTimer;
    /**
     * Set when loadGame succeeds; resetState uses it once to restore the saved position and then
     * clears it.
     */
    boolean canExit;
    /**
     * drawFlash draws flashImage at flashX, flashY on every other frame until flashTimer runs out;
     * drawDamageNumbers also draws this image.
     */
    static Image flashImage;
    static boolean flashActive;
    static int flashTimer;
    static int flashX;
    static int flashY;
    /**
     * drawBorder draws borderImage in the four corners while borderActive is set or animTimer is
     * above zero.
     */
    static Image borderImage;
    static boolean borderActive;
    static int animTimer;
    /**
     * drawTiles covers the screen with groundImage2 while iconVisible is set, which paintSlide
     * does during the special, or while tileTimer is above zero.
     */
    static Image groundImage2;
    static boolean iconVisible;
    static byte tileTimer;
    /**
     * drawFade fills the screen black and white in turn for fadeTimer frames.
     */
    static boolean fadeActive;
    static byte fadeTimer;
    /**
     * False while the main menu shows "Press any key"; the first key sets it, and later keys reach
     * the menu.
     */
    boolean dialogOpen;
    /**
     * kills is the letter raised in the "Press any key" wave; hits is the logo shown, and misses
     * counts the frames of the logo screen.
     */
    int kills;
    int hits;
    int misses;
    /**
     * The logo screen lasts speedMul * 20 frames.
     */
    int speedMul = 1;
    /**
     * Skill description in the skill tab, rebuilt when the selection changes.
     */
    MessageBox dialogBox;
    static Sprite helpSprite;
    static boolean helpVisible;
    /**
     * Floating damage numbers, each an int[] of {x, y, amount, rise, marked} in world coordinates.
     */
    static Vector damageNumbers = new Vector();
    Image brImages[];
    /**
     * Enemy whose HP bar drawTargetBar shows; resetState clears it.
     */
    static Fighter focusPlayer;
    /**
     * Level cap; calcExpNeeded and levelUp clamp the level to it.
     */
    int maxLevel = 200;
    /**
     * A value of 1 holds the script and monster AI. Commands that wait for a dialog, toast, menu,
     * scroll or delay set it, and the code that ends the wait sets it back to 0.
     */
    static int busyFlag;
    static int messageIndex;
    /**
     * Lines picked at random by randomCuckooQuote.
     */
    public static String cuckooQuotes[] = {
        "Master .. I love you!", "Cuckoo .. quack!", "Master..!", "Goo. really want to rest wow!", "Quack .. tired of flying!"
    };
    /**
     * Lines a monster may say when its AI picks a new behaviour.
     */
    public static String monsterEmotion[] = {
        "Amazing!", "Dont go near!", "Uh uh! Ah!", "Kill!", "\u4F60\u60F3\u6211\u6B7B\u554A!"
    };
    /**
     * Horizontal distance from the leader beyond which the follow behaviours call dash.
     */
    public int monster_pause = 80;
    /**
     * drawMarkupText parses its text only when it differs from lastText2. digitChars then holds
     * the text with the markup removed, and digitWidths holds the colour of each character, or -1
     * for the default colour.
     */
    static String lastText2 = "";
    static char digitChars[] = "0".toCharArray();
    static int digitWidths[];
    /**
     * Markup characters: '{' opens a coloured span, optionally followed by a palette digit, '}'
     * closes it, and '#' replaces that digit so it is stripped along with the braces.
     */
    static char markerChars[] = {
        '{', '}', '#'
    };
    /**
     * Colours picked by the digit after '{'; entry 0 is used for a span without a digit.
     */
    static int colorPalette[] = {
        16739328, 851712, 16773120, 16773120, 16711680, 15395559, 9551817, 9469116, 16646383, 16691200,
        7863838, 11693054, 6804973, 11439787, 13875617, 6672368, 16247808, 9803157
    };
    /**
     * Tips. enterMap picks one at random, and the loading screen shows it wrapped as choices.
     */
    String helpTexts[] = {
        "Skill Upgrade - increase attack power and delay of time", "Set only the full collection after an effect", "Monster will be a variety of attributes, can be lifted with the corresponding solution", "Near the mine, there's a strange bat. ...", "When down and severely damaged, press 5 the opposite to avoid.", "After the entry, experiences rewards is richer", "Destruction of the scene elements can be accumulated anger", "Avoids in the scene the mire, punctures with the dark night of stove", "Enhance Equipment - reduces damage", "Enhance Arm - Increases attack"
    };
    int helpIndex = 0;
    /**
     * Lines drawn in the middle of the loading screen by drawProgressBar.
     */
    String[] choices;
    /**
     * Camera push started by skill 1: animType is direction 2 or 3, scrollSpeed is the number of
     * pixels per frame, and updateScroll runs the push while animActive is set.
     */
    byte animType;
    int scrollSpeed;
    boolean animActive;
    /**
     * Tile size and visible tile counts of the scene map, read or derived in loadMapFile.
     */
    static int tileWidth;
    static int tileHeight;
    static int columnsOnScreen;
    static int minY;
    // scroll
    static int scrollX;
    static int scrollY;
    /**
     * mapColumns holds the map's row count and mapCols its column count, as loadMapFile reads them
     * into spriteData[mapColumns][mapCols].
     */
    static int mapColumns;
    static int mapCols;
    boolean autoRepaint = true;
    Camera battleHandler;
    int panelX;
    int panelY;
    int panelSpeed;
    static boolean showResult;
    int resultTimer;
    int minimapTileWidth;
    int minimapTileHeight;
    int minimapRows;
    int minimapColumns;
    int currentMapId;
    int mapDataPos;
    boolean showMinimap;
    Image minimapImage;
    Image bossMarker;
    Image npcMarker;
    static Vector cacheList = new Vector();
    String[] pointStates;
    static byte[] mapData;
    static byte[][] minimapLayer;
    static byte[][] minimapFlags;
    static byte[][] spriteData;
    static byte[][] animData;
    static byte mapBytes[];
    static int sceneDataPos;
    static Vector eventQueue = new Vector();
    static boolean dataLoaded;
    static boolean dataSaved;
    static boolean[] tileBlocked;
    static String dialogText;
    static boolean commandPending;
    int fuel;
    static Sprite combatPanel;
    int hpBarX;
    int hpBarY;
    Menu enhanceMenu;
    Dialog confirmDialog;
    private static final int EFFECT_RAIN_DOWN = 0;
    private static final int EFFECT_RAIN_UP = 1;
    Vector effectParticles = new Vector();
    boolean effectActive;
    int effectMode;
    Image effectImage;
    static int shakeFrame;
    static int shakeDuration;
    static boolean isShaking = false;
    static int shakeAmount;
    // Full-screen fill colour; -1 means no fill
    int screenColor = -1;
    public static int wingAttack;
    public static int armorDefense;
    Menu buyMenu;
    Menu buyMenu2;
    static Vector boxList = new Vector();
    static int rewardIndex = -1;
    int unlockLevels[] = {
        0, 4, 6, 7, 13, 17, 18, 22, 26, 31, 
        35, 36, 38, 39, 42, 43, 48, 49, 51, 52, 
        53, 54, 56, 58, 59, 61, 62, 63, 64, 65, 
        66, 68, 69, 70, 71, 72, 73, 74, 75, 76, 
        77, 78, 81, 82, 83, 84, 85, 87, 88, 89, 
        90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 
        100, 101
    };
    static boolean monstersFrozen;
    int targetX;
    int targetY;
    int enemiesLeft;
    boolean scrolling;
    int moveCount;
    int mapWidth;
    int mapHeight;
    int bossHp;
    boolean bossActive;
    Menu bossMenu;
    static Dialog bossSet;
    static int bossWave;
    int bossPhase;
    static int coins2;
    static int evalId;
    int extraMemberId = 3;
    static boolean comboReady;
    static boolean blinkActive;
    static int comboKey;
    static int blinkTimer;
    static int lastDirKey;
    boolean pausedState;
    int cursorX;
    public String helpText;
    public int helpScroll;
    Vector pendingEvents = new Vector();
    String dialogText2;
    public String dialogTitle;
    boolean introActive;
    boolean exitRequested;
    int introOffset = 0;
    int introTicks = 0;
    public boolean introFinished;

    // Main game canvas: menus, image and resource caches, touch and key input.

    public GameScreen() {
        DeviceInfo.init();
        bgmPlayer = new MusicPlayer("/b1.mid");
        barImage = loadImage("/num-1.png");
        digitSheet = loadImage("/num-2.png");
        digitFont = loadImage("/num-3.png");
        barImage2 = loadImage("/num-4.png");
        iconImage = loadImage("/pew.png");
        runScript("/a.ms");
        buyData = new GameData("/buy.dat");
        Fighter.loadData("/sprite.dat");
        StatusEffect.loadData("/exception.dat");
        Effect2.loadData("/goods.dat");
        Database.loadData("/skill.dat");
        Registry.loadData("/mission.dat");
        for (int i = 0; i < Registry.table.rowCount; i++)
            addVariable((new StringBuffer("M")).append(i).toString(), 0);

        itemCount = Database.table.rowCount;
        cooldowns = new int[itemCount];
        attackPower = new int[itemCount];
        classIds = new int[itemCount];
        experience2 = new int[itemCount];
        ptSprite = new Sprite("/pt.png", "/pt.act", 0);
        if (portraitSprite == null)
            portraitSprite = new Sprite("/zi.png", "/zi.act", 0);
        if (brImages == null) {
            brImages = new Image[7];
            for (int i = 0; i < brImages.length; i++)
                brImages[i] = loadImage((new StringBuffer("/br")).append(i + 1).append(".png").toString());

        }
        clearInputFlags();
        if (DeviceInfo.logoCount > 0) {
            logoImages = new Image[DeviceInfo.logoCount];
            for (int i = 0; i < DeviceInfo.logoCount; i++)
                logoImages[i] = createImageSafe((new StringBuffer("/logo")).append(i + 1).append(".png").toString());

            screenState = 0;
        } else {
            screenState = -1;
        }
        loadSettings();
        Thread thread;
        (thread = new Thread(this)).start();
        if (autoRepaint)
            Image.createImage(BaseCanvas.screenWidth + tileWidth * 2, BaseCanvas.screenHeight + tileHeight * 2);
        autoPlay = false;
        try {
            smsHelper = com.downjoy.j2me.smspack.util.b.a("APP_ID_1", "APP_ID_2", "APP_ID_3", "APP_ID_4", "APP_ID_5");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void clearInputFlags() {
        BaseCanvas.rightKey = false;
        BaseCanvas.leftKey = false;
        BaseCanvas.downKey = false;
        BaseCanvas.upKey = false;
    }

    private void showMainMenu() {
        buildMainMenu();
        screenState = 1;
    }

    private static void clearSprites() {
        resetMapState();
        clearCaches();
        sprites.removeAllElements();
        scriptLines.removeAllElements();
        party[0] = null;
        party[1] = null;
        party[2] = null;
    }

    private void buildMainMenu() {
        mainMenu = new Menu(0, 0, null, mainMenuItems, 1);
        mainMenu.setShowFrame(false);
        mainMenu.setShowBackground(false);
        mainMenu.setShowTitle(false);
        if (backdropImage == null)
            if (BaseCanvas.screenWidth <= 208) {
                backdropImage = loadImage("/main208.png");
                if (backdropImage == null)
                    backdropImage = loadImage("/main.png");
            } else {
                backdropImage = loadImage("/main.png");
                if (backdropImage == null)
                    backdropImage = loadImage("/main208.png");
            }
        mainMenuSprite = new Sprite("/mainMenu.png", "/mainMenu.act", 1);
        mainMenuSprite.frameDelay = 100;
        mainMenu.itemHeight = 25;
        mainMenu.y = BaseCanvas.screenHeight - 45;
        mainMenu.setActive(true);
        playMusicIfChanged("/b1.mid");
    }

    public static Image loadImageCached(String s)
    {
        int i = -1;
        for(int j = 0; j < GameScreen.entryCount; j++)
            if(s.equals(GameScreen.entryNames[j]))
            {
                i = j;
                break;
            }

        if(i == -1)
        {
            GameScreen.entryNames[GameScreen.entryCount] = s;
            Image image = createImageSafe(s);
            GameScreen.entryImages[GameScreen.entryCount] = image;
            GameScreen.entryCount++;
            return image;
        } else
        {
            return GameScreen.entryImages[i];
        }
    }

    public static ImageLoader loadResourceCached(String s)
    {
        for(int i = 0; i < GameScreen.cursorMode; i++)
            if(s.equals(GameScreen.itemNames[i]))
                return GameScreen.resources[i];

        byte data[];
        if((data = readResourceBytes(s)) != null)
        {
            ImageLoader loader = new ImageLoader(data);
            GameScreen.itemNames[GameScreen.cursorMode] = s;
            GameScreen.resources[GameScreen.cursorMode] = loader;
            GameScreen.cursorMode++;
            return GameScreen.resources[GameScreen.cursorMode - 1];
        } else
        {
            return null;
        }
    }

    public static Image loadImage(String s)
    {
        return createImageSafe((new StringBuffer("/image")).append(s).toString());
    }

    private static Image loadMapImage(String s)
    {
        return createImageSafe((new StringBuffer("/map")).append(s).toString());
    }

    public static Image createImageSafe(String s) {
        try {
            return Image.createImage(s);
        } catch (Exception exception) {
            System.out.println((new StringBuffer(String.valueOf(s))).append("!!").toString());
            return null;
        }
    }

    private static void findHoveredSprite()
    {
        GameScreen.selectedIndex = -1;
        int i = GameScreen.party[GameScreen.selectedIndex2].centerX() - 16;
        int j = GameScreen.party[GameScreen.selectedIndex2].centerY() - 16;
        Fighter fighter;
        int k = 1;
        do
        {
            if(k >= GameScreen.sprites.size())
                break;
            Sprite sprite;
            if((sprite = (Sprite)GameScreen.sprites.elementAt(k)).kind == 0 && ((fighter = (Fighter)sprite).role == 3 || fighter.role == 4) && rectsOverlap(i, j, 32, 32, fighter.centerX() - 8, (fighter.centerY() - 8) - 6, 16, 16))
            {
                GameScreen.selectedIndex = k;
                if(fighter.role == 3)
                    fighter.setAnimation(fighter.animName, 1);
                break;
            }
            k++;
        } while(true);
    }

    private static boolean isPointerInRect(int i, int j, int k, int l)
    {
        if(GameScreen.actionDelay >= i && GameScreen.actionDelay <= i + k && GameScreen.pointerY >= j && GameScreen.pointerY <= j + l)
            return true;
        else
            return false;
    }

    public final void pointerDragged(int i, int j)
    {
        clearInputFlags2();
        handlePointer(i, j);
    }

    public final void pointerPressed(int i, int j)
    {
        handlePointer(i, j);
    }

    private void handlePointer(int px, int py)
    {
        GameScreen.actionDelay = px;
        GameScreen.pointerY = py;
        if(isPointerInRect(0, BaseCanvas.screenHeight - 40, 40, 40))
        {
            keyPressed(6);
            return;
        }
        if(isPointerInRect(BaseCanvas.screenWidth - 40, BaseCanvas.screenHeight - 40, 40, 40))
        {
            keyPressed(7);
            return;
        }
        if(screenState == 2)
        {
            if(brImages.length >= 5 && brImages[4] != null)
            {
                int left = (BaseCanvas.screenWidth - brImages[4].getWidth()) / 2;
                int top = BaseCanvas.screenHeight - brImages[4].getHeight();
                int button = -1;
                for(int n = 0; n < 6; n++)
                {
                    if(!isPointerInRect(left + 27 + n * 26, top + 8, 26, 26))
                        continue;
                    button = n;
                    break;
                }

                if(button >= 0)
                {
                    switch(button)
                    {
                    case 0:
                        keyPressed(49);
                        return;

                    case 1:
                        keyPressed(51);
                        return;

                    case 2:
                        keyPressed(55);
                        return;

                    case 3:
                        keyPressed(57);
                        return;

                    case 4:
                        keyPressed(42);
                        return;

                    case 5:
                        keyPressed(35);
                        break;
                    }
                    return;
                }
            }
            if(isPointerInRect(BaseCanvas.screenWidth - 40, 0, 40, 40))
            {
                keyPressed(48);
                return;
            }
            if(isPointerInRect(GameScreen.party[0].mapX - 10, GameScreen.party[0].y - 20, 20, 20))
            {
                keyPressed(53);
                return;
            }
            // touch away from the player acts as a direction key
            if(Math.abs(GameScreen.party[0].mapX - px) > Math.abs(GameScreen.party[0].y - py))
            {
                if(GameScreen.party[0].mapX < px)
                {
                    keyPressed(54);
                    return;
                }
                if(GameScreen.party[0].mapX >= px)
                {
                    keyPressed(52);
                    return;
                }
            } else
            {
                if(GameScreen.party[0].y < py)
                {
                    keyPressed(56);
                    return;
                }
                if(GameScreen.party[0].y >= py)
                    keyPressed(50);
                return;
            }
        }
    }

    public final void pointerReleased(int i, int j)
    {
        if(GameScreen.castingSpell)
            GameScreen.castingSpell = false;
        clearInputFlags2();
    }

    public final void keyPressed(int i)
    {
        i = BaseCanvas.translateKey(i);
        if(GameScreen.frameCounter > 0)
            return;
        if(EventQueue.events.size() > 0)
        {
            EventQueue.handleKey(i);
            return;
        }
        if(Toast.list.size() > 0 || pendingEvents.size() > 0)
        {
            if(Toast.list.size() > 0)
            {
                Toast text;
                if((text = (Toast)Toast.list.elementAt(0)).shown < text.length)
                {
                    text.shown = text.length - 1;
                    return;
                } else
                {
                    text.finish();
                    return;
                }
            }
            if(pendingEvents.size() > 0)
            {
                processQueue(i);
                return;
            }
        }
        GameScreen.actionPending = true;
        GameScreen.labelLine = i;
        handleKeyAction(i);
    }

    private void applyToSprites(int i, String s, int j)
    {
        for(int k = 0; k < sprites.size(); k++)
        {
            Fighter fighter;
            if(j == 0)
            {
                if((fighter = (Fighter)sprites.elementAt(k)).type == i)
                    loadSpriteLinks(fighter, s);
                continue;
            }
            if((fighter = (Fighter)sprites.elementAt(k)).lastState == i)
                loadSpriteLinks(fighter, s);
        }

    }

    private static void loadSpriteLinks(Fighter fighter, String s) {
        String sArr[] = splitText(s, 9999, '&');
        for (int i = 0; i < sArr.length; i++) {
            String s2[];
            int first = parseIntOrDefault((s2 = splitText(sArr[i], 9999, '+'))[0]);
            int second = parseIntOrDefault(s2[1]);
            int pair[] = {first, second};
            fighter.links.addElement(pair);
        }
    }

    private void handleKeyAction(int i)
    {
        if(confirmMenu != null || pendingEvents.size() > 0 || pausedState || busy || bossMenu != null)
            return;
        switch(i)
        {
        case 1:
        case 50:
            BaseCanvas.upKey = true;
            break;

        case 2:
        case 56:
            BaseCanvas.downKey = true;
            break;

        case 3:
        case 52:
            BaseCanvas.leftKey = true;
            pressCount++;
            break;

        case 4:
        case 54:
            BaseCanvas.rightKey = true;
            pressCount++;
            break;

        case 5:
        case 53:
            BaseCanvas.firePressed = true;
            break;

        default:
            break;
        }
        switch(i)
        {
        case 3:
        case 4:
        case 52:
        case 54:
            // a second press of the same direction puts the player into state 8
            if(GameScreen.comboReady && GameScreen.lastDirKey == i && GameScreen.party[0] != null && GameScreen.party[0].hurtTimer == 0 && pendingEvents.size() == 0 && GameScreen.scriptLines.size() == 0)
                if(GameScreen.screenState == 2)
                    if(GameScreen.party[0].action == 0 || GameScreen.party[0].action == 1 || GameScreen.party[0].action == 7)
                    {
                        GameScreen.blinkActive = true;
                        GameScreen.party[0].action = 8;
                        GameScreen.party[0].frameCounter = 0;
                        GameScreen.party[0].lungeDist = 0;
                    }
            GameScreen.comboReady = true;
            GameScreen.lastDirKey = i;
            break;
        }
    }

    private void openUpgradeMenu() {
        String options[] = {
            "Upgrade", "View", "Cancel"
        };
        Rect rect = menuSprite.getPartRect(48 + cursorSlot - 1);
        upgradeMenu = new Menu(BaseCanvas.screenWidth / 2 + rect.x + 16, BaseCanvas.screenHeight / 2 + rect.y, null, options, options.length);
        upgradeMenu.setOffset(5, 0);
        if (upgradeMenu.x + upgradeMenu.width > BaseCanvas.screenWidth)
            upgradeMenu.x = BaseCanvas.screenWidth - upgradeMenu.width;
        if (upgradeMenu.y + upgradeMenu.height > BaseCanvas.screenHeight)
            upgradeMenu.y = BaseCanvas.screenHeight - upgradeMenu.height;
        upgradeMenu.returnState = screenState;
        screenState = 30;
    }

    private static void openSelectMenu() {
        String[] names = new String[effects.length];

        for (int index = 0; index < effects.length; ++index) {
            if (effects[index] != null) {
                names[index] = effects[index].name;
            }
        }

        helpPanel = new Menu(-1, -1, (String) null, names, 0);
        helpPanel.returnState = screenState;
        screenState = 8;
        Effect2.infoBox = null;
    }

    private static void adjustVolume(int key) {
        switch (key) {
            case 3:
            case 52:
                volume -= 10;
                break;
            case 4:
            case 54:
                volume += 10;
                break;
            default:
                break;
        }

        if (volume < 0) {
            volume = 0;
        }

        if (volume > 100) {
            volume = 100;
        }

    }

    private static int larger(int first, int second) {
        return first > second ? first : second;
    }

    private static int smaller(int first, int second) {
        return first > second ? second : first;
    }

    /** Centre of the overlap of two rectangles, shifted by the current scroll offset. */
    private static DrawRegion midpointOfRects(Rect first, Rect second) {
        int left = larger(first.x, second.x);
        int top = larger(first.y, second.y);
        int right = smaller(first.x + first.width, second.x + second.width);
        int bottom = smaller(first.y + first.height, second.y + second.height);
        int centerX = (right - left) / 2 + left + Math.abs(scrollX);
        int centerY = (bottom - top) / 2 + top + Math.abs(scrollY);
        return new DrawRegion(centerX, centerY);
    }

    public static DrawRegion midpointOfCoords(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        return midpointOfRects(new Rect(x1, y1, width1, height1), new Rect(x2, y2, width2, height2));
    }

    private void handleKey(int key) {
        switch (screenState) {
            case -1:
                adjustVolume(key);
                if (key != 7 && key != 6 && key != 5 && key != 53) {
                    return;
                }

                // the meaning of the two soft keys depends on the device layout
                if (BaseCanvas.softKeysSwapped) {
                    switch (key) {
                        case 6:
                            autoPlay = false;
                            break;
                        case 7:
                            autoPlay = true;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (key) {
                        case 6:
                            autoPlay = true;
                            break;
                        case 7:
                            autoPlay = false;
                            break;
                        default:
                            break;
                    }
                }

                showMainMenu();
                return;
            case 1:
                if (mainMenu != null && dialogOpen) {
                    if (key == 3 || key == 4) {
                        return;
                    }

                    if (!mainMenu.handleKey(key)) {
                        if (!dialogOpen) {
                            dialogOpen = !dialogOpen;
                        }

                        return;
                    }
                }

                dialogOpen = true;
                return;
            case 2:
                if (busy) {
                    return;
                }

                if (scriptLines.size() > 0) {
                    return;
                }

                this.handleActionKey(key);
                break;
            case 3:
                if (itemMenu != null) {
                    switch (key) {
                        case 2:
                        case 3:
                        case 4:
                        case 7:
                        case 52:
                        case 54:
                        case 56:
                            if (key == 2 || key == 56) {
                                key = 5;
                            }

                            if (!itemMenu.handleKey(key)) {
                                gameMenu = null;
                                centerPanel = null;
                                rightPanel = null;
                                confirmMenu2 = null;
                                itemMenu = null;
                                equipMenu = null;
                                dialogBox = null;
                                screenState = 2;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 4:
                if (gameMenu != null && gameMenu.cursor == 0) {
                    switch (key) {
                        case 1:
                        case 50:
                            screenState = gameMenu.returnState;
                            gameMenu = null;
                            return;
                        default:
                            break;
                    }
                }

                if (!gameMenu.handleKey(key)) {
                    screenState = gameMenu.returnState;
                    gameMenu = null;
                    return;
                }
                break;
            case 6:
                if (aboutDialog != null && (!aboutDialog.handleKey(key) || isActionKey(key))) {
                    screenState = aboutDialog.returnState;
                    aboutDialog = null;
                    return;
                }
                break;
            case 7:
                adjustVolume(key);
                switch (key) {
                    case 5:
                    case 53:
                        autoPlay = !autoPlay;
                        if (autoPlay) {
                            if (currentPath.equals("")) {
                                playMusic("/b1.mid");
                                return;
                            }
                            playMusic(currentPath);
                            return;
                        }
                        bgmPlayer.stop();
                        return;
                    case 7:
                        screenState = prevScreen;
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                if (helpPanel != null) {
                    if (helpPanel.cursor == 0 && (key == 1 || key == 50)) {
                        screenState = helpPanel.returnState;
                        helpPanel = null;
                        Effect2.infoBox = null;
                        return;
                    }

                    if (!helpPanel.handleKey(key)) {
                        screenState = helpPanel.returnState;
                        helpPanel = null;
                        Effect2.infoBox = null;
                        return;
                    }
                }

                if (helpPanel != null) {
                    Effect2 effect;
                    if ((effect = effects[helpPanel.cursor]) != null) {
                        effect.buildDetail(130);
                        Effect2.infoBox.layout(true, 130, 100);
                    }
                    return;
                }
                break;
            case 9:
                if (combatPanel != null) {
                    handleWindowKey(key);
                    return;
                }
                break;
            case 12:
                if (rightPanel != null) {
                    switch (key) {
                        case 1:
                        case 3:
                        case 50:
                        case 52:
                            if (key != 1 && key != 50 || cursorSlot != 1) {
                                --cursorSlot;
                                if (cursorSlot < 1) {
                                    cursorSlot = Database.table.rowCount;
                                }
                                break;
                            }

                            rightPanel = null;
                            screenState = prevScreen;
                            return;
                        case 2:
                        case 4:
                        case 54:
                        case 56:
                            ++cursorSlot;
                            if (cursorSlot > Database.table.rowCount) {
                                cursorSlot = 1;
                            }
                            break;
                        case 5:
                        case 6:
                        case 53:
                            openUpgradeMenu();
                            break;
                        case 7:
                            rightPanel = null;
                            screenState = prevScreen;
                            return;
                        default:
                            break;
                    }

                    String title = Database.table.getString(0, cursorSlot - 1);
                    String text = splitAndAppend(Database.table.getString(1, cursorSlot - 1), '+', "|");
                    if (dialogBox != null) {
                        String classTag = "{1" + classIds[cursorSlot - 1] + "Class}|";
                        String heading = "{" + title + "}";
                        dialogBox.showText(heading + classTag + text, 100 - charWidth);
                    }
                    return;
                }
                break;
            case 13:
                if (confirmMenu2 != null) {
                    switch (key) {
                        case 1:
                        case 50:
                            {
                                if (confirmMenu2.cursor < 6) {
                                    screenState = confirmMenu2.returnState;
                                    confirmMenu2 = null;
                                    break;
                                }

                                int target;
                                if ((target = confirmMenu2.cursor - 6) <= 0) {
                                    target = 0;
                                }

                                confirmMenu2.setCursor(target);
                                break;
                            }
                        case 2:
                        case 56:
                            if (confirmMenu2.cursor + 6 < confirmMenu2.itemCount) {
                                int target;
                                if ((target = confirmMenu2.cursor + 6) >= confirmMenu2.itemCount) {
                                    target = confirmMenu2.itemCount - 1;
                                }

                                confirmMenu2.setCursor(target);
                                break;
                            }

                            openSelectMenu();
                            return;
                        default:
                            if (!confirmMenu2.handleKey(key)) {
                                screenState = confirmMenu2.returnState;
                                confirmMenu2 = null;
                            }
                            break;
                    }

                    if (confirmMenu2 != null) {
                        Effect2 effect;
                        (effect = (Effect2) itemList.elementAt(confirmMenu2.cursor)).buildDetail(130);
                        Effect2.infoBox.layout(true, 130, 100);
                    }
                    return;
                }
                break;
            case 14:
                if (skillMenu != null && !skillMenu.handleKey(key)) {
                    screenState = skillMenu.returnState;
                    skillMenu = null;
                    return;
                }
                break;
            case 15:
                if (key == 7) {
                    this.exitRequested = true;
                    return;
                }
                break;
            case 16:
                if (loadList != null && !loadList.handleKey(key)) {
                    screenState = loadList.returnState;
                    loadList = null;
                    return;
                }
                break;
            case 17:
                if (dialogInfo != null && (!dialogInfo.handleKey(key) || isActionKey(key))) {
                    screenState = dialogInfo.returnState;
                    dialogInfo = null;
                    return;
                }
                break;
            case 18:
                if (gameWorld != null) {
                    switch (key) {
                        case 1:
                        case 50:
                            {
                                if (gameWorld.cursor < 6) {
                                    break;
                                }

                                int target;
                                if ((target = gameWorld.cursor - 6) <= 0) {
                                    target = 0;
                                }

                                gameWorld.setCursor(target);
                                break;
                            }
                        case 2:
                        case 56:
                            if (gameWorld.cursor < gameWorld.itemCount - gameWorld.itemCount % 6) {
                                int target;
                                if ((target = gameWorld.cursor + 6) >= gameWorld.itemCount) {
                                    target = gameWorld.itemCount - 1;
                                }

                                gameWorld.setCursor(target);
                            }
                            break;
                        default:
                            if (!gameWorld.handleKey(key)) {
                                screenState = gameWorld.returnState;
                                gameWorld = null;
                            }
                            break;
                    }
                }

                if (gameWorld != null) {
                    Effect2 effect = (Effect2) boxList.elementAt(gameWorld.cursor);
                    effect.buildInfo(100, 0);
                    Effect2.infoBox.layout(true, 100, 62);
                    return;
                }
                break;
            case 19:
                if (dialogWidget != null && !dialogWidget.handleKey(key)) {
                    screenState = dialogWidget.returnState;
                    dialogWidget = null;
                    return;
                }
                break;
            case 20:
                if (buyMenu2 != null && !buyMenu2.handleKey(key)) {
                    screenState = buyMenu2.returnState;
                    buyMenu2 = null;
                    return;
                }
                break;
            case 21:
                if (buyMenu != null && !buyMenu.handleKey(key)) {
                    screenState = buyMenu.returnState;
                    buyMenu = null;
                    return;
                }
                break;
            case 22:
                if (bossSet != null && !bossSet.handleKey(key)) {
                    screenState = bossSet.returnState;
                    bossSet = null;
                }

                if (isActionKey(key)) {
                    switch (bossWave) {
                        case 0:
                            if (buyCounts[bossWave] == 1) {
                                addMessage("Points Activated", 20);
                                return;
                            }
                            break;
                        case 2:
                            if (buyCounts[bossWave] == 1) {
                                addMessage("Double Exp turned on", 20);
                                return;
                            }
                            break;
                        case 5:
                            if (party[0].level + 3 > maxLevel) {
                                addMessage("Class Full", 20);
                                return;
                            }
                            break;
                        default:
                            break;
                    }

                    if (smsHelper.f() != null && !DeviceInfo.sendSms(smsHelper.f(), smsHelper.e())) {
                        addMessage("Send Failed!", 20);
                        return;
                    }

                    // messages already sent in an earlier attempt are counted in experience
                    int sendCount = smsHelper.a();
                    if (experience > 0) {
                        sendCount = experience;
                    }

                    for (int sent = 0; sent < sendCount; ++sent) {
                        if (!DeviceInfo.sendSms(smsHelper.c(), smsHelper.b())) {
                            addMessage("Send Failed!!", 20);
                            return;
                        }

                        ++experience;
                        saveSettings();
                    }

                    if (experience >= smsHelper.a()) {
                        buyCounts[bossWave] = 1;
                        experience = 0;
                        saveSettings();
                        addMessage("Success!", 20);
                        switch (bossWave) {
                            case 0:
                                addMessage("Points Activation Successful", 40);
                                break;
                            case 1:
                                addMessage("Received 50,000", 40);
                                setGold(50000);
                                break;
                            case 2:
                                addMessage("Obtained Double Exp", 40);
                                break;
                            case 3:
                                addMessage("Super Package", 40);
                                addItem(254);
                                addItem(255);
                                addItem(256);
                                addItem(257);
                                addItem(258);
                                break;
                            case 4:
                                addMessage("Received 100 Skill points", 40);
                                skillPoints += 100;
                                break;
                            case 5:
                                grantLevels(party[0], 3);
                                addMessage("Rate Upgraded", 40);
                                break;
                            default:
                                break;
                        }

                        addMessage("Save the Game!", 20);
                        screenState = bossSet.returnState;
                        bossSet = null;
                        return;
                    }

                    System.out.println("Send Failed");
                    return;
                }
                break;
            case 29:
                screenState = (byte) scrollOffset;
                if (bgmPlayer != null) {
                    bgmPlayer.resume();
                    return;
                }
                break;
            case 30:
                if (!upgradeMenu.handleKey(key)) {
                    screenState = upgradeMenu.returnState;
                    upgradeMenu = null;
                    return;
                }
                break;
            case 31:
                if (centerPanel == null) {
                    if (key != 1 && key != 50 || equipMenu.cursor != 0) {
                        if (!equipMenu.handleKey(key)) {
                            screenState = equipMenu.returnState;
                            equipMenu = null;
                            return;
                        }
                        break;
                    }

                    screenState = equipMenu.returnState;
                    equipMenu = null;
                    return;
                }

                if (centerPanel.handleKey(key) && !isActionKey(key)) {
                    break;
                }

                centerPanel = null;
                return;
            case 32:
                if (!confirmMenu.handleKey(key)) {
                    return;
                }
                break;
            case 33:
                if (confirmDialog != null && !confirmDialog.handleKey(key)) {
                    screenState = confirmDialog.returnState;
                    confirmDialog = null;
                    return;
                }
                break;
            case 34:
                if (enhanceMenu != null && !enhanceMenu.handleKey(key)) {
                    screenState = enhanceMenu.returnState;
                    enhanceMenu = null;
                    return;
                }
                break;
            case 35:
                if (bossMenu != null && !bossMenu.handleKey(key)) {
                    screenState = bossMenu.returnState;
                    bossMenu = null;
                    return;
                }
                break;
            default:
                break;
        }

    }

    private void handleActionKey(int key) {
        switch (key) {
            case 5:
            case 53:
                if (confirmMenu == null && pendingEvents.size() <= 0 && !pausedState && !busy && EventQueue.events.size() <= 0 && !showResult) {
                    if (dataSaved) {
                        return;
                    }

                    if (selectedIndex >= 0) {
                        Fighter target;
                        if ((target = (Fighter) sprites.elementAt(selectedIndex)).role == 3 && target.scriptName != null && !target.scriptName.equals("") && !target.scriptName.equals("-")) {
                            String scriptPath = "/" + target.scriptName + ".ms";
                            if (scriptLines.size() == 0) {
                                runScript(scriptPath);
                            }
                        }

                        if (target.role == 4) {
                            this.useBoxItem(target);
                        }
                        return;
                    }

                    if (mapLoaded && battleTurn == -1 && (party[0].action == 7 || party[0].action == 0 || party[0].action == 1)) {
                        animTimer = 5;
                        actionTimer = 0;
                        mapLoaded = false;
                        battleTurn = 1;
                        this.setMonstersFrozen(true);
                        return;
                    }

                    if (!party[0].canMove()) {
                        return;
                    }

                    if (party[0].action == 8) {
                        if (party[0].variant == 0 && party[0].moveCount > 3) {
                            party[0].variant++;
                            party[0].moveCount = 0;
                            party[0].lungeDist = 0;
                            return;
                        }
                        break;
                    }

                    this.useSkill(0);
                    return;
                }
                return;
            case 6:
                openMainMenu();
                return;
            case 7:
                buildSmsMenu();
                return;
            case 35:
                useItem(1);
                return;
            case 42:
                useItem(0);
                return;
            case 48:
                // Key 48 shows or hides the minimap, then falls through to the end without further
                // handling.
                this.showMinimap = !this.showMinimap;
                break;
            case 49:
                this.useSkill(1);
                return;
            case 51:
                this.useSkill(2);
                return;
            case 55:
                this.useSkill(3);
                return;
            case 57:
                this.useSkill(4);
                return;
            default:
                break;
        }

    }

    private void useSkill(int actionType) {
        if (!party[0].canMove()) {
            return;
        }

        if (party[0] == null || actionType != 0 && cooldowns[actionType - 1] > 0) {
            return;
        }

        if (party[0].dead || party[0].yOffset != 0) {
            return;
        }

        if (party[0].action == 2 || party[0].action == 8) {
            return;
        }

        if (party[0].action == 16) {
            return;
        }

        this.actionType = actionType;
        // a basic attack during an attack continues the combo
        if (party[0].action == 7 && this.actionType == 0) {
            int moveCount = party[0].moveCount;
            hitFlag = 0;
            switch (comboStep) {
                case 0:
                    if (moveCount >= 3) {
                        party[0].moveCount = 0;
                        ++comboStep;
                        attackType = 4;
                        party[0].lungeDist = 15;
                    }
                    break;
                case 1:
                    if (moveCount >= 3) {
                        party[0].moveCount = 0;
                        ++comboStep;
                        attackType = 2;
                        party[0].lungeDist = 20;
                    }
                    break;
                case 2:
                    if (moveCount >= 3) {
                        party[0].moveCount = 0;
                        ++comboStep;
                        attackType = 0;
                        party[0].lungeDist = 10;
                    }
                    break;
                default:
                    break;
            }

            return;
        }

        if (party[0].action != 9) {
            if (party[0].action == 10) {
                return;
            }

            if (party[0].action == 11) {
                return;
            }

            if (party[0].energy < party[0].maxEnergy * 25 / 100) {
                useItem(1);
            }

            if (this.actionType >= 1 && this.actionType <= 4) {
                if (party[0].energy <= 0) {
                    messageBox.add("Inadequate Magic!");
                    return;
                }

                party[0].energy -= Database.table.getValue(this.actionType, 5);
                if (party[0].energy <= 0) {
                    party[0].energy = 0;
                }
            }

            switch (this.actionType) {
                case 0:
                    if (isBlocked) {
                        party[0].action = 8;
                        party[0].lungeDist = 13;
                    } else {
                        party[0].action = 7;
                        party[0].lungeDist = 6;
                        comboStep = 0;
                        hitFlag = 0;
                        attackType = 5;
                    }

                    party[0].moveCount = 0;
                    break;
                case 1:
                    party[0].action = 9;
                    party[0].moveCount = 0;
                    animStep = 0;
                    damageTotal = 0;
                    castingSpell = true;
                    if (party[0].facingOffset == 0) {
                        animType = 2;
                        scrollSpeed = -20;
                    } else {
                        animType = 3;
                        scrollSpeed = 20;
                    }

                    animActive = true;
                    break;
                case 2:
                    party[0].action = 10;
                    party[0].moveCount = 0;
                    party[0].trailOn = true;
                    party[0].hitHistory.removeAllElements();
                    party[0].lungeDist = 18;
                    break;
                case 3:
                    party[0].action = 11;
                    party[0].moveCount = 0;
                    party[0].lungeDist = 20;
                    break;
                case 4:
                    party[0].action = 19;
                    party[0].moveCount = 0;
                    break;
                default:
                    break;
            }

        }
    }

	private void paintShop(Graphics graphics) {
		if (menuSprite != null) {
			if (gameWorld != null) {
				Fighter fighter = (Fighter)sprites.elementAt(selectedIndex);
				gameWorld.paintFighter(graphics, fighter);
				int centerX = BaseCanvas.screenWidth / 2;
				int centerY = BaseCanvas.screenHeight / 2;
				int menuSel = gameWorld.cursor;
				menuSprite.setAction(11);
				menuSprite.draw(graphics, centerX, centerY);
				Rect gameWorldBounds = menuSprite.getPartRect(40);
				drawText(graphics, digitFont, "" + gold, gameWorldBounds.x + gameWorldBounds.width + centerX + 1, gameWorldBounds.y + centerY + 5, 5, 0);

				for (int i = 0; i < boxList.size(); i++) {
					Effect2 item;
					if ((item = (Effect2) boxList.elementAt(i)) != null) {
						Rect borderBounds = menuSprite.getPartRect(41 + i);
						Rect imgRect = armSheet.getFrameRect(item.iconId);
						short imgWidth = 0, imgHeight = 0;
						if (imgRect != null) {
							imgWidth = imgRect.width;
							imgHeight = imgRect.height;
						}
						armSheet.drawFrame(graphics, centerX + borderBounds.x + (borderBounds.width - imgWidth) / 2,
								centerY + borderBounds.y + (borderBounds.height - imgHeight + 2) / 2, item.iconId, 0);
						if (item.grade == 2)
							drawImageClipped(graphics, iconImage, centerX + borderBounds.x + 4, centerY + borderBounds.y + 3, 16, 16, 0, 1);
						if (item.grade == 3)
							drawImageClipped(graphics, iconImage, centerX + borderBounds.x + 4, centerY + borderBounds.y + 3, 16, 16, 1, 1);
						if (item.grade > 3)
							drawImageClipped(graphics, iconImage, centerX + borderBounds.x + 4, centerY + borderBounds.y + 3, 16, 16, animFrame % 2, 1);
						if (menuSel == i) {
							graphics.drawImage(backImage, centerX + borderBounds.x - 3 + 12, centerY + borderBounds.y - 3 + 12 + animFrame % 2, 0);
							borderBounds = menuSprite.getPartRect(59);
							if (Effect2.infoBox != null) {
								Effect2.infoBox.paint(graphics, centerX + borderBounds.x + 2, centerY + borderBounds.y + 2);
							} else {
								item.buildInfo(100, 0);
								Effect2.infoBox.layout(true, 100, 62);
							}
						}
					}
				}

				if (buyMenu2 != null) {
					buyMenu2.draw(graphics);
				}
			}
		}
	}

	private void paintMenuScreen(Graphics graphics) {
		if(EventQueue.events.size() > 0){
			return;
		}
		
		if (menuSprite != null && itemMenu != null && menuSprite.frameData != null) {
			int centerX = BaseCanvas.screenWidth / 2;
			int centerY = BaseCanvas.screenHeight / 2;
			int tab = itemMenu.cursor + 1;
			menuSprite.setAction(tab);
			menuSprite.draw(graphics, centerX, centerY);
			if (tab != 5 && gameMenu != null) {
				gameMenu = null;
			}

			if (tab != 3) {
				cursorSlot = 1;
			}

			if (tab != 4 && centerPanel != null) {
				centerPanel = null;
			}

			if (tab != 2 && confirmMenu2 != null) {
				confirmMenu2 = null;
			}

			Object selectedObject = null;
			Rect bounds;
			switch (tab) {
			case 1 :
				bounds = menuSprite.getPartRect(63);
				drawText(graphics, barImage, "" + party[0].level, centerX + bounds.x + bounds.width + 3, centerY + bounds.y, 10, 0);
				bounds = menuSprite.getPartRect(54);
				drawText(graphics, digitFont, "" + party[0].hp + "/" + party[0].maxHp, centerX + bounds.x + bounds.width + 3, centerY + bounds.y, 5, 0);
				bounds = menuSprite.getPartRect(55);
				drawText(graphics, digitFont, "" + party[0].energy + "/" + party[0].maxEnergy, centerX + bounds.x + bounds.width + 3, centerY + bounds.y, 5, 0);
				bounds = menuSprite.getPartRect(56);
				drawText(graphics, digitFont, "" + party[0].exp + "/" + calcExpNeeded(party[0]), centerX + bounds.x + bounds.width + 3, centerY + bounds.y, 5, 0);
				
				bounds = menuSprite.getPartRect(57);
				drawText(graphics, digitFont, "" + party[0].attack, centerX + bounds.x + bounds.width + 3, centerY + bounds.y, 5, 0);
				bounds = menuSprite.getPartRect(58);
				drawText(graphics, digitFont, "" + party[0].defense, centerX + bounds.x + bounds.width + 3, centerY + bounds.y, 5, 0);
				bounds = menuSprite.getPartRect(59);
				drawText(graphics, digitFont, "" + party[0].agility, centerX + bounds.x + bounds.width + 3, centerY + bounds.y, 5, 0);
				bounds = menuSprite.getPartRect(60);
				drawText(graphics, digitFont, "" + party[0].luck, centerX + bounds.x + bounds.width + 3, centerY + bounds.y, 5, 0);
				bounds = menuSprite.getPartRect(61);
				drawText(graphics, digitFont, "" + party[0].critRate, centerX + bounds.x + bounds.width + 3, centerY + bounds.y, 5, 0);
				bounds = menuSprite.getPartRect(62);
				drawText(graphics, digitFont, "" + party[0].dodgeRate, centerX + bounds.x + bounds.width + 3, centerY + bounds.y, 5, 0);
				break;
			case 2 :
				if(armSheet == null){
					armSheet = new Sprite("/arm.png", "/arm.act", 0);
				}
				
				bounds = menuSprite.getPartRect(35);
				party[0].drawPose(graphics, centerX + bounds.x, centerY + bounds.y + 60, animFrame % 4, party[0].frameData);
				
				for (int slot = 0; slot < effects.length; slot++) {
					Effect2 equipped;
					if ((equipped = effects[slot]) != null) {
						Rect slotRect = menuSprite.getPartRect(61 + slot);
						Rect _rect = armSheet.getFrameRect(equipped.iconId);
						short imgWidth = 0, imgHeight = 0;
						if (_rect != null) {
							imgWidth = _rect.width;
							imgHeight = _rect.height;
						}
						armSheet.drawFrame(graphics, centerX + slotRect.x + (slotRect.width - imgWidth) / 2,
								centerY + slotRect.y + (slotRect.height - imgHeight + 2) / 2, equipped.iconId, 0);
						if (equipped.grade == 2)
							drawImageClipped(graphics, iconImage, centerX + slotRect.x + 4, centerY + slotRect.y + 3, 16, 16, 0, 1);
						if (equipped.grade == 3)
							drawImageClipped(graphics, iconImage, centerX + slotRect.x + 4, centerY + slotRect.y + 3, 16, 16, 1, 1);
						if (equipped.grade > 3)
							drawImageClipped(graphics, iconImage, centerX + slotRect.x + 4, centerY + slotRect.y + 3, 16, 16, animFrame % 2, 1);
					}
				}
				
				if(confirmMenu2 == null){
					openSellMenu(itemMenu, "0+1+2+3+4+5+6+7+8+9+10+11+12+13");
				}
				
				if (menuSprite != null) {
					Rect goldRect = menuSprite.getPartRect(42);
					drawText(graphics, digitFont, "" + gold, centerX + goldRect.x + goldRect.width + 1, centerY + goldRect.y + 5, 5, 0);
				}
				
				if (confirmMenu2 != null) {
					// The bag shows 18 items; once the cursor passes them it scrolls by rows of 6
					int firstItem = 0;
					if (confirmMenu2.cursor >= 18) {
						firstItem = ((confirmMenu2.cursor - 18) / 6 + 1) * 6;
					}

					int lastItem = firstItem + 18;
					if (itemList.size() < lastItem) {
						lastItem = itemList.size();
					}

					if(lastItem > itemList.size()){
						lastItem = itemList.size();
					}
					
					for (int index = firstItem; index < lastItem; index++) {
						
						Effect2 item;
						if ((item = (Effect2)itemList.elementAt(index)) != null) {
							Rect itemRect = menuSprite.getPartRect(43 + (index - firstItem));
							Rect _rect = armSheet.getFrameRect(item.iconId);
							short imgWidth = 0, imgHeight = 0;
							if (_rect != null) {
								imgWidth = _rect.width;
								imgHeight = _rect.height;
							}
							armSheet.drawFrame(graphics, centerX + itemRect.x + (itemRect.width - imgWidth) / 2,
									centerY + itemRect.y + (itemRect.height - imgHeight + 2) / 2, item.iconId, 0);
							if (item.grade == 2)
								drawImageClipped(graphics, iconImage, centerX + itemRect.x + 4, centerY + itemRect.y + 3, 16, 16, 0, 1);
							if (item.grade == 3)
								drawImageClipped(graphics, iconImage, centerX + itemRect.x + 4, centerY + itemRect.y + 3, 16, 16, 1, 1);							
							if (item.grade > 3)
								drawImageClipped(graphics, iconImage, centerX + itemRect.x + 4, centerY + itemRect.y + 3, 16, 16, animFrame % 2, 1);
							
							drawText(graphics, digitFont, "" + item.count, centerX + itemRect.x + 2, centerY + itemRect.y + 3, 5, 0);
						}
					}
					
					if (confirmMenu2 != null && screenState == 13) {
						Effect2 selectedItem = (Effect2)itemList.elementAt(confirmMenu2.cursor);
						Rect cursorRect = menuSprite.getPartRect(43 + (confirmMenu2.cursor - firstItem));
						int cursorX = centerX + cursorRect.x + 10;
						int cursorY = centerY + cursorRect.y + 30;
						graphics.drawImage(backImage, cursorX, cursorY - 20 + animFrame % 2, 0);
						drawMenuPanel(graphics, centerX - 65 - 3, cursorY - 3, 137, 105);
						cursorRect = menuSprite.getPartRect(60);
						if (Effect2.infoBox != null) {
							Effect2.infoBox.paint(graphics, centerX - 65, cursorY);
						} else {
							selectedItem.buildDetail(130);
							Effect2.infoBox.layout(true, 130, 100);
						}
					}
					
					if (helpPanel != null && screenState == 8) {
						Effect2 equippedItem = effects[helpPanel.cursor];
						Rect cursorRect = menuSprite.getPartRect(61 + helpPanel.cursor);						
						int cursorX = centerX + cursorRect.x + 10;
						int cursorY = centerY + cursorRect.y + 30;
						graphics.drawImage(backImage, cursorX, cursorY - 20 + animFrame % 2, 0);
						cursorY -= 130;
						if (equippedItem != null) {
							drawMenuPanel(graphics, centerX - 65 - 3, cursorY - 3, 137, 105);
							
							if (Effect2.infoBox != null) {
								Effect2.infoBox.paint(graphics, centerX - 65, cursorY);
							} else {
								equippedItem.buildDetail(130);
								Effect2.infoBox.layout(true, 130, 100);
							}

						}

					}

					break;
				}

				break;
			case 3 :
				
				for(int i = 0; i < 10; i++){
					Rect loc1 = menuSprite.getPartRect(48 + i);					
					if (screenState == 12) {
						if(cursorSlot - 1 == i && backImage != null){
							graphics.drawImage(backImage, centerX + loc1.x + 5 * 2, centerY + loc1.y + 5 * 2 + animFrame % 2, 0);
						}
					}
				}
				
				bounds = menuSprite.getPartRect(37);
				drawText(graphics, digitFont, "" + classIds[cursorSlot - 1], centerX + bounds.x + bounds.width + 5, centerY + bounds.y, 5, 0);

				int panelX = 0;

				if (rightPanel == null) {
					Rect anchor = menuSprite.getPartRect(63);
					byte firstClass = 1;
					cursorSlot = firstClass;
					String suffix = Database.table.getString(0, firstClass - 1);
					String warningMessage = splitAndAppend(Database.table.getString(1, firstClass - 1), '+', "|");

					panelX = centerX + anchor.x + anchor.width - 5;
					int panelY = centerY + anchor.y + anchor.height - 5;
					
					rightPanel = new Dialog(suffix, warningMessage, panelX, panelY, 180, 170, 0);
					rightPanel.shown = false;
					
					String spssss = "{1" + classIds[firstClass - 1] + "Class}" + "|";
					String nameString = "{" + suffix + "}";
					spssss = nameString + spssss + warningMessage;														
					dialogBox = new MessageBox(spssss, 100 - charWidth);
				}

				if (dialogBox != null) {
					Rect blankBoard = menuSprite.getPartRect(62);
					if (dialogBox.height > blankBoard.height) {
						dialogBox.layout(true, 100, blankBoard.height - lineSpacing / 2);
					} else {
						dialogBox.layout(false, 100, blankBoard.height - lineSpacing / 2);
					}

					dialogBox.paint(graphics, centerX + blankBoard.x + charWidth / 4, centerY + blankBoard.y + charWidth / 4);
				}

				bounds = menuSprite.getPartRect(65);
				drawText(graphics, barImage, "" + skillPoints, centerX + bounds.x + bounds.width + 5 - 4, centerY + bounds.y, 10, 0);


				if (upgradeMenu != null) {
					upgradeMenu.draw(graphics);
				}

				return;

			case 4 :

				if (equipMenu == null && Registry.flagList.size() > 0) {
					String[] taskNames = Registry.getTaskNames();
					equipMenu = new Menu(0, 0, null, taskNames, 0);
					if (equipMenu != null) {
						equipMenu.x = (BaseCanvas.screenWidth - equipMenu.width) / 2;
						equipMenu.y = (BaseCanvas.screenHeight - equipMenu.height) / 2;
						equipMenu.itemHeight = (byte)(fontHeight + fontHeight / 4);
						equipMenu.popup = false;
					}
				}

				if (equipMenu != null) {
					for (int i = 0; i < equipMenu.items.length; i++) {
						int taskIndex = Registry.table.indexOf(equipMenu.items[i]);
						switch (Registry.getStatus(taskIndex)) {
							case 1 :
								graphics.setColor(0xFFFFFF);
								break;
							case 2 :
								graphics.setColor(0x00FF00);
						}

						Rect row = menuSprite.getPartRect(52 + i);
						graphics.drawString(equipMenu.items[i], centerX + row.x + row.width, centerY + row.y, 0);
						taskIndex = Registry.table.indexOf(equipMenu.items[i]);
						switch (Registry.table.getValue(taskIndex, 6)) {
							case 0 :
								menuSprite.drawFrame(graphics, centerX + row.x - 30, centerY + row.y, 1, 0);
								break;
							case 1 :
								menuSprite.drawFrame(graphics, centerX + row.x - 30, centerY + row.y, 74, 0);
								break;
							default :
								break;
						}

						if (equipMenu.cursor == i) {
							if (backImage == null) {
								backImage = loadImage("/index.png");
							}

							if (screenState == 31 && backImage != null) {
								graphics.drawImage(backImage, centerX + row.x + 5 * 2, centerY + row.y + 5 * 2 + animFrame % 2, 0);
							}
						}
					}

					int status = Registry.getStatus(Registry.table.indexOf(equipMenu.items[equipMenu.cursor]));
					Rect statusRect = menuSprite.getPartRect(51);
					String statusText = "";
					switch (status) {
						case 1 :
							statusText = "Unfinished";
							break;
						case 2 :
							statusText = "Complete";
					}

					graphics.drawString(statusText, centerX + statusRect.x + statusRect.width, centerY + statusRect.y, 0);
				}

				if (centerPanel != null) {
					centerPanel.draw(graphics);
				}
				break;

			case 5 :
								
				if (gameMenu == null && menuSprite != null) {
					bounds = menuSprite.getPartRect(33);
					int menuOffset = 0;
					gameMenu = new Menu(0, 0, null, menuItems, 140 / menuItems.length);
					if (gameMenu != null) {
						gameMenu.width = 140;
						gameMenu.x = (BaseCanvas.screenWidth - gameMenu.width) / 2;
						gameMenu.y = centerY + bounds.y + 3;
						gameMenu.itemHeight = (byte)(140 / gameMenu.items.length);
						gameMenu.popup = false;
					}
				}

				if (gameMenu != null) {
					gameMenu.draw(graphics);
				}
			}

		}
	}

	private static void openQuestPanel() {
		if (Registry.flagList.size() > 0) {
			String[] taskNames = Registry.getTaskNames();
			equipMenu = new Menu(0, 0, null, taskNames, 0);
			equipMenu.popup = true;
			equipMenu.returnState = screenState;
			screenState = 31;
		}
	}

	private static void drawSplash(Graphics graphics) {
		if (gainTimer > 0 && portraitSprite != null) {
			gainTimer--;
			String valueString = "" + gainAmount;
			portraitSprite.setAction(0);
			portraitSprite.restart();
			portraitSprite.frameDelay = 100;
			int splashX = 40;
			int splashY = 90;
			portraitSprite.draw(graphics, splashX, splashY);
			drawText(graphics, digitSheet, valueString, splashX + 25, splashY - 14, 25, 0);
			if (gainTimer <= 0) {
				portraitSprite.frameCounter = 0;
				gainAmount = 0;
			}

		}
	}

	// Slides the leader's portrait in from the right edge, holds it, then slides it back out
	private void paintSlide(Graphics graphics) {
		if (battleTurn != -1) {
			if (party[0].action == 16) {
				return;
			}
		} else {
			return;
		}

		if (party[0] != null && party[0].portrait != null) {
			if (lastKey == -1) {
				lastKey = party[0].portrait.getWidth() / 2;
			}
			int x = portraitX;
			int y = BaseCanvas.screenHeight - party[0].portrait.getHeight();
			graphics.drawImage(party[0].portrait, x, y, 0);
			iconVisible = true;
			switch (battleTurn) {
				case 1 :
					screenColor = 0;
					portraitX -= lastKey;
					if (portraitX <= BaseCanvas.screenWidth - party[0].portrait.getWidth()) {
						portraitX = BaseCanvas.screenWidth - party[0].portrait.getWidth();
						lastKey = 5;
						fadeActive = true;
						fadeTimer = 5;
						battleTurn = 2;
					}
					break;
				case 2 :
					
					screenColor = -1;
					if (fadeTimer <= 0) {
						battleTurn = 3;
					}
					break;
				case 3 :
					if (portraitX < BaseCanvas.screenWidth) {
						portraitX += lastKey;
						lastKey *= 2;
					}
					// The slide only ends once the leader has no queued actions; until then the
					// portrait waits off-screen and the step stops doubling.
					if (portraitX >= BaseCanvas.screenWidth && party[0].actionCount == 0) {
						lastKey = -1;
						portraitX = BaseCanvas.screenWidth;
						battleTurn = -1;
						mapLoaded = false;
						party[0].actions.removeAllElements();
						party[0].ready = true;
						party[0].action = 16;
						party[0].frameCounter = 0;
						setMonstersFrozen(false);
						iconVisible = false;
					}
			}

		}
	}

	private static void advancePhase() {
		if (castingSpell) {
			damageTotal++;
			if (damageTotal > 12) {
				if (damageTotal < 24) {
					startShake(1, 1);
				} else {
					startShake(1, 2);
				}

			}
		} else {
			if (animStep == 1) {
				party[0].frameCounter = 0;
				animStep = 2;
			}

		}
	}

	private void playMusic(String path) {
		if (bgmPlayer == null) {
			return;
		}

		bgmPlayer.stop();
		bgmPlayer.player.close();
		bgmPlayer.player = null;
		bgmPlayer = null;
		bgmPlayer = new MusicPlayer(path);
		bgmPlayer.play();
		this.currentPath = path;
	}

	private void playMusicIfChanged(String path) {
		if (currentPath != null && currentPath.equals(path)) {
			return;
		}

		if (!autoPlay) {
			return;
		}

		playMusic(path);
	}

	private void useBoxItem(Fighter chest) {
		int boxFlag;
		if (getFlag(boxFlag = chest.extra) == 0) {
			addMessage("Box Empty", 10);
		} else {
			if (chest.frameIndex <= 0) {
				String[] rewards = splitText(chest.label, 9999, '*');

				int delay;
				for (int i = 0; i < rewards.length; i++) {
					int reward;
					String name;
					if ((reward = parseIntOrDefault(rewards[i])) < 0) {
						setGold(gold + (reward = absValue(reward)));
						addMessage("Received Money" + reward, 10);
					} else {
						addItem(reward);
						name = Effect2.names.getString(0, reward);
						delay = 10;
						
						addMessage("Obtained" + name, delay);
					}
				}

				setFlag(boxFlag, 0);
				chest.facing = 1;
			} else {
				Effect2 key = new Effect2(chest.frameIndex);
				if (findItemValue(chest.frameIndex) > 0) {
					String name = key.name;
					addMessage("Use" + name, 10);
					String[] rewards = splitText(chest.label, 9999, '*');
					int delay;
					for (int i = 0; i < rewards.length; i++) {
						int reward;
						if ((reward = parseIntOrDefault(rewards[i])) < 0) {
							setGold(gold + (reward = absValue(reward)));
							addMessage("Received Money" + reward, delay = 10);
						} else {
							addItem(reward);
							name = Effect2.names.getString(0, reward);
							delay = 10;
							
							addMessage("Obtained" + name, delay);
						}
					}

					setFlag(boxFlag, 0);
					chest.facing = 1;
				} else {
					addMessage("Lack of" + key.name, 10);
				}

			}
		}
	}

    private static int countChar(String text, char c) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    private static int findItemValue(int id) {
        for (int i = 0; i < itemList.size(); i++) {
            Effect2 item = (Effect2) itemList.elementAt(i);
            if (item.id == id) {
                return item.value;
            }
        }
        return 0;
    }

    public static boolean isActionKey(int keyCode) {
        switch (keyCode) {
            case 5: case 6: case 53: return true;
            default: return false;
        }
    }

    private static String loadText(String path) {
        byte[] bytes;
        if ((bytes = readResourceBytes(path)) == null) {
            return null;
        }
        String text = null;
        try {
            // the first 6 bytes of the resource are a header
            text = new String(bytes, 6, bytes.length - 6, "UTF-8");
        } catch (Exception e) {
            System.out.println("!" + path);
        }
        return text;
    }

    public static String[] loadSplitText(String path) {
        String[] lines = null;
        try {
            String text;
            if ((text = loadText(path)) == null) {
                return null;
            }
            int count;
            lines = new String[count = countChar(text, '|')];
            splitFields(text, lines, null, null, null, '|');
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lines;
    }

    private void openMainMenu() {
        if (pendingEvents.size() > 0 ||
                scriptLines.size() > 0 || showResult) {
            return;
        }
        if (menuSprite == null) {
            menuSprite = new Sprite("/gameMenu.png", "/gameMenu.act", 1);
        }
        itemMenu = new Menu(0, 0, null, tabNames, 0);
        GameScreen.screenState = 3;
    }

    private static void openPauseMenu() {
        if (gameMenu == null) {
            gameMenu = new Menu(0, 0, null, menuItems, 4);
            if (gameMenu.height > 145) {
                gameMenu.columns = 3;
            }
        }
        if (gameMenu != null) {
            gameMenu.active = true;
            gameMenu.returnState = screenState;
        }
        screenState = 4;
    }

    public final void keyReleased(int keyCode) {
        int action;
        if ((action = BaseCanvas.translateKey(keyCode)) == 49) {
            castingSpell = false;
        }
        switch (action) {
            case 1: case 50:
                BaseCanvas.upKey = false;
                return;
            case 2: case 56:
                BaseCanvas.downKey = false;
                return;
            case 3: case 52:
                BaseCanvas.leftKey = false;
                return;
            case 4: case 54:
                BaseCanvas.rightKey = false;
                return;
            case 5: case 53:
                BaseCanvas.firePressed = false;
                break;
            default:
                break;
        }
    }

    private static void loadSettings() {
        try {
            RecordStore store;
            String saveName = "ACT2_SET";
            if ((store = RecordStore.openRecordStore(saveName, true)).
                    getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream byteStream;
            DataInputStream dataStream = new DataInputStream(
                    byteStream = new ByteArrayInputStream(record));
            experience = dataStream.readInt();
            volume = dataStream.readInt();
            for (int i = 0; i < buyCounts.length; i++) {
                buyCounts[i] = dataStream.readInt();
            }
            dataStream.close();
            byteStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void saveSettings() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(experience);
            dataOut.writeInt(volume);
            for (int i = 0; i < buyCounts.length; i++) {
                dataOut.writeInt(buyCounts[i]);
            }
            RecordStore store;
            String saveName = "ACT2_SET";
            // the store is closed even when writing the record fails
            store = RecordStore.openRecordStore(saveName, true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, byteOut.toByteArray(), 0, byteOut.toByteArray().length);
                } else {
                    store.addRecord(byteOut.toByteArray(), 0, byteOut.toByteArray().length);
                }
            } finally {
                store.closeRecordStore();
            }
            dataOut.close();
            byteOut.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private boolean saveGame() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeUTF(firstMusicPath);
            for (int i = 0; i < markers.size(); i++) {
                Marker marker = (Marker) markers.elementAt(i);
                dataOut.writeInt(marker.value);
                dataOut.writeInt(marker.extra);
            }
            dataOut.writeShort(scrollX);
            dataOut.writeShort(scrollY);
            dataOut.writeShort(poseIndex);
            dataOut.writeShort(cameoTimer);
            dataOut.writeShort(knockback);
            dataOut.writeShort(animFrame2);
            dataOut.writeShort(party[0].worldX);
            dataOut.writeShort(party[0].worldY);
            dataOut.writeShort(party[0].mapX);
            dataOut.writeShort(party[0].y);
            dataOut.writeByte(party[0].facing);
            dataOut.writeInt(party[0].hp);
            dataOut.writeInt(party[0].maxHp);
            dataOut.writeInt(party[0].energy);
            dataOut.writeInt(party[0].maxEnergy);
            dataOut.writeInt(party[0].attack);
            dataOut.writeInt(party[0].defense);
            dataOut.writeInt(party[0].agility);
            dataOut.writeInt(party[0].luck);
            dataOut.writeInt(party[0].critRate);
            dataOut.writeInt(party[0].dodgeRate);
            dataOut.writeInt(party[0].level);
            dataOut.writeInt(party[0].exp);
            dataOut.writeInt(actionTimer);
            dataOut.writeInt(gold);
            dataOut.writeInt(skillPoints);
            for (int i = 0; i < classIds.length; i++) {
                dataOut.writeInt(classIds[i]);
                dataOut.writeInt(experience2[i]);
            }
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] == null) {
                    dataOut.writeInt(-1);
                } else {
                    dataOut.writeInt(effects[i].id);
                    dataOut.writeByte(effects[i].level);
                    dataOut.writeByte(effects[i].count);
                }
            }
            dataOut.writeInt(itemList.size());
            for (int i = 0; i < itemList.size(); i++) {
                Effect2 item = (Effect2) itemList.elementAt(i);
                dataOut.writeInt(item.id);
                dataOut.writeInt(item.value);
                dataOut.writeByte(item.level);
                dataOut.writeByte(item.count);
            }
            for (int i = 0; i < counters.length; i++) {
                dataOut.writeInt(counters[i]);
            }
            dataOut.writeInt(Registry.flagList.size());
            for (int i = 0; i < Registry.flagList.size(); i++) {
                dataOut.writeInt(((int[]) Registry.flagList.elementAt(i))[0]);
            }
            dataOut.writeInt(selectedSlot);
            dataOut.writeBoolean(extraMemberActive);
            dataOut.writeBoolean(battleEnded);
            dataOut.writeInt(turnCounter);

            RecordStore store;
            String saveName = "ACT2_NAME";
            // the store is closed even when writing the record fails
            store = RecordStore.openRecordStore(saveName, true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, byteOut.toByteArray(), 0, byteOut.toByteArray().length);
                } else {
                    store.addRecord(byteOut.toByteArray(), 0, byteOut.toByteArray().length);
                }
            } finally {
                store.closeRecordStore();
            }
            dataOut.close();
            byteOut.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Splits separator-terminated fields round-robin into up to four arrays, one row per record.
    public static void splitFields(String text, String[] first, String[] second,
                                   String[] third, String[] fourth, char separator) {
        int fieldCount = 4;
        if (second == null && third == null && fourth == null) {
            fieldCount = 1;
        } else if (third == null && fourth == null) {
            fieldCount = 2;
        } else if (fourth == null) {
            fieldCount = 3;
        }
        int column = 0;
        int start = 0;
        int row = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                switch (column) {
                    case 0: first[row] = new String(text.substring(start, i));
                            break;
                    case 1: second[row] = new String(text.substring(start, i));
                            break;
                    case 2: third[row] = new String(text.substring(start, i));
                            break;
                    case 3: fourth[row] = new String(text.substring(start, i));
                            break;
                    default:
                            break;
                }
                if (++column >= fieldCount) {
                    column = 0;
                    row++;
                }
                start = i + 1;
            }
        }
    }

    private boolean loadGame() {
        try {
            RecordStore store;
            String saveName = "ACT2_NAME";
            if ((store = RecordStore.openRecordStore(saveName, true)).
                    getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream byteStream;
            DataInputStream dataStream = new DataInputStream(
                    byteStream = new ByteArrayInputStream(record));
            firstMusicPath = dataStream.readUTF();
            for (int i = 0; i < markers.size(); i++) {
                Marker marker = (Marker) markers.elementAt(i);
                marker.value = dataStream.readInt();
                marker.extra = dataStream.readInt();
            }
            scrollX = dataStream.readShort();
            scrollY = dataStream.readShort();
            poseIndex = dataStream.readShort();
            cameoTimer = dataStream.readShort();
            knockback = dataStream.readShort();
            animFrame2 = dataStream.readShort();
            party[0].worldX = dataStream.readShort();
            party[0].worldY = dataStream.readShort();
            party[0].mapX = dataStream.readShort();
            party[0].y = dataStream.readShort();
            party[0].facing = dataStream.readByte();
            party[0].hp = dataStream.readInt();
            party[0].maxHp = dataStream.readInt();
            party[0].energy = dataStream.readInt();
            party[0].maxEnergy = dataStream.readInt();
            party[0].attack = dataStream.readInt();
            party[0].defense = dataStream.readInt();
            party[0].agility = dataStream.readInt();
            party[0].luck = dataStream.readInt();
            party[0].critRate = dataStream.readInt();
            party[0].dodgeRate = dataStream.readInt();
            party[0].level = dataStream.readInt();
            party[0].exp = dataStream.readInt();
            actionTimer = dataStream.readInt();
            gold = dataStream.readInt();
            skillPoints = dataStream.readInt();
            for (int i = 0; i < classIds.length; i++) {
                classIds[i] = dataStream.readInt();
                experience2[i] = dataStream.readInt();
            }
            Effect2 pendingEffect = null;
            for (int i = 0; i < effects.length; i++) {
                int id;
                if ((id = dataStream.readInt()) != -1) {
                    effects[i] = new Effect2(id);
                    effects[i].level = dataStream.readByte();
                    effects[i].count = dataStream.readByte();
                }
            }
            int effectCount = dataStream.readInt();
            for (int i = 0; i < effectCount; i++) {
                pendingEffect = new Effect2(dataStream.readInt());
                pendingEffect.value = dataStream.readInt();
                pendingEffect.level = dataStream.readByte();
                pendingEffect.count = dataStream.readByte();
                pendingEffect.refresh();
                itemList.addElement(pendingEffect);
            }
            for (int i = 0; i < counters.length; i++) {
                counters[i] = dataStream.readInt();
            }
            int flagCount = dataStream.readInt();
            for (int i = 0; i < flagCount; i++) {
                int[] ids = new int[] {dataStream.readInt()};
                Registry.flagList.addElement(ids);
            }
            selectedSlot = dataStream.readInt();
            extraMemberActive = dataStream.readBoolean();
            battleEnded = dataStream.readBoolean();
            turnCounter = dataStream.readInt();
            hudAlpha = scrollX;
            fadeLevel = scrollY;
            savedMapX = party[0].worldX;
            savedMapY = party[0].worldY;
            savedMapZ = party[0].mapX;
            attackFrame = party[0].y;
            savedMapDir = party[0].facing;
            dataStream.close();
            byteStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void drawFlash(Graphics graphics) {
        if (!flashActive) {
            return;
        }
        if (flashImage != null) {
            if (flashTimer % 2 == 0) {
                graphics.drawImage(flashImage, flashX, flashY, 0);
            }
            flashTimer--;
            if (flashTimer <= 0) {
                flashActive = false;
            }
        }
    }

    private static void drawBorder(Graphics graphics) {
        if (!borderActive && animTimer <= 0) {
            return;
        }
        animTimer--;
        if (borderImage != null) {
            int width = borderImage.getWidth();
            int height = borderImage.getHeight();
            drawImageOffset(graphics, borderImage, 0, 0, 0);
            drawImageOffset(graphics, borderImage, BaseCanvas.screenWidth - width, 0, 2);
            drawImageOffset(graphics, borderImage, 0, BaseCanvas.screenHeight - height, 1);
            drawImageOffset(graphics, borderImage, BaseCanvas.screenWidth - width, BaseCanvas.screenHeight - height, 3);
        }
    }

    private static void drawTiles(Graphics graphics) {
        if (groundImage2 == null) {
            return;
        }
        if (!iconVisible && tileTimer <= 0) {
            return;
        }
        tileTimer--;
        int width = groundImage2.getWidth();
        int height = groundImage2.getHeight();
        int columns = BaseCanvas.screenWidth / width;
        int rows = BaseCanvas.screenHeight / height;
        for (int row = 0; row <= rows; row++) {
            for (int column = 0; column <= columns; column++) {
                graphics.drawImage(groundImage2, column * width, row * height, 0);
            }
        }
    }

    private static void drawFade(Graphics graphics) {
        if (!fadeActive) {
            return;
        }
        if (fadeTimer % 2 == 0) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
        fadeTimer--;
        if (fadeTimer <= 0) {
            fadeActive = false;
        }
    }

    // The game canvas: draws the menus, battle view, status panels, help and messages.

    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x00ffffff);

        int i = 0;
        switch (screenState) {
            case 0:
                graphics.setColor(0x00ffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (this.logoImages[this.hits] != null) {
                    graphics.drawImage(this.logoImages[this.hits], (screenWidth - this.logoImages[this.hits].getWidth()) / 2,
                            (screenHeight - this.logoImages[this.hits].getHeight()) / 2, 0);
                }
                this.misses++;
                if (this.misses % 20 == 0) {
                    this.hits++;
                }
                if (this.misses >= (this.speedMul * 20)) {
                    screenState = (byte)-1;
                    i = 0;
                    while (true) {
                        if (i >= this.logoImages.length) {
                            break;
                        }
                        this.logoImages[i] = null;
                        i++;
                    }
                }
                break;
            case 1: // main menu
                if (this.backdropImage != null) {
                    drawImageOffset(graphics, this.backdropImage, (screenWidth - this.backdropImage.getWidth()) / 2,
                            (screenHeight - this.backdropImage.getHeight()) / 2, 0);
                }
                if ((mainMenu == null) || (!this.dialogOpen)) {

                    String pressText = "Press any key ...";
                    if (this.kills < (pressText.length() * 2 - 2)) {
                        for (i = 0; i < pressText.length(); i++) {

                            if (this.kills == i) {

                                drawOutlinedText(graphics, pressText.charAt(i) + "",
                                        (screenWidth - stringPixelWidth(pressText)) / 2 + charWidth * i, screenHeight - fontHeight * 2 - fontHeight / 2, 0xff00ff, 0);
                            } else {

                                drawOutlinedText(graphics, pressText.charAt(i) + "",
                                        (screenWidth - stringPixelWidth(pressText)) / 2 + charWidth * i, screenHeight - fontHeight * 2, 0xff00ff, 0);
                            }

                        }
                    }
                    if (animFrame % 2 == 0) {
                        this.kills++;
                    }
                    if (this.kills > (pressText.length() * 2)) {
                        this.kills = 0;
                    }
                    break;
                }
                mainMenu.draw(graphics);
                this.mainMenuSprite.setAction(mainMenu.cursor);
                this.mainMenuSprite.nextFrame();
                this.mainMenuSprite.draw(graphics, screenWidth/2,screenHeight);
                break;
            case 34:
          case 35:
          case 30:
          case 31:
          case 32:
            case 2: // game
            case 3:
            case 4:
            case 8:
            case 13:
            case 16:
            case 18:
            case 19:
            case 20:
            case 10:
            case 21:
            case 12:
            case 14:
                if (screenState == 2) {
                    updateMotion();
                }
                drawSplash(graphics);
                Sprite tgtSprite;
                Fighter fTarget;
                Effect effTarget;
                for (int i5 = 0; i5 < sprites.size(); i5++) {
                    tgtSprite = (Sprite) sprites.elementAt(i5);
                    if (tgtSprite == null || tgtSprite.kind == 0) {
                        if ((fTarget = (Fighter) tgtSprite) != null) {
                            if (((fTarget.waitLimit != 0) || (fTarget.holdLimit != 0))) {
                                if (fTarget.waitLimit != 0) {
                                    fTarget.waitCount++;
                                }
                                if (fTarget.waitCount > fTarget.waitLimit) {
                                    fTarget.waitCount = 0;
                                    fTarget.waitLimit = 0;
                                    fTarget.update();
                                }
                                if (fTarget.holdLimit != 0) {
                                    fTarget.holdCount++;
                                }
                                if (fTarget.holdCount > fTarget.holdLimit) {
                                    fTarget.holdCount = 0;
                                    fTarget.holdLimit = 0;
                                    fTarget.update();
                                }
                            } else {
                                fTarget.update();
                            }
                            if (fTarget.removeMode == 1) {
                                if (((fTarget.dead) && (fTarget.lingerCount == 0))) {
                                    sprites.removeElementAt(i5--);
                                }

                            } else if (fTarget.dead) {
                                sprites.removeElementAt(i5--);
                            }
                        }
                    } else if ((effTarget = (Effect)tgtSprite) != null) {
                        effTarget.tick();
                        if (effTarget.finished) {
                            sprites.removeElementAt(i5--);
                        }
                    }
                }
                if (isReady()) {
                    drawMap(graphics);
                } else {
                    drawGradientCircle(graphics, 0, 0, screenWidth, screenHeight, 0xC2F3FD, 145918<<animFrame);
                }
                Sprite sprite;
                Fighter fPlayer;
                Effect effPlayer;
                Fighter fighter;
                int[] sortKeys = new int[sprites.size()];
                int[] sortIdx = new int[sprites.size()];
                int count = 0;
                for (int i15 = 0; i15 < sprites.size(); i15++) {
                    sprite = (Sprite)sprites.elementAt(i15);
                    if (sprite.kind == 0) {
                        fPlayer = (Fighter) sprite;
                        fighter = fPlayer;
                        if (isOnScreen(fPlayer)) {
                            switch (fighter.layer) {
                                case -1:
                                    sortKeys[count] = fighter.worldY - screenHeight;
                                    break;
                                case 0:
                                    sortKeys[count] = fighter.worldY;
                                    break;
                                case 1:
                                    sortKeys[count] = fighter.worldY + screenHeight;
                                    break;
                                default:

                            }
                            sortIdx[count] = i15;
                            count++;
                        }

                    } else {
                        switch ((effPlayer = (Effect)sprite).layer) {
                            case -1:
                                sortKeys[count] = effPlayer.y - screenHeight;
                                break;
                            case 0:
                                sortKeys[count] = effPlayer.y;
                                break;
                            case 1:
                                sortKeys[count] = effPlayer.y + screenHeight;
                                break;
                            default:

                        }
                        sortIdx[count] = i15;
                        count++;
                    }
                }
                int key;
                int spriteIdx;
                int maxPos;
                for (int i16 = 0; i16 < (count - 1); i16++) {
                    maxPos = i16;
                    key = sortKeys[i16];
                    spriteIdx = sortIdx[i16];

                    for (int i2 = i16 + 1; i2 < count; i2++) {
                        if (sortKeys[i2] > key) {
                            key = sortKeys[i2];
                            spriteIdx = sortIdx[i2];
                            maxPos = i2;
                        }
                    }
                    sortKeys[maxPos] = sortKeys[i16];
                    sortKeys[i16] = key;
                    sortIdx[maxPos] = sortIdx[i16];
                    sortIdx[i16] = spriteIdx;
                }
                for (key = count - 1; key >= 0; key--) {
                    if (sortIdx[key] < sprites.size()) {
                        sprite = (Sprite) sprites.elementAt(sortIdx[key]);
                        if (sprite.kind == 0) {
                            fighter = (Fighter)sprite;
                            fighter.render(graphics);
                        } else {
                            effPlayer = (Effect) sprite;
                            effPlayer.drawEffect(graphics);
                        }
                    }
                }
                int openCount = 0;
                if (dataLoaded && this.ptSprite != null) {
                    this.ptSprite.setAction(0);
                    this.ptSprite.draw(graphics, party[selectedIndex2].screenX(), party[selectedIndex2].screenY() - party[0].height + 10);
                    this.ptSprite.nextFrame();
                    for (int i5 = 0; i5 < tileBlocked.length; i5++) {
                        if (!tileBlocked[i5]) {
                            openCount++;
                        }
                        if (openCount == (tileBlocked.length - 1))
                            dataLoaded = false;
                    }
                }

                if (this.messageBox!= null) {
                    MessageBox2.draw(graphics, 0, screenHeight - 52 - fontHeight);
                }
                drawHelp(graphics);
                drawDamageNumbers(graphics);
                paintEffects(graphics);
                drawTiles(graphics);
                drawFlash(graphics);
                drawFade(graphics);

                drawStatus(graphics);
                findHoveredSprite();
                paintScreenColor(graphics);
                paintSlide(graphics);
                drawMinimap(graphics);

                drawMessages(graphics);
                paintMenuScreen(graphics);
                paintShop(graphics);
                if (confirmMenu != null) {
                    confirmMenu.draw(graphics);
                }
                if (confirmMenu2 != null) {
                    confirmMenu2.draw(graphics);
                }
                if (helpPanel != null) {
                    helpPanel.draw(graphics);
                }
                if (bossMenu != null) {
                    bossMenu.draw(graphics);
                }
                if (skillMenu != null) {
                    skillMenu.draw(graphics);
                }

                if (buyMenu != null) {
                    buyMenu.draw(graphics);
                }
                if (enhanceMenu != null) {
                    enhanceMenu.draw(graphics);
                }
                drawMapName(graphics);

                drawResult(graphics);
                drawBorder(graphics);
                break;
            case 5: // loading
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xff0000);
                if (messageIndex == rewardIndex - 1) {
                    if (groundImage2 == null) {
                        groundImage2 = loadImage("/a1.png");
                    }
                    if (borderImage == null)
                        borderImage = loadImage("/acteff.png");
                    if (flashImage == null)
                        flashImage = loadImage("/bj.png");
                    new Sprite("/sji.png", "/sji.act", 0);
                    new Sprite("/sk1.png", "/sk1.act", 0);
                    new Sprite("/sk2.png", "/sk2.act", 0);
                    new Sprite("/sk3.png", "/sk3.act", 0);
                }
                int i7 = 0;
                if (markers != null) {
                    if (scriptLines.size() > 0) {
                        i7 = scriptLines.size() - 1;
                        if (rewardIndex != -1) {
                            i7 = rewardIndex;
                        }
                        drawProgressBar(graphics, messageIndex, i7, "Loading Resources:");
                    }

                }
                break;

            case 7: // game sound option
                drawMenuFrame(graphics, 0, 0, screenWidth, screenHeight);
                String str = "Music:";
                if (autoPlay) {
                    str += "{Open}";
                } else {
                    str += "{Related}";
                }
                drawMarkupText(graphics, str, (screenWidth - stringPixelWidth(str)) / 2, screenHeight/2, 0);
                break;
            case 9:
                if (combatPanel != null) {
                    drawWindow(graphics);
                    party[0].drawBubble(graphics);
                }
                break;
            case 22:
                if (bossSet != null)
                    bossSet.draw(graphics);
                break;
            case 11:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (this.hpBarY == 1) {
                    screenState = 5;
                    resetMapState(this.hpBarX);
                }
                this.hpBarY++;
                drawProgressBar(graphics, 0, 100, "Loading Resources:");
                break;
            case 15:
                drawIntro(graphics);
                break;
            case 29:
                str = "Press any key ...";
                graphics.drawString(str, (screenWidth - font.stringWidth(str)) / 2, screenHeight / 2, 0);
                break;
            case 17:
                if (dialogInfo != null) {
                    dialogInfo.draw(graphics);
                }
                break;

            case 6: // about
                aboutDialog.draw(graphics);
                break;
            case -1: // switch music
                String t = "Turn on Music?";
                String tip = "(For smoother gameplay Turn off Sound)";
                graphics.setColor(0x00ff00);
                graphics.drawString(tip, (screenWidth - stringPixelWidth(tip)) / 2, screenHeight / 2 + fontHeight, 0);
                graphics.setColor(0xffffff);
                graphics.drawString(t, (screenWidth - stringPixelWidth(t)) / 2, screenHeight/2, 0);
                graphics.drawString("Yes", 5, screenHeight - fontHeight - 5, 0);
                t = "No Default";
                graphics.drawString(t, (screenWidth - stringPixelWidth(t)) / 2, screenHeight - fontHeight - 5, 0);
                graphics.drawString("No", screenWidth - charWidth - 5, screenHeight - fontHeight - 5, 0);
                break;

            case 33:
                if (confirmDialog != null) {
                    confirmDialog.draw(graphics);
                }
                break;
            case 25:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                i7 = drawMarkupText(graphics, helpText, charWidth * 2, screenHeight - helpScroll, screenWidth - charWidth*5);
                if (fastScroll) {
                    helpScroll += 5;
                } else
                    helpScroll += 2;
                if (helpScroll > (screenHeight + i7 * lineHeight)) {
                    screenState = prevScreen;
                    busyFlag = 0;
                }
                break;
        }
        EventQueue.drawAll(graphics);
        if (Toast.list.size() > 0) {
            Toast first = (Toast)Toast.list.elementAt(0);
            first.draw(graphics);
        }
        if (groundImage != null) {
            graphics.drawImage(groundImage, 0, 0, 0);
        }

        if (pauseFlag) {
            if (menuDepth % 8 == 0) {
                Effect s_md = new Effect("/sk3", 0);
                s_md.x = party[0].worldX + randomRange(-100, 100);
                s_md.y = party[0].worldY + randomRange(-100, 50);
                s_md.frameCounter = 0;
                s_md.actionId = 7;
                s_md.setMode(1);
                s_md.layer = 0;
                addMapObject(s_md);
            }
            menuDepth++;
            int damage = Database.table.getValue(7, 11) + classIds[7] * 6;
            if (menuDepth > damage) {
                menuDepth = 0;
                pauseFlag = false;
            }
        }
        runScriptLines();
        animFrame++;
        if (this.pausedState) {
            if (this.cursorX > 0) {
                this.cursorX--;
                if (this.cursorX <= 0) {
                    this.pausedState = false;
                    this.cursorX = 0;
                    busyFlag = 0;
                    runScriptLines();
                }
            }

        }
    }

    private static void showHelp(int action) {
        if (action == -1) {
            helpVisible = false;
        } else {
            if (helpSprite == null) {
                helpSprite = new Sprite("/ahelp.png", "/ahelp.act", 1);
            }
            helpSprite.setAction(action);
            helpVisible = true;
        }
    }

    private static void drawHelp(Graphics graphics) {
        if (helpVisible) {
            if (helpSprite != null) {
                if (party[0] != null) {
                    helpSprite.draw(graphics, party[0].worldX + scrollX, party[0].worldY + scrollY);
                    helpSprite.stepFrame();
                }
            }
        }
    }

    private static boolean isReady() {
        return true;
    }

    public static void addDamageNumber(int x, int y, int amount, int marked) {
        int[] entry = new int[]{x, y, amount, 0, marked};
        damageNumbers.addElement(entry);
    }

    private static void drawDamageNumbers(Graphics graphics) {
        for (int index = 0; index < damageNumbers.size(); ++index) {
            int[] entry;
            String text;
            text = "-" + (entry = (int[]) damageNumbers.elementAt(index))[2];
            drawText(graphics, barImage2, text, scrollX + entry[0] - text.length() * 10 / 2,
                    scrollY + entry[1] - entry[3], 10, 0);
            entry[3] += 4;
            if (entry[3] > 20) {
                damageNumbers.removeElementAt(index--);
            }
            if (entry[4] > 0 && entry[3] < 15) {
                graphics.drawImage(flashImage, scrollX + entry[0], scrollY + entry[1] - entry[3], 0);
            }
        }
    }

    private static boolean isOnScreen(Fighter fighter) {
        if (fighter.worldX + fighter.width + 40 > absValue(scrollX) && fighter.worldY + fighter.height + 80 > absValue(scrollY)
                && fighter.worldX < absValue(scrollX) + screenWidth + 40
                && fighter.worldY < absValue(scrollY) + screenHeight + 80) {
            return true;
        } else {
            return false;
        }
    }

    public static int computeDamage(Fighter attacker, Fighter defender) {

        return applyDefense(attacker.getAttack(), defender.getDefense());
    }

    public static int applyDefense(int attack, int defense) {
        attack -= attack * (defense * 100 / (300 + defense)) / 100;
        attack += randomRange(0, attack * 10 / 100);
        return attack;
    }

    private static void drawMapName(Graphics graphics) {
        if (messageTimer > 0) {
            --messageTimer;
            int width = stringPixelWidth(currentMapName) + charWidth * 2;
            int height = fontHeight * 2;
            drawMenuFrame(graphics, screenWidth - width, 0, width, height);
            graphics.setColor(0xff00ff);
            graphics.drawString(currentMapName, screenWidth - width + charWidth, fontHeight / 2, 0);
        }
    }

    private void drawStatus(Graphics g) {
        drawStatusPanel(g);
    }

    // draw status of main character
    private void drawStatusPanel(Graphics g) {
        g.drawImage(brImages[0], 0, 0, 0);
         g.setClip(47,5,party[0].hp*brImages[1].getWidth()/party[0].maxHp,brImages[1].getHeight());
         g.drawImage(brImages[1],47,5,0);
         g.setClip(47,16,party[0].energy*brImages[2].getWidth()/party[0].maxEnergy,brImages[2].getHeight());
         g.drawImage(brImages[2],47,16,0);
         g.setClip(47,26,party[0].exp*brImages[3].getWidth()/calcExpNeeded(party[0]),brImages[3].getHeight());
         g.drawImage(brImages[3],47,26,0);
         clipToScreen(g);
         drawText(g, digitFont,""+party[0].hp,47+4+brImages[1].getWidth(),2,5,0);
         drawText(g, digitFont,""+party[0].energy,47+4+brImages[2].getWidth(),14,5,0);
         drawText(g, digitFont,""+party[0].exp,47+4+brImages[3].getWidth(),24,5,0);
         g.drawImage(brImages[5],3,45+4,0);
         drawText(g, barImage,""+party[0].level,17+3,45+4,10,0);
         if (cameraY>0)
         drawText(g,digitFont,cameraY+"/"+zoomLevel,3,60,5,0);
         drawTargetBar(g);
         drawSkillBar(g);
    }

    private static void drawTargetBar(Graphics screen) {
        if ((focusPlayer == null) || (focusPlayer.hp <= 0)
                 || (!isOnScreen(focusPlayer))) {
            return;
        }
        int barHeight;
        if ((barHeight = fontHeight) < 20) {
            barHeight = 20;
        }
        if (barHeight > 22) {
            barHeight = 22;
        }
        int barX=(screenWidth - 156)/2;
        int barY=screenHeight-34-barHeight-2;
        int maxValue;
        if ((maxValue = focusPlayer.maxHp) > 1000) {
            maxValue = 1000;
        }
        int fillWidth = focusPlayer.hp % 1000;
        fillWidth = fillWidth * 156 / maxValue;
        int layers;
        if ((layers = focusPlayer.hp / 1000) > 0) {
            screen.setColor(0x444444);
            screen.fillRect(barX, barY, 156, barHeight);
        }
        screen.setColor(0);
        screen.drawLine(barX, barY - 1, barX + 156 - 1, barY - 1);
        screen.drawLine(barX, barY + barHeight, barX + 156 - 1, barY + barHeight);
        screen.drawLine(barX - 1, barY, barX - 1, barY + barHeight - 1);
        screen.drawLine(barX + 156, barY, barX + 156, barY + barHeight - 1);
        screen.setClip(barX, barY, 156, barHeight);

        switch (focusPlayer.category) {
            case 3:
                screen.setColor(0xCE00CC);
                break;
            default:
            screen.setColor(0xEF0000);
                break;
        }
        screen.fillRect(barX, barY, fillWidth, barHeight);
        screen.setColor(0xF55B5B);
        screen.drawRect(barX - 1, barY, fillWidth + 1, barHeight - 1);

        int extraWidth;
        if (focusPlayer.extraHp > 0) {
            extraWidth = focusPlayer.extraHp % 1000;
            extraWidth = extraWidth * 156 / maxValue;
            screen.setColor(0xFBA7A7);
            screen.fillRect(barX + fillWidth, barY, extraWidth, barHeight);
        }


        screen.setColor(0x00ffff);
        String label = "LV" + focusPlayer.level + "." + focusPlayer.rank;
        screen.drawString(label, barX + 1, (barY + 4), 0);
        if (layers > 0) {
            label = "X" + layers;
            screen.drawString(label, barX + 156 - stringPixelWidth(label) - 3, (barY + 4), 0);
        }
        clipToScreen(screen);
    }

    public static void clipToScreen(Graphics res) {
        res.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawSkillBar(Graphics g) {
        int l = brImages[4].getWidth();
        int k = brImages[4].getHeight();
        int i = (BaseCanvas.screenWidth - l) / 2;
        int j = BaseCanvas.screenHeight - k;
        g.drawImage(brImages[4], i, j, 0);
        g.setClip(i + 28, j + 3, actionTimer * brImages[6].getWidth() / 100, brImages[6].getHeight());
        if (actionTimer != 100 || animFrame % 2 == 0) {
            g.drawImage(brImages[6], i + 28, j + 3, 0);
        }
        clipToScreen(g);
    }

    private int calcExpNeeded(Fighter fighter) {
        int level = fighter.level;
        if (fighter.level >= maxLevel) {
            fighter.level = maxLevel;
            fighter.exp = 0;
            return 13 * (level * level + 5) - 20;
        } else {
            return 13 * (level * level + 5) - 20;
        }
    }

    private void grantLevels(Fighter fighter, int levels) {
        int j = absValue(levels);
        if (levels > 0) {
            int l1 = 0;
            while (l1 < j) {
                fighter.exp += calcExpNeeded(fighter);
                levelUp(fighter, false);
                l1++;
            }
        } else {
            while (fighter.level < j) {
                fighter.exp += calcExpNeeded(fighter);
                levelUp(fighter, false);
            }
        }
    }

    private void levelUp(Fighter fighter, boolean isWeapon) {
        while (fighter.exp >= calcExpNeeded(fighter)) {
            if (fighter.level >= maxLevel) {
                fighter.level = maxLevel;
                return;
            }
            fighter.exp -= calcExpNeeded(fighter);
            fighter.maxHp += 10;
            fighter.maxEnergy += 5;
            fighter.attack += 5;
            fighter.defense += 3;
            fighter.agility += 4;
            fighter.luck += 3;
            fighter.hp = fighter.maxHp;
            fighter.energy = fighter.maxEnergy;
            fighter.level++;
            skillPoints += 3;
            messageBox.add("Level UP" + fighter.level + "Level");
            messageBox.add("Obtained 3 Skill Points");
            String s_full =
                    "";
            s_full += "|{2 level rose to"
                    + fighter.level + "Class}";
            // The "before" figures in the popup take off the per-level gains applied above.
            s_full += "|Life:{ " + (fighter.maxHp - 10) + " -> " + fighter.maxHp + "}";
            s_full += "|Magic:{ " + (fighter.maxEnergy - 5) + " -> " + fighter.maxEnergy + "}";
            s_full += "|Department of:{ " + (fighter.attack - 5) + " -> " + fighter.attack + "}";
            s_full += "|Physical defense:{ " + (fighter.defense - 3) + " -> " + fighter.defense + "}";
            s_full += "|Magic Attack:{ " + (fighter.agility - 4) + " -> " + fighter.agility + "}";
            s_full += "|Mofang:{ " + (fighter.luck - 3) + " -> " + fighter.luck + "}";
            s_full += "|Skill points+{ 3}";
            EventQueue.showPopup(s_full, "Level-UP!");
            frameCounter = 10;
        }
        if (isWeapon) {
            addMessage("Increased" + fighter.level + "Level", 20);
        }
    }

    // Script command ids that run straight on into the following line
    private boolean containsId(int i) {
        for (int l = 0; l < unlockLevels.length; l++) {
            if (i == unlockLevels[l]) {
                return true;
            }
        }
        return false;
    }

    private void flushMessages(String s) {
        if (s == null || s.length() <= 0 || screenState == 5) {
            return;
        }
        String s_id = s.substring(0, 3);
        int id = parseIntOrDefault(s_id);
        boolean id_in_event = containsId(id);
        while (id_in_event) {
            if (messageIndex >= 0 && messageIndex < scriptLines.size()) {
                String text = (String) scriptLines.elementAt(messageIndex);
                executeScriptLine(text, null);
                id_in_event = containsId(id = parseIntOrDefault(text.substring(0, 3)));
            } else {
                id_in_event = false;
            }
            messageIndex++;
            bossPhase--;
        }
    }

    public final void run() {
        while (true) {

            long startTime = System.currentTimeMillis();
            if (frameCounter > 0)
                frameCounter--;

            if (actionPending) {
                handleKey(labelLine);
                actionPending = false;
            }
            switch (screenState) {
                case 2:
                    if (pendingEvents.size() == 0 && scriptLines.size() == 0 && screenState == 2) {
                        handleUnitInput(party[selectedIndex2]);
                    }
                    levelUp(party[0], false);
                    updateMonsterAi();
                    if (blinkActive) {
                        blinkTimer++;
                        if (blinkTimer >= 5) {
                            blinkTimer = 0;
                            blinkActive = false;
                        }
                    }
                    if (comboReady) {
                        comboKey++;
                        if (comboKey >= 5) {
                            comboKey = 0;
                            comboReady = false;
                        }
                    }
                    updateScroll();
                    advancePhase();
                    break;
                default:
                    break;
            }

            repaintScreen();

            while (System.currentTimeMillis() - startTime < 80L) {
                Thread.yield();
            }
        }
    }

    /**
     * Runs the screen shake, per-sprite forced movement and the scroll toward the target point.
     */
    private void updateMotion() {
        // screen shake
        if (isShaking) {
            if (shakeFrame % 2 == 0) {
                scrollY += shakeAmount;
            } else {
                scrollY -= shakeAmount;
            }
            shakeFrame++;
            if (shakeFrame > shakeDuration && shakeFrame % 2 == 0) {
                shakeAmount = 0;
                isShaking = false;
                shakeFrame = 0;
                shakeDuration = 0;
            }
        }
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite;
            Fighter fighter;
            if ((sprite = (Sprite) sprites.elementAt(i)) != null && sprite.kind == 0
                    && (fighter = (Fighter) sprite).moveTicks > 0) {
                fighter.moveTicks--;
                if (fighter.forcedFacing != -1) {
                    fighter.facing = fighter.forcedFacing;
                }
                if (fighter.moveMode == 0) {
                    fighter.setFacing(fighter.getFacing());
                    moveUnit(fighter, fighter.facing, true);
                } else {
                    fighter.mapX += fighter.stepX;
                    fighter.y += fighter.stepY;
                    fighter.worldX += fighter.stepX;
                    fighter.worldY += fighter.stepY;
                }
                if (fighter.moveTicks <= 0 && !fighter.holdSpeed) {
                    fighter.attackRange = fighter.baseRange;
                    busyFlag = 0;
                }
            }
        }
        stepScroll();
        if (bossActive) {
            clearInputFlags();
            int targetX = mapWidth;
            int targetY = mapHeight;
            boolean casted1 = true;
            boolean casted2 = true;
            boolean casted3 = true;
            boolean casted4 = true;
            if (scrollX + bossHp < targetX) {
                scrollMap(bossHp, 0);
                if (battleHandler != null) {
                    battleHandler.shift(-bossHp, 0);
                }
            } else {
                casted1 = false;
            }
            if (scrollX - bossHp > targetX) {
                scrollMap(-bossHp, 0);
                if (battleHandler != null) {
                    battleHandler.shift(bossHp, 0);
                }
            } else {
                casted2 = false;
            }
            if (scrollY + bossHp < targetY) {
                scrollMap(0, bossHp);
                if (battleHandler != null) {
                    battleHandler.shift(0, -bossHp);
                }
            } else {
                casted3 = false;
            }
            if (scrollY - bossHp > targetY) {
                scrollMap(0, -bossHp);
                if (battleHandler != null) {
                    battleHandler.shift(0, bossHp);
                }
            } else {
                casted4 = false;
            }
            if (!casted1 && !casted2 && !casted3 && !casted4) {
                bossActive = false;
                busyFlag = 0;
            }
        }
    }

    private void repaintScreen() {
        repaint();
        serviceRepaints();
    }

    private void updateMonsterAi() {
        if (busyFlag != 1 && scriptLines.size() <= 0 && !busy && !monstersFrozen && EventQueue.events.size() <= 0) {
            for (int i = 1; i < sprites.size(); i++) {
                Sprite sprite;
                Fighter fighter;
                if ((sprite = (Sprite) sprites.elementAt(i)) != null && sprite.kind == 0
                        && (fighter = (Fighter) sprite).aiEnabled == 1 && !runMonsterScript(fighter)
                        && fighter.aiState != 14 && (fighter.aiState < 2 || fighter.aiState > 6) && fighter.aiState != 20) {
                    updateMonster(fighter);
                }
            }
        }
    }

    private boolean runMonsterScript(Fighter fighter) {
        boolean running = false;
        if (fighter.scriptRunning == 1) {
            running = true;
            if (fighter.script == null) {
                fighter.scriptRunning = 0;
                return false;
            }
            if (fighter.scriptWait > 0) {
                fighter.scriptWait--;
            } else {
                if (fighter.scriptPos < 0 || fighter.scriptPos >= fighter.script.length) {
                    fighter.scriptRunning = 0;
                    return false;
                }
                String line = fighter.script[fighter.scriptPos];
                runScriptLine(fighter, line);
                fighter.scriptPos++;
                boolean chained = containsId(parseIntOrDefault(line.substring(0, 3)));
                while (chained) {
                    if (fighter.scriptPos < 0 || fighter.scriptPos >= fighter.script.length) {
                        fighter.scriptRunning = 0;
                        fighter.scriptPos = 0;
                        return false;
                    }
                    line = fighter.script[fighter.scriptPos];
                    runScriptLine(fighter, line);
                    fighter.scriptPos++;
                    chained = containsId(parseIntOrDefault(line.substring(0, 3)));
                }
                if (fighter.scriptPos >= fighter.script.length) {
                    fighter.scriptRunning = 0;
                    fighter.scriptPos = 0;
                }
            }
        }
        return running;
    }

    private void runScriptLine(Fighter fighter, String line) {
        try {
            if (line == null || line.length() == 0) {
                return;
            }
            executeScriptLine(line, fighter);
        } catch (Exception e) {
            // a broken script line is skipped
        }
    }

    private void updateMonster(Fighter fighter) {
        if (fighter.aiTick % fighter.aiInterval == 0) {
            fighter.aiInterval = randomRange(5, 40);
            fighter.nextBehavior = randomRange(0, 19);
            fighter.aiTick = 0;
            if (randomRange(0, 10) < 2) {
                fighter.say(randomMonsterEmotion());
            }
        }
        fighter.aiTick++;
        if (fighter.aiState == 0 || fighter.aiState == 1) {
            fighter.behavior = fighter.nextBehavior;
        }
        if (fighter.worldX < party[0].worldX) {
            fighter.setFacing(2);
        } else {
            fighter.setFacing(3);
        }
        switch (fighter.behavior) {
            case 0:
                behaviorAttack(fighter);
                return;
            case 1:
                behaviorKeepDistance(fighter);
                return;
            case 2:
                behaviorFollow(fighter);
                return;
            case 3:
                behaviorFollowVertical(fighter);
                return;
            case 4:
                behaviorFollowClose(fighter);
                return;
            case 5:
                behaviorEvade(fighter);
                return;
            case 6:
            case 7:
                behaviorSpecialAttack(fighter);
                return;
            case 8:
                behaviorCharge(fighter);
                break;
            case 9:
                break;
            case 10:
                behaviorApproach(fighter);
            case 11:
                return;
            case 12:
            case 13:
                behaviorSpecialAttack(fighter);
                return;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                behaviorAttack(fighter);
            default:
                return;
        }
    }

    private static String randomMonsterEmotion() {
        return monsterEmotion[randomRange(0, monsterEmotion.length)];
    }

    public static String randomCuckooQuote() {
        return cuckooQuotes[randomRange(0, cuckooQuotes.length)];
    }

    private static void chasePlayer(Fighter fighter) {
        if (fighter.aiState == 0 || fighter.aiState == 1) {
            fighter.aiState = 1;
            if (fighter.worldX < party[0].worldX) {
                fighter.walk(2);
                fighter.setFacing(2);
            }
            if (fighter.worldY > party[0].worldY) {
                fighter.walk(1);
            }
            if (fighter.worldX > party[0].worldX) {
                fighter.walk(3);
                fighter.setFacing(3);
            }
            if (fighter.worldY <= party[0].worldY) {
                fighter.walk(0);
            }
        }
    }

    private void meleeApproach(Fighter fighter) {
        if (fighter.aiState < 2) {
            if (rectsOverlap(fighter.worldX - 20, fighter.worldY - 20, 40, 20,
                    party[0].worldX - 10, party[0].worldY - 20, 20, 10)) {
                if (fighter.isIdle()) {
                    fighter.startAction(1);
                    return;
                }
            } else {
                approachPlayer(fighter);
            }
        }
    }

    private static void rangedAttack(Fighter fighter) {
        if (rectsOverlap(fighter.worldX - 100, fighter.worldY - 40, 100, 80,
                party[0].worldX - 10, party[0].worldY - 20, 20, 10)
                && (fighter.aiState == 0 || fighter.aiState == 1) && fighter.isIdle()) {
            fighter.startAction(2);
        }
    }

    private void behaviorAttack(Fighter fighter) {
        if (fighter.attackMode == 0) {
            meleeApproach(fighter);
            return;
        }
        if (fighter.attackMode != 1) {
            if (fighter.attackMode != 2) {
                return;
            }
            if (animFrame % 100 < 50) {
                meleeApproach(fighter);
                return;
            }
        }
        rangedAttack(fighter);
    }

    private void behaviorKeepDistance(Fighter fighter) {
        if (rectsOverlap(fighter.worldX - 50, fighter.worldY - 50, 100, 50,
                party[0].worldX - 25, party[0].worldY - 50, 50, 50)) {
            fighter.aiState = 0;
        } else {
            fighter.aiState = 1;
            chasePlayer(fighter);
        }
        if (fighter.worldX - party[0].worldX > monster_pause) {
            fighter.dash(2, fighter.speed + 1);
        }
    }

    private void behaviorFollow(Fighter fighter) {
        fighter.aiState = 1;
        if (fighter.worldX < party[0].worldX) {
            fighter.walk(2);
        }
        if (fighter.worldX > party[0].worldX) {
            fighter.walk(3);
        }
        if (fighter.worldY <= party[0].worldY) {
            fighter.walk(0);
        }
        if (fighter.worldY > party[0].worldY) {
            fighter.walk(1);
        }
        if (fighter.worldX - party[0].worldX > monster_pause) {
            fighter.dash(2, fighter.speed + 1);
        }
        if (fighter.worldX - party[0].worldX < monster_pause) {
            fighter.dash(3, fighter.speed + 1);
        }
    }

    private void behaviorFollowVertical(Fighter fighter) {
        fighter.aiState = 1;
        if (fighter.worldY <= party[0].worldY) {
            fighter.walk(0);
        }
        if (fighter.worldY > party[0].worldY) {
            fighter.walk(1);
        }
        if (fighter.worldX - party[0].worldX > monster_pause) {
            fighter.dash(2, fighter.speed + 1);
        }
        if (fighter.worldX - party[0].worldX < monster_pause) {
            fighter.dash(3, fighter.speed + 1);
        }
    }

    private void behaviorFollowClose(Fighter fighter) {
        fighter.aiState = 1;
        if (fighter.worldX < party[0].worldX) {
            fighter.walk(2);
        }
        if (fighter.worldX > party[0].worldX) {
            fighter.walk(3);
        }
        if (fighter.worldX < party[0].worldX) {
            fighter.walk(2);
        }
        if (fighter.worldX > party[0].worldX) {
            fighter.walk(3);
        }
        if (fighter.worldX - party[0].worldX > monster_pause / 2) {
            fighter.dash(2, fighter.speed + 1);
        }
        if (fighter.worldX - party[0].worldX < monster_pause / 2) {
            fighter.dash(3, fighter.speed + 1);
        }
        if (fighter.worldY <= party[0].worldY) {
            fighter.walk(0);
        }
        if (fighter.worldY > party[0].worldY) {
            fighter.walk(1);
        }
    }

    private void behaviorEvade(Fighter fighter) {
        fighter.aiState = 1;
        if (rectsOverlap(fighter.worldX - 40, fighter.worldY - 40, 80, 40,
                party[0].worldX - 20, party[0].worldY - 40, 40, 40)) {
            if (rectsOverlap(fighter.worldX - 80, fighter.worldY - 80, 160, 80,
                    party[0].worldX - 40, party[0].worldY - 80, 80, 80)) {
                if (fighter.worldX < party[0].worldX) {
                    fighter.walk(2);
                }
                if (fighter.worldX > party[0].worldX) {
                    fighter.walk(3);
                }
                if (fighter.worldX < party[0].worldX) {
                    fighter.walk(2);
                }
                if (fighter.worldX > party[0].worldX) {
                    fighter.walk(3);
                }
            }
        } else {
            if (fighter.worldX < party[0].worldX) {
                fighter.walk(3);
            }
            if (fighter.worldX > party[0].worldX) {
                fighter.walk(2);
            }
            if (fighter.worldY <= party[0].worldY) {
                fighter.walk(1);
            }
            if (fighter.worldY > party[0].worldY) {
                fighter.walk(0);
            }
        }
        if (fighter.worldX - party[0].worldX > monster_pause) {
            fighter.dash(2, fighter.speed + 1);
        }
    }

    private void behaviorSpecialAttack(Fighter fighter) {
        if (rectsOverlap(fighter.worldX - 50, fighter.worldY - 20, 50, 50,
                party[0].worldX - 10, party[0].worldY - 20, 20, 10)) {
            if ((fighter.aiState == 0 || fighter.aiState == 1) && fighter.isIdle()) {
                fighter.startAction(6);
                return;
            }
        } else {
            chasePlayer(fighter);
        }
    }

    private void behaviorCharge(Fighter fighter) {
        faceTarget(fighter, party[0].worldX);
        fighter.aiState = 0;
        fighter.energy -= 2;
    }

    private void behaviorApproach(Fighter fighter) {
        approachPlayer(fighter);
    }

    private void setAiState(Fighter fighter, int state) {
        if (fighter.aiState == state) {
            return;
        }
        faceTarget(fighter, party[0].worldX);
        fighter.actionFrame = 0;
        fighter.aiState = (byte) state;
    }

    private void approachPlayer(Fighter fighter) {
        fighter.aiState = 1;
        int fighterX = fighter.worldX;
        int playerX = party[0].worldX;
        if (fighterX > playerX) {
            if (fighterX <= playerX + (10 + fighter.reach)) {
                flankPlayer(fighter);
                return;
            }
            if (fighter.wandering == 0) {
                fighter.setFacing(3);
                fighter.wanderFacing = randomRange(0, 4);
                fighter.wandering = 1;
                fighter.wanderTimer = randomRange(15, 30);
            }
        } else if (fighterX < playerX) {
            if (fighterX >= playerX - (10 + fighter.reach)) {
                flankPlayer(fighter);
                return;
            }
            if (fighter.wandering == 0) {
                fighter.setFacing(2);
                fighter.wanderFacing = randomRange(0, 4);
                fighter.wandering = 1;
                fighter.wanderTimer = randomRange(15, 30);
            }
        }
        if (fighter.wandering == 1) {
            fighter.wanderTimer--;
            if (fighter.wanderTimer <= 0) {
                fighter.wandering = 0;
            }
        }
        fighter.moveStep = Fighter.stepFor(fighter.facing);
        if (canMemberMove(fighter, fighter.moveStep)) {
            fighter.walk(fighter.moveStep);
        }
        byte wanderStep = Fighter.stepFor(fighter.wanderFacing);
        if (canMemberMove(fighter, wanderStep) && fighter.canWalkAtSpeed(wanderStep, fighter.speed)) {
            fighter.walkAtSpeed(fighter.wanderFacing, fighter.speed);
        }
        // standing still after the move means the way is blocked
        if (fighter.prevWorldX == fighter.worldX && fighter.prevWorldY == fighter.worldY) {
            fighter.aiState = 0;
        }
    }

    private void flankPlayer(Fighter unit) {
        faceTarget(unit, party[0].worldX);
        switch(unit.landFrame) {
            case 0:
                // Picks a spot 10 + reach to one side of the leader. While the leader's
                // action is 7 or more, the side depends on its facing; otherwise it is chosen at
                // random.
                unit.aiTimer = party[0].worldX + (10 + unit.reach);
                if(party[0].action >= 7) {
                    if(party[0].facingOffset == 0) {
                        unit.aiTimer = party[0].worldX - (10 + unit.reach);
                    }
                } else if(randomRange(0, 100) > 50) {
                    unit.aiTimer = party[0].worldX - (10 + unit.reach);
                }

                if(unit.worldX > unit.aiTimer) {
                    unit.jumpVel = 2;
                } else {
                    unit.jumpVel = 3;
                }

                unit.rageLevel = Math.abs(unit.worldX - unit.aiTimer);
                if(Math.abs(unit.worldY - party[0].worldY) > 2) {
                    unit.spawnDelay = party[0].worldY;
                    if(unit.worldY > unit.spawnDelay) {
                        unit.gravity = 0;
                    } else {
                        unit.gravity = 1;
                    }

                    unit.armor = Math.abs(unit.worldY - unit.spawnDelay);
                } else {
                    unit.gravity = -1;
                }

                unit.landFrame    = 1;
                unit.homeX  = randomRange(30, 38);
                unit.pauseCount = randomRange(5, 25);
                break;
            case 1:
                --unit.homeX;
                if(Math.abs(unit.worldX - party[0].worldX) < 8 || Math.abs(unit.worldY - party[0].worldY) > 5) {
                    unit.homeX   -= 6;
                    unit.homeY = 0;
                }

                if(unit.homeX <= 0 &&( Math.abs(unit.worldX - party[0].worldX) < 8 || Math.abs(unit.worldY - party[0].worldY) > 5)) {
                    unit.landFrame = 0;
                }

                if(Math.abs(unit.worldX - unit.aiTimer) > 5) {
                    if(unit.rageLevel  < unit.attackRange) {
                        unit.attackRange = (byte)unit.rageLevel;
                    }

                    unit.moveByRange(unit.jumpVel);
                    unit.attackRange = unit.baseRange;
                }

                if(Math.abs(unit.worldY - unit.spawnDelay) > 5) {
                    int step = unit.attackRange;
                    if(unit.armor < unit.attackRange) {
                        step = unit.armor;
                    }

                    if(canMemberMove(unit, Fighter.opposite(unit.gravity))) {
                        unit.nudge(unit.gravity, step);
                    }
                }
                break;
            case 2:
                --unit.homeX;
                if(canMemberMove(unit, Fighter.opposite(unit.gravity))) {
                    unit.nudge(unit.gravity, unit.attackRange);
                } else {
                    unit.gravity = Fighter.opposite(unit.gravity);
                }

                if(unit.homeX <= 0) {
                    unit.landFrame = 0;
                }
        }

        if(unit.prevWorldX == unit.worldX && unit.prevWorldY == unit.worldY) {
            unit.action = 0;
            if(party[0].action >= 7) {
                return;
            }

            if(unit.landFrame == 1) {
                ++unit.homeY;
                if(unit.homeY >= unit.pauseCount) {
                    unit.homeY = 0;
                    unit.landFrame = 2;
                    unit.homeX = randomRange(10, 25);
                    unit.gravity = randomRange(0, 4);
                }
            }
        }

    }

    private static void faceTarget(Fighter unit, int targetX) {
        if(unit.role == 0) {
            return;
        } else {
            if(unit.worldX > targetX) {
                unit.faceDirection(3);
            }

            if(unit.worldX < targetX) {
                unit.faceDirection(2);
            }

        }
    }

    private void scrollMap(int dx, int dy) {
        scrollX += dx;
        scrollY += dy;
        GameScreen.party[0].mapX += dx;
        GameScreen.party[0].y += dy;
    }

    private static void clearInputFlags2() {
        BaseCanvas.rightKey = false;
        BaseCanvas.leftKey = false;
        BaseCanvas.upKey = false;
        BaseCanvas.downKey = false;
    }

    static boolean hasInput() {
        return downKey || upKey || leftKey || rightKey;
    }

    private void handleUnitInput(Fighter unit) {
        // Pressing toward the facing side while the unit is busy with an action other than 9, 11
        // or 15, and the leader is alive, gets a hurt unit up at once (evade).
        if(unit.action >= 2 && unit.action != 15 && unit.action != 11 && unit.action != 9 && !party[0].dead && (unit.facingOffset == 1 && rightKey || unit.facingOffset == 0 && leftKey)) {
            unit.getUp();
        }

        if(unit.action >= 2 && unit.action != 11 && unit.action != 9 && unit.action != 10) {
            return;
        }

        if(unit.action != 9 && unit.action != 10 || !leftKey && !rightKey) {
            if(downKey) {
                unit.faceDirection(0);
                moveUnit(unit, unit.facing, true);
            }

            if(upKey) {
                unit.faceDirection(1);
                moveUnit(unit, unit.facing, true);
            }

            if(leftKey) {
                unit.faceDirection(3);
                moveUnit(unit, unit.facing, true);
            }

            if(rightKey) {
                unit.faceDirection(2);
                moveUnit(unit, unit.facing, true);
            }

            int turn;
            if((downKey || upKey || leftKey || rightKey) &&( turn = chooseTurn(unit)) != -1) {
                moveUnit(unit, turn, true);
            }

        }
    }

    private static int chooseTurn(Fighter unit) {
        int turn = -1;
        int freeFirst = 0;
        int freeSecond = 0;
        if(canMemberMove(unit, unit.facing)) {
            return -1;
        } else {
            int col = unit.worldX / tileWidth;
            int row = unit.worldY / tileHeight;
            if(col >= mapCols) {
                col = mapCols - 1;
            }

            if(row >= mapColumns) {
                row = mapColumns - 1;
            }

            switch(unit.nextFacing()) {
                case 0:
                    --row;
                    if(getLayerCell(col + 1, row, 0) > 0 && getLayerCell(col + 1, row + 1, 0) > 0) {
                        freeFirst = 1;
                        turn = 2;
                    }

                    if(getLayerCell(col - 1, row, 0) > 0 && getLayerCell(col - 1, row + 1, 0) > 0) {
                        freeSecond = 1;
                        turn = 3;
                    }

                    if(freeFirst != 0 && freeSecond != 0) {
                        if(unit.worldX % tileWidth < tileWidth / 2) {
                            turn = 2;
                        } else {
                            turn = 3;
                        }
                    }
                    break;
                case 1:
                    ++row;
                    if(getLayerCell(col + 1, row, 0) > 0 && getLayerCell(col + 1, row - 1, 0) > 0) {
                        freeFirst = 1;
                        turn = 2;
                    }

                    if(getLayerCell(col - 1, row, 0) > 0 && getLayerCell(col - 1, row - 1, 0) > 0) {
                        freeSecond = 1;
                        turn = 3;
                    }

                    if(freeFirst != 0 && freeSecond != 0) {
                        if(unit.worldX % tileWidth < tileWidth / 2) {
                            turn = 2;
                        } else {
                            turn = 3;
                        }
                    }
                    break;
                case 2:
                    --col;
                    if(getLayerCell(col, row + 1, 0) > 0 && getLayerCell(col + 1, row + 1, 0) > 0) {
                        freeFirst = 1;
                        turn = 0;
                    }

                    if(getLayerCell(col, row - 1, 0) > 0 && getLayerCell(col + 1, row - 1, 0) > 0) {
                        freeSecond = 1;
                        turn = 1;
                    }

                    if(freeFirst != 0 && freeSecond != 0) {
                        if(unit.worldY % tileHeight <= tileHeight / 2) {
                            turn = 1;
                        } else {
                            turn = 0;
                        }
                    }
                    break;
                case 3:
                    ++col;
                    if(getLayerCell(col, row + 1, 0) > 0 && getLayerCell(col - 1, row + 1, 0) > 0) {
                        freeFirst = 1;
                        turn = 0;
                    }

                    if(getLayerCell(col, row - 1, 0) > 0 && getLayerCell(col - 1, row - 1, 0) > 0) {
                        freeSecond = 1;
                        turn = 1;
                    }

                    if(freeFirst != 0 && freeSecond != 0) {
                        if(unit.worldY % tileHeight <= tileHeight / 2) {
                            turn = 1;
                        } else {
                            turn = 0;
                        }
                    }
            }

            return turn;
        }
    }

    private boolean isInZone(Fighter unit, int direction) {
        int divisor = 3;
        if(autoRepaint) {
            divisor = 2;
        }

        int margin = screenWidth / divisor;
        switch(direction) {
            case 0:
                if(unit.y > screenHeight / 3 * 2) {
                    return true;
                }

                return false;
            case 1:
                if(unit.y < screenHeight / 2) {
                    return true;
                }

                return false;
            case 2:
                if(unit.mapX > screenWidth -margin) {
                    return true;
                }

                return false;
            case 3:
                if(unit.mapX < margin) {
                    return true;
                }

                return false;
            default:
                return false;
        }
    }

    public final void moveUnit(Fighter unit, int direction, boolean checkBlocked) {
        if(!unit.canFly()) {
            return;
        } else if(checkBlocked && !canMemberMove(unit, direction)) {
            return;
        } else {
            if(canScroll(direction, unit.effectiveRange())) {
                if(isInZone(unit, direction)) {
                    stepUnit(unit, direction);
                } else {
                    unit.moveClamped(direction);
                }
            } else {
                unit.moveClamped(direction);
            }

        }
    }

    private void stepUnit(Fighter unit, int direction) {
        int distance = unit.effectiveRange();
        switch(direction) {
            case 0:
                scrollY -= distance;
                unit.worldY += distance;
                if(battleHandler != null) {
                    battleHandler.shift(0, distance);
                }
                break;
            case 1:
                scrollY += distance;
                unit.worldY -= distance;
                if(battleHandler != null) {
                    battleHandler.shift(0, -distance);
                }
                break;
            case 2:
                scrollX -= distance;
                unit.worldX += distance;
                if(battleHandler != null) {
                    battleHandler.shift(distance, 0);
                }
                break;
            case 3:
                scrollX += distance;
                unit.worldX -= distance;
                if(battleHandler != null) {
                    battleHandler.shift(-distance, 0);
                }
        }

    }

    private static boolean canScroll(int direction, int distance) {
        switch(direction) {
            case 0:
                if(scrollY > screenHeight -mapColumns * tileHeight + distance) {
                    return true;
                }

                return false;
            case 1:
                if(scrollY + distance <= 0) {
                    return true;
                }

                return false;
            case 2:
                if(scrollX > screenWidth -mapCols * tileWidth + distance) {
                    return true;
                }

                return false;
            case 3:
                if(scrollX + distance <= 0) {
                    return true;
                }

                return false;
            default:
                return true;
        }
    }

    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int textColor) {
        if(text == null) {
            return;
        } else {
            graphics.setColor(outlineColor);
            graphics.drawString(text, x - 1, y, 0);
            graphics.drawString(text, x + 1, y, 0);
            graphics.drawString(text, x, y - 1, 0);
            graphics.drawString(text, x, y + 1, 0);
            graphics.setColor(textColor);
            graphics.drawString(text, x, y, 20);
        }
    }

    private void processQueue(int tick) {
        GameEvent event;
        if((event = (GameEvent)pendingEvents.elementAt(0)).isFinished()) {
            pendingEvents.removeElementAt(0);
            if(pendingEvents.size() <= 0) {
                busyFlag = 0;
                runScriptLines();
            }
        }

        event.run();
    }

    public static String splitAndAppend(String text, char separator, String suffix) {
        Vector parts = new Vector();
        int start = 0;
        int tailStart = 0;

        int i;
        for(i = 0; i < text.length(); ++i) {
            if(text.charAt(i) == separator) {
                String piece = text.substring(start, i);
                parts.addElement(piece + suffix);
                start = i + 1;
                tailStart = start;
            }
        }

        parts.addElement(text.substring(tailStart, text.length()));
        String result = new String();

        for(i = 0; i < parts.size(); ++i) {
            result = result + (String)parts.elementAt(i);
        }

        parts.removeAllElements();
        return result;
    }

    private static int drawMarkupText(Graphics graphics, String text, int x, int y, int maxWidth) {
        if(maxWidth <= 0) {
            maxWidth = 176 - charWidth * 2;
        }

        Vector markers = new Vector();
        if(text == null) {
            return 0;
        } else {
            // The colour markup is parsed again only when the text differs from the last call
            if(!lastText2.equals(text)) {
                lastText2 = text;
                digitChars = text.toCharArray();
                digitWidths = new int[digitChars.length];

                for(int i = 0; i < digitWidths.length; ++i) {
                    digitWidths[i] = -1;
                }

                for(int i = 0; i < digitChars.length; ++i) {
                    if(digitChars[i] == markerChars[0] || digitChars[i] == markerChars[1]) {
                        int colorIndex = -1;
                        int digit;
                        if(digitChars[i] == markerChars[0] &&(digit = digitChars[i + 1] - 48) >= 0 && digit <= 9) {
                            colorIndex = digit;
                            digitChars[i + 1] = markerChars[2];
                        }

                        markers.addElement(new int[]{i, colorIndex});
                    }
                }

                int digitCount = 0;

                // Markers come in open/close pairs; colour the characters between them
                for(int pair = 0; pair < markers.size(); pair += 2) {
                    int[] open = (int[])markers.elementAt(pair);
                    int[] close = (int[])markers.elementAt(pair + 1);
                    int hasDigit = 0;
                    if(open[1] >= 0 && open[1] <= 9) {
                        hasDigit = 1;
                        ++digitCount;
                    }

                    int from;
                    int to = (from = open[0] - pair - digitCount + hasDigit) + close[0] - open[0] - 1 - hasDigit;

                    for(int k = from; k < to; ++k) {
                        if(open[1] >= 0) {
                            digitWidths[k] = colorPalette[open[1]];
                        } else {
                            digitWidths[k] = colorPalette[0];
                        }
                    }
                }

                String stripped = new String(digitChars);

                for(int i = 0; i < markerChars.length; ++i) {
                    stripped = splitAndAppend(stripped, markerChars[i], "");
                }

                digitChars = stripped.toCharArray();
            }

            int offsetX = 0;
            int line = 0;

            for(int i = 0; i < digitChars.length; ++i) {
                if(offsetX > maxWidth || digitChars[i] == '\n' || digitChars[i] == '\t' || digitChars[i] == '\\') {
                    offsetX = 0;
                    ++line;
                }

                if(digitWidths[i] != -1) {
                    graphics.setColor(digitWidths[i]);
                    graphics.drawChar(digitChars[i], x + offsetX, y + line * lineHeight, 0);
                } else {
                    graphics.setColor(4388624);
                    graphics.drawChar(digitChars[i], x + offsetX, y + line * lineHeight, 0);
                }

                offsetX += font.charWidth(digitChars[i]);
            }

            return line;
        }
    }

    // Replaces the colour digit after an opening marker with the '#' marker so it is stripped too
    private static String maskColorCodes(String text) {
        char[] chars = text.toCharArray();

        for(int i = 0; i < chars.length; ++i) {
            int digit;
            if((chars[i] == markerChars[0] || chars[i] == markerChars[1]) && chars[i] == markerChars[0] &&(digit = chars[i + 1] - 48) >= 0 && digit < colorPalette.length) {
                chars[i + 1] = markerChars[2];
            }
        }

        return new String(chars);
    }

    public static String[] wrapText(String text, int width) {
        return splitLines(removeMarkup(text), width);
    }

    public static String removeMarkup(String text) {
        String result = maskColorCodes(text);

        for(int i = 0; i < markerChars.length; ++i) {
            result = splitAndAppend(result, markerChars[i], "");
        }

        return result;
    }

    public static int[] parseColors(String text) {
        Vector markers = new Vector();
        int pipeCount = 0;
        char[] chars = text.toCharArray();
        int[] colors = new int[chars.length];

        int i;
        for(i = 0; i < colors.length; ++i) {
            colors[i] = -1;
        }

        for(i = 0; i < chars.length; ++i) {
            if(chars[i] == '|') {
                ++pipeCount;
            }

            if(chars[i] == markerChars[0] || chars[i] == markerChars[1]) {
                int colorIndex = -1;
                int digit;
                if(chars[i] == markerChars[0] &&(digit = chars[i + 1] - 48) >= 0 && digit < colorPalette.length) {
                    colorIndex = digit;
                    chars[i + 1] = markerChars[2];
                }

                markers.addElement(new int[]{i - pipeCount, colorIndex});
            }
        }

        if(markers.size() % 2 == 0) {
            int digitCount = 0;

            for(int pair = 0; pair < markers.size(); pair += 2) {
                int[] open = (int[])markers.elementAt(pair);
                int[] close = (int[])markers.elementAt(pair + 1);
                boolean hasDigit = false;
                if(open[1] >= 0 && open[1] < colorPalette.length) {
                    hasDigit = true;
                    ++digitCount;
                }

                int from;
                int to = (from = open[0] - pair - digitCount + (hasDigit?1:0)) + close[0] - open[0] - 1 - (hasDigit?1:0);

                for(int k = from; k < to; ++k) {
                    if(open[1] >= 0) {
                        if(open[1] >= colorPalette.length) {
                            open[1] = 0;
                        }

                        colors[k] = colorPalette[open[1]];
                    } else {
                        colors[k] = colorPalette[0];
                    }
                }
            }
        }

        return colors;
    }

    private void drawProgressBar(Graphics graphics, int current, int total, String label) {
        if(total <= 0) {
            return;
        }

        int barWidth = screenWidth - 20;
        int filled;
        if((filled = current * barWidth / total) > barWidth) {
            filled = barWidth;
        }

        String labelText;
        if(choices != null) {
            graphics.setColor(16777215);

            for(int i = 0; i < choices.length; ++i) {
                graphics.drawString(choices[i], (screenWidth - stringPixelWidth(choices[i])) / 2, screenHeight / 2 + lineSpacing * i, 0);
            }
        }

        if(label != null) {
            int percent = filled * 100 / barWidth;
            labelText = label + "{ " + percent + "%}";
            drawMarkupText(graphics, labelText, screenWidth - stringPixelWidth(labelText), screenHeight - lineHeight, screenWidth);
        }
    }

    private static void drawGradientCircle(Graphics graphics, int centerX, int centerY, int radiusX, int radiusY, int startColor, int endColor) {
        int red = (startColor & 16711680) >> 16;
        int green = (startColor & '\uff00') >> 8;
        int blue = startColor & 255;
        int endRed = (endColor & 16711680) >> 16;
        int endGreen = (endColor & '\uff00') >> 8;
        int endBlue = endColor & 255;
        int stepRed = Math.abs(red - endRed) /(radiusY / 15);
        int stepGreen = Math.abs(green - endGreen) /(radiusY / 15);
        int stepBlue = Math.abs(blue - endBlue) /(radiusY / 15);
        if(stepRed <= 0) {
            stepRed = 1;
        }

        if(stepGreen <= 0) {
            stepGreen = 1;
        }

        if(stepBlue <= 0) {
            stepBlue = 1;
        }

        int ring;
        int left;
        int top;
        int width;
        for(ring = 0; ring < radiusY / 15; ++ring) {
            if(red > endRed) {
                red -= stepRed;
            } else {
                red += stepRed;
            }

            if(green > endGreen) {
                green -= stepGreen;
            } else {
                green += stepGreen;
            }

            if(blue > endBlue) {
                blue -= stepBlue;
            } else {
                blue += stepBlue;
            }

            if(red < 0) {
                red = 0;
            }

            if(red > 255) {
                red = 255;
            }

            if(green < 0) {
                green = 0;
            }

            if(green > 255) {
                green = 255;
            }

            if(blue < 0) {
                blue = 0;
            }

            if(blue > 255) {
                blue = 255;
            }

            graphics.setColor(red, green, blue);
            left = centerX -radiusX;
            top = centerY -radiusY;
            width = radiusX * 2 - 15 * ring * 2;
            int height = radiusY * 2 - 15 * ring * 2;
            graphics.fillArc(radiusX / 2 + left + ring * 15, radiusY / 2 + top + ring * 15, width, height, 0, 360);
        }

        // Rotating sparkle arcs driven by the animation frame
        for(ring = 0; ring < 20; ++ring) {
            graphics.setColor(startColor);
            left = centerX -radiusX;
            top = centerY -radiusY;
            width = radiusX * 2;
            graphics.fillArc(radiusX / 2 + left, radiusY / 2 + top, width, radiusY * 2, ring * 18 + animFrame % 10 * 18, 1 + ring % 3);
        }

    }

    private void updateScroll() {
        if (!this.animActive) {
            return;
        }
        if (reachedEdge(this.animType, party[0])) {
            this.animActive = false;
            return;
        }
        if (canScrollHorizontal(this.animType, this.scrollSpeed)) {
            scrollX += this.scrollSpeed;
            if (this.battleHandler != null) {
                this.battleHandler.shift(-this.scrollSpeed, 0);
            }
            for (int i = 0; i < sprites.size(); i++) {
                Sprite sprite;
                if ((sprite = (Sprite) sprites.elementAt(i)).kind == 0) {
                    Fighter fighter = (Fighter) sprite;
                    fighter.mapX += this.scrollSpeed;
                }
            }
            if (this.scrollSpeed > 2) {
                this.scrollSpeed--;
            }
            if (this.scrollSpeed < 2) {
                this.scrollSpeed++;
                return;
            }
            return;
        }
        this.animActive = false;
    }

    private static boolean canScrollHorizontal(int direction, int step) {
        switch (direction) {
            case 2:
                if (scrollX + step > BaseCanvas.screenWidth - (mapCols * tileWidth)) {
                    return true;
                }
                return false;
            case 3:
                if (scrollX + step <= 0) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    private static boolean reachedEdge(byte direction, Fighter fighter) {
        switch (direction) {
            case 2:
                if (fighter.mapX < 50) {
                    return true;
                }
                return false;
            case 3:
                if (fighter.mapX > BaseCanvas.screenWidth - 50) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private static int firstVisibleColumn() {
        if (tileWidth <= 0) {
            return 0;
        }
        return Math.abs(scrollX) / tileWidth;
    }

    private static int firstVisibleRow() {
        if (tileHeight <= 0) {
            return 0;
        }
        return Math.abs(scrollY) / tileHeight;
    }

    private static int visibleColumnCount() {
        if ((mapColumns * tileWidth) + scrollX == BaseCanvas.screenWidth) {
            return columnsOnScreen;
        }
        return columnsOnScreen + 1;
    }

    // Flags are packed 30 to an int.
    private static void setFlag(int index, int value) {
        if (index < 0 || index >= counters.length * 30) {
            return;
        }
        int bit = index % 30;
        int word = index / 30;
        if (value == 0) {
            if (getFlag(index) != 0) {
                counters[word] = counters[word] ^ (1 << bit);
            }
        } else {
            counters[word] = counters[word] | (1 << bit);
        }
    }

    private static int getFlag(int index) {
        if (index < 0 || index >= counters.length * 30) {
            return -1;
        }
        return counters[index / 30] & (1 << (index % 30));
    }

    public static int countFightersOfTeam(int team) {
        int count = 0;
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite;
            Fighter fighter;
            if ((sprite = (Sprite) sprites.elementAt(i)) != null && sprite.kind == 0 && (fighter = (Fighter) sprite).role == team) {
                count++;
            }
        }
        return count;
    }

    public static Fighter findFighterByType(int type) {
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite;
            Fighter fighter;
            if ((sprite = (Sprite) sprites.elementAt(i)).kind == 0 && (fighter = (Fighter) sprite).type == type) {
                return fighter;
            }
        }
        return null;
    }

    private static int visibleRowCount() {
        if ((mapCols * tileHeight) + scrollY == BaseCanvas.screenHeight) {
            return minY + 1;
        }
        return minY + 1;
    }

    private void drawMinimap(Graphics graphics) {
        if (this.minimapImage == null || minimapLayer == null || !this.showMinimap) {
            return;
        }
        if (itemMenu == null) {
            int left = (BaseCanvas.screenWidth - (this.minimapColumns * this.minimapTileWidth)) - 2;
            drawMenuFrame(graphics, left - 2, 0, (this.minimapColumns * this.minimapTileWidth) + 4, (this.minimapRows * this.minimapTileHeight) + 4);
            setTitle(currentMapName);
            for (int i2 = 0; i2 < this.minimapRows; i2++) {
                for (int i3 = 0; i3 < this.minimapColumns; i3++) {
                    int tile = Math.abs(minimapCell(i3, i2, 0));
                    tile--;
                    int srcColumn = tile % (this.minimapImage.getWidth() / this.minimapTileWidth);
                    int srcRow = tile / (this.minimapImage.getWidth() / this.minimapTileWidth);
                    if (tile >= 0) {
                        byte transform = minimapCell(i3, i2, 1);
                        drawImageRotated(graphics, this.minimapImage, srcColumn * this.minimapTileWidth, srcRow * this.minimapTileHeight, this.minimapTileWidth, this.minimapTileHeight, (i3 * this.minimapTileWidth) + left, (i2 * this.minimapTileHeight) + 2, transform);
                        if (tile % 3 == 0) {
                            drawImageRotated(graphics, this.minimapImage, srcColumn * this.minimapTileWidth, srcRow * this.minimapTileHeight, this.minimapTileWidth, this.minimapTileHeight, (i3 * this.minimapTileWidth) + left, (i2 * this.minimapTileHeight) + 2, transform);
                        }
                    }
                }
            }
            for (int i4 = 0; i4 < cacheList.size(); i4++) {
                String[] strArr;
                if ((strArr = (String[]) cacheList.elementAt(i4)) != null) {
                    int cell = parseIntOrDefault(strArr[0]);
                    int location = parseIntOrDefault(strArr[1]);
                    int state = parseIntOrDefault(strArr[2]);
                    int i5 = cell % this.minimapColumns;
                    int i6 = cell / this.minimapColumns;
                    if (state == 2 && this.bossMarker != null) {
                        graphics.drawImage(this.bossMarker, (i5 * this.minimapTileWidth) + left + 2, (i6 * this.minimapTileHeight) + 2 + 3, 0);
                    }
                    // the current location marker blinks
                    if (this.currentMapId == location && this.npcMarker != null && animFrame % 5 != 0) {
                        graphics.drawImage(this.npcMarker, (i5 * this.minimapTileWidth) + left + 1, (i6 * this.minimapTileHeight) + 2, 0);
                    }
                }
            }
        }
    }

    private void drawMap(Graphics graphics) {
        dataSaved = false;
        if (backgroundImage == null || spriteData == null) {
            return;
        }
        int firstColumn = firstVisibleColumn();
        int firstRow = firstVisibleRow();
        int columns = visibleColumnCount();
        int rows = visibleRowCount();
        if (this.battleHandler != null) {
            int shake = 0;
            if (isShaking) {
                if (shakeFrame % 2 == 0) {
                    shake = 0 + shakeAmount;
                } else {
                    shake = 0 - shakeAmount;
                }
            }
            this.battleHandler.draw(graphics, 0, -shake);
            this.poseIndex = this.battleHandler.x;
            this.cameoTimer = this.battleHandler.y;
            this.knockback = this.battleHandler.width;
            this.animFrame2 = this.battleHandler.height;
        } else {
            int endColumn = firstColumn + columns;
            int endRow = firstRow + rows;
            for (int row = firstRow; row < endRow; row++) {
                for (int column = firstColumn; column < endColumn; column++) {
                    int tile = Math.abs(getLayerCell(column, row, 0));
                    tile--;
                    if (backgroundImage == null) {
                        return;
                    }
                    int srcColumn = tile % (backgroundImage.getWidth() / tileWidth);
                    int srcRow = tile / (backgroundImage.getWidth() / tileWidth);
                    if (tile >= 0) {
                        byte transform = getLayerCell(column, row, 1);
                        drawImageRotated(graphics, backgroundImage, srcColumn * tileWidth, srcRow * tileHeight, tileWidth, tileHeight, (column * tileWidth) + scrollX, (row * tileHeight) + scrollY, transform);
                    }
                }
            }
        }
        checkTriggers();
    }

    private void checkTriggers() {
        int found = 0;
        int visited = 0;
        for (int i3 = 0; i3 < cacheList.size(); i3++) {
            String[] strArr;
            if ((strArr = (String[]) cacheList.elementAt(i3)) != null) {
                int location = parseIntOrDefault(strArr[1]);
                if (this.pointStates[i3].equals("1")) {
                    visited++;
                }
                if (this.pointStates[i3].equals("3")) {
                    if (dialogText != null) {
                        if (!commandPending) {
                            runScript(dialogText);
                            commandPending = true;
                            return;
                        }
                    } else {
                        showResult = true;
                    }
                    return;
                }
                if (visited != 0 && visited == cacheList.size()) {
                    showResult = true;
                    return;
                }
                if (this.currentMapId == location && (this.pointStates[i3].equals("1") || (countFightersOfTeam(1) <= 0 && hasPendingScript()))) {
                    found = 1;
                    break;
                }
            }
        }
        if (found == 0 && hasPendingScript()) {
            return;
        }
        for (int i4 = 0; i4 < eventQueue.size(); i4++) {
            String[] trigger;
            int cell;
            int triggerX = ((cell = parseIntOrDefault((trigger = (String[]) eventQueue.elementAt(i4))[0])) % mapCols * tileHeight) + scrollX;
            int triggerY = ((cell / mapCols) * tileWidth) + scrollY;
            int fighterX = party[selectedIndex2].screenX();
            int fighterY = party[selectedIndex2].screenY();
            if (!tileBlocked[i4] && rectsOverlap(triggerX + 3, triggerY + 6, tileWidth - 6, tileHeight - 12, fighterX - 7, fighterY - 4, 14, 8)) {
                tileBlocked[i4] = true;
                if (scriptLines != null && scriptLines.size() == 0) {
                    dataSaved = true;
                    if (screenState == 2 && (party[0].action == 0 || party[0].action == 1 || party[0].action == 7)) {
                        dataLoaded = false;
                        runScript(new StringBuffer().append("/").append(trigger[1]).append(".ms").toString());
                        return;
                    }
                }
            }
            if (tileBlocked[i4] && !rectsOverlap(triggerX, triggerY + 6, tileWidth, tileHeight - 12, fighterX - 7, fighterY - 4, 14, 8)) {
                tileBlocked[i4] = false;
            }
        }
    }

    private static boolean hasPendingScript() {
        if (lastText != null) {
            return true;
        }
        return false;
    }

    private void drawResult(Graphics graphics) {
        if (!showResult) {
            return;
        }
        if (menuSprite == null) {
            menuSprite = new Sprite("/gameMenu.png", "/gameMenu.act", 1);
            menuSprite.frameDelay = 100;
            this.panelX = BaseCanvas.screenWidth;
            this.panelY = BaseCanvas.screenHeight;
            this.panelY = BaseCanvas.screenHeight / 2;
            this.panelSpeed = BaseCanvas.screenWidth / 4;
            this.resultTimer = 0;
        }
        if (this.rankImage == null) {
            this.rankImage = loadImage("/sr.png");
        }
        this.resultTimer++;
        if (menuSprite != null) {
            // the panel slides in from the right
            this.panelX -= this.panelSpeed;
            if (this.panelSpeed > 0) {
                this.panelSpeed /= 2;
            }
            if (this.panelX < BaseCanvas.screenWidth / 2) {
                this.panelX = BaseCanvas.screenWidth / 2;
                this.panelY = BaseCanvas.screenHeight / 2;
                this.panelSpeed = 0;
            }
            Rect expRect = menuSprite.getPartRect(34);
            Rect goldRect = menuSprite.getPartRect(36);
            Rect killRect = menuSprite.getPartRect(38);
            Rect rankRect = menuSprite.getPartRect(35);
            Rect scoreRect = menuSprite.getPartRect(37);
            Rect scoreAnchor = menuSprite.getPartRect(42);
            menuSprite.setAction(0);
            menuSprite.draw(graphics, this.panelX, this.panelY);
            this.shownExp++;
            if (this.shownExp > rewardExp) {
                this.shownExp = rewardExp;
            }
            drawText(graphics, barImage, new StringBuffer().append("").append(this.shownExp).toString(), expRect.x + expRect.width + 10 + this.panelX, expRect.y + this.panelY, 10, 0);
            this.shownGold++;
            if (this.shownGold > rewardGold) {
                this.shownGold = rewardGold;
            }
            drawText(graphics, barImage, new StringBuffer().append("").append(this.shownGold).toString(), goldRect.x + goldRect.width + 10 + this.panelX, goldRect.y + this.panelY, 10, 0);
            this.shownKills++;
            if (this.shownKills > rewardKills) {
                this.shownKills = rewardKills;
            }
            drawText(graphics, barImage, new StringBuffer().append("").append(this.shownKills).toString(), killRect.x + killRect.width + 10 + this.panelX, killRect.y + this.panelY, 10, 0);
            if (this.rankImage != null) {
                graphics.drawImage(this.rankImage, rankRect.x + rankRect.width + this.panelX, rankRect.y + this.panelY - 5, 0);
            }
            this.shownScore++;
            if (this.shownScore > this.rewardScore) {
                this.shownScore = this.rewardScore;
            }
            String scoreText = new StringBuffer().append("").append(this.shownScore).toString();
            drawText(graphics, digitSheet, scoreText, scoreAnchor.x + this.panelX - scoreText.length() * 25 + 60, scoreRect.y + scoreRect.height + this.panelY - 20, 25, 0);
            if (!BaseCanvas.firePressed || this.resultTimer <= 10) {
                return;
            }
            // the first press skips the counting, the second closes the panel
            if (this.shownExp != rewardExp || this.shownGold != rewardGold || this.shownKills != rewardKills || this.shownScore != this.rewardScore) {
                this.shownExp = rewardExp;
                this.shownGold = rewardGold;
                this.shownKills = rewardKills;
                this.shownScore = this.rewardScore;
                return;
            }
            showResult = false;
            // Closing the panel adds the score to exp, resets all counters, and revives a
            // fallen lead fighter with 1 hp and 1 energy. It then reloads the world minimap and
            // runs pendingScript before clearing it; that order matters, because runScript needs
            // the value before it is set to null.
            party[0].locked = false;
            party[0].exp += this.rewardScore;
            this.rankImage = null;
            this.shownExp = 0;
            this.shownGold = 0;
            this.shownKills = 0;
            this.shownScore = 0;
            this.rewardScore = 0;
            rewardExp = 0;
            rewardGold = 0;
            rewardKills = 0;
            if (party[0].hp <= 0) {
                gold = 0;
                party[0].hp = 1;
                party[0].energy = 1;
                party[0].action = 0;
            }
            loadMap("/word1.map", "/lit.png");
            runScript(lastText);
            actionTimer = 0;
            mapLoaded = false;
            lastText = null;
            currentMap = null;
        }
    }

    private static byte getLayerCell(int column, int row, int layer) {
        if (spriteData == null || row < 0 || row >= spriteData.length || column < 0 || column >= spriteData[0].length) {
            return (byte) 0;
        }
        switch (layer) {
            case 0:
                return spriteData[row][column];
            case 1:
                return animData[row][column];
            default:
                return (byte) 0;
        }
    }

    private static byte minimapCell(int column, int row, int layer) {
        if (row < 0 || row >= minimapLayer.length || column < 0 || column >= minimapLayer[0].length) {
            return (byte) 0;
        }
        switch (layer) {
            case 0:
                return minimapLayer[row][column];
            case 1:
                return minimapFlags[row][column];
            default:
                return (byte) 0;
        }
    }

    private static byte readByte() {
        byte b = mapBytes[sceneDataPos];
        sceneDataPos++;
        return b;
    }

    // big-endian
    private static short readShort() {
        int value = ((mapBytes[sceneDataPos] & 255) << 8) | (mapBytes[sceneDataPos + 1] & 255);
        sceneDataPos += 2;
        return (short) value;
    }

    // length-prefixed UTF-8
    private static String readString() {
        int length = ((mapBytes[sceneDataPos] & 255) << 8) | (mapBytes[sceneDataPos + 1] & 255);
        sceneDataPos += 2;
        int start = sceneDataPos;
        sceneDataPos += length;
        String str = null;
        try {
            str = new String(mapBytes, start, length, "UTF-8");
        } catch (Exception e) {
        }
        return str;
    }

    private byte readMapByte() {
        byte b = mapData[this.mapDataPos];
        this.mapDataPos++;
        return b;
    }

    private short readMapShort() {
        int value = ((mapData[this.mapDataPos] & 255) << 8) | (mapData[this.mapDataPos + 1] & 255);
        this.mapDataPos += 2;
        return (short) value;
    }

    private String readMapString() {
        int length = ((mapData[this.mapDataPos] & 255) << 8) | (mapData[this.mapDataPos + 1] & 255);
        this.mapDataPos += 2;
        int start = this.mapDataPos;
        this.mapDataPos += length;
        String str = null;
        try {
            str = new String(mapData, start, length, "UTF-8");
        } catch (Exception e) {
        }
        return str;
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (y2 + h2 <= y1 || y2 >= y1 + h1 || x2 + w2 <= x1 || x2 >= x1 + w1) {
            return false;
        }
        return true;
    }

    public static DrawRegion intersection(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (y2 + h2 < y1 || y2 > y1 + h1 || x2 + w2 < x1 || x2 > x1 + w1) {
            return null;
        }
        return midpointOfCoords(x1, y1, w1, h1, x2, y2, w2, h2);
    }

    private void loadMap(String mapFile, String tileFile) {
        this.mapDataPos = 0;
        if (this.pointStates != null) {
            for (int i = 0; i < this.pointStates.length; i++) {
                this.pointStates[i] = null;
            }
            this.pointStates = null;
        }
        clearCaches();
        this.minimapImage = null;
        this.bossMarker = null;
        this.npcMarker = null;
        String path = new StringBuffer().append("/map").append(mapFile).toString();
        this.minimapImage = loadMapImage(tileFile);
        this.bossMarker = loadImage("/ltbos.png");
        this.npcMarker = loadImage("/ltnpc.png");
        try {
            mapData = readResourceBytes(path);
            if (mapData != null) {
                readMapShort();
                readMapShort();
                readMapString();
                this.minimapRows = readMapShort();
                this.minimapColumns = readMapShort();
                this.minimapTileWidth = readMapByte();
                this.minimapTileHeight = readMapByte();
                minimapLayer = new byte[this.minimapRows][this.minimapColumns];
                minimapFlags = new byte[this.minimapRows][this.minimapColumns];
                for (int i = 0; i < this.minimapRows; i++) {
                    for (int i2 = 0; i2 < this.minimapColumns; i2++) {
                        minimapLayer[i][i2] = readMapByte();
                    }
                }
                for (int i3 = 0; i3 < this.minimapRows; i3++) {
                    for (int i4 = 0; i4 < this.minimapColumns; i4++) {
                        minimapFlags[i3][i4] = readMapByte();
                    }
                }
                short pointCount = readMapShort();
                if (this.pointStates == null) {
                    this.pointStates = new String[pointCount];
                    for (int i5 = 0; i5 < this.pointStates.length; i5++) {
                        this.pointStates[i5] = "0";
                    }
                }
                for (int i6 = 0; i6 < pointCount; i6++) {
                    short cell = readMapShort();
                    String location = readMapString();
                    String[] strArr = {new StringBuffer().append("").append(cell).toString(), new StringBuffer().append("").append(location).toString(), this.pointStates[i6]};
                    cacheList.addElement(strArr);
                }
                for (int i7 = 0; i7 < cacheList.size(); i7++) {
                    String[] strArr2;
                    int location;
                    if (this.pointStates[i7].equals("0") && (location = parseIntOrDefault((strArr2 = (String[]) cacheList.elementAt(i7))[1])) < -1) {
                        int resolved = absValue(location);
                        this.pointStates[i7] = "2";
                        String[] updated = {strArr2[0], new StringBuffer().append("").append(resolved).toString(), this.pointStates[i7]};
                        cacheList.setElementAt(updated, i7);
                    }
                }
                mapData = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Map loading, tile collision checks, image drawing helpers, the menu frame
    // and the option window.

  private void loadMapFile(String mapId, String bgImageName) {
    this.currentMapId = parseIntOrDefault(mapId.substring(1, mapId.indexOf(".")));

    String mapName = "/map" + mapId;

    backgroundImage = null;

    spriteData = null;

    sceneDataPos = 0;
    eventQueue.removeAllElements();
    spriteData = null;
    animData = null;

    backgroundImage = loadMapImage(bgImageName);

    try {
      mapBytes = readResourceBytes(mapName);

      if (mapBytes != null) {
        // header values that are skipped
        readShort();
        readShort();
        readString();
        mapColumns = readShort();
        mapCols = readShort();
        tileWidth = readByte();
        tileHeight = readByte();
        columnsOnScreen = (byte) ((screenWidth / tileWidth) + 1);
        minY = (byte) ((screenHeight / tileHeight) + 1);
        spriteData = new byte[mapColumns][mapCols];
        animData = new byte[mapColumns][mapCols];
        for (int i = 0; i < mapColumns; i++) {
          for (int j = 0; j < mapCols; j++) {
            spriteData[i][j] = readByte();
          }
        }

        for (int row = 0; row < mapColumns; row++) {
          for (int col = 0; col < mapCols; col++) {
            animData[row][col] = readByte();
          }
        }

        short eventCount;
        tileBlocked = new boolean[eventCount = readShort()];
        for (int e = 0; e < eventCount; e++) {
          short tileId = readShort();
          String tileName = readString();
          String[] eventStrings = {tileId + "", tileName + ""};
          eventQueue.addElement(eventStrings);
          if (parseIntOrDefault(tileName) >= 0 || tileName.substring(0, 1).endsWith("w")) {
            int x = (tileId % mapCols) * tileWidth;
            int y = (tileId / mapCols) * tileHeight;
            spawnNpc(10, x + (tileWidth / 2), y + (tileHeight / 2), 0);
          }
        }

        for (short objectCount = readShort(); objectCount > 0; objectCount--) {
          short objectX = readShort();
          short objectY = readShort();
          String token = readString();
          String[] parts = splitText(token, 9999, '+');
          int objectId = parseIntOrDefault(parts[0]);
          int param = 0;
          if (parts.length > 1) {
            param = parseIntOrDefault(parts[1]);
          }

          if (objectId != 9898998) {
            int objectKind;
            if ((objectKind = Fighter.data.getValue(objectId, 1)) == 4) {
              int subId = 0;
              int extra = 0;
              String token2 = "";
              if (parts.length > 1) {
                subId = parseIntOrDefault(parts[1]);
              }
              if (parts.length > 2) {
                token2 = parts[2];
              }
              if (parts.length > 3) {
                extra = parseIntOrDefault(parts[3]);
              }

              spawnObject(objectId, subId, objectX, objectY, token2, extra);
            } else {
              spawnNpc(objectId, objectX, objectY, param);
            }
          } else {
            String spriteName = parts[0];
            String option = "";
            String script = "";
            String condition = "";
            int spriteFlags = 0;
            if (parts.length > 2) {
              option = parts[2];
            }
            if (parts.length > 3) {
              script = parts[3];
            }
            if (parts.length > 4) {
              condition = parts[4];
            }
            if (parts.length > 5) {
              spriteFlags = parseIntOrDefault(parts[5]);
            }

            int operatorIndex = -1;

            // the condition is only checked when it holds a comparison operator
            String[] operators = {"<", "=", ">", "!"};
            for (int op = 0; (op < operators.length) &&
                     (operatorIndex = condition.indexOf(operators[op])) < 0; op++) {}

            if (operatorIndex < 0 || checkCondition(condition)) {
              createSprite(spriteName, objectX, objectY, param, option, script, spriteFlags);
            }
          }
        }

        mapBytes = null;
      }
    }
    catch (Exception exception) {
      exception.printStackTrace();
    }
    if (this.autoRepaint) {
      battleHandler = new Camera(screenWidth, screenHeight, tileWidth);
      battleHandler.setMap(backgroundImage,
                      spriteData, animData);
    }

    dialogText = null;
    commandPending = false;
    setEffectMode(false, effectMode);
  }

  private void openWindow(String actPath, String imagePath) {
    combatPanel = new Sprite(imagePath, actPath, 1);
    if (combatPanel != null) {
      combatPanel.posX = screenWidth / 2;
      combatPanel.posY = screenHeight / 2;
    }

    this.fuel = 0;
    setVar("wr", 1);
    screenState = 9;
    busyFlag = 1;
  }

  private void drawWindow(Graphics g) {
    combatPanel.setFrame(fuel);
    combatPanel.draw(g, combatPanel.posX, combatPanel.posY);
  }

  private void handleWindowKey(int key2) {
    switch (key2) {
      case 1:
      case 50:
        fuel--;
        if (fuel < 0) {
          fuel = combatPanel.frames.length - 1;
        }
        setVar("wr", fuel + 1);
        break;

      case 2:
      case 56:
        fuel++;
        if (fuel > combatPanel.frames.length - 1) {
          fuel = 0;
        }
        setVar("wr", fuel + 1);
        break;
      case 5:
      case 6:
      case 53:
        combatPanel = null;
        party[0].speechTicks = 0;
        resetState();
        busyFlag = 0;
        return;

      case 7:
        setVar("wr", 0);
        busyFlag = 0;
        party[0].speechTicks = 0;
        screenState = 2;
        return;
    }

  }

  private static boolean isTileBlocked(int worldX, int worldY) {
    return getLayerCell(worldX / tileWidth, worldY / tileHeight, 0) < 0;
  }

  public static boolean canMoveTo(int worldX, int worldY, int distance,
                                  int direction) {
    boolean canMove = true;
    int pixelX = 0;
    int pixelY = 0;

    switch (direction) {
      case 0:
        if (isTileBlocked(worldX, worldY + distance) ||
            worldY + distance > mapColumns * tileHeight) {
          canMove = false;
        }
        break;

      case 1:
        if (isTileBlocked(worldX, worldY - distance) || worldY - distance < 0) {
          canMove = false;
        }
        break;

      case 2:
        if (isTileBlocked(worldX + distance, worldY) ||
            worldX + distance + 4 > mapCols * tileWidth) {
          canMove = false;
        }
        break;

      case 3:
        if (isTileBlocked(worldX - distance, worldY) || worldX - distance < 4) {
          canMove = false;
        }
        break;
    }
    return canMove;
  }

  public static boolean canMemberMove(Fighter member, int direction) {
    return canMoveTo(member.worldX, member.worldY, member.attackRange, direction);
  }

  public static boolean canMemberMoveBy(Fighter member, int direction,
                                        int distance) {
    return canMoveTo(member.worldX, member.worldY, distance, direction);
  }

  public static void drawImageClipped(Graphics g, Image img, int imgX, int imgY,
                                      int imgW, int imgH, int frame, int orientation) {
    g.setClip(imgX, imgY, imgW, imgH);
    switch (orientation) {
      case 0:
        g.drawImage(img, imgX, imgY - (frame * imgH), 0);
        break;

      case 1:
        g.drawImage(img, imgX - (frame * imgW), imgY, 0);
        break;
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  private static void drawImageOffset(Graphics g, Image img, int srcX, int srcY,
                                      int offset) {
    drawImageWithClip(g, img, 0, 0, img.getWidth(), img.getHeight(), srcX,
                      srcY, offset, false);
  }

  private static void drawImageIfPresent(Graphics g, Image img, int dstX,
                                         int dstY) {
    if (img != null) {
      g.drawImage(img, dstX, dstY, 0);
    }
  }

  public static void drawImageInRect(Graphics g, Image img, int srcX, int srcY,
                                     int srcW, int srcH, int drawX, int drawY,
                                     int direction, Rect clipRect) {
    int adjustedX = drawX;
    int adjustedY = drawY;
    int adjustedW = srcW;
    int adjustedH = srcH;
    if (direction < 4) {
      if (clipRect != null) {
        if (adjustedX + adjustedW > clipRect.x + clipRect.width) {
          adjustedW -= (adjustedX + adjustedW) - (clipRect.x + clipRect.width);
        }
        if (adjustedY + adjustedH > clipRect.y + clipRect.height) {
          adjustedH -= (adjustedY + adjustedH) - (clipRect.y + clipRect.height);
        }
      }
      g.setClip(adjustedX, adjustedY, adjustedW, adjustedH);
    } else {
      // rotated by 90 or 270 degrees: width and height swap
      int adjustedSwap = srcH;
      int adjustedSwap2 = srcW;
      if (clipRect != null) {
        if (adjustedX + adjustedSwap > clipRect.x + clipRect.width) {
          adjustedSwap -= (adjustedX + adjustedSwap) - (clipRect.x + clipRect.width);
        }
        if (adjustedY + adjustedSwap2 > clipRect.y + clipRect.height) {
          adjustedSwap2 -= (adjustedY + adjustedSwap2) -
              (clipRect.y + clipRect.height);
        }
      }
      g.setClip(adjustedX, adjustedY, adjustedSwap, adjustedSwap2);
    }
    drawImageRotated(g, img, srcX, srcY, srcW, srcH, drawX, drawY, direction);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  public static void drawImageWithClip(Graphics g, Image img, int offsetX,
                                       int offsetY, int width, int height,
                                       int drawX, int drawY, int direction,
                                       boolean clipEnabled) {
    if (clipEnabled) {
      if (direction < 4) {
        g.setClip(drawX, drawY, width, height);
        g.clipRect(drawX, drawY, width, height);
      } else {
        g.setClip(drawX, drawY, height, width);
        g.clipRect(drawX, drawY, height, width);
      }
    }
    drawImageRotated(g, img, offsetX, offsetY, width, height, drawX, drawY,
                     direction);
    if (clipEnabled) {
      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  private static void drawImageRotated(Graphics g, Image img, int offsetX,
                                       int offsetY, int width, int height,
                                       int drawX, int drawY, int direction) {
    if (img != null && width + offsetX <= img.getWidth() &&
        height + offsetY <= img.getHeight() && offsetX <= img.getWidth() &&
        offsetY <= img.getHeight() && offsetX >= 0 && offsetY >= 0) {
      boolean useRegion = true;

      // these devices draw through the Nokia DirectGraphics API instead
      if (DeviceInfo.isModel("N7610") || DeviceInfo.isModel("X800")) {
        useRegion = false;
      }
      if (useRegion) {
        try {
          g.drawRegion(img, offsetX, offsetY, width, height, direction, drawX,
                       drawY, 0);
        }
        catch (Exception exception) {
          exception.printStackTrace();
        }
      } else {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        switch (direction) {
          case 1:
            dg.drawImage(img, drawX - offsetX,
                         drawY - (img.getHeight() - height - offsetY), 0,
                         0x4000);
            break;

          case 2:
            dg.drawImage(img, drawX - (img.getWidth() - width - offsetX),
                         drawY - offsetY, 0, 8192);
            break;

          case 3:
            dg.drawImage(img, drawX - (img.getWidth() - width - offsetX),
                         drawY - (img.getHeight() - height - offsetY), 0, 180);
            break;

          case 4:
            dg.drawImage(img, drawX - offsetY, drawY - offsetX, 0, 8462);
            break;

          case 5:
            dg.drawImage(img, drawX - (img.getHeight() - height - offsetY),
                         drawY - offsetX, 0, 270);
            break;

          case 6:
            dg.drawImage(img, drawX - offsetY,
                         drawY - (img.getWidth() - width - offsetX), 0, 90);
            break;

          case 7:
            dg.drawImage(img, drawX - (img.getHeight() - height - offsetY),
                         drawY - (img.getWidth() - width - offsetX), 0, 8282);
            break;
          default:
            dg.drawImage(img, drawX - offsetX, drawY - offsetY, 0, 0);
            break;
        }
      }
    }
  }

  private static void drawText(Graphics g, Image fontImg, String text,
                               int startX,
                               int startY, int charSpacing, int offset) {
    if (fontImg == null) {
      return;
    }
    int digit;
    int code;
    int charIndex;
    int destX;
    int destY;
    int adjustedOffset = 0;
    if (offset > 0) {
      adjustedOffset = text.length() * 5;
    }
    Object obj = null;
    int xOffset = 0;
    int adjustedStartX = 0;
    int charX = 0;
    int charY = 0;
    for (int i = 0; i < text.length(); i++) {
      // glyph index in the font strip: digits first, then + - * / .
      switch (code = text.substring(i, i + 1).hashCode()) {
        case 43: // '+'
          digit = 10;
          break;

        case 45: // '-'
          digit = 11;
          break;

        case 42: // '*'
          digit = 12;
          break;

        case 47: // '/'
          digit = 13;
          break;

        case 46: // '.'
          digit = 14;
          break;

        default:
          digit = code - 48;
          break;
      }
      charIndex = (i * charSpacing) + startX;
      destX = charIndex;
      destY = startY;
      g.setClip(destX - adjustedOffset, destY, charSpacing, fontImg.getHeight());
      drawImageIfPresent(g, fontImg, destX - (digit * charSpacing) - adjustedOffset, destY);
    }

    g.setClip(0, 0, screenWidth, screenHeight);
  }

  public static void drawMenuFrame(Graphics g, int x, int y, int width,
                                   int height) {
    if (menuSprite == null) {
      menuSprite = new Sprite("/gameMenu.png", "/gameMenu.act", 1);
    }

    if (menuSprite != null) {
      Rect corner = menuSprite.getFrameRect(0x59);
      Rect bottomCorner = menuSprite.getFrameRect(0x5c);
      Rect topEdge = menuSprite.getFrameRect(0x5a);
      Rect sideEdge = menuSprite.getFrameRect(0x5b);
      Rect fill = menuSprite.getFrameRect(88);
      Rect rClip = null;

      g.setClip(x, y, width, (height < corner.height) ? height - sideEdge.width : height);

      rClip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
      menuSprite.drawFrame(g, x, y, 0x59, 0, rClip);
      menuSprite.drawFrame(g, x + width - corner.width, y, 0x59, 2, rClip);

      g.setClip(0, 0, screenWidth, screenHeight);

      menuSprite.drawFrame(g, x, y + height - bottomCorner.height, 0x5c, 0, rClip);
      menuSprite.drawFrame(g, x + width - bottomCorner.width, y + height - bottomCorner.height, 0x5c, 2, rClip);

      g.setClip(x + corner.width, y + topEdge.height, width - corner.width * 2,
                height - topEdge.height - sideEdge.width);

      rClip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
      for (int i = 0; i < height / fill.height + 1; i++) {
        for (int j = 0; j < width / fill.width + 1; j++) {
          menuSprite.drawFrame(g, x + fill.width * j, y + i * fill.height, 88, 0, rClip);
        }
      }

      g.setClip(x + corner.width, y,
                width - corner.width * 2,
                (height < topEdge.height) ? height - sideEdge.width : height);

      rClip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

      for (int i = 0; i < (width / topEdge.width) + 1; i++) {
        menuSprite.drawFrame(g, x + (i * topEdge.width) + corner.width, y, 0x5a, 0, rClip);
      }

      g.setClip(x, y + corner.height, sideEdge.width, height - corner.height - bottomCorner.height);

      rClip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
      for (int i = 0; i < (height / sideEdge.height) + 1; i++) {
        menuSprite.drawFrame(g, x, y + (i * sideEdge.height) + corner.height, 0x5b, 0, rClip);
      }

      g.setClip(x + width - sideEdge.width, y + corner.height,
                sideEdge.width,
                height - corner.height - bottomCorner.height);

      rClip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
      for (int i = 0; i < height / sideEdge.height + 1; i++) {
        menuSprite.drawFrame(g, x + width - sideEdge.width, y + i * sideEdge.height + corner.height,
                     0x5b, 2, rClip);
      }

      // bottom edge uses the side piece rotated, so its width and height swap
      g.setClip(x + bottomCorner.width, y + height - sideEdge.width,
                width - bottomCorner.width * 2, sideEdge.width);

      rClip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
      for (int i = 0; i < width / sideEdge.height + 1; i++) {
        menuSprite.drawFrame(g, x + bottomCorner.width + i * sideEdge.height, y + height - sideEdge.width,
                     0x5b, 6, rClip);
      }

      g.setClip(x, y, width, height - bottomCorner.height);
      rClip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

      menuSprite.drawFrame(g, x, y, 0x59, 0, rClip);
      menuSprite.drawFrame(g, x + width - corner.width, y, 0x59, 2, rClip);

      g.setClip(x, y, width, height);
      rClip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

      menuSprite.drawFrame(g, x, y + height - bottomCorner.height, 0x5c, 0, rClip);
      menuSprite.drawFrame(g, x + width - bottomCorner.width, y + height - bottomCorner.height, 0x5c, 2,
                   rClip);

      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  public static void drawMenuPanel(Graphics g, int x, int y, int width,
                                   int height) {
    drawMenuFrame(g, x, y, width, height);
  }

  private void applyEventFlags(String randomFlag) {
    if (randomFlag.equals("true")) {
      for (int i = 0; i < cacheList.size(); i++) {
        String[] cacheItems = (String[]) cacheList.elementAt(i);
        if (cacheItems != null) {
          int mapId = parseIntOrDefault(cacheItems[1]);
          if (currentMapId == mapId && !pointStates[i].equals("1")) {
            for (int j = 0; j < sprites.size(); j++) {
              Sprite sprite = (Sprite) sprites.elementAt(j);
              if (sprite.kind != 0) {
                continue;
              }
              Fighter member = (Fighter) sprite;
              if (member.type != 10) {
                continue;
              }
              member.canAct = false;
            }

          }
        }
      }
    }
  }

  private void resetMapState(int saveSlot) {
    gold = 0;
    skillPoints = 0;
    selectedSlot = -1;
    extraMemberActive = false;
    battleEnded = false;
    turnCounter = 0;
    armorDefense = 0;
    wingAttack = 0;
    itemList.removeAllElements();
    for (int i = 0; i < effects.length; i++) {
      effects[i] = null;
    }
    Registry.flagList.removeAllElements();

    for (int i = 0; i < attackPower.length; i++) {
      attackPower[i] = Database.table
          .getValue(i + 1, 3);
      classIds[i] = 1;
    }
    canExit = false;
    party[0] = new Fighter(0);
    party[1] = new Fighter(1);
    party[2] = new Fighter(2);
    party[0].canAct = true;
    party[1].canAct = false;
    party[2].canAct = false;
    addMapObject(party[0]);
    extraMember = new Fighter(extraMemberId);
    if (extraMemberActive) {
      addMapObject(extraMember);
    }
    counters = new int[5];
    for (int i = 0; i < counters.length; i++) {
      counters[i] = Integer.MAX_VALUE;
    }
    for (int i = 0; i < markers.size(); i++) {
      Marker marker = (Marker) markers.elementAt(i);
      marker.value = 0;
      marker.extra = 0;
    }
    if (saveSlot >= 0) {
      canExit = loadGame();
      if (canExit) {
        if (this.mainMenuSprite != null) {
          this.mainMenuSprite = null;
        }
        mainMenu = null;
        backdropImage = null;
        runScript(firstMusicPath);
      } else {
        runScript("/b.ms");
      }
    } else {
      if (this.mainMenuSprite != null) {
        this.mainMenuSprite = null;
      }
      mainMenu = null;
      runScript("/b.ms");
    }
    // The minimap (showMinimap) is on only for screens 240 pixels wide or more.
    if (screenWidth < 240) {
      this.showMinimap = false;
    } else {
      this.showMinimap = true;
    }
    loadMap("/word1.map", "/lit.png");
  }

  public static void addMapObject(Object p_sprite) {
    sprites.addElement(p_sprite);
  }

    public static int percentOf(final int value, final int total) {
        return value * total / 100;
    }

    private void setEffectMode(boolean active, int mode) {
        effectActive = active;
        if (effectMode != mode) {
            effectParticles.removeAllElements();
        }
        effectMode = mode;
    }

    // Particles drifting down or up across the screen
    private void paintEffects(Graphics g) {
        if (effectActive) {
            if (effectImage == null) {
                effectImage = loadImage("/piaofu.png");
            }
            switch (effectMode) {
                case EFFECT_RAIN_DOWN:
                    if (animFrame % 1 == 0) {
                        int x = randomRange(-20, BaseCanvas.screenWidth - 20);
                        int y = 0;
                        int h = randomRange(2, 10);
                        int[] param = new int[]{x, -30, h};
                        effectParticles.addElement(param);
                    }
                    for (int i = 0; i < effectParticles.size(); i++) {
                        int[] param = (int[])effectParticles.elementAt(i);
                        if (param[2] >= 5) {
                            drawImageClipped(g, effectImage, param[0], param[1], 12, 11, 5, 1);
                        } else {
                            drawImageClipped(g, effectImage, param[0], param[1], 12, 11, 6, 1);
                        }
                        param[1] += param[2];
                        param[0] += param[2] / 4;
                        if (param[1] > BaseCanvas.screenHeight || param[0] > BaseCanvas.screenWidth) {
                            effectParticles.removeElementAt(i--);
                        }
                    }
                    break;
                case EFFECT_RAIN_UP:
                    if (animFrame % 4 == 0) {
                        int x = randomRange(-20, BaseCanvas.screenWidth - 20);
                        int y = BaseCanvas.screenHeight + 30;
                        int h = randomRange(2, 10);
                        int[] param = new int[]{x, y, h};
                        effectParticles.addElement(param);
                    }
                    for (int i = 0; i < effectParticles.size(); i++) {
                        int[] param = (int[])effectParticles.elementAt(i);
                        drawImageClipped(g, effectImage, param[0], param[1], 12, 11, param[1] % 6, 1);
                        param[1] -= param[2];
                        param[0] -= param[2] / 4;
                        if (param[1] < 0 || param[0] < 0) {
                            effectParticles.removeElementAt(i--);
                        }
                    }
                    break;
            }
        }
    }

    private static void openHelp() {
        String c = null;
        if (DeviceInfo.isModel("E680") || DeviceInfo.isModel("E6") 
                || DeviceInfo.isModel("N97")) {
            c = loadText("/help1.ms");
        } else {
            c = loadText("/help.ms");
        }
        final int dw = BaseCanvas.screenWidth;
        final int dh = BaseCanvas.screenHeight;

        dialogInfo = new Dialog("Help", c, 
                0, 0, dw, dh, 0);
        dialogInfo.returnState = screenState;
        screenState = 17;
    }

    public final void handleCommand(Menu menu, int i) {
        if (menu.equals(mainMenu)) {
            switch (i) {
                case 0:
                    startNewGame();
                    return;
                case 1:
                    continueGame();
                    return;
                case 2:
                    openHelp();
                    return;
                case 3:
                    openAbout();
                    return;
                case 4:
                    openOptions();
                    return;
                case 5:
                    exitGame();
                    return;
                default:
                    return;
            }
        } else if (menu.equals(enhanceMenu)) {
            screenState = enhanceMenu.returnState;
            enhanceMenu = null;
            if (i == 0) {
                final Effect2 item = (Effect2)itemList.elementAt(confirmMenu2.cursor);
                int neededGold = item.price * 2;
                if (gold < neededGold) {
                    showMessage("Insufficient funds!");
                    return;
                } else {
                    gold -= item.price * 2;
                }
                final int c = item.rollEnhance();
                if (c != 3) {
                    showMessage("Enhancement of");
                }
                switch (c) {
                    case 0:
                        item.level++;
                        showMessage("Enhancement success! Lv+1");
                        break;
                    case 2:
                        item.level = 0;
                        showMessage("Enhancement fail!");
                        break;
                    case 1:
                        item.level--;
                        showMessage("Enhancement fail! - Lv-1");
                        break;
                    case 3:
                        itemList.removeElementAt(confirmMenu2.cursor);
                        showMessage("Failed! Equipment broken!");
                        screenState = skillMenu.returnState;
                        skillMenu = null;
                        // then the grid, which closes in turn when that was its last item
                        refreshInventory();
                        break;
                }
                // the labels follow the enhanced item
                if (confirmMenu2 != null) {
                    refreshInventory();
                    refreshSellMenu();
                }
            }
        } else if (menu.equals(confirmMenu)) {
            setVar("menuid", i);
            screenState = confirmMenu.returnState;
            confirmMenu = null;
            busyFlag = 0;
        } else if (menu.equals(dialogWidget)) {
            showSellChoice();
        } else if (menu.equals(buyMenu2)) {
            if (i != 0) {
                screenState = buyMenu2.returnState;
                this.buyMenu2 = null;
                return;
            }
            final Effect2 item = (Effect2)boxList.elementAt(gameWorld.cursor);
            // Shop purchases are paid in gold, the same money that enhancing spends and that is
            // earned by selling items.
            if (gold < item.price) {
                addMessage("Lack of Money!", 20);
                screenState = buyMenu2.returnState;
                this.buyMenu2 = null;
                return;
            }
            gold -= item.price;
            addItem(item.id);
            addMessage(new StringBuffer().append("Added:").append(item.name).toString(), 30);
        } else if (menu.equals(gameWorld)) {
            createBuyMenu();
        } else if (menu.equals(upgradeMenu)) {
            final int n2 = cursorSlot - 1;
            final Database db = new Database(n2);
            switch (i) {
                case 0:
                    final int e = db.cost;
                    // Without the points for the cost, the skill stays at its level.
                    if (skillPoints < e) {
                        showMessage("Lack of Points!");
                        break;
                    }
                    skillPoints -= e;
                    ++classIds[n2];
                    switch (n2) {
                        case 5:
                            party[0].defense += db.defenseStep * classIds[n2];
                            party[0].luck += db.defenseStep * classIds[n2];
                            break;
                        case 8:
                            party[0].attack += db.attackStep * classIds[n2];
                            party[0].agility += db.attackStep * classIds[n2];
                            break;
                        case 9:
                            party[0].critRate += db.rateStep;
                            party[0].dodgeRate += db.rateStep;
                            if (party[0].critRate > 40) {
                                party[0].critRate = 40;
                            }
                            if (party[0].dodgeRate > 30) {
                                party[0].dodgeRate = 30;
                                break;
                            }
                            break;
                    }
                    showMessage(new StringBuffer().append(db.name).append("Level UP.").append(classIds[n2]).append("Level").toString());
                    break;
                case 1:
                    EventQueue.showPopup(Database.description(n2), db.name);
                    break;
                case 2:
                    screenState = upgradeMenu.returnState;
                    upgradeMenu = null;
                    break;
            }
        } else if (menu.equals(loadList)) {
            final String s = loadList.items[loadList.cursor];
            Database.handler.select(s);
        } else if (menu.equals(skillMenu)) {
            switch (i) {
                case 1:
                    removeItemAt(confirmMenu2.cursor);
                    gold += skillMenu.item.price / 10;
                    if (confirmMenu2 != null) {
                        refreshSellMenu();
                        screenState = skillMenu.returnState;
                    }
                    skillMenu = null;
                    showMessage(new StringBuffer().append("Sell Money").append(gold).toString());
                    break;
                case 0:
                    if (party[0].level < skillMenu.item.requiredLevel) {
                        showMessage("Insufficient level of");
                        return;
                    }
                    applyItem(party[0], skillMenu.item);
                    removeItemAt(confirmMenu2.cursor);
                    if (confirmMenu2 != null) {
                        refreshSellMenu();
                        screenState = skillMenu.returnState;
                    }
                    skillMenu = null;
                    break;
                case 2:
                    openItemInfo(skillMenu.item);
                    break;
                case 3:
                    startEnhance(skillMenu.item);
                    break;
                case 4:
                    screenState = skillMenu.returnState;
                    skillMenu = null;
                    break;
            }
            refreshInventory();
        } else if (menu.equals(confirmMenu2)) {
            final Effect2 encode = (Effect2)itemList.elementAt(i);
            openItemMenu(encode);
        } else if (menu.equals(equipMenu)) {
            final String s2 = equipMenu.items[equipMenu.cursor];
            final int index = Registry.table.indexOf(s2);
            final Registry registry = new Registry(index);
            final String string = registry.text();
            final int dw = 140;
            final int dh = 150;
            final int dx = (BaseCanvas.screenWidth < dw) ? BaseCanvas.screenWidth : dw;
            final int dy = (BaseCanvas.screenHeight < dh) ? BaseCanvas.screenHeight : dh;
            final int x = (BaseCanvas.screenWidth - dx) / 2;
            final int y = (BaseCanvas.screenHeight - dy) / 2;
            centerPanel = new Dialog(registry.title, string, x, y, dx, dy, 0);
        } else if (menu.equals(itemMenu)) {
            switch (i) {
                case 1:
                    if (confirmMenu2 == null) {
                        break;
                    }
                    confirmMenu2.returnState = screenState;
                    confirmMenu2.active = true;
                    screenState = 13;
                    break;
                case 2:
                    if (backImage == null) {
                        backImage = loadImage("/index.png");
                    }
                    prevScreen = screenState;
                    screenState = 12;
                    break;
                case 3:
                    openQuestPanel();
                    break;
                case 4:
                    openPauseMenu();
                    break;
            }
        } else if (menu.equals(bossMenu)) {
            showSmsConfirm(i);
        } else if (menu.equals(helpPanel)) {
            if (effects[i] != null) {
                showMessage(new StringBuffer().append("Wholesale below").append(effects[i].name).toString());
                addItemStack(effects[i]);
                applyItemStats(party[0], effects[i], -1);
                effects[i] = null;
                if (confirmMenu2 != null) {
                    refreshInventory();
                    refreshSellMenu();
                }
            }
        } else if (menu.equals(gameMenu)) {
            switch (i) {
                case 5:
                    returnToMainMenu();
                    break;
                case 3:
                    openOptions();
                    break;
                case 4:
                    openHelp();
                    break;
                case 0:
                    screenState = 2;
                    gameMenu = null;
                    loadList = null;
                    itemMenu = null;
                    break;
                case 1:
                    if (lastText != null) {
                        screenState = 2;
                        gameMenu = null;
                        loadList = null;
                        itemMenu = null;
                        loadMap("/word1.map", "/lit.png");
                        runScript(lastText);
                        actionTimer = 0;
                        mapLoaded = false;
                        lastText = null;
                        currentMap = null;
                        break;
                    }
                    showMessage("Can't return.");
                    break;
                case 2:
                    // Saving is only allowed when there is no pending return script, and a save
                    // that fails is not reported as complete.
                    if (lastText == null && saveGame()) {
                        addMessage("Save Complete!", 10);
                        screenState = 2;
                        gameMenu = null;
                        loadList = null;
                        itemMenu = null;
                        break;
                    }
                    addMessage("Can't be save!", 10);
                    break;
            }
        }
    }

    private static void openOptions() {
        prevScreen = screenState;
        screenState = 7;
    }

    private static void openAbout() {
        final String c = DeviceInfo.aboutText;
        final int dw = BaseCanvas.screenWidth;
        final int dh = BaseCanvas.screenHeight;
        aboutDialog = new Dialog("About", c,
                0, 0, dw, dh, 0);
        aboutDialog.returnState = screenState;
        screenState = 6;
    }

    private void startNewGame() {
        hpBarY = 0;
        screenState = 11;
        hpBarX = -1;
        frameCounter = 5;
    }

    private void continueGame() {
        hpBarY = 0;
        screenState = 11;
        hpBarX = 1;
        frameCounter = 5;
    }

    private void exitGame() {
        mainMenu = null;
        quitApp();
    }

    private void startEnhance(Effect2 item2) {
        if (item2.canEnhance()) {
            int neededGold = item2.price * 2;
            String[] items = new String[] {
                    "Intensify", "Cancel"};
            enhanceMenu = new Menu(-1, -1, new StringBuffer().append("Required").append(
                    neededGold).append("Money").toString(), items, 0);
            enhanceMenu.setOffset(10, 0);
            enhanceMenu.returnState = screenState;
            screenState = 34;
            return;
        }
        showMessage("Item can not be enhanced");
    }

    private void openItemInfo(Effect2 item) {
        confirmDialog = new Dialog(item.name, item.describe(1), 
                -1, -1, BaseCanvas.screenWidth, BaseCanvas.screenHeight, 0);
        confirmDialog.returnState = screenState;
        screenState = 33;
    }

    private void returnToMainMenu() {
        if (menuSprite != null) {
            menuSprite = null;
        }

        gameMenu = null;
        centerPanel = null;
        rightPanel = null;
        confirmMenu2 = null;
        itemMenu = null;
        borderImage = null;
        groundImage2 = null;
        flashImage = null;
        minimapImage = null;
        bossMarker = null;
        npcMarker = null;
        clearSprites();
        showMainMenu();
    }

    private static void quitApp() {
        XMidlet.quit();
    }

    // Starts a screen shake unless one is already running
    public static void startShake(int amplitude, int duration) {
        if (isShaking) {
            return;
        }
        if (duration < 0) {
            duration = 0;
        }
        if (amplitude < 0) {
            amplitude = 0;
        }
        shakeDuration = duration;
        isShaking = true;
        shakeFrame = 0;
        if (shakeAmount % 2 == 0) {
            shakeAmount = amplitude;
            return;
        }
        shakeAmount = amplitude + 1;
    }

    private void setScreenColor(int mode) {
        switch (mode) {
            case -1:
                screenColor = -1;
                return;
            case 0:
                screenColor = 0;
                return;
            case 1:
                screenColor = 16777215;
                return;
            case 2:
                screenColor = 16711680;
                break;
            default:
                break;
        }
    }

    private void paintScreenColor(Graphics g) {
        if (screenColor != -1) {
            g.setColor(screenColor);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
    }

    // Uses the first suitable item of the requested kind (0 or 1)
    public final void useItem(int kind) {
        if (itemList == null) {
            return;
        }
        for (int i = 0; i < itemList.size(); i++) {
            Effect2 item = (Effect2) itemList.elementAt(i);
            if (kind == 0 && (item.id == 0 || item.id == 2 || item.id == 4 || item.id == 6)
                    && party[0].level >= item.requiredLevel) {
                // One unit of the item is used up.
                applyItem(party[0], item);
                removeItemAt(i);
                messageBox.add(new StringBuffer().append("Use").append(item.name).toString());
                EffectManager.spawn(9, party[0].worldX, party[0].worldY - 30, 0);
                return;
            }
            if (kind == 1 && (item.id == 1 || item.id == 3 || item.id == 5 || item.id == 7)
                    && party[0].level >= item.requiredLevel) {
                applyItem(party[0], item);
                removeItemAt(i);
                messageBox.add(new StringBuffer().append("Use").append(item.name).toString());
                EffectManager.spawn(9, party[0].worldX, party[0].worldY - 30, 0);
                return;
            }
        }
    }

    public static void addItems(int id, int count) {
        if (count <= 0) {
            count = 1;
        }
        for (int i = 0; i < count; i++) {
            addItem(id);
        }
    }

    public static void addItem(int id) {
        addItemStack(new Effect2(id));
    }

    // Stackable items raise the count of an owned entry instead of adding a new one
    private static void addItemStack(Effect2 item) {
        boolean isNew = true;
        for (int i = 0; i < itemList.size(); i++) {
            Effect2 owned = (Effect2) itemList.elementAt(i);
            if (owned.id == item.id && item.maxStack > 1) {
                owned.count++;
                isNew = false;
                break;
            }
        }
        if (isNew) {
            if (item.count <= 0) {
                item.count = 1;
            }
            itemList.addElement(item);
        }
    }

    private static void refreshInventory() {
        if (confirmMenu2 != null) {
            if (confirmMenu2.cursor == itemList.size()) {
                confirmMenu2.moveSelection(3);
            }
            if (itemList.size() == 0) {
                if (confirmMenu2 != null) {
                    screenState = confirmMenu2.returnState;
                    confirmMenu2 = null;
                }
            }
        }
        if (itemList.size() > 1) {
            Effect2 item = null;
            Effect2 item2 = null;
            Effect2 item3 = null;
            for (int i = 0; i < itemList.size(); i++) {
                for (int j = 0; j < itemList.size() - 1 ; j++) {
                    item = (Effect2) itemList.elementAt(j);
                    item2= (Effect2) itemList.elementAt(j + 1);
                    if (item.id > item2.id) {
                        item3 = item;
                        itemList.setElementAt(item2, j);
                        itemList.setElementAt(item3, j + 1);
                    }
                }
            }
            for (int i = 0; i < itemList.size(); i++) {
                item = (Effect2) itemList.elementAt(i);
                item.refresh();
            }
        }
        if (confirmMenu2 != null) {
            int sc = 0;
            int sr = 0;
            final Effect2 item4 = (Effect2) itemList
                    .elementAt(confirmMenu2.cursor);
            item4.buildDetail(130);
            Effect2.infoBox.layout(true, 130, 100);
        }
    }

    private static void applyItem(Fighter fighter, Effect2 item) {
       switch (item.type) {
            case 0:
                fighter.hp += item.hpGain;
                fighter.energy += item.energyGain;
                fighter.hp += (fighter.maxHp * item.hpGainPercent) / 100;
                fighter.energy += (fighter.maxEnergy * item.energyGainPercent) / 100;
                if (fighter.hp > fighter.maxHp) {
                    fighter.hp = fighter.maxHp;
                }
                if (fighter.energy > fighter.maxEnergy) {
                    fighter.energy = fighter.maxEnergy;
                }
                // falls through
            case 1:
                fighter.maxHp += item.maxHpGain;
                fighter.maxEnergy += item.maxEnergyGain;
                fighter.attack += item.attackGain;
                fighter.defense += item.defenseGain;
                fighter.agility += item.attackGain;
                fighter.luck += item.defenseGain;
                fighter.critRate += item.critGain;
                fighter.dodgeRate += item.dodgeGain;
                if (fighter.critRate > 40) {
                    fighter.critRate = 40;
                }
                if (fighter.dodgeRate > 30) {
                    fighter.dodgeRate = 30;
                }
                break;
            case 2:
                fighter.addEffectTimed(item.effectId, item.effectTime);
                break;
            case 3:
                fighter.removeEffect(item.cureId);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                // equipment goes to slot (type - 4), the old piece back to the inventory
                int index = item.type - 4;
                if (effects[index] == null) {
                    effects[index] = item;
                    applyItemStats(fighter, item, 0);
                } else {
                    addItemStack(effects[index]);
                    applyItemStats(fighter, effects[index], -1);
                    effects[index] = item;
                    applyItemStats(fighter, item, 0);
                }
                Effect2.refreshEquipment();
                // Both enhancement totals are rebuilt from every equipped piece above level 0. The
                // type 13 piece adds to wingAttack, and every other type adds to armorDefense.
                armorDefense = 0;
                wingAttack = 0;
                for (int i = 0; i < effects.length; i++) {
                    if (effects[i] != null && effects[i].level > 0) {
                        if (effects[i].type == 13) {
                            wingAttack += effects[i].wingBonus(effects[i].level);
                        }else {
                        armorDefense += effects[i].armorBonus(effects[i].level);
                        }
                    }
                }
                break;
        }
    }

    private static void removeItemAt(int index) {
        if (index >= 0 && index < itemList.size()) {
            Effect2 item = (Effect2) itemList.elementAt(index);
            if (item.count > 0) {
                item.count--;
                if (item.count <= 0) {
                    itemList.removeElementAt(index);
                    refreshInventory();
                }
            }
        }
    }

    public static void applyItemStatsById(Fighter fighter, int itemId, int sign) {
        applyItemStats(fighter, new Effect2(itemId), sign);
    }

    // A negative sign removes the item's bonuses, otherwise they are added
    private static void applyItemStats(Fighter fighter, Effect2 item, int sign) {
        if (sign >= 0) {
            fighter.maxHp += item.maxHpGain;
            fighter.maxEnergy += item.maxEnergyGain;
            fighter.critRate += item.critGain;
            fighter.dodgeRate += item.dodgeGain;
            fighter.attack += item.attackBonus;
            fighter.defense += item.defenseBonus;
            fighter.agility += item.agilityBonus;
            fighter.luck += item.luckBonus;
            fighter.extraStat += item.extraStat;
            return;
        }
        fighter.maxHp -= item.maxHpGain;
        fighter.maxEnergy -= item.maxEnergyGain;
        fighter.critRate -= item.critGain;
        fighter.dodgeRate -= item.dodgeGain;
        fighter.attack -= item.attackBonus;
        fighter.defense -= item.defenseBonus;
        fighter.agility -= item.agilityBonus;
        fighter.luck -= item.luckBonus;
        fighter.extraStat -= item.extraStat;
        if (fighter.hp > fighter.maxHp) {
            fighter.hp = fighter.maxHp;
        }
        if (fighter.energy > fighter.maxEnergy) {
            fighter.energy = fighter.maxEnergy;
        }
    }

    private static void openItemMenu(Effect2 item) {

        String[] items = new String[] { "Use", "Sell", "View",
                "Intensify", "Cancel" };
        // position of the selected slot within the item grid
        int index = (confirmMenu2.cursor - 18) / 6;
        int mapIndex = 6 * (index + 1);
        Rect cell = menuSprite.getPartRect(43 + confirmMenu2.cursor - mapIndex);
        int midX = BaseCanvas.screenWidth / 2;
        int midY = BaseCanvas.screenHeight / 2;
        int menuX = midX + cell.x + 20;
        int menuY = midY + cell.y + 3;
        skillMenu = new Menu(menuX, menuY, null, items, 0);
        skillMenu.popup = true;
        if (skillMenu.x > midX) {
            skillMenu.x = menuX - skillMenu.width - 15;
        }
        if (skillMenu.x + skillMenu.width > BaseCanvas.screenWidth) {
            skillMenu.x = BaseCanvas.screenWidth - skillMenu.width;
        }
        if (skillMenu.y + skillMenu.height > BaseCanvas.screenHeight) {
            skillMenu.y = BaseCanvas.screenHeight - skillMenu.height;
        }
        skillMenu.item = item;
        skillMenu.returnState = screenState;
        screenState = 14;
    }

    private void showSellChoice() {
        final String[] items = new String[] { "Sell", "Cancel" };
        buyMenu = new Menu(0, 0, null, items, 0);
        buyMenu.y = dialogWidget.y + dialogWidget.height + 8;
        buyMenu.returnState = screenState;
        screenState = 21;
    }

    private void createBuyMenu() {
        String[] menuItems = {"Buy", "Cancel"};
        buyMenu2 = new Menu(0, 0, null, menuItems, 0);
        buyMenu2.x = BaseCanvas.screenWidth / 2 - buyMenu2.width / 2;
        buyMenu2.y = BaseCanvas.screenHeight / 2;
        buyMenu2.popup = true;
        buyMenu2.returnState = screenState;
        screenState = 20;
    }

    private void showItemMenu(String eventData) {
        if (eventData == null) {
            return;
        }

        if (menuSprite == null) {
            menuSprite = new Sprite("/gameMenu.png", "/gameMenu.act", 1);
        }

        if (armSheet == null) {
            armSheet = new Sprite("/arm.png", "/arm.act", 0);
        }

        if (backImage == null) {
            backImage = loadImage("/index.png");
        }

        String[] itemIds = splitText(eventData, 9999, '+');
        String[] itemLabels = new String[itemIds.length];

        boxList.removeAllElements();
        Effect2.infoBox = null;

        for (int i = 0; i < itemIds.length; i++) {
            int itemId = parseIntOrDefault(itemIds[i]);
            Effect2 item = new Effect2(itemId);
            boxList.addElement(item);
            itemLabels[i] = item.label;
            itemLabels[i] += " $" + item.price;
        }

        gameWorld = new Menu(0, 0, null, itemLabels, 4);
        gameWorld.returnState = screenState;
        screenState = 18;
    }

    private void openSellMenu(Menu parentMenu, String eventData) {
        if (itemList.size() <= 0) {
            return;
        }

        if (armSheet == null) {
            armSheet = new Sprite("/arm.png", "/arm.act", 0);
        }
        if (backImage == null) {
            backImage = loadImage("/index.png");
        }

        int sellableCount = countOwnedItems(eventData);
        if (sellableCount <= 0) {
            return;
        }

        Effect2[] sellableItems = getOwnedItems(eventData);
        String[] labels = new String[sellableItems.length];

        for (int i = 0; i < sellableItems.length; i++) {
            labels[i] = sellableItems[i].label + " x " + sellableItems[i].count;
        }

        confirmMenu2 = new Menu(0, 0, null, labels, 0);
        confirmMenu2.itemCount = (byte) sellableCount;
        confirmMenu2.returnState = screenState;
        confirmMenu2.filter = eventData;
        confirmMenu2.scrollable = false;

        Effect2.infoBox = null;
        refreshInventory();
        // the labels follow the item list as refreshInventory sorted it
        refreshSellMenu();

        if (parentMenu != null) {
            parentMenu.setVisible(false);
        }
    }

    private static int countOwnedItems(String eventData) {
        String[] itemIds = splitText(eventData, 9999, '+');
        int count = 0;

        for (int i = 0; i < itemList.size(); i++) {
            Effect2 item = (Effect2) itemList.elementAt(i);
            boolean isSellable = false;

            for (int j = 0; j < itemIds.length; j++) {
                if (item.type == parseIntOrDefault(itemIds[j])) {
                    isSellable = true;
                    break;
                }
            }

            if (isSellable) {
                count++;
            }
        }

        return count;
    }

    private static Effect2[] getOwnedItems(String eventData) {
        String[] itemIds = splitText(eventData, 9999, '+');
        Vector tempList = new Vector();

        for (int i = 0; i < itemList.size(); i++) {
            Effect2 item = (Effect2) itemList.elementAt(i);
            boolean isSellable = false;

            for (int j = 0; j < itemIds.length; j++) {
                if (item.type == parseIntOrDefault(itemIds[j])) {
                    isSellable = true;
                    break;
                }
            }

            if (isSellable) {
                tempList.addElement(item);
            }
        }

        Effect2[] result = new Effect2[tempList.size()];
        for (int i = 0; i < tempList.size(); i++) {
            result[i] = (Effect2) tempList.elementAt(i);
        }

        return result;
    }

    private void refreshSellMenu() {
        int sellableCount = countOwnedItems(confirmMenu2.filter);

        if (sellableCount <= 0) {
            screenState = confirmMenu2.returnState;
            confirmMenu2 = null;
            return;
        }

        Effect2[] sellableItems = getOwnedItems(confirmMenu2.filter);
        String[] labels = new String[sellableCount];

        for (int i = 0; i < sellableItems.length; i++) {
            labels[i] = sellableItems[i].label + " x " + sellableItems[i].count;
        }

        confirmMenu2.setItems(labels);
    }

    public static byte[] readResourceBytes(String name) {
        int length = 0;
        byte[] data = null;
        try {
            // The stream is read twice: once to count the bytes, once to fill the buffer.
            InputStream is = "".getClass().getResourceAsStream(name);
            while (is.read() != -1) {
                length++;
            }
            is.close();
            is = "".getClass().getResourceAsStream(name);
            data = new byte[length];
            new DataInputStream(is).readFully(data);
            is.close();
        } catch (Exception e) {
            System.out.println("Error:  " + name);
        }

        return data;
    }

    private static void setNpcState(int npcId, int direction, int mode) {
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            if (sprite.kind != 0) continue;
            Fighter npc = (Fighter) sprite;
            if (npc.role == 0 || npc.role == 1) {
                npc.pendingRole = npc.role;
                npc.nextFacing = npc.facing;
                npc.role = 2;
            }

            if (mode == 0) {
                if (npc.type == npcId) {
                    npc.faceDirection(direction);
                }
            } else {
                if (i == npcId) {
                    npc.faceDirection(direction);
                }
            }
        }
    }

    private void walkTo(int targetX, int targetY, int direction) {
        scrollX = 0;
        scrollY = 0;
        if (battleHandler != null) {
            battleHandler.reset();
        }
        party[selectedIndex2].pathLength = 0;
        party[selectedIndex2].pathIndex = 0;
        party[selectedIndex2].worldY = party[selectedIndex2].y = 0;
        party[selectedIndex2].worldX = party[selectedIndex2].mapX = 0;
        // moveUnit does not step a hero who is hurt, so he starts the scripted walk standing.
        party[0].action = 0;

        // Mode 0 gives tile coordinates; convert them to the tile centre in pixels.
        if (direction == 0) {
            targetX = tileWidth * targetX + tileWidth / 2;
            targetY = tileHeight * targetY + tileHeight / 2;
        }

        if (party[0].attackRange <= 0) {
            party[0].attackRange = 4;
        }

        byte savedStep = party[0].attackRange;
        party[0].attackRange = 1;

        for (int i = 0; i < targetX; i += party[0].attackRange) {
            moveUnit(party[0], 2, false);
        }

        for (int i = 0; i < targetY; i += party[0].attackRange) {
            moveUnit(party[0], 0, false);
        }
        party[0].attackRange = savedStep;

        extraMember.worldX = party[0].worldX;
        extraMember.worldY = party[0].worldY;
    }

    private static void runScript(String fileName) {
        if (fileName == null) return;
        if (fileName.length() >= 6) {
            int dotIndex = fileName.indexOf(".");
            coins2 = 0;
            String questPrefix = fileName.substring(1, 3);
            if (questPrefix.equals("ex")) {
                String mapKey = fileName.substring(3, dotIndex);
                int mapId = parseIntOrDefault(mapKey);
                if (mapId >= 0 && getFlag(mapId) == 0) {
                    return;
                }
            }
        }

        rewardIndex = -1;
        defaultMusicTrack = null;

        int indexDot = fileName.indexOf(".");
        if (indexDot > 1) {
            String levelNumber = fileName.substring(1, indexDot - 1);

            if (parseIntOrDefault(levelNumber) != 9898998) {
                defaultMusicTrack = fileName;
            }
        }

        try {
            String[] lines = loadSplitText("/script" + fileName);
            if (lines == null) return;

            clearInputFlags();
            if (messageIndex != 0) {
                messageIndex = -1;
                scriptLines.removeAllElements();
            }

            for (int i = 0; i < lines.length; i++) {
                if (lines[i].equals("010")) {
                    rewardIndex = i;
                }
                scriptLines.addElement(lines[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String replaceChar(String text, char from, char to) {
        char[] result = text.toCharArray();
        for (int i = 0; i < result.length; i++) {
            if (result[i] == from) {
                result[i] = to;
            }
        }
        return new String(result);
    }

    // Runs one script command; the first three characters of the line select the command.
    private void executeScriptLine(String line, Fighter npc) {
        if (line == null || line.length() == 0) {
            return;
        }
        switch (parseIntOrDefault(line.substring(0, 3))) {
            case 0:
            case 60: {
                int first = argInt(line, 1, npc);
                int second = argInt(line, 2, npc);
                argInt(line, 3, npc);
                setSpriteImage(first, second);
                return;
            }
            case 1: {
                if (countFields(line) <= 1) {
                    showMessage(argString(line, 1));
                    return;
                }
                String name = argString(line, 1);
                int dialogId = parseIntOrDefault(name);
                if (dialogId == 9898998) {
                    dialogText2 = name;
                    dialogId = 0;
                }
                addTextMessage(dialogId, argString(line, 2), argInt(line, 3, npc), argInt(line, 4, npc));
                return;
            }
            case 2:
                loadMapFile(argString(line, 1), argString(line, 2));
                return;
            case 3:
                spawnSprite(argInt(line, 1, npc), argInt(line, 2, npc), argInt(line, 3, npc), argInt(line, 4, npc),
                        argInt(line, 5, npc), argInt(line, 6, npc), argInt(line, 7, npc), npc);
                return;
            case 4:
                if (npc != null) {
                    if (!evalCondition(argString(line, 1), npc)) {
                        if (npc.scriptPos < npc.script.length - 1) {
                            npc.scriptPos++;
                        }
                        // Skip forward to the command 5 that closes this block.
                        for (int pos = npc.scriptPos; pos < npc.script.length; pos++) {
                            String current = npc.script[npc.scriptPos];
                            int command = parseIntOrDefault(current.substring(0, 3));
                            if (parseIntOrDefault(current.substring(0, 3)) == 4) {
                                npc.blockDepth++;
                            }
                            if (command == 5) {
                                if (npc.blockDepth > 0) {
                                    npc.blockDepth--;
                                }
                                if (npc.blockDepth == npc.blockTarget) {
                                    return;
                                }
                                npc.scriptPos++;
                            } else {
                                npc.scriptPos++;
                            }
                        }
                    }
                    return;
                }
                if (!checkCondition(argString(line, 1))) {
                    if (messageIndex < scriptLines.size() - 1) {
                        messageIndex++;
                    }
                    // Skip forward to the command 5 that closes this block.
                    for (int pos = messageIndex; pos < scriptLines.size(); pos++) {
                        String current = (String) scriptLines.elementAt(pos);
                        int command = parseIntOrDefault(current.substring(0, 3));
                        if (parseIntOrDefault(current.substring(0, 3)) == 4) {
                            coins2++;
                        }
                        if (command == 5) {
                            if (coins2 > 0) {
                                coins2--;
                            }
                            if (coins2 == evalId) {
                                return;
                            }
                            messageIndex++;
                        } else {
                            messageIndex++;
                        }
                    }
                    return;
                }
                break;
            case 5:
                return;
            case 6: {
                int operation = argInt(line, 3, npc);
                int value = argInt(line, 2, npc);
                switch (operation) {
                    case 1:
                        value += getVar(argString(line, 1));
                        break;
                    case 2:
                        value -= getVar(argString(line, 1));
                        break;
                    case 3:
                        value = getVar(argString(line, 2));
                        break;
                    case 4:
                        value = getVar(argString(line, 1)) + getVar(argString(line, 2));
                        break;
                    default:
                        break;
                }
                addVariable(argString(line, 1), value);
                return;
            }
            case 7:
                setVar(argString(line, 1), argInt(line, 2, npc));
                return;
            case 8:
                showHelp(argInt(line, 1, npc));
                return;
            case 9:
                enterMap(argString(line, 1));
                return;
            case 10:
                resetState();
                return;
            case 11:
                runScript(argString(line, 1));
                return;
            case 12:
                setSpriteBounds(argInt(line, 1, npc), argInt(line, 2, npc), argInt(line, 3, npc), argInt(line, 4, npc),
                        argInt(line, 5, npc), argInt(line, 6, npc), argInt(line, 7, npc));
                return;
            case 13:
                walkTo(argInt(line, 1, npc), argInt(line, 2, npc), argInt(line, 3, npc));
                return;
            case 14:
                showItemMenu(argString(line, 1));
                return;
            case 15:
                return;
            case 16:
                addMessage(argString(line, 1), argInt(line, 2, npc));
                return;
            case 17:
                addItems(argInt(line, 1, npc), argInt(line, 2, npc));
                return;
            case 18:
                setHeroVisible(argInt(line, 1, npc), argInt(line, 2, npc));
                return;
            case 19:
                bossPhase = argInt(line, 1, npc);
                return;
            case 20:
                return;
            case 21:
                applyEventFlags(argString(line, 1));
                return;
            case 22:
                removeSprites(argInt(line, 1, npc), argInt(line, 2, npc));
                return;
            case 23:
                messageIndex = 0;
                scriptLines.removeAllElements();
                return;
            case 24:
                showQuestDialog(argInt(line, 1, npc));
                return;
            case 25:
                argInt(line, 1, npc);
                repaint();
                return;
            case 26:
                syncBoxVar(argInt(line, 1, npc));
                return;
            case 27:
                startScroll(argInt(line, 1, npc), argInt(line, 2, npc), argInt(line, 3, npc), argInt(line, 4, npc));
                return;
            case 28:
                setNpcState(argInt(line, 1, npc), argInt(line, 2, npc), argInt(line, 3, npc));
                return;
            case 29:
                return;
            case 30:
                startShake(argInt(line, 1, npc), argInt(line, 2, npc));
                return;
            case 31:
                saveGame();
                return;
            case 32:
                setEffectMode(argBool(line, 1), argInt(line, 2, npc));
                return;
            case 33:
                return;
            case 34:
                return;
            case 35:
                setScreenColor(argInt(line, 1, npc));
                return;
            case 36:
                reviveHero();
                return;
            case 37:
                moveSprite(argInt(line, 1, npc), argInt(line, 2, npc), argInt(line, 3, npc), argInt(line, 4, npc),
                        argInt(line, 5, npc));
                return;
            case 38:
                return;
            case 39:
                argInt(line, 1, npc);
                return;
            case 40:
                applyToSprites(argInt(line, 1, npc), argString(line, 2), argInt(line, 1, npc));
                return;
            case 41:
                setHelpText(argString(line, 1));
                return;
            case 42:
                busy = argBool(line, 1);
                return;
            case 43:
                grantLevels(null, 0);
                return;
            case 44:
                Registry.activate(argInt(line, 1, npc));
                return;
            case 45:
                Registry.deactivate(argInt(line, 1, npc));
                return;
            case 46:
                Registry.set(argInt(line, 1, npc), argInt(line, 2, npc));
                return;
            case 47:
                return;
            case 48:
                hasGold(argInt(line, 1, npc));
                return;
            case 49:
                spendGold(argInt(line, 1, npc));
                return;
            case 50:
                return;
            case 51:
                return;
            case 52:
                setSpriteFlag(argInt(line, 1, npc), argInt(line, 2, npc));
                return;
            case 53:
                addVariable("rnd", randomRange(argInt(line, 1, npc), argInt(line, 2, npc)));
                return;
            case 54:
                playMusicIfChanged(argString(line, 1));
                return;
            case 55:
                startDelay(argInt(line, 1, npc));
                return;
            case 56:
                return;
            case 57:
                createSprite(argString(line, 1), argInt(line, 2, npc), argInt(line, 3, npc), argInt(line, 4, npc),
                        argString(line, 5), argString(line, 6), argInt(line, 7, npc));
                return;
            case 58:
                setMonstersFrozen(argBool(line, 1));
                return;
            case 59:
                setGold(argInt(line, 1, npc));
                return;
            case 61:
                openWindow(argString(line, 1), argString(line, 2));
                return;
            case 62:
                loadMap(argString(line, 1), argString(line, 2));
                return;
            case 63:
                lastText = argString(line, 1);
                return;
            case 64:
                spawnRandom(argInt(line, 1, npc), argString(line, 2));
                return;
            case 65:
                addVariable("gut", argInt(line, 1, npc));
                busyFlag = 1;
                return;
            case 66:
                return;
            case 67:
                runAction(argInt(line, 1, npc));
                return;
            case 68:
                dialogTitle = argString(line, 1);
                startIntro();
                return;
            case 69:
                argInt(line, 1, npc);
                return;
            case 70:
                setAiState(npc, argInt(line, 1, npc));
                npc.stunCount = 10;
                return;
            case 71:
                if (party == null) {
                    return;
                }
                addVariable("rolex", party[0].worldX);
                addVariable("roley", party[0].worldY);
                return;
            case 72:
                if (npc == null) {
                    return;
                }
                addVariable("npcx", npc.worldX);
                addVariable("npcy", npc.worldY);
                return;
            case 73:
                addVariable("rolehp", party[0].hp);
                return;
            case 74:
                addVariable("npchp", npc.hp);
                return;
            case 75:
                addVariable("npcnum", countFightersOfTeam(argInt(line, 1, npc)));
                return;
            case 76:
                npc.hitCount = argInt(line, 1, npc);
                return;
            case 77:
                npc.idleCount = npc.scriptPos;
                npc.spareCount = argInt(line, 1, npc);
                return;
            case 78:
                if (npc.spareCount > 0) {
                    npc.spareCount--;
                    npc.scriptPos = npc.idleCount;
                    return;
                }
                break;
            case 79:
                npc.yOffset = argInt(line, 1, npc);
                return;
            case 80:
                showChoiceMenu(argString(line, 1), argString(line, 2), argInt(line, 3, npc), argInt(line, 4, npc));
                return;
            case 81:
                currentMap = argString(line, 1);
                return;
            case 82:
                finishMission(argInt(line, 1, npc));
                return;
            case 83:
                log(argString(line, 1));
                return;
            case 84:
                selectByName(argString(line, 1), npc);
                return;
            case 85:
                return;
            case 86:
                showResult = argBool(line, 1);
                return;
            case 87:
                dialogText = argString(line, 1);
                return;
            case 88:
                loadMission(argInt(line, 1, npc));
                return;
            case 89:
                loadMapFile(argInt(line, 1, npc));
                return;
            case 90: {
                String text = argString(line, 1);
                EventQueue.showPopup(splitAndAppend(text, '+', "|"), argString(line, 2));
                return;
            }
            case 91:
                summonPet();
                return;
            case 92:
                dismissPet();
                return;
            case 93:
                levelUpPet();
                return;
            case 94:
                boostPet();
                return;
            case 95:
                if (npc != null) {
                    npc.addEffectTimed(argInt(line, 1, npc), argInt(line, 2, npc));
                    return;
                }
                break;
            case 96:
                if (npc != null) {
                    int range = argInt(line, 1, npc);
                    if (range <= 0 || range > 100) {
                        range = npc.baseRange;
                    }
                    npc.attackRange = (byte) range;
                    return;
                }
                break;
            case 97:
                return;
            case 98:
                if (npc != null) {
                    int value = argInt(line, 1, npc);
                    if (argInt(line, 2, npc) == 0) {
                        if (value > npc.defense) {
                            npc.defense = value;
                            break;
                        }
                    } else if (value > npc.luck) {
                        npc.luck = value;
                    }
                    return;
                }
                break;
            case 99:
                if (npc != null) {
                    int value = argInt(line, 1, npc);
                    if (argInt(line, 2, npc) == 0) {
                        npc.attack = value;
                        break;
                    }
                    npc.agility = value;
                    return;
                }
                break;
            case 100:
                if (npc != null) {
                    npc.showBubble(argString(line, 1), argInt(line, 2, npc));
                    return;
                }
                break;
            case 101:
                if (npc != null) {
                    npc.moveSpeed = randomRange(argInt(line, 1, npc), argInt(line, 2, npc));
                }
                break;
            default:
                break;
        }
    }

	private static int countFields(String line) {
		int fields = 0;
		if (line == null) {
			return -1;
		} else {
			for (int i = 0; i < line.length(); i++) {
				if (line.charAt(i) == ',') {
					if (fields == 0) {
						fields = 2;
					} else {
						fields++;
					}
				}
			}
			return fields;
		}
	}

	private static void loadMission(int npcId) {
		int mapId;
		int[] result = Registry.missionsFor(npcId);
		mapId = Registry.pickMission(result);
		setVar("missid", mapId);
		if (mapId >= 0) {
			runScript("/M" + mapId + ".ms");
		}
	}

	private static void loadMapFile(int mapId) {
		if (mapId >= 0) {
			runScript("/M" + mapId + ".ms");
		}
	}

	private void runAction(int i) {
		switch (i) {
			case 0:
				handleActionKey(53);
				return;
			case 1:
				handleActionKey(49);
				castingSpell = false;
				return;
			case 2:
				handleActionKey(51);
				return;
			case 3:
				handleActionKey(55);
				return;
			case 4:
				handleActionKey(57);
				return;
			case 5:
				animTimer = 5;
				actionTimer = 0;
				mapLoaded = false;
				battleTurn = 1;
				setMonstersFrozen(true);
				return;
			case 6:
				blinkActive = true;
				party[0].action = 8;
				party[0].frameCounter = 0;
				party[0].lungeDist = 0;
				return;
			case 7:
				party[0].getUp();
				return;
			case 8:
				handleActionKey(53);
				return;
			default:
				return;
		}
	}

	private static void selectByName(String name, Fighter f) {
		if (f == null) {
			for (int i = 0; i < scriptLines.size(); i++) {
				String line = (String) scriptLines.elementAt(i);
				int cmdId = parseIntOrDefault(line.substring(0, 3));
				String arg = line.substring(3, line.length());
				if (cmdId == 85 && arg != null && arg.length() > 0 && arg.equals(name)) {
					messageIndex = i;
				}
			}
		} else {
			for (int i = 0; i < f.script.length; i++) {
				String line = f.script[i];
				int cmdId = parseIntOrDefault(line.substring(0, 3));
				String arg = line.substring(3, line.length());
				if (cmdId == 85 && arg != null && arg.length() > 0 && arg.equals(name)) {
					f.scriptPos = i;
				}
			}
		}
	}

	private static void log(String msg) {
		System.out.println(msg);
	}

	private static void showChoiceMenu(String optionsStr, String title, int x, int y) {
		setVar("menuid", -1);
		String[] options = splitText(optionsStr, 9999, '+');
		String t = title;
		if (title == null) {
			t = "Select";
		}

		confirmMenu = new Menu(x, y, t, options, 0);
		confirmMenu.setOffset(10, 0);
		confirmMenu.returnState = screenState;
		screenState = 32;
		busyFlag = 1;
	}

	private static void addVariable(String name, int value) {
		if (hasVar(name)) {
			setVar(name, value);
			return;
		}
		Marker var = new Marker();
		var.name = name;
		var.value = value;
		markers.addElement(var);
	}

	public static void setMonstersFrozen(boolean b) {
		monstersFrozen = b;
	}

	private void runScriptLines() {
		if (scriptLines.size() > 0) {
			if (busyFlag == 0) {
				String str = (String) scriptLines.elementAt(messageIndex);
				executeScriptLine(str, null);
				messageIndex++;
				while (bossPhase > 0) {
					if (messageIndex >= 0 && messageIndex < scriptLines.size()) {
						str = (String) scriptLines.elementAt(messageIndex);
						executeScriptLine(str, null);
					}
					messageIndex++;
					bossPhase--;
				}
				flushMessages(str);
				if (messageIndex >= scriptLines.size()) {
					messageIndex = 0;
					scriptLines.removeAllElements();
				}
			}
		}
	}

	private static Fighter findSpriteById(int mType) {
		for (int i = 0; i < sprites.size(); i++) {
			Sprite e1 = (Sprite) sprites.elementAt(i);
			if (e1.kind == 0) {
				Fighter npc = (Fighter) e1;
				if (npc.type == mType)
					return npc;
			}
		}
		return null;
	}

	private void setSpriteFlag(int mType, int type) {
		Fighter en = findSpriteById(mType);
		if (en != null) {
			if (type == 0) {
				en.canAct = false;
			} else {
				en.canAct = true;
			}
		}
	}

	private static void moveSprite(int id, int dx, int dy, int frames, int type) {
		for (int i = 0; i < sprites.size(); i++) {
			Sprite e1 = (Sprite) sprites.elementAt(i);
			if (e1.kind == 0) {
				Fighter e2 = (Fighter) e1;
				if (e2.type == id) {
					e2.startEffect(dx, dy, frames, type);
				}
			}
		}
	}

	private static void reviveHero() {
		party[0].hp = party[0].maxHp;
		party[0].energy = party[0].maxEnergy;
		party[0].dead = false;
	}

	private void stepScroll() {
		if (scrolling) {
			clearInputFlags();
			int x = -targetX * tileWidth;
			int y = -targetY * tileHeight;
			int ax = absValue(scrollX);
			int ay = absValue(scrollY);
			int mx = (mapCols * tileWidth) - BaseCanvas.screenWidth;
			int my = (mapColumns * tileHeight) - BaseCanvas.screenHeight;
			int canScrollLeft = 1;
			int canScrollRight = 1;
			int canScrollUp = 1;
			int canScrollDown = 1;

			if (scrollX + enemiesLeft < x && ax - enemiesLeft >= 0) {
				scrollMap(enemiesLeft, 0);
				if (battleHandler != null) {
					battleHandler.shift(-enemiesLeft, 0);
				}
			} else {
				canScrollRight = 0;
			}

			if (scrollX - enemiesLeft > x && ax + enemiesLeft <= mx) {
				scrollMap(-enemiesLeft, 0);
				if (battleHandler != null) {
					battleHandler.shift(enemiesLeft, 0);
				}
			} else {
				canScrollLeft = 0;
			}

			if (scrollY + enemiesLeft < y && ay - enemiesLeft >= 0) {
				scrollMap(0, enemiesLeft);
				if (battleHandler != null) {
					battleHandler.shift(0, -enemiesLeft);
				}
			} else {
				canScrollDown = 0;
			}

			if (scrollY - enemiesLeft > y && ay + enemiesLeft <= my) {
				scrollMap(0, -enemiesLeft);
				if (battleHandler != null) {
					battleHandler.shift(0, enemiesLeft);
				}
			} else {
				canScrollUp = 0;
			}

			if ((canScrollLeft == 0) && (canScrollRight == 0) && (canScrollDown == 0) && (canScrollUp == 0)) {
				scrolling = false;
				busyFlag = 0;
			}
		}
	}

	private void startScroll(int baseX, int baseY, int duration, int instant) {
		targetX = baseX;
		targetY = baseY;
		targetX = targetX - ((BaseCanvas.screenWidth / tileWidth) / 2);
		targetY = targetY - ((BaseCanvas.screenHeight / tileHeight) / 2);

		if (duration <= 0) {
			duration = 6;
		}
		enemiesLeft = duration;
		scrolling = true;
		busyFlag = 1;
		if (moveCount == 0) {
			mapWidth = scrollX;
			mapHeight = scrollY;
		}
		moveCount++;
		if (instant == 1) {
			int totalDeltaX = absValue(targetX * tileWidth + targetY * tileHeight - (baseX + baseY));
			for (int i = 0; i < totalDeltaX; i++) {
				stepScroll();
			}
		}
	}

	private void startDelay(int durationFrames) {
		if (durationFrames <= 0) {
			durationFrames = 6;
		}
		bossHp = durationFrames;
		bossActive = true;
		busyFlag = 1;
		moveCount = 0;
	}

	public static void sendMessage(String msg) {
		XMidlet.instance.messenger.send(msg);
	}

	public static void showToast(String msg, int timeout) {
		Toast.show(msg, timeout);
	}

	private static void setGold(int g) {
		gold = g;
	}

	private void buildSmsMenu() {
		if (buyData == null) {
			return;
		}

		String[] infos = new String[buyData.rowCount];
		for (int i = 0; i < buyData.rowCount; i++) {
			infos[i] = buyData.getString(0, i);
		}
		bossMenu = new Menu(0, 0, null, infos, 0);
		bossMenu.hideTitle = true;
		bossMenu.returnState = screenState;
		screenState = 35;
	}

	private void showSmsConfirm(int index) {
		bossWave = index;

		String itemName = buyData.getString(0, index);
		String text = "";
		int total = smsHelper.a();
		int as = smsHelper.d();
		String rs = smsHelper.g();
		text = text + "SMS on Demand." + itemName + ". Information costs" + as + "Yuan Total" + total + "Total"
				+ (as * total) + "Yuan excluding communication costs. Click \"OK \"to start to enjoy the service, the return is not chargeback. Customer Service Phone :010-00000000 |"
				+ rs;
		text = text + "|Sent" + experience + "Needs to be sent." + (total - experience) + "SMS";
		if (smsHelper.f() != null) {
			text = text + ", The first free text messaging is used to receive free game information.";
		}
		bossSet = new Dialog(itemName, text, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight,
				0);
		bossSet.closable = false;
		bossSet.leftLabel = "Demand";
		bossSet.rightLabel = "Cancel";
		bossSet.returnState = screenState;
		screenState = 22;
	}

	private static void removeSprites(int num, int type) {
		selectedIndex = -1;

		for (int i = 0; i < sprites.size(); i++) {
			Sprite spr = (Sprite) sprites.elementAt(i);
			if (spr.kind == 0) {
				Fighter npc = (Fighter) spr;
				if (type == 0) {
					if (npc.type == num) {
						sprites.removeElementAt(i--);
					}
				} else {
					if (npc.lastState == num) {
						sprites.removeElementAt(i--);
					}
				}
			}
		}
	}

	private static void setHeroVisible(int num, int a) {
		if (a == 0) {
			party[num].canAct = true;
		} else {
			party[num].canAct = false;
		}
	}

	private static void setSpriteBounds(int mapId, int a, int b, int c, int d, int e, int type) {
		Fighter npc = null;

		for (int i = 0; i < sprites.size(); i++) {
			Sprite spr = (Sprite) sprites.elementAt(i);
			if (spr.kind == 0) {
				npc = (Fighter) spr;
				if (type == 0) {
					if (npc.type == mapId)
						break;
				} else {
					if (npc.lastState == mapId)
						break;
				}
				npc = null;
			}
		}
		if (npc != null) {
			npc.boundLeft = a;
			npc.boundTop = b;
			npc.boundRight = c;
			npc.boundBottom = d;
			if (e > 0) {
				npc.attackRange = (byte) e;
				npc.frozen = false;
			} else {
				npc.frozen = true;
			}
		}
	}

	private static void spendGold(int g) {
		if (g < 0) {
			return;
		}
		gold = gold - g;
		if (gold < 0) {
			gold = 0;
		}
	}

	private static boolean hasGold(int g) {
		if (gold >= g) {
			setVar("money", 1);
			return true;
		}
		setVar("money", 0);
		return false;
	}

	private static void setSpriteImage(int id, int type) {
		if (id == 0) {
			party[0].facing = Fighter.opposite(type);
			return;
		}
		for (int i = 0; i < sprites.size(); i++) {
			Sprite e1 = (Sprite) sprites.elementAt(i);
			if (e1.kind == 0) {
				Fighter e2 = (Fighter) e1;
				if (e2.type == id) {
					e2.facing = Fighter.opposite(type);
				}
			}
		}
	}

	private static boolean checkCondition(String condition) {
		return evalCondition(condition, null);
	}

	private static boolean evalCondition(String condition, Fighter npc) {
		int mapId = 0;
		int myId = 0;
		evalId = coins2;
		coins2++;
		if (npc != null) {
			npc.blockTarget = npc.blockDepth;
			npc.blockDepth++;
		}
		if (condition == null || condition.equals("")) {
			return false;
		}
		int type = 0;
		int epos = 0;
		String[] eqs = { "<", "=", ">", "!" };
		for (int i = 0; i < eqs.length; i++) {
			epos = condition.indexOf(eqs[i]);
			if (epos >= 0) {
				type = i;
				break;
			}
		}

		if (epos < 0) {
			return false;
		}

		String tmp = condition.substring(0, epos);
		mapId = 0;
		String vs;
		String var;
		if (hasVar(tmp)) {
			mapId = getVar(tmp);
		} else {
			if ((var = stripAmpersand(tmp)) != null) {
				mapId = lookupValue(var, npc);
			}
		}
		tmp = condition.substring(epos + 1, condition.length());
		myId = parseIntOrDefault(tmp);
		// 9898998 means the right side is not a number but a variable name
		if (myId == 9898998) {
			if (hasVar(tmp)) {
				myId = getVar(tmp);
			} else if ((vs = stripAmpersand(tmp)) != null) {
				myId = lookupValue(vs, npc);
			}
		}
		if (epos < 0) {
			return false;
		}
		switch (type) {
			case 0:
				if (mapId < myId) {
					return true;
				}
				break;
			case 1:
				if (mapId == myId) {
					return true;
				}
				break;
			case 2:
				if (mapId > myId) {
					return true;
				}
				break;
			case 3:
				if (mapId != myId) {
					return true;
				}
				break;
			default:
				return true;
		}
		return false;
	}

	private static int lookupValue(String var, Fighter npc) {
		int m = 9898998;

		if (var.equals("npcstate")) {
			if (npc != null)
				m = npc.nextEvent;
		} else if (var.equals("actstate")) {
			if (npc != null)
				m = npc.action;
		} else if (var.equals("suffernum")) {
			if (npc != null)
				m = npc.sinceTurn;
		} else if (var.equals("hp")) {
			if (npc != null)
				m = npc.hp;
		} else if (var.equals("nrnd")) {
			if (npc != null)
				m = npc.moveSpeed;
		} else if (var.equals("rx")) {
			m = party[0].worldX;
		} else if (var.equals("ry")) {
			m = party[0].worldY;
		} else if (var.equals("nx")) {
			if (npc != null)
				m = npc.worldX;
		} else if (var.equals("ny")) {
			if (npc != null)
				m = npc.worldY;
		} else if (var.equals("rlevel")) {
			m = party[0].level;
		} else if (var.equals("nlevel")) {
			if (npc != null)
				m = npc.level;
		} else if (var.equals("buy0")) {
			return buyCounts[0];
		}
		return m;
	}

	public static void setVar(String var, int m) {
		for (int i = 0; i < markers.size(); i++) {
			Marker v2 = (Marker) markers.elementAt(i);
			if (v2.name.equals(var)) {
				v2.value = m;
			}
		}
	}

	public static void setVarExtra(String var, int m2) {
		for (int i = 0; i < markers.size(); i++) {
			Marker v2 = (Marker) markers.elementAt(i);
			if (v2.name.equals(var)) {
				v2.extra = m2;
			}
		}
	}

	private static boolean hasVar(String var) {
		for (int i = 0; i < markers.size(); i++) {
			Marker v2 = (Marker) markers.elementAt(i);
			if (v2.name.equals(var)) {
				return true;
			}
		}
		return false;
	}

	public static int getVar(String var) {
		for (int i = 0; i < markers.size(); i++) {
			Marker v2 = (Marker) markers.elementAt(i);
			if (v2.name.equals(var)) {
				return v2.value;
			}
		}
		return 0;
	}

	public static int getVarExtra(String var) {
		for (int i = 0; i < markers.size(); i++) {
			Marker v2 = (Marker) markers.elementAt(i);
			if (v2.name.equals(var)) {
				return v2.extra;
			}
		}
		return 0;
	}

	private static String argString(String line, int num) {
		String alllines = line.substring(3, line.length());
		String[] args = splitText(alllines, -1, ',');
		String var = null;
		num--;
		if (num >= 0 && num < args.length) {
			var = args[num];
		}
		return var;
	}

	private boolean argBool(String line, int num) {
		String str = argString(line, num);
		if (str != null && (str.equals("TRUE") || str.equals("true") || str.equals("True") || str.equals("Open"))) {
			return true;
		}
		return false;
	}

	private int argInt(String line, int num, Fighter npc) {
		int n = 0;
		try {
			String str = argString(line, num);
			n = parseIntOrDefault(str);
			if (n == 9898998) {
				if (hasVar(str)) {
					n = getVar(str);
				} else {
					String var = stripAmpersand(str);
					if (var != null) {
						n = lookupValue(var, npc);
					} else {
						System.out.println("Variable Error!");
					}
				}
			}
		} catch (Exception e) {
		}
		return n;
	}

	private static String stripAmpersand(String name) {
		if (name.charAt(0) == '&') {
			return name.substring(1, name.length());
		}
		return null;
	}

	private void enterMap(String mapName) {
		currentMapName = mapName;
		screenState = 5;
		helpIndex = randomRange(0, helpTexts.length);
		if (helpIndex >= helpTexts.length) {
			helpIndex = helpTexts.length - 1;
		}
		choices = splitLines(helpTexts[helpIndex], BaseCanvas.screenWidth - 30);
		resetMapState();
		backdropImage = null;
		if (bgSprite != null) {
			bgSprite = null;
		}
		cameraY = 0;
		if (battleLayer != null) {
			battleLayer = null;
		}
		if (party[0] != null) {
			party[0].dead = false;
		}
		setPending(3);
	}

	private static void resetMapState() {
		entryCount = 0;
		entryNames = null;
		entryImages = null;
		entryNames = new String[maxEntries];
		entryImages = new Image[maxEntries];

		cursorMode = 0;
		itemNames = null;
		resources = null;
		itemNames = new String[maxResources];
		resources = new ImageLoader[maxResources];

		sprites.removeAllElements();
		addMapObject(party[0]);
		if (extraMemberActive) {
			addMapObject(extraMember);
		}

		backgroundImage = null;
		spriteData = null;
		sceneDataPos = 0;
		eventQueue.removeAllElements();

		spriteData = null;
		animData = null;
	}

	private void summonPet() {
		Fighter pet = findFighterByType(extraMemberId);
		if (pet == null) {
			extraMemberActive = true;
			addMapObject(extraMember);
			String[] says = { "Quack .. master! I'm coming!", "HOHOOut!", "Master, I'll come!", "Goo ..",
					extraMember.level + "Pet Grade" };
			int r = randomRange(0, says.length);
			extraMember.say(says[r]);
			extraMember.attack = 25;
			extraMember.worldX = party[0].worldX;
			extraMember.worldY = party[0].worldY;
		}
	}

	private void dismissPet() {
		if (extraMemberActive) {
			extraMemberActive = false;
			removeSprites(extraMemberId, 0);
			extraMember.yOffset = 0;
		}
	}

	private void levelUpPet() {
		if (extraMemberActive) {
			extraMember.level++;
			showMessage("Pet Level UP" + extraMember.level + "Level");
		}
	}

	private static void boostPet() {
		if (extraMemberActive) {
			turnCounter++;
			if (turnCounter > 2)
				turnCounter = 2;
		}
	}

	private static void clearCaches() {
		cacheList.removeAllElements();
		mapData = null;
		minimapLayer = null;
		minimapFlags = null;
	}

    // GameScreen is the central screen coordinating gameplay and rendering.

	private void resetState() {
		if (getVar("d") > 50)
			playMusicIfChanged("/b2.mid");
		else
			playMusicIfChanged("/b1.mid");
		if (defaultMusicTrack != null)
			firstMusicPath = defaultMusicTrack;
		messageTimer = 20;
		frameCounter = 5;
		if (canExit) {
			canExit = false;
			if (battleHandler != null)
				walkTo(savedMapX, savedMapY, 1);
			scrollX = hudAlpha;
			scrollY = fadeLevel;
			party[0].worldX = savedMapX;
			party[0].worldY = savedMapY;
			party[0].mapX = savedMapZ;
			party[0].y = attackFrame;
			party[0].facing = (byte) savedMapDir;
		}
		party[0].action = 0;
		party[0].attackStep = 0;
		party[0].trailOn = false;
		party[0].trailLeft = 0;
		party[0].yOffset = 0;
		screenState = 2;
		pauseFlag = false;
		blinkTimer = 0;
		blinkActive = false;
		focusPlayer = null;
		borderActive = false;
		animTimer = 0;
		moveCount = 0;
		party[0].canAct = true;
		party[0].action = 0;
		for (int i = 0; i < sprites.size(); i++) {
			Sprite sprite;
			if ((sprite = (Sprite) sprites.elementAt(i)) != null
					&& sprite.kind == 1) {
				sprites.removeElementAt(i);
				i--;
			}
		}

		if (countFightersOfTeam(1) > 0)
			applyEventFlags("true");
	}

	public static void showMessage(String s) {
		addMessage(s, 30);
	}

	private static void addMessage(String text, int duration) {
		Toast toast;
		(toast = new Toast()).duration = duration;
		toast.text = text;
		toast.style = 2;
		toast.pos = 0;
		if (duration == 0) {
			toast.duration = 40;
		}
		toast.lines = splitLines(toast.text, screenWidth - charWidth * 3);
		for (int i = 0; i < toast.lines.length; i++)
			if (stringPixelWidth(toast.lines[i]) > toast.maxWidth)
				toast.maxWidth = stringPixelWidth(toast.lines[i]);
		busyFlag = 1;
		Toast.list.addElement(toast);
	}

	private static void syncBoxVar(int flag) {
		if (getFlag(flag) == 0) {
			setVar("box", 0);
		} else
			setVar("box", 1);
	}

	private void setPending(int cursorX) {
		pausedState = true;
		this.cursorX = cursorX;
		busyFlag = 1;
	}

	private static void spawnObject(int type, int state, int x, int y,
			String scriptName, int action) {
		Fighter sprite;
		(sprite = new Fighter(type)).mapX = x;
		sprite.y = y;
		sprite.worldX = sprite.mapX;
		sprite.worldY = sprite.y;
		sprite.facing = 0;
		addMapObject(sprite);
		sprite.extra = state;
		sprite.label = scriptName;
		sprite.frameIndex = action;
		if (getFlag(state) == 0)
			sprite.facing = 1;
	}

	private void spawnSprite(int type, int x, int y, int dir, int boxW,
			int boxH, int scriptId, Fighter owner) {
		// For types whose column 1 equals 1, spawning is skipped when the current map's cache
		// entry is already flagged "1". Otherwise the enemy counter cameraY is raised so that
		// handleDefeat can detect when the map is cleared.
		if (Fighter.data.getValue(type, 1) == 1) {
			for (int i = 0; i < cacheList.size(); i++) {
				String field[];
				if ((field = (String[]) cacheList.elementAt(i)) != null) {
					if (currentMapId == parseIntOrDefault(field[1])
							&& pointStates[i].equals("1"))
						return;
				}
			}
			cameraY++;
		}
		Fighter fighter = new Fighter(type);
		fighter.originX = x;
		fighter.worldX = x;
		fighter.mapX = x;
		fighter.originY = y;
		fighter.worldY = y;
		fighter.y = y;
		fighter.boxW = boxW;
		fighter.boxH = boxH;
		fighter.lastState = scriptId;
		fighter.facing = (byte) dir;
		if (owner != null) {
			fighter.attack = owner.attack;
			fighter.agility = owner.agility;
		}
		addMapObject(fighter);
	}

	private void spawnNpc(int type, int x, int y, int dir) {
		if (Fighter.data.getValue(type, 1) == 1) {
			for (int i = 0; i < cacheList.size(); i++) {
				String field[];
				if ((field = (String[]) cacheList.elementAt(i)) != null) {
					if (currentMapId == parseIntOrDefault(field[1]) && pointStates != null
							&& pointStates[i].equals("1"))
						return;
				}
			}
			cameraY++;
		}
		Fighter fighter = new Fighter(type);
		fighter.originX = x;
		fighter.worldX = x;
		fighter.mapX = x;
		fighter.originY = y;
		fighter.worldY = y;
		fighter.y = y;
		fighter.facing = (byte) dir;
		addMapObject(fighter);
	}

	private static void createSprite(String scriptName, int x, int y, int dir,
			String script, String fadeScript, int scriptId) {
		Fighter fighter = new Fighter();
		fighter.originX = x;
		fighter.worldX = x;
		fighter.mapX = x;
		fighter.originY = y;
		fighter.worldY = y;
		fighter.y = y;
		fighter.facing = (byte) dir;
		if (fadeScript != null && fadeScript.length() > 0)
			fighter.role = 3;
		else
			fighter.role = 2;
		fighter.type = 9999;
		fighter.lastState = scriptId;
		fighter.scriptName = scriptName;
		fighter.fadeScript = fadeScript;
		String temp[] = splitText(script, 9999, '|');
		fighter.imagePath = "/" + temp[0] + ".png";
		fighter.actPath = "/" + temp[0] + ".act";
		fighter.loadSprites(fighter.imagePath, fighter.actPath, 0);
		addMapObject(fighter);
	}

	private static void spawnRandom(int amount, String script) {
		String line[] = splitText(script, 100, '+');
		for (int i = 0; i < amount; i++) {
			int x = party[0].worldX - party[0].mapX
					+ randomRange(15, screenWidth - 30);
			int y = party[0].worldY - party[0].y
					+ randomRange((screenHeight / 2) - 20, screenHeight);
			while (isTileBlocked(x, y)) {
				x = party[0].worldX - party[0].mapX
						+ randomRange(15, screenWidth - 30);
				y = party[0].worldY - party[0].y
						+ randomRange((screenHeight / 2) - 20, screenHeight);
			}
			int type = parseIntOrDefault(line[randomRange(0, line.length)]);
			Fighter fighter;
			Fighter temp;
			temp = (fighter = new Fighter(type));
			fighter.originX = x;
			fighter.worldX = x;
			temp.mapX = x;
			fighter.originY = y;
			fighter.worldY = y;
			fighter.y = y;
			if (fighter.role == 1) {
				cameraY++;
			}
			addMapObject(fighter);
		}
	}

	private void setHelpText(String text) {
		helpText = replaceChar(text, '\\', '\n');
		helpScroll = 0;
		busyFlag = 1;
		if (screenState != 25)
			prevScreen = screenState;
		screenState = 25;
	}

	private void addQuestMessage(String text) {
		String text2 = splitAndAppend(text, '+', "|");
		GameEvent event = new GameEvent(text2);
		pendingEvents.addElement(event);
		dialogText2 = null;
		busyFlag = 1;
	}

	private void addTextMessage(int scriptId, String text, int pos, int type) {
		if (dialogText2 == null)
			dialogText2 = Fighter.data.getString(0, scriptId);
		String text2 = splitAndAppend(text, '+', "|");
		GameEvent event = null;
		if (dialogText2 == null)
			event = new GameEvent(text2);
		else
			event = new GameEvent(dialogText2, text2, type, pos);
		pendingEvents.addElement(event);
		dialogText2 = null;
		busyFlag = 1;
	}

	private void drawMessages(Graphics g) {
		GameEvent event = null;
		if (pendingEvents == null || pendingEvents.size() == 0)
			return;
		if ((event = (GameEvent) pendingEvents.elementAt(0)) != null) {
			event.draw(g);
			for (int i = 3; i < sprites.size(); i++) {
				Sprite sprite;
				if ((sprite = (Sprite) sprites.elementAt(i)).kind == 0) {
					Fighter fighter;
					(fighter = (Fighter) sprite).speechTicks = 0;
				}
			}
		}
	}

	public static int parseIntOrDefault(String value) {
		if (value == null || value.equals(""))
			return 0;
		try {
			return Integer.valueOf(value).intValue();
		} catch (Exception e) {
			return 9898998;
		}
	}

	public static int absValue(int value) {
		return Math.abs(value);
	}

	private static String[] splitLines(String text, int width) {
		return splitText(text, width, '\n');
	}

	public static String[] splitText(String s, int maxTextWidth, char delimiter) {
		if (maxTextWidth == -1)
			maxTextWidth = 9999;
		if (maxTextWidth == 0)
			maxTextWidth = screenWidth - charWidth;
		int lineStartIndex = 0, lineEndIndex = 0, tempWidth = 0;
		Vector lines = new Vector();
		s = s + delimiter;
		for (int k = 0; k < s.length(); k++) {
			if (tempWidth >= maxTextWidth
					|| s.charAt(k) == delimiter
					|| s.charAt(k) == '\n'
					|| s.charAt(k) == '|') {
				lines.addElement(new String(s.substring(lineStartIndex, k)));
				lineStartIndex = k;
				if (s.charAt(k) == delimiter)
					lineStartIndex++;
				tempWidth = 0;
			}
			if (s.charAt(k) != delimiter
					&& s.charAt(k) != '\n'
					&& s.charAt(k) != '|' && s.charAt(k) != markerChars[0]
					&& s.charAt(k) != markerChars[1]
					&& s.charAt(k) != markerChars[2])
				tempWidth += font.charWidth(s.charAt(k));
		}
		s = (String) lines.elementAt(lines.size() - 1);
		if (s.equals("") || s.length() == 0)
			lines.removeElementAt(lines.size() - 1);
		String list[] = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			list[i] = (String) lines.elementAt(i);
		}
		lines.removeAllElements();
		return list;
	}

	public static int randomRange(int min, int max) {
		if (max == 0 || max - min == 0)
			return 0;
		return Math.abs(random.nextInt() % (max - min)) + min;
	}

	public static int stringPixelWidth(String s) {
		if (s == null)
			return 0;
		return font.stringWidth(s);
	}

	private void startIntro() {
		exitRequested = false;
		introFinished = false;
		introTicks = 0;
		introOffset = 0;
		introActive = true;
		busyFlag = 1;
		prevScreen = screenState;
		screenState = 15;
	}

	private void drawIntro(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (introFinished) {
			screenState = prevScreen;
			busyFlag = 0;
		}
		String lines[] = splitLines(dialogTitle, screenWidth - charWidth * 3);
		if (introActive) {
			introTicks += 2;
			if (exitRequested) {
				introOffset -= 3;
				if (introOffset < 0) {
					introFinished = true;
					introActive = false;
				}
			} else {
				introOffset += 3;
			}
			int sy = (screenHeight >> 1) - introOffset - 20;
			g.setColor(0xffffff);
			g.fillRect(-1, sy, screenWidth + 2, introOffset * 3);
			g.setClip(0, sy + 3, screenWidth, introOffset * 3 - 5);
			if (introOffset > fontHeight * 2) {
				introOffset = fontHeight * 2;
				g.setColor(0xffff00);
				for (int i = 0; i < lines.length; i++) {
					int sx = font.stringWidth(lines[i]);
					sx = screenWidth - sx >> 1;
					drawOutlinedText(g, lines[i], sx, sy + introOffset * 4
							- fontHeight - introTicks + (fontHeight + 2) * i,
							16575715, 5310036);
				}
				if (introTicks >= introOffset * 3 + (fontHeight + 2) * lines.length) {
					exitRequested = true;
				}
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (!introFinished)
			g.drawString("Skip", screenWidth - (charWidth + 2) * 2, screenHeight
					- fontHeight - (fontHeight / 2), 0);
	}

	public final void handleDefeat(Fighter target) {
		if (target == null || target.hp > 0)
			return;
		target.dead = true;
		if (target.role == 1) {
			if (target.yOffset == 0)
				target.yOffset = -10;
			target.lungeDist = 7;
			target.liftStep = 25;
			target.liftCount = 0;
			target.liftMax = 5;
			target.deathFrames = 5;
			target.action = 4;
			target.setHpForLevel(target.level + 6);
			int cars = 0;
			switch (target.speechKind) {
			case 0: {
				int count = randomRange(3, 6);
				for (int i = 0; i < count; i++) {
					if (rollChance(100, 30)) {
						// Each successful roll drops an equal share of goldDrop plus 10%; with
						// goldDrop 100 and count 4 that is 110 / 4 = 27 per drop, plus 0..3.
						cars = target.goldDrop + percentOf(target.goldDrop, 10);
						cars = cars / count;
						spawnDrops(-(cars + randomRange(0, 4)), target.worldX, target.worldY);
					}
					if (rollChance(100, 10))
						spawnDrops(target.dropItem, target.worldX, target.worldY);
				}
				break;
			}
			case 1: {
				int count = randomRange(5, 11);
				for (int i = 0; i < count; i++) {
					if (rollChance(100, 50)) {
						cars = target.goldDrop + percentOf(target.goldDrop, 10);
						cars = cars / count;
						spawnDrops(-(cars + randomRange(1, 6)), target.worldX, target.worldY);
					}
					if (rollChance(100, 15))
						spawnDrops(target.dropItem, target.worldX, target.worldY);
				}
				break;
			}
			case 2: {
				int count = randomRange(8, 15);
				for (int i = 0; i < count; i++) {
					if (rollChance(100, 70)) {
						// Unlike cases 0 and 1, only the 10% bonus is divided by count here, so
						// each drop is roughly the full goldDrop: 100 + 10 / 10 = 101 with count
						// 10.
						cars = target.goldDrop + percentOf(target.goldDrop, 10) / count;
						spawnDrops(-(cars + randomRange(5, 10)), target.worldX, target.worldY);
					}
					if (rollChance(100, 20))
						spawnDrops(target.dropItem, target.worldX, target.worldY);
				}
				if ((cars = randomRange(0, 1000)) < 5)
					spawnDrops(randomRange(178, 203), target.worldX, target.worldY);
				break;
			}
			case 3: {
				int count = randomRange(12, 18);
				for (int i = 0; i < count; i++) {
					if (rollChance(100, 80)) {
						cars = target.goldDrop + percentOf(target.goldDrop, 10);
						spawnDrops(-(cars + randomRange(5, 10)), target.worldX, target.worldY);
					}
				}
				int drops[];
				if ((drops = Effect2.getDropTable(target.dropItem)) != null) {
					if (rollChance(100, 20))
						spawnDrops(cars = drops[randomRange(0, drops.length)], target.worldX, target.worldY);
				}
				break;
			}
			}
			if (buyCounts != null && buyCounts[2] == 1) {
				party[0].exp += target.exp * 2;
				messageBox.add("Value of Exp Increase"
						+ (target.exp * 2));
				rewardScore += target.exp / 2;
			} else {
				party[0].exp += target.exp;
				messageBox.add("Value of Exp Increase" + target.exp);
				rewardScore += target.exp / 3;
			}
			cameraY--;
			if (cameraY <= 0) {
				if (currentMap != null) {
					cars = getVar("level");
					int states = getVar("levelmax");
					cars++;
					setVar("level", cars);
					if (cars >= states)
						showResult = true;
					else
						runScript(currentMap);
				} else {
					for (int i = 0; i < cacheList.size(); i++) {
						String data[];
						if ((data = (String[]) cacheList.elementAt(i)) != null) {
							int sceneId = parseIntOrDefault(data[1]);
							if (currentMapId == sceneId && !pointStates[i].equals("1")) {
								if (pointStates[i].equals("2"))
									pointStates[i] = "3";
								else
									pointStates[i] = "1";
								data[2] = pointStates[i];
								cacheList.setElementAt(data, i);
								for (int j = 0; j < sprites.size(); j++) {
									Sprite sprite;
									if ((sprite = (Sprite) sprites
											.elementAt(j)).kind == 0) {
										Fighter fighter;
										if ((fighter = (Fighter) sprite).type == 10)
											fighter.canAct = true;
									}
								}
								break;
							}
						}
					}
				}
			}
			target.setEvent(7);
		} else if (target.role == 11 || target.role == 6) {
			target.facing = 2;
			target.attackStep = 0;
			target.hitPhase = 0;
		}
		if (Registry.flagList.size() <= 0) {
			return;
		}

		for (int i = 0; i < Registry.flagList.size(); i++) {
			int hook[] = (int[]) Registry.flagList.elementAt(i);
			int id = hook[0];
			int monsterType = Registry.table.getValue(id, 2);
			int goal = Registry.table.getValue(id, 3);
			String desc = Registry.table.getString(0, id);
			int state = Registry.getStatus(id);
			if (target.type == monsterType && state == 1) {
				int progress = Registry.getCount(id);
				Registry.setCount(id, progress + 1);
				MessageBox2.add(desc + "" + (progress + 1) + "/"
						+ goal, 7863838);
				if (Registry.getCount(id) >= goal) {
					MessageBox2.add(desc + "Done!", 7863838);
					Registry.set(id, 2);
				}
			}
		}
	}

	private static boolean rollChance(int total, int chance) {
		if (randomRange(0, total) < chance)
			return true;
		return false;
	}

	private static void spawnDrops(int drops, int x, int y) {
		Effect drop;
		(drop = new Effect("/arm", 0)).x = x;
		drop.y = y;
		drop.type = 6;
		drop.play(drops);
		addMapObject(drop);
	}

	public final void hideNotify() {
		if (XMidlet.instance != null && screenState != 29) {
			scrollOffset = screenState;
			screenState = 29;
			if (bgmPlayer != null)
				bgmPlayer.pause();
		}
	}

	public final void showNotify() {
	}

	/**
	 * Shows the title and text of mission id in a popup, the text the Task tab's detail panel
	 * shows.
	 */
	private static void showQuestDialog(int id) {
		Registry registry = new Registry(id);
		EventQueue.showPopup(registry.text(), registry.title);
	}

	/**
	 * Completes mission id the way a kill quest completes on reaching its goal; a mission that is
	 * already complete is left alone.
	 */
	private static void finishMission(int id) {
		if (Registry.getStatus(id) == 2)
			return;
		MessageBox2.add(Registry.table.getString(0, id) + "Done!", 7863838);
		Registry.set(id, 2);
	}
}
