/*
 * Robolectric tests of image loading. ImageFetcher downloads images from the media host into a
 * memory cache and a disk cache on external storage, and the notification list, the detail's media
 * strip and the image gallery show the results. cacheFile works out the disk cache's file for an
 * address, so the tests can check which files were written or plant one. The gallery tests press
 * the zoom buttons, touch the pager and idle the main looper to reach the delay that hides the
 * zoom controls. Before each test, external storage is mounted and StandInServer.ensureStarted is
 * called.
 */
package com.welnetix.jesusbotaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.welnetix.jesusbotaro.activities.DetailNotification;
import com.welnetix.jesusbotaro.activities.NotificationImageGallery;
import com.welnetix.jesusbotaro.activities.NotificationsList;
import com.welnetix.jesusbotaro.customcontrols.ScaleImageView;
import com.welnetix.jesusbotaro.data.Notification;
import com.welnetix.jesusbotaro.data.NotificationFilter;
import com.welnetix.jesusbotaro.imageutilities.ImageCache;
import com.welnetix.jesusbotaro.imageutilities.ImageFetcher;
import com.welnetix.jesusbotaro.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.IntStream;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
	/**
	 * Folder of notification 101's images. Replacing "101" with "102" gives notification 102's
	 * folder.
	 */
	private static final String DIR = "http://www.media-host.example/img/advrec/40/notifications/101/";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void mountStorage() {
		// The disk cache lives under the external storage directory (see cacheFile), so the
		// storage state is set to mounted before each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StandInServer.ensureStarted();
	}

	/**
	 * The cache file is named by the MD5 of the UTF-8 address, written as 32 lowercase hex digits.
	 * %032x puts back the leading zeros that BigInteger drops, so a digest starting with 0x0a
	 * still gives 32 digits.
	 */
	private static File cacheFile(String address) throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest(address.getBytes("UTF-8"));
		return new File(Environment.getExternalStorageDirectory(),
				".Sampleapp/puublixCache/" + String.format("%032x", new BigInteger(1, md5)));
	}

	/** The bitmap the view shows once loaded (faded in or not), else null. */
	private static Bitmap shown(ImageView view) {
		// With fade-in, the view holds a TransitionDrawable whose layer 1 is the loaded image
		// fading in over layer 0.
		Drawable d = view.getDrawable();
		if (d instanceof TransitionDrawable) {
			d = ((TransitionDrawable) d).getDrawable(1);
		}
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	/**
	 * While an image is loading, the view holds a LayerDrawable, and layer 0 is made from the
	 * loading resource. Any other drawable makes the cast fail.
	 */
	private static int loadingRes(ImageView view) {
		return shadowOf(((LayerDrawable) view.getDrawable()).getDrawable(0)).getCreatedFromResId();
	}

	/**
	 * Fade-in is off, so loaded bitmaps are set directly and loadingRes sees the plain loading
	 * layer.
	 */
	private ImageFetcher fetcher() {
		ImageFetcher fetcher = new ImageFetcher(app, 100);
		fetcher.setLoadingImage(R.drawable.default_img);
		fetcher.setImageCache(ImageCache.findOrCreateCache(app, "puublixCache"));
		fetcher.setImageFadeIn(false);
		return fetcher;
	}

	private ActivityController<NotificationImageGallery> galleryController;

	/**
	 * Opens the gallery on three images at the given position, keeping the controller so a test
	 * can recreate the activity.
	 */
	private NotificationImageGallery gallery(int position) {
		ArrayList<String> paths = new ArrayList<>(Arrays.asList(DIR + "foto1.png", DIR + "foto2.png", DIR + "foto3.png"));
		Intent intent = new Intent(app, NotificationImageGallery.class)
				.putStringArrayListExtra("com.welnetix.publiapp.extra.images_paths", paths)
				.putExtra("com.welnetix.publiapp.extra.pos_image_selected", position);
		galleryController = Robolectric.buildActivity(NotificationImageGallery.class, intent).setup();
		return galleryController.get();
	}

	/**
	 * A down and an up at (10, 10) with the same time, enough to count as a touch on the pager.
	 */
	private static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/**
	 * Advances the main looper's clock, running everything posted within ms.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** List rows show the cover thumbnails downloaded from the media host, the default cover without one. */
	@Test
	public void listShowsCoverThumbnails() throws Exception {
		TestSupport.sync();
		// An empty NotificationFilter is passed, and the test expects rows 102 and 103 to be on
		// screen.
		NotificationsList list = Robolectric.buildActivity(NotificationsList.class,
				new Intent(app, NotificationsList.class).putExtra("com.welnetix.publiapp.extra.notification_filter",
						new NotificationFilter())).setup().get();
		ListView rows = list.findViewById(R.id.notificationsList);
		TestSupport.waitUntil(() -> cover(rows, "102") != null && shown(cover(rows, "102")) != null);
		// The list shows the 32-pixel thumbnail. The memory cache holds the very same bitmap under
		// the thumb_ address, and the disk cache has its file.
		assertEquals(32, shown(cover(rows, "102")).getWidth());
		assertSame(shown(cover(rows, "102")), ImageCache.findOrCreateCache(app, "puublixCache")
				.getBitmapFromMemCache(DIR.replace("101", "102") + "thumb_portada.png"));
		// Row 103 has no cover, so it keeps the default_cover resource.
		assertEquals(R.drawable.default_cover, shadowOf(cover(rows, "103").getDrawable()).getCreatedFromResId());
		assertTrue(cacheFile(DIR.replace("101", "102") + "thumb_portada.png").exists());
	}

	/**
	 * ListView recycles its children, so child i is matched to the adapter position first visible
	 * position + i. The result is null while the row is not on screen.
	 */
	private static ImageView cover(ListView rows, String id) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (((Notification) rows.getItemAtPosition(rows.getFirstVisiblePosition() + i)).get_id().equals(id)) {
				return rows.getChildAt(i).findViewById(R.id.imgCoverNotification);
			}
		}
		return null;
	}

	/** The detail's media strip shows image thumbnails faded in from the loading image, cached, and a tap opens the gallery there. */
	@Test
	public void detailShowsCachedThumbnailsAndOpensGallery() throws Exception {
		TestSupport.sync();
		// The Notification carries only an id, title and description. The strip is filled from
		// notification 101's media all the same.
		Notification notification = new Notification();
		notification.set_id("101");
		notification.setTitle("Rebajas");
		notification.setDescription("Descuentos");
		DetailNotification detail = Robolectric.buildActivity(DetailNotification.class, new Intent(app,
				DetailNotification.class).putExtra("com.welnetix.publiapp.extra.notification", notification)).setup().get();
		ViewGroup strip = detail.findViewById(R.id.galleryContainer);
		// Image thumbnails are tagged image:0, image:1 and image:2. The wait lasts until all three
		// exist and show a bitmap.
		TestSupport.waitUntil(() -> IntStream.range(0, 3).allMatch(i -> strip.findViewWithTag("image:" + i) != null
				&& shown((ImageView) strip.findViewWithTag("image:" + i)) != null));
		strip.findViewWithTag("image:1").performClick();
		Intent opened = shadowOf(detail).getNextStartedActivity();
		assertEquals(NotificationImageGallery.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("com.welnetix.publiapp.extra.pos_image_selected", -1));
		ArrayList<String> paths = opened.getStringArrayListExtra("com.welnetix.publiapp.extra.images_paths");
		ImageCache cache = ImageCache.findOrCreateCache(app, "puublixCache");
		for (int i = 0; i < 3; i++) {
			ImageView thumb = strip.findViewWithTag("image:" + i);
			// Replacing "foto" with "thumb_foto" gives the same address getUriForImageThumb
			// builds, as in foto2.png → thumb_foto2.png.
			String address = paths.get(i).replace("foto", "thumb_foto");
			TransitionDrawable fade = (TransitionDrawable) thumb.getDrawable();
			// The detail fetcher fades in: layer 0 of the transition is the default_img loading
			// image.
			assertEquals(R.drawable.default_img, shadowOf(fade.getDrawable(0)).getCreatedFromResId());
			assertEquals(32, shown(thumb).getWidth());
			assertSame(shown(thumb), cache.getBitmapFromMemCache(address));
			assertTrue(cacheFile(address).exists());
		}
		// The order of the paths is not asserted, only that the three expected ones are there.
		ArrayList<String> sorted = new ArrayList<>(paths);
		Collections.sort(sorted);
		assertEquals(Arrays.asList(DIR + "foto1.png", DIR + "foto2.png", DIR + "foto3.png"), sorted);
	}

	/** The gallery opens at the chosen image, zooms it, hides the zoom controls after 2 s and shows them on touch. */
	@Test
	public void galleryOpensAtChosenImageZoomsAndHidesControls() {
		NotificationImageGallery gallery = gallery(1);
		ViewPager pager = gallery.findViewById(R.id.pager);
		View controls = gallery.findViewById(R.id.zoomControls);
		// Position 1 of the three images is shown first.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		TestSupport.waitUntil(() -> current(pager) != null && shown(current(pager)) != null);
		assertTrue(current(pager).getDrawable() instanceof BitmapDrawable);
		// The gallery loads the full image, 64 px wide, not the 32 px thumbnail.
		assertEquals(64, shown(current(pager)).getWidth());
		gallery.findViewById(R.id.btnZoomUp).performClick();
		// One zoom step multiplies the scale by 1.25, and one step down divides it back to 1.
		assertEquals(1.25f, current(pager).getScaleX(), 0.001f);
		gallery.findViewById(R.id.btnZoomDown).performClick();
		assertEquals(1f, current(pager).getScaleX(), 0.001f);
		// After 2.5 s with no touch, the controls have hidden at the 2 s mark.
		idle(2500);
		assertEquals(View.GONE, controls.getVisibility());
		touch(pager);
		idle(500);
		assertEquals(View.VISIBLE, controls.getVisibility());
	}

	/**
	 * The page whose left edge equals the pager's scroll position is the one on screen. Its first
	 * child is the ScaleImageView.
	 */
	private static ScaleImageView current(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() == pager.getScrollX()) {
				return (ScaleImageView) ((ViewGroup) page).getChildAt(0);
			}
		}
		return null;
	}

	/** Zoom stays between the least and most scale; a touch or zoom restarts the 2 s before the controls hide. */
	@Test
	public void zoomLimitsAndHideDelayRestarts() {
		NotificationImageGallery gallery = gallery(0);
		ViewPager pager = gallery.findViewById(R.id.pager);
		View controls = gallery.findViewById(R.id.zoomControls);
		// Zooming down at scale 1 stays at 1, the least scale.
		gallery.findViewById(R.id.btnZoomDown).performClick();
		assertEquals(1f, current(pager).getScaleX(), 0.001f);
		// 1.25^6 ≈ 3.81 and 1.25^7 ≈ 4.77, so ten steps stop at the cap of 4 on both axes.
		for (int i = 0; i < 10; i++) {
			gallery.findViewById(R.id.btnZoomUp).performClick();
		}
		assertEquals(4f, current(pager).getScaleX(), 0.001f);
		assertEquals(4f, current(pager).getScaleY(), 0.001f);
		idle(1500);
		// The touch at 1.5 s restarts the 2 s delay, so at 3 s the controls are still shown.
		touch(pager);
		idle(1500);
		assertEquals(View.VISIBLE, controls.getVisibility());
		// A zoom press also restarts the delay: visible 1.5 s later, gone 2.5 s later.
		gallery.findViewById(R.id.btnZoomDown).performClick();
		idle(1500);
		assertEquals(View.VISIBLE, controls.getVisibility());
		idle(1000);
		assertEquals(View.GONE, controls.getVisibility());
		// One step down from the cap gives 4 / 1.25 = 3.2.
		assertEquals(3.2f, current(pager).getScaleX(), 0.001f);
	}

	/** After a rotation the pages the pager restored still zoom. */
	@Test
	public void zoomAfterRotation() {
		gallery(1);
		// Recreating the activity stands in for a rotation. The pager restores its pages, and the
		// zoom must still reach them.
		galleryController.recreate();
		ViewPager pager = galleryController.get().findViewById(R.id.pager);
		TestSupport.waitUntil(() -> current(pager) != null && shown(current(pager)) != null);
		galleryController.get().findViewById(R.id.btnZoomUp).performClick();
		assertEquals(1.25f, current(pager).getScaleX(), 0.001f);
	}

	/** The thumbnail lies beside its image with thumb_ before the file name. */
	@Test
	public void thumbnailAddress() {
		assertEquals("http://h/notifications/7/thumb_pic.jpg", Utils.getUriForImageThumb("http://h/notifications/7/pic.jpg"));
	}

	/** A memory hit is set at once; a file in the disk cache is read without a download. */
	@Test
	public void cacheHitsDownloadNothing() throws Exception {
		// This address is not on the media host, so the first load can only succeed through the
		// file planted at its cache name.
		String missing = "http://www.media-host.example/img/advrec/40/notifications/103/nada.png";
		File file = cacheFile(missing);
		file.getParentFile().mkdirs();
		// The planted file is a copy of the 32-pixel thumbnail, which gives the width checked
		// below.
		Files.copy(new File("stubs/img/advrec/40/notifications/101/thumb_foto1.png").toPath(), file.toPath());
		ImageFetcher fetcher = fetcher();
		ImageView first = new ImageView(app);
		fetcher.loadImage(missing, first);
		assertEquals(R.drawable.default_img, loadingRes(first));
		TestSupport.waitUntil(() -> shown(first) != null);
		assertEquals(32, shown(first).getWidth());
		// With the file deleted, the second load can only come from memory. It yields the same
		// bitmap at once, with no wait.
		assertTrue(file.delete());
		ImageView second = new ImageView(app);
		fetcher.loadImage(missing, second);
		assertSame(shown(first), shown(second));
	}

	/** A failed download keeps the loading image and leaves no file in the cache. */
	@Test
	public void failedDownloadKeepsLoadingImage() throws Exception {
		// An address with no image on the host.
		String missing = "http://www.media-host.example/img/advrec/40/notifications/103/nada.png";
		ImageFetcher fetcher = fetcher();
		ImageView failed = new ImageView(app);
		ImageView loaded = new ImageView(app);
		fetcher.loadImage(missing, failed);
		// Once this image shows, the failed view still holds the loading layer, and no cache file
		// was written for the missing address.
		fetcher.loadImage(DIR + "foto1.png", loaded);
		TestSupport.waitUntil(() -> shown(loaded) != null);
		assertEquals(R.drawable.default_img, loadingRes(failed));
		assertFalse(cacheFile(missing).exists());
		assertTrue(cacheFile(DIR + "foto1.png").exists());
	}
}
