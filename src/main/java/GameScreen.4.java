import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseCanvas
implements Runnable {

    static Image flashImage;
    static boolean flashActive;
    static int flashTimer;
    static int flashX, flashY;
    static Image borderImage;
    static boolean borderActive;
    static int animTimer;
    static Image groundImage2;
    static boolean iconVisible;
    static byte tileTimer;
    static boolean fadeActive;
    static byte fadeTimer;
    static int scrollOffset = -10;
    static int scrollX;
    static int scrollY;
    static final String[] tabNames = {
            "Status", "Item", "Skills", "Task", "System"
    };

    static final String[] menuItems = {
            "Back to Game", "Back to Town",
            "Save Game",    "Game Setup",
            "Game Help",    "Back to Menu"
    };

    static boolean debugMode;

    static Menu mainMenu;
    static Menu itemMenu;
    static Menu skillMenu;

    static Menu gameMenu;
    static Menu typeMenu;
    static Menu confirmMenu;

    static byte screenState;
    Vector pendingEvents = new Vector();

    static Sprite menuSprite;

    static Image backgroundImage;
    static Image barImage;
    static Image digitSheet;

    static Vector scriptLines = new Vector();
    static Vector markers = new Vector();
    static Vector itemList = new Vector();

    static Fighter[] party = new Fighter[3];
    static boolean extraMemberActive;
    static boolean battleEnded;
    static int turnCounter;

    static Effect2[] effects = new Effect2[10];
    static int   selectedSlot = -1;
    static int[] counters;

    static String  firstMusicPath = "/1.ms";
    static int     volume = 100;
    static MusicPlayer bgmPlayer;

    static boolean castingSpell;

    static int actionTimer;
    static int coins;
    static int classIds[];
    static int[] experience2;
    static int skillPoints;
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

    private static int countChar(String text, char c) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns 0 when no item has the id, which cannot be told apart from an item whose value is 0.
     */
    private static int findItemValue(int id) {
        for (int i = 0; i < itemList.size(); i++) {
            Effect2 item = (Effect2) itemList.elementAt(i);
            if (item.id == id) {
                return item.value;
            }
        }
        return 0;
    }

    /**
     * Key codes 5, 6 and 53 count as the action key.
     */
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
            // The number of lines equals the number of '|' characters, because every field ends
            // with a separator; a trailing field with no '|' is ignored.
            lines = new String[count = countChar(text, '|')];
            splitFields(text, lines, null, null, null, '|');
        } catch (Exception e) {
            Exception error = e;
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * Does nothing while events or script lines are pending or in debug mode. The menu sprite is
     * loaded once and reused, while the tab menu is rebuilt on every call.
     */
    private void openMainMenu() {
        if (pendingEvents.size() > 0 ||
                scriptLines.size() > 0 || debugMode) {
            return;
        }
        if (menuSprite == null) {
            menuSprite = new Sprite("/gameMenu.png", "/gameMenu.act", 1);
        }
        itemMenu = new Menu(0, 0, null, tabNames, 0);
        GameScreen.screenState = 3;
    }

    /**
     * The pause menu is built once. It records the current state so it can be restored, then
     * switches the screen state to 4. A menu taller than 145 pixels is laid out in three columns.
     */
    private static void openPauseMenu() {
        if (gameMenu == null) {
            gameMenu = new Menu(0, 0, null, menuItems, 4);
            if (gameMenu.height > 145) {
                gameMenu.columns = 3;
            }
        }
        if (gameMenu != null) {
            gameMenu.active = true;
            gameMenu.state = screenState;
        }
        screenState = 4;
    }

    public final void keyReleased(int keyCode) {
        int action;
        // Releasing the key that maps to 49 also ends spellcasting, and then the release falls
        // through to the direction and fire checks below.
        if ((action = BaseCanvas.translateKey(keyCode)) == 49) {
            castingSpell = false;
        }
        switch (action) {
            case 1: case 50:
                BaseCanvas.upPressed = false;
                return;
            case 2: case 56:
                BaseCanvas.downPressed = false;
                return;
            case 3: case 52:
                BaseCanvas.leftPressed = false;
                return;
            case 4: case 54:
                BaseCanvas.rightPressed = false;
                return;
            case 5: case 53:
                BaseCanvas.firePressed = false;
                break;
            default:
                break;
        }
    }

    /**
     * The record holds experience, volume and then buyCounts.length ints, which must match
     * saveSettings. On a missing store nothing changes; on a short record the fields read before
     * the failure keep their new values.
     */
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
            Exception error = e;
            e.printStackTrace();
            return;
        }
    }

    /**
     * Writes the same layout loadSettings reads, into record 1 of "ACT2_SET".
     */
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
            if ((store = RecordStore.openRecordStore(saveName, true)).
                    getNumRecords() > 0) {
                store.setRecord(1, byteOut.toByteArray(), 0, byteOut.toByteArray().length);
            } else {
                store.addRecord(byteOut.toByteArray(), 0, byteOut.toByteArray().length);
            }
            store.closeRecordStore();
            dataOut.close();
            byteOut.close();
        } catch (Exception e) {
            Exception error = e;
            e.printStackTrace();
            return;
        }
    }

    /**
     * Writes one record into "ACT2_NAME", overwriting record 1 if present. Values written with
     * writeShort keep only the low 16 bits, so a coordinate above 32767 is read back negative.
     * classIds and experience2 must be the same length, and counters and classIds must be
     * non-null.
     */
    private void saveGame() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeUTF(firstMusicPath);
            for (int i = 0; i < markers.size(); i++) {
                Marker marker = (Marker) markers.elementAt(i);
                dataOut.writeInt(marker.x);
                dataOut.writeInt(marker.y);
            }
            dataOut.writeShort(scrollX);
            dataOut.writeShort(scrollY);
            dataOut.writeShort(poseIndex);
            dataOut.writeShort(cameoTimer);
            dataOut.writeShort(knockback);
            dataOut.writeShort(animFrame2);
            dataOut.writeShort(party[0].worldX);
            dataOut.writeShort(party[0].worldY);
            dataOut.writeShort(party[0].speed);
            dataOut.writeShort(((Sprite) party[0]).frame);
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
            dataOut.writeInt(party[0].tier);
            dataOut.writeInt(party[0].stamina);
            dataOut.writeInt(actionTimer);
            dataOut.writeInt(coins);
            dataOut.writeInt(skillPoints);
            for (int i = 0; i < classIds.length; i++) {
                dataOut.writeInt(classIds[i]);
                dataOut.writeInt(experience2[i]);
            }
            // Every slot writes an int; an empty slot writes only -1, a filled one adds two bytes,
            // so loadGame must check the id before reading the level and count.
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] == null) {
                    dataOut.writeInt(-1);
                } else {
                    dataOut.writeInt(effects[i].id);
                    dataOut.writeByte(effects[i].level);
                    dataOut.writeByte(effects[i].count);
                }
            }
            // A count goes ahead of the items and flags, since their lengths vary between saves.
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
                // Only the first element of each flag array is stored, and loadGame rebuilds each
                // flag as a one-element array.
                dataOut.writeInt(((int[]) Registry.flagList.elementAt(i))[0]);
            }
            dataOut.writeInt(selectedSlot);
            dataOut.writeBoolean(extraMemberActive);
            dataOut.writeBoolean(battleEnded);
            dataOut.writeInt(turnCounter);

            RecordStore store;
            String saveName = "ACT2_NAME";
            if ((store = RecordStore.openRecordStore(saveName, true)).
                    getNumRecords() > 0) {
                store.setRecord(1, byteOut.toByteArray(), 0, byteOut.toByteArray().length);
            } else {
                store.addRecord(byteOut.toByteArray(), 0, byteOut.toByteArray().length);
            }
            store.closeRecordStore();
            dataOut.close();
            byteOut.close();
        } catch (Exception e) {
            Exception error = e;
            e.printStackTrace();
            return;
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

    /**
     * Reads fields in exactly the order saveGame writes them, so any change to one method needs
     * the same change in the other or every later field shifts. Only markers already in the list
     * are restored, and the read loop runs over markers.size(), so the list must hold the same
     * number of markers as when the record was written.
     */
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
                marker.x = dataStream.readInt();
                marker.y = dataStream.readInt();
            }
            scrollX = dataStream.readShort();
            scrollY = dataStream.readShort();
            poseIndex = dataStream.readShort();
            cameoTimer = dataStream.readShort();
            knockback = dataStream.readShort();
            animFrame2 = dataStream.readShort();
            party[0].worldX = dataStream.readShort();
            party[0].worldY = dataStream.readShort();
            party[0].speed = dataStream.readShort();
            ((Sprite) party[0]).frame = dataStream.readShort();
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
            party[0].tier = dataStream.readInt();
            party[0].stamina = dataStream.readInt();
            actionTimer = dataStream.readInt();
            coins = dataStream.readInt();
            skillPoints = dataStream.readInt();
            for (int i = 0; i < classIds.length; i++) {
                classIds[i] = dataStream.readInt();
                experience2[i] = dataStream.readInt();
            }
            // Effect slots whose saved id is -1 are not touched here, so a slot keeps whatever
            // object it held before the load.
            Effect2 pendingEffect = null;
            for (int i = 0; i < effects.length; i++) {
                int id;
                if ((id = dataStream.readInt()) != -1) {
                    effects[i] = new Effect2(id);
                    effects[i].level = dataStream.readByte();
                    effects[i].count = dataStream.readByte();
                }
            }
            // Items and flags are appended with addElement without clearing first, so loading into
            // lists that already hold entries adds to them instead of replacing them.
            int effectCount = dataStream.readInt();
            for (int i = 0; i < effectCount; i++) {
                pendingEffect = new Effect2(dataStream.readInt());
                pendingEffect.value = dataStream.readInt();
                pendingEffect.level = dataStream.readByte();
                pendingEffect.count = dataStream.readByte();
                pendingEffect.recalc();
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
            // The restored scroll and player position are copied into these fields after all reads
            // succeed, so a record that fails partway never updates them.
            hudAlpha = scrollX;
            fadeLevel = scrollY;
            savedMapX = party[0].worldX;
            savedMapY = party[0].worldY;
            savedMapZ = party[0].speed;
            attackFrame = ((Sprite) party[0]).frame;
            savedMapDir = party[0].facing;
            dataStream.close();
            byteStream.close();
            // Returns false when no record exists or any read throws; fields read before the
            // failure keep their new values.
            return true;
        } catch (Exception e) {
            Exception error = e;
            e.printStackTrace();
            return false;
        }
    }

    private static void drawFlash(Graphics graphics) {
        if (!flashActive) {
            return;
        }
        if (flashImage != null) {
            // The image is drawn only on even timer values, so it blinks every other frame until
            // the timer reaches 0. With no image set, the timer never counts down and the flag
            // stays on.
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
        // When inactive, this keeps drawing until animTimer runs out. The timer keeps falling
        // while active, which has no effect on drawing.
        if (!borderActive && animTimer <= 0) {
            return;
        }
        animTimer--;
        if (borderImage != null) {
            int width = borderImage.getWidth();
            int height = borderImage.getHeight();
            drawImageOffset(graphics, borderImage, 0, 0, 0);
            // The same image goes into each corner; the last argument selects how each copy is
            // drawn.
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
        // The loops run to <= so a partial tile covers any leftover edge. For example, a width of
        // 176 with 16-pixel tiles draws columns 0 to 11, one more than is needed. A zero-sized
        // image would throw here.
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
        // Alternates full-screen black and white each frame until fadeTimer reaches 0.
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

}
