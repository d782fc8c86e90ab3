package fi.solnotec.template.main;

import fi.solnotec.log.Logger;
import fi.solnotec.template.iap.SkuDetails;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.model.IapItemBase;
import fi.solnotec.template.model.IapItemContent;

/**
 * This is an example for creating your own IapItem. 
 * The example included in this demo project is pretty straight-forward, but it can be extended by using templates under each "TODO:" -tag.
 */
public class MyIapItem extends IapItemBase implements IapItemContent {

  protected static final String TAG = MyIapItem.class.getSimpleName();
  protected GalleryItem mGalleryItem = null;
  
  // TODO: Implement here items that you pass inside SkuDetails, even though you could include them here directly too.
  
  /**
   * Default constructor. You should use fill this item instantly with data.
   */
  public MyIapItem() {
    Logger.logF();
  }
  
  /**
   * Constructor from SkuDetails.
   */
  public MyIapItem(SkuDetails skuDetails) {
    Logger.logF();
    this.update(skuDetails);
  }
  
  /**
   * Constructor with Sku item String and GalleryItem.
   */
  public MyIapItem(String sku, GalleryItem item) {
    Logger.logF();
    setIapItemSku(sku);
    setIapItemGalleryItem(item);
  }
 
  /**
   * Update content based on received SkuDetails class.
   */
  public void update(SkuDetails skuDetails) {
    Logger.logF();
    if( skuDetails != null ) {
      mIapItemSku = skuDetails.getSku();
      mIapItemType = skuDetails.getType();
      mIapItemPrice = skuDetails.getPrice();
      mIapItemTitle = skuDetails.getTitle();
      mIapItemDescription = skuDetails.getDescription();
      // TODO: Do some processing if you include your own data in the SkuDetails class.
    }     
  }
  
  // # IapItemContent interface.
  @Override
  public GalleryItem getIapItemGalleryItem() {
    Logger.logF();
    return mGalleryItem;
  }

  @Override
  public void setIapItemGalleryItem(GalleryItem item) {
    Logger.logF();
    // A null current item always counts as a change, so null over null still notifies; an equal
    // item is not stored.
    if( (mGalleryItem == null) || !mGalleryItem.equals(item) ) {
      mGalleryItem = item;
      notifyChange();
    }
  }
  // # End of IapItemContent interface.
}
