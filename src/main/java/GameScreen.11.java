import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

    static int scrollOffset = -10;

    static final String tabNames[] = {"Status", "Item", "Skills", "Task", "System"};

    static final String menuItems[] = {"Back to Game", "Back to Town", "Save Game", "Game Setup", "Game Help", "Back to Menu"};

    static Menu upgradeMenu;
    static Menu confirmMenu2;
    static Menu confirmMenu;
    static Menu skillMenu;
    static Menu gameWorld;
    static Menu helpMenu;
    static Menu equipMenu;
    static Menu dialogWidget;

    static Dialog shopMenu;
    static Dialog aboutDialog;
    static Dialog dialogInfo;
    static Dialog messageDialog;

    static Vector sprites = new Vector();
    static Vector scriptLines = new Vector();
    static Vector itemList = new Vector();

    static byte maxEntries = 40;
    static String entryNames[] = new String[maxEntries];
    static Image entryImages[] = new Image[maxEntries];
    static byte cursorMode;
    static String itemNames[] = new String[maxResources];

    static byte screenState;
    static int selectedIndex2;
    static Fighter party[] = new Fighter[3];
    static Fighter extraMember;
    static boolean battleEnded;
    static int turnCounter;

    static String currentMap;
    static String defaultMusicTrack = firstMusicPath;
    static String lastText;
    static boolean autoPlay;
    static int volume = 100;

    static Sprite menuSprite;
    Sprite armSheet;
    Image backImage;

    static int entryDrawCount;
    static boolean actionPending;
    static int actionIndex;
    static int visibleCount;
    static boolean busy = false;
    int experience;
    static int[] classIds;
    static int bossPhase;
    static int[] buyCounts = new int[10];
    static int busyFlag;
    static int messageIndex;
    static int tileWidth;
    static int tileHeight;
    static int scrollY;
    static int scrollX;
    Camera camera;
    static boolean debugMode;
    static String dialogText;
    Menu buyMenu;
    static Vector boxList = new Vector();
    static int rewardIndex = -1;
    int cherry_FLY;
    static int coins2;
    static int scriptBlockTarget;
    String dialogTitle;
    public String dialogContent;

    private void createBuyMenu() {
        String[] menuItems = {"Buy", "Cancel"};
        buyMenu = new Menu(0, 0, null, menuItems, 0);
        buyMenu.x = BaseCanvas.screenWidth / 2 - buyMenu.width / 2;
        buyMenu.y = BaseCanvas.screenHeight / 2;
        buyMenu.modal = true;
        buyMenu.savedScreen = screenState;
        // Screen state 20 marks the modal buy prompt. The state it replaced is kept in
        // savedScreen.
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

        // Item ids arrive '+'-separated, for example "3+7". Each becomes a label of the form "name
        // $price", in the same order as boxList.
        String[] itemIds = splitText(eventData, 9999, '+');
        String[] itemLabels = new String[itemIds.length];

        boxList.removeAllElements();
        // The shared Effect2 cache is dropped before new items are built, so each item is
        // constructed fresh.
        Effect2.cache = null;

        for (int i = 0; i < itemIds.length; i++) {
            int itemId = parseInt(itemIds[i]);
            Effect2 item = new Effect2(itemId);
            boxList.addElement(item);
            itemLabels[i] = item.label;
            itemLabels[i] += " $" + item.price;
        }

        gameWorld = new Menu(0, 0, null, itemLabels, 4);
        // The previous screen state is stored on the menu so that closing it can restore that
        // screen.
        gameWorld.savedScreen = screenState;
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

        // Nothing opens when the filter matches no owned item. countOwnedItems and getOwnedItems
        // must apply the same filter, so that the count and the array agree.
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
        // The count is narrowed to a byte, so more than 127 entries would wrap.
        confirmMenu2.count = (byte) sellableCount;
        confirmMenu2.savedScreen = screenState;
        confirmMenu2.filter = eventData;
        confirmMenu2.scrollable = false;

        Effect2.cache = null;
        refreshInventory();

        if (parentMenu != null) {
            parentMenu.setVisible(false);
        }
    }

    private static int countOwnedItems(String eventData) {
        String[] itemIds = splitText(eventData, 9999, '+');
        int count = 0;

        // An inventory item is counted once if its id appears anywhere in the '+' list. Duplicate
        // ids in the list do not double-count it.
        for (int i = 0; i < itemList.size(); i++) {
            Effect2 item = (Effect2) itemList.elementAt(i);
            boolean isSellable = false;

            for (int j = 0; j < itemIds.length; j++) {
                if (item.itemId == parseInt(itemIds[j])) {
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
                if (item.itemId == parseInt(itemIds[j])) {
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
        // When nothing sellable is left, the sell menu closes and the saved screen comes back.
        int sellableCount = countOwnedItems(confirmMenu2.filter);

        if (sellableCount <= 0) {
            screenState = confirmMenu2.savedScreen;
            confirmMenu2 = null;
            return;
        }

        Effect2[] sellableItems = getOwnedItems(confirmMenu2.filter);
        // The label array is sized from the count. This relies on getOwnedItems returning exactly
        // that many items.
        String[] labels = new String[sellableCount];

        for (int i = 0; i < sellableItems.length; i++) {
            labels[i] = sellableItems[i].label + " x " + sellableItems[i].count;
        }

        confirmMenu2.setItems(labels);
        screenState = skillMenu.savedScreen;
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
            // A single read call is relied on to fill the whole buffer.
            is.read(data);
            is.close();
        } catch (Exception e) {
            System.out.println("Error:  " + name);
        }

        return data;
    }

    private static void setNpcState(int npcId, int direction, int mode) {
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            // Only sprites with status 0 are treated as NPCs here. Role 0 or 1 is saved into
            // pendingRole, along with the facing, before being switched to role 2, so that the
            // previous behaviour can be restored later.
            if (sprite.status != 0) continue;
            Fighter npc = (Fighter) sprite;
            if (npc.role == 0 || npc.role == 1) {
                npc.pendingRole = npc.role;
                npc.nextFacing = npc.facing;
                npc.role = 2;
            }

            // Mode 0 matches NPCs by type, so every NPC of that type turns. Any other mode matches
            // by index in the sprites vector.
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
        if (camera != null) {
            camera.reset();
        }
        // The selected member's path and tile position are cleared before the leader walks, so no
        // stale route carries over.
        party[selectedIndex2].pathLength = 0;
        party[selectedIndex2].pathIndex = 0;
        party[selectedIndex2].tileY = 0;
        party[selectedIndex2].tileX = 0;

        // Mode 0 gives tile coordinates; convert them to the tile centre in pixels.
        if (direction == 0) {
            targetX = tileWidth * targetX + tileWidth / 2;
            targetY = tileHeight * targetY + tileHeight / 2;
        }

        if (party[0].attackRange <= 0) {
            party[0].attackRange = 4;
        }

        // The step size is forced to 1 while walking, so that each loop iteration moves exactly
        // one pixel. The original attackRange is restored afterwards, and a value of 0 or less is
        // first replaced by 4.
        byte originalActionStamina = party[0].attackRange;
        party[0].attackRange = 1;

        // Moves horizontally first, then vertically, one moveUnit call per pixel. For example,
        // with direction 0, tileWidth 16 and targetX 2, the target is 16*2+8 = 40, which gives 40
        // steps. Negative targets cause no movement.
        for (int i = 0; i < targetX; i += party[0].attackRange) {
            moveUnit(party[0], 2, false);
        }

        for (int i = 0; i < targetY; i += party[0].attackRange) {
            moveUnit(party[0], 0, false);
        }
        party[0].attackRange = originalActionStamina;

        // The extra party member is snapped to the leader's tile so that the two stay together
        // after a scripted walk.
        extraMember.tileX = party[0].tileX;
        extraMember.tileY = party[0].tileY;
    }

    private static void runScript(String fileName) {
        if (fileName == null) return;
        // Script names of the form "?ex<n>.*" are gated: the script runs only if flag n is set.
        // Names shorter than six characters skip this check.
        if (fileName.length() >= 6) {
            int dotIndex = fileName.indexOf(".");
            coins2 = 0;
            String questPrefix = fileName.substring(1, 3);
            if (questPrefix.equals("ex")) {
                String mapKey = fileName.substring(3, dotIndex);
                int mapId = parseInt(mapKey);
                if (mapId >= 0 && getFlag(mapId) == 0) {
                    return;
                }
            }
        }

        rewardIndex = -1;
        defaultMusicTrack = null;

        int indexDot = fileName.indexOf(".");
        if (indexDot > 1) {
            // A name whose middle part does not parse to the 9898998 sentinel becomes the default
            // music track. Otherwise the track stays null.
            String levelNumber = fileName.substring(1, indexDot - 1);

            // parseInt appears to return 9898998 for non-numeric text. The same sentinel is tested
            // in command 1.
            if (parseInt(levelNumber) != 9898998) {
                defaultMusicTrack = fileName;
            }
        }

        try {
            String[] lines = loadSplitText("/script" + fileName);
            if (lines == null) return;

            clearInputFlags();
            // A non-zero messageIndex means a script is already running. Its lines are discarded,
            // and the index is set to -1, presumably so that the next advance lands on line 0.
            // When messageIndex is 0, the new lines are appended instead.
            if (messageIndex != 0) {
                messageIndex = -1;
                scriptLines.removeAllElements();
            }

            for (int i = 0; i < lines.length; i++) {
                // The last line equal to "010" (an end-of-script command) is remembered in
                // rewardIndex.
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
    private void executeCommand(String line, Fighter npc) {
        if (line == null || line.length() == 0) {
            return;
        }
        // The first three characters are parsed as the command number, for example "004" gives 4.
        // Lines shorter than three characters would throw here.
        switch (parseInt(line.substring(0, 3))) {
            case 0:
            case 60: {
                int first = argInt(line, 1, npc);
                int second = argInt(line, 2, npc);
                argInt(line, 3, npc);
                setSpriteImage(first, second);
                return;
            }
            case 1: {
                if (fieldCount(line) <= 1) {
                    showMessage(argString(line, 1));
                    return;
                }
                String name = argString(line, 1);
                int dialogId = parseInt(name);
                // A non-numeric speaker name (the 9898998 sentinel) is shown as the dialog title,
                // with dialog id 0.
                if (dialogId == 9898998) {
                    dialogTitle = name;
                    dialogId = 0;
                }
                showDialog(dialogId, argString(line, 2), argInt(line, 3, npc), argInt(line, 4, npc));
                return;
            }
            case 2:
                setStringVar(argString(line, 1), argString(line, 2));
                return;
            case 3:
                spawnActor(argInt(line, 1, npc), argInt(line, 2, npc), argInt(line, 3, npc), argInt(line, 4, npc),
                        argInt(line, 5, npc), argInt(line, 6, npc), argInt(line, 7, npc), npc);
                return;
            case 4:
                if (npc != null) {
                    if (!checkNpcCondition(argString(line, 1), npc)) {
                        if (npc.hitTicks < npc.script.length - 1) {
                            npc.hitTicks++;
                        }
                        // Skip forward to the command 5 that closes this block.
                        for (int pos = npc.hitTicks; pos < npc.script.length; pos++) {
                            String current = npc.script[npc.hitTicks];
                            int command = parseInt(current.substring(0, 3));
                            if (parseInt(current.substring(0, 3)) == 4) {
                                npc.blockDepth++;
                            }
                            if (command == 5) {
                                if (npc.blockDepth > 0) {
                                    npc.blockDepth--;
                                }
                                if (npc.blockDepth == npc.blockTarget) {
                                    return;
                                }
                                npc.hitTicks++;
                            } else {
                                npc.hitTicks++;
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
                        int command = parseInt(current.substring(0, 3));
                        if (parseInt(current.substring(0, 3)) == 4) {
                            coins2++;
                        }
                        if (command == 5) {
                            if (coins2 > 0) {
                                coins2--;
                            }
                            if (coins2 == scriptBlockTarget) {
                                return;
                            }
                            messageIndex++;
                        } else {
                            messageIndex++;
                        }
                    }
                    return;
                }
                // When the condition holds, this falls out of the switch and execution carries on
                // with the next line inside the block.
                break;
            case 5:
                // A command 5 only marks the end of a conditional block. It matters solely to the
                // skip loops above, so executing it does nothing.
                return;
            case 6: {
                // The operation code in field 3 chooses how field 2 is combined with the variable
                // named in field 1. Code 3 replaces the value with the variable named by field 2
                // itself, and any other code stores the literal. For example, a field 2 of 5 with
                // operation 1 and the variable at 7 stores 12.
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
                addToVariable(argString(line, 1), argInt(line, 2, npc));
                return;
            case 8:
                showHint(argInt(line, 1, npc));
                return;
            case 9:
                loadMissionScript(argString(line, 1));
                return;
            case 10:
                endScript();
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
                cherry_FLY = argInt(line, 1, npc);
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
                updateScreen();
                return;
            case 26:
                setImage(argInt(line, 1, npc));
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
                setTintColor(argInt(line, 1, npc));
                return;
            case 36:
                resetHeroPosition();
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
                showPrompt(argInt(line, 1, npc), argString(line, 2), argInt(line, 1, npc));
                return;
            case 41:
                setHelpText(argString(line, 1));
                return;
            case 42:
                busy = argBool(line, 1);
                return;
            case 43:
                applyExperience((Fighter) null, 0);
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
                setSceneMode(argInt(line, 1, npc));
                return;
            case 49:
                setViewMode(argInt(line, 1, npc));
                return;
            case 50:
                return;
            case 51:
                return;
            case 52:
                setTileFlag(argInt(line, 1, npc), argInt(line, 2, npc));
                return;
            case 53:
                // Stores a random value in the "rnd" variable, drawn from the range given by the
                // two arguments.
                addVariable("rnd", randomRange(argInt(line, 1, npc), argInt(line, 2, npc)));
                return;
            case 54:
                switchSaveIfReady(argString(line, 1));
                return;
            case 55:
                setDelay(argInt(line, 1, npc));
                return;
            case 56:
                return;
            case 57:
                createSprite(argString(line, 1), argInt(line, 2, npc), argInt(line, 3, npc), argInt(line, 4, npc),
                        argString(line, 5), argString(line, 6), argInt(line, 7, npc));
                return;
            case 58:
                setControlsLocked(argBool(line, 1));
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
                // Along with storing "gut", this raises busyFlag.
                busyFlag = 1;
                return;
            case 66:
                return;
            case 67:
                runAction(argInt(line, 1, npc));
                return;
            case 68:
                dialogContent = argString(line, 1);
                showDialogContent();
                return;
            case 69:
                argInt(line, 1, npc);
                return;
            case 70:
                setBehavior(npc, argInt(line, 1, npc));
                npc.stunCount = 10;
                return;
            case 71:
                // Copies the leader's tile position into the "rolex" and "roley" variables for
                // later conditions.
                if (party == null) {
                    return;
                }
                addVariable("rolex", party[0].tileX);
                addVariable("roley", party[0].tileY);
                return;
            case 72:
                if (npc == null) {
                    return;
                }
                addVariable("npcx", npc.tileX);
                addVariable("npcy", npc.tileY);
                return;
            case 73:
                addVariable("rolehp", party[0].hp);
                return;
            case 74:
                addVariable("npchp", npc.hp);
                return;
            case 75:
                addVariable("npcnum", countByKind(argInt(line, 1, npc)));
                return;
            case 76:
                npc.hitCount = argInt(line, 1, npc);
                return;
            case 77:
                // Records the current script position and a repeat count, so that command 78 can
                // jump back here that many times.
                npc.idleCount = npc.hitTicks;
                npc.spareCount = argInt(line, 1, npc);
                return;
            case 78:
                // While repeats remain, this decrements the count and returns hitTicks to the
                // position saved by command 77. Once the count reaches zero, the loop falls
                // through and continues.
                if (npc.spareCount > 0) {
                    npc.spareCount--;
                    npc.hitTicks = npc.idleCount;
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
                debugMode = argBool(line, 1);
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
                // '+' in the text is turned into '|' before the event is posted.
                EventQueue.post(substitute(text, '+', "|"), argString(line, 2));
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
                    // A range outside 1..100 falls back to the NPC's baseRange. This keeps the
                    // value within what fits the byte field.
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
                        // Raises defense (flag 0) or luck (any other flag) only when the new value
                        // is higher, so this command can never lower either stat.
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
                    // Flag 0 sets attack and any other flag sets agility. Unlike command 98, the
                    // value is assigned even when it is lower.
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
}
