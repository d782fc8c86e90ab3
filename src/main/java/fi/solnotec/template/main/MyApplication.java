package fi.solnotec.template.main;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import fi.solnotec.log.Logger;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.iap.BillingService;
import fi.solnotec.template.iap.SkuDetails;
import fi.solnotec.template.model.Gallery;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.model.IapItem;
import fi.solnotec.template.model.VideoItem;
import fi.solnotec.util.Size;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application: holds the gallery built from the catalogue, the network state, the downloads of
 * owned items and the in-app purchases, and reports purchase and download events to IapListeners.
 */
public class MyApplication extends Application {

  /**
   * Told about purchase results and download state changes.
   */
  public interface IapListener {
    /** The purchase of iapItem, which unlocks galleryItem, was paid. */
    void onIapPurchaseCompleted(GalleryItem galleryItem, IapItem iapItem);

    /** The purchase of iapItem, which unlocks galleryItem, was not paid. */
    void onIapPurchaseFailed(GalleryItem galleryItem, IapItem iapItem);

    /** A download finished or failed. */
    void onDownloadStateChanged();
  }

  protected static final String TAG = MyApplication.class.getSimpleName();

  /** The catalogue data file in assets. */
  private static final String CATALOGUE_FILE = "catalogue.json";

  /** Request code of the purchase flow's result. */
  private static final int PURCHASE_REQUEST_CODE = 10001;

  private static MyApplication mInstance = null;

  private Gallery mGallery;
  private Activity mActivityContext = null;
  private List<IapListener> mIapListeners = new ArrayList<IapListener>();
  private Map<GalleryItem, Long> mDownloadIds = new HashMap<GalleryItem, Long>();

