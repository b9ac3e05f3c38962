import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    static int initialOffset = -10;
    static final String[] tabNames = {"Status", "Item", "Skills", "Task", "System"};
    static final String[] systemMenuItems = {"Back to Game", "Back to Town", "Save Game", "Game Setup", "Game Help", "Back to Menu"};
    static Menu tabMenu;
    static Menu overlayMenu;
    static Menu statusMenu;
    static Menu itemMenu;
    static Menu skillMenu;
    static Menu taskMenu;
    static Menu systemMenu;
    static Menu setupMenu;
    static Menu helpMenu;
    static Dialog messageDialog;
    static Dialog confirmDialog;
    static Dialog infoDialog;
    static Dialog tipDialog;
    static Image tileImage;
    static Image smallDigits;
    static Image largeDigits;
    static Vector sprites = new Vector<>();
    static Vector eventQueue = new Vector<>();
    static byte sceneType;
    static int frameCounter;
    static int activeFighter;
    static Fighter[] fighters = new Fighter[3];
    static boolean paused;
    static int[] flagBits;
    static String mapName;
    static String returnScene;
    static String pendingScript;
    static Sprite resultSprite;
    static boolean questActive;
    static int questStep;
    Image rankImage;
    static int battleStage;
    static int rewardExp;
    static int rewardGold;
    static int rewardKills;
    int shownExp;
    int shownGold;
    int shownKills;
    int shownScore;
    int rewardScore;
    int cameraWidth;
    int cameraHeight;
    int cameraX;
    int cameraY;
    byte scrollDirection;
    int scrollSpeed;
    boolean scrolling;
    static int tileWidth;
    static int tileHeight;
    static int visibleColumns;
    static int visibleRows;
    static int mapOffsetX;
    static int mapOffsetY;
    static int mapTileCountX;
    static int mapTileCountY;
    Camera camera;
    int panelX;
    int panelY;
    int panelSpeed;
    static boolean showResult;
    int resultTimer;
    int minimapTileWidth;
    int minimapTileHeight;
    int minimapRows;
    int minimapColumns;
    int currentLocation;
    int mapDataPos;
    boolean showMinimap;
    Image minimapImage;
    Image bossMarker;
    Image npcMarker;
    static Vector mapPoints = new Vector<>();
    String[] pointStates;
    static byte[] mapData;
    static byte[][] minimapLayer;
    static byte[][] minimapFlags;
    static byte[][] mapLayer;
    static byte[][] mapFlags;
    static byte[] sceneData;
    static int sceneDataPos;
    static Vector triggers = new Vector<>();
    static boolean triggersArmed;
    static boolean triggerFired;
    static boolean[] triggerInside;
    static String endScript;
    static boolean endScriptStarted;
    static int shakeFrame;
    static boolean shaking = false;
    static int shakeAmplitude;

    private void updateScroll() {
        if (!this.scrolling) {
            return;
        }
        if (reachedEdge(this.scrollDirection, fighters[0])) {
            this.scrolling = false;
            return;
        }
        if (canScroll(this.scrollDirection, this.scrollSpeed)) {
            mapOffsetX += this.scrollSpeed;
            if (this.camera != null) {
                this.camera.scroll(-this.scrollSpeed, 0);
            }
            // Only fighters, spriteType 0, are moved along with the map, so they keep their place
            // in the world while the view scrolls. Other sprites are not shifted.
            for (int i = 0; i < sprites.size(); i++) {
                Sprite sprite;
                if ((sprite = (Sprite) sprites.elementAt(i)).spriteType == 0) {
                    Fighter fighter = (Fighter) sprite;
                    fighter.posX += this.scrollSpeed;
                }
            }
            // scrollSpeed is pulled one step per frame toward 2, so the scroll eases to a steady 2
            // pixels per frame.
            if (this.scrollSpeed > 2) {
                this.scrollSpeed--;
            }
            if (this.scrollSpeed < 2) {
                this.scrollSpeed++;
                return;
            }
            return;
        }
        this.scrolling = false;
    }

    private static boolean canScroll(int direction, int step) {
        switch (direction) {
            case 2:
                // Scrolling in direction 2 moves mapOffsetX further negative, and it stops once
                // the right edge of the map would come inside the screen. The map width is
                // computed from mapTileCountY here, not from mapTileCountX.
                if (mapOffsetX + step > BaseCanvas.screenWidth - (mapTileCountY * tileWidth)) {
                    return true;
                }
                return false;
            case 3:
                if (mapOffsetX + step <= 0) {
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
                if (fighter.posX < 50) {
                    return true;
                }
                return false;
            case 3:
                if (fighter.posX > BaseCanvas.screenWidth - 50) {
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
        // The offset is zero or negative while the map is scrolled, so its absolute value divided
        // by the tile width gives the first column on screen. For example, an offset of -70 with
        // 16-pixel tiles gives column 4.
        return Math.abs(mapOffsetX) / tileWidth;
    }

    private static int firstVisibleRow() {
        if (tileHeight <= 0) {
            return 0;
        }
        return Math.abs(mapOffsetY) / tileHeight;
    }

    private static int visibleColumnCount() {
        if ((mapTileCountX * tileWidth) + mapOffsetX == BaseCanvas.screenWidth) {
            return visibleColumns;
        }
        // One more column is drawn whenever the map is not flush with the right edge, to cover the
        // partly visible tile.
        return visibleColumns + 1;
    }

    // Flags are packed 30 to an int.
    private static void setFlag(int index, int value) {
        // Flags are packed 30 per int, so valid indices run from 0 to flagBits.length * 30 - 1;
        // anything outside that range is ignored here. For example, index 65 maps to word 2, bit
        // 5.
        if (index < 0 || index >= flagBits.length * 30) {
            return;
        }
        int bit = index % 30;
        int word = index / 30;
        if (value == 0) {
            // The bit is cleared with XOR, so the check that it is currently set is required;
            // without it, XOR would turn a clear bit on.
            if (getFlag(index) != 0) {
                flagBits[word] = flagBits[word] ^ (1 << bit);
            }
        } else {
            flagBits[word] = flagBits[word] | (1 << bit);
        }
    }

    private static int getFlag(int index) {
        if (index < 0 || index >= flagBits.length * 30) {
            // Out-of-range indices return -1 rather than 0, so callers that only test for non-zero
            // treat them as set. A set bit returns its mask value (1 << bit), not 1.
            return -1;
        }
        return flagBits[index / 30] & (1 << (index % 30));
    }

    public static int countFightersOfTeam(int team) {
        int count = 0;
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite;
            Fighter fighter;
            if ((sprite = (Sprite) sprites.elementAt(i)) != null && sprite.spriteType == 0 && (fighter = (Fighter) sprite).team == team) {
                count++;
            }
        }
        return count;
    }

    public static Fighter findFighterByType(int type) {
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite;
            Fighter fighter;
            if ((sprite = (Sprite) sprites.elementAt(i)).spriteType == 0 && (fighter = (Fighter) sprite).type == type) {
                return fighter;
            }
        }
        return null;
    }

    private static int visibleRowCount() {
        // Both branches return visibleRows + 1, so the extra row is always drawn.
        if ((mapTileCountY * tileHeight) + mapOffsetY == BaseCanvas.screenHeight) {
            return visibleRows + 1;
        }
        return visibleRows + 1;
    }

    private void drawMinimap(Graphics graphics) {
        if (this.minimapImage == null || minimapLayer == null || !this.showMinimap) {
            return;
        }
        if (overlayMenu == null) {
            int left = (BaseCanvas.screenWidth - (this.minimapColumns * this.minimapTileWidth)) - 2;
            drawFrame(graphics, left - 2, 0, (this.minimapColumns * this.minimapTileWidth) + 4, (this.minimapRows * this.minimapTileHeight) + 4);
            showTitle(mapName);
            for (int i2 = 0; i2 < this.minimapRows; i2++) {
                for (int i3 = 0; i3 < this.minimapColumns; i3++) {
                    // Tile values are 1-based and the sign is dropped. A value of 0 becomes -1 and
                    // draws nothing. The source column and row are found from the tileset image's
                    // width in tiles.
                    int tile = Math.abs(minimapCell(i3, i2, 0));
                    tile--;
                    int srcColumn = tile % (this.minimapImage.getWidth() / this.minimapTileWidth);
                    int srcRow = tile / (this.minimapImage.getWidth() / this.minimapTileWidth);
                    if (tile >= 0) {
                        byte transform = minimapCell(i3, i2, 1);
                        drawTile(graphics, this.minimapImage, srcColumn * this.minimapTileWidth, srcRow * this.minimapTileHeight, this.minimapTileWidth, this.minimapTileHeight, (i3 * this.minimapTileWidth) + left, (i2 * this.minimapTileHeight) + 2, transform);
                        // Tiles whose index is a multiple of 3 are drawn twice at the same spot.
                        if (tile % 3 == 0) {
                            drawTile(graphics, this.minimapImage, srcColumn * this.minimapTileWidth, srcRow * this.minimapTileHeight, this.minimapTileWidth, this.minimapTileHeight, (i3 * this.minimapTileWidth) + left, (i2 * this.minimapTileHeight) + 2, transform);
                        }
                    }
                }
            }
            for (int i4 = 0; i4 < mapPoints.size(); i4++) {
                String[] strArr;
                if ((strArr = (String[]) mapPoints.elementAt(i4)) != null) {
                    int cell = toInt(strArr[0]);
                    int location = toInt(strArr[1]);
                    int state = toInt(strArr[2]);
                    int i5 = cell % this.minimapColumns;
                    int i6 = cell / this.minimapColumns;
                    if (state == 2 && this.bossMarker != null) {
                        graphics.drawImage(this.bossMarker, (i5 * this.minimapTileWidth) + left + 2, (i6 * this.minimapTileHeight) + 2 + 3, 0);
                    }
                    // the current location marker blinks
                    if (this.currentLocation == location && this.npcMarker != null && frameCounter % 5 != 0) {
                        graphics.drawImage(this.npcMarker, (i5 * this.minimapTileWidth) + left + 1, (i6 * this.minimapTileHeight) + 2, 0);
                    }
                }
            }
        }
    }

    private void drawMap(Graphics graphics) {
        // triggerFired is reset every frame before any early return, so it only reports a trigger
        // entered in this frame.
        triggerFired = false;
        if (tileImage == null || mapLayer == null) {
            return;
        }
        int firstColumn = firstVisibleColumn();
        int firstRow = firstVisibleRow();
        int columns = visibleColumnCount();
        int rows = visibleRowCount();
        if (this.camera != null) {
            int shake = 0;
            if (shaking) {
                if (shakeFrame % 2 == 0) {
                    shake = 0 + shakeAmplitude;
                } else {
                    shake = 0 - shakeAmplitude;
                }
            }
            // The shake alternates between +amplitude and -amplitude on even and odd frames, and
            // it is applied only on the camera path.
            this.camera.draw(graphics, 0, -shake);
            this.cameraX = this.camera.x;
            this.cameraY = this.camera.y;
            this.cameraWidth = this.camera.width;
            this.cameraHeight = this.camera.height;
        } else {
            int endColumn = firstColumn + columns;
            int endRow = firstRow + rows;
            for (int row = firstRow; row < endRow; row++) {
                for (int column = firstColumn; column < endColumn; column++) {
                    int tile = Math.abs(mapCell(column, row, 0));
                    tile--;
                    if (tileImage == null) {
                        return;
                    }
                    int srcColumn = tile % (tileImage.getWidth() / tileWidth);
                    int srcRow = tile / (tileImage.getWidth() / tileWidth);
                    if (tile >= 0) {
                        byte transform = mapCell(column, row, 1);
                        drawTile(graphics, tileImage, srcColumn * tileWidth, srcRow * tileHeight, tileWidth, tileHeight, (column * tileWidth) + mapOffsetX, (row * tileHeight) + mapOffsetY, transform);
                    }
                }
            }
        }
        checkTriggers();
    }

    private void checkTriggers() {
        int found = 0;
        int visited = 0;
        for (int i3 = 0; i3 < mapPoints.size(); i3++) {
            String[] strArr;
            if ((strArr = (String[]) mapPoints.elementAt(i3)) != null) {
                int location = toInt(strArr[1]);
                // State "3" ends the map. The end script runs only once, guarded by
                // endScriptStarted; without an end script, the result panel is shown.
                if (this.pointStates[i3].equals("1")) {
                    visited++;
                }
                if (this.pointStates[i3].equals("3")) {
                    if (endScript != null) {
                        if (!endScriptStarted) {
                            runScript(endScript);
                            endScriptStarted = true;
                            return;
                        }
                    } else {
                        showResult = true;
                    }
                    return;
                }
                // The visited count includes only points seen so far in the loop, so this
                // condition can become true only at the last point, when every point is in state
                // "1".
                if (visited != 0 && visited == mapPoints.size()) {
                    showResult = true;
                    return;
                }
                if (this.currentLocation == location && (this.pointStates[i3].equals("1") || (countFightersOfTeam(1) <= 0 && hasPendingScript()))) {
                    found = 1;
                    break;
                }
            }
        }
        // While a pending script exists, triggers are checked only if the current location is
        // visited, or if it has no team-1 fighters left.
        if (found == 0 && hasPendingScript()) {
            return;
        }
        for (int i4 = 0; i4 < triggers.size(); i4++) {
            String[] trigger;
            int cell;
            // The trigger cell is split using mapTileCountY as the row width, and the x position
            // is scaled by tileHeight while y is scaled by tileWidth; this only matches the screen
            // layout when the tiles are square.
            int triggerX = ((cell = toInt((trigger = (String[]) triggers.elementAt(i4))[0])) % mapTileCountY * tileHeight) + mapOffsetX;
            int triggerY = ((cell / mapTileCountY) * tileWidth) + mapOffsetY;
            int fighterX = fighters[activeFighter].screenX();
            int fighterY = fighters[activeFighter].screenY();
            // Entering uses a box inset by 3 pixels on each side, while leaving is tested against
            // the full tile width. This gap acts as hysteresis, so a fighter standing on the
            // boundary does not re-fire the trigger. The fighter's box is 14 by 8 pixels, centred
            // on its screen point.
            if (!triggerInside[i4] && rectsOverlap(triggerX + 3, triggerY + 6, tileWidth - 6, tileHeight - 12, fighterX - 7, fighterY - 4, 14, 8)) {
                triggerInside[i4] = true;
                // A trigger fires only when no events are queued. triggerInside is still set, so
                // the same trigger will not fire again until the fighter leaves it.
                if (eventQueue != null && eventQueue.size() == 0) {
                    triggerFired = true;
                    // The script runs only in scene type 2, and only while the lead fighter's
                    // action is 0, 1 or 7. The script path is built as "/" + name + ".ms".
                    if (sceneType == 2 && (fighters[0].action == 0 || fighters[0].action == 1 || fighters[0].action == 7)) {
                        triggersArmed = false;
                        runScript(new StringBuffer().append("/").append(trigger[1]).append(".ms").toString());
                        return;
                    }
                }
            }
            if (triggerInside[i4] && !rectsOverlap(triggerX, triggerY + 6, tileWidth, tileHeight - 12, fighterX - 7, fighterY - 4, 14, 8)) {
                triggerInside[i4] = false;
            }
        }
    }

    private static boolean hasPendingScript() {
        if (pendingScript != null) {
            return true;
        }
        return false;
    }

    private void drawResult(Graphics graphics) {
        if (!showResult) {
            return;
        }
        if (resultSprite == null) {
            resultSprite = new Sprite("/gameMenu.png", "/gameMenu.act", 1);
            resultSprite.priority = 100;
            this.panelX = BaseCanvas.screenWidth;
            this.panelY = BaseCanvas.screenHeight;
            // The earlier assignment of panelY is overwritten right away. The panel starts
            // off-screen to the right, at half height.
            this.panelY = BaseCanvas.screenHeight / 2;
            this.panelSpeed = BaseCanvas.screenWidth / 4;
            this.resultTimer = 0;
        }
        if (this.rankImage == null) {
            this.rankImage = loadImage("/sr.png");
        }
        this.resultTimer++;
        if (resultSprite != null) {
            // the panel slides in from the right
            this.panelX -= this.panelSpeed;
            if (this.panelSpeed > 0) {
                // Halving the speed each frame slows the slide. Starting at a quarter of the
                // screen width, the steps shrink as w/4, w/8, and so on, and the clamp at half
                // width stops the panel.
                this.panelSpeed /= 2;
            }
            if (this.panelX < BaseCanvas.screenWidth / 2) {
                this.panelX = BaseCanvas.screenWidth / 2;
                this.panelY = BaseCanvas.screenHeight / 2;
                this.panelSpeed = 0;
            }
            Rect expRect = resultSprite.frameRect(34);
            Rect goldRect = resultSprite.frameRect(36);
            Rect killRect = resultSprite.frameRect(38);
            Rect rankRect = resultSprite.frameRect(35);
            Rect scoreRect = resultSprite.frameRect(37);
            Rect scoreAnchor = resultSprite.frameRect(42);
            resultSprite.setAction(0);
            resultSprite.draw(graphics, this.panelX, this.panelY);
            // Each counter goes up by one per frame until it reaches its reward, so large rewards
            // take that many frames to count up unless they are skipped.
            this.shownExp++;
            if (this.shownExp > rewardExp) {
                this.shownExp = rewardExp;
            }
            drawNumber(graphics, smallDigits, new StringBuffer().append("").append(this.shownExp).toString(), expRect.x + expRect.width + 10 + this.panelX, expRect.y + this.panelY, 10, 0);
            this.shownGold++;
            if (this.shownGold > rewardGold) {
                this.shownGold = rewardGold;
            }
            drawNumber(graphics, smallDigits, new StringBuffer().append("").append(this.shownGold).toString(), goldRect.x + goldRect.width + 10 + this.panelX, goldRect.y + this.panelY, 10, 0);
            this.shownKills++;
            if (this.shownKills > rewardKills) {
                this.shownKills = rewardKills;
            }
            drawNumber(graphics, smallDigits, new StringBuffer().append("").append(this.shownKills).toString(), killRect.x + killRect.width + 10 + this.panelX, killRect.y + this.panelY, 10, 0);
            if (this.rankImage != null) {
                graphics.drawImage(this.rankImage, rankRect.x + rankRect.width + this.panelX, rankRect.y + this.panelY - 5, 0);
            }
            this.shownScore++;
            if (this.shownScore > this.rewardScore) {
                this.shownScore = this.rewardScore;
            }
            String scoreText = new StringBuffer().append("").append(this.shownScore).toString();
            // The score is right-aligned by moving it left 25 pixels per digit, which matches the
            // 25-pixel digit spacing passed to drawNumber.
            drawNumber(graphics, largeDigits, scoreText, scoreAnchor.x + this.panelX - scoreText.length() * 25 + 60, scoreRect.y + scoreRect.height + this.panelY - 20, 25, 0);
            // Input is ignored for the first 10 frames, so a press that is still held does not
            // skip the panel straight away.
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
            // Closing the panel adds the score to stamina, resets all counters, and revives a
            // fallen lead fighter with 1 hp and 1 energy. It then reloads the world minimap and
            // runs pendingScript before clearing it; that order matters, because runScript needs
            // the value before it is set to null.
            fighters[0].locked = false;
            fighters[0].stamina += this.rewardScore;
            this.rankImage = null;
            this.shownExp = 0;
            this.shownGold = 0;
            this.shownKills = 0;
            this.shownScore = 0;
            this.rewardScore = 0;
            if (fighters[0].hp <= 0) {
                battleStage = 0;
                fighters[0].hp = 1;
                fighters[0].energy = 1;
                fighters[0].action = 0;
            }
            loadMinimap("/word1.map", "/lit.png");
            runScript(pendingScript);
            questStep = 0;
            questActive = false;
            pendingScript = null;
            returnScene = null;
        }
    }

    private static byte mapCell(int column, int row, int layer) {
        if (mapLayer == null || row < 0 || row >= mapLayer.length || column < 0 || column >= mapLayer[0].length) {
            return (byte) 0;
        }
        switch (layer) {
            case 0:
                return mapLayer[row][column];
            case 1:
                return mapFlags[row][column];
            default:
                return (byte) 0;
        }
    }

    private static byte minimapCell(int column, int row, int layer) {
        // Unlike mapCell, there is no null check here; drawMinimap checks that minimapLayer is
        // non-null before calling.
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

    private static byte readSceneByte() {
        byte b = sceneData[sceneDataPos];
        sceneDataPos++;
        return b;
    }

    // big-endian
    private static short readSceneShort() {
        // The high byte comes first; the & 255 keeps sign extension of a negative byte from
        // spilling into the upper bits. The cast back to short makes values from 0x8000 upward
        // negative.
        int value = ((sceneData[sceneDataPos] & 255) << 8) | (sceneData[sceneDataPos + 1] & 255);
        sceneDataPos += 2;
        return (short) value;
    }

    // length-prefixed UTF-8
    private static String readSceneString() {
        // The two-byte length is unsigned, up to 65535. The position advances past the string even
        // when decoding fails, so the next read stays aligned and the method returns null.
        int length = ((sceneData[sceneDataPos] & 255) << 8) | (sceneData[sceneDataPos + 1] & 255);
        sceneDataPos += 2;
        int start = sceneDataPos;
        sceneDataPos += length;
        String str = null;
        try {
            str = new String(sceneData, start, length, "UTF-8");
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
        // Same layout as readSceneString: an unsigned two-byte big-endian length, then that many
        // UTF-8 bytes. On a decoding failure the cursor still moves past the string and null is
        // returned.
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
        // Edges that only touch do not count as overlap; the intersection method below is
        // inclusive instead.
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

    private void loadMinimap(String mapFile, String tileFile) {
        this.mapDataPos = 0;
        if (this.pointStates != null) {
            for (int i = 0; i < this.pointStates.length; i++) {
                this.pointStates[i] = null;
            }
            this.pointStates = null;
        }
        clearMapPoints();
        this.minimapImage = null;
        this.bossMarker = null;
        this.npcMarker = null;
        String path = new StringBuffer().append("/map").append(mapFile).toString();
        this.minimapImage = loadMapImage(tileFile);
        this.bossMarker = loadImage("/ltbos.png");
        this.npcMarker = loadImage("/ltnpc.png");
        try {
            mapData = readResource(path);
            if (mapData != null) {
                // The header's first two shorts and its string are skipped. The reads must stay in
                // this order, because every field is located only by the running mapDataPos.
                readMapShort();
                readMapShort();
                readMapString();
                this.minimapRows = readMapShort();
                this.minimapColumns = readMapShort();
                this.minimapTileWidth = readMapByte();
                this.minimapTileHeight = readMapByte();
                // Both layers are stored row by row, the whole tile layer first and then the whole
                // flag layer. Rows and columns are read as shorts, so negative values from the
                // file make this allocation throw, and the catch below absorbs it.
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
                // pointStates is always null at this point, because it is cleared at the top of
                // the method, so every point starts in state "0" and earlier progress is not kept
                // across a reload.
                if (this.pointStates == null) {
                    this.pointStates = new String[pointCount];
                    for (int i5 = 0; i5 < this.pointStates.length; i5++) {
                        this.pointStates[i5] = "0";
                    }
                }
                for (int i6 = 0; i6 < pointCount; i6++) {
                    short cell = readMapShort();
                    String location = readMapString();
                    // Each map point is stored as a string triple: cell index, location, and
                    // state. Readers parse it back with toInt. The third element is the same
                    // String object as pointStates[i], and since strings are immutable, later
                    // changes to pointStates do not reach this array.
                    String[] strArr = {new StringBuffer().append("").append(cell).toString(), new StringBuffer().append("").append(location).toString(), this.pointStates[i6]};
                    mapPoints.addElement(strArr);
                }
                for (int i7 = 0; i7 < mapPoints.size(); i7++) {
                    String[] strArr2;
                    int location;
                    // A location below -1 is replaced with the value from resolveLocation, and the
                    // point is marked "2", which drawMinimap shows with the boss marker.
                    if (this.pointStates[i7].equals("0") && (location = toInt((strArr2 = (String[]) mapPoints.elementAt(i7))[1])) < -1) {
                        int resolved = resolveLocation(location);
                        this.pointStates[i7] = "2";
                        String[] updated = {strArr2[0], new StringBuffer().append("").append(resolved).toString(), this.pointStates[i7]};
                        mapPoints.setElementAt(updated, i7);
                    }
                }
                // The raw bytes are released once they are parsed. Any exception above leaves
                // mapData holding the buffer, and leaves minimapLayer and the points partly
                // filled.
                mapData = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
