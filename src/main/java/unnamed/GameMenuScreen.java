/*
 * Runs the in-game pause menu for game state 8. tick first calls logic to act on the pending key,
 * then update to load images once per entry, then advances per-page frame counters, while render
 * draws whichever page game.resources.menuPage names. All menu state lives in shared
 * game.resources fields: menuPage, cursorX, cursorY, listTop, selectedIndex, the lists vectors and
 * the hero arrays. Pages hand data to each other, and to the shop, mission and map screens,
 * through these fields. Before leaving for another page or screen, saveCursor records the page and
 * cursors, and restoreCursor brings them back on return. The skill tree, the equipment pages and
 * the feeding page each pair a key handler in logic with a builder that refills popupDialog and
 * with drawing in render.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is the menu for game state 8. game.resources.menuPage holds the page number, 0 to 13; pages 0
 * to 4 form a row that the left and right keys cycle through, and the other pages open from them.
 * cursorX and cursorY are the cursors of the current page.
 */
public final class GameMenuScreen extends BaseScreen {

    /**
     * This text panel is drawn on pages 6, 7 and 10 and is rebuilt by showEquipHint,
     * showUpgradeHint and showSkillInfo.
     */
    public TextPanel popupDialog = null;
    /**
     * tick runs its per-page frame counters only while this is false. update clears it on each
     * entry into state 8 or 10, before ready is set.
     */
    private boolean busy = false;
    /**
     * This is the vertical scroll of the tree page, with values 0, 142 or 184. It is static, so it
     * carries across visits and is reset only when the tree page is left with the right soft key.
     */
    private static short scrollOffset = 0;
    /**
     * Holds the last value returned by GraphicsUtil.randomRange(0, 2), drawn each time the tree
     * page opens from page 2. It is passed to loadBackground to choose which /bj/ image sits
     * behind the tree. Being static, it keeps its value between visits, but a new value is drawn
     * on every opening.
     */
    private static byte randomPick = 0;
    /**
     * True between the first and second action press on the tree page, once every check for
     * spending a point has passed. While it is set, moveCursor ignores directions, render draws
     * the confirmation box, the next action press applies the point, and the right soft key only
     * clears it. A point is therefore spent only after two presses on the same node.
     */
    private boolean confirmPending = false;
    /**
     * Drawn first on the tree page. loadBackground fills it when the tree opens, and it is set to
     * null when the tree is left with the right soft key, so it holds its image only while page 10
     * is in use.
     */
    private Image backgroundImage;
    /**
     * Indexed [character type][node 0..14], this is the level in heroLevels[8 + type] a node
     * needs before it takes points. The 15 columns match the stride of 15 used for skillLevels and
     * skillRequiredLevels.
     */
    private static final byte[][] requiredTreasureLevels = {
        {1, 2, 2, 3, 3, 4, 4, 4, 5, 5, 6, 6, 7, 8, 9}, {1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8}, {1, 2, 2, 3, 3, 4, 4, 4, 5, 5, 6, 6, 7, 8, 9}, {1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 9}
    };
    /**
     * This is the point cap per node. A node whose count in skillLevels equals this value is shown
     * as maxed and takes no more points, and showSkillInfo reads skillParams up to index cap
     * - 1.
     */
    private static final byte[][] maxSkillLevels = {
        {15, 10, 15, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 3, 3}, {15, 10, 10, 10, 10, 10, 15, 15, 10, 10, 10, 4, 1, 10, 1}, {15, 10, 15, 10, 10, 5, 10, 15, 10, 10, 10, 4, 10, 4, 5}, {15, 10, 15, 10, 10, 5, 10, 15, 15, 10, 5, 10, 5, 5, 5}
    };
    /**
     * These are the prerequisite nodes for each [type][node], one or two per node, each paired
     * with the same position in prerequisiteSkillLevels.
     */
    private static final byte[][][] prerequisiteSkills = {
        {{0}, {0}, {0}, {0}, {0}, {3, 4}, {4}, {2}, {7}, {7}, {5}, {9}, {8, 10}, {10}, {13}
        }, {{0}, {0}, {0}, {0}, {2}, {3, 4}, {2}, {5, 6}, {6}, {3}, {0}, {9, 10}, {8}, {9}, {12}
        }, {{0}, {0}, {0}, {2}, {2}, {3}, {4}, {4, 0}, {6}, {7}, {5}, {9}, {10, 8}, {12}, {10}
        }, {{0}, {0}, {0}, {2}, {2}, {4}, {4}, {5}, {6}, {3}, {8}, {7, 9}, {10}, {9}, {13}
        }
    };
    /**
     * This is the required point count on the matching prerequisite node, where 0 means no
     * requirement. Each row must be as long as its prerequisiteSkills row, because both are walked with
     * one index.
     */
    private static final byte[][][] prerequisiteSkillLevels = {
        {{0}, {0}, {0}, {0}, {5}, {3, 1}, {1}, {1}, {1}, {3}, {3}, {1}, {1, 3}, {3}, {1}
        }, {{0}, {0}, {0}, {0}, {1}, {3, 1}, {3}, {1, 3}, {1}, {5}, {0}, {1, 3}, {3}, {3}, {1}
        }, {{0}, {0}, {0}, {1}, {1}, {3}, {1}, {1, 5}, {1}, {3}, {3}, {1}, {1, 3}, {3}, {6}
        }, {{0}, {0}, {0}, {1}, {1}, {1}, {1}, {1}, {3}, {6}, {3}, {3, 1}, {1}, {5}, {3}
        }
    };
    /**
     * Equipment slot 0, 1 or 2 picked on page 6. On page 7 it selects the heroEquipment byte type
     * * 4 + slot + 1 for equipping and removing, and it picks which comparison showUpgradeHint
     * makes. Because it is static it keeps its value between menu visits, but page 6 sets it again
     * before page 7 opens.
     */
    private static byte selectedEquipSlot = 0;
    /**
     * One row per member of lists[6], allocated in update each time the menu is entered. [0] is
     * the heal shown so far and [1] the whole amount still to apply. Both are 0 when no heal runs,
     * and page 11 in render advances and finishes them.
     */
    private short[][] healProgress = null;
    /**
     * Is -2 when no stack has just run out. When the eaten item's count was 1 before the
     * subtraction, it holds that item id. The next action press on page 11 then shows the
     * empty-stack message and goes to state 42 instead of feeding. Opening state 42 with the right
     * soft key sets it back to -2.
     */
    public byte lastUsedItem = -2;

    /**
     * Is 0 when page 11 is idle and 1 while a gradual heal runs; render clears it once the heal is
     * applied or clamped. Is 2 after an instant item, and tick clears that on the next frame. Up,
     * down, action and the right soft key on page 11 do nothing while it is not 0.
     */
    public byte itemCooldown = 0;

    /**
     * Two-step guard for the system row that returns to state 5. At 0, the next action press opens
     * the question; at 1 the question is open and the next action press leaves. The right soft key
     * on that row with a caption open closes the question and sets it back to 0.
     */
    public byte returnPrompt = 0;

    /**
     * The static helpers below read game without an instance, so game must be a static field of
     * BaseScreen, and this assignment sets the canvas that all of them use.
     */
    public GameMenuScreen(MainCanvas game) {
        this.game = game;
    }

