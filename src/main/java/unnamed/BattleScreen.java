/*
 * Runs a turn-based battle as a state machine over game.state: tick calls logic for keys and
 * update for loading, then advances the current state, and render draws it. State 29 builds the
 * battle over 26 ticks and state 31 loads magic. Allies then choose in states 21, 28, 32 and 33,
 * and each choice appends the unit's index to actionQueue. startEnemyTurn adds the enemies'
 * entries, and state 30 plays the queue in order, sending floating numbers through effectQueue and
 * waiting on effectsDone. States 34 to 37 close each round; 38, 26, 23 and 22 cover victory, 27
 * covers defeat and 24 flight.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * game is used unqualified inside static methods such as prepareMonsters, so it is a static field
 * shared with the other screens. The constructor overwrites it with the canvas passed in.
 */
public final class BattleScreen extends BaseScreen {
	/**
	 * Rebuilt by updateHint whenever the cursor moves on the skill or item pages. It is drawn only
	 * while inActionMenu is true in state 21.
	 */
	public TextPanel hintBox;
	/**
	 * Runs parallel to game.resources.actors. Indexes 0 to allyCount - 1 are the allies and
	 * allyCount to totalCount - 1 the enemies, and every side loop in this class relies on that
	 * split. It is built in loadStage step 0 and set to null on each teardown path.
	 */
	public Actor[] units;
	public boolean initialized = false;
	/**
	 * Position in actionQueue of the entry being played in state 30. startEnemyTurn and the round
	 * start in state 35 set it to 0. processNextAction moves it on and, at the end of the queue,
	 * leaves it equal to the size, which states 36 and 38 test for.
	 */
	public byte queueIndex = 0;
	/**
	 * Ally whose command is being chosen. It stays -1 until state 31 sets it to 0, and moving it
	 * past the last ally is what hands control to startEnemyTurn.
	 */
	public byte currentUnit = -1;
	/**
	 * Enemy under the pointer in state 32. prevTarget and nextTarget keep it within allyCount to
	 * totalCount - 1, and entering state 32 sets it to the first enemy with curHp above 0.
	 */
	public byte targetUnit = 0;
	/**
	 * Ally under the pointer in states 28 and 33, wrapping between 0 and allyCount - 1. Entering
	 * either state sets it to 0.
	 */
	public byte selectedTarget = 0;
	/**
	 * Recomputed for each skill icon while rendering page 0: 1 when the unit's effective rage
	 * covers the entry's cost. Only its last value survives the loop.
	 */
	public byte skillUsable = 0;
	/**
	 * Passed unchanged as the name table to loadSetWithNames for every actor in prepareMonsters.
	 */
	private static final byte[] unitImageIds = { 0, 1, 2, 3, 4, 4, 5, 5, 6, 6, 7,
			7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16,
			17, 18, 19, 20 };
	/**
	 * Indexed by game.playScreen.mapId. loadBackground loads /bj/ followed by the entry and .png,
	 * so every mapId that can start a battle needs an entry here.
	 */
	private static final byte[] backgroundIds = { 2, 2, 2, 2, 2, 1, 1, 1, 1,
			0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 1,
			1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0 };
	/**
	 * Per-ally magic sprite sheets loaded by loadMagic, indexed by the ally's position in units.
	 * clearMagic drops them on victory, flight and defeat.
	 */
	private Image[] magicImages = null;
	/**
	 * Frame, part and animation tables read from each ally's magic data file in that order.
	 * magicAnimTable[ally][skillIndex] is the animation that drawMagic and advanceMagicFrame step
	 * through.
	 */
	private short[][][] magicFrameTable = null;
	private short[][][][] magicPartTable = null;
	private short[][][][] magicAnimTable = null;
	/**
	 * One three-slot counter per ally. Slot 0 is the animation frame, slot 1 the ticks left on it,
	 * and slot 2 is passed as the last argument to GraphicsUtil.drawFrames.
	 */
	private short[][] magicCounters = null;
	/**
	 * Static sprite data filled per ally slot (0 to 2) by loadMonsterFrames during loadStage and
	 * drawn under each ally by drawUnits; bedImage is loaded with the first slot that needs it.
	 * clearMonsterFrames resets all four when the battle is torn down.
	 */
	public static Image bedImage = null;
	public static short[][][] monsterFrames = null;
	public static short[][][][] monsterPartTable = null;
	public static short[][][][] monsterSpriteTable = null;
	/**
	 * Last flee roll, taken from randomRange(1, 100).
	 */
	public int rolledValue = 0;
	/**
	 * 1 after a failed flee while its notice is open; the next action key closes the notice and
	 * passes the turn.
	 */
	public int fleeFailed = 0;
	/**
	 * Loaded in tick whenever initialized is false and drawn first by every battle state that
	 * shows the field.
	 */
	public Image backgroundImage = null;
	/**
	 * Five digit strips loaded one per step during loadStage. Floating numbers use strip
	 * effectKind (0 to 3), and the dodge marker is strip 4.
	 */
	private Image[] numberImages = null;
	/**
	 * false while left and right change the page along the top row; true once the cursor is inside
	 * a page, where left and right move the cursor instead.
	 */
	public boolean inActionMenu = false;
	/**
	 * Second stage of a purchase: the first action press on page 2 opens the dialog, the second
	 * sets this flag and the third buys.
	 */
	public boolean confirmShown = false;
	/**
	 * Highest cursor position on the current page, taken from currentLastMenuIndex each time the
	 * menu is entered. Both cursor methods wrap at it.
	 */
	private static byte lastMenuIndex;
	/**
	 * Static mode flag shared across states. In state 21, 1 is the buy dialog, 10 the stunned
	 * notice and 20 the confused notice. In state 27, 1 is the two-choice menu and 3 asks for that
	 * menu to be built on the next tick.
	 */
	public static byte dialogState = 0;
	/**
	 * [unitType][skillId] gives the column of a skill's 20-pixel icon in the unit's icon strip;
	 * render multiplies it by 20 for the source x. Only rows 0 to 3 exist, so only allies may use
	 * it.
	 */
	private static final byte[][] skillIconColumns = {
			{ 1, 0, 2, 5, 0, 3, 0, 0, 0, 0, 6, 0, 4, 0, 0, 0 },
			{ 1, 0, 2, 5, 0, 3, 0, 0, 0, 6, 0, 0, 4, 0, 0, 0 },
			{ 1, 0, 2, 5, 0, 0, 0, 3, 0, 0, 6, 0, 4, 0, 0, 0 },
			{ 1, 0, 2, 5, 0, 0, 3, 0, 0, 6, 0, 4, 0, 0, 0, 0 } };
	/**
	 * Six skill ids per ally type. loadSkillList lets entry 0 and then entry 1 replace the plain
	 * attack and appends entries 2 to 5 when learned; regenRage reads entries 0 and 1 for its
	 * attack bonus.
	 */
	private static final byte[][] weaponSkillTable = { { 3, 10, 0, 2, 5, 12 },
			{ 3, 9, 0, 2, 5, 12 }, { 3, 10, 0, 2, 7, 12 }, { 3, 9, 0, 2, 6, 11 } };
	/**
	 * Rage cost by [unitType][skillId][level - 1], with 16 skill ids per type; id 15, the plain
	 * attack, costs 0 at each listed level. Rows of length 0 hold no level, so a skill list entry
	 * must never point at one. Example: type 0, skill 2 at level 3 costs 17.
	 */
	private static final byte[][][] rageCostTable = {
			{ { 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 }, new byte[0],
					{ 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					new byte[0], { 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 }, new byte[0], new byte[0], new byte[0],
					new byte[0], { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new byte[0],
					{ 30, 32, 34, 36, 38, 40, 42, 44, 46, 48 }, new byte[0], new byte[0],
					{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } },
			{ { 10, 10, 10, 10, 10, 12, 12, 12, 12, 12, 15, 15, 15, 15, 15 }, new byte[0],
					{ 22, 24, 26, 28, 30, 32, 34, 36, 38, 40 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new byte[0],
					{ 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35 }, new byte[0], new byte[0],
					new byte[0], { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new byte[0], new byte[0], { 50 }, new byte[0],
					new byte[0], { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } },
			{ { 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23 }, new byte[0],
					{ 15, 17, 19, 21, 23, 25, 27, 29, 31, 33, 33, 33, 33, 33, 33 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					new byte[0], new byte[0], new byte[0],
					{ 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30 }, new byte[0], new byte[0],
					{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new byte[0], { 44, 48, 52, 56, 60, 64, 68, 72, 76, 80 },
					new byte[0], new byte[0], { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } },
			{ { 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23 }, new byte[0],
					{ 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 34, 34, 34, 34, 34 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					new byte[0], new byte[0], { 16, 17, 18, 19, 20, 21, 22, 23, 24, 25 }, new byte[0], new byte[0],
					{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new byte[0], { 40, 43, 46, 49, 52, 55, 58, 61, 64, 67 },
					new byte[0], new byte[0], new byte[0], { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } } };
	/**
	 * [unitType][skill slot] gives the target kind used across the class: 0 one enemy, 1 every
	 * enemy, 2 one ally, 3 every ally. The slot is GameConfig.skillSlots[unitType * 15 + skillId].
	 */
	private static final byte[][] targetKindTable = {
			{ 1, 1, 0, 1 }, { 0, 3, 1, 2 }, { 3, 1, 3, 1 }, { 0, 1, 1, 1 } };
	/**
	 * Maps the five item-page positions to item ids, which serve both as keys of lists[0], the
	 * inventory counts, and as icon columns in the item strip.
	 */
	private static final byte[] itemIndexTable = { 0, 1, 3, 4, 6 };
	/**
	 * Price per item-page position. The buy dialog shows price times quantity; position 1 at
	 * quantity 3 is 800 * 3 = 2400, and the purchase needs at least that much money.
	 */
	private static final short[] itemPriceTable = { 200, 800, 5000, 2000, 5000 };
	/**
	 * Labels for the five item-page positions, drawn under the cursor and inserted into the
	 * purchase message.
	 */
	public String[] itemNames = { " \u9e21 \u9165 ", "\u6ef4 \u6ef4 \u5473", "\u5e1d \u8d2d \u6cb9",
			" \u86cb \u815a ", "\u6625\u54e5\u795e\u836f" };
	/**
	 * Each entry is int[]{unitIndex}; the command, target and skill live on the unit itself.
	 * Allies append in selection order, enemies after them, and the same unit in consecutive
	 * entries plays as follow-up hits.
	 */
	public Vector actionQueue = new Vector();
	/**
	 * Each entry is int[]{unitIndex, side flag, frame, value}. The side flag (1 or 2) chooses
	 * which way the number drifts, the frame runs from 0 to the path's last index and then stays
	 * -1, and the value is drawn digit by digit.
	 */
	public Vector effectQueue = new Vector();
	/**
	 * 1 while the enemy side is drawn under the allies; set by startEnemyTurn and cleared once an
	 * enemy's action begins. Being static, it carries over into the next battle.
	 */
	private static byte drawEnemiesFirst = 0;
	/**
	 * Running total of the damage dealt by unitType 0's second all-enemy skill; a tenth of it is
	 * credited to money when the hit lands.
	 */
	private short stolenMoney = 0;
	/**
	 * Money credited during the battle. It is added to moneyReward in the reward message and then
	 * reset to 0.
	 */
	private short earnedMoney = 0;
	/**
	 * Chooses, for every queued number at once, the digit strip, the digit size and, through
	 * effectPathIndex, the movement path.
	 */
	private byte effectKind = 0;
	/**
	 * Kind 0 follows path 0, the 11-frame arc; kinds 1 to 3 follow path 1, which rises 3 pixels a
	 * frame for 10 frames.
	 */
	private static final byte[] effectPathIndex = { 0, 1, 1, 1 };
	/**
	 * Set by rollDodge; advanceEffects clears a slot when its dodge marker finishes.
	 */
	private boolean[] dodgeFlags = { false, false, false, false };
	/**
	 * Per-ally frame of the dodge marker on path 0, indexed by unitType (0 to 3), -1 when idle.
	 * State 30 sets it to 0 instead of applying damage.
	 */
	private byte[] dodgeMarkerFrame = { -1, -1, -1, -1 };
	/**
	 * Per-ally frame of the life-steal number on path 1, indexed by unitType, -1 when idle.
	 */
	private byte[] lifeStealFrame = { -1, -1, -1, -1 };
	private short lifeStealHeal = 0;
	/**
	 * Gate for state 30: cleared when a hit or item queues numbers and set again by
	 * advanceEffects. The next action waits for it.
	 */
	private boolean effectsDone = false;
	/**
	 * [path][frame] = {dx, dy} offsets from the unit's position. Path 0 arcs up and to the right;
	 * path 1 is a straight rise at x - 20.
	 */
	private static final byte[][][] effectOffsetTable = {
			{ { -20, -38 }, { -13, -43 }, { -7, -42 }, { -5, -38 },
					{ 0, -33 }, { 9, -17 }, { 12, -21 }, { 14, -24 },
					{ 16, -24 }, { 19, -21 }, { 21, -18 } },
			{ { -20, -40 }, { -20, -43 }, { -20, -46 }, { -20, -49 },
					{ -20, -52 }, { -20, -55 }, { -20, -58 }, { -20, -61 },
					{ -20, -64 }, { -20, -67 } } };
	/**
	 * [ally][0] is the experience shown so far on the bar and [ally][1] the amount still to show;
	 * drawExpDialog moves [0] toward [1].
	 */
	private short[][] expGainBuffer = null;
	/**
	 * Levels gained so far in the experience animation, added to the level drawn on each panel.
	 */
	public byte[] levelGain = null;
	/**
	 * Set once a living ally's bar reaches its target; the action key in state 26 is ignored until
	 * then.
	 */
	private boolean barFull = false;
	/**
	 * Money for winning, computed by computeRewards during loading and paid in state 23.
	 */
	private short moneyReward = 0;
	/**
	 * Screen positions {x, y}: 0 for a single ally, 1 and 2 for two, 3 to 5 for three; 6 for a
	 * single enemy, 7 and 8 for two, 9 to 11 for three. layoutUnits chooses the block from each
	 * side's count.
	 */
	private static final short[][] unitSlotTable = { { 137, 110 },
			{ 140, 83 }, { 140, 148 }, { 143, 70 }, { 139, 109 },
			{ 143, 148 }, { 38, 110 }, { 30, 83 }, { 30, 148 }, { 26, 70 },
			{ 33, 109 }, { 24, 148 } };
	/**
	 * inBattle goes false in handleBattleEnd once a side is down, which stops processNextAction
	 * and the rage regen after poison; enemiesDown and alliesDown hold the result of the last
	 * check.
	 */
	public boolean inBattle;
	public boolean enemiesDown;
	public boolean alliesDown;

	public BattleScreen(MainCanvas canvas) {
		inBattle = true;
		enemiesDown = false;
		alliesDown = false;
		game = canvas;
	}

	/**
	 * Draws the screen for game.state. Most states repaint the background and units and then add
	 * their own layer; state 29 draws only the transition. Soft keys are drawn after the switch on
	 * every call.
	 */
	public final void render(Graphics graphics) {
		switch (game.state) {
		// Command menu: the frame is drawn in its open (5) or closed (4) form, then the layer for
		// the current page, then that page's icons, the cursor, the buy dialog and the unit's
		// status.
		case 21:
			drawBackground(graphics);
			drawUnits(graphics);
			if (inActionMenu) {
				GraphicsUtil.drawFrames(graphics, game.resources.screenImages[0],
						game.resources.menuTiles, game.resources.menuLayers, 5,
						88, 90, 0);
			} else {
				GraphicsUtil.drawFrames(graphics, game.resources.screenImages[0],
						game.resources.menuTiles, game.resources.menuLayers, 4,
						88, 90, 0);
			}
			GraphicsUtil.drawFrames(graphics, game.resources.screenImages[0],
					game.resources.menuTiles, game.resources.menuLayers,
					game.resources.menuPage, 88, 90, 0);
			switch (game.resources.menuPage) {
			case 0: {
				int size = game.resources.lists[3].size();
				for (int idx = 0; idx < size; idx++) {
					// The icon's source x is 20 times the skillIconColumns column for this entry's
					// skill id; icons sit 23 pixels apart starting at x 32.
					GraphicsUtil.drawImageEx(graphics, game.resources.screenImages[1 + currentUnit], 20
							* skillIconColumns[units[currentUnit].unitType][((int[]) game.resources.lists[3]
									.elementAt(idx))[0]], 0, 20, 20, 0,
							32 + idx * 23, 52, Graphics.TOP | Graphics.LEFT);
					// Effective rage is rage - rage * silenced, so a silenced unit (silenced 1)
					// has 0 and can only afford zero-cost entries. Example: rage 40 covers a cost
					// of 30, but the same unit silenced does not.
					if (units[currentUnit].rage
							- units[currentUnit].rage
							* units[currentUnit].silenced >= rageCostTable[units[currentUnit].unitType][((int[]) game.resources.lists[3]
							.elementAt(idx))[0]][((int[]) game.resources.lists[3]
							.elementAt(idx))[1] - 1]) {
						skillUsable = 1;
					} else {
						skillUsable = 0;
					}
					// The unusable overlay goes on every icon while the top row is active, and
					// inside the menu only on skills the unit cannot afford.
					if (!inActionMenu || skillUsable == 0) {
						graphics.drawImage(
								game.resources.screenImages[1 + game.resources.actors.size()],
								32 + idx * 23, 52, Graphics.TOP | Graphics.LEFT);
					}
				}
				if (inActionMenu) {
					hintBox.drawLines(graphics);
					// Skill id 15, the plain attack, gets a fixed label instead of a
					// GameConfig.skillNames entry.
					if (((int[]) game.resources.lists[3]
							.elementAt(game.resources.cursorY))[0] == 15) {
						GraphicsUtil.drawTextOutline(graphics, "普通攻击", 88, 119, 2109531, 9888512, 1);
						break;
					}
					GraphicsUtil.drawTextOutline(graphics,
							GameConfig.skillNames[units[currentUnit].unitType][((int[]) game.resources.lists[3]
									.elementAt(game.resources.cursorY))[0]],
							88, 119, 2109531, 9888512, 1);
				}
				break;
			}
			case 1: {
				for (int i3 = 0; i3 < itemIndexTable.length; i3++) {
					GraphicsUtil.drawImageEx(graphics, game.resources.screenImages[3
							+ game.resources.actors.size()], 20 * itemIndexTable[i3],
							0, 20, 20, 0, 32 + i3 * 23, 52, Graphics.TOP | Graphics.LEFT);
					// Draws each item's count from lists[0] under its icon.
					GraphicsUtil.drawDigits(graphics, StageResources.iconImages[1], 1, String
							.valueOf(GraphicsUtil.getCountForKey(game.resources.lists[0],
									itemIndexTable[i3])), 45 + i3 * 24, 71, 4);
					if (!inActionMenu) {
						graphics.drawImage(
								game.resources.screenImages[1 + game.resources.actors.size()],
								32 + i3 * 23, 52, Graphics.TOP | Graphics.LEFT);
					}
				}
				if (inActionMenu) {
					GraphicsUtil.drawTextOutline(graphics, itemNames[game.resources.cursorY], 88, 119,
							2109531, 9888512, 1);
					hintBox.drawLines(graphics);
				}
				break;
			}
			case 2: {
				for (int idx = 0; idx < itemIndexTable.length; idx++) {
					GraphicsUtil.drawImageEx(graphics, game.resources.screenImages[3
							+ game.resources.actors.size()], 20 * itemIndexTable[idx],
							0, 20, 20, 0, 32 + idx * 23, 52, Graphics.TOP | Graphics.LEFT);
					if (!inActionMenu) {
						graphics.drawImage(
								game.resources.screenImages[1 + game.resources.actors.size()],
								32 + idx * 23, 52, Graphics.TOP | Graphics.LEFT);
					}
				}
				if (inActionMenu) {
					hintBox.drawLines(graphics);
					GraphicsUtil.drawTextOutline(graphics, itemNames[game.resources.cursorY], 88, 119,
							2109531, 9888512, 1);
				}
				break;
			}
			case 3:
				graphics.drawImage(
						game.resources.screenImages[4 + game.resources.actors.size()], 32,
						52, Graphics.TOP | Graphics.LEFT);
				if (!inActionMenu) {
					graphics.drawImage(
							game.resources.screenImages[1 + game.resources.actors.size()],
							32, 52, Graphics.TOP | Graphics.LEFT);
				}
				break;
			default:
				break;
			}
			if (inActionMenu) {
				// The cursor frame sits 2 pixels left of and 3 above the selected icon, moving 23
				// pixels per position.
				graphics.drawImage(game.resources.screenImages[2
						+ game.resources.actors.size()], 30 + game.resources.cursorY
						* 23, 49, Graphics.TOP | Graphics.LEFT);
			}
			// Buy dialog: the total shown is price times quantity, for example 5000 * 2 = 10000 at
			// position 2.
			if (dialogState == 1) {
				drawBuyDialog(graphics);
				GraphicsUtil.drawDigits(graphics, StageResources.iconImages[0], 0, String
						.valueOf(itemPriceTable[game.resources.cursorY]
								* game.resources.quantity), 96, 86, 1);
				if (confirmShown) {
					GraphicsUtil.drawFrames(graphics, game.resources.frameImage,
							game.resources.frameTiles, game.resources.frameLayers, 3, 88, 84, 0);
					graphics.setColor(0xffffff);
					graphics.drawString("确定购买吗?", 88, 78, Graphics.TOP | Graphics.HCENTER);
				}
			}
			drawUnitStatus(graphics, currentUnit);
			break;

		case 22:
		case 23:
		case 24:
			drawBackground(graphics);
			drawUnits(graphics);
			break;

		case 26: {
			drawBackground(graphics);
			drawUnits(graphics);
			for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
				drawExpDialog(graphics, 15, 20 + idx * 60, idx);
			}
			break;
		}

		case 27:
			drawBackground(graphics);
			drawUnits(graphics);
			drawEffects(graphics);
			break;

		case 28:
			drawBackground(graphics);
			drawUnits(graphics);
			drawPointer(graphics, selectedTarget, 1,
					units[selectedTarget].posX - 14,
					units[selectedTarget].posY - 60);
			drawUnitStatus(graphics, selectedTarget);
			break;

		// Battle-in transition, drawn without the background. The party sprite's frame follows
		// stepCounter: frame 40 at -1, 41 at 0 and frame 0 after that.
		case 29: {
			if (game.resources.monsterImage != null) {
				if (game.resources.stepCounter == -1) {
					GraphicsUtil.drawFrames(graphics, game.resources.monsterImage,
							game.resources.monsterTiles, game.resources.monsterLayers, 40,
							game.playScreen.originX + game.playScreen.partyPos[0][0] + 10,
							game.playScreen.originY + game.playScreen.partyPos[0][1] + 20 - 1 - 46, 0);
				} else if (game.resources.stepCounter == 0) {
					GraphicsUtil.drawFrames(graphics, game.resources.monsterImage,
							game.resources.monsterTiles, game.resources.monsterLayers, 41,
							game.playScreen.originX + game.playScreen.partyPos[0][0] + 10,
							game.playScreen.originY + game.playScreen.partyPos[0][1] + 20 - 1 - 46, 0);
				} else {
					GraphicsUtil.drawFrames(graphics, game.resources.monsterImage,
							game.resources.monsterTiles, game.resources.monsterLayers, 0,
							game.playScreen.originX + game.playScreen.partyPos[0][0] + 10,
							game.playScreen.originY + game.playScreen.partyPos[0][1] + 20 - 1 - 46, 0);
				}
			}
			graphics.setColor(0);
			// black stripes closing in from both sides
			int y = 0;
			int index = 0;
			// Eighteen 12-pixel bands cover the 208-pixel screen. Each band has a top strip
			// growing from the left and a bottom strip from the right, 25 pixels per step with an
			// 8-pixel stagger per band. Example: at stepCounter 8, band 0's left strip ends at x =
			// -176 + 200 = 24 and its right strip starts at 176 - 200 = -24.
			while (y < 208) {
				graphics.fillRect(-176, y, game.resources.stepCounter * 25 + index * 8, 6);
				graphics.fillRect(176 + index * 8 - game.resources.stepCounter * 25, y + 6, 176, 6);
				y += 12;
				index++;
			}
			break;
		}

		case 30:
			drawBackground(graphics);
			drawUnits(graphics);
			// Allies show their magic animation while castingMagic is set on the acting unit.
			if (queueIndex < actionQueue.size()
					&& ((int[]) actionQueue.elementAt(queueIndex))[0] < game.playScreen.allyCount
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].castingMagic) {
				drawMagic(graphics);
			}
			// An enemy in actionState 4 using an all-allies skill draws its sprite again over
			// every ally whose defeated flag is 0.
			if (queueIndex < actionQueue.size()
					&& ((int[]) actionQueue.elementAt(queueIndex))[0] >= game.playScreen.allyCount
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].actionState == 4
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillKind == 1) {
				for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
					if (units[idx].defeated == 0) {
						units[((int[]) actionQueue.elementAt(queueIndex))[0]]
								.drawAt(graphics, units[idx].posX, units[idx].posY);
					}
				}
			}
			drawEffects(graphics);
			break;

		case 31:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
			drawBackground(graphics);
			drawUnits(graphics);
			drawEffects(graphics);
			break;

		case 32:
			drawBackground(graphics);
			drawUnits(graphics);
			// A skill of kind 1 hits every enemy, so every enemy whose defeated flag is 0 gets a
			// pointer; otherwise only targetUnit does.
			if (units[currentUnit].command == 3 && currentSkillKind() == 1) {
				int start = game.playScreen.allyCount;
				byte end = game.playScreen.totalCount;
				for (; start < end; start++) {
					if (units[start].defeated == 0) {
						drawPointer(graphics, start, 0, units[start].posX + 10,
								units[start].posY - 40);
					}
				}
			} else {
				drawPointer(graphics, targetUnit, 0, units[targetUnit].posX + 10,
						units[targetUnit].posY - 40);
			}
			drawUnitStatus(graphics, currentUnit);
			drawTargetInfo(graphics, targetUnit);
			break;

		case 33:
			drawBackground(graphics);
			drawUnits(graphics);
			// Kind 3 affects every ally, so each ally whose defeated flag is 0 gets a pointer;
			// kind 2 points only at selectedTarget.
			if (currentSkillKind() == 3) {
				for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
					if (units[idx].defeated == 0) {
						drawPointer(graphics, idx, 1,
								units[idx].posX - 14, units[idx].posY - 60);
					}
				}
			} else {
				drawPointer(graphics, selectedTarget, 1,
						units[selectedTarget].posX - 14,
						units[selectedTarget].posY - 60);
			}
			drawUnitStatus(graphics, selectedTarget);
			break;

		default:
			break;
		}
		game.resources.drawSoftKeys(graphics, 0);
	}

	/**
	 * Drives loading while ready is false: state 29 builds the battle step by step and
	 * state 31 loads magic once. Input in logic is ignored until ready is true again.
	 */
	public final void update() {
		// Cursor and choice index are held at 0 on every loading tick so the menu opens at its
		// first entry.
		if (game.currentScreen == this && !game.ready) {
			game.resources.cursorY = 0;
			game.resources.selectedIndex = 0;
			switch (game.state) {
			case 27:
				break;
			// loadStage sets ready false itself and returns here, so ready stays false across the
			// stage steps. When step 25 switches to state 31, the next call loads magic and only
			// then sets ready.
			case 29:
				loadStage();
				return;
			case 31:
				loadMagic();
				game.resources.screenImages[0] = GraphicsUtil.loadImage("/war/0.png");
				game.resources.loadMenu(0);
				break;
			// Any other state leaves ready false.
			default:
				return;
			}
			game.ready = true;
		}
	}

	/**
	 * Handles one key per tick for the interactive states and clears it at the end. A non-null
	 * overlay caption means a notice is open, and most keys are then ignored or only close it.
	 */
	public final void logic() {
		if (!game.ready) {
			return;
		}
		switch (game.state) {
		case 21:
			// Left: on the top row the page moves back, wrapping from 0 to 3; in the buy dialog
			// the quantity drops but not below 1; otherwise the cursor moves up.
			if (MainCanvas.isLeftKey(keyCode) && game.overlay.caption == null) {
				if (!inActionMenu) {
					if (game.resources.menuPage-- == 0) {
						game.resources.menuPage = 3;
					}
					loadMenuIcons();
					break;
				}
				if (dialogState == 1) {
					if (game.resources.quantity != 1) {
						game.resources.quantity--;
					}
					break;
				}
				moveCursorUp();
				break;
			}
			// Right mirrors left: page 3 wraps to 0, the quantity stops at 99, and otherwise the
			// cursor moves down.
			if (MainCanvas.isRightKey(keyCode) && game.overlay.caption == null) {
				if (!inActionMenu) {
					if (game.resources.menuPage++ == 3) {
						game.resources.menuPage = 0;
					}
					loadMenuIcons();
					break;
				}
				if (dialogState == 1) {
					if (game.resources.quantity != 99) {
						game.resources.quantity++;
					}
					break;
				}
				moveCursorDown();
				break;
			}
			// Up leaves the page; on page 1 the menuImages reference is dropped as well.
			if (MainCanvas.isUpKey(keyCode) && game.overlay.caption == null) {
				inActionMenu = false;
				if (game.resources.menuPage == 1) {
					game.resources.menuImages = null;
				}
				break;
			}
			// Down enters the page at position 0, sets the wrap limit, builds the hint and loads
			// the cursor image the first time.
			if (MainCanvas.isDownKey(keyCode) && game.overlay.caption == null) {
				if (!inActionMenu) {
					inActionMenu = true;
					game.resources.cursorY = 0;
					lastMenuIndex = currentLastMenuIndex();
					updateHint();
					if (game.resources.screenImages[2 + game.resources.actors.size()] == null) {
						game.resources.screenImages[2 + game.resources.actors.size()] = GraphicsUtil
								.loadImage("/img/gamemenu/select.png");
					}
				}
				break;
			}
			if (MainCanvas.isActionKey(keyCode)) {
				// Outside the page the action key either enters the menu or, while a notice is
				// open, resolves that notice.
				if (!inActionMenu) {
					if (game.overlay.caption == null) {
						inActionMenu = true;
						game.resources.cursorY = 0;
						lastMenuIndex = currentLastMenuIndex();
						updateHint();
						if (game.resources.screenImages[2 + game.resources.actors.size()] == null) {
							game.resources.screenImages[2 + game.resources.actors.size()] = GraphicsUtil
									.loadImage("/img/gamemenu/select.png");
						}
						break;
					}
					// dialogState 10 is the stunned notice, and the turn passes once it is
					// dismissed.
					if (dialogState == 10 && GraphicsUtil.animationEnded) {
						advanceToNextLiving();
						game.resources.stepCounter = 0;
						game.overlay.caption = null;
						dialogState = 0;
						break;
					}
					// dialogState 20 is the confused notice: the unit attacks the first living
					// enemy. skillCost is 0 for command 1, so no rage changes.
					if (dialogState == 20 && GraphicsUtil.animationEnded) {
						units[currentUnit].command = 1;
						units[currentUnit].target = game.playScreen.allyCount;
						// The loop stops at the first enemy with curHp of 1 or more, so one such
						// enemy must exist.
						while (units[units[currentUnit].target].curHp < 1) {
							units[currentUnit].target++;
						}
						actionQueue.addElement(new int[] { currentUnit });
						units[currentUnit].rage -= skillCost();
						units[currentUnit].spentRage += skillCost();
						advanceToNextLiving();
						game.resources.stepCounter = 0;
						game.overlay.caption = null;
						dialogState = 0;
						break;
					}
					// A failed flee ends this ally's turn once its notice has finished.
					if (fleeFailed == 1 && GraphicsUtil.animationEnded && game.overlay.caption != null) {
						game.resources.stepCounter = 0;
						game.overlay.caption = null;
						advanceToNextLiving();
						fleeFailed = 0;
					}
					break;
				}
				switch (game.resources.menuPage) {
				case 0:
					if (game.overlay.caption != null) {
						game.overlay.caption = null;
						break;
					}
					// Position 0 issues a plain attack (command 1) even when a weapon skill has
					// replaced the plain attack in the list; any other position is a skill
					// (command 3).
					if (game.resources.cursorY == 0) {
						units[currentUnit].command = 1;
					} else {
						units[currentUnit].command = 3;
					}
					if (units[currentUnit].rage
							- units[currentUnit].rage
							* units[currentUnit].silenced >= skillCost()) {
						// Kinds 2 and 3 go to ally targeting in state 33; kinds 0 and 1 go to
						// enemy targeting in state 32, starting at the first enemy with curHp of 1
						// or more.
						if (currentSkillKind() != 0 && currentSkillKind() != 1) {
							game.state = 33;
							selectedTarget = 0;
						} else {
							game.state = 32;
							targetUnit = game.playScreen.allyCount;
							while (units[targetUnit].curHp < 1) {
								targetUnit++;
							}
						}
						// The four pointer frames are loaded on first use and dropped when the
						// battle releases its menu resources.
						for (int i3 = 0; i3 < game.resources.pointerImages.length; i3++) {
							if (game.resources.pointerImages[i3] == null) {
								game.resources.pointerImages[i3] = GraphicsUtil
										.loadImage("/war/finger/" + i3 + ".png");
							}
						}
						break;
					}
					// A silenced unit short of rage gets a notice; an unsilenced unit short of
					// rage gets nothing and stays on the page.
					if (units[currentUnit].rage
							- units[currentUnit].rage
							* units[currentUnit].silenced < skillCost()
							&& units[currentUnit].silenced == 1) {
						game.overlay = new TextPanel(game, "爷沉默了人家不让我用了", true);
					}
					break;

				case 1:
					if (game.overlay.caption != null) {
						game.overlay.caption = null;
						break;
					}
					// An item with a count above 0 is chosen here, but the count is only lowered
					// once a target is confirmed in state 28.
					if (GraphicsUtil.getCountForKey(game.resources.lists[0],
							itemIndexTable[game.resources.cursorY]) > 0) {
						units[currentUnit].command = 4;
						game.state = 28;
						selectedTarget = 0;
						for (int idx = 0; idx < game.resources.pointerImages.length; idx++) {
							if (game.resources.pointerImages[idx] == null) {
								game.resources.pointerImages[idx] = GraphicsUtil
										.loadImage("/war/finger/" + idx + ".png");
							}
						}
						break;
					}
					game.overlay = new TextPanel(game, "此道具已用完", true);
					break;

				case 2:
					// Closing the purchase notice also closes the dialog and its confirm stage.
					if (game.overlay.caption != null && GraphicsUtil.animationEnded) {
						game.overlay.caption = null;
						dialogState = 0;
						confirmShown = false;
						break;
					}
					if (dialogState == 0) {
						game.resources.quantity = 1;
						dialogState = 1;
						game.resources.menuImages = GraphicsUtil.loadImages("/img/buy/", 3);
						break;
					}
					// The third press buys. Example: position 1 at quantity 3 needs money of 2400;
					// the count of item 1 grows by 3 and money drops by 2400. Too little money
					// only shows a notice and closes the dialog.
					if (dialogState == 1) {
						if (!confirmShown) {
							confirmShown = true;
						} else if (game.resources.money >= itemPriceTable[game.resources.cursorY]
								* game.resources.quantity) {
							game.overlay = new TextPanel(game,
									(new StringBuffer())
											.append("\u8C22\u8C22\u7237\u8D4F\u8138,\u60A8\u8D2D\u4E70\u4E86<2")
											.append(game.resources.quantity)
											.append(">\u4E2A<6")
											.append(itemNames[game.resources.cursorY])
											.append(">").toString(),
									true);
							GraphicsUtil.addCountForKey(
									game.resources.lists[0],
									itemIndexTable[game.resources.cursorY],
									game.resources.quantity);
							game.resources.money -= itemPriceTable[game.resources.cursorY]
									* game.resources.quantity;
							dialogState = 0;
						} else {
							game.overlay = new TextPanel(game, "钱不够快滚,起什么哄", true);
							dialogState = 0;
						}
					}
					break;

				case 3:
					if (game.overlay.caption != null) {
						game.overlay.caption = null;
						break;
					}
					// A flee is compared on field [3] of each actors entry averaged per
					// side. If the allies' average is at least the enemies', rolls of 75 or less
					// out of randomRange(1, 100) succeed; otherwise only 25 or less. Only
					// battleMode 0 allows fleeing.
					if (game.playScreen.battleMode == 0) {
						byte allyLevelSum = 0;
						for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
							allyLevelSum += ((int[]) game.resources.actors.elementAt(idx))[3];
						}
						byte allyAverage = (byte) (allyLevelSum / game.playScreen.allyCount);
						byte enemyLevelSum = 0;
						byte enemy = game.playScreen.allyCount;
						byte end = (byte) (game.playScreen.allyCount + game.playScreen.enemyCount);
						for (; enemy < end; enemy++) {
							enemyLevelSum += ((int[]) game.resources.actors.elementAt(enemy))[3];
						}
						byte enemyAverage = (byte) (enemyLevelSum / game.playScreen.enemyCount);
						rolledValue = GraphicsUtil.randomRange(1, 100);
						if (allyAverage >= enemyAverage) {
							if (rolledValue <= 75) {
								// A successful flee queues a command 0 entry. When the queue
								// reaches that entry, the battle switches to state 38 and the
								// flight plays out.
								units[currentUnit].command = 0;
								actionQueue.addElement(new int[] { currentUnit });
								advanceToNextUnit();
								break;
							}
							fleeFailed = 1;
							inActionMenu = false;
							game.overlay = new TextPanel(game, "逃跑失败", true);
							break;
						}
						if (rolledValue <= 25) {
							units[currentUnit].command = 0;
							actionQueue.addElement(new int[] { currentUnit });
							advanceToNextUnit();
							break;
						}
						fleeFailed = 1;
						inActionMenu = false;
						game.overlay = new TextPanel(game, "逃跑失败", true);
						break;
					}
					// Other battle modes refuse to flee with a notice.
					game.overlay = new TextPanel(game, "还是打吧,能跑哪去", true);
					break;
				default:
					break;
				}
				break;
			}
			// Right soft key backs out one level: the confirm, then the dialog, then the page.
			// From the top row it returns to the previous living ally and cancels that ally's
			// choice.
			if (MainCanvas.isRightSoftKey(keyCode) && game.overlay.caption == null) {
				if (inActionMenu) {
					if (dialogState == 1) {
						if (confirmShown) {
							confirmShown = false;
							break;
						}
						dialogState = 0;
						break;
					}
					inActionMenu = false;
					if (game.resources.menuPage == 1) {
						game.resources.menuImages = null;
					}
					break;
				}
				// Undo: currentUnit steps back past fallen allies, and forward again if unit 0 has
				// fallen. The ally reached gets back any pending item and the rage spent this
				// round, capped at maxRage, and all its queue entries are removed.
				if (currentUnit != 0) {
					currentUnit--;
					loadSkillList();
					while (units[currentUnit].curHp <= 0 && currentUnit != 0) {
						currentUnit--;
						loadSkillList();
					}
					while (units[currentUnit].curHp <= 0) {
						currentUnit++;
						loadSkillList();
					}
					returnPendingItems(1);
					units[currentUnit].rage += units[currentUnit].spentRage;
					units[currentUnit].spentRage = 0;
					if (units[currentUnit].rage > units[currentUnit].maxRage) {
						units[currentUnit].rage = units[currentUnit].maxRage;
					}
					for (int idx = actionQueue.size() - 1; idx > -1; idx--) {
						if (((int[]) actionQueue.elementAt(idx))[0] == currentUnit) {
							actionQueue.removeElementAt(idx);
						}
					}
				}
			}
			break;

		case 26: {
			short expTotal = 0;
			// Commits the experience once the bar animation has finished. Each living ally's exp
			// is added to heroStatus[unitType], and levels are then taken off that total one
			// threshold at a time.
			if (MainCanvas.isActionKey(keyCode) && barFull) {
				byte allyCount = game.playScreen.allyCount;
				for (int i3 = 0; i3 < allyCount; i3++) {
					if (units[i3].curHp > 0) {
						expTotal = game.resources.heroStatus[units[i3].unitType] += units[i3].exp;
					}
				}
				for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
					int expUsed = 0;
					// Level-up thresholds are 2L^2 + 40L + 108, giving 150 at level 1, 196 at
					// level 2 and 246 at level 3. Example: 200 experience at level 1 passes 150,
					// the level becomes 2 with 50 left, and 50 < 196 ends the loop. The expUsed bound
					// is expTotal, the total of the last living ally handled above.
					while (expUsed < expTotal
							&& 2 * units[idx].level * units[idx].level + 40 * units[idx].level + 108 <= game.resources.heroStatus[units[idx].unitType]) {
						expUsed += 2 * units[idx].level * units[idx].level + 40 * units[idx].level + 108;
						System.out.println((new StringBuffer()).append("iiiiii:").append(expUsed).toString());
						game.resources.heroLevels[units[idx].unitType]++;
						// Both heroLevels[type] and heroLevels[4 + type] are raised, along with
						// both skillPoints slots, so the paired entries stay equal.
						game.resources.heroLevels[4 + units[idx].unitType]++;
						game.resources.skillPoints[units[idx].unitType]++;
						game.resources.skillPoints[units[idx].unitType + 4]++;
						// Each level-up writes -1 to heroStatus[4 + type], the slot that the
						// victory and flight paths fill with remaining HP.
						game.resources.heroStatus[units[idx].unitType + 4] = -1;
						// The threshold taken off is that of the level just left: after heroLevels
						// rises from 1 to 2 the subtraction uses level 1, that is 2 + 40 + 108 =
						// 150.
						game.resources.heroStatus[units[idx].unitType] = (short) (game.resources.heroStatus[units[idx].unitType] - (2
								* (game.resources.heroLevels[units[idx].unitType] - 1)
								* (game.resources.heroLevels[units[idx].unitType] - 1) + 40
								* (game.resources.heroLevels[units[idx].unitType] - 1) + 108));
						units[idx].level = game.resources.heroLevels[units[idx].unitType];
					}
				}
				// Goes to state 23, which rebuilds the map actors and pays moneyReward; the
				// message here already shows moneyReward plus earnedMoney.
				game.state = 23;
				game.resources.screenImages = null;
				game.resources.menuImages = null;
				numberImages = null;
				BattleStage.resumeAfterBattle();
				game.playScreen.restoreFrom(game.playScreen.mapSnapshot);
				game.overlay = new TextPanel(game,
						(new StringBuffer())
								.append("\u83B7\u5F97")
								.append(moneyReward + earnedMoney)
								.append("\u4E24\u94F6\u5B50").toString(),
						true);
				earnedMoney = 0;
			}
			break;
		}

		case 27:
			if (MainCanvas.isActionKey(keyCode)) {
				// Defeat menu: choice 0 leaves for state 15, choice 1 for state 5 with track 0
				// restarted when music is on. Both release every battle resource and reset
				// dialogState.
				if (dialogState == 1 && game.overlay.caption != null && game.resources.selectedIndex == 0) {
					game.playScreen.actors = null;
					game.playScreen.tileLayer = null;
					game.playScreen.mapImage = null;
					game.playScreen.tileFrames = null;
					game.overlay.caption = null;
					game.resources.releaseMenu();
					game.setState(15);
					game.resources.stepCounter = -1;
					units = null;
					game.resources.pointerImages = null;
					game.playScreen.tileAnims = null;
					backgroundImage = null;
					initialized = false;
					numberImages = null;
					game.resources.actors.removeAllElements();
					System.gc();
					actionQueue.removeAllElements();
					effectQueue.removeAllElements();
					clearMonsterFrames();
					dialogState = 0;
				} else if (dialogState == 1 && game.overlay.caption != null && game.resources.selectedIndex == 1) {
					game.overlay.caption = null;
					game.playScreen.actors = null;
					game.playScreen.tileLayer = null;
					game.playScreen.mapImage = null;
					game.playScreen.tileFrames = null;
					game.setState(5);
					game.playScreen.tileAnims = null;
					game.resources.releaseMenu();
					game.resources.stepCounter = -1;
					units = null;
					game.resources.pointerImages = null;
					backgroundImage = null;
					initialized = false;
					numberImages = null;
					game.resources.actors.removeAllElements();
					System.gc();
					actionQueue.removeAllElements();
					effectQueue.removeAllElements();
					clearMonsterFrames();
					if (GameConfig.musicOn) {
						game.sound.playTrack(0);
					}
					dialogState = 0;
				}
			}
			// Up and down toggle selectedIndex between 0 and 1 while the menu is open.
			if (MainCanvas.isUpKey(keyCode) && dialogState == 1 && game.overlay.caption != null
					&& game.resources.selectedIndex-- == 0) {
				game.resources.selectedIndex = 1;
			}
			if (MainCanvas.isDownKey(keyCode) && dialogState == 1 && game.overlay.caption != null
					&& game.resources.selectedIndex++ == 1) {
				game.resources.selectedIndex = 0;
			}
			clearKey();
			break;

		case 28:
			if (MainCanvas.isActionKey(keyCode)) {
				if (game.overlay.caption != null) {
					game.overlay.caption = null;
					break;
				}
				// Item id 6 may only target a fallen ally and every other item only a living one;
				// a wrong target shows a notice and stays in state 28.
				if (itemIndexTable[game.resources.cursorY] == 6) {
					if (units[selectedTarget].curHp > 0) {
						game.overlay = new TextPanel(game, "不能给此人用这个道具", true);
						break;
					}
				} else if (units[selectedTarget].curHp <= 0) {
					game.overlay = new TextPanel(game, "不能给此人用这个道具", true);
					break;
				}
				// The count drops now and itemPending marks the item, so backing out, or the round
				// or battle ending before use, gives it back through returnPendingItems.
				units[currentUnit].target = selectedTarget;
				actionQueue.addElement(new int[] { currentUnit });
				units[currentUnit].itemId = itemIndexTable[game.resources.cursorY];
				units[currentUnit].itemPending = 1;
				GraphicsUtil.subtractCountForKey(
						game.resources.lists[0],
						itemIndexTable[game.resources.cursorY], 1);
				advanceToNextUnit();
				break;
			}
			if (MainCanvas.isRightSoftKey(keyCode) && game.overlay.caption == null) {
				game.state = 21;
				break;
			}
			if (MainCanvas.isUpKey(keyCode) && game.overlay.caption == null) {
				// Up wraps from 0 to the last ally; down wraps from the last ally to 0.
				if (selectedTarget-- == 0) {
					selectedTarget = (byte) (game.playScreen.allyCount - 1);
				}
				break;
			}
			if (MainCanvas.isDownKey(keyCode) && game.overlay.caption == null
					&& selectedTarget++ == game.playScreen.allyCount - 1) {
				selectedTarget = 0;
			}
			break;

		case 32:
			if (MainCanvas.isUpKey(keyCode)) {
				// Only single-enemy choices move the pointer: a plain attack, or a skill of kind
				// 0. The loop walks past fallen enemies and stops after one full lap back at the
				// start.
				if (currentSkillKind() == 0 && units[currentUnit].command == 3 || units[currentUnit].command == 1) {
					byte startTarget = targetUnit;
					if (targetUnit >= 0) {
						prevTarget();
						do {
							if (units[targetUnit].curHp > 0) {
								break;
							}
							prevTarget();
						} while (targetUnit != startTarget);
					}
				}
				break;
			}
			if (MainCanvas.isDownKey(keyCode)) {
				if (currentSkillKind() == 0 && units[currentUnit].command == 3 || units[currentUnit].command == 1) {
					byte startTarget = targetUnit;
					if (targetUnit >= 0) {
						nextTarget();
						do {
							if (units[targetUnit].curHp > 0) {
								break;
							}
							nextTarget();
						} while (targetUnit != startTarget);
					}
				}
				break;
			}
			if (MainCanvas.isRightSoftKey(keyCode)) {
				game.state = 21;
				break;
			}
			if (MainCanvas.isActionKey(keyCode)) {
				// Confirming queues the unit and spends the rage; spentRage keeps the amount so
				// backing out can refund it. For skills, skillIndex is the skill slot plus 1.
				units[currentUnit].target = targetUnit;
				actionQueue.addElement(new int[] { currentUnit });
				units[currentUnit].rage -= skillCost();
				units[currentUnit].spentRage += skillCost();
				if (units[currentUnit].command == 3) {
					units[currentUnit].skillIndex = GameConfig.skillSlots[units[currentUnit].unitType * 15
							+ ((int[]) game.resources.lists[3].elementAt(game.resources.cursorY))[0]] + 1;
					units[currentUnit].skillKind = currentSkillKind();
				}
				// Moves to the next living ally, or to the enemy turn once no ally is left.
				do {
					currentUnit++;
				} while (currentUnit <= game.playScreen.allyCount - 1
						&& units[currentUnit].curHp <= 0);
				if (currentUnit > game.playScreen.allyCount - 1) {
					startEnemyTurn();
				} else {
					game.state = 21;
					loadSkillList();
					inActionMenu = false;
					game.resources.menuPage = 0;
					game.resources.cursorY = 0;
				}
			}
			break;

		case 33:
			if (MainCanvas.isActionKey(keyCode)) {
				if (game.overlay.caption != null) {
					game.overlay.caption = null;
					break;
				}
				// State 33 is entered only for kinds 2 and 3. Kind 3 queues without a target
				// check. Kind 2 requires a living ally, except unitType 1's skill in slot 3, which
				// requires a fallen one. An unlabeled break rejects the choice by leaving the
				// switch, which skips advanceToNextUnit.
				label0: {
					if (currentSkillKind() != 3) {
						if (currentSkillKind() != 2) {
							break label0;
						}
						if (units[currentUnit].unitType == 1
								&& GameConfig.skillSlots[units[currentUnit].unitType * 15
										+ ((int[]) game.resources.lists[3].elementAt(game.resources.cursorY))[0]] == 3) {
							if (units[selectedTarget].curHp > 0) {
								game.overlay = new TextPanel(game, "不能给此人用这个法术", true);
								break;
							}
							units[currentUnit].target = selectedTarget;
							actionQueue.addElement(new int[] { currentUnit });
							units[currentUnit].rage -= skillCost();
							units[currentUnit].spentRage += skillCost();
							units[currentUnit].skillIndex = GameConfig.skillSlots[units[currentUnit].unitType * 15
									+ ((int[]) game.resources.lists[3].elementAt(game.resources.cursorY))[0]] + 1;
							units[currentUnit].skillKind = currentSkillKind();
							break label0;
						}
						if (units[selectedTarget].curHp <= 0) {
							game.overlay = new TextPanel(game, "不能给此人用这个法术", true);
							break;
						}
					}
					units[currentUnit].target = selectedTarget;
					actionQueue.addElement(new int[] { currentUnit });
					units[currentUnit].rage -= skillCost();
					units[currentUnit].spentRage += skillCost();
					units[currentUnit].skillIndex = GameConfig.skillSlots[units[currentUnit].unitType * 15
							+ ((int[]) game.resources.lists[3].elementAt(game.resources.cursorY))[0]] + 1;
					units[currentUnit].skillKind = currentSkillKind();
				}
				advanceToNextUnit();
				break;
			}
			if (MainCanvas.isRightSoftKey(keyCode) && game.overlay.caption == null) {
				game.state = 21;
				break;
			}
			// Only a single-ally skill (kind 2) moves the pointer, since kind 3 already points at
			// every ally.
			if (MainCanvas.isUpKey(keyCode) && currentSkillKind() == 2 && game.overlay.caption == null) {
				if (selectedTarget-- == 0) {
					selectedTarget = (byte) (game.playScreen.allyCount - 1);
				}
				break;
			}
			if (MainCanvas.isDownKey(keyCode) && currentSkillKind() == 2
					&& game.overlay.caption == null
					&& selectedTarget++ == game.playScreen.allyCount - 1) {
				selectedTarget = 0;
			}
			break;

		default:
			break;
		}
		clearKey();
	}

	/**
	 * One frame: input, loading, background, then the step for the current state. logic runs
	 * first, so a key's changes are seen by this tick's state step.
	 */
	public final void tick() {
		logic();
		update();
		if (!initialized) {
			// The background load holds the lock on game while it runs.
			synchronized (game) {
				loadBackground();
				initialized = true;
			}
		}
		if (game.ready) {
			switch (game.state) {
			case 21:
				// Runs once at each ally's turn start, before the menu opens: dead units are
				// skipped, stunned ones get notice 10 and confused ones notice 20. The dialogState
				// check keeps the notice from reopening.
				if (!inActionMenu && game.overlay.caption == null && dialogState == 0) {
					if (units[currentUnit].curHp <= 0) {
						advanceToNextLiving();
					} else if (units[currentUnit].stunned == 1) {
						dialogState = 10;
						game.overlay = new TextPanel(game,
								(new StringBuffer()).append(" <6").append(GameConfig.unitNames[units[currentUnit].unitType])
										.append("> 最近头有点晕,下轮见").toString(),
								true);
					} else if (units[currentUnit].confused == 1) {
						dialogState = 20;
						game.overlay = new TextPanel(game,
								(new StringBuffer()).append(" <6").append(GameConfig.unitNames[units[currentUnit].unitType])
										.append(">最近脑子很乱,再见").toString(),
								true);
					}
				}
				// Numbers still running keep advancing while the menu is open.
				advanceEffects();
				return;

			case 22:
				// With positive baseDamage the map state is restored from the snapshot here.
				if (game.playScreen.baseDamage > 0) {
					BattleStage.resumeAfterBattle();
					game.playScreen.restoreFrom(game.playScreen.mapSnapshot);
				}
				// Back to the map in state 11: battle references are dropped, encounters wait 30,
				// and the map's track restarts when music is on.
				game.setState(11);
				game.resources.stepCounter = 0;
				game.overlay.caption = null;
				units = null;
				game.resources.pointerImages = null;
				backgroundImage = null;
				numberImages = null;
				game.resources.actors.removeAllElements();
				game.playScreen.encounterCooldown = 30;
				clearKey();
				initialized = false;
				actionQueue.removeAllElements();
				effectQueue.removeAllElements();
				clearMonsterFrames();
				if (GameConfig.musicOn) {
					game.sound.playTrack(BattleStage.trackIds[game.playScreen.mapId]);
					return;
				}
				break;

			case 23:
				// After the reward notice has shown for 20 more ticks, the map actors from
				// lists[6] are rebuilt and the money is paid; state 22 then finishes the teardown.
				if (GraphicsUtil.animationEnded && game.overlay.caption != null
						&& game.resources.stepCounter++ >= 20) {
					byte byte1 = (byte) game.resources.lists[6].size();
					for (byte byte2 = 0; byte2 < byte1; byte2++) {
						game.resources.loadSet(((int[]) game.resources.lists[6].elementAt(byte2))[0], "npc");
					}
					game.resources.initAnimStatesFromVector(game.resources.lists[6]);
					game.playScreen.actors = new Actor[game.resources.lists[6].size()];
					byte byte3 = (byte) game.resources.lists[6].size();
					for (byte byte4 = 0; byte4 < byte3; byte4++) {
						game.playScreen.actors[byte4] = game.resources.createActor(byte4, game.resources.lists[6]);
					}
					byte byte5 = (byte) Math.min(3, units.length);
					for (byte byte6 = 0; byte6 < byte5; byte6++) {
						// A fallen ally among the first three units gets heroStatus[type + 4] = 1
						// when that slot exists.
						if (units[byte6].curHp == 0
								&& units[byte6].unitType + 4 < game.resources.heroStatus.length) {
							game.resources.heroStatus[units[byte6].unitType + 4] = 1;
						}
					}
					if (game.playScreen.battleMode == 0) {
						game.playScreen.restartEncounterTimer();
					}
					System.out.println((new StringBuffer()).append("战斗获得金钱：")
							.append(moneyReward).toString());
					game.resources.money += moneyReward;
					game.state = 22;
					return;
				}
				break;

			case 24:
				// Flight: after the success notice and 20 ticks, the same teardown as state 22
				// runs; state 38 has already restored the map.
				if (GraphicsUtil.animationEnded && game.overlay.caption != null
						&& game.resources.stepCounter++ >= 20) {
					game.setState(11);
					game.resources.stepCounter = 0;
					game.overlay.caption = null;
					units = null;
					game.resources.pointerImages = null;
					backgroundImage = null;
					numberImages = null;
					game.resources.actors.removeAllElements();
					game.playScreen.encounterCooldown = 30;
					clearMonsterFrames();
					clearKey();
					System.gc();
					initialized = false;
					actionQueue.removeAllElements();
					effectQueue.removeAllElements();
					if (GameConfig.musicOn) {
						game.sound.playTrack(BattleStage.trackIds[game.playScreen.mapId]);
						return;
					}
				}
				break;

			case 27:
				// After a defeat message: positive baseDamage continues to state 22, a set
				// tutorial flag opens prompt state 45 through dialogState 3, and otherwise the
				// two-choice menu opens with dialogState 1.
				if (dialogState == 0 && GraphicsUtil.animationEnded && game.overlay.caption != null
						&& game.resources.stepCounter++ >= 20) {
					if (game.playScreen.baseDamage > 0) {
						game.resources.releaseMenu();
						clearMagic();
						game.resources.pointerImages = null;
						game.resources.stepCounter = 0;
						byte byte1 = (byte) game.resources.lists[6].size();
						for (byte byte2 = 0; byte2 < byte1; byte2++) {
							game.resources.loadSet(((int[]) game.resources.lists[6].elementAt(byte2))[0], "npc");
						}
						game.resources.initAnimStatesFromVector(game.resources.lists[6]);
						game.playScreen.actors = new Actor[game.resources.lists[6].size()];
						byte byte3 = (byte) game.resources.lists[6].size();
						for (byte byte4 = 0; byte4 < byte3; byte4++) {
							game.playScreen.actors[byte4] = game.resources.createActor(byte4, game.resources.lists[6]);
						}
						for (byte byte6 = 0; byte6 < game.playScreen.allyCount; byte6++) {
							// Writes -1 to heroStatus[type + 4] for every ally before continuing
							// to state 22.
							game.resources.heroStatus[units[byte6].unitType + 4] = -1;
						}
						game.state = 22;
					} else if (game.playScreen.storage.savedState[0] != 0) {
						game.overlay.caption = null;
						game.resources.stepCounter = 0;
						game.resources.returnState = game.state;
						game.setState(45);
						game.giftShopScreen.saveState();
						game.giftShopScreen.menuState = 0;
						game.resources.menuPage = 2;
						dialogState = 3;
					} else {
						game.resources.releaseMenu();
						clearMagic();
						game.resources.pointerImages = null;
						game.resources.stepCounter = 0;
						dialogState = 1;
						game.overlay.caption = null;
						game.playScreen.state = 0;
						game.playScreen.forceReturn = true;
						game.overlay = new TextPanel(game, new String[] { "继续游戏 ", "退回菜单" }, 3);
					}
				} else if (dialogState == 3) {
					game.resources.releaseMenu();
					clearMagic();
					game.resources.pointerImages = null;
					game.overlay.caption = null;
					game.playScreen.state = 0;
					game.playScreen.forceReturn = true;
					game.overlay = new TextPanel(game, new String[] { "继续游戏 ", "退回菜单" }, 3);
					dialogState = 1;
				}
				advanceEffects();
				return;

			case 30:
				// The next action may start only when the current actor has finished (actionEnded)
				// and the floating numbers have stopped (effectsDone). handleBattleEnd runs first
				// so processNextAction sees inBattle already false when a side is down.
				if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].actionEnded && effectsDone) {
					handleBattleEnd();
					processNextAction();
				}
				// hitReady is raised by the actor's animation or, for ally magic, by
				// advanceMagicFrame; it is handled once here and cleared below.
				if (queueIndex < actionQueue.size() && units[((int[]) actionQueue.elementAt(queueIndex))[0]].hitReady) {
					updateEffectKind();
					// An enemy's plain attack on an ally may be dodged, in which case the ally's
					// dodge marker plays instead of the damage.
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 1) {
						if (((int[]) actionQueue.elementAt(queueIndex))[0] >= game.playScreen.allyCount
								&& rollDodge(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target)) {
							dodgeMarkerFrame[units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].unitType] = 0;
						} else {
							units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].actionState = 5;
							units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].resetFrame();
							applyAttack(units[((int[]) actionQueue.elementAt(queueIndex))[0]].hitType);
						}
					} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 3) {
						// For command 3 the status roll comes first, then damage or support by
						// skillKind; kinds 2 and 3 apply their effect without a hit animation on
						// the targets.
						rollStatusEffects();
						if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillKind == 0) {
							units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].actionState = 5;
							units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].resetFrame();
							applyAttack(units[((int[]) actionQueue.elementAt(queueIndex))[0]].hitType);
						} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillKind == 1) {
							// An ally's all-enemy skill plays the hit animation (actionState 5) on
							// every living enemy; an enemy's plays it on every living ally.
							if (((int[]) actionQueue.elementAt(queueIndex))[0] < game.playScreen.allyCount) {
								int start = game.playScreen.allyCount;
								byte end = game.playScreen.totalCount;
								for (; start < end; start++) {
									if (units[start].curHp > 0) {
										units[start].actionState = 5;
										units[start].resetFrame();
									}
								}
							} else {
								for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
									if (units[idx].curHp > 0) {
										units[idx].actionState = 5;
										units[idx].resetFrame();
									}
								}
							}
							applyAttack(units[((int[]) actionQueue.elementAt(queueIndex))[0]].hitType);
							if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType == 0
									&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1 == 1) {
								System.out.println((new StringBuffer())
										.append("\u5DF2\u6709\u91D1\u94B1\uFF1A")
										.append(game.resources.money).toString());
								System.out.println((new StringBuffer())
										.append("\u603B\u5171\u5077\u5230\u7684\u91D1\u94B1\uFF1A")
										.append(stolenMoney).toString());
								System.out.println((new StringBuffer())
										.append("\u603B\u5171\u5077\u5230\u7684\u91D1\u94B1/10\uFF1A")
										.append(stolenMoney / 10).toString());
								// money is the balance the shop checks and debits, so the
								// stolen tenth is spendable at once. earnedMoney keeps it for the
								// reward message shown after the experience screen.
								game.resources.money += stolenMoney / 10;
								earnedMoney += stolenMoney / 10;
								stolenMoney = 0;
							}
						} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillKind == 2
								|| units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillKind == 3) {
							applyAttack(units[((int[]) actionQueue.elementAt(queueIndex))[0]].hitType);
						}
					}
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].hitReady = false;
					// effectsDone goes false so the action waits until advanceEffects finishes the
					// numbers just queued.
					effectsDone = false;
				}
				// Item use runs once its notice has shown for 15 more ticks. Ids 0 to 3 heal by
				// itemEffects up to maxHp, id 4 adds rage, id 5 clears status and id 6 revives at
				// full HP with initialRage. The action then ends.
				if (GraphicsUtil.animationEnded && game.overlay.caption != null
						&& game.resources.stepCounter++ >= 15) {
					game.overlay.caption = null;
					game.resources.stepCounter = 0;
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].itemId <= 3) {
						effectQueue.addElement(new int[] {
								units[((int[]) actionQueue.elementAt(queueIndex))[0]].target, 1, 0,
								GameConfig.itemEffects[units[((int[]) actionQueue.elementAt(queueIndex))[0]].itemId] });
						units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].curHp += GameConfig.itemEffects[units[((int[]) actionQueue.elementAt(queueIndex))[0]].itemId];
						if (units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].curHp
								> units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].maxHp) {
							units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].curHp = units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].maxHp;
						}
						effectKind = 1;
						effectsDone = false;
					} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].itemId == 4) {
						effectQueue.addElement(new int[] {
								units[((int[]) actionQueue.elementAt(queueIndex))[0]].target, 1, 0,
								GameConfig.itemEffects[units[((int[]) actionQueue.elementAt(queueIndex))[0]].itemId] });
						units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].rage += GameConfig.itemEffects[units[((int[]) actionQueue.elementAt(queueIndex))[0]].itemId];
						// Item 4 adds its 70 rage, up to the cap of 100.
						if (units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].rage > 100)
						units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].rage = 100;
						effectKind = 2;
						effectsDone = false;
					} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].itemId == 5) {
						units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].clearStatus();
						effectsDone = true;
					} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].itemId == 6) {
						units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].actionState = 8;
						units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].defeated = 0;
						units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].curHp = units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].maxHp;
						units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].rage = units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].initialRage;
						units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].clearStatus();
						effectQueue.addElement(new int[] {
								units[((int[]) actionQueue.elementAt(queueIndex))[0]].target, 1, 0,
								units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].maxHp });
						effectKind = 1;
						effectsDone = false;
					}
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].actionEnded = true;
				}
				advanceEffects();
				break;

			case 31: {
				// Runs once, at stepCounter 1: loading leaves the counter at 1, the gift shop's
				// revive at 0.
				if (game.resources.stepCounter == 1) {
					int size = game.resources.actors.size();
					for (int i3 = 0; i3 < size; i3++) {
						// Actor ids below 4 get their skill icon strip in screenImages[1 +
						// position]; the unavailable overlay follows at 1 + actors.size().
						if (((int[]) game.resources.actors.elementAt(i3))[0] < 4) {
							game.resources.screenImages[1 + i3] = GraphicsUtil
									.loadImage((new StringBuffer())
											.append("/img/genius/")
											.append(((int[]) game.resources.actors.elementAt(i3))[0])
											.append(".png").toString());
						}
					}
					game.resources.screenImages[1 + game.resources.actors.size()] = GraphicsUtil
							.loadImage("/img/genius/nocanuse.png");
					currentUnit = 0;
					loadSkillList();
					// Leader bonuses at the battle's start: unitType 0 raises each ally's
					// physAttack by teamAttackRate percent, so 80 at 10 becomes 88; unitType 3
					// adds teamCritBonus to each ally's critRate.
					if (units[0].unitType == 0) {
						byte allyCount = game.playScreen.allyCount;
						for (int idx = 0; idx < allyCount; idx++) {
							units[idx].physAttack += units[idx].physAttack * units[0].teamAttackRate / 100;
						}
					} else if (units[0].unitType == 3) {
						for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
							units[idx].critRate += units[0].teamCritBonus;
						}
					}
				}
				// The counter reaches 2, 3, 4 and 5 on this tick and the next three; at 5 the menu
				// opens in state 21.
				if (++game.resources.stepCounter == 5 && game.ready) {
					game.state = 21;
					return;
				}
				break;
			}

			case 34:
				// Round end: once the counter passes 15, poison is applied in state 36 if any unit
				// has poisonTurns left; otherwise rage regenerates and state 35 follows.
				if (game.resources.stepCounter++ > 15) {
					byte totalCount = game.playScreen.totalCount;
					for (int idx = 0; idx < totalCount; idx++) {
						if (units[idx].poisonTurns > 0) {
							game.state = 36;
							applyPoison();
							game.resources.stepCounter = 0;
							return;
						}
					}
					regenRage();
					game.state = 35;
					game.resources.stepCounter = 0;
				}
				advanceEffects();
				return;

			// State 37 (after the round heal) shares 35's code: the heal numbers run for 15 more
			// ticks, then the next round starts.
			case 37:
			case 35:
				if (game.resources.stepCounter++ >= 15) {
					// Only when units[0] is unitType 1 with a positive roundHeal: each ally whose
					// defeated flag is 0 heals that amount, capped at maxHp, and state 37 shows
					// the numbers.
					if (game.state == 35 && units[0].unitType == 1 && units[0].roundHeal > 0) {
						game.state = 37;
						for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
							if (units[idx].defeated == 0) {
								effectKind = 1;
								effectQueue.addElement(new int[] { idx, 1, 0, units[0].roundHeal });
								units[idx].curHp += units[0].roundHeal;
								if (units[idx].curHp > units[idx].maxHp) {
									units[idx].curHp = units[idx].maxHp;
								}
							}
						}
						game.resources.stepCounter = 0;
					} else {
						// Starts the next round: both queues are emptied, queueIndex returns to 0,
						// and the first ally with curHp of 1 or more gets the menu.
						actionQueue.removeAllElements();
						effectQueue.removeAllElements();
						game.resources.stepCounter = 0;
						queueIndex = 0;
						currentUnit = 0;
						while (units[currentUnit].curHp < 1) {
							currentUnit++;
						}
						game.state = 21;
						loadSkillList();
						inActionMenu = false;
						game.resources.menuPage = 0;
						game.resources.cursorY = 0;
					}
				}
				advanceEffects();
				return;

			case 36:
				// After poison the battle may be over; otherwise rage regenerates as in state 34.
				if (game.resources.stepCounter++ > 15) {
					handleBattleEnd();
					if (inBattle) {
						regenRage();
						game.state = 35;
						game.resources.stepCounter = 0;
					}
				}
				advanceEffects();
				return;

			case 38:
				// A win by poison at the round's end leaves queueIndex past the queue: no flight.
				if (queueIndex < actionQueue.size() && units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 0) {
					// Flight succeeds after the notice plus 20 ticks: the map is restored, the npc
					// sets are reloaded, the map actors rebuilt, and each ally's HP is stored in
					// heroStatus[type + 4] with 0 raised to 1.
					if (GraphicsUtil.animationEnded && game.overlay.caption != null
							&& game.resources.stepCounter++ >= 20) {
						BattleStage.resumeAfterBattle();
						game.playScreen.restoreFrom(game.playScreen.mapSnapshot);
						byte byte1 = (byte) game.resources.lists[6].size();
						for (byte byte2 = 0; byte2 < byte1; byte2++) {
							game.resources.loadSet(((int[]) game.resources.lists[6].elementAt(byte2))[0], "npc");
						}
						game.resources.initAnimStatesFromVector(game.resources.lists[6]);
						for (byte byte4 = 0; byte4 < game.playScreen.allyCount; byte4++) {
							game.resources.heroStatus[units[byte4].unitType + 4] = (short) units[byte4].curHp;
							if (game.resources.heroStatus[units[byte4].unitType + 4] == 0) {
								game.resources.heroStatus[units[byte4].unitType + 4] = 1;
							}
						}
						game.playScreen.actors = new Actor[game.resources.lists[6].size()];
						byte byte5 = (byte) game.resources.lists[6].size();
						for (byte byte6 = 0; byte6 < byte5; byte6++) {
							game.playScreen.actors[byte6] = game.resources.createActor(byte6, game.resources.lists[6]);
						}
						game.resources.stepCounter = 0;
						game.overlay.caption = null;
						game.state = 24;
						game.overlay = new TextPanel(game, "\u9003\u8DD1\u6210\u529F", true);
					}
				} else {
					// Victory: the experience images and buffers are rebuilt on every tick while
					// the notice waits, and remaining HP (at least 1) is stored in heroStatus[type
					// + 4]. After 20 ticks the allies' portraits replace screenImages and state 26
					// starts.
					game.resources.menuImages = GraphicsUtil.loadImages("/img/addexp/", 2);
					expGainBuffer = new short[game.playScreen.allyCount][2];
					levelGain = new byte[game.playScreen.allyCount];
					for (byte byte1 = 0; byte1 < game.playScreen.allyCount; byte1++) {
						game.resources.heroStatus[units[byte1].unitType + 4] = (short) units[byte1].curHp;
						if (game.resources.heroStatus[units[byte1].unitType + 4] == 0) {
							game.resources.heroStatus[units[byte1].unitType + 4] = 1;
						}
					}
					for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
						expGainBuffer[idx][0] = 0;
						expGainBuffer[idx][1] = 0;
						levelGain[idx] = 0;
						expGainBuffer[idx][1] += units[idx].exp;
					}
					if (GraphicsUtil.animationEnded && game.overlay.caption != null
							&& game.resources.stepCounter++ >= 20) {
						game.resources.stepCounter = 0;
						game.overlay.caption = null;
						game.state = 26;
						game.resources.screenImages = new Image[game.playScreen.allyCount];
						for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
							game.resources.screenImages[idx] = GraphicsUtil
									.loadImage((new StringBuffer())
											.append("/img/gamemenu/")
											.append(units[idx].unitType)
											.append(".png").toString());
						}
					}
				}
				advanceEffects();
				return;

			default:
				break;
			}
		}
	}

	/**
	 * One loading step per call: stepCounter names the step and grows by 1 at the end, so the work
	 * spreads over 26 ticks and counter values without a branch only wait.
	 */
	private void loadStage() {
		game.ready = false;
		inBattle = true;
		if (game.resources.stepCounter == 0) {
			// Step 0 loads every actor's sprite set, places both sides and creates units with
			// their stats.
			game.playScreen.actors = null;
			prepareMonsters();
			moneyReward = 0;
			// layoutUnits writes screen positions into actors, which createActorWithStats
			// reads below.
			layoutUnits();
			units = new Actor[game.resources.actors.size()];
			byte idx5 = (byte) game.resources.actors.size();
			for (byte idx6 = 0; idx6 < idx5; idx6++) {
				units[idx6] = game.resources.createActorWithStats(idx6, game.resources.actors);
			}
			StageResources.clearCache();
			game.playScreen.ensureSnapshot();
		} else if (game.resources.stepCounter == 3) {
			// Step 3 sizes the shared frame tables to lists[6].size(); steps 5, 9 and 24 fill
			// slots 0, 1 and 2 for as many allies as there are.
			monsterFrames = new short[game.resources.lists[6].size()][][];
			monsterPartTable = new short[game.resources.lists[6].size()][][][];
			monsterSpriteTable = new short[game.resources.lists[6].size()][][][];
		} else if (game.resources.stepCounter == 5) {
			loadMonsterFrames(0, ((int[]) game.resources.actors.elementAt(0))[0]);
		} else if (game.resources.stepCounter == 7) {
			game.resources.menuPage = 0;
			// screenImages layout for n = actors.size(): [0] menu sheet, [1..n] skill icon
			// strips per unit, [1+n] unavailable overlay, [2+n] cursor, [3+n] item icons, [4+n]
			// flee icon, [5+n] status panel, [6+n] target panel.
			game.resources.screenImages = new Image[7 + game.resources.actors.size()];
			game.resources.screenImages[5 + game.resources.actors.size()] = GraphicsUtil
					.loadImage("/war/1.png");
		} else if (game.resources.stepCounter == 9) {
			if (game.playScreen.allyCount > 1) {
				loadMonsterFrames(1, ((int[]) game.resources.actors.elementAt(1))[0]);
			}
		} else if (game.resources.stepCounter == 10) {
			game.resources.screenImages[6 + game.resources.actors.size()] = GraphicsUtil
					.loadImage("/war/2.png");
			game.resources.pointerImages = new Image[4];
		} else if (game.resources.stepCounter == 13) {
			numberImages = new Image[5];
		} else if (game.resources.stepCounter == 15) {
			numberImages[0] = GraphicsUtil.loadImage("/war/num/0.png");
		} else if (game.resources.stepCounter == 17) {
			numberImages[1] = GraphicsUtil.loadImage("/war/num/1.png");
		} else if (game.resources.stepCounter == 19) {
			numberImages[2] = GraphicsUtil.loadImage("/war/num/2.png");
		} else if (game.resources.stepCounter == 21) {
			numberImages[3] = GraphicsUtil.loadImage("/war/num/3.png");
		} else if (game.resources.stepCounter == 23) {
			numberImages[4] = GraphicsUtil.loadImage("/war/num/4.png");
		} else if (game.resources.stepCounter == 24) {
			if (game.playScreen.allyCount > 2) {
				loadMonsterFrames(2, ((int[]) game.resources.actors.elementAt(2))[0]);
			}
		} else if (game.resources.stepCounter == 25) {
			// Step 25 fixes the rewards before the fight starts, plays the battle track when music
			// is on and hands over to state 31; the counter is reset to 0 and raised to 1 below.
			computeRewards();
			game.resources.stepCounter = 0;
			if (GameConfig.musicOn) {
				game.sound.playTrack(4);
			}
			game.state = 31;
			inActionMenu = false;
		}
		game.resources.stepCounter++;
	}

	/**
	 * Loads the sprite set of every actor, allies included, under the mon prefix, then sets up
	 * their animation states.
	 */
	private static void prepareMonsters() {
		byte count = (byte) game.resources.actors.size();
		for (byte byte0 = 0; byte0 < count; byte0++) {
			game.resources.loadSetWithNames(((int[]) game.resources.actors
					.elementAt(byte0))[0], "mon", unitImageIds);
		}
		game.resources.initAnimStatesFromVector(game.resources.actors);
	}

	/**
	 * Writes each actor's x into entry [1] and y into [2]. Example: two allies take slots 1 and 2,
	 * (140, 83) and (140, 148); three enemies take slots 9 to 11.
	 */
	private static void layoutUnits() {
		// totalCount is set here and used as the end of every enemy loop in the class.
		game.playScreen.totalCount = (byte) (game.playScreen.allyCount + game.playScreen.enemyCount);
		for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
			if (game.playScreen.allyCount == 1) {
				((int[]) game.resources.actors.elementAt(idx))[1] = unitSlotTable[0][0];
				((int[]) game.resources.actors.elementAt(idx))[2] = unitSlotTable[0][1];
			} else if (game.playScreen.allyCount == 2) {
				((int[]) game.resources.actors.elementAt(idx))[1] = unitSlotTable[idx + 1][0];
				((int[]) game.resources.actors.elementAt(idx))[2] = unitSlotTable[idx + 1][1];
			} else if (game.playScreen.allyCount == 3) {
				((int[]) game.resources.actors.elementAt(idx))[1] = unitSlotTable[idx + 3][0];
				((int[]) game.resources.actors.elementAt(idx))[2] = unitSlotTable[idx + 3][1];
			}
		}
		int idx1 = game.playScreen.allyCount;
		int enemySlot = 0;
		byte end = game.playScreen.totalCount;
		for (; idx1 < end; idx1++) {
			// enemySlot counts the enemies already placed, so the nth enemy of two takes slot 7 +
			// n and of three slot 9 + n.
			if (game.playScreen.enemyCount == 1) {
				((int[]) game.resources.actors.elementAt(idx1))[1] = unitSlotTable[6][0];
				((int[]) game.resources.actors.elementAt(idx1))[2] = unitSlotTable[6][1];
			} else if (game.playScreen.enemyCount == 2) {
				((int[]) game.resources.actors.elementAt(idx1))[1] = unitSlotTable[enemySlot + 7][0];
				((int[]) game.resources.actors.elementAt(idx1))[2] = unitSlotTable[enemySlot + 7][1];
				enemySlot++;
			} else {
				((int[]) game.resources.actors.elementAt(idx1))[1] = unitSlotTable[enemySlot + 9][0];
				((int[]) game.resources.actors.elementAt(idx1))[2] = unitSlotTable[enemySlot + 9][1];
				enemySlot++;
			}
		}
	}

	private void loadBackground() {
		backgroundImage = GraphicsUtil.loadImage((new StringBuffer()).append("/bj/")
				.append(backgroundIds[game.playScreen.mapId]).append(".png").toString());
	}

	private void drawBackground(Graphics graphics) {
		graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * One magic sheet and data file per ally, chosen by unitType. readPos is reset before each
	 * file because the three readers continue from it: frame matrix, then part table, then
	 * animation table. Each counter then starts on animation 0.
	 */
	private void loadMagic() {
		magicImages = new Image[game.playScreen.allyCount];
		magicCounters = new short[game.playScreen.allyCount][3];
		magicFrameTable = new short[game.playScreen.allyCount][][];
		magicPartTable = new short[game.playScreen.allyCount][][][];
		magicAnimTable = new short[game.playScreen.allyCount][][][];
		byte count = (byte) magicImages.length;
		for (byte idx = 0; idx < count; idx++) {
			magicImages[idx] = GraphicsUtil.loadImage((new StringBuffer()).append("/war/magic/").append(units[idx].unitType).append(".png").toString());
			byte[] bytes = game.resources.readData((new StringBuffer()).append("/war/magic/").append(units[idx].unitType).append(".data").toString());
			GraphicsUtil.readPos = 0;
			magicFrameTable[idx] = GraphicsUtil.readShortMatrix(bytes);
			magicPartTable[idx] = GraphicsUtil.readFrameTable(bytes);
			magicAnimTable[idx] = GraphicsUtil.readFrameTable(bytes);
		}
		for (int idx = magicImages.length - 1; idx >= 0; idx--) {
			StageResources.startAnimation(magicCounters[idx], magicAnimTable[idx][0], 0);
		}
	}

	/**
	 * Called on victory, flight and defeat, once no ally can cast again.
	 */
	private void clearMagic() {
		magicImages = null;
		magicCounters = null;
		magicFrameTable = null;
		magicPartTable = null;
		magicAnimTable = null;
	}

	/**
	 * Loads the item strip for pages 1 and 2 and the flee icon for page 3 the first time those
	 * pages are shown.
	 */
	private static void loadMenuIcons() {
		if (game.resources.screenImages[3 + game.resources.actors.size()] == null
				&& (game.resources.menuPage == 1 || game.resources.menuPage == 2)) {
			game.resources.screenImages[3 + game.resources.actors.size()] = GraphicsUtil
					.loadImage("/img/item/item.png");
		}
		if (game.resources.screenImages[4 + game.resources.actors.size()] == null
				&& game.resources.menuPage == 3) {
			game.resources.screenImages[4 + game.resources.actors.size()] = GraphicsUtil
					.loadImage("/img/genius/run.png");
		}
	}

	/**
	 * Rebuilds lists[3] as {skillId, level} entries. It starts with the plain attack (id 15,
	 * level 1). Learning weapon skill [0] replaces that entry, and learning weapon skill [1]
	 * replaces it again. Entries 2..5 of the unit's weaponSkillTable row are appended when
	 * learned.
	 */
	private void loadSkillList() {
		// Past the last ally the list is left as it was.
		if (currentUnit < game.playScreen.allyCount) {
			game.resources.lists[3].removeAllElements();
			// addCountForKey stores the level as the entry's count, so each entry reads {skillId,
			// level}; the plain attack starts the list at level 1.
			GraphicsUtil.addCountForKey(game.resources.lists[3], 15, 1);
			if (game.resources.skillLevels[units[currentUnit].unitType * 15 + weaponSkillTable[units[currentUnit].unitType][0]] > 0) {
				game.resources.lists[3].removeAllElements();
				GraphicsUtil.addCountForKey(
						game.resources.lists[3],
						weaponSkillTable[units[currentUnit].unitType][0],
						game.resources.skillLevels[units[currentUnit].unitType * 15 + weaponSkillTable[units[currentUnit].unitType][0]]);
			}
			if (game.resources.skillLevels[units[currentUnit].unitType * 15 + weaponSkillTable[units[currentUnit].unitType][1]] > 0) {
				game.resources.lists[3].removeAllElements();
				GraphicsUtil.addCountForKey(
						game.resources.lists[3],
						weaponSkillTable[units[currentUnit].unitType][1],
						game.resources.skillLevels[units[currentUnit].unitType * 15 + weaponSkillTable[units[currentUnit].unitType][1]]);
			}
			for (int idx = 2; idx < weaponSkillTable[units[currentUnit].unitType].length; idx++) {
				if (game.resources.skillLevels[units[currentUnit].unitType * 15 + weaponSkillTable[units[currentUnit].unitType][idx]] > 0) {
					GraphicsUtil.addCountForKey(
							game.resources.lists[3],
							weaponSkillTable[units[currentUnit].unitType][idx],
							game.resources.skillLevels[units[currentUnit].unitType * 15 + weaponSkillTable[units[currentUnit].unitType][idx]]);
				}
			}
		}
	}

	/**
	 * Page 0 wraps at the last skill entry, pages 1 and 2 at the fifth item (4), and page 3 has
	 * only position 0.
	 */
	private static byte currentLastMenuIndex() {
		if (game.resources.menuPage == 0) {
			return (byte) (game.resources.lists[3].size() - 1);
		}
		if (game.resources.menuPage != 1 && game.resources.menuPage != 2) {
			return 0;
		}
		return 4;
	}

	/**
	 * Moves to the previous affordable skill, wrapping at lastMenuIndex. If nothing is affordable
	 * the cursor returns to where it started after one lap.
	 */
	private void moveCursorUp() {
		if (game.resources.menuPage == 0) {
			byte startIndex = (byte) game.resources.cursorY;
			if (game.resources.cursorY >= 0) {
				game.resources.cursorY--;
				if (game.resources.cursorY < 0) {
					game.resources.cursorY = (short) lastMenuIndex;
				}
				do {
					if (units[currentUnit].rage
							- units[currentUnit].rage
							* units[currentUnit].silenced >= rageCostTable[units[currentUnit].unitType][((int[]) game.resources.lists[3]
							.elementAt(game.resources.cursorY))[0]][((int[]) game.resources.lists[3]
							.elementAt(game.resources.cursorY))[1] - 1]) {
						break;
					}
					game.resources.cursorY--;
					if (game.resources.cursorY < 0) {
						game.resources.cursorY = (short) lastMenuIndex;
					}
				} while (game.resources.cursorY != startIndex);
			}
		} else if (game.resources.cursorY-- == 0) {
			game.resources.cursorY = (short) lastMenuIndex;
		}
		updateHint();
	}

	private void moveCursorDown() {
		if (game.resources.menuPage == 0) {
			byte startIndex = (byte) game.resources.cursorY;
			if (game.resources.cursorY >= 0) {
				game.resources.cursorY++;
				if (game.resources.cursorY > lastMenuIndex) {
					game.resources.cursorY = 0;
				}
				do {
					// Position 0 is accepted without a cost check, so moving down stops there when
					// it wraps. Example: three entries, cursor at 0, entry 1 unaffordable and
					// entry 2 affordable: the cursor lands on 2.
					if (game.resources.cursorY <= 0
							|| units[currentUnit].rage
							- units[currentUnit].rage
							* units[currentUnit].silenced >= rageCostTable[units[currentUnit].unitType][((int[]) game.resources.lists[3]
							.elementAt(game.resources.cursorY))[0]][((int[]) game.resources.lists[3]
							.elementAt(game.resources.cursorY))[1] - 1]) {
						break;
					}
					game.resources.cursorY++;
					if (game.resources.cursorY > lastMenuIndex) {
						game.resources.cursorY = 0;
					}
				} while (game.resources.cursorY != startIndex);
			}
		} else if (game.resources.cursorY++ == lastMenuIndex) {
			game.resources.cursorY = 0;
		}
		updateHint();
	}

	/**
	 * The HP text moves 7 pixels left once curHp exceeds 9999 so the longer text fits.
	 */
	private void drawUnitStatus(Graphics graphics, int idx) {
		// Every type places the face's right edge at x 192, anchored at the bottom.
		byte[] faceOffsets = { 16, 16, 16, 16 };
		graphics.drawImage(game.resources.screenImages[5 + game.resources.actors.size()], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
		// The HP bar runs against maxHp and the rage bar against the fixed cap of 100.
		GraphicsUtil.drawProgressBar(graphics, 63, 184, units[idx].curHp, units[idx].maxHp, 0, 51, 6);
		GraphicsUtil.drawProgressBar(graphics, 63, 198, units[idx].rage, 100, 1, 51, 6);
		if (units[idx].curHp > 9999) {
			GraphicsUtil.drawDigits(graphics, StageResources.iconImages[1], 1, String.valueOf((new StringBuffer()).append(units[idx].curHp).append("/").append(units[idx].maxHp).toString()), 63, 174, 1);
		} else {
			GraphicsUtil.drawDigits(graphics, StageResources.iconImages[1], 1, String.valueOf((new StringBuffer()).append(units[idx].curHp).append("/").append(units[idx].maxHp).toString()), 70, 174, 1);
		}
		GraphicsUtil.drawDigits(graphics, StageResources.iconImages[1], 1, String.valueOf((new StringBuffer()).append(units[idx].rage).append("/").append(100).toString()), 70, 191, 1);
		if (units[idx].unitType == 1) {
			graphics.drawImage(StageResources.faceImages[1], 176 + faceOffsets[units[idx].unitType], 208, Graphics.BOTTOM | Graphics.RIGHT);
			return;
		}
		graphics.drawImage(StageResources.faceImages[units[idx].unitType], 176 + faceOffsets[units[idx].unitType], 208, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Top panel for the enemy under the pointer: HP bar and numbers, name and level.
	 */
	private void drawTargetInfo(Graphics graphics, int idx) {
		graphics.drawImage(
				game.resources.screenImages[6 + game.resources.actors.size()], 0, 0, Graphics.TOP | Graphics.LEFT);
		GraphicsUtil.drawProgressBar(graphics, 100, 9, units[idx].curHp, units[idx].maxHp, 0, 51, 6);
		GraphicsUtil.drawDigits(graphics, StageResources.iconImages[1], 1, String
				.valueOf((new StringBuffer()).append(units[idx].curHp).append(
						"/").append(units[idx].maxHp).toString()), 102, 1, 1);
		graphics.setColor(0);
		graphics.drawString(GameConfig.unitNames[units[idx].unitType], 12, 1, Graphics.TOP | Graphics.LEFT);
		GraphicsUtil.drawDigits(graphics, StageResources.iconImages[0], 0, String.valueOf(units[idx].level),
				76, 1, 3);
	}

	/**
	 * Each call advances the unit's own pointerFrame, so the pointer animates once per render. The
	 * counter wraps to 0 when it reaches 7, stepping through frames 0, 0, 1, 1, 2, 2, 3. Mode 0
	 * draws with drawImage, mode 1 through drawImageAligned.
	 */
	private void drawPointer(Graphics graphics, int index, int mode, int dx, int dy) {
		byte[] frameSequence = { 0, 0, 1, 1, 2, 2, 3, 3 };
		if (++units[index].pointerFrame == frameSequence.length - 1) {
			units[index].pointerFrame = 0;
		}
		switch (mode) {
		case 0:
			graphics.drawImage(game.resources.pointerImages[frameSequence[units[index].pointerFrame]], dx, dy, Graphics.TOP | Graphics.HCENTER);
			return;
		case 1:
			GraphicsUtil.drawImageAligned(graphics, game.resources.pointerImages[frameSequence[units[index].pointerFrame]], dx, dy, Graphics.TOP | Graphics.HCENTER);
			break;
		default:
			break;
		}
	}

	/**
	 * Only command 3 costs rage, read from rageCostTable at the selected entry's level. A silenced
	 * unit's effective rage is compared against this value.
	 */
	private short skillCost() {
		if (units[currentUnit].command != 1 && units[currentUnit].command != 4) {
			if (units[currentUnit].command == 3) {
				return (short) rageCostTable[units[currentUnit].unitType][((int[]) game.resources.lists[3]
						.elementAt(game.resources.cursorY))[0]][((int[]) game.resources.lists[3]
						.elementAt(game.resources.cursorY))[1] - 1];
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Any command other than 3 reports kind 0, so a plain attack targets like a single-enemy
	 * skill.
	 */
	private byte currentSkillKind() {
		if (units[currentUnit].command == 3) {
			return targetKindTable[units[currentUnit].unitType][GameConfig.skillSlots[units[currentUnit].unitType * 15
					+ ((int[]) game.resources.lists[3].elementAt(game.resources.cursorY))[0]]];
		}
		return 0;
	}

	/**
	 * Both wrap within the enemy range. Example: with allyCount 2 and totalCount 5, prev from 2
	 * gives 4 and next from 4 gives 2.
	 */
	private void prevTarget() {
		targetUnit--;
		if (targetUnit < game.playScreen.allyCount) {
			targetUnit = (byte) (game.playScreen.totalCount - 1);
		}
	}

	private void nextTarget() {
		targetUnit++;
		if (targetUnit > (byte) (game.playScreen.totalCount - 1)) {
			targetUnit = game.playScreen.allyCount;
		}
	}

	/**
	 * Appends the enemies' actions after the allies' and starts playing the queue from entry 0 in
	 * state 30, with enemies drawn beneath.
	 */
	private void startEnemyTurn() {
		assignEnemyActions();
		queueIndex = 0;
		drawEnemiesFirst = 1;
		effectKind = 0;
		game.state = 30;
		// A flight queued first skips state 30 and goes straight to state 38 with its notice.
		if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 0) {
			game.state = 38;
			game.resources.releaseMenu();
			clearMagic();
			game.resources.pointerImages = null;
			game.overlay = new TextPanel(game,
					(new StringBuffer())
							.append("<6")
							.append(GameConfig.unitNames[units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType])
							.append(">大吼一声,然后试图逃跑").toString(), true);
		} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 1) {
			// Plain attacks and skills walk to the target's position plus the actor's attack or
			// skill offset.
			units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetX = units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].posX
					+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackOffsetX;
			units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetY = units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].posY
					+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackOffsetY;
		} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 3) {
			units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetX = units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].posX
					+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillOffsetX;
			units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetY = units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].posY
					+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillOffsetY;
		} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 4) {
			// The item stops being pending once its use begins, so it is not returned later.
			units[((int[]) actionQueue.elementAt(queueIndex))[0]].itemPending = 0;
			game.overlay = new TextPanel(game, "爷开始磕药了", true);
			System.out.println("嗑药");
		}
		// Each command value doubles as its opening actionState.
		units[((int[]) actionQueue.elementAt(queueIndex))[0]].actionState = units[((int[]) actionQueue.elementAt(queueIndex))[0]].command;
		units[((int[]) actionQueue.elementAt(queueIndex))[0]].resetFrame();
	}

	/**
	 * Adds one entry per acting enemy and none for fallen or stunned ones. Silenced or confused
	 * enemies, and every enemy while plainEnemyAttacks is set, attack plainly; otherwise a
	 * randomRange(1, 11) roll of at most 4 picks a skill.
	 */
	private void assignEnemyActions() {
		int start = game.playScreen.allyCount;
		byte end = game.playScreen.totalCount;
		for (; start < end; start++) {
			byte randomIndex;
			// The random ally is drawn before the enemy's own HP is checked and redrawn until it
			// lands on a living ally, so at least one ally must be alive.
			for (randomIndex = (byte) GraphicsUtil.randomRange(0, game.playScreen.allyCount - 1); units[randomIndex].curHp < 1; randomIndex = (byte) GraphicsUtil
					.randomRange(0, game.playScreen.allyCount - 1)) {
			}
			if (units[start].curHp > 0) {
				// With plainEnemyAttacks set every enemy plainly attacks its random target.
				if (!game.playScreen.plainEnemyAttacks) {
					if (units[start].stunned == 1) {
						continue;
					}
					if (units[start].silenced == 1 || units[start].confused == 1) {
						if (game.playScreen.battleMode == 1) {
							if (units[start].unitType != 28
									&& units[start].unitType != 29
									&& units[start].unitType != 30
									&& units[start].unitType != 31
									&& units[start].unitType != 32) {
								actionQueue.addElement(new int[] { start });
							} else {
								actionQueue.addElement(new int[] { start });
							}
							units[start].command = 1;
							units[start].target = randomIndex;
							continue;
						}
						actionQueue.addElement(new int[] { start });
						units[start].command = 1;
						units[start].target = randomIndex;
						continue;
					}
					if (GraphicsUtil.randomRange(1, 11) <= 4) {
						// The listed types use an all-allies skill (kind 1); every other type uses
						// a single-target skill (kind 0).
						if (units[start].unitType != 4
								&& units[start].unitType != 5
								&& units[start].unitType != 14
								&& units[start].unitType != 15
								&& units[start].unitType != 22
								&& units[start].unitType != 23
								&& units[start].unitType != 32
								&& units[start].unitType != 28
								&& units[start].unitType != 20
								&& units[start].unitType != 21
								&& units[start].unitType != 30
								&& units[start].unitType != 16
								&& units[start].unitType != 17) {
							units[start].skillKind = 0;
						} else {
							units[start].skillKind = 1;
						}
						actionQueue.addElement(new int[] { start });
						units[start].command = 3;
						units[start].target = randomIndex;
						continue;
					}
					if (game.playScreen.battleMode == 1) {
						if (units[start].unitType != 28
								&& units[start].unitType != 29
								&& units[start].unitType != 30
								&& units[start].unitType != 31
								&& units[start].unitType != 32) {
							actionQueue.addElement(new int[] { start });
						} else {
							actionQueue.addElement(new int[] { start });
						}
						units[start].command = 1;
						units[start].target = randomIndex;
						continue;
					}
				}
				actionQueue.addElement(new int[] { start });
				units[start].command = 1;
				units[start].target = randomIndex;
			}
		}
	}

	/**
	 * Kinds 0 and 2 draw at the target, kind 1 on every enemy not defeated and kind 3 on every
	 * ally not defeated. The frame comes from the skill's animation at counter slot 0, and the
	 * counter advances once per render.
	 */
	private void drawMagic(Graphics graphics) {
		switch (units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillKind) {
		case 0:
		case 2:
			GraphicsUtil.drawFrames(graphics, magicImages[((int[]) actionQueue.elementAt(queueIndex))[0]],
					magicFrameTable[((int[]) actionQueue.elementAt(queueIndex))[0]],
					magicPartTable[((int[]) actionQueue.elementAt(queueIndex))[0]],
					magicAnimTable[((int[]) actionQueue.elementAt(queueIndex))[0]][units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex][magicCounters[((int[]) actionQueue.elementAt(queueIndex))[0]][0]][0],
					units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].posX,
					units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].posY,
					magicCounters[((int[]) actionQueue.elementAt(queueIndex))[0]][2]);
			break;
		case 1: {
			int start = game.playScreen.allyCount;
			byte end = game.playScreen.totalCount;
			for (; start < end; start++) {
				if (units[start].defeated != 1) {
					GraphicsUtil.drawFrames(graphics, magicImages[((int[]) actionQueue.elementAt(queueIndex))[0]],
							magicFrameTable[((int[]) actionQueue.elementAt(queueIndex))[0]],
							magicPartTable[((int[]) actionQueue.elementAt(queueIndex))[0]],
							magicAnimTable[((int[]) actionQueue.elementAt(queueIndex))[0]][units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex][magicCounters[((int[]) actionQueue.elementAt(queueIndex))[0]][0]][0],
							units[start].posX, units[start].posY,
							magicCounters[((int[]) actionQueue.elementAt(queueIndex))[0]][2]);
				}
			}
			break;
		}
		case 3: {
			for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
				if (units[idx].defeated != 1) {
					GraphicsUtil.drawFrames(graphics, magicImages[((int[]) actionQueue.elementAt(queueIndex))[0]],
							magicFrameTable[((int[]) actionQueue.elementAt(queueIndex))[0]],
							magicPartTable[((int[]) actionQueue.elementAt(queueIndex))[0]],
							magicAnimTable[((int[]) actionQueue.elementAt(queueIndex))[0]][units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex][magicCounters[((int[]) actionQueue.elementAt(queueIndex))[0]][0]][0],
							units[idx].posX, units[idx].posY,
							magicCounters[((int[]) actionQueue.elementAt(queueIndex))[0]][2]);
				}
			}
			break;
		}
		default:
			break;
		}
		advanceMagicFrame(magicCounters[((int[]) actionQueue.elementAt(queueIndex))[0]],
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex);
	}

	// counter[0] is the frame index, counter[1] the ticks left on the current frame
	private void advanceMagicFrame(short[] counter, int skill) {
		// The frame changes when the ticks left reach 0. Marker frames whose first value is 4, 5,
		// 6, 7 or 3 are stepped over in that order, each at most once; a first value of 2 or 1 is
		// stepped over too and raises hitReady with hitType 2 or 1, so state 30 applies the hit.
		if (counter[1] <= 0) {
			counter[0]++;
			if (counter[0] < magicAnimTable[((int[]) actionQueue.elementAt(queueIndex))[0]][skill].length
					&& magicAnimTable[((int[]) actionQueue.elementAt(queueIndex))[0]][skill][counter[0]][0] == 4) {
				counter[0]++;
			}
			if (counter[0] < magicAnimTable[((int[]) actionQueue.elementAt(queueIndex))[0]][skill].length
					&& magicAnimTable[((int[]) actionQueue.elementAt(queueIndex))[0]][skill][counter[0]][0] == 5) {
				counter[0]++;
			}
			if (counter[0] < magicAnimTable[((int[]) actionQueue.elementAt(queueIndex))[0]][skill].length
					&& magicAnimTable[((int[]) actionQueue.elementAt(queueIndex))[0]][skill][counter[0]][0] == 6) {
				counter[0]++;
			}
			if (counter[0] < magicAnimTable[((int[]) actionQueue.elementAt(queueIndex))[0]][skill].length
					&& magicAnimTable[((int[]) actionQueue.elementAt(queueIndex))[0]][skill][counter[0]][0] == 7) {
				counter[0]++;
			}
			if (counter[0] < magicAnimTable[((int[]) actionQueue.elementAt(queueIndex))[0]][skill].length
					&& magicAnimTable[((int[]) actionQueue.elementAt(queueIndex))[0]][skill][counter[0]][0] == 3) {
				counter[0]++;
			}
			if (counter[0] < magicAnimTable[((int[]) actionQueue.elementAt(queueIndex))[0]][skill].length
					&& magicAnimTable[((int[]) actionQueue.elementAt(queueIndex))[0]][skill][counter[0]][0] == 2) {
				counter[0]++;
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].hitReady = true;
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].hitType = 2;
			}
			if (counter[0] < magicAnimTable[((int[]) actionQueue.elementAt(queueIndex))[0]][skill].length
					&& magicAnimTable[((int[]) actionQueue.elementAt(queueIndex))[0]][skill][counter[0]][0] == 1) {
				counter[0]++;
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].hitReady = true;
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].hitType = 1;
			}
			// Past the last frame the cast ends: castingMagic goes false and the counter rewinds
			// to frame 0 with that frame's duration.
			if (counter[0] >= magicAnimTable[((int[]) actionQueue.elementAt(queueIndex))[0]][skill].length) {
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].castingMagic = false;
				counter[0] = 0;
				counter[1] = magicAnimTable[((int[]) actionQueue.elementAt(queueIndex))[0]][skill][counter[0]][1];
				counter[1]--;
				return;
			}
			counter[1] = magicAnimTable[((int[]) actionQueue.elementAt(queueIndex))[0]][skill][counter[0]][1];
		}
		counter[1]--;
	}

	/**
	 * Restarts the acting ally's magic at frame 0 for a follow-up hit.
	 */
	private void resetMagicCounter() {
		magicCounters[((int[]) actionQueue.elementAt(queueIndex))[0]][0] = 0;
	}

	/**
	 * enemiesDown needs every enemy at curHp 0 or below. alliesDown needs every ally at 0 or below
	 * with no reviveCharge left, since processNextAction revives the ones that have charge.
	 */
	private boolean checkBattleEnd() {
		int start = game.playScreen.allyCount;
		byte end = game.playScreen.totalCount;
		for (; start < end; start++) {
			enemiesDown = true;
			if (units[start].curHp > 0) {
				enemiesDown = false;
				break;
			}
		}
		for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
			alliesDown = true;
			if (units[idx].curHp > 0) {
				alliesDown = false;
				break;
			}
			if (units[idx].reviveCharge > 0) {
				alliesDown = false;
				break;
			}
		}
		if (alliesDown) {
			return true;
		}
		if (enemiesDown) {
			return true;
		}
		return false;
	}

	/**
	 * When both sides are down both branches run and the victory branch runs last, so state 38 and
	 * its notice replace the defeat ones.
	 */
	private void handleBattleEnd() {
		if (checkBattleEnd()) {
			inBattle = false;
			if (alliesDown) {
				// After poison at the round's end (state 36) queueIndex is past the queue, and
				// endRound has already stood the last actor down.
				if (queueIndex < actionQueue.size()) {
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].actionState = 0;
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].posX = units[((int[]) actionQueue.elementAt(queueIndex))[0]].homeX;
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].posY = units[((int[]) actionQueue.elementAt(queueIndex))[0]].homeY;
				}
				// Items still pending return to the inventory on either outcome.
				returnPendingItems(0);
				game.state = 27;
				dialogState = 0;
				game.overlay = new TextPanel(game, "很遗憾!战斗失败!", true);
			}
			if (enemiesDown) {
				if (queueIndex < actionQueue.size()) {
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].actionState = 0;
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].posX = units[((int[]) actionQueue.elementAt(queueIndex))[0]].homeX;
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].posY = units[((int[]) actionQueue.elementAt(queueIndex))[0]].homeY;
				}
				returnPendingItems(0);
				game.state = 38;
				game.resources.releaseMenu();
				clearMagic();
				game.resources.pointerImages = null;
				game.overlay = new TextPanel(game, "恭喜!战斗胜利!", true);
			}
		}
	}

	/**
	 * Closes the round: the last actor stands down, state 34 starts, pending items come back, and
	 * each unit's spentRage and actionEnded are reset and its status durations ticked.
	 */
	private void endRound() {
		units[((int[]) actionQueue.elementAt(queueIndex - 1))[0]].actionState = 0;
		game.state = 34;
		returnPendingItems(0);
		byte totalCount = game.playScreen.totalCount;
		for (int idx = 0; idx < totalCount; idx++) {
			units[idx].spentRage = 0;
			units[idx].actionEnded = false;
			units[idx].tickStatusTurns();
		}
	}

	/**
	 * Finishes the entry at queueIndex and starts the next one. Nothing happens once inBattle is
	 * false, so handleBattleEnd must run first, as state 30 does just before calling this.
	 */
	private void processNextAction() {
		if (inBattle) {
			// Retargets the next entry if its target has fallen. Ally plain attacks and ally
			// skills of kinds 0 and 1 reroll among living enemies, enemy actions among living
			// allies; items and kinds 2 and 3 keep their target. A living target exists because
			// the battle has not ended.
			if (queueIndex + 1 < actionQueue.size()) {
				if (((int[]) actionQueue.elementAt(queueIndex + 1))[0] < game.playScreen.allyCount) {
					if (units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].command != 4
							&& (units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].command != 3
							|| units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].skillKind != 2)
							&& (units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].command != 3
							|| units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].skillKind != 3)) {
						while (units[units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].target].curHp < 1) {
							units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].target = (byte) GraphicsUtil
									.randomRange(game.playScreen.allyCount, game.playScreen.totalCount - 1);
						}
					}
				} else {
					while (units[units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].target].curHp < 1) {
						units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].target = (byte) GraphicsUtil
								.randomRange(0, game.playScreen.allyCount - 1);
					}
				}
			}
			if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 1) {
				if (queueIndex + 1 < actionQueue.size()
						&& ((int[]) actionQueue.elementAt(queueIndex + 1))[0] == ((int[]) actionQueue.elementAt(queueIndex))[0]
						&& (((int[]) actionQueue.elementAt(queueIndex + 1))[0] < game.playScreen.allyCount
						|| units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].unitType == 28
						|| units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].unitType == 29
						|| units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].unitType == 30
						|| units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].unitType == 31
						|| units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].unitType == 32)) {
					if (units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].command
							== units[((int[]) actionQueue.elementAt(queueIndex))[0]].command
							&& units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].target
							!= units[((int[]) actionQueue.elementAt(queueIndex))[0]].target) {
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetX = units[units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].target].posX
								+ units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].attackOffsetX;
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetY = units[units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].target].posY
								+ units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].attackOffsetY;
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].posX = units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetX;
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].posY = units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetY;
					}
				} else {
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].posX = units[((int[]) actionQueue.elementAt(queueIndex))[0]].homeX;
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].posY = units[((int[]) actionQueue.elementAt(queueIndex))[0]].homeY;
				}
			} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 3
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType > 3
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType != 32
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType != 22
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType != 23
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType != 14
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType != 15
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType != 4
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType != 5
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType != 28
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType != 20
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType != 21
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType != 30
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType != 16
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType != 17) {
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].posX = units[((int[]) actionQueue.elementAt(queueIndex))[0]].homeX;
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].posY = units[((int[]) actionQueue.elementAt(queueIndex))[0]].homeY;
			}
			// Automatic revive: a fallen ally with reviveCharge above 0 returns at full HP with
			// initialRage and uses 100 charge. Example: a charge of 150 allows one revive and
			// leaves 50, which still allows another.
			byte allyCount = game.playScreen.allyCount;
			for (int idx = 0; idx < allyCount; idx++) {
				if (units[idx].curHp < 1 && units[idx].reviveCharge > 0) {
					units[idx].actionState = 8;
					units[idx].curHp = units[idx].maxHp;
					units[idx].rage = units[idx].initialRage;
					units[idx].reviveCharge -= 100;
				}
			}
			// The finished actor is put back at home; the follow-up branches below move it again
			// when needed.
			units[((int[]) actionQueue.elementAt(queueIndex))[0]].posX = units[((int[]) actionQueue.elementAt(queueIndex))[0]].homeX;
			units[((int[]) actionQueue.elementAt(queueIndex))[0]].posY = units[((int[]) actionQueue.elementAt(queueIndex))[0]].homeY;
			queueIndex++;
			// Entries whose actor has fallen are removed rather than skipped, so queueIndex stays
			// on the next living actor.
			while (queueIndex < actionQueue.size()
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].curHp < 1) {
				actionQueue.removeElementAt(queueIndex);
			}
			// No entries left, so the round ends.
			if (queueIndex >= actionQueue.size()) {
				endRound();
				return;
			}
			// A flight entry ends the fight through state 38.
			if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 0) {
				units[((int[]) actionQueue.elementAt(queueIndex - 1))[0]].actionState = 0;
				game.state = 38;
				game.resources.releaseMenu();
				clearMagic();
				game.resources.pointerImages = null;
				game.overlay = new TextPanel(game,
						(new StringBuffer())
								.append("<6")
								.append(GameConfig.unitNames[units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType])
								.append(">大吼一声,然后试图逃跑").toString(), true);
				return;
			}
			if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 4) {
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].itemPending = 0;
				game.overlay = new TextPanel(game, "爷开始磕药了", true);
				System.out.println("嗑药other");
			}
			// Consecutive entries for the same actor are follow-up hits. The same command on the
			// same target plays actionState command + 1 without moving; the same command on a new
			// target moves straight to the new target first. Allies casting (command 3) restart
			// their magic counter for every hit.
			if (((int[]) actionQueue.elementAt(queueIndex))[0] == ((int[]) actionQueue.elementAt(queueIndex - 1))[0]) {
				if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command
						== units[((int[]) actionQueue.elementAt(queueIndex - 1))[0]].command
						&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].target
						== units[((int[]) actionQueue.elementAt(queueIndex - 1))[0]].target) {
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].actionState = units[((int[]) actionQueue.elementAt(queueIndex))[0]].command + 1;
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].resetFrame();
					if (((int[]) actionQueue.elementAt(queueIndex))[0] < game.playScreen.allyCount
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 3) {
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].castingMagic = true;
						resetMagicCounter();
					}
				} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command
						== units[((int[]) actionQueue.elementAt(queueIndex - 1))[0]].command
						&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].target
						!= units[((int[]) actionQueue.elementAt(queueIndex - 1))[0]].target) {
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 1) {
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetX = units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].posX
								+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackOffsetX;
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetY = units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].posY
								+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackOffsetY;
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].posX = units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetX;
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].posY = units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetY;
					}
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].actionState = units[((int[]) actionQueue.elementAt(queueIndex))[0]].command + 1;
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].resetFrame();
					if (((int[]) actionQueue.elementAt(queueIndex))[0] < game.playScreen.allyCount
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 3) {
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].castingMagic = true;
						resetMagicCounter();
					}
				} else {
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 1) {
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetX = units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].posX
								+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackOffsetX;
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetY = units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].posY
								+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackOffsetY;
					} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 3) {
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetX = units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].posX
								+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillOffsetX;
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetY = units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].posY
								+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillOffsetY;
					}
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].actionState = units[((int[]) actionQueue.elementAt(queueIndex))[0]].command;
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].resetFrame();
				}
			} else {
				// A new actor: the previous one stands down with command 0, and the new one sets
				// its approach point (attacks and skills) and starts the animation named by its
				// command.
				units[((int[]) actionQueue.elementAt(queueIndex - 1))[0]].actionState = 0;
				units[((int[]) actionQueue.elementAt(queueIndex - 1))[0]].command = 0;
				units[((int[]) actionQueue.elementAt(queueIndex - 1))[0]].resetFrame();
				if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 1) {
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetX = units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].posX
							+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackOffsetX;
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetY = units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].posY
							+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackOffsetY;
				} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 3) {
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetX = units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].posX
							+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillOffsetX;
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetY = units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].posY
							+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillOffsetY;
				}
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].actionState = units[((int[]) actionQueue.elementAt(queueIndex))[0]].command;
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].resetFrame();
			}
			// An enemy's action clears drawEnemiesFirst, so drawUnits paints enemies after allies while
			// an enemy acts.
			if (((int[]) actionQueue.elementAt(queueIndex))[0] >= game.playScreen.allyCount) {
				drawEnemiesFirst = 0;
			}
		}
	}

	/**
	 * Draws every queued number digit by digit from its decimal text, then dodge markers and
	 * life-steal heals. Strip kind 0 uses 12x17 digits, the others 9x11.
	 */
	private void drawEffects(Graphics graphics) {
		byte[][] digitSize = { { 12, 17 }, { 9, 11 }, { 9, 11 }, { 9, 11 } };
		String[] valueTexts = new String[effectQueue.size()];
		int[] digits = new int[effectQueue.size()];
		for (int idx = 0; idx < effectQueue.size(); idx++) {
			valueTexts[idx] = String.valueOf(((int[]) effectQueue.elementAt(idx))[3]);
			for (int idx1 = 0; idx1 < valueTexts[idx].length(); idx1++) {
				digits[idx] = Integer.parseInt(valueTexts[idx].substring(idx1, idx1 + 1));
				// Finished numbers (frame -1) are not drawn.
				if (((int[]) effectQueue.elementAt(idx))[2] >= 0) {
					// The side flag mirrors the drift: with flag 1 an ally's number moves by +dx
					// and an enemy's by -dx, 16 pixels further left; flag 2 reverses the two.
					// Example: path 1 frame 0 (dx -20) puts an ally at x 140 at 120 and an enemy
					// at x 38 at 38 + 20 - 16 = 42.
					if (((int[]) effectQueue.elementAt(idx))[1] == 1) {
						if (((int[]) effectQueue.elementAt(idx))[0] < game.playScreen.allyCount) {
							GraphicsUtil.drawImageEx(graphics, numberImages[effectKind],
									digits[idx] * digitSize[effectKind][0], 0, digitSize[effectKind][0], digitSize[effectKind][1], 0,
									units[((int[]) effectQueue.elementAt(idx))[0]].posX
											+ effectOffsetTable[effectPathIndex[effectKind]][((int[]) effectQueue.elementAt(idx))[2]][0]
											+ idx1 * digitSize[effectKind][0],
									units[((int[]) effectQueue.elementAt(idx))[0]].posY
											+ effectOffsetTable[effectPathIndex[effectKind]][((int[]) effectQueue.elementAt(idx))[2]][1],
									Graphics.TOP | Graphics.LEFT);
						} else {
							GraphicsUtil.drawImageEx(graphics, numberImages[effectKind],
									digits[idx] * digitSize[effectKind][0], 0, digitSize[effectKind][0], digitSize[effectKind][1], 0,
									units[((int[]) effectQueue.elementAt(idx))[0]].posX
											- effectOffsetTable[effectPathIndex[effectKind]][((int[]) effectQueue.elementAt(idx))[2]][0] - 4 - 12
											+ idx1 * digitSize[effectKind][0],
									units[((int[]) effectQueue.elementAt(idx))[0]].posY
											+ effectOffsetTable[effectPathIndex[effectKind]][((int[]) effectQueue.elementAt(idx))[2]][1],
									Graphics.TOP | Graphics.LEFT);
						}
					} else if (((int[]) effectQueue.elementAt(idx))[1] == 2) {
						if (((int[]) effectQueue.elementAt(idx))[0] < game.playScreen.allyCount) {
							GraphicsUtil.drawImageEx(graphics, numberImages[effectKind],
									digits[idx] * digitSize[effectKind][0], 0, digitSize[effectKind][0], digitSize[effectKind][1], 0,
									units[((int[]) effectQueue.elementAt(idx))[0]].posX
											- effectOffsetTable[effectPathIndex[effectKind]][((int[]) effectQueue.elementAt(idx))[2]][0] - 8 - 12
											+ idx1 * digitSize[effectKind][0],
									units[((int[]) effectQueue.elementAt(idx))[0]].posY
											+ effectOffsetTable[effectPathIndex[effectKind]][((int[]) effectQueue.elementAt(idx))[2]][1],
									Graphics.TOP | Graphics.LEFT);
						} else {
							GraphicsUtil.drawImageEx(graphics, numberImages[effectKind],
									digits[idx] * digitSize[effectKind][0], 0, digitSize[effectKind][0], digitSize[effectKind][1], 0,
									units[((int[]) effectQueue.elementAt(idx))[0]].posX
											+ effectOffsetTable[effectPathIndex[effectKind]][((int[]) effectQueue.elementAt(idx))[2]][0] - 4
											+ idx1 * digitSize[effectKind][0],
									units[((int[]) effectQueue.elementAt(idx))[0]].posY
											+ effectOffsetTable[effectPathIndex[effectKind]][((int[]) effectQueue.elementAt(idx))[2]][1],
									Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}
		// Dodge markers draw strip 4 as a single image along path 0.
		byte allyCount = game.playScreen.allyCount;
		for (int idx5 = 0; idx5 < allyCount; idx5++) {
			if (dodgeMarkerFrame[units[idx5].unitType] > -1) {
				graphics.drawImage(numberImages[4],
						units[idx5].posX + effectOffsetTable[0][dodgeMarkerFrame[units[idx5].unitType]][0],
						units[idx5].posY + effectOffsetTable[0][dodgeMarkerFrame[units[idx5].unitType]][1],
						Graphics.TOP | Graphics.LEFT);
			}
		}
		// The life-steal heal is drawn from lifeStealHeal with the digit strip of kind 1, on the
		// rising path.
		String healText = String.valueOf(lifeStealHeal);
		for (int idx6 = 0; idx6 < game.playScreen.allyCount; idx6++) {
			if (lifeStealFrame[units[idx6].unitType] > -1) {
				for (int idx7 = 0; idx7 < healText.length(); idx7++) {
					int digit = Integer.parseInt(healText.substring(idx7, idx7 + 1));
					GraphicsUtil.drawImageEx(graphics, numberImages[1], digit * digitSize[1][0], 0, digitSize[1][0], digitSize[1][1], 0,
							units[idx6].posX
									+ effectOffsetTable[effectPathIndex[1]][lifeStealFrame[units[idx6].unitType]][0]
									+ idx7 * digitSize[1][0],
							units[idx6].posY
									+ effectOffsetTable[effectPathIndex[1]][lifeStealFrame[units[idx6].unitType]][1],
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Advances every running effect one frame. A slot at the last frame, or already at -1, is set
	 * to -1 and sets effectsDone, which releases the next action in state 30.
	 */
	private void advanceEffects() {
		byte allyCount = game.playScreen.allyCount;
		for (int idx = 0; idx < allyCount; idx++) {
			if (lifeStealFrame[units[idx].unitType] > -1
					&& lifeStealFrame[units[idx].unitType] != effectOffsetTable[1].length - 1) {
				lifeStealFrame[units[idx].unitType]++;
			} else {
				lifeStealFrame[units[idx].unitType] = -1;
				effectsDone = true;
			}
		}
		for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
			if (dodgeMarkerFrame[units[idx].unitType] > -1
					&& dodgeMarkerFrame[units[idx].unitType] != effectOffsetTable[0].length - 1) {
				dodgeMarkerFrame[units[idx].unitType]++;
			} else {
				dodgeMarkerFrame[units[idx].unitType] = -1;
				dodgeFlags[units[idx].unitType] = false;
				effectsDone = true;
			}
		}
		// A number's frame runs from 0 to the path's last index, so it shows for 11 ticks on path
		// 0 and 10 on path 1.
		for (int idx = 0; idx < effectQueue.size(); idx++) {
			if (((int[]) effectQueue.elementAt(idx))[2] >= 0
					&& ((int[]) effectQueue.elementAt(idx))[2] != effectOffsetTable[effectPathIndex[effectKind]].length - 1) {
				((int[]) effectQueue.elementAt(idx))[2]++;
			} else {
				((int[]) effectQueue.elementAt(idx))[2] = -1;
				effectsDone = true;
			}
		}
	}

	/**
	 * Applies the acting entry's hit from its command, side and skillKind; hitType is passed on as
	 * each number's side flag.
	 */
	private void applyAttack(int hitType) {
		if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 1) {
			int hitDamage;
			if (((int[]) actionQueue.elementAt(queueIndex))[0] < game.playScreen.allyCount) {
				// Ally basic attack: ((physAttack + physAttackBuff - (physDefense + physDefenseBuff)) / attackDivisor *
				// (50 + basicAttackRate2 + basicAttackRate3) / 100 + randomRange(5, 10)) * critMultiplier /
				// 100 + 100. Example: attack 60 against defense 20, divisor 2, basicAttackRate2 10, roll
				// 7, no crit gives 40 / 2 = 20, then 20 * 60 / 100 = 12, then 12 + 7 = 19, then 19
				// + 100 = 119. attackDivisor must not be 0.
				hitDamage = ((units[((int[]) actionQueue.elementAt(queueIndex))[0]].physAttack
						+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].physAttackBuff
						- (units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].physDefense
						+ units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].physDefenseBuff))
						/ units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackDivisor * (50
						+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].basicAttackRate2
						+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].basicAttackRate3) / 100 + GraphicsUtil.randomRange(5, 10))
						* critMultiplier(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target) / 100 + 100;
			} else {
				// Enemy plain attack: (attack + buff - (defense + buff) + randomRange(5, 10)) *
				// crit / 100 + baseDamage. Example: 50 against 30, roll 6, no crit and baseDamage
				// 0 give 26.
				hitDamage = (units[((int[]) actionQueue.elementAt(queueIndex))[0]].physAttack
						+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].physAttackBuff
						- (units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].physDefense
						+ units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].physDefenseBuff) + GraphicsUtil.randomRange(5, 10))
						* critMultiplier(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target) / 100 + game.playScreen.baseDamage;
			}
			// An ally with reflectRate sends that percentage back to the attacking enemy before
			// taking the full hit: 26 at 20 percent returns 5.
			if (((int[]) actionQueue.elementAt(queueIndex))[0] >= game.playScreen.allyCount
					&& units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].reflectRate > 0) {
				applyDamage(((int[]) actionQueue.elementAt(queueIndex))[0],
						hitDamage * units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].reflectRate / 100, hitType);
			}
			applyDamage(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target, hitDamage, hitType);
			if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType == 0
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].lifeStealRate > 0) {
				// The heal is hitDamage * lifeStealRate / 100, for example 119 * 15 / 100 = 17. When
				// that rounds to 0 or below it becomes randomRange(10, 20). The clamp to maxHp is
				// the last step, so the early return below skips nothing.
				lifeStealHeal = (short) (hitDamage * units[((int[]) actionQueue.elementAt(queueIndex))[0]].lifeStealRate / 100);
				if (lifeStealHeal <= 0) {
					lifeStealHeal = (short) GraphicsUtil.randomRange(10, 20);
				}
				lifeStealFrame[units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType] = 0;
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].curHp += lifeStealHeal;
				if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].curHp > units[((int[]) actionQueue.elementAt(queueIndex))[0]].maxHp) {
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].curHp = units[((int[]) actionQueue.elementAt(queueIndex))[0]].maxHp;
					return;
				}
			}
		} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 3) {
			// Ally skills by kind: 0 hits one enemy, 1 every living enemy, 2 revives, 3 supports
			// every living ally.
			if (((int[]) actionQueue.elementAt(queueIndex))[0] < game.playScreen.allyCount) {
				switch (units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillKind) {
				case 0: {
					int hitDamage;
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType == 0) {
						// Skill damage uses skillValues[unitType * 28 + skillIndex - 1] as a
						// percentage. Example: attack difference 40, power 150, roll 5 gives 40 *
						// 150 / 100 = 60, then 65, then 165 after the flat 100 at no crit.
						// unitType 0 uses physical stats and the others use magic stats.
						hitDamage = ((units[((int[]) actionQueue.elementAt(queueIndex))[0]].physAttack
								+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].physAttackBuff
								- (units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].physDefense
								+ units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].physDefenseBuff)) / 1
								* game.resources.skillValues[units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType * 28
								+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1] / 100 + GraphicsUtil.randomRange(0, 10))
								* critMultiplier(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target) / 100 + 100;
					} else {
						hitDamage = ((units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttack
								+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttackBuff
								- (units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].magicDefense
								+ units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].magicDefenseBuff)) / 1
								* game.resources.skillValues[units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType * 28
								+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1] / 100 + GraphicsUtil.randomRange(0, 10))
								* critMultiplier(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target) / 100 + 100;
					}
					System.out.println((new StringBuffer()).append("hit:").append(hitDamage).toString());
					applyDamage(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target, hitDamage, hitType);
					return;
				}
				case 1: {
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType == 0) {
						int start = game.playScreen.allyCount;
						byte end = game.playScreen.totalCount;
						for (; start < end; start++) {
							if (units[start].curHp >= 1) {
								int hitDamage = ((units[((int[]) actionQueue.elementAt(queueIndex))[0]].physAttack
										+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].physAttackBuff
										- (units[start].physDefense
										+ units[start].physDefenseBuff)) / 1
										* game.resources.skillValues[units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType * 28
										+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1] / 100
										+ GraphicsUtil.randomRange(0, 10)) * critMultiplier(start)
										/ 100 + 100;
								if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1 == 1) {
									System.out.println((new StringBuffer())
											.append("\u5077\u5230\u7684\u91d1\u94b1:").append(hitDamage).toString());
									// Every point of this skill's damage across all enemies is
									// summed here. In state 30 a tenth of the total is credited to
									// money and earnedMoney, and the total is then reset; 250
									// summed damage credits 25.
									stolenMoney += hitDamage;
								}
								applyDamage(start, hitDamage, hitType);
							}
						}
						return;
					}
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType == 3
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1 == 2) {
						int start = game.playScreen.allyCount;
						byte end = game.playScreen.totalCount;
						for (; start < end; start++) {
							if (units[start].curHp >= 1) {
								if (hitType == 1) {
									int hitDamage = (units[((int[]) actionQueue.elementAt(queueIndex))[0]].physAttack
											+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].physAttackBuff) / 1
											* game.resources.skillValues[units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType * 28
											+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1] / 100
											+ GraphicsUtil.randomRange(0, 10);
									effectQueue.addElement(new int[] { start, hitType, 0, hitDamage });
									// The stat is assigned, not added, so a second cast replaces
									// the earlier penalty and restarts its duration at 3 +
									// extraDebuffTurns. Example: attack 40, power 50, roll 3 gives -23.
									units[start].physAttackBuff = (short) (-1 * hitDamage);
									units[start].physAttackBuffTurns = (short) (3 + units[((int[]) actionQueue.elementAt(queueIndex))[0]].extraDebuffTurns);
								} else if (hitType == 2) {
									int hitDamage = (units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttack
											+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttackBuff) / 1
											* game.resources.skillValues[units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType * 28
											+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1] / 100
											+ GraphicsUtil.randomRange(0, 10);
									effectQueue.addElement(new int[] { start, hitType, 0, hitDamage });
									units[start].magicAttackBuff = (short) (-1 * hitDamage);
									units[start].magicAttackBuffTurns = (short) (3 + units[((int[]) actionQueue.elementAt(queueIndex))[0]].extraDebuffTurns);
								}
							}
						}
						return;
					}
					int start = game.playScreen.allyCount;
					byte end = game.playScreen.totalCount;
					for (; start < end; start++) {
						if (units[start].curHp >= 1) {
							applyDamage(start, ((units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttack
									+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttackBuff
									- (units[start].magicDefense
									+ units[start].magicDefenseBuff)) / 1
									* game.resources.skillValues[units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType * 28
									+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1] / 100 + GraphicsUtil.randomRange(0, 10))
									* critMultiplier(start) / 100 + 100, hitType);
						}
					}
					return;
				}
				// The revive shows the full HP as a number on the heal strip (kind 1).
				case 2:
					reviveUnit(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target);
					effectQueue.addElement(new int[] { units[((int[]) actionQueue.elementAt(queueIndex))[0]].target, 1, 0,
							units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].maxHp });
					effectKind = 1;
					return;
				case 3:
					// unitType 1's second skill heals each living ally by magicAttack *
					// getSkillPower / 100 + randomRange(5, 10) plus the target's healBonus, capped
					// at maxHp.
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType == 1
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1 == 1) {
						for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
							if (units[idx].curHp >= 1) {
								int amount = (units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttack
										+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttackBuff) / 1
										* units[((int[]) actionQueue.elementAt(queueIndex))[0]]
												.getSkillPower(units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1) / 100
										+ GraphicsUtil.randomRange(5, 10)
										+ units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].healBonus;
								effectQueue.addElement(new int[] { idx, hitType, 0, amount });
								healUnit(idx, amount);
							}
						}
						return;
					}
					// unitType 2's first skill raises attack for each living ally, physical with
					// hitType 1 and magical with hitType 2, by the caster's own stat times the
					// skillValues percentage plus a 0 to 10 roll.
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType == 2
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1 == 0) {
						for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
							if (units[idx].curHp >= 1) {
								if (hitType == 1) {
									int amount = (units[((int[]) actionQueue.elementAt(queueIndex))[0]].physAttack
											+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].physAttackBuff) / 1
											* game.resources.skillValues[units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType * 28
											+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1] / 100
											+ GraphicsUtil.randomRange(0, 10);
									effectQueue.addElement(new int[] { idx, hitType, 0, amount });
									// Buffs are assigned rather than stacked, and the caster's
									// extraBuffTurns extend the base duration of 3.
									units[idx].physAttackBuff = (short) amount;
									units[idx].physAttackBuffTurns = (short) (3 + units[((int[]) actionQueue.elementAt(queueIndex))[0]].extraBuffTurns);
								} else if (hitType == 2) {
									int amount = (units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttack
											+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttackBuff) / 1
											* game.resources.skillValues[units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType * 28
											+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1] / 100
											+ GraphicsUtil.randomRange(0, 10);
									effectQueue.addElement(new int[] { idx, hitType, 0, amount });
									units[idx].magicAttackBuff = (short) amount;
									units[idx].magicAttackBuffTurns = (short) (3 + units[((int[]) actionQueue.elementAt(queueIndex))[0]].extraBuffTurns);
								}
							}
						}
						return;
					}
					// unitType 2's third skill does the same for defense, computed from the
					// caster's defense.
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType == 2
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1 == 2) {
						for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
							if (units[idx].curHp >= 1) {
								if (hitType == 1) {
									int amount = (units[((int[]) actionQueue.elementAt(queueIndex))[0]].physDefense
											+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].physDefenseBuff) / 1
											* game.resources.skillValues[units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType * 28
											+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1] / 100
											+ GraphicsUtil.randomRange(0, 10);
									effectQueue.addElement(new int[] { idx, hitType, 0, amount });
									units[idx].physDefenseBuff = (short) amount;
									units[idx].physDefenseBuffTurns = (short) (3 + units[((int[]) actionQueue.elementAt(queueIndex))[0]].extraBuffTurns);
								} else if (hitType == 2) {
									int amount = (units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicDefense
											+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicDefenseBuff) / 1
											* game.resources.skillValues[units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType * 28
											+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1] / 100
											+ GraphicsUtil.randomRange(0, 10);
									effectQueue.addElement(new int[] { idx, hitType, 0, amount });
									units[idx].magicDefenseBuff = (short) amount;
									units[idx].magicDefenseBuffTurns = (short) (3 + units[((int[]) actionQueue.elementAt(queueIndex))[0]].extraBuffTurns);
								}
							}
						}
					}
					break;
				default:
					break;
				}
				return;
			}
			// Enemy skills: kind 1 hits every living ally with magic, any other kind hits the
			// target; both add baseDamage.
			if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillKind == 1) {
				for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
					if (units[idx].curHp > 0) {
						applyDamage(idx, (units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttack
								+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttackBuff
								- (units[idx].magicDefense + units[idx].magicDefenseBuff)
								+ GraphicsUtil.randomRange(5, 10)) * critMultiplier(idx) / 100 + game.playScreen.baseDamage, hitType);
					}
				}
				return;
			}
			int hitDamage = (units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttack
					+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttackBuff
					- (units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].magicDefense
					+ units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].magicDefenseBuff) + GraphicsUtil.randomRange(5, 10))
					* critMultiplier(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target) / 100 + game.playScreen.baseDamage;
			applyDamage(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target, hitDamage, hitType);
		}
	}

	/**
	 * Any result of 1 or below becomes randomRange(10, 15), so no hit does 1 or less. HP stops at
	 * 0 and the number is queued with the hit's side flag.
	 */
	private void applyDamage(int idx, int damage, int kind) {
		if (damage <= 1) {
			damage = GraphicsUtil.randomRange(10, 15);
		}
		effectQueue.addElement(new int[] { idx, kind, 0, damage });
		units[idx].curHp -= damage;
		if (units[idx].curHp < 0) {
			units[idx].curHp = 0;
		}
	}

	/**
	 * Used by the kind 2 skill; unlike item 6 in state 30, it also clears buffs.
	 */
	private void reviveUnit(int idx) {
		units[idx].actionState = 8;
		units[idx].defeated = 0;
		units[idx].curHp = units[idx].maxHp;
		units[idx].rage = units[idx].initialRage;
		units[idx].clearBuffs();
		units[idx].clearStatus();
	}

	private void healUnit(int idx, int amount) {
		units[idx].curHp += amount;
		if (units[idx].curHp > units[idx].maxHp) {
			units[idx].curHp = units[idx].maxHp;
		}
	}

	/**
	 * Succeeds when randomRange(1, 100) is at most dodgeRate.
	 */
	private boolean rollDodge(int idx) {
		if (GraphicsUtil.randomRange(1, 100) <= units[idx].dodgeRate) {
			dodgeFlags[idx] = true;
			return true;
		}
		dodgeFlags[idx] = false;
		return false;
	}

	/**
	 * Returns the percentage applied to damage: 150 when randomRange(1, 100) <= chance, otherwise
	 * 100. chance is the attacker's critRate, plus 20 when the attacker is at least 2 levels above
	 * the target; for example level 7 against level 5 with critRate 10 gives chance 30.
	 */
	private short critMultiplier(int idx) {
		short chance;
		if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].level - units[idx].level >= 2) {
			chance = (short) (20 + units[((int[]) actionQueue.elementAt(queueIndex))[0]].critRate);
		} else {
			chance = (short) units[((int[]) actionQueue.elementAt(queueIndex))[0]].critRate;
		}
		if (chance >= GraphicsUtil.randomRange(1, 100)) {
			return 150;
		}
		return 100;
	}

	/**
	 * Each poisoned living unit loses poisonDamage and plays the hit animation; the numbers use
	 * the damage strip.
	 */
	private void applyPoison() {
		byte totalCount = game.playScreen.totalCount;
		for (int idx = 0; idx < totalCount; idx++) {
			if (units[idx].poisonTurns > 0 && units[idx].curHp > 0) {
				effectQueue.addElement(new int[] { idx, 1, 0, units[idx].poisonDamage });
				units[idx].actionState = 5;
				units[idx].curHp -= units[idx].poisonDamage;
			}
		}
		effectKind = 0;
	}

	/**
	 * Rage regained per round = GameConfig.treasureStats[type][heroLevels[8 + type] - 1][3] + an
	 * attack bonus + rageRegenBonus, plus the leader's teamRageBonus when units[0] is unitType 2. The
	 * total is capped at 100.
	 */
	private void regenRage() {
		byte[][] weaponRageBonus = { { 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 },
				{ 21, 22, 23, 24, 25, 26, 27, 28, 29, 30 } };
		int teamBonus = 0;
		if (units[0].unitType == 2 && units[0].teamRageBonus > 0) {
			teamBonus = 1;
		}
		// bonus is reset only for units whose command is not 1. A plain-attacking ally gets 10
		// with no weapon skill, otherwise weaponRageBonus[0][level - 1] from weapon skill 0, else
		// skill 1. Example: weapon skill 0 at level 3 gives 13.
		byte bonus = 0;
		for (int idx4 = 0; idx4 < game.playScreen.allyCount; idx4++) {
			if (units[idx4].curHp > 0) {
				if (units[idx4].command == 1) {
					if (game.resources.skillLevels[units[idx4].unitType * 15 + weaponSkillTable[units[idx4].unitType][0]] == 0
							&& game.resources.skillLevels[units[idx4].unitType * 15 + weaponSkillTable[units[idx4].unitType][1]] == 0) {
						bonus = 10;
					} else if (game.resources.skillLevels[units[idx4].unitType * 15 + weaponSkillTable[units[idx4].unitType][0]] > 0) {
						bonus = weaponRageBonus[0][game.resources.skillLevels[units[idx4].unitType * 15 + weaponSkillTable[units[idx4].unitType][0]] - 1];
					} else if (game.resources.skillLevels[units[idx4].unitType * 15 + weaponSkillTable[units[idx4].unitType][1]] > 0) {
						bonus = weaponRageBonus[0][game.resources.skillLevels[units[idx4].unitType * 15 + weaponSkillTable[units[idx4].unitType][1]] - 1];
					}
				} else {
					bonus = 0;
				}
				// The gain is queued as a rage number (effectKind 2) before it is added and capped
				// at 100.
				effectQueue.addElement(new int[] {
						idx4,
						1,
						0,
						GameConfig.treasureStats[units[idx4].unitType][game.resources.heroLevels[8 + units[idx4].unitType] - 1][3]
								+ bonus + units[idx4].rageRegenBonus + units[0].teamRageBonus * teamBonus });
				units[idx4].rage += GameConfig.treasureStats[units[idx4].unitType][game.resources.heroLevels[8 + units[idx4].unitType] - 1][3]
						+ bonus + units[idx4].rageRegenBonus + units[0].teamRageBonus * teamBonus;
				if (units[idx4].rage > 100) {
					units[idx4].rage = 100;
				}
			}
		}
		effectKind = 2;
	}

	/**
	 * Chooses the digit strip for the hit about to be applied: 1 for unitType 1's second and
	 * fourth skills; 3 for unitType 2's first and third and unitType 3's third; 0 for everything
	 * else. An ally's item (command 4) leaves it unchanged.
	 */
	private void updateEffectKind() {
		if (((int[]) actionQueue.elementAt(queueIndex))[0] < game.playScreen.allyCount
				&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].command != 1) {
			if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 3) {
				if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillKind != 0
						&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillKind != 1) {
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType == 1
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1 == 1
							|| units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType == 1
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1 == 3) {
						effectKind = 1;
						return;
					}
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType == 2
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1 == 0
							|| units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType == 2
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1 == 2
							|| units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType == 3
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1 == 2) {
						effectKind = 3;
						return;
					}
					effectKind = 0;
					return;
				}
				effectKind = 0;
				return;
			}
		} else {
			effectKind = 0;
		}
	}

	/**
	 * Moves to the next living ally and reopens its menu on page 0, or starts the enemy turn after
	 * the last ally.
	 */
	private void advanceToNextUnit() {
		do {
			currentUnit++;
		} while (currentUnit <= game.playScreen.allyCount - 1
				&& units[currentUnit].curHp <= 0);
		if (currentUnit > game.playScreen.allyCount - 1) {
			startEnemyTurn();
			return;
		}
		game.state = 21;
		loadSkillList();
		inActionMenu = false;
		game.resources.menuPage = 0;
		game.resources.cursorY = 0;
	}

	// returns items that were picked but not yet used back to the inventory
	private void returnPendingItems(int mode) {
		// Mode 0 returns the pending items of every ally; mode 1 only the current unit's.
		if (mode == 0) {
			for (int idx2 = 0; idx2 < game.playScreen.allyCount; idx2++) {
				if (units[idx2].itemPending != 0) {
					GraphicsUtil.addCountForKey(game.resources.lists[0], units[idx2].itemId, 1);
					units[idx2].itemPending = 0;
				}
			}
			return;
		}
		if (mode == 1 && units[currentUnit].itemPending != 0) {
			GraphicsUtil.addCountForKey(game.resources.lists[0], units[currentUnit].itemId, 1);
			units[currentUnit].itemPending = 0;
		}
	}

	/**
	 * Rolls statuses for a command 3 hit. Each status first runs clearStatus, so a unit holds one
	 * at a time, and each lasts 2 turns.
	 */
	private void rollStatusEffects() {
		if (((int[]) actionQueue.elementAt(queueIndex))[0] < game.playScreen.allyCount) {
			if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType == 2
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1 == 1) {
				int start = game.playScreen.allyCount;
				byte end = game.playScreen.totalCount;
				for (; start < end; start++) {
					// Each enemy is confused when two randomRange(0, 50) rolls sum below 50.
					if (GraphicsUtil.randomRange(0, 50) + GraphicsUtil.randomRange(0, 50) < 50) {
						units[start].clearStatus();
						units[start].confused = 1;
						units[start].confuseTurns = 2;
					}
				}
				return;
			}
			if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType == 2
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1 == 3) {
				int start = game.playScreen.allyCount;
				byte end = game.playScreen.totalCount;
				for (; start < end; start++) {
					if (GraphicsUtil.randomRange(0, 50) + GraphicsUtil.randomRange(0, 50) < 50) {
						units[start].clearStatus();
						units[start].poisonDamage = 1;
						units[start].poisonTurns = 2;
					}
				}
				return;
			}
			if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType == 3
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1 == 0) {
				// Types 28 to 32 are immune to this stun and to the silence below.
				if (units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].unitType != 28
						&& units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].unitType != 29
						&& units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].unitType != 30
						&& units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].unitType != 31
						&& units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].unitType != 32
						&& GraphicsUtil.randomRange(0, 50) + GraphicsUtil.randomRange(0, 50) < 50) {
					units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].clearStatus();
					units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].stunned = 1;
					units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].stunTurns = 2;
					return;
				}
			} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType == 3
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillIndex - 1 == 1) {
				int start = game.playScreen.allyCount;
				byte end = game.playScreen.totalCount;
				for (; start < end; start++) {
					if (units[start].unitType != 28 && units[start].unitType != 29 && units[start].unitType != 30
							&& units[start].unitType != 31 && units[start].unitType != 32
							&& GraphicsUtil.randomRange(0, 50) + GraphicsUtil.randomRange(0, 50) < 50) {
						units[start].clearStatus();
						units[start].silenced = 1;
						units[start].silenceTurns = 2;
					}
				}
				return;
			}
		} else {
			// Enemy statuses: types 7, 9, 26, 27 and 29 stun, 10 and 11 silence, 16 and 17 poison,
			// and 18, 19, 24 and 25 confuse their target; 15 and 28 poison every ally, and 30
			// confuses then silences every ally. A unit is affected only while statusCount is 0 or
			// 2 and when randomRange(1, 100) exceeds resistRate; each success raises statusCount.
			switch (units[((int[]) actionQueue.elementAt(queueIndex))[0]].unitType) {
			case 7:
			case 9:
			case 26:
			case 27:
			case 29:
				if (units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusCount != 0
						&& units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusCount != 2
						|| GraphicsUtil.randomRange(1, 100) <= units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].resistRate) {
					break;
				}
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].clearStatus();
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].stunned = 1;
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].stunTurns = 2;
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusCount++;
				return;
			case 10:
			case 11:
				if (units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusCount != 0
						&& units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusCount != 2
						|| GraphicsUtil.randomRange(1, 100) <= units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].resistRate) {
					break;
				}
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].clearStatus();
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].silenced = 1;
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].silenceTurns = 2;
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusCount++;
				return;
			case 15:
			case 28: {
				for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
					if ((units[idx].statusCount == 0 || units[idx].statusCount == 2)
							&& GraphicsUtil.randomRange(1, 100) > units[idx].resistRate) {
						units[idx].clearStatus();
						units[idx].poisonDamage = 1;
						units[idx].poisonTurns = 2;
						units[idx].statusCount++;
					}
				}
				break;
			}
			case 16:
			case 17:
				if (units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusCount != 0
						&& units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusCount != 2
						|| GraphicsUtil.randomRange(1, 100) <= units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].resistRate) {
					break;
				}
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].clearStatus();
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].poisonDamage = 1;
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].poisonTurns = 2;
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusCount++;
				return;
			case 18:
			case 19:
			case 24:
			case 25:
				if (units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusCount != 0
						&& units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusCount != 2
						|| GraphicsUtil.randomRange(1, 100) <= units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].resistRate) {
					break;
				}
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].clearStatus();
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].confused = 1;
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].confuseTurns = 2;
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusCount++;
				return;
			// Type 30's second loop sees the counts the first one raised. Example: an ally at 0
			// that gets confused moves to 1 and is skipped for silence; one that resisted stays at
			// 0 and may be silenced.
			case 30: {
				byte allyCount = game.playScreen.allyCount;
				for (int idx = 0; idx < allyCount; idx++) {
					if ((units[idx].statusCount == 0 || units[idx].statusCount == 2)
							&& GraphicsUtil.randomRange(1, 100) > units[idx].resistRate) {
						units[idx].clearStatus();
						units[idx].confused = 1;
						units[idx].confuseTurns = 2;
						units[idx].statusCount++;
					}
				}
				for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
					if ((units[idx].statusCount == 0 || units[idx].statusCount == 2)
							&& GraphicsUtil.randomRange(1, 100) > units[idx].resistRate) {
						units[idx].clearStatus();
						units[idx].silenced = 1;
						units[idx].silenceTurns = 2;
						units[idx].statusCount++;
					}
				}
				return;
			}
			default:
				break;
			}
		}
	}

	/**
	 * The right arrow is the left image drawn through drawImageAligned at x 128.
	 */
	private static void drawBuyDialog(Graphics graphics) {
		graphics.drawImage(game.resources.menuImages[0], 88, 52, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(game.resources.menuImages[1], 58, 84, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(game.resources.menuImages[2], 40, 106, Graphics.TOP | Graphics.HCENTER);
		GraphicsUtil.drawImageAligned(graphics, game.resources.menuImages[2], 128, 106, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(1464732);
		graphics.drawString((new StringBuffer()).append(game.resources.quantity).append(" 个")
				.toString(), 88, 105, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws one ally's experience panel and advances its animation one step per render.
	 */
	private void drawExpDialog(Graphics graphics, int x, int y, int idx) {
		// Four nested rounded rectangles, each inset further, form the border.
		graphics.setColor(926566);
		graphics.fillRoundRect(x, y, 176 - x * 2, 50, 8, 8);
		graphics.setColor(7532799);
		graphics.fillRoundRect(x + 1, y + 1, 176 - (x + 1) * 2, 48, 8, 8);
		graphics.setColor(926566);
		graphics.fillRoundRect(x + 3, y + 3, 176 - (x + 3) * 2, 44, 8, 8);
		graphics.setColor(2781331);
		graphics.fillRoundRect(x + 4, y + 4, 176 - (x + 4) * 2, 42, 8, 8);
		graphics.drawImage(game.resources.menuImages[0], x, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(game.resources.menuImages[1], x + 88, y + 10, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(game.resources.screenImages[idx], x + 14, y + 37, Graphics.BOTTOM | Graphics.LEFT);
		// A two-digit level is drawn 4 pixels further left.
		if (units[idx].level + levelGain[idx] >= 10) {
			GraphicsUtil.drawDigits(graphics, StageResources.iconImages[0], 0,
					String.valueOf(units[idx].level + levelGain[idx]),
					x + 68 - 4, y + 28, 1);
		} else {
			GraphicsUtil.drawDigits(graphics, StageResources.iconImages[0], 0,
					String.valueOf(units[idx].level + levelGain[idx]), x + 68,
					y + 28, 1);
		}
		if (units[idx].curHp > 0) {
			// The shown amount grows by a tenth of the target each frame, at least 1, so it fills
			// in about ten frames; reaching the target sets barFull for the whole screen.
			if (expGainBuffer[idx][0] < expGainBuffer[idx][1]) {
				expGainBuffer[idx][0] += expGainBuffer[idx][1] < 10 ? 1
						: expGainBuffer[idx][1] / 10;
			} else {
				barFull = true;
			}
			// The first level-up counts the stored heroStatus plus what is shown; later ones count
			// only what is shown since the last. Example: heroStatus 100 at level 1, target 195 in
			// steps of 19: at 57 the total 157 passes 150, levelGain becomes 1, the target drops
			// to 138 and the shown amount restarts at 0.
			if (levelGain[idx] == 0) {
				if (game.resources.heroStatus[units[idx].unitType]
						+ expGainBuffer[idx][0] >= 2 * (units[idx].level + levelGain[idx])
						* (units[idx].level + levelGain[idx])
						+ 40 * (units[idx].level + levelGain[idx]) + 108) {
					levelGain[idx]++;
					expGainBuffer[idx][1] -= expGainBuffer[idx][0];
					expGainBuffer[idx][0] = 0;
				}
			} else if (levelGain[idx] > 0
					&& 0 + expGainBuffer[idx][0] >= 2 * (units[idx].level + levelGain[idx])
					* (units[idx].level + levelGain[idx])
					+ 40 * (units[idx].level + levelGain[idx]) + 108) {
				levelGain[idx]++;
				expGainBuffer[idx][1] -= expGainBuffer[idx][0];
				expGainBuffer[idx][0] = 0;
			}
			if (levelGain[idx] == 0) {
				GraphicsUtil.drawProgressBar(graphics, x + 84, y + 34,
						game.resources.heroStatus[units[idx].unitType] + expGainBuffer[idx][0],
						2 * units[idx].level * units[idx].level + 40 * units[idx].level + 108, 2, 55, 8);
				return;
			}
			if (levelGain[idx] > 0) {
				GraphicsUtil.drawProgressBar(graphics, x + 84, y + 34,
						0 + expGainBuffer[idx][0],
						2 * (units[idx].level + levelGain[idx])
								* (units[idx].level + levelGain[idx]) + 40
								* (units[idx].level + levelGain[idx]) + 108, 2,
						55, 8);
				return;
			}
		} else {
			GraphicsUtil.drawProgressBar(graphics, x + 84, y + 34,
					game.resources.heroStatus[units[idx].unitType],
					2 * units[idx].level * units[idx].level + 40 * units[idx].level + 108, 2, 55, 8);
		}
	}

	/**
	 * Rewards are derived from enemy levels. Example: enemies at levels 3 and 5 give expGain = (18 +
	 * 84) + (30 + 84) = 216 experience per ally and money 55 + 85 = 140, halved to 70. avgEnemy is
	 * 4. An ally at level 6 (difference 2) loses 10% and gets 216 - 21 = 195.
	 */
	private void computeRewards() {
		short expGain = 0;
		short allyLevelSum = 0;
		short enemyLevelSum = 0;
		int start3 = game.playScreen.allyCount;
		byte end = game.playScreen.totalCount;
		for (; start3 < end; start3++) {
			expGain += 6 * units[start3].level + 84;
			moneyReward += 15 * units[start3].level + 10;
			enemyLevelSum += units[start3].level;
		}
		// battleMode 1 multiplies both experience and money by 4 before the money is halved.
		if (game.playScreen.battleMode == 1) {
			expGain *= 4;
			moneyReward *= 4;
		}
		for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
			units[idx].exp += expGain;
			allyLevelSum += units[idx].level;
		}
		moneyReward /= 2;
		short avgAlly = (short) (allyLevelSum / game.playScreen.allyCount);
		short avgEnemy = (short) (enemyLevelSum / game.playScreen.enemyCount);
		byte allyCount = game.playScreen.allyCount;
		for (int idx = 0; idx < allyCount; idx++) {
			// Each ally loses 10, 30 or 70 percent of its experience when its own level is 1 to 2,
			// 3 to 4, or 5 or more above the average enemy level.
			if (units[idx].level - avgEnemy >= 1 && units[idx].level - avgEnemy <= 2) {
				units[idx].exp -= units[idx].exp * 10 / 100;
			} else if (units[idx].level - avgEnemy >= 3 && units[idx].level - avgEnemy <= 4) {
				units[idx].exp -= units[idx].exp * 30 / 100;
			} else if (units[idx].level - avgEnemy >= 5) {
				units[idx].exp -= units[idx].exp * 70 / 100;
			}
		}
		// Money is cut the same way, comparing the average ally level instead.
		if (avgAlly - avgEnemy >= 1 && avgAlly - avgEnemy <= 2) {
			moneyReward -= moneyReward * 10 / 100;
		} else if (avgAlly - avgEnemy >= 3 && avgAlly - avgEnemy <= 4) {
			moneyReward -= moneyReward * 30 / 100;
		} else if (avgAlly - avgEnemy >= 5) {
			moneyReward -= moneyReward * 70 / 100;
		}
		byte allies = game.playScreen.allyCount;
		for (int idx = 0; idx < allies; idx++) {
			// moneyRate is applied once per ally, each time to the already raised amount. Example:
			// 70 with two allies at 10 percent gives 77, then 84.
			moneyReward += moneyReward * units[idx].moneyRate / 100;
			units[idx].exp += units[idx].exp * units[idx].expRate / 100;
		}
		for (int idx = 0; idx < game.playScreen.allyCount; idx++) {
			// Allies already at GameConfig.maxLevel earn no experience.
			if (game.resources.heroLevels[units[idx].unitType] >= GameConfig.maxLevel) {
				units[idx].exp = 0;
			}
		}
	}

	/**
	 * Reads slot idx from /mon/_ plus the id plus .data; readPos is reset because the three
	 * readers continue from it in order.
	 */
	private static void loadMonsterFrames(int idx, int monsterId) {
		byte[] bytes = game.resources.readData((new StringBuffer()).append("/mon/_").append(monsterId).append(".data").toString());
		GraphicsUtil.readPos = 0;
		monsterFrames[idx] = GraphicsUtil.readShortMatrix(bytes);
		monsterPartTable[idx] = GraphicsUtil.readFrameTable(bytes);
		monsterSpriteTable[idx] = GraphicsUtil.readFrameTable(bytes);
		if (bedImage == null) {
			bedImage = GraphicsUtil.loadImage("/mon/bed.png");
		}
	}

	/**
	 * Called by each teardown path: states 22 and 24 and both defeat choices.
	 */
	private static void clearMonsterFrames() {
		monsterFrames = null;
		monsterPartTable = null;
		monsterSpriteTable = null;
		bedImage = null;
	}

	/**
	 * Enemies are drawn before or after allies depending on drawEnemiesFirst, so whichever side is acting
	 * appears on top.
	 */
	private void drawUnits(Graphics graphics) {
		if (drawEnemiesFirst == 1) {
			byte start1 = game.playScreen.allyCount;
			byte end = game.playScreen.totalCount;
			for (; start1 < end; start1++) {
				if (units.length > start1 && units[start1] != null) {
					units[start1].drawState(graphics);
				}
			}
		}
		byte allyCount = game.playScreen.allyCount;
		for (byte ally = 0; ally < allyCount; ally++) {
			// An ally's extra frame from the slot tables is drawn under its state sprite once that
			// slot's data is loaded.
			if (monsterFrames[ally] != null && monsterPartTable[ally] != null) {
				units[ally].drawFrame(graphics, bedImage, monsterFrames,
						monsterPartTable, monsterSpriteTable, ally);
			}
			units[ally].drawState(graphics);
		}
		if (drawEnemiesFirst == 0) {
			byte start3 = game.playScreen.allyCount;
			byte end = game.playScreen.totalCount;
			for (; start3 < end; start3++) {
				units[start3].drawState(graphics);
			}
		}
	}

	/**
	 * The plain attack at index 0 has fixed text. Other skills join their description parts, the
	 * value for the learned level and the rage cost from rageCostTable.
	 */
	private void updateHint() {
		if (game.resources.menuPage == 0) {
			if (game.resources.cursorY < 0) {
				game.resources.cursorY = 0;
			}
			// Position 0 holding the plain attack gets the fixed text. Otherwise the hint joins
			// the description's two parts around the parameter for the learned level and appends
			// the rage cost for the entry's level.
			if (((int[]) game.resources.lists[3].elementAt(game.resources.cursorY))[0] == 15
					&& game.resources.cursorY == 0) {
				hintBox = new TextPanel(game, "造成<250%>物理伤害，消耗怒气<30>点",
						true, 22, 71, 126, 0);
			} else {
				hintBox = new TextPanel(
						game,
						(new StringBuffer())
								.append(GameConfig.skillDescriptions[units[currentUnit].unitType][((int[]) game.resources.lists[3]
										.elementAt(game.resources.cursorY))[0]][0])
								.append(GameConfig.skillParams[units[currentUnit].unitType][((int[]) game.resources.lists[3]
										.elementAt(game.resources.cursorY))[0]][game.resources.skillLevels[units[currentUnit].unitType
										* 15 + ((int[]) game.resources.lists[3].elementAt(game.resources.cursorY))[0]] - 1])
								.append(GameConfig.skillDescriptions[units[currentUnit].unitType][((int[]) game.resources.lists[3]
										.elementAt(game.resources.cursorY))[0]][1])
								.append("消耗<3")
								.append(rageCostTable[units[currentUnit].unitType][((int[]) game.resources.lists[3]
										.elementAt(game.resources.cursorY))[0]][((int[]) game.resources.lists[3]
										.elementAt(game.resources.cursorY))[1] - 1])
								.append(">点怒气").toString(), true, 22, 71, 126, 0);
			}
		}
		// Item pages show the description of the item id at the cursor.
		if (game.resources.menuPage == 1 || game.resources.menuPage == 2) {
			hintBox = new TextPanel(game,
					GameConfig.itemDescriptions[0][itemIndexTable[game.resources.cursorY]],
					true, 22, 71, 126, 0);
		}
	}

	/**
	 * Like advanceToNextUnit, but the skill list is rebuilt at each step and the page and cursor
	 * are left as they are; used for turns passed by a notice or a fallen ally.
	 */
	private void advanceToNextLiving() {
		do {
			currentUnit++;
			loadSkillList();
		} while (currentUnit <= game.playScreen.allyCount - 1
				&& units[currentUnit].curHp <= 0);
		if (currentUnit > game.playScreen.allyCount - 1) {
			startEnemyTurn();
		}
	}
}
