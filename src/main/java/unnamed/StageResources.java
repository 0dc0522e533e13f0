/*
 * Keeps the game's shared graphics and hero data: a static cache of 71 sprite sets, plus
 * per-screen menu, frame and monster graphics and the hero and skill arrays. Each loader sets
 * GraphicsUtil.readPos to 0 and then reads one short matrix and two frame tables, in that order,
 * from the same buffer that readData returned. Actors are assembled from cached sets and from
 * per-actor animation state rows. The calls must therefore run in order: loadSet for each needed
 * id, then initAnimStates with the same set, then a create method. clearCache empties the static
 * cache, so later loadSet calls read the files again.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageResources {
    private MainCanvas game = null;
    public int returnState;
    public short menuPage;
    public short cursorX;
    public short cursorY;
    public short savedCursorX;
    public short savedMenuPage;
    public short regionWidth;
    public short savedCursorY;
    public short quantity = 1;
    public byte mode = 0;
    public int money = 10000;
    /**
     * heroLevels is read at unitType and at unitType + 8 by the actor builders, so it needs at
     * least unitType + 9 entries.
     */
    public byte[] skillRequiredLevels = null;
    public short[] skillValues = null;
    public byte[] skillLevels = null;
    public short[] skillPoints = null;
    public short[] heroStatus = null;
    public byte[] heroLevels = null;
    public byte[] heroEquipment = null;
    public Image[] softKeyImages = null;
    public Image[] menuImages = null;
    public Image[] pointerImages;
    /**
     * These four static arrays are indexed by set id (0 to 70) and shared by every instance;
     * loadSet fills one slot in each, and clearCache nulls all of them.
     */
    public static Image[] frameImages = new Image[71];
    public static short[][][] frameTileTables = new short[71][][];
    public static short[][][][] frameSpriteTables = new short[71][][][];
    public static short[][][][] animationTables = new short[71][][][];
    /**
     * One three-short animation state per actor, indexed like the set passed to
     * initAnimStatesFromVector or initAnimStatesFromArray.
     */
    public short[][] actorAnimStates = null;
    public static Image[] faceImages = new Image[4];
    public static Image[] iconImages = new Image[3];
    public Image[] screenImages = null;
    public short[][] menuTiles = null;
    public short[][][] menuLayers = null;
    public Image monsterImage = null;
    public short[][] monsterTiles = null;
    public short[][][] monsterLayers = null;
    public Image frameImage = null;
    public short[][] frameTiles = null;
    public short[][][] frameLayers = null;
    public short[][][] frameAnimations = null;
    /**
     * Laid out as startAnimation writes it: [0] frame index, [1] the second value of the
     * animation's first row, [2] the idx argument.
     */
    public short[] frameAnimState;
    public byte selectedIndex;
    public byte cursor;
    public Vector actors;
    public Vector[] lists;
    public byte[] levelData;
    public byte[] scriptData;
    public byte[] titleBytes;
    public byte[] labelBytes;
    public byte[] connectionBytes;
    public String title;
    public String label;
    /** A battle tick counter that the battle's animations count on. */
    public short stepCounter;
    /** First visible row of a three-row list. */
    public short listTop;
    /** Index of the main quest. */
    public byte storyIndex;
    /** Face shown beside a hero's line; BattleStage.showPortrait fills it. */
    public Image portrait;

    /**
     * createActor and createActorWithStats read game.resources, so they need an instance built with
     * this constructor; the no-argument one leaves game null.
     */
    public StageResources(MainCanvas game) {
        this.frameAnimState = new short[3];
        this.selectedIndex = -1;
        this.cursor = 0;
        this.actors = new Vector();
        // Seven independent vectors; both constructors build the same set.
        this.lists = new Vector[]{new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
        this.levelData = null;
        this.scriptData = null;
        this.titleBytes = new byte[]{-25, -101, -105, -25, -119, -120, -26, -72, -72, -26, -120, -113, 33};
        this.labelBytes = new byte[]{-24, -81, -73, -26, -126, -88, -26, -108, -81, -26, -116, -127, -26, -83, -93, -25, -119, -120, -26, -72, -72, -26, -120, -113, 33};
        this.connectionBytes = new byte[]{88, 67, 111, 110, 110, 101, 99, 116, 105, 111, 110};
        // decodeUtf8 returns "" instead of throwing if the decoding fails, so title and label are
        // never null.
        this.title = decodeUtf8(this.titleBytes);
        this.label = decodeUtf8(this.labelBytes);
        decodeUtf8(this.connectionBytes);
        this.game = game;
    }

    public StageResources() {
        this.frameAnimState = new short[3];
        this.selectedIndex = -1;
        this.cursor = 0;
        this.actors = new Vector();
        this.lists = new Vector[]{new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
        this.levelData = null;
        this.scriptData = null;
        this.titleBytes = new byte[]{-25, -101, -105, -25, -119, -120, -26, -72, -72, -26, -120, -113, 33};
        this.labelBytes = new byte[]{-24, -81, -73, -26, -126, -88, -26, -108, -81, -26, -116, -127, -26, -83, -93, -25, -119, -120, -26, -72, -72, -26, -120, -113, 33};
        this.connectionBytes = new byte[]{88, 67, 111, 110, 110, 101, 99, 116, 105, 111, 110};
        this.title = decodeUtf8(this.titleBytes);
        this.label = decodeUtf8(this.labelBytes);
        decodeUtf8(this.connectionBytes);
    }

    public final void drawSoftKeys(Graphics g, int type) {
        switch (type) {
            case 0:
                // Case 0 falls through into case 2, so type 0 draws both images, type 1 only the
                // left one and type 2 only the right one. Both images sit on y = 208.
                g.drawImage(this.softKeyImages[0], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
            case 2:
                // With BOTTOM | RIGHT anchoring, the right image ends at x = 176. A type other
                // than 0, 1 or 2 draws nothing.
                g.drawImage(this.softKeyImages[1], 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 1:
                g.drawImage(this.softKeyImages[0], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public final void loadMapMonsters(int id) {
        switch (id) {
            // Only id 0 loads anything; any other id leaves the monster fields as they were.
            case 0:
                this.monsterImage = GraphicsUtil.loadImage("/map/mon.png");
                byte[] data = this.readData("/map/mon.data");
                GraphicsUtil.readPos = 0;
                this.monsterTiles = GraphicsUtil.readShortMatrix(data);
                // The reads must stay in this order, because each one continues from
                // GraphicsUtil.readPos where the one before stopped. The third table is read but
                // not stored.
                this.monsterLayers = GraphicsUtil.readFrameTable(data);
                GraphicsUtil.readFrameTable(data);
            default:
        }
    }

    public final void loadFrame() {
        this.frameImage = GraphicsUtil.loadImage("/img/ui/frame.png");
        byte[] data = this.readData("/img/ui/frame.data");
        GraphicsUtil.readPos = 0;
        this.frameTiles = GraphicsUtil.readShortMatrix(data);
        this.frameLayers = GraphicsUtil.readFrameTable(data);
        this.frameAnimations = GraphicsUtil.readFrameTable(data);
        // Starts the frame on animation 0 with idx 0, so the frame animation plays from its first
        // frame.
        startAnimation(this.frameAnimState, this.frameAnimations[0], 0);
    }

    /**
     * Resets the frame index to 0 and copies the second value of the table's first row into
     * dst[1]. For example, a table whose first row is {4, 6} gives dst = {0, 6, idx}.
     */
    public static void startAnimation(short[] dst, short[][] table, int idx) {
        dst[0] = 0;
        dst[1] = table[dst[0]][1];
        dst[2] = (short) idx;
    }

    /** Reads a resource prefixed with its length as a short. */
    public final byte[] readData(String path) {
        byte[] data = null;
        DataInputStream in = null;
        try {
            in = new DataInputStream(this.getClass().getResourceAsStream(path));

            // The first two bytes are read as a signed big-endian short. A length above 32767
            // comes out negative, and the array creation then throws.
            data = new byte[in.readShort()];
            in.read(data);
        } catch (Exception e) {
            // On any failure the method returns null, or an array that is only partly filled if
            // the failure came after the allocation. Callers then pass that result to
            // GraphicsUtil.
            e.printStackTrace();
        } finally {
            try {
                // Failures in close, including one on a stream that was never opened, are ignored.
                in.close();
            } catch (Exception e) {
            }
        }

        return data;
    }

    /**
     * Each element of set is an int[] whose [0] is the cache index and unit type. loadSet must
     * already have run for that index, or the tables are null. id also indexes actorAnimStates, so
     * initAnimStatesFromVector must have been given the same set.
     */
    public final Actor createActor(byte id, Vector set) {
        Actor a;
        (a = new Actor()).frameSizes = this.frameTileTables[((int[])set.elementAt(id))[0]];
        a.frameOffsets = this.frameSpriteTables[((int[])set.elementAt(id))[0]];
        a.animTable = this.animationTables[((int[])set.elementAt(id))[0]];
        a.sprite = this.frameImages[((int[])set.elementAt(id))[0]];
        a.frameState = this.actorAnimStates[id];
        // The same element [0] picks the cached tables and becomes unitType. For unitType 2, level
        // comes from heroLevels[2] and treasureLevel from heroLevels[10].
        a.unitType = (byte)((int[])set.elementAt(id))[0];
        a.level = this.game.resources.heroLevels[a.unitType];
        a.treasureLevel = this.game.resources.heroLevels[a.unitType + 8];
        a.exp = this.heroStatus[a.unitType];
        // refreshStats runs only after level and exp are set, since it works from the actor's
        // current fields together with the three arrays.
        a.refreshStats(this.skillValues, this.heroStatus, this.heroEquipment);
        a.flags = 0;
        return a;
    }

    /**
     * Each row of set uses [2] as the cache id, [7] as a signed animation set and [8] as the
     * phase. Build the states with initAnimStatesFromArray on the same array first. This builder
     * sets no unitType or stats.
     */
    public final Actor createActorFromTable(byte id, byte[][] set) {
        Actor a;
        (a = new Actor()).frameSizes = this.frameTileTables[set[id][2]];
        a.frameOffsets = this.frameSpriteTables[set[id][2]];
        a.animTable = this.animationTables[set[id][2]];
        a.sprite = this.frameImages[set[id][2]];
        a.frameState = this.actorAnimStates[id];
        // A negative [7] still selects animation set |[7]|; the sign only changes the idx stored
        // in the animation state.
        a.animSet = Math.abs(set[id][7]);
        a.animPhase = set[id][8];
        a.flags = 0;
        return a;
    }

    public final Actor createActorWithStats(byte id, Vector set) {
        Actor a;
        (a = new Actor()).unitType = (byte)((int[])set.elementAt(id))[0];
        a.frameSizes = this.frameTileTables[((int[])set.elementAt(id))[0]];
        a.frameOffsets = this.frameSpriteTables[((int[])set.elementAt(id))[0]];
        a.animTable = this.animationTables[((int[])set.elementAt(id))[0]];
        a.sprite = this.frameImages[((int[])set.elementAt(id))[0]];
        a.frameState = this.actorAnimStates[id];
        a.flags = 0;
        // Elements [1], [2] and [3] of the set entry give the start position and the level.
        a.posX = ((int[])set.elementAt(id))[1];
        a.posY = ((int[])set.elementAt(id))[2];
        a.level = ((int[])set.elementAt(id))[3];
        // Only unit types 0 to 3 take a treasure level from heroLevels; other types keep the Actor
        // default.
        if (a.unitType < 4) {
            a.treasureLevel = this.game.resources.heroLevels[a.unitType + 8];
        }

        a.exp = 0;
        a.refreshStats(this.skillValues, this.heroStatus, this.heroEquipment);
        // exp is reset to 0 and stats, status and buffs are rebuilt, so the actor always starts in
        // a fresh state whatever the shared arrays held before.
        a.clearStatus();
        a.clearBuffs();
        return a;
    }

    public final void loadSet(int id, String path) {
        // frameImages[id] is the cache check, so a loaded set is never read twice. For example,
        // loadSet(5, "role") reads "/role/5.data" and then "/role/5.png".
        if (this.frameImages[id] == null) {
            byte[] data = this.readData("/" + path + "/" + id + ".data");
            GraphicsUtil.readPos = 0;
            this.frameTileTables[id] = GraphicsUtil.readShortMatrix(data);
            this.frameSpriteTables[id] = GraphicsUtil.readFrameTable(data);
            this.animationTables[id] = GraphicsUtil.readFrameTable(data);
            this.frameImages[id] = GraphicsUtil.loadImage("/" + path + "/" + id + ".png");
        }
    }

    public final void loadSetWithNames(int id, String path, byte[] names) {
        if (this.frameImages[id] == null) {
            System.out.println("address:" + path);
            System.out.println("id:" + id);
            byte[] data = this.readData("/" + path + "/" + id + ".data");
            GraphicsUtil.readPos = 0;
            this.frameTileTables[id] = GraphicsUtil.readShortMatrix(data);
            this.frameSpriteTables[id] = GraphicsUtil.readFrameTable(data);
            this.animationTables[id] = GraphicsUtil.readFrameTable(data);
            // Unlike loadSet, the image file is named by names[id], while the data file still uses
            // the numeric id.
            this.frameImages[id] = GraphicsUtil.loadImage("/" + path + "/" + names[id] + ".png");
        }
    }

    public final void initAnimStatesFromVector(Vector set) {
        this.actorAnimStates = new short[set.size()][3];
        int i = set.size() - 1;

        while(true) {
            if (i < 0) {
                return;
            }

            // Walks from the last entry to the first. Each actor starts on animation 0 of its set,
            // with idx 0.
            startAnimation(this.actorAnimStates[i], this.animationTables[((int[])set.elementAt(i))[0]][0], 0);
            --i;
        }
    }

    public final void initAnimStatesFromArray(byte[][] set) {
        this.actorAnimStates = new short[set.length][3];
        int i = set.length - 1;

        while(true) {
            if (i < 0) {
                return;
            }

            // A negative [7] gives idx 1, and a zero or positive one gives 0. For example, [7] =
            // -3 starts animation 3 with dst[2] = 1.
            int flag = set[i][7] >= 0 ? 0 : 1;
            startAnimation(this.actorAnimStates[i], this.animationTables[set[i][2]][Math.abs(set[i][7])], flag);
            --i;
        }
    }

    public static void clearCache() {
        // After this runs, every loadSet call reloads its files, because frameImages[id] is null
        // again.
        for(int i = 0; i < 71; ++i) {
            frameTileTables[i] = null;
            frameSpriteTables[i] = null;
            animationTables[i] = null;
            frameImages[i] = null;
        }

    }

    /** Skips the length-prefixed entries before nodeIndex and reads that entry. */
    public final byte[] readDataEntry(String path, int nodeIndex) {
        byte[] data = null;
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/" + path));
            // The file starts with one count byte, then entries that each begin with a short
            // length.
            byte nodeCount = in.readByte();

            int i;
            // For nodeIndex 2, the loop skips two entries before reading the third. The counter is
            // compared as a byte.
            for(i = 0; (byte)i < nodeIndex; ++i) {
                int len = in.readShort();
                in.skip((long)len);
            }

            data = new byte[in.readShort()];
            in.read(data);
            in.close();
        } catch (Exception e) {
        }

        // Any exception is swallowed, and null comes back.
        return data;
    }

    public final void loadMenu(int id) {
        byte[] data;
        // Both sources are parsed the same way: a tile matrix, then layers, then a third table
        // that is not stored.
        if (id == 0) {
            data = this.readData("/war/0.data");
        } else {
            data = this.readData("/img/ui/menu.data");
        }

        GraphicsUtil.readPos = 0;
        this.menuTiles = GraphicsUtil.readShortMatrix(data);
        this.menuLayers = GraphicsUtil.readFrameTable(data);
        GraphicsUtil.readFrameTable(data);
    }

    /**
     * Drops the menu references so the memory can be reclaimed; loadMenu has to run again before
     * menuTiles or menuLayers are used.
     */
    public final void releaseMenu() {
        this.screenImages = null;
        this.menuTiles = null;
        this.menuLayers = null;
    }

    public static void loadFaces(byte kind) {
        switch (kind) {
            case 0:
                // Kind 0 fills all four slots, from "/img/face/__0.png" to "__3.png"; other kinds
                // do nothing.
                int count = faceImages.length;
                for (byte i = 0; i < count; i++) {
                    faceImages[i] = GraphicsUtil.loadImage("/img/face/__" + i + ".png");
                }
                break;
        }

    }

    public static String bytesToString(byte[] bytes) {
        String str = null;
        // Uses the platform's default charset, unlike decodeUtf8, which always decodes as UTF-8.
        str = new String(bytes);
        return str;
    }

    private static String decodeUtf8(byte[] bytes) {
        String str = "";

        // If the charset is rejected, the stack trace is printed and the initial "" is returned.
        try {
            str = new String(bytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }
}
