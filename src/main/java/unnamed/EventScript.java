/*
 * Runs the event scripts for one map. load() reads the map's block of byte-coded scripts, and
 * update() interprets each script one command at a time, driving the BattleStage's dialogs,
 * camera, actors, battles, curtains and game-state changes. Each script keeps a read position in
 * eventPos, which is the same array stored in savedEventPos for the map, so positions survive a
 * reload of the map. A script that reaches its end sets a bit in eventFlags[mapId * 2 + 1].
 * Commands that span several updates use the shared phase field together with mapScreen.state, and
 * nextCommand() clears both when a command completes.
 */
package unnamed;

public final class EventScript
{

	/**
	 * Stores only the stage and clears loopFlag. eventData stays null until load() runs, so
	 * calling update() before load() does nothing.
	 */
	public EventScript(BattleStage mapScreen)
	{
		this.loopFlag = 0;

		this.mapScreen = mapScreen;
	}

	/**
	 * Reads a block laid out as one count byte, then, for each script, a two-byte big-endian
	 * length followed by that many bytes. savedEventPos is not created in this class, so it must
	 * be assigned before this runs.
	 */
	public final void load()
	{
		StageResources resources = new StageResources();

		byte[] data = resources.readDataEntry("event", this.mapScreen.mapId);
		int cursor = 0;

		// A one-byte entry ends the load with eventCount 0. eventData and eventPos keep whatever
		// they held before.
		if (data.length == 1) {

			this.eventCount = 0;

			return;
		}
		cursor++;

		// The count comes from a signed byte, so it is at most 127.
		this.eventCount = data[0];

		// A value above zero in eventFlags[mapId * 2] means this map's positions were kept from an
		// earlier load. Otherwise a fresh all-zero array starts every script at its beginning, and
		// the map's completion bits are cleared.
		if (this.mapScreen.eventFlags[(this.mapScreen.mapId * 2)] <= 0) {

			this.eventPos = new short[this.eventCount];
			this.savedEventPos[this.mapScreen.mapId] = this.eventPos;
			this.mapScreen.eventFlags[(this.mapScreen.mapId * 2 + 1)] = 0;
		}
		else
		{
			// Each script whose completion bit is set is moved to position 24224. The copy loop
			// below then treats it as finished, provided its body is no longer than 24224 bytes.
			for (int n = 0; n < this.savedEventPos[this.mapScreen.mapId].length; n++)
				if ((this.mapScreen.eventFlags[(this.mapScreen.mapId * 2 + 1)] & 1 << n) != 0) {

					this.savedEventPos[this.mapScreen.mapId][n] = 24224;
				}
			// eventPos and savedEventPos[mapId] are now the same array, so every position change
			// update() makes is kept in the saved table too.
			this.eventPos = this.savedEventPos[this.mapScreen.mapId];
		}

		this.eventData = new byte[this.eventCount][];
		int j = 0;
		for (int m = this.eventCount; j < m; j++)
		{
			// Reads a big-endian 16-bit length. The bytes 0x01 and 0x2C give 256 + 44 = 300. The
			// low byte is masked so that a value above 127 does not sign-extend into the high
			// byte.
			short length = (short)(data[(cursor++)] << 8 | data[(cursor++)] & 0xFF);

			// A script whose position is already at or beyond its length is not copied. Its
			// eventData entry stays null, and update() then only re-marks it as finished.
			if (this.eventPos[j] < length)
			{

				this.eventData[j] = new byte[length];
				System.arraycopy(data, cursor, this.eventData[j], 0, this.eventData[j].length);
			}

			// The cursor skips every script body, copied or not, so the next length is read from
			// the right place.
			cursor += length;
		}
	}

