/*
 * Robolectric tests open the notifications list from the main menu and check its rows, footer,
 * search, organize-and-delete, tap-to-read, filters and reload after a remote delete.
 * syncWithCovers fills the store through sync() and puts a bitmap into the image cache for ids 101
 * and 102, so assertRow can expect those exact covers and the default cover for every other id.
 * open keeps one MainMenu controller in the menu field, clicks a menu item, builds
 * NotificationsList from the intent that click started, and waits for loading and row binding. The
 * list and rows fields are set only there, so every row helper needs open to have run first.
 * Background work is awaited by polling with waitUntil and by advancing the main looper clock.
 */
package com.welnetix.jesusbotaro;

import static com.welnetix.jesusbotaro.TestSupport.count;
import static com.welnetix.jesusbotaro.TestSupport.insertNotification;
import static com.welnetix.jesusbotaro.TestSupport.sync;
import static com.welnetix.jesusbotaro.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnetix.jesusbotaro.activities.DetailNotification;
import com.welnetix.jesusbotaro.activities.MainMenu;
import com.welnetix.jesusbotaro.activities.NotificationsList;
import com.welnetix.jesusbotaro.activities.SyncDialog;
import com.welnetix.jesusbotaro.components.ContentSyncService;
import com.welnetix.jesusbotaro.components.provider.NotificationsContract.Images;
import com.welnetix.jesusbotaro.components.provider.NotificationsContract.Locations;
import com.welnetix.jesusbotaro.components.provider.NotificationsContract.Notifications;
import com.welnetix.jesusbotaro.components.provider.NotificationsContract.Videos;
import com.welnetix.jesusbotaro.data.Notification;
import com.welnetix.jesusbotaro.imageutilities.ImageCache;
import com.welnetix.jesusbotaro.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The tall-screen qualifier keeps every row in these tests on screen, because ListView.getChildAt
 * only reaches rows that are laid out, and all the asserts index rows that way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class NotificationsListTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Maps a notification id to the bitmap cached for its cover; assertRow expects default_cover
	 * for any id missing here, such as 103 or 105.
	 */
	private final Map<String, Bitmap> covers = new HashMap<>();
	/**
	 * Kept across open calls, so a second open resumes the same menu instead of building a new
	 * one; back() and counts() also read it.
	 */
	private ActivityController<MainMenu> menu;
	private NotificationsList list;
	private ListView rows;

	private void syncWithCovers() {
		sync();
		for (String id : new String[] { "101", "102" }) {
			Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
			covers.put(id, bitmap);
			// The bitmap is cached under the cover URL for this id, and assertRow later requires
			// the row to show this same instance.
			ImageCache.findOrCreateCache(app, "c").addBitmapToCache(
					"http://www.media-host.example/img/advrec/40/notifications/" + id + "/thumb_portada.png", bitmap);
		}
	}

	private void open(int item, int rowCount) {
		// The first call builds and sets up the menu; later calls resume it after back() or after
		// the pause in the previous open.
		menu = menu == null ? Robolectric.buildActivity(MainMenu.class).setup() : menu.resume();
		menu.get().findViewById(item).performClick();
		// The intent is taken from the click rather than built here, so the list gets the filter
		// and title extras the menu item chose.
		Intent started = shadowOf(menu.get()).getNextStartedActivity();
		// Pausing the menu stands for leaving it, so the later menu.resume() in back() runs its
		// resume work again, such as recounting.
		menu.pause();
		list = Robolectric.buildActivity(NotificationsList.class, started).setup().windowFocusChanged(true).get();
		rows = list.findViewById(R.id.notificationsList);
		// A hidden progress bar means the load finished; only then does waiting for rows make
		// sense.
		waitUntil(() -> view(R.id.loadingProgressbar).getVisibility() == View.INVISIBLE);
		waitRows(rowCount);
	}

	private void waitRows(int rowCount) {
		waitUntil(() -> {
			for (int i = 0; i < rows.getChildCount(); i++) {
				// A row whose image count is still empty is not bound yet, so a matching child
				// count alone cannot pass on half-drawn rows.
				if (text(rows.getChildAt(i), R.id.thumb_image).isEmpty()) {
					return false;
				}
			}
			// The match is exact: waitRows(2) keeps waiting while three rows are still shown after
			// a delete.
			return rows.getChildCount() == rowCount;
		});
	}

	/**
	 * Finishes the list and brings the kept menu back to the foreground, as returning from the
	 * list would.
	 */
	private void back() {
		list.onBackPressed();
		menu.resume();
	}

	private View view(int id) {
		return list.findViewById(id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private String footer() {
		return text(view(R.id.rootNode), R.id.txtFooterLeyend);
	}

	/**
	 * Builds the expected footer: the total plural, followed by the new-count plural only when
	 * news is non-zero. For example, footer(4, 3) is both texts joined, and footer(2, 0) is the
	 * total text alone.
	 */
	private String footer(int total, int news) {
		String text = app.getResources().getQuantityString(R.plurals.totalNumberOfNotifications, total, total);
		return news == 0 ? text : text + app.getResources().getQuantityString(R.plurals.numberOfNewNotifications, news, news);
	}

	private void assertRow(int position, String id, String title, String images, String videos, boolean isNew) {
		View row = rows.getChildAt(position);
		assertEquals(title, text(row, R.id.title));
		// Both counts are joined with ":" so that one assert covers them, for example "3:2" for
		// 101.
		assertEquals(images + ":" + videos, text(row, R.id.thumb_image) + ":" + text(row, R.id.thumb_video));
		// The aux image is ic_new for an unread notification and overlapping_frames for a read
		// one.
		assertEquals(isNew ? R.drawable.ic_new : R.drawable.overlapping_frames, resId(row.findViewById(R.id.imgAux)));
		ImageView cover = row.findViewById(R.id.imgCoverNotification);
		if (covers.containsKey(id)) {
			// assertSame checks identity, so the row must show the cached bitmap itself and not a
			// bitmap decoded from the URL.
			assertSame(covers.get(id), ((BitmapDrawable) cover.getDrawable()).getBitmap());
		} else {
			assertEquals(R.drawable.default_cover, resId(cover));
		}
	}

	private static int resId(ImageView view) {
		// Drawables are compared by the resource id Robolectric records when it creates them.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private void idle(long millis) {
		// Advances the main looper clock by millis and runs every task posted within that window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void quickAction(int title) {
		view(R.id.qa_menu).performClick();
		tap(title);
	}

	private void tap(int title) {
		// Clicks the item of the latest popup whose text equals the given string, then idles 600
		// ms so work posted by the click can run.
		ViewGroup items = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
		for (int i = 0; i < items.getChildCount(); i++) {
			if (((TextView) items.getChildAt(i)).getText().equals(app.getString(title))) {
				items.getChildAt(i).performClick();
			}
		}
		idle(600);
	}

	private void tapRow(int position) {
		// Uses the position as the item id as well.
		rows.performItemClick(rows.getChildAt(position), position, position);
		idle(500);
	}

	private void check(int position) {
		// Edit mode shows the checkboxes after the click has been handled, so the helper waits
		// before clicking one.
		waitUntil(() -> rows.getChildAt(position).findViewById(R.id.chkDeleteItem).getVisibility() == View.VISIBLE);
		rows.getChildAt(position).findViewById(R.id.chkDeleteItem).performClick();
	}

	/**
	 * Opens search, types the text and waits until the adapter holds exactly one match; only then
	 * does it open the dropdown and wait for that single suggestion view.
	 */
	private ListView suggest(String typed) {
		quickAction(R.string.qa_seacrh);
		AutoCompleteTextView search = (AutoCompleteTextView) view(R.id.txtSearch);
		search.setText(typed);
		waitUntil(() -> search.getAdapter().getCount() == 1);
		search.showDropDown();
		ListView suggestions = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
		waitUntil(() -> suggestions.getChildCount() == 1);
		return suggestions;
	}

	private void remoteDelete(String id) {
		// The row is removed straight from the provider, and the broadcast then tells the open
		// list about it; the list's rows change only if it reloads.
		app.getContentResolver().delete(Notifications.CONTENT_URI, "_id = ?", new String[] { id });
		app.sendBroadcast(new Intent("com.welnetix.publiapp.action.remote_delete_notification"));
	}

	/** Rows with title, date, counts, mark and cover, unread first and newest first; footer totals. */
	@Test
	public void listShowsRowsAndFooter() {
		syncWithCovers();
		// A read notification with a later timestamp than the synced ones.
		insertNotification("105", 15, 1800000000000L, "Aviso leido", false);
		open(R.id.notificationsItemMenu, 4);
		// Unread rows come first, newest first (103, 102, 101); read 105 comes last even though
		// its timestamp of 1800000000000 is the newest.
		assertRow(0, "103", "Horario de verano", "0", "0", true);
		assertRow(1, "102", "Nueva carta de cafes", "1", "0", true);
		assertRow(2, "101", "Rebajas de primavera", "3", "2", true);
		assertRow(3, "105", "Aviso leido", "0", "0", false);
		// The date text must equal Utils.formatTimeString applied to 103's creation time.
		assertEquals(Utils.formatTimeString(1710460800000L), text(rows.getChildAt(0), R.id.creation_date));
		// Four rows in total, three of them unread.
		assertEquals(footer(4, 3), footer());
	}

	/** On an empty store, the no-data label and a zero footer; a tap on the label starts a sync with SyncDialog. */
	@Test
	public void emptyStoreTapOnNoDataSyncs() {
		open(R.id.notificationsItemMenu, 0);
		assertEquals(View.VISIBLE, view(R.id.txtNoData).getVisibility());
		assertEquals(footer(0, 0), footer());
		view(R.id.txtNoData).performClick();
		// A tap on the no-data label starts the sync service, flagged as requested by an activity,
		// and opens SyncDialog for a result.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ContentSyncService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra(ContentSyncService.EXTRA_ACTIVITY_REQUEST, false));
		assertEquals(SyncDialog.class.getName(),
				shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** The search bar suggests titles, a chosen one filters the rows (its own cover too), cancel shows all. */
	@Test
	public void searchFiltersToChosenTitle() {
		syncWithCovers();
		open(R.id.notificationsItemMenu, 3);
		// "prim" matches only "Rebajas de primavera".
		ListView suggestions = suggest("prim");
		assertEquals(View.VISIBLE, view(R.id.searchContainer).getVisibility());
		// The footer hides while the search bar is shown and comes back after the cancel.
		assertEquals(View.GONE, view(R.id.txtFooterLeyend).getVisibility());
		assertEquals("Rebajas de primavera", ((TextView) suggestions.getChildAt(0)).getText().toString());
		suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
		// Choosing the suggestion leaves only its row, with its own cached cover.
		waitRows(1);
		assertRow(0, "101", "Rebajas de primavera", "3", "2", true);
		view(R.id.btnCancelSearch).performClick();
		waitRows(3);
		assertRow(0, "103", "Horario de verano", "0", "0", true);
		assertRow(1, "102", "Nueva carta de cafes", "1", "0", true);
		assertEquals(View.VISIBLE, view(R.id.txtFooterLeyend).getVisibility());
	}

	/** Edit mode shows a checkbox a row, cancel leaves it, and the checked ones leave the store with their children. */
	@Test
	public void organizeDeletesCheckedNotifications() {
		syncWithCovers();
		open(R.id.notificationsItemMenu, 3);
		quickAction(R.string.qa_organize);
		assertEquals(View.VISIBLE, view(R.id.editControlsContainer).getVisibility());
		check(2);
		// In edit mode the aux mark hides to make room for the checkbox.
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.imgAux).getVisibility());
		view(R.id.btnCancelEdit).performClick();
		idle(600);
		// After the cancel the checkboxes go away and the mark comes back.
		waitUntil(() -> rows.getChildAt(0).findViewById(R.id.chkDeleteItem).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.imgAux).getVisibility());
		quickAction(R.string.qa_organize);
		// Rows 1 and 2 are 102 and 101 in display order.
		check(1);
		check(2);
		view(R.id.btnDelete).performClick();
		// A ProgressDialog with the deleting message is shown while the delete runs, and it is
		// removed once the toast appears.
		int dialogId = shadowOf(list).getLastShownDialogId();
		ProgressDialog dialog = (ProgressDialog) shadowOf(list).getDialogById(dialogId);
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.deleting), shadowOf(dialog).getMessage().toString());
		String toast = app.getResources().getQuantityString(R.plurals.deletedNotifications, 2, 2);
		waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(list).getDialogById(dialogId));
		assertEquals(1, count(Notifications.CONTENT_URI, null));
		// The sum can reach zero only if the deleted rows lose their images, videos and locations
		// and the remaining 103 has none.
		assertEquals(0, count(Images.CONTENT_URI, null) + count(Videos.CONTENT_URI, null) + count(Locations.CONTENT_URI, null));
		waitRows(1);
		assertRow(0, "103", "Horario de verano", "0", "0", true);
		assertEquals(footer(1, 1), footer());
	}

	/** Organize: a box ticked on a newly made row counts for the delete. */
	@Test
	public void organizeCountsNewRowsBox() {
		sync();
		open(R.id.notificationsItemMenu, 3);
		quickAction(R.string.qa_organize);
		((CheckBox) rows.getAdapter().getView(0, null, rows).findViewById(R.id.chkDeleteItem)).setChecked(true);
		view(R.id.btnDelete).performClick();
		String toast = app.getResources().getQuantityString(R.plurals.deletedNotifications, 1, 1);
		waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, count(Notifications.CONTENT_URI, null));
	}

	/** A tap on an unread row marks it read in the store, opens its detail, and the list re-sorts. */
	@Test
	public void tapOpensDetailMarksReadAndResorts() {
		syncWithCovers();
		open(R.id.notificationsItemMenu, 3);
		// Row 0 is 103, which is unread.
		tapRow(0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(DetailNotification.class.getName(), detail.getComponent().getClassName());
		// The detail intent carries the tapped notification as a parcelable extra.
		assertEquals("103", ((Notification) detail.getParcelableExtra("com.welnetix.publiapp.extra.notification")).get_id());
		// The read mark is written to the store, not only to the row.
		assertEquals(1, count(Notifications.CONTENT_URI, "_id = 103 AND is_new = 0"));
		// Now read, 103 moves to the last row.
		waitUntil(() -> text(rows.getChildAt(2), R.id.title).equals("Horario de verano"));
		assertRow(0, "102", "Nueva carta de cafes", "1", "0", true);
		assertRow(2, "103", "Horario de verano", "0", "0", false);
		assertEquals(footer(3, 2), footer());
	}

	/** The unread and all filters with their titles; the footer without and with new ones. */
	@Test
	public void filtersAndFooter() {
		// Only read notifications exist, so the footer shows the total without the new-count text.
		insertNotification("201", 1, 2000L, "Leida", false);
		insertNotification("202", 2, 3000L, "Otra leida", false);
		open(R.id.notificationsItemMenu, 2);
		assertEquals(app.getString(R.string.all_notifications), text(view(R.id.rootNode), R.id.titleScreen));
		assertEquals(footer(2, 0), footer());
		// Inserted while the list is open; the next open must show it.
		insertNotification("203", 3, 1000L, "Sin leer", true);
		back();
		// The recents item opens the unread filter, which gives one row.
		open(R.id.recentsItemMenu, 1);
		assertEquals(app.getString(R.string.unread_notifications), text(view(R.id.rootNode), R.id.titleScreen));
		assertRow(0, "203", "Sin leer", "0", "0", true);
		assertEquals(footer(1, 1), footer());
		back();
		open(R.id.notificationsItemMenu, 3);
		// 203 comes first even though its timestamp of 1000 is the oldest, because unread rows
		// sort first.
		assertRow(0, "203", "Sin leer", "0", "0", true);
		assertRow(1, "202", "Otra leida", "0", "0", false);
		assertEquals(footer(3, 1), footer());
	}

	/** Search and organize on an empty list, from the menu key, give the no-data toast and open nothing. */
	@Test
	public void quickActionsOnEmptyListToastNoData() {
		open(R.id.notificationsItemMenu, 0);
		// A menu-key down and up opens the quick-action popup without the on-screen button.
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
		tap(R.string.qa_seacrh);
		assertEquals(app.getString(R.string.no_data_2), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, view(R.id.searchContainer).getVisibility());
		// Resets the toast so the next assert sees the organize toast and not the search one.
		ShadowToast.reset();
		quickAction(R.string.qa_organize);
		assertEquals(app.getString(R.string.no_data_2), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, view(R.id.editControlsContainer).getVisibility());
	}

	/** The remote-delete broadcast reloads the list with a toast; a read notification stays read through the reload. */
	@Test
	public void remoteDeleteReloadsAndKeepsReadMark() {
		syncWithCovers();
		open(R.id.notificationsItemMenu, 3);
		// Reads 103 first, so the reload after the delete must keep it marked read.
		tapRow(0);
		remoteDelete("102");
		waitUntil(() -> app.getString(R.string.notify_deleted_notifications).equals(ShadowToast.getTextOfLatestToast()));
		waitRows(2);
		// After 102 is gone: unread 101 first, read 103 last.
		assertRow(0, "101", "Rebajas de primavera", "3", "2", true);
		assertRow(1, "103", "Horario de verano", "0", "0", false);
		assertEquals(footer(2, 1), footer());
	}

	/** After a search and its cancel, a tap still re-sorts the rows and a remote delete still reloads them. */
	@Test
	public void rowsFollowTheListAfterASearch() {
		syncWithCovers();
		open(R.id.notificationsItemMenu, 3);
		ListView suggestions = suggest("prim");
		suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
		waitRows(1);
		// Cancelling the search must leave the list wired to the full rows, so the tap and the
		// delete below still change what is shown.
		view(R.id.btnCancelSearch).performClick();
		waitRows(3);
		tapRow(0);
		waitUntil(() -> text(rows.getChildAt(2), R.id.title).equals("Horario de verano"));
		remoteDelete("102");
		waitRows(2);
		assertRow(0, "101", "Rebajas de primavera", "3", "2", true);
	}

	/** The main menu's unread and all counts after a notification is read and after one is deleted. */
	@Test
	public void mainMenuCountsFollowReadAndDelete() {
		syncWithCovers();
		open(R.id.notificationsItemMenu, 3);
		tapRow(0);
		back();
		// The menu shows unread/all; after one read they are 2/3.
		waitUntil(() -> counts().equals("2/3"));
		open(R.id.notificationsItemMenu, 3);
		quickAction(R.string.qa_organize);
		// After the re-sort, row 0 is 102.
		check(0);
		view(R.id.btnDelete).performClick();
		// Waits for the store so that back() does not race the delete.
		waitUntil(() -> count(Notifications.CONTENT_URI, null) == 2);
		back();
		waitUntil(() -> counts().equals("1/2"));
	}

	/**
	 * Joins num_not_1 (unread) and num_not_2 (all) from the main menu with "/".
	 */
	private String counts() {
		View root = menu.get().findViewById(R.id.rootNode);
		return text(root, R.id.num_not_1) + "/" + text(root, R.id.num_not_2);
	}
}
