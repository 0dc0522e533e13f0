/*
 * Holds one shared table of purchasable items and their prices, built on the first getInstance()
 * call. purchase(index) hands one row and its price to the canvas dialog and returns whatever that
 * dialog returns.
 */
package unnamed;

import main.GameMIDlet;

//短信包
public final class ProductCatalog {
   /**
    * The constructor sets this as well as getInstance does. After the first call, getInstance
    * returns it and ignores its argument.
    */
   private static ProductCatalog instance;
   public String[][] products;
   public int[] prices;

   private ProductCatalog(GameMIDlet midlet) {
      String[] codes = new String[]{"", "", "", "01", "02", "", "", "", "", "06", "15"};
      String[][] codeSets = new String[][]{{""}, {""}, {""}, {"01"}, {"02"}, {""}, {""}, {""}, {""}, {"03"}, {"04"}};
      // Rows line up with prices by index. Filled rows hold five strings that are passed in order
      // to showDialog, and purchase throws for any index whose row is empty.
      products = new String[][]{new String[0], new String[0], new String[0],
            {"\u6b63\u7248\u9a8c\u8bc1,\u4ec5\u97002\u5143\u3002", "76", "161", "01", "01"},
            {"\u6218\u6597\u590d\u6d3b\uff0c\u4ec5\u97002\u5143\u3002", "76", "161", "02", "01"}, new String[0],
            new String[0], new String[0], new String[0],
            {"\u83b7\u5f9730000\u91d1\uff0c\u4ec5\u97004\u5143\u3002", "76", "161", "03", "01"},
            {"\u8fde\u53475\u7ea7 \uff0c\u4ec5\u97002\u5143\u3002", "76", "161", "04", "01"}};
      prices = new int[]{0, 0, 0, 20, 20, 0, 0, 0, 0, 40, 20};
      instance = this;
      StageResources.bytesToString(new byte[]{115, 109, 115, 58, 47, 47});
   }

   public static ProductCatalog getInstance(GameMIDlet midlet) {
      if (instance == null) {
         instance = new ProductCatalog(midlet);
      }

      return instance;
   }

   public final boolean purchase(int index) {
      boolean result;
      // Uses the static canvas held by BaseScreen, so it must be set before any purchase.
      result = BaseScreen.game.showDialog(this.products[index][0], this.products[index][1], this.products[index][2], this.products[index][3], this.products[index][4], this.prices[index], index);
      return result;
   }
}
