/*
 * Runs a falling-block game on a SurfaceView: a worker thread loops over the game state, moves the
 * lander down and the block rows up, spawns new rows, tests for collisions and redraws on a locked
 * canvas. The view owns all game state in its fields, and the inner thread reads and writes them,
 * guarding updates and drawing with the SurfaceHolder as a lock. Surface callbacks start the
 * thread, pass it the surface size and stop it by clearing the run flag and joining. A handler
 * built in the constructor shows status text and an ad whenever the thread changes mode, and
 * doDraw rescales every bitmap whenever the tile size has been reset to zero.
 */
package com.belneza.falldown;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.admob.android.ads.AdView;

import java.util.Arrays;
import java.util.Random;

class falldownView extends SurfaceView implements SurfaceHolder.Callback { 
	/**
	 * Horizontal centre of the lander in pixels; doDraw clamps it so the lander's left edge stays
	 * between 0 and one tile short of the right edge.
	 */
	public double mX;
	private falldownThread thread;
	private int mLanderWidth;            // The width of the lander image
    private int mLanderHeight;           // The height of the lander image
    private Context mContext;
    private Handler mHandler;
    private AdView mAd;
    private Bitmap mBlockImage, c_mBlockImage, n_mBlockImage;     // The image to use for each block
    private Bitmap mBlockImage2, c_mBlockImage2, n_mBlockImage2; 
    private Bitmap mBlockImage3, c_mBlockImage3, n_mBlockImage3; 
    private Bitmap mBlockImage4, c_mBlockImage4, n_mBlockImage4; 
    private Bitmap mBlockImage5, c_mBlockImage5, n_mBlockImage5; 
    private Bitmap mBlockImage6, c_mBlockImage6, n_mBlockImage6; 
    private Bitmap mBlockImage7, c_mBlockImage7, n_mBlockImage7; 
    private Bitmap mBlockImage8, c_mBlockImage8, n_mBlockImage8; 
    private Bitmap mBlockImage9, c_mBlockImage9, n_mBlockImage9; 
    private Bitmap mBlockImage10, c_mBlockImage10, n_mBlockImage10; 
    private Bitmap mBlockImage11, c_mBlockImage11, n_mBlockImage11; 
    private Bitmap mLanderImage, c_mLanderImage, n_mLanderImage;         // The image for the lander
    private Bitmap titleScreen, loseScreen;
    public int xLeft, yTop, ht, wt;
    private TextView mStatusText;
    /**
     * Height of the lander's centre above the bottom edge; it shrinks by mYspeed each running
     * frame and is floored at 0, and the game is lost once it exceeds the canvas height plus one
     * tile.
     */
    private double mY;
    /**
     * Steering factor multiplied by mSpeed each frame; run moves values strictly between -1 and 1
     * by 0.4 toward and past zero, so 0.5 becomes 0.1 and then -0.3.
     */
    public double mMoving = 0;
    /**
     * count grows by countby each frame and spawns a row on reaching mMaxCount; newY is the screen
     * y where new rows appear; mTileSize 0 tells doDraw to rescale.
     */
    public int loc, shift, mMode, count = 50, newY = 0, mTileSize = 0, score = 0, oldScore = 0;
    /**
     * mArrayPos is the last live index into ArrayX and ArrayY, -1 when there are no blocks;
     * mUpRate is how many pixels every block rises per frame.
     */
    public int space, mArrayPos = -1, mUpRate = 4, mMaxCount = 150, mSpeed = 0;
    private int bad = 0;
    /**
     * Digit indices of score*15, most significant first, used to pick the digit bitmaps; score 3
     * gives 0, 0, 4, 5.
     */
    private int scoreArray[] = new int[4];
    /**
     * Parallel arrays holding the column (0 to 11) and screen y of each solid tile in spawn order,
     * so earlier rows sit higher; doDraw borrows the slot after mArrayPos for a sentinel.
     */
    private int ArrayX[] = new int[70], ArrayY[] = new int[70];
	private boolean mRun = false;
	/**
	 * mScoreDrawn is set once the lose overlay is drawn, and while it is true run stops redrawing
	 * in the lose and pause modes.
	 */
	public boolean mScoreDrawn = false, set_a_flag_2 = false;
	boolean collide = false;
	private final Random RNG = new Random();
	private Bitmap[] numbers = new Bitmap[10];
    public float lastRange, mYspeed = mUpRate;
    public int countby = 4, GAME_TYPE = 1, surpassed = 0, skin = 1;
    public float level = 0;
    public static final int STATE_LOSE = 1, STATE_PAUSE = 2, STATE_READY = 3, STATE_RUNNING = 4;
    /**
     * These hold 1 until setSurfaceSize stores the real size.
     */
    private int mCanvasHeight = 1, mCanvasWidth = 1;
    private SurfaceHolder mSurfaceHolder;
    Bitmap mBitmap = null;
    Canvas c;
    String number;
    public boolean onoff = true;
    Paint blah = new Paint(), mPaint = new Paint();
    