  /**
   * Told by the DownloadManager when one of this app's downloads ends.
   */
  private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Logger.logF();
      long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
      boolean success = getDownloadStatus(id) == DownloadManager.STATUS_SUCCESSFUL;
      Toast.makeText(context, success ? R.string.download_successful : R.string.download_failed, Toast.LENGTH_SHORT).show();
      for (IapListener listener : mIapListeners) {
        listener.onDownloadStateChanged();
      }
    }
  };

  /**
   * Returns the running application.
   */
  public static MyApplication getInstance() {
    return mInstance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Logger.logF();
    mInstance = this;

    mGallery = new Gallery();
    loadCatalogue();
    updateIapItems();

    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    if (Build.VERSION.SDK_INT >= 33) {
      registerReceiver(mDownloadReceiver, filter, Context.RECEIVER_EXPORTED);
    } else {
      registerReceiver(mDownloadReceiver, filter);
    }
  }

  /**
   * Returns the gallery of the catalogue's items.
   */
  public Gallery getGallery() {
    Logger.logF();
    return mGallery;
  }

  /**
   * Returns true when the active network is connected.
   */
  public boolean isNetworkAvailable() {
    Logger.logF();
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /**
   * Returns true when the release certificate signed this app: the hash of the signing
   * certificate equals R.integer.release_signature_hash.
   */
  public boolean isReleaseSigned() {
    Logger.logF();
    try {
      Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
      return signatures != null && signatures.length > 0
          && signatures[0].hashCode() == getResources().getInteger(R.integer.release_signature_hash);
    } catch (PackageManager.NameNotFoundException e) {
      Logger.logE(TAG, "Package not found", e);
      return false;
    }
  }

  /**
   * Keeps the activity that purchase flows start from.
   */
  public void setActivityContext(Activity activity) {
    Logger.logF();
    mActivityContext = activity;
  }

  /**
   * Adds a listener of purchase and download events once.
   */
  public void addIapListener(IapListener listener) {
    Logger.logF();
    if (!mIapListeners.contains(listener)) {
      mIapListeners.add(listener);
    }
  }

  /**
   * Removes a listener of purchase and download events.
   */
  public void removeIapListener(IapListener listener) {
    Logger.logF();
    mIapListeners.remove(listener);
  }

  // # Downloads

  /**
   * Returns the file path a gallery item's download goes to: the item id with ".mp4" in the user
   * content folder under the app's external files folder. The player plays this path as is.
   */
  public String getDownloadDestinationPath(GalleryItem item) {
    Logger.logF();
    File dir = new File(getExternalFilesDir(null), getString(R.string.user_content_directory_name));
    return new File(dir, item.getGalleryItemId() + ".mp4").getAbsolutePath();
  }

  /**
   * Returns true when the item's download is pending, running or paused.
   */
  public boolean isDownloading(GalleryItem item) {
    Logger.logF();
    Long id = mDownloadIds.get(item);
    if (id == null) {
      return false;
    }
    // A download that is neither gone (-1) nor finished is pending, running or paused.
    int status = getDownloadStatus(id);
    return status != -1 && status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED;
  }

  /**
   * Returns true when the item's downloaded file exists and no download of it runs.
   */
  public boolean hasDownloadedContentAvailable(GalleryItem item) {
    Logger.logF();
    return new File(getDownloadDestinationPath(item)).exists() && !isDownloading(item);
  }

  /**
   * Starts the download of an owned item's long stream, or its short stream when it has no long
   * one, through the DownloadManager.
   */
  public void download(GalleryItem item) {
    Logger.logF();
    Uri source = item.getGalleryItemStreamLongUri() != null ? item.getGalleryItemStreamLongUri() : item.getGalleryItemStreamShortUri();
    if (source == null || !isOwned(item)) {
      Logger.logW(TAG, "Cannot download item: not owned or no stream " + item.getGalleryItemTitle());
      return;
    }
    File destination = new File(getDownloadDestinationPath(item));
    destination.getParentFile().mkdirs();
    DownloadManager.Request request = new DownloadManager.Request(source);
    request.setTitle(item.getGalleryItemTitle());
    request.setDestinationUri(Uri.fromFile(destination));
    mDownloadIds.put(item, getDownloadManager().enqueue(request));
  }

  /**
   * Stops and removes the item's download, if any.
   */
  public void cancelDownload(GalleryItem item) {
    Logger.logF();
    Long id = mDownloadIds.remove(item);
    if (id != null) {
      getDownloadManager().remove(id);
    }
  }

  /**
   * Deletes the item's downloaded file.
   */
  public void deleteDownloadedGalleryItem(GalleryItem item) {
    Logger.logF();
    File file = new File(getDownloadDestinationPath(item));
    if (file.exists() && !file.delete()) {
      Logger.logW(TAG, "Could not delete " + file.getPath());
    }
  }

  /**
   * Makes a JPEG thumbnail of the video at thumbPath unless that file exists. Makes nothing when
   * no frame can be read from the video.
   */
  public void createThumbnailForVideoIfNotExist(String videoPath, String thumbPath) {
    Logger.logF();
    File thumbFile = new File(thumbPath);
    if (thumbFile.exists()) {
      return;
    }
    Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
    if (thumb == null) {
      Logger.logW(TAG, "Could not make a thumbnail of " + videoPath);
      return;
    }
    try (FileOutputStream out = new FileOutputStream(thumbFile)) {
      thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
    } catch (IOException e) {
      Logger.logE(TAG, "Could not save thumbnail " + thumbPath, e);
    }
  }

  // # In-app purchases

  /**
   * Asks the store to buy a SKU; the result reaches the IapListeners.
   */
  public void launchPurchaseFlow(Activity activity, String sku) {
    Logger.logF();
    handlePurchaseResult(PURCHASE_REQUEST_CODE, Activity.RESULT_OK, BillingService.purchase(sku));
  }

  /**
   * Handles the result of a purchase flow: a paid SKU becomes owned and onIapPurchaseCompleted is
   * called, else onIapPurchaseFailed. Results of other requests are ignored.
   */
  public void handlePurchaseResult(int requestCode, int resultCode, Intent data) {
    Logger.logF();
    if (requestCode != PURCHASE_REQUEST_CODE || data == null) {
      return;
    }
    String sku = data.getStringExtra(BillingService.RESPONSE_SKU);
    MyIapItem iapItem = findIapItem(sku);
    if (iapItem == null) {
      Logger.logW(TAG, "Purchase result for an unknown SKU: " + sku);
      return;
    }
    boolean paid = resultCode == Activity.RESULT_OK
        && data.getIntExtra(BillingService.RESPONSE_CODE, BillingService.RESPONSE_ERROR) == BillingService.RESPONSE_OK
        && BillingService.getPurchasedSkus().contains(sku);
    GalleryItem galleryItem = iapItem.getIapItemGalleryItem();
    if (paid) {
      iapItem.setIapItemPurchaseStatus(true);
    }
    for (IapListener listener : mIapListeners) {
      if (paid) {
        listener.onIapPurchaseCompleted(galleryItem, iapItem);
      } else {
        listener.onIapPurchaseFailed(galleryItem, iapItem);
      }
    }
  }

  // # Private

  /**
   * Builds the gallery's VideoItems, each with a MyIapItem per SKU, from the catalogue file.
   */
  private void loadCatalogue() {
    Logger.logF();
    try (InputStream in = getAssets().open(CATALOGUE_FILE)) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int len;
      while ((len = in.read(buf)) > 0) {
        bytes.write(buf, 0, len);
      }
      JSONArray entries = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
      for (int i = 0; i < entries.length(); i++) {
        JSONObject entry = entries.getJSONObject(i);
        VideoItem item = new VideoItem();
        item.setGalleryItemId(entry.getInt("id"));
        item.setGalleryItemTitle(entry.getString("title"));
        item.setGalleryItemStreamPreviewUri(Uri.parse(entry.getString("preview")));
        item.setGalleryItemStreamShortUri(Uri.parse(entry.getString("short")));
        item.setGalleryItemStreamLongUri(Uri.parse(entry.getString("long")));
        // What the VR gallery plays; a tap on the gallery page points it to the downloaded copy.
        item.setGalleryItemContentUri(item.getGalleryItemStreamPreviewUri());
        item.setGalleryItemLengthMs(entry.getInt("lengthMs"));
        item.setGalleryItemResolutionPixels(new Size(entry.getInt("width"), entry.getInt("height")));
        item.setGalleryItemSizeBytes(entry.getLong("sizeBytes"));
        if (entry.has("thumbnail")) {
          item.setGalleryItemThumbnailImageUri(Uri.parse(entry.getString("thumbnail")));
        }
        JSONArray skus = entry.getJSONArray("skus");
        List<IapItem> iapItems = new ArrayList<IapItem>();
        for (int j = 0; j < skus.length(); j++) {
          iapItems.add(new MyIapItem(skus.getString(j), item));
        }
        item.setIapItems(iapItems);
        mGallery.add(item);
      }
    } catch (IOException | JSONException e) {
      Logger.logE(TAG, "Could not read the catalogue " + CATALOGUE_FILE, e);
    }
  }

  /**
   * Fills the MyIapItems from the store's product details and sets which ones are owned.
   */
  private void updateIapItems() {
    Logger.logF();
    List<String> skus = new ArrayList<String>();
    for (GalleryItem item : mGallery.getAll()) {
      for (IapItem iapItem : item.getGalleryItemIapItems()) {
        skus.add(iapItem.getIapItemSku());
      }
    }
    List<SkuDetails> details = BillingService.getSkuDetails(skus);
    List<String> owned = BillingService.getPurchasedSkus();
    for (String sku : skus) {
      MyIapItem iapItem = findIapItem(sku);
      for (SkuDetails detail : details) {
        if (detail.getSku().equals(sku)) {
          iapItem.update(detail);
        }
      }
      iapItem.setIapItemPurchaseStatus(owned.contains(sku));
    }
  }

  /**
   * Returns the gallery's MyIapItem of a SKU, or null.
   */
  private MyIapItem findIapItem(String sku) {
    for (GalleryItem item : mGallery.getAll()) {
      if (item.getGalleryItemIapItems() != null) {
        for (IapItem iapItem : item.getGalleryItemIapItems()) {
          if (iapItem instanceof MyIapItem && iapItem.getIapItemSku().equals(sku)) {
            return (MyIapItem) iapItem;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns true when the user owns any IAP item of the gallery item.
   */
  private boolean isOwned(GalleryItem item) {
    if (item.getGalleryItemIapItems() != null) {
      for (IapItem iapItem : item.getGalleryItemIapItems()) {
        if (iapItem.getIapItemPurchaseStatus()) {
          return true;
        }
      }
    }
    return false;
  }

  private DownloadManager getDownloadManager() {
    return (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
  }

  /**
   * Returns the DownloadManager status of a download, or -1 when it is unknown.
   */
  private int getDownloadStatus(long id) {
    int status = -1;
    Cursor cursor = getDownloadManager().query(new DownloadManager.Query().setFilterById(id));
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
      }
      cursor.close();
    }
    return status;
  }
}
