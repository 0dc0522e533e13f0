package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map screen (MainCanvas.playScreen): states 9 and 11-19.
 */
public final class BattleStage extends BaseScreen {
    /** Music track per map id. */
    public static byte[] trackIds = {0};
    /** The current map id. */
    public byte mapId;
    /** The party's map actors, built from actorQueues[6]; [0] leads. */
    public Actor[] actors;
    /** Party positions in pixels, [0] the leader. */
    public int[][] partyPos;
    /** Allies and enemies in the battle roster (StageResources.actors). */
    public byte allyCount;
    public byte enemyCount;
    /** 1 = scripted battle (no flight, x4 rewards). */
    public byte battleMode;
    /** The map's own sub-state. */
    public int state;
    /** Two slots per map: visited, finished-event bits. */
    public byte[] eventFlags;
    public EventScript events;
    /** The store of savedState ([0] 8 once the copy is verified, [1] yuan spent, [2] story flag). */
    public RecordStorage queueIndex = new RecordStorage();
    /** Scene overlay mode set by script opcode -1 (0 = off). */
    public byte sceneMode;
    /** Second operand of script opcode -1. */
    public byte sceneArg;
    /** Whether the scene overlay is on. */
    public boolean sceneActive;
    /** Script actor slots: low 6 bits the index, top 2 bits the kind (0 npcData, 2 objectData). */
    public byte[] actorSlots;
    /** Actor the player is talking to in state 4 (-1 = none/player). */
    public byte talkTarget;
    /** The leader's step this frame in pixels. */
    public int moveX;
    public int moveY;
    /** The story has ended; scripts stop and state stays as set. */
    public boolean ending;
    /** Map NPC rows: [0] x, [1] y tile, [2] sprite set, [4] flag, [5] event, [7] animation set (sign = flip), [8] phase. */
    public byte[][] npcData;
    /** Map NPC actors, parallel to npcData. */
    public Actor[] npcs;
    /** Speaker name per NPC. */
    public String[] npcNames;
    /** Map object rows, laid out as npcData. */
    public byte[][] objectData;
    /** Map object actors, parallel to objectData. */
    public Actor[] objects;
    /** 0 on foot, 1 riding: first index of stepTable. */
    public byte rideMode;
    /** 1 while a script walks the party. */
    public byte autoWalk;
    /** Map size in tiles. */
    public int mapWidth;
    public int mapHeight;
    /** Camera position in pixels. */
    public int cameraX;
    public int cameraY;
    /** Curtain (letterbox) effect: type, on, current offset, full size, width and height. */
    public byte curtainType;
    public boolean curtainOn;
    public int curtainPos;
    public int curtainSize;
    public int curtainWidth;
    public int curtainHeight;
    /** Random encounter timer; 0 turns encounters off. */
    public int encounterTimer;
    /** Walking direction: 1 up, 2 down, 3 left, 4 right, -100 none. */
    public int direction;
    /** -1, or the axis order a scripted walk prefers. */
    public byte walkMode;
    /** Step per rideMode and direction: {dx, dy}. */
    public byte[][][] stepTable;
    /** Frames since the last step, and the frames a step takes. */
    public int moveTick;
    public int moveDelay;
    /** Where a map change leads: map id, tile x, tile y, facing. */
    public byte nextMap;
    public byte nextX;
    public byte nextY;
    public byte nextDir;
    /** Set when the player accepts a yes/no prompt. */
    public boolean confirmed;
    /** Frames a script wait has left. */
    public int waitTicks;
    /** Script opcode 73 switch. */
    public boolean specialMode;
    /** Screen shade on. */
    public boolean shade;
    /** A portrait cutscene is showing. */
    public boolean cutscene;
    /** Animation of the player's sprite set by script. */
    public byte playerAnim;
    /** Per NPC: [0] the animation set by script. */
    public byte[][] actorAnim;
    /** Screen effect kind and its timer, [0] used. */
    public byte[] screenEffect;
    public byte[] effectTimer;
    /** The map background is loaded. */
    public boolean bgLoaded;
    /** Map background: tile sheet, tile grid, tile frames and animations. */
    public Image mapImage;
    public byte[][] tileLayer;
    public short[][] tileFrames;
    public short[][][] tileAnims;
    /** Below 0 keeps the ride sprite on dismount. */
    public byte mountFlag;
    /** Key delay counters reset by every script command. */
    public int delayCounter;
    public int delayLimit;
    /** 0 on foot, 1 mounted with the party, 2 riding alone. */
    public static byte mountState;
    /** Facing per party member, [0][0] the leader's (1 up, 2 down, 3 left, 4 right). */
    public static byte[][] facing;
    /** Room names by map id, shown by MiniMap. */
    public static String[] mapRoomNames;
    /** Cleared with actors when the game menu returns to the main menu (which map tables these are is not settled). */
    public Object equipTable;
    public Object skillTable;
    public Object itemTable;
    /** Screen offset of the map in pixels; BattleScreen draws the leader at it plus partyPos[0]. */
    public int originX;
    public int originY;
    /** Allies plus enemies in the battle roster; BattleScreen sets it when it lays out the units. */
    public byte totalCount;
    /** Snapshot that restoreFrom(..) puts back after a battle ends. */
    public byte[] saveBuffer;
    /** Map resources BattleScreen releases before leaving a lost battle for state 15 or 5. */
    public Object tileCache;
    public Object mapCache;
    public Object spriteCache;
    public Object extraCache;
    /** Flat damage added to every enemy hit; above 0 a lost battle still goes on (state 22). */
    public int baseDamage;
    /** Set to 30 when a battle returns to the map (state 11). */
    public int resetValue;
    /** Set with state 0 when the lost-battle menu opens. */
    public boolean forceReturn;
    /** Enemies only use plain attacks on random targets. */
    public boolean skipRandom;

