/*
 * Drives the start sequence from game.state: state 0 moves to loading, state 1 loads resources one
 * step per tick behind a progress bar, state 2 asks about music and checks the saved record, and
 * state 5 loads the menu images and switches to state 3. In state 3 the menu animates and then
 * takes input. update does the loading work only while game.ready is false, and logic handles keys
 * only once ready is true. The step field counts loading steps first and then menu animation
 * frames. Within state 3, subState selects the menu, the overwrite dialog, help, about, or exit.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameMIDlet;

public final class StartScreen
  extends BaseScreen
{
  private String[] menuItems = null;
  private int subState = 0;
  private Image aboutImage = null;
  /**
   * Loading step during state 1, then the menu animation frame during state 3, where it stops at
   * 19.
   */
  public byte step = -1;
  
  /**
   * Maximum for the progress bar; it stays 0 until playIntro first runs.
   */
  private byte loadStepCount = 0;
  /**
   * Flips on every menu frame at step 19 so the side arrows shift by one pixel.
   */
  private boolean blink = false;
  /**
   * True when the stored record's first byte is -1; Continue then does nothing.
   */
  public boolean isNewGame = true;
  public RecordStorage store = null;
  /**
   * While true, left and right toggle music instead of moving the cursor.
   */
  private boolean editingSound = false;
  /**
   * Recomputed by drawPagedText on each draw; it is set to 1 when help or about opens.
   */
  public byte pageCount = 0;
  public byte pageIndex = 0;
  public static StringBuffer[] pageLines = null;
  public String helpText = "凡人吕洞宾踏上了修炼成仙的搞笑旅程。#n按键提示：#n2,4,6,8键或导航键控制移动#n0键查看小地图#n1、3键查看主线支线任务#n7键使用驾鹤飞行(需要条件)#n9键更换队长";
  public String aboutText = "开发商：#n示例工作室#n客服电话：#n000-00000000#n客服邮箱：#nsupport@studio.example";
  private Image[] recommendImages;
  private int recommendCount = 2;
  private int screenWidth = 176;
  private int screenHeight = 208;
  
  public StartScreen(MainCanvas mainCanvas)
  {
    game = mainCanvas;
    store = new RecordStorage();
  }
  
  public static void drawProgressBar(Graphics graphics, int value, int max, int x, int y)
  {
    if (max > 0)
    {
      // The y argument is lifted 28 pixels before the bar is drawn at y + 12.
      y -= 28;
      // Integer math scales value to a 104-pixel bar, e.g. max 8, value 4: 10400/8 = 1300, times 4
      // is 5200, divided by 100 gives 52.
      int k = 10400 / max * value / 100;
      graphics.setColor(17495);
      graphics.fillRect(x + 22, y + 12, 104, 5);
      graphics.setColor(7077875);
      graphics.fillRect(x + 22, y + 12, k, 5);
    }
  }
  
  public final void update()
  {
    // This runs only while ready is false. Setting it true below lets logic() act on the
    // next tick, unless the state handler clears it again.
    if ((game.currentScreen != this) || (game.ready)) {
      return;
    }
    // Preselects New Game for a fresh save and Continue otherwise.
    if (isNewGame) {
      game.resources.cursorX = ((short)0);
    } else {
      game.resources.cursorX = ((short)1);
    }
    game.resources.cursorY = ((short)0);
    game.ready = true;
    switch (game.state)
    {
    // playIntro() clears ready, so one loading step runs on every tick until the intro
    // ends.
    case 1: 
      playIntro();
      return;
    // setupMenu clears ready, so it is set again here to let logic run in state 3 on the next
    // tick.
    case 5: 
      setupMenu();
      game.ready = true;
      return;
    }
  }
  
  public final void render(Graphics graphics)
  {
    switch (game.state)
    {
    case 0: 
      enterLoading();
      return;
    case 1: 
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      // loadStepCount is 0 until the first intro step sets it to 8, so the max > 0 guard skips the bar on
      // that first frame.
      drawProgressBar(graphics, step, loadStepCount, 10, 198);
      return;
    case 2: 
      drawMusicPrompt(graphics);
      return;
    case 3: 
      renderSubState(graphics);
      return;
    case 5: 
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      return;
    }
  }
  
  private void handleMusicPromptKey()
  {
    // Only the action key or key -7 answers the prompt; the action key means music on.
    if ((MainCanvas.isActionKey(keyCode)) || (keyCode == -7))
    {
      GameConfig.musicOn = MainCanvas.isActionKey(keyCode);
      store.accessBaxianRecord(2, null, 0);
      byte[] record = store.accessBaxianRecord(2, null, 1);
      store.accessBaxianRecord(0, null, 4);
      System.out.println("info[0]:" + record[0]);
      // A first byte of -1 in the record sends the game to state 14 as a new game. Any other value
      // goes to the menu setup state with Continue selected.
      if (record[0] == -1)
      {
        game.setState(14);
        isNewGame = true;
      }
      else
      {
        game.setState(5);
        if (GameConfig.musicOn) {
          game.sound.playTrack(0);
        }
        isNewGame = false;
        game.resources.cursorX = 1;
      }
    }
    // The key is cleared whether or not it answered the prompt, so other keys are dropped.
    clearKeyIf(true);
  }
  
  public final void logic()
  {
    if (!game.ready) {
      return;
    }
    switch (game.state)
    {
    case 2: 
      handleMusicPromptKey();
      return;
    case 3: 
      // Input waits until drawMenu has counted step up to 19. Case 3 then falls through to the
      // return in case 4.
      if (step >= 19)
      {
        handleMenuInput();
        clearKey();
      }
    case 4: 
      return;
    }
  }
  
  /**
   * Runs one loading step per call and clears ready so update calls it again on the next tick.
   * With step starting at -1, the first call only advances the counter, and steps 3 to 7 load
   * nothing.
   */
  private void playIntro()
  {
    game.ready = false;
    loadStepCount = ((byte)8);
    if (step == 0) {
      game.resources.loadFrame();
    } else if (step == 1) {
      game.resources.softKeyImages = GraphicsUtil.loadImages("/img/ui/sysbutton", 2);
    } else if (step == 2) {
      StageResources.iconImages = GraphicsUtil.loadImages("/img/num/", 3);
    } else if (step == 8) {
      // Reset to -1 so the increment below leaves step at 0 for the menu animation. state is
      // assigned directly rather than through setState.
      step = -1;
      game.state = 2;
    }
    step = ((byte)(step + 1));
  }
  
  private static void drawMusicPrompt(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 208);
    GraphicsUtil.drawFrames(graphics, game.resources.frameImage, game.resources.frameTiles, game.resources.frameLayers, 5, 88, 84, 0);
    graphics.setColor(16777215);
    graphics.drawString("是否在游戏中开启音乐?", 88, 78, Graphics.TOP | Graphics.HCENTER);
    game.resources.drawSoftKeys(graphics, 0);
  }
  
  private static void enterLoading()
  {
    game.setState(1);
  }
  
  private void setupMenu()
  {
    game.ready = false;
    game.resources.screenImages = new Image[6];
    // Loads /img/menu/0.png through 5.png into screenImages indices 0 to 5.
    for (short i = 0; i < 6; i = (short)(i + 1)) {
      game.resources.screenImages[i] = GraphicsUtil.loadImage("/img/menu/" + i + ".png");
    }
    menuItems = new String[] { "新 游 戏", "继续游戏", "游戏帮助", "游戏关于", "声    音", "更多精彩", "退出游戏" };
    loadRecommendImages();
    subState = 0;
    // Assigned directly, so the next update finds state 3 and does nothing more.
    game.state = 3;
  }
  
  private void renderSubState(Graphics graphics)
  {
    switch (subState)
    {
    case 0: 
      drawMenu(graphics);
      return;
    case 1: 
      return;
    case 2: 
      return;
    case 3: 
      drawHelp(graphics);
      return;
    case 4: 
      // Same frame and paging as drawHelp, with the about image centred above the text.
      GraphicsUtil.drawFramedBox(graphics, 0, 0, 175, 207, 0, 5955577);
      graphics.drawImage(aboutImage, 88, 2, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(0);
      drawPagedText(graphics, pageLines, 8, 16, 20);
      game.resources.drawSoftKeys(graphics, 2);
      return;
    }
  }
  
  private void drawMenu(Graphics graphics)
  {
    // vertical positions of the slide-in image for animation steps 4..10
    short[] offsets = { -190, 40, 113, 106, 113, 111, 113 };
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 208);
    graphics.drawImage(game.resources.screenImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
    GraphicsUtil.drawImageTransformed(graphics, game.resources.screenImages[0], 88, 0, Graphics.TOP | Graphics.LEFT, 4);
    // From step 17 onward, except at step 18, the second image is drawn in four placements.
    if ((step == 17) || (step > 18))
    {
      graphics.drawImage(game.resources.screenImages[2], 88, 0, Graphics.TOP | Graphics.LEFT);
      GraphicsUtil.drawImageTransformed(graphics, game.resources.screenImages[2], 0, 0, Graphics.TOP | Graphics.LEFT, 4);
      GraphicsUtil.drawImageTransformed(graphics, game.resources.screenImages[2], 88, 86, Graphics.TOP | Graphics.LEFT, 6);
      GraphicsUtil.drawImageTransformed(graphics, game.resources.screenImages[2], 0, 86, Graphics.TOP | Graphics.LEFT, 2);
    }
    // At step 2 the four face images sit at outer positions; from step 3 on they are drawn at
    // their final positions.
    if (step == 2)
    {
      graphics.drawImage(StageResources.faceImages[3], 88, 122, Graphics.TOP | Graphics.HCENTER);
      graphics.drawImage(StageResources.faceImages[0], 196, 48, Graphics.TOP | Graphics.HCENTER);
      graphics.drawImage(StageResources.faceImages[2], -2, 16, Graphics.TOP | Graphics.HCENTER);
      graphics.drawImage(StageResources.faceImages[1], 88, -58, Graphics.TOP | Graphics.HCENTER);
    }
    if (step > 2)
    {
      graphics.drawImage(StageResources.faceImages[3], 97, -24, Graphics.TOP | Graphics.HCENTER);
      graphics.drawImage(StageResources.faceImages[0], 139, 28, Graphics.TOP | Graphics.HCENTER);
      graphics.drawImage(StageResources.faceImages[2], 48, 16, Graphics.TOP | Graphics.HCENTER);
      graphics.drawImage(StageResources.faceImages[1], 80, 46, Graphics.TOP | Graphics.HCENTER);
    }
    // Steps 4 to 9 use offsets indices 0 to 5; from step 10 on the image stays at offsets[6], y
    // 113.
    if ((step >= 4) && (step < 10)) {
      graphics.drawImage(game.resources.screenImages[5], 0, offsets[(step - 4)], Graphics.TOP | Graphics.LEFT);
    }
    if (step >= 10) {
      graphics.drawImage(game.resources.screenImages[5], 0, offsets[6], Graphics.TOP | Graphics.LEFT);
    }
    // Steps 11 to 15 alternate the fourth image's y between 108 and 106 before it settles at 108.
    if (step == 11) {
      graphics.drawImage(game.resources.screenImages[4], 114, -92, Graphics.TOP | Graphics.LEFT);
    }
    if ((step == 12) || (step == 14) || (step > 15)) {
      graphics.drawImage(game.resources.screenImages[4], 116, 108, Graphics.TOP | Graphics.LEFT);
    }
    if ((step == 13) || (step == 15)) {
      graphics.drawImage(game.resources.screenImages[4], 116, 106, Graphics.TOP | Graphics.LEFT);
    }
    // Each rendered frame advances the animation until step reaches 19, which holds the menu in
    // its interactive state.
    if (step != 19) {
      step = ((byte)(step + 1));
    }
    if (step == 19)
    {
      // Left edge of a label centred on the 176-pixel width. For example, a 48-pixel label gives
      // (176 - 48) / 2 = 64, so the arrows sit just left of x 64 and from x 112.
      int labelLeft = (176 - GraphicsUtil.stringWidth("更多精彩", Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL))) / 2;
      blink = (blink ? false : true);
      if (blink)
      {
        graphics.drawImage(game.resources.screenImages[1], labelLeft - game.resources.screenImages[1].getWidth(), 170, Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawImageAligned(graphics, game.resources.screenImages[1], 176 - labelLeft, 170, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        graphics.drawImage(game.resources.screenImages[1], labelLeft - game.resources.screenImages[1].getWidth() - 1, 170, Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawImageAligned(graphics, game.resources.screenImages[1], 176 - labelLeft + 1, 170, Graphics.TOP | Graphics.LEFT);
      }
      // Continue is drawn once in a different colour for a new game, matching handleMenuInput,
      // which ignores it in that case.
      if ((isNewGame) && (game.resources.cursorX == 1)) {
        GraphicsUtil.drawTextOutline(graphics, menuItems[game.resources.cursorX], 88, 170, 0, 9873063, 1);
      } else {
        // Four draws offset by one pixel in each direction, then a centred draw, thicken the
        // selected label.
        GraphicsUtil.drawTextOutline(graphics, menuItems[game.resources.cursorX], 89, 170, 0, 16119040, 1);
        GraphicsUtil.drawTextOutline(graphics, menuItems[game.resources.cursorX], 87, 170, 0, 16119040, 1);
        GraphicsUtil.drawTextOutline(graphics, menuItems[game.resources.cursorX], 88, 171, 0, 16119040, 1);
        GraphicsUtil.drawTextOutline(graphics, menuItems[game.resources.cursorX], 88, 169, 0, 16119040, 1);
        GraphicsUtil.drawTextOutline(graphics, menuItems[game.resources.cursorX], 88, 170, 0, 16119040, 1);
      }
    }
    // A black box covers the label area so the music state replaces the menu item text.
    if (editingSound)
    {
      graphics.setColor(0);
      graphics.fillRect(59, 170, 60, 21);
      if (GameConfig.musicOn) {
        GraphicsUtil.drawTextOutline(graphics, "打   开", 88, 172, 0, 16119040, 1);
      } else {
        GraphicsUtil.drawTextOutline(graphics, "关   闭", 88, 172, 0, 16119040, 1);
      }
    }
  }
  
  private void handleMenuInput()
  {
    switch (subState)
    {
    case 0: 
      // Cursor moves are ignored while the overlay still has a caption.
      if ((MainCanvas.isLeftKey(keyCode)) && (game.overlay.caption == null))
      {
        if (editingSound)
        {
          if (GameConfig.musicOn) {
            GameConfig.musicOn = false;
          } else {
            GameConfig.musicOn = true;
          }
          return;
        }
        // Post-decrement: if the cursor was 0 it wraps to the last item, 6; otherwise it just
        // moves down by one.
        if (game.resources.cursorX-- == 0)
        {
          game.resources.cursorX = ((short)(menuItems.length - 1));
          return;
        }
        break;
      }
      if ((MainCanvas.isRightKey(keyCode)) && (game.overlay.caption == null))
      {
        if (editingSound)
        {
          if (GameConfig.musicOn) {
            GameConfig.musicOn = false;
          } else {
            GameConfig.musicOn = true;
          }
          return;
        }
        // If the cursor was on the last item it wraps to 0.
        if (game.resources.cursorX++ == menuItems.length - 1)
        {
          game.resources.cursorX = ((short)0);
          return;
        }
        break;
      }
      if (MainCanvas.isActionKey(keyCode))
      {
        switch (game.resources.cursorX)
        {
        // New Game with no save sets the play screen's starting map, position and direction, then
        // enters state 18 and drops the menu images. With a save, it opens a yes/no overlay and
        // waits in subState 1.
        case 0: 
          if (isNewGame)
          {
            // starting values for a fresh game
            game.playScreen.state = 2;
            game.playScreen.nextMap = 14;
            game.playScreen.nextX = 3;
            game.playScreen.nextY = 7;
            game.playScreen.nextDir = 4;
            game.setState(18);
            game.resources.screenImages = null;
          }
          else
          {
            game.overlay = new TextPanel(game, "是否要删除旧的存档?", true);
            subState = 1;
          }
          break;
        case 1: 
          if (!isNewGame)
          {
            game.setState(15);
            game.resources.screenImages = null;
            game.resources.cursorX = ((short)0);
            game.resources.selectedIndex = ((short)0);
          }
          break;
        case 2: 
          subState = 3;
          pageIndex = ((byte)0);
          pageCount = ((byte)1);
          pageLines = game.wrapText(helpText, 144);
          break;
        case 3: 
          // aboutImage is cleared first, so it stays null if loading fails.
          try
          {
            aboutImage = null;
            aboutImage = Image.createImage("/aboutCWA.png");
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          subState = 4;
          pageIndex = ((byte)0);
          pageCount = ((byte)1);
          pageLines = game.wrapText(aboutText, 144);
          break;
        // The first press enters sound editing. The second press leaves it and starts or stops
        // track 0 to match the chosen setting.
        case 4: 
          if (editingSound)
          {
            editingSound = false;
            if (GameConfig.musicOn) {
              game.sound.playTrack(0);
            } else {
              game.sound.stop();
            }
          }
          else
          {
            editingSound = true;
          }
          break;
        // subState 6 is handled on the next tick, since logic calls handleMenuInput on every tick
        // once step reaches 19.
        case 5: 
          subState = 6;
          break;
        case 6: 
          game.stopGame();
          GameMIDlet.getInstance().destroyApp(true);
          break;
        }
        return;
      }
      break;
    case 1: 
      if (MainCanvas.isRightSoftKey(keyCode))
      {
        game.overlay.caption = null;
        subState = 0;
        return;
      }
      // Confirmation needs the caption still present and GraphicsUtil.animationEnded. Two store
      // calls with mode 3 then run before the game restarts as new in state 14.
      if (((MainCanvas.isLeftSoftKey(keyCode)) || (MainCanvas.isActionKey(keyCode))) && (game.overlay.caption != null) && (GraphicsUtil.animationEnded))
      {
        store.accessBaxianRecord(2, null, 3);
        store.accessGeniusRecord(0, null, 3);
        game.overlay.caption = null;
        game.setState(14);
        isNewGame = true;
        game.resources.cursorX = ((short)0);
        game.resources.selectedIndex = ((short)0);
        return;
      }
      break;
    case 3: 
      // Leaving help restores the cursor to the Help item, index 2.
      if (MainCanvas.isRightSoftKey(keyCode))
      {
        pageLines = null;
        subState = 0;
        game.resources.cursorX = 2;
        pageIndex = ((byte)0);
        return;
      }
      // Left pages back and right pages forward, wrapping through clampCycle.
      if ((MainCanvas.isLeftKey(keyCode)) || (MainCanvas.isRightKey(keyCode)))
      {
        pageIndex = clampCycle(pageIndex, 0, pageCount - 1, keyCode);
        return;
      }
      break;
    case 4: 
      // Leaving about restores the cursor to the About item, index 3, and releases the image and
      // text.
      if (MainCanvas.isRightSoftKey(keyCode))
      {
        subState = 0;
        game.resources.cursorX = 3;
        aboutImage = null;
        pageLines = null;
        pageIndex = ((byte)0);
        return;
      }
      if ((MainCanvas.isLeftKey(keyCode)) || (MainCanvas.isRightKey(keyCode)))
      {
        pageIndex = clampCycle(pageIndex, 0, pageCount - 1, keyCode);
        return;
      }
      break;
    // Reached only after More is chosen; it calls wap, then destroyApp, then stopGame.
    case 6: 
      GameMIDlet.getInstance().wap();
      GameMIDlet.getInstance().destroyApp(true);
      game.stopGame();
      break;
    }
  }
  
  private void drawPagedText(Graphics graphics, StringBuffer[] text, int linesPerPage, int x, int startY)
  {
    byte first = (byte)(linesPerPage * pageIndex);
    byte line = first;
    while ((line < first + linesPerPage) && (line < text.length))
    {
      GraphicsUtil.drawOutlinedString(graphics, text[line].toString(), x, startY + (line - first) * 18, 0, 0, 16119040, true);
      line = (byte)(line + 1);
    }
    if (text.length > linesPerPage)
    {
      // Rounds up, e.g. 19 lines at 8 per page gives 2 + 1 = 3 pages.
      pageCount = ((byte)(text.length / linesPerPage + (text.length % linesPerPage != 0 ? 1 : 0)));
      // The "n/m" counter sits at the screen's bottom edge.
      graphics.drawString(new StringBuffer().append(pageIndex + 1).append("/").append(pageCount).toString(), 88, 206, Graphics.BOTTOM | Graphics.HCENTER);
    }
    else
    {
      pageCount = ((byte)1);
    }
  }
  
  // left keys step back, other keys step forward, wrapping within [min, max]
  public static byte clampCycle(int value, int min, int max, int key)
  {
    // A single page (max 0) never changes the index.
    if (max == 0) {
      return (byte)value;
    }
    // Example with min 0 and max 2: left from 0 gives -1, which wraps to 2. Any non-left key from
    // 2 gives 3, which wraps to 0.
    if ((MainCanvas.isLeftKey(key)) && (--value < min)) {
      value = max;
    } else if ((!MainCanvas.isLeftKey(key)) && (++value > max)) {
      value = min;
    }
    return (byte)value;
  }
  
  public final void drawHelp(Graphics graphics)
  {
    GraphicsUtil.drawFramedBox(graphics, 0, 0, 175, 207, 0, 5955577);
    drawPagedText(graphics, pageLines, 8, 16, 20);
    game.resources.drawSoftKeys(graphics, 2);
  }
  
  private void loadRecommendImages()
  {
    recommendImages = new Image[recommendCount];
    for (int i = 0; i < recommendImages.length; i++) {
      try
      {
        // Files are numbered from 3, so index 0 loads /tuijian/3.png. Any image that fails to load
        // leaves its slot null.
        recommendImages[i] = Image.createImage("/tuijian/" + (i + 3) + ".png");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}
