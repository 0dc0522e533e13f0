package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle unit holding position, stats and a frame animation. frameState[0] is the frame index, [1]
 * the ticks left on that frame and [2] the orientation passed to drawFrames.
 * animTable[animation][frame] holds {frame id, duration in ticks}.
 */
public final class Actor {
   public int posX;
   public int posY;
   public int lastX;
   public int lastY;
   public int targetX;
   public int targetY;
   public int boundLeft;
   public int boundTop;
   public int boundRight;
   public int boundBottom;
   public static byte STATE_FRAME_IDX = 0;
   public static byte STATE_TICKS_IDX = 1;
   public Image sprite = null;
   public short[][] frameSizes = null;
   public short[][][] frameOffsets = null;
   public short[][][] animTable = null;
   public short[] frameState = null;
   public int animSet;
   public int animPhase = 0;
   public byte flags;
   public int statusCount;
   public int actionState;
   public int unitType;
   public int level;
   public int actionDone;
   public int readyFlag;
   public int defenseBase;
   public int healthBase;
   public int attackBase;
   public int speedBase;
   public int timerE;
   public int timerF;
   public int timerG;
   public int timerH;
   public int timerI;
   public int timerJ;
   public int timerK;
   public int timerL;
   public int cooldownE;
   public int cooldownF;
   public int cooldownG;
   public int cooldownH;
   public int cooldownI;
   public int cooldownJ;
   public int cooldownK;
   public int cooldownL;
   public int lastAction;
   public int skillIndex;
   public int skillKind;
   public int damageTaken;
   public int attackMode;
   public int spentRage;
   public int defenseBonus;
   public int extraT;
   /**
    * reset does not touch slotNone, and initStats reads slotNone - 1, so for unitType below 4 it
    * must be at least 1 before reset runs.
    */
   public int slotNone = 0;
   /**
    * Each stat field starts as its own offset 0..27 into a unit's 28-short record. loadStats reads
    * it as an index and then overwrites it.
    */
   public int statHp = 0;
   public int statAtk = 1;
   public int statDef = 2;
   public int statSpd = 3;
   public int statLuck = 4;
   public int statCrit = 5;
   public int statEvade = 6;
   public int statBlock = 7;
   public int statMagic = 8;
   public int statRes = 9;
   public int statMp = 10;
   public int statAgi = 11;
   public int statInt = 12;
   public int statVit = 13;
   public int statDex = 14;
   public int statWis = 15;
   public int statCha = 16;
   public int statRange = 17;
   public int statArmor = 18;
   public int statAura = 19;
   public int statRegen = 20;
   public int statMove = 21;
   public int statJump = 22;
   public int statSkill = 23;
   public int statBuff = 24;
   public int statDebuff = 25;
   public int statGrowth = 26;
   public int statLimit = 27;
   /**
    * These start as column indices 0..7 into baseStatTable and growthTable. initStats reads each
    * one as an index before overwriting it, and maxDef stays 3.
    */
   public int curHp = 0;
   public int maxHp = 1;
   public int maxAtk = 2;
   public int maxDef = 3;
   public int baseHpCalc = 4;
   public int baseAtkCalc = 5;
   public int baseDefCalc = 6;
   public int baseSpdCalc = 7;
   public byte pointerFrame = 0;
   public boolean actionEnded = false;
   public boolean guardFlag = false;
   public boolean hitAnimFlag = false;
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
    * Cap on rage (maxAtk) when an undone turn refunds spentRage.
    */
   public int maxRage = 100;
   private static final byte[] baseStatTable = new byte[]{120, 120, 0, 0, 35, 10, 35, 10};
   /**
    * One row of percentages per unitType 0..32.
    */
   private static final short[][] growthTable = new short[][]{{110, 110, 100, 100, 72, 66, 36, 48}, {100, 100, 100, 100, 54, 60, 63, 66}, {95, 95, 100, 100, 57, 57, 66, 78}, {105, 105, 100, 100, 66, 57, 66, 54}, {100, 100, 100, 100, 120, 70, 100, 80}, {110, 110, 100, 100, 130, 80, 100, 90}, {120, 120, 100, 100, 100, 140, 80, 60}, {140, 140, 100, 100, 90, 150, 80, 50}, {105, 105, 100, 100, 105, 95, 95, 85}, {115, 115, 100, 100, 125, 90, 105, 80}, {120, 120, 100, 100, 120, 100, 120, 110}, {125, 125, 100, 100, 125, 100, 130, 110}, {100, 100, 100, 100, 105, 85, 110, 90}, {105, 105, 100, 100, 110, 90, 115, 95}, {80, 80, 100, 100, 70, 100, 110, 120}, {80, 80, 100, 100, 70, 110, 120, 140}, {80, 80, 100, 100, 80, 90, 125, 135}, {85, 85, 100, 100, 80, 95, 135, 150}, {110, 110, 100, 100, 125, 100, 110, 80}, {120, 120, 100, 100, 135, 100, 115, 85}, {90, 90, 100, 100, 90, 70, 120, 125}, {110, 110, 100, 100, 90, 70, 125, 125}, {90, 90, 100, 100, 75, 125, 120, 110}, {90, 90, 100, 100, 85, 135, 125, 115}, {130, 130, 100, 100, 110, 105, 85, 70}, {135, 135, 100, 100, 115, 110, 85, 75}, {150, 150, 100, 100, 125, 85, 135, 110}, {160, 160, 100, 100, 135, 85, 145, 110}, {250, 250, 100, 100, 120, 85, 90, 100}, {350, 350, 100, 100, 160, 120, 110, 85}, {400, 400, 100, 100, 135, 100, 105, 90}, {500, 500, 100, 100, 150, 110, 110, 100}, {750, 750, 100, 100, 180, 120, 120, 120}};
   private static final byte[][] levelTable = new byte[][]{{100, 100, 0, 0, 25, 10, 25, 10}, {100, 100, 0, 0, 0, 0, 0, 0}};
   /**
    * Rows exist only for unitType 0..5, and initStats gives larger types fixed bounds.
    */
   private static final short[][][] boundsTable = new short[][][]{{{93, 0}, {0, 0}}, {{108, 28}, {0, 0}}, {{70, 0}, {0, 0}}, {{160, 0}, {0, 0}}, {{-20, 0}, {-80, 0}}, {{-40, 0}, {-80, 0}}};

