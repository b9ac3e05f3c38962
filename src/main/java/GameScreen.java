import java.util.Vector;
import javax.microedition.lcdui.Image;

// Main game canvas: menus, image and resource caches, touch and key input.
public final class GameScreen extends BaseCanvas
    implements Runnable
{

    static int startOffset = -10;
    static final String mainMenuItems[] = {
        "Start Game", "Continue", "Game Help", "Game On", "Game Setup", "Exit Game"
    };
    static final String tabNames[] = {
        "Status", "Item", "Skills", "Task", "System"
    };
    static final String menuItems[] = {
        "Back to Game", "Back to Town", "Save Game", "Game Setup", "Game Help", "Back to Menu"
    };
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
    static Image backgroundImage;
    static Image barImage;
    static Image digitSheet;
    static Image digitFont;
    static Image barImage2;
    static Image iconImage;
    static Vector sprites = new Vector();
    static Vector scriptLines = new Vector();
    static Vector markers = new Vector();
    static Vector itemList = new Vector();
    static byte entryCount;
    static byte maxEntries = 40;
    static String entryNames[] = new String[maxEntries];
    static Image entryImages[] = new Image[maxEntries];
    static byte cursorMode;
    static final byte maxResources = maxEntries;
    static String itemNames[] = new String[maxResources];
    static ImageLoader resources[] = new ImageLoader[maxResources];
    static byte screenState;
    static byte prevScreen;
    static int animFrame;
    static int selectedIndex2;
    static Fighter party[] = new Fighter[3];
    static Fighter extraMember;
    static boolean extraMemberActive;
    static boolean battleEnded;
    static int turnCounter;
    static Effect2 effects[] = new Effect2[10];
    static int selectedSlot = -1;
    static int counters[];
    static String currentMapName;
    static int messageTimer;
    static String firstMusicPath = "/1.ms";
    static String currentMap;
    static String defaultMusicTrack = firstMusicPath;
    static String lastText;
    static boolean autoPlay;
    static int volume = 100;
    static MusicPlayer bgmPlayer;
    static int gold;
    static int cameraY;
    static int zoomLevel;
    static Sprite portraitSprite;
    Sprite ptSprite;
    Sprite bgSprite;
    Sprite mainMenuSprite;
    static Sprite menuSprite;
    Sprite armSheet;
    Image backImage;
    Image backdropImage;
    MessageBox2 messageBox = new MessageBox2();
    Image logoImages[];
    GameData buyData;
    static com.downjoy.j2me.smspack.util.a smsHelper;
    static int selectedIndex = -1;
    static int actionDelay;
    static int pointerY;
    static boolean actionPending;
    static int labelLine;
    static int frameCounter;
    static boolean busy = false;
    int actionType;
    static byte comboStep;
    static byte hitFlag;
    static byte attackType;
    static byte animStep;
    static int damageTotal;
    static int killCount;
    static int comboCount;
    static boolean castingSpell;
    static byte frameIndex;
    static boolean isBlocked;
    static byte pressCount;
    static boolean mapLoaded;
    static int actionTimer;
    Image menuImage;
    static int gainTimer;
    static int gainAmount;
    static int coins;
    static int maxHp;
    static int maxMp;
    static int maxExp;
    int curHp;
    int curMp;
    int curExp;
    int curGold;
    int expGained;
    static int cooldowns[];
    static int attackPower[];
    static int classIds[];
    static int experience2[];
    static int skillPoints;
    static int itemCount;
    Image groundImage;
    int cursorSlot;
    Sprite battleLayer;
    static boolean pauseFlag;
    static int menuDepth;
    static int lastKey = -1;
    static int screenWidth = BaseCanvas.width;
    static int battleTurn = -1;
    String currentPath = "";
    static int experience;
    static int buyCounts[] = new int[10];
    int hudAlpha;
    int fadeLevel;
    int savedMapX;
    int savedMapY;
    int savedMapZ;
    int attackFrame;
    int savedMapDir;
    int knockback;
    int animFrame2;
    int poseIndex;
    int cameoTimer;
    boolean canExit;
    static Image flashImage;
    static boolean flashActive;
    static int flashTimer;
    static int flashX;
    static int flashY;
    static Image borderImage;
    static boolean borderActive;
    static int animTimer;
    Image groundImage2;
    static boolean iconVisible;
    static byte tileTimer;
    static boolean fadeActive;
    static byte fadeTimer;
    boolean dialogOpen;
    int kills;
    int hits;
    int misses;
    int speedMul = 1;
    MessageBox dialogBox;
    static Sprite helpSprite;
    static boolean helpVisible;
    static Vector damageNumbers = new Vector();
    Image brImages[];
    static Fighter focusPlayer;
    int maxLevel = 200;
    static int busyFlag;
    static int messageIndex;
    public static String cuckooQuotes[] = {
        "Master .. I love you!", "Cuckoo .. quack!", "Master..!", "Goo. really want to rest wow!", "Quack .. tired of flying!"
    };
    public static String alertQuotes[] = {
        "Amazing!", "Dont go near!", "Uh uh! Ah!", "Kill!", "\u4F60\u60F3\u6211\u6B7B\u554A!"
    };
    public int attackRange = 80;
    static String lastText2 = "";
    static char digitChars[] = "0".toCharArray();
    static int digitWidths[];
    static char markerChars[] = {
        '{', '}', '#'
    };
    static int colorPalette[] = {
        16739328, 851712, 16773120, 16773120, 16711680, 15395559, 9551817, 9469116, 16646383, 16691200,
        7863838, 11693054, 6804973, 11439787, 13875617, 6672368, 16247808, 9803157
    };
    String helpTexts[] = {
        "Skill Upgrade - increase attack power and delay of time", "Set only the full collection after an effect", "Monster will be a variety of attributes, can be lifted with the corresponding solution", "Near the mine, there's a strange bat. ...", "When down and severely damaged, press 5 the opposite to avoid.", "After the entry, experiences rewards is richer", "Destruction of the scene elements can be accumulated anger", "Avoids in the scene the mire, punctures with the dark night of stove", "Enhance Equipment - reduces damage", "Enhance Arm - Increases attack"
    };
    int helpIndex = 0;
    String choices[];
    byte animType;
    int animOffset;
    boolean animActive;
    static int tileWidth;
    static int tileHeight;
    static int columnsOnScreen;
    static int minY;
    static int scrollX;
    static int scrollY;
    static int mapColumns;
    static int mapCols;
    boolean autoRepaint = true;
    Camera battleHandler;
    int menuX;
    int menuY;
    int menuStepX;
    static boolean debugMode;
    int bodyX;
    int bodyY;
    int bodyW;
    int bodyH;
    int ammo;
    int currentMapId;
    int dataPos;
    boolean autoBattle;
    Image helpImage;
    Image buttonImage;
    Image arrowImage;
    static Vector cacheList = new Vector();
    String eventFlags[];
    static byte cachedData[];
    static byte frameData[][];
    static byte collisionData[][];
    static byte spriteData[][];
    static byte animData[][];
    static byte mapBytes[];
    static int frameCount;
    static Vector eventQueue = new Vector();
    static boolean dataLoaded;
    static boolean dataSaved;
    static boolean tileBlocked[];
    static String dialogText;
    static boolean commandPending;
    int fuel;
    static Sprite combatPanel;
    int hpBarX;
    int hpBarY;
    Menu enhanceMenu;
    Dialog confirmDialog;
    Vector effectParticles = new Vector();
    boolean effectActive;
    int effectMode;
    Image effectImage;
    static int animTick;
    static int gemAmount;
    static boolean isShaking = false;
    static int shakeAmount;
    int pendingAction = -1;
    public static int cameraX;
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
    static boolean dialogOpen2;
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

    public GameScreen() {
        DeviceInfo.init();
        bgmPlayer = new MusicPlayer("/b1.mid");
        barImage = loadImage("/num-1.png");
        digitSheet = loadImage("/num-2.png");
        digitFont = loadImage("/num-3.png");
        barImage2 = loadImage("/num-4.png");
        iconImage = loadImage("/pew.png");
        loadScriptFile("/a.ms");
        buyData = new GameData("/buy.dat");
        Fighter.loadData("/sprite.dat");
        StatusEffect.loadData("/exception.dat");
        Effect2.loadData("/goods.dat");
        Database.loadData("/skill.dat");
        Registry.loadData("/mission.dat");
        // One variable named M0, M1 and so on is created per mission row and starts at 0.
        for (int i = 0; i < Registry.table.count; i++)
            addVariable((new StringBuffer("M")).append(i).toString(), 0);

        // These four arrays are indexed by skill row and must stay the same length as
        // Database.table.
        itemCount = Database.table.count;
        cooldowns = new int[itemCount];
        attackPower = new int[itemCount];
        classIds = new int[itemCount];
        experience2 = new int[itemCount];
        ptSprite = new Sprite("/pt.png", "/pt.act", 0);
        if (portraitSprite == null)
            portraitSprite = new Sprite("/zi.png", "/zi.act", 0);
        // brImages is an instance field and is always null here, so this block always runs during
        // construction.
        if (brImages == null) {
            brImages = new Image[7];
            for (int i = 0; i < brImages.length; i++)
                brImages[i] = loadImage((new StringBuffer("/br")).append(i + 1).append(".png").toString());

        }
        clearInputFlags();
        // With logos the screen starts in state 0 and shows them; without logos it starts in state
        // -1.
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
            Image.createImage(BaseCanvas.width + tileWidth * 2, BaseCanvas.height + tileHeight * 2);
        autoPlay = false;
        // SMS helper setup failures are only logged, so smsHelper can stay null.
        try {
            smsHelper = com.downjoy.j2me.smspack.util.b.a("APP_ID_1", "APP_ID_2", "APP_ID_3", "APP_ID_4", "APP_ID_5");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void clearInputFlags() {
        BaseCanvas.rightPressed = false;
        BaseCanvas.leftPressed = false;
        BaseCanvas.downPressed = false;
        BaseCanvas.upPressed = false;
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
        // The three party slots are cleared explicitly because the party array is not part of the
        // sprite list.
        party[0] = null;
        party[1] = null;
        party[2] = null;
    }

    private void buildMainMenu() {
        mainMenu = new Menu(0, 0, null, mainMenuItems, 1);
        mainMenu.setShowFrame(false);
        mainMenu.setShowBackground(false);
        mainMenu.setShowTitle(false);
        // The backdrop is loaded once per instance. Screens up to 208 wide prefer the small art
        // and others the large, and each falls back to the other file when loading fails.
        if (backdropImage == null)
            if (BaseCanvas.width <= 208) {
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
        mainMenu.itemSpacing = 25;
        mainMenu.y = BaseCanvas.height - 45;
        mainMenu.setActive(true);
        switchSaveIfReady("/b1.mid");
    }

    public static Image loadImageCached(String s)
    {
        int i = -1;
        // Lookup is a linear scan by path; a hit returns the stored image, which may be null if
        // the first load failed, so failures are cached too.
        for(int j = 0; j < GameScreen.entryCount; j++)
            if(s.equals(GameScreen.entryNames[j]))
            {
                i = j;
                break;
            }

        if(i == -1)
        {
            // Like the resource cache, this has no bound check and overflows after maxEntries (40)
            // distinct paths.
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
        // cursorMode doubles as the count of cached loaders. A failed read is not cached, so the
        // same path is read again on every later call.
        for(int i = 0; i < GameScreen.cursorMode; i++)
            if(s.equals(GameScreen.itemNames[i]))
                return GameScreen.resources[i];

        byte data[];
        if((data = readResourceBytes(s)) != null)
        {
            ImageLoader loader = new ImageLoader(data);
            // There is no bound check: after maxResources distinct paths this store throws
            // ArrayIndexOutOfBoundsException.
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
        // All paths gain a "/image" prefix, so "/pt.png" resolves to "/image/pt.png".
        return createImageSafe((new StringBuffer("/image")).append(s).toString());
    }

    private static Image loadMapImage(String s)
    {
        return createImageSafe((new StringBuffer("/map")).append(s).toString());
    }

    /**
     * Any load failure is logged with "!!" and returns null; callers must handle a null image.
     */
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
        // Reset first so that -1 means nothing is in range when the loop finds no match.
        GameScreen.selectedIndex = -1;
        // selectedIndex2 must index a non-null party slot, otherwise this throws before any sprite
        // is checked.
        int i = GameScreen.party[GameScreen.selectedIndex2].centerX() - 16;
        int j = GameScreen.party[GameScreen.selectedIndex2].centerY() - 16;
        Fighter fighter;
        int k = 1;
        // Scanning starts at index 1, so the element at index 0 is never considered; the first
        // match wins and later overlaps are ignored.
        do
        {
            if(k >= GameScreen.sprites.size())
                break;
            Sprite sprite;
            // Only sprites of kind 0 with role 3 or 4 are candidates; the 32x32 box around the
            // selected party member must overlap a 16x16 box centred 6 pixels above the
            // candidate's centre. Role 3 targets also switch to animation variant 1.
            if((sprite = (Sprite)GameScreen.sprites.elementAt(k)).kind == 0 && (((Fighter)(fighter = (Fighter)sprite)).role == 3 || ((Fighter) (fighter)).role == 4) && rectsOverlap(i, j, 32, 32, fighter.centerX() - 8, (fighter.centerY() - 8) - 6, 16, 16))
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
        // Dragging clears the held flags before reapplying, so a drag into a new direction does
        // not leave the old one held.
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
        // The bottom corners are 40x40 soft-key areas checked before any screen state, so they
        // work on every screen.
        if(isPointerInRect(0, BaseCanvas.height - 40, 40, 40))
        {
            keyPressed(6);
            return;
        }
        if(isPointerInRect(BaseCanvas.width - 40, BaseCanvas.height - 40, 40, 40))
        {
            keyPressed(7);
            return;
        }
        if(screenState == 2)
        {
            // The HUD bar is brImages[4]; six 26-pixel buttons start 27 pixels from its left edge
            // and 8 from its top. On a 240-wide screen with a 200-wide bar, button 0 spans x 47 to
            // 73.
            if(brImages.length >= 5 && brImages[4] != null)
            {
                int left = (BaseCanvas.width - brImages[4].getWidth()) / 2;
                int top = BaseCanvas.height - brImages[4].getHeight();
                int button = -1;
                // Bounds are inclusive on both ends, so a point on a shared edge goes to the
                // lower-numbered button.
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
            if(isPointerInRect(BaseCanvas.width - 40, 0, 40, 40))
            {
                keyPressed(48);
                return;
            }
            // A 20x20 box centred horizontally on the player and reaching 20 pixels above y acts
            // as the fire key.
            if(isPointerInRect(GameScreen.party[0].x - 10, ((Sprite) (GameScreen.party[0])).y - 20, 20, 20))
            {
                keyPressed(53);
                return;
            }
            // touch away from the player acts as a direction key
            if(Math.abs(GameScreen.party[0].x - px) > Math.abs(((Sprite) (GameScreen.party[0])).y - py))
            {
                if(GameScreen.party[0].x < px)
                {
                    keyPressed(54);
                    return;
                }
                if(GameScreen.party[0].x >= px)
                {
                    keyPressed(52);
                    return;
                }
            } else
            {
                if(((Sprite) (GameScreen.party[0])).y < py)
                {
                    keyPressed(56);
                    return;
                }
                if(((Sprite) (GameScreen.party[0])).y >= py)
                    keyPressed(50);
                return;
            }
        }
    }

    public final void pointerReleased(int i, int j)
    {
        // Releasing the pointer ends a spell cast and clears the held keys.
        if(GameScreen.castingSpell)
            GameScreen.castingSpell = false;
        clearInputFlags2();
    }

    public final void keyPressed(int i)
    {
        i = BaseCanvas.translateKey(i);
        // While frameCounter is positive all keys are dropped, and queued events take every key
        // ahead of typing text and normal input.
        if(GameScreen.frameCounter > 0)
            return;
        if(EventQueue.items.size() > 0)
        {
            EventQueue.handleKey(i);
            return;
        }
        if(TypingText.active.size() > 0 || pendingEvents.size() > 0)
        {
            if(TypingText.active.size() > 0)
            {
                TypingText text;
                // The first key press on a typing text reveals it (shown jumps to length - 1);
                // only a press after it is fully shown calls finish(). Either way the key is
                // consumed.
                if((text = (TypingText)TypingText.active.elementAt(0)).shown < text.length)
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
        // actionPending and labelLine record the translated key even when handleKeyAction then
        // ignores it.
        GameScreen.actionPending = true;
        GameScreen.labelLine = i;
        handleKeyAction(i);
    }

    private void applyToSprites(int i, String s, int j)
    {
        // Every element of sprites is cast to Fighter, so this assumes the list holds only
        // Fighters. Mode 0 matches on typeId and any other mode matches on groupId.
        for(int k = 0; k < sprites.size(); k++)
        {
            Fighter fighter;
            if(j == 0)
            {
                if((fighter = (Fighter)sprites.elementAt(k)).typeId == i)
                    loadSpriteLinks(fighter, s);
                continue;
            }
            if((fighter = (Fighter)sprites.elementAt(k)).groupId == i)
                loadSpriteLinks(fighter, s);
        }

    }

    private static void loadSpriteLinks(Fighter fighter, String s) {
        // Each link is written as "a+b" and links are joined by '&'; every entry must contain a
        // '+', or s2[1] throws.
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
        // Any open confirm menu, pending event, pause, busy flag or boss menu blocks movement and
        // fire flags entirely.
        if(confirmMenu != null || pendingEvents.size() > 0 || pausedState || busy || bossMenu != null)
            return;
        switch(i)
        {
        case 1:
        case 50:
            BaseCanvas.upPressed = true;
            break;

        case 2:
        case 56:
            BaseCanvas.downPressed = true;
            break;

        case 3:
        case 52:
            BaseCanvas.leftPressed = true;
            // Only left and right presses are counted in pressCount.
            pressCount++;
            break;

        case 4:
        case 54:
            BaseCanvas.rightPressed = true;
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
                    if(GameScreen.party[0].state == 0 || GameScreen.party[0].state == 1 || GameScreen.party[0].state == 7)
                    {
                        GameScreen.blinkActive = true;
                        GameScreen.party[0].state = 8;
                        GameScreen.party[0].frame = 0;
                        GameScreen.party[0].stateTime = 0;
                    }
            // These run even when the combo did not fire, so each press arms the next one.
            GameScreen.comboReady = true;
            GameScreen.lastDirKey = i;
            break;
        }
    }

    private void openUpgradeMenu() {
        String options[] = {
            "Upgrade", "View", "Cancel"
        };
        // The popup is anchored beside the menu frame for the current slot (frame 48 + cursorSlot
        // - 1), then clamped so it never runs past the right or bottom screen edge.
        Rect rect = menuSprite.getFrameRect(48 + cursorSlot - 1);
        upgradeMenu = new Menu(BaseCanvas.width / 2 + rect.x + 16, BaseCanvas.height / 2 + rect.y, null, options, options.length);
        upgradeMenu.setPadding(5, 0);
        if (upgradeMenu.x + upgradeMenu.width > BaseCanvas.width)
            upgradeMenu.x = BaseCanvas.width - upgradeMenu.width;
        if (upgradeMenu.y + upgradeMenu.height > BaseCanvas.height)
            upgradeMenu.y = BaseCanvas.height - upgradeMenu.height;
        // The previous state is stored so the menu can return to it after leaving state 30.
        upgradeMenu.previousState = screenState;
        screenState = 30;
    }
}
