/*
 * Shows a map of the rooms in one area and lets direction keys move a selection between
 * neighbouring rooms. update loads the map tables once, when this screen is current and not ready,
 * and locateRoom then finds the area that holds targetRoom. render and logic do nothing until
 * ready is set. On each frame, render draws the background and the area and room title, and eases
 * offsetX/offsetY toward a view centred on the selected room. logic turns direction keys into
 * neighbour moves, and the right soft key drops the tables and leaves to a state chosen by mode.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MiniMap extends BaseScreen {

    /**
     * A row may be shorter than six entries: drawMap skips rows of length 0, and moveTo follows a
     * neighbour only when all six entries exist and the slot is not -1.
     */
    private short[][] roomPos /* roomPos[i]={x, y, neighbor0, neighbor1, neighbor2, neighbor3} */ = null;
    /**
     * Each row lists the room indices of one area. locateRoom searches these rows for targetRoom,
     * and drawMap draws every room in the current area's row.
     */
    private byte[][] roomLinks/* roomLinks[zone]={room1, room2, ...} */ = null;
    private String[] roomNames /*roomNames[zone]="zone name"*/ = null;

    /**
     * -1 means targetRoom was found in no area, and drawMap then draws only a fixed placeholder
     * line.
     */
    private byte currentArea = -1;
    private byte selectedRoom;
    /**
     * viewHeight is used for vertical centring, both for the start offset in locateRoom and for
     * the eased target in drawMap.
     */
    private short offsetX, offsetY, viewHeight = 296;

    private int highlightColor = 0xff0000;
    /**
     * Advanced once per draw of the selected room and wrapped back to 0 when it reaches 10.
     */
    private byte blinkPhase = 0;

    /**
     * The room that locateRoom searches for when the screen loads. The caller sets it before the
     * screen becomes current.
     */
    public byte targetRoom;
    /**
     * Mode 1 loads a menu image on entry, and on exit goes to state 11 and releases the menu. Mode
     * 0 goes to state 8 and restores the game-menu cursor.
     */
    public byte mode;

    public MiniMap(MainCanvas game) {
        this.game = game;
    }

    private void clearData() {
        roomPos = null;
        roomLinks = null;
        roomNames = null;
    }

    /**
     * The three tables come from one resource in a fixed order: room rows, then area room lists,
     * then area names. readPos is reset first so that reading starts at the beginning of the data.
     */
    private void loadMap() {
        byte[] data = game.resources.readData("/date/minimap");
        GraphicsUtil.readPos = 0;
        roomPos = GraphicsUtil.readCompactShortMatrix(data, 0);
        roomLinks = GraphicsUtil.readByteMatrix(data);
        roomNames = GraphicsUtil.readStringArray(data);
    }

    /**
     * Moves current toward target by at most step and lands exactly on target once the gap is
     * smaller than step. For example, current 10 toward target 47 with step 20 gives 30, then 47,
     * because the remaining gap of 17 is under 20.
     */
    private static int approach(int current, int target, int step) {
        if (target > current) {
            if (target - current < step) {
                current = target;
            } else {
                current += step;
            }
        } else if (target < current) {
            if (current - target < step) {
                current = target;
            } else {
                current -= step;
            }
        }
        return current;
    }

    /**
     * Restores the full 176x208 clip after drawMap narrows it to the map panel.
     */
    private static void resetClip(Graphics g) {
        g.setClip(0, 0, 176, 208);
    }

    /**
     * names is indexed by room index, and render passes BattleStage.mapRoomNames. The title line
     * reads "area name - room name".
     */
    private void drawMap(Graphics g, String[] names) {
        g.setColor(highlightColor);

        if (currentArea == -1) {
            g.drawString("未知区域", 88, 150, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        if (currentArea != -1) {
            g.drawString(new StringBuffer().append(roomNames[currentArea]).append(" - ").append(names[selectedRoom]).toString(), 88, 5, Graphics.TOP | Graphics.HCENTER);
        }

        // Confines the room boxes to the panel below the title.
        g.setClip(3, 1 + 30, 170, 264);
        // Puts the selected room's cell, scaled by 7 px as in drawRoom, near the horizontal
        // centre. For x = 4 the target is 88 - 28 - 25 = 35. offsetX then moves toward it by up to
        // 20 px per frame.
        short targetX = (short) (88 - roomPos[selectedRoom][0] * 7 - 25);
        offsetX = (short) approach(offsetX, targetX, 20);
        // For y = 6 the target is 296/2 - 30 - 24 - 1 = 93, which offsetY approaches by up to 15
        // px per frame.
        short targetY = (short) (viewHeight / 2 - roomPos[selectedRoom][1] * 5 - 24 + -1);
        offsetY = (short) approach(offsetY, targetY, 15);

        // All rooms of the area are drawn unselected first, so the selected room drawn after the
        // loop ends up on top.
        for (byte i = 0; i < roomLinks[currentArea].length; i++) {
            byte next = roomLinks[currentArea][i];
            if (roomPos[next].length > 0) {
                drawRoom(g, false, (byte) 7, (byte) 5, (byte) 5, next, names);
            }
        }

        drawRoom(g, true, (byte) 7, (byte) 5, (byte) 5, selectedRoom, names);
        resetClip(g);
    }

    /**
     * Fills a rectangle one pixel larger on every side, then draws an outline inside it. The fill
     * and line colours both depend on whether the room is selected.
     */
    private static void drawRoomBox(Graphics g, boolean selected, int offsetX, int offsetY, int width, int height) {
        final int borderX = offsetX;
        final int borderY = offsetY;
        final int borderWidth = width + 2;
        final int borderHeight = height + 2;

        if (selected) {
            g.setColor(0x05645f);
        } else {
            g.setColor(0x3266a0);
        }
        g.fillRect(borderX - 1, borderY - 1, borderWidth, borderHeight);

        if (selected) {
            g.setColor(0x00dbff);
        } else {
            g.setColor(0x9afffd);
        }
        g.drawRect(borderX, borderY, width, height);
    }

    /**
     * The box is a fixed 84x30 at the room's scaled cell position. The name is split into pieces
     * of charsPerRow characters, each 16 px lower and centred at x + 3*scaleX + 20. For example, a
     * 7-character name with charsPerRow 5 gives substrings 0..5 and 5..7, drawn at y+4 and y+20.
     */
    private void drawRoom(Graphics g, boolean selected, byte scaleX, byte scaleY, byte charsPerRow, int roomId, String[] names) {
        final int lineHeight = 16;
        final int lineWidth = 20;
        drawRoomBox(g,
                selected,
                roomPos[roomId][0] * scaleX - 1 + offsetX,
                roomPos[roomId][1] * scaleY - 1 + offsetY,
                84,
                (lineHeight * 1 + 14));

        byte len = (byte) names[roomId].length();
        g.setColor(0xffff00);

        for (byte i = 0; i < len; i += charsPerRow) {
            String segment = names[roomId].substring(i, Math.min(len, i + charsPerRow));
            g.drawString(segment,
                    roomPos[roomId][0] * scaleX + 3 * scaleX + offsetX + lineWidth,
                    roomPos[roomId][1] * scaleY + offsetY + lineHeight * i / charsPerRow + 4,
                    Graphics.TOP | Graphics.HCENTER);
        }

        // Only the selected room's draw advances blinkPhase.
        if (selected && ++blinkPhase >= 10) {
            blinkPhase = 0;
        }
    }

    /**
     * Called from logic only for direction keys. A key with no match in the table changes nothing.
     */
    private void moveTo(int key) {

        // Each direction appears as a game key code at i and as a keypad code at i + 4. A match at
        // i selects neighbour slot i + 2. A row shorter than 6 or a -1 slot leaves the selection
        // as it is.
        byte[] directions = new byte[]{-1, -2, -3, -4, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6};
        for (int i = 0; i < 4; i++) {
            if (key == directions[i] || key == directions[i + 4]) {
                if (roomPos[selectedRoom].length >= 6 && roomPos[selectedRoom][i + 2] != -1) {
                    selectedRoom = (byte) roomPos[selectedRoom][i + 2];
                    return;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Starts from an unknown area and room 0, then scans every area's list. On a match it sets the
     * offsets directly, with no easing and a 5 px x scale, so drawMap eases from this starting
     * point. The break leaves only the inner loop, so if the room is listed in several areas the
     * last of them is kept.
     */
    private void locateRoom() {
        currentArea = -1;
        selectedRoom = 0;

        for (byte area = 0; area < roomLinks.length; area++) {
            for (byte i = 0; i < roomLinks[area].length; i++) {
                if (targetRoom == roomLinks[area][i]) {
                    currentArea = area;
                    selectedRoom = targetRoom;
                    offsetX = (short) (88 - roomPos[selectedRoom][0] * 5 - 15);
                    offsetY = (short) (viewHeight - roomPos[selectedRoom][1] * 5 - 15);
                    GraphicsUtil.log(new StringBuffer().append("--mapoffx--mapoffy--->").append(offsetX).append(" ").append(offsetY).toString());
                    break;
                }
            }
        }
    }

    /**
     * Fills the background and draws frame 0 of screenImages[0] centred at (88,104). The map is
     * drawn over it, then the soft-key labels.
     */
    public final void render(Graphics g) {
        if (!game.ready) {
            return;
        }

        g.setColor(0x72f0ff);
        g.fillRect(0, 0, 176, 208);

        GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 0, 88, 104, 0);

        drawMap(g, BattleStage.mapRoomNames);
        game.resources.drawSoftKeys(g, 2);
    }

    public final void update() {
        // Loads the map once, when this screen becomes current; render and logic do nothing until
        // ready is set here.
        if (game.currentScreen == this && !game.ready) {
            loadMap();
            locateRoom();

            // render reads screenImages[0], so mode 1 puts the menu image there before ready
            // becomes true.
            if (mode == 1) {
                game.resources.screenImages = new Image[1];
                game.resources.screenImages[0] = GraphicsUtil.loadImage("/img/ui/menu.png");
                game.resources.loadMenu(1);
            }

            game.ready = true;
        }
    }

    /**
     * keyCode is cleared at the end, so each press is handled once.
     */
    public final void logic() {
        if (!game.ready) {
            return;
        }

        if (MainCanvas.isUpKey(keyCode) || MainCanvas.isDownKey(keyCode) || MainCanvas.isLeftKey(keyCode) || MainCanvas.isRightKey(keyCode)) {
            moveTo(keyCode);
        } else if (MainCanvas.isRightSoftKey(keyCode)) {
            // Both exits drop the tables, so the next visit reloads them in update.
            if (mode == 0) {
                clearData();
                game.setState(8);
                game.ready = true;
                GameMenuScreen.restoreCursor();
            } else {
                clearData();
                game.setState(11);
                game.ready = true;
                game.resources.releaseMenu();
            }
        }

        clearKey();
    }

    /**
     * logic runs before update, so on the frame that loads the map ready is still false and a
     * pending key is ignored.
     */
    public final void tick() {
        logic();
        update();
    }

}
