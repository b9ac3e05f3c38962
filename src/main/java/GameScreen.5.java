import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game canvas: draws the menus, battle view, status panels, help and messages.
public final class GameScreen extends BaseCanvas implements Runnable {

    // scroll
    static int scrollX;
    static int scrollY;
    static int scrollOffset = -10;
    static final String[] tabNames = {"Status", "Item", "Skills", "Task", "System"};
    static final String[] menuItems = {"Back to Game", "Back to Town", "Save Game", "Game Setup", "Game Help",
        "Back to Menu"};
    static Menu mainMenu;
    static Menu itemMenu;
    static Menu loadList;
    static Menu upgradeMenu;
    static Menu subMenu;
    static Menu confirmMenu;
    static Menu popupMenu;
    static Menu confirmMenu2;
    static Menu helpPanel;
    static Menu skillMenu;
    static Dialog aboutDialog;
    static Dialog dialogInfo;
    static Image barImage;
    static Image digitFont;
    static Image barImage2;
    // variables
    static Vector sprites = new Vector();
    static Vector scriptLines = new Vector();
    static Vector markers = new Vector();
    static final byte maxResources = maxEntries;
    static byte screenState;
    static byte prevScreen;
    static int animFrame;
    static int selectedIndex2;
    static Fighter[] party = new Fighter[3];
    static String currentMapName;
    static int messageTimer;
    static boolean autoPlay;
    static int cameraY;
    static int zoomLevel;
    Sprite ptSprite;
    Sprite mainMenuSprite;
    Image backdropImage;
    MessageBox2 messageBox = new MessageBox2();
    Image[] logoImages ;
    static int[] classIds ;
    Image groundImage;
    static boolean pauseFlag;
    static int menuDepth;
    static Image flashImage;
    static Image borderImage;
    static Image groundImage2;
    boolean dialogOpen ;
    int kills ;
    int hits ;
    int misses ;
    int speedMul=1;
    static Sprite helpSprite;
    static boolean helpVisible ;
    static Vector damageNumbers = new Vector();
    Image[] statusImages;
    static Fighter focusPlayer;
    static int busyFlag;
    static int messageIndex;
    static boolean dataLoaded;
    static boolean[] tileBlocked;
    static Sprite combatPanel;
    int hpBarX;
    int hpBarY;
    Menu enhanceMenu;
    Dialog dialogWidget;
    Menu buyMenu;
    static int rewardIndex = -1;
    Menu bossMenu;
    static Dialog bossSet;
    boolean pausedState;
    int cursorX;
    public String helpText;
    public int helpScroll;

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
                // hits picks the logo frame and advances every 20 paint calls; the splash ends
                // after speedMul * 20 calls, so with speedMul 1 only the first logo shows.
                if (this.logoImages[this.hits] != null) {
                    graphics.drawImage(this.logoImages[this.hits], (screenWidth - this.logoImages[this.hits].getWidth()) / 2,
                            (screenHeight - this.logoImages[this.hits].getHeight()) / 2, 0);
                }
                this.misses++;
                if (this.misses % 20 == 0) {
                    this.hits++;
                }
                if (this.misses >= (this.speedMul * 20)) {
                    // The logo images are dropped once the splash ends and state -1 (music prompt)
                    // takes over.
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
                // Without an open menu the screen shows the blinking prompt and stops here.
                if ((mainMenu == null) || (!this.dialogOpen)) {

                    String pressText = "Press any key ...";
                    // kills walks a raised letter across the prompt two paint calls per step; for
                    // a 17-character prompt letters draw while kills is below 32 and it wraps
                    // after 34, leaving a short blank gap.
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
                this.mainMenuSprite.setAction(mainMenu.selectedIndex);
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
                    updateActors();
                }
                drawScene(graphics);
                Sprite tgtSprite;
                Fighter fTarget;
                Effect effTarget;
                for (int i5 = 0; i5 < sprites.size(); i5++) {
                    tgtSprite = (Sprite) sprites.elementAt(i5);
                    // A null entry passes this test and is skipped by the null check below; an
                    // Effect never has kind 0.
                    if (tgtSprite == null || tgtSprite.kind == 0) {
                        if ((fTarget = (Fighter) tgtSprite) != null) {
                            // A fighter with a pending wait or hold only updates when its counter
                            // passes the limit; otherwise it updates every frame.
                            if (((fTarget.waitLimit != 0) || (fTarget.holdLimit != 0))) {
                                if (fTarget.waitLimit != 0) {
                                    fTarget.waitCount++;
                                }
                                // Counting starts from zero, so a limit of 3 lets 4 frames pass
                                // before update runs and both counter and limit reset.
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
                            // Mode 1 keeps a dead fighter in the list until its linger count
                            // reaches zero; any other mode removes it on the frame it dies.
                            if (fTarget.removeMode == 1) {
                                if (((fTarget.dead) && (fTarget.lingerCount == 0))) {
                                    // Step the index back so the element that slid into this slot
                                    // is not skipped.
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
                    drawViewport(graphics);
                } else {
                    drawGradientCircle(graphics, 0, 0, screenWidth, screenHeight, 0xC2F3FD, 145918<<animFrame);
                }
                Sprite sprite;
                Fighter fPlayer;
                Effect effPlayer;
                Fighter fighter;
                // Sized to the list after removals; count entries are filled, and off-screen
                // fighters are left out while effects are always kept.
                int[] sortKeys = new int[sprites.size()];
                int[] sortIdx = new int[sprites.size()];
                int count = 0;
                for (int i15 = 0; i15 < sprites.size(); i15++) {
                    sprite = (Sprite)sprites.elementAt(i15);
                    if (sprite.kind == 0) {
                        fPlayer = (Fighter) sprite;
                        fighter = fPlayer;
                        if (isOnScreen(fPlayer)) {
                            // Layer -1 shifts the key down by a screen height and layer 1 shifts
                            // it up, so layer wins over Y position; any other layer leaves the key
                            // at zero.
                            switch (fighter.layer) {
                                case -1:
                                    sortKeys[count] = fighter.posY - screenHeight;
                                    break;
                                case 0:
                                    sortKeys[count] = fighter.posY;
                                    break;
                                case 1:
                                    sortKeys[count] = fighter.posY + screenHeight;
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
                // Selection sort into descending key order; drawing walks it backwards so the
                // lowest key (furthest back) paints first.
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
                    // Guards against an index that no longer fits the list before drawing.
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
                    this.ptSprite.draw(graphics, party[selectedIndex2].getDrawX(), party[selectedIndex2].getDrawY() - party[0].height + 10);
                    this.ptSprite.nextFrame();
                    for (int i5 = 0; i5 < tileBlocked.length; i5++) {
                        if (!tileBlocked[i5]) {
                            openCount++;
                        }
                        // Checked inside the loop, so the flag clears as soon as all but one tile
                        // are open.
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
                drawOverlay(graphics);

                drawStatus(graphics);
                findHoveredSprite();
                paintTint(graphics);
                paintSlide(graphics);
                drawMap(graphics);

                drawMessages(graphics);
                paintMenuScreen(graphics);
                paintParty(graphics);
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
                drawMessage(graphics);

                drawGameMenu(graphics);
                drawBorder(graphics);
                break;
            case 5: // loading
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xff0000);
                // Extra skill images and sprites are loaded once, on the step just before the
                // reward index.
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
                        // The bar runs to the reward index when one is set, otherwise to the last
                        // script line.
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
                // Map reset runs on the second paint of this state, so one frame of the loading
                // bar shows before the load blocks.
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
                if (dialogWidget != null) {
                    dialogWidget.draw(graphics);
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
                // The help text scrolls up until it has moved a screen height plus its full line
                // count, then returns to the previous screen.
                if (helpScroll > (screenHeight + i7 * lineHeight)) {
                    screenState = prevScreen;
                    busyFlag = 0;
                }
                break;
        }
        EventQueue.drawAll(graphics);
        if (Effect2.queue.size() > 0) {
            Effect2 first = (Effect2)Effect2.queue.elementAt(0);
            first.draw(graphics);
        }
        if (groundImage != null) {
            graphics.drawImage(groundImage, 0, 0, 0);
        }

        if (pauseFlag) {
            // While paused an effect spawns every 8 frames near the first party member; the pause
            // lasts a table value plus six frames per level in class slot 7.
            if (menuDepth % 8 == 0) {
                Effect s_md = new Effect("/sk3", 0);
                s_md.x = party[0].posX + randomRange(-100, 100);
                s_md.y = party[0].posY + randomRange(-100, 50);
                s_md.frame = 0;
                s_md.actionId = 7;
                s_md.setMode(1);
                s_md.layer = 0;
                addMapObject(s_md);
            }
            menuDepth++;
            int damage = Database.table.get(7, 11) + classIds[7] * 6;
            if (menuDepth > damage) {
                menuDepth = 0;
                pauseFlag = false;
            }
        }
        runScriptLines();
        animFrame++;
        // Counts cursorX down once per frame; at zero the pause ends and script lines run a second
        // time this frame.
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

    /**
     * An action of -1 hides the help sprite; any other value creates it on first use and shows
     * that action.
     */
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
                    helpSprite.draw(graphics, party[0].posX + scrollX, party[0].posY + scrollY);
                    helpSprite.stepFrame();
                }
            }
        }
    }

    private static boolean isReady() {
        return true;
    }

    /**
     * Entry layout: x, y, amount, rise offset, marked flag.
     */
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
            // Each number rises 4 pixels a frame and is removed after 6 frames, once its offset
            // passes 20.
            entry[3] += 4;
            if (entry[3] > 20) {
                damageNumbers.removeElementAt(index--);
            }
            // Marked entries also flash while the offset is below 15, so on the first four frames.
            if (entry[4] > 0 && entry[3] < 15) {
                graphics.drawImage(flashImage, scrollX + entry[0], scrollY + entry[1] - entry[3], 0);
            }
        }
    }

    private static boolean isOnScreen(Fighter fighter) {
        // Margins of 40 horizontally and 80 vertically keep fighters partly outside the view
        // visible.
        if (fighter.posX + fighter.width + 40 > viewOffset(scrollX) && fighter.posY + fighter.height + 80 > viewOffset(scrollY)
                && fighter.posX < viewOffset(scrollX) + screenWidth + 40
                && fighter.posY < viewOffset(scrollY) + screenHeight + 80) {
            return true;
        } else {
            return false;
        }
    }

    public static int computeDamage(Fighter attacker, Fighter defender) {

        return applyDefense(attacker.getAttack(), defender.getDefense());
    }

    public static int applyDefense(int attack, int defense) {
        // Defense cuts attack by defense/(300+defense) percent, then up to 10% is added at random.
        // Example: attack 200, defense 100 gives 25% off, 150, then plus 0 to 15.
        attack -= attack * (defense * 100 / (300 + defense)) / 100;
        attack += randomRange(0, attack * 10 / 100);
        return attack;
    }

    private static void drawMessage(Graphics graphics) {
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
        g.drawImage(statusImages[0], 0, 0, 0);
         // Each bar is clipped to the fraction of its image width; maxHp, maxMp and the exp needed
         // must be above zero.
         g.setClip(47,5,party[0].hp*statusImages[1].getWidth()/party[0].maxHp,statusImages[1].getHeight());
         g.drawImage(statusImages[1],47,5,0);
         g.setClip(47,16,party[0].mp*statusImages[2].getWidth()/party[0].maxMp,statusImages[2].getHeight());
         g.drawImage(statusImages[2],47,16,0);
         g.setClip(47,26,party[0].exp*statusImages[3].getWidth()/calcExpNeeded(party[0]),statusImages[3].getHeight());
         g.drawImage(statusImages[3],47,26,0);
         // The clip must be reset before text is drawn or the numbers would be cut by the last
         // bar.
         clipToScreen(g);
         drawText(g, digitFont,""+party[0].hp,47+4+statusImages[1].getWidth(),2,5,0);
         drawText(g, digitFont,""+party[0].mp,47+4+statusImages[2].getWidth(),14,5,0);
         drawText(g, digitFont,""+party[0].exp,47+4+statusImages[3].getWidth(),24,5,0);
         g.drawImage(statusImages[5],3,45+4,0);
         drawText(g, barImage,""+party[0].level,17+3,45+4,10,0);
         if (cameraY>0)
         drawText(g,digitFont,cameraY+"/"+zoomLevel,3,60,5,0);
         drawTargetBar(g);
         drawHpBar(g);
    }

    private static void drawTargetBar(Graphics screen) {
        if ((focusPlayer == null) || (focusPlayer.hp <= 0)
                 || (!isOnScreen(focusPlayer))) {
            return;
        }
        int barHeight;
        // Bar height follows the font but is held between 20 and 22 pixels.
        if ((barHeight = fontHeight) < 20) {
            barHeight = 20;
        }
        if (barHeight > 22) {
            barHeight = 22;
        }
        int barX=(screenWidth - 156)/2;
        int barY=screenHeight-34-barHeight-2;
        int maxValue;
        // The bar shows HP in 1000-point layers: the fill is hp modulo 1000 over at most 1000, and
        // the count of full layers shows as "X" with a grey backing. Example: hp 2500 of 3000
        // fills half and shows X2.
        if ((maxValue = focusPlayer.maxHp) > 1000) {
            maxValue = 1000;
        }
        // A maximum HP of zero would divide by zero here.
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
        // Extra HP draws in a lighter colour right after the main fill, scaled the same way.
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
        // Restores the full-screen clip set before the bar was drawn.
        clipToScreen(screen);
    }

    public static void clipToScreen(Graphics res) {
        res.setClip(0, 0, screenWidth, screenHeight);
    }
}
