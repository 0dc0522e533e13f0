/*
 * Runs a shop in which the player buys from a fixed catalogue, sells held items back or browses a
 * held list, all keyed to game.state and drawn on a 176 by 208 screen. tick calls logic and then
 * update: logic reacts to keyCode and can move to another state with game.ready false, so the
 * update that follows in the same tick prepares that state. Catalogue data sits in static tables
 * indexed by shopType, which picks the keys offered, and by category, which picks prices, names
 * and descriptions. Held items come from game.resources.lists[category], each entry an int pair of
 * item key and count. Cursor, quantity and money live in game.resources and are shared with other
 * screens, while stage tracks the flow for one purchase or sale.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop screen driven by game.state: 39 is the buy/sell/leave menu, 40 the buy grid, 41 the sell
 * grid and 42 an item grid that returns to state 8. update loads a state's images while
 * game.ready is false and then sets it; render and logic do nothing until it is true.
 */
public final class ShopScreen extends BaseScreen
{

    /**
     * Holds the description of the selected item. refreshTooltip rebuilds it and both grid drawers
     * draw it last, so it must be non-null before state 40, 41 or 42 renders a grid.
     */
    public TextPanel tooltip;
    private boolean active;
    /**
     * When non-zero, the right soft key in stage 0 of states 40 and 41 exits to state 8 instead of
     * 11. Only the state 40 exit clears it.
     */
    public byte returnToMenu;
    /**
     * Selects the row of prices, itemNames, itemDescriptions and game.resources.lists. State 39
     * derives it from shopType: 0 gives 0, 1 or 2 give 2, and 3 gives 1. update picks the item
     * sheet from it.
     */
    public byte category;
    /**
     * Selects which row of itemIndices the buy grid offers, and through state 39 which category
     * those keys are priced in.
     */
    public byte shopType;
    /**
     * 0 while moving the cursor, 1 while picking a quantity in game.resources.quantity, 2 while the
     * confirm prompt shows. The right soft key steps back one stage.
     */
    private byte stage;
    /**
     * Set when a purchase fails while game.playScreen.storage.savedState[0] is non-zero. The next action key that
     * closes the message then moves on to state 45.
     */
    private boolean offerGiftShop;

    /**
     * Anchor of each of the 18 grid slots, in three rows of six spaced 28 pixels apart. Slot i
     * sits at x = 9 + 28 * (i % 6) and y = 50 + 28 * (i / 6), so slot 8 is at (65, 78). The grids
     * index this table by entry position, so a drawn list must hold at most 18 entries.
     */
    private static final short slotPositions[][] =
    {
        {
            9, 50
        }, {
            37, 50
        }, {
            65, 50
        }, {
            93, 50
        }, {
            121, 50
        }, {
            149, 50
        }, {
            9, 78
        }, {
            37, 78
        }, {
            65, 78
        }, {
            93, 78
        }, {
            121, 78
        }, {
            149, 78
        }, {
            9, 106
        }, {
            37, 106
        }, {
            65, 106
        }, {
            93, 106
        }, {
            121, 106
        }, {
            149, 106
        }
    };

    /**
     * Unit price per item key, with one row for each of categories 0 to 2. Buying charges price
     * times quantity and selling pays a quarter of that. Example: category 0 key 3 costs 5000, so
     * two units cost 10000 and sell back for 2500.
     */
    public static final short prices[][] =
    {
        {
            200, 800, 2000, 5000, 2000, 800, 5000, 2000, 1000, 2000, 1000, 2500
        }, {
            300, 600, 900, 300, 600, 900, 600, 900, 600, 900
        }, new short[] {
            0, 0, 0, 0, 0, 108, 385, 3230, 7277, 8060, 13452, 15596, 19896, 24717, 72,
            257, 2153, 4851, 5373, 8968, 10397, 13264, 16478, 1615, 4030, 9948, 1076,
            2686, 6632, 2019, 5037, 12435, 5047, 12594, 31089
        }
    };

