import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// GameScreen is the central screen coordinating gameplay and rendering.
public final class GameScreen extends BaseCanvas implements Runnable {

	static int scrollOffset = -10;
	static final String[] tabNames = { "Status", "Item", "Skills",
			"Task", "System" };
	static final String[] menuItems = { "Back to Game",
			"Back to Town", "Save Game", "Game Setup", "Game Help",
			"Back to Menu" };
	static Menu mainMenu;
	static Menu confirmMenu2;
	static Menu helpPanel;
	static Menu skillMenu;
	static Menu gameWorld;
	static Dialog dialogInfo;
	static Dialog centerPanel;
	static Dialog rightPanel;
	static Vector sprites = new Vector();
	static byte screenState;
	static byte prevScreen;
	static Fighter[] party = new Fighter[3];
	static boolean battleEnded;
	static int turnCounter;
	static int messageTimer = 0;
	static String firstMusicPath = "/1.ms";
	static String currentMap;
	static String defaultMusicTrack = firstMusicPath;
	static MusicPlayer bgmPlayer;
	static int cameraY;
	MessageBox2 messageBox = new MessageBox2();
	static int frameCounter = 0;
	int expGained;
	static boolean pauseFlag;
	static int buyCounts[] = new int[10];
	int hudAlpha;
	int fadeLevel;
	int savedMapX;
	int savedMapY;
	int savedMapZ;
	int attackFrame;
	int savedMapDir;
	boolean canExit;
	static boolean borderActive;
	static int animTimer;
	static Fighter focusPlayer;
	static int busyFlag;
	static char markerChars[] = { '{', '}', '#' };
	static int scrollX;
	static int scrollY;
	Camera battleHandler;
	static boolean debugMode;
	int currentMapId;
	static Vector cacheList = new Vector();
	String eventFlags[];
	int moveCount;
	static boolean blinkActive;
	static int blinkTimer;
	boolean pausedState;
	int cursorX;
	public String helpText;
	public int helpScroll;
	Vector pendingEvents = new Vector();
	String dialogText2;
	public String dialogTitle;
	boolean introActive;
	boolean exitRequested;
	int introOffset = 0;
	int introTicks = 0;
	public boolean introFinished;

	private void resetState() {
		if (getVar("d") > 50)
			switchSaveIfReady("/b2.mid");
		else
			switchSaveIfReady("/b1.mid");
		if (defaultMusicTrack != null)
			firstMusicPath = defaultMusicTrack;
		messageTimer = 20;
		frameCounter = 5;
		// Restores the position and scroll saved before the pending transition; canExit is cleared
		// first so this restore happens only once.
		if (canExit) {
			canExit = false;
			if (battleHandler != null)
				walkTo(savedMapX, savedMapY, 1);
			scrollX = hudAlpha;
			scrollY = fadeLevel;
			party[0].x = savedMapX;
			party[0].y = savedMapY;
			party[0].mapX = savedMapZ;
			((Sprite) party[0]).mapY = attackFrame;
			party[0].facing = (byte) savedMapDir;
		}
		party[0].action = 0;
		party[0].attackStep = 0;
		party[0].trailOn = false;
		party[0].trailLeft = 0;
		party[0].yOffset = 0;
		screenState = 2;
		pauseFlag = false;
		blinkTimer = 0;
		blinkActive = false;
		focusPlayer = null;
		borderActive = false;
		animTimer = 0;
		moveCount = 0;
		party[0].canAct = true;
		party[0].action = 0;
		for (int i = 0; i < sprites.size(); i++) {
			Sprite sprite;
			if ((sprite = (Sprite) sprites.elementAt(i)) != null
					&& sprite.kind == 1) {
				// Decrement the index after removing, so the element that shifts into slot i is
				// still examined; without it, two kind-1 sprites in a row would leave the second
				// one in place.
				sprites.removeElementAt(i);
				i--;
			}
		}

		if (countByKind(1) > 0)
			setBattleMode("true");
	}

