import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements Runnable {
    static int tickOffset = -10;
    static final String[] menuTabs = {"Status", "Item", "Skills", "Task", "System"};
    static final String[] systemMenuItems = {"Back to Game", "Back to Town", "Save Game", "Game Setup", "Game Help", "Back to Menu"};
    static Sprite firstSprite;
    static Sprite secondSprite;
    static Sprite thirdSprite;
    static final byte initialMode = GameScreen.mode;
    static int animFrame;
    static Fighter[] party = new Fighter[3];
    static int busyFlag;
    static String lastText2 = "";
    static char[] digitChars = "0".toCharArray();
    static int[] digitWidths;
    static char[] markerChars = {'{', '}', '#'};
    static int[] colorPalette = {16739328, 851712, 16773120, 16773120, 16711680, 15395559, 9551817, 9469116, 16646383, 16691200,
            7863838, 11693054, 6804973, 11439787, 13875617, 6672368, 16247808, 9803157};
    String[] choices;
    static int tileWidth;
    static int tileHeight;
    static int scrollX;
    static int scrollY;
    static int mapColumns;
    static int mapCols;
    boolean autoRepaint = true;
    BattleHandler battleHandler;
    Vector pendingEvents = new Vector();

    private void updateUnit(Fighter unit) {
        faceTarget(unit, party[0].posX);
        switch(unit.landFrame) {
            case 0:
                // Picks a spot 10 + wanderRange to one side of the leader. While the leader's
                // action is 7 or more, the side depends on its facing; otherwise it is chosen at
                // random.
                unit.aiTimer = party[0].posX + (10 + unit.wanderRange * 1);
                if(party[0].action >= 7) {
                    if(party[0].facingOffset == 0) {
                        unit.aiTimer = party[0].posX - (10 + unit.wanderRange * 1);
                    }
                } else if(randomRange(0, 100) > 50) {
                    unit.aiTimer = party[0].posX - (10 + unit.wanderRange * 1);
                }

                if(unit.posX > unit.aiTimer) {
                    unit.jumpVel = 2;
                } else {
                    unit.jumpVel = 3;
                }

                unit.rageLevel = Math.abs(unit.posX - unit.aiTimer);
                // Vertical movement is planned only when the rows differ by more than 2; gravity
                // -1 marks no vertical goal.
                if(Math.abs(unit.posY - party[0].posY) > 2) {
                    unit.spawnDelay = party[0].posY;
                    if(unit.posY > unit.spawnDelay) {
                        unit.gravity = 0;
                    } else {
                        unit.gravity = 1;
                    }

                    unit.armor = Math.abs(unit.posY - unit.spawnDelay);
                } else {
                    unit.gravity = -1;
                }

                unit.landFrame    = 1;
                unit.homeX  = randomRange(30, 38);
                unit.pauseCount = randomRange(5, 25);
                break;
            case 1:
                --unit.homeX;
                // When close to the leader horizontally or far off vertically, the countdown
                // drains 7 per tick and the pause counter resets, so the target is re-planned
                // sooner.
                if(Math.abs(unit.posX - party[0].posX) < 8 || Math.abs(unit.posY - party[0].posY) > 5) {
                    unit.homeX   -= 6;
                    unit.homeY = 0;
                }

                if(unit.homeX <= 0 &&( Math.abs(unit.posX - party[0].posX) < 8 || Math.abs(unit.posY - party[0].posY) > 5)) {
                    unit.landFrame = 0;
                }

                if(Math.abs(unit.posX - unit.aiTimer) > 5) {
                    // The horizontal step is capped by the distance left so the unit does not
                    // overshoot, then restored to baseRange.
                    if(unit.rageLevel  < unit.attackRange) {
                        unit.attackRange = (byte)unit.rageLevel;
                    }

                    unit.moveByRange(unit.jumpVel);
                    unit.attackRange = unit.baseRange;
                }

                if(Math.abs(unit.posY - unit.spawnDelay) > 5) {
                    int step = unit.attackRange;
                    if(unit.armor < unit.attackRange) {
                        step = unit.armor;
                    }

                    // The unit moves vertically only when the opposite direction test passes; the
                    // step is capped by the remaining distance in armor.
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
                    // When blocked while wandering, the unit reverses direction instead of
                    // stopping.
                    unit.gravity = Fighter.opposite(unit.gravity);
                }

                if(unit.homeX <= 0) {
                    unit.landFrame = 0;
                }
        }

        // When the unit reaches its target it idles. In state 1 it waits pauseCount ticks, then
        // wanders in a random direction for 10 to 25 ticks.
        if(unit.targetX == unit.posX && unit.targetY == unit.posY) {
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
            if(unit.posX > targetX) {
                unit.faceDirection(3);
            }

            if(unit.posX < targetX) {
                unit.faceDirection(2);
            }

        }
    }

    private void scrollMap(int dx, int dy) {
        scrollX += dx;
        scrollY += dy;
        GameScreen.party[0].left += dx;
        GameScreen.party[0].top += dy;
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
        // or 15, and the leader is alive, starts the hurt state.
        if(unit.action >= 2 && unit.action != 15 && unit.action != 11 && unit.action != 9 && !party[0].dead && (unit.facingOffset == 1 && rightKey || unit.facingOffset == 0 && leftKey)) {
            unit.startHurt();
        }

        if(unit.action >= 2 && unit.action != 11 && unit.action != 9 && unit.action != 10) {
            return;
        }

        // In actions 9 and 10 only vertical input moves the unit; horizontal keys are ignored.
        if(unit.action != 9 && unit.action != 10 || !leftKey && !rightKey) {
            if(downKey) {
                unit.faceDirection(1);
                moveUnit(unit, unit.facing, true);
            }

            if(upKey) {
                unit.faceDirection(0);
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
            // When the straight move is blocked, chooseTurn may give a sidestep around a corner.
            if((downKey || upKey || leftKey || rightKey) &&( turn = chooseTurn(unit)) != -1) {
                moveUnit(unit, turn, true);
            }

        }
    }

    /**
     * Returns -1 if the facing direction is open or no side is free. When both sides are free, the
     * unit's position within its tile picks the nearer side.
     */
    private static int chooseTurn(Fighter unit) {
        int turn = -1;
        int freeFirst = 0;
        int freeSecond = 0;
        if(canMemberMove(unit, unit.facing)) {
            return -1;
        } else {
            int col = unit.posX / tileWidth;
            int row = unit.posY / tileHeight;
            // Keeps the tile index on the map when the position sits on the far edge.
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
                        if(unit.posX % tileWidth < tileWidth / 2) {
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
                        if(unit.posX % tileWidth < tileWidth / 2) {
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
                        if(unit.posY % tileHeight <= tileHeight / 2) {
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
                        if(unit.posY % tileHeight <= tileHeight / 2) {
                            turn = 1;
                        } else {
                            turn = 0;
                        }
                    }
            }

            return turn;
        }
    }

    /**
     * The leader scrolls the map only near a screen edge. The horizontal margin is half the width
     * with autoRepaint and a third without; the vertical bands are fixed.
     */
    private boolean isInZone(Fighter unit, int direction) {
        int divisor = 3;
        if(autoRepaint) {
            divisor = 2;
        }

        int margin = screenWidth / divisor;
        switch(direction) {
            case 0:
                if(unit.top > screenHeight / 3 * 2) {
                    return true;
                }

                return false;
            case 1:
                if(unit.top < screenHeight / 2) {
                    return true;
                }

                return false;
            case 2:
                if(unit.left > screenWidth -margin) {
                    return true;
                }

                return false;
            case 3:
                if(unit.left < margin) {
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
            // Scrolls the map only if it can move the full step and the unit is in the scroll
            // zone; otherwise the unit itself moves.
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

    /**
     * Moves the map and the unit's world position together so the unit stays put on screen; the
     * battle layer is panned the same distance.
     */
    private void stepUnit(Fighter unit, int direction) {
        int dir = direction;
        int distance = unit.effectiveRange() * 1;
        switch(dir) {
            case 0:
                scrollY -= distance;
                unit.posY += distance;
                if(battleHandler != null) {
                    battleHandler.pan(0, distance);
                }
                break;
            case 1:
                scrollY += distance;
                unit.posY -= distance;
                if(battleHandler != null) {
                    battleHandler.pan(0, -distance);
                }
                break;
            case 2:
                scrollX -= distance;
                unit.posX += distance;
                if(battleHandler != null) {
                    battleHandler.pan(distance, 0);
                }
                break;
            case 3:
                scrollX += distance;
                unit.posX -= distance;
                if(battleHandler != null) {
                    battleHandler.pan(-distance, 0);
                }
        }

    }

    /**
     * Scrolling is allowed only while the full step keeps the map covering the screen: scroll
     * stays between screen size minus map size and 0.
     */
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
            // Four one-pixel offsets draw the outline; the centred copy goes last so it sits on
            // top.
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
        // The head event is removed once finished but still runs one more time in this call.
        // Emptying the queue clears busyFlag and runs the next script lines. The queue must not be
        // empty on entry.
        if((event = (GameEvent)pendingEvents.elementAt(0)).isFinished()) {
            pendingEvents.removeElementAt(0);
            if(pendingEvents.size() <= 0) {
                busyFlag = 0;
                runScriptLines();
            }
        }

        event.run();
    }

    /**
     * Removes each separator and appends suffix to every piece before one; the text after the last
     * separator is kept as is. With an empty suffix this just deletes the separator characters.
     */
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
            // Non-positive widths fall back to a fixed 176-pixel area less both margins.
            maxWidth = 176 - textMargin * 2;
        }

        Vector markers = new Vector();
        if(text == null) {
            return 0;
        } else {
            // The colour markup is parsed again only when the text differs from the last call
            if(!lastText2.equals(text)) {
                // The parse below runs only when the text changed since the last call; otherwise
                // the cached characters and colours from that call are reused.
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
                        // Reads the character after an opening marker without a bounds check, so
                        // text must not end with the opening marker. A digit there is turned into
                        // the '#' marker so it is stripped along with the braces.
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
                    // Assumes an even number of markers; an unmatched marker makes this read past
                    // the end of the vector.
                    int[] close = (int[])markers.elementAt(pair + 1);
                    int hasDigit = 0;
                    if(open[1] >= 0 && open[1] <= 9) {
                        hasDigit = 1;
                        ++digitCount;
                    }

                    int from;
                    // Converts marker positions in the raw text into positions in the stripped
                    // text. Each earlier pair removed two braces (hence minus pair) and each
                    // colour digit removed one more. Example: "{3ab}" gives open 0, close 4,
                    // digit: from = 0-0-1+1 = 0, to = 0+4-0-1-1 = 2, so "ab" at 0..1 is coloured.
                    int to = (from = open[0] - pair - digitCount + hasDigit) + close[0] - open[0] - 1 - hasDigit;

                    for(int k = from; k < to; ++k) {
                        if(open[1] >= 0) {
                            // The colour index is one digit, so only the first ten palette entries
                            // are reachable through this path.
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
                // Wraps once the pen has already passed maxWidth, so a line can run one character
                // past it. A newline, tab or backslash also starts a new line and is still drawn.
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

            // Returns the index of the last line drawn, which is one less than the line count;
            // null text returns 0.
            return line;
        }
    }

    // Replaces the colour digit after an opening marker with the '#' marker so it is stripped too
    private static String maskColorCodes(String text) {
        char[] chars = text.toCharArray();

        for(int i = 0; i < chars.length; ++i) {
            int digit;
            // The first test is implied by the second. The digit check allows values up to the
            // palette size, so characters past '9' can also be masked.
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
                // Unlike drawMarkupText, any character whose offset from '0' is below the palette
                // size counts as a colour code, not only '0' to '9'.
                if(chars[i] == markerChars[0] &&(digit = chars[i + 1] - 48) >= 0 && digit < colorPalette.length) {
                    colorIndex = digit;
                    chars[i + 1] = markerChars[2];
                }

                // Positions are shifted back by the pipes seen so far, so the returned colours
                // line up with text whose '|' characters were removed.
                markers.addElement(new int[]{i - pipeCount, colorIndex});
            }
        }

        // Colours are applied only when markers pair up evenly; otherwise every entry stays -1.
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
                        // Keeps the palette index in range; an out-of-range code falls back to the
                        // first palette colour.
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
        // Clamps the fill to the bar so current above total cannot overflow it. Example: 150 of
        // 100 on a 156-pixel bar gives 234, cut back to 156.
        if((filled = current * barWidth / total) > barWidth) {
            filled = barWidth;
        }

        String labelText;
        if(choices != null) {
            graphics.setColor(16777215);

            for(int i = 0; i < choices.length; ++i) {
                graphics.drawString(choices[i], (screenWidth - stringPixelWidth2(choices[i])) / 2, screenHeight / 2 + lineSpacing * i, 0);
            }
        }

        if(label != null) {
            int percent = filled * 100 / barWidth;
            // The percentage is wrapped in markers so drawMarkupText shows it in the first palette
            // colour.
            labelText = label + "{ " + percent + "%}";
            drawMarkupText(graphics, labelText, screenWidth - stringPixelWidth2(labelText), screenHeight - lineHeight, screenWidth);
        }
    }

    private static void drawGradientCircle(Graphics graphics, int centerX, int centerY, int radiusX, int radiusY, int startColor, int endColor) {
        int red = (startColor & 16711680) >> 16;
        int green = (startColor & '\uff00') >> 8;
        int blue = startColor & 255;
        int endRed = (endColor & 16711680) >> 16;
        int endGreen = (endColor & '\uff00') >> 8;
        int endBlue = endColor & 255;
        // radiusY must be at least 15 or this divides by zero. Each of the radiusY/15 rings moves
        // every channel one step toward the end colour. The step is at least 1 so colours still
        // change when the channels are close.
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

            // Steps can overshoot the end colour, so each channel is clamped to 0..255 before
            // setColor.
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
            // Each ring is 15 pixels smaller on every side than the last, and its origin moves in
            // 15 pixels to stay centred.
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
            // Twenty thin arcs sit 18 degrees apart; the start angle advances 18 degrees per
            // animation frame and repeats every 10 frames.
            graphics.fillArc(radiusX / 2 + left, radiusY / 2 + top, width, radiusY * 2, ring * 18 + animFrame % 10 * 18, 1 + ring % 3);
        }

    }
}