	/**
	 * Runs the scripts in index order. Within one script, the do-while keeps executing commands
	 * while the last one set loopFlag to 1, which nextCommand() does. A command that must wait
	 * leaves loopFlag at 0, so that script stops for this call and resumes at the same position on
	 * the next call.
	 */
	public final void update()
	{
		// The null check on eventData covers update() being called before any load().
		for (int i = 0; (null != this.eventData) && (i < this.eventData.length); i++)
			if ((null != this.eventData[i]) && (this.eventPos[i] < this.eventData[i].length))
			{

				do
				{
					// loopFlag is cleared before each command, so only a command that finishes can
					// ask for another iteration.
					this.loopFlag = 0;
					// Reached once a command has moved the position to or past the end. The body
					// is dropped and the map's completion bit is set, which load() later turns
					// into position 24224.
					if (this.eventPos[i] >= this.eventData[i].length) {
						this.eventData[i] = null;
						this.mapScreen.eventFlags[(this.mapScreen.mapId * 2 + 1)] |= 1 << i;

						// This break leaves the do-while, not a switch.
						break;
					}
					// The opcode is the byte at the current position, and operands start two bytes
					// further on. Commands that end with break fall to the shared three-byte
					// advance below the switch, while those ending with continue go straight to
					// the loop condition.
					switch (this.eventData[i][this.eventPos[i]]) {
					// Operand +2 becomes sceneMode and turns sceneActive on unless it is 0.
					// Operand +3 becomes sceneArg. The command is four bytes long.
					case -1:
						this.targetIndex = this.eventData[i][(this.eventPos[i] + 2)];
						this.mapScreen.sceneArg = this.eventData[i][(this.eventPos[i] + 3)];
						if (this.targetIndex == 0) {
							this.mapScreen.sceneActive = false;
						} else {
							this.mapScreen.sceneActive = true;
						}
						this.mapScreen.sceneMode = this.targetIndex;

						this.eventPos[i] += 4;
						nextCommand();
						continue;
					case 2:
						// Actor operands are 1-based, so 0 becomes -1, meaning the player. Any
						// other value is looked up in actorSlots, whose low six bits give the
						// stage index.
						this.targetIndex = (byte)(this.eventData[i][(this.eventPos[i] + 2)] - 1);
						if (this.targetIndex >= 0) {
							this.targetIndex = (byte)(this.mapScreen.actorSlots[this.targetIndex] & 0x3F);
						}
						// Waits until the player is talking (state 4) to the given actor. It then
						// advances 3 bytes without nextCommand, so phase and state are left as
						// they are.
						if ((this.mapScreen.state == 4) && (this.mapScreen.talkTarget == this.targetIndex)) {
							this.eventPos[i] += 3;
							this.loopFlag = 1;
						}
						continue;
					case 3:
					{
						// Two-phase pattern used by many commands. Phase 0 opens a dialog and sets
						// a busy state. Later frames advance only once mapScreen.state has returned
						// to 0. phase is one field shared by all scripts and is reset by
						// nextCommand.
						if (this.phase == 0) {
							// Phase 0 only shows the message. The amount is the product of
							// operands +2 and +3; for example, 5 and 20 give 100.
							BattleStage.game.overlay = new TextPanel(BattleStage.game, new StringBuffer().append("获得了 <2").append(this.eventData[i][(this.eventPos[i] + 2)] * this.eventData[i][(this.eventPos[i] + 3)]).append("> 点经验,不要白不要").toString(), true);

							this.mapScreen.state = 6;
							this.phase = 1;
							continue;
						}
						short s = 0;
						// Experience is granted on an update where the panel's caption is null.
						// The advance below waits separately for state to return to 0.
						if (BattleStage.game.overlay.caption == null) {
							// Adds the amount to every party member's total in heroStatus. s ends
							// up holding the last member's new total, which caps how much
							// experience the level loop below may consume.
							for (int j2 = 0; j2 < this.mapScreen.actors.length; j2++) {
								s = BattleStage.game.resources.heroStatus[this.mapScreen.actors[j2].unitType] += this.eventData[i][(this.eventPos[i] + 2)] * this.eventData[i][(this.eventPos[i] + 3)];
							}
							for (int member = 0; member < this.mapScreen.actors.length; member++) {
								int l2 = 0;
								// each level-up consumes 2*lv*lv + 40*lv + 108 experience
								while ((l2 < s) && (2 * this.mapScreen.actors[member].level * this.mapScreen.actors[member].level + 40 * this.mapScreen.actors[member].level + 108 <= BattleStage.game.resources.heroStatus[this.mapScreen.actors[member].unitType])) {
									// For level 1 the cost is 2 + 40 + 108 = 150; for level 5 it
									// is 50 + 200 + 108 = 358. Each pass raises both level copies
									// and both skill-point copies, and sets heroStatus[unitType +
									// 4] to -1.
									l2 += 2 * this.mapScreen.actors[member].level * this.mapScreen.actors[member].level + 40 * this.mapScreen.actors[member].level + 108;
									BattleStage.game.resources.heroLevels[this.mapScreen.actors[member].unitType]++;
									BattleStage.game.resources.heroLevels[4 + this.mapScreen.actors[member].unitType]++;
									BattleStage.game.resources.skillPoints[this.mapScreen.actors[member].unitType]++;
									BattleStage.game.resources.skillPoints[this.mapScreen.actors[member].unitType + 4]++;
									BattleStage.game.resources.heroStatus[(this.mapScreen.actors[member].unitType + 4)] = -1;
									// heroLevels was already incremented, so heroLevels - 1 recomputes the
									// cost of the level just left.
									BattleStage.game.resources.heroStatus[this.mapScreen.actors[member].unitType] = (short)(BattleStage.game.resources.heroStatus[this.mapScreen.actors[member].unitType] - (2 * (BattleStage.game.resources.heroLevels[this.mapScreen.actors[member].unitType] - 1) * (BattleStage.game.resources.heroLevels[this.mapScreen.actors[member].unitType] - 1) + 40 * (BattleStage.game.resources.heroLevels[this.mapScreen.actors[member].unitType] - 1) + 108));

									this.mapScreen.actors[member].level = BattleStage.game.resources.heroLevels[this.mapScreen.actors[member].unitType];
								}
							}

							// After the level changes, sprite sets, animation states and
							// mapScreen.actors are all rebuilt from party list 6.
							for (byte b3 = 0; b3 < BattleStage.game.resources.lists[6].size(); b3++) {
								BattleStage.game.resources.loadSet(((int[])BattleStage.game.resources.lists[6].elementAt(b3))[0], "npc");
							}
							BattleStage.game.resources.initAnimStatesFromVector(BattleStage.game.resources.lists[6]);

							this.mapScreen.actors = new Actor[BattleStage.game.resources.lists[6].size()];
							for (byte b8 = 0; b8 < BattleStage.game.resources.lists[6].size(); b8++) {
								this.mapScreen.actors[b8] = BattleStage.game.resources.createActor(b8, BattleStage.game.resources.lists[6]);
							}
						}

						if (this.mapScreen.state == 0) {
							this.eventPos[i] += 4;
							nextCommand();
						}
						continue;
					}
					case 4:
						// Waits until a bit in some map's completion mask is set. Operand +2 is
						// the map id and +3 the script index. The advance sets loopFlag directly,
						// so phase and state are not reset.
						if ((this.mapScreen.eventFlags[(this.eventData[i][(this.eventPos[i] + 2)] * 2 + 1)] & 1 << this.eventData[i][(this.eventPos[i] + 3)]) != 0)
						{
							this.eventPos[i] += 4;
							this.loopFlag = 1;
						}
						continue;
					case 5:
						// Any savedState[0] other than 8 switches the game to state 45, keeps the
						// current state in returnState, and advances three bytes without calling
						// nextCommand.
						if (this.mapScreen.storage.savedState[0] != 8) {
							this.mapScreen.state = 2;

							BattleStage.game.resources.returnState = BattleStage.game.state;
							BattleStage.game.setState(45);
							BattleStage.game.giftShopScreen.saveState();
							BattleStage.game.giftShopScreen.menuState = 0;
							BattleStage.game.resources.menuPage = 1;
							this.eventPos[i] += 3;
							this.loopFlag = 1;
							System.out.println("正版验证");
							continue;
						}
						// On this path the script's own position does not move. When
						// mapScreen.events is this object, savedEventPos[mapId] is eventPos, so
						// this writes 24224 into script 10's position.
						this.mapScreen.events.savedEventPos[this.mapScreen.mapId][10] = 24224;
						continue;
					case 6:
						// Finds the tile the lead is stepping into. Positive movement rounds up by
						// adding 19 before dividing by 20: x = 40 with moveX = 4 gives 63 / 20 =
						// 3, while moveX = -4 gives 36 / 20 = 1.
						this.targetIndex = (byte)(this.mapScreen.moveX >= 0 ? (this.mapScreen.partyPos[0][0] + 19 + this.mapScreen.moveX) / 20 : (this.mapScreen.partyPos[0][0] + this.mapScreen.moveX) / 20);
						this.subIndex = (byte)(this.mapScreen.moveY >= 0 ? (this.mapScreen.partyPos[0][1] + 19 + this.mapScreen.moveY) / 20 : (this.mapScreen.partyPos[0][1] + this.mapScreen.moveY) / 20);
						// Once that tile equals operands +3 and +4, the walk is stopped and five
						// bytes are skipped.
						if ((this.targetIndex == this.eventData[i][(this.eventPos[i] + 3)]) && (this.subIndex == this.eventData[i][(this.eventPos[i] + 4)])) {
							this.mapScreen.stopWalking();
							this.eventPos[i] += 5;
							nextCommand();
						}
						continue;
					case 7:
						// While the stage is ending, update() returns at once, so the remaining
						// scripts are not run either.
						if (this.mapScreen.ending) {
							return;
						}

						this.mapScreen.prepareBattle();
						// Operand +1 holds the length of the rest of the command, giving (length -
						// 1) / 2 enemies; 5 gives 2. Each enemy takes two bytes from +3 on, stored
						// at positions 0 and 3 of a five-int record whose other fields are 1, 2
						// and 4.
						this.mapScreen.enemyCount = (byte)((this.eventData[i][(this.eventPos[i] + 1)] - 1) / 2);
						this.mapScreen.state = 0;
						if (this.mapScreen.enemyCount == 1) {
							BattleStage.game.resources.actors.addElement(new int[] {this.eventData[i][(this.eventPos[i] + 3)], 1, 2, this.eventData[i][(this.eventPos[i] + 4)], 4 });
						}
						else if (this.mapScreen.enemyCount == 2) {
							BattleStage.game.resources.actors.addElement(new int[] {this.eventData[i][(this.eventPos[i] + 3)], 1, 2, this.eventData[i][(this.eventPos[i] + 4)], 4 });

							BattleStage.game.resources.actors.addElement(new int[] {this.eventData[i][(this.eventPos[i] + 5)], 1, 2, this.eventData[i][(this.eventPos[i] + 6)], 4 });
						}
						else if (this.mapScreen.enemyCount == 3) {
							BattleStage.game.resources.actors.addElement(new int[] {this.eventData[i][(this.eventPos[i] + 3)], 1, 2, this.eventData[i][(this.eventPos[i] + 4)], 4 });

							BattleStage.game.resources.actors.addElement(new int[] {this.eventData[i][(this.eventPos[i] + 5)], 1, 2, this.eventData[i][(this.eventPos[i] + 6)], 4 });

							BattleStage.game.resources.actors.addElement(new int[] {this.eventData[i][(this.eventPos[i] + 7)], 1, 2, this.eventData[i][(this.eventPos[i] + 8)], 4 });
						}

						BattleStage.startBattle();
						this.mapScreen.battleMode = 1;

						// The advance is 3 bytes plus 2 per enemy, giving 5, 7 or 9.
						if (this.mapScreen.enemyCount == 1) {
							this.eventPos[i] += 5;
						} else if (this.mapScreen.enemyCount == 2) {
							this.eventPos[i] += 7;
						} else if (this.mapScreen.enemyCount == 3) {
							this.eventPos[i] += 9;
						}

						nextCommand();
						continue;
					case 8:
						if (this.phase == 0)
						{
							// Layout: +1 is the choice count. Each choice is then a length byte
							// followed by that many UTF-16 units of two bytes each, and the
							// choices are followed by a two-byte jump per choice.
							this.choiceCount = this.eventData[i][(this.eventPos[i] + 1)];

							this.offset = 0;

							// offset is a field because phase 1, on a later frame, needs the end
							// of the text block measured here.
							String[] choices = new String[this.choiceCount];

							// each choice is a length byte followed by its text
							for (int i1 = 0; i1 < this.choiceCount; i1++) {
								choices[i1] = GraphicsUtil.decodeUtf16String(this.eventData[i], this.eventPos[i] + 2 + this.offset + 1, this.eventData[i][(this.eventPos[i] + 2 + this.offset)]);
								// Each choice takes 1 + 2 * length bytes, so choices of 2 and 3
								// characters leave offset at 5 + 7 = 12.
								this.offset += (this.eventData[i][(this.eventPos[i] + 2 + this.offset)] << 1) + 1;
							}

							BattleStage.game.overlay = new TextPanel(BattleStage.game, choices, 3);

							this.phase = 1;
							this.mapScreen.state = 5;
							BattleStage.game.resources.selectedIndex = 0;
							continue;
						}
						if (this.mapScreen.state == 0) {
							// Adding 2 skips the opcode and count bytes, so offset now points at
							// the jump table relative to the position.
							this.offset += 2;
							// jump offset of the selected choice
							short jump = (short)((this.eventData[i][(this.eventPos[i] + this.offset + (BattleStage.game.resources.selectedIndex << 1))] & 0xFF) << 8 | this.eventData[i][(this.eventPos[i] + this.offset + (BattleStage.game.resources.selectedIndex << 1) + 1)] & 0xFF);

							// The jump counts from the end of the jump table. Continuing the
							// example with two choices, the table starts at +14; choosing 1 reads
							// +16 and +17, and the position becomes position + 18 + jump.
							this.eventPos[i] += this.offset + (this.choiceCount << 1) + jump;

							nextCommand();
						}
						continue;
					case 9:
					{
						String[][] itemRemarks = { { "上哪说理去！", "真是天上掉馅饼啊！", "简直富可敌国了！" }, { "这下法宝升级不愁了！", "您敢再多给一点不？", "可以用来砸死怪物啦！" }, { "这下与时俱进啦！", "真是好马配好鞍！", "终于不用被小怪虐了！" } };

						if (this.phase == 0) {
							byte b1 = (byte)GraphicsUtil.randomRange(0, 2);

							// Operand +2 is an item id in three ranges: below 7 goes to list 0 as
							// is, 7 to 16 goes to list 1 minus 7, and above 17 goes to list 2
							// minus 17. Operand +3 is the count added. One remark for the range is
							// picked at random.
							if (this.eventData[i][(this.eventPos[i] + 2)] < 7) {
								BattleStage.game.overlay = new TextPanel(BattleStage.game, new StringBuffer().append("您获得了<2").append(this.eventData[i][(this.eventPos[i] + 3)]).append(">").append(GameConfig.itemNames[0][this.eventData[i][(this.eventPos[i] + 2)]]).append(itemRemarks[0][b1]).toString(), true);

								GraphicsUtil.addCountForKey(BattleStage.game.resources.lists[0], this.eventData[i][(this.eventPos[i] + 2)], this.eventData[i][(this.eventPos[i] + 3)]);
							}
							else if ((this.eventData[i][(this.eventPos[i] + 2)] > 6) && (this.eventData[i][(this.eventPos[i] + 2)] < 17))
							{
								BattleStage.game.overlay = new TextPanel(BattleStage.game, new StringBuffer().append("您获得了<2").append(this.eventData[i][(this.eventPos[i] + 3)]).append(">").append(GameConfig.itemNames[1][(this.eventData[i][(this.eventPos[i] + 2)] - 7)]).append(itemRemarks[1][b1]).toString(), true);

								GraphicsUtil.addCountForKey(BattleStage.game.resources.lists[1], this.eventData[i][(this.eventPos[i] + 2)] - 7, this.eventData[i][(this.eventPos[i] + 3)]);
							}
							else if (this.eventData[i][(this.eventPos[i] + 2)] > 17)
							{
								BattleStage.game.overlay = new TextPanel(BattleStage.game, new StringBuffer().append("您获得了<2").append(this.eventData[i][(this.eventPos[i] + 3)]).append(">").append(GameConfig.itemNames[2][(this.eventData[i][(this.eventPos[i] + 2)] - 17)]).append(itemRemarks[2][b1]).toString(), true);

								GraphicsUtil.addCountForKey(BattleStage.game.resources.lists[2], this.eventData[i][(this.eventPos[i] + 2)] - 17, this.eventData[i][(this.eventPos[i] + 3)]);
							}

							this.mapScreen.state = 6;
							this.phase = 1;
							continue;
						}
						if (this.mapScreen.state == 0) {
							this.eventPos[i] += 4;

							nextCommand();
						}
						continue;
					}
					case 10:
						// Marks script +3 of map +2 as finished. It sets the completion bit and,
						// if that map's positions were saved, moves the script's position to
						// 24224.
						this.targetIndex = this.eventData[i][(this.eventPos[i] + 2)];
						this.subIndex = this.eventData[i][(this.eventPos[i] + 3)];
						if ((this.mapScreen.eventFlags[(this.targetIndex * 2 + 1)] & 1 << this.subIndex) == 0)
						{
							this.mapScreen.eventFlags[(this.targetIndex * 2 + 1)] |= 1 << this.subIndex;
						}
						if (this.savedEventPos[this.targetIndex] != null) {
							this.savedEventPos[this.targetIndex][this.subIndex] = 24224;
						}
						this.eventPos[i] += 4;
						nextCommand();
						continue;
					case 11:
						// Stores operand +3 plus 1 into field 5 of the NPC's data. Operand +2 goes
						// through actorSlots directly, so it must be 1 or more.
						this.subIndex = (byte)(this.eventData[i][(this.eventPos[i] + 3)] + 1);
						this.targetIndex = (byte)(this.mapScreen.actorSlots[(this.eventData[i][(this.eventPos[i] + 2)] - 1)] & 0x3F);
						this.mapScreen.npcData[this.targetIndex][5] = this.subIndex;

						this.eventPos[i] += 4;
						nextCommand();
						continue;
					case 14:
					{
						byte b1;
						// A speaker operand of 0 gives -1 and an empty name. Any other value gives
						// the slot's NPC index and that NPC's name.
						if ((b1 = (byte)(this.eventData[i][(this.eventPos[i] + 2)] - 1)) >= 0) {
							b1 = (byte)(this.mapScreen.actorSlots[b1] & 0x3F);
						}

						String speakerName;

						if (b1 == -1) speakerName = ""; else {
							speakerName = this.mapScreen.npcNames[b1];
						}
						if (this.phase == 0) {
							BattleStage.game.overlay = new TextPanel(BattleStage.game, GraphicsUtil.decodeUtf16String(this.eventData[i], this.eventPos[i] + 4, this.eventData[i][(this.eventPos[i] + 3)]), false, 0, 160, 168, 1, (byte)-1, b1, speakerName);

							BattleStage.game.overlay.setVisibleLines(2);
							this.mapScreen.state = 1;
							this.phase = 1;
							// Opening this dialog while mountState is 2 dismounts the party:
							// sprite set 0 is loaded for actor 0 and rideMode goes back to 0.
							if (BattleStage.mountState == 2) {
								BattleStage.mountState = 0;
								BattleStage.game.resources.loadSet(0, "npc");
								this.mapScreen.setActorSprite(0, 0);

								this.mapScreen.rideMode = 0;
							}
							continue;
						}
						if (this.mapScreen.state == 0) {
							// Operand +3 counts UTF-16 units, so the command spans 4 + 2 * length
							// bytes; 10 units give 24.
							this.eventPos[i] += (this.eventData[i][(this.eventPos[i] + 3)] << 1) + 4;
							nextCommand();
						}
						continue;
					}
					case 16:
					{
						// Operand +2 picks a shop type from this table, so values 0 and 3 both
						// give type 0. The shared three-byte advance follows.
						byte[] shopTypes = { 0, 1, 2, 0, 3 };

						BattleStage.game.setState(39);
						BattleStage.game.resources.selectedIndex = 0;

						BattleStage.game.shopScreen.shopType = shopTypes[this.eventData[i][(this.eventPos[i] + 2)]];
						break;
					}
					case 19:
						// Rewinds the script to its start. loopFlag stays 0, so the script runs
						// again from byte 0 on the next update.
						this.eventPos[i] = 0;
						this.mapScreen.state = 0;
						continue;
					case 22:
						this.targetIndex = (byte)(this.eventData[i][(this.eventPos[i] + 2)] - 1);
						if (this.targetIndex >= 0) {
							this.targetIndex = (byte)(this.mapScreen.actorSlots[this.targetIndex] & 0x3F);
						}

						// state is held at 2 while the move runs. When moveActor returns true,
						// operand +6 becomes the NPC's field 7 and its anim set (as an absolute
						// value), and nine bytes are skipped.
						this.mapScreen.state = 2;
						if (this.mapScreen.moveActor(this.targetIndex, this.eventData[i][(this.eventPos[i] + 3)], this.eventData[i][(this.eventPos[i] + 4)], this.eventData[i][(this.eventPos[i] + 5)], this.eventData[i][(this.eventPos[i] + 7)], false, this.eventData[i][(this.eventPos[i] + 8)]))
						{
							this.mapScreen.npcData[this.targetIndex][7] = this.eventData[i][(this.eventPos[i] + 6)];
							this.mapScreen.npcs[this.targetIndex].animSet = Math.abs(this.eventData[i][(this.eventPos[i] + 6)]);
							this.mapScreen.npcs[this.targetIndex].resetFrame();

							this.eventPos[i] += 9;
							nextCommand();
						}
						continue;
					case 23:
						this.mapScreen.state = 2;
						// autoWalk stays 1 until moveActor returns true. The actor is operand +3
						// and the target tile is (+4, +5).
						this.mapScreen.autoWalk = 1;
						this.targetIndex = (byte)(this.eventData[i][(this.eventPos[i] + 3)] - 1);
						if (this.targetIndex >= 0) {
							this.targetIndex = (byte)(this.mapScreen.actorSlots[this.targetIndex] & 0x3F);
						}
						if (this.mapScreen.moveActor(this.targetIndex, this.eventData[i][(this.eventPos[i] + 4)], this.eventData[i][(this.eventPos[i] + 5)], 0, 1, true, 0))
						{
							this.mapScreen.autoWalk = 0;
							this.eventPos[i] += 7;
							nextCommand();
						}
						continue;
					case 25:
					{
						this.mapScreen.state = 2;
						this.targetIndex = (byte)(this.eventData[i][(this.eventPos[i] + 2)] - 1);
						this.subIndex = this.eventData[i][(this.eventPos[i] + 3)];

						if (this.targetIndex >= 0) {
							this.targetIndex = (byte)(this.mapScreen.actorSlots[(this.eventData[i][(this.eventPos[i] + 2)] - 1)] & 0x3F);
							// The top two bits of the slot byte give the kind: 0 for an NPC, 2 for
							// an object. For slot 0x85 the index is 5 and the kind is 2. For the
							// player, subIndex is operand +3 instead.
							this.subIndex = (byte)((this.mapScreen.actorSlots[(this.eventData[i][(this.eventPos[i] + 2)] - 1)] & 0xFF) >> 6);
						}

						byte[] arrayOfByte1 = { 1, 2, 4 };

						this.posX = 0; this.posY = 0;

						if (this.targetIndex == -1) {
							this.posX = this.mapScreen.partyPos[0][0] / 20;
							this.posY = this.mapScreen.partyPos[0][1] / 20;
						} else if (this.subIndex == 0) {
							this.posX = this.mapScreen.npcData[this.targetIndex][0];
							this.posY = this.mapScreen.npcData[this.targetIndex][1];
						}
						else if (this.subIndex == 2) {
							this.posX = this.mapScreen.objectData[this.targetIndex][0];
							this.posY = this.mapScreen.objectData[this.targetIndex][1];
						}

						// The pan step per update is 10, 20 or 40 pixels for subIndex 0, 1 or 2.
						int panStep = arrayOfByte1[this.subIndex] * 10;

						// centerOn gives the camera coordinate that centres the tile, so i1 and
						// i16 are the distances still to cover.
						int i1 = BattleStage.centerOn(this.posX, this.mapScreen.mapWidth, 8, 4, 176, 20) - this.mapScreen.cameraX;
						int i16;
						// The camera moves one step per axis per update, and the command ends when
						// both gaps are below a step, without snapping the remainder. With a step
						// of 10, a gap of 35 takes three moves and leaves 5.
						if ((Math.abs(i16 = BattleStage.centerOn(this.posY, this.mapScreen.mapHeight, 10, 5, 208, 20) - this.mapScreen.cameraY) < panStep) && (Math.abs(i1) < panStep))
						{
							this.eventPos[i] += 4;
							nextCommand();
							continue;
						}
						if (Math.abs(i1) >= panStep) {
							this.mapScreen.cameraX += i1 / Math.abs(i1) * panStep;
						}
						if (Math.abs(i16) >= panStep) {
							this.mapScreen.cameraY += i16 / Math.abs(i16) * panStep;
						}
						continue;
					}
					case 27:
						// If the first entry of party list 6 has id equal to operand +2, the
						// shared advance runs. Otherwise a message is shown, and once it closes
						// the script rewinds to 0 with phase cleared, so it starts over on the
						// next update.
						if (((int[])BattleStage.game.resources.lists[6].elementAt(0))[0] == this.eventData[i][(this.eventPos[i] + 2)]) break;

						if (this.phase == 0) {
							BattleStage.game.overlay = new TextPanel(BattleStage.game, "当前队长无法打开此机关，按9键更换队长", true);

							this.mapScreen.state = 6;

							this.phase = 1;
							continue;
						}
						if (this.mapScreen.state == 0) {
							this.eventPos[i] = 0;

							this.phase = 0;
						}
						continue;
					case 29:
					{
						// Operand +2 picks the panel style (0 or 1) and +3 picks centred (1) or
						// fixed (0) placement. +5 is the text length, and the text starts at +6.
						// For any other value of +2 nothing is shown and the position stays put.
						if (this.eventData[i][(this.eventPos[i] + 2)] == 0) {
							if (this.phase == 0) {
								if (this.eventData[i][(this.eventPos[i] + 3)] == 1) {
									// The centred width is 18 pixels per unit of +4; 6 gives 108,
									// placed at x = (176 - 108) / 2 = 34.
									short s = (short)(18 * this.eventData[i][(this.eventPos[i] + 4)]);

									BattleStage.game.overlay = new TextPanel(BattleStage.game, GraphicsUtil.decodeUtf16String(this.eventData[i], this.eventPos[i] + 6, this.eventData[i][(this.eventPos[i] + 5)]), false, (176 - s) / 2, 66, s, 0);
								}
								else if (this.eventData[i][(this.eventPos[i] + 3)] == 0) {
									System.out.println(new StringBuffer().append("event[i][event_now[i] + 5]:").append(this.eventData[i][(this.eventPos[i] + 5)]).toString());

									BattleStage.game.overlay = new TextPanel(BattleStage.game, GraphicsUtil.decodeUtf16String(this.eventData[i], this.eventPos[i] + 6, this.eventData[i][(this.eventPos[i] + 5)]), false, 0, 66, 168, 0);
								}

								BattleStage.game.overlay.setVisibleLines(6);
								this.mapScreen.state = 3;
								this.phase = 1;
								continue;
							}
							if (this.mapScreen.state == 0) {
								// Skips the six header bytes plus two bytes per UTF-16 unit.
								this.eventPos[i] += (this.eventData[i][(this.eventPos[i] + 5)] << 1) + 6;
								nextCommand();
							}
							continue;
						}
						if (this.eventData[i][(this.eventPos[i] + 2)] == 1) {
							if (this.phase == 0) {
								System.out.println("。。。。");
								if (this.eventData[i][(this.eventPos[i] + 3)] == 1) {
									// In this style the width is 16 per unit and x shifts 10
									// further left; 6 gives 96 and x = 40 - 10 = 30.
									short s = (short)(16 * this.eventData[i][(this.eventPos[i] + 4)]);

									BattleStage.game.overlay = new TextPanel(BattleStage.game, GraphicsUtil.decodeUtf16String(this.eventData[i], this.eventPos[i] + 6, this.eventData[i][(this.eventPos[i] + 5)]), (176 - s) / 2 - 10, 63, 20);
								}
								else if (this.eventData[i][(this.eventPos[i] + 3)] == 0) {
									BattleStage.game.overlay = new TextPanel(BattleStage.game, GraphicsUtil.decodeUtf16String(this.eventData[i], this.eventPos[i] + 6, this.eventData[i][(this.eventPos[i] + 5)]), 2, 63, 20);
								}

								this.phase = 1;
								this.mapScreen.state = 6;
								continue;
							}
							if (this.mapScreen.state == 0) {
								this.eventPos[i] += (this.eventData[i][(this.eventPos[i] + 5)] << 1) + 6;
								nextCommand();
							}
						}
						continue;
					}
					case 31:
						// Operand +2 plus 4 selects curtain types 4 to 9. approach is called with
						// a step of 12 on each update, and the command ends only once curtainPos
						// is 0. Types 4 and 9 start from -curtainSize and turn the curtain off at
						// the end; types 5 to 8 start from +curtainSize.
						this.targetIndex = (byte)(this.eventData[i][(this.eventPos[i] + 2)] + 4);
						this.mapScreen.curtainType = this.targetIndex;
						switch (this.targetIndex) {
						case 4:
							// curtainPos is 0 only between curtains, so a new one starts from its
							// full size, while a run in progress keeps its position.
							if (this.mapScreen.curtainPos == 0) {
								this.mapScreen.curtainPos = -this.mapScreen.curtainSize;
								this.mapScreen.curtainHeight = 0;
							}
							this.mapScreen.curtainPos = BattleStage.approach(this.mapScreen.curtainPos, 0, 12, false);
							if (this.mapScreen.curtainPos == 0) {
								this.eventPos[i] += 3;
								this.mapScreen.curtainOn = false;
								this.mapScreen.curtainType = 0;
								nextCommand();
							}
							continue;
						case 5:
							this.mapScreen.curtainOn = true;
							this.mapScreen.curtainSize = 104;
							if (this.mapScreen.curtainPos == 0) {
								this.mapScreen.curtainHeight = (this.mapScreen.curtainPos = this.mapScreen.curtainSize);
							}
							this.mapScreen.curtainPos = BattleStage.approach(this.mapScreen.curtainPos, 0, 12, false);
							if (this.mapScreen.curtainPos == 0) {
								this.eventPos[i] += 3;
								nextCommand();
							}
							continue;
						case 6:
						case 7:
							this.mapScreen.curtainOn = true;
							this.mapScreen.curtainSize = 240;
							if (this.mapScreen.curtainPos == 0) {
								this.mapScreen.curtainWidth = (this.mapScreen.curtainPos = this.mapScreen.curtainSize);
							}
							this.mapScreen.curtainPos = BattleStage.approach(this.mapScreen.curtainPos, 0, 12, false);
							if (this.mapScreen.curtainPos == 0) {
								this.eventPos[i] += 3;
								nextCommand();
							}
							continue;
						case 8:
							this.mapScreen.curtainOn = true;
							this.mapScreen.curtainSize = 120;
							if (this.mapScreen.curtainPos == 0) {
								this.mapScreen.curtainWidth = (this.mapScreen.curtainPos = this.mapScreen.curtainSize);
							}
							this.mapScreen.curtainPos = BattleStage.approach(this.mapScreen.curtainPos, 0, 12, false);
							if (this.mapScreen.curtainPos == 0) {
								this.eventPos[i] += 3;
								nextCommand();
							}
							continue;
						case 9:
							if (this.mapScreen.curtainPos == 0) {
								this.mapScreen.curtainPos = -this.mapScreen.curtainSize;
								this.mapScreen.curtainWidth = 0;
							}
							this.mapScreen.curtainPos = BattleStage.approach(this.mapScreen.curtainPos, 0, 12, false);
							if (this.mapScreen.curtainPos == 0) {
								this.eventPos[i] += 3;
								this.mapScreen.curtainOn = false;
								this.mapScreen.curtainType = 0;
								nextCommand();
							}
							continue;
						default:
							continue;
						}
					case 33:
					{
						// Sets the anim phase from +3 and field 4 from +4 on an NPC or object. A
						// different anim set in +5 resets the frame and stores its absolute value,
						// and -2 also sets direction 1. The player (-1) is skipped, but six bytes
						// are still consumed.
						this.targetIndex = (byte)(this.eventData[i][(this.eventPos[i] + 2)] - 1);
						this.subIndex = this.eventData[i][(this.eventPos[i] + 3)];
						byte b1 = 0;
						if (this.eventData[i][(this.eventPos[i] + 2)] - 1 >= 0) {
							this.targetIndex = (byte)(this.mapScreen.actorSlots[(this.eventData[i][(this.eventPos[i] + 2)] - 1)] & 0x3F);
							b1 = (byte)((this.mapScreen.actorSlots[(this.eventData[i][(this.eventPos[i] + 2)] - 1)] & 0xFF) >> 6);
						}
						if (this.targetIndex != -1) {
							if (b1 == 0) {
								this.mapScreen.npcData[this.targetIndex][8] = this.subIndex;
								this.mapScreen.npcs[this.targetIndex].animPhase = this.subIndex;

								if (this.mapScreen.npcs[this.targetIndex].animSet != this.eventData[i][(this.eventPos[i] + 5)])
								{
									this.mapScreen.npcs[this.targetIndex].resetFrame();
									this.mapScreen.npcs[this.targetIndex].animSet = Math.abs(this.eventData[i][(this.eventPos[i] + 5)]);
									this.mapScreen.npcData[this.targetIndex][7] = (byte)Math.abs(this.eventData[i][(this.eventPos[i] + 5)]);
									if (this.eventData[i][(this.eventPos[i] + 5)] == -2) {
										this.mapScreen.npcs[this.targetIndex].setDirection(1);
									}
									this.mapScreen.npcs[this.targetIndex].resetFrame();
								}
								this.mapScreen.npcData[this.targetIndex][4] = this.eventData[i][(this.eventPos[i] + 4)];
							} else if (b1 == 2) {
								this.mapScreen.objectData[this.targetIndex][8] = this.subIndex;
								this.mapScreen.objects[this.targetIndex].animPhase = this.subIndex;

								if (this.mapScreen.objects[this.targetIndex].animSet != this.eventData[i][(this.eventPos[i] + 5)])
								{
									this.mapScreen.objects[this.targetIndex].resetFrame();
									this.mapScreen.objectData[this.targetIndex][7] = (byte)Math.abs(this.eventData[i][(this.eventPos[i] + 5)]);
									this.mapScreen.objects[this.targetIndex].animSet = Math.abs(this.eventData[i][(this.eventPos[i] + 5)]);
									if (this.eventData[i][(this.eventPos[i] + 5)] == -2) {
										this.mapScreen.objects[this.targetIndex].setDirection(1);
									}
									this.mapScreen.objects[this.targetIndex].resetFrame();
								}

								this.mapScreen.objectData[this.targetIndex][4] = this.eventData[i][(this.eventPos[i] + 4)];
							}
						}

						this.eventPos[i] += 6;
						nextCommand();
						continue;
					}
					case 34:
						if (this.eventData[i][(this.eventPos[i] + 2)] == 1)
						{
							// An operand +2 of 1 sets encounterTimer to 5000; any other value sets
							// it to 0.
							this.mapScreen.encounterTimer = 5000;
						} else this.mapScreen.encounterTimer = 0;

						this.eventPos[i] += 3;
						nextCommand();
						continue;
					case 36:
					{
						String[] silverRemarks = { ">两银子,如果是欧元就好了。", ">两银子,还是硬通货保值啊。", ">两银子,只要不是日元就行啊。" };

						if (this.phase == 0) {
							byte b1 = (byte)GraphicsUtil.randomRange(0, 2);
							// Silver change is the product of the operands. A positive product
							// gives silver, a negative one takes it, and zero does nothing until
							// the next frame's phase-1 check.
							if (this.eventData[i][(this.eventPos[i] + 2)] * this.eventData[i][(this.eventPos[i] + 3)] > 0) {
								BattleStage.game.overlay = new TextPanel(BattleStage.game, new StringBuffer().append("我居然得到了<2").append(this.eventData[i][(this.eventPos[i] + 2)] * this.eventData[i][(this.eventPos[i] + 3)]).append(silverRemarks[b1]).toString(), true);

								this.mapScreen.state = 6;
								BattleStage.game.resources.money += this.eventData[i][(this.eventPos[i] + 2)] * this.eventData[i][(this.eventPos[i] + 3)];

								this.phase = 1;
								continue;
							}
							if (this.eventData[i][(this.eventPos[i] + 2)] * this.eventData[i][(this.eventPos[i] + 3)] < 0) {
								if (BattleStage.game.resources.money < this.eventData[i][(this.eventPos[i] + 2)] * this.eventData[i][(this.eventPos[i] + 3)] * -1)
								{
									// With savedState[0] not 0, a shortfall sets state 7 and
									// rewinds the script to 0. phase stays 0, so the message is
									// built again when the script reaches this command.
									if (this.mapScreen.storage.savedState[0] != 0)
									{
										BattleStage.game.overlay = new TextPanel(BattleStage.game, "对不起,银子不足,请在短信菜单中购买", true);

										this.mapScreen.state = 7;
										this.eventPos[i] = 0;
										continue;
									}
									// This path reaches phase 1 and advances without deducting
									// anything.
									BattleStage.game.overlay = new TextPanel(BattleStage.game, "对不起,您的银子不足", true);

									this.mapScreen.state = 6;
									this.phase = 1;
									continue;
								}
								BattleStage.game.overlay = new TextPanel(BattleStage.game, new StringBuffer().append("您失去了<2").append(this.eventData[i][(this.eventPos[i] + 2)] * this.eventData[i][(this.eventPos[i] + 3)] * -1).append(">两银子").toString(), true);

								BattleStage.game.resources.money -= this.eventData[i][(this.eventPos[i] + 2)] * this.eventData[i][(this.eventPos[i] + 3)] * -1;
								this.phase = 1;
								this.mapScreen.state = 6;
							} else {
								this.phase = 1;
							}
							continue;
						}
						// Phase 1 is also set for a zero product without any panel, so that case
						// advances as soon as state is 0.
						if ((this.phase == 1) && (this.mapScreen.state == 0)) {
							this.eventPos[i] += 4;
							nextCommand();
						}
						continue;
					}
					case 37:
						// Triggers when the lead's tile lies inside the inclusive rectangle from
						// (+2, +3) to (+4, +5). The walk is then stopped and six bytes are
						// skipped.
						if ((this.mapScreen.partyPos[0][0] / 20 >= this.eventData[i][(this.eventPos[i] + 2)]) && (this.mapScreen.partyPos[0][0] / 20 <= this.eventData[i][(this.eventPos[i] + 4)]) && (this.mapScreen.partyPos[0][1] / 20 >= this.eventData[i][(this.eventPos[i] + 3)]) && (this.mapScreen.partyPos[0][1] / 20 <= this.eventData[i][(this.eventPos[i] + 5)]))
						{
							this.mapScreen.stopWalking();
							this.eventPos[i] += 6;
							nextCommand();
						}
						continue;
					case 38:
						this.mapScreen.state = 2;
						// Walks the lead toward tile (+2, +3) one step whenever moveTick has
						// reached moveDelay. It advances four bytes only when the lead stands on
						// that tile at such a tick.
						if ((this.mapScreen.partyPos[0][0] / 20 == this.eventData[i][(this.eventPos[i] + 2)]) && (this.mapScreen.partyPos[0][1] / 20 == this.eventData[i][(this.eventPos[i] + 3)]))
						{
							if (this.mapScreen.moveTick >= this.mapScreen.moveDelay) {
								this.eventPos[i] += 4;
								nextCommand();
							}
							continue;
						}

						this.mapScreen.state = 2;
						if (this.mapScreen.moveTick >= this.mapScreen.moveDelay) {
							// dx and dy are the lead's tile minus the target. The larger gap is
							// taken first: positive dx gives direction 3, negative gives 4,
							// positive dy gives 1, negative gives 2.
							int dx = this.mapScreen.partyPos[0][0] / 20 - this.eventData[i][(this.eventPos[i] + 2)];
							int dy = this.mapScreen.partyPos[0][1] / 20 - this.eventData[i][(this.eventPos[i] + 3)];
							if (Math.abs(dx) > Math.abs(dy))
							{
								this.mapScreen.direction = (dx > 0 ? 3 : 4);
							} else this.mapScreen.direction = (dy > 0 ? 1 : 2);
							// When walkMode is not -1, the other axis is used whenever it is
							// non-zero. With dx = 3 and dy = 1, the first choice is 3 and it then
							// switches to 1.
							if (this.mapScreen.walkMode != -1) {
								if ((this.mapScreen.direction == 3) || (this.mapScreen.direction == 4)) {
									if (dy > 0)
										this.mapScreen.direction = 1;
									else if (dy < 0)
										this.mapScreen.direction = 2;
									else if (dx > 0)
										this.mapScreen.direction = 3;
									else if (dx < 0)
										this.mapScreen.direction = 4;
								}
								else if (dx > 0)
									this.mapScreen.direction = 3;
								else if (dx < 0)
									this.mapScreen.direction = 4;
								else if (dy > 0)
									this.mapScreen.direction = 1;
								else if (dy < 0) {
									this.mapScreen.direction = 2;
								}
							}

							// face() is called only when the lead's current facing differs.
							if (BattleStage.facing[0][0] != this.mapScreen.direction) {
								this.mapScreen.face(this.mapScreen.direction);
							}
							if (this.mapScreen.direction == -100) return;

							// The step comes from the rideMode row of stepTable for the chosen
							// direction.
							this.mapScreen.walk(this.mapScreen.stepTable[this.mapScreen.rideMode][this.mapScreen.direction][0], this.mapScreen.stepTable[this.mapScreen.rideMode][this.mapScreen.direction][1]);
						}
						continue;
					case 39:
						if (this.phase == 0)
						{
							// Called every frame while phase is 0. The command advances only once
							// phase becomes nonzero.
							this.mapScreen.showEffect(this.eventData[i][(this.eventPos[i] + 2)], this.eventData[i][(this.eventPos[i] + 3)], this.eventData[i][(this.eventPos[i] + 4)]);
							continue;
						}
						this.eventPos[i] += 5;
						nextCommand();
						continue;
					case 41:
						// The start position is kept in posX because eventPos moves past the
						// seven-byte command before its operands are read. An operand +6 of 0
						// marks the script finished; any other value rewinds it to 0.
						this.posX = this.eventPos[i];
						this.eventPos[i] += 7;
						if (this.eventData[i][(this.posX + 6)] == 0) {
							this.mapScreen.eventFlags[(this.mapScreen.mapId * 2 + 1)] |= 1 << i;
						}
						else
						{
							this.eventPos[i] = 0;
						}
						this.mapScreen.state = 2;
						// Operands +2 to +5 give the next map, x, y and direction. nextCommand is
						// not called, so loopFlag stays 0 and the script stops for this update.
						this.mapScreen.nextMap = this.eventData[i][(this.posX + 2)];
						this.mapScreen.nextX = this.eventData[i][(this.posX + 3)];
						this.mapScreen.nextY = this.eventData[i][(this.posX + 4)];
						this.mapScreen.nextDir = this.eventData[i][(this.posX + 5)];
						this.mapScreen.moveTick = 100;
						this.mapScreen.moveX = 0;
						this.mapScreen.moveY = 0;

						this.mapScreen.resetParty(false, BattleStage.game.resources.lists[6].size());

						System.out.println(new StringBuffer().append("CharacterShow:").append(BattleStage.mountState).toString());

						BattleStage.game.setState(19);
						continue;
					case 43:
						if (this.phase == 0) {
							// Works like command 14, but the speaker is operand +2 directly and is
							// named from unitNames. The text length is at +4 and the text at +5,
							// so the command spans 5 + 2 * length bytes.
							BattleStage.game.overlay = new TextPanel(BattleStage.game, GraphicsUtil.decodeUtf16String(this.eventData[i], this.eventPos[i] + 5, this.eventData[i][(this.eventPos[i] + 4)]), false, 0, 160, 168, 1, this.eventData[i][(this.eventPos[i] + 2)], this.eventData[i][(this.eventPos[i] + 2)], GameConfig.unitNames[this.eventData[i][(this.eventPos[i] + 2)]]);

							BattleStage.game.overlay.setVisibleLines(2);
							this.mapScreen.state = 1;
							if (BattleStage.mountState == 2) {
								BattleStage.mountState = 0;
								BattleStage.game.resources.loadSet(0, "npc");
								this.mapScreen.setActorSprite(0, 0);

								this.mapScreen.rideMode = 0;
							}
							this.phase = 1;
							continue;
						}
						if (this.mapScreen.state == 0) {
							this.eventPos[i] += (this.eventData[i][(this.eventPos[i] + 4)] << 1) + 5;
							nextCommand();
						}
						continue;
					case 46:
						// Operand +2 minus 1 indexes npcData directly rather than through
						// actorSlots. Field 4 is set to 1, and the shared three-byte advance
						// follows.
						this.mapScreen.npcData[(this.eventData[i][(this.eventPos[i] + 2)] - 1)][4] = 1;

						break;
					case 47:
						if (this.phase == 0) {
							for (int i5 = 0; i5 < BattleStage.game.resources.lists[6].size(); i5++) {
								// Phase 1 means the selected hero is in the party. Phase 2 means
								// the scan reached the last member without finding them.
								if (((byte)((int[])BattleStage.game.resources.lists[6].elementAt(i5))[0]) == BattleStage.game.resources.selectedIndex) {
									this.phase = 1;
									break;
								}
								if ((i5 == BattleStage.game.resources.lists[6].size() - 1) && (this.phase == 0)) {
									this.phase = 2;
								}
							}
							continue;
						}
						if (this.phase == 1)
						{
							// Copies skillPoints[index + 4] into skillPoints[index], clears the
							// hero's 15 skill levels, sets the first to 1, and reloads the
							// required levels from defaultCosts.
							BattleStage.game.resources.skillPoints[BattleStage.game.resources.selectedIndex] = BattleStage.game.resources.skillPoints[(BattleStage.game.resources.selectedIndex + 4)];

							for (int i3 = 0; i3 < 15; i3++)
							{
								BattleStage.game.resources.skillLevels[(BattleStage.game.resources.selectedIndex * 15 + i3)] = 0;
							}

							BattleStage.game.resources.skillLevels[(BattleStage.game.resources.selectedIndex * 15 + 0)] = 1;
							byte[] defaultCosts = { 3, 6, 6, 11, 11, 18, 18, 18, 25, 25, 31, 31, 39, 47, 55 };

							System.out.println("选择NPC技能点重置进入检测。。。");
							for (int i14 = 0; i14 < defaultCosts.length; i14++) {
								BattleStage.game.resources.skillRequiredLevels[(BattleStage.game.resources.selectedIndex * 15 + i14)] = defaultCosts[i14];
							}

							BattleStage.game.overlay = new TextPanel(BattleStage.game, "您的技能点已经全部重置", true);

							this.mapScreen.state = 6;
							this.phase = 3;
							continue;
						}
						if (this.phase == 2) {
							BattleStage.game.overlay = new TextPanel(BattleStage.game, new StringBuffer().append(GameConfig.unitNames[BattleStage.game.resources.selectedIndex]).append("不在队伍中").toString(), true);

							this.mapScreen.state = 6;
							this.phase = 3;
							continue;
						}
						// Phase 3 waits for the message to close, then the shared three-byte
						// advance runs.
						if ((this.phase == 3) && (this.mapScreen.state == 0)) {
							break;
						}
						continue;
					case 48:
						// Compares the lead's pixel position (not its tile) and its facing with
						// +2, +3 and +4. On a mismatch the script rewinds to 0 and stops for this
						// update.
						if ((this.mapScreen.partyPos[0][0] == this.eventData[i][(this.eventPos[i] + 2)]) && (this.mapScreen.partyPos[0][1] == this.eventData[i][(this.eventPos[i] + 3)]) && (BattleStage.facing[0][0] == this.eventData[i][(this.eventPos[i] + 4)]))
						{
							this.eventPos[i] += 5;
							nextCommand();
							continue;
						}
						this.eventPos[i] = 0;
						this.loopFlag = 0;
						continue;
					case 49:
						this.targetIndex = this.eventData[i][(this.eventPos[i] + 2)];
						this.subIndex = this.eventData[i][(this.eventPos[i] + 3)];
						// Clears the completion bit for script +3 of map +2. On the current map,
						// that script's position also goes back to 0, while its eventData entry is
						// left as it is.
						if ((this.mapScreen.eventFlags[(this.targetIndex * 2 + 1)] & 1 << this.subIndex) != 0)
						{
							this.mapScreen.eventFlags[(this.targetIndex * 2 + 1)] ^= 1 << this.subIndex;
						}
						if (this.targetIndex == this.mapScreen.mapId) {
							this.eventPos[this.subIndex] = 0;
						}
						this.eventPos[i] += 4;

						nextCommand();
						continue;
					case 52:
						this.targetIndex = this.eventData[i][(this.eventPos[i] + 2)];
						this.mapScreen.curtainType = this.targetIndex;
						this.mapScreen.state = 2;
						// state is held at 2 here. Type 0 turns the curtain off and type 3 turns
						// it on at once. Type 1 opens a 48-pixel curtain from curtainHeight, and
						// type 2 closes one from -curtainSize. Other values leave the position
						// unchanged.
						switch (this.targetIndex) {
						case 0:
							this.mapScreen.curtainOn = false;
							this.eventPos[i] += 3;
							nextCommand();
							continue;
						case 1:
							this.mapScreen.curtainSize = 48;
							this.mapScreen.curtainOn = true;
							if (this.mapScreen.curtainPos == 0) {
								this.mapScreen.curtainHeight = (this.mapScreen.curtainPos = this.mapScreen.curtainSize);
							}
							this.mapScreen.curtainPos = BattleStage.approach(this.mapScreen.curtainPos, 0, 12, false);
							if (this.mapScreen.curtainPos == 0) {
								this.eventPos[i] += 3;
								nextCommand();
							}
							continue;
						case 2:
							if (this.mapScreen.curtainPos == 0) {
								this.mapScreen.curtainPos = -this.mapScreen.curtainSize;
								this.mapScreen.curtainHeight = 0;
							}
							this.mapScreen.curtainPos = BattleStage.approach(this.mapScreen.curtainPos, 0, 12, false);
							if (this.mapScreen.curtainPos == 0) {
								this.eventPos[i] += 3;
								this.mapScreen.curtainOn = false;
								this.mapScreen.curtainType = 0;
								nextCommand();
							}
							continue;
						case 3:
							this.mapScreen.curtainOn = true;
							this.eventPos[i] += 3;
							nextCommand();
							continue;
						default:
							continue;
						}
					case 53:
						// Any non-zero operand turns shade on.
						if (this.eventData[i][(this.eventPos[i] + 2)] == 0)
						{
							this.mapScreen.shade = false;
						}
						else {
							this.mapScreen.shade = true;
						}
						this.eventPos[i] += 3;

						nextCommand();
						continue;
					case 54:
						if (this.phase == 0) {
							// Phase 0 changes the animation of the player (-1) or an NPC and
							// reloads it. Phase 1, on the next update, advances four bytes, so one
							// update passes between the reload and the next command.
							this.mapScreen.state = 2;
							this.targetIndex = (byte)(this.eventData[i][(this.eventPos[i] + 2)] - 1);
							if (this.targetIndex >= 0) {
								this.targetIndex = (byte)(this.mapScreen.actorSlots[this.targetIndex] & 0x3F);
							}
							if (this.targetIndex == -1) {
								this.mapScreen.playerAnim = this.eventData[i][(this.eventPos[i] + 3)];
								// For the player, reloadActor is given npcData.length, one past
								// the last NPC index.
								this.mapScreen.reloadActor((byte)this.mapScreen.npcData.length);

								this.mapScreen.actors[0].flags = 0;
							} else {
								this.mapScreen.actorAnim[this.targetIndex][0] = this.eventData[i][(this.eventPos[i] + 3)];
								this.mapScreen.reloadActor(this.targetIndex);

								this.mapScreen.npcs[this.targetIndex].flags = 0;
							}
							this.phase = 1;
							continue;
						}
						this.eventPos[i] += 4;
						nextCommand();
						continue;
					case 55:
						if (this.phase == 0) {
							// Operand +2 of 0 starts the ending with state -100, which nextCommand
							// then leaves in place. 1 starts a flash of 8. 2 drops the map's image
							// and tile data and asks for garbage collection.
							if (this.eventData[i][(this.eventPos[i] + 2)] == 0) {
								this.mapScreen.screenEffect[0] = 4;
								this.mapScreen.ending = true;
								this.mapScreen.state = -100;
							} else if (this.eventData[i][(this.eventPos[i] + 2)] == 1) {
								this.mapScreen.screenEffect[0] = 0;
								this.mapScreen.flashTimer[0] = 8;
							} else if (this.eventData[i][(this.eventPos[i] + 2)] == 2) {
								this.mapScreen.bgLoaded = false;
								this.mapScreen.mapImage = null;
								this.mapScreen.tileLayer = null;
								this.mapScreen.tileFrames = null;
								this.mapScreen.tileAnims = null;

								System.gc();
							}
							this.phase = 1;
							continue;
						}
						this.eventPos[i] += 3;
						nextCommand();
						continue;
					case 57:
						// If savedState[2] is 57, the party is sent to map 14 at tile (3, 7)
						// facing 4 with game state 18. Otherwise game state 5 starts and track 0
						// plays if music is on. Both paths advance three bytes.
						if (this.mapScreen.storage.savedState[2] == 57)
						{
							this.mapScreen.state = 2;
							this.mapScreen.nextMap = 14;
							this.mapScreen.nextX = 3;
							this.mapScreen.nextY = 7;
							this.mapScreen.nextDir = 4;
							BattleStage.game.setState(18);
						} else {
							BattleStage.game.setState(5);
							if (GameConfig.musicOn) {
								BattleStage.game.sound.playTrack(0);
							}
						}
						this.eventPos[i] += 3;

						nextCommand();
						continue;
					case 58:
						if (this.phase == 0)
						{
							// heroLevels is used in blocks of 4 per hero. Block 8 is checked against a
							// maximum of 9 and indexes upgradeCosts by value - 1.
							if (BattleStage.game.resources.heroLevels[(8 + this.eventData[i][(this.eventPos[i] + 2)])] >= 9)
							{
								BattleStage.game.overlay = new TextPanel(BattleStage.game, "法宝已是最高级,不能在提升了", true);

								this.mapScreen.state = 6;
								this.phase = 2;
								continue;
							}
							// upgradeCosts[hero][level - 1] holds the list-1 item id at [0] and
							// the count at [1]. The message shows both before anything is checked.
							BattleStage.game.overlay = new TextPanel(BattleStage.game, new StringBuffer().append(GameConfig.unitNames[this.eventData[i][(this.eventPos[i] + 2)]]).append("本次法宝升级需要<2").append(GameConfig.itemNames[1][GameConfig.upgradeCosts[this.eventData[i][(this.eventPos[i] + 2)]][(BattleStage.game.resources.heroLevels[(8 + this.eventData[i][(this.eventPos[i] + 2)])] - 1)][0]]).append(">共<2").append(GameConfig.upgradeCosts[this.eventData[i][(this.eventPos[i] + 2)]][(BattleStage.game.resources.heroLevels[(8 + this.eventData[i][(this.eventPos[i] + 2)])] - 1)][1]).append("个").toString(), true);

							this.mapScreen.state = 6;
							this.phase = 1;
							continue;
						}
						if (this.phase == 1) {
							if (this.mapScreen.state == 0) {
								// After the cost message closes, the item must be in list 1 with
								// at least the needed count; otherwise phase 3 ends with a
								// shortage message. On success the items are subtracted and both
								// treasure-level copies are raised.
								if (GraphicsUtil.indexOfKey(BattleStage.game.resources.lists[1], GameConfig.upgradeCosts[this.eventData[i][(this.eventPos[i] + 2)]][(BattleStage.game.resources.heroLevels[(8 + this.eventData[i][(this.eventPos[i] + 2)])] - 1)][0]) == -1)
								{
									BattleStage.game.overlay = new TextPanel(BattleStage.game, "很遗憾您材料不足", true);

									this.mapScreen.state = 6;
									this.phase = 3;
									continue;
								}
								if (GraphicsUtil.getCountForKey(BattleStage.game.resources.lists[1], GameConfig.upgradeCosts[this.eventData[i][(this.eventPos[i] + 2)]][(BattleStage.game.resources.heroLevels[(8 + this.eventData[i][(this.eventPos[i] + 2)])] - 1)][0]) < GameConfig.upgradeCosts[this.eventData[i][(this.eventPos[i] + 2)]][(BattleStage.game.resources.heroLevels[(8 + this.eventData[i][(this.eventPos[i] + 2)])] - 1)][1])
								{
									BattleStage.game.overlay = new TextPanel(BattleStage.game, "很遗憾您材料不足", true);

									this.mapScreen.state = 6;
									this.phase = 3;
									continue;
								}
								BattleStage.game.overlay = new TextPanel(BattleStage.game, "恭喜你法宝升级成功", true);

								this.mapScreen.state = 6;
								this.phase = 3;

								GraphicsUtil.subtractCountForKey(BattleStage.game.resources.lists[1], GameConfig.upgradeCosts[this.eventData[i][(this.eventPos[i] + 2)]][(BattleStage.game.resources.heroLevels[(8 + this.eventData[i][(this.eventPos[i] + 2)])] - 1)][0], GameConfig.upgradeCosts[this.eventData[i][(this.eventPos[i] + 2)]][(BattleStage.game.resources.heroLevels[(8 + this.eventData[i][(this.eventPos[i] + 2)])] - 1)][1]);

								BattleStage.game.resources.heroLevels[(8 + this.eventData[i][(this.eventPos[i] + 2)])]++;
								BattleStage.game.resources.heroLevels[(12 + this.eventData[i][(this.eventPos[i] + 2)])]++;

								// Every actor's treasureLevel is refreshed from block 8, not only
								// the upgraded hero's.
								for (int i2 = 0; i2 < this.mapScreen.actors.length; i2++) {
									this.mapScreen.actors[i2].treasureLevel = BattleStage.game.resources.heroLevels[(this.mapScreen.actors[i2].unitType + 8)];
								}
							}
							continue;
						}
						// Phases 2 and 3 wait for the last message to close, then fall through to
						// the shared three-byte advance.
						if (((this.phase != 2) && (this.phase != 3)) || (this.mapScreen.state != 0)) {
							continue;
						}
						break;
					case 60:
						// state is 2 while the reload runs and back at 0 before the advance. The
						// NPC's flags become 1 here, where command 54 sets 0.
						this.mapScreen.state = 2;
						this.targetIndex = (byte)(this.eventData[i][(this.eventPos[i] + 2)] - 1);
						if (this.targetIndex >= 0) {
							this.targetIndex = (byte)(this.mapScreen.actorSlots[this.targetIndex] & 0x3F);
						}
						if (this.targetIndex != -1) {
							this.mapScreen.actorAnim[this.targetIndex][0] = this.eventData[i][(this.eventPos[i] + 3)];
							this.mapScreen.reloadActor(this.targetIndex);

							this.mapScreen.npcs[this.targetIndex].flags = 1;
						}

						this.mapScreen.state = 0;
						this.eventPos[i] += 4;
						nextCommand();
						continue;
					case 61:
						this.targetIndex = (byte)(this.eventData[i][(this.eventPos[i] + 2)] - 1);
						this.subIndex = this.eventData[i][(this.eventPos[i] + 3)];

						if (this.targetIndex >= 0) {
							this.targetIndex = (byte)(this.mapScreen.actorSlots[this.targetIndex] & 0x3F);
						}

						// For the player, facing[0][0] takes operand +3 plus 1 and the party is
						// reset. For an NPC, value 3 maps to anim set 2 with direction 1; any
						// other value is the anim set itself with direction 0.
						if (this.targetIndex == -1) {
							BattleStage.facing[0][0] = (byte)(this.subIndex + 1);

							this.mapScreen.resetParty(false, BattleStage.game.resources.lists[6].size());
						}
						else if (this.subIndex == 3) {
							this.mapScreen.npcs[this.targetIndex].animSet = 2;
							this.mapScreen.npcData[this.targetIndex][7] = 2;

							this.mapScreen.npcs[this.targetIndex].setDirection(1);
						} else {
							this.mapScreen.npcs[this.targetIndex].animSet = this.subIndex;
							this.mapScreen.npcData[this.targetIndex][7] = this.subIndex;

							this.mapScreen.npcs[this.targetIndex].setDirection(0);
						}

						this.eventPos[i] += 4;

						nextCommand();
						continue;
					case 62:
						if (this.phase == 0)
						{
							// The text length is at +3 and the text at +4. When the panel closes,
							// cutscene ends and the portrait is released before advancing 4 + 2 *
							// length bytes.
							BattleStage.showPortrait(this.eventData[i][(this.eventPos[i] + 2)]);
							BattleStage.game.overlay = new TextPanel(BattleStage.game, GraphicsUtil.decodeUtf16String(this.eventData[i], this.eventPos[i] + 4, this.eventData[i][(this.eventPos[i] + 3)]), false, 0, 108, 168, 0);

							this.mapScreen.cutscene = true;
							this.phase = 1;
							this.mapScreen.state = 3;
							continue;
						}
						if (this.mapScreen.state == 0) {
							this.eventPos[i] += (this.eventData[i][(this.eventPos[i] + 3)] << 1) + 4;
							this.mapScreen.cutscene = false;
							BattleStage.game.resources.portrait = null;
							nextCommand();
						}
						continue;
					case 63:
						if (this.phase == 0) {
							// Operand +2 of 0 clears mountFlag. 1 mounts: mountState 2, sprite set
							// 5, rideMode 1. 2 dismounts back to sprite set 0. In every case the
							// advance waits one update in phase 1.
							if (this.eventData[i][(this.eventPos[i] + 2)] == 0)
							{
								this.mapScreen.mountFlag = 0;
							} else if (this.eventData[i][(this.eventPos[i] + 2)] == 1)
							{
								BattleStage.mountState = 2;
								BattleStage.game.resources.loadSet(5, "npc");
								this.mapScreen.setActorSprite(0, 5);

								this.mapScreen.rideMode = 1;
							} else if (this.eventData[i][(this.eventPos[i] + 2)] == 2) {
								BattleStage.mountState = 0;
								System.out.println("下骑重新创建吕洞宾");
								BattleStage.game.resources.loadSet(0, "npc");
								this.mapScreen.setActorSprite(0, 0);

								this.mapScreen.rideMode = 0;
							}
							this.phase = 1;
							continue;
						}
						this.eventPos[i] += 3;
						nextCommand();
						continue;
					case 64:
					{
						this.mapScreen.state = 2;
						this.targetIndex = (byte)(this.eventData[i][(this.eventPos[i] + 2)] - 1);
						// Operand +2 selects an NPC or object, which is placed at tile (+3, +4) in
						// one step, or the player, who is placed and then followed by the camera.
						if (this.targetIndex >= 0) {
							this.targetIndex = (byte)(this.mapScreen.actorSlots[this.targetIndex] & 0x3F);
							this.subIndex = (byte)((this.mapScreen.actorSlots[(this.eventData[i][(this.eventPos[i] + 2)] - 1)] & 0xFF) >> 6);
						}
						if (this.targetIndex >= 0)
						{
							if (this.subIndex == 0) {
								this.mapScreen.npcData[this.targetIndex][0] = this.eventData[i][(this.eventPos[i] + 3)];
								this.mapScreen.npcData[this.targetIndex][1] = this.eventData[i][(this.eventPos[i] + 4)];
							} else if (this.subIndex == 2) {
								this.mapScreen.objectData[this.targetIndex][0] = this.eventData[i][(this.eventPos[i] + 3)];
								this.mapScreen.objectData[this.targetIndex][1] = this.eventData[i][(this.eventPos[i] + 4)];
							}

							this.eventPos[i] += 6;
							nextCommand();
							continue;
						}
						// The whole party is put on the lead's pixel position (tile * 20) on every
						// update of the pan, so they stand together.
						this.mapScreen.partyPos[0][0] = (this.eventData[i][(this.eventPos[i] + 3)] * 20);

						this.mapScreen.partyPos[0][1] = (this.eventData[i][(this.eventPos[i] + 4)] * 20);

						for (int i3 = 1; i3 < this.mapScreen.partyPos.length; i3++) {
							this.mapScreen.partyPos[i3][0] = this.mapScreen.partyPos[0][0];
							this.mapScreen.partyPos[i3][1] = this.mapScreen.partyPos[0][1];
						}

						this.posX = 0; this.posY = 0;

						this.posX = this.mapScreen.partyPos[0][0] / 20;
						this.posY = this.mapScreen.partyPos[0][1] / 20;

						int i2 = BattleStage.centerOn(this.posX, this.mapScreen.mapWidth, 8, 4, 176, 20) - this.mapScreen.cameraX;

						int i13;

						// The camera pans 5 pixels per axis per update until both gaps are below
						// 5, then six bytes are skipped.
						if ((Math.abs(i13 = BattleStage.centerOn(this.posY, this.mapScreen.mapHeight, 10, 5, 208, 20) - this.mapScreen.cameraY) < 5) && (Math.abs(i2) < 5))
						{
							this.eventPos[i] += 6;
							nextCommand();
							continue;
						}
						if (Math.abs(i2) >= 5) {
							this.mapScreen.cameraX += i2 / Math.abs(i2) * 5;
						}
						if (Math.abs(i13) >= 5) {
							this.mapScreen.cameraY += i13 / Math.abs(i13) * 5;
						}
						continue;
					}
					case 66:
						if (this.eventData[i][(this.eventPos[i] + 2)] == 0)
						{
							// The position is advanced before save() runs, so it is already past
							// this command at that point.
							this.eventPos[i] += 3;
							nextCommand();

							this.mapScreen.save();

							BattleStage.game.overlay = new TextPanel(BattleStage.game, "游戏保存成功", true);

							this.mapScreen.state = 6;
							continue;
						}
						if (this.eventData[i][(this.eventPos[i] + 2)] == 1) {
							// Operand 1 asks a question by setting the game state to 12 directly.
							// The shared advance runs once confirmed is true; until then the
							// command is checked again on each update.
							if (this.phase == 0) {
								BattleStage.game.overlay = new TextPanel(BattleStage.game, "您是否要回复体力吗?", true);

								BattleStage.game.state = 12;

								this.mapScreen.confirmed = false;
								this.phase = 1;
								this.mapScreen.stopWalking();
								continue;
							}
							if (this.mapScreen.confirmed) {
								break;
							}
						}
						continue;
					case 67:
						if (this.phase == 0) {
							// Operand +2 becomes the story index, and the shared advance waits for
							// the notice to close.
							BattleStage.game.resources.storyIndex = this.eventData[i][(this.eventPos[i] + 2)];

							BattleStage.game.overlay = new TextPanel(BattleStage.game, "主线任务已经更新,请及时查看.", true);

							this.mapScreen.state = 6;
							this.phase = 1;
							continue;
						}
						if (this.mapScreen.state == 0) {
							break;
						}
						continue;
					case 68:
						this.mapScreen.state = 2;
						if (this.phase == 0)
						{
							// Waits operand +2 ticks with state held at 2. The post-decrement ends
							// the wait on the update that sees 0, so a value of 3 advances on the
							// fourth update after phase 0.
							this.mapScreen.waitTicks = this.eventData[i][(this.eventPos[i] + 2)];
							this.phase = 1;
							continue;
						}
						if (this.mapScreen.waitTicks-- == 0) {
							break;
						}
						continue;
					case 70:
						if (this.phase == 0) {
							// Adds operand +3 to the count stored for key +2 in list 5.
							GraphicsUtil.addCountForKey(BattleStage.game.resources.lists[5], this.eventData[i][(this.eventPos[i] + 2)], this.eventData[i][(this.eventPos[i] + 3)]);
							BattleStage.game.overlay = new TextPanel(BattleStage.game, "分支任务已经更新,请及时查看.", true);

							this.mapScreen.state = 6;
							this.phase = 1;
							continue;
						}
						if (this.mapScreen.state == 0) {
							this.eventPos[i] += 4;
							nextCommand();
						}
						continue;
					case 71:
						this.mapScreen.state = 2;
						// An operand +2 of 1 mounts once canMount() allows it, after which the
						// party is gathered on the lead. Until then the command is retried on each
						// update with state 2.
						if (this.eventData[i][(this.eventPos[i] + 2)] == 1) {
							if (this.mapScreen.canMount())
							{
								this.mapScreen.resetParty(false, BattleStage.game.resources.lists[6].size());

								BattleStage.mountState = this.eventData[i][(this.eventPos[i] + 2)];
								for (int l2 = 1; l2 < this.mapScreen.partyPos.length; l2++) {
									this.mapScreen.partyPos[l2][0] = this.mapScreen.partyPos[0][0];
									this.mapScreen.partyPos[l2][1] = this.mapScreen.partyPos[0][1];
								}

								this.eventPos[i] += 3;
								nextCommand();
							}
							continue;
						}
						// Any other operand gathers the party and is stored as mountState. Sprite
						// set 0 is reloaded only if mountFlag is not negative, the value is 0, and
						// the first party entry has id 0.
						for (int member = 1; member < this.mapScreen.partyPos.length; member++) {
							this.mapScreen.partyPos[member][0] = this.mapScreen.partyPos[0][0];
							this.mapScreen.partyPos[member][1] = this.mapScreen.partyPos[0][1];
						}

						BattleStage.mountState = this.eventData[i][(this.eventPos[i] + 2)];

						if ((this.mapScreen.mountFlag >= 0) && (BattleStage.mountState == 0) && (((int[])BattleStage.game.resources.lists[6].elementAt(0))[0] == 0))
						{
							BattleStage.game.resources.loadSet(0, "npc");
							this.mapScreen.setActorSprite(0, 0);

							this.mapScreen.rideMode = 0;
						}
						this.eventPos[i] += 3;
						nextCommand();
						continue;
					case 72:
						if (this.phase == 0) {
							// Integer average of the party's levels; levels 10, 12 and 13 give 35
							// / 3 = 11.
							int averageLevel = 0;
							for (int i6 = 0; i6 < BattleStage.game.resources.lists[6].size(); i6++) {
								averageLevel += BattleStage.game.resources.heroLevels[((int[])BattleStage.game.resources.lists[6].elementAt(i6))[0]];
							}

							// average level of the current party
							averageLevel /= BattleStage.game.resources.lists[6].size();

							// A hero whose stored level copy is 1 starts at the party average,
							// with average - 1 skill points (10 in the example) and reset skills.
							// Otherwise the level is taken from the stored copy. The treasure
							// level is raised to operand +4 only if it is lower.
							if (BattleStage.game.resources.heroLevels[(this.eventData[i][(this.eventPos[i] + 2)] + 4)] == 1) {
								BattleStage.game.resources.heroLevels[this.eventData[i][(this.eventPos[i] + 2)]] = (byte)averageLevel;
								BattleStage.game.resources.heroLevels[(4 + this.eventData[i][(this.eventPos[i] + 2)])] = (byte)averageLevel;
								BattleStage.game.resources.skillPoints[this.eventData[i][(this.eventPos[i] + 2)]] = (byte)(averageLevel - 1);
								BattleStage.game.resources.skillPoints[(this.eventData[i][(this.eventPos[i] + 2)] + 4)] = (byte)(averageLevel - 1);

								for (int i9 = 0; i9 < 15; i9++) {
									BattleStage.game.resources.skillLevels[(this.eventData[i][(this.eventPos[i] + 2)] * 15 + i9)] = 0;
								}

								BattleStage.game.resources.skillLevels[(this.eventData[i][(this.eventPos[i] + 2)] * 15 + 0)] = 1;
								byte[] defaultCosts = { 3, 6, 6, 11, 11, 18, 18, 18, 25, 25, 31, 31, 39, 47, 55 };

								System.out.println("技能点重置进入检测。。。");
								for (int i10 = 0; i10 < defaultCosts.length; i10++) {
									BattleStage.game.resources.skillRequiredLevels[(this.eventData[i][(this.eventPos[i] + 2)] * 15 + i10)] = defaultCosts[i10];
								}
							}
							else
							{
								BattleStage.game.resources.heroLevels[this.eventData[i][(this.eventPos[i] + 2)]] = BattleStage.game.resources.heroLevels[(4 + this.eventData[i][(this.eventPos[i] + 2)])];
							}

							if (BattleStage.game.resources.heroLevels[(12 + this.eventData[i][(this.eventPos[i] + 2)])] < this.eventData[i][(this.eventPos[i] + 4)])
							{
								BattleStage.game.resources.heroLevels[(8 + this.eventData[i][(this.eventPos[i] + 2)])] = this.eventData[i][(this.eventPos[i] + 4)];
								BattleStage.game.resources.heroLevels[(12 + this.eventData[i][(this.eventPos[i] + 2)])] = BattleStage.game.resources.heroLevels[(8 + this.eventData[i][(this.eventPos[i] + 2)])];
							}

							this.phase = 1;
							continue;
						}
						// The command spans six bytes, though only operands +2 and +4 are read.
						this.eventPos[i] += 6;

						nextCommand();
						continue;
					case 73:
						// An operand of 0 clears specialMode and any other value sets it. The
						// shared three-byte advance follows.
						if (this.eventData[i][(this.eventPos[i] + 2)] == 0) {
							this.mapScreen.specialMode = false;
							break;
						}
						this.mapScreen.specialMode = true;
						break;
					// An unknown opcode leaves both the position and loopFlag alone, so the script
					// stops at this point on every later update.
					default:
						continue;
					}
					// Shared tail for every command that breaks out of the switch. All of them
					// advance three bytes.
					this.eventPos[i] += 3;
					nextCommand();
				}
				while (this.loopFlag == 1);
			}
			else {
				// A script with no body, or at its end, has its completion bit set again on every
				// update.
				this.mapScreen.eventFlags[(this.mapScreen.mapId * 2 + 1)] |= 1 << i;
			}
	}