	public static void showMessage(String s) {
		addMessage(s, 30);
	}

	private static void addMessage(String text, int duration) {
		Toast toast;
		(toast = new Toast()).duration = duration;
		toast.text = text;
		toast.style = 2;
		toast.pos = 0;
		// A duration of 0 means use the default of 40 ticks.
		if (duration == 0) {
			toast.duration = 40;
		}
		toast.lines = splitLines(toast.text, screenWidth - padding * 3);
		for (int i = 0; i < toast.lines.length; i++)
			if (stringPixelWidth(toast.lines[i]) > toast.maxWidth)
				toast.maxWidth = stringPixelWidth(toast.lines[i]);
		busyFlag = 1;
		Toast.list.addElement(toast);
	}

	private static void syncBoxVar(int flag) {
		if (getFlag(flag) == 0) {
			setVar("box", 0);
		} else
			setVar("box", 1);
	}

	private void setPending(int cursorX) {
		pausedState = true;
		this.cursorX = cursorX;
		busyFlag = 1;
	}

	private static void spawnObject(int type, int state, int x, int y,
			String scriptName, int action) {
		Fighter sprite;
		(sprite = new Fighter(type)).mapX = x;
		sprite.mapY = y;
		sprite.x = sprite.mapX;
		sprite.y = sprite.mapY;
		sprite.facing = 0;
		sprite.flagId = state;
		sprite.scriptName = scriptName;
		sprite.behavior = action;
		if (getFlag(state) == 0)
			sprite.facing = 1;
	}

	private void spawnSprite(int type, int x, int y, int dir, int boxW,
			int boxH, int scriptId, Fighter owner) {
		// For types whose column 1 equals 1, spawning is skipped when the current map's cache
		// entry is already flagged "1". Otherwise the enemy counter cameraY is raised so that
		// applyExperience can detect when the map is cleared.
		if (Fighter.data.getValue(type, 1) == 1) {
			for (int i = 0; i < cacheList.size(); i++) {
				String field[];
				if ((field = (String[]) cacheList.elementAt(i)) != null) {
					// eventFlags is indexed in parallel with cacheList, so both must have the same
					// length and order.
					if (currentMapId == parseIntOrDefault(field[1])
							&& eventFlags[i].equals("1"))
						return;
				}
			}
			cameraY++;
		}
		Fighter fighter = new Fighter(type);
		fighter.originX = x;
		fighter.x = x;
		fighter.mapX = x;
		fighter.originY = y;
		fighter.y = y;
		fighter.mapY = y;
		fighter.boxW = boxW;
		fighter.boxH = boxH;
		fighter.scriptId = scriptId;
		fighter.facing = (byte) dir;
		if (owner != null) {
			fighter.attack = owner.attack;
			fighter.agility = owner.agility;
		}
		addMapObject(fighter);
	}

	private void spawnEffect(int type, int x, int y, int dir) {
		if (Fighter.data.getValue(type, 1) == 1) {
			for (int i = 0; i < cacheList.size(); i++) {
				String field[];
				if ((field = (String[]) cacheList.elementAt(i)) != null) {
					if (currentMapId == parseIntOrDefault(field[1]) && eventFlags != null
							&& eventFlags[i].equals("1"))
						return;
				}
			}
			cameraY++;
		}
		Fighter fighter = new Fighter(type);
		fighter.originX = x;
		fighter.x = x;
		fighter.mapX = x;
		fighter.originY = y;
		fighter.y = y;
		fighter.mapY = y;
		fighter.facing = (byte) dir;
		addMapObject(fighter);
	}

