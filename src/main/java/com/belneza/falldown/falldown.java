/*
 * Runs a tilt-controlled falling game: the activity hosts a game view and its animation thread,
 * and translates menu items, touches and orientation-sensor roll into calls on that thread and
 * writes to the view's fields. Touches are read by the view's current mode: the lose screen offers
 * retry or a high-score page, the ready screen picks game type and skin, and during play a tap
 * toggles pause. The high-score page replaces the game layout with a web view, and a name dialog
 * can then submit the score over the network. Back on that page restarts the activity, and game
 * state goes through the saved-instance bundle across recreation.
 */
package com.belneza.falldown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;

public class falldown extends Activity implements SensorEventListener, AdListener {

	private SensorManager sensorManager = null;
	/**
	 * Built once in onCreate and shown each time the high-score button is tapped on the lose
	 * screen.
	 */
	AlertDialog.Builder alert;
	WebView webview;
	/**
	 * Set when the high-score web page replaces the game layout; onKeyDown reads and clears it to
	 * decide between restarting and finishing.
	 */
	boolean onHighScore=false;
    /**
     * Holds the typed name first, then is overwritten with the address that loadNewString opens.
     */
    String newString;

    /**
     * Passes every ad callback through unchanged to SimpleAdListener; an instance becomes the ad
     * view's listener in onCreate.
     */
    private class falldownListener extends SimpleAdListener {
        @Override
        public void onFailedToReceiveAd(AdView adView) {
            super.onFailedToReceiveAd(adView);
        }

        @Override
        public void onFailedToReceiveRefreshedAd(AdView adView) {
            super.onFailedToReceiveRefreshedAd(adView);
        }

        @Override
        public void onReceiveAd(AdView adView) {
            super.onReceiveAd(adView);
        }

        @Override
        public void onReceiveRefreshedAd(AdView adView) {
            super.onReceiveRefreshedAd(adView);
        }
    }

    /**
     * Item ids used both when building the options menu and when dispatching a selection; they
     * must stay distinct.
     */
    private static final int MENU_PAUSE = 1;
    private static final int MENU_RESUME = 2;
    private static final int MENU_START = 3;
    private static final int MENU_STOP = 4;

    /** The game view. */
    private falldownView mFalldownView;

