import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// GameScreen's base: a full-screen Canvas with the screen size, text metrics, held-key flags and key translation.
public class BaseCanvas extends Canvas {

    static int screenWidth;
    static int screenHeight;
    static boolean upKey;
    static boolean downKey;
    static boolean leftKey;
    static boolean rightKey;
    static boolean firePressed;
    static boolean softKeysSwapped;
    static boolean fastScroll;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static int fontHeight = font.getHeight();
    static int lineHeight = fontHeight + 2;
    static int lineSpacing = fontHeight + 4;
    // The unit GameScreen lays labels out in from the right edge: "No" in one unit and 5 pixels, "Skip" in two units
    // and 4 pixels. It is the least that holds both.
    static int charWidth = Math.max(font.stringWidth("No") - 5, (font.stringWidth("Skip") - 3) / 2);
    static Random random = new Random();

    // GameScreen's static fields read the screen size before its first instance exists, so it is
    // measured once here on a throwaway full-screen canvas.
    static {
        new BaseCanvas();
    }

    BaseCanvas() {
        // Full-screen mode is set before the size is read, so getWidth and getHeight take in the
        // whole display.
        setFullScreenMode(true);
        // Every construction, GameScreen's included, writes the shared size again.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    protected void paint(Graphics g) {
    }

    // Raw key codes to the game's codes: 1-4 up/down/left/right, 5 fire, 6/7 left/right soft key.
    // Every other code, the digits '0'-'9', '*' and '#' among them, passes unchanged.
    static int translateKey(int keyCode) {
        // The platform's codes -1 to -7 become 1 to 7 by sign alone, so -5 gives 5 (fire) and -7
        // gives 7 (right soft key); -8 and below pass as they are.
        if (keyCode <= -1 && keyCode >= -7) {
            return -keyCode;
        }
        return keyCode;
    }
}
