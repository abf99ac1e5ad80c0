/*
 * Runs a 4x2 home-screen widget where the user types a status message and sends it by broadcast to
 * each enabled plugin account. onLayoutInflated finds the views, attaches the listeners and builds
 * the dialogs. Host messages route to onWidgetResume, which rebuilds the sorted mAccounts list,
 * and to an empty pause hook. Text edits, the services dialog and the Update button all lead to
 * updateButtonPanelState. That method reads each account's composable flag through
 * PreferenceManager, the same stored flags the services dialog edits and doCompose checks before
 * sending. Teardown detaches the listeners and nulls the view and account references.
 */
package com.htc.FriendStreamWidget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.home.AbstractWidgetView;
import com.htc.widget.HtcAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own TextWatcher, long-click listener and focus listener, so one instance handles
 * events from several child views.
 */
public class FriendStreamSmallWidgetView extends AbstractWidgetView implements Constants, TextWatcher, View.OnLongClickListener, View.OnFocusChangeListener {

	private static final String LOG_TAG = "FriendStreamWidgetViewSmall";
	/**
	 * A single instance reused by onResetPosition. Its size, gravity and margins are overwritten
	 * on each call before it is set on mMainLayout again.
	 */
	private final FrameLayout.LayoutParams mLParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	
    private Context mWidgetContext;
    private Resources mWidgetRes;
    private PreferenceManager mPrefMgr;
    private WindowManager mWinManager;
    private View mWidgetView;
    private EditText mInputText;
    private ImageView mLaunchButton;
    private Button mUpdateButton;
    private ImageView mSettingsButton;
    private HtcAlertDialog.Builder mLoginBuilder;
    private HtcAlertDialog.Builder mSettingsBuilder;
    private View mLaunchButtonDelegate;
    private TextView mRemainText;
    /**
     * Null until the first resume message. After that it holds only accounts that passed the
     * validity checks, in sorted order. Its positions line up one-to-one with the checkbox array
     * built in doPickServices.
     */
    private List<Utilities.AccountInfo> mAccounts;
    private View mMainLayout;
    private View mLogoLayout;
    private View mEditLayout;
    
