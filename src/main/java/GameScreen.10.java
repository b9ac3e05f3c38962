import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

    int cursorSlot;
    int cursorStep;
    int selectedSkill;
    boolean effectActive;
    int effectMode;
    Image effectImage;

    static boolean isShaking = false;
    static int shakeTimer;
    static int shakeAmount;
    static int shakeDuration;
    static byte screenState;
    static byte prevScreen;
    static byte lastMode;
    static byte entryCount;
    static Image flashImage;
    static Image groundImage2;
    final static String[] tabNames = {"Status", "Item", "Skills", "Task", "System"};
    
    final static String[] menuItems = {"Back to Game", "Back to Town", "Save Game", "Game Setup", "Game Help", "Back to Menu"};
    
    static MenuSprite menuSprite;
    static Menu itemMenu;
    static Menu upgradeMenu;
    static Menu equipMenu;
    static Menu helpPanel;
    static Menu skillMenu;
    static Menu confirmMenu2;
    static Menu dialogWidget;
    Menu enhanceMenu;

    static Menu confirmMenu;

    Menu buyMenu;
    Menu buyMenu2;
    static Menu gameMenu;
    static Menu mainMenu;
    static Menu gameWorld;
    static Menu loadList;
    Menu bossMenu;

    Dialog confirmDialog;
    static Dialog dialogInfo;
    static Dialog centerPanel;
    static Dialog rightPanel;
    static Dialog aboutDialog;
    
    static byte maxEntries = 40;
    static String[] entryNames = new String[maxEntries];
    static Image[] entryImages = new Image[maxEntries];

    Image backImage;

    static Image borderImage;

    // Full-screen fill colour; -1 means no fill
    int screenColor = -1;

    MessageBox2 messageBox = new MessageBox2();
    
    static Image barImage;
    static Image digitFont;
    static Image barImage2;
    static Image frameImage;

    static int busyFlag;
    
    static Effect2 effects[] = new Effect2[10];
    
    static Fighter party[] = new Fighter[3];

    static String currentMap;
    static String lastText;

    static int animFrame;
    static int coins;
    static int skillPoints;
    static int gold;
    public static int cameraX;

    
    static int[] classIds;
    
    static Vector spriteList = new Vector();
    static Vector eventList = new Vector();
    static Vector taskList = new Vector();
    static Vector boxList = new Vector();
    static Vector itemList = new Vector();
    
    static boolean mapLoaded;
    static int actionTimer;
    static int transitionDelay;

    private static final int EFFECT_RAIN_DOWN = 0;
    private static final int EFFECT_RAIN_UP = 1;

    Vector effectParticles = new Vector();

    /**
     * Scales a value by a whole-number percentage, rounding toward zero: percent(37, 50) is 37 *
     * 50 / 100 = 18. The product is formed before dividing, so large operands can overflow int.
     */
    public static int percent(final int value, final int total) {
        return value * total / 100;
    }

    /**
     * Switching to a different mode drops every live particle, so particles of the old kind are
     * never moved by the new kind's rules. Setting the same mode again keeps them.
     */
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
                    // Any int modulo 1 is 0, so this mode adds one particle on every painted
                    // frame.
                    if (animFrame % 1 == 0) {
                        int x = randomRange(-20, BaseCanvas.screenWidth - 20);
                        int y = 0;
                        int h = randomRange(2, 10);
                        // Each particle is {x, y, speed}. Downward particles start 30 pixels above
                        // the top edge with a speed of 2 to 10.
                        int[] param = new int[]{x, -30, h};
                        effectParticles.addElement(param);
                    }
                    for (int i = 0; i < effectParticles.size(); i++) {
                        int[] param = (int[])effectParticles.elementAt(i);
                        // Speeds of 5 and above draw cell 5 of the strip, slower ones cell 6.
                        if (param[2] >= 5) {
                            drawImageClipped(g, effectImage, param[0], param[1], 12, 11, 5, 1);
                        } else {
                            drawImageClipped(g, effectImage, param[0], param[1], 12, 11, 6, 1);
                        }
                        param[1] += param[2];
                        // Sideways drift is a quarter of the speed in integer steps: a speed of 7
                        // moves 7 down and 1 right, while speeds under 4 move straight down.
                        param[0] += param[2] / 4;
                        if (param[1] > BaseCanvas.screenHeight || param[0] > BaseCanvas.screenWidth) {
                            // Removing at i and then stepping i back keeps the loop from skipping
                            // the element that slides into slot i.
                            effectParticles.removeElementAt(i--);
                        }
                    }
                    break;
                case EFFECT_RAIN_UP:
                    // Rising particles are spawned only on every fourth frame, starting 30 pixels
                    // below the bottom edge.
                    if (animFrame % 4 == 0) {
                        int x = randomRange(-20, BaseCanvas.screenWidth - 20);
                        int y = BaseCanvas.screenHeight + 30;
                        int h = randomRange(2, 10);
                        int[] param = new int[]{x, y, h};
                        effectParticles.addElement(param);
                    }
                    for (int i = 0; i < effectParticles.size(); i++) {
                        int[] param = (int[])effectParticles.elementAt(i);
                        // The drawn cell follows y modulo 6, so the sprite cycles through cells 0
                        // to 5 as it rises. A negative y would give a negative cell, but the
                        // particle is removed once y goes below 0.
                        drawImageClipped(g, effectImage, param[0], param[1], 12, 11, param[1] % 6, 1);
                        param[1] -= param[2];
                        param[0] -= param[2] / 4;
                        // A particle is dropped once it passes the top or left edge.
                        if (param[1] < 0 || param[0] < 0) {
                            effectParticles.removeElementAt(i--);
                        }
                    }
                    break;
            }
        }
    }

    static int scrollOffset = -10;

    private static void openHelp() {
        String c = null;
        // These device models read a separate help text resource; every other device reads the
        // default one.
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
        // The dialog remembers the screen that opened it so closing it can return there. Both the
        // main menu and the pause menu open help this way.
        dialogInfo.returnState = screenState;
        screenState = 17;
    }

    public final void handleCommand(Menu menu, int i) {
        if (menu.equals(mainMenu)) {
            switch (i) {
                case 0:
                    moveCursorDown();
                    return;
                case 1:
                    moveCursorUp();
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
            // The enhance menu is closed and its saved screen restored before the choice is
            // handled, so every outcome below starts from that screen.
            screenState = enhanceMenu.returnState;
            enhanceMenu = null;
            if (i == 0) {
                // The item is looked up by the inventory grid's current selection, so the grid
                // must still be open and pointing at the item being enhanced.
                final Effect2 item = (Effect2)itemList.elementAt(confirmMenu2.selectedIndex);
                int neededGold = item.price * 2;
                // Enhancing costs twice the item price, and the gold is taken before the roll, so
                // it is spent whatever the outcome.
                if (gold < neededGold) {
                    showMessage("Insufficient funds!");
                    return;
                } else {
                    gold -= item.price * 2;
                }
                // The roll gives 0 for one level up, 1 for one level down, 2 for a reset to level
                // 0, and 3 for a broken item.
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
                        // A broken item is removed from the inventory, and its action popup is
                        // closed, restoring the screen the popup saved.
                        itemList.removeElementAt(confirmMenu2.selectedIndex);
                        refreshInventory();
                        showMessage("Failed! Equipment broken!");
                        screenState = skillMenu.returnState;
                        skillMenu = null;
                        break;
                }
            }
        } else if (menu.equals(confirmMenu)) {
            // The chosen index is stored in the script variable "menuid" so the running script can
            // branch on it. Clearing busyFlag lets the script continue.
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
            final Effect2 item = (Effect2)boxList.elementAt(gameWorld.selectedIndex);
            // Shop purchases are paid in coins, a separate currency from the gold used to enhance
            // items and earned by selling them.
            if (coins < item.price) {
                addMessage("Lack of Money!", 20);
                screenState = buyMenu2.returnState;
                this.buyMenu2 = null;
                return;
            }
            coins -= item.price;
            addItem(item.id);
            addMessage(new StringBuffer().append("Added:").append(item.name).toString(), 30);
        } else if (menu.equals(gameWorld)) {
            createBuyMenu();
        } else if (menu.equals(upgradeMenu)) {
            // selectedSkill counts from 1, while classIds and the Database are indexed from 0.
            final int n2 = selectedSkill - 1;
            final Database db = new Database(n2);
            switch (i) {
                case 0:
                    final int e = db.cost;
                    // The cost is taken without checking skillPoints first, so the balance can go
                    // negative.
                    skillPoints -= e;
                    int[] array = classIds;
                    ++array[n2];
                    switch (n2) {
                        case 5:
                            // The gain is the step times the new level, so with a step of 2 the
                            // third level adds 6. Each level adds more than the one before it.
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
                            // Crit rate is capped at 40 and dodge rate at 30, the same caps
                            // applyItem uses.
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
                    EventQueue.show(Database.description(n2), db.name);
                    break;
                case 2:
                    screenState = upgradeMenu.returnState;
                    upgradeMenu = null;
                    break;
            }
        } else if (menu.equals(loadList)) {
            final String s = loadList.items[loadList.selectedIndex];
            Database.handler.select(s);
        } else if (menu.equals(skillMenu)) {
            switch (i) {
                case 1:
                    removeItemAt(confirmMenu2.selectedIndex);
                    // Selling returns a tenth of the price in integer steps, so an item priced
                    // under 10 sells for nothing.
                    gold += skillMenu.item.price / 10;
                    // removeItemAt can empty the inventory, and refreshInventory then closes the
                    // grid and sets confirmMenu2 to null. So the grid is only rebuilt, and the
                    // screen restored, while it is still open.
                    if (confirmMenu2 != null) {
                        refreshSellMenu();
                        screenState = skillMenu.returnState;
                    }
                    skillMenu = null;
                    showMessage(new StringBuffer().append("Sell Money").append(gold).toString());
                    break;
                case 0:
                    // Items with a level requirement can only be used once the lead fighter's tier
                    // reaches it. The popup stays open on failure.
                    if (party[0].tier < skillMenu.item.requiredLevel) {
                        showMessage("Insufficient level of");
                        return;
                    }
                    applyItem(party[0], skillMenu.item);
                    // One unit of the item is used up. The last unit removes the whole entry.
                    removeItemAt(confirmMenu2.selectedIndex);
                    if (confirmMenu2 != null) {
                        refreshSellMenu();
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
            // Every popup choice ends by re-sorting and refreshing the inventory, including
            // Cancel.
            refreshInventory();
        } else if (menu.equals(confirmMenu2)) {
            final Effect2 encode = (Effect2)itemList.elementAt(i);
            openItemMenu(encode);
        } else if (menu.equals(equipMenu)) {
            final String s2 = equipMenu.items[equipMenu.selectedIndex];
            final int index = Registry.catalog.indexOf(s2);
            final Registry registry = new Registry(index);
            final String string = registry.text();
            final int dw = 140;
            final int dh = 150;
            // The detail panel is 140 by 150, shrunk to fit smaller screens and centred: on a
            // 128-wide screen it is 128 wide at x = 0.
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
                    // Opening the inventory grid records the current screen so closing the grid
                    // goes back to it.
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
            handleBossChoice(i);
        } else if (menu.equals(helpPanel)) {
            // Taking off an equipped piece puts it back in the inventory and subtracts its stats
            // before the slot is cleared, so the bonus is never removed twice.
            if (effects[i] != null) {
                showMessage(new StringBuffer().append("Wholesale below").append(effects[i].name).toString());
                addItemStack(effects[i]);
                applyItemStats(party[0], effects[i], -1);
                effects[i] = null;
                if (confirmMenu2 != null) {
                    refreshInventory();
                }
            }
        } else if (menu.equals(gameMenu)) {
            switch (i) {
                case 5:
                    closeMenus();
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
                    // lastText holds the script to run on return to town. Returning reloads the
                    // town map and then clears the saved state, so it only works once per trip.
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
                    // Saving is only allowed when there is no pending return script.
                    if (lastText == null) {
                        saveGame();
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

    private void moveCursorUp() {
        cursorStep = 0;
        screenState = 11;
        cursorSlot = -1;
        transitionDelay = 5;
    }

    private void moveCursorDown() {
        cursorStep = 0;
        screenState = 11;
        cursorSlot = 1;
        transitionDelay = 5;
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

    private void closeMenus() {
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
        helpImage = null;
        buttonImage = null;
        arrowImage = null;
        clearSprites();
        showMainMenu();
    }

    private static void quitApp() {
        XMidlet.quit();
    }

    Image helpImage;

    Image buttonImage;

    Image arrowImage;

    public static int armorDefense;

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
        shakeTimer = 0;
        // An even previous amount takes the new amplitude as given; an odd one adds 1. So the
        // parity of the last shake decides the exact amplitude.
        if (shakeAmount % 2 == 0) {
            shakeAmount = amplitude;
            return;
        }
        shakeAmount = amplitude + 1;
    }

    /**
     * Modes map to 0x000000, 0xFFFFFF and 0xFF0000. Any other value leaves the current colour
     * unchanged.
     */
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
    public final void useQuickItem(int kind) {
        if (itemList == null) {
            return;
        }
        for (int i = 0; i < itemList.size(); i++) {
            Effect2 item = (Effect2) itemList.elementAt(i);
            // Kind 0 picks only ids 0, 2, 4 and 6, and kind 1 picks only ids 1, 3, 5 and 7. The
            // first match in list order that the lead fighter's tier allows is used, and at most
            // one item per call.
            if (kind == 0 && (item.id == 0 || item.id == 2 || item.id == 4 || item.id == 6)
                    && party[0].tier >= item.requiredLevel) {
                // The item is applied but not removed from itemList here.
                applyItem(party[0], item);
                messageBox.add(new StringBuffer().append("Use").append(item.name).toString());
                EffectManager.spawn(9, party[0].posX, party[0].posY - 30, 0);
                return;
            }
            if (kind == 1 && (item.id == 1 || item.id == 3 || item.id == 5 || item.id == 7)
                    && party[0].tier >= item.requiredLevel) {
                applyItem(party[0], item);
                messageBox.add(new StringBuffer().append("Use").append(item.name).toString());
                EffectManager.spawn(9, party[0].posX, party[0].posY - 30, 0);
                return;
            }
        }
    }

    public static void addItems(int id, int count) {
        // A count of zero or less still adds one item.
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
            // A match is stacked only when the new item can stack (maxStack above 1). The stack is
            // raised by one however many the new item carries, and maxStack is never checked as an
            // upper limit.
            if (owned.id == item.id && item.maxStack > 1) {
                owned.count++;
                isNew = false;
                break;
            }
        }
        if (isNew) {
            // A new entry always holds at least one unit.
            if (item.count <= 0) {
                item.count = 1;
            }
            itemList.addElement(item);
        }
    }

    private static void refreshInventory() {
        if (confirmMenu2 != null) {
            // When the selection sits one past the end, the last entry having just been removed,
            // it is moved back onto a valid slot.
            if (confirmMenu2.selectedIndex == itemList.size()) {
                confirmMenu2.moveSelection(3);
            }
            // An empty inventory closes the grid and returns to the screen that opened it.
            if (itemList.size() == 0) {
                if (confirmMenu2 != null) {
                    screenState = confirmMenu2.returnState;
                    confirmMenu2 = null;
                }
            }
        }
        // Bubble sort by id keeps equal ids in their order, so stacks show up in id order.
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
            // This reads the selected entry without a bounds check, so the selection must point
            // inside itemList by this point.
            final Effect2 item4 = (Effect2) itemList
                    .elementAt(confirmMenu2.selectedIndex);
            item4.prepareDetail(130);
            Effect2.detailBox.show(true, 130, 100);
        }
    }

    /**
     * Type 0 consumables heal and then also apply the type 1 permanent gains, since the case falls
     * through. Current hp and energy are capped at the old maximum before that maximum is raised.
     */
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
                // Agility and luck grow by the attack and defense gains, mirroring how skill
                // levels raise them.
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
                // Effects has 10 slots, one for each type 4 to 13.
                if (effects[index] == null) {
                    effects[index] = item;
                    applyItemStats(fighter, item, 0);
                } else {
                    // The old piece goes back into the inventory and its stats are removed before
                    // the new piece's stats are added, so bonuses never stack.
                    addItemStack(effects[index]);
                    applyItemStats(fighter, effects[index], -1);
                    effects[index] = item;
                    applyItemStats(fighter, item, 0);
                }
                Effect2.refreshEquipment();
                // Both enhancement totals are rebuilt from every equipped piece above level 0. The
                // type 13 piece adds to cameraX, and every other type adds to armorDefense.
                armorDefense = 0;
                cameraX = 0;
                for (int i = 0; i < effects.length; i++) {
                    if (effects[i] != null && effects[i].level > 0) {
                        if (effects[i].type == 13) {
                            cameraX += effects[i].wingBonus(effects[i].level);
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
            // An entry with several units loses one; only the last unit removes the entry.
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
        int index = (confirmMenu2.selectedIndex - 18) / 6;
        int mapIndex = 6 * (index + 1);
        Rect cell = menuSprite.getCell(43 + confirmMenu2.selectedIndex - mapIndex);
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

}
