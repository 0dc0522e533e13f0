/*
 * Shows the mission screen, which has a main-story page (state 43) and a branch task list (state
 * 44); left or right switches between them. tick() runs logic() and then update(). update() loads
 * the header images once per entry, builds the text panel, and only then sets game.ready, which
 * gates both render() and logic(). The shared resources object holds the state they share:
 * storyIndex picks the story row, lists[5] holds branch entries whose first int indexes
 * branchTexts, and cursorY with listTop track the selected row and the first visible row. The
 * right soft key leaves to state 8 or 11, depending on mode.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//任务说明
public final class MissionPanel extends BaseScreen {
   /**
    * Exit mode, public so it can be set from outside. render() uses the menu tiles in every mode,
    * so in mode 0 they must already be loaded. Any other value makes update() load them itself,
    * and leaving then goes to state 11 and releases them.
    */
   public byte mode = 0;
   /**
    * Wrapped body text drawn under the title or the list. showStoryPanel or showBranchPanel
    * replaces it whole whenever the page or the selected row changes.
    */
   public TextPanel panel;
   /**
    * Indexed by resources.storyIndex. Each row is a title and a body; the title is drawn alone and
    * the body goes to TextPanel unchanged. Row 0 is an empty pair.
    */
   public static final String[][] storyTexts = {{"", ""},
         {"\u524d\u5f80\u540e\u5c71",
         "\u4ece\u674f\u82b1\u6751<2\u897f\u9762>\u51fa\u53bb\uff0c\u5230<2\u540e\u5c71>\u780d\u67f4"},
         {"\u780d\u67f4", "\u5230\u67af\u6811\u524d\uff0c<2\u63095\u952e>\u780d\u4e0b\u67f4\u706b"},
         {"\u56de\u5bb6", "\u67f4\u5df2\u7ecf\u780d\u597d\uff0c\u5feb<2\u56de\u5bb6>\u5427"},
         {"\u8b66\u8baf",
         "\u97e9\u6e58\u5b50\u8d76\u6765\u8bf4\u81ea\u5df1\u7684\u5bb6\u7740\u706b\u4e86\uff0c\u5feb\u56de\u53bb\u770b\u770b\u5427"},
         {"\u6cd5\u5b9d\u5347\u7ea7",
         "\u542c\u4ece\u592a\u4e0a\u8001\u541b\u7684\u6307\u6325\uff0c<2\u7a7f\u8fc7\u8bd5\u70bc\u5730\u5730\u56fe>\uff0c\u6cd5\u5b9d\u5347\u7ea7\u540e\uff0c\u5c31<2\u53bb\u82b1\u5bb6>\u5427"},
         {"\u65e0\u80fd\u6751\u957f",
         "\u6b3a\u8f6f\u6015\u786c\u7684\u6751\u957f\u4e0d\u80af\u4e3b\u6301\u516c\u9053\uff0c\u770b\u6765\u53ea\u80fd\u9760\u81ea\u5df1<2\u53bb\u627e\u82b1\u65e0\u80fd>\u4e86"},
         {"\u6536\u62fe\u6b8b\u5c40",
         "<2\u79bb\u5f00\u82b1\u65e0\u80fd\u5bb6>\uff0c\u8003\u8651\u4eca\u540e\u8be5\u600e\u4e48\u529e"},
         {"\u8e0f\u4e0a\u5f81\u7a0b",
         "\u4e3a\u4e86\u8d5a\u5230\u8db3\u591f\u7684\u94b1\u91cd\u5efa\u5bb6\u56ed\uff0c\u5415\u6d1e\u5bbe\u548c\u97e9\u6e58\u5b50\u4e00\u8d77<2\u5411\u674f\u82b1\u53bf\u8fdb\u53d1>\u4e86"},
         {"\u9003\u51fa\u706b\u5751",
         "\u6ca1\u60f3\u5230\u521a\u5230\u674f\u82b1\u53bf\u5c31\u88ab\u5173\u4e86\u8d77\u6765\uff0c\u8d76\u5feb\u60f3\u529e\u6cd5<2\u9003\u51fa\u53bb>\u5427"},
         {"\u8ffd\u5bfb\u5982\u4ed9",
         "\u5982\u4ed9\u59d1\u5a18\u81ea\u5df1\u8dd1\u5230\u4e86<2\u674f\u82b1\u53bf\u897f\u7684\u5c71\u6d1e>\uff0c\u5feb\u53bb\u8ffd\u4e0a\u5979\u5427"},
         {"\u8fdb\u6d1e\u5bfb\u5b9d",
         "\u4f55\u4ed9\u59d1\u52a0\u5165\u4e86\u961f\u4f0d\uff0c\u524d\u5f80<2\u5c71\u6d1e\u6df1\u5904>\u5bfb\u627e\u591c\u660e\u73e0\u5427"},
         {"\u524d\u5f80\u83ca\u82b1\u697c",
         "\u5982\u82b1\u697c\u521a\u6709\u4e86\u70b9\u8d77\u8272\uff0c\u6743\u65e0\u6cd5\u5c31\u53c8\u6765\u6363\u4e71\uff0c\u53bb<2\u674f\u82b1\u53bf\u5357\u7684\u83ca\u82b1\u697c>\u53bb\u6559\u8bad\u4e00\u4e0b\u4ed6\u5427"},
         {"\u6559\u8bad\u6743\u65e0\u6cd5",
         "\u5728\u83ca\u82b1\u697c\u524d\u5e2e\u52a9\u4e86\u5947\u602a\u7684\u8981\u996d\u4eba\uff0c\u63a5\u4e0b\u6765\u5c31\u5230<2\u83ca\u82b1\u697c\u91cc>\u770b\u770b\u6743\u65e0\u6cd5\u5728\u505a\u4ec0\u4e48\u5427"},
         {"\u524d\u5f80\u5c0f\u74dc\u6751",
         "\u5c0f\u74dc\u6751\u51fa\u73b0\u4e86\u53ef\u7591\u7684\u60c5\u51b5\uff0c\u8ddf\u4f55\u4ed9\u59d1\u4e00\u8d77\u53bb\u5c0f\u74dc\u6751\u67e5\u770b\u4e00\u4e0b\u5427"},
         {"\u5230\u8fbe\u5c0f\u74dc\u6751",
         "\u5c0f\u74dc\u6751\u88ab\u94f6\u77ff\u5c71\u6392\u653e\u7684\u6bd2\u6c34\u6c61\u67d3\uff0c\u6751\u957f\u5e0c\u671b\u5415\u6d1e\u5bbe\u80fd\u53bb<2\u6751\u5b50\u897f\u5357\u7684\u77ff\u5c71>\u8c03\u67e5\u4e00\u4e0b"},
         {"\u5982\u4ed9\u7684\u793c\u7269",
         "\u62ff\u5230\u4e86\u4f55\u4ed9\u59d1\u5c0f\u65f6\u5019\u7559\u4e0b\u6765\u7684\u7269\u54c1\uff0c\u53ef\u4ee5\u5411<2\u5c0f\u74dc\u6751\u897f\u5357\u7684\u94f6\u77ff\u5c71>\u524d\u8fdb\u4e86"},
         {"\u63a2\u63a2\u98ce\u58f0",
         "\u542c\u5230\u8def\u4eba\u7684\u8b66\u544a\uff0c\u5415\u6d1e\u5bbe\u51b3\u5b9a\u81ea\u5df1\u5b64\u8eab\u4e00\u4eba<2\u524d\u5f80\u77ff\u5c71\u5185>\u63a2\u542c\u4e00\u4e0b\u6d88\u606f"},
         {"\u9003\u51fa\u7262\u7b3c",
         "\u5415\u6d1e\u5bbe\u5728\u97e9\u6e58\u5b50\u548c\u94c1\u62d0\u674e\u7684\u5e2e\u52a9\u4e0b\u9003\u4e86\u51fa\u6765\uff0c\u5230<2\u77ff\u5c71\u95e8\u53e3>\u53bb\u627e\u94f6\u65e0\u547d\u7b97\u8d26"},
         {"\u8fd4\u56de\u53bf\u57ce",
         "\u5e2e\u52a9\u5c0f\u74dc\u6751\u89e3\u51b3\u4e86\u95ee\u9898\uff0c\u6084\u6084<2\u8fd4\u56de\u674f\u82b1\u53bf\u57ce>\u5427"},
         {"\u5c55\u89c8\u5927\u4f1a",
         "\u674f\u82b1\u53bf\u7adf\u53d1\u73b0\u4e86\u66f9\u64cd\u5893\uff01\u53bb<2\u53bf\u57ce\u91cc>\u53c2\u89c2\u4e00\u4e0b\u51fa\u571f\u6587\u7269\u7684\u5c55\u89c8\u5427"},
         {"\u524d\u5f80\u66f9\u64cd\u5893",
         "\u707e\u60c5\u4e25\u91cd\uff0c\u8d76\u5feb<2\u5230\u674f\u82b1\u53bf\u4e1c\u5357\u7684\u53e4\u5893>\u53bb\u627e\u53bf\u5b98\u6743\u65e0\u5929"},
         {"\u6ee5\u652f\u5192\u7528",
         "\u6743\u65e0\u5929\u628a\u671d\u5ef7\u6551\u707e\u7684\u94b1\u529e\u4e86\u66f9\u64cd\u5893\u7684\u5c55\u89c8\uff0c\u5feb<2\u5230\u53e4\u5893\u91cc>\u53bb\u627e\u4ed6\u95ee\u4e2a\u7a76\u7adf\u5427"},
         {"\u4e1c\u6d77\u626c\u6ce2",
         "\u4e0e\u592a\u4e0a\u8001\u541b\u5bf9\u8bdd\uff0c<2\u53bb\u84ec\u83b1>\u8ffd\u8d76\u9a6c\u4e0a\u8981\u6210\u4ed9\u7684\u6743\u65e0\u5929\u5427"},
         {"\u623f\u5b50\u7684\u590d\u4ec7",
         "\u6ca1\u60f3\u5230\u82b1\u65e0\u80fd\u4e5f\u6765\u5230\u4e86\u84ec\u83b1\uff0c\u6253\u8d25\u4ed6\u82b1\u4e86\u4e0d\u5c11\u65f6\u95f4\uff0c<2\u524d\u9762>\u8fd8\u4f1a\u6709\u8c01\u6321\u8def\u5462\uff1f"},
         {"\u5982\u82b1\u7684\u590d\u4ec7",
         "\u53c8\u9047\u5230\u4e86\u6743\u65e0\u6cd5\uff0c\u770b\u6765\u8fd9\u4e2a\u8d2a\u5b98\u628a\u4ed6\u7684\u4e03\u5927\u59d1\u516b\u5927\u59e8\u90fd\u5e26\u6765\u4e86,\u63a5\u4e0b\u6765......"},
         {"\u5c0f\u74dc\u7684\u590d\u4ec7",
         "\u6253\u8d25\u4e86\u94f6\u65e0\u547d\uff0c<2\u5357\u5929\u95e8>\u5df2\u7ecf\u8fd1\u5728\u773c\u524d\u4e86"},
         {"\u901a\u5173",
         "\u606d\u559c\u60a8\u5df2\u7ecf\u901a\u5173\uff0c\u60a8\u53ef\u4ee5\u7ee7\u7eed\u5728\u84ec\u83b1\u5404\u4e2a\u573a\u666f\u4f53\u9a8c\uff0c\u795d\u60a8\u6e38\u620f\u6109\u5feb\uff01"}};
   /**
    * Indexed by the task id stored first in each lists[5] entry, so every id in that list must
    * be below this array's length.
    */
   public static final String[][] branchTexts = {{"\u5931\u8e2a\u60ca\u9b42",
         "\u6751\u91cc\u7684\u96f7\u5927\u53d4\u4e00\u5bb6\u4e09\u53e3\u90fd\u5931\u8e2a\u4e86\uff0c\u8d76\u5feb\u53bb<2\u6751\u5916>\u627e\u627e\u4ed6\u4eec\u5427"},
         {"\u6210\u540d\u4e4b\u8def",
         "\u5728<2\u53bb\u674f\u82b1\u53bf\u7684\u8def\u4e0a>\uff0c\u5e2e\u6751\u91cc\u7684\u5c0f\u51e4\u4ed9\u59b9\u59b9\u627e\u5230<2\u7f3a\u7956\u5fb7>\uff0c\u8be2\u95ee\u6210\u540d\u4e4b\u8def"},
         {"\u53cd\u6050\u9700\u8981", "\u8ddf\u968f\u597d\u4e8b\u8005\u4e00\u8d77\u53bb\u57ce\u95e8\u8fb9"},
         {"\u76f8\u4eb2\u611f\u8a00",
         "\u5e2e\u5927\u5988\u8fdb<2\u65c1\u8fb9\u7684\u5c4b\u5b50>\u770b\u770b\u5979\u5973\u513f\u7684\u76f8\u4eb2\u600e\u4e48\u6837\u4e86"},
         {"\u7591\u96be\u6742\u75c7",
         "\u5230<2\u9053\u5177\u5e97>\u91cc\u770b\u770b\u662f\u600e\u4e48\u533b\u6cbb\u542c\u529b\u4e0d\u597d\u7684\u75c5\u4eba\u7684"},
         {"\u4e0d\u8bb8\u6da8\u4ef7",
         "\u53bb<2\u674f\u82b1\u53bf\u897f>\u627e\u5356\u725b\u8089\u9762\u7684\u767d\u5927\u7237\uff0c\u95ee\u95ee\u4ed6\u4e3a\u4ec0\u4e48\u4e0d\u8fdb\u57ce\u6765\u5356\u725b\u8089\u9762\u4e86"},
         {"\u8fd8\u5728\u5417\uff1f",
         "\u5e2e\u95e8\u536b\u95ee\u95ee\u5947\u602a\u7684\u8001\u5927\u7237\u4e3a\u4ec0\u4e48\u603b\u6765\u7ea0\u7f20\u4e0d\u4f11"},
         {"\u9752\u5929\u5927\u8001\u7237",
         "\u966a\u8001\u4eba\u4e00\u540c\u56de\u674f\u82b1\u53bf\u91cc\u8ba8\u4e2a\u516c\u9053"},
         {"\u5c0f\u8d29\u7684\u611f\u6168",
         "\u5c0f\u5973\u5b69\u7684\u6bcd\u4eb2\u53bb\u4e70\u83dc\u4e86\uff0c\u534a\u5929\u8fd8\u6ca1\u6709\u56de\u6765\uff0c\u5e2e\u5979\u5230<2\u524d\u9762>\u7684\u8def\u4e0a\u53bb\u770b\u4e00\u4e0b\u5427"},
         {"\u65e0\u516c\u5bb3\u7206\u70b8",
         "\u4e3a\u4e86\u627e\u5230\u94f6\u77ff\u5c71\u7206\u70b8\u6c61\u67d3\u6c34\u6e90\u7684\u8bc1\u636e\uff0c\u9700\u8981\u5230\u77ff\u5c71\u5185\u627e\u5230\u4ed6\u4eec\u4f7f\u7528\u7684<2\u70b8\u836f>"},
         {"\u7d20\u8d28\u4e0d\u9ad8",
         "\u8fdb<2\u65c1\u8fb9\u7684\u5c4b\u5b50\u91cc>\u67e5\u770b\u201c\u88ab\u903c\u75af\u201d\u7684\u8001\u5976\u5976"},
         {"\u9057\u8a00",
         "\u5230<2\u65c1\u8fb9\u7684\u5c4b\u5b50\u91cc>\u6170\u95ee\u75c5\u91cd\u7684\u8001\u7237\u7237"},
         {"\u707e\u6c11\u7684\u8363\u8a89",
         "<2\u8fc7\u53bb>\u6170\u95ee\u5e76\u5e2e\u52a9\u6b63\u5728\u54ed\u6ce3\u7684\u5927\u5ac2"},
         {"\u5e2e\u5012\u5fd9",
         "\u9047\u5230\u4e00\u4e2a\u5947\u602a\u7684\u5077\u5305\u5b50\u8d3c\uff0c<2\u4ee5\u540e\u6ce8\u610f\u6253\u542c\u4ed6\u7684\u6d88\u606f\u5427>\u3002"},
         {"\u8859\u95e8\u544a\u72b6",
         "\u5230\u4e86\u53bf\u57ce\u4e4b\u540e\uff0c\u5e2e\u5927\u5a76<2\u5230\u674f\u82b1\u53bf\u5357\u7684\u8859\u95e8\u9012\u4ea4\u72b6\u7eb8\u5427>\u3002"},
         {"\u8089\u5305\u5b50",
         "\u62ff\u4e86\u638c\u67dc\u7684\u94b1\uff0c<2\u51fa\u5982\u82b1\u697c>\u53bb\u4e70\u505a\u5305\u5b50\u7684\u6750\u6599\u5427\u3002"},
         {"\u7236\u5973\u5bfb\u836f",
         "\u5e2e\u5c0f\u59b9\u59b9\u53bb<2\u674f\u82b1\u53bf\u897f\u5317\u91c7\u4eba\u53c2>"},
         {"\u4fdd\u536b\u74dc\u7530",
         "\u51c6\u5907\u597d\u4e86\u4e4b\u540e\uff0c<2\u8ddf\u5c0f\u74dc\u6751\u957f\u5bf9\u8bdd>,\u53c2\u52a0\u4fdd\u536b\u74dc\u7530\u7684\u6218\u6597"},
         {"\u5bfb\u836f\u7684\u7ed3\u5c40",
         "\u5feb<2\u56de\u674f\u82b1\u53bf\u5317>\u628a\u4eba\u53c2\u4ea4\u7ed9\u5c0f\u59b9\u59b9\u5427\u3002"},
         {"\u5356\u836f\u7684\u7ed3\u5c40",
         "<2\u56de\u674f\u82b1\u53bf\u5317>\u5411\u5c0f\u59b9\u59b9\u56de\u590d\u5427\u3002"}};

   /**
    * game is a static field of BaseScreen, since ProductCatalog reads it as BaseScreen.game, so
    * this assignment rebinds the canvas seen by every screen.
    */
   public MissionPanel(MainCanvas canvas) {
      super();
      this.game = canvas;
   }

   public final void render(Graphics graphics) {
      // Draw nothing until update() has loaded the images and set ready.
      if (!this.game.ready) {
         return;
      }

      //43 主线任务页，44 支线任务列表
      switch(this.game.state) {
         // Story page in drawing order: background, frame 0 centred at 88,104, an inner rectangle,
         // frame 18 over it, the header image, the outlined title of the current story row at y
         // 36, and then the body panel.
         case 43:
            graphics.setColor(7532799);
            graphics.fillRect(0, 0, 176, 208);
            GraphicsUtil.drawFrames(graphics, this.game.resources.screenImages[0], this.game.resources.menuTiles, this.game.resources.menuLayers, 0, 88, 104, 0);
            graphics.setColor(2255503);
            graphics.fillRect(30, 74, 116, 100);
            GraphicsUtil.drawFrames(graphics, this.game.resources.screenImages[0], this.game.resources.menuTiles, this.game.resources.menuLayers, 18, 88, 104, 0);
            // x 88 centres the header on the 176-wide screen.
            graphics.drawImage(this.game.resources.menuImages[0], 88, 10, Graphics.TOP | Graphics.HCENTER);
            GraphicsUtil.drawTextOutline(graphics, storyTexts[this.game.resources.storyIndex][0], 88, 36, 2109531, 9888512, 1);
            this.panel.drawLines(graphics);
            break;
         case 44:
            // Same layout as the story page, except that the inner rectangle starts at y 90
            // instead of 74, frame 40 replaces 18, and header image 1 is used.
            graphics.setColor(7532799);
            graphics.fillRect(0, 0, 176, 208);
            GraphicsUtil.drawFrames(graphics, this.game.resources.screenImages[0], this.game.resources.menuTiles, this.game.resources.menuLayers, 0, 88, 104, 0);
            graphics.setColor(2255503);
            graphics.fillRect(30, 90, 116, 100);
            GraphicsUtil.drawFrames(graphics, this.game.resources.screenImages[0], this.game.resources.menuTiles, this.game.resources.menuLayers, 40, 88, 104, 0);
            graphics.drawImage(this.game.resources.menuImages[1], 88, 10, Graphics.TOP | Graphics.HCENTER);
            // With no tasks, the message replaces both the list and the panel, so a panel left
            // over from the story page is never drawn here.
            if (this.game.resources.lists[5].size() > 0) {
               // Shows at most three rows starting at listTop and stops early at the end of the
               // list. Each row's y is 32 plus 20 for every row below listTop, so with listTop 2
               // the entry at index 3 lands at y 52.
               for(int i = (byte)this.game.resources.listTop; i < this.game.resources.listTop + 3 && i < this.game.resources.lists[5].size(); i++) {
                  byte taskId = (byte)((int[])this.game.resources.lists[5].elementAt(i))[0];
                  this.game.resources.lists[5].elementAt(i);
                  // Only the row at cursorY gets the outlined title; the other rows are drawn as
                  // plain black centred text.
                  if (i == this.game.resources.cursorY) {
                     GraphicsUtil.drawTextOutline(graphics, branchTexts[taskId][0], 88, 32 + (i - this.game.resources.listTop) * 20, 2109531, 9888512, 1);
                  } else {
                     graphics.setColor(0);
                     graphics.drawString(branchTexts[taskId][0], 88, 32 + (i - this.game.resources.listTop) * 20, Graphics.TOP | Graphics.HCENTER);
                  }
               }

               this.panel.drawLines(graphics);
            } else {
               graphics.setColor(0);
               graphics.drawString("\u6ca1\u6709\u63a5\u5230\u4efb\u4f55\u5206\u652f\u4efb\u52a1", 88, 120, Graphics.TOP | Graphics.HCENTER);
            }
            break;
         default:
      }

      // Soft key labels are drawn in every state, including states the switch does nothing for.
      this.game.resources.drawSoftKeys(graphics, 2);
   }

   public final void update() {
      // Loads once per entry. It runs only while this screen is current and ready is still
      // false, then sets the flag so render and logic start.
      if (this.game.currentScreen == this && !this.game.ready) {
         // Mode 1 must load the menu images itself, matching the releaseMenu() call made when
         // leaving with that mode.
         if (this.mode == 1) {
            // A one-slot array is allocated here and replaces whatever screenImages held before.
            this.game.resources.screenImages = new Image[1];
            this.game.resources.screenImages[0] = GraphicsUtil.loadImage("/img/ui/menu.png");
            this.game.resources.loadMenu(1);
         }

         // Both mission headers are loaded on every entry, whatever the mode; the exit for a
         // non-zero mode sets menuImages back to null.
         this.game.resources.menuImages = new Image[2];
         this.game.resources.menuImages[0] = GraphicsUtil.loadImage("/img/mission/0.png");
         this.game.resources.menuImages[1] = GraphicsUtil.loadImage("/img/mission/1.png");
         // Any state other than 43 builds the branch panel, which matches render's case 44.
         if (this.game.state == 43) {
            this.showStoryPanel();
         } else {
            this.showBranchPanel();
         }

         // Set last so that render() and logic() never see the images or the panel half-built.
         this.game.ready = true;
      }
   }

   public final void logic() {
      // Returns before clearKey(), so no input is handled until loading has finished.
      if (!this.game.ready) {
         return;
      }

      // Leaving depends on mode. Mode 0 returns to 8 and restores the menu cursor. Any other
      // mode goes to 11 and drops the menu and mission images that update() loaded.
      if (MainCanvas.isRightSoftKey(this.keyCode)) {
         if (this.mode == 0) {
            this.game.setState(8);
            this.game.ready = true;
            GameMenuScreen.restoreCursor();
         } else {
            this.game.setState(11);
            this.game.ready = true;
            this.game.resources.releaseMenu();
            this.game.resources.menuImages = null;
         }
      } else if (!MainCanvas.isLeftKey(this.keyCode) && !MainCanvas.isRightKey(this.keyCode)) {
         if (MainCanvas.isUpKey(this.keyCode)) {
            // Up and down act only on a non-empty branch list. On the story page they do nothing
            // and fall through to clearKey().
            if (this.game.state == 44 && this.game.resources.lists[5].size() > 0) {
               if (this.game.resources.cursorY != 0) {
                  this.game.resources.cursorY--;
               } else {
                  // Up from the top wraps to the last entry and scrolls so the last three rows
                  // show. With 5 entries, cursorY becomes 4 and listTop 2, showing rows 2 to 4;
                  // with 2 entries, listTop stays 0.
                  this.game.resources.cursorY = (byte)(this.game.resources.lists[5].size() - 1);
                  this.game.resources.listTop = (byte)(this.game.resources.lists[5].size() < 3 ? 0 : this.game.resources.lists[5].size() - 3);
               }

               // Keeps the cursor visible after a normal step up; for example, cursorY 1 with
               // listTop 2 pulls listTop down to 1.
               if (this.game.resources.cursorY < this.game.resources.listTop) {
                  this.game.resources.listTop = this.game.resources.cursorY;
               }

               // Rebuild the panel so the body text follows the newly selected task.
               this.showBranchPanel();
            }
         } else if (MainCanvas.isDownKey(this.keyCode) && this.game.state == 44 && this.game.resources.lists[5].size() > 0) {
            // Down steps the cursor down and wraps from the last row back to the top of the
            // list.
            if (this.game.resources.cursorY != this.game.resources.lists[5].size() - 1) {
               this.game.resources.cursorY++;
            } else {
               this.game.resources.cursorY = 0;
               this.game.resources.listTop = 0;
            }

            // Scrolls by one row when the cursor moves past the third visible row; for example,
            // listTop 0 and cursorY 3 give listTop 1, showing rows 1 to 3.
            if (this.game.resources.cursorY >= 3 + this.game.resources.listTop) {
               this.game.resources.listTop = (short)(this.game.resources.cursorY - 3 + 1);
            }

            this.showBranchPanel();
         }
      } else if (this.game.state == 43) {
         // Left or right toggles the page by writing state directly. This leaves ready true, so
         // update() does not reload the images.
         this.game.state = 44;
         // With a single entry the only valid row is 0, so a cursor left anywhere else is reset
         // before the panel reads it.
         if (this.game.resources.lists[5].size() == 1 && this.game.resources.cursorY != 0) {
            this.game.resources.cursorY = 0;
         }

         this.showBranchPanel();
      } else {
         // Going from 44 back to 43 rebuilds the story panel from storyIndex.
         this.game.state = 43;
         this.showStoryPanel();
      }

      // Reached on every ready frame, whichever branch ran, including frames where no key matched.
      this.clearKey();
   }

   public final void tick() {
      // logic() runs first, so on the frame where update() finishes loading, input has not been
      // read yet; it is handled from the next tick on.
      this.logic();
      this.update();
   }

   private void showStoryPanel() {
      // Uses the body text of the current story row. The branch panel passes the same arguments
      // except 96 in place of 66.
      this.panel = new TextPanel(this.game, storyTexts[this.game.resources.storyIndex][1], true, 14, 66, 146, 0);
   }

   private void showBranchPanel() {
      // With no tasks the old panel is kept, but render's empty-list branch never draws it.
      if (this.game.resources.lists[5].size() > 0) {
         // cursorY picks the list row, and keyAt yields the id used to index branchTexts, so
         // cursorY must lie within lists[5].
         int taskId = GraphicsUtil.keyAt(this.game.resources.lists[5], this.game.resources.cursorY);
         this.panel = new TextPanel(this.game, branchTexts[taskId][1], true, 14, 96, 146, 0);
      }

   }
}
