import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	static int scrollOffset = -10;
	static final String[] tabNames = { "Status", "Item", "Skills", "Task", "System" };
	static final String[] menuItems = { "Back to Game", "Back to Town", "Save Game", "Game Setup", "Game Help",
			"Back to Menu" };
	static Menu mainMenu;
	static Menu itemMenu;
	static Menu upgradeMenu;
	static Menu confirmMenu2;
	static Menu helpPanel;
	static Menu skillMenu;
	static Menu gameWorld;
	static Menu dialogWidget;
	static Menu equipMenu;
	static Menu confirmMenu;
	static Dialog aboutDialog;
	static Dialog dialogInfo;
	static Dialog centerPanel;
	static Image backgroundImage;
	static Vector sprites = new Vector();
	static Vector scriptLines = new Vector();
	static Vector markers = new Vector();
	static byte entryCount;
	static byte maxEntries = 40;
	static String[] entryNames = new String[maxEntries];
	static Image[] entryImages = new Image[maxEntries];
	static byte cursorMode;
	static final byte maxResources = maxEntries;
	static String[] itemNames = new String[maxResources];
	static ImageLoader[] resources = new ImageLoader[maxResources];
	static byte screenState;
	static byte prevScreen;
	static int selectedIndex2;
	static Fighter[] party = new Fighter[3];
	static Fighter extraMember;
	static boolean extraMemberActive;
	static int turnCounter;
	static String currentMapName;
	static int gold;
	static int cameraY;
	Sprite bgSprite;
	Sprite mainMenuSprite;
	Image backdropImage;
	GameData buyData;
	static com.downjoy.j2me.smspack.util.a smsHelper;
	static int selectedIndex = -1;
	static boolean castingSpell;
	static boolean mapLoaded;
	static int actionTimer;
	Sprite battleLayer;
	static int battleTurn = -1;
	static int experience;
	static int[] buyCounts = new int[10];
	static int animTimer;
	static int busyFlag;
	static int messageIndex;
	int helpIndex = 0;
	String[] choices;
	static int tileWidth;
	static int tileHeight;
	static int scrollX;
	static int scrollY;
	static int mapRows;
	static int mapColumns;
	Camera battleHandler;
	static Vector cacheList = new Vector();
	static byte[] cachedData;
	static byte[][] frameData;
	static byte[][] collisionData;
	static byte[][] spriteData;
	static byte[][] animData;
	static int frameCount;
	static Vector eventQueue = new Vector();
	static boolean dialogOpen2;
	int targetX;
	int targetY;
	int enemiesLeft;
	boolean scrolling;
	int moveCount;
	int mapWidth;
	int mapHeight;
	int bossHp;
	boolean bossActive;
	Menu bossMenu;
	static Dialog bossSet;
	static int bossWave;
	int bossPhase;
	static int evalCount;
	static int evalId;
	int extraMemberId = 3;
	static boolean blinkActive;

	/**
	 * A line with no commas returns 0 rather than 1. The first comma jumps the count to 2, so
	 * "a,b,c" gives 3 and "a" gives 0. A null line returns -1.
	 */
	private static int countFields(String line) {
		int fields = 0;
		if (line == null) {
			return -1;
		} else {
			for (int i = 0; i < line.length(); i++) {
				if (line.charAt(i) == ',') {
					if (fields == 0) {
						fields = 2;
					} else {
						fields++;
					}
				}
			}
			return fields;
		}
	}

	/**
	 * "missid" is set even when no mission is picked. A negative id skips loading the script.
	 */
	private static void loadMission(int npcId) {
		int mapId;
		int[] result = Registry.missionsFor(npcId);
		mapId = Registry.pickMission(result);
		setVar("missid", mapId);
		if (mapId >= 0) {
			runScript("/M" + mapId + ".ms");
		}
	}

	private static void loadMapFile(int mapId) {
		if (mapId >= 0) {
			runScript("M" + mapId);
		}
	}

	/**
	 * Cases 0 to 4 and 8 feed the key codes for '5', '1', '3', '7', '9' and '5' into the action
	 * key handler.
	 */
	private void runAction(int i) {
		switch (i) {
			case 0:
				handleActionKey(53);
				return;
			case 1:
				handleActionKey(49);
				castingSpell = false;
				return;
			case 2:
				handleActionKey(51);
				return;
			case 3:
				handleActionKey(55);
				return;
			case 4:
				handleActionKey(57);
				return;
			case 5:
				animTimer = 5;
				actionTimer = 0;
				mapLoaded = false;
				battleTurn = 1;
				setDialogOpen(true);
				return;
			case 6:
				blinkActive = true;
				party[0].action = 8;
				party[0].animFrame = 0;
				party[0].lungeDist = 0;
				return;
			case 7:
				party[0].startHurt();
				return;
			case 8:
				handleActionKey(53);
				return;
			default:
				return;
		}
	}

	/**
	 * Command 85 marks a label line. If the same label appears more than once, the last match
	 * wins. The script line index goes to messageIndex, or to the fighter's hitTicks when a
	 * fighter is given.
	 */
	private static void selectByName(String name, Fighter f) {
		if (f == null) {
			for (int i = 0; i < scriptLines.size(); i++) {
				String line = (String) scriptLines.elementAt(i);
				int cmdId = parseIntOrDefault(line.substring(0, 3));
				String arg = line.substring(3, line.length());
				if (cmdId == 85 && arg != null && arg.length() > 0 && arg.equals(name)) {
					messageIndex = i;
				}
			}
		} else {
			for (int i = 0; i < f.scriptLines.length; i++) {
				String line = f.scriptLines[i];
				int cmdId = parseIntOrDefault(line.substring(0, 3));
				String arg = line.substring(3, line.length());
				if (cmdId == 85 && arg != null && arg.length() > 0 && arg.equals(name)) {
					f.hitTicks = i;
				}
			}
		}
	}

	private static void log(String msg) {
		System.out.println(msg);
	}

	/**
	 * "menuid" is reset to -1 so scripts can detect that nothing has been chosen yet. The current
	 * state is saved as returnState before switching to 32.
	 */
	private static void showChoiceMenu(String optionsStr, String title, int x, int y) {
		setVar("menuid", -1);
		String[] options = splitText(optionsStr, 9999, '+');
		String t = title;
		if (title == null) {
			t = "Select";
		}

		confirmMenu = new Menu(x, y, t, options, 0);
		confirmMenu.setOffset(10, 0);
		confirmMenu.returnState = screenState;
		screenState = 32;
		busyFlag = 1;
	}

	private static void addVariable(String name, int value) {
		Marker var = new Marker();
		var.name = name;
		var.value = value;
		markers.addElement(var);
	}

	public static void setDialogOpen(boolean b) {
		dialogOpen2 = b;
	}

	/**
	 * Runs at most one script line per call while busyFlag is 0. Any pending bossPhase count adds
	 * that many more lines in the same call. Once the index passes the end, the list is cleared
	 * and the index restarts at 0.
	 */
	private void runScriptLines() {
		if (scriptLines.size() > 0) {
			if (busyFlag == 0) {
				String str = (String) scriptLines.elementAt(messageIndex);
				executeScriptLine(str, null);
				messageIndex++;
				// Lines past the end of the list are skipped, but the index and bossPhase still
				// advance, so the loop always ends with bossPhase at 0.
				while (bossPhase > 0) {
					if (messageIndex >= 0 && messageIndex < scriptLines.size()) {
						str = (String) scriptLines.elementAt(messageIndex);
						executeScriptLine(str, null);
					}
					messageIndex++;
					bossPhase--;
				}
				flushMessages(str);
				if (messageIndex >= scriptLines.size()) {
					messageIndex = 0;
					scriptLines.removeAllElements();
				}
			}
		}
	}

	private static Fighter findSpriteById(int mType) {
		for (int i = 0; i < sprites.size(); i++) {
			Sprite e1 = (Sprite) sprites.elementAt(i);
			if (e1.kind == 0) {
				Fighter npc = (Fighter) e1;
				if (npc.type == mType)
					return npc;
			}
		}
		return null;
	}

	private void setSpriteFlag(int mType, int type) {
		Fighter en = findSpriteById(mType);
		if (en != null) {
			if (type == 0) {
				en.canAct = false;
			} else {
				en.canAct = true;
			}
		}
	}

	private static void moveSprite(int id, int dx, int dy, int frames, int type) {
		for (int i = 0; i < sprites.size(); i++) {
			Sprite e1 = (Sprite) sprites.elementAt(i);
			if (e1.kind == 0) {
				Fighter e2 = (Fighter) e1;
				if (e2.type == id) {
					e2.startEffect(dx, dy, frames, type);
				}
			}
		}
	}

	private static void resetHeroPosition() {
		party[0].hp = party[0].maxHp;
		party[0].mp = party[0].maxMp;
		party[0].dead = false;
	}

	/**
	 * Each call moves at most enemiesLeft pixels per axis toward the target. Scrolling stops, and
	 * busyFlag is released, only once all four directions are blocked. The same shift is mirrored
	 * on battleHandler so it stays aligned with the map.
	 */
	private void stepScroll() {
		if (scrolling) {
			clearInputFlags();
			int x = -targetX * tileWidth;
			int y = -targetY * tileWidth;
			int ax = absValue(scrollX);
			int ay = absValue(scrollY);
			int mx = (mapColumns * tileWidth) - BaseCanvas.screenWidth;
			int my = (mapRows * tileHeight) - BaseCanvas.screenHeight;
			int canScrollLeft = 1;
			int canScrollRight = 1;
			int canScrollUp = 1;
			int canScrollDown = 1;

			if (scrollX + enemiesLeft < x && ax - enemiesLeft >= 0) {
				scrollMap(enemiesLeft, 0);
				if (battleHandler != null) {
					battleHandler.shift(-enemiesLeft, 0);
				}
			} else {
				canScrollRight = 0;
			}

			if (scrollX - enemiesLeft > x && ax + enemiesLeft <= mx) {
				scrollMap(-enemiesLeft, 0);
				if (battleHandler != null) {
					battleHandler.shift(enemiesLeft, 0);
				}
			} else {
				canScrollLeft = 0;
			}

			if (scrollY + enemiesLeft < y && ay - enemiesLeft >= 0) {
				scrollMap(0, enemiesLeft);
				if (battleHandler != null) {
					battleHandler.shift(0, -enemiesLeft);
				}
			} else {
				canScrollDown = 0;
			}

			if (scrollY - enemiesLeft > y && ay + enemiesLeft <= my) {
				scrollMap(0, -enemiesLeft);
				if (battleHandler != null) {
					battleHandler.shift(0, enemiesLeft);
				}
			} else {
				canScrollUp = 0;
			}

			if ((canScrollLeft == 0) && (canScrollRight == 0) && (canScrollDown == 0) && (canScrollUp == 0)) {
				scrolling = false;
				busyFlag = 0;
			}
		}
	}

	/**
	 * The target tile is shifted so it lands in the middle of the screen. For example, with a
	 * 240-pixel width and 16-pixel tiles, half of 15 tiles is 7, so tile 20 becomes 13.
	 */
	private void startScroll(int baseX, int baseY, int duration, int instant) {
		targetX = baseX;
		targetY = baseY;
		targetX = targetX - ((BaseCanvas.screenWidth / tileWidth) / 2);
		targetY = targetY - ((BaseCanvas.screenHeight / tileHeight) / 2);

		// A non-positive step size falls back to 6 pixels per call.
		if (duration <= 0) {
			duration = 6;
		}
		enemiesLeft = duration;
		scrolling = true;
		busyFlag = 1;
		// Only the first move after startDelay records the starting scroll position.
		if (moveCount == 0) {
			mapWidth = scrollX;
			mapHeight = scrollY;
		}
		moveCount++;
		// In instant mode the scroll steps are run immediately in a loop, with no frames in
		// between.
		if (instant == 1) {
			int totalDeltaX = absValue(targetX * tileWidth + targetY * tileHeight - (baseX + baseY));
			for (int i = 0; i < totalDeltaX; i++) {
				stepScroll();
			}
		}
	}

	/**
	 * A non-positive duration falls back to 6 frames. This also resets moveCount, so the next
	 * startScroll records a fresh origin.
	 */
	private void startDelay(int durationFrames) {
		if (durationFrames <= 0) {
			durationFrames = 6;
		}
		bossHp = durationFrames;
		bossActive = true;
		busyFlag = 1;
		moveCount = 0;
	}

	public static void sendMessage(String msg) {
		XMidlet.instance.messenger.send(msg);
	}

	public static void showToast(String msg, int timeout) {
		Notice.show(msg, timeout);
	}

	private static void setGold(int g) {
		gold = g;
	}

	/**
	 * Does nothing when buyData is null. Otherwise it builds one entry per row from column 0 and
	 * switches to state 35.
	 */
	private void buildSmsMenu() {
		if (buyData == null) {
			return;
		}

		String[] infos = new String[buyData.rowCount];
		for (int i = 0; i < buyData.rowCount; i++) {
			infos[i] = buyData.getText(0, i);
		}
		bossMenu = new Menu(0, 0, null, infos, 0);
		bossMenu.hideTitle = true;
		bossMenu.returnState = screenState;
		screenState = 35;
	}

	/**
	 * Assumes smsHelper and buyData are set. Sets state 22 and stores the previous state to return
	 * to.
	 */
	private void showSmsConfirm(int index) {
		bossWave = index;

		String itemName = buyData.getText(0, index);
		String text = "";
		int total = smsHelper.a();
		int as = smsHelper.d();
		String rs = smsHelper.g();
		text = text + "SMS on Demand." + itemName + ". Information costs" + as + "Yuan Total" + total + "Total"
				+ (as * total) + "Yuan excluding communication costs. Click \"OK \"to start to enjoy the service, the return is not chargeback. Customer Service Phone :010-00000000 |"
				+ rs;
		text = text + "|Sent" + experience + "Needs to be sent." + (total - experience) + "SMS";
		if (smsHelper.f() != null) {
			text = text + ", The first free text messaging is used to receive free game information.";
		}
		bossSet = new Dialog(itemName, text, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight,
				0);
		bossSet.closable = false;
		bossSet.leftLabel = "Demand";
		bossSet.rightLabel = "Cancel";
		bossSet.returnState = screenState;
		screenState = 22;
	}

	/**
	 * Matches on type when type is 0, otherwise on lastState. The index is stepped back after each
	 * removal so the element that slides into the slot is not skipped.
	 */
	private static void removeSprites(int num, int type) {
		selectedIndex = -1;

		for (int i = 0; i < sprites.size(); i++) {
			Sprite spr = (Sprite) sprites.elementAt(i);
			if (spr.kind == 0) {
				Fighter npc = (Fighter) spr;
				if (type == 0) {
					if (npc.type == num) {
						sprites.removeElementAt(i--);
					}
				} else {
					if (npc.lastState == num) {
						sprites.removeElementAt(i--);
					}
				}
			}
		}
	}

	/**
	 * The flag is inverted: a value of 0 lets the member act, anything else stops it.
	 */
	private static void setHeroVisible(int num, int a) {
		if (a == 0) {
			party[num].canAct = true;
		} else {
			party[num].canAct = false;
		}
	}

	/**
	 * The search stops at the first match. A range e greater than 0 sets attackRange and unfreezes
	 * the fighter, otherwise the fighter is frozen.
	 */
	private static void setSpriteBounds(int mapId, int a, int b, int c, int d, int e, int type) {
		Fighter npc = null;

		for (int i = 0; i < sprites.size(); i++) {
			Sprite spr = (Sprite) sprites.elementAt(i);
			if (spr.kind == 0) {
				npc = (Fighter) spr;
				if (type == 0) {
					if (npc.type == mapId)
						break;
				} else {
					if (npc.lastState == mapId)
						break;
				}

			}
		}
		if (npc != null) {
			npc.boundLeft = a;
			npc.boundTop = b;
			npc.boundRight = c;
			npc.boundBottom = d;
			if (e > 0) {
				npc.attackRange = (byte) e;
				npc.frozen = false;
			} else {
				npc.frozen = true;
			}
		}
	}

	/**
	 * Negative amounts are ignored, and the balance is clamped at 0 instead of going negative.
	 */
	private static void spendGold(int g) {
		if (g < 0) {
			return;
		}
		gold = gold - g;
		if (gold < 0) {
			gold = 0;
		}
	}

	/**
	 * Also records the result in the "money" marker so scripts can test it.
	 */
	private static boolean hasGold(int g) {
		if (gold >= g) {
			setVar("money", 1);
			return true;
		}
		setVar("money", 0);
		return false;
	}

	private static void setSpriteImage(int id, int type) {
		if (id == 0) {
			party[0].facing = Fighter.opposite(type);
			return;
		}
		for (int i = 0; i < sprites.size(); i++) {
			Sprite e1 = (Sprite) sprites.elementAt(i);
			if (e1.kind == 0) {
				Fighter e2 = (Fighter) e1;
				if (e2.type == id) {
					e2.facing = Fighter.opposite(type);
				}
			}
		}
	}

	private static boolean checkCondition(String condition) {
		return evalCondition(condition, null);
	}

	/**
	 * The step and evaluation counters advance, and npc.tickCount is updated, before the empty
	 * check, so every call has these side effects even when it returns false.
	 */
	private static boolean evalCondition(String condition, Fighter npc) {
		int mapId = 0;
		int myId = 0;
		evalId = evalCount;
		evalCount++;
		if (npc != null) {
			npc.tickCount = npc.waitTicks;
			npc.waitTicks++;
		}
		if (condition == null || condition.equals("")) {
			return false;
		}
		int type = 0;
		int epos = 0;
		String[] eqs = { "<", "=", ">", "!" };
		// Operators are tried in the fixed order <, =, >, ! and the first one found anywhere in
		// the text wins, not the leftmost one. For example "a!=3" contains '=', so it is split at
		// '=' with "a!" on the left.
		for (int i = 0; i < eqs.length; i++) {
			epos = condition.indexOf(eqs[i]);
			if (epos >= 0) {
				type = i;
				break;
			}
		}

		if (epos < 0) {
			return false;
		}

		String tmp = condition.substring(0, epos);
		mapId = 0;
		String vs;
		String var;
		// A named marker takes priority over an "&name" lookup. When the left side is neither, it
		// stays 0.
		if (hasVar(tmp)) {
			mapId = getVar(tmp);
		} else {
			if ((var = stripAmpersand(tmp)) != null) {
				mapId = lookupValue(var, npc);
			}
		}
		tmp = condition.substring(epos + 1, condition.length());
		myId = parseIntOrDefault(tmp);
		// 9898998 means the right side is not a number but a variable name
		if (myId == 9898998) {
			if (hasVar(tmp)) {
				myId = getVar(tmp);
			} else if ((vs = stripAmpersand(tmp)) != null) {
				myId = lookupValue(vs, npc);
			}
		}
		if (epos < 0) {
			return false;
		}
		// The type values 0..3 follow the order of eqs: less, equal, greater, not equal.
		switch (type) {
			case 0:
				if (mapId < myId) {
					return true;
				}
				break;
			case 1:
				if (mapId == myId) {
					return true;
				}
				break;
			case 2:
				if (mapId > myId) {
					return true;
				}
				break;
			case 3:
				if (mapId != myId) {
					return true;
				}
				break;
			default:
				return true;
		}
		return false;
	}

	/**
	 * Returns the 9898998 sentinel for any name it does not know, or when an npc-only field is
	 * asked for with a null npc. "buy0" returns directly instead.
	 */
	private static int lookupValue(String var, Fighter npc) {
		int m = 9898998;

		if (var.equals("npcstate")) {
			if (npc != null)
				m = npc.nextEvent;
		} else if (var.equals("actstate")) {
			m = npc.action;
		} else if (var.equals("suffernum")) {
			m = npc.sinceTurn;
		} else if (var.equals("hp")) {
			m = npc.hp;
		} else if (var.equals("nrnd")) {
			m = npc.moveSpeed;
		} else if (var.equals("rx")) {
			m = party[0].tileX;
		} else if (var.equals("ry")) {
			m = party[0].tileY;
		} else if (var.equals("nx")) {
			if (npc != null)
				m = npc.tileX;
		} else if (var.equals("ny")) {
			if (npc != null)
				m = npc.tileY;
		} else if (var.equals("rlevel")) {
			m = party[0].level;
		} else if (var.equals("nlevel")) {
			if (npc != null)
				m = npc.level;
		} else if (var.equals("buy0")) {
			return buyCounts[0];
		}
		return m;
	}

	/**
	 * Only updates markers that already exist. A name never registered through addVariable is
	 * silently ignored.
	 */
	public static void setVar(String var, int m) {
		for (int i = 0; i < markers.size(); i++) {
			Marker v2 = (Marker) markers.elementAt(i);
			if (v2.name.equals(var)) {
				v2.value = m;
			}
		}
	}

	public static void setVarExtra(String var, int m2) {
		for (int i = 0; i < markers.size(); i++) {
			Marker v2 = (Marker) markers.elementAt(i);
			if (v2.name.equals(var)) {
				v2.extra = m2;
			}
		}
	}

	private static boolean hasVar(String var) {
		for (int i = 0; i < markers.size(); i++) {
			Marker v2 = (Marker) markers.elementAt(i);
			if (v2.name.equals(var)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An unknown name reads as 0, the same as a stored 0. Use hasVar to tell the two apart.
	 */
	public static int getVar(String var) {
		for (int i = 0; i < markers.size(); i++) {
			Marker v2 = (Marker) markers.elementAt(i);
			if (v2.name.equals(var)) {
				return v2.value;
			}
		}
		return 0;
	}

	public static int getVarExtra(String var) {
		for (int i = 0; i < markers.size(); i++) {
			Marker v2 = (Marker) markers.elementAt(i);
			if (v2.name.equals(var)) {
				return v2.extra;
			}
		}
		return 0;
	}

	/**
	 * Arguments are 1-based and are taken after the 3-character command prefix. For "012a,b", num
	 * 1 gives "a" and num 3 gives null.
	 */
	private static String getArg(String line, int num) {
		String alllines = line.substring(3, line.length());
		String[] args = splitText(alllines, -1, ',');
		String var = null;
		num--;
		if (num >= 0 && num < args.length) {
			var = args[num];
		}
		return var;
	}

	private boolean isTrueArg(String line, int num) {
		String str = getArg(line, num);
		if (str != null && (str.equals("TRUE") || str.equals("true") || str.equals("True") || str.equals("Open"))) {
			return true;
		}
		return false;
	}

	/**
	 * A numeric argument is used as-is. Otherwise it is resolved as a marker, then as "&name". Any
	 * exception leaves the result at 0.
	 */
	private int getIntArg(String line, int num, Fighter npc) {
		int n = 0;
		try {
			String str = getArg(line, num);
			n = parseIntOrDefault(str);
			if (n == 9898998) {
				if (hasVar(str)) {
					n = getVar(str);
				} else {
					String var = stripAmpersand(str);
					if (var != null) {
						n = lookupValue(var, npc);
					} else {
						System.out.println("Variable Error!");
					}
				}
			}
		} catch (Exception e) {
		}
		return n;
	}

	/**
	 * Returns null when there is no leading '&'. An empty name makes charAt throw.
	 */
	private static String stripAmpersand(String name) {
		if (name.charAt(0) == '&') {
			String n = name.substring(1, name.length());
			return n;
		}
		return null;
	}

	/**
	 * The random help index is clamped in case randomRange can return its upper bound.
	 */
	private void enterMap(String mapName) {
		currentMapName = mapName;
		screenState = 5;
		helpIndex = randomRange(0, helpTexts.length);
		if (helpIndex >= helpTexts.length) {
			helpIndex = helpTexts.length - 1;
		}
		choices = splitLines(helpTexts[helpIndex], BaseCanvas.screenWidth - 30);
		resetMapState();
		backdropImage = null;
		if (bgSprite != null) {
			bgSprite = null;
		}
		cameraY = 0;
		if (battleLayer != null) {
			battleLayer = null;
		}
		if (party[0] != null) {
			party[0].dead = false;
		}
		setPending(3);
	}

	/**
	 * The arrays are reallocated rather than cleared. The hero is re-added first so that he is
	 * always the first sprite, followed by the pet when it is active.
	 */
	private static void resetMapState() {
		entryCount = 0;
		entryNames = null;
		entryImages = null;
		entryNames = new String[maxEntries];
		entryImages = new Image[maxEntries];

		cursorMode = 0;
		itemNames = null;
		resources = null;
		itemNames = new String[maxResources];
		resources = new ImageLoader[maxResources];

		sprites.removeAllElements();
		addMapObject(party[0]);
		if (extraMemberActive) {
			addMapObject(extraMember);
		}

		backgroundImage = null;
		spriteData = null;
		frameCount = 0;
		eventQueue.removeAllElements();

		spriteData = null;
		animData = null;
	}

	/**
	 * Adds the pet only when no sprite with its id is on the map, so repeated calls do not add
	 * duplicates.
	 */
	private void summonPet() {
		Fighter pet = findById(extraMemberId);
		if (pet == null) {
			extraMemberActive = true;
			addMapObject(extraMember);
			String[] says = { "Quack .. master! I'm coming!", "HOHOOut!", "Master, I'll come!", "Goo ..",
					extraMember.level + "Pet Grade" };
			int r = randomRange(0, says.length);
			extraMember.say(says[r]);
			extraMember.attack = 25;
			extraMember.tileX = party[0].tileX;
			extraMember.tileY = party[0].tileY;
		}
	}

	private void dismissPet() {
		if (extraMemberActive) {
			extraMemberActive = false;
			removeSprites(extraMemberId, 0);
			extraMember.yOffset = 0;
		}
	}

	private void levelUpPet() {
		if (extraMemberActive) {
			extraMember.level++;
			showMessage("Pet Level UP" + extraMember.level + "Level");
		}
	}

	/**
	 * turnCounter is capped at 2.
	 */
	private static void boostPet() {
		if (extraMemberActive) {
			turnCounter++;
			if (turnCounter > 2)
				turnCounter = 2;
		}
	}

	private static void clearCaches() {
		cacheList.removeAllElements();
		cachedData = null;
		frameData = null;
		collisionData = null;
	}
}