		public int getLayoutResource() { return R.layout.friendstream_small_widget; }
		public boolean isHandleDirectionalKey(){ return true; }		
		/**
		 * The host lays the widget out as 4 cells wide by 2 tall.
		 */
		public int getSpanX(){ return 4; }
		public int getSpanY(){ return 2; }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(LOG_TAG, String.format("onActivityResult requestCode=%d, resultCode=%d", requestCode, resultCode));
    }
    /**
     * Must run before any other callback, because it resolves the views and creates mPrefMgr,
     * which the listeners, handleMessage and onResetPosition dereference.
     */
    @Override
    public void onLayoutInflated(View layoutView, int maxSpanX, Intent configIntent) {
    	 super.onLayoutInflated(layoutView, maxSpanX, configIntent);
         // init field
         mWidgetView = layoutView.findViewById(R.id.widget_frame);
         mWidgetView.setOnLongClickListener(this);
         mWidgetContext = mWidgetView.getContext();
         mWidgetRes = mWidgetContext.getResources();
         mPrefMgr = new PreferenceManager(mWidgetContext);
         mWinManager =(WindowManager)mWidgetContext.getSystemService(Context.WINDOW_SERVICE);
         mLaunchButton = (ImageButton) layoutView.findViewById(R.id.open_friendstream);
         mLaunchButtonDelegate = layoutView.findViewById(R.id.open_friendstream_delegate);
         mRemainText = (TextView) layoutView.findViewById(R.id.remainingWords);
         mUpdateButton = (Button) layoutView.findViewById(R.id.update_btn);
         mSettingsButton = (ImageView) layoutView.findViewById(R.id.select_service);
         mInputText = (EditText) layoutView.findViewById(R.id.input_field);
         mInputText.setPrivateImeOptions("com.htc.android.htcime:WCLPOSY#25");
         // setup item listener
         mLaunchButton.setOnClickListener(new View.OnClickListener() {          
             @Override public void onClick(View v) {
                 doLaunchAP();
             }
         });
        //change click region.
        mLaunchButtonDelegate.setTouchDelegate(new TouchDelegate(new Rect(0, 0, 100, 100), mLaunchButton));
        mLaunchButton.setOnLongClickListener(this);

         mUpdateButton.setOnClickListener(new View.OnClickListener() {
             @Override public void onClick(View v) {
                 doCompose();
                 // doCompose clears the text only when the network is available. Refreshing here
                 // keeps the counter and button correct in both outcomes.
                 updateButtonPanelState();
             }
         });
         mUpdateButton.setOnLongClickListener(this);
         
         // setup dialog (button labels are framework string resources)
         mLoginBuilder = mHostActivity.newHtcAlertDialogBuilder()
             .setTitle(mWidgetContext.getString(R.string.app_name))
             .setMessage(mWidgetContext.getString(R.string.not_loggedin) + "\n\n" + mWidgetContext.getString(R.string.login_now))
             .setPositiveButton(mWidgetContext.getString(34210111), new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                     // Opens the accounts page of the settings screen only when that package is
                     // installed; otherwise the click just closes the dialog.
                     if (Utilities.isPackageAvailable(mWidgetContext, PKG_FRIENDSTREAM_AP)) {
                         Intent settingsIntent = new Intent()
                             .setClassName(PKG_FRIENDSTREAM_AP, CLASS_FRIENDSTREAM_SETTINGS)
                             .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                             .putExtra(EXTRA_SETTINGS_PAGE, PREF_SCREEN_KEY_ACCOUNTS_AND_SYNC);
                         mHostActivity.startActivity(settingsIntent);
                     }
                 }
             })
             .setNegativeButton(mWidgetContext.getString(34210112), new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                 }
             });
         // Only the title is set here. The items and buttons are set on each use in
         // doPickServices, because the checkbox list depends on the accounts loaded at that time.
         mSettingsBuilder = mHostActivity.newHtcAlertDialogBuilder().setTitle(mWidgetContext.getString(R.string.update_status));
         
         mSettingsButton.setOnClickListener(new View.OnClickListener() {
             @Override public void onClick(View v) {
                 doPickServices();
             }
         });
         mSettingsButton.setOnLongClickListener(this);
         
         // setup EditText
         mInputText.addTextChangedListener(this);
         mInputText.setOnFocusChangeListener(this);
         
         mInputText.setOnLongClickListener(new View.OnLongClickListener(){

				@Override
				public boolean onLongClick(View v) {
					// Consuming the long click stops the default handling, so the touch listener
					// below can show the context menu itself.
					return true;
				}
        	 
         });
         
         mInputText.setOnTouchListener(new View.OnTouchListener() {
     		
     			// Uptime of the last ACTION_DOWN, used on ACTION_UP to measure how long the press
     			// lasted.
     			private long downtime = 0;
     			@Override
     			public boolean onTouch(View v, MotionEvent event) {
     				int action = event.getAction();
     				switch (action) {
     				case MotionEvent.ACTION_DOWN:
     					downtime = SystemClock.uptimeMillis();
     					break;
     				case MotionEvent.ACTION_UP:
     					/**
     					 * avoid EditText always focusable(but long click issue)
     					 */
     					mInputText.requestFocusFromTouch();
     					long now = SystemClock.uptimeMillis();
     					// A press longer than the system long-press timeout opens the context menu
     					// and consumes the up event. For example, with a 500 ms timeout, a 600 ms
     					// press takes this branch.
     					if ((now - downtime) > ViewConfiguration.getLongPressTimeout()) {
     						mInputText.showContextMenu();
     						return true;
     					}else if ( v instanceof EditText){
     						EditText et = (EditText) v;
     						// Converts the touch point to text-layout coordinates by removing the
     						// padding, then puts the cursor at the nearest character offset. For
     						// example, a tap at x=40 with 10 px of left padding looks up the
     						// offset at x=30 on the line under y.
     						int x = (int) event.getX();
     						int y = (int) event.getY();
     						x -= et.getTotalPaddingLeft();
     						y -= et.getTotalPaddingTop();
     						Layout layout = et.getLayout();
     						int line = layout.getLineForVertical(y);
     						int off = layout.getOffsetForHorizontal(line, x);
     						Selection.setSelection(et.getText(), off);
     					}
     					break;
     				}
     				// Returning false lets the EditText handle the event as well.
     				return false;
     			}
     		});
         
         // Runs before any accounts are loaded, so Update starts disabled because mAccounts is
         // still null.
         updateButtonPanelState();
         
         mMainLayout = layoutView.findViewById(R.id.main_layout);
         mLogoLayout = layoutView.findViewById(R.id.logo_content);
         mEditLayout = layoutView.findViewById(R.id.edit_layout);
         // The three layout references must be set before this call, because onResetPosition does
         // nothing while any of them is null.
         onResetPosition();
    }
    @Override public void onLayoutRemoved(){
    	super.onLayoutRemoved();
    	onLayoutRemovedOrActivityDestroy();
    }
    
    @Override public void onActivityDestroy(){
     	super.onActivityDestroy();
        onLayoutRemovedOrActivityDestroy();

    }
    
    
    /**
     * Shared by both teardown paths. Listeners are detached before the references are dropped, so
     * the views no longer call back into this object, and the fields it uses are null afterwards.
     */
    private void onLayoutRemovedOrActivityDestroy(){
        mLaunchButton.setOnClickListener(null);
        mLaunchButton.setOnLongClickListener(null);
        mUpdateButton.setOnClickListener(null);
        mUpdateButton.setOnLongClickListener(null);
        mSettingsButton.setOnClickListener(null);
        mSettingsButton.setOnLongClickListener(null);
        mInputText.setOnFocusChangeListener(null);
        mInputText.setOnLongClickListener(null);
        mInputText.setOnTouchListener(null);
        mWidgetView.setOnLongClickListener(null);

        mWidgetContext = null;
        mWidgetRes = null;
        mWidgetView = null;
        mInputText = null;
        mLaunchButton = null;
        mLaunchButtonDelegate = null;
        mRemainText = null;
        mUpdateButton = null;        
        mSettingsButton = null;
        mSettingsBuilder = null;
        mLoginBuilder = null;
        if (mAccounts != null) {
            mAccounts.clear();
        }
        mAccounts = null;
        mMainLayout = null;
        mLogoLayout = null;
        mEditLayout = null;
    	
    }
    
    // message type the widget host checks for
    public int getNotifyType(){ return 20; }
    
    // widget host call with get message
    @Override
    public void handleMessage(Message msg) {
        // What 1 means is resume: accounts are reloaded. What 2 means is pause. Any other message
        // goes to the base class.
        switch (msg.what) {
            case 1:
                onWidgetResume();
                break;
            case 2:
                onWidgetPause();
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
    
    /**
     * Rebuilds mAccounts from the plugin account map, then posts a UI refresh. It keeps only
     * accounts that accept input, have a name, and have an input activity with both a package and
     * a class name. doCompose needs those names to address its broadcast and doPickServices needs
     * them for its labels.
     */
    private void onWidgetResume() {
        /* Update accounts */
        Map<String, Utilities.AccountInfo> plugin_accounts = Utilities.getPluginAccounts(mWidgetContext);
        // An explicit iterator is used so that invalid entries can be removed from the map's
        // values during the loop.
        Iterator<Utilities.AccountInfo> iter = plugin_accounts.values().iterator();
        while (iter.hasNext()) {
        	Utilities.AccountInfo account = iter.next();
        	/* remove invalid accounts */
        	if (!account.supportsInput || TextUtils.isEmpty(account.name) ||
        			account.infoInput == null || account.infoInput.activityInfo == null ||
        			TextUtils.isEmpty(account.infoInput.activityInfo.packageName) || TextUtils.isEmpty(account.infoInput.activityInfo.name)) {
        		iter.remove();
        	}
        	/* valid account: store its composable setting */
        	else {
        		// Reading and then writing the flag stores the default, true, for an account seen
        		// for the first time and leaves an existing choice unchanged.
        		boolean composable = mPrefMgr.getPluginComposable(account.type, true);
        		mPrefMgr.setPluginComposable(account.type, composable);
        	}
        }
        mAccounts = new ArrayList<Utilities.AccountInfo>();
        for (Utilities.AccountInfo account : plugin_accounts.values()) {
            mAccounts.add(account);
        }
        Collections.sort(mAccounts);
        // The map is emptied once its accounts have been copied; mAccounts keeps the account
        // objects.
        plugin_accounts.clear();
        
        // update ui
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs through mUiHandler, so the view updates happen on that handler's thread
                // rather than in the handleMessage call.
                updateButtonPanelState();
            }
        });
    }
    
    private void onWidgetPause() {
    }

    
    /**
     * Enables Update only when the text is 1 to MAX_TEXT_COUNT characters long and at least one
     * loaded account is composable. The counter shows MAX_TEXT_COUNT minus the length and turns
     * red when that is negative. For example, if MAX_TEXT_COUNT were 140 and 150 characters were
     * typed, it would show -10 in red and the button would stay disabled.
     */
    private void updateButtonPanelState() {
        boolean updateButtonEnabled = false;              
        if ((mInputText.length() > 0) && (mInputText.length() <= MAX_TEXT_COUNT) && mAccounts != null && mAccounts.size() > 0) {
            for (Utilities.AccountInfo account : mAccounts) {
                if (mPrefMgr != null && mPrefMgr.getPluginComposable(account.type, true)) {
                   updateButtonEnabled = true;
                   break;
                }
            }
        }
            
        mUpdateButton.setEnabled(updateButtonEnabled);
        int remain_count = MAX_TEXT_COUNT - mInputText.length();
        mRemainText.setText(String.valueOf(remain_count));
        if (remain_count < 0){
        	mRemainText.setTextColor(Color.RED);
        }else{
        	mRemainText.setTextColor(mWidgetRes.getColor(R.color.remaining_word));
        }
    
    }
    
    
    /**
     * Does nothing when the app package is not installed.
     */
    private void doLaunchAP() {
        if (Utilities.isPackageAvailable(mWidgetContext, PKG_FRIENDSTREAM_AP)) {
            final Intent launchFriendStreamIntent = new Intent();
        	launchFriendStreamIntent.setClassName(PKG_FRIENDSTREAM_AP, CLASS_FRIENDSTREAM_AP);
        	mHostActivity.startActivity(launchFriendStreamIntent);  	
        }
    }
    
    
    /**
     * When accounts are loaded, shows a multi-choice dialog listing each account's input label
     * with its current composable flag; otherwise it shows the login prompt. Toggling a box only
     * changes the local bools array. Flags are written to preferences only on Done, by index, so
     * bools[i] must stay aligned with mAccounts.get(i). Cancel discards the toggles.
     */
    private void doPickServices() {
        if (mAccounts != null && mAccounts.size() > 0) {
            // build menu description
            final CharSequence[] descriptions = new CharSequence[mAccounts.size()];
            final boolean[] bools = new boolean[mAccounts.size()];
            int i = 0;
            for (Utilities.AccountInfo account : mAccounts) {
                descriptions[i] = account.infoInput.activityInfo.loadLabel(mWidgetContext.getPackageManager());
                try {
                    // If reading fails, the service is shown as checked, the same as the default.
                    bools[i] = mPrefMgr.getPluginComposable(account.type, true);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "mPrefMgr key does not exist!", e);
                    bools[i] = true;
                }
                i++;
            }                            
            // create menu
            mSettingsBuilder
                .setMultiChoiceItems(descriptions, bools, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        bools[which] = isChecked;
                    }
                 })
                .setPositiveButton(mWidgetContext.getString(R.string.done), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // update composable settings
                        for (int i = 0; i < mAccounts.size(); i++) {
                            mPrefMgr.setPluginComposable(mAccounts.get(i).type, bools[i]);
                        }
                        updateButtonPanelState();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                     @Override public void onClick(DialogInterface dialog, int which) {
                         updateButtonPanelState();
                     }
                 })
                .create()
                .show();
        } else {
            mLoginBuilder.create().show();
        }        
    }
    
    
    /**
     * Without a network, shows a long toast and keeps the text. Otherwise, for each composable
     * account it shows a short toast naming the service and broadcasts the message text to that
     * account's input component. It then hides the keyboard and clears the field, which fires
     * afterTextChanged and disables Update.
     */
    private void doCompose() {
        if (!Utilities.isNetworkAvailable(mWidgetContext)) {
            Toast.makeText(mWidgetContext, R.string.connection_disabled, Toast.LENGTH_LONG).show();
        } else {
            for (Utilities.AccountInfo account : mAccounts) {
            	boolean enabled= false;
            	try{
            		 // If the read fails, enabled stays false and that account is skipped.
            		 enabled = mPrefMgr.getPluginComposable(account.type, true);
            	}catch(Exception e){
            		
            	}
            	
                if (enabled) {
                    // show toast notification
                    Toast.makeText(
                        mWidgetContext,
                        mWidgetContext.getString(R.string.sending_text) +
                            " " + 
                            account.infoInput.activityInfo.loadLabel(mWidgetContext.getPackageManager()) + 
                            "...",
                        Toast.LENGTH_SHORT
                    ).show();
                    
                    // send broadcast
                    Intent intent = new Intent(ACTION_PLUGIN_COMPOSE_MESSAGE);
                    // Naming the component makes the broadcast explicit, so only that account's
                    // receiver gets it.
                    intent.setClassName(account.infoInput.activityInfo.packageName, account.infoInput.activityInfo.name);
                    intent.putExtra(EXTRA_MESSAGE, mInputText.getText().toString());
                    mWidgetContext.sendBroadcast(intent);
                }
            }
           
            //reset ui
	        InputMethodManager imm = (InputMethodManager) mWidgetContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(mInputText.getWindowToken(), 0);
	        mInputText.setText("");           
        }
    }
    
    //TextWatcher interface
    @Override
    public void afterTextChanged(Editable s) {
        // Each edit recomputes the remaining-character counter and the Update button state.
        updateButtonPanelState();
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
       }
    
	@Override
	public boolean onLongClick(View v) {
		// Long presses on the frame and on the buttons are all passed to the host as a long press
		// on the widget frame. Returns false when the widget is not attached to a host.
		if(mHostView != null && mHostActivity != null){
			return mHostActivity.onLongClick(mWidgetView);
		}else{
			return false;
		}
	}
    
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Reacts only to focus changes on the input field.
		if ( v != null && mInputText != null && v.getId() == mInputText.getId() ){
			final InputMethodManager inputManager =
	             (InputMethodManager) mWidgetContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			if ( hasFocus ){
			        // The keyboard is requested 300 ms after focus arrives; losing focus hides it
			        // at once.
			        mInputText.postDelayed(new Runnable() {
						@Override
						public void run() {
							inputManager.showSoftInput(mInputText, 0);
						}
			        },300);				
			} else {
				inputManager.hideSoftInputFromWindow(mInputText.getWindowToken(), 0);
			}
		}
	}
	
	protected void onLandscape(){
		Log.d(LOG_TAG, "onLandscape");
    	onResetPosition();
	}
	
	protected void onPortrait(){
		Log.d(LOG_TAG, "onPortrait");
    	onResetPosition();
	}
	
	/**
	 * Applies compact sizes only when either screen dimension equals WQVGA.x or HVGA.x. Checking
	 * both width and height makes portrait and landscape match. On other screens the views keep
	 * their layout values. The integer resources are applied directly as pixel values.
	 */
	private void onResetPosition(){
    	if ( mMainLayout != null && mEditLayout != null &&  mLogoLayout != null){
            DisplayMetrics outMetrics = new DisplayMetrics();
            mWinManager.getDefaultDisplay().getMetrics(outMetrics);
    		if ( outMetrics.heightPixels == WQVGA.x || outMetrics.widthPixels == WQVGA.x || 
    			outMetrics.heightPixels == HVGA.x ||  outMetrics.widthPixels == HVGA.x    			) {
    		
    			// One Rect carries the padding and margins for three views in turn. Only the
    			// fields set just before each use matter; for example, the logo padding ignores
    			// the right value left over from the main layout.
    			Rect margin = new Rect( 0, 0, 0, 0 );
    		            // Edit
    				mInputText.setLines(mWidgetRes.getInteger(R.integer.max_lines_small));            
    		            // Edit layout			
    	            margin.top = mWidgetRes.getInteger(R.integer.small_EditPaddingTop);
    	            margin.left = mWidgetRes.getInteger(R.integer.small_EditPaddingLeft);
    	            margin.right = mWidgetRes.getInteger(R.integer.small_EditPaddingRight);		
    				mEditLayout.setPadding(margin.left, margin.top, margin.right, 0);
          	  	//main layout
        	    margin.top = mWidgetRes.getInteger(R.integer.small_marginTop);
	            margin.left = mWidgetRes.getInteger(R.integer.small_marginLeft);
	            margin.right = mWidgetRes.getInteger(R.integer.small_marginRight);				
		        mLParams.width = mWidgetRes.getInteger(R.integer.friendstream_widget_small_width); 
		        mLParams.height = mWidgetRes.getInteger(R.integer.friendstream_widget_small_height); 
		        mLParams.gravity = Gravity.LEFT | Gravity.TOP;
		        mLParams.setMargins(margin.left, margin.top, margin.right, 0);
		        mMainLayout.setLayoutParams(mLParams);

	          	  	// Logo Layout
	            margin.left = mWidgetRes.getInteger(R.integer.small_logoPaddingLeft);
	            margin.top = mWidgetRes.getInteger(R.integer.small_logoPaddingTop);
	            mLogoLayout .setPadding(margin.left, margin.top, 0, 0);
    		}
    	}

	}	
}
