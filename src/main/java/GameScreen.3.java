import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	static final String[] tabNames = {"Status", "Item", "Skills", "Task", "System"};
	static final String[] menuItems = {"Back to Game", "Back to Town", "Save Game", "Game Setup", "Game Help", "Back to Menu"};

	static Menu itemMenu;

	static Menu gameMenu;

	static Menu upgradeMenu;

	static Menu confirmMenu2;

	static Menu helpPanel;

	static Menu gameWorld;

	static Menu dialogWidget;

	static Menu equipMenu;

	static Dialog centerPanel;

	static Dialog rightPanel;
	static Image barImage;
	static Image digitSheet;
	static Image digitFont;
	static Image iconImage;

	static Vector sprites = new Vector();
	static Vector itemList = new Vector();
	static byte screenState;
	static int animTimer;
	static Fighter[] party = new Fighter[3];

	static Effect2[] effects = new Effect2[10];

	static boolean autoPlay;
	static MusicPlayer bgmPlayer;

	static int gold;
	static Sprite portraitSprite;
	static Sprite menuSprite;
	Sprite armSheet;
	Image backImage;
	static int selectedIndex = -1;

	static byte animStep;
	static int damageTotal;
	static boolean castingSpell;
	static boolean mapLoaded;
	static int gainTimer;
	static int gainAmount;
	static int[] classIds;
	static int skillPoints;

	int cursorSlot;

	static int lastKey = -1;

	static int screenWidth = canvasWidth;
	static int battleTurn = -1;
	String currentPath = "";
	static boolean iconVisible;
	static boolean fadeActive;
	static byte fadeTimer;
	MessageBox dialogBox;
	int pendingAction = -1;
	Menu buyMenu2;
	static Vector boxList = new Vector();

	private void paintParty(Graphics graphics) {
		if (menuSprite != null) {
			if (gameWorld != null) {
				Fighter fighter = (Fighter)sprites.elementAt(selectedIndex);
				gameWorld.paintFighter(graphics, fighter);
				int centerX = canvasWidth / 2;
				int centerY = canvasHeight / 2;
				int menuSel = gameWorld.selected;
				menuSprite.setAction(11);
				menuSprite.paint(graphics, centerX, centerY);
				Rect gameWorldBounds = menuSprite.getPartRect(40);
				drawText(graphics, digitFont, "" + gold, gameWorldBounds.x + gameWorldBounds.width + centerX + 1, gameWorldBounds.y + centerY + 5, 5, 0);

				for (int i = 0; i < boxList.size(); i++) {
					Effect2 item;
					if ((item = (Effect2) boxList.elementAt(i)) != null) {
						Rect borderBounds = menuSprite.getPartRect(41 + i);
						Rect imgRect = armSheet.getImageRect(item.iconId);
						short imgWidth = 0, imgHeight = 0;
						if (imgRect != null) {
							imgWidth = imgRect.width;
							imgHeight = imgRect.height;
						}
						armSheet.drawFrame(graphics, centerX + borderBounds.x + (borderBounds.width - imgWidth) / 2,
								centerY + borderBounds.y + (borderBounds.height - imgHeight + 2) / 2, item.iconId, 0);
						if (item.grade == 2)
							drawImageClipped(graphics, iconImage, centerX + borderBounds.x + 4, centerY + borderBounds.y + 3, 16, 16, 0, 1);
						if (item.grade == 3)
							drawImageClipped(graphics, iconImage, centerX + borderBounds.x + 4, centerY + borderBounds.y + 3, 16, 16, 1, 1);
						if (item.grade > 3)
							drawImageClipped(graphics, iconImage, centerX + borderBounds.x + 4, centerY + borderBounds.y + 3, 16, 16, animTimer % 2, 1);
						if (menuSel == i) {
							graphics.drawImage(backImage, centerX + borderBounds.x - 3 + 12, centerY + borderBounds.y - 3 + 12 + animTimer % 2, 0);
							borderBounds = menuSprite.getPartRect(59);
							// Same deferred pattern as the bag: the frame that finds no info box
							// builds it, and later frames paint it.
							if (Effect2.infoBox != null) {
								Effect2.infoBox.paint(graphics, centerX + borderBounds.x + 2, centerY + borderBounds.y + 2);
							} else {
								item.buildInfo(100, 0);
								Effect2.infoBox.layout(true, 100, 62);
							}
						}
					}
				}

				if (buyMenu2 != null) {
					buyMenu2.paint(graphics);
				}
			}
		}
	}

	private void paintMenuScreen(Graphics graphics) {
		// The menu is not painted at all while any event is queued.
		if(EventQueue.events.size() > 0){
			return;
		}
		
		if (menuSprite != null && itemMenu != null && menuSprite.frameData != null) {
			int centerX = canvasWidth / 2;
			int centerY = canvasHeight / 2;
			int tab = itemMenu.selected + 1;
			menuSprite.setAction(tab);
			menuSprite.paint(graphics, centerX, centerY);
			// Switching tabs drops the widgets owned by other tabs so they are rebuilt fresh when
			// their tab returns.
			if (tab != 5 && gameMenu != null) {
				gameMenu = null;
			}

			if (tab != 3) {
				// cursorSlot is reset to 1 on every tab other than Skills, so the skill cursor
				// starts on the first class when the tab is reopened.
				cursorSlot = 1;
			}

			if (tab != 4 && centerPanel != null) {
				centerPanel = null;
			}

			if (tab != 2 && confirmMenu2 != null) {
				confirmMenu2 = null;
			}

			Object selectedObject = null;
			Rect bounds;
			switch (tab) {
			case 1 :
				bounds = menuSprite.getPartRect(63);
				drawText(graphics, barImage, "" + party[0].level, centerX + bounds.x + bounds.width + 3, centerY + bounds.y, 10, 0);
				bounds = menuSprite.getPartRect(54);
				drawText(graphics, digitFont, "" + party[0].hp + "/" + party[0].maxHp, centerX + bounds.x + bounds.width + 3, centerY + bounds.y, 5, 0);
				bounds = menuSprite.getPartRect(55);
				drawText(graphics, digitFont, "" + party[0].mp + "/" + party[0].maxMp, centerX + bounds.x + bounds.width + 3, centerY + bounds.y, 5, 0);
				bounds = menuSprite.getPartRect(56);
				drawText(graphics, digitFont, "" + party[0].exp + "/" + calcExpNeeded(party[0]), centerX + bounds.x + bounds.width + 3, centerY + bounds.y, 5, 0);
				
				bounds = menuSprite.getPartRect(57);
				drawText(graphics, digitFont, "" + party[0].attack, centerX + bounds.x + bounds.width + 3, centerY + bounds.y, 5, 0);
				bounds = menuSprite.getPartRect(58);
				drawText(graphics, digitFont, "" + party[0].defense, centerX + bounds.x + bounds.width + 3, centerY + bounds.y, 5, 0);
				bounds = menuSprite.getPartRect(59);
				drawText(graphics, digitFont, "" + party[0].magic, centerX + bounds.x + bounds.width + 3, centerY + bounds.y, 5, 0);
				bounds = menuSprite.getPartRect(60);
				drawText(graphics, digitFont, "" + party[0].resistance, centerX + bounds.x + bounds.width + 3, centerY + bounds.y, 5, 0);
				bounds = menuSprite.getPartRect(61);
				drawText(graphics, digitFont, "" + party[0].speed, centerX + bounds.x + bounds.width + 3, centerY + bounds.y, 5, 0);
				bounds = menuSprite.getPartRect(62);
				drawText(graphics, digitFont, "" + party[0].luck, centerX + bounds.x + bounds.width + 3, centerY + bounds.y, 5, 0);
				break;
			case 2 :
				if(armSheet == null){
					armSheet = new Sprite("/arm.png", "/arm.act", 0);
				}
				
				bounds = menuSprite.getPartRect(35);
				party[0].drawPose(graphics, centerX + bounds.x, centerY + bounds.y + 60, animTimer % 4, party[0].frameData);
				
				for (int slot = 0; slot < effects.length; slot++) {
					Effect2 equipped;
					if ((equipped = effects[slot]) != null) {
						Rect slotRect = menuSprite.getPartRect(61 + slot);
						Rect _rect = armSheet.getImageRect(equipped.iconId);
						short imgWidth = 0, imgHeight = 0;
						if (_rect != null) {
							imgWidth = _rect.width;
							imgHeight = _rect.height;
						}
						armSheet.drawFrame(graphics, centerX + slotRect.x + (slotRect.width - imgWidth) / 2,
								centerY + slotRect.y + (slotRect.height - imgHeight + 2) / 2, equipped.iconId, 0);
						if (equipped.grade == 2)
							drawImageClipped(graphics, iconImage, centerX + slotRect.x + 4, centerY + slotRect.y + 3, 16, 16, 0, 1);
						if (equipped.grade == 3)
							drawImageClipped(graphics, iconImage, centerX + slotRect.x + 4, centerY + slotRect.y + 3, 16, 16, 1, 1);
						if (equipped.grade > 3)
							drawImageClipped(graphics, iconImage, centerX + slotRect.x + 4, centerY + slotRect.y + 3, 16, 16, animTimer % 2, 1);
					}
				}
				
				if(confirmMenu2 == null){
					openSellMenu(itemMenu, "0+1+2+3+4+5+6+7+8+9+10+11+12+13");
				}
				
				if (menuSprite != null) {
					Rect goldRect = menuSprite.getPartRect(42);
					drawText(graphics, digitFont, "" + gold, centerX + goldRect.x + goldRect.width + 1, centerY + goldRect.y + 5, 5, 0);
				}
				
				if (confirmMenu2 != null) {
					// The bag shows 18 items; once the cursor passes them it scrolls by rows of 6
					int firstItem = 0;
					if (confirmMenu2.selected >= 18) {
						// Example: selected 18 gives ((18-18)/6+1)*6 = 6, so items 6..23 show;
						// selected 24 gives first item 12. Below 18 the first page starts at 0.
						firstItem = ((confirmMenu2.selected - 18) / 6 + 1) * 6;
					}

					int lastItem = firstItem + 18;
					// Clamped to the list size so elementAt never reads past the end of a short
					// bag.
					if (itemList.size() < lastItem) {
						lastItem = itemList.size();
					}

					if(lastItem > itemList.size()){
						lastItem = itemList.size();
					}
					
					for (int index = firstItem; index < lastItem; index++) {
						
						Effect2 item;
						if ((item = (Effect2)itemList.elementAt(index)) != null) {
							// The part index is relative to the first visible item, so parts
							// 43..60 cover the 18 visible bag cells.
							Rect itemRect = menuSprite.getPartRect(43 + (index - firstItem));
							Rect _rect = armSheet.getImageRect(item.iconId);
							short imgWidth = 0, imgHeight = 0;
							if (_rect != null) {
								imgWidth = _rect.width;
								imgHeight = _rect.height;
							}
							armSheet.drawFrame(graphics, centerX + itemRect.x + (itemRect.width - imgWidth) / 2,
									centerY + itemRect.y + (itemRect.height - imgHeight + 2) / 2, item.iconId, 0);
							if (item.grade == 2)
								drawImageClipped(graphics, iconImage, centerX + itemRect.x + 4, centerY + itemRect.y + 3, 16, 16, 0, 1);
							if (item.grade == 3)
								drawImageClipped(graphics, iconImage, centerX + itemRect.x + 4, centerY + itemRect.y + 3, 16, 16, 1, 1);							
							if (item.grade > 3)
								drawImageClipped(graphics, iconImage, centerX + itemRect.x + 4, centerY + itemRect.y + 3, 16, 16, animTimer % 2, 1);
							
							drawText(graphics, digitFont, "" + item.count, centerX + itemRect.x + 2, centerY + itemRect.y + 3, 5, 0);
						}
					}
					
					if (confirmMenu2 != null && screenState == 13) {
						// Only drawn in state 13; the selected index must be a valid itemList
						// index here, since elementAt throws otherwise.
						Effect2 selectedItem = (Effect2)itemList.elementAt(confirmMenu2.selected);
						Rect cursorRect = menuSprite.getPartRect(43 + (confirmMenu2.selected - firstItem));
						int cursorX = centerX + cursorRect.x + 10;
						int cursorY = centerY + cursorRect.y + 30;
						graphics.drawImage(backImage, cursorX, cursorY - 20 + animTimer % 2, 0);
						drawMenuPanel(graphics, centerX - 65 - 3, cursorY - 3, 137, 105);
						cursorRect = menuSprite.getPartRect(60);
						// The info box is painted from the second frame on; the first frame only
						// builds and lays it out, so nothing shows for one frame.
						if (Effect2.infoBox != null) {
							Effect2.infoBox.paint(graphics, centerX - 65, cursorY);
						} else {
							selectedItem.buildDetail(130);
							Effect2.infoBox.layout(true, 130, 100);
						}
					}
					
					if (helpPanel != null && screenState == 8) {
						Effect2 equippedItem = effects[helpPanel.selected];
						Rect cursorRect = menuSprite.getPartRect(61 + helpPanel.selected);						
						int cursorX = centerX + cursorRect.x + 10;
						int cursorY = centerY + cursorRect.y + 30;
						graphics.drawImage(backImage, cursorX, cursorY - 20 + animTimer % 2, 0);
						// The detail panel for an equipped slot is drawn 130 pixels above the
						// cursor instead of below it.
						cursorY -= 130;
						if (equippedItem != null) {
							drawMenuPanel(graphics, centerX - 65 - 3, cursorY - 3, 137, 105);
							
							if (Effect2.infoBox != null) {
								Effect2.infoBox.paint(graphics, centerX - 65, cursorY);
							} else {
								equippedItem.buildDetail(130);
								Effect2.infoBox.layout(true, 130, 100);
							}

						}

					}

					break;
				}

				break;
			case 3 :
				
				for(int i = 0; i < 10; i++){
					Rect loc1 = menuSprite.getPartRect(48 + i);					
					if (screenState == 12) {
						if(cursorSlot - 1 == i && backImage != null){
							graphics.drawImage(backImage, centerX + loc1.x + 5 * 2, centerY + loc1.y + 5 * 2 + animTimer % 2, 0);
						}
					}
				}
				
				bounds = menuSprite.getPartRect(37);
				// cursorSlot is 1-based; classIds is indexed with cursorSlot - 1, so cursorSlot
				// must stay within 1..classIds.length.
				drawText(graphics, digitFont, "" + classIds[cursorSlot - 1], centerX + bounds.x + bounds.width + 5, centerY + bounds.y, 5, 0);

				int panelX = 0;

				// Built once, for the first class; the panel starts hidden.
				if (rightPanel == null) {
					Rect anchor = menuSprite.getPartRect(63);
					byte firstClass = 1;
					cursorSlot = firstClass;
					String suffix = Database.skills.getString(0, firstClass - 1);
					String warningMessage = splitAndAppend(Database.skills.getString(1, firstClass - 1), '+', "|");

					panelX = centerX + anchor.x + anchor.width - 5;
					int panelY = centerY + anchor.y + anchor.height - 5;
					
					rightPanel = new Dialog(suffix, warningMessage, panelX, panelY, 180, 170, 0);
					rightPanel.shown = false;
					
					String spssss = "{1" + classIds[firstClass - 1] + "Class}" + "|";
					String nameString = "{" + suffix + "}";
					spssss = nameString + spssss + warningMessage;														
					dialogBox = new MessageBox(spssss, 100 - textMargin);
				}

				if (dialogBox != null) {
					Rect blankBoard = menuSprite.getPartRect(62);
					// Scrolling layout is used only when the text is taller than the board part.
					if (dialogBox.height > blankBoard.height) {
						dialogBox.layout(true, 100, blankBoard.height - lineSpacing / 2);
					} else {
						dialogBox.layout(false, 100, blankBoard.height - lineSpacing / 2);
					}

					dialogBox.paint(graphics, centerX + blankBoard.x + textMargin / 4, centerY + blankBoard.y + textMargin / 4);
				}

				bounds = menuSprite.getPartRect(65);
				drawText(graphics, barImage, "" + skillPoints, centerX + bounds.x + bounds.width + 5 - 4, centerY + bounds.y, 10, 0);


				if (upgradeMenu != null) {
					upgradeMenu.paint(graphics);
				}

				// Returns instead of breaking; no shared painting follows the switch.
				return;

			case 4 :

				// The task list is built only when at least one task exists; with no tasks,
				// equipMenu stays null and no rows are drawn.
				if (equipMenu == null && Registry.tasks.size() > 0) {
					String[] taskNames = Registry.getTaskNames();
					equipMenu = new Menu(0, 0, null, taskNames, 0);
					if (equipMenu != null) {
						equipMenu.x = (canvasWidth - equipMenu.width) / 2;
						equipMenu.y = (canvasHeight - equipMenu.height) / 2;
						equipMenu.itemHeight = (byte)(fontHeight + fontHeight / 4);
						equipMenu.popup = false;
					}
				}

				if (equipMenu != null) {
					for (int i = 0; i < equipMenu.items.length; i++) {
						int taskIndex = Registry.table.indexOf(equipMenu.items[i]);
						switch (Registry.getStatus(taskIndex)) {
							case 1 :
								graphics.setColor(0xFFFFFF);
								break;
							case 2 :
								graphics.setColor(0x00FF00);
						}

						Rect row = menuSprite.getPartRect(52 + i);
						graphics.drawString(equipMenu.items[i], centerX + row.x + row.width, centerY + row.y, 0);
						taskIndex = Registry.table.indexOf(equipMenu.items[i]);
						switch (Registry.table.getValue(taskIndex, 6)) {
							case 0 :
								menuSprite.drawFrame(graphics, centerX + row.x - 30, centerY + row.y, 1, 0);
								break;
							case 1 :
								menuSprite.drawFrame(graphics, centerX + row.x - 30, centerY + row.y, 74, 0);
								break;
							default :
								break;
						}

						if (equipMenu.selected == i) {
							if (backImage == null) {
								backImage = loadImage("/index.png");
							}

							if (screenState == 31 && backImage != null) {
								graphics.drawImage(backImage, centerX + row.x + 5 * 2, centerY + row.y + 5 * 2 + animTimer % 2, 0);
							}
						}
					}

					// Assumes equipMenu.selected is a valid index into items.
					int status = Registry.getStatus(Registry.table.indexOf(equipMenu.items[equipMenu.selected]));
					Rect statusRect = menuSprite.getPartRect(51);
					String statusText = "";
					switch (status) {
						case 1 :
							statusText = "Unfinished";
							break;
						case 2 :
							statusText = "Complete";
					}

					graphics.drawString(statusText, centerX + statusRect.x + statusRect.width, centerY + statusRect.y, 0);
				}

				if (centerPanel != null) {
					centerPanel.paint(graphics);
				}
				break;

			case 5 :
								
				if (gameMenu == null && menuSprite != null) {
					bounds = menuSprite.getPartRect(33);
					int menuOffset = 0;
					// The 140-pixel block is split evenly over the entries: 140 / 6 gives 23
					// pixels per row.
					gameMenu = new Menu(0, 0, null, menuItems, 140 / menuItems.length);
					if (gameMenu != null) {
						gameMenu.width = 140;
						gameMenu.x = (canvasWidth - gameMenu.width) / 2;
						gameMenu.y = centerY + bounds.y + 3;
						gameMenu.itemHeight = (byte)(140 / gameMenu.items.length);
						gameMenu.popup = false;
					}
				}

				if (gameMenu != null) {
					gameMenu.paint(graphics);
				}
			}

		}
	}

	private static void openQuestPanel() {
		if (Registry.tasks.size() > 0) {
			String[] taskNames = Registry.getTaskNames();
			equipMenu = new Menu(0, 0, null, taskNames, 0);
			equipMenu.popup = true;
			// The popup remembers the current state so closing it can return there; state 31 is
			// the task-list state.
			equipMenu.returnState = screenState;
			screenState = 31;
		}
	}

	private static void drawSplash(Graphics graphics) {
		// Shows the gain amount once per frame while gainTimer counts down; when it runs out, the
		// sprite and amount are cleared.
		if (gainTimer > 0 && portraitSprite != null) {
			gainTimer--;
			String valueString = "" + gainAmount;
			portraitSprite.setAction(0);
			portraitSprite.restart();
			portraitSprite.scale = 100;
			int splashX = 40;
			int splashY = 90;
			portraitSprite.paint(graphics, splashX, splashY);
			drawText(graphics, digitSheet, valueString, splashX + 25, splashY - 14, 25, 0);
			if (gainTimer <= 0) {
				portraitSprite.frameCounter = 0;
				gainAmount = 0;
			}

		}
	}

	// Slides the leader's portrait in from the right edge, holds it, then slides it back out
	private void paintSlide(Graphics graphics) {
		// Nothing is drawn outside a slide (battleTurn -1) or while the leader is in state 16, the
		// state the slide leaves it in.
		if (battleTurn != -1) {
			if (party[0].state == 16) {
				return;
			}
		} else {
			return;
		}

		if (party[0] != null && party[0].portrait != null) {
			// lastKey doubles as the slide step; -1 means no slide in progress, so the first step
			// is half the portrait width.
			if (lastKey == -1) {
				lastKey = party[0].portrait.getWidth() / 2;
			}
			int x = screenWidth;
			int y = canvasHeight - party[0].portrait.getHeight();
			graphics.drawImage(party[0].portrait, x, y, 0);
			iconVisible = true;
			switch (battleTurn) {
				case 1 :
					pendingAction = 0;
					// Phase 1 slides the portrait left by a fixed step until its right edge
					// reaches the canvas edge, then starts a 5-tick fade hold.
					screenWidth -= lastKey;
					if (screenWidth <= canvasWidth - party[0].portrait.getWidth()) {
						screenWidth = canvasWidth - party[0].portrait.getWidth();
						lastKey = 5;
						fadeActive = true;
						fadeTimer = 5;
						battleTurn = 2;
					}
					break;
				// Phase 2 waits for fadeTimer, counted down elsewhere, to reach zero before
				// sliding out.
				case 2 :
					
					pendingAction = -1;
					if (fadeTimer <= 0) {
						battleTurn = 3;
					}
					break;
				case 3 :
					// Phase 3 slides right with a doubling step, e.g. 5, 10, 20, 40, so the exit
					// speeds up.
					screenWidth += lastKey;
					lastKey *= 2;
					// The slide only ends once the leader has no queued actions; until then the
					// portrait keeps moving off-screen.
					if (screenWidth >= canvasWidth && party[0].actionCount == 0) {
						// Resetting lastKey to -1 and screenWidth to canvasWidth restores the
						// starting state for the next slide.
						lastKey = -1;
						screenWidth = canvasWidth;
						battleTurn = -1;
						mapLoaded = false;
						party[0].actions.removeAllElements();
						party[0].ready = true;
						party[0].state = 16;
						party[0].frameCounter = 0;
						setDialogOpen(false);
						iconVisible = false;
					}
			}

		}
	}

	private static void advancePhase() {
		if (castingSpell) {
			damageTotal++;
			// After 12 casting ticks the screen shakes, with strength 1 up to tick 23 and strength
			// 2 from tick 24 on.
			if (damageTotal > 12) {
				if (damageTotal < 24) {
					startShake(1, 1);
				} else {
					startShake(1, 2);
				}

			}
		} else {
			// Step 1 advances to step 2 only once, restarting the leader's animation.
			if (animStep == 1) {
				party[0].frameCounter = 0;
				animStep = 2;
			}

		}
	}

	private void loadSave(String path) {
		if (bgmPlayer == null) {
			return;
		}

		// The old player is stopped and closed before the new one is made, so two players never
		// hold audio at once.
		bgmPlayer.stop();
		bgmPlayer.player.close();
		bgmPlayer.player = null;
		bgmPlayer = null;
		bgmPlayer = new MusicPlayer(path);
		bgmPlayer.play();
		this.currentPath = path;
	}

	private void switchSaveIfReady(String path) {
		// Nothing happens when the path is already playing or auto play is off.
		if (currentPath != null && currentPath.equals(path)) {
			return;
		}

		if (!autoPlay) {
			return;
		}

		loadSave(path);
	}

	private void useBoxItem(Fighter chest) {
		int boxFlag;
		// The chest's extra field is the flag id; flag 0 means already opened.
		if (getFlag(boxFlag = chest.extra) == 0) {
			addMessage("Box Empty", 10);
		} else {
			// A frameIndex of 0 or less means no key is needed; a positive value is the id of the
			// key item required.
			if (chest.frameIndex <= 0) {
				String[] rewards = splitText(chest.label, 9999, '*');

				int delay;
				for (int i = 0; i < rewards.length; i++) {
					int reward;
					String name;
					// Negative reward entries are gold amounts and non-negative ones are item ids;
					// "*" separates entries.
					if ((reward = parseIntOrDefault(rewards[i])) < 0) {
						setGold(reward = absValue(reward));
						addMessage("Received Money" + reward, 10);
					} else {
						addItem(reward);
						name = Effect2.names.getString(0, reward);
						delay = 10;
						
						addMessage("Obtained" + name, delay);
					}
				}

				// The flag is cleared only after all rewards are granted, which marks the box
				// empty.
				setFlag(boxFlag, 0);
				chest.facing = 1;
			} else {
				Effect2 key = new Effect2(chest.frameIndex);
				// The key must be held (count above 0); without it nothing is granted and the flag
				// is left set.
				if (findItemValue(chest.frameIndex) > 0) {
					String name = key.name;
					addMessage("Use" + name, 10);
					String[] rewards = splitText(chest.label, 9999, '*');
					int delay;
					for (int i = 0; i < rewards.length; i++) {
						int reward;
						if ((reward = parseIntOrDefault(rewards[i])) < 0) {
							setGold(reward = absValue(reward));
							addMessage("Received Money" + reward, delay = 10);
						} else {
							addItem(reward);
							name = Effect2.names.getString(0, reward);
							delay = 10;
							
							addMessage("Obtained" + name, delay);
						}
					}

					setFlag(boxFlag, 0);
					chest.facing = 1;
				} else {
					addMessage("Lack of" + key.name, 10);
				}

			}
		}
	}

	
}
