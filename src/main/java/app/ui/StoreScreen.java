/*
 * Paged in-app store screen showing one StoreItem at a time. read builds the items from data, and
 * buildItems creates their labels and the two arrow buttons. onStart returns to the first item,
 * refreshes prices from the product catalogue and attaches to the purchase service. Choosing an
 * item stores its product SKU in pendingSku and posts this screen, whose run starts the purchase.
 * Service events then restore focus, refresh prices and, for a matching successful purchase, show
 * a tier message.
 */
package app.ui;

import mojo.ByteReader;
import mojo.Font;
import mojo.GameBase;
import mojo.Image;
import mojo.Platform;
import mojo.PooledNode;
import mojo.Sprite3;
import mojo.Utf8TextBuilder;
import mojo.iap.Product;
import mojo.iap.PurchaseEvent;
import mojo.iap.PurchaseService;
import mojo.screen.GameScreen;
import mojo.screen.ItemListEntry;
import mojo.screen.LabelEntry;
import mojo.widget.Container;
import mojo.widget.LayoutParams;
import mojo.widget.Screen;

public final class StoreScreen extends GameScreen {
  private StoreItem[] items;
  private PurchaseService purchaseService;
  private String pendingSku;
  private Container listView;
  private SwitchButton prevButton;
  private SwitchButton nextButton;
  private int selectedIndex = 0;

  @Override
  public final void buildItems(Screen root, Container panel) {
    this.modal = true;
    this.listView = panel;
    this.addRectangle(panel, 10, 0, 30);

    int i = 0;
    for (; i < this.items.length; i++) {
      StoreItem entry = this.items[i];
      entry.owner = this;
      entry.setSelectable(true);
      Font small = MainScreen.captionFont;
      Font body = MainScreen.menuFont;
      entry.priceLabel = small.createImage();
      entry.priceLabel.setBlendMode(-11112);
      entry.nameLabel = body.createImage();
      entry.nameLabel.setPalette(Palettes.PALETTE_B);
      entry.availableLabel = MainScreen.menuFont.createImage();
      entry.unavailableLabel = Font.byIndex(12).createImage();
      // messageLabel starts as availableLabel; refreshPrices may switch it to unavailableLabel.
      entry.messageLabel = entry.availableLabel;
      entry.icon = Sprite3.regionOf(39);
      // The item index goes above the low byte and action 2 below, which onItemChosen splits back
      // apart; e.g. item 3 gives 770.
      entry.setActionId(i << 8 | 2);
      entry.addListener(this);
    }

    this.prevButton = new SwitchButton();
    this.prevButton.setActionId(3);
    this.prevButton.addListener(this);
    this.prevButton.setValues(757, 757);
    this.prevButton.setLayoutParams(LayoutParams.DEFAULT);

    this.nextButton = new SwitchButton();
    this.nextButton.setActionId(4);
    this.nextButton.addListener(this);
    this.nextButton.setValues(755, 755);
    this.nextButton.setLayoutParams(LayoutParams.DEFAULT);
  }

  public static StoreScreen getInstance() {
    return (StoreScreen)PooledNode.pool[695];
  }

  @Override
  public final void onStart() {
    super.onStart();
    // With pendingSku cleared, purchase events arrive with nothing pending and are ignored until a
    // new purchase starts.
    this.pendingSku = null;
    this.restoreFocus();
    this.refreshPrices();
    this.selectedIndex = 0;
    this.showSelectedItem();
    this.updateArrows();
    // The service is fetched once and kept; if there is none, popup 761 is shown and the screen
    // does not listen.
    if (this.purchaseService == null) {
      this.purchaseService = Platform.getPurchaseService();
      if (this.purchaseService == null) {
        this.showPopup(LabelEntry.getLabel(761), false);
        return;
      }
    }

    this.purchaseService.removeListener(this);
    this.purchaseService.addListener(this);
    if (!this.purchaseService.connected) {
      this.showPopup(LabelEntry.getLabel(758), true);
      this.purchaseService.connect();
    }
  }

  private void showSelectedItem() {
    // listView holds only the selected item and is refilled on each change.
    StoreItem entry = this.items[this.selectedIndex];
    entry.priceLabel.setText(entry.title, 16);
    // The description is wrapped to 1000, the same width StoreItem.measure reports.
    String desc = entry.nameLabel.getFont().wrapText(1000, entry.description);
    entry.nameLabel.setText(desc, 16);
    this.listView.removeAll();
    this.listView.add(entry);
    this.listView.onBoundsChanged();
  }

  private void purchase(StoreItem entry) {
    int tier = entry.requiredLevel;
    String tierId = GameActivity.instance.tierLabel(tier);
    // Nothing happens when the tier has no label or no product; otherwise run performs the
    // purchase later, from the posted runnable.
    if (tierId != null) {
      Product product = Product.find(tierId);
      if (product != null) {
        this.pendingSku = product.sku;
        this.showPopup(LabelEntry.getLabel(759), true);
        Platform.postRunnable(this);
      }
    }
  }

  private void refreshPrices() {
    for(int i = 0; i < this.items.length; ++i) {
      StoreItem entry = this.items[i];
      String price = null;
      String tierId = GameActivity.instance.tierLabel(entry.requiredLevel);
      if (tierId != null) {
        Product product = Product.find(tierId);
        if (product != null) {
          price = product.price;
        }
      }

      // entry.sku caches the last price text, null when there is no product, so labels are rebuilt
      // only when it changes.
      if (!Platform.safeEquals(entry.sku, price)) {
        entry.sku = price;
        Font font = entry.availableLabel.getFont();
        Utf8TextBuilder textBuffer = Font.loadChars(price);
        // fall back to the other font when the price has glyphs the body font lacks
        entry.messageLabel = font.acceptsChars(textBuffer.buffer, textBuffer.length) ? entry.availableLabel : entry.unavailableLabel;
        Image msgImg = entry.messageLabel;
        String text = entry.sku;
        if (text == null) {
          text = "";
        }

        msgImg.setText(text, 0);
      }
    }

  }

