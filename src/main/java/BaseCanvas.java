import javax.microedition.lcdui.*;
public abstract class BaseCanvas extends Canvas {
    public static int screenWidth, screenHeight;
    public static boolean rightKey, leftKey, upKey, downKey, firePressed, softKeysSwapped;
    public static Font font;
    public static int fontHeight, charWidth, lineHeight, lineSpacing, textMargin, textHeight, fontSize, padding;
    public static boolean fastScroll;
    public static java.util.Random random;
    public static int translateKey(int k) { return k; }
}