    /** A handle to the thread that's actually running the animation. */
    private falldownView.falldownThread mfalldownThread;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, MENU_START, 0, R.string.menu_start);
        menu.add(0, MENU_STOP, 0, R.string.menu_stop);
        menu.add(0, MENU_PAUSE, 0, R.string.menu_pause);
        menu.add(0, MENU_RESUME, 0, R.string.menu_resume);
        return true;
    }

    /**
     * Invoked when the user selects an item from the Menu.
     *
     * @param item the Menu entry which was selected
     * @return true if the Menu item was legit (and we consumed it), false
     *         otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_START:
                mfalldownThread.doStart();
                return true;

            case MENU_STOP:
                // Stopping moves the game to the lose state, so the next touch is handled by the
                // retry and high-score checks.
                mfalldownThread.setState(falldownView.STATE_LOSE,
                        getText(R.string.message_stopped));
                return true;

            case MENU_PAUSE:
                mfalldownThread.pause();
                return true;

            case MENU_RESUME:
                mfalldownThread.unpause();
                return true;
        }

        // Any id other than the four added items is reported as not handled.
        return false;
    }
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
	     sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // These dialog strings are fixed literals rather than resources.
        final String submitDialogTitle = "Name";
        final String submitDialogLabel = "Enter your name:";
        final String positiveButtonLabel = "Ok";
        final String negativeButtonLabel = "Cancel";
    	alert = new AlertDialog.Builder(this);
    	webview = new WebView(this);
    	webview.getSettings().setJavaScriptEnabled(true);
    	
    	   alert.setTitle(submitDialogTitle);
           alert.setMessage(submitDialogLabel);

           // Set an EditText view to get user input 
           
           final EditText input = new EditText(this);
           alert.setView(input);

           // OK submits the score into the same web view that is already showing the scoreboard.
           alert.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int whichButton) {
           newString=input.getText().toString();
           
           // The submitted score is the view's score times 15, so a score of 7 is sent as 105.
           int score=mFalldownView.score * 15;
        
       	ConnectivityManager cm = 
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 

       	NetworkInfo netInfo = cm.getActiveNetworkInfo(); 
             if (netInfo != null && netInfo.isConnectedOrConnecting()) { 
            	
            	 // The name is URI-encoded so spaces or ampersands cannot split the query string.
            	 newString ="http://scores.example/falldownTEST.php?fname="+Uri.encode(newString) + "&score="+score+ "&code=SCORE_CODE_PLACEHOLDER";
            	 
             } else {
            	 // Without a connection a fixed offline address is loaded instead of submitting.
            	 newString = "http://noInternet/";
            	 } 
              
     	  loadNewString(webview);
           
           }
           });

           // Cancel only closes the dialog; the scoreboard page stays on screen.
           alert.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int whichButton) {
           }
           });
    	
        // The Android framework requires window features to be requested before setContentView, so
        // this order cannot change.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.falldown_layout);
        
        // The thread comes from the view, so both must exist before the touch listener or state
        // restore below runs.
        mFalldownView = (falldownView) findViewById(R.id.fall);
        mfalldownThread = mFalldownView.getThread();
        mFalldownView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                	// lost game screen with retry and high-score buttons
                	if(mFalldownView.mMode == falldownView.STATE_LOSE) {
                    	float x = event.getX();
                        float y = event.getY();
                        // The retry button spans tiles 4 to 8 across and 50% to 62.5% of (newY
                        // minus one tile) down; with newY 800 and 32-pixel tiles that is y 384 to
                        // 480.
                        if(x > mFalldownView.mTileSize*4 && x < mFalldownView.mTileSize*8 && y >   (mFalldownView.newY - mFalldownView.mTileSize)/2 && y <  (mFalldownView.newY - mFalldownView.mTileSize)*0.625 ) {
                        mfalldownThread.reset();	
                        } else if (x > mFalldownView.mTileSize*1.5 && x < mFalldownView.mTileSize*10.5 && y > (mFalldownView.newY - mFalldownView.mTileSize)*0.67 && y < (mFalldownView.newY - mFalldownView.mTileSize)*0.795 ) {
                        	
                        	// The name dialog is shown over the web view, which starts out on the
                        	// scoreboard page.
                        	alert.show();
                        	  	
                        	setContentView(webview);
                           
                        	ConnectivityManager cm = 
                                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 

                        	NetworkInfo netInfo = cm.getActiveNetworkInfo(); 
                                 if (netInfo != null && netInfo.isConnectedOrConnecting()) { 
                                     webview.loadUrl("http://scores.example/falldownTEST.php?code=SCORE_CODE_PLACEHOLDER");
                                 } else {
                                 webview.loadUrl("http://noInternet/");
                                 } 
                                 
                                 onHighScore=true;
                        	
                        }
                        
                    // game menu
                    } else if( mFalldownView.mMode == falldownView.STATE_READY) {
                    	float x = event.getX();
                        float y = event.getY();
// ///////////////////////////////////////////// Game Mode /////////////////////////////////////////
                    	if( y > mFalldownView.ht*0.74  && y < mFalldownView.ht*0.84 &&  x > mFalldownView.wt*0.081 && x < mFalldownView.wt*0.46 ) {
                        	mFalldownView.GAME_TYPE = 0;
                        	mfalldownThread.reset();
                        	
                        }
                    	else if ( y >  mFalldownView.ht*0.74  && y < mFalldownView.ht*0.84 && x > mFalldownView.wt*0.55 && x < mFalldownView.wt*0.94  ) {
                        	mFalldownView.GAME_TYPE = 1;
                       
                        	mfalldownThread.reset();
                        } 
                   
                    	// skin choice
                    	if( y > mFalldownView.ht * 0.5 && y < mFalldownView.ht*0.6 &&  x > mFalldownView.wt*0.081 && x < mFalldownView.wt*0.46 ) {
                        	mFalldownView.skin = 1;
                        }
                    	else if ( y >  mFalldownView.ht* 0.5  && y < mFalldownView.ht*0.6 && x > mFalldownView.wt*0.55 && x < mFalldownView.wt*0.94  ) {
                        	mFalldownView.skin = 2;
                        }
                    	
                    } else   if (mFalldownView.mMode == falldownView.STATE_PAUSE) {
                    	mfalldownThread.unpause();
                    } else if (mFalldownView.mMode == falldownView.STATE_RUNNING) {
                    	
                    	mfalldownThread.pause();
                    	
                    }
                    
                   // Returning false leaves the touch unconsumed.
                   return false;
                }
            });

        TextView text = (TextView) findViewById(R.id.text);
        AdView ad = (AdView) findViewById(R.id.ad);   
        ad.setAdListener(new falldownListener()); 
        // The game view receives the status text view and the ad view from the layout.
        mFalldownView.setTextView(text, ad);
        
        if (savedInstanceState == null) {
            // we were just launched: show the game menu
            mfalldownThread.setState(falldownView.STATE_READY);
            Log.w(this.getClass().getName(), "SIS is null");
        } else {
            // we are being restored: resume a previous game
            mfalldownThread.restoreState(savedInstanceState);
            Log.w(this.getClass().getName(), "SIS is nonnull");
        }

    }
    public void loadNewString(WebView w) {
	     w.loadUrl(newString);
	   }

	/**
	 * The activity's own ad callbacks only log each event under the tag "fall".
	 */
	@Override
	public void onFailedToReceiveAd(AdView adView) {
		Log.d("fall", "onFailedToReceiveAd");
	}

	@Override
	public void onFailedToReceiveRefreshedAd(AdView adView) {
		Log.d("fall", "onFailedToReceiveRefreshedAd");
	}

	@Override
	public void onReceiveAd(AdView adView) {
		Log.d("fall", "onReceiveAd");
	}

	@Override
	public void onReceiveRefreshedAd(AdView adView) {
		Log.d("fall", "onReceiveRefreshedAd");
	}
    public void onSensorChanged(SensorEvent event) {
	    // The movement fields are written while holding the activity's monitor.
	    synchronized (this) {
	        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
	        	// roll decides direction and speed of the sideways move
	        	if(event.values[2] > 0.5) {
	        mFalldownView.mMoving = -1;
	        mFalldownView.mSpeed = (int)(event.values[2]*0.8);
	        if (mFalldownView.mSpeed < 0)
	        	mFalldownView.mSpeed = (-mFalldownView.mSpeed);
	        if (mFalldownView.mSpeed > 8) 
	        	mFalldownView.mSpeed = 10;
	        	}
	        else if(event.values[2] < -0.5) {
	        	mFalldownView.mMoving = 1;
	        	mFalldownView.mSpeed = (int)(event.values[2]*0.8);
		        if (mFalldownView.mSpeed < 0)
		        	mFalldownView.mSpeed = (-mFalldownView.mSpeed);
		        if (mFalldownView.mSpeed > 8) 
		        	mFalldownView.mSpeed = 10;
		        	}
	        else {
	        	// Inside the plus or minus 0.5 dead zone only the direction field changes, and
	        	// speed keeps its last value.
	        	mFalldownView.mMoving = 0.8;}
	        	
	        }
	    }
	}

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // accuracy changes are ignored
	    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on the high-score page restarts the activity, otherwise it finishes.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // A restarted activity receives no saved bundle, so onCreate puts the game back on the
            // ready menu.
            if(onHighScore) {
            onHighScore=false;	
            Intent intent = getIntent();
        	finish();
        	startActivity(intent);
            } else {
        	finish();
            }
        // Back is consumed only on its first press; repeated events fall through to the default
        // handling.
        return true;
        }
        return super.onKeyDown(keyCode, event);
    }

  
    @Override
    protected void onPause() {
        super.onPause();
        // Readings stop while the activity is hidden, and the animation is paused so it does not
        // run in the background.
        sensorManager.unregisterListener(this);
        // Pause our game animation when we're no longer visible.
        mFalldownView.getThread().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.gc();
        // The orientation sensor is registered at the fastest rate in onResume, pairing with the
        // unregister calls in onPause and onStop.
        sensorManager.registerListener(this, 
        	        sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
        	        SensorManager.SENSOR_DELAY_FASTEST);
    }
    @Override
  protected void onStop() {
	 
    sensorManager.unregisterListener(this);
    super.onStop();
  }
    
    /**
     * Notification that something is about to happen, to give us one last
     * chance to grab state off the Android format.
     *
     * @param outState Bundle in which to place our saved state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The thread writes its state into the bundle that onCreate passes to restoreState when
        // the activity is recreated.
        mfalldownThread.saveState(outState);
        Log.w(this.getClass().getName(), "SIS called");
    }
}
