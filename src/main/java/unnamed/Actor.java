/*
 * Holds one battle unit: its position, its sprite animation state, its combat stats and its timed
 * statuses. The draw methods render the current entry of animTable and then tick frameState.
 * drawState's tick also drives the action state machine, which moves the unit to targetX/targetY,
 * raises hitReady on marker entries, and sets actionEnded or defeated. refreshStats rebuilds the
 * stats in two steps: it resets the stat fields to their column indices, loadStats reads party
 * units' bonuses from a per-type row, and initStats combines the level, growth, item and treasure
 * tables into the final values. tickStatusTurns counts down the eight timed statuses and buffs,
 * once per call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
   public int posX;
   public int posY;
   /**
    * Copied from posX/posY by initStats, so setPosition must come before refreshStats for these to
    * hold the unit's starting spot.
    */
   public int homeX;
   public int homeY;
   /**
    * The point the unit jumps to when its state-1 row finishes, and for some unit types when its
    * state-3 row finishes.
    */
   public int targetX;
   public int targetY;
   /**
    * initStats sets these from offsetTable for unitType 0..5. For example, unitType 1 gets an
    * attack offset of (108, 28) and a skill offset of (0, 0), while types above 5 get (-100, 0)
    * and (-70, 0).
    */
   public int attackOffsetX;
   public int attackOffsetY;
   public int skillOffsetX;
   public int skillOffsetY;
   /**
    * Slots of frameState: [0] is the entry index in the current animation row and [1] is the ticks
    * left on that entry. Slot [2] holds the direction value passed to GraphicsUtil.drawFrames.
    */
   public static byte STATE_FRAME_IDX = 0;
   public static byte STATE_TICKS_IDX = 1;
   public Image sprite = null;
   public short[][] frameSizes = null;
   public short[][][] frameOffsets = null;
   /**
    * Indexed [row][entry]. Each entry's [0] is the frame id drawn and [1] is how many ticks the
    * entry stays. drawAnimated and drawIfLoaded pick the row by animSet, drawState picks it by
    * actionState, and drawAt always uses row 8.
    */
   public short[][][] animTable = null;
   /**
    * Starts null, and setSprite does not assign it, so callers must supply at least three slots
    * before drawing or calling setDirection or resetFrame.
    */
   public short[] frameState = null;
   public int animSet;
   /**
    * Read only by advanceFrameEvents. The value 3 moves animSet to the next row when the current
    * row ends and sets this to 2, so the step happens once.
    */
   public int animPhase = 0;
   public byte flags;
   public int statusCount;
   /**
    * Selects the animTable row played by drawState and is the state of its action machine. When
    * their rows end, state 1 goes to 2, 3 to 4, 5 to 6 or 0, 6 to 7 and 8 to 0. States 2 and 4 set
    * actionEnded, and states 0 and 7 just loop.
    */
   public int actionState;
   public int unitType;
   public int level;
   /**
    * 0 or 1; set to 1 when the state-6 row finishes, along with the move to state 7.
    */
   public int defeated;
   /**
    * Party units take this from partyData; every other unit gets 1.
    */
   public int attackDivisor;
   public int defenseBase;
   public int healthBase;
   public int initialRage;
   public int speedBase;
   public int physAttackBuff;
   public int stunned;
   public int silenced;
   public int confused;
   public int poisonDamage;
   public int magicAttackBuff;
   public int physDefenseBuff;
   public int magicDefenseBuff;
   public int physAttackBuffTurns;
   public int stunTurns;
   public int silenceTurns;
   public int confuseTurns;
   public int poisonTurns;
   public int magicAttackBuffTurns;
   public int physDefenseBuffTurns;
   public int magicDefenseBuffTurns;
   public int command;
   public int skillIndex;
   public int skillKind;
   public int critRate;
   public int hitType;
   public int spentRage;
   public int ragePerRound;
   public int exp;
   /**
    * refreshStats does not touch treasureLevel, and initStats reads treasureLevel - 1, so for unitType below 4 it
    * must be at least 1 before refreshStats runs.
    */
   public int treasureLevel = 0;
   /**
    * skillPower0 through teamCritBonus start as column numbers 0..27 into a 28-entry per-type row.
    * loadStats replaces them with that row's values, but only for unitType 0..3.
    */
   public int skillPower0 = 0;
   public int skillPower1 = 1;
   public int skillPower2 = 2;
   public int skillPower3 = 3;
   public int maxHpBonus = 4;
   public int initialRageBonus = 5;
   public int physAttackBonus = 6;
   public int physDefenseBonus = 7;
   public int magicAttackBonus = 8;
   public int magicDefenseBonus = 9;
   public int critRateBonus = 10;
   public int dodgeRate = 11;
   public int rageRegenBonus = 12;
   public int resistRate = 13;
   public int extraBuffTurns = 14;
   public int extraDebuffTurns = 15;
   public int lifeStealRate = 16;
   public int reflectRate = 17;
   public int expRate = 18;
   public int moneyRate = 19;
   public int reviveCharge = 20;
   public int basicAttackRate2 = 21;
   public int basicAttackRate3 = 22;
   public int healBonus = 23;
   public int teamAttackRate = 24;
   public int roundHeal = 25;
   public int teamRageBonus = 26;
   public int teamCritBonus = 27;
   /**
    * curHp through magicDefense start as indices 0..7 into the baseStatTable, growthTable and
    * levelTable rows. initStats replaces each one with the computed stat.
    */
   public int curHp = 0;
   public int maxHp = 1;
   public int rage = 2;
   public int maxDef = 3;
   public int physAttack = 4;
   public int physDefense = 5;
   public int magicAttack = 6;
   public int magicDefense = 7;
   public byte pointerFrame = 0;
   /**
    * Set when an action's last row finishes: always in state 2, and in state 4 under the rules
    * there. initStats clears it.
    */
   public boolean actionEnded = false;
   /**
    * Set on leaving state 3 for unitType 0..3, and while it is set, state 4 does not end the
    * action. In this class only initStats clears it.
    */
   public boolean castingMagic = false;
   /**
    * Raised by advanceFrameTrigger on marker entries 1 and 2. Within this class only initStats
    * lowers it again.
    */
   public boolean hitReady = false;
   /**
    * Index in BattleScreen.units of the unit this unit's queued action aims at.
    */
   public byte target;
   /**
    * The item id an ally queued with command 4, and 1 in itemPending while that item is taken
    * from the inventory but not yet used.
    */
   public byte itemId;
   public byte itemPending;
   /**
    * Cap on rage when an undone turn refunds spentRage.
    */
   public int maxRage = 100;
   /**
    * Base values indexed by the stat fields' starting indices. Index 1 (maxHp) is 120, index 4
    * (physAttack) is 35 and index 5 (physDefense) is 10.
    */
   private static final byte[] baseStatTable = new byte[]{120, 120, 0, 0, 35, 10, 35, 10};
   /**
    * One row per unitType 0..32, each holding percent multipliers in the same eight stat columns.
    * unitType must stay within these 33 rows.
    */
   private static final short[][] growthTable = new short[][]{{110, 110, 100, 100, 72, 66, 36, 48}, {100, 100, 100, 100, 54, 60, 63, 66}, {95, 95, 100, 100, 57, 57, 66, 78}, {105, 105, 100, 100, 66, 57, 66, 54}, {100, 100, 100, 100, 120, 70, 100, 80}, {110, 110, 100, 100, 130, 80, 100, 90}, {120, 120, 100, 100, 100, 140, 80, 60}, {140, 140, 100, 100, 90, 150, 80, 50}, {105, 105, 100, 100, 105, 95, 95, 85}, {115, 115, 100, 100, 125, 90, 105, 80}, {120, 120, 100, 100, 120, 100, 120, 110}, {125, 125, 100, 100, 125, 100, 130, 110}, {100, 100, 100, 100, 105, 85, 110, 90}, {105, 105, 100, 100, 110, 90, 115, 95}, {80, 80, 100, 100, 70, 100, 110, 120}, {80, 80, 100, 100, 70, 110, 120, 140}, {80, 80, 100, 100, 80, 90, 125, 135}, {85, 85, 100, 100, 80, 95, 135, 150}, {110, 110, 100, 100, 125, 100, 110, 80}, {120, 120, 100, 100, 135, 100, 115, 85}, {90, 90, 100, 100, 90, 70, 120, 125}, {110, 110, 100, 100, 90, 70, 125, 125}, {90, 90, 100, 100, 75, 125, 120, 110}, {90, 90, 100, 100, 85, 135, 125, 115}, {130, 130, 100, 100, 110, 105, 85, 70}, {135, 135, 100, 100, 115, 110, 85, 75}, {150, 150, 100, 100, 125, 85, 135, 110}, {160, 160, 100, 100, 135, 85, 145, 110}, {250, 250, 100, 100, 120, 85, 90, 100}, {350, 350, 100, 100, 160, 120, 110, 85}, {400, 400, 100, 100, 135, 100, 105, 90}, {500, 500, 100, 100, 150, 110, 110, 100}, {750, 750, 100, 100, 180, 120, 120, 120}};
   /**
    * Read only for unitType 4 and above, and only in column 1 (maxHp). Row 0 is the part
    * multiplied by level + 1 and row 1 is a flat part added before growth applies.
    */
   private static final byte[][] levelTable = new byte[][]{{100, 100, 0, 0, 25, 10, 25, 10}, {100, 100, 0, 0, 0, 0, 0, 0}};
   /**
    * [unitType][0] is the attack offset and [1] is the skill offset, each stored as {x, y}.
    */
   private static final short[][][] offsetTable = new short[][][]{{{93, 0}, {0, 0}}, {{108, 28}, {0, 0}}, {{70, 0}, {0, 0}}, {{160, 0}, {0, 0}}, {{-20, 0}, {-80, 0}}, {{-40, 0}, {-80, 0}}};

   public final void draw(Graphics g) {
      // posX/posY is the sprite's bottom centre.
      g.drawImage(this.sprite, this.posX, this.posY, Graphics.BOTTOM | Graphics.HCENTER);
   }

   /**
    * Draws first and then advances, so a newly reached entry first shows on the next call. The row
    * animSet loops with no events.
    */
   public final void drawAnimated(Graphics g) {
      GraphicsUtil.drawFrames(g, this.sprite, this.frameSizes, this.frameOffsets, this.animTable[this.animSet][this.frameState[STATE_FRAME_IDX]][0], this.posX, this.posY, this.frameState[2]);
      this.advanceFrame(this.frameState, this.animSet);
   }

   /**
    * Does nothing until setSprite gives an image. It uses advanceFrameEvents, so animPhase 3 can
    * chain into the next animation set.
    */
   public final void drawIfLoaded(Graphics g) {
      if (this.sprite != null) {
         GraphicsUtil.drawFrames(g, this.sprite, this.frameSizes, this.frameOffsets, this.animTable[this.animSet][this.frameState[STATE_FRAME_IDX]][0], this.posX, this.posY, this.frameState[2]);
         this.advanceFrameEvents(this.frameState, this.animSet);
      }
   }

   /**
    * Each call both renders and runs one tick of the action machine. actionState, position and the
    * action flags therefore change only through repeated calls of this method.
    */
   public final void drawState(Graphics g) {
      GraphicsUtil.drawFrames(g, this.sprite, this.frameSizes, this.frameOffsets, this.animTable[this.actionState][this.frameState[STATE_FRAME_IDX]][0], this.posX, this.posY, this.frameState[2]);
      this.advanceFrameTrigger(this.frameState, this.actionState);
   }

   /**
    * Draws row 8's current entry at the given point without advancing frameState or moving the
    * unit.
    */
   public final void drawAt(Graphics g, int x, int y) {
      GraphicsUtil.drawFrames(g, this.sprite, this.frameSizes, this.frameOffsets, this.animTable[8][this.frameState[STATE_FRAME_IDX]][0], x, y, this.frameState[2]);
   }

   /**
    * Draws with the image and tables passed in, selected by animId, instead of the unit's own,
    * with actionState as the row. An index past the row is pulled back to its last entry, so index
    * 7 on a 5-entry row becomes 4. frameState is not advanced.
    */
   public final void drawFrame(Graphics g, Image img, short[][][] frames, short[][][][] animSets, short[][][][] animTables, int animId) {
      if (this.frameState[STATE_FRAME_IDX] >= animTables[animId][this.actionState].length) {
         this.frameState[STATE_FRAME_IDX] = (short)(animTables[animId][this.actionState].length - 1);
      }

      GraphicsUtil.drawFrames(g, img, frames[animId], animSets[animId], animTables[animId][this.actionState][this.frameState[STATE_FRAME_IDX]][0], this.posX, this.posY, this.frameState[2]);
   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public final void setDirection(int dir) {
      // The byte cast keeps only the low 8 bits, so 200 is stored as -56.
      this.frameState[2] = (short)((byte)dir);
   }

   public final void resetFrame() {
      // Leaves the tick count as it is, so while the ticks are still above 0, entry 0 is held
      // until they run out.
      this.frameState[STATE_FRAME_IDX] = 0;
   }

   /**
    * When the count is used up, it moves to the next entry, loads that entry's tick value and
    * takes one tick off at once. An entry with value 3 is therefore drawn on three calls, and the
    * values 1 and 0 each give one call. Past the last entry it wraps to entry 0.
    */
   private void advanceFrame(short[] state, int animId) {
      if (state[STATE_TICKS_IDX] <= 0) {
         ++state[STATE_FRAME_IDX];
         if (state[STATE_FRAME_IDX] >= this.animTable[animId].length) {
            state[STATE_FRAME_IDX] = 0;
            state[STATE_TICKS_IDX] = this.animTable[animId][state[STATE_FRAME_IDX]][1];
            --state[STATE_TICKS_IDX];
            return;
         }

         state[STATE_TICKS_IDX] = this.animTable[animId][state[STATE_FRAME_IDX]][1];
      }

      --state[STATE_TICKS_IDX];
   }

   /**
    * Uses the same countdown as advanceFrame. At the end of the row, animPhase 3 moves animSet on
    * and then falls through to the wrap. The restart tick count is read from animId, the row
    * passed in, and the next draw uses the new animSet.
    */
   private void advanceFrameEvents(short[] state, int animId) {
      if (state[STATE_TICKS_IDX] <= 0) {
         ++state[STATE_FRAME_IDX];
         if (state[STATE_FRAME_IDX] >= this.animTable[animId].length) {
            switch(this.animPhase) {
            case 3:
               ++this.animSet;
               this.animPhase = 2;
            default:
               state[STATE_FRAME_IDX] = 0;
               state[STATE_TICKS_IDX] = this.animTable[animId][state[STATE_FRAME_IDX]][1];
               --state[STATE_TICKS_IDX];
               return;
            }
         }

         state[STATE_TICKS_IDX] = this.animTable[animId][state[STATE_FRAME_IDX]][1];
      }

      --state[STATE_TICKS_IDX];
   }

   /**
    * Uses the same countdown as advanceFrame, but after stepping to a new entry it passes over
    * marker entries. Each marker value is tested once, in the order 4, 5, 6, 7, 3, 2, 1. A run of
    * 4 then 2 is therefore passed in one step and sets hitType 2, while a run of 2 then 4 stops on
    * the 4 entry and draws it.
    */
   private void advanceFrameTrigger(short[] state, int animId) {
      if (state[STATE_TICKS_IDX] <= 0) {
         ++state[STATE_FRAME_IDX];
         // Skip marker frames; markers 2 and 1 also raise the hit flag with their attack mode
         if (state[STATE_FRAME_IDX] < this.animTable[animId].length && this.animTable[animId][state[STATE_FRAME_IDX]][0] == 4) {
            ++state[STATE_FRAME_IDX];
         }

         if (state[STATE_FRAME_IDX] < this.animTable[animId].length && this.animTable[animId][state[STATE_FRAME_IDX]][0] == 5) {
            ++state[STATE_FRAME_IDX];
         }

         if (state[STATE_FRAME_IDX] < this.animTable[animId].length && this.animTable[animId][state[STATE_FRAME_IDX]][0] == 6) {
            ++state[STATE_FRAME_IDX];
         }

         if (state[STATE_FRAME_IDX] < this.animTable[animId].length && this.animTable[animId][state[STATE_FRAME_IDX]][0] == 7) {
            ++state[STATE_FRAME_IDX];
         }

         if (state[STATE_FRAME_IDX] < this.animTable[animId].length && this.animTable[animId][state[STATE_FRAME_IDX]][0] == 3) {
            ++state[STATE_FRAME_IDX];
         }

         if (state[STATE_FRAME_IDX] < this.animTable[animId].length && this.animTable[animId][state[STATE_FRAME_IDX]][0] == 2) {
            ++state[STATE_FRAME_IDX];
            this.hitReady = true;
            this.hitType = 2;
         }

         if (state[STATE_FRAME_IDX] < this.animTable[animId].length && this.animTable[animId][state[STATE_FRAME_IDX]][0] == 1) {
            ++state[STATE_FRAME_IDX];
            this.hitReady = true;
            this.hitType = 1;
         }

         // Passing the last entry applies the transition for the current actionState. After the
         // transition the row restarts at entry 0.
         if (state[STATE_FRAME_IDX] >= this.animTable[animId].length) {
            switch(this.actionState) {
            case 1:
               // Arrives at the target and starts state 2. This case falls through to default,
               // which only breaks.
               this.posX = this.targetX;
               this.posY = this.targetY;
               this.actionState = 2;
               this.resetFrame();
            default:
               break;
            case 2:
               this.actionEnded = true;
               break;
            case 3:
               // Types above 5 jump to the target here unless they are in the listed exceptions.
               // For example, type 6 moves, while type 14 and types 0..5 stay put.
               if (this.unitType > 5 && this.unitType != 14 && this.unitType != 15 && this.unitType != 16 && this.unitType != 17 && this.unitType != 20 && this.unitType != 21 && this.unitType != 22 && this.unitType != 23 && this.unitType != 30 && this.unitType != 32) {
                  this.posX = this.targetX;
                  this.posY = this.targetY;
               }

               if (this.unitType <= 3) {
                  this.castingMagic = true;
               }

               this.actionState = 4;
               this.resetFrame();
               break;
            case 4:
               // Ends when unitType is above 3 and skillKind is 1. Otherwise it ends only if
               // castingMagic is clear and command is not 4, so a unit of type 0..3, which set
               // castingMagic in state 3, does not end here.
               if (this.unitType <= 3 || this.skillKind != 1) {
                  if (!this.castingMagic && this.command != 4) {
                     this.actionEnded = true;
                  }
                  break;
               }

               this.actionEnded = true;
               break;
            case 5:
               // A defeated unit enters state 6 only once, because defeated is set in state 6.
               // With defeated already 1 and curHp below 1, the unit stays in 5 and replays it.
               if (this.curHp < 1 && this.defeated == 0) {
                  this.actionState = 6;
                  this.resetFrame();
                  this.clearStatus();
                  this.clearBuffs();
                  break;
               }

               if (this.curHp > 0) {
                  this.actionState = 0;
                  this.resetFrame();
               }
               break;
            case 6:
               this.actionState = 7;
               this.resetFrame();
               this.clearStatus();
               this.clearBuffs();
               this.defeated = 1;
               break;
            // The end of the revive row, which revive starts, returns the unit to its state-0 row.
            case 8:
               this.actionState = 0;
               this.resetFrame();
            }

            // The tick count is loaded from row animId, the row just finished, even if actionState
            // changed above. The new row is used from the next call.
            state[STATE_FRAME_IDX] = 0;
            state[STATE_TICKS_IDX] = this.animTable[animId][state[STATE_FRAME_IDX]][1];
            --state[STATE_TICKS_IDX];
            return;
         }

         state[STATE_TICKS_IDX] = this.animTable[animId][state[STATE_FRAME_IDX]][1];
      }

      --state[STATE_TICKS_IDX];
   }

   /**
    * Makes frameState valid for the current animSet. An index past the row wraps to 0, and a tick
    * count above that entry's value minus 1 drops to 0, so the next advance steps on. For example,
    * an entry value of 4 with frameState[1] at 5 gives 0.
    */
   public final void clampFrame() {
      if (this.frameState[STATE_FRAME_IDX] >= this.animTable[this.animSet].length) {
         this.frameState[STATE_FRAME_IDX] = 0;
      }

      if (this.frameState[STATE_TICKS_IDX] > this.animTable[this.animSet][this.frameState[STATE_FRAME_IDX]][1] - 1) {
         this.frameState[STATE_TICKS_IDX] = 0;
      }

   }

   /**
    * Works only after refreshStats has set each field to its offset. For example, unitType 2 reads critRateBonus
    * from data[2 * 28 + 10] = data[66]. Calling it twice would index with loaded values. unitType
    * 4 and above keep the raw offsets.
    */
   private void loadStats(short[] data) {
      // Only party types 0..3 read a row, so for type 3 data needs at least 112 entries (3 * 28 +
      // 27 = 111 is the highest index read).
      if (this.unitType < 4) {
         this.skillPower0 = data[this.unitType * 28 + this.skillPower0];
         this.skillPower1 = data[this.unitType * 28 + this.skillPower1];
         this.skillPower2 = data[this.unitType * 28 + this.skillPower2];
         this.skillPower3 = data[this.unitType * 28 + this.skillPower3];
         this.maxHpBonus = data[this.unitType * 28 + this.maxHpBonus];
         this.initialRageBonus = data[this.unitType * 28 + this.initialRageBonus];
         this.physAttackBonus = data[this.unitType * 28 + this.physAttackBonus];
         this.physDefenseBonus = data[this.unitType * 28 + this.physDefenseBonus];
         this.magicAttackBonus = data[this.unitType * 28 + this.magicAttackBonus];
         this.magicDefenseBonus = data[this.unitType * 28 + this.magicDefenseBonus];
         this.critRateBonus = data[this.unitType * 28 + this.critRateBonus];
         this.dodgeRate = data[this.unitType * 28 + this.dodgeRate];
         this.rageRegenBonus = data[this.unitType * 28 + this.rageRegenBonus];
         this.resistRate = data[this.unitType * 28 + this.resistRate];
         this.extraBuffTurns = data[this.unitType * 28 + this.extraBuffTurns];
         this.extraDebuffTurns = data[this.unitType * 28 + this.extraDebuffTurns];
         this.lifeStealRate = data[this.unitType * 28 + this.lifeStealRate];
         this.reflectRate = data[this.unitType * 28 + this.reflectRate];
         this.expRate = data[this.unitType * 28 + this.expRate];
         this.moneyRate = data[this.unitType * 28 + this.moneyRate];
         this.reviveCharge = data[this.unitType * 28 + this.reviveCharge];
         this.basicAttackRate2 = data[this.unitType * 28 + this.basicAttackRate2];
         this.basicAttackRate3 = data[this.unitType * 28 + this.basicAttackRate3];
         this.healBonus = data[this.unitType * 28 + this.healBonus];
         this.teamAttackRate = data[this.unitType * 28 + this.teamAttackRate];
         this.roundHeal = data[this.unitType * 28 + this.roundHeal];
         this.teamRageBonus = data[this.unitType * 28 + this.teamRageBonus];
         this.teamCritBonus = data[this.unitType * 28 + this.teamCritBonus];
      }
   }

   /**
    * Resets the action and animation state, records home, then computes the stats from the index
    * values that refreshStats set. Party types 0..3 combine the level, growth, item, treasure and
    * permanent tables. Other types use only level and growth, and start at full HP.
    */
   private void initStats(short[] partyData, byte[] itemData) {
      this.animSet = 0;
      this.actionState = 0;
      this.homeX = this.posX;
      this.homeY = this.posY;
      this.actionEnded = false;
      this.castingMagic = false;
      this.hitReady = false;
      this.command = 0;
      // offsetTable has rows only for 0..5, so larger types get fixed bounds.
      if (this.unitType > 5) {
         this.attackOffsetX = -100;
         this.attackOffsetY = 0;
         this.skillOffsetX = -70;
         this.skillOffsetY = 0;
      } else {
         this.attackOffsetX = offsetTable[this.unitType][0][0];
         this.attackOffsetY = offsetTable[this.unitType][0][1];
         this.skillOffsetX = offsetTable[this.unitType][1][0];
         this.skillOffsetY = offsetTable[this.unitType][1][1];
      }

      if (this.unitType < 4) {
         // unitType 0 at level 0: 120 * 1 * 110 / 100 = 132, before the item bonus and maxHpBonus.
         // Integer division truncates.
         this.maxHp = baseStatTable[this.maxHp] * (this.level + 1) * growthTable[this.unitType][this.maxHp] / 100 + GameConfig.bonusStats[itemData[this.unitType * 4 + 3]][0] + this.maxHpBonus;
         // partyData layout per unit: [unitType + 4] HP with -1 meaning full, [+ 8] damage added,
         // [+ 12] attackDivisor.
         if (partyData[this.unitType + 4] == -1) {
            this.curHp = this.maxHp;
         } else {
            this.curHp = partyData[this.unitType + 4];
         }

         // The treasureStats row is treasureLevel - 1, so treasureLevel 1 reads row 0. Columns 2
         // and 3 give the starting rage and the rage per round, and columns 0 and 1 give the
         // attack bonuses.
         this.rage = GameConfig.treasureStats[this.unitType][this.treasureLevel - 1][2] + this.initialRageBonus;
         // Kept so that revive can restore this starting rage.
         this.initialRage = this.rage;
         // For unitType 0 at level 4: 35 * 5 * 72 / 100 = 126, before the treasure, bonus and
         // permanent parts are added.
         this.physAttack = baseStatTable[this.physAttack] * (this.level + 1) * growthTable[this.unitType][this.physAttack] / 100 + GameConfig.treasureStats[this.unitType][this.treasureLevel - 1][0] + this.physAttackBonus + GameConfig.permanentBonuses[this.unitType][0];
         // itemData holds four bytes per party unit, each read through a bonusStats row. Slot 1
         // adds to physDefense and slot 2 to magicDefense. Slot 3 adds to HP, both defenses and
         // critRate. Slot 0 is not read here.
         this.physDefense = baseStatTable[this.physDefense] * (this.level + 1) * growthTable[this.unitType][this.physDefense] / 100 + GameConfig.bonusStats[itemData[this.unitType * 4 + 1]][2] + GameConfig.bonusStats[itemData[this.unitType * 4 + 3]][2] + this.physDefenseBonus + GameConfig.permanentBonuses[this.unitType][1];
         this.magicAttack = baseStatTable[this.magicAttack] * (this.level + 1) * growthTable[this.unitType][this.magicAttack] / 100 + GameConfig.treasureStats[this.unitType][this.treasureLevel - 1][1] + this.magicAttackBonus + GameConfig.permanentBonuses[this.unitType][2];
         this.magicDefense = baseStatTable[this.magicDefense] * (this.level + 1) * growthTable[this.unitType][this.magicDefense] / 100 + GameConfig.bonusStats[itemData[this.unitType * 4 + 2]][3] + GameConfig.bonusStats[itemData[this.unitType * 4 + 3]][3] + this.magicDefenseBonus + GameConfig.permanentBonuses[this.unitType][3];
         this.ragePerRound = GameConfig.treasureStats[this.unitType][this.treasureLevel - 1][3] + this.rageRegenBonus;
         // Replaced on every call, so a repeated refreshStats does not add the bonuses twice.
         // Non-party units are set to 0 instead.
         this.critRate = partyData[this.unitType + 8] + GameConfig.bonusStats[itemData[this.unitType * 4 + 3]][4] + this.critRateBonus;
         this.attackDivisor = partyData[this.unitType + 12];
         this.spentRage = 0;
      } else {
         // For unitType 4 at level 0: (100 * 1 + 100) * 100 / 100 = 200. For unitType 32 at level
         // 2: (100 * 3 + 100) * 750 / 100 = 3000.
         this.maxHp = (levelTable[0][this.maxHp] * (this.level + 1) + levelTable[1][this.maxHp]) * growthTable[this.unitType][this.maxHp] / 100;
         this.curHp = this.maxHp;
         // For unitType 4 at level 0: 35 * 1 * 120 / 100 = 42.
         this.physAttack = baseStatTable[this.physAttack] * (this.level + 1) * growthTable[this.unitType][this.physAttack] / 100;
         this.physDefense = baseStatTable[this.physDefense] * (this.level + 1) * growthTable[this.unitType][this.physDefense] / 100;
         this.magicAttack = baseStatTable[this.magicAttack] * (this.level + 1) * growthTable[this.unitType][this.magicAttack] / 100;
         this.magicDefense = baseStatTable[this.magicDefense] * (this.level + 1) * growthTable[this.unitType][this.magicDefense] / 100;
         this.critRate = 0;
         this.attackDivisor = 1;
         this.spentRage = 0;
      }

   }

   /**
    * clearStatus and clearBuffs together cover the eight statuses and their turn counts. State changes on defeat call
    * both.
    */
   public final void clearStatus() {
      this.stunned = 0;
      this.stunTurns = 0;
      this.silenced = 0;
      this.silenceTurns = 0;
      this.confused = 0;
      this.confuseTurns = 0;
      this.poisonDamage = 0;
      this.poisonTurns = 0;
   }

   public final void clearBuffs() {
      this.physAttackBuff = 0;
      this.physAttackBuffTurns = 0;
      this.magicAttackBuff = 0;
      this.magicAttackBuffTurns = 0;
      this.physDefenseBuff = 0;
      this.physDefenseBuffTurns = 0;
      this.magicDefenseBuff = 0;
      this.magicDefenseBuffTurns = 0;
   }

   /**
    * Uses post-decrement, so a cooldown of 2 clears its status on the third call. The cooldown then
    * keeps falling below zero and never reads 0 again until it is reassigned.
    */
   public final void tickStatusTurns() {
      if (this.stunTurns-- == 0) {
         this.stunned = 0;
      }

      if (this.silenceTurns-- == 0) {
         this.silenced = 0;
      }

      if (this.confuseTurns-- == 0) {
         this.confused = 0;
      }

      if (this.poisonTurns-- == 0) {
         this.poisonDamage = 0;
      }

      if (this.physAttackBuffTurns-- == 0) {
         this.physAttackBuff = 0;
      }

      if (this.magicAttackBuffTurns-- == 0) {
         this.magicAttackBuff = 0;
      }

      if (this.physDefenseBuffTurns-- == 0) {
         this.physDefenseBuff = 0;
      }

      if (this.magicDefenseBuffTurns-- == 0) {
         this.magicDefenseBuff = 0;
      }

   }

   /**
    * Replaces the image and tables but keeps frameState and animSet as they are.
    */
   public final void setSprite(Image img, short[][] frames, short[][][] frameOffsets, short[][][] animTable) {
      this.sprite = img;
      this.frameSizes = frames;
      this.frameOffsets = frameOffsets;
      this.animTable = animTable;
   }

   /**
    * Any type other than 0, 1 or 2 returns skillPower3.
    */
   public final int getSkillPower(int type) {
      if (type == 0) {
         return this.skillPower0;
      } else if (type == 1) {
         return this.skillPower1;
      } else {
         return type == 2 ? this.skillPower2 : this.skillPower3;
      }
   }

   /**
    * The fields must hold their index values before loadStats and initStats read them as offsets.
    * treasureLevel is not restored.
    */
   public final void refreshStats(short[] statsBase, short[] unitStats, byte[] equipData) {
      this.curHp = 0;
      this.maxHp = 1;
      this.rage = 2;
      this.maxDef = 3;
      this.physAttack = 4;
      this.physDefense = 5;
      this.magicAttack = 6;
      this.magicDefense = 7;
      this.skillPower0 = 0;
      this.skillPower1 = 1;
      this.skillPower2 = 2;
      this.skillPower3 = 3;
      this.maxHpBonus = 4;
      this.initialRageBonus = 5;
      this.physAttackBonus = 6;
      this.physDefenseBonus = 7;
      this.magicAttackBonus = 8;
      this.magicDefenseBonus = 9;
      this.critRateBonus = 10;
      this.dodgeRate = 11;
      this.rageRegenBonus = 12;
      this.resistRate = 13;
      this.extraBuffTurns = 14;
      this.extraDebuffTurns = 15;
      this.lifeStealRate = 16;
      this.reflectRate = 17;
      this.expRate = 18;
      this.moneyRate = 19;
      this.reviveCharge = 20;
      this.basicAttackRate2 = 21;
      this.basicAttackRate3 = 22;
      this.healBonus = 23;
      this.teamAttackRate = 24;
      this.roundHeal = 25;
      this.teamRageBonus = 26;
      this.teamCritBonus = 27;
      // loadStats must run first, because initStats adds loaded stats such as maxHpBonus and
      // initialRageBonus.
      this.loadStats(statsBase);
      this.initStats(unitStats, equipData);
   }

   /**
    * Restores a fallen unit as BattleScreen's revive does: revive animation (actionState 8), full
    * HP and the starting rage (rage back to initialRage).
    */
   public final void revive() {
      // When the state-8 row ends in drawState, the unit returns to state 0.
      this.actionState = 8;
      this.curHp = this.maxHp;
      this.rage = this.initialRage;
   }
}