    /**
     * Cell index in the equipment sheet for each item key, used as 20 * value pixels across. Keys
     * 5 to 13 share cell 5, keys 14 to 22 cell 4 and keys 23 to 25 cell 3. Keys 0 to 4 hold -1;
     * the category 2 buy lists in itemIndices rows 1 and 2 start at key 5, past them.
     */
    public static final byte spriteRows[] =
    {
        -1, -1, -1, -1, -1, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3,
        3, 0, 0, 0, 2, 2, 2, 1, 1, 1
    };

    /**
     * Item keys offered per shopType, in slot order. In state 40, cursorX indexes a row, and the
     * key it yields then indexes prices, itemNames and itemDescriptions. Example: shopType 0 with
     * cursorX 2 gives key 3.
     */
    private static final byte itemIndices[][] =
    {
        {
            0, 1, 3, 4, 6, 7, 8, 9, 10, 11
        }, {
            5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 
            20, 21, 22
        }, {
            23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34
        }, {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9
        }
    };

    /**
     * Starts in stage 0 with no tooltip; refreshTooltip builds one when update prepares a grid
     * state.
     */
    public ShopScreen(MainCanvas gameengine)
    {
        tooltip = null;
        active = false;
        returnToMenu = 0;
        category = 0;
        shopType = 0;
        stage = 0;
        offerGiftShop = false;
        game = gameengine;
    }

