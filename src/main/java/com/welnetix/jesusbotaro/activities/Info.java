/*
 * Shows app and advertiser information, contact and sharing actions, and a help panel that opens
 * on the first visit. onCreate loads the preferences before setupWidgets, which reads the
 * first-run flag from them, binds each clickable view to onClick and fills the texts. onClick then
 * dispatches by comparing the tapped view against the stored fields. The Facebook button gets a
 * request code that onActivityResult matches to forward the login result, and onResume asks it to
 * extend the access token, which relies on setupWidgets having run in onCreate.
 */
package com.welnetix.jesusbotaro.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.welnetix.jesusbotaro.R;
import com.welnetix.jesusbotaro.customcontrols.FacebookButton;
import com.welnetix.jesusbotaro.customcontrols.ISocialContract;
import com.welnetix.jesusbotaro.data.FacebookWallPost;
import com.welnetix.jesusbotaro.util.Debug;
import com.welnetix.jesusbotaro.util.Utils;

/**
 * App Information Activity 
 */
public class Info extends Activity implements View.OnClickListener {
	
	/**
	 * Request code handed to the Facebook button for its login screen; onActivityResult forwards
	 * only results carrying this code.
	 */
	private static final int FB_AUTHORIZE_ACTIVITY = 1;
	/**
	 * Default shared preferences, set in onCreate before setupWidgets reads the first-run flag
	 * from them.
	 */
	private SharedPreferences mPreferences;
	
