import java.util.Vector;

public final class GameScreen extends BaseCanvas implements Runnable
{
    static int defaultState = -10;
    static final String[] menuTabs = {"Status", "Item", "Skills", "Task", "System"};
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
    static InfoDialog aboutDialog;
    static InfoDialog dialogInfo;
    static InfoDialog centerPanel;
    static InfoDialog rightPanel;
    static Vector sprites = new Vector<>();
    static Vector scriptLines = new Vector<>();
    static Vector itemList = new Vector<>();
    static byte screenState;
    static byte prevScreen;
    static Fighter[] party = new Fighter[3];
    static Effect2[] effects = new Effect2[10];
    static boolean autoPlay;
    static int volume = 100;
    static SoundPlayer bgmPlayer;
    MessageBox messageBox = new MessageBox();
    static com.downjoy.j2me.smspack.util.a smsHelper;
    static int selectedIndex = -1;
    static boolean busy = false;
    int actionType;
    static byte comboStep;
    static byte hitFlag;
    static byte attackType;
    static byte animStep;
    static int damageTotal;
    static boolean castingSpell;
    static boolean isBlocked;
    static boolean mapLoaded;
    static int actionTimer;
    static int[] cooldowns;
    static int[] classIds;
    static int skillPoints;
    int cursorSlot;
    static int battleTurn = -1;
    String currentPath = "";
    static int experience;
    static int[] buyCounts = new int[10];
    int tickCount;
    static int animTimer;
    boolean dialogOpen;
    TextBox dialogBox;
    int maxLevel = 200;
    byte animType;
    int animOffset;
    boolean animActive;
    static int scrollX;
    static int scrollY;
    static boolean debugMode;
    boolean autoBattle;
    static boolean dataSaved;
    static PopupPanel activePopup;
    Menu enhanceMenu;
    InfoDialog confirmDialog;
    Menu buyMenu;
    Menu buyMenu2;
    static Vector boxList = new Vector<>();
    Menu bossMenu;
    static InfoDialog bossSet;
    static int bossWave;
    boolean pausedState;
    Vector pendingEvents = new Vector<>();
    boolean exitRequested;

