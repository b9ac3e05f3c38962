import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

    static int hpBarBgX = -10;
    static final String[] tabNames = {"Status", "Item", "Skills", "Task", "System"};

    static final String[] menuItems = {"Back to Game", "Back to Town", "Save Game", "Game Setup", "Game Help", "Back to Menu"};
    static Menu mainMenu;
    static Menu itemMenu;
    static Menu upgradeMenu;
    static Menu confirmMenu2;
    static Menu helpPanel;
    static Menu gameWorld;

    static Vector sprites = new Vector();
    static Vector scriptLines = new Vector();
    static ImageLoader[] resources = new ImageLoader[RESOURCE_COUNT];

    static byte screenState;

    static int animFrame;

    static int selectedIndex2;

    static Fighter[] party = new Fighter[3];

    static boolean battleEnded;
    static int turnCounter;
    static Effect2[] effects = new Effect2[10];

    static int selectedSlot = -1;
    static String lastText;

    MessageBox2 messageBox = new MessageBox2();

    static boolean paused;
    static int actionDelay;
    static int frameTimer;
    static boolean isLoaded = false;

    static int actionTimer;

    static int skillPoints;

    static int experience;

    static int[] buyCounts = new int[10];
    Image[] brImages;
    int maxLevel = 200;
    static int currentTurn;
    static int messageIndex;

    public static String[] cuckooQuotes = {"Master .. I love you!", "Cuckoo .. quack!", "Master..!",
            "Goo. really want to rest wow!", "Quack .. tired of flying!"};
    public static String[] monsterEmotion = {"Amazing!", "Dont go near!", "Uh uh! Ah!", "Kill!", "\u4f60\u60f3\u6211\u6b7b\u554a!"};

    public int monster_pause = 80;

    static int scrollX;
    static int scrollY;

    Camera battleHandler;

    static int shakeFrame;
    static int shakeDuration;
    static boolean isShaking = false;
    static int shakeOffset;

    static boolean dialogOpen;

    int mapWidth;
    int mapHeight;
    int bossHp;
    boolean isCuckooActive;
    int bossPhase;

    static boolean comboReady1;
    static boolean comboReady;
    static int comboKey;
    static int blinkTimer;

    Vector effectQueue = new Vector();

    private void drawHpBar(Graphics g) {
        int l = brImages[4].getWidth();
        int k = brImages[4].getHeight();
        int i = (BaseCanvas.screenWidth - l) / 2;
        int j = BaseCanvas.screenHeight - k;
        g.drawImage(brImages[4], i, j, 0);
        // Clip width scales the fill image by actionTimer as a percentage, so 50 shows half of it;
        // the value is taken to stay within 0..100.
        g.setClip(i + 28, j + 3, actionTimer * brImages[6].getWidth() / 100, brImages[6].getHeight());
        // At exactly 100 the fill is drawn only on even frames, so a full bar blinks.
        if (actionTimer != 100 || animFrame % 2 == 0) {
            g.drawImage(brImages[6], i + 28, j + 3, 0);
        }
        // The clip set above must be reset, or every later draw this frame would be cut to the
        // bar.
        clipToScreen(g);
    }

    /**
     * Cost to clear the current level, e.g. level 3 needs 13*(9+5)-20 = 162; at or above maxLevel
     * the level is clamped and exp wiped as a side effect.
     */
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

    /**
     * A positive value grants that many levels; zero or a negative value raises the fighter until
     * its level reaches the absolute value, and does nothing if it is already there.
     */
    private void applyExperience(Fighter fighter, int currentIndex) {
        int direction = currentIndex;
        int j = absValue(currentIndex);
        if (direction > 0) {
            int l1 = 0;
            while (l1 < j) {
                // Adding exactly one level's cost lets levelUp consume it for a single step.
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
        // Loops so a large exp gain can give several levels in one call; each pass rereads the
        // cost because it rises with the level.
        while (fighter.exp >= calcExpNeeded(fighter)) {
            // At the cap the remaining exp stays unspent and the loop exits instead of spinning.
            if (fighter.level >= maxLevel) {
                fighter.level = maxLevel;
                return;
            }
            fighter.exp -= calcExpNeeded(fighter);
            fighter.maxLife += 10;
            fighter.maxMagic += 5;
            fighter.attack += 5;
            fighter.defense += 3;
            fighter.magicAttack += 4;
            fighter.magicDefense += 3;
            // A level up refills life and magic to the new maxima.
            fighter.life = fighter.maxLife;
            fighter.magic = fighter.maxMagic;
            fighter.level++;
            skillPoints += 3;
            messageBox.add("Level UP" + fighter.level + "Level");
            messageBox.add("Obtained 3 Skill Points");
            String s_full =
                    "";
            s_full += "|{2 level rose to"
                    + fighter.level + "Class}";
            // The "before" figures in the popup are fixed offsets and do not match the per-level
            // gains applied above.
            s_full += "|Life:{" + (fighter.maxLife - 25) + " -> " + fighter.maxLife + "}";
            s_full += "|Magic:{" + (fighter.maxMagic - 10) + " -> " + fighter.maxMagic + "}";
            s_full += "|Department of:{" + (fighter.attack - 15) + " -> " + fighter.attack + "}";
            s_full += "|Physical defense:{" + (fighter.defense - 10) + " -> " + fighter.defense + "}";
            s_full += "|Magic Attack:{" + (fighter.magicAttack - 13) + " -> " + fighter.magicAttack + "}";
            s_full += "|Mofang:{ " + (fighter.magicDefense - 8) + " -> " + fighter.magicDefense + "}";
            s_full += "|Skill points+{3}";
            EventQueue.showPopup(s_full, "Level-UP!");
            // Set after each level so the per-frame countdown in run starts again from 10.
            frameTimer = 10;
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

    /**
     * Runs script lines from messageIndex onward for as long as each line's three-digit id is in
     * the chain table; nothing runs while screenState is 5.
     */
    private void flushMessages(String s) {
        if (s == null || s.length() <= 0 || screenState == 5) {
            return;
        }
        // Lines are taken to start with a three-character id; a shorter line would throw here.
        String s_id = s.substring(0, 3);
        int id = parseIntOrDefault(s_id);
        boolean id_in_event = containsId(id);
        // The chain also ends when messageIndex leaves the list, so a final chained line cannot
        // run past the end.
        while (id_in_event) {
            if (messageIndex >= 0 && messageIndex < scriptLines.size()) {
                String text = (String) scriptLines.elementAt(messageIndex);
                executeScriptLine(text, null);
                id_in_event = containsId(id = parseIntOrDefault(text.substring(0, 3)));
            } else {
                id_in_event = false;
            }
            // messageIndex and bossPhase move once per pass, even on the pass that stops the loop.
            messageIndex++;
            bossPhase--;
        }
    }

    /**
     * Main loop: about one 80 ms frame, logic runs only in state 2, and a repaint happens every
     * frame whatever the state.
     */
    public final void run() {
        while (true) {

            long startTime = System.currentTimeMillis();
            if (frameTimer > 0)
                frameTimer--;

            // A key stored by the input side is handled here on the game thread, then cleared so
            // it fires once.
            if (paused) {
                handleKey(actionDelay);
                paused = false;
            }
            switch (screenState) {
                case 2: // '\002'
                    // Player input is read only when no effects are queued and no script is
                    // running.
                    if (effectQueue.size() == 0 && scriptLines.size() == 0 && screenState == 2) {
                        handleUnitInput(party[selectedIndex2]);
                    }
                    // Called each frame so exp given anywhere turns into levels for the lead
                    // fighter.
                    levelUp(party[0], false);
                    updateMonsterAi();
                    // Both combo windows close after 5 frames, about 400 ms at 80 ms a frame.
                    if (comboReady) {
                        blinkTimer++;
                        if (blinkTimer >= 5) {
                            blinkTimer = 0;
                            comboReady = false;
                        }
                    }
                    if (comboReady1) {
                        comboKey++;
                        if (comboKey >= 5) {
                            comboKey = 0;
                            comboReady1 = false;
                        }
                    }
                    decayActorsAndGround();
                    applySwirl();
                    break;
                default:
                    break;
            }

            repaintScreen();

            // Busy-waits with yield to keep an 80 ms frame; a frame that overruns is not made up.
            while (System.currentTimeMillis() - startTime < 80L) {
                Thread.yield();
            }
        }
    }

    /**
     * Besides cuckoos, this runs the screen shake, per-sprite forced movement and the scroll
     * toward the target point.
     */
    private void updateCuckoos() {
        // screen shake
        if (isShaking) {
            // Alternates up and down so the shake leaves scrollY unchanged after an even number of
            // frames.
            if (shakeFrame % 2 == 0) {
                scrollY += shakeOffset;
            } else {
                scrollY -= shakeOffset;
            }
            shakeFrame++;
            // Stops only on an even frame, so the last down move has been undone.
            if (shakeFrame > shakeDuration && shakeFrame % 2 == 0) {
                shakeOffset = 0;
                isShaking = false;
                shakeFrame = 0;
                shakeDuration = 0;
            }
        }
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite;
            Fighter fighter;
            // Only kind 0 sprites are treated as Fighter; the cast relies on that.
            if ((sprite = (Sprite) sprites.elementAt(i)) != null && sprite.kind == 0
                    && (fighter = (Fighter) sprite).moveTicks > 0) {
                fighter.moveTicks--;
                if (fighter.forcedFacing != -1) {
                    fighter.facing = (byte) fighter.forcedFacing;
                }
                if (fighter.moveMode == 0) {
                    fighter.setFacing(fighter.getFacing());
                    moveUnit(fighter, fighter.facing, true);
                } else {
                    fighter.drawX += fighter.stepX;
                    fighter.drawY += fighter.stepY;
                    fighter.worldX += fighter.stepX;
                    fighter.worldY += fighter.stepY;
                }
                // Speed is put back when the forced move ends unless holdSpeed keeps it.
                if (fighter.moveTicks <= 0 && !fighter.holdSpeed) {
                    fighter.speed = fighter.baseSpeed;
                    currentTurn = 0;
                }
            }
        }
        fillInZones();
        if (isCuckooActive) {
            handleBossMovement();
            // Scrolls by bossHp per axis step toward (mapWidth, mapHeight), and the camera handler
            // is shifted the other way to stay fixed on screen.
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
            // Stops once no axis is more than one step from the target, so the last gap under
            // bossHp is never closed.
            if (!casted1 && !casted2 && !casted3 && !casted4) {
                isCuckooActive = false;
                currentTurn = 0;
            }
        }
    }

    private void repaintScreen() {
        repaint();
        // serviceRepaints makes the paint finish before the next frame's logic.
        serviceRepaints();
    }

    private void updateMonsterAi() {
        // Monsters think only when it is not turn 1 and no script, load, dialog or queued message
        // is active.
        if (currentTurn != 1 && scriptLines.size() <= 0 && !isLoaded && !dialogOpen && EventQueue.messages.size() <= 0) {
            // Starts at 1 because sprite 0 is the player.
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

    /**
     * Returns true while a script is active, even on frames spent waiting; a null script or a
     * position out of range turns scripting off.
     */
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
                // Lines with a chained id run the next line in the same frame instead of waiting
                // for the next tick.
                boolean chained = containsId(parseIntOrDefault(line.substring(0, 3)));
                while (chained) {
                    // Running past the end during a chain resets the position so the script can
                    // start over.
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
        // A new behavior is picked every aiInterval ticks (5..39); aiInterval must never be 0.
        if (fighter.aiTick % fighter.aiInterval == 0) {
            fighter.aiInterval = randomRange(5, 40);
            fighter.nextBehavior = randomRange(0, 19);
            fighter.aiTick = 0;
            if (randomRange(0, 10) < 2) {
                fighter.say(randomMonsterEmotion());
            }
        }
        fighter.aiTick++;
        // A behavior change is taken only in idle or moving states, so actions in progress finish
        // first.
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
                // Case 10 falls through into 11 and returns.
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
                // Cases 14..18 fall through to default and return.
                behaviorAttack(fighter);
            default:
                return;
        }
    }

    private static String randomMonsterEmotion() {
        // Upper bound is the array length, so the pick is taken to exclude it.
        return monsterEmotion[randomRange(0, monsterEmotion.length)];
    }

    public static String randomCuckooQuote() {
        return cuckooQuotes[randomRange(0, cuckooQuotes.length)];
    }

    /**
     * Moves toward the player on both axes; only acts in state 0 or 1.
     */
    private static void chasePlayer(Fighter fighter) {
        if (fighter.aiState == 0 || fighter.aiState == 1) {
            fighter.aiState = 1;
            if (fighter.worldX < party[0].worldX) {
                fighter.walk(3);
                fighter.setFacing(2);
            }
            if (fighter.worldY > party[0].worldY) {
                fighter.walk(0);
            }
            if (fighter.worldX > party[0].worldX) {
                fighter.walk(2);
                fighter.setFacing(3);
            }
            // Uses <= so a fighter level with the player still moves, which never leaves it
            // standing on the vertical axis.
            if (fighter.worldY <= party[0].worldY) {
                fighter.walk(1);
            }
        }
    }

    private void meleeApproach(Fighter fighter) {
        if (fighter.aiState < 2) {
            // Melee hitbox is 40x20 to the fighter's upper left against the player's 20x10 box.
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
        // Ranged reach is a 100x80 box to the fighter's left.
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
            // Mode 2 switches between melee and ranged every 50 frames.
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
        // Dashes if the fighter is more than monster_pause pixels right of the player.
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
        // With the two checks above, the fighter always dashes unless it is exactly monster_pause
        // away.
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
            // The outer box lies inside this wider one, so inside the near box the fighter always
            // closes in on x.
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
            // Outside the near box it walks away on both axes.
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
        turnToward(fighter, party[0].worldX);
        fighter.aiState = 0;
        // Each charge tick costs 2 energy, with no lower bound here.
        fighter.energy -= 2;
    }

    private void behaviorApproach(Fighter fighter) {
        approachPlayer(fighter);
    }

    /**
     * Does nothing if already in the state; otherwise turns to the player and restarts the action
     * animation.
     */
    private void setAiState(Fighter fighter, int state) {
        if (fighter.aiState == state) {
            return;
        }
        turnToward(fighter, party[0].worldX);
        fighter.actionFrame = 0;
        fighter.aiState = (byte) state;
    }

    private void approachPlayer(Fighter fighter) {
        fighter.aiState = 1;
        int fighterX = fighter.worldX;
        int playerX = party[0].worldX;
        if (fighterX > playerX) {
            // Attacks when within 10 + reach pixels on x; vertical distance is not checked.
            if (fighterX <= playerX + (10 + fighter.reach)) {
                attackPlayer(fighter);
                return;
            }
            // Starts a wander of 15..29 ticks with a random side direction (0..3).
            if (fighter.wandering == 0) {
                fighter.setFacing(3);
                fighter.wanderFacing = randomRange(0, 4);
                fighter.wandering = 1;
                fighter.wanderTimer = randomRange(15, 30);
            }
        } else if (fighterX < playerX) {
            if (fighterX >= playerX - (10 + fighter.reach)) {
                attackPlayer(fighter);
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
        // Steps in the facing direction, then in the wander direction, each only if canMove allows
        // it.
        fighter.moveStep = Fighter.stepFor(fighter.facing);
        if (canMove(fighter, fighter.moveStep)) {
            fighter.walk(fighter.moveStep);
        }
        byte wanderStep = Fighter.stepFor(fighter.wanderFacing);
        if (canMove(fighter, wanderStep) && fighter.canWalkAtSpeed(wanderStep, fighter.speed)) {
            fighter.walkAtSpeed(fighter.wanderFacing, fighter.speed);
        }
        // standing still after the move means the way is blocked
        if (fighter.prevWorldX == fighter.worldX && fighter.prevWorldY == fighter.worldY) {
            fighter.aiState = 0;
        }
    }
}