   public final void draw(Graphics g) {
      // Anchor 33 is HCENTER | BOTTOM, so posX/posY is the sprite's bottom centre.
      g.drawImage(this.sprite, this.posX, this.posY, 33);
   }

   public final void drawAnimated(Graphics g) {
      // Draws before advancing, so each call shows the frame that was current before this tick.
      GraphicsUtil.drawFrames(g, this.sprite, this.frameSizes, this.frameOffsets, this.animTable[this.animSet][this.frameState[STATE_FRAME_IDX]][0], this.posX, this.posY, this.frameState[2]);
      this.advanceFrame(this.frameState, this.animSet);
   }

   public final void drawIfLoaded(Graphics g) {
      if (this.sprite != null) {
         GraphicsUtil.drawFrames(g, this.sprite, this.frameSizes, this.frameOffsets, this.animTable[this.animSet][this.frameState[STATE_FRAME_IDX]][0], this.posX, this.posY, this.frameState[2]);
         this.advanceFrameEvents(this.frameState, this.animSet);
      }
   }

   public final void drawState(Graphics g) {
      GraphicsUtil.drawFrames(g, this.sprite, this.frameSizes, this.frameOffsets, this.animTable[this.actionState][this.frameState[STATE_FRAME_IDX]][0], this.posX, this.posY, this.frameState[2]);
      this.advanceFrameTrigger(this.frameState, this.actionState);
   }

   /**
    * Always uses animation 8 and never advances the frame.
    */
   public final void drawAt(Graphics g, int x, int y) {
      GraphicsUtil.drawFrames(g, this.sprite, this.frameSizes, this.frameOffsets, this.animTable[8][this.frameState[STATE_FRAME_IDX]][0], x, y, this.frameState[2]);
   }

