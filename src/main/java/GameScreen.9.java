import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Map loading, tile collision checks, image drawing helpers, the menu frame
// and the option window.
public final class GameScreen
    extends BaseCanvas
    implements Runnable {
  static final String[] tabNames = {"Status", "Item", "Skills", "Task", "System"};
  static final String[] menuItems = {"Back to Game", "Back to Town", "Save Game", "Game Setup",
      "Game Help", "Back to Menu"};

  static Menu mainMenu;
  static Menu itemMenu;
  static Menu upgradeMenu;
  static Menu skillMenu;
  static Menu gameWorld;
  static Menu equipMenu;
  static Dialog dialogInfo;
  static Dialog centerPanel;
  static Dialog rightPanel;
  static Image backgroundImage;
  static Vector sprites = new Vector();
  static Vector markers = new Vector();
  static Vector itemList = new Vector();
  static byte screenState;
  static byte prevScreen;
  static Fighter[] party = new Fighter[3];
  static Fighter extraMember;
  static boolean extraMemberActive;
  static boolean battleEnded;
  static int turnCounter;

  static Effect2[] effects = new Effect2[10];
  static int selectedSlot = -1;
  static int[] counters;
  static String firstMusicPath = "/1.ms";
  static int gold;
  Sprite mainMenuSprite;
  static Sprite menuSprite;
  Image backdropImage;
  static int[] attackPower;
  static int[] classIds;
  static int skillPoints;
  boolean canExit;

  static int busyFlag;
  static int tileWidth;
  static int tileHeight;
  static int columnsOnScreen;
  static int minY;
  static int mapColumns;
  static int mapCols;
  boolean autoRepaint = true;
  Camera battleHandler;
  int currentMapId;
  boolean autoBattle;
  static Vector cacheList = new Vector();
  String[] eventFlags;
  static byte[][] spriteData;
  static byte[][] animData;
  static byte[] mapBytes;
  static int frameCount;
  static Vector eventQueue = new Vector();
  static boolean[] tileBlocked;
  static String dialogText;
  static boolean commandPending;

  int fuel;
  static Sprite combatPanel;
  int effectMode;
  public static int cameraX;

  public static int armorDefense;

  int extraMemberId = 3;

  /**
   * Reads a map resource into the tile grids, event list and sprites. The id comes from the text
   * between the first character and the first '.', so "/word1.map" gives
   * parseIntOrDefault("word1"). The name must hold a '.' and have at least one character before
   * it, or substring throws.
   */
  private void loadMapFile(String mapId, String bgImageName) {
    this.currentMapId = parseIntOrDefault(mapId.substring(1, mapId.indexOf(".")));

    String mapName = "/map" + mapId;

    // Old map data is dropped before loading, so a failed read leaves the grids null rather than
    // holding the previous map.
    backgroundImage = null;

    spriteData = null;

    frameCount = 0;
    eventQueue.removeAllElements();
    spriteData = null;
    animData = null;

    backgroundImage = loadMapImage(bgImageName);

    try {
      mapBytes = readResourceBytes(mapName);

      // The reads below have to follow the file's field order exactly. One read too many or too
      // few shifts every later field.
      if (mapBytes != null) {
        // header values that are skipped
        readShort();
        readShort();
        readString();
        mapColumns = readShort();
        mapCols = readShort();
        tileWidth = readByte();
        tileHeight = readByte();
        // One extra column and row cover a tile cut off at the screen edge. With a 240 wide screen
        // and 16 pixel tiles this gives 240/16+1 = 16. The byte cast limits the result to 127.
        columnsOnScreen = (byte) ((screenWidth / tileWidth) + 1);
        minY = (byte) ((screenHeight / tileHeight) + 1);
        // Both layers have mapColumns rows of mapCols bytes, and the file stores the first layer
        // in full before the second.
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
        // tileBlocked is only sized to the event count here. Every event is also queued as
        // {tileId, name} in string form.
        tileBlocked = new boolean[eventCount = readShort()];
        for (int e = 0; e < eventCount; e++) {
          short tileId = readShort();
          String tileName = readString();
          String[] eventStrings = {tileId + "", tileName + ""};
          eventQueue.addElement(eventStrings);
          // A name that parses to a number of 0 or more, or that starts with "w", marks a tile
          // event. It spawns an NPC of type 10 in the centre of that tile. A tile id of 25 with
          // mapCols 10 and 16 pixel tiles gives col 5, row 2, so the NPC sits at (88, 40). An
          // empty name throws at substring unless parseIntOrDefault succeeds first.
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
          // Object tokens are '+'-separated: id, param, then fields whose meaning depends on the
          // object kind.
          String[] parts = splitText(token, 9999, '+');
          int objectId = parseIntOrDefault(parts[0]);
          int param = 0;
          if (parts.length > 1) {
            param = parseIntOrDefault(parts[1]);
          }

          // The id 9898998 marks a scripted sprite rather than a database object. In that case
          // parts[0] is passed on as the sprite name.
          if (objectId != 9898998) {
            int objectKind;
            // Objects whose column 1 in the database is 4 use a different constructor that takes
            // subId, a text token and an extra value. parts[1] serves as both param and subId.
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
            // The loop stops at the first operator found. A condition with no operator is treated
            // as always true, and that includes the empty default.
            for (int op = 0; (op < operators.length) &&
                     (operatorIndex = condition.indexOf(operators[op])) < 0; op++) {}

            if (operatorIndex < 0 || checkCondition(condition)) {
              createSprite(spriteName, objectX, objectY, param, option, script, spriteFlags);
            }
          }
        }

        // The raw bytes are released once parsing ends. Any exception in parsing is only printed,
        // and the map stays partly loaded.
        mapBytes = null;
      }
    }
    catch (Exception exception) {
      exception.printStackTrace();
    }
    // The camera is rebuilt from whatever grids loaded. After a failed read those grids may be
    // null.
    if (this.autoRepaint) {
      battleHandler = new Camera(screenWidth, screenHeight, tileWidth);
      battleHandler.setMap(backgroundImage,
                      spriteData, animData);
    }

    dialogText = null;
    commandPending = false;
    setEffectMode(false, effectMode);
  }

  /**
   * Opens a full-screen frame-picker window in the screen centre. State 9 and busyFlag 1 route
   * input to handleWindowKey, and "wr" starts at 1 to match frame 0.
   */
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

  /**
   * Up keys (1 or '2') and down keys (2 or '8') step through the frames and wrap at both ends.
   * "wr" is always kept equal to the frame plus one. Keys 5, 6 and '5' confirm and close. Key 7
   * cancels with "wr" set to 0 and returns to state 2.
   */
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
        resetMapState();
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

  /**
   * A negative cell in layer 0 blocks movement. Coordinates are in pixels and are divided down to
   * tile indices.
   */
  private static boolean isTileBlocked(int worldX, int worldY) {
    return getLayerCell(worldX / tileWidth, worldY / tileHeight, 0) < 0;
  }

  /**
   * Directions are 0 down, 1 up, 2 right and 3 left. The tile is tested at the point distance
   * pixels away. The horizontal bounds keep a 4 pixel margin from the map edges, while the
   * vertical ones keep none.
   */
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

  /**
   * Draws one frame from a strip of equal cells. Orientation 0 is a vertical strip and 1 a
   * horizontal one. Frame 2 of a vertical strip with cells 16 high is drawn 32 pixels up so that
   * only that cell shows. Other orientations draw nothing. The clip is reset to the full screen
   * afterwards.
   */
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

  /**
   * The clip is shrunk only on the right and bottom edges of clipRect. Directions 4 and above are
   * the rotated ones, where width and height swap. The drawing itself still uses the full source
   * size.
   */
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
        // After setClip, clipRect with the same rectangle leaves the clip unchanged.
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
    // Regions that lie partly outside the image are skipped without any drawing.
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
        // Each case moves the whole image so that the chosen region lands at drawX, drawY after
        // the flip or rotation. The DirectGraphics manipulation values are passed unchanged.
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

  /**
   * Draws a number from a font strip of fixed-width glyphs. Each glyph is charSpacing wide, and
   * the text is shifted left by 5 pixels per character when offset is greater than 0. For a
   * one-character String, hashCode equals that character's code, so '7' becomes glyph 7.
   * Characters outside the set give out-of-range glyphs.
   */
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

  /**
   * Builds a 9-slice frame from gameMenu frames: 0x59 for the top corners, 0x5c for the bottom
   * corners, 0x5a for the top edge, 0x5b for the sides and 88 for the fill. Transform 2 mirrors
   * the right-hand pieces. The sprite is loaded lazily, once.
   */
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

      // Panels shorter than a corner get their top corners trimmed by the side width.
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
      // One extra tile in each direction covers the remainder, and the clip trims the overflow.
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

      // The corners are drawn again last so that the edge and fill tiles drawn after them the
      // first time do not cover them.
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

  /**
   * When called with "true", NPCs of type 10 are switched off for every cache entry on this map
   * whose flag is not "1". eventFlags must be at least as long as cacheList.
   */
  private void applyEventFlags(String randomFlag) {
    if (randomFlag.equals("true")) {
      for (int i = 0; i < cacheList.size(); i++) {
        String[] cacheItems = (String[]) cacheList.elementAt(i);
        if (cacheItems != null) {
          int mapId = parseIntOrDefault(cacheItems[1]);
          if (currentMapId == mapId && !eventFlags[i].equals("1")) {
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

  /**
   * Resets all party and progress state for a new game or a load. attackPower and classIds must
   * already be allocated with equal length. A saveSlot below 0 starts a new game.
   */
  private void resetMapState(int saveSlot) {
    gold = 0;
    skillPoints = 0;
    selectedSlot = -1;
    extraMemberActive = false;
    battleEnded = false;
    turnCounter = 0;
    armorDefense = 0;
    cameraX = 0;
    itemList.removeAllElements();
    for (int i = 0; i < effects.length; i++) {
      effects[i] = null;
    }
    Registry.entries.removeAllElements();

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
    // extraMemberActive was cleared above, so the extra member is never added here.
    if (extraMemberActive) {
      addMapObject(extraMember);
    }
    counters = new int[5];
    for (int i = 0; i < counters.length; i++) {
      // MAX_VALUE serves as the starting value for each counter.
      counters[i] = Integer.MAX_VALUE;
    }
    for (int i = 0; i < markers.size(); i++) {
      Marker marker = (Marker) markers.elementAt(i);
      marker.progress = 0;
      marker.stage = 0;
    }
    if (saveSlot >= 0) {
      // After a successful load the opening script runs. A failed load or a new game runs "/b.ms"
      // instead.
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
    // Auto battle is on only for screens 240 pixels wide or more.
    if (screenWidth < 240) {
      this.autoBattle = false;
    } else {
      this.autoBattle = true;
    }
    loadMap("/word1.map", "/lit.png");
  }

  public static void addMapObject(Object p_sprite) {
    sprites.addElement(p_sprite);
  }

}