    /**
     * This draws only in game state 8 once loading has finished, and the page is picked by
     * game.resources.menuPage.
     */
    public final void render(Graphics g) {
        // Only state 8 draws anything here; any other state leaves the screen as it was.
        switch (game.state) {
            case 8:
                // Drawing waits for ready because update fills screenImages and the menu frame
                // data in the same pass that sets it. Before that pass those arrays may not match
                // the current party.
                if (game.ready) {
                    // The five tab labels belong to pages 0 to 4 in order. On pages 5 and above no
                    // index matches menuPage, so every tab is drawn in the normal colour.
                    String[] menuTitles = {"\u4eba\u7269", "\u4efb\u52a1", "\u6cd5\u5b9d", "\u7269\u54c1", "\u7cfb\u7edf"};
                    g.setColor(7532799);
                    // The whole 176 by 208 screen is cleared, and the menu frames below are drawn
                    // around its centre at 88, 104.
                    g.fillRect(0, 0, 176, 208);
                    GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 0, 88, 104, 0);
                    GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 1, 88, 104, 0);
                    for (int i2 = 0; i2 < menuTitles.length; i2++) {
                        if (i2 == game.resources.menuPage) {
                            g.setColor(16776960);
                        } else {
                            g.setColor(12769008);
                        }
                        // Tabs are 34 pixels apart starting at x 8, so they land at 8, 42, 76, 110
                        // and 144, bottom-aligned at y 194.
                        g.drawString(menuTitles[i2], i2 * 34 + 8, 194, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    // Soft keys in mode 0 are drawn for every page at this point. Pages 6, 7 and
                    // 11 break out of the switch and draw them again at the end, while page 10
                    // draws its own after its overlays.
                    game.resources.drawSoftKeys(g, 0);
                    switch (game.resources.menuPage) {
                        case 0: {
                            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 3, 88, 104, 0);
                            // One card per lists[6] entry, 38 pixels apart: with three members the
                            // cards sit at y 60, 98 and 136. The same index picks the actor and
                            // the portrait at screenImages[index + 1].
                            int len = game.resources.lists[6].size();
                            for (int index = 0; index < len; index++) {
                                drawPartyCard(g, 14, 60 + (index * 38), index, index);
                            }
                            return;
                        }
                        case 1: {
                            // Two rows, 28 pixels apart. The highlight frame 17 and the yellow
                            // text both follow cursorY, which the up and down keys keep at 0 or 1.
                            String[] options = {"   \u4efb     \u52a1   ", "   \u5730     \u56fe   "};
                            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 16, 88, 104, 0);
                            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 17, 88, 104 + (game.resources.cursorY * 28), 0);
                            for (int i = 0; i < options.length; i++) {
                                if (i == game.resources.cursorY) {
                                    g.setColor(16776960);
                                } else {
                                    g.setColor(12769008);
                                }
                                g.drawString(options[i], 88, 82 + (i * 28), Graphics.TOP | Graphics.HCENTER);
                            }
                            return;
                        }
                        case 2: {
                            // Each member gets row frame 21, then frame 22 marks the row at
                            // cursorY. Rows are 38 pixels apart, like the party cards.
                            int size = game.resources.lists[6].size();
                            for (int i = 0; i < size; i++) {
                                GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 21, 88, 104 + i * 38, 0);
                            }
                            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 22, 88, 104 + game.resources.cursorY * 38, 0);
                            int count = game.resources.lists[6].size();
                            for (int i2 = 0; i2 < count; i2++) {
                                // screenImages[1 + n + i] holds the underscore image of member i,
                                // loaded when the left or right key lands on this page; with three
                                // members, member 1 uses index 5. Entering the menu rebuilds the
                                // array, so these images load again on every visit.
                                g.drawImage(game.resources.screenImages[1 + game.resources.lists[6].size() + i2], 33, 33 + i2 * 38, Graphics.TOP | Graphics.HCENTER);
                                if (i2 == game.resources.cursorY) {
                                    g.setColor(16776960);
                                } else {
                                    g.setColor(12769008);
                                }
                                // The label is itemNames[2] at heroEquipment[type * 4], the byte
                                // ahead of the three equipment slots, followed by the actor's
                                // tier.
                                g.drawString(GameConfig.itemNames[2][game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(i2))[0] * 4) + 0]] + "  "
                                        + game.playScreen.actors[i2].treasureLevel + " 级", 114, 36 + (i2) * 38, Graphics.TOP | Graphics.HCENTER);
                            }
                            return;
                        }
                        // Pages 3 and 12 share the four-row layout. On page 3 the action key opens
                        // state 42 with a category per row, while on page 12 it opens state 40
                        // with shopType set to the row.
                        case 3:
                        case 12: {
                            String[] submenu = {"   \u9053     \u5177   ", "   \u9632     \u5177   ", "   \u9970     \u54c1   ", "   \u6750     \u6599   "};
                            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 26, 88, 104, 0);
                            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 27, 88, 104 + game.resources.cursorY * 28, 0);
                            for (int opt = 0; opt < submenu.length; opt++) {
                                if (opt == game.resources.cursorY) {
                                    g.setColor(16776960);
                                } else {
                                    g.setColor(12769008);
                                }
                                g.drawString(submenu[opt], 88, 46 + (opt * 28), Graphics.TOP | Graphics.HCENTER);
                            }
                            return;
                        }
                        case 4: {
                            // Five system rows. The action key on rows 0 to 4 opens page 12, saves
                            // the game, opens help on page 13, toggles music, or asks about
                            // returning to state 5.
                            String[] sysMenu = {"随身商店", "保存游戏", "游戏帮助", "游戏音乐", "回主菜单"};
                            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 30, 88, 104, 0);
                            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 31, 88, 104 + game.resources.cursorY * 28, 0);
                            for (int mIdx = 0; mIdx < sysMenu.length; mIdx++) {
                                if (mIdx == game.resources.cursorY) {
                                    g.setColor(16776960);
                                } else {
                                    g.setColor(12769008);
                                }
                                // Row 3's label is swapped only while that row is selected, and it
                                // follows GameConfig.musicOn, which the action on that row toggles
                                // along with the music.
                                if (game.resources.cursorY == 3) {
                                    if (GameConfig.musicOn) {
                                        sysMenu[3] = "声音关闭";
                                    } else {
                                        sysMenu[3] = "声音打开";
                                    }
                                }
                                g.drawString(sysMenu[mIdx], 88, 46 + (mIdx * 28), Graphics.TOP | Graphics.HCENTER);
                            }
                            return;
                        }
                        // Detail page for the member at cursorX, reached from page 0. cursorY
                        // chooses the lower panel: 0 draws stats, 1 the three equipment slots and
                        // 2 the fight status. Left and right change the member.
                        case 5: {
                            String[] menuOptions = {"属 性", "装 备"};
                            drawPanel(g);
                            // The same index picks both the actor and the portrait image.
                            drawCharacterCard(g, game.resources.cursorX, game.resources.cursorX);
                            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 10, 88, 104, 0);
                            // The '__' image for the selected member sits at 1 + 2n + cursorX.
                            g.drawImage(game.resources.screenImages[1 + game.resources.lists[6].size() * 2 + game.resources.cursorX], 136, 10, Graphics.TOP | Graphics.HCENTER);
                            // Soft key mode 2 is used only on the stats row; the other rows draw
                            // mode 0.
                            if (game.resources.cursorY == 0) {
                                game.resources.drawSoftKeys(g, 2);
                            } else {
                                game.resources.drawSoftKeys(g, 0);
                            }
                            switch (game.resources.cursorY) {
                                case 0: {
                                    String[] statNames = {"物理攻击", "物理防御", "法术攻击", "法术防御", "每回合回怒"};
                                    // These actor fields are read as they stand. The action key on
                                    // page 0 calls refreshStats on the actor at its cursorX before
                                    // opening this page, while switching member with left or right
                                    // does not call it.
                                    int[] statValues = {game.playScreen.actors[game.resources.cursorX].physAttack, game.playScreen.actors[game.resources.cursorX].physDefense,
                                        game.playScreen.actors[game.resources.cursorX].magicAttack, game.playScreen.actors[game.resources.cursorX].magicDefense,
                                        game.playScreen.actors[game.resources.cursorX].ragePerRound};
                                    GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 6, 88, 104, 0);
                                    g.setColor(16776960);
                                    int statIdx = 0;
                                    // Each of the five rows is 14 pixels below the last: labels
                                    // are bottom-aligned from y 103, and values are drawn with the
                                    // digit sheet from y 92.
                                    while (statIdx < statNames.length) {
                                        g.drawString(statNames[statIdx], 72, 103 + statIdx * 14, Graphics.BOTTOM | Graphics.LEFT);
                                        GraphicsUtil.drawDigits(g, StageResources.iconImages[1], 1, String.valueOf(statValues[statIdx]), 138, 92 + statIdx * 14, 1);
                                        statIdx++;
                                    }
                                    break;
                                }
                                case 1: {
                                    String[] equipSlots = {"衣 服:", "鞋 子:", "饰 品:"};
                                    GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 7, 88, 104, 0);
                                    int slotIdx = 0;
                                    while (slotIdx < 3) {
                                        GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 8, 88, 104 + slotIdx * 22, 0);
                                        g.setColor(12769008);
                                        g.drawString(equipSlots[slotIdx], 70, 103 + slotIdx * 22, Graphics.BOTTOM | Graphics.LEFT);
                                        // A zero byte in heroEquipment means the slot is empty.
                                        if (game.resources.heroEquipment[(game.playScreen.actors[game.resources.cursorX].unitType * 4) + slotIdx + 1] == 0) {
                                            g.drawString("无 装 备", 128, 90 + slotIdx * 22, Graphics.TOP | Graphics.HCENTER);
                                        } else {
                                            g.drawString(GameConfig.itemNames[2][game.resources.heroEquipment[(game.playScreen.actors[game.resources.cursorX].unitType * 4) + slotIdx + 1]], 128, 92 + slotIdx * 22, Graphics.TOP | Graphics.HCENTER);
                                        }
                                        slotIdx++;
                                    }
                                    break;
                                }
                                case 2: {
                                    String[] heroNames = {"吕洞宾", "韩湘子", "何仙姑", "铁拐李"};
                                    String[] statuses = {"战斗状态", "非战斗状态"};
                                    GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 6, 88, 104, 0);
                                    GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 10, 88, 60, 0);
                                    GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 11, 88, 104, 0);
                                    GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 10, 88, 82, 0);
                                    g.setColor(16776960);
                                    // Entry [1] of the lists[6] item is the status that row 2
                                    // toggles: 0 picks the first status text and 1 the second. The
                                    // name comes from heroNames by the entry's type, not by its
                                    // position in the party.
                                    if (((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[1] == 0) {
                                        g.drawString(heroNames[((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0]] + "现在处", 72, 108, Graphics.BOTTOM | Graphics.LEFT);
                                        g.drawString("于" + statuses[0], 72, 122, Graphics.BOTTOM | Graphics.LEFT);
                                    } else {
                                        g.drawString(heroNames[((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0]] + "现在处", 72, 108, Graphics.BOTTOM | Graphics.LEFT);
                                        g.drawString("于" + statuses[1], 72, 122, Graphics.BOTTOM | Graphics.LEFT);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // The two fixed labels sit 22 pixels apart. The one at cursorY gets
                            // the outlined yellow style and the other plain text.
                            for (int optIdx = 0; optIdx < menuOptions.length; optIdx++) {
                                if (optIdx == game.resources.cursorY) {
                                    GraphicsUtil.drawTextOutline(g, menuOptions[optIdx], 23, 103 + optIdx * 22, 8765, 16776960, 0);
                                } else {
                                    g.setColor(12769008);
                                    g.drawString(menuOptions[optIdx], 23, 103 + optIdx * 22, Graphics.BOTTOM | Graphics.LEFT);
                                }
                            }
                            // The third label depends on the same status flag: status 0 shows the
                            // first text and any other value the second. It is outlined only when
                            // cursorY is 2.
                            if (game.resources.cursorY == 2) {
                                if (((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[1] == 0) {
                                    GraphicsUtil.drawTextOutline(g, "观 望", 23, 147, 8765, 16776960, 0);
                                } else {
                                    GraphicsUtil.drawTextOutline(g, "出 手", 23, 147, 8765, 16776960, 0);
                                }
                            } else {
                                g.setColor(12769008);
                                if (((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[1] == 0) {
                                    g.drawString("观 望", 23, 147, Graphics.BOTTOM | Graphics.LEFT);
                                } else {
                                    g.drawString("出 手", 23, 147, Graphics.BOTTOM | Graphics.LEFT);
                                }
                            }
                            return;
                        }
                        // Slot page for the member at cursorX, opened from row 1 of page 5.
                        // cursorY picks one of three slots, and the equipment label is outlined
                        // because this page is opened from that row.
                        case 6: {
                            String[] equipSlots = {"衣 服:", "鞋 子:", "饰 品:"};
                            String[] attrLabels = {"属 性", "装 备"};
                            drawPanel(g);
                            drawCharacterCard(g, game.resources.cursorX, game.resources.cursorX);
                            g.drawImage(game.resources.screenImages[1 + game.resources.lists[6].size() * 2 + game.resources.cursorX], 136, 10, Graphics.TOP | Graphics.HCENTER);
                            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 7, 88, 104, 0);
                            for (int i = 0; i < 3; i++) {
                                GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 8, 88, 104 + i * 22, 0);
                                if (i == game.resources.cursorY) {
                                    g.setColor(16776960);
                                } else {
                                    g.setColor(12769008);
                                }
                                g.drawString(equipSlots[i], 70, 103 + i * 22, Graphics.BOTTOM | Graphics.LEFT);
                                // Here the slot byte is found through the type in the lists[6]
                                // entry at cursorX, while page 5 goes through the actor's
                                // unitType. Both use type * 4 + slot + 1, with 0 meaning empty.
                                if (game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + i + 1] == 0) {
                                    g.drawString("无 装 备", 128, 90 + i * 22, Graphics.TOP | Graphics.HCENTER);
                                } else {
                                    g.drawString(GameConfig.itemNames[2][game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + i + 1]], 128, 92 + i * 22, Graphics.TOP | Graphics.HCENTER);
                                }

                            }
                            for (int j = 0; j < attrLabels.length; j++) {
                                g.setColor(12769008);
                                g.drawString(attrLabels[j], 23, 103 + j * 22, Graphics.BOTTOM | Graphics.LEFT);
                            }
                            GraphicsUtil.drawTextOutline(g, attrLabels[1], 23, 125, 8765, 16776960, 0);
                            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 15, 88, 104, 0);
                            // popupDialog must already exist here. showEquipHint builds it when
                            // page 6 is opened from page 5, on each up or down press, and when
                            // page 7 returns here.
                            popupDialog.drawLines(g);
                            break;
                        }
                        // Equipment picker for slot selectedEquipSlot: three row frames at x 66,
                        // then up to three rows of lists[4] from listTop, then the hint built by
                        // showUpgradeHint.
                        case 7: {
                            drawPanel(g);
                            drawCharacterCard(g, game.resources.cursorX, game.resources.cursorX);
                            g.drawImage(game.resources.screenImages[1 + game.resources.lists[6].size() * 2 + game.resources.cursorX], 136, 10, Graphics.TOP | Graphics.HCENTER);
                            int uIdx2 = 0;
                            while (uIdx2 < 3) {
                                GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 13, 66, 104 + uIdx2 * 22, 0);
                                uIdx2++;
                            }
                            drawInventoryList(g, 66, 108);
                            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 15, 88, 104, 0);
                            popupDialog.drawLines(g);
                            break;
                        }
                        case 10: {
                            int characterIndex = 0;
                            // Icon codes per character type and node. A code above 100 takes a
                            // 20-pixel cell from that character's own sheet menuImages[0] at x
                            // (code - 100) * 20, so 102 starts at x 40. Other codes take a cell
                            // from the shared sheet menuImages[1], so 23 starts at x 460.
                            byte[][] skillIndices = {{101, 10, 102, 23, 17, 103, 8, 11, 20, 5, 21, 4, 104, 2, 15}, {101, 10, 102, 23, 1, 103, 18, 20, 5, 21, 13, 19, 104, 3, 16}, {101, 10, 102, 23, 7, 2, 12, 103, 20, 5, 21, 0, 104, 19, 3}, {101, 10, 102, 23, 6, 22, 103, 20, 5, 21, 9, 104, 14, 15, 3}
                            };
                            // Node top-left corners per type in tree space. Screen y is y - 7 -
                            // scrollOffset, so node 14 of type 0 at y 317 lands at 126 with offset
                            // 184. Icons, locks and digits add their own offsets on top of that.
                            short[][][] nodePositions = {{{77, 28}, {33, 65}, {121, 65}, {33, 101}, {77, 101}, {33, 136}, {77, 136}, {121, 136}, {77, 173}, {121, 173}, {33, 209}, {121, 209}, {77, 245}, {33, 281}, {33, 317}}, {{33, 29}, {33, 65}, {121, 65}, {33, 101}, {77, 101}, {77, 137}, {121, 137}, {77, 173}, {121, 173}, {33, 209}, {77, 209}, {77, 245}, {121, 245}, {33, 281}, {121, 281}}, {{121, 29}, {33, 65}, {77, 65}, {33, 101}, {77, 101}, {33, 137}, {77, 137}, {121, 137}, {77, 173}, {121, 173}, {33, 209}, {121, 209}, {77, 245}, {77, 281}, {33, 317}}, {{33, 29}, {33, 65}, {77, 65}, {33, 101}, {77, 101}, {77, 137}, {121, 137}, {77, 173}, {121, 173}, {33, 209}, {121, 209}, {77, 245}, {121, 245}, {33, 281}, {33, 317}}
                            };
                            // Drawing order is background, tree frame, each node's icon, lock and
                            // count, then the selection image and header, so later items cover
                            // earlier ones.
                            drawBackground(g);
                            // Frame 42 + type is the tree artwork for the member chosen on page 2,
                            // whose index stays in cursorY. It scrolls by the same scrollOffset as
                            // the nodes.
                            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 42 + ((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0], 88, 104 - scrollOffset - 7, 0);
                            // All four types have 15 nodes, so the length of row 0 serves for
                            // every type.
                            for (int skillIdx = 0; skillIdx < nodePositions[0].length; skillIdx++) {
                                if (skillIndices[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][skillIdx] > 100) {
                                    GraphicsUtil.drawImageEx(g, game.resources.menuImages[0], (skillIndices[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][skillIdx] - 100) * 20, 0, 20, 20, 0, nodePositions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][skillIdx][0] + 2, nodePositions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][skillIdx][1] + 2 - 7 - scrollOffset, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    GraphicsUtil.drawImageEx(g, game.resources.menuImages[1], skillIndices[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][skillIdx] * 20, 0, 20, 20, 0, nodePositions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][skillIdx][0] + 2, nodePositions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][skillIdx][1] + 2 - 7 - scrollOffset, Graphics.TOP | Graphics.LEFT);
                                }
                                // A lock overlay is drawn when the level in heroLevels[8 +
                                // type] is below requiredTreasureLevels for the node, or when any listed
                                // prerequisite node still has no points. Nodes that list only node
                                // 0 therefore stay locked until node 0 has a point, even where
                                // their required value is 0.
                                for (int reqIdx = 0; reqIdx < prerequisiteSkills[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][skillIdx].length; reqIdx++) {
                                    if (game.resources.heroLevels[8 + ((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]] < requiredTreasureLevels[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][skillIdx]
                                            || game.resources.skillLevels[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] * 15) + prerequisiteSkills[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][skillIdx][reqIdx]] < 1) {
                                        g.drawImage(game.resources.menuImages[2], nodePositions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][skillIdx][0] + 2, nodePositions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][skillIdx][1] + 2 - 7 - scrollOffset, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                // Counts of 10 and above start 6 pixels further left so two digits
                                // fit. Counts from 1 to 9 use the plain position, and a count of 0
                                // draws no number.
                                if (game.resources.skillLevels[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] * 15) + skillIdx] >= 10) {
                                    GraphicsUtil.drawDigits(g, StageResources.iconImages[1], 1, String.valueOf(game.resources.skillLevels[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] * 15) + skillIdx]), nodePositions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][skillIdx][0] + 28 - 6, nodePositions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][skillIdx][1] + 28 - 7 - scrollOffset, 4);
                                } else if (game.resources.skillLevels[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] * 15) + skillIdx] > 0 && game.resources.skillLevels[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] * 15) + skillIdx] <= 9) {
                                    GraphicsUtil.drawDigits(g, StageResources.iconImages[1], 1, String.valueOf(game.resources.skillLevels[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] * 15) + skillIdx]), nodePositions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][skillIdx][0] + 28, nodePositions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][skillIdx][1] + 28 - 7 - scrollOffset, 4);
                                }
                            }
                            // The last screenImages entry is the select image loaded in update. It
                            // is drawn at the corner of node cursorX, without the 2-pixel inset
                            // the icons use.
                            g.drawImage(game.resources.screenImages[game.resources.screenImages.length - 1], nodePositions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][0], nodePositions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][1] - 7 - scrollOffset, Graphics.TOP | Graphics.LEFT);
                            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 41, 88, 101, 0);
                            g.setColor(16776960);
                            // skillPoints is indexed by type, so the remaining count shown belongs
                            // to the member chosen on page 2.
                            g.drawString("剩余 " + game.resources.skillPoints[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]] + " 点", 88, 6, Graphics.TOP | Graphics.HCENTER);
                            // selectedIndex acts as a delay counter here. It is 0 when the tree
                            // opens and 1 after each move, and tick adds one per frame while it is
                            // below 5, so the info box appears four frames after the cursor
                            // settles on a node. The action key sets it to 6, which hides the box
                            // while a message or the confirmation is shown.
                            if (game.resources.selectedIndex == 5) {
                                short boxY;
                                // The info box goes above the node when the node sits low on screen, otherwise below it
                                if (nodePositions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][1] - scrollOffset > 122) {
                                    drawBoxAt(g, 16, nodePositions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][1] - scrollOffset - 62);
                                    boxY = (short) (nodePositions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][1] - scrollOffset - 62 + 1);
                                } else {
                                    drawBoxAt(g, 16, nodePositions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][1] - scrollOffset + 14);
                                    boxY = (short) (nodePositions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][1] - scrollOffset + 14 + 1);
                                }
                                // At the cap only one line is drawn; otherwise the
                                // character-level, treasure-level and prerequisite lines follow.
                                if (game.resources.skillLevels[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] * 15) + game.resources.cursorX] == maxSkillLevels[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX]) {
                                    g.setColor(65280);
                                    g.drawString("已达到最高等级", 88, boxY + 9, Graphics.TOP | Graphics.HCENTER);
                                } else {
                                    // The line is green when the character level in
                                    // heroLevels[type] reaches the requirement in skillRequiredLevels, and
                                    // red otherwise.
                                    if (game.resources.heroLevels[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]] >= game.resources.skillRequiredLevels[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] * 15) + game.resources.cursorX]) {
                                        g.setColor(65280);
                                    } else {
                                        g.setColor(16711680);
                                    }
                                    g.drawString("人物等级 " + game.resources.skillRequiredLevels[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] * 15) + game.resources.cursorX] + "级",
                                            18, boxY, Graphics.TOP | Graphics.LEFT);
                                    if (game.resources.heroLevels[8 + ((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]] < requiredTreasureLevels[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX]) {
                                        g.setColor(16711680);
                                    } else {
                                        g.setColor(65280);
                                    }
                                    g.drawString("法宝等级 " + requiredTreasureLevels[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX] + "级", 165, boxY, Graphics.TOP | Graphics.RIGHT);

                                    // There are at most two prerequisites: the first is
                                    // left-anchored at x 17 and the second right-anchored at x
                                    // 164. No prerequisiteSkills entry lists more than two.
                                    short[] sectionX = {17, 164};
                                    // 20 and 24 are Graphics.TOP | Graphics.LEFT and Graphics.TOP
                                    // | Graphics.RIGHT, so the two prerequisite texts grow inward
                                    // from the edges of the box.
                                    int[] sectionAnchor = {20, 24};
                                    for (int reqIdx = 0; reqIdx < prerequisiteSkills[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX].length; reqIdx++) {
                                        // A requirement of 0 draws nothing, so nodes that list
                                        // only node 0 with 0 show no prerequisite line.
                                        if (prerequisiteSkillLevels[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][reqIdx] <= 0) {
                                            continue;
                                        }
                                        if (game.resources.skillLevels[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] * 15) + prerequisiteSkills[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][reqIdx]] >= prerequisiteSkillLevels[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][reqIdx]) {
                                            g.setColor(65280);
                                        } else {
                                            g.setColor(16711680);
                                        }
                                        // Each prerequisite line is green once that node has the
                                        // required count and red before it does. The name is taken
                                        // from skillNames for the member's type.
                                        g.drawString(GameConfig.skillNames[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][prerequisiteSkills[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][reqIdx]] + " " + prerequisiteSkillLevels[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][reqIdx] + "级", sectionX[reqIdx], boxY + 12, sectionAnchor[reqIdx]);
                                    }
                                }
                            }
                            // Frame 7 of the frame set is the bottom panel that holds the node
                            // description built by showSkillInfo.
                            GraphicsUtil.drawFrames(g, game.resources.frameImage, game.resources.frameTiles, game.resources.frameLayers, 7, 88, 182, 0);
                            popupDialog.drawLines(g);
                            // The action key opened this confirmation; a second action press
                            // applies the point and the right soft key cancels it.
                            if (confirmPending) {
                                // The confirmation box is drawn last, before the soft keys, so it
                                // covers the tree and the info box.
                                GraphicsUtil.drawFrames(g, game.resources.frameImage, game.resources.frameTiles, game.resources.frameLayers, 4, 88, 84, 0);
                                g.setColor(0);
                                g.drawString("确定加此技能吗?", 88, 74, Graphics.TOP | Graphics.HCENTER);
                            }
                            game.resources.drawSoftKeys(g, 0);
                            return;
                        }
                        // Feeding page: the party cards with a highlight on the member at cursorY,
                        // who receives the item. Each render call also moves that member's heal
                        // one step, so the heal speed follows the frame rate.
                        case 11: {
                            int j;
                            // Heal gradually, then apply the full amount once the animation has caught up
                            if (healProgress[game.resources.cursorY][0] < healProgress[game.resources.cursorY][1]) {
                                // Progress grows by one thirtieth of the amount per rendered
                                // frame, so a 300 heal rises 10 at a time and is applied after 30
                                // frames.
                                healProgress[game.resources.cursorY][0] += healProgress[game.resources.cursorY][1] / 30;
                            } else {
                                // hp is raised only here, by the whole amount in one step, and the
                                // same amount is added to heroStatus[typeId + 4].
                                game.playScreen.actors[game.resources.cursorY].curHp += healProgress[game.resources.cursorY][1];
                                game.resources.heroStatus[game.playScreen.actors[game.resources.cursorY].unitType + 4] += healProgress[game.resources.cursorY][1];
                                if (game.playScreen.actors[game.resources.cursorY].curHp > game.playScreen.actors[game.resources.cursorY].maxHp) {
                                    game.playScreen.actors[game.resources.cursorY].curHp = game.playScreen.actors[game.resources.cursorY].maxHp;
                                    // When maxHp is reached, hp is clamped and -1 is stored in
                                    // heroStatus[typeId + 4] instead of the added amount.
                                    game.resources.heroStatus[game.playScreen.actors[game.resources.cursorY].unitType + 4] = -1;
                                }
                                // Clearing both values and itemCooldown ends the heal and lets
                                // page 11 accept keys again.
                                healProgress[game.resources.cursorY][1] = 0;
                                healProgress[game.resources.cursorY][0] = 0;
                                itemCooldown = 0;
                            }
                            // This check also ends a heal early. If current hp plus the shown
                            // progress passes maxHp, hp is set to maxHp and -1 is stored. With 90
                            // of 100 hp and a 60 heal the step is 2; after six frames 90 + 12
                            // exceeds 100, so the member ends at 100.
                            if (game.playScreen.actors[game.resources.cursorY].curHp + healProgress[game.resources.cursorY][0] > game.playScreen.actors[game.resources.cursorY].maxHp) {
                                game.playScreen.actors[game.resources.cursorY].curHp = game.playScreen.actors[game.resources.cursorY].maxHp;
                                game.resources.heroStatus[game.playScreen.actors[game.resources.cursorY].unitType + 4] = -1;
                                healProgress[game.resources.cursorY][1] = 0;
                                healProgress[game.resources.cursorY][0] = 0;
                                itemCooldown = 0;
                            }
                            g.setColor(7532799);
                            g.fillRect(0, 0, 176, 208);
                            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 0, 88, 104, 0);
                            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 3, 88, 104, 0);
                            // Frame 29 marks the card at cursorY. The 57 + 38 * cursorY offset
                            // follows the 38-pixel card spacing.
                            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 29, 92, 57 + (game.resources.cursorY * 38), 0);
                            // Cards are counted from the actors array here, whereas page 0 counts
                            // lists[6].
                            for (j = 0; j < game.playScreen.actors.length; j++) {
                                drawPartyCard(g, 14, 60 + j * 38, j, j);
                            }
                            break;
                        }
                        case 13:
                            // Help text is drawn by startScreen from the pageLines set up when row
                            // 2 of the system page was chosen.
                            game.startScreen.drawHelp(g);
                            return;
                        default:
                            return;
                    }
                    // Only pages 6, 7 and 11 reach this point, by breaking out of the page switch.
                    game.resources.drawSoftKeys(g, 0);
                }
                break;
            default:
                break;
        }
    }

    public final void update() {
        // This runs once per entry into the menu, only while this screen is current and before
        // ready is set. Both cursors are reset first.
        if (this.game.currentScreen == this && !this.game.ready) {
            this.game.resources.cursorX = 0;
            this.game.resources.cursorY = 0;
            switch (this.game.state) {
                case 8: {
                    busy = false;
                    // screenImages layout for n members: [0] is the menu sheet, [1..n] the
                    // portraits, [n+1..2n] the underscore images for page 2, [2n+1..3n] the
                    // double-underscore images from page 0, and the last entry the select image.
                    // With n = 3 the array has 11 entries and select sits at index 10. Only [0],
                    // the portraits and the last entry are filled here.
                    game.resources.screenImages = new Image[2 + game.resources.lists[6].size() * 3];
                    game.resources.screenImages[0] = GraphicsUtil.loadImage("/img/ui/menu.png");
                    game.resources.screenImages[game.resources.screenImages.length - 1] = GraphicsUtil.loadImage("/img/gamemenu/select.png");
                    game.resources.loadMenu(1);
                    byte count = (byte) game.resources.lists[6].size();
                    for (byte i = 0; i < count; i++) {
                        // Portrait paths use the type in each lists[6] entry, so the image follows
                        // the character rather than the party position.
                        game.resources.screenImages[1 + i] = GraphicsUtil.loadImage("/img/gamemenu/" + ((int[]) game.resources.lists[6].elementAt(i))[0] + ".png");
                    }
                    // A fresh array per entry drops any heal still running when the menu was last
                    // closed.
                    this.healProgress = new short[game.resources.lists[6].size()][2];
                    // Every entry starts on the party tab. ready is set last, so logic and render
                    // skip the menu until the images above are loaded.
                    game.resources.menuPage = 0;
                    game.ready = true;
                    return;
                }
                // State 10 is the one the quest tab's row 1 opens along with miniMap settings.
                // Here it gets only the menu sheet and the menu frame data.
                case 10:
                    busy = false;
                    game.resources.screenImages = new Image[1];
                    game.resources.screenImages[0] = GraphicsUtil.loadImage("/img/ui/menu.png");
                    game.resources.loadMenu(1);
                    game.ready = true;
                    break;
                default:
                    break;
            }
        }
    }

    public final void logic() {
        // Keys are ignored until update has finished loading.
        if (!this.game.ready) {
            return;
        }
        switch (this.game.state) {
            case 8:
                // Direction keys act only when no overlay caption is open, so an open message
                // blocks navigation. The right soft key and the action key handle captions
                // themselves.
                if (MainCanvas.isLeftKey(this.keyCode) && this.game.overlay.caption == null) {
                    switch (this.game.resources.menuPage) {
                        case 5:

                            // Left steps to the previous member and wraps: with three members, 0
                            // becomes 2.
                            if (--this.game.resources.cursorX < 0) {
                                this.game.resources.cursorX = (byte) (this.game.resources.lists[6].size() - 1);
                            }

                            break;
                        // Left and right do nothing on these pages; pages 7 and 11 move with up
                        // and down only.
                        case 6:
                        case 7:
                        case 11:
                        case 12:

                            break;
                        case 10:
                            // On the tree, left moves between nodes through moveCursor, then the
                            // description is rebuilt for the new node.
                            moveCursor(this.keyCode);
                            showSkillInfo();
                            break;
                        case 13:
                            // On help, left and right turn pages within 0 to pageCount - 1 through
                            // clampCycle.
                            game.startScreen.pageIndex = StartScreen.clampCycle(this.game.startScreen.pageIndex, 0, this.game.startScreen.pageCount - 1, this.keyCode);
                            break;
                        default:

                            // The default covers the tabs 0 to 4. The post-decrement compares the
                            // old value, so from tab 0 menuPage briefly becomes -1 and is set to
                            // 4, while tab 3 simply becomes 2. cursorY restarts at the top of the
                            // new tab.
                            if (this.game.resources.menuPage-- == 0) {
                                this.game.resources.menuPage = 4;
                            }
                            this.game.resources.cursorY = 0;
                            // Arriving on tab 2 loads any missing underscore images at 1 + n + j;
                            // images already loaded during this visit are kept.
                            if (this.game.resources.menuPage == 2) {
                                byte i = (byte) this.game.resources.lists[6].size();
                                for (byte j = 0; j < i; j++) {
                                    if (this.game.resources.screenImages[1 + j + game.resources.lists[6].size()] == null) {
                                        this.game.resources.screenImages[1 + j + game.resources.lists[6].size()] = GraphicsUtil.loadImage("/img/gamemenu/_" + ((int[]) this.game.resources.lists[6].elementAt(j))[0] + ".png");
                                    }
                                }
                            }
                            break;
                    }
                } else if (MainCanvas.isRightKey(this.keyCode) && this.game.overlay.caption == null) {
                    switch (this.game.resources.menuPage) {
                        case 5:

                            // Right steps to the next member and wraps from the last one back to
                            // 0.
                            if (++this.game.resources.cursorX > this.game.resources.lists[6].size() - 1) {
                                this.game.resources.cursorX = 0;
                            }

                            break;
                        case 6:
                        case 7:
                        case 11:
                        case 12:
                            break;
                        case 10:
                            moveCursor(this.keyCode);
                            showSkillInfo();
                            break;
                        case 13:
                            this.game.startScreen.pageIndex = StartScreen.clampCycle(this.game.startScreen.pageIndex, 0, this.game.startScreen.pageCount - 1, this.keyCode);
                            break;
                        default:

                            // Right mirrors left: tab 4 steps to 5 and is reset to 0, and the
                            // other tabs move up by one.
                            if (this.game.resources.menuPage++ == 4) {
                                this.game.resources.menuPage = 0;
                            }
                            this.game.resources.cursorY = 0;
                            if (this.game.resources.menuPage == 2) {
                                byte i = (byte) this.game.resources.lists[6].size();
                                for (byte j = 0; j < i; j++) {
                                    if (this.game.resources.screenImages[1 + j + game.resources.lists[6].size()] == null) {
                                        this.game.resources.screenImages[1 + j + game.resources.lists[6].size()] = GraphicsUtil.loadImage("/img/gamemenu/_" + ((int[]) this.game.resources.lists[6].elementAt(j))[0] + ".png");
                                    }
                                }
                            }
                            break;
                    }
                } else if (MainCanvas.isUpKey(this.keyCode) && this.game.overlay.caption == null) {
                    switch (this.game.resources.menuPage) {
                        // Up moves cursorY back one row and wraps to the last row of each list: 1
                        // on tab 1, n - 1 on tab 2, 3 on pages 3 and 12, 4 on tab 4 and 2 on pages
                        // 5 and 6.
                        case 1:

                            if (--this.game.resources.cursorY < 0) {
                                this.game.resources.cursorY = 1;
                            }

                            break;
                        case 2:

                            if (--this.game.resources.cursorY < 0) {
                                this.game.resources.cursorY = (byte) (this.game.resources.lists[6].size() - 1);
                            }

                            break;
                        case 3:
                        case 12:

                            if (--this.game.resources.cursorY < 0) {
                                this.game.resources.cursorY = 3;
                            }

                            break;
                        case 4:

                            if (--this.game.resources.cursorY < 0) {
                                this.game.resources.cursorY = 4;
                            }

                            break;
                        case 5:

                            if (--this.game.resources.cursorY < 0) {
                                this.game.resources.cursorY = 2;
                            }

                            break;
                        case 6:
                            // Changing slot rebuilds the hint, so the panel describes the newly
                            // selected slot.
                            if (--this.game.resources.cursorY < 0) {
                                this.game.resources.cursorY = 2;
                            }
                            showEquipHint();

                            break;
                        case 7:
                            // Page 7 moves through lists[4] with a three-row window, then compares
                            // the new candidate with the equipped item.
                            scrollUp(4, 3);
                            showUpgradeHint();
                            break;
                        case 10:
                            moveCursor(this.keyCode);
                            showSkillInfo();
                            break;
                        case 11:
                            // Short-circuit order matters: cursorY moves only when no heal is
                            // running, and it wraps to the last member only when it was on row 0
                            // and no caption is open.
                            if (itemCooldown == 0 && this.game.resources.cursorY-- == 0 && this.game.overlay.caption == null) {
                                this.game.resources.cursorY = (byte) (this.game.playScreen.actors.length - 1);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (MainCanvas.isDownKey(this.keyCode) && this.game.overlay.caption == null) {
                    // The down key steps each list forward and wraps, mirroring the up key.
                    switch (this.game.resources.menuPage) {
                        case 1:
                            if (++this.game.resources.cursorY > 1) {
                                this.game.resources.cursorY = 0;
                            }

                            break;
                        case 2:

                            if (++this.game.resources.cursorY > game.resources.lists[6].size() - 1) {
                                this.game.resources.cursorY = 0;
                            }

                            break;
                        case 3:
                        case 12:

                            if (++this.game.resources.cursorY > 3) {
                                this.game.resources.cursorY = 0;
                            }

                            break;
                        case 4:

                            if (++this.game.resources.cursorY > 4) {
                                this.game.resources.cursorY = 0;
                            }

                            break;
                        case 5:

                            if (++this.game.resources.cursorY > 2) {
                                this.game.resources.cursorY = 0;
                            }

                            break;
                        case 6:

                            if (++this.game.resources.cursorY > 2) {
                                this.game.resources.cursorY = 0;
                            }
                            showEquipHint();
                            break;
                        case 7:
                            scrollDown(4, 3);
                            showUpgradeHint();
                            break;
                        case 10:
                            moveCursor(this.keyCode);
                            showSkillInfo();
                            break;
                        case 11:
                            // This is the same rule going forward: cursorY moves only with no heal
                            // running, and the wrap to row 0 also needs no caption.
                            if (itemCooldown == 0 && this.game.resources.cursorY++ == this.game.playScreen.actors.length - 1 && this.game.overlay.caption == null) {
                                this.game.resources.cursorY = 0;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (MainCanvas.isRightSoftKey(this.keyCode)) {
                    switch (this.game.resources.menuPage) {
                        case 4:
                            // On the system page the right soft key leaves to state 11 and frees
                            // the menu data. The exception is row 4 with its return question open:
                            // then the key only closes the question and resets returnPrompt.
                            if (this.game.resources.cursorY != 4 || this.game.overlay.caption == null) {
                                this.game.overlay.caption = null;
                                this.game.setState(11);
                                this.game.resources.releaseMenu();
                            } else {
                                this.game.overlay.caption = null;
                                this.returnPrompt = 0;
                            }
                            break;
                        case 5:
                            // A fight/stand-by refusal closes itself only on this page, so leaving closes it.
                            this.game.overlay.caption = null;
                            this.game.resources.menuPage = 0;
                            this.game.resources.cursorX = 0;
                            this.game.resources.cursorY = 0;
                            break;
                        case 6:
                            // Back from the slots to page 5, with the equipment row selected.
                            this.game.resources.menuPage = 5;
                            this.game.resources.cursorY = 1;
                            break;
                        case 7:
                            if (this.game.overlay.caption != null) {
                                this.game.overlay.caption = null;
                            }
                            // restoreCursor returns to the page and cursors saved when page 6
                            // opened this picker, then the hint is rebuilt for that slot.
                            restoreCursor();
                            this.showEquipHint();
                            break;
                        case 10: {
                            // With the confirmation open, the first press only cancels it and
                            // restarts the info delay; the tree stays open.
                            if (confirmPending) {
                                confirmPending = false;
                                game.resources.selectedIndex = 1;
                                break;
                            }
                            if (game.overlay.caption != null) {
                                game.overlay.caption = null;
                            }
                            // Leaving the tree resets the scroll and returns to tab 2 through
                            // restoreCursor. It then drops the tree images and resets the four
                            // BattleStage slots before asking for garbage collection.
                            scrollOffset = 0;

                            restoreCursor();
                            game.resources.menuImages = null;
                            backgroundImage = null;
                            for (int j = 0; j < 4; j++) {
                                BattleStage.resetSlot(j);
                            }
                            System.gc();
                            break;
                        }
                        case 11:
                            // On page 11 the key is ignored during a heal. Otherwise it first
                            // closes an open caption; with none open, it returns to state 42 with
                            // cursorX 0 and lastUsedItem reset. It then falls into default, which
                            // only breaks.
                            if (itemCooldown == 0) {
                                if (this.game.overlay.caption != null) {
                                    this.game.overlay.caption = null;
                                    break;
                                }
                                this.game.setState(42);
                                this.game.ready = true;
                                this.game.shopScreen.refreshTooltip();
                                this.game.resources.cursorX = 0;
                                this.lastUsedItem = -2;
                            }

                        default:
                            break;

                        // Shop list back to the system page on row 0, the row that opened it.
                        case 12:
                            this.game.resources.menuPage = 4;
                            this.game.resources.cursorX = 0;
                            this.game.resources.cursorY = 0;
                            break;
                        case 13:
                            // Help back to the system page on row 2, the row that opened it.
                            this.game.resources.menuPage = 4;
                            this.game.resources.cursorX = 0;
                            this.game.resources.cursorY = 2;
                            break;
                    }
                } else if (MainCanvas.isActionKey(this.keyCode)) {
                    switch (this.game.resources.menuPage) {
                        case 0: {
                            // The stats of the member at cursorX are recomputed from equipment
                            // before the details page draws them.
                            this.game.playScreen.actors[this.game.resources.cursorX].refreshStats(this.game.resources.skillValues, this.game.resources.heroStatus, this.game.resources.heroEquipment);
                            // Double-underscore images for the detail page are loaded at 1 + 2n +
                            // j, once per menu visit.
                            byte i = (byte) this.game.resources.lists[6].size();
                            for (byte j = 0; j < i; j++) {
                                if (this.game.resources.screenImages[1 + j + game.resources.lists[6].size() * 2] == null) {
                                    this.game.resources.screenImages[1 + j + game.resources.lists[6].size() * 2] = GraphicsUtil.loadImage("/img/gamemenu/__" + ((int[]) this.game.resources.lists[6].elementAt(j))[0] + ".png");
                                }
                            }
                            // The tab is saved before page 5 opens, and the cursors restart at
                            // member 0 on the stats row.
                            saveCursor();
                            this.game.resources.menuPage = 5;
                            this.game.resources.cursorY = 0;
                            this.game.resources.cursorX = 0;
                            break;
                        }
                        case 1:
                            // Row 1 opens state 10 with miniMap showing the current mapId, and row
                            // 0 opens state 43 with missionPanel in mode 0. Both save the tab
                            // first, so the page and cursors can be restored afterwards.
                            if (this.game.resources.cursorY == 1) {
                                saveCursor();
                                this.game.setState(10);
                                this.game.miniMap.mode = 0;
                                this.game.miniMap.targetRoom = this.game.playScreen.mapId;
                                break;
                            }
                            saveCursor();
                            this.game.setState(43);
                            this.game.missionPanel.mode = 0;
                            break;
                        case 2:
                            // The tree keeps the member chosen here in cursorY. Saving first lets
                            // the right soft key on the tree return to this row.
                            saveCursor();
                            this.game.resources.menuPage = 10;
                            // menuImages holds [0] this character's icon sheet, [1] the shared
                            // sheet and [2] the lock overlay. cursorY keeps the chosen member while
                            // cursorX becomes the node.
                            this.game.resources.menuImages = new Image[3];
                            this.game.resources.menuImages[0] = GraphicsUtil.loadImage("/img/genius/" + ((int[]) this.game.resources.lists[6].elementAt(this.game.resources.cursorY))[0] + ".png");
                            this.game.resources.menuImages[1] = GraphicsUtil.loadImage("/img/genius/genius.png");
                            this.game.resources.menuImages[2] = GraphicsUtil.loadImage("/img/genius/nocanuse.png");
                            // A background is drawn at random for each visit to the tree.
                            randomPick = (byte) GraphicsUtil.randomRange(0, 2);
                            loadBackground(randomPick);
                            showSkillInfo();
                            // selectedIndex 0 starts the info-box delay, and cursorX 0 puts the
                            // cursor on node 0.
                            this.game.resources.selectedIndex = 0;
                            this.game.resources.cursorX = 0;
                            break;
                        case 3:
                            saveCursor();

                            this.game.setState(42);
                            // The row picks what state 42 lists. Row 0 uses category 0 and row 3
                            // category 1. Rows 1 and 2 use category 4, with lists[4] rebuilt from
                            // lists[2]: types 2 and 3 for row 1, type 4 for row 2.
                            if (this.game.resources.cursorY == 0) {
                                this.game.shopScreen.category = 0;
                            } else if (this.game.resources.cursorY == 1) {
                                this.game.shopScreen.category = 4;
                                refreshEquipList(0);
                            } else if (this.game.resources.cursorY == 2) {
                                this.game.shopScreen.category = 4;
                                refreshEquipList(1);
                            } else if (this.game.resources.cursorY == 3) {
                                this.game.shopScreen.category = 1;
                            }
                            break;
                        case 4:
                            switch (this.game.resources.cursorY) {
                                case 0:
                                    this.game.resources.menuPage = 12;
                                    break;
                                case 1:
                                    // Saving is skipped while a caption is open, so a second press
                                    // during the message does not save again. tick closes the
                                    // message later.
                                    if (this.game.overlay.caption == null) {
                                        this.game.playScreen.save();
                                        this.game.overlay = new TextPanel(this.game, "游戏保存完毕!", true);
                                    }
                                    break;
                                case 2:
                                    // Help is set up as one page of pageLines, wrapped to 144
                                    // pixels, before switching to page 13.
                                    this.game.startScreen.pageIndex = 0;
                                    this.game.startScreen.pageCount = 1;
                                    StartScreen.pageLines = this.game.wrapText(this.game.startScreen.helpText, 144);
                                    this.game.resources.menuPage = 13;
                                    break;
                                case 3:
                                    // Music is toggled together with GameConfig.musicOn. Turning
                                    // it on plays the track for the current mapId.
                                    if (GameConfig.musicOn) {
                                        GameConfig.musicOn = false;
                                        this.game.sound.stop();
                                        break;
                                    }
                                    GameConfig.musicOn = true;
                                    this.game.sound.playTrack(BattleStage.trackIds[this.game.playScreen.mapId]);
                                    break;
                                case 4:
                                    // The first press asks the question and sets returnPrompt. The
                                    // second clears the play screen's actors and map data,
                                    // switches to state 5, frees the menu data and plays track 0
                                    // if music is on.
                                    if (this.returnPrompt == 0) {
                                        this.game.overlay = new TextPanel(this.game, "是否要返回主菜单?", true);
                                        this.returnPrompt = 1;
                                        break;
                                    }
                                    this.game.playScreen.actors = null;
                                    this.game.playScreen.tileLayer = null;
                                    this.game.playScreen.mapImage = null;
                                    this.game.playScreen.tileFrames = null;
                                    this.game.resources.selectedIndex = 0;
                                    this.game.setState(5);
                                    this.game.resources.releaseMenu();
                                    if (GameConfig.musicOn) {
                                        this.game.sound.playTrack(0);
                                    }
                                    this.returnPrompt = 0;
                                    this.game.overlay.caption = null;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:

                            // On action, row 0 does nothing, row 1 opens the slot page at slot 0,
                            // and row 2 toggles the member's fight status.
                            if (this.game.resources.cursorY == 1) {
                                this.game.resources.menuPage = 6;
                                this.game.resources.cursorY = 0;
                                showEquipHint();
                            } else if (this.game.resources.cursorY == 2) {
                                // Queue 6 entries are int[]{type, status}, and this toggles the
                                // status of the member at cursorX between 0 and 1.
                                if (((int[]) game.resources.lists[6].elementAt(this.game.resources.cursorX))[1] == 0) {
                                    // Before setting status 1, the members already at 1 are
                                    // counted. If that count is n - 1 or more the change is
                                    // refused, so at least one member keeps status 0. With three
                                    // members and two of them at 1, the third cannot switch.
                                    int i = 0;
                                    for (int j = 0; j < game.resources.lists[6].size(); j++) {
                                        if (((int[]) game.resources.lists[6].elementAt(j))[1] == 1) {
                                            i++;
                                        }
                                    }
                                    if (i >= game.resources.lists[6].size() - 1) {
                                        this.game.overlay.caption = null;

                                        this.game.overlay = new TextPanel(this.game, "大家都观望，谁去砍怪啊？", 7, 63, Graphics.TOP | Graphics.LEFT);
                                        break;
                                    }
                                    ((int[]) game.resources.lists[6].elementAt(this.game.resources.cursorX))[1] = 1;
                                    break;
                                }
                                // Before setting status 0, the members already at 0 are counted,
                                // and the change is refused when three of them are.
                                int i = 0;
                                for (int j = 0; j < game.resources.lists[6].size(); j++) {
                                    if (((int[]) game.resources.lists[6].elementAt(j))[1] == 0) {
                                        i++;
                                    }
                                }
                                if (i >= 3) {
                                    this.game.overlay.caption = null;

                                    this.game.overlay = new TextPanel(this.game, "最多只能同时3个人参战！", 7, 63, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                ((int[]) game.resources.lists[6].elementAt(this.game.resources.cursorX))[1] = 0;
                            }

                            break;
                        case 6:

                            // Saving page 6 with the slot in cursorY lets each exit from page 7
                            // come back to the same slot.
                            saveCursor();
                            filterEquipByType(this.game.resources.cursorY + 2);
                            selectedEquipSlot = (byte) this.game.resources.cursorY;
                            this.game.resources.menuPage = 7;
                            this.game.resources.cursorY = 0;
                            // The picker starts on the unequip row, with the window at the top.
                            this.game.resources.listTop = 0;
                            this.showUpgradeHint();

                            break;
                        case 7:
                            // An open caption is closed first, and nothing else happens on that
                            // press.
                            if (this.game.overlay.caption != null) {
                                this.game.overlay.caption = null;
                                break;
                            }
                            if (((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0] == 0) {
                                // heroEquipment keeps 4 bytes per character type, with slots 0..2 at
                                // offsets 1..3, so selectedEquipSlot + 1 picks the slot. Zero means the
                                // slot is empty.
                                if (this.game.resources.heroEquipment[(this.game.playScreen.actors[this.game.resources.cursorX].unitType * 4) + selectedEquipSlot + 1] != 0) {
                                    // The removed item goes back to lists[2] by adding one to its
                                    // count, and then the slot byte is cleared.
                                    GraphicsUtil.addCountForKey(this.game.resources.lists[2], this.game.resources.heroEquipment[(this.game.playScreen.actors[this.game.resources.cursorX].unitType * 4) + selectedEquipSlot + 1], 1);

                                    this.game.resources.heroEquipment[(this.game.playScreen.actors[this.game.resources.cursorX].unitType * 4) + selectedEquipSlot + 1] = 0;

                                    // Each successful change returns to page 6, recomputes the
                                    // actor's stats from the new heroEquipment and rebuilds the
                                    // slot hint.
                                    restoreCursor();
                                    this.game.playScreen.actors[this.game.resources.cursorX].refreshStats(this.game.resources.skillValues, this.game.resources.heroStatus, this.game.resources.heroEquipment);
                                    this.showEquipHint();
                                    break;
                                }
                                this.game.overlay = new TextPanel(this.game, "无装备可以卸载", true);
                                break;
                            }
                            // Equipping needs the actor's level to reach equipRequiredLevels for the item.
                            if (this.game.playScreen.actors[this.game.resources.cursorX].level >= GameConfig.equipRequiredLevels[((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0]]) {
                                // An empty slot takes the item id, and one unit leaves lists[2].
                                if (this.game.resources.heroEquipment[(this.game.playScreen.actors[this.game.resources.cursorX].unitType * 4) + selectedEquipSlot + 1] == 0) {
                                    this.game.resources.heroEquipment[(this.game.playScreen.actors[this.game.resources.cursorX].unitType * 4) + selectedEquipSlot + 1] = (byte) ((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0];

                                    GraphicsUtil.subtractCountForKey(this.game.resources.lists[2], ((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0], 1);

                                    restoreCursor();
                                    this.game.playScreen.actors[this.game.resources.cursorX].refreshStats(this.game.resources.skillValues, this.game.resources.heroStatus, this.game.resources.heroEquipment);
                                    this.showEquipHint();
                                    break;
                                }
                                // For a swap, the old item is returned first while heroEquipment still
                                // holds its id, then the new one is taken out and written over the
                                // slot. Writing the slot first would lose the old id.
                                GraphicsUtil.addCountForKey(this.game.resources.lists[2], this.game.resources.heroEquipment[(this.game.playScreen.actors[this.game.resources.cursorX].unitType * 4) + selectedEquipSlot + 1], 1);

                                GraphicsUtil.subtractCountForKey(this.game.resources.lists[2], ((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0], 1);

                                this.game.resources.heroEquipment[(this.game.playScreen.actors[this.game.resources.cursorX].unitType * 4) + selectedEquipSlot + 1] = (byte) ((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0];

                                restoreCursor();
                                this.game.playScreen.actors[this.game.resources.cursorX].refreshStats(this.game.resources.skillValues, this.game.resources.heroStatus, this.game.resources.heroEquipment);
                                this.showEquipHint();
                                break;
                            }
                            // A level below equipRequiredLevels leaves the slot and the inventory
                            // as they were.
                            this.game.overlay = new TextPanel(this.game, "级别不够!无法装备", true);
                            break;

                        case 10:
                            if (confirmPending) {
                                // Applying a point means the node gains a level, one remaining
                                // point is spent, and skillRequiredLevels for the node grows by
                                // requiredLevelSteps[node], which raises the character level the next point
                                // on this node will need.
                                game.resources.skillLevels[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] * 15) + game.resources.cursorX]++;
                                game.resources.skillPoints[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]]--;
                                game.resources.skillRequiredLevels[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] * 15) + game.resources.cursorX] += GameConfig.requiredLevelSteps[game.resources.cursorX];
                                confirmPending = false;
                                game.resources.selectedIndex = 1;
                                showSkillInfo();
                                break;
                            }
                            // Points are considered only below the cap and with no caption open;
                            // otherwise the lower branch deals with closing messages.
                            if (game.resources.skillLevels[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] * 15) + game.resources.cursorX] < maxSkillLevels[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX]
                                    && game.overlay.caption == null) {
                                // The level in heroLevels[8 + type] gates the node before any
                                // prerequisite is looked at.
                                if (game.resources.heroLevels[8 + ((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]] < requiredTreasureLevels[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX]
                                        && game.overlay.caption == null) {
                                    game.overlay = new TextPanel(this.game, "法宝等级提升到 <6" + requiredTreasureLevels[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX] + "> 级,才能开启此项", true);
                                } else {
                                    // Prerequisites are checked in order. Type 0 node 5 lists
                                    // nodes 3 and 4, needing 3 and 1 points. If node 3 has 3 the
                                    // loop continues, and if node 4 then has 0 the message names
                                    // both. With both met, the last pass checks the character
                                    // level and the remaining points.
                                    for (int i = 0; i < prerequisiteSkills[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX].length; i++) {
                                        byte v;
                                        // A requirement of 0 is met by any count of 0 or more, so
                                        // a node listing only {0} with 0 goes straight to the
                                        // level check.
                                        if ((v = game.resources.skillLevels[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] * 15) + prerequisiteSkills[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][i]]) < prerequisiteSkillLevels[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][i]) {
                                            if (prerequisiteSkillLevels[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][i] > 0 && prerequisiteSkills[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX].length == 1) {
                                                this.game.overlay = new TextPanel(this.game, "<4" + GameConfig.skillNames[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][prerequisiteSkills[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][0]] + ">需要<4" + prerequisiteSkillLevels[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][0] + ">级,才能开启此项", true);
                                                break;
                                            }
                                            if (prerequisiteSkillLevels[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][i] > 0 && prerequisiteSkills[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX].length == 2) {
                                                this.game.overlay = new TextPanel(this.game, "<4" + GameConfig.skillNames[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][prerequisiteSkills[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][0]] + ">需要<4" + prerequisiteSkillLevels[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][0] + ">级," + "<4" + GameConfig.skillNames[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][prerequisiteSkills[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][1]] + ">需要<4" + prerequisiteSkillLevels[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][1] + "级>" + ",才能开启此项", true);
                                                break;
                                            }
                                        } else if (i + 1 < prerequisiteSkills[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX].length) {
                                            // A met prerequisite with another after it: that one is checked first.
                                            continue;
                                        } else if (game.resources.heroLevels[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]] >= game.resources.skillRequiredLevels[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] * 15) + game.resources.cursorX]) {
                                            // skillPoints[type] is the remaining point count
                                            // drawn on the tree page; with none left the
                                            // confirmation is not opened and a message shows
                                            // instead.
                                            if (game.resources.skillPoints[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]] != 0) {
                                                confirmPending = true;
                                                break;
                                            }
                                            game.overlay = new TextPanel(this.game, "技能点数不足,请升级人物等级", true);
                                        } else {
                                            game.overlay = new TextPanel(this.game, "人物级别不足,请练级", true);
                                        }
                                    }
                                }
                                // selectedIndex 6 hides the info box, and tick keeps counting
                                // while a message caption is open.
                                game.resources.selectedIndex = 6;
                                break;
                            }
                            // At the cap, or with a caption open, the press closes the caption
                            // once its animation has ended and more than 13 frames have been
                            // counted. It then restarts the info delay.
                            if (GraphicsUtil.animationEnded && game.resources.selectedIndex > 13) {
                                game.overlay.caption = null;
                                game.resources.selectedIndex = 1;
                            }
                            break;

                        case 11:
                            // Feeding is ignored while a heal runs or an instant item is settling.
                            if (itemCooldown == 0) {
                                if (this.game.overlay.caption != null) {
                                    this.game.overlay.caption = null;
                                    break;
                                }

                                // After a stack ran out, the press shows the empty message and
                                // goes back to state 42. lastUsedItem is cleared only if cursorX
                                // still points at a stack with a count; the cursorX > -1 test
                                // guards that lookup when lists[0] is empty.
                                if (lastUsedItem > -1) {
                                    this.game.overlay = new TextPanel(this.game, "此道具已经吃光了", true);
                                    this.game.setState(42);
                                    this.game.ready = true;
                                    this.game.shopScreen.refreshTooltip();
                                    if (this.game.resources.cursorX > -1 && ((int[]) game.resources.lists[0].elementAt(this.game.resources.cursorX))[1] > 0) {
                                        lastUsedItem = -2;
                                    }
                                    break;
                                }

                                // Item ids below 7 heal over time, except id 4, which is refused
                                // here. Ids 7 and above act at once through applyItemEffect.
                                if (((int[]) game.resources.lists[0].elementAt(this.game.resources.cursorX))[0] < 7) {
                                    if (((int[]) game.resources.lists[0].elementAt(this.game.resources.cursorX))[0] != 4) {
                                        // A member already at maxHp is refused, and nothing is
                                        // used up.
                                        if (this.game.playScreen.actors[this.game.resources.cursorY].curHp == this.game.playScreen.actors[this.game.resources.cursorY].maxHp) {
                                            this.game.overlay = new TextPanel(this.game, "吃不了了,别喂了!", true);
                                        } else {
                                            // The name shown comes from shopScreen.category and
                                            // its list, while the effect and the count come from
                                            // lists[0] at the same cursorX.
                                            this.game.overlay = new TextPanel(this.game, "您吃掉了一个" + GameConfig.itemNames[this.game.shopScreen.category][((int[]) game.resources.lists[this.game.shopScreen.category].elementAt(this.game.resources.cursorX))[0]] + "", true);
                                            // This starts a heal: [0] is the shown progress and
                                            // [1] the amount from itemEffects for the item id.
                                            // Render on page 11 applies it.
                                            healProgress[this.game.resources.cursorY][0] = 0;
                                            healProgress[this.game.resources.cursorY][1] = GameConfig.itemEffects[((int[]) game.resources.lists[0].elementAt(this.game.resources.cursorX))[0]];

                                            itemCooldown = 1;
                                            // A count of 1 before the subtraction means this was
                                            // the last unit, so the id is kept in lastUsedItem.
                                            if (((int[]) game.resources.lists[0].elementAt(this.game.resources.cursorX))[1] == 1) {
                                                lastUsedItem = (byte) ((int[]) game.resources.lists[0].elementAt(this.game.resources.cursorX))[0];
                                            }
                                            GraphicsUtil.subtractCountForKey(this.game.resources.lists[0], ((int[]) game.resources.lists[0].elementAt(this.game.resources.cursorX))[0], 1);
                                            // If the stack vanished while the cursor sat on the
                                            // last row, the cursor moves to the new last row; 3
                                            // stacks with cursorX 2 become 2 stacks with cursorX 1.
                                            // An empty list gives -1, which the lastUsedItem
                                            // branch above tests for.
                                            if (this.game.resources.cursorX > game.resources.lists[0].size() - 1) {
                                                this.game.resources.cursorX = (byte) (game.resources.lists[0].size() - 1);
                                            }
                                        }
                                    } else {
                                        this.game.overlay = new TextPanel(this.game, "不打架，不让吃!", true);
                                    }
                                } else {
                                    this.game.overlay = new TextPanel(this.game, "您吃掉了一个" + GameConfig.itemNames[this.game.shopScreen.category][((int[]) game.resources.lists[this.game.shopScreen.category].elementAt(this.game.resources.cursorX))[0]] + "", true);
                                    applyItemEffect();
                                    if (((int[]) game.resources.lists[0].elementAt(this.game.resources.cursorX))[1] == 1) {
                                        lastUsedItem = (byte) ((int[]) game.resources.lists[0].elementAt(this.game.resources.cursorX))[0];
                                    }
                                    GraphicsUtil.subtractCountForKey(this.game.resources.lists[0], ((int[]) game.resources.lists[0].elementAt(this.game.resources.cursorX))[0], 1);
                                    if (this.game.resources.cursorX > game.resources.lists[0].size() - 1) {
                                        this.game.resources.cursorX = (byte) (game.resources.lists[0].size() - 1);
                                    }
                                    // Cooldown 2 blocks further keys until tick clears it on the
                                    // next frame.
                                    itemCooldown = 2;
                                }
                            }
                            break;
                        case 12:
                            // The row is passed on as shopType, and the category follows it: row 0
                            // uses 0, rows 1 and 2 use 2, and row 3 uses 1.
                            saveCursor();
                            this.game.setState(40);
                            this.game.shopScreen.returnToMenu = 1;
                            this.game.shopScreen.shopType = (byte) this.game.resources.cursorY;
                            if (this.game.resources.cursorY == 0) {
                                this.game.shopScreen.category = 0;
                                break;
                            }
                            if (this.game.resources.cursorY == 1 || this.game.resources.cursorY == 2) {
                                this.game.shopScreen.category = 2;
                                break;
                            }
                            if (this.game.resources.cursorY == 3) {
                                this.game.shopScreen.category = 1;
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // The key is cleared after each pass, so one press acts once, even when no branch
                // used it.
                clearKey();
                break;
            default:
                break;
        }
    }

    /**
     * Each frame this handles input, then one-time loading, then frame counters. logic() does
     * nothing until update() has set ready.
     */
    public final void tick() {

        logic();

        update();

        if (!busy) {
            synchronized (this.game) {
                switch (this.game.state) {
                    case 8:
                        switch (game.resources.menuPage) {
                            case 4:
                                // The save message closes by itself. Once its animation ends,
                                // selectedIndex counts one per frame; starting from 0, the test
                                // sees 15 on the sixteenth frame, closes the caption and resets
                                // the counter to 0.
                                if (this.game.resources.cursorY == 1 && this.game.overlay.caption != null && GraphicsUtil.animationEnded && this.game.resources.selectedIndex++ >= 15) {
                                    this.game.overlay.caption = null;
                                    this.game.resources.selectedIndex = 0;
                                }

                                break;
                            case 5:

                                // Refusal messages from the status row close in the same way, with
                                // the same counter.
                                if (this.game.resources.cursorY == 2 && this.game.overlay.caption != null && GraphicsUtil.animationEnded && this.game.resources.selectedIndex++ >= 15) {
                                    this.game.overlay.caption = null;
                                    this.game.resources.selectedIndex = 0;
                                }

                                break;
                            case 11:

                                // Instant items hold the keys for one frame only.
                                if (itemCooldown == 2) {
                                    itemCooldown = 0;
                                }

                                break;
                        }
                        break;
                }
            }
        }
        if (this.game.ready) {
            switch (this.game.state) {
                case 8:
                    switch (game.resources.menuPage) {
                        case 10:
                            // On the tree the counter climbs to 5 to show the info box. It keeps
                            // climbing while a caption is open, which the action key's closing
                            // test needs.
                            if (this.game.resources.selectedIndex < 5) {
                                this.game.resources.selectedIndex++;
                            }
                            if (this.game.overlay.caption != null) {
                                this.game.resources.selectedIndex++;
                            }
                    }
            }
        }

    }

    /**
     * Draws one party card anchored at its bottom-left corner x, y. The exp bar's cap is 2L² + 40L
     * + 108 for level L, so level 5 needs 358. Levels of 10 or more, and values above 9999, start
     * further left so their wider digits fit.
     */
    private static void drawPartyCard(Graphics g, int x, int y, int memberIndex, int portraitIndex) {
        g.drawImage(game.resources.screenImages[portraitIndex + 1], x, y, Graphics.BOTTOM | Graphics.LEFT);
        if (game.playScreen.actors[memberIndex].level >= 10) {
            GraphicsUtil.drawDigits(g, StageResources.iconImages[0], 0, String.valueOf(game.playScreen.actors[memberIndex].level), x + 34, y - 22, 1);
        } else {
            GraphicsUtil.drawDigits(g, StageResources.iconImages[0], 0, String.valueOf(game.playScreen.actors[memberIndex].level), x + 42, y - 22, 1);
        }
        // The HP bar sits at x + 94 in style 0 and the exp bar below it in style 2, both 56 by 9.
        GraphicsUtil.drawProgressBar(g, x + 94, y - 28, game.playScreen.actors[memberIndex].curHp, game.playScreen.actors[memberIndex].maxHp, 0, 56, 9);
        GraphicsUtil.drawProgressBar(g, x + 94, y - 10, game.playScreen.actors[memberIndex].exp, (game.playScreen.actors[memberIndex].level * 2) * game.playScreen.actors[memberIndex].level + (game.playScreen.actors[memberIndex].level * 40) + 108, 2, 56, 9);
        if (game.playScreen.actors[memberIndex].curHp > 9999) {
            GraphicsUtil.drawDigits(g, StageResources.iconImages[1], 1, String.valueOf(new StringBuffer().append(game.playScreen.actors[memberIndex].curHp).append("/").append(game.playScreen.actors[memberIndex].maxHp).toString()), x + 100 - 7, y - 37, 1);
        } else {
            GraphicsUtil.drawDigits(g, StageResources.iconImages[1], 1, String.valueOf(new StringBuffer().append(game.playScreen.actors[memberIndex].curHp).append("/").append(game.playScreen.actors[memberIndex].maxHp).toString()), x + 100, y - 37, 1);
        }
        if (game.playScreen.actors[memberIndex].exp > 9999) {
            GraphicsUtil.drawDigits(g, StageResources.iconImages[1], 1, String.valueOf(new StringBuffer().append(game.playScreen.actors[memberIndex].exp).append("/").append((game.playScreen.actors[memberIndex].level * 2) * game.playScreen.actors[memberIndex].level + (game.playScreen.actors[memberIndex].level * 40) + 108).toString()), x + 100 - 7, y - 18, 1);
        } else {
            GraphicsUtil.drawDigits(g, StageResources.iconImages[1], 1, String.valueOf(new StringBuffer().append(game.playScreen.actors[memberIndex].exp).append("/").append((game.playScreen.actors[memberIndex].level * 2) * game.playScreen.actors[memberIndex].level + (game.playScreen.actors[memberIndex].level * 40) + 108).toString()), x + 100, y - 18, 1);
        }
    }

    /**
     * This is the larger card for the detail pages and uses the same exp cap as drawPartyCard.
     */
    private static void drawCharacterCard(Graphics g, int charIndex, int nameIndex) {
        g.drawImage(game.resources.screenImages[nameIndex + 1], 40, 59, Graphics.BOTTOM | Graphics.LEFT);
        // Two-digit levels start at x 15 instead of 19; hp or exp above 9999 starts at 111 instead
        // of 118.
        if (game.playScreen.actors[charIndex].level >= 10) {
            GraphicsUtil.drawDigits(g, StageResources.iconImages[0], 0, String.valueOf(game.playScreen.actors[charIndex].level), 15, 57, 1);
        } else {
            GraphicsUtil.drawDigits(g, StageResources.iconImages[0], 0, String.valueOf(game.playScreen.actors[charIndex].level), 19, 57, 1);
        }
        GraphicsUtil.drawProgressBar(g, 110, 40, game.playScreen.actors[charIndex].curHp, game.playScreen.actors[charIndex].maxHp, 0, 54, 9);
        GraphicsUtil.drawProgressBar(g, 110, 59, game.playScreen.actors[charIndex].exp, (game.playScreen.actors[charIndex].level * 2) * game.playScreen.actors[charIndex].level + (game.playScreen.actors[charIndex].level * 40) + 108, 2, 54, 9);
        if (game.playScreen.actors[charIndex].curHp > 9999) {
            GraphicsUtil.drawDigits(g, StageResources.iconImages[1], 1, String.valueOf(new StringBuffer().append(game.playScreen.actors[charIndex].curHp).append("/").append(game.playScreen.actors[charIndex].maxHp).toString()), 111, 31, 1);
        } else {
            GraphicsUtil.drawDigits(g, StageResources.iconImages[1], 1, String.valueOf(new StringBuffer().append(game.playScreen.actors[charIndex].curHp).append("/").append(game.playScreen.actors[charIndex].maxHp).toString()), 118, 31, 1);
        }
        if (game.playScreen.actors[charIndex].exp > 9999) {
            GraphicsUtil.drawDigits(g, StageResources.iconImages[1], 1, String.valueOf(new StringBuffer().append(game.playScreen.actors[charIndex].exp).append("/").append((game.playScreen.actors[charIndex].level * 2) * game.playScreen.actors[charIndex].level + (game.playScreen.actors[charIndex].level * 40) + 108).toString()), 111, 50, 1);
        } else {
            GraphicsUtil.drawDigits(g, StageResources.iconImages[1], 1, String.valueOf(new StringBuffer().append(game.playScreen.actors[charIndex].exp).append("/").append((game.playScreen.actors[charIndex].level * 2) * game.playScreen.actors[charIndex].level + (game.playScreen.actors[charIndex].level * 40) + 108).toString()), 118, 50, 1);
        }
    }

    /**
     * Background for the detail pages 5 to 7. It clears the screen, draws frames 0 and 4, fills
     * the inner rectangle at 28, 96 of 119 by 77, and draws frame 5 over it.
     */
    private static void drawPanel(Graphics g) {
        g.setColor(7532799);
        g.fillRect(0, 0, 176, 208);
        GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 0, 88, 104, 0);
        GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 4, 88, 104, 0);
        g.setColor(2255503);
        g.fillRect(28, 96, 119, 77);
        GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 5, 88, 104, 0);
    }

    // Remembers the current page and selection so a sub screen can return to it
    private static void saveCursor() {
        game.resources.savedMenuPage = game.resources.menuPage;
        game.resources.savedCursorX = game.resources.cursorX;
        game.resources.savedCursorY = game.resources.cursorY;
    }

    /**
     * Unlike saveCursor this is public. Within this class the picker and the tree use it to return
     * to the page that opened them.
     */
    public static void restoreCursor() {
        game.resources.menuPage = game.resources.savedMenuPage;
        game.resources.cursorX = game.resources.savedCursorX;
        game.resources.cursorY = game.resources.savedCursorY;
    }

    /**
     * Loads /bj/<i>.png into backgroundImage, replacing any earlier image.
     */
    private void loadBackground(int i) {
        backgroundImage = GraphicsUtil.loadImage("/bj/" + i + ".png");
    }

    private void drawBackground(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Info box on the tree: 152 by 28 at the given corner, with 3 and the colour 2781331 passed on
     * to drawFramedBox.
     */
    private static void drawBoxAt(Graphics g, int boxX, int boxY) {
        GraphicsUtil.drawFramedBox(g, boxX, boxY, 152, 28, 3, 2781331);
    }

    private void moveCursor(int direction) {
        // Number keys 2/8/4/6 act like the direction keys
        if (direction == Canvas.KEY_NUM2) {
            direction = -1;
        } else if (direction == Canvas.KEY_NUM8) {
            direction = -2;
        } else if (direction == Canvas.KEY_NUM4) {
            direction = -3;
        } else if (direction == Canvas.KEY_NUM6) {
            direction = -4;
        }

        // The confirmation box freezes the cursor, so the point stays on the node shown.
        if (confirmPending) {
            return;
        }

        // Per character and skill node: the node reached by up, down, left, right
        byte[][][] nav = {{{0, 1, 1, 2}, {0, 3, 1, 2}, {0, 7, 1, 2}, {1, 5, 3, 4}, {0, 6, 3, 2}, {3, 10, 5, 6}, {4, 8, 5, 7}, {2, 9, 6, 7}, {6, 12, 10, 7}, {7, 11, 8, 9}, {5, 13, 10, 11}, {9, 12, 10, 11}, {8, 13, 10, 11}, {10, 14, 13, 12}, {13, 14, 14, 14}
        }, {{0, 1, 0, 2}, {0, 3, 1, 2}, {0, 6, 1, 2}, {1, 9, 3, 4}, {2, 5, 3, 2}, {4, 7, 3, 6}, {2, 8, 5, 6}, {5, 10, 9, 8}, {6, 12, 7, 8}, {3, 13, 9, 10}, {7, 11, 9, 8}, {10, 13, 8, 12}, {8, 14, 11, 12}, {9, 13, 13, 14}, {12, 14, 13, 14}
        }, {{0, 7, 2, 0}, {0, 3, 1, 2}, {0, 4, 1, 0}, {1, 5, 3, 4}, {2, 6, 3, 7}, {3, 10, 5, 6}, {4, 8, 5, 7}, {0, 9, 6, 7}, {6, 12, 5, 9}, {7, 11, 8, 9}, {5, 14, 10, 11}, {9, 12, 10, 11}, {8, 13, 10, 11}, {12, 14, 14, 13}, {10, 14, 14, 13}
        }, {{0, 2, 0, 2}, {0, 3, 1, 2}, {0, 4, 1, 2}, {1, 9, 3, 4}, {2, 5, 3, 6}, {4, 7, 3, 6}, {4, 8, 5, 6}, {5, 11, 3, 8}, {6, 10, 7, 8}, {3, 13, 9, 10}, {8, 12, 9, 10}, {7, 13, 9, 12}, {10, 12, 11, 12}, {9, 14, 13, 11}, {13, 14, 14, 14}
        }
        };

        // After the mapping, direction must be -1 to -4, which this turns into columns 0 to 3 of
        // nav: -1 up becomes 0, -2 down 1, -3 left 2 and -4 right 3.
        direction = -1 * direction - 1;

        // Only a real move restarts the info delay. Pressing toward an edge, where nav points back
        // at the same node, leaves the box showing.
        if (game.resources.cursorX != nav[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][direction]) {
            game.resources.selectedIndex = 1;
        }

        game.resources.cursorX = (short) nav[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][direction];

        // Scrolling has three stops per type, 0, 142 and 184, except type 3, which uses only 0 and
        // 142. For type 0, moving down onto node 8, 9, 10 or 12 from the top scrolls to 142 and
        // down onto 14 scrolls to 184; other moves onto 13, or onto 5 to 7, step back. Node 13 at
        // y 281 then shows at 132.
        if (((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] == 0) {
            if ((game.resources.cursorX == 8 || game.resources.cursorX == 9 || game.resources.cursorX == 10 || game.resources.cursorX == 12) && direction == 1 && scrollOffset == 0) {
                scrollOffset = 142;
            } else if (game.resources.cursorX == 13 && direction != 1 && scrollOffset == 184) {
                scrollOffset = 142;
            } else if ((game.resources.cursorX == 7 || game.resources.cursorX == 6 || game.resources.cursorX == 5) && direction != 1 && scrollOffset == 142) {
                scrollOffset = 0;
            } else if (game.resources.cursorX == 14 && direction == 1 && scrollOffset == 142) {
                scrollOffset = 184;
            }
        } else if (((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] == 1) {
            if ((game.resources.cursorX == 9 || game.resources.cursorX == 7 || game.resources.cursorX == 8) && direction == 1 && scrollOffset == 0) {
                scrollOffset = 142;
            } else if ((game.resources.cursorX == 9 || game.resources.cursorX == 12) && direction != 1 && scrollOffset == 184) {
                scrollOffset = 142;
            } else if ((game.resources.cursorX == 3 || game.resources.cursorX == 5 || game.resources.cursorX == 6) && direction != 1 && scrollOffset == 142) {
                scrollOffset = 0;
            } else if ((game.resources.cursorX == 13 || game.resources.cursorX == 14) && direction == 1 && scrollOffset == 142) {
                scrollOffset = 184;
            }
        } else if (((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] == 2) {
            if ((game.resources.cursorX == 9 || game.resources.cursorX == 8 || game.resources.cursorX == 10) && direction == 1 && scrollOffset == 0) {
                scrollOffset = 142;
            } else if ((game.resources.cursorX == 10 || game.resources.cursorX == 12) && direction != 1 && scrollOffset == 184) {
                scrollOffset = 142;
            } else if ((game.resources.cursorX == 5 || game.resources.cursorX == 6 || game.resources.cursorX == 7) && direction != 1 && scrollOffset == 142) {
                scrollOffset = 0;
            } else if ((game.resources.cursorX == 13 || game.resources.cursorX == 14) && direction == 1 && scrollOffset == 142) {
                scrollOffset = 184;
            }
        } else if (((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] == 3) {
            if ((game.resources.cursorX == 7 || game.resources.cursorX == 8 || game.resources.cursorX == 9) && direction == 1 && scrollOffset == 0) {
                scrollOffset = 142;
            } else if ((game.resources.cursorX == 3 || game.resources.cursorX == 5 || game.resources.cursorX == 6) && direction != 1 && scrollOffset == 142) {
                scrollOffset = 0;
            }
        }

    }

    /**
     * This describes the node at cursorX for the member at cursorY, using skillParams at the
     * current point count. At the cap the count would be one past the last entry, so cap - 1 is
     * used; with a cap of 10 the text uses index 9.
     */
    private void showSkillInfo() {
        // The text joins the node's name, the first description part, the parameter for the
        // current count and the second description part, and replaces popupDialog.
        if (game.resources.skillLevels[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] * 15) + game.resources.cursorX] == maxSkillLevels[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX]) {
            this.popupDialog = new TextPanel(this.game, "<" + 6 + "" + GameConfig.skillNames[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX] + ">: " + GameConfig.skillDescriptions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][0] + GameConfig.skillParams[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][maxSkillLevels[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX] - 1] + GameConfig.skillDescriptions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][1], true, 1, 162, 166, 0);
        } else {
            this.popupDialog = new TextPanel(this.game, "<" + 6 + "" + GameConfig.skillNames[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX] + ">: " + GameConfig.skillDescriptions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][0] + GameConfig.skillParams[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][game.resources.skillLevels[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0] * 15) + game.resources.cursorX]] + GameConfig.skillDescriptions[((int[]) game.resources.lists[6].elementAt(game.resources.cursorY))[0]][game.resources.cursorX][1], true, 1, 162, 166, 0);
        }
    }

    /**
     * Rebuilds lists[4] from lists[2]: category 0 keeps equipTypes 2 and 3, category 1 keeps type
     * 4, and addCountForKey carries each item's count across. An empty inventory leaves lists[4]
     * empty.
     */
    private static void refreshEquipList(int category) {
        game.resources.lists[4].removeAllElements();
        if (game.resources.lists[2].size() > 0) {
            int i = game.resources.lists[2].size();
            for (int j = 0; j < i; j++) {
                if (category == 0 && (GameConfig.equipTypes[((int[]) game.resources.lists[2].elementAt(j))[0]] == 2 || GameConfig.equipTypes[((int[]) game.resources.lists[2].elementAt(j))[0]] == 3)) {
                    GraphicsUtil.addCountForKey(game.resources.lists[4], ((int[]) game.resources.lists[2].elementAt(j))[0], ((int[]) game.resources.lists[2].elementAt(j))[1]);
                } else if (category == 1 && GameConfig.equipTypes[((int[]) game.resources.lists[2].elementAt(j))[0]] == 4) {
                    GraphicsUtil.addCountForKey(game.resources.lists[4], ((int[]) game.resources.lists[2].elementAt(j))[0], ((int[]) game.resources.lists[2].elementAt(j))[1]);
                }
            }
        }
    }

    /**
     * Instant items act on the member at cursorY, using the item at cursorX in queue 0. Ids 7 to 10
     * add 2 to one of the four permanentBonuses of that character type, id 11 adds one to
     * skillPoints at type and at type + 4, and other ids do nothing.
     */
    private static void applyItemEffect() {
        // The item is read from lists[0] before the caller subtracts it, so cursorX still points
        // at it here.
        switch (((int[]) game.resources.lists[0].elementAt(game.resources.cursorX))[0]) {
            case 7:
                GameConfig.permanentBonuses[game.playScreen.actors[game.resources.cursorY].unitType][0] += 2;
                break;
            case 8:
                GameConfig.permanentBonuses[game.playScreen.actors[game.resources.cursorY].unitType][1] += 2;
                break;
            case 9:
                GameConfig.permanentBonuses[game.playScreen.actors[game.resources.cursorY].unitType][2] += 2;
                break;
            case 10:
                GameConfig.permanentBonuses[game.playScreen.actors[game.resources.cursorY].unitType][3] += 2;
                break;
            case 11:

                // skillPoints[type] is the remaining point count shown on the tree page, so id 11
                // adds a point there.
                game.resources.skillPoints[game.playScreen.actors[game.resources.cursorY].unitType]++;

                game.resources.skillPoints[game.playScreen.actors[game.resources.cursorY].unitType + 4]++;
                break;
            default:
                break;
        }
    }

    /**
     * This builds queue 4 for page 7: an unequip row with key 0 first, then each inventory item
     * whose type equals slotType. It is called with cursorY + 2, so slots 0, 1 and 2 take types 2,
     * 3 and 4.
     */
    private static void filterEquipByType(int slotType) {
        // Clearing first keeps rows built for an earlier slot out of this list.
        game.resources.lists[4].removeAllElements();
        GraphicsUtil.addCountForKey(game.resources.lists[4], 0, 1);
        if (game.resources.lists[4].size() > 0) {
            int len = game.resources.lists[2].size();
            for (int idx = 0; idx < len; idx++) {
                // Both the id and the count are cast to byte before being added.
                if (GameConfig.equipTypes[(byte) ((int[]) game.resources.lists[2].elementAt(idx))[0]] == slotType) {
                    GraphicsUtil.addCountForKey(game.resources.lists[4], (byte) ((int[]) game.resources.lists[2].elementAt(idx))[0], (byte) ((int[]) game.resources.lists[2].elementAt(idx))[1]);
                }
            }
        }
    }

    /**
     * Draws at most three rows of lists[4] starting at listTop, each 22 pixels lower; with listTop
     * 2 and cursorY 3, the highlight frame sits on the second visible row. The unequip row, key 0,
     * draws its name further right and without a count.
     */
    private static void drawInventoryList(Graphics g, int startX, int startY) {
        int cnt = 0;
        if (game.resources.lists[4].size() > 0) {
            for (byte seg = (byte) game.resources.listTop; seg < game.resources.listTop + 3 && seg < game.resources.lists[4].size(); seg++) {
                if (seg == game.resources.cursorY) {
                    GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 12, 66, 104 + (seg - game.resources.listTop) * 22, 0);
                    g.setColor(16776960);
                } else {
                    g.setColor(12769008);
                }
                byte idx;
                if ((idx = (byte) ((int[]) game.resources.lists[4].elementAt(seg))[0]) == 0) {
                    g.drawString(GameConfig.itemNames[2][idx], startX + 22, startY - 16 + (seg - game.resources.listTop) * 22, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString(GameConfig.itemNames[2][idx], startX + 8, startY - 16 + (seg - game.resources.listTop) * 22, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("x " + String.valueOf(((int[]) game.resources.lists[4].elementAt(seg))[1]), startX + 58, startY - 4 + 2 + (seg - game.resources.listTop) * 22, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }
    }

    /**
     * This moves the list cursor up. From the top it wraps to the last row and scrolls so a full
     * window shows: with 7 rows and a window of 3, cursorY becomes 6 and listTop 4, while with 2
     * rows listTop stays 0.
     */
    private static void scrollUp(int listIndex, int viewSize) {
        if (game.resources.cursorY != 0) {
            game.resources.cursorY--;
        } else {
            game.resources.cursorY = (byte) (game.resources.lists[listIndex].size() - 1);
            game.resources.listTop = (byte) (game.resources.lists[listIndex].size() < viewSize ? 0 : game.resources.lists[listIndex].size() - viewSize);
        }
        // Stepping up past the top of the window pulls listTop down to the cursor.
        if (game.resources.cursorY < game.resources.listTop) {
            game.resources.listTop = game.resources.cursorY;
        }
        return;
    }

    /**
     * This moves the list cursor down, wrapping from the last row to row 0. It keeps the cursor
     * inside the window: cursorY 3 with listTop 0 and a window of 3 makes listTop 1.
     */
    private static void scrollDown(int listIndex, int viewSize) {
        if (game.resources.cursorY != game.resources.lists[listIndex].size() - 1) {
            game.resources.cursorY++;
        } else {
            game.resources.cursorY = 0;
            game.resources.listTop = 0;
        }
        if (game.resources.cursorY >= viewSize + game.resources.listTop) {
            game.resources.listTop = (short) (game.resources.cursorY - viewSize + 1);
        }
    }

    /**
     * This sets popupDialog for the slot at cursorY of the member at cursorX. Slots 0 and 1 show
     * bonusStats columns 2 and 3 with equipRequiredLevels, and slot 2 looks up retVal by item id, where
     * ids 0 to 22 map to empty text.
     */
    private final void showEquipHint() {
        String[] retVal = {
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "物防提升 <" + 576 + ">,需要 <" + 618 + "> 级",
            "物防提升 <" + 5136 + ">,需要 <" + 633 + "> 级",
            "物防提升 <" + 5212 + ">,需要 <" + 655 + "> 级",
            "法防提升 <" + 576 + ">,需要 <" + 618 + "> 级",
            "法防提升 <" + 5136 + ">,需要 <" + 633 + "> 级",
            "法防提升 <" + 5212 + ">,需要 <" + 655 + "> 级",
            "提升血量 <" + 5456 + ">,需要 <" + 618 + "> 级",
            "提升血量 <" + 5816 + ">,需要 <" + 633 + "> 级",
            "提升血量 <" + 51272 + ">,需要 <" + 655 + "> 级",
            "暴击提升" + "<" + 515 + "%" + ">" + ",需要" + "<" + 618 + ">" + "级",
            "暴击提升" + "<" + 530 + "%" + ">" + ",需要" + "<" + 633 + ">" + "级",
            "暴击提升" + "<" + 550 + "%" + ">" + ",需要" + "<" + 655 + ">" + "级"

        };

        // The slot at cursorY selects both the heroEquipment byte and the message. An empty slot,
        // byte 0, gets a slot-specific line instead of stats.
        switch (this.game.resources.cursorY) {
            case 0:

                if (game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + this.game.resources.cursorY + 1] == 0) {
                    this.popupDialog = new TextPanel(this.game, "没穿衣服,有点惨", true, 34, 152, 156, 0);
                    break;
                }
                this.popupDialog = new TextPanel(this.game, "物防提升" + "<" + 5 + "" + GameConfig.bonusStats[game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + this.game.resources.cursorY + 1]][2] + ">" + "点," + "等级" + "<" + 6 + "" + GameConfig.equipRequiredLevels[game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + this.game.resources.cursorY + 1]] + ">" + "级", true, 12, 152, 156, 0);
                break;

            case 1:

                if (game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + this.game.resources.cursorY + 1] == 0) {
                    this.popupDialog = new TextPanel(this.game, "没穿鞋子,有点冷", true, 34, 152, 156, 0);
                    break;
                }
                this.popupDialog = new TextPanel(this.game, "法防提升" + "<" + 5 + "" + GameConfig.bonusStats[game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + this.game.resources.cursorY + 1]][3] + ">" + "点," + "等级" + "<" + 6 + "" + GameConfig.equipRequiredLevels[game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + this.game.resources.cursorY + 1]] + ">" + "级", true, 12, 152, 156, 0);
                break;

            case 2:

                if (game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + this.game.resources.cursorY + 1] == 0) {
                    this.popupDialog = new TextPanel(this.game, "没有饰品,有点穷", true, 34, 152, 156, 0);
                    break;
                }
                // Accessories are described by table text indexed with the item id.
                this.popupDialog = new TextPanel(this.game, retVal[game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + this.game.resources.cursorY + 1]], true, 12, 152, 156, 0);
                break;

        }

        return;
    }

    /**
     * This compares the candidate at cursorY in queue 4 with the item now in slot selectedEquipSlot and
     * shows the gain, no change, or the loss. The unequip candidate shows the loss without a level
     * requirement.
     */
    private final void showUpgradeHint() {
        String[][] arrayRetVal = {
            {
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "物防提升 <" + 576 + ">,需要 <" + 618 + "> 级",
                "物防提升 <" + 5136 + ">,需要 <" + 633 + "> 级",
                "物防提升 <" + 5212 + ">,需要 <" + 655 + "> 级",
                "法防提升 <" + 576 + ">,需要 <" + 618 + "> 级",
                "法防提升 <" + 5136 + ">,需要 <" + 633 + "> 级",
                "法防提升 <" + 5212 + ">,需要 <" + 655 + "> 级",
                "提升血量 <" + 5456 + ">,需要 <" + 618 + "> 级",
                "提升血量 <" + 5816 + ">,需要 <" + 633 + "> 级",
                "提升血量 <" + 51272 + ">,需要 <" + 650 + "> 级",
                "暴击提升" + "<" + 515 + "%" + ">" + ",需要" + "<" + 618 + ">" + "级",
                "暴击提升" + "<" + 530 + "%" + ">" + ",需要" + "<" + 633 + ">" + "级",
                "暴击提升" + "<" + 550 + "%" + ">" + ",需要" + "<" + 655 + ">" + "级"
            },
            {
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "物防减少 <" + 476 + ">,需要 <" + 618 + "> 级",
                "物防减少 <" + 4136 + ">,需要 <" + 633 + "> 级",
                "物防减少 <" + 4212 + ">,需要 <" + 655 + "> 级",
                "法防减少 <" + 476 + ">,需要 <" + 618 + "> 级",
                "法防减少 <" + 4136 + ">,需要 <" + 633 + "> 级",
                "法防减少 <" + 5212 + ">,需要 <" + 655 + "> 级",
                "减少血量 <" + 4456 + ">,需要 <" + 618 + "> 级",
                "减少血量 <" + 4816 + ">,需要 <" + 633 + "> 级",
                "减少血量 <" + 41272 + ">,需要 <" + 650 + "> 级",
                "暴击降低" + "<" + 515 + "%" + ">" + ",需要" + "<" + 418 + ">" + "级",
                "暴击降低" + "<" + 530 + "%" + ">" + ",需要" + "<" + 430 + ">" + "级",
                "暴击降低" + "<" + 550 + "%" + ">" + ",需要" + "<" + 455 + ">" + "级"
            }
        };
        // bonusStats row 0 is used both for an empty slot and for the unequip row, so a comparison
        // against it measures the plain gain. For example, a candidate with 30 in column 2 against
        // an equipped 20 shows a gain of 10, with the candidate's level.
        switch (selectedEquipSlot) {
            case 0:

                if (GameConfig.bonusStats[((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0]][2]
                        > GameConfig.bonusStats[game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + selectedEquipSlot + 1]][2]) {
                    this.popupDialog = new TextPanel(this.game, "物防提升" + "<" + 5 + "" + (GameConfig.bonusStats[((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0]][2] - GameConfig.bonusStats[game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + selectedEquipSlot + 1]][2]) + ">" + ",需要" + "<" + 6 + "" + GameConfig.equipRequiredLevels[((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0]] + ">" + "级", true, 12, 152, 156, 0);
                } else if (GameConfig.bonusStats[((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0]][2]
                        == GameConfig.bonusStats[game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + selectedEquipSlot + 1]][2]) {
                    this.popupDialog = new TextPanel(this.game, "没有任何变化", true, 40, 152, 156, 0);
                }
                // A loss shows the difference. The unequip row leaves out the level, because
                // nothing is being put on.
                if (GameConfig.bonusStats[((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0]][2]
                        < GameConfig.bonusStats[game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + selectedEquipSlot + 1]][2]) {
                    if (((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0] == 0) {
                        this.popupDialog = new TextPanel(this.game, "物防减少" + "<" + 4 + "" + (GameConfig.bonusStats[game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + selectedEquipSlot + 1]][2] - GameConfig.bonusStats[((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0]][2]) + ">", true, 34, 152, 156, 0);
                        break;
                    }
                    this.popupDialog = new TextPanel(this.game, "物防减少" + "<" + 4 + "" + (GameConfig.bonusStats[game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + selectedEquipSlot + 1]][2] - GameConfig.bonusStats[((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0]][2]) + ">" + ",需要" + "<" + 6 + "" + GameConfig.equipRequiredLevels[((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0]] + ">" + "级", true, 12, 152, 156, 0);
                    break;
                }
                break;

            case 1:

                if (GameConfig.bonusStats[((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0]][3]
                        > GameConfig.bonusStats[game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + selectedEquipSlot + 1]][3]) {
                    this.popupDialog = new TextPanel(this.game, "法防提升" + "<" + 5 + "" + (GameConfig.bonusStats[((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0]][3] - GameConfig.bonusStats[game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + selectedEquipSlot + 1]][3]) + ">" + ",需要" + "<" + 6 + "" + GameConfig.equipRequiredLevels[((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0]] + ">" + "级", true, 12, 152, 156, 0);
                }
                if (GameConfig.bonusStats[((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0]][3]
                        == GameConfig.bonusStats[game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + selectedEquipSlot + 1]][3]) {
                    this.popupDialog = new TextPanel(this.game, "没有任何变化", true, 40, 152, 156, 0);
                }
                if (GameConfig.bonusStats[((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0]][3]
                        < GameConfig.bonusStats[game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + selectedEquipSlot + 1]][3]) {
                    if (((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0] == 0) {
                        this.popupDialog = new TextPanel(this.game, "法防减少" + "<" + 4 + "" + (GameConfig.bonusStats[game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + selectedEquipSlot + 1]][3] - GameConfig.bonusStats[((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0]][3]) + ">", true, 34, 152, 156, 0);
                        break;
                    }
                    this.popupDialog = new TextPanel(this.game, "法防减少" + "<" + 4 + "" + (GameConfig.bonusStats[game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + selectedEquipSlot + 1]][3] - GameConfig.bonusStats[((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0]][3]) + ">" + ",需要" + "<" + 6 + "" + GameConfig.equipRequiredLevels[((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0]] + ">" + "级", true, 12, 152, 156, 0);
                    break;
                }
                break;

            case 2:
                // For accessories, the unequip row shows the loss text of the item now in the
                // slot, and a candidate id above 22 shows its gain text. A candidate from 1 to 22
                // leaves popupDialog as it was.
                if (((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0] == 0) {
                    this.popupDialog = new TextPanel(this.game, arrayRetVal[1][game.resources.heroEquipment[(((int[]) game.resources.lists[6].elementAt(game.resources.cursorX))[0] * 4) + selectedEquipSlot + 1]], true, 12, 152, 156, 0);
                    break;
                }
                if (((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0] > 22) {
                    this.popupDialog = new TextPanel(this.game, arrayRetVal[0][((int[]) game.resources.lists[4].elementAt(this.game.resources.cursorY))[0]], true, 12, 152, 156, 0);
                }
                break;
        }
        return;
    }

}