   public final void drawFrame(Graphics g, Image img, short[][][] frames, short[][][][] animSets, short[][][][] animTables, int animId) {
      // Clamps to the last frame instead of wrapping, since the index may come from a longer
      // animation.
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
      // The byte cast wraps values outside -128..127, so 200 becomes -56.
      this.frameState[2] = (short)((byte)dir);
   }

   public final void resetFrame() {
      this.frameState[STATE_FRAME_IDX] = 0;
   }

   /**
    * Ticks down the current frame and moves on when the count reaches 0. A frame with duration 3
    * is loaded as 3 and spent to 2 in the same call, then shown for three draws (2→1, 1→0, then 0
    * advances).
    */
   private void advanceFrame(short[] state, int animId) {
      if (state[STATE_TICKS_IDX] <= 0) {
         ++state[STATE_FRAME_IDX];
         if (state[STATE_FRAME_IDX] >= this.animTable[animId].length) {
            state[STATE_FRAME_IDX] = 0;
            state[STATE_TICKS_IDX] = this.animTable[animId][state[STATE_FRAME_IDX]][1];
            // Loads frame 0's duration and spends one tick, the same as the non-wrapping path
            // below.
            --state[STATE_TICKS_IDX];
            return;
         }

         state[STATE_TICKS_IDX] = this.animTable[animId][state[STATE_FRAME_IDX]][1];
      }

      --state[STATE_TICKS_IDX];
   }

