package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map screen (MainCanvas.playScreen): states 9 and 11-19.
 */
public final class BattleStage extends BaseScreen {
    /** Music track per map id. */
    public static byte[] trackIds = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2};
    /** The current map id. */
    public byte mapId;
    /** The party's map actors, built from lists[6]; [0] leads. */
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
    public RecordStorage storage = new RecordStorage();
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
    public byte[] flashTimer;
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
    public static String[] mapRoomNames = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "吕家村", "后山"};
    /** Screen offset of the map in pixels; BattleScreen draws the leader at it plus partyPos[0]. */
    public int originX;
    public int originY;
    /** Allies plus enemies in the battle roster; BattleScreen sets it when it lays out the units. */
    public byte totalCount;
    /** Snapshot that restoreFrom(..) puts back after a battle ends. */
    public byte[] mapSnapshot;
    /** Flat damage added to every enemy hit; above 0 a lost battle still goes on (state 22). */
    public int baseDamage;
    /** Set to 30 when a battle returns to the map (state 11). */
    public int encounterCooldown;
    /** Set with state 0 when the lost-battle menu opens. */
    public boolean forceReturn;
    /** Enemies only use plain attacks on random targets. */
    public boolean plainEnemyAttacks;

    /** Maps the event pack, the tables by map id and the save hold. */
    public static final int MAP_COUNT = 16;
    /** Map tiles are 20 pixels; a tile with its low bit set is not passable. */
    private static final int TILE = 20;
    private static final int[] tileColors = {0x4a8c3a, 0x6b4a2a, 0xc8b070, 0x404040};
    /** Map rows read from /map/<id>.data: {flyable}, and the monsters: [0] types, [1] {min, max level}. */
    public byte[] mapInfo;
    public byte[][] monsters;
    /** Pixel position of each NPC while a script walks it; otherwise its tile times 20. */
    public int[][] npcPos;
    private boolean[] npcMoving;
    /** Where each follower heads during the leader's step. */
    private int[][] followTarget;
    /** A script effect (showEffect): kind, tile and frames shown. */
    private int effectKind;
    private int effectX;
    private int effectY;
    private int effectTick;

    public BattleStage(MainCanvas mainCanvas) {
        game = mainCanvas;
        stepTable = new byte[][][] {{{0, 0}, {0, -5}, {0, 5}, {-5, 0}, {5, 0}}, {{0, 0}, {0, -10}, {0, 10}, {-10, 0}, {10, 0}}};
        screenEffect = new byte[1];
        flashTimer = new byte[1];
        direction = -100;
        walkMode = -1;
        moveDelay = 4;
        moveTick = 4;
        talkTarget = -1;
    }

    public final void update() {
        switch (game.state) {
        case 14:
            // A first run, or the old save deleted: the title menu offers a new game.
            game.setState(5);
            break;
        case 18:
            // A new game (or the story restarted by opcode 57) at nextMap, nextX, nextY, nextDir.
            newGame();
            enterMap();
            game.setState(11);
            break;
        case 19:
            // Transfer of opcode 41: the party keeps everything, only the map changes.
            enterMap();
            game.setState(11);
            break;
        case 15:
            // Continue: the saved game, or a new one when there is none.
            if (!load()) {
                newGame();
                nextMap = 14;
                nextX = 3;
                nextY = 7;
                nextDir = 4;
            }
            enterMap();
            game.setState(11);
            break;
        case 11:
        case 12:
            play();
            break;
        }
    }

    /** One frame on the map: scripts, the leader's step and the followers, NPC walks, the camera. */
    private void play() {
        if (actors == null) {
            rebuildAfterBattle();
        }
        if (encounterCooldown > 0) {
            encounterCooldown--;
        }
        if (npcData != null) {
            for (int i = 0; i < npcData.length; i++) {
                if (!npcMoving[i]) {
                    npcPos[i][0] = npcData[i][0] * TILE;
                    npcPos[i][1] = npcData[i][1] * TILE;
                }
            }
        }
        // Scripts go on after the ending (opcode 57 leaves it); only battles stop (opcode 7).
        if (events != null) {
            events.update();
        }
        // Nobody answered the talk: the leader is free again.
        if (state == 4) {
            state = 0;
            talkTarget = -1;
        }
        if (game.state != 11 && game.state != 12) {
            return;
        }
        if (moveTick < moveDelay) {
            stepFrame();
        } else if (game.state == 11 && state == 0 && !ending && game.overlay.caption == null) {
            int dir = keyDirection(keyCode);
            if (dir > 0) {
                face(dir);
                int tx = partyPos[0][0] / TILE + stepTable[0][dir][0] / 5;
                int ty = partyPos[0][1] / TILE + stepTable[0][dir][1] / 5;
                if (passable(tx, ty)) {
                    walk(stepTable[rideMode][dir][0], stepTable[rideMode][dir][1]);
                    stepFrame();
                }
            } else {
                setLeaderAnim(facing[0][0], false);
            }
        }
        if (state != 2 || autoWalk == 1) {
            cameraX = approach(cameraX, cameraFor(partyPos[0][0], mapWidth, 176), 10, false);
            cameraY = approach(cameraY, cameraFor(partyPos[0][1], mapHeight, 208), 10, false);
        }
        originX = -cameraX;
        originY = -cameraY;
    }

    private static int keyDirection(int key) {
        if (MainCanvas.isUpKey(key)) return 1;
        if (MainCanvas.isDownKey(key)) return 2;
        if (MainCanvas.isLeftKey(key)) return 3;
        if (MainCanvas.isRightKey(key)) return 4;
        return -100;
    }

    /** The camera for a leader at pixel: centerOn counted in pixels (8 tiles across, 10 down). */
    private static int cameraFor(int pixel, int tiles, int view) {
        int viewTiles = view == 176 ? 8 : 10;
        return centerOn(pixel, tiles * TILE, viewTiles * TILE, viewTiles / 2 * TILE, view, 1);
    }

    /** One frame of the leader's step; the followers close up behind. */
    private void stepFrame() {
        partyPos[0][0] += moveX;
        partyPos[0][1] += moveY;
        int speed = Math.max(Math.abs(moveX), Math.abs(moveY));
        for (int i = 1; i < partyPos.length; i++) {
            partyPos[i][0] = approach(partyPos[i][0], followTarget[i][0], speed, false);
            partyPos[i][1] = approach(partyPos[i][1], followTarget[i][1], speed, false);
        }
        moveTick++;
        if (moveTick >= moveDelay) {
            for (int i = 1; i < partyPos.length; i++) {
                partyPos[i][0] = followTarget[i][0];
                partyPos[i][1] = followTarget[i][1];
            }
            moveX = 0;
            moveY = 0;
            stepDone();
        }
    }

    /** After a whole step: the random encounter count. */
    private void stepDone() {
        if (encounterTimer > 0 && rideMode == 0 && encounterCooldown <= 0 && state == 0 && monsters != null && monsters.length > 1 && monsters[0].length > 0) {
            encounterTimer -= GraphicsUtil.randomRange(200, 600);
            if (encounterTimer <= 0) {
                encounterTimer = 5000;
                randomBattle();
            }
        }
    }

    /** Whether the leader may enter tile (x, y): inside the map, not a wall (unless flying), no NPC or object. */
    private boolean passable(int x, int y) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return false;
        }
        if (rideMode == 1) {
            return true;
        }
        if (tileLayer == null || (tileLayer[y][x] & 1) != 0) {
            return false;
        }
        return actorAt(npcData, x, y) < 0 && actorAt(objectData, x, y) < 0;
    }

    private static int actorAt(byte[][] rows, int x, int y) {
        if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
                if (rows[i][4] == 0 && rows[i][0] == x && rows[i][1] == y) {
                    return i;
                }
            }
        }
        return -1;
    }

    public final void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (game.state != 11 && game.state != 12 || partyPos == null) {
            return;
        }
        if (bgLoaded && tileLayer != null) {
            int x0 = Math.max(0, cameraX / TILE);
            int y0 = Math.max(0, cameraY / TILE);
            for (int y = y0; y < mapHeight && y * TILE - cameraY < 208; y++) {
                for (int x = x0; x < mapWidth && x * TILE - cameraX < 176; x++) {
                    g.setColor(tileColors[tileLayer[y][x] & 3]);
                    g.fillRect(x * TILE - cameraX, y * TILE - cameraY, TILE, TILE);
                }
            }
        }
        drawRows(g, objectData, objects, null);
        drawRows(g, npcData, npcs, npcPos);
        if (actors != null) {
            // Followers show only on foot.
            for (int i = (mountState == 0 ? actors.length - 1 : 0); i >= 0; i--) {
                if (i < partyPos.length) {
                    actors[i].setPosition(originX + partyPos[i][0] + TILE / 2, originY + partyPos[i][1] + TILE - 1);
                    actors[i].drawAnimated(g);
                }
            }
        }
        if (effectTick > 0) {
            g.setColor(0xffffff);
            g.drawArc(originX + effectX * TILE + 10 - effectTick * 2, originY + effectY * TILE + 10 - effectTick * 2, effectTick * 4, effectTick * 4, 0, 360);
        }
        if (sceneActive) {
            g.setColor(0xc0c0ff);
            for (int i = 0; i < 20; i++) {
                int x = GraphicsUtil.randomRange(0, 175);
                int y = GraphicsUtil.randomRange(0, 207);
                g.drawLine(x, y, x - sceneMode, y + 6);
            }
        }
        if (shade) {
            g.setColor(0);
            for (int y = 0; y < 208; y += 2) {
                g.drawLine(0, y, 175, y);
            }
        }
        drawCurtain(g);
        if (flashTimer[0] > 0) {
            flashTimer[0]--;
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
        }
        if (screenEffect[0] == 4) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
        }
        if (cutscene && game.resources.portrait != null) {
            g.drawImage(game.resources.portrait, 88, 104, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (state == 0 && game.overlay.caption == null && game.resources.softKeyImages != null) {
            game.resources.drawSoftKeys(g, 0);
        }
    }

    private void drawRows(Graphics g, byte[][] rows, Actor[] list, int[][] pos) {
        if (rows == null || list == null) {
            return;
        }
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][4] == 0 && list[i] != null) {
                int x = pos == null ? rows[i][0] * TILE : pos[i][0];
                int y = pos == null ? rows[i][1] * TILE : pos[i][1];
                list[i].setPosition(originX + x + TILE / 2, originY + y + TILE - 1);
                list[i].drawIfLoaded(g);
            }
        }
    }

    /** Letterbox bars: types 6..9 close from the sides, the others from top and bottom. */
    private void drawCurtain(Graphics g) {
        if (!curtainOn && curtainPos == 0) {
            return;
        }
        g.setColor(0);
        if (curtainType >= 6 && curtainType <= 9) {
            int w = (curtainWidth - curtainPos) * 88 / 120;
            g.fillRect(0, 0, w, 208);
            g.fillRect(176 - w, 0, w, 208);
        } else {
            int h = curtainHeight - curtainPos;
            g.fillRect(0, 0, 176, h);
            g.fillRect(0, 208 - h, 176, h);
        }
    }

    public final void logic() {
        if (game.state == 12) {
            // "Restore HP?" of opcode 66: yes fills every hero's HP, both answers go on.
            if (game.overlay.caption != null && GraphicsUtil.animationEnded && (MainCanvas.isActionKey(keyCode) || keyCode == -7)) {
                if (keyCode != -7) {
                    for (int t = 0; t < 4; t++) {
                        game.resources.heroStatus[t + 4] = -1;
                    }
                    for (int i = 0; actors != null && i < actors.length; i++) {
                        actors[i].refreshStats(game.resources.skillValues, game.resources.heroStatus, game.resources.heroEquipment);
                    }
                }
                game.overlay.caption = null;
                confirmed = true;
                game.state = 11;
                clearKey();
            }
            return;
        }
        if (game.state != 11 || partyPos == null) {
            return;
        }
        if (game.overlay.caption != null) {
            dialogKeys();
            return;
        }
        if (state != 0 || ending || moveTick < moveDelay || keyCode == -100) {
            return;
        }
        if (keyCode == -6) {
            clearKey();
            game.setState(8);
        } else if (keyCode == -7) {
            clearKey();
            game.giftShopScreen.saveState();
            game.giftShopScreen.menuState = 0;
            game.resources.menuPage = 0;
            game.resources.returnState = game.state;
            game.setState(45);
        } else if (MainCanvas.isActionKey(keyCode)) {
            clearKey();
            int x = partyPos[0][0] / TILE + stepTable[0][facing[0][0]][0] / 5;
            int y = partyPos[0][1] / TILE + stepTable[0][facing[0][0]][1] / 5;
            int npc = actorAt(npcData, x, y);
            if (npc >= 0) {
                state = 4;
                talkTarget = (byte) npc;
            }
        } else if (keyCode == Canvas.KEY_NUM0) {
            clearKey();
            game.setState(10);
            game.miniMap.mode = 1;
            game.miniMap.targetRoom = mapId;
        } else if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3) {
            int next = keyCode == Canvas.KEY_NUM1 ? 43 : 44;
            clearKey();
            game.setState(next);
            game.missionPanel.mode = 1;
        } else if (keyCode == Canvas.KEY_NUM7) {
            clearKey();
            toggleCrane();
        } else if (keyCode == Canvas.KEY_NUM9) {
            clearKey();
            nextLeader();
        }
    }

    /** Keys while a dialog shows: page on, pick an option, close it and free the script. */
    private void dialogKeys() {
        TextPanel p = game.overlay;
        boolean close = false;
        if (p.options != null) {
            if (MainCanvas.isUpKey(keyCode)) {
                game.resources.selectedIndex = (byte) ((game.resources.selectedIndex + p.options.length - 1) % p.options.length);
            } else if (MainCanvas.isDownKey(keyCode)) {
                game.resources.selectedIndex = (byte) ((game.resources.selectedIndex + 1) % p.options.length);
            } else if (MainCanvas.isActionKey(keyCode)) {
                close = true;
            }
        } else if (MainCanvas.isActionKey(keyCode) || keyCode == Canvas.KEY_NUM0) {
            if (p.type == 2) {
                close = GraphicsUtil.animationEnded;
            } else {
                close = p.finished || p.scrollForward();
            }
        }
        clearKey();
        if (close) {
            p.caption = null;
            if (state == 1 || state == 3 || state == 5 || state == 6 || state == 7) {
                state = 0;
            }
        }
    }

    private void toggleCrane() {
        if (mountState == 2) {
            int x = partyPos[0][0] / TILE;
            int y = partyPos[0][1] / TILE;
            rideMode = 0;
            if (!passable(x, y)) {
                rideMode = 1;
                return;
            }
            mountState = 0;
            int hero = ((int[]) game.resources.lists[6].elementAt(0))[0];
            game.resources.loadSet(hero, "npc");
            setActorSprite(0, hero);
            resetParty(false, partyPos.length);
        } else if (canMount() && mapInfo != null && mapInfo[0] != 0) {
            mountState = 2;
            game.resources.loadSet(5, "npc");
            setActorSprite(0, 5);
            rideMode = 1;
        }
    }

    /** Key 9: the next hero in the party leads. */
    private void nextLeader() {
        Vector party = game.resources.lists[6];
        if (party.size() < 2 || mountState != 0) {
            return;
        }
        Object first = party.elementAt(0);
        party.removeElementAt(0);
        party.addElement(first);
        buildParty();
        resetParty(false, party.size());
    }

    /** Fresh game data: hero 0 alone at level 1 with full HP, nothing carried, no quest, no map visited. */
    private void newGame() {
        StageResources s = game.resources;
        s.heroLevels = new byte[16];
        s.heroStatus = new short[16];
        s.skillLevels = new byte[60];
        s.skillPoints = new short[8];
        s.skillRequiredLevels = new byte[60];
        s.skillValues = new short[4 * 28];
        s.heroEquipment = new byte[16];
        s.levelData = new byte[16];
        s.scriptData = new byte[16];
        byte[] costs = {3, 6, 6, 11, 11, 18, 18, 18, 25, 25, 31, 31, 39, 47, 55};
        for (int t = 0; t < 4; t++) {
            s.heroLevels[t] = 1;
            s.heroLevels[4 + t] = 1;
            s.heroLevels[8 + t] = 1;
            s.heroLevels[12 + t] = 1;
            s.heroStatus[t + 4] = -1;
            s.heroStatus[t + 12] = 1;
            s.skillLevels[t * 15] = 1;
            s.heroEquipment[t * 4] = (byte) (t + 1);
            System.arraycopy(costs, 0, s.skillRequiredLevels, t * 15, 15);
            for (int k = 0; k < 4; k++) {
                GameConfig.permanentBonuses[t][k] = 0;
            }
        }
        for (int i = 0; i < 7; i++) {
            s.lists[i].removeAllElements();
        }
        s.lists[6].addElement(new int[] {0, 0});
        s.storyIndex = 0;
        s.money = 10000;
        eventFlags = new byte[MAP_COUNT * 2];
        events = new EventScript(this);
        events.savedEventPos = new short[MAP_COUNT][];
        mountState = 0;
        rideMode = 0;
        encounterTimer = 0;
        ending = false;
        storage.loadState();
    }

    /** Enters nextMap at (nextX, nextY) facing nextDir: map data, party, NPCs and the map's scripts. */
    private void enterMap() {
        mapId = nextMap;
        loadMap(mapId);
        int n = game.resources.lists[6].size();
        partyPos = new int[n][2];
        followTarget = new int[n][2];
        facing = new byte[n][1];
        partyPos[0][0] = nextX * TILE;
        partyPos[0][1] = nextY * TILE;
        buildParty();
        facing[0][0] = nextDir;
        resetParty(false, n);
        buildNpcs();
        short[][] saved = events == null ? new short[MAP_COUNT][] : events.savedEventPos;
        events = new EventScript(this);
        events.savedEventPos = saved;
        events.load();
        eventFlags[mapId * 2] = 1;
        state = 0;
        talkTarget = -1;
        autoWalk = 0;
        curtainOn = false;
        curtainPos = 0;
        shade = false;
        cutscene = false;
        sceneActive = false;
        cameraX = cameraFor(partyPos[0][0], mapWidth, 176);
        cameraY = cameraFor(partyPos[0][1], mapHeight, 208);
        originX = -cameraX;
        originY = -cameraY;
        clearKey();
        if (GameConfig.musicOn) {
            game.sound.playTrack(trackIds[mapId]);
        }
    }

    /** Reads /map/<id>.data: tiles, {flyable}, NPC rows, object rows, speaker names, monsters. */
    private void loadMap(int id) {
        byte[] data = game.resources.readData("/map/" + id + ".data");
        GraphicsUtil.readPos = 0;
        tileLayer = GraphicsUtil.readByteMatrix(data);
        mapInfo = GraphicsUtil.readByteMatrix(data)[0];
        npcData = GraphicsUtil.readByteMatrix(data);
        objectData = GraphicsUtil.readByteMatrix(data);
        npcNames = GraphicsUtil.readStringArray(data);
        monsters = GraphicsUtil.readByteMatrix(data);
        mapHeight = tileLayer.length;
        mapWidth = tileLayer[0].length;
        bgLoaded = true;
    }

    /** The party's map actors from lists[6], [0] the leader (on the crane while flying). */
    private void buildParty() {
        StageResources s = game.resources;
        int n = s.lists[6].size();
        for (int i = 0; i < n; i++) {
            s.loadSet(((int[]) s.lists[6].elementAt(i))[0], "npc");
        }
        s.initAnimStatesFromVector(s.lists[6]);
        actors = new Actor[n];
        for (byte i = 0; i < n; i++) {
            actors[i] = s.createActor(i, s.lists[6]);
        }
        if (mountState == 2) {
            s.loadSet(5, "npc");
            setActorSprite(0, 5);
        }
        if (facing != null && facing.length == n) {
            for (int i = 0; i < n; i++) {
                setAnim(actors[i], facing[i][0], false);
            }
        }
    }

    /** NPC and object actors of the map, and the script slots: NPCs first, then objects (kind 2). */
    private void buildNpcs() {
        StageResources s = game.resources;
        int npcCount = npcData.length;
        int objectCount = objectData.length;
        for (int i = 0; i < npcCount; i++) {
            s.loadSet(npcData[i][2], "npc");
        }
        for (int i = 0; i < objectCount; i++) {
            s.loadSet(objectData[i][2], "npc");
        }
        npcs = new Actor[npcCount];
        if (npcCount > 0) {
            s.initAnimStatesFromArray(npcData);
            for (byte i = 0; i < npcCount; i++) {
                npcs[i] = s.createActorFromTable(i, npcData);
                npcs[i].setDirection(npcData[i][7] < 0 ? 1 : 0);
            }
        }
        objects = new Actor[objectCount];
        if (objectCount > 0) {
            s.initAnimStatesFromArray(objectData);
            for (byte i = 0; i < objectCount; i++) {
                objects[i] = s.createActorFromTable(i, objectData);
            }
        }
        actorSlots = new byte[npcCount + objectCount];
        for (int i = 0; i < npcCount; i++) {
            actorSlots[i] = (byte) i;
        }
        for (int i = 0; i < objectCount; i++) {
            actorSlots[npcCount + i] = (byte) (0x80 | i);
        }
        actorAnim = new byte[npcCount][1];
        npcPos = new int[npcCount][2];
        npcMoving = new boolean[npcCount];
    }

    /** After a battle emptied the sprite cache: the party and the map's sprite sets come back. */
    private void rebuildAfterBattle() {
        if (npcData != null) {
            for (int i = 0; i < npcData.length; i++) {
                game.resources.loadSet(npcData[i][2], "npc");
            }
            for (int i = 0; i < objectData.length; i++) {
                game.resources.loadSet(objectData[i][2], "npc");
            }
        }
        int n = game.resources.lists[6].size();
        if (partyPos == null || partyPos.length != n) {
            resetParty(false, n);
        }
        buildParty();
    }

    /** Leader's animation: standing or walking toward dir. */
    private void setLeaderAnim(int dir, boolean walking) {
        if (actors != null && actors.length > 0) {
            setAnim(actors[0], dir, walking);
        }
    }

    /** Sets 0 up, 1 down, 2 side (mirrored for right), plus 3 while walking. */
    private static void setAnim(Actor a, int dir, boolean walking) {
        if (dir < 1 || dir > 4 || a.animTable == null) {
            return;
        }
        int set = (dir == 1 ? 0 : dir == 2 ? 1 : 2) + (walking ? 3 : 0);
        if (set >= a.animTable.length) {
            set = 0;
        }
        int mirror = dir == 4 ? 1 : 0;
        if (a.animSet != set || a.frameState[2] != mirror) {
            a.animSet = set;
            StageResources.startAnimation(a.frameState, a.animTable[set], mirror);
        }
    }

    /** Saves the game. */
    public final void save() {
        try {
            StageResources s = game.resources;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record 2 leads with the map id, so its first byte is no longer -1.
            out.writeByte(mapId);
            out.writeByte(partyPos[0][0] / TILE);
            out.writeByte(partyPos[0][1] / TILE);
            out.writeByte(facing[0][0]);
            out.writeByte(s.storyIndex);
            out.writeInt(s.money);
            out.writeByte(mountState);
            out.writeByte(rideMode);
            out.writeInt(encounterTimer);
            writeList(out, s.lists[6]);
            out.flush();
            storage.accessBaxianRecord(2, bytes.toByteArray(), 2);

            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            writeBytes(out, s.heroLevels);
            writeShorts(out, s.heroStatus);
            writeShorts(out, s.skillPoints);
            writeBytes(out, s.heroEquipment);
            for (int t = 0; t < 4; t++) {
                writeShorts(out, GameConfig.permanentBonuses[t]);
            }
            out.flush();
            storage.accessBaxianRecord(3, bytes.toByteArray(), 2);

            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            writeList(out, s.lists[0]);
            writeList(out, s.lists[1]);
            writeList(out, s.lists[2]);
            writeList(out, s.lists[5]);
            out.flush();
            storage.accessBaxianRecord(4, bytes.toByteArray(), 2);

            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            writeBytes(out, eventFlags);
            out.writeByte(MAP_COUNT);
            for (int m = 0; m < MAP_COUNT; m++) {
                if (events.savedEventPos[m] == null) {
                    out.writeShort(-1);
                } else {
                    writeShorts(out, events.savedEventPos[m]);
                }
            }
            out.flush();
            storage.accessBaxianRecord(5, bytes.toByteArray(), 2);
            storage.accessBaxianRecord(7, s.levelData, 2);
            storage.accessBaxianRecord(8, s.scriptData, 2);
            storage.accessBaxianRecord(0, null, 4);

            storage.accessGeniusRecord(1, s.skillLevels, 2);
            storage.accessGeniusRecord(2, s.skillRequiredLevels, 2);
            storage.accessGeniusRecord(3, GraphicsUtil.toByteArray(s.skillValues), 2);
            storage.accessGeniusRecord(0, null, 4);
            storage.saveState();
            game.startScreen.isNewGame = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads back what save() wrote; false when there is no save. */
    private boolean load() {
        try {
            StageResources s = game.resources;
            byte[] main = storage.accessBaxianRecord(2, null, 1);
            if (main == null || main[0] == -1) {
                storage.accessBaxianRecord(0, null, 4);
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(main));
            nextMap = in.readByte();
            nextX = in.readByte();
            nextY = in.readByte();
            nextDir = in.readByte();
            s.storyIndex = in.readByte();
            s.money = in.readInt();
            mountState = in.readByte();
            rideMode = in.readByte();
            encounterTimer = in.readInt();
            readList(in, s.lists[6]);

            in = new DataInputStream(new ByteArrayInputStream(storage.accessBaxianRecord(3, null, 1)));
            s.heroLevels = readBytes(in);
            s.heroStatus = readShorts(in);
            s.skillPoints = readShorts(in);
            s.heroEquipment = readBytes(in);
            for (int t = 0; t < 4; t++) {
                GameConfig.permanentBonuses[t] = readShorts(in);
            }

            in = new DataInputStream(new ByteArrayInputStream(storage.accessBaxianRecord(4, null, 1)));
            readList(in, s.lists[0]);
            readList(in, s.lists[1]);
            readList(in, s.lists[2]);
            readList(in, s.lists[5]);

            in = new DataInputStream(new ByteArrayInputStream(storage.accessBaxianRecord(5, null, 1)));
            eventFlags = readBytes(in);
            short[][] saved = new short[MAP_COUNT][];
            int maps = in.readByte();
            for (int m = 0; m < maps; m++) {
                saved[m] = readShorts(in);
            }
            s.levelData = storage.accessBaxianRecord(7, null, 1);
            s.scriptData = storage.accessBaxianRecord(8, null, 1);
            storage.accessBaxianRecord(0, null, 4);

            s.skillLevels = storage.accessGeniusRecord(1, null, 1);
            s.skillRequiredLevels = storage.accessGeniusRecord(2, null, 1);
            s.skillValues = GraphicsUtil.readShortArray(storage.accessGeniusRecord(3, null, 1));
            storage.accessGeniusRecord(0, null, 4);
            storage.loadState();
            events = new EventScript(this);
            events.savedEventPos = saved;
            ending = false;
            s.lists[3].removeAllElements();
            s.lists[4].removeAllElements();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            storage.accessBaxianRecord(0, null, 4);
            return false;
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws java.io.IOException {
        out.writeShort(b.length);
        out.write(b);
    }

    private static void writeShorts(DataOutputStream out, short[] v) throws java.io.IOException {
        out.writeShort(v.length);
        for (int i = 0; i < v.length; i++) {
            out.writeShort(v[i]);
        }
    }

    /** A list of int[] entries of two values: {key, count} or {hero, flag}. */
    private static void writeList(DataOutputStream out, Vector list) throws java.io.IOException {
        out.writeShort(list.size());
        for (int i = 0; i < list.size(); i++) {
            int[] e = (int[]) list.elementAt(i);
            out.writeShort(e[0]);
            out.writeShort(e[1]);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws java.io.IOException {
        byte[] b = new byte[in.readShort()];
        in.readFully(b);
        return b;
    }

    private static short[] readShorts(DataInputStream in) throws java.io.IOException {
        int n = in.readShort();
        if (n < 0) {
            return null;
        }
        short[] v = new short[n];
        for (int i = 0; i < n; i++) {
            v[i] = in.readShort();
        }
        return v;
    }

    private static void readList(DataInputStream in, Vector list) throws java.io.IOException {
        list.removeAllElements();
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            list.addElement(new int[] {in.readShort(), in.readShort()});
        }
    }

    /** Called after a battle ends, before restoreFrom(mapSnapshot): the map takes over again. */
    public static void resumeAfterBattle() {
        BattleStage stage = game.playScreen;
        stage.stopWalking();
        stage.state = 0;
        stage.talkTarget = -1;
    }

    /** Puts back the map state kept in data: the map, the leader's tile and facing; sprites reload. */
    public final void restoreFrom(byte[] data) {
        if (data == null || data[0] != mapId) {
            return;
        }
        partyPos[0][0] = data[1] * TILE;
        partyPos[0][1] = data[2] * TILE;
        facing[0][0] = data[3];
        rebuildAfterBattle();
        resetParty(false, partyPos.length);
    }

    /** The map state startBattle keeps: map id, leader tile and facing. */
    private byte[] snapshot() {
        return new byte[] {mapId, (byte) (partyPos[0][0] / TILE), (byte) (partyPos[0][1] / TILE), facing[0][0]};
    }

    /** Called after a won battle outside a scripted one (battleMode 0): the encounter count starts over. */
    public final void restartEncounterTimer() {
        if (encounterTimer > 0) {
            encounterTimer = 5000;
        }
    }

    /** Called when BattleScreen has built the battle's units (loading step 0). */
    public final void ensureSnapshot() {
        if (mapSnapshot == null) {
            mapSnapshot = snapshot();
        }
    }

    /** Stops the leader's walk: a step under way ends on the tile it was entering. */
    public final void stopWalking() {
        if (partyPos != null && moveTick < moveDelay) {
            int left = moveDelay - moveTick;
            partyPos[0][0] += moveX * left;
            partyPos[0][1] += moveY * left;
            for (int i = 1; i < partyPos.length; i++) {
                partyPos[i][0] = followTarget[i][0];
                partyPos[i][1] = followTarget[i][1];
            }
        }
        moveTick = moveDelay;
        moveX = 0;
        moveY = 0;
        direction = -100;
        clearKey();
        if (facing != null) {
            setLeaderAnim(facing[0][0], false);
        }
    }

    /** Clears the battle roster before a scripted battle fills it, and puts the fighting heroes (at most 3) first. */
    public final void prepareBattle() {
        stopWalking();
        StageResources s = game.resources;
        s.actors.removeAllElements();
        allyCount = 0;
        for (int i = 0; i < s.lists[6].size() && allyCount < 3; i++) {
            int[] e = (int[]) s.lists[6].elementAt(i);
            if (e[1] == 0 || (i == s.lists[6].size() - 1 && allyCount == 0)) {
                s.actors.addElement(new int[] {e[0], 0, 0, s.heroLevels[e[0]], 0});
                allyCount++;
            }
        }
        enemyCount = 0;
    }

    /** A random encounter with one to three of the map's own monsters. */
    private void randomBattle() {
        prepareBattle();
        int count = GraphicsUtil.randomRange(1, 3);
        for (int i = 0; i < count; i++) {
            int type = monsters[0][GraphicsUtil.randomRange(0, monsters[0].length - 1)];
            int level = GraphicsUtil.randomRange(monsters[1][0], monsters[1][1]);
            game.resources.actors.addElement(new int[] {type, 1, 2, level, 4});
        }
        enemyCount = (byte) count;
        battleMode = 0;
        state = 0;
        startBattle();
    }

    /** Starts the battle with the roster in StageResources.actors: BattleScreen loads it from state 29. */
    public static void startBattle() {
        BattleStage stage = game.playScreen;
        stage.mapSnapshot = stage.snapshot();
        stage.clearKey();
        // BattleScreen loads its own sets into the same cache slots.
        StageResources.clearCache();
        game.resources.stepCounter = 0;
        game.setState(29);
    }

    /** Moves actor (-1 = player) toward tile (x, y); true once it has arrived. */
    public final boolean moveActor(int actor, int x, int y, int mode, int speed, boolean party, int wait) {
        int step = speed <= 0 ? 2 : speed * 2;
        int tx = x * TILE;
        int ty = y * TILE;
        int[] p = actor < 0 ? partyPos[0] : npcPos[actor];
        if (actor >= 0) {
            npcMoving[actor] = true;
        }
        if (p[0] == tx && p[1] == ty) {
            if (actor < 0) {
                moveX = 0;
                moveY = 0;
                setLeaderAnim(facing[0][0], false);
            } else {
                npcMoving[actor] = false;
                npcData[actor][0] = (byte) x;
                npcData[actor][1] = (byte) y;
            }
            return true;
        }
        // Mode 0 goes along x first, any other mode along y first.
        int dir;
        if (p[1] == ty || (mode == 0 && p[0] != tx)) {
            dir = p[0] < tx ? 4 : 3;
        } else {
            dir = p[1] < ty ? 2 : 1;
        }
        int ox = p[0];
        int oy = p[1];
        if (dir >= 3) {
            p[0] = approach(p[0], tx, step, false);
        } else {
            p[1] = approach(p[1], ty, step, false);
        }
        if (actor < 0) {
            facing[0][0] = (byte) dir;
            setLeaderAnim(dir, true);
            moveX = p[0] - ox;
            moveY = p[1] - oy;
            if (party) {
                for (int i = 1; i < partyPos.length; i++) {
                    int[] ahead = partyPos[i - 1];
                    int[] me = partyPos[i];
                    if (Math.abs(ahead[0] - me[0]) + Math.abs(ahead[1] - me[1]) > TILE) {
                        if (me[0] != ahead[0]) {
                            me[0] = approach(me[0], ahead[0], step, false);
                        } else {
                            me[1] = approach(me[1], ahead[1], step, false);
                        }
                    }
                }
            }
        } else {
            npcs[actor].setDirection(dir == 4 ? 1 : 0);
        }
        return false;
    }

    /** Whether the party can mount here: no step under way and the followers closed up. */
    public final boolean canMount() {
        if (partyPos == null || moveTick < moveDelay) {
            return false;
        }
        for (int i = 1; i < partyPos.length; i++) {
            if (followTarget[i][0] != partyPos[i][0] || followTarget[i][1] != partyPos[i][1]) {
                return false;
            }
        }
        return true;
    }

    /** Gives actor (0 = leader) the sprite set loaded for id. */
    public final void setActorSprite(int actor, int id) {
        if (actors == null || actor >= actors.length) {
            return;
        }
        Actor a = actors[actor];
        a.setSprite(StageResources.frameImages[id], StageResources.frameTileTables[id], StageResources.frameSpriteTables[id], StageResources.animationTables[id]);
        if (a.animSet < 0 || a.animSet >= a.animTable.length) {
            a.animSet = 0;
        }
        StageResources.startAnimation(a.frameState, a.animTable[a.animSet], a.frameState[2]);
    }

    /** Turns the leader to dir. */
    public final void face(int dir) {
        if (dir < 1 || dir > 4) {
            return;
        }
        direction = dir;
        facing[0][0] = (byte) dir;
        setLeaderAnim(dir, moveTick < moveDelay);
    }

    /** Takes one step of (dx, dy) pixels per frame until the leader is on the next tile; the followers close up behind. */
    public final void walk(int dx, int dy) {
        int speed = Math.max(Math.abs(dx), Math.abs(dy));
        if (speed == 0) {
            return;
        }
        moveX = dx;
        moveY = dy;
        moveDelay = TILE / speed;
        moveTick = 0;
        for (int i = partyPos.length - 1; i >= 1; i--) {
            followTarget[i][0] = partyPos[i - 1][0];
            followTarget[i][1] = partyPos[i - 1][1];
            if (partyPos[i - 1][0] != partyPos[i][0] || partyPos[i - 1][1] != partyPos[i][1]) {
                facing[i][0] = (byte) (partyPos[i - 1][1] < partyPos[i][1] ? 1 : partyPos[i - 1][1] > partyPos[i][1] ? 2 : partyPos[i - 1][0] < partyPos[i][0] ? 3 : 4);
            }
            if (actors != null && i < actors.length) {
                setAnim(actors[i], facing[i][0], true);
            }
        }
        setLeaderAnim(facing[0][0], true);
    }

    /** Plays a script effect; sets events.phase nonzero when done. */
    public final void showEffect(int kind, int x, int y) {
        if (effectTick == 0) {
            effectKind = kind;
            effectX = x;
            effectY = y;
        }
        if (++effectTick > 12) {
            effectTick = 0;
            events.phase = 1;
        }
    }

    /** Regroups the party of count members on the leader. */
    public final void resetParty(boolean keep, int count) {
        if (partyPos == null || partyPos.length != count) {
            int[][] pos = new int[count][2];
            byte[][] dirs = new byte[count][1];
            if (partyPos != null && partyPos.length > 0) {
                pos[0][0] = partyPos[0][0];
                pos[0][1] = partyPos[0][1];
                dirs[0][0] = facing[0][0];
            }
            partyPos = pos;
            facing = dirs;
        }
        followTarget = new int[count][2];
        for (int i = 0; i < count; i++) {
            if (i > 0 && !keep) {
                partyPos[i][0] = partyPos[0][0];
                partyPos[i][1] = partyPos[0][1];
                facing[i][0] = facing[0][0];
            }
            followTarget[i][0] = partyPos[i][0];
            followTarget[i][1] = partyPos[i][1];
            if (actors != null && i < actors.length) {
                setAnim(actors[i], facing[i][0], false);
            }
        }
        moveTick = moveDelay;
        moveX = 0;
        moveY = 0;
    }

    /** Rebuilds NPC index's actor (npcData.length = the player) after its animation changed. */
    public final void reloadActor(int index) {
        Actor a;
        int set;
        if (index >= npcData.length) {
            a = actors[0];
            set = playerAnim;
        } else {
            a = npcs[index];
            set = actorAnim[index][0];
        }
        if (set < 0 || set >= a.animTable.length) {
            return;
        }
        a.animSet = set;
        StageResources.startAnimation(a.frameState, a.animTable[set], a.frameState[2]);
    }

    /** Camera position in pixels that centres tile in a map of mapTiles, clamped to the map. */
    public static int centerOn(int tile, int mapTiles, int viewTiles, int halfView, int viewPixels, int tileSize) {
        if (mapTiles <= viewTiles) {
            return (mapTiles * tileSize - viewPixels) / 2;
        }
        int c = (tile - halfView) * tileSize;
        if (c < 0) {
            c = 0;
        }
        if (c > mapTiles * tileSize - viewPixels) {
            c = mapTiles * tileSize - viewPixels;
        }
        return c;
    }

    /** Moves current toward target by step, never past it. */
    public static int approach(int current, int target, int step, boolean flag) {
        if (current < target) {
            return current + step > target ? target : current + step;
        }
        if (current > target) {
            return current - step < target ? target : current - step;
        }
        return current;
    }

    /** Frees what the skill tree page cached for hero slot (0..3); called before System.gc(). */
    public static void resetSlot(int slot) {
    }

    /** Loads face id into StageResources.portrait. */
    public static void showPortrait(int id) {
        game.resources.portrait = GraphicsUtil.loadImage("/img/face/__" + id + ".png");
    }
}