	private static void createSprite(String scriptName, int x, int y, int dir,
			String script, String fadeScript, int scriptId) {
		Fighter fighter = new Fighter();
		fighter.originX = x;
		fighter.x = x;
		fighter.mapX = x;
		fighter.originY = y;
		fighter.y = y;
		fighter.mapY = y;
		fighter.facing = (byte) dir;
		if (fadeScript != null && fadeScript.length() > 0)
			fighter.role = 3;
		else
			fighter.role = 2;
		fighter.type = 9999;
		fighter.talkId = scriptId;
		fighter.label = scriptName;
		fighter.fadeScript = fadeScript;
		String temp[] = splitText(script, 9999, '|');
		fighter.imagePath = "/" + temp[0] + ".png";
		fighter.actPath = "/" + temp[0] + ".act";
		fighter.loadSprites(fighter.imagePath, fighter.actPath, 0);
		addMapObject(fighter);
	}

	private static void spawnRandom(int amount, String script) {
		String line[] = splitText(script, 100, '+');
		for (int i = 0; i < amount; i++) {
			// Picks a screen-relative spot offset by the leader's scroll position, and keeps
			// re-rolling until the tile is free; this loops forever if every candidate tile is
			// blocked.
			int x = party[0].x - party[0].mapX
					+ randomRange(15, screenWidth - 30);
			int y = party[0].y - ((Sprite) party[0]).mapY
					+ randomRange((screenHeight / 2) - 20, screenHeight);
			while (isTileBlocked(x, y)) {
				x = party[0].x - party[0].mapX
						+ randomRange(15, screenWidth - 30);
				y = party[0].y - ((Sprite) party[0]).mapY
						+ randomRange((screenHeight / 2) - 20, screenHeight);
			}
			int type = parseIntOrDefault(line[randomRange(0, line.length)]);
			Fighter fighter;
			Fighter temp;
			temp = (fighter = new Fighter(type));
			fighter.originX = x;
			fighter.x = x;
			temp.mapX = x;
			fighter.originY = y;
			fighter.y = y;
			fighter.mapY = y;
			if (fighter.role == 1) {
				cameraY++;
			}
			addMapObject(fighter);
		}
	}

	private void setHelpText(String text) {
		helpText = replaceChar(text, '\\', '\n');
		helpScroll = 0;
		busyFlag = 1;
		// Keeps the screen that was open before help, so reopening help while it is already shown
		// does not overwrite the return target with 25 itself.
		if (prevScreen != 25)
			prevScreen = screenState;
		screenState = 25;
	}

	private void addQuestMessage(String text) {
		String text2 = splitAndAppend(text, '+', "|");
		GameEvent event = new GameEvent(text2);
		pendingEvents.addElement(event);
		dialogText2 = null;
		busyFlag = 1;
	}

	private void addTextMessage(int scriptId, String text, int pos, int type) {
		if (dialogText2 == null)
			dialogText2 = Fighter.data.lookup(0, scriptId);
		String text2 = splitAndAppend(text, '+', "|");
		GameEvent event = null;
		if (dialogText2 == null)
			event = new GameEvent(text2);
		else
			event = new GameEvent(dialogText2, text2, type, pos);
		pendingEvents.addElement(event);
		dialogText2 = null;
		busyFlag = 1;
	}

	private void drawMessages(Graphics g) {
		GameEvent event = null;
		if (pendingEvents == null || pendingEvents.size() == 0)
			return;
		if ((event = (GameEvent) pendingEvents.elementAt(0)) != null) {
			event.draw(g);
			// Starts at 3, so the first three entries of sprites never have their speech ticks
			// reset while a message is showing.
			for (int i = 3; i < sprites.size(); i++) {
				Sprite sprite;
				if ((sprite = (Sprite) sprites.elementAt(i)).kind == 0) {
					Fighter fighter;
					(fighter = (Fighter) sprite).speechTicks = 0;
				}
			}
		}
	}

	public static int parseIntOrDefault(String value) {
		if (value == null || value.equals(""))
			return 0;
		try {
			return Integer.valueOf(value).intValue();
		} catch (Exception e) {
			// Unparsable text yields this sentinel rather than 0, so callers comparing against map
			// ids will not match an empty field by accident; null or "" still gives 0.
			return 9898998;
		}
	}