    public final void render(Graphics g)
    {
        if(!game.ready)
        {
            return;
        }
        switch(game.state)
        {
        case 39:
            String s[] =
            {
                " \u8D2D  \u4E70 ", " \u8D29  \u5356 ", " \u79BB  \u5F00 "
            };
            int i = 0;
            // Frames are spaced 40 pixels apart and labels 42. The entry whose index equals
            // cursorY is drawn in the highlight colour.
            for(int j = s.length; i < j; i++)
            {
                GraphicsUtil.drawFrames(g, game.resources.frameImage, game.resources.frameTiles, game.resources.frameLayers, 3, 88, 22 + i * 40, 0);
                if(i == game.resources.cursorY)
                {
                    g.setColor(65535);
                } else
                {
                    g.setColor(0xffffff);
                }
                g.drawString(s[i], 88, 10 + i * 42, Graphics.TOP | Graphics.HCENTER);
            }

            game.resources.drawSoftKeys(g, 1);
            break;

        case 40:
            g.setColor(0x72f0ff);
            g.fillRect(0, 0, 176, 208);
            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 0, 88, 104, 0);
            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 28, 88, 104, 0);
            // The counter drawn here is game.resources.money, the amount purchases are paid
            // from.
            GraphicsUtil.drawOutlinedString(g, (new StringBuffer()).append("\u91D1\u5E01:").append(game.resources.money).toString(), 48, 10, 0, 0, 0xf5f500, true);
            drawBuyGrid(g);
            // In stages 1 and 2 the quantity picker is drawn over the grid. It shows quantity and
            // the total for the key under cursorX.
            if(stage > 0)
            {
                g.drawImage(game.resources.menuImages[2], 88, 52, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(game.resources.menuImages[3], 58, 84, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(game.resources.menuImages[4], 40, 106, Graphics.TOP | Graphics.HCENTER);
                GraphicsUtil.drawImageAligned(g, game.resources.menuImages[4], 128, 106, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0x16599c);
                g.drawString((new StringBuffer()).append(game.resources.quantity).append(" \u4E2A").toString(), 88, 105, Graphics.TOP | Graphics.HCENTER);
                // The total is unit price times quantity. For category 0 key 3 at quantity 3 it
                // shows 5000 * 3 = 15000.
                GraphicsUtil.drawDigits(g, StageResources.iconImages[0], 0, String.valueOf(prices[category][itemIndices[shopType][game.resources.cursorX]] * game.resources.quantity), 96, 86, 1);
            }
            // Stage 2 also draws the confirmation frame on top of the picker.
            if(stage == 2)
            {
                GraphicsUtil.drawFrames(g, game.resources.frameImage, game.resources.frameTiles, game.resources.frameLayers, 3, 88, 84, 0);
                g.setColor(0xffffff);
                g.drawString("\u786E\u5B9A\u8D2D\u4E70\u5417?", 88, 78, Graphics.TOP | Graphics.HCENTER);
            }
            game.resources.drawSoftKeys(g, 0);
            break;

        case 41:
            g.setColor(0x72f0ff);
            g.fillRect(0, 0, 176, 208);
            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 0, 88, 104, 0);
            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 28, 88, 104, 0);
            GraphicsUtil.drawOutlinedString(g, (new StringBuffer()).append("\u91D1\u5E01:").append(game.resources.money).toString(), 48, 5, 0, 0, 0xf5f500, true);
            // When nothing is held in this category, a notice frame replaces the grid.
            // drawSellGrid reads the entry at cursorX, so it must not run on an empty list.
            if(game.resources.lists[category].size() <= 0)
            {
                GraphicsUtil.drawFrames(g, game.resources.frameImage, game.resources.frameTiles, game.resources.frameLayers, 4, 88, 84, 0);
                g.setColor(0xffffff);
                g.drawString("\u6CA1\u6709\u7269\u54C1\u9009\u62E9", 88, 76, Graphics.TOP | Graphics.HCENTER);
            } else
            {
                drawSellGrid(g);
            }
            if(stage > 0)
            {
                g.drawImage(game.resources.menuImages[2], 88, 52, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(game.resources.menuImages[3], 58, 84, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(game.resources.menuImages[4], 40, 106, Graphics.TOP | Graphics.HCENTER);
                GraphicsUtil.drawImageAligned(g, game.resources.menuImages[4], 128, 106, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0x16599c);
                g.drawString((new StringBuffer()).append(game.resources.quantity).append(" \u4E2A").toString(), 88, 105, Graphics.TOP | Graphics.HCENTER);
                // Shows a quarter of the total, matching the >> 2 that logic credits for
                // non-negative totals. Example: price 800 at quantity 3 gives 2400 / 4 = 600.
                GraphicsUtil.drawDigits(g, StageResources.iconImages[0], 0, String.valueOf(prices[category][((int[])game.resources.lists[category].elementAt(game.resources.cursorX))[0]] * game.resources.quantity / 4), 96, 86, 1);
            }
            if(stage == 2)
            {
                GraphicsUtil.drawFrames(g, game.resources.frameImage, game.resources.frameTiles, game.resources.frameLayers, 3, 88, 84, 0);
                g.setColor(0xffffff);
                g.drawString("\u786E\u5B9A\u5356\u6389\u5417?", 88, 74, Graphics.TOP | Graphics.HCENTER);
            }
            game.resources.drawSoftKeys(g, 0);
            break;

        // Shows the held list with the same grid and empty-list notice as selling, but without
        // prices or a quantity picker.
        case 42:
            g.setColor(0x72f0ff);
            g.fillRect(0, 0, 176, 208);
            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 0, 88, 104, 0);
            GraphicsUtil.drawFrames(g, game.resources.screenImages[0], game.resources.menuTiles, game.resources.menuLayers, 28, 88, 104, 0);
            if(game.resources.lists[category].size() <= 0)
            {
                GraphicsUtil.drawFrames(g, game.resources.frameImage, game.resources.frameTiles, game.resources.frameLayers, 4, 88, 84, 0);
                g.setColor(0xffffff);
                g.drawString("\u6CA1\u6709\u7269\u54C1\u9009\u62E9", 88, 77, Graphics.TOP | Graphics.HCENTER);
            } else
            {
                drawSellGrid(g);
            }
            game.resources.drawSoftKeys(g, 0);
            break;
        }
    }

    /**
     * Runs once per state entry, only while this screen is current and ready is still
     * false. It resets both cursors, loads that state's images into game.resources, then sets
     * ready so render and logic take over.
     */
    public final void update()
    {
        if(game.currentScreen != this || game.ready)
        {
            return;
        }
        game.resources.cursorX = 0;
        game.resources.cursorY = 0;
        switch(game.state)
        {
        case 39:
            // The menu state only needs the menu image and the loadMenu(1) setup.
            game.resources.screenImages = new Image[1];
            game.resources.screenImages[0] = GraphicsUtil.loadImage("/img/ui/menu.png");
            game.resources.loadMenu(1);
            game.ready = true;
            break;

        case 40:
        case 41:
            // Slot 0 holds the item sheet for the category, slot 1 the selection frame, and slots
            // 2 to 4 /img/buy/00.png to 02.png, which the picker draws in stages 1 and 2. A
            // category outside 0, 1, 2 and 4 leaves slot 0 empty.
            game.resources.menuImages = new Image[5];
            if(category == 0)
            {
                game.resources.menuImages[0] = GraphicsUtil.loadImage("/img/item/item.png");
            } else
            if(category == 1)
            {
                game.resources.menuImages[0] = GraphicsUtil.loadImage("/img/datum/datum.png");
            } else
            if(category == 4 || category == 2)
            {
                game.resources.menuImages[0] = GraphicsUtil.loadImage("/img/equip/equip.png");
            }
            game.resources.menuImages[1] = GraphicsUtil.loadImage("/img/gamemenu/select.png");
            for(int i = 0; i < 3; i++)
            {
                game.resources.menuImages[i + 2] = GraphicsUtil.loadImage((new StringBuffer()).append("/img/buy/0").append(i).append(".png").toString());
            }

            game.resources.cursorX = 0;
            // Runs after cursorX is reset and category is set, because it reads both to pick the
            // description.
            refreshTooltip();
            game.ready = true;
            return;

        case 42:
            // Only the sheet and the selection frame are loaded, since state 42 draws no picker.
            game.resources.menuImages = new Image[2];
            if(category == 0)
            {
                game.resources.menuImages[0] = GraphicsUtil.loadImage("/img/item/item.png");
            } else
            if(category == 1)
            {
                game.resources.menuImages[0] = GraphicsUtil.loadImage("/img/datum/datum.png");
            } else
            if(category == 4)
            {
                game.resources.menuImages[0] = GraphicsUtil.loadImage("/img/equip/equip.png");
            }
            game.resources.menuImages[1] = GraphicsUtil.loadImage("/img/gamemenu/select.png");
            refreshTooltip();
            game.ready = true;
            return;
        }
    }

    public final void logic()
    {
        if(!game.ready)
        {
            return;
        }
        switch(game.state)
        {
        case 39:
            if(MainCanvas.isUpKey(keyCode))
            {
                // Up moves the highlight up, wrapping from 0 to 2. The down key below moves it
                // down, wrapping from 2 to 0.
                if(game.resources.cursorY-- == 0)
                {
                    game.resources.cursorY = 2;
                }
                break;
            }
            if(MainCanvas.isDownKey(keyCode))
            {
                if(game.resources.cursorY++ == 2)
                {
                    game.resources.cursorY = 0;
                }
                break;
            }
            // Leaves the shop for state 11 and drops the menu images, the same as choosing the
            // third entry.
            if(MainCanvas.isRightSoftKey(keyCode))
            {
                game.setState(11);
                game.ready = true;
                game.resources.releaseMenu();
                game.resources.menuImages = null;
                break;
            }
            if(!MainCanvas.isActionKey(keyCode))
            {
                break;
            }
            // The first entry opens buying (state 40) and the second opens selling (state 41).
            // Both map shopType to category the same way.
            if(game.resources.cursorY == 0)
            {
                // Setting the state directly with ready false makes update, which tick runs
                // right after logic, load the grid images for the new state.
                game.state = 40;
                game.ready = false;
                if(shopType == 0)
                {
                    category = 0;
                } else
                if(shopType == 1 || shopType == 2)
                {
                    category = 2;
                } else
                if(shopType == 3)
                {
                    category = 1;
                }
                break;
            }
            if(game.resources.cursorY == 1)
            {
                game.state = 41;
                game.ready = false;
                if(shopType == 0)
                {
                    category = 0;
                } else
                if(shopType == 1 || shopType == 2)
                {
                    category = 2;
                } else
                if(shopType == 3)
                {
                    category = 1;
                }
                break;
            }
            if(game.resources.cursorY == 2)
            {
                game.setState(11);
                game.ready = true;
                game.resources.releaseMenu();
                game.resources.menuImages = null;
            }
            break;

        case 40:
            // Arrow keys are handled here before the soft and action keys. maxQuantity 99 caps the
            // quantity of one purchase.
            moveCursor(itemIndices[shopType].length, 99);
            if(MainCanvas.isRightSoftKey(keyCode))
            {
                // While a message box is open, the right soft key only closes it.
                if(game.overlay.caption != null)
                {
                    game.overlay.caption = null;
                    break;
                }
                // In stages 1 and 2 the right soft key steps back one stage; only stage 0 leaves
                // the screen.
                if(stage == 0)
                {
                    if(returnToMenu == 0)
                    {
                        game.setState(11);
                        game.ready = true;
                        game.resources.releaseMenu();
                        game.resources.menuImages = null;
                        break;
                    }
                    // A non-zero returnToMenu leads to state 8 instead of 11. It is cleared here,
                    // so the next exit ends in state 11 again.
                    game.setState(8);
                    game.ready = true;
                    GameMenuScreen.restoreCursor();
                    game.resources.menuImages = null;
                    returnToMenu = 0;
                    game.resources.menuPage = 12;
                    break;
                }
                stage--;
                break;
            }
            if(!MainCanvas.isActionKey(keyCode))
            {
                break;
            }
            // While a message is open, the action key only dismisses it. The one exception is
            // after a failed purchase that set offerGiftShop.
            if(game.overlay.caption != null)
            {
                if(offerGiftShop)
                {
                    game.overlay.caption = null;
                    // The current state is recorded in returnState before the hand-over to
                    // giftShopScreen. offerGiftShop is cleared so the hand-over happens once.
                    game.resources.returnState = game.state;
                    game.setState(45);
                    game.giftShopScreen.saveState();
                    game.giftShopScreen.menuState = 1;
                    offerGiftShop = false;
                    game.resources.menuPage = 5;
                } else
                {
                    game.overlay.caption = null;
                }
                break;
            }
            // The action key advances the flow. Stage 0 opens the picker at quantity 1, stage 1
            // asks for confirmation, and stage 2 completes the purchase.
            switch(stage)
            {
            case 0:
                stage = 1;
                game.resources.quantity = 1;
                break;

            case 1:
                stage = 2;
                break;

            case 2:
                // The cost is unit price times quantity. Example: category 0 key 3 at quantity 2
                // needs 10000, so money of 9999 takes the failure branch.
                if(game.resources.money >= prices[category][itemIndices[shopType][game.resources.cursorX]] * game.resources.quantity)
                {
                    game.resources.money -= prices[category][itemIndices[shopType][game.resources.cursorX]] * game.resources.quantity;
                    // Adds quantity units under the item key in this category's list.
                    GraphicsUtil.addCountForKey(game.resources.lists[category], itemIndices[shopType][game.resources.cursorX], game.resources.quantity);
                    game.overlay = new TextPanel(game, "\u8C22\u8C22\u7237\u8D4F\u8138,\u8D2D\u4E70\u6210\u529F", true);
                    // Both outcomes return to stage 0 with a message open, so the next action key
                    // first closes that message.
                    stage = 0;
                } else
                {
                    game.overlay = new TextPanel(game, "\u94B1\u4E0D\u591F\u5FEB\u6EDA,\u8D77\u4EC0\u4E48\u54C4", true);
                    stage = 0;
                    // Whether the gift shop is offered depends on savedState[0] being non-zero.
                    // Otherwise the flag is cleared, so an earlier offer does not carry over.
                    if(game.playScreen.storage.savedState[0] != 0)
                    {
                        offerGiftShop = true;
                    } else
                    {
                        offerGiftShop = false;
                    }
                }
                break;
            }
            break;

        case 41:
            // moveCursor is skipped on an empty list, so cursorX cannot wrap to -1 there.
            if(game.resources.lists[category].size() > 0)
            {
                // j is the held count of the selected entry, the most that can be sold. It is read
                // before moveCursor runs, but moveCursor only moves cursorX in stage 0, where j is
                // unused.
                int j = ((int[])game.resources.lists[category].elementAt(game.resources.cursorX))[1];
                moveCursor(game.resources.lists[category].size(), j);
            }
            // The right soft key acts only when no message is open. Unlike state 40 it does not
            // close a message, so with one open this key changes nothing.
            if(MainCanvas.isRightSoftKey(keyCode) && game.overlay.caption == null)
            {
                if(stage == 0)
                {
                    if(returnToMenu == 0)
                    {
                        game.setState(11);
                        game.ready = true;
                        game.resources.releaseMenu();
                        game.resources.menuImages = null;
                        break;
                    }
                    // Goes to state 8 as state 40 does, but leaves returnToMenu and menuPage
                    // unchanged.
                    game.setState(8);
                    game.ready = true;
                    GameMenuScreen.restoreCursor();
                    game.resources.menuImages = null;
                    break;
                }
                stage--;
                break;
            }
            // On an empty list the action key can only close a message, such as the one shown
            // after the last unit is sold.
            if(MainCanvas.isActionKey(keyCode) && game.resources.lists[category].size() <= 0)
            {
                if(game.overlay.caption != null)
                {
                    game.overlay.caption = null;
                }
                break;
            }
            if(!MainCanvas.isActionKey(keyCode) || game.resources.lists[category].size() <= 0)
            {
                break;
            }
            if(game.overlay.caption != null)
            {
                game.overlay.caption = null;
                break;
            }
            switch(stage)
            {
            case 0:
                stage = 1;
                game.resources.quantity = 1;
                break;

            case 1:
                stage = 2;
                break;

            case 2:
                // Items sell back for a quarter of their price
                game.resources.money += ((prices[category][((int[])game.resources.lists[category].elementAt(game.resources.cursorX))[0]] * game.resources.quantity) >> 2);
                // Removes quantity units of the selected key. quantity is at most the held count,
                // because moveCursor caps it with j.
                GraphicsUtil.subtractCountForKey(game.resources.lists[category], ((int[])game.resources.lists[category].elementAt(game.resources.cursorX))[0], game.resources.quantity);
                game.overlay = new TextPanel(game, "\u60A8\u5F88\u4E0D\u60C5\u613F\u7684\u5356\u4E86\u8001\u5E95", true);
                // If the subtraction shortened the list, cursorX is pulled back to the new last
                // entry. On an emptied list it becomes -1.
                if(game.resources.cursorX > game.resources.lists[category].size() - 1)
                {
                    game.resources.cursorX = (short)(game.resources.lists[category].size() - 1);
                }
                // refreshTooltip indexes the list only when it is non-empty, so a cursorX of -1 is
                // not read here.
                refreshTooltip();
                stage = 0;
                break;
            }
            break;

        case 42:
            if(game.resources.lists[category].size() > 0)
            {
                // maxQuantity is 0 because state 42 never enters stage 1.
                moveCursor(game.resources.lists[category].size(), 0);
            }
            // The right soft key closes an open message; otherwise it returns to state 8 and
            // restores the game menu cursor.
            if(MainCanvas.isRightSoftKey(keyCode))
            {
                if(game.overlay.caption != null)
                {
                    game.overlay.caption = null;
                    break;
                } else
                {
                    game.setState(8);
                    game.ready = true;
                    GameMenuScreen.restoreCursor();
                }
                game.setState(8);
                game.ready = true;
                GameMenuScreen.restoreCursor();
                break;
            }
            if(!MainCanvas.isActionKey(keyCode) || game.resources.lists[category].size() <= 0)
            {
                break;
            }
            if(game.overlay.caption != null)
            {
                game.overlay.caption = null;
                break;
            }
            // In category 0, keys 4, 5 and 6 only show a message. Any other key returns to state 8
            // with menuPage 11 and the item cooldown reset.
            if(category == 0 && (((int[])game.resources.lists[category].elementAt(game.resources.cursorX))[0] != 4 && ((int[])game.resources.lists[category].elementAt(game.resources.cursorX))[0] != 5 && ((int[])game.resources.lists[category].elementAt(game.resources.cursorX))[0] != 6))
            {
                game.setState(8);
                game.ready = true;
                game.resources.menuPage = 11;
                game.resources.cursorY = 0;
                game.gameMenuScreen.itemCooldown = 0;
            } else
            {
                game.overlay = new TextPanel(game, "\u53EA\u80FD\u770B\u4E0D\u80FD\u7528", true);
            }
            break;
        }
        // Reached after every case, including states this screen does not handle. The early return
        // while not ready skips it.
        clearKey();
    }

    /**
     * logic runs first, so a state it sets with ready false is prepared by update in the same
     * tick, before the next render.
     */
    public final void tick()
    {
        logic();
        update();
    }

    /**
     * Draws the offered items in slot order, with the selection frame on slot cursorX, then the
     * selected item's label and tooltip. Category 2 sprites are found through spriteRows; other
     * categories use the key directly as the 20-pixel cell.
     */
    private final void drawBuyGrid(Graphics g)
    {
        int i = 0;
        for(int j = itemIndices[shopType].length; i < j; i++)
        {
            if(category == 2)
            {
                // Category 2 keys go through spriteRows, so key 23 maps to cell 3 and a source x
                // of 60. The -1 and +1 offsets place the icon's bottom-left corner just off the
                // slot anchor.
                GraphicsUtil.drawImageEx(g, game.resources.menuImages[0], 20 * spriteRows[itemIndices[shopType][i]], 0, 20, 20, 0, slotPositions[i][0] - 1, slotPositions[i][1] + 1, Graphics.BOTTOM | Graphics.LEFT);
            } else
            {
                GraphicsUtil.drawImageEx(g, game.resources.menuImages[0], 20 * itemIndices[shopType][i], 0, 20, 20, 0, slotPositions[i][0] - 1, slotPositions[i][1] + 1, Graphics.BOTTOM | Graphics.LEFT);
            }
            if(i == game.resources.cursorX)
            {
                // The frame sits 3 pixels left of and 4 below the slot position.
                g.drawImage(game.resources.menuImages[1], slotPositions[game.resources.cursorX][0] - 3, slotPositions[game.resources.cursorX][1] + 4, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // The label is looked up by the key under cursorX, so cursorX must stay below the length
        // of the offered row.
        GraphicsUtil.drawTextOutline(g, GameConfig.itemNames[category][itemIndices[shopType][game.resources.cursorX]], 88, 170, 0x20305b, 0x96e300, 1);
        tooltip.drawLines(g);
    }

    /**
     * Draws each held entry of the current category in its slot with its count, then the label and
     * tooltip of the entry at cursorX. Callers draw it only when the list is non-empty.
     */
    private final void drawSellGrid(Graphics g)
    {
        int i = 0;
        for(int j = game.resources.lists[category].size(); i < j; i++)
        {
            game.resources.lists[category].elementAt(i);
            // Categories 4 and 2 both find sheet cells through spriteRows.
            if(category == 4 || category == 2)
            {
                GraphicsUtil.drawImageEx(g, game.resources.menuImages[0], 20 * spriteRows[((int[])game.resources.lists[category].elementAt(i))[0]], 0, 20, 20, 0, slotPositions[i][0] - 1, slotPositions[i][1] + 1, Graphics.BOTTOM | Graphics.LEFT);
            } else
            {
                GraphicsUtil.drawImageEx(g, game.resources.menuImages[0], 20 * ((int[])game.resources.lists[category].elementAt(i))[0], 0, 20, 20, 0, slotPositions[i][0] - 1, slotPositions[i][1] + 1, Graphics.BOTTOM | Graphics.LEFT);
            }
            // The count is drawn near the slot's right edge: two or more digits start 13 pixels
            // before x + 24 and one digit starts 7 before. At slot 0 a count of 12 starts at x 20
            // and a count of 3 at x 26.
            if(((int[])game.resources.lists[category].elementAt(i))[1] >= 10)
            {
                GraphicsUtil.drawDigits(g, StageResources.iconImages[1], 1, String.valueOf(((int[])game.resources.lists[category].elementAt(i))[1]), slotPositions[i][0] + 24 - 13, slotPositions[i][1], 4);
            } else
            {
                GraphicsUtil.drawDigits(g, StageResources.iconImages[1], 1, String.valueOf(((int[])game.resources.lists[category].elementAt(i))[1]), slotPositions[i][0] + 24 - 7, slotPositions[i][1], 4);
            }
            if(i == game.resources.cursorX)
            {
                g.drawImage(game.resources.menuImages[1], slotPositions[game.resources.cursorX][0] - 3, slotPositions[game.resources.cursorX][1] + 4, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // Category 4 entries take their names from row 2 of itemNames, and their tooltips in
        // refreshTooltip do the same.
        if(category == 4)
        {
            GraphicsUtil.drawTextOutline(g, GameConfig.itemNames[2][((int[])game.resources.lists[category].elementAt(game.resources.cursorX))[0]], 88, 170, 0x20305b, 0x96e300, 1);
        } else
        {
            GraphicsUtil.drawTextOutline(g, GameConfig.itemNames[category][((int[])game.resources.lists[category].elementAt(game.resources.cursorX))[0]], 88, 170, 0x20305b, 0x96e300, 1);
        }
        tooltip.drawLines(g);
    }

    /**
     * entryCount is the number of entries and maxQuantity the largest quantity. In stage 0, right steps cursorX back and
     * left forward, both wrapping; in stage 1 they lower and raise quantity within 1..maxQuantity. All keys are
     * ignored while a message box is open.
     */
    private final void moveCursor(int entryCount, int maxQuantity)
    {
        if(MainCanvas.isRightKey(keyCode) && game.overlay.caption == null)
        {
            if(stage == 0)
            {
                // Post-decrement means the test sees the old value, so stepping back from 0 lands
                // on the last entry, for example 9 when entryCount is 10.
                if(game.resources.cursorX-- == 0)
                {
                    game.resources.cursorX = (short)(entryCount - 1);
                }
            } else
            if(stage == 1 && game.resources.quantity != 1)
            {
                game.resources.quantity--;
            }
        } else
        if(MainCanvas.isLeftKey(keyCode) && game.overlay.caption == null)
        {
            if(stage == 0)
            {
                // Stepping forward from entryCount - 1 wraps to 0.
                if(game.resources.cursorX++ == entryCount - 1)
                {
                    game.resources.cursorX = 0;
                }
            } else
            if(stage == 1 && game.resources.quantity != maxQuantity)
            {
                game.resources.quantity++;
            }
        } else
        if(MainCanvas.isUpKey(keyCode) && game.overlay.caption == null)
        {
            // Grid rows hold six slots
            if(stage == 0 && game.resources.cursorX - 6 >= 0)
            {
                game.resources.cursorX -= 6;
            }
        } else
        if(MainCanvas.isDownKey(keyCode) && game.overlay.caption == null && stage == 0 && game.resources.cursorX + 6 <= entryCount - 1)
        {
            game.resources.cursorX += 6;
        }
        // Runs after every call so the tooltip follows cursorX.
        refreshTooltip();
    }

    /**
     * Rebuilds the tooltip for the entry under cursorX. With an empty list in state 41 or 42 the
     * old tooltip stays, and nothing draws it then.
     */
    public final void refreshTooltip()
    {
        if(game.state == 40)
        {
            // In state 40 the key comes from itemIndices, so a description is built even when
            // nothing is held.
            tooltip = new TextPanel(game, GameConfig.itemDescriptions[category][itemIndices[shopType][game.resources.cursorX]], true, 10, 130, 146, 0);
            return;
        }
        if((game.state == 41 || game.state == 42) && game.resources.lists[category].size() > 0)
        {
            if(category == 4)
            {
                tooltip = new TextPanel(game, GameConfig.itemDescriptions[2][((int[])game.resources.lists[category].elementAt(game.resources.cursorX))[0]], true, 10, 130, 146, 0);
                return;
            }
            tooltip = new TextPanel(game, GameConfig.itemDescriptions[category][((int[])game.resources.lists[category].elementAt(game.resources.cursorX))[0]], true, 10, 130, 146, 0);
        }
    }
}