    public falldownView(Context context, AttributeSet attrs) { 
        super(context, attrs); 
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
           
        // Receives status updates from setState: "viz" is the visibility for the status text and
        // the ad, and "text" is the text itself. Created here, it handles messages on the thread
        // that builds the view.
        thread = new falldownThread(holder, context, new Handler() {
        	private boolean firstTime = true;
            @Override
            public void handleMessage(Message m) { 
            	mStatusText.setVisibility(m.getData().getInt("viz"));
                mStatusText.setText(m.getData().getString("text"));
                // The ad ignores the first message and follows the status text from the second
                // message on, fading in over 400 ms with acceleration when made visible.
                if (!firstTime) {
                	mAd.setVisibility(m.getData().getInt("viz"));
                	if (m.getData().getInt("viz") == VISIBLE) {
                		AlphaAnimation graphicsFadeIn = new AlphaAnimation(0f, 1f);
                		graphicsFadeIn.setDuration(400);
                		graphicsFadeIn.setFillAfter(true);
                		graphicsFadeIn.setInterpolator(new AccelerateInterpolator());
                		mAd.startAnimation(graphicsFadeIn);
                	}
                }
                firstTime = false;
            }
        });
        setFocusable(true);
    }
    public falldownThread getThread() { 
        return thread; 
    }
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Only a running game pauses; pause leaves the other modes unchanged.
        if (!hasWindowFocus) thread.pause();
    }
    /**
     * Both views must be set before the thread posts its first status message, since the handler
     * dereferences them.
     */
    public void setTextView(TextView textView, AdView adView) {
        mStatusText = textView;
        mAd = adView;
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The thread reads these sizes for the lose check, collision ranges and recentring in
        // reset.
        thread.setSurfaceSize(width, height);
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (thread.getState() == Thread.State.TERMINATED) {
            // A finished thread cannot be restarted, so build a new one
            // It keeps the first thread's handler, which also shows and hides the ad.
            thread = new falldownThread(holder, getContext(), mHandler);
            // These force doDraw to rescale, since the new thread decoded fresh source bitmaps, and
            // to draw the lose overlay again on the new surface.
            mTileSize = 0;
            mScoreDrawn = false;
            // The game keeps its mode; only a running game pauses, as when the window loses focus.
            thread.pause();
            thread.setRunning(true);
            thread.start();
        } else {
            // First creation: the thread made in the constructor has not been started yet.
            thread.setRunning(true);
            thread.start();
        }
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        // Clearing the flag lets run's loop end after its current pass, so join can return.
        thread.setRunning(false);
        // Keep trying until the thread has finished
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }
    class falldownThread extends Thread {
		/**
		 * Stores the holder, handler and context in the view's fields and decodes every source
		 * bitmap once in RGB_565; doDraw later scales them to the screen.
		 */
		public falldownThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
			mSurfaceHolder = surfaceHolder;
			mHandler = handler;
            mContext = context;
            Resources res = context.getResources();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            c_mLanderImage = BitmapFactory.decodeResource(res, R.drawable.lander_plain, options);
            n_mLanderImage = BitmapFactory.decodeResource(res, R.drawable.n_lander_plain, options);
            c_mBlockImage = BitmapFactory.decodeResource(res, R.drawable.block_image, options);
            c_mBlockImage2 = BitmapFactory.decodeResource(res, R.drawable.block_image2, options);
            c_mBlockImage3 = BitmapFactory.decodeResource(res, R.drawable.block_image3, options);
            c_mBlockImage4 = BitmapFactory.decodeResource(res, R.drawable.block_image4, options);
            c_mBlockImage5 = BitmapFactory.decodeResource(res, R.drawable.block_image5, options);
            c_mBlockImage6 = BitmapFactory.decodeResource(res, R.drawable.block_image6, options);
            c_mBlockImage7 = BitmapFactory.decodeResource(res, R.drawable.block_image7, options);
            c_mBlockImage8 = BitmapFactory.decodeResource(res, R.drawable.block_image8, options);
            c_mBlockImage9 = BitmapFactory.decodeResource(res, R.drawable.block_image9, options);
            c_mBlockImage10 = BitmapFactory.decodeResource(res, R.drawable.block_image10, options);
            c_mBlockImage11 = BitmapFactory.decodeResource(res, R.drawable.block_image11, options);
            n_mBlockImage = BitmapFactory.decodeResource(res, R.drawable.n_block_image, options);
            n_mBlockImage2 = BitmapFactory.decodeResource(res, R.drawable.n_block_image2, options);
            n_mBlockImage3 = BitmapFactory.decodeResource(res, R.drawable.n_block_image3, options);
            n_mBlockImage4 = BitmapFactory.decodeResource(res, R.drawable.n_block_image4, options);
            n_mBlockImage5 = BitmapFactory.decodeResource(res, R.drawable.n_block_image5, options);
            n_mBlockImage6 = BitmapFactory.decodeResource(res, R.drawable.n_block_image6, options);
            n_mBlockImage7 = BitmapFactory.decodeResource(res, R.drawable.n_block_image7, options);
            n_mBlockImage8 = BitmapFactory.decodeResource(res, R.drawable.n_block_image8, options);
            n_mBlockImage9 = BitmapFactory.decodeResource(res, R.drawable.n_block_image9, options);
            n_mBlockImage10 = BitmapFactory.decodeResource(res, R.drawable.n_block_image10, options);
            n_mBlockImage11 = BitmapFactory.decodeResource(res, R.drawable.n_block_image11, options);
            titleScreen = BitmapFactory.decodeResource(res, R.drawable.titlescreen, options);
            loseScreen = BitmapFactory.decodeResource(res, R.drawable.lose, options);
            numbers[0] = BitmapFactory.decodeResource(res, R.drawable.zero, options);
            numbers[1] = BitmapFactory.decodeResource(res, R.drawable.one, options);
            numbers[2] = BitmapFactory.decodeResource(res, R.drawable.two, options);
            numbers[3] = BitmapFactory.decodeResource(res, R.drawable.three, options);
            numbers[4] = BitmapFactory.decodeResource(res, R.drawable.four, options);
            numbers[5] = BitmapFactory.decodeResource(res, R.drawable.five, options);
            numbers[6] = BitmapFactory.decodeResource(res, R.drawable.six, options);
            numbers[7] = BitmapFactory.decodeResource(res, R.drawable.seven, options);
            numbers[8] = BitmapFactory.decodeResource(res, R.drawable.eight, options);
            numbers[9] = BitmapFactory.decodeResource(res, R.drawable.nine, options);
		} 
		public void doStart() {
			// Starting play goes through setState, which also hides the status text through the
			// handler.
			synchronized (mSurfaceHolder) {
				setState(STATE_RUNNING);
            }
		}
		public void pause() {
			synchronized (mSurfaceHolder) {
				if (mMode == STATE_RUNNING) setState(STATE_PAUSE);
			}
		}
		/**
		 * The bundle is ignored; the game is only put into pause.
		 */
		public synchronized void restoreState(Bundle savedState) {
			synchronized (mSurfaceHolder) {
				setState(STATE_PAUSE);
			}
		}
		@Override
		public void run() {
			// run tests the flag once per pass, so setRunning(false) ends the loop after the
			// current frame.
			while (mRun) {
				// Lose and pause draw a still frame; once the lose overlay sets mScoreDrawn
				// nothing more is drawn, while a pause without a loss redraws on every pass.
				if (mMode == STATE_LOSE || mMode == STATE_PAUSE) {
					if (!mScoreDrawn) {
						c = mSurfaceHolder.lockCanvas(null);
						synchronized (mSurfaceHolder) { doDraw(c); }
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				} else {
					// Running and ready modes lock the canvas and perform one step.
					c = mSurfaceHolder.lockCanvas(null);
					synchronized (mSurfaceHolder) {
						if (mMode == STATE_RUNNING) {
							// The lander falls, since its screen y grows as mY shrinks, while
							// every block rises by mUpRate.
							mY -= mYspeed;
							mX = mX + mSpeed * mMoving;
							if (mMoving < 1 && mMoving > 0) mMoving = mMoving - 0.4;
							if (mMoving < 0 && mMoving > -1) mMoving = mMoving + 0.4;
							if (mY < 0) mY = 0;
							for (int i = 0; i <= mArrayPos; i++)
							ArrayY[i] = ArrayY[i] - mUpRate;
							// Each time count lands exactly on 40, rows that have risen a full
							// tile above the top are dropped. The scan stops at the first visible
							// entry or at the zeroed slot past mArrayPos, leaving lastOffScreen at
							// the index of the last off-screen entry.
							if (count == 40) {
								int lastOffScreen = -1;
								while (ArrayY[lastOffScreen+1] < -mTileSize) lastOffScreen++;
								if (ArrayY[0] < -mTileSize) { 
									// This moves the mArrayPos-lastOffScreen remaining entries to the
									// front. For example, 3 off-screen entries out of 21 leave 18
									// at indices 0 to 17.
									System.arraycopy(ArrayY, lastOffScreen+1, ArrayY, 0,	mArrayPos - lastOffScreen);
									// Both arrays shift by the same amount so each column stays
									// paired with its y.
									System.arraycopy(ArrayX, lastOffScreen+1, ArrayX, 0,	mArrayPos - lastOffScreen);
									mArrayPos = mArrayPos-lastOffScreen-1;
								}
							}
							// A hit cancels this frame's fall and lifts the lander along with the
							// rising row.
							if (collide) {
								mY += mYspeed;
								mY += mUpRate;
							}
							// The game is lost once mY exceeds the canvas height plus one tile,
							// meaning the lander has been carried off the top.
							if ((mCanvasHeight - mY) < -mTileSize) setState(STATE_LOSE);
							else {
								count = count + countby;
								// Each row spawned adds one point; with mMaxCount 150 and countby
								// 4 that is every 38 frames after count resets to 0.
								if (count >= mMaxCount) {
									score = score + 1;
									// The shown score is score*15, built digit by digit: the ones
									// digit alternates between 5 and 0 and the tens digit gains 1
									// or 2, giving 15, 30, 45, 60.
									if (scoreArray[3] == 0) { 
										scoreArray[3] = 5; 
										scoreArray[2] = scoreArray[2]+1; 
									}
									else { 
										scoreArray[3] = 0; 
										scoreArray[2] = scoreArray[2]+2; 
									}
									// Carries overflow into the hundreds and then the thousands
									// digit.
									if (scoreArray[2] > 9) { 
										scoreArray[2] = scoreArray[2] - 10; 
										scoreArray[1] = scoreArray[1] + 1; 
									}
									if (scoreArray[1] > 9) { 
										scoreArray[1] = 0; 
										scoreArray[0] = scoreArray[0] + 1;
									}
									// Every 22 rows the rise and fall speeds grow by 1 and rows
									// spawn 20 counts sooner, floored at 70, so mMaxCount goes
									// 150, 130, 110, 90, 70.
									if (score - oldScore == 22) { 
										mUpRate = mUpRate + 1; 
										oldScore = score;
										mMaxCount = mMaxCount - 20; 
										mYspeed = mUpRate;
										if (mMaxCount < 70) {
											mMaxCount = 70;
										}
									}
									// From score 3 on, in game type 1, a number of random picks
									// equal to half of mArrayPos nudges blocks at indices 1 to
									// mArrayPos one column left, right or not at all.
									if (score*15 > 30 && GAME_TYPE == 1) for (int zz = 1; zz <= (int) (mArrayPos * 0.5); zz++) {
										loc = RNG.nextInt(mArrayPos)+1;
										shift = RNG.nextInt(3)-1;
										ArrayX[loc] = ArrayX[loc] + shift;
									}
									count = 0;
									// Builds one row over 12 columns: a column becomes a hole with
									// chance 12 in 50 while fewer than holes (1 to 10) holes
									// exist, otherwise a solid tile is appended at newY. Because
									// solidColumns must stay below 12, a row that draws no holes
									// still leaves column 11 open.
									int holes = RNG.nextInt(10)+1, holesMade = 0, solidColumns = 0;
									for (int i=0; i < 12; i++) {
										if (((RNG.nextInt(50)+1) <= 12) && (holesMade < holes)) holesMade++;
										else { 
											solidColumns++;
											if (solidColumns < 12) {
												// A tall screen holds more rows than the arrays, so they grow,
												// keeping room for doDraw's sentinel.
												if (mArrayPos + 2 >= ArrayX.length) {
													ArrayX = Arrays.copyOf(ArrayX, ArrayX.length * 2);
													ArrayY = Arrays.copyOf(ArrayY, ArrayY.length * 2);
												}
												mArrayPos++;
												ArrayX[mArrayPos] = i;
												ArrayY[mArrayPos] = newY;
											}
										}
									}
								}
								// Drawing comes before the collision test, so the collide flag set
								// here steers the next frame's movement.
								if (bad == 0) {
									doDraw(c); 
									checkCollision(); 
								} 
								else bad = 0;
							}
						} 
						else doDraw(c);
					}
					// The canvas is posted after the lock is released, showing what doDraw
					// painted.
					if (c != null) mSurfaceHolder.unlockCanvasAndPost(c);
				} 
			}
		} 
		/**
		 * Sets collide when a block row is level with a point 12 px below the lander's centre and
		 * that row's tile lies under the lander. range is an integer quotient assigned to a float,
		 * so with mUpRate 4 any difference from -7 to 7 counts as level.
		 */
		public void checkCollision() {
			collide = false;
			int checkLeft = (int) mX - mLanderWidth / 2, checkRight = checkLeft + mLanderWidth;
			for (int j = 0; j <= mArrayPos; j++) {
				float range = (ArrayY[j] - (mCanvasHeight - ((int)mY - 12))) / (mUpRate*2);
				lastRange = range;
				if (range == 0) {
					// Three overlap cases are checked per tile: the lander wholly inside the tile,
					// the lander crossing the tile's right edge, or the lander hanging past the
					// left edge by at most a quarter of its width. With tiles of 40 and a lander
					// of 32 over the tile at 40 to 80, a left edge at 32 hits but one at 30 does
					// not.
					if (checkLeft >= (ArrayX[j] * mTileSize) && checkRight <= (ArrayX[j] * mTileSize) + mTileSize) {
						collide = true; 
						return;
					}else if ((checkRight-mLanderWidth) <= (ArrayX[j] * mTileSize) + mTileSize && (checkRight > (ArrayX[j] * mTileSize) + mTileSize)) {
						collide = true; 
						return;
					}else if ((checkLeft+mLanderWidth*0.25) >= (ArrayX[j] * mTileSize) && (checkLeft < (ArrayX[j] * mTileSize))) {
						collide = true; 
						return;
					}
				}
				// y only grows with j, so once an entry lies more than two lander heights below
				// the lander's centre the rest are lower still and the scan stops.
				if (ArrayY[j] - (mCanvasHeight - (int) mY) > mLanderHeight*2) break;
			} 
		}
		/**
		 * Returns the bundle unchanged; no state is written into it.
		 */
		public Bundle saveState(Bundle map) {
            return map;
        }
		public void setRunning(boolean b) {
            mRun = b;
        }
		public void setState(int mode) {
            synchronized (mSurfaceHolder) {
                setState(mode, null);
            }
        }
		/**
		 * Sets the mode and posts the matching status to the handler: running hides the text with
		 * an empty string, and other modes show the ready, pause or lose string, prefixed by
		 * message on its own line when one is given. Any other mode value shows an empty string.
		 */
		public void setState(int mode, CharSequence message) {
            synchronized (mSurfaceHolder) {
                mMode = mode;
                if (mMode == STATE_RUNNING) {        
                	System.gc();
                	
                    Message msg = mHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("text", "");
                    b.putInt("viz", View.INVISIBLE);
                    msg.setData(b);
                    mHandler.sendMessage(msg);
                } else {
                	
                    Resources res = mContext.getResources();
                    CharSequence str = "";
                    if (mMode == STATE_READY) str = res.getText(R.string.mode_ready);
                    else if (mMode == STATE_PAUSE) str = res.getText(R.string.mode_pause);
                    else if (mMode == STATE_LOSE) str = res.getText(R.string.mode_lose);
                    if (message != null) str = message + "\n" + str;

                    Message msg = mHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("text", str.toString());
                    b.putInt("viz", View.VISIBLE);
                    msg.setData(b);
                    mHandler.sendMessage(msg);
                }
            }
        }
		/**
		 * Locked so the thread never sees a width from one size and a height from another.
		 */
		public void setSurfaceSize(int width, int height) {
            synchronized (mSurfaceHolder) {
                mCanvasWidth = width;
                mCanvasHeight = height;
            }
        }
		public void unpause() {
			setState(STATE_RUNNING);
		}	
		/**
		 * Forces doDraw to rescale and recentres the lander near the bottom. Only after a loss
		 * does it also clear blocks, score, speeds and the spawn counter back to their starting
		 * values; then the game runs.
		 */
		public void reset() {
			synchronized (mSurfaceHolder) {
			mTileSize = 0;
			mX = mCanvasWidth/2;
			// Half a lander above the bottom edge, using the lander size from the last doDraw.
			mY = mCanvasHeight-mLanderHeight/2;
	        if (mMode == STATE_LOSE) {
	        	Arrays.fill(ArrayY, 0);
	        	Arrays.fill(ArrayX, 0);
			    mScoreDrawn = false;
	            collide = false;
	            score = 0;
	            oldScore = 0;
	            mArrayPos = -1;
	            mMoving = 0;
	            count = 50;
	            mUpRate = 4;
	            mMaxCount = 150;
	            mYspeed = mUpRate;
	            scoreArray[0] = 0;
	            scoreArray[1] = 0;
	            scoreArray[2] = 0;
	            scoreArray[3] = 0;
	            
	        }
			setState(STATE_RUNNING);
			}
		}
		/**
		 * Draws one frame: on the first call after mTileSize is reset it derives all sizes from
		 * the view and scales the bitmaps, then paints the background, block runs, lander, score
		 * digits and the lose or title overlay.
		 */
		private void doDraw(Canvas canvas) {
			if (mTileSize == 0 ) {
				// Twelve columns span the width, new rows start one tile below the bottom, and the
				// lander is 0.8 tile square; blocks are 8 px tall, and image n spans n tiles.
				mTileSize = getWidth()/12;
				newY = getHeight() + mTileSize;
				ht = getHeight();
				wt = getWidth();
				mLanderWidth = (int) (0.8 * mTileSize);
				mLanderHeight = mLanderWidth;
				if (skin == 1) {
					mBlockImage = Bitmap.createScaledBitmap(c_mBlockImage, mTileSize, 8, true); 
					mBlockImage2 = Bitmap.createScaledBitmap(c_mBlockImage2, mTileSize*2, 8, true); 
					mBlockImage3 = Bitmap.createScaledBitmap(c_mBlockImage3, mTileSize*3, 8, true); 
					mBlockImage4 = Bitmap.createScaledBitmap(c_mBlockImage4, mTileSize*4, 8, true); 
					mBlockImage5 = Bitmap.createScaledBitmap(c_mBlockImage5, mTileSize*5, 8, true); 
					mBlockImage6 = Bitmap.createScaledBitmap(c_mBlockImage6, mTileSize*6, 8, true); 
					mBlockImage7 = Bitmap.createScaledBitmap(c_mBlockImage7, mTileSize*7, 8, true); 
					mBlockImage8 = Bitmap.createScaledBitmap(c_mBlockImage8, mTileSize*8, 8, true); 
					mBlockImage9 = Bitmap.createScaledBitmap(c_mBlockImage9, mTileSize*9, 8, true); 
					mBlockImage10 = Bitmap.createScaledBitmap(c_mBlockImage10, mTileSize*10, 8, true); 
					mBlockImage11 = Bitmap.createScaledBitmap(c_mBlockImage11, mTileSize*11, 8, true); 
					mLanderImage = Bitmap.createScaledBitmap(c_mLanderImage, mLanderWidth, mLanderHeight, true);
					// Sources of the other skin are recycled only outside the ready screen, so
					// both sets stay loaded while it shows.
					if (mMode != STATE_READY) {
						n_mBlockImage.recycle();
						n_mBlockImage2.recycle();
						n_mBlockImage3.recycle();
						n_mBlockImage4.recycle();
						n_mBlockImage5.recycle();
						n_mBlockImage6.recycle();
						n_mBlockImage7.recycle();
						n_mBlockImage8.recycle();
						n_mBlockImage9.recycle();
						n_mBlockImage10.recycle();
						n_mBlockImage11.recycle();
						n_mLanderImage.recycle();
					}
				}else if (skin == 2) {
					mBlockImage = Bitmap.createScaledBitmap(n_mBlockImage, mTileSize, 8, true); 
					mBlockImage2 = Bitmap.createScaledBitmap(n_mBlockImage2, mTileSize*2, 8, true); 
					mBlockImage3 = Bitmap.createScaledBitmap(n_mBlockImage3, mTileSize*3, 8, true); 
					mBlockImage4 = Bitmap.createScaledBitmap(n_mBlockImage4, mTileSize*4, 8, true); 
					mBlockImage5 = Bitmap.createScaledBitmap(n_mBlockImage5, mTileSize*5, 8, true); 
					mBlockImage6 = Bitmap.createScaledBitmap(n_mBlockImage6, mTileSize*6, 8, true); 
					mBlockImage7 = Bitmap.createScaledBitmap(n_mBlockImage7, mTileSize*7, 8, true); 
					mBlockImage8 = Bitmap.createScaledBitmap(n_mBlockImage8, mTileSize*8, 8, true); 
					mBlockImage9 = Bitmap.createScaledBitmap(n_mBlockImage9, mTileSize*9, 8, true); 
					mBlockImage10 = Bitmap.createScaledBitmap(n_mBlockImage10, mTileSize*10, 8, true); 
					mBlockImage11 = Bitmap.createScaledBitmap(n_mBlockImage11, mTileSize*11, 8, true); 
					mLanderImage = Bitmap.createScaledBitmap(n_mLanderImage, mLanderWidth, mLanderHeight, true);
					if (mMode != STATE_READY) {
						c_mBlockImage.recycle();
						c_mBlockImage2.recycle();
						c_mBlockImage3.recycle();
						c_mBlockImage4.recycle();
						c_mBlockImage5.recycle();
						c_mBlockImage6.recycle();
						c_mBlockImage7.recycle();
						c_mBlockImage8.recycle();
						c_mBlockImage9.recycle();
						c_mBlockImage10.recycle();
						c_mBlockImage11.recycle();
						c_mLanderImage.recycle();
					}
				}
				// These reassign the scaled copies, so a later rescale starts from the previous
				// scaled images, not freshly decoded ones.
				titleScreen = Bitmap.createScaledBitmap(titleScreen, getWidth(), getHeight(), true);
				loseScreen = Bitmap.createScaledBitmap(loseScreen, getWidth(), getHeight(), true);
				space = mCanvasHeight - (int) mY + mLanderHeight * 8;
				// Digits are one lander wide and 1.33 lander heights tall.
				for (int zz = 0; zz <= 9; zz++) numbers[zz] = Bitmap.createScaledBitmap(numbers[zz], mLanderWidth, (int) (mLanderHeight * 1.33), true); 
		        
			}//END FIRST RUN
		    // Draw the background color. Operations on the Canvas accumulate
		    // so this is like clearing the screen.
			if (skin == 1) canvas.drawColor(0xFFA2A78C); else canvas.drawColor(0xFFA0A0A0);
			// The lander's top-left corner is derived from its centre before the clamps below, so
			// the clamps take effect on the next frame.
			yTop = mCanvasHeight - ((int) mY + mLanderHeight / 2); 
		   	xLeft = (int) mX - mLanderWidth / 2; 
		    int counterr = 0;
		    // Appends a sentinel (-1, -1) so the else branch flushes the last run of tiles; it is
		    // cleared and mArrayPos restored afterwards.
		    mArrayPos++;
		    ArrayX[mArrayPos] = -1;
		    ArrayY[mArrayPos] = -1;
		    // Merges consecutive tiles with equal y and the next column into one run, drawn with
		    // the image for its length at the run's first column; entries at or above -mTileSize
		    // are skipped, since the outer if governs the whole chain. Columns 2, 3, 4 and 7 on
		    // one row draw a 3-tile image at column 2, then the sentinel draws a 1-tile image at
		    // 7.
		    for (int i = 0;  i <= mArrayPos; i++) {
		    	if (ArrayY[i] > -mTileSize)
		    	if (i == 0) counterr = 1;
		    	else if (ArrayY[i] == ArrayY[i-1] && ArrayX[i] == (ArrayX[i-1]+1)) counterr++;
		    	else { 
			    	if (counterr == 1) canvas.drawBitmap(mBlockImage, ArrayX[i-1]*mTileSize, ArrayY[i-1], null);
			    	else if (counterr == 2) canvas.drawBitmap(mBlockImage2, ArrayX[i-2]*mTileSize, ArrayY[i-2], null);
			    	else if (counterr == 3) canvas.drawBitmap(mBlockImage3, ArrayX[i-3]*mTileSize, ArrayY[i-3], null);
			    	else if (counterr == 4) canvas.drawBitmap(mBlockImage4, ArrayX[i-4]*mTileSize, ArrayY[i-4], null);
			    	else if (counterr == 5) canvas.drawBitmap(mBlockImage5, ArrayX[i-5]*mTileSize, ArrayY[i-5], null);
			    	else if (counterr == 6) canvas.drawBitmap(mBlockImage6, ArrayX[i-6]*mTileSize, ArrayY[i-6], null);
			    	else if (counterr == 7) canvas.drawBitmap(mBlockImage7, ArrayX[i-7]*mTileSize, ArrayY[i-7], null);
			    	else if (counterr == 8) canvas.drawBitmap(mBlockImage8, ArrayX[i-8]*mTileSize, ArrayY[i-8], null);
			    	else if (counterr == 9) canvas.drawBitmap(mBlockImage9, ArrayX[i-9]*mTileSize, ArrayY[i-9], null);
			    	else if (counterr == 10) canvas.drawBitmap(mBlockImage10, ArrayX[i-10]*mTileSize, ArrayY[i-10], null);
			    	else if (counterr == 11) canvas.drawBitmap(mBlockImage11, ArrayX[i-11]*mTileSize, ArrayY[i-11], null);
			    	counterr = 1;
			    }
		    }
		    // This zeroed slot is what stops run's off-screen scan.
		    ArrayX[mArrayPos] = 0;
		    ArrayY[mArrayPos] = 0;
		    mArrayPos--;
		    // Keeps the left edge between 0 and one tile short of the right edge.
		    if ((mX - mLanderWidth/2) > (getWidth() - mTileSize)) mX = (getWidth()-mTileSize) + mLanderWidth/2;
		    if ((mX - mLanderWidth/2) < 0) mX = mLanderWidth/2;
		    canvas.drawBitmap(mLanderImage, xLeft, yTop, null);
	      	// The four score digits are drawn left to right, one lander width apart, near the
	      	// top-left corner.
	      	canvas.drawBitmap(numbers[scoreArray[0]], 10, 5, null);
        	canvas.drawBitmap(numbers[scoreArray[1]], mLanderWidth + 10, 5, null);
        	canvas.drawBitmap(numbers[scoreArray[2]], mLanderWidth*2 + 10, 5, null);
        	canvas.drawBitmap(numbers[scoreArray[3]], mLanderWidth*3 + 10, 5, null);
        	
        	// Draws the lose overlay and score*15, and marks mScoreDrawn so run stops redrawing.
        	if ((mCanvasHeight - mY) < -mTileSize || mMode == STATE_LOSE) {
        		Paint mPaint = new Paint();
        		mScoreDrawn = true;
	        	canvas.drawBitmap(loseScreen, 0, 0, null);
		        mPaint.setTextSize(20);
		        canvas.drawText(String.format("%d", (score*15)), 
		                (float)(mCanvasWidth * 0.67), 
		                (float)(mCanvasHeight * 0.37),
		                mPaint
		                );
	    	}
		    // Ready mode covers the frame with the title image and outlines the left region for
		    // skin 1 or the right one otherwise.
		    if (mMode == STATE_READY) {
		    	canvas.drawBitmap(titleScreen, 0, 0, null);
		    	Paint ready = new Paint();
		    	ready.setStyle(Paint.Style.STROKE);
		    	if (skin == 1) canvas.drawRect(wt*0.05f, ht*0.49f, wt*0.469f, ht*0.61f, ready);
		    	else canvas.drawRect(wt*0.54f, ht*0.49f, wt*0.95f, ht*0.61f, ready);
		    }
	    }//END doDraw
	}//END CLASS
}
