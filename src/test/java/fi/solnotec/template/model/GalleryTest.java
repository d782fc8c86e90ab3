/*
 * Exercises the gallery model on the JVM under Robolectric: a folder scanned into items, the add,
 * remove and select events a Gallery sends to its listeners, its single-selection rule and the
 * calls it ignores, and the change reports of one item with transactions. Each gallery test builds
 * its gallery through recordedGallery, which turns every listener callback into a string such as
 * "added 1" in mEvents. The assertions then compare the whole event order at once, so an extra or
 * missing callback fails the test.
 */
package fi.solnotec.template.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import fi.solnotec.template.model.MutableGalleryItem.ChangeId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Local content and the gallery model, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * JUnit makes a new empty directory before each test and deletes it afterwards, so the scan
     * sees only the files the test creates.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * JUnit makes a new test instance for each method, so every test starts with an empty event
     * list.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Test
    public void localContentBecomesVideoAndPhotoItems() throws IOException {
        // A video with its "_thumb" companion, a photo, a file whose extension is not passed, and
        // an .xyz file whose extension is passed but which the factory turns down.
        for (String name : new String[] {"alps.mp4", "alps_thumb.jpg", "lake.jpg", "notes.txt", "clip.xyz"}) {
            mFolder.newFile(name);
        }
        String dir = mFolder.getRoot().getPath();
        Gallery gallery = recordedGallery();

        // Expected outcome: two items. alps.mp4 becomes a video whose thumbnail is alps_thumb.jpg
        // rather than a photo of its own, lake.jpg becomes a photo, notes.txt is not scanned, and
        // clip.xyz yields nothing.
        gallery.addLocalContent(dir, "mp4", "jpg", "xyz");
        assertEquals(2, gallery.count());
        // Items added by the scan go through the same listeners as add(), one event each.
        assertEquals(2, mEvents.size());
        // The order of the two scanned items is not fixed, so each is picked by its type.
        VideoItem video = (VideoItem) (gallery.get(0) instanceof VideoItem ? gallery.get(0) : gallery.get(1));
        PhotoItem photo = (PhotoItem) (gallery.get(0) instanceof PhotoItem ? gallery.get(0) : gallery.get(1));
        // The title is the file name with the extension cut off.
        assertEquals("alps", video.getGalleryItemTitle());
        assertEquals(Uri.parse(dir + "/alps.mp4"), video.getGalleryItemContentUri());
        assertEquals(Uri.parse(dir + "/alps_thumb.jpg"), video.getGalleryItemThumbnailImageUri());
        assertEquals(Uri.parse(dir + "/lake.jpg"), photo.getGalleryItemContentUri());
        // The factory returns null for .xyz, which is why the scan drops that file although its
        // extension was asked for.
        assertNull(gallery.getFactory().create(dir + "/clip.xyz"));
    }

    @Test
    public void addRemoveSelectAndClearReachListeners() {
        Gallery gallery = recordedGallery();
        VideoItem a = item(1);
        VideoItem b = item(2);
        gallery.add(a);
        gallery.add(b);
        // getById matches the id given by setGalleryItemId; an id no item has gives null.
        assertSame(b, gallery.getById(2));
        assertNull(gallery.getById(3));

        gallery.select(a);
        gallery.unselect(a);
        gallery.select(b);
        // Clearing reports "unselected 2" for the item that was selected.
        gallery.clearSelection();
        // A removed item leaves the selection with it.
        gallery.select(a);
        gallery.remove(a);
        // Removing the selected item reports only "removed 1", with no unselect event, yet the
        // selection count still drops to zero.
        assertEquals(Arrays.asList("added 1", "added 2", "selected 1", "unselected 1", "selected 2",
                "unselected 2", "selected 1", "removed 1"), mEvents);
        assertEquals(0, gallery.selectedCount());
        assertEquals(Collections.singletonList(b), gallery.getAll());
    }

    @Test
    public void selectionKeepsOneAndInvalidCallsAreIgnored() {
        Gallery gallery = recordedGallery();
        VideoItem a = item(1);
        VideoItem b = item(2);
        gallery.add(a);
        // A second add of the same item, and an add of null, send no event.
        gallery.add(a);
        gallery.add(null);
        // Selecting b before it is in the gallery is ignored, so the first "selected" event is
        // a's.
        gallery.select(b);
        gallery.add(b);
        gallery.select(a);
        // Selecting the already selected item sends nothing. Selecting b next replaces a with no
        // "unselected 1" event, because the gallery keeps a single selected item.
        gallery.select(a);
        gallery.select(b);
        // Unselecting an item that is not selected, and removing null or an item never added, all
        // change nothing and send nothing.
        gallery.unselect(a);
        gallery.remove(null);
        gallery.remove(item(3));
        assertEquals(Collections.singletonList(b), gallery.getSelected());
        assertEquals(Arrays.asList("added 1", "added 2", "selected 1", "selected 2"), mEvents);
    }

    @Test
    public void itemChangesAreReportedAndBatchedInTransactions() {
        VideoItem item = new VideoItem();
        final List<List<ChangeId>> changes = new ArrayList<>();
        // Each reported list is copied, so the record holds what was reported at that call.
        item.addGalleryItemListener((changed, list) -> changes.add(new ArrayList<>(list)));
        // A one-shot listener removes itself from its callback; the others still hear the change.
        MutableGalleryItem.GalleryItemChangeListener oneShot = new MutableGalleryItem.GalleryItemChangeListener() {
            public void onGalleryItemChanged(GalleryItem changed, List<ChangeId> list) {
                item.removeGalleryItemListener(this);
            }
        };
        item.addGalleryItemListener(oneShot);

        // This first change is reported as [TITLE], and the one-shot listener drops out here.
        // Setting the same title again reports nothing.
        item.setGalleryItemTitle("a");
        item.setGalleryItemTitle("a");
        assertTrue(item.beginTransaction());
        // Transactions do not nest: a second begin returns false while one is open.
        assertFalse(item.beginTransaction());
        // Re-added inside the transaction, the one-shot listener hears the commit and removes
        // itself a second time.
        item.addGalleryItemListener(oneShot);
        item.setGalleryItemTitle("b");
        item.setGalleryItemLengthMs(5000);
        item.setGalleryItemTitle("c");
        // Changes made in the transaction are held back, so only the report from before it has
        // arrived.
        assertEquals(1, changes.size());
        // The commit sends one report, [TITLE, LENGTH_MS]: TITLE appears once although the title
        // was set twice. A second commit, with no transaction open, returns false.
        assertTrue(item.commit());
        assertFalse(item.commit());

        IapItemBase iap = new IapItemBase() { };
        IapItemBase other = new IapItemBase() { };
        // Setting the list reports IAP_ITEM_SET, and setting an equal list again reports nothing.
        // A purchase change of a member reports IAP_ITEM.
        item.setIapItems(new ArrayList<IapItem>(Arrays.asList(iap)));
        item.setIapItems(new ArrayList<IapItem>(Arrays.asList(iap)));
        iap.setIapItemPurchaseStatus(true);
        // After a swap the item no longer hears the old member, so that member's purchase change
        // adds no report.
        item.setIapItems(new ArrayList<IapItem>(Arrays.asList(other)));
        iap.setIapItemPurchaseStatus(false);
        assertEquals(Arrays.asList(
                Arrays.asList(ChangeId.GALLERY_ITEM_TITLE),
                Arrays.asList(ChangeId.GALLERY_ITEM_TITLE, ChangeId.GALLERY_ITEM_LENGTH_MS),
                Arrays.asList(ChangeId.GALLERY_ITEM_IAP_ITEM_SET),
                Arrays.asList(ChangeId.GALLERY_ITEM_IAP_ITEM),
                Arrays.asList(ChangeId.GALLERY_ITEM_IAP_ITEM_SET)), changes);
        // Within one transaction the last title set wins.
        assertEquals("c", item.getGalleryItemTitle());
    }

    private Gallery recordedGallery() {
        Gallery gallery = new Gallery();
        gallery.addListener(new Gallery.GalleryListener() {
            public void onGalleryItemAdded(Gallery g, GalleryItem item) {
                mEvents.add("added " + item.getGalleryItemId());
            }

            public void onGalleryItemRemoved(Gallery g, GalleryItem item) {
                mEvents.add("removed " + item.getGalleryItemId());
            }

            public void onGalleryItemSelected(Gallery g, GalleryItem item) {
                mEvents.add("selected " + item.getGalleryItemId());
            }

            public void onGalleryItemUnselected(Gallery g, GalleryItem item) {
                mEvents.add("unselected " + item.getGalleryItemId());
            }
        });
        return gallery;
    }

    /**
     * An item with only an id is enough here, as the listener strings use nothing else.
     */
    private static VideoItem item(int id) {
        VideoItem item = new VideoItem();
        item.setGalleryItemId(id);
        return item;
    }
}
