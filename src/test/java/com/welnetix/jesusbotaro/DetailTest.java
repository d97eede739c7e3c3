/*
 * Robolectric tests of the notification detail screen and the screens it starts. Each test builds
 * DetailNotification from an intent that carries a Notification read from the content provider,
 * waits for its content to show, then clicks buttons and checks the intents, results, toasts and
 * Facebook posts that follow. Robolectric does not pass results between activities, so the results
 * of PersonalInfo, AlarmSettings and a login app are handed back with receiveResult. The main
 * looper is then idled so the work they post can run. Facebook's recorded posts are static state
 * shared by every test, so they are cleared before each one.
 */
package com.welnetix.jesusbotaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.facebook.android.Facebook;
import com.welnetix.jesusbotaro.activities.AlarmSettings;
import com.welnetix.jesusbotaro.activities.DetailNotification;
import com.welnetix.jesusbotaro.activities.Info;
import com.welnetix.jesusbotaro.activities.LocationsList;
import com.welnetix.jesusbotaro.activities.MainMenu;
import com.welnetix.jesusbotaro.activities.NotificationImageGallery;
import com.welnetix.jesusbotaro.activities.NotificationsList;
import com.welnetix.jesusbotaro.activities.PersonalInfo;
import com.welnetix.jesusbotaro.components.provider.NotificationsContract.Notifications;
import com.welnetix.jesusbotaro.data.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	/**
	 * Full description of notification 101. It is compared against the description view, the
	 * calendar event, the share mail and the Facebook post.
	 */
	private static final String DESC_101 = "Hasta un 40 por ciento de descuento en toda la coleccion de primavera. Ven a vernos a nuestras tiendas de Madrid y Valencia.";
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Clearing the recorded posts lets the Facebook tests count posts from zero. The tests then
	 * read notifications 101, 102 and 103 from the provider after the sync.
	 */
	@Before
	public void setUp() {
		Facebook.getPosts().clear();
		TestSupport.sync();
	}

	/** Title, description and the media strip, whose video and image taps open their viewers. */
	@Test
	public void detailShowsNotificationAndOpensMedia() {
		// loaded returns only once viewContainer is visible, so the texts and the strip below are
		// already filled.
		DetailNotification detail = loaded("101", false);
		assertEquals("Rebajas de primavera", text(detail, R.id.txtTitle));
		assertEquals(DESC_101, text(detail, R.id.txtDescription));
		ViewGroup strip = detail.findViewById(R.id.galleryContainer);
		// Notification 101 has five media entries. Child 0 is a video, which opens in an
		// ACTION_VIEW viewer. Child 3 is the image at gallery position 1 of the three image paths
		// passed along.
		assertEquals(5, strip.getChildCount());
		strip.getChildAt(0).performClick();
		Intent video = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://www.videos.example/ver/desfile-primavera", video.getDataString());
		strip.getChildAt(3).performClick();
		Intent gallery = shadowOf(detail).getNextStartedActivity();
		assertEquals(NotificationImageGallery.class.getName(), gallery.getComponent().getClassName());
		assertEquals(1, gallery.getIntExtra("com.welnetix.publiapp.extra.pos_image_selected", -1));
		assertEquals(3, gallery.getStringArrayListExtra("com.welnetix.publiapp.extra.images_paths").size());
	}

	/** Name and phone asked once and kept, then the interest mail to the shop, later sent directly. */
	@Test
	public void imInterestedAsksOnceThenMailsTheShop() {
		// Registers an app for message/rfc822 sends, so the mail is offered through the chooser
		// instead of the no-mail-clients toast.
		mailApp();
		DetailNotification detail = loaded("101", false);
		detail.findViewById(R.id.btnImInterested).performClick();
		// No name and phone are kept yet, so the first tap starts PersonalInfo for a result.
		IntentForResult ask = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(PersonalInfo.class.getName(), ask.intent.getComponent().getClassName());
		// PersonalInfo is built from the very intent detail started, as the system would do.
		PersonalInfo info = Robolectric.buildActivity(PersonalInfo.class, ask.intent).setup().get();
		((EditText) info.findViewById(R.id.txtUserName)).setText("Ana");
		((EditText) info.findViewById(R.id.txtUserPhoneNumber)).setText("600111222");
		info.findViewById(R.id.btnSave).performClick();
		// Save with both fields filled finishes PersonalInfo with a result.
		assertTrue(info.isFinishing());
		// The result code and intent are handed over by hand, the same way the system would pass
		// them to detail.
		shadowOf(detail).receiveResult(ask.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		// Idling 600 ms of main-looper time lets the work posted on receiving the result run
		// before the chooser is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent mail = mail(detail);
		// The recipient is the shop's address and the subject is the im_interested string. The
		// body carries the name, the phone and the title in single quotes.
		assertArrayEquals(new String[] { "info@shop.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(app.getString(R.string.im_interested), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("Ana") && body.contains("600111222") && body.contains("'Rebajas de primavera'"));
		// The second tap must give the chooser at once, because mail() fails on any other started
		// activity. It shows that the kept data skips PersonalInfo and builds the same body.
		detail.findViewById(R.id.btnImInterested).performClick();
		assertEquals(body, mail(detail).getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The date picked in AlarmSettings becomes a one-hour calendar event with the locations. */
	@Test
	public void reminderCreatesCalendarEvent() {
		DetailNotification detail = loaded("101", false);
		// The reminder button starts AlarmSettings for a result.
		detail.findViewById(R.id.btnCreateAlarm).performClick();
		IntentForResult ask = shadowOf(detail).getNextStartedActivityForResult();
		AlarmSettings alarm = Robolectric.buildActivity(AlarmSettings.class, ask.intent).setup().get();
		((DatePicker) alarm.findViewById(R.id.dayAlarm)).updateDate(2030, 4, 20);
		TimePicker time = alarm.findViewById(R.id.timeAlarm);
		time.setHour(9);
		time.setMinute(30);
		alarm.findViewById(R.id.btnSave).performClick();
		// AlarmSettings returns the picked moment as a serialized Calendar under the calendar_date
		// extra.
		Calendar picked = (Calendar) shadowOf(alarm).getResultIntent().getSerializableExtra("com.welnetix.publiapp.extra.calendar_date");
		assertEquals(Activity.RESULT_OK, shadowOf(alarm).getResultCode());
		assertEquals(Arrays.asList(2030, 4, 20, 9, 30), Arrays.asList(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH),
				picked.get(Calendar.DAY_OF_MONTH), picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE)));
		// The result is passed back by hand, and 400 ms of idling lets the screen start the
		// calendar intent.
		shadowOf(detail).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(alarm).getResultIntent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// The event is an ACTION_EDIT intent whose end is the start plus 3600000 ms, that is 60 ×
		// 60 × 1000, one hour.
		Intent event = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals(picked.getTimeInMillis(), event.getLongExtra("beginTime", 0));
		assertEquals(picked.getTimeInMillis() + 3600000, event.getLongExtra("endTime", 0));
		assertEquals("Rebajas de primavera", event.getStringExtra("title"));
		assertEquals(DESC_101, event.getStringExtra("description"));
		// eventLocation joins the two locations, each as "name, city, country", with a blank line
		// between them.
		assertEquals("Tienda Centro, Madrid, Espana\n\nAvenida del Puerto 85, Valencia, Espana", event.getStringExtra("eventLocation"));
	}

	/** Locations listed by alias or address with "city, country", a tap navigates; none gives a toast. */
	@Test
	public void howToGetThereListsLocationsAndNavigates() {
		DetailNotification detail = loaded("101", false);
		// How-to-get starts LocationsList with a plain intent, which is rebuilt here as a real
		// activity.
		detail.findViewById(R.id.btnHowToGet).performClick();
		LocationsList list = Robolectric.buildActivity(LocationsList.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		// Idling lets the list fill its rows before they are counted.
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = list.findViewById(R.id.locationsList);
		assertEquals(2, rows.getChildCount());
		// The first location shows its alias, "Tienda Centro", in the address line. The second has
		// no alias, so its street shows. The region line is "city, country".
		assertEquals("Tienda Centro", text(rows.getChildAt(0), R.id.txtAddress));
		assertEquals("Madrid, Espana", text(rows.getChildAt(0), R.id.txtRegion));
		assertEquals("Avenida del Puerto 85", text(rows.getChildAt(1), R.id.txtAddress));
		assertEquals("Valencia, Espana", text(rows.getChildAt(1), R.id.txtRegion));
		// Tapping row 1 starts navigation to that location's coordinates as
		// google.navigation:q=lat,lng and finishes the list.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		assertEquals("google.navigation:q=39.4623,-0.3517", shadowOf(list).getNextStartedActivity().getDataString());
		assertTrue(list.isFinishing());
		// Notification 103 has no locations, so the same button only shows the
		// location_not_available toast.
		loaded("103", false).findViewById(R.id.btnHowToGet).performClick();
		assertEquals(app.getString(R.string.location_not_available), ShadowToast.getTextOfLatestToast());
	}

	/** A new intent shows only its own notification: 103 after 101 has no media or places; 102 after 103 shows its image. */
	@Test
	public void newIntentShowsOnlyTheNewNotification() {
		// The controller is kept so newIntent reaches the same activity instance. strip and frame
		// are held across the intents, so they must be reused, not replaced.
		ActivityController<DetailNotification> controller = Robolectric.buildActivity(DetailNotification.class, detailIntent("101", false)).setup();
		DetailNotification detail = controller.get();
		ViewGroup strip = detail.findViewById(R.id.galleryContainer);
		View frame = detail.findViewById(R.id.media_frame_container);
		// Five children mean 101's media has loaded before the intent changes.
		TestSupport.waitUntil(() -> strip.getChildCount() == 5);
		controller.newIntent(detailIntent("103", false));
		// For 103 the media frame goes GONE and the strip is emptied. The how-to-get toast that
		// follows shows that 101's locations were dropped as well.
		TestSupport.waitUntil(() -> frame.getVisibility() == View.GONE);
		assertEquals(0, strip.getChildCount());
		detail.findViewById(R.id.btnHowToGet).performClick();
		assertEquals(app.getString(R.string.location_not_available), ShadowToast.getTextOfLatestToast());
		controller.newIntent(detailIntent("102", false));
		// Notification 102 has one media item, and the frame is visible again once the looper has
		// run.
		TestSupport.waitUntil(() -> strip.getChildCount() == 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, frame.getVisibility());
	}

	/** Share by mail needs a mail app and carries title and description; Twitter is unavailable. */
	@Test
	public void shareByMailAndTwitter() {
		DetailNotification detail = loaded("101", false);
		// No mail app is registered yet, so the tap only gives the no-mail-clients toast.
		detail.findViewById(R.id.btnShareByMail).performClick();
		assertEquals(app.getString(R.string.error_no_email_clients), ShadowToast.getTextOfLatestToast());
		mailApp();
		detail.findViewById(R.id.btnShareByMail).performClick();
		Intent mail = mail(detail);
		// The share mail has no recipient, so EXTRA_EMAIL is absent and the user picks one in the
		// mail app.
		assertNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Rebajas de primavera", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(DESC_101, mail.getStringExtra(Intent.EXTRA_TEXT));
		// Twitter gives a fixed literal toast instead of a string resource.
		detail.findViewById(R.id.btnTwitter).performClick();
		assertEquals("Temporalmente no disponible", ShadowToast.getTextOfLatestToast());
	}

	/** Without a session Facebook signs in by itself and posts the entry; the next tap posts with the same session. */
	@Test
	public void facebookSignsInThenPosts() {
		DetailNotification detail = loaded("101", false);
		// facebookPost also checks that nothing was started for a result: with no login app to
		// resolve, the sign-in needs no other screen.
		Bundle post = facebookPost(detail);
		assertEquals("Rebajas de primavera", post.getString("name"));
		assertEquals(app.getString(R.string.app_name), post.getString("caption"));
		assertEquals(DESC_101, post.getString("description"));
		// The picture is the notification's cover image at its full address on the media host, and
		// the link is the app's store page.
		assertEquals("http://www.media-host.example/img/advrec/40/notifications/101/portada.png", post.getString("picture"));
		assertEquals("http://play.google.com/store/apps/details?id=com.welnetix.jesusbotaro", post.getString("link"));
		detail.findViewById(R.id.btnFacebook).performClick();
		// The second tap posts again, with the same access token as the first, so the session is
		// kept between taps.
		TestSupport.waitUntil(() -> Facebook.getPosts().size() == 2);
		assertEquals(post.getString("access_token"), Facebook.getPosts().get(1).getString("access_token"));
	}

	/** A login app's result, forwarded by the screen, signs in (cancel posts nothing); offline nothing is posted. */
	@Test
	public void facebookLoginAppAndOffline() {
		DetailNotification detail = loaded("101", false);
		// Once an app resolves Facebook.ACTION_LOGIN, the button starts it for a result instead of
		// signing in by itself.
		resolver(new Intent(Facebook.ACTION_LOGIN));
		detail.findViewById(R.id.btnFacebook).performClick();
		IntentForResult ask = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(Facebook.ACTION_LOGIN, ask.intent.getAction());
		// A cancelled login posts nothing, and the next tap starts the login app again.
		shadowOf(detail).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		detail.findViewById(R.id.btnFacebook).performClick();
		ask = shadowOf(detail).getNextStartedActivityForResult();
		// An OK result carrying access_token "token" leads to exactly one post made with that
		// token.
		shadowOf(detail).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "token"));
		TestSupport.waitUntil(() -> Facebook.getPosts().size() == 1);
		assertEquals("token", Facebook.getPosts().get(0).getString("access_token"));
		// With no active network, the tap only toasts error_network_not_available, and the post
		// count stays at 1.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		detail.findViewById(R.id.btnFacebook).performClick();
		assertEquals(app.getString(R.string.error_network_not_available), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Facebook.getPosts().size());
	}

	/** Info's Facebook button posts the app's entry. */
	@Test
	public void infoFacebookPostsTheApp() {
		// Info is built with no intent, and its Facebook button goes through the same facebookPost
		// check.
		Info info = Robolectric.buildActivity(Info.class).setup().get();
		Bundle post = facebookPost(info);
		assertEquals(app.getString(R.string.app_name), post.getString("name"));
		assertEquals(app.getString(R.string.app_intro), post.getString("description"));
	}

	/** Text size stays within 15..20 dip, disables the button at each limit and is remembered. */
	@Test
	public void textSizeLimitsAndRemembered() {
		DetailNotification detail = loaded("101", false);
		TextView description = detail.findViewById(R.id.txtDescription);
		View small = detail.findViewById(R.id.btnTextSizeSmall);
		View big = detail.findViewById(R.id.btnTextSizeBig);
		// Text sizes are checked in pixels: a size in dip times the density, so 15 dip at density
		// 1.5 is 22.5 px.
		float density = app.getResources().getDisplayMetrics().density;
		// One tap on small reaches the 15 dip floor and disables that button.
		small.performClick();
		assertFalse(small.isEnabled());
		assertEquals(15 * density, description.getTextSize(), 0.01);
		// Six taps on big are enough to reach the 20 dip ceiling. Once there, big is disabled and
		// small is enabled again.
		for (int i = 0; i < 6; i++) {
			big.performClick();
		}
		assertTrue(small.isEnabled());
		assertFalse(big.isEnabled());
		assertEquals(20 * density, description.getTextSize(), 0.01);
		// A newly opened detail for 103 starts at 20 dip, so the chosen size outlives the screen.
		TextView again = loaded("103", false).findViewById(R.id.txtDescription);
		assertEquals(20 * density, again.getTextSize(), 0.01);
	}

	/** Read more opens the description to its full height and shorten brings back 70 dip. */
	@Test
	public void readMoreAndShorten() {
		DetailNotification detail = loaded("101", false);
		View container = detail.findViewById(R.id.descriptionContainer);
		TextView button = detail.findViewById(R.id.btnReadMore);
		// The collapsed height is 70 dip rounded to pixels: 70 × 1.5 = 105 px, and 70 px at
		// density 1.
		int shortHeight = Math.round(70 * app.getResources().getDisplayMetrics().density);
		assertEquals(shortHeight, container.getLayoutParams().height);
		button.performClick();
		// Read more sets the container to WRAP_CONTENT and turns the button into "shorten". Its
		// second tap restores both.
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, container.getLayoutParams().height);
		assertEquals(app.getString(R.string.shorten), button.getText().toString());
		button.performClick();
		assertEquals(shortHeight, container.getLayoutParams().height);
		assertEquals(app.getString(R.string.read_more), button.getText().toString());
	}

	/** PersonalInfo refuses an empty name or phone with a toast and stays open. */
	@Test
	public void personalInfoRequiresBothFields() {
		// PersonalInfo is built with no intent, and only the phone is filled in.
		PersonalInfo info = Robolectric.buildActivity(PersonalInfo.class).setup().get();
		((EditText) info.findViewById(R.id.txtUserPhoneNumber)).setText("600111222");
		info.findViewById(R.id.btnSave).performClick();
		assertEquals(app.getString(R.string.error_user_data_required), ShadowToast.getTextOfLatestToast());
		assertFalse(info.isFinishing());
		((EditText) info.findViewById(R.id.txtUserName)).setText("Ana");
		((EditText) info.findViewById(R.id.txtUserPhoneNumber)).setText("");
		// Resetting the toasts keeps the second assertion from passing on the first toast.
		ShadowToast.reset();
		info.findViewById(R.id.btnSave).performClick();
		assertEquals(app.getString(R.string.error_user_data_required), ShadowToast.getTextOfLatestToast());
		assertFalse(info.isFinishing());
	}

	/** From the status bar: marked read and back goes to MainMenu; a deleted one opens the list instead. */
	@Test
	public void fromStatusBar() {
		// Before it is opened, 101 is counted as new.
		assertEquals(1, TestSupport.count(Notifications.CONTENT_URI, "_id = ? AND is_new = 1", "101"));
		// Opening it from the status bar marks it read, is_new 0. Back then starts MainMenu and
		// finishes the detail.
		DetailNotification detail = loaded("101", true);
		assertEquals(1, TestSupport.count(Notifications.CONTENT_URI, "_id = ? AND is_new = 0", "101"));
		detail.onBackPressed();
		assertEquals(MainMenu.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertTrue(detail.isFinishing());
		Intent intent = detailIntent("103", true);
		// The intent already carries the Notification copy, but the row is deleted first. The
		// screen finds it gone, finishes and starts the list.
		app.getContentResolver().delete(Notifications.CONTENT_URI, "_id = ?", new String[] { "103" });
		DetailNotification gone = Robolectric.buildActivity(DetailNotification.class, intent).setup().get();
		TestSupport.waitUntil(gone::isFinishing);
		// The list is built from the intent the finished screen started, and it stays open once
		// its loading bar is hidden.
		NotificationsList list = Robolectric.buildActivity(NotificationsList.class, shadowOf(gone).getNextStartedActivity()).setup().get();
		TestSupport.waitUntil(() -> list.findViewById(R.id.loadingProgressbar).getVisibility() != View.VISIBLE);
		assertFalse(list.isFinishing());
	}

	/**
	 * Reads the title, description and cover_image columns of the row with this id into a
	 * Notification, and adds the from_status_bar flag. The row must exist, since reading an
	 * unpositioned cursor fails.
	 */
	private Intent detailIntent(String id, boolean fromStatusBar) {
		Cursor c = app.getContentResolver().query(Notifications.CONTENT_URI, null, "_id = ?", new String[] { id }, null);
		c.moveToFirst();
		Notification n = new Notification();
		n.set_id(id);
		n.setTitle(c.getString(c.getColumnIndex("title")));
		n.setDescription(c.getString(c.getColumnIndex("description")));
		n.setCoverImage(c.getString(c.getColumnIndex("cover_image")));
		c.close();
		return new Intent(app, DetailNotification.class).putExtra("com.welnetix.publiapp.extra.notification", n)
				.putExtra("com.welnetix.publiapp.extra.from_status_bar", fromStatusBar);
	}

	/**
	 * Builds the detail and blocks until its viewContainer is VISIBLE, the sign used here that its
	 * content has loaded.
	 */
	private DetailNotification loaded(String id, boolean fromStatusBar) {
		DetailNotification detail = Robolectric.buildActivity(DetailNotification.class, detailIntent(id, fromStatusBar)).setup().get();
		TestSupport.waitUntil(() -> detail.findViewById(R.id.viewContainer).getVisibility() == View.VISIBLE);
		return detail;
	}

	/**
	 * Taps the screen's Facebook button and waits for exactly one recorded post. It also checks
	 * that no login screen was started for a result, then returns the post's parameters.
	 */
	private Bundle facebookPost(Activity screen) {
		screen.findViewById(R.id.btnFacebook).performClick();
		TestSupport.waitUntil(() -> Facebook.getPosts().size() == 1);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		return Facebook.getPosts().get(0);
	}

	private void mailApp() {
		resolver(new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
	}

	/**
	 * Registers an activity of another package that resolves the given intent, so the package
	 * manager's query for it is no longer empty.
	 */
	private void resolver(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "other.app";
		info.activityInfo.name = "other.app.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/**
	 * The first started activity must be a chooser. The ACTION_SEND mail it wraps is returned for
	 * checking.
	 */
	private static Intent mail(Activity screen) {
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		return mail;
	}

	/**
	 * parent may be an Activity or a View; either way the view with this id must be a TextView.
	 */
	private static String text(Object parent, int id) {
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