	/**
	 * Starts the next command: it clears the per-command scratch, lets update() keep looping this
	 * frame, and returns state to 0 unless the phase is ending.
	 */
	private void nextCommand()
	{
		this.targetIndex = 0;
		this.subIndex = 0;
		this.phase = 0;
		this.loopFlag = 1;
		// While the ending runs, state keeps the -100 set by command 55.
		if (!this.mapScreen.ending) this.mapScreen.state = 0;
		this.mapScreen.delayCounter = 40;
		this.mapScreen.delayLimit = 38;
	}
	public BattleStage mapScreen;
	/**
	 * A value of 1 asks update() to run another command of the same script in this call.
	 */
	public byte loopFlag;
	public int eventCount;
	/**
	 * Script bodies by index. An entry is null once finished, or when it was skipped at load.
	 */
	public byte[][] eventData;
	/**
	 * Read position per script, shared with savedEventPos[mapId].
	 */
	public short[] eventPos;
	/**
	 * Positions per map id, kept across loads; 24224 marks a finished script.
	 */
	public short[][] savedEventPos;
	public byte targetIndex;
	public byte subIndex;
	/**
	 * Byte offset inside a choice command, kept between its two phases. As a byte it holds at most
	 * 127.
	 */
	public byte offset;
	public byte choiceCount;
	public int posX;
	public int posY;
	/**
	 * 0 for a command's first step, and 1 to 3 for its waiting steps.
	 */
	public byte phase;
}
