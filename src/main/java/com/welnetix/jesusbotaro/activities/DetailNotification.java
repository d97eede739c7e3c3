/*
 * Shows one notification passed in the launching Intent. Title and description are filled at once.
 * A background task then reads the notification's videos, images and locations from the content
 * provider and posts thumbnail views to the main thread through mHandler. Buttons use that loaded
 * state (notificationBasicInfo, mLocationsAvailable, mImagesPaths, media_flag) to create a
 * calendar event, compose mails, open the location list or gallery, post to Facebook and step the
 * description text size, which is saved in preferences. When opened from the status bar, the
 * notification is marked as no longer new, and leaving goes back to the main menu or, if the
 * notification is gone, to the full list.
 */
package com.welnetix.jesusbotaro.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.welnetix.jesusbotaro.R;
import com.welnetix.jesusbotaro.components.provider.NotificationsContract.Images;
import com.welnetix.jesusbotaro.components.provider.NotificationsContract.Locations;
import com.welnetix.jesusbotaro.components.provider.NotificationsContract.Notifications;
import com.welnetix.jesusbotaro.components.provider.NotificationsContract.Videos;
import com.welnetix.jesusbotaro.customcontrols.FacebookButton;
import com.welnetix.jesusbotaro.customcontrols.ISocialContract;
import com.welnetix.jesusbotaro.customcontrols.IWallPost;
import com.welnetix.jesusbotaro.customcontrols.TwitterButton;
import com.welnetix.jesusbotaro.data.FacebookWallPost;
import com.welnetix.jesusbotaro.data.NotificationBase;
import com.welnetix.jesusbotaro.data.NotificationFilter;
import com.welnetix.jesusbotaro.data.NotificationLocation;
import com.welnetix.jesusbotaro.imageutilities.ImageCache;
import com.welnetix.jesusbotaro.imageutilities.ImageFetcher;
import com.welnetix.jesusbotaro.imageutilities.ImageResizer;
import com.welnetix.jesusbotaro.util.Debug;
import com.welnetix.jesusbotaro.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DetailNotification extends Activity implements OnClickListener {

  /**
   * Request codes passed to startActivityForResult (and to FacebookButton.init) so
   * onActivityResult can tell which screen answered.
   */
  static final int FB_AUTHORIZE_ACTIVITY = 1;
  static final int REQUEST_PERSONAL_INFO_ACTIVITY = 2;
  static final int ALARM_SETTINGS_ACTIVITY = 3;
  private NotificationBase notificationBasicInfo;
  private ViewGroup mLayoutRootNode;
  private TextView mTitleText;
  private TextView mDescriptionText;
  private LinearLayout mMediaContainer;
  /**
   * Image paths read from the provider for this notification; null when there are none; given
   * whole to the gallery together with the tapped index.
   */
  private ArrayList<String> mImagesPaths;
  private View mHeadBarLogo;
  private View mProgressBar;
  private View mViewContainer;
  /**
   * True while the description is expanded to wrap its content, false while it is clipped to
   * 70dip.
   */
  private boolean readMoreActivated = false;
  /**
   * Track whether each size button has been greyed out, so the opposite button only re-enables it
   * once.
   */
  private boolean bigSizeControlEnabled = true;
  private boolean smallSizeControlEnabled = true;
  private TextView mReadMoreButton;
  private View mCreateAlarmButton;
  private View mGetLocationsButton;
  private ImageButton mShareByMailButton;
  private View imInterestedButton;
  private View descriptionContainer;
  private View mMediaFrameContainer;
  private boolean mOpenFromStatusBar;
  private Context mContext;
  private SharedPreferences mPreferences;
  private TextView textSizeSmallButton;
  private TextView textSizeBigButton;
  /**
   * Index into mTextSizesForDescription; setupWidgets overwrites it with the stored preference.
   */
  private int mCurrentTextSizeIndex = 1;
  /**
   * Description sizes in dip for indexes 0 to 5, e.g. index 2 gives 17dip.
   */
  private byte[] mTextSizesForDescription = { 15, 16, 17, 18, 19, 20 };
  /**
   * Link used by getFacebookWallEntry; while null the default store link is posted instead.
   */
  private String mUrlLinkToInfo;
  private FacebookButton mFacebookButton;
  private TwitterButton mTwitterButton;
  /**
   * Stays null unless the task finds at least one location row, which is what the locations button
   * and the calendar event check.
   */
  private ArrayList<NotificationLocation> mLocationsAvailable;
  /**
   * Built inside the background task, so it is null until the first load and lifecycle methods
   * test it before use.
   */
  private ImageResizer mImageWorker;
  /**
   * Created with the Activity on the main thread, so Runnables posted from doInBackground run on
   * the UI thread.
   */
  private Handler mHandler = new Handler();

  /**
   * Dialog id handled by onCreateDialog.
   */
  final private int LOAD_LOCATIONS_DIALOG = 1;
  /**
   * Bit flags OR'ed together by the loaders: image 1, video 2, both 3; a value of 0 hides the
   * media frame after loading.
   */
  private byte flag_no_media = 0;
  private byte flag_media_image = 1;
  private byte flag_media_video = 2;
  private byte media_flag = flag_no_media;

  /* Cacheo de objetos (Clases Anonimas, ) */
  OnClickListener mediaClickListener = new OnClickListener() {

    // Tags have the form "type:value" and are split at the first colon, so a video URL keeps its
    // own colons; e.g. "image:2" gives tipo "image" and valor "2".
    public void onClick(View v) {
      String params = (String) v.getTag();
      String tipo = params.substring(0, params.indexOf(":"));
      String valor = params.substring(params.indexOf(":") + 1);

      if (tipo.compareTo("video") == 0) {
        // Videos go to any app that can view the URL, in a new task.
        Intent videoIntent = new Intent(Intent.ACTION_VIEW);
        videoIntent.setData(Uri.parse(valor));
        videoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(videoIntent);

      } else if (tipo.compareTo("image") == 0) {
        Debug.Log("posicion de la imagen: " + valor);
        // Images open the in-app gallery with the full path list and the position parsed from the
        // tag.
        Intent innerGallery = new Intent(DetailNotification.this,
            NotificationImageGallery.class);
        innerGallery.putStringArrayListExtra(
            "com.welnetix.publiapp.extra.images_paths", mImagesPaths);
        innerGallery.putExtra("com.welnetix.publiapp.extra.pos_image_selected",
            Integer.parseInt(valor));
        startActivity(innerGallery);
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.detail_notification);
    mContext = this;
    mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    setupWidgets();
    loadNotificationInfo(getIntent());
  }

  /**
   * Finds every view, routes all button clicks to this Activity's onClick and restores the saved
   * description size.
   */
  private void setupWidgets() {
    mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
    mReadMoreButton = (TextView) findViewById(R.id.btnReadMore);
    mGetLocationsButton = findViewById(R.id.btnHowToGet);
    mCreateAlarmButton = findViewById(R.id.btnCreateAlarm);
    mTitleText = (TextView) findViewById(R.id.txtTitle);
    mDescriptionText = (TextView) findViewById(R.id.txtDescription);
    mMediaContainer = (LinearLayout) findViewById(R.id.galleryContainer);
    mProgressBar = findViewById(R.id.progressBar);
    mViewContainer = findViewById(R.id.viewContainer);
    mShareByMailButton = (ImageButton) findViewById(R.id.btnShareByMail);
    imInterestedButton = findViewById(R.id.btnImInterested);
    textSizeSmallButton = (TextView) findViewById(R.id.btnTextSizeSmall);
    textSizeBigButton = (TextView) findViewById(R.id.btnTextSizeBig);
    descriptionContainer = findViewById(R.id.descriptionContainer);
    mMediaFrameContainer = findViewById(R.id.media_frame_container);
    mHeadBarLogo = findViewById(R.id.logoEmpresa);

    // Rounded-corner backgrounds are applied only above API 10; older versions keep the layout's
    // backgrounds.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
      imInterestedButton
          .setBackgroundResource(R.drawable.bg_button_rounded_left_corners);
      mGetLocationsButton
          .setBackgroundResource(R.drawable.bg_button_rounded_right_corners);
    }

    mReadMoreButton.setOnClickListener(this);
    mGetLocationsButton.setOnClickListener(this);
    mCreateAlarmButton.setOnClickListener(this);
    mShareByMailButton.setOnClickListener(this);
    imInterestedButton.setOnClickListener(this);
    textSizeSmallButton.setOnClickListener(this);
    textSizeBigButton.setOnClickListener(this);
    mHeadBarLogo.setOnClickListener(this);

    // A missing preference gives index 0, i.e. 15dip.
    mCurrentTextSizeIndex = mPreferences.getInt(
        "description_text_size", 0);
    mDescriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
        mTextSizesForDescription[mCurrentTextSizeIndex]);

    mFacebookButton = (FacebookButton) findViewById(R.id.btnFacebook);
    // The request code lets the Facebook login result come back through onActivityResult.
    mFacebookButton.init(this, FB_AUTHORIZE_ACTIVITY);
    mFacebookButton.setOnClickListener(this);
    mTwitterButton = (TwitterButton) findViewById(R.id.btnTwitter);
    mTwitterButton.setOnClickListener(this);
    mTwitterButton.init(this, R.layout.detail_notification);
    // Runs last so the typeface change reaches every view under the root.
    Utils.changeTypeFace(mContext, mLayoutRootNode);
  }

  /**
   * The Intent must carry a NotificationBase extra, since its title is read right away; the
   * status-bar flag defaults to false.
   */
  private void loadNotificationInfo(Intent notificationIntent) {
    notificationBasicInfo = (NotificationBase) notificationIntent
        .getParcelableExtra("com.welnetix.publiapp.extra.notification");
    mOpenFromStatusBar = notificationIntent.getBooleanExtra(
        "com.welnetix.publiapp.extra.from_status_bar", false);
    mTitleText.setText(Utils.normalizeText(notificationBasicInfo.getTitle()));
    mDescriptionText.setText(Utils.normalizeText(notificationBasicInfo
        .getDescription()));
    // Runs again for every new intent, so media and locations are reloaded each time, starting
    // from none.
    mMediaContainer.removeAllViews();
    media_flag = flag_no_media;
    mMediaFrameContainer.setVisibility(View.VISIBLE);
    mLocationsAvailable = null;
    // Content stays hidden behind the progress bar until onPostExecute.
    new LoadNotificationTask().execute();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case LOAD_LOCATIONS_DIALOG:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setCancelable(false);
      progressDialog.setIndeterminate(true);
      progressDialog.setMessage(getResources().getString(
          R.string.loading_locations));
      dialog = progressDialog;

      break;
    default:
    }
    return dialog;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case FB_AUTHORIZE_ACTIVITY:
      // The Facebook session needs this callback to finish its login flow.
      mFacebookButton.getFacebookIntance().authorizeCallback(requestCode,
          resultCode, data);
      break;
    case REQUEST_PERSONAL_INFO_ACTIVITY:
      // Name and phone are saved so later taps on the interest button skip the PersonalInfo
      // screen.
      if (resultCode == Activity.RESULT_OK) {// Personal Info Provided
        final String userName = data
            .getStringExtra("com.welnetix.publiapp.extra.user_name");
        final String userPhoneNumber = data
            .getStringExtra("com.welnetix.publiapp.extra.user_phone");
        Editor editor = mPreferences.edit();
        editor.putString("com.welnetix.publiapp.extra.user_name", userName);
        editor.putString("com.welnetix.publiapp.extra.user_phone", userPhoneNumber);
        editor.commit();
        // The mail chooser opens 600 ms after the result is handled, on the main handler.
        mHandler.postDelayed(new Runnable() {

          public void run() {
            sendMailOfInterest(userName, userPhoneNumber);

          }
        }, 600);
      }
      break;
    case ALARM_SETTINGS_ACTIVITY:
      if (resultCode == RESULT_OK) {
        // The date comes back as a Serializable Calendar; the event editor opens 400 ms later.
        final Calendar dateAlarm = (Calendar) data
            .getSerializableExtra("com.welnetix.publiapp.extra.calendar_date");
        mHandler.postDelayed(new Runnable() {

          public void run() {
            createCalendarAlarm(dateAlarm);

          }
        }, 400);
      }
      break;
    }

  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mImageWorker != null) {
      mImageWorker.setExitTasksEarly(false);
    }
    mFacebookButton.getFacebookIntance().extendAccessTokenIfNeeded(this, null);

  }

  @Override
  protected void onPause() {
    super.onPause();
    // Makes pending image work stop early while the screen is paused.
    if (mImageWorker != null) {
      mImageWorker.setExitTasksEarly(true);
    }

  }

  @Override
  protected void onNewIntent(Intent intent) {
    loadNotificationInfo(intent);
    super.onNewIntent(intent);
  }

  /**
   * Dispatches by view identity, since every button shares this listener.
   */
  public void onClick(View v) {
    if (v == mCreateAlarmButton) {
      Intent intentAlarm = new Intent(mContext, AlarmSettings.class);
      startActivityForResult(intentAlarm, ALARM_SETTINGS_ACTIVITY);
    } else if (v == imInterestedButton) {
      String userName = mPreferences.getString(
          "com.welnetix.publiapp.extra.user_name", null);
      String userPhone = mPreferences.getString(
          "com.welnetix.publiapp.extra.user_phone", null);
      // If either value was never saved, the user is asked for them first and the mail is sent
      // from onActivityResult.
      if (userName == null || userPhone == null) {
        Intent personalInfoActivity = new Intent(mContext, PersonalInfo.class);
        startActivityForResult(personalInfoActivity,
            REQUEST_PERSONAL_INFO_ACTIVITY);
      } else {
        sendMailOfInterest(userName, userPhone);
      }

    } else if (v == mReadMoreButton) { // Read More Button Logic
      // Toggles between a 70dip clipped height and wrap content, swapping the button label to
      // match.
      ViewGroup.LayoutParams params = descriptionContainer.getLayoutParams();
      if (readMoreActivated) {
        params.height = Utils.convertFromDipToPixels(mContext, 70);
        mReadMoreButton.setText(getResources().getString(R.string.read_more));
      } else {
        params.height = LayoutParams.WRAP_CONTENT;
        mReadMoreButton.setText(getResources().getString(R.string.shorten));
      }
      descriptionContainer.setLayoutParams(params);
      readMoreActivated = !readMoreActivated;
    } else if (v == mFacebookButton) {
      // Needs a network; with a valid session the post goes out directly, otherwise login runs
      // first and then publishes.
      if (Utils.networkAvailable(this)) {
        ISocialContract socialNetwork = (ISocialContract) v;
        IWallPost wallPost = getFacebookWallEntry();
        if (socialNetwork.isSessionValid()) {
          socialNetwork.publishOnWall(wallPost);
        } else {
          socialNetwork.LogInAndPublish(wallPost);
        }

      } else {
        Toast.makeText(this,
            getResources().getString(R.string.error_network_not_available),
            Toast.LENGTH_LONG).show();
      }

    } else if (v == mTwitterButton) {
      Toast.makeText(this, "Temporalmente no disponible", Toast.LENGTH_SHORT)
          .show();

    } else if (v == mGetLocationsButton) {
      // Only possible once the task has found locations; otherwise a toast explains none are
      // available.
      if (mLocationsAvailable != null && mLocationsAvailable.size() > 0) {
        Intent locationViewActivityIntent = new Intent(this,
            LocationsList.class);
        locationViewActivityIntent.putParcelableArrayListExtra(
            "com.welnetix.publiapp.extra.notification_locations", mLocationsAvailable);
        startActivity(locationViewActivityIntent);
      } else {
        Toast.makeText(mContext, R.string.location_not_available,
            Toast.LENGTH_SHORT).show();
      }

    } else if (v == mShareByMailButton) {
      // Shares title and description by mail with no preset recipient.
      Utils.requestSendMail(mContext, null, notificationBasicInfo.getTitle(),
          notificationBasicInfo.getDescription());
    } else if (v == textSizeSmallButton) {
      // At index 0 a click only greys the button out (translucent white); otherwise it steps down,
      // re-enables the big button if needed, applies and saves the size. E.g. index 1 goes to 0
      // (15dip) and the next click disables the button.
      if (mCurrentTextSizeIndex <= 0) {
        smallSizeControlEnabled = false;
        textSizeSmallButton.setEnabled(false);
        textSizeSmallButton.setTextColor(0x50FFFFFF);
      } else {
        mCurrentTextSizeIndex--;
        if (!bigSizeControlEnabled) {
          bigSizeControlEnabled = true;
          textSizeBigButton.setEnabled(true);
          textSizeBigButton.setTextColor(Color.WHITE);
        }
        mDescriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
            mTextSizesForDescription[mCurrentTextSizeIndex]);
        Editor editor = mPreferences.edit();
        editor.putInt("description_text_size",
            mCurrentTextSizeIndex);
        editor.commit();
      }
    } else if (v == textSizeBigButton) {
      // Mirror of the small button: the last index is 5 (20dip), and a click there disables the
      // big button.
      if (mCurrentTextSizeIndex >= mTextSizesForDescription.length - 1) {
        bigSizeControlEnabled = false;
        textSizeBigButton.setEnabled(false);
        textSizeBigButton.setTextColor(0x50FFFFFF);
      } else {
        mCurrentTextSizeIndex++;
        if (!smallSizeControlEnabled) {
          smallSizeControlEnabled = true;
          textSizeSmallButton.setEnabled(true);
          textSizeSmallButton.setTextColor(Color.WHITE);
        }
        mDescriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
            mTextSizesForDescription[mCurrentTextSizeIndex]);
        Editor editor = mPreferences.edit();
        editor.putInt("description_text_size",
            mCurrentTextSizeIndex);
        editor.commit();
      }
    } else if (v == mHeadBarLogo) {
      // The logo behaves like the back key.
      if (mOpenFromStatusBar) { // Open Main Menu
        Intent mainMenuIntent = new Intent(mContext, MainMenu.class);
        mainMenuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainMenuIntent);
      }
      closeActivity();
    }
  }

  /**
   * The body reads "<name>: user\n<phone>: number\n\n<template>'Title'." and is sent to a fixed
   * address with the im_interested subject.
   */
  protected void sendMailOfInterest(String userName, String userPhone) {
    Resources res = getResources();
    StringBuilder bodyBuffer = new StringBuilder();
    bodyBuffer.append(res.getString(R.string.name)).append(": ")
        .append(userName).append('\n')
        .append(res.getString(R.string.phone_number)).append(": ")
        .append(userPhone).append("\n\n")
        .append(res.getString(R.string.more_info_template))
        .append('\'' + notificationBasicInfo.getTitle() + "'.");
    Utils.requestSendMail(mContext, "info@shop.example",
        res.getString(R.string.im_interested), bodyBuffer.toString());

  }

  /**
   * Opens the calendar's event editor with the notification as title and description; the end time
   * is one hour (3,600,000 ms) after the chosen start.
   */
  public void createCalendarAlarm(Calendar dateAlarm) {
    Intent calIntent = new Intent(Intent.ACTION_EDIT);
    calIntent.setType("vnd.android.cursor.item/event");
    calIntent.putExtra("beginTime", dateAlarm.getTimeInMillis());
    calIntent.putExtra("endTime", dateAlarm.getTimeInMillis() + 1000 * 60 * 60);
    calIntent.putExtra("title", notificationBasicInfo.getTitle());
    calIntent
        .putExtra("description", notificationBasicInfo.getDescription());

    // Locations are joined with blank lines between them; with none, the location is an empty
    // string.
    String eventLocations = "";
    if (mLocationsAvailable != null && mLocationsAvailable.size() > 0) {
      for (NotificationLocation location : mLocationsAvailable) {
        if (eventLocations.length() == 0) {
          eventLocations = location.toString();
        } else {
          eventLocations += "\n\n" + location.toString();
        }
      }
    }
    calIntent.putExtra("eventLocation", eventLocations);
    // Without a calendar app that accepts the Intent, the error is logged and a toast is shown.
    try {
      startActivity(calIntent);
    } catch (ActivityNotFoundException e) {
      Debug.LogError(e);
      Toast.makeText(
          this,
          "No dispone de una aplicacion calendario compatible con "
              + getResources().getString(R.string.app_name), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * With a cover image, the picture URL is a fixed host path plus the notification id and the
   * cover's file name after the last slash; e.g. id "7" and cover "a/b/pic.jpg" end in
   * "notifications/7/pic.jpg". Without one, a fixed logo URL is used.
   */
  public FacebookWallPost getFacebookWallEntry() {
    String urlCoverImage;
    if (notificationBasicInfo.getCoverImage() == null) {
      urlCoverImage = "http://www.media-host.example/img/advrec/40/logo.png"; ///URL de imagen por defecto para publicaciones de facebook
    } else {
      urlCoverImage = "http://www.media-host.example/img/advrec/40/"
          + "notifications/"
          + notificationBasicInfo.get_id()
          + "/"
          + notificationBasicInfo.getCoverImage().substring(
              notificationBasicInfo.getCoverImage().lastIndexOf("/") + 1);
    }

    String urlLinkToInfoRelated;
    if (mUrlLinkToInfo == null) {
      urlLinkToInfoRelated = "http://play.google.com/store/apps/details?id=com.welnetix.jesusbotaro"; //URL de Google Play por defecto para publicaciones de facebook
    } else {
      urlLinkToInfoRelated = mUrlLinkToInfo;
    }

    FacebookWallPost infoToPublish = new FacebookWallPost();
    infoToPublish.setTitleInfo(notificationBasicInfo.getTitle());
    infoToPublish.setSubtitleInfo(getResources().getString(R.string.app_name));
    infoToPublish.setDescriptionInfo(notificationBasicInfo.getDescription());
    infoToPublish.setURLMainPictureInfo(urlCoverImage);
    infoToPublish.setLinkInfo(urlLinkToInfoRelated);
    Debug.Log(infoToPublish.toString());

    return infoToPublish;
  }

  @Override
  public void onBackPressed() {
    if (mOpenFromStatusBar) {
      Intent mainMenuIntent = new Intent(mContext, MainMenu.class);
      mainMenuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(mainMenuIntent);
    }
    closeActivity();
  }

  /**
   * Finishes with no enter animation and a slide-down exit.
   */
  private void closeActivity() {
    finish();
    overridePendingTransition(0, R.anim.slideout_up_to_bottom);
  }

  /**
   * Returns false only when opened from the status bar and the notification no longer exists in
   * the provider; in every other case media and locations are loaded.
   */
  class LoadNotificationTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {
      if (mOpenFromStatusBar) {
        if (isNotificationAvailable()) {
          ContentValues updateValue = new ContentValues();
          // Clears the notification's is_new flag, matched by id.
          updateValue.put("is_new", 0);
          mContext.getContentResolver().update(Notifications.CONTENT_URI,
              updateValue, "_id = ?",
              new String[] { notificationBasicInfo.get_id() });
        } else {
          return false;
        }
      }
      loadNotificationVideos();
      loadNotificationImages();
      loadNotificationLocations();
      return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // A missing notification sends a status-bar launch to the full list instead; either way the
      // screen closes.
      if (!result) {
        if (mOpenFromStatusBar) {
          Intent notficationsIntent = new Intent(mContext,
              NotificationsList.class);
          // The list closes at once without a filter; an empty one lists them all.
          notficationsIntent.putExtra(
              "com.welnetix.publiapp.extra.notification_filter", new NotificationFilter());
          startActivity(notficationsIntent);
        }
        closeActivity();
      } else {
        // The media frame is hidden only when neither loader set a flag; the content then fades
        // in.
        if (media_flag == flag_no_media) {
          mMediaFrameContainer.setVisibility(View.GONE);
        }
        mProgressBar.setVisibility(View.INVISIBLE);
        mViewContainer.setVisibility(View.VISIBLE);
        Animation fadeIn = AnimationUtils.loadAnimation(
            DetailNotification.this, android.R.anim.fade_in);
        mViewContainer.startAnimation(fadeIn);
      }

    }

    /**
     * Queries the notification's own URI by id; the id is parsed as a long, so a non-numeric id
     * throws NumberFormatException.
     */
    public boolean isNotificationAvailable() {
      Uri selectUri = ContentUris.withAppendedId(Notifications.CONTENT_URI,
          Long.parseLong(notificationBasicInfo.get_id()));
      Cursor resultCursor = getContentResolver().query(selectUri,
          new String[] { "_id" }, null, null, null);
      boolean result = false;
      if (resultCursor != null && resultCursor.getCount() > 0) {
        result = true;
      }
      if (resultCursor != null)
        resultCursor.close();
      return result;
    }

    /**
     * Each video URL gets a placeholder icon of 140x110dip with a 6dip right margin. Views are
     * added through mHandler so the layout changes on the UI thread. Because these posts run in
     * order before the image posts, videos appear first.
     */
    private void loadNotificationVideos() {
      List<String> urlVideos = getURLVideos();
      if (urlVideos != null) {
        media_flag = (byte) (media_flag | flag_media_video);
        final LayoutParams params = new LayoutParams(
            Utils.convertFromDipToPixels(mContext, 140),
            Utils.convertFromDipToPixels(mContext, 110));
        params.setMargins(0, 0,
            Utils.convertFromDipToPixels(mContext, 6), 0);

        for (String urlVideo : urlVideos) {

          final ImageView videoView = new ImageView(DetailNotification.this);
          videoView.setScaleType(ScaleType.CENTER_CROP);
          videoView.setImageResource(R.drawable.video);
          videoView.setClickable(true);
          videoView.setOnClickListener(mediaClickListener);
          videoView.setTag("video:" + urlVideo);
          mHandler.post(new Runnable() {
            public void run() {
              mMediaContainer.addView(videoView, params);
            }
          });
        }
      }

    }

    /**
     * The worker is created even when there are no images, so the lifecycle methods have one after
     * the first load. Each thumbnail loads through the shared cache, and its tag holds the index
     * the gallery opens at.
     */
    private void loadNotificationImages() {
      mImagesPaths = getImagesPaths();
      mImageWorker = new ImageFetcher(mContext,
          Utils.getLongestScreenDimension(mContext));
      mImageWorker.setLoadingImage(R.drawable.default_img);
      mImageWorker.setImageCache(ImageCache.findOrCreateCache(mContext,
          "puublixCache"));
      mImageWorker.setImageFadeIn(true);
      if (mImagesPaths != null) {
        media_flag = (byte) (media_flag | flag_media_image);
        final LayoutParams params = new LayoutParams(
            Utils.convertFromDipToPixels(mContext, 140),
            Utils.convertFromDipToPixels(mContext, 110));
        params.setMargins(0, 0,
            Utils.convertFromDipToPixels(mContext, 6), 0);

        for (int pos = 0; pos < mImagesPaths.size(); pos++) {
          final ImageView imageView = new ImageView(DetailNotification.this);
          imageView.setScaleType(ScaleType.CENTER_CROP);
          imageView.setClickable(true);
          imageView.setTag("image:" + pos);
          imageView.setOnClickListener(mediaClickListener);
          mImageWorker.loadImage(
              Utils.getUriForImageThumb(mImagesPaths.get(pos)), imageView);
          mHandler.post(new Runnable() {
            public void run() {
              mMediaContainer.addView(imageView, params);
            }
          });
        }
      }
    }

    /**
     * All six columns are read as strings, latitude and longitude included; the list is created
     * only when rows exist.
     */
    private void loadNotificationLocations() {
      String[] projection = { "country",
          "city", "address",
          "alias", "latitude",
          "longitude" };
      Cursor cursor = getContentResolver().query(Locations.CONTENT_URI,
          projection, "id_notification = ?",
          new String[] { notificationBasicInfo.get_id() }, null);
      if (cursor != null && cursor.getCount() > 0) {
        mLocationsAvailable = new ArrayList<NotificationLocation>();
        while (cursor.moveToNext()) {
          NotificationLocation location = new NotificationLocation();
          location.setCountry(cursor.getString(cursor
              .getColumnIndex("country")));
          location.setCity(cursor.getString(cursor
              .getColumnIndex("city")));
          location.setAddress(cursor.getString(cursor
              .getColumnIndex("address")));
          location.setAlias(cursor.getString(cursor
              .getColumnIndex("alias")));
          location.setLatitude(cursor.getString(cursor
              .getColumnIndex("latitude")));
          location.setLongitude(cursor.getString(cursor
              .getColumnIndex("longitude")));
          mLocationsAvailable.add(location);
        }
      }
      if (cursor != null)
        cursor.close();
    }

    /**
     * Returns null rather than an empty list when no rows match, which is how the caller knows
     * there are no videos.
     */
    private List<String> getURLVideos() {
      List<String> urlVideos = null;
      String[] projection = { "url_video" };
      Cursor cursor = getContentResolver().query(Videos.CONTENT_URI,
          projection, "id_notification = ?",
          new String[] { notificationBasicInfo.get_id() }, null);
      if (cursor != null && cursor.getCount() > 0) {
        urlVideos = new ArrayList<String>();
        while (cursor.moveToNext()) {
          urlVideos.add(cursor.getString(cursor
              .getColumnIndex(projection[0])));
        }
      }
      if (cursor != null)
        cursor.close();
      return urlVideos;
    }

    /**
     * As with videos, null means no images, and loadNotificationImages then leaves the image flag
     * unset.
     */
    private ArrayList<String> getImagesPaths() {
      ArrayList<String> imgPaths = null;
      String[] projection = { "img_path" };
      Cursor cursor = getContentResolver().query(Images.CONTENT_URI,
          projection, "id_notification = ?",
          new String[] { notificationBasicInfo.get_id() }, null);
      if (cursor != null && cursor.getCount() > 0) {
        imgPaths = new ArrayList<String>();
        while (cursor.moveToNext()) {
          imgPaths.add(cursor.getString(cursor
              .getColumnIndex(projection[0])));
        }
      }
      if (cursor != null)
        cursor.close();
      return imgPaths;
    }
  }
}