  @Override
  public final void onLayoutReady() {
    // Both arrows are 128 px squares on the bottom row, prevButton at the right edge and
    // nextButton at the left, with opposite horizontal offsets of 49.
    int viewWidth = GameBase.viewWidth;
    int viewHeight = GameBase.viewHeight;
    int left = viewWidth - 128;
    int top = viewHeight - 128;
    this.prevButton.setOffsetX(49);
    this.prevButton.setBounds(left, top, 128, 128);
    this.nextButton.setOffsetX(-49);
    this.nextButton.setBounds(0, top, 128, 128);
  }

  private void updateArrows() {
    // Each arrow shows only when its action can move: prevButton, mapped to 6, while selectedIndex
    // + 1 < 2, and nextButton, mapped to 5, while selectedIndex > 0.
    ColorUtil.updateChildVisibility(this.rootLayer, this.prevButton, this.selectedIndex + 1 < 2);
    ColorUtil.updateChildVisibility(this.rootLayer, this.nextButton, this.selectedIndex > 0);
  }

  @Override
  public final void read(ByteReader h) {
    // Each record is a byte requiredLevel, a short iconId, then title and description as UTF-8 C
    // strings passed through NLS.
    int n = h.readShort();
    this.items = new StoreItem[n];

    for(int i = 0; i < n; ++i) {
      StoreItem obj = new StoreItem();
      obj.requiredLevel = h.readByte();
      obj.iconId = h.readShort();
      obj.title = StoreItem.NLS(h.readUtf8CString());
      obj.description = StoreItem.NLS(h.readUtf8CString());
      this.items[i] = obj;
    }

  }

  @Override
  public final void buildContent(Container containerWidget) {
    this.addCloseButton(containerWidget);
  }

  @Override
  public final void onButton(int element) {
    // Cases 5 and 6 move the selection down and up between 0 and 1, and case 7 buys the selected
    // item; other codes go to the base screen.
    switch(element) {
      case 5:
        if (this.selectedIndex > 0) {
          --this.selectedIndex;
          this.showSelectedItem();
          this.updateArrows();
          GameBase.instance.onUiAction();
        }
        break;
      case 6:
        if (this.selectedIndex + 1 < 2) {
          ++this.selectedIndex;
          this.showSelectedItem();
          this.updateArrows();
          GameBase.instance.onUiAction();
        }
        break;
      case 7:
        if (this.selectedIndex != -1) {
          this.purchase(this.items[this.selectedIndex]);
        }
        break;
      default:
        super.onButton(element);
    }
  }

  @Override
  public final void onResume() {
    this.pendingSku = null;
    if (this.purchaseService != null) {
      this.purchaseService.removeListener(this);
    }

    // Disposes the labels that buildItems created for every item.
    int i = 0;
    for (; i < this.items.length; i++) {
      StoreItem entry = this.items[i];
      entry.priceLabel.dispose();
      entry.nameLabel.dispose();
    }

    super.onResume();
  }

  @Override
  public final void onItemChosen(int id) {
    int actionId;
    // The low byte is the action and the upper bits the item index used by action 2; actions 3 and
    // 4 become onButton codes 6 and 5.
    switch(id & 255) {
      case 1:
        this.pushToParent();
        return;
      case 2:
        this.purchase(this.items[id >> 8]);
        return;
      case 3:
        actionId = 6;
        break;
      case 4:
        actionId = 5;
        break;
      default:
        return;
    }
    this.onButton(actionId);
  }

  @Override
  public final void handleEvent(int type, Object info, Object extra) {
    // The popup and the purchase service get their own handling, and all other sources go to the
    // base screen.
    if (info == this.popup) {
      this.restoreFocus();
    } else if (info == this.purchaseService) {
      switch(type) {
        case 1:
          this.showPopup(LabelEntry.getLabel(761), false);
          return;
        case 2:
          this.restoreFocus();
          return;
        case 5:
          PurchaseEvent[] staticEvents = (PurchaseEvent[])extra;
          // Results are ignored unless this screen started a purchase.
          if (this.pendingSku == null) {
            return;
          }

          this.restoreFocus();
          this.refreshPrices();
          String sku = this.pendingSku;
          PurchaseEvent event = null;
          int i = 0;

          // Finds the first event for the pending SKU; event ends up null when none matches.
          for(; i < staticEvents.length; ++i) {
            event = staticEvents[i];
            if (Platform.safeEquals(sku, event.productId)) {
              break;
            }

            event = null;
          }

          if (event != null && event.isSuccess()) {
            Product product = Product.findBySku(event.productId);
            if (product != null) {
              // parseTier gives -1 for no tier; otherwise the tier minus one selects the entry of
              // item list 741 used as popup text.
              int tier = GameActivity.parseTier(product.id);
              if (tier != -1) {
                --tier;
                String warning = ItemListEntry.getItem(741, tier);
                this.showPopup(warning, false);
              }

              return;
            }

            return;
          }

          return;
      }
    } else {
      super.handleEvent(type, info, extra);
    }
  }

  @Override
  public final void run() {
    // Runs from the runnable posted in purchase and fetches the service again instead of using the
    // field.
    PurchaseService svc = Platform.getPurchaseService();
    svc.purchase(this.pendingSku);
  }
}
