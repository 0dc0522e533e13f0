package unnamed;

import javax.microedition.lcdui.Graphics;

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
    public short[][] partyPos;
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

    public BattleStage(MainCanvas mainCanvas) {
        game = mainCanvas;
    }

    public final void update() {
    }

    public final void render(Graphics g) {
    }

    public final void logic() {
    }

    /** Saves the game. */
    public final void save() {
    }
}