    public BattleStage(MainCanvas mainCanvas) {
        game = mainCanvas;
    }

    public final void update() {
        switch (game.state) {
        case 14:
            // A first run, or the old save deleted: the title menu offers a new game.
            game.setState(5);
            break;
        }
    }

    public final void render(Graphics g) {
    }

    public final void logic() {
    }

    /** Saves the game. */
    public final void save() {
    }

    /** Called after a battle ends, before restoreFrom(saveBuffer). */
    public static void commitStage() {
    }

    /** Puts back the map state kept in data. */
    public final void restoreFrom(byte[] data) {
    }

    /** Called after a won battle outside a scripted one (battleMode 0). */
    public final void setupStage() {
    }

    /** Called when BattleScreen has built the battle's units (loading step 0). */
    public final void prepare() {
    }

    /** Stops the leader's walk. */
    public final void stopWalking() {
    }

    /** Clears the battle roster before a scripted battle fills it. */
    public final void prepareBattle() {
    }

    /** Starts the battle with the roster in StageResources.actors. */
    public static void startBattle() {
    }

    /** Moves actor (-1 = player) toward tile (x, y); true once it has arrived. */
    public final boolean moveActor(int actor, int x, int y, int mode, int speed, boolean party, int wait) {
        return false;
    }

    /** Whether the party can mount here. */
    public final boolean canMount() {
        return false;
    }

    /** Gives actor (0 = leader) the sprite set loaded for id. */
    public final void setActorSprite(int actor, int id) {
    }

    /** Turns the leader to dir. */
    public final void face(int dir) {
    }

    /** Takes one step of (dx, dy) pixels. */
    public final void walk(int dx, int dy) {
    }

    /** Plays a script effect; sets events.stage nonzero when done. */
    public final void showEffect(int kind, int x, int y) {
    }

    /** Regroups the party of count members on the leader. */
    public final void resetParty(boolean keep, int count) {
    }

    /** Rebuilds NPC index's actor (npcData.length = the player) after its animation changed. */
    public final void reloadActor(int index) {
    }

    /** Camera position in pixels that centres tile in a map of mapTiles, clamped to the map. */
    public static int centerOn(int tile, int mapTiles, int viewTiles, int halfView, int viewPixels, int tileSize) {
        return 0;
    }

    /** Moves current toward target by step, never past it. */
    public static int approach(int current, int target, int step, boolean flag) {
        return current;
    }

    /** Frees what the skill tree page cached for hero slot (0..3); called before System.gc(). */
    public static void resetSlot(int slot) {
    }

    /** Loads face id into StageResources.portrait. */
    public static void showPortrait(int id) {
    }
}