	public static int absValue(int value) {
		return Math.abs(value);
	}

	private static String[] splitLines(String text, int width) {
		return splitText(text, width, '\n');
	}

	public static String[] splitText(String s, int maxTextWidth, char delimiter) {
		if (maxTextWidth == -1)
			maxTextWidth = 9999;
		if (maxTextWidth == 0)
			maxTextWidth = screenWidth - padding;
		int lineStartIndex = 0, lineEndIndex = 0, tempWidth = 0;
		Vector lines = new Vector();
		s = s + delimiter;
		for (int k = 0; k < s.length(); k++) {
			// A break fires when the accumulated width reaches the limit, before the current
			// character is measured, so a line can run one character past maxTextWidth. A '\n' or
			// '|' break keeps that character at the start of the next line; only the delimiter
			// itself is skipped.
			if (tempWidth >= maxTextWidth
					|| s.charAt(k) == delimiter
					|| s.charAt(k) == '\n'
					|| s.charAt(k) == '|') {
				lines.addElement(new String(s.substring(lineStartIndex, k)));
				lineStartIndex = k;
				if (s.charAt(k) == delimiter)
					lineStartIndex++;
				tempWidth = 0;
			}
			// The marker characters '{', '}' and '#' add no width, so text carrying them is
			// measured by its visible glyphs only.
			if (s.charAt(k) != delimiter
					&& s.charAt(k) != '\n'
					&& s.charAt(k) != '|' && s.charAt(k) != markerChars[0]
					&& s.charAt(k) != markerChars[1]
					&& s.charAt(k) != markerChars[2])
				tempWidth += font.charWidth(s.charAt(k));
		}
		// The input always gets a trailing delimiter, so the last piece is usually empty and is
		// dropped here; with an empty input s becomes just the delimiter, one empty line is
		// produced and then removed, giving a zero-length array.
		s = (String) lines.elementAt(lines.size() - 1);
		if (s.equals("") || s.length() == 0)
			lines.removeElementAt(lines.size() - 1);
		String list[] = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			list[i] = (String) lines.elementAt(i);
		}
		lines.removeAllElements();
		return list;
	}

	public static int randomRange(int min, int max) {
		if (max == 0 || max - min == 0)
			return 0;
		// The result lies in [min, max) for max > min; for example randomRange(3, 6) yields 3, 4
		// or 5. Returns 0 when max is 0, even if min is nonzero.
		return Math.abs(random.nextInt() % (max - min)) + min;
	}

	public static int stringPixelWidth(String s) {
		if (s == null)
			return 0;
		return font.stringWidth(s);
	}

	private void startIntro() {
		exitRequested = false;
		introTicks = 0;
		introOffset = 0;
		introActive = true;
		busyFlag = 1;
		prevScreen = screenState;
		screenState = 15;
	}

	private void drawIntro(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Once finished, control returns to the screen stored by startIntro; the rest still draws
		// this frame.
		if (introFinished) {
			screenState = prevScreen;
			busyFlag = 0;
		}
		String lines[] = splitLines(dialogTitle, screenWidth - padding * 3);
		if (introActive) {
			introTicks += 2;
			if (exitRequested) {
				introOffset -= 3;
				if (introOffset < 0) {
					introFinished = true;
					introActive = false;
				}
			} else {
				introOffset += 3;
			}
			int sy = (screenHeight >> 1) - introOffset - 20;
			g.setColor(0xffffff);
			g.fillRect(-1, sy, screenWidth + 2, introOffset * 3);
			g.setClip(0, sy + 3, screenWidth, introOffset * 3 - 5);
			// The banner stops growing at twice the font size, and the text then scrolls upward by
			// introTicks until all lines have passed, which sets exitRequested.
			if (introOffset > fontSize * 2) {
				introOffset = fontSize * 2;
				g.setColor(0xffff00);
				for (int i = 0; i < lines.length; i++) {
					int sx = font.stringWidth(lines[i]);
					sx = screenWidth - sx >> 1;
					drawOutlinedText(g, lines[i], sx, sy + introOffset * 4
							- fontSize - introTicks + (fontSize + 2) * i,
							16575715, 5310036);
				}
				if (introTicks >= introOffset * 3 + (fontSize + 2) * lines.length) {
					exitRequested = true;
				}
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (!introFinished)
			g.drawString("Skip", screenWidth - (padding + 2) * 2, screenHeight
					- fontSize - (fontSize / 2), 0);
	}

	/**
	 * Runs only for a target whose hp has reached zero or below. A role-1 enemy plays its death
	 * animation, scatters drops by speechKind, grants experience, and counts down the
	 * remaining-enemy counter cameraY; any dead target also advances kill-count quests.
	 */
	public final void applyExperience(Fighter target) {
		if (target == null || target.hp > 0)
			return;
		target.dead = true;
		if (target.role == 1) {
			if (target.yOffset == 0)
				target.yOffset = -10;
			target.lungeDist = 7;
			target.liftStep = 25;
			target.liftCount = 0;
			target.liftMax = 5;
			target.deathFrames = 5;
			target.action = 4;
			target.setHpForLevel(target.level + 6);
			int cars = 0;
			switch (target.speechKind) {
			case 0: {
				int count = randomRange(3, 6);
				for (int i = 0; i < count; i++) {
					if (rollChance(100, 30)) {
						// Each successful roll drops an equal share of cooldown plus 10%; with
						// cooldown 100 and count 4 that is 110 / 4 = 27 per drop, plus 0..3.
						cars = target.cooldown + percentOf(target.cooldown, 10);
						cars = cars / count;
						spawnDrops(-(cars + randomRange(0, 4)), target.x, target.y);
					}
					if (rollChance(100, 10))
						spawnDrops(target.reach, target.x, target.y);
				}
				break;
			}
			case 1: {
				int count = randomRange(5, 11);
				for (int i = 0; i < count; i++) {
					if (rollChance(100, 50)) {
						cars = target.cooldown + percentOf(target.cooldown, 10);
						cars = cars / count;
						spawnDrops(-(cars + randomRange(1, 6)), target.x, target.y);
					}
					if (rollChance(100, 15))
						spawnDrops(target.reach, target.x, target.y);
				}
				break;
			}
			case 2: {
				int count = randomRange(8, 15);
				for (int i = 0; i < count; i++) {
					if (rollChance(100, 70)) {
						// Unlike cases 0 and 1, only the 10% bonus is divided by count here, so
						// each drop is roughly the full cooldown: 100 + 10 / 10 = 101 with count
						// 10.
						cars = target.cooldown + percentOf(target.cooldown, 10) / count;
						spawnDrops(-(cars + randomRange(5, 10)), target.x, target.y);
					}
					if (rollChance(100, 20))
						spawnDrops(target.reach, target.x, target.y);
				}
				// Rolls 0..4 out of 1000, a 0.5% chance of an extra drop with an id in 178..202.
				if ((cars = randomRange(0, 1000)) < 5)
					spawnDrops(randomRange(178, 203), target.x, target.y);
				break;
			}
			case 3: {
				int count = randomRange(12, 18);
				for (int i = 0; i < count; i++) {
					if (rollChance(100, 80)) {
						cars = target.cooldown + percentOf(target.cooldown, 10);
						spawnDrops(-(cars + randomRange(5, 10)), target.x, target.y);
					}
				}
				int drops[];
				if ((drops = Effect2.getDropTable(target.reach)) != null) {
					if (rollChance(100, 20))
						spawnDrops(cars = randomRange(0, drops.length), target.x, target.y);
				}
				break;
			}
			}
			if (buyCounts != null && buyCounts[2] == 1) {
				party[0].stamina += target.stamina * 2;
				messageBox.add("Value of Exp Increase"
						+ (target.stamina * 2));
				expGained += target.stamina / 2;
			} else {
				party[0].stamina += target.stamina;
				messageBox.add("Value of Exp Increase" + target.stamina);
				expGained += target.stamina / 3;
			}
			// cameraY counts live role-1 enemies; the spawn methods increment it and each kill
			// here decrements it. When it reaches zero, the level counter advances or the matching
			// cache entry is marked cleared.
			cameraY--;
			if (cameraY <= 0) {
				if (currentMap != null) {
					cars = getVar("level");
					int states = getVar("levelmax");
					cars++;
					setVar("level", cars);
					if (cars >= states)
						debugMode = true;
					else
						runScript(currentMap);
				} else {
					for (int i = 0; i < cacheList.size(); i++) {
						String data[];
						if ((data = (String[]) cacheList.elementAt(i)) != null) {
							int sceneId = parseIntOrDefault(data[1]);
							if (currentMapId == sceneId && !eventFlags[i].equals("1")) {
								// A flag of "2" becomes "3" and any other value becomes "1"; the
								// value is written back into data[2] so the cache entry reflects
								// it.
								if (eventFlags[i].equals("2"))
									eventFlags[i] = "3";
								else
									eventFlags[i] = "1";
								data[2] = eventFlags[i];
								cacheList.setElementAt(data, i);
								for (int j = 0; j < sprites.size(); j++) {
									Sprite sprite;
									if ((sprite = (Sprite) sprites
											.elementAt(j)).kind == 0) {
										Fighter fighter;
										if ((fighter = (Fighter) sprite).type == 10)
											fighter.canAct = true;
									}
								}
								break;
							}
						}
					}
				}
			}
			target.setEvent(7);
		} else if (target.role == 11 || target.role == 6) {
			target.facing = 2;
			target.attackStep = 0;
			target.hitPhase = 0;
		}
		if (Registry.hooks.size() <= 0) {
			return;
		}

		for (int i = 0; i < Registry.hooks.size(); i++) {
			int hook[] = (int[]) Registry.hooks.elementAt(i);
			int id = hook[0];
			int monsterType = Registry.table.getValue(id, 2);
			int goal = Registry.table.getValue(id, 3);
			String desc = Registry.table.lookup(0, id);
			int state = Registry.getState(id);
			// Only quests in state 1 count kills; reaching the goal moves the quest to state 2 so
			// later kills are ignored.
			if (target.type == monsterType && state == 1) {
				int progress = Registry.getCount(id);
				Registry.setCount(id, progress + 1);
				MessageBox2.add(desc + "" + (progress + 1) + "/"
						+ goal, 7863838);
				if (Registry.getCount(id) >= goal) {
					MessageBox2.add(desc + "Done!", 7863838);
					Registry.complete(id, 2);
				}
			}
		}
	}

	/**
	 * True with probability chance/total; rollChance(100, 30) succeeds when randomRange(0, 100)
	 * gives 0..29, about 30%.
	 */
	private static boolean rollChance(int total, int chance) {
		if (randomRange(0, total) < chance)
			return true;
		return false;
	}

	private static void spawnDrops(int drops, int x, int y) {
		Effect drop;
		(drop = new Effect("/arm", 0)).x = x;
		drop.y = y;
		drop.type = 6;
		drop.play(drops);
		addMapObject(drop);
	}

	public final void hideNotify() {
		// Stores the current state in scrollOffset before switching to the paused state 29; the
		// check on 29 keeps a second notification from overwriting the saved state with 29.
		if (XMidlet.midlet != null && screenState != 29) {
			scrollOffset = screenState;
			screenState = 29;
			if (bgmPlayer != null)
				bgmPlayer.pause();
		}
	}

	public final void showNotify() {
	}
}