   /**
    * Same as advanceFrame, except that wrapping while animPhase is 3 also steps to the next
    * animSet.
    */
   private void advanceFrameEvents(short[] state, int animId) {
      if (state[STATE_TICKS_IDX] <= 0) {
         ++state[STATE_FRAME_IDX];
         if (state[STATE_FRAME_IDX] >= this.animTable[animId].length) {
            switch(this.animPhase) {
            case 3:
               // Falls through into default so the frame also restarts. Setting animPhase to 2
               // allows only one step per entry into phase 3.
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
    * Like advanceFrame, but it skips marker frames and, when the animation ends, drives the
    * actionState machine.
    */
   private void advanceFrameTrigger(short[] state, int animId) {
      if (state[STATE_TICKS_IDX] <= 0) {
         ++state[STATE_FRAME_IDX];
         // Skip marker frames; markers 2 and 1 also raise the hit flag with their attack mode
         if (state[STATE_FRAME_IDX] < this.animTable[animId].length && this.animTable[animId][state[STATE_FRAME_IDX]][0] == 4) {
            ++state[STATE_FRAME_IDX];
         }

         // Markers are checked once each, in the order 4, 5, 6, 7, 3, 2, 1. A run of markers in
         // any other order leaves one to be drawn.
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
            this.hitAnimFlag = true;
            this.attackMode = 2;
         }

         if (state[STATE_FRAME_IDX] < this.animTable[animId].length && this.animTable[animId][state[STATE_FRAME_IDX]][0] == 1) {
            ++state[STATE_FRAME_IDX];
            this.hitAnimFlag = true;
            this.attackMode = 1;
         }

         // Reaching the end of the animation moves states: 1→2, 3→4, 6→7, 8→0. In state 2, and in
         // state 4 under the conditions below, it sets actionEnded. State 5 depends on curHp, and
         // other states simply loop.
         if (state[STATE_FRAME_IDX] >= this.animTable[animId].length) {
            switch(this.actionState) {
            case 1:
               // Snaps to the target, then falls through to default's break.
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
               // Only unitType above 5 and outside this list snaps to the target here; the rest
               // stay where they are.
               if (this.unitType > 5 && this.unitType != 14 && this.unitType != 15 && this.unitType != 16 && this.unitType != 17 && this.unitType != 20 && this.unitType != 21 && this.unitType != 22 && this.unitType != 23 && this.unitType != 30 && this.unitType != 32) {
                  this.posX = this.targetX;
                  this.posY = this.targetY;
               }

               if (this.unitType <= 3) {
                  this.guardFlag = true;
               }

               this.actionState = 4;
               this.resetFrame();
               break;
            case 4:
               // Ends when unitType is above 3 and skillKind is 1. Otherwise it ends only if
               // guardFlag is clear and lastAction is not 4, so a unit of type 0..3, which set
               // guardFlag in state 3, does not end here.
               if (this.unitType <= 3 || this.skillKind != 1) {
                  if (!this.guardFlag && this.lastAction != 4) {
                     this.actionEnded = true;
                  }
                  break;
               }

               this.actionEnded = true;
               break;
            case 5:
               // A defeated unit enters state 6 only once, because actionDone is set in state 6.
               // With actionDone already 1 and curHp below 1, the unit stays in 5 and replays it.
               if (this.curHp < 1 && this.actionDone == 0) {
                  this.actionState = 6;
                  this.resetFrame();
                  this.resetTimersA();
                  this.resetTimersB();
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
               this.resetTimersA();
               this.resetTimersB();
               this.actionDone = 1;
               break;
            case 8:
               this.actionState = 0;
               this.resetFrame();
            }

            // Runs after every state case, so the frame index restarts even when the state did not
            // change.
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
    * Wraps an out-of-range frame to 0. If the tick count exceeds the current frame's duration - 1,
    * it drops to 0 so the next advance moves on at once.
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
    * Works only after reset has set each field to its offset. For example, unitType 2 reads statMp
    * from data[2 * 28 + 10] = data[66]. Calling it twice would index with loaded values. unitType
    * 4 and above keep the raw offsets.
    */
   private void loadStats(short[] data) {
      if (this.unitType < 4) {
         this.statHp = data[this.unitType * 28 + this.statHp];
         this.statAtk = data[this.unitType * 28 + this.statAtk];
         this.statDef = data[this.unitType * 28 + this.statDef];
         this.statSpd = data[this.unitType * 28 + this.statSpd];
         this.statLuck = data[this.unitType * 28 + this.statLuck];
         this.statCrit = data[this.unitType * 28 + this.statCrit];
         this.statEvade = data[this.unitType * 28 + this.statEvade];
         this.statBlock = data[this.unitType * 28 + this.statBlock];
         this.statMagic = data[this.unitType * 28 + this.statMagic];
         this.statRes = data[this.unitType * 28 + this.statRes];
         this.statMp = data[this.unitType * 28 + this.statMp];
         this.statAgi = data[this.unitType * 28 + this.statAgi];
         this.statInt = data[this.unitType * 28 + this.statInt];
         this.statVit = data[this.unitType * 28 + this.statVit];
         this.statDex = data[this.unitType * 28 + this.statDex];
         this.statWis = data[this.unitType * 28 + this.statWis];
         this.statCha = data[this.unitType * 28 + this.statCha];
         this.statRange = data[this.unitType * 28 + this.statRange];
         this.statArmor = data[this.unitType * 28 + this.statArmor];
         this.statAura = data[this.unitType * 28 + this.statAura];
         this.statRegen = data[this.unitType * 28 + this.statRegen];
         this.statMove = data[this.unitType * 28 + this.statMove];
         this.statJump = data[this.unitType * 28 + this.statJump];
         this.statSkill = data[this.unitType * 28 + this.statSkill];
         this.statBuff = data[this.unitType * 28 + this.statBuff];
         this.statDebuff = data[this.unitType * 28 + this.statDebuff];
         this.statGrowth = data[this.unitType * 28 + this.statGrowth];
         this.statLimit = data[this.unitType * 28 + this.statLimit];
      }
   }

   /**
    * Party units (unitType below 4) add item, level and loaded stat bonuses and take HP from
    * partyData. Other units use only the tables and start at full HP.
    */
   private void initStats(short[] partyData, byte[] itemData) {
      this.animSet = 0;
      this.actionState = 0;
      this.lastX = this.posX;
      this.lastY = this.posY;
      this.actionEnded = false;
      this.guardFlag = false;
      this.hitAnimFlag = false;
      this.lastAction = 0;
      // boundsTable has rows only for 0..5, so larger types get fixed bounds.
      if (this.unitType > 5) {
         this.boundLeft = -100;
         this.boundTop = 0;
         this.boundRight = -70;
         this.boundBottom = 0;
      } else {
         this.boundLeft = boundsTable[this.unitType][0][0];
         this.boundTop = boundsTable[this.unitType][0][1];
         this.boundRight = boundsTable[this.unitType][1][0];
         this.boundBottom = boundsTable[this.unitType][1][1];
      }

      if (this.unitType < 4) {
         // unitType 0 at level 0: 120 * 1 * 110 / 100 = 132, before the item bonus and statLuck.
         // Integer division truncates.
         this.maxHp = baseStatTable[this.maxHp] * (this.level + 1) * growthTable[this.unitType][this.maxHp] / 100 + GameConfig.bonusStats[itemData[this.unitType * 4 + 3]][0] + this.statLuck;
         // partyData layout per unit: [unitType + 4] HP with -1 meaning full, [+ 8] damage added,
         // [+ 12] readyFlag.
         if (partyData[this.unitType + 4] == -1) {
            this.curHp = this.maxHp;
         } else {
            this.curHp = partyData[this.unitType + 4];
         }

         this.maxAtk = GameConfig.levelStats[this.unitType][this.slotNone - 1][2] + this.statCrit;
         this.attackBase = this.maxAtk;
         this.baseHpCalc = baseStatTable[this.baseHpCalc] * (this.level + 1) * growthTable[this.unitType][this.baseHpCalc] / 100 + GameConfig.levelStats[this.unitType][this.slotNone - 1][0] + this.statEvade + GameConfig.levelCounters[this.unitType][0];
         this.baseAtkCalc = baseStatTable[this.baseAtkCalc] * (this.level + 1) * growthTable[this.unitType][this.baseAtkCalc] / 100 + GameConfig.bonusStats[itemData[this.unitType * 4 + 1]][2] + GameConfig.bonusStats[itemData[this.unitType * 4 + 3]][2] + this.statBlock + GameConfig.levelCounters[this.unitType][1];
         this.baseDefCalc = baseStatTable[this.baseDefCalc] * (this.level + 1) * growthTable[this.unitType][this.baseDefCalc] / 100 + GameConfig.levelStats[this.unitType][this.slotNone - 1][1] + this.statMagic + GameConfig.levelCounters[this.unitType][2];
         this.baseSpdCalc = baseStatTable[this.baseSpdCalc] * (this.level + 1) * growthTable[this.unitType][this.baseSpdCalc] / 100 + GameConfig.bonusStats[itemData[this.unitType * 4 + 2]][3] + GameConfig.bonusStats[itemData[this.unitType * 4 + 3]][3] + this.statRes + GameConfig.levelCounters[this.unitType][3];
         this.defenseBonus = GameConfig.levelStats[this.unitType][this.slotNone - 1][3] + this.statInt;
         // Replaced on every call, so a repeated reset does not add the bonuses twice.
         // Non-party units are set to 0 instead.
         this.damageTaken = partyData[this.unitType + 8] + GameConfig.bonusStats[itemData[this.unitType * 4 + 3]][4] + this.statMp;
         this.readyFlag = partyData[this.unitType + 12];
         this.spentRage = 0;
      } else {
         // unitType 4 at level 0: (100 * 1 + 100) * 100 / 100 = 200.
         this.maxHp = (levelTable[0][this.maxHp] * (this.level + 1) + levelTable[1][this.maxHp]) * growthTable[this.unitType][this.maxHp] / 100;
         this.curHp = this.maxHp;
         // unitType 4 at level 0: 35 * 1 * 120 / 100 = 42.
         this.baseHpCalc = baseStatTable[this.baseHpCalc] * (this.level + 1) * growthTable[this.unitType][this.baseHpCalc] / 100;
         this.baseAtkCalc = baseStatTable[this.baseAtkCalc] * (this.level + 1) * growthTable[this.unitType][this.baseAtkCalc] / 100;
         this.baseDefCalc = baseStatTable[this.baseDefCalc] * (this.level + 1) * growthTable[this.unitType][this.baseDefCalc] / 100;
         this.baseSpdCalc = baseStatTable[this.baseSpdCalc] * (this.level + 1) * growthTable[this.unitType][this.baseSpdCalc] / 100;
         this.damageTaken = 0;
         this.readyFlag = 1;
         this.spentRage = 0;
      }

   }

   /**
    * The two reset groups together cover timers and cooldowns E..L. State changes on defeat call
    * both.
    */
   public final void resetTimersA() {
      this.timerF = 0;
      this.cooldownF = 0;
      this.timerG = 0;
      this.cooldownG = 0;
      this.timerH = 0;
      this.cooldownH = 0;
      this.timerI = 0;
      this.cooldownI = 0;
   }

   public final void resetTimersB() {
      this.timerE = 0;
      this.cooldownE = 0;
      this.timerJ = 0;
      this.cooldownJ = 0;
      this.timerK = 0;
      this.cooldownK = 0;
      this.timerL = 0;
      this.cooldownL = 0;
   }

   /**
    * Uses post-decrement, so a cooldown of 2 clears its timer on the third call. The cooldown then
    * keeps falling below zero and never reads 0 again until it is reassigned.
    */
   public final void tickTimers() {
      if (this.cooldownF-- == 0) {
         this.timerF = 0;
      }

      if (this.cooldownG-- == 0) {
         this.timerG = 0;
      }

      if (this.cooldownH-- == 0) {
         this.timerH = 0;
      }

      if (this.cooldownI-- == 0) {
         this.timerI = 0;
      }

      if (this.cooldownE-- == 0) {
         this.timerE = 0;
      }

      if (this.cooldownJ-- == 0) {
         this.timerJ = 0;
      }

      if (this.cooldownK-- == 0) {
         this.timerK = 0;
      }

      if (this.cooldownL-- == 0) {
         this.timerL = 0;
      }

   }

   public final void setSprite(Image img, short[][] frames, short[][][] frameOffsets, short[][][] animTable) {
      this.sprite = img;
      this.frameSizes = frames;
      this.frameOffsets = frameOffsets;
      this.animTable = animTable;
   }

   /**
    * Any type other than 0, 1 or 2 returns statSpd.
    */
   public final int getStat(int type) {
      if (type == 0) {
         return this.statHp;
      } else if (type == 1) {
         return this.statAtk;
      } else {
         return type == 2 ? this.statDef : this.statSpd;
      }
   }

   /**
    * The fields must hold their index values before loadStats and initStats read them as offsets.
    * slotNone is not restored.
    */
   public final void reset(short[] statsBase, short[] unitStats, byte[] equipData) {
      this.curHp = 0;
      this.maxHp = 1;
      this.maxAtk = 2;
      this.maxDef = 3;
      this.baseHpCalc = 4;
      this.baseAtkCalc = 5;
      this.baseDefCalc = 6;
      this.baseSpdCalc = 7;
      this.statHp = 0;
      this.statAtk = 1;
      this.statDef = 2;
      this.statSpd = 3;
      this.statLuck = 4;
      this.statCrit = 5;
      this.statEvade = 6;
      this.statBlock = 7;
      this.statMagic = 8;
      this.statRes = 9;
      this.statMp = 10;
      this.statAgi = 11;
      this.statInt = 12;
      this.statVit = 13;
      this.statDex = 14;
      this.statWis = 15;
      this.statCha = 16;
      this.statRange = 17;
      this.statArmor = 18;
      this.statAura = 19;
      this.statRegen = 20;
      this.statMove = 21;
      this.statJump = 22;
      this.statSkill = 23;
      this.statBuff = 24;
      this.statDebuff = 25;
      this.statGrowth = 26;
      this.statLimit = 27;
      // loadStats must run first, because initStats adds loaded stats such as statLuck and
      // statCrit.
      this.loadStats(statsBase);
      this.initStats(unitStats, equipData);
   }

   /**
    * Restores a fallen unit as BattleScreen's revive does: revive animation (actionState 8), full
    * HP and the starting rage (maxAtk back to attackBase).
    */
   public final void reset() {
      this.actionState = 8;
      this.curHp = this.maxHp;
      this.maxAtk = this.attackBase;
   }
}