    /**
     * The menu's names array has one slot per effect slot. Empty slots leave a null name, so
     * cursor positions line up with indices into effects. The previous screen state is kept so
     * closing returns there.
     */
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
        Effect2.box = null;
    }

    /**
     * Keys 3 and 52 lower the volume by 10 and keys 4 and 54 raise it. The result is always
     * clamped to 0 to 100.
     */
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
        int left = larger(first.left, second.left);
        int top = larger(first.top, second.top);
        int right = smaller(first.left + first.width, second.left + second.width);
        int bottom = smaller(first.top + first.height, second.top + second.height);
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
                // Only the two soft keys and the select keys (5 and 53) close the sound prompt.
                // Other keys only adjust the volume.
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

                finishSoundPrompt();
                return;
            case 1:
                if (mainMenu != null && dialogOpen) {
                    if (key == 3 || key == 4) {
                        return;
                    }

                    if (!mainMenu.handleKey(key)) {
                        // A key the menu declines leaves dialogOpen as it is, because that branch
                        // only runs when it is already true.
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

                // Gameplay keys are ignored while a script still has lines queued or while busy.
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
                            // Keys 2 and 56 are turned into a select (5) before the item menu sees
                            // them. Closing the menu clears every related panel and returns to
                            // state 2.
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
                // With the cursor on the first entry, up closes the menu instead of wrapping.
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
                        // Turning music on reuses the last path, or the default file when none has
                        // been set yet.
                        autoPlay = !autoPlay;
                        if (autoPlay) {
                            if (currentPath.equals("")) {
                                loadSave("/b1.mid");
                                return;
                            }
                            loadSave(currentPath);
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
                        Effect2.box = null;
                        return;
                    }

                    if (!helpPanel.handleKey(key)) {
                        screenState = helpPanel.returnState;
                        helpPanel = null;
                        Effect2.box = null;
                        return;
                    }
                }

                if (helpPanel != null) {
                    Effect2 effect;
                    if ((effect = effects[helpPanel.cursor]) != null) {
                        effect.setOffset(130);
                        Effect2.box.setPosition(true, 130, 100);
                    }
                    return;
                }
                break;
            case 9:
                if (activePopup != null) {
                    handlePopupKey(key);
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
                            // Moving up from slot 1 with keys 1 or 50 leaves the panel. Keys 3 and
                            // 52 instead wrap from slot 1 to the last table row. cursorSlot is
                            // 1-based, while table cells and classIds are read at cursorSlot - 1.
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
                            // Moving past the last row wraps back to slot 1.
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

                    String title = Database.table.getCell(0, cursorSlot - 1);
                    String text = Database.table.getCell(1, cursorSlot - 1);
                    if (dialogBox != null) {
                        String classTag = "{1" + classIds[cursorSlot - 1] + "Class}|";
                        String heading = "{" + title + "}";
                        dialogBox.showText(heading + classTag + text, 130 - textHeight);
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
                                // Up keys jump a whole row of 6. On the first row they close the
                                // menu instead. Otherwise the target is clamped at index 0.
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
                            // Down keys jump 6 items, clamped to the last index. When no full jump
                            // remains, they open the effect select menu instead.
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

                    // After any key, the effect under the cursor is repositioned so the detail box
                    // follows the selection.
                    if (confirmMenu2 != null) {
                        Effect2 effect;
                        (effect = (Effect2) itemList.elementAt(confirmMenu2.cursor)).setOffset(130);
                        Effect2.box.setPosition(true, 130, 100);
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
                                // On the first row, up does nothing here, unlike the equivalent
                                // menu that closes.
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
                            // In this grid of 6 per row, down moves only while the cursor is above
                            // the last partial row. For example, with 14 items, indices 0 to 11
                            // may move, and the target is clamped to 13.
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
                    effect.setRange(100, 0);
                    Effect2.box.setPosition(true, 100, 62);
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

                // Only an action key starts a purchase. Waves 0 and 2 are one-time unlocks,
                // rejected once their buyCounts flag is 1. Wave 5 is refused when three more tiers
                // would take the leader past maxLevel.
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
                            if (party[0].tier + 3 > maxLevel) {
                                addMessage("Class Full", 20);
                                return;
                            }
                            break;
                        default:
                            break;
                    }

                    // An optional leading message is sent first, only when the helper supplies a
                    // target. If it fails, nothing is counted.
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

                        // The counter is saved after every single send, so a failure part-way
                        // through keeps the sends already completed for the next attempt.
                        ++experience;
                        saveSettings();
                    }

                    // The purchase completes only once the saved counter reaches the helper's
                    // required total. The flag for this wave is then set and the counter is reset
                    // to zero and saved.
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
                                applyExperience(party[0], 3);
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
                // Any key leaves the paused screen for defaultState and resumes music if a player
                // exists.
                screenState = (byte) defaultState;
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

                // The panel stays open only when it accepts the key and the key is not an action
                // key. Otherwise it closes and equipMenu stays active.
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
                // Select works only with no confirm menu, no pending or queued events, not paused,
                // not busy, and not in debug mode. dataSaved also blocks it.
                if (confirmMenu == null && pendingEvents.size() <= 0 && !pausedState && !busy && EventQueue.events.size() <= 0 && !debugMode) {
                    if (dataSaved) {
                        return;
                    }

                    // When a sprite is selected, select runs its script when role is 3 and the
                    // name is neither empty nor "-". Role 4 opens a box. The attack path is
                    // skipped either way.
                    if (selectedIndex >= 0) {
                        Fighter target;
                        if ((target = (Fighter) sprites.elementAt(selectedIndex)).role == 3 && target.scriptName != null && !target.scriptName.equals("") && !target.scriptName.equals("-")) {
                            String scriptPath = "/" + target.scriptName + ".ms";
                            // A script is started only when none is already running.
                            if (scriptLines.size() == 0) {
                                runScript(scriptPath);
                            }
                        }

                        if (target.role == 4) {
                            this.useBoxItem(target);
                        }
                        return;
                    }

                    // The first select on a loaded map, while idle or attacking (actions 0, 1, 7),
                    // starts turn 1 and clears mapLoaded, so this happens once per map load.
                    if (mapLoaded && battleTurn == -1 && (party[0].action == 7 || party[0].action == 0 || party[0].action == 1)) {
                        animTimer = 5;
                        actionTimer = 0;
                        mapLoaded = false;
                        battleTurn = 1;
                        this.setDialogOpen(true);
                        return;
                    }

                    if (!party[0].canMove()) {
                        return;
                    }

                    // During action 8, a select after more than 3 moves of variant 0 advances to
                    // the next variant and restarts its counters.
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
                // Key 48 toggles automatic battling, then falls through to the end without further
                // handling.
                this.autoBattle = !this.autoBattle;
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

    /**
     * Starts skill actionType for the leader, where 0 is the basic attack and 1 to 4 map to
     * cooldowns[actionType - 1]. Any state that is dead, airborne (yOffset not 0), or already in
     * actions 2, 8 or 16 drops the press.
     */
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

        // Skills cannot be started while a spell (action 9) or skills 2 or 3 (actions 10 and 11)
        // are still running. Those three states swallow the key.
        if (party[0].action != 9) {
            if (party[0].action == 10) {
                return;
            }

            if (party[0].action == 11) {
                return;
            }

            // Below a quarter of maximum energy the code uses item 1 first. For example, with
            // maxEnergy 200 this happens when energy is under 50. The multiply comes before the
            // divide so integer division does not round small maxima down to zero.
            if (party[0].energy < party[0].maxEnergy * 25 / 100) {
                useItem(1);
            }

            // Only skills 1 to 4 cost energy. The cost may drive energy negative, so it is clamped
            // back to zero. The skill still runs on the press that empties the pool.
            if (this.actionType >= 1 && this.actionType <= 4) {
                if (party[0].energy <= 0) {
                    messageBox.display("Inadequate Magic!");
                    return;
                }

                party[0].energy -= Database.table.spellCost(this.actionType, 5);
                if (party[0].energy <= 0) {
                    party[0].energy = 0;
                }
            }

            switch (this.actionType) {
                case 0:
                    // When blocked, a basic attack becomes action 8 with a longer lunge. Otherwise
                    // it begins a fresh combo at step 0.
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
                    // The spell's animation direction and the sign of its offset follow the
                    // leader's facing.
                    if (party[0].facingOffset == 0) {
                        animType = 2;
                        animOffset = -20;
                    } else {
                        animType = 3;
                        animOffset = 20;
                    }

                    animActive = true;
                    break;
                case 2:
                    party[0].action = 10;
                    party[0].moveCount = 0;
                    party[0].trailOn = true;
                    // The hit history is cleared so the new dash can strike targets that were hit
                    // before.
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

}