	/*
	 * Widgets
	 */
	private ViewGroup mLayoutRootNode;
	private TextView mPhoneNumberTextView;
	private TextView mEmailTextView;
	private TextView mTitleTextView;
	private TextView mAppVersionTextView;
	private TextView mQuestionLikeTextVIew;
	private TextView mHomePageTextView;
	private TextView mHelpTextView;
	private View mShareByMailButton;
	private View mRateItButton;
	private View mContactByPhone;
	private View mContactByMail;
	private View mHelpContainer;
	private View mLinkToDev;
	private View mLinkHomePage;
	private View mHeadBarLogo;
	private View mCloseHelpButton;
	private FacebookButton mFacebookButton;
	
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		setupWidgets();
	}

	
	/*
	 * Set up all the widgets in this activity
	 */
	private void setupWidgets() {
        mLayoutRootNode = (ViewGroup)findViewById(R.id.rootNode);
		mAppVersionTextView = (TextView)findViewById(R.id.txtAppVersion);
		mContactByPhone = findViewById(R.id.contact_telephone);
		mContactByMail = findViewById(R.id.contact_mail);
		mLinkToDev = findViewById(R.id.linkToDev);
		mTitleTextView = (TextView)findViewById(R.id.titleScreen);
		mRateItButton = findViewById(R.id.btnRateIt);
		mShareByMailButton = findViewById(R.id.btnShareByMail);
		mPhoneNumberTextView = (TextView)findViewById(R.id.txtAdvertiserPhoneNumber);
		mEmailTextView = (TextView)findViewById(R.id.txtAdvertiserEmail);
		mQuestionLikeTextVIew = (TextView)findViewById(R.id.q_like_app);
		mHomePageTextView = (TextView)findViewById(R.id.txtAdvertiserHomePage);
		mLinkHomePage = findViewById(R.id.linkHomePage);
		mHeadBarLogo = findViewById(R.id.logoEmpresa);
		mHelpTextView = (TextView)findViewById(R.id.txt_help);
		mHelpContainer = findViewById(R.id.help_container);
		mCloseHelpButton = findViewById(R.id.btn_close_help);
		
		mShareByMailButton.setOnClickListener(this);
		mContactByMail.setOnClickListener(this);
		mContactByPhone.setOnClickListener(this);
		mLinkToDev.setOnClickListener(this);
		mRateItButton.setOnClickListener(this);
		mLinkHomePage.setOnClickListener(this);
		mHeadBarLogo.setOnClickListener(this);
		mCloseHelpButton.setOnClickListener(this);
		
		// On API levels above 10 the rate and share buttons take the rounded left and right corner
		// backgrounds.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
			mRateItButton.setBackgroundResource(R.drawable.bg_button_rounded_left_corners);
			mShareByMailButton.setBackgroundResource(R.drawable.bg_button_rounded_right_corners);
		}
		
		// The flag defaults to true, so the help panel is made visible only on the first open;
		// commit writes false synchronously, and later opens leave the panel as the layout
		// declares it.
		if (mPreferences.getBoolean("info_first_run", true)){
			mHelpContainer.setVisibility(View.VISIBLE);
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("info_first_run", false);
			editor.commit();
		}
		
        // Callers may pass a string resource id for the title; without that extra the
        // notifications title is used.
        int titleResId =getIntent().getIntExtra("com.welnetix.publiapp.extra.title_screen_res_id", R.string.notifications);
        mTitleTextView.setText(titleResId);
        mPhoneNumberTextView.setText("+34 600 000 000");
        mEmailTextView.setText("info@advertiser.example");
        // The q_like text carries an XXX placeholder that is swapped for the app name.
        mQuestionLikeTextVIew.setText(getResources().getString(R.string.q_like).replace("XXX", getResources().getString(R.string.app_name)));
        
        
        mFacebookButton = (FacebookButton)findViewById(R.id.btnFacebook);
        // Must run before any click on the button and before onResume, since both use its Facebook
        // instance.
        mFacebookButton.init(this, FB_AUTHORIZE_ACTIVITY);
        mFacebookButton.setOnClickListener(this);
        
        // msg_app_version is a format string filled with the version name, which is empty when the
        // package lookup fails.
        mAppVersionTextView.setText(getResources().getString(R.string.msg_app_version, getAppVersionName()));
        mHomePageTextView.setText("http://www.facebook.com/web.ExampleAdvertiser");
        
        mHelpTextView.setText(R.string.contact_help);
		Utils.changeTypeFace(this, mLayoutRootNode);
	        
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with any other request code are ignored here.
		if (requestCode == FB_AUTHORIZE_ACTIVITY){
			mFacebookButton.getFacebookIntance().authorizeCallback(requestCode, resultCode, data);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// onResume always follows onCreate, so mFacebookButton is already initialised when the
		// token refresh below runs.
		super.onResume();
		
		//If the session is still valid let's update the access token
		mFacebookButton.getFacebookIntance().extendAccessTokenIfNeeded(this, null);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
	
		// Each branch compares view identity against the fields set in setupWidgets; a view that
		// matches none does nothing.
		if  (view == mContactByMail){
			Resources res =getResources();
			// The subject is the contact label, a colon and the app name with no space, so
			// "Contact" and "App" give "Contact:App".
			String subject = new StringBuilder(res.getString(R.string.contact)).append(':').append(res.getString(R.string.app_name)).toString();
			Utils.requestSendMail(this, "info@advertiser.example", subject, null);
		}else if (view == mShareByMailButton){
	    	String body;
	    	body = new StringBuilder(getResources().getString(R.string.app_intro)).append("\n\n").append("http://play.google.com/store/apps/details?id=com.example.app").toString();
			// No recipient is passed, so the user chooses who to share with; the body is the app
			// intro, a blank line, then the store link.
			Utils.requestSendMail(this, null, getResources().getString(R.string.subject_share_mail),body);
		}else if  (view == mContactByPhone){
		   		Intent intentPhoneOptions = new Intent(this, PhoneOptions.class);
		   		startActivity(intentPhoneOptions);
		}else if (view == mLinkToDev){
	    	Intent intentLink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer.example"));
			// NEW_TASK opens the browser or store in its own task rather than on top of this one.
			intentLink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentLink);
		}else if (view == mRateItButton){
		    	Intent intentMarket = new Intent(Intent.ACTION_VIEW);
		    	intentMarket.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.example.app"));
		    	intentMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	startActivity(intentMarket);
		}else if (view == mFacebookButton){
			// Without a connection only a toast is shown and no post is built.
			if (Utils.networkAvailable(this)){
			Resources res = getResources();
			// The tapped view is the Facebook button, used here through its ISocialContract
			// interface.
			ISocialContract socialNetwork = (ISocialContract)view;
			FacebookWallPost wallPost = new FacebookWallPost();			
			wallPost.setTitleInfo(res.getString(R.string.app_name));
			wallPost.setDescriptionInfo(res.getString(R.string.app_intro));
			wallPost.setURLMainPictureInfo("http://www.publisher.example/img/advrec/40/logo.png");
			wallPost.setLinkInfo("http://www.facebook.com/web.ExampleAdvertiser");
			
			// With a valid session the post goes out at once; otherwise the same post is handed to
			// LogInAndPublish.
			if (socialNetwork.isSessionValid()){
				socialNetwork.publishOnWall(wallPost);
			}else{
				socialNetwork.LogInAndPublish(wallPost);
			}
			}else{
				Toast.makeText(this, getResources().getString(R.string.error_network_not_available), Toast.LENGTH_LONG).show();
			}
		}else if (view == mLinkHomePage){
	    	Intent intentLink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/web.ExampleAdvertiser"));
			intentLink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentLink);
		}else	if (view == mHeadBarLogo){
			closeActivity();
		}else if (view == mCloseHelpButton){
			// Hides the help panel with an animation.
			Utils.hideAndAnimateView(this, mHelpContainer);
		}
	}

	
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	public void onBackPressed(){
		closeActivity();
	}
	
	/*
	 * Close the current activity
	 */
	private void closeActivity(){
		// finish comes first and the slide-down exit animation is set right after it.
		finish();
		overridePendingTransition(0,R.anim.slideout_up_to_bottom);
	}
	
	/*
	 * Get the App's number version name
	 */
	private String getAppVersionName(){
		// This empty default is what gets returned when the package lookup throws, after the error
		// is logged.
		String versionName = "";
		
			try {
				versionName = this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Debug.LogError(e);
			}
		return versionName;
		
	}

}
