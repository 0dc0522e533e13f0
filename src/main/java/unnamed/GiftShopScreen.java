/*
 * Runs a shop menu shown while the game is in state 45, where menu pages list free rewards and
 * items paid for by text message. tick calls logic and then update each frame: update runs once
 * per entry while game.ready is false, loading the menu image and building the first description
 * popup, and after it sets ready, logic handles keys and render draws. A purchase moves through
 * smsStatus in tick, which calls the purchase service, counts multi-message items in levelData and
 * applies the reward after a short countdown. Menu position lives in game.resources (menuPage,
 * cursorY, cursorX) and is put back from the saveState snapshot when the shop is left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameMIDlet;

public final class GiftShopScreen extends BaseScreen
{
	/**
	 * Description panel that showDescription rebuilds on every cursor or page change; its done
	 * flag decides whether confirm can start a purchase and which soft-key labels render draws.
	 */
	public TextPanel popup = null;

	/**
	 * Indexed by the values in optionIndices. logic matches three of these names as strings to
	 * choose the free-reward branch, so renaming them changes behaviour.
	 */
	public String[] itemNames = { "仙宫赠礼", "财神降临", "福神降临", "正版验证", "死亡复活", "驾鹤飞行", "聊表寸心", "礼尚往来", "倾情奉献", "大 财 神",
			"大 福 神" };

	/**
	 * Parallel to itemNames. loadItemTexts replaces it when feeMode parses to 0 or 1.
	 */
	public String[] itemDescriptions = { "有意想不到的大礼<2免费赠送>，快来看看吧",

	"漫天撒钱，让成仙之路更加轻松",

	"提升人物等级，让战斗更加轻松",

	"想知道吕洞宾成仙道路上的种种奇遇吗？只需支付信息费2元，需发送1条短信，2元/条(不含通信费)，左软键确认发送，右软键返回，是否发送信息？",

	"所有队友立刻复活，同时升一级，并立刻获得5000金，只需支付信息费2元，需发送1条短信，2元/条(不含通信费)，左软键确认发送，右软键返回，是否发送信息?",

	"想驾鹤游览祖国大好河山吗？只需支付信息费2元，需发送1条短信，2元/条(不含通信费)，在今后的成仙道路上时时有翩翩白鹤伴随。左软键确认发送，右软键返回，是否发送信息？",

	"只要您消费<2满4元>，立刻获得<2五个防暴丸（永久增加2点物防）和一个老君仙丹（永久增加1点技能）>。",

	"只要您消费<2满8元>，立刻获得<2十个暴力丸（永久增加2点物攻）和两个老君仙丹（永久增加1点技能）>。",

	"只要您消费<2满10元>，立刻获得<2十个老君仙丹（永久增加1点技能）和最好的暴击戒指（暴击率增加50%）>。",

	"立即获得30000金，只需支付信息费4元，需发送2条短信，2元/条(不含通信费)，左软键确认发送，右软键返回，是否发送信息?",

	"所有队友全部升5级，只需支付信息费2元，需发送1条短信，2元/条(不含通信费)，左软键确认发送，右软键返回，是否发送信息?" };

	/**
	 * One row per menu page, listing the itemNames index shown on each cursor row. A row's length
	 * sets the option count and picks the layout row in optionOffsets, e.g. page 4 shows items 6,
	 * 7 and 8.
	 */
	public byte[][] optionIndices = { { 0, 1, 2 }, { 3 }, { 4 }, { 5 }, { 6, 7, 8 }, { 9 }, { 10 } };

	/**
	 * Same shape as optionIndices: a value of 0 or more is the page that confirm opens (page 0 row
	 * 1 opens page 5), and -1 marks an item bought on confirm. The -2 row on page 4 is never read,
	 * because those three items are caught by name earlier in logic.
	 */
	public byte[][] nextMenuIndices = { { 4, 5, 6 }, { -1 }, { -1 }, { -1 }, { -2, -2, -2 }, { -1 }, { -1 } };

	// per item: spent amount added, messages required, message counter slot
	public byte[][] purchaseInfo = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 2, 1, 3 }, { 2, 1, 4 },
			{ 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 2, 2, 9 }, { 2, 1, 11 } };

	/**
	 * Parent-page row remembered when a sub-page opens, so the back key returns the cursor to it.
	 */
	private byte returnCursor = 0;

	/**
	 * This field and the next two hold the menu position captured by saveState and put back by
	 * restoreState.
	 */
	private byte savedMenu = 0;

	private byte savedPage = 0;

	private byte savedCursor = 0;

	/**
	 * When 0, update loads the menu image and leaving the shop releases it again.
	 */
	public byte menuState = 0;

	/**
	 * -1 idle, 0 waiting to confirm the next message of a multi-message item, 1 and 2 queued, 3
	 * failed, 4 to 14 success countdown; reaching 14 applies the item.
	 */
	public byte smsStatus = -1;

	/**
	 * itemNames index of the item being bought; it is passed to the purchase call and selects both
	 * the purchaseInfo row and the reward case in tick.
	 */
	public byte smsType = 0;

	/**
	 * Set to 1 from confirming a paid item until it is cancelled, a failure is dismissed or the
	 * reward is applied; most key branches check it first.
	 */
	private byte purchasePending = 0;

	public GiftShopScreen(MainCanvas variables)
	{
		this.game = variables;
	}

	/**
	 * Index [0] holds text y offsets and [1] frame y offsets, each chosen by option count minus
	 * one and then row. For example, row 2 of a three-option page puts its text at 55+44=99 and
	 * its frame at 124+30=154.
	 */
	public byte[][][] optionOffsets = { { { 14 }, { -1, 29 }, { -16, 14, 44 } }, { { 0 }, { -15, 15 }, { -30, 0, 30 } } };

	public final void render(Graphics g)
	{
		// Nothing is drawn until update has loaded the menu image and built the popup.
		if (!this.game.ready)
			return;
		switch (this.game.state)
		{
			case 45:
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);

				g.setColor(7532799);
				g.fillRect(23, 64, 126, 88);

				GraphicsUtil.drawFrames(g, this.game.resources.screenImages[0], this.game.resources.menuTiles, this.game.resources.menuLayers,
						46, 88, 104, 0);

				g.setColor(2255503);
				g.fillRect(33, 121, 116, 50);
				GraphicsUtil.drawFrames(g, this.game.resources.screenImages[0], this.game.resources.menuTiles, this.game.resources.menuLayers,
						47, 88, 108, 0);

				// The highlighted row gets frame 34 with outlined text; every other row gets frame
				// 33 with plain white centred text.
				int length = this.optionIndices[this.game.resources.menuPage].length;
				for (int position = 0; position < length; position++)
				{
					if (position == this.game.resources.cursorY)
					{
						GraphicsUtil.drawFrames(g, this.game.resources.screenImages[0], this.game.resources.menuTiles,
								this.game.resources.menuLayers, 34, 88, 124
										+ this.optionOffsets[1][(this.optionIndices[this.game.resources.menuPage].length - 1)][this.game.resources.cursorY],
								0);

						GraphicsUtil.drawTextOutline(
								g,
								this.itemNames[this.optionIndices[this.game.resources.menuPage][this.game.resources.cursorY]],
								88,
								55 + this.optionOffsets[0][(this.optionIndices[this.game.resources.menuPage].length - 1)][this.game.resources.cursorY],
								2109531, 9888512, 1);
					}
					else
					{
						GraphicsUtil.drawFrames(g, this.game.resources.screenImages[0], this.game.resources.menuTiles,
								this.game.resources.menuLayers, 33, 88, 124
										+ this.optionOffsets[1][(this.optionIndices[this.game.resources.menuPage].length - 1)][position],
								0);

						g.setColor(16777215);
						g.drawString(
								this.itemNames[this.optionIndices[this.game.resources.menuPage][position]],
								88,
								55 + this.optionOffsets[0][(this.optionIndices[this.game.resources.menuPage].length - 1)][position],
								Graphics.TOP | Graphics.HCENTER);
					}
				}

				// popup is not null-checked here; update's call to showDescription creates it
				// before ready is set.
				this.popup.drawAnimated(g);

				// Result boxes appear only during a pending purchase. Statuses 0 to 2 add nothing,
				// 3 shows a failure, and 4 to 14 show a success text chosen by smsType.
				if ((this.purchasePending == 1) && (this.smsStatus > -1))
				{
					if ((this.smsStatus == 0) || (this.smsStatus == 1) || (this.smsStatus == 2))
					{
						// skip
					}
					else if (this.smsStatus == 3)
					{
						GraphicsUtil.drawFrames(g, this.game.resources.frameImage, this.game.resources.frameTiles, this.game.resources.frameLayers,
								4, 88, 74, 0);

						g.setColor(0);
						g.drawString("信息发送失败！", 88, 65, Graphics.TOP | Graphics.HCENTER);
					}
					else if ((this.smsStatus > 3) && (this.smsStatus < 15))
					{
						// Item 3 shows a restart notice, item 4 a plain success, and every other
						// paid item a success text that mentions saving.
						if (this.smsType == 3)
						{
							GraphicsUtil.drawFrames(g, this.game.resources.frameImage, this.game.resources.frameTiles,
									this.game.resources.frameLayers, 10, 88, 74, 0);

							g.setColor(0);
							g.drawString("购买成功,重新开始游戏", 88, 57, Graphics.TOP | Graphics.HCENTER);
							g.drawString(",此功能不再要求付费", 88, 76, Graphics.TOP | Graphics.HCENTER);
						}
						else if (this.smsType == 4)
						{
							GraphicsUtil.drawFrames(g, this.game.resources.frameImage, this.game.resources.frameTiles,
									this.game.resources.frameLayers, 11, 88, 74, 0);

							g.setColor(0);
							g.drawString("购买成功", 88, 65, Graphics.TOP | Graphics.HCENTER);
						}
						else
						{
							GraphicsUtil.drawFrames(g, this.game.resources.frameImage, this.game.resources.frameTiles,
									this.game.resources.frameLayers, 11, 88, 74, 0);

							g.setColor(0);
							g.drawString("购买成功，自动保存", 88, 65, Graphics.TOP | Graphics.HCENTER);
						}
					}

				}

				// Soft-key style 0 is used once the popup is done, style 2 otherwise.
				if ((this.popup != null) && (this.popup.done))
				{
					this.game.resources.drawSoftKeys(g, 0);
				}
				else
				{
					this.game.resources.drawSoftKeys(g, 2);

				}
		}
	}

	public final void update()
	{
		// Runs only while this screen is current and not yet ready; setting ready at the end stops
		// later calls.
		if ((this.game.currentScreen != this) || (this.game.ready))
			return;
		this.game.resources.cursorX = (this.game.resources.cursorY = 0);

		switch (this.game.state)
		{
			case 45:
				// The else is bound to the inner if. Both branches load the same image and menu,
				// but the second first drops the old image reference.
				if (this.menuState == 0)
					if (this.game.resources.screenImages == null)
					{
						this.game.resources.screenImages = new Image[1];

						this.game.resources.screenImages[0] = GraphicsUtil.loadImage("/img/ui/menu.png");
						this.game.resources.loadMenu(1);
					}
					else
					{
						this.game.resources.screenImages[0] = null;

						this.game.resources.screenImages[0] = GraphicsUtil.loadImage("/img/ui/menu.png");
						this.game.resources.loadMenu(1);
					}
				// These lines run whatever menuState is, so the cursor resets to row 0 of the
				// current page and the popup is rebuilt.
				this.game.resources.cursorY = 0;

				showDescription();

				this.game.ready = true;
		}
	}

	/**
	 * Page to return to on the right soft key; -1 leaves the shop, and pages 4, 5 and 6 return to
	 * page 0 at returnCursor.
	 */
	public byte[][] backMenuIndices = { { -1, -1, -1 }, { -1 }, { -1 }, { -1 }, { 0, 0, 0 }, { 0 }, { 0 } };
	/**
	 * The first byte of each row is the spending total needed for the matching free reward on page
	 * 4 (for example 8 for row 1), compared with savedState[1]. The second byte is not read here.
	 */
	public byte[][] requiredGold = { { 4, 0 }, { 8, 0 }, { 10, 0 } };
	/**
	 * Result of the last purchase call; tick logs it.
	 */
	public boolean smsSuccess = false;

	public final void logic()
	{
		if (!this.game.ready)
			return;
		switch (this.game.state)
		{
			case 45:
				if (MainCanvas.isUpKey(this.keyCode))
				{
					if (this.game.overlay.caption == null)
					{
						// Post-decrement wrap: with three options, row 0 moves to row 2. Movement
						// is ignored while an overlay caption shows.
						if (this.game.resources.cursorY-- == 0)
							this.game.resources.cursorY = ((short) (byte) (this.optionIndices[this.game.resources.menuPage].length - 1));
						showDescription();
					}

				}
				else if (MainCanvas.isDownKey(this.keyCode))
				{
					if (this.game.overlay.caption == null)
					{
						// Post-increment wrap: leaving the last row returns to row 0.
						if (this.game.resources.cursorY++ == this.optionIndices[this.game.resources.menuPage].length - 1)
							this.game.resources.cursorY = 0;
						showDescription();
					}

				}
				else if (MainCanvas.isActionKey(this.keyCode))
				{
					String itemName;
					// The three free rewards are chosen by name, so they never reach the purchase
					// branches below.
					if (((itemName = this.itemNames[this.optionIndices[this.game.resources.menuPage][this.game.resources.cursorY]])
							.equals("聊表寸心"))
							|| (itemName.equals("礼尚往来"))
							|| (itemName.equals("倾情奉献")))
					{
						if (this.game.resources.menuPage < 0)
							return;
						// Page 4 rows 0 to 2 use claim flags scriptData[1] to [3], the same slots
						// set when each reward is granted.
						if (this.game.resources.scriptData[(this.game.resources.cursorY + 1)] != 0)
						{

							itemName = "已经领取过" + itemName;
						}
						else if (this.requiredGold[this.game.resources.cursorY][0] <= this.game.playScreen.storage.savedState[1])
						{

							if (itemName.equals("聊表寸心")) // "Tokens of Love"
							{
								GraphicsUtil.addCountForKey(this.game.resources.lists[0], 8, 5);

								GraphicsUtil.addCountForKey(this.game.resources.lists[0], 11, 1);
								this.game.resources.scriptData[1] = 1;

								itemName = "获得" + itemName + "奖励";
							}
							else if (itemName.equals("礼尚往来")) // "Polite Return"
							{
								GraphicsUtil.addCountForKey(this.game.resources.lists[0], 7, 10);

								GraphicsUtil.addCountForKey(this.game.resources.lists[0], 11, 2);
								this.game.resources.scriptData[2] = 1;

								itemName = "获得" + itemName + "奖励";
							}
							else if (itemName.equals("倾情奉献")) // "Heartfelt Dedication"
							{
								GraphicsUtil.addCountForKey(this.game.resources.lists[2], 34, 1);

								GraphicsUtil.addCountForKey(this.game.resources.lists[0], 11, 10);
								this.game.resources.scriptData[3] = 1;

								itemName = "获得" + itemName + "奖励";
							}

							// Saving keeps the claim flag and the added items together.
							this.game.playScreen.save();
						}
						else
						{
							itemName = "还不够领取" + itemName;
						}

						// Every outcome (already claimed, granted or not enough) ends in a message
						// overlay.
						this.game.overlay = new TextPanel(this.game, itemName, true);
						return;
					}

					// Key -6 here confirms the next message of a multi-message item; setting
					// status 1 makes tick send again.
					if ((this.keyCode == -6) && (this.purchasePending == 1) && (this.smsStatus == 0)
							&& (this.game.overlay.caption != null)
							&& (GraphicsUtil.animationEnded))
					{
						if ((this.popup != null) && (this.popup.done))
						{
							this.smsStatus = 1;
							this.game.overlay.caption = null;
						}
					}
					else if ((this.purchasePending == 0) && (this.keyCode == -6))
					{
						if ((this.game.overlay.caption != null) && (GraphicsUtil.animationEnded))
						{
							this.game.overlay.caption = null;
						}
						else if (this.nextMenuIndices[this.game.resources.menuPage][this.game.resources.cursorY] >= 0)
						{
							this.game.resources.menuPage = ((short) this.nextMenuIndices[this.game.resources.menuPage][this.game.resources.cursorY]);

							this.returnCursor = ((byte) this.game.resources.cursorY);
							this.game.resources.cursorY = 0;

							showDescription();
						}
						else if ((this.popup != null) && (this.popup.done))
						{
							// the level-up item is refused once any member has reached the level cap
							int count = this.game.resources.heroLevels.length;
							for (int i = 0; i < count; i++)
							{
								if ((this.game.resources.heroLevels[i] >= GameConfig.maxLevel)
										&& (this.game.resources.menuPage == 6))
								{
									this.game.overlay = new TextPanel(this.game, "您已到达等级上限，无法再继续升级", true);

									clearKey();
									return;
								}
							}

							// Setting status 1 makes tick call the purchase service one tick
							// later.
							this.purchasePending = 1;
							this.smsType = ((byte) this.optionIndices[this.game.resources.menuPage][this.game.resources.cursorY]);
							this.smsStatus = 1;
						}
					}
					else if ((this.keyCode == -6) && (this.purchasePending == 1) && (this.smsStatus == 3))
					{
						if (this.game.overlay.caption == null)
						{
							this.smsStatus = -1;
							this.purchasePending = 0;
						}
					}
				}
				else if (MainCanvas.isRightSoftKey(this.keyCode))
					if ((this.purchasePending == 1) && (this.smsStatus == 0) && (this.game.overlay.caption != null)
							&& (GraphicsUtil.animationEnded))
					{
						this.purchasePending = 0;
						this.game.overlay.caption = null;
					}
					else if (this.purchasePending == 0)
					{
						if (this.game.overlay.caption == null)
							if (this.backMenuIndices[this.game.resources.menuPage][this.game.resources.cursorY] != -1)
							{
								this.game.resources.menuPage = ((short) this.backMenuIndices[this.game.resources.menuPage][this.game.resources.cursorY]);

								this.game.resources.cursorY = ((short) this.returnCursor);
								showDescription();
							}
							else
							{
								// Leaving the shop restores the earlier state and menu position,
								// and releases the menu when update loaded it.
								this.game.setState(this.game.resources.returnState);
								restoreState();
								if (this.menuState == 0)
									this.game.resources.releaseMenu();
							}
					}
					else if ((this.purchasePending == 1) && (this.smsStatus == 3))
						if (this.game.overlay.caption == null)
						{
							this.smsStatus = -1;
							this.purchasePending = 0;
						}
		}
		// The key is cleared so each press acts once.
		clearKey();
	}

	public final void tick()
	{
		System.out.println("success==" + this.smsSuccess);

		System.out.println("smsType==" + this.smsType);

		System.out.println("sendSms====" + this.smsStatus);
		// On the first tick after entry logic does nothing and update builds the page, because
		// each checks ready the opposite way.
		logic();
		update();

		if (!this.game.ready)
			return;
		switch (this.game.state)
		{
			case 45:
				if ((this.game.resources.menuPage == 4) && (this.game.overlay.caption != null)
						&& (GraphicsUtil.animationEnded))
				{
					// On page 4 a finished caption closes by itself once this counter,
					// post-incremented, reaches 15, i.e. after 16 ticks.
					if (this.game.resources.selectedIndex++ >= 15)
					{
						this.game.overlay.caption = null;
						this.game.resources.selectedIndex = 0;
					}

				}

				// Status 1 waits one tick before the purchase call at status 2.
				if (this.smsStatus == 1)
				{
					this.smsStatus = 2;
				}
				else if (this.smsStatus == 2)
				{

					this.smsSuccess = ProductCatalog.getInstance(GameMIDlet.getInstance()).purchase(this.smsType);
					if (this.smsSuccess)
					{
						this.smsStatus = 4;
					}
					else
					{
						this.smsStatus = 3;
					}

					if (this.smsStatus == 4)
					{
						// Each successful message adds to the spending total; with purchaseInfo
						// {2,2,9}, item 9 adds 2 per message.
						this.game.playScreen.storage.savedState[1] += this.purchaseInfo[this.smsType][0];

						// Multi-message items count sends in levelData[slot]. With {2,2,9}, the
						// first success sets levelData[9]=1, drops to status 0 and asks for one
						// more; the second reaches 2, resets the count and lets the countdown run.
						if (this.purchaseInfo[this.smsType][1] > 1)
						{
							this.game.resources.levelData[this.purchaseInfo[this.smsType][2]] += 1;

							if (this.game.resources.levelData[this.purchaseInfo[this.smsType][2]] == this.purchaseInfo[this.smsType][1])
							{
								this.game.resources.levelData[this.purchaseInfo[this.smsType][2]] = 0;
							}
							else
							{
								this.smsStatus = 0;
								this.game.overlay = new TextPanel(this.game, "您已发送"
										+ this.game.resources.levelData[this.purchaseInfo[this.smsType][2]] + "条短信。购买此项，还需发送"
										+ (this.purchaseInfo[this.smsType][1] - this.game.resources.levelData[this.purchaseInfo[this.smsType][2]])
										+ "条短信。确认发送短信吗？", true, 5);
							}

							// The counters go to storage after each message of a multi-message
							// item, whether or not the series is complete.
							this.game.playScreen.storage.accessBaxianRecord(7, this.game.resources.levelData, 2);

							this.game.playScreen.storage.accessBaxianRecord(0, null, 4);
						}
					}
				}
				// the success message stays for a few ticks before the purchase is applied
				if ((this.smsStatus > 3) && (this.smsStatus < 15))
					this.smsStatus = ((byte) (this.smsStatus + 1));
				// The countdown started at 4 reaches 14 ten ticks later, counting the tick of the
				// purchase.
				if (this.smsStatus == 14)
				{
					switch (this.smsType)
					{
						case 3:
							// Each map takes two bytes in eventFlags; this sets bit 0x10 in
							// the current map's second byte.
							this.game.playScreen.eventFlags[(this.game.playScreen.mapId * 2 + 1)] = ((byte) (this.game.playScreen.eventFlags[(this.game.playScreen.mapId * 2 + 1)] | 0x10));
							if (this.game.playScreen.events.savedEventPos[this.game.playScreen.mapId] != null)
							{
								// Entry 10 of the saved event position is changed only when this
								// map has one.
								this.game.playScreen.events.savedEventPos[this.game.playScreen.mapId][10] = 24224;
							}

							// Item 3 also leaves the shop, restoring the previous state and menu
							// position before the shared save below.
							this.game.playScreen.storage.savedState[0] = 8;
							this.game.playScreen.state = 0;
							this.smsStatus = -1;
							this.purchasePending = 0;
							this.game.setState(this.game.resources.returnState);
							restoreState();
							this.game.resources.releaseMenu();

							break;
						case 9:
							this.game.resources.money += 30000;
							break;
						case 4:
							this.game.resources.money += 5000;

							// Rewards go only to the first allyCount units, using each unit's
							// unitType as the index into heroLevels and skillPoints.
							for (int i = 0; i < this.game.playScreen.allyCount; i++)
							{
								// Members already at the cap do not gain a level. Every unit's
								// level is still copied from heroLevels afterwards.
								if (this.game.battleScreen.units[i].level < GameConfig.maxLevel)
								{
									this.game.resources.heroLevels[this.game.battleScreen.units[i].unitType] += 1;

									this.game.resources.skillPoints[this.game.battleScreen.units[i].unitType] += 1;

									this.game.resources.skillPoints[(this.game.battleScreen.units[i].unitType + 4)] += 1;

								}

								this.game.battleScreen.units[i].level = this.game.resources.heroLevels[this.game.battleScreen.units[i].unitType];
							}
							// Item 4 restarts the current battle: it empties both queues, switches
							// to state 21 and reloads battle graphics in place of the menu.
							this.game.battleScreen.actionQueue.removeAllElements();

							this.game.battleScreen.effectQueue.removeAllElements();

							this.game.battleScreen.inBattle = true;
							this.game.battleScreen.queueIndex = 0;
							this.game.battleScreen.currentUnit = 0;

							this.game.setState(21);
							this.game.ready = true;

							this.game.resources.screenImages[0] = GraphicsUtil.loadImage("/war/0.png");
							this.game.resources.loadMenu(0);

							this.game.resources.menuPage = 0;
							this.game.resources.cursorY = 0;
							this.game.resources.selectedIndex = 0;
							this.game.overlay.caption = null;
							this.game.battleScreen.inActionMenu = false;
							System.gc();
							byte count = this.game.playScreen.allyCount;
							// Each ally is revived, its current position becomes its home, and
							// status, buffs and rage are cleared.
							for (int i = 0; i < count; i++)
							{
								this.game.battleScreen.units[i].actionState = 8;
								this.game.battleScreen.units[i].revive();

								this.game.battleScreen.units[i].homeX = this.game.battleScreen.units[i].posX;

								this.game.battleScreen.units[i].homeY = this.game.battleScreen.units[i].posY;

								this.game.battleScreen.units[i].defeated = 0;
								this.game.battleScreen.units[i].clearStatus();
								this.game.battleScreen.units[i].clearBuffs();
								this.game.battleScreen.units[i].spentRage = 0;
								this.game.battleScreen.units[i].actionEnded = false;
							}

							// The casts depend on setState(21) having made the battle screen
							// current; state is then set directly to 31.
							BattleScreen.dialogState = 0;
							((BattleScreen) this.game.currentScreen).currentUnit = 0;
							this.game.state = 31;
							((BattleScreen) this.game.currentScreen).inActionMenu = false;

							System.gc();
							break;
						case 10:
							// Only the first half of heroLevels is raised. The level is clamped
							// after adding 5, so a value within 5 of the cap ends exactly at
							// GameConfig.maxLevel, while skillPoints is not clamped.
							int num = this.game.resources.heroLevels.length / 2;
							for (int i = 0; i < num; i++)
							{
								this.game.resources.heroLevels[i] = ((byte) (this.game.resources.heroLevels[i] + 5));

								this.game.resources.skillPoints[i] += 5;
								if (this.game.resources.heroLevels[i] >= GameConfig.maxLevel)
									this.game.resources.heroLevels[i] = ((byte) GameConfig.maxLevel);
								this.game.resources.heroStatus[(i + 4)] = -1;
							}

							// Actor levels are raised and clamped the same way, and stats are
							// recomputed from the shared skill, status and equipment arrays.
							int len = this.game.playScreen.actors.length;
							for (int i = 0; i < len; i++) {
								this.game.playScreen.actors[i].level += 5;
								if (this.game.playScreen.actors[i].level >= GameConfig.maxLevel) {
									this.game.playScreen.actors[i].level = GameConfig.maxLevel;
								}
								this.game.playScreen.actors[i].refreshStats(this.game.resources.skillValues,
										this.game.resources.heroStatus, this.game.resources.heroEquipment);

								this.game.resources.heroStatus[(i + 4)] = -1;
							}

							break;
						case 5:
						case 6:
						case 7:
						case 8:
					}

					// Every applied item is saved except item 4, which returns into battle
					// instead.
					if (this.smsType != 4) this.game.playScreen.save();

					this.smsStatus = -1;
					this.purchasePending = 0;
				}
		}
	}

	/**
	 * Captures the position that restoreState puts back when the shop is left, both on exit and
	 * after item 3.
	 */
	public final void saveState()
	{
		this.savedMenu = ((byte) this.game.resources.menuPage);
		this.savedPage = ((byte) this.game.resources.cursorX);
		this.savedCursor = ((byte) this.game.resources.cursorY);
	}

	private void restoreState()
	{
		this.game.resources.menuPage = ((short) this.savedMenu);
		this.game.resources.cursorX = ((short) this.savedPage);
		this.game.resources.cursorY = ((short) this.savedCursor);
	}

	/**
	 * Texts are reloaded before each popup, so a feeMode of 0 or 1 always takes effect. The popup
	 * shows three lines, and on page 4 it counts as done at once.
	 */
	private void showDescription()
	{
		loadItemTexts();

		this.popup = new TextPanel(this.game, this.itemDescriptions[this.optionIndices[this.game.resources.menuPage][this.game.resources.cursorY]], true, 17, 105,
				127, 0);
		this.popup.resetVisibleLines(3);

		if (this.game.resources.menuPage == 4)
			this.popup.done = true;
		else
			this.popup.done = false;
	}

	/**
	 * Replaces descriptions and purchaseInfo for feeMode 0 or 1; any other value keeps the field
	 * arrays. The two purchaseInfo tables differ only for item 9, which needs 2 messages in mode 0
	 * and 1 in mode 1.
	 */
	private void loadItemTexts() {

		if ((parseIntOrZero(GameConfig.feeMode) == 0))
		{
			String[] str = {
					"有意想不到的大礼<2免费赠送>，快来看看吧", "漫天撒钱，让成仙之路更加轻松", "提升人物等级，让战斗更加轻松",
					"想知道吕洞宾成仙道路上的种种奇遇吗？共需2元", "购买原地复活特殊技能，所有队友立刻复活，同时升一级，"
					+ "并立刻获得5000元，共需2元",

					"想驾鹤游览祖国大好河山吗？只需付费2元，在今后的成仙道路上时时有翩翩白鹤伴随。"
							+ "共需2元",

					"只要您消费<2满4元>，立刻获得"
							+ "<2五个防暴丸（永久增加2点物防）和一个老君仙丹（永久增加1点技能）>。",

					"只要您消费<2满8元>，立刻获得"
							+ "<2十个暴力丸（永久增加2点物攻）和两个老君仙丹（永久增加1点技能）>。",

					"只要您消费<2满10元>，立刻获得<2十个老君仙丹（永久增加1点技能）和"
							+ "最好的暴击戒指（暴击率增加50%）>。",

					"立即获得30000元，共需4元",

					"所有队友全部升5级(有队友达到99级等级上限后将不能再升级)，共需2元"
			};
			byte[][] bs = {
					{ 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 2, 1, 3 }, { 2, 1, 4 },
					{ 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 2, 2, 9 },
					{ 2, 1, 11 }
			};
			this.itemDescriptions = str;
			this.purchaseInfo = bs;
		}
		else if (parseIntOrZero(GameConfig.feeMode) == 1)
		{
			String[] str = {
					"有意想不到的大礼<2免费赠送>，快来看看吧", "漫天撒钱，让成仙之路更加轻松", "提升人物等级，让战斗更加轻松",
					"想知道吕洞宾成仙道路上的种种奇遇吗？共需2元", "购买原地复活特殊技能，所有队友立刻复活，同时升一级，"
							+ "并立刻获得5000元，共需2元",

					"想驾鹤游览祖国大好河山吗？只需付2元，在今后的成仙道路上时时有翩翩白鹤伴随。"
							+ "共需2元",

					"只要您消费<2满4元>，立刻获得"
							+ "<2五个防暴丸（永久增加2点物防）和一个老君仙丹（永久增加1点技能）>。",

					"只要您消费<2满8元>，立刻获得"
							+ "<2十个暴力丸（永久增加2点物攻）和两个老君仙丹（永久增加1点技能）>。",

					"只要您消费<2满10元>，立刻获得<2十个老君仙丹（永久增加1点技能）和"
							+ "最好的暴击戒指（暴击率增加50%）>。",

					"立即获得30000元，共需4元",

					"所有队友全部升5级(有队友达到99级等级上限后将不能再升级)，共需2元"
			};
			byte[][] bs = {
					{ 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 2, 1, 3 }, { 2, 1, 4 },
					{ 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 2, 1, 9 },
					{ 2, 1, 11 }
			};
			this.itemDescriptions = str;
			this.purchaseInfo = bs;
		}

	}

	/**
	 * Returns 0 when parsing throws, including on null, so an unreadable feeMode takes the mode-0
	 * branch.
	 */
	private static int parseIntOrZero(String value) {

		int var = 0;
		try {
			var = Integer.parseInt(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return var;
	}
}
