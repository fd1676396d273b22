package com.zalretra.lightracer3dbasic;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * @brief encapsulates the graphics resources needed to draw the game
 * 
 *
 */
public class GameResources{

	/**
	 * the default paint.
	 */
	public Paint basePaint = new Paint();

	//shared resources

	/**
	 * the sound manager
	 */
	public SoundPoolSoundManager soundManager;

	/**
	 * the vibration manager
	 */
	public VibrationManager vibrationManager;

	/**
	 * for clearing parts of the frame buffer
	 */
	public Paint clearPaint = new Paint();

	/**
	 * for drawing text
	 */
	public Paint textPaint = new Paint();

	/**
	 * for drawing the darkened background behind text
	 */
	public Paint textBgPaint = new Paint();

	/**
	 * for drawing the frame around the text
	 */
	public Paint textBorderPaint = new Paint();

	/**
	 * for drawing the background grid
	 */
	public Paint backgroundGridPaint = new Paint();

	/**
	 * for drawing the wall
	 */
	public Paint wallPaint = new Paint();

	/**
	 * for drawing the wall in classic wireframe mode
	 */
	public Paint classicWallPaint = new Paint();	

	/**
	 * for drawing the player trail
	 */
	public Paint[] trailPaintTop = new Paint[3];

	/**
	 * for drawing the player trail from a side view
	 */
	public Paint[] trailPaintSide = new Paint[3];

	/**
	 * for drawing text indicating what the player's color/name is
	 */
	public Paint playerIndicatorTextPaint = new Paint();

	/**
	 * for drawing text indicating what level it is
	 */
	public Paint levelInfoTextPaint = new Paint();

	/**
	 * for drawing text indicating the score
	 */
	public Paint scoreInfoTextPaint = new Paint();

	/**
	 * the frames per second paint
	 */
	public Paint fpsPaint = new Paint();
	
	/**
	 * for drawing the path cost on the AI Debug screen
	 */
	public Paint aiDebugPaint = new Paint();
	
	/**
	 * for drawing open tiles on the AI debug screen
	 */
	public Paint aiDebugOpenTilePaint = new Paint();
	
	/**
	 * for drawing closed tiles on the AI debug screen
	 */
	public Paint aiDebugClosedTilePaint = new Paint();
	
	/**
	 * for drawing the final path at the end of the AI debug animation
	 */
	public Paint aiDebugPathPaint = new Paint();
	
	/**
	 * the texture id for the big explosion
	 */
	public int explosionTextureId;

	/**
	 * loads graphics resources 
	 */
	public void loadResources(Context context) {
		// The returned Resources is not kept; all colours here are set in code and the font comes
		// from assets.
		context.getResources();

		//create paint colors for drawing the wall
		wallPaint.setARGB(255, 128, 128, 255);
		wallPaint.setStrokeWidth(2);
		wallPaint.setStyle(Paint.Style.STROKE);

		//create blue paint for the outer player trail
		trailPaintTop[0] = new Paint();
		// The indexes of trailPaintTop and trailPaintSide correspond: index 0 is blue, 1 yellow
		// and 2 red, each side paint a darker shade of its top. Both arrays hold exactly three
		// entries.
		trailPaintTop[0].setARGB(255, 0, 80, 255);
		trailPaintTop[0].setStrokeWidth(1);

		//create darker paint for the side of the blue player trail
		trailPaintSide[0] = new Paint();
		trailPaintSide[0].setARGB(255, 0, 40, 150);
		trailPaintSide[0].setStrokeWidth(1);

		//create yellow paint for the outer player/bot trail
		trailPaintTop[1] = new Paint();
		trailPaintTop[1].setARGB(255, 255, 255, 0);
		trailPaintTop[1].setStrokeWidth(1);

		//create darker paint for the side of the yellow player/bot trail
		trailPaintSide[1] = new Paint();
		// Unlike the other trail paints this side paint has alpha 235, so it is slightly
		// translucent.
		trailPaintSide[1].setARGB(235, 235, 195, 0);
		trailPaintSide[1].setStrokeWidth(1);

		//create red paint for the outer player/bot trail
		trailPaintTop[2] = new Paint();
		trailPaintTop[2].setARGB(255, 255, 80, 0);
		trailPaintTop[2].setStrokeWidth(1);

		//create darker red paint for the side of the player/bot trail		
		trailPaintSide[2] = new Paint();
		trailPaintSide[2].setARGB(255, 150, 40, 0);
		trailPaintSide[2].setStrokeWidth(1);

		//create paint for drawing the text
		textPaint.setARGB(255, 128, 128, 255);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(28);
		textPaint.setAntiAlias(true);

		//create paint for drawing the background of the text
		textBgPaint.setARGB(192,0,0,0);
		textBgPaint.setAntiAlias(true);

		//create paint for drawing the text border
		textBorderPaint.setARGB(255, 128, 128, 128);
		textBorderPaint.setStyle(Paint.Style.STROKE);
		textBorderPaint.setStrokeWidth(2);
		textBorderPaint.setAntiAlias(true);

		//create paint for drawing the player indicator text
		playerIndicatorTextPaint.setARGB(255, 255, 255, 255);
		playerIndicatorTextPaint.setTextAlign(Paint.Align.CENTER);
		playerIndicatorTextPaint.setTextSize(16);
		playerIndicatorTextPaint.setAntiAlias(true);

		//create paint for drawing the level information
		levelInfoTextPaint.setARGB(255, 128, 128, 255);
		levelInfoTextPaint.setTextAlign(Paint.Align.LEFT);
		levelInfoTextPaint.setTextSize(22);
		levelInfoTextPaint.setAntiAlias(true);

		//create paint for drawing the player scores
		scoreInfoTextPaint.setARGB(255, 128, 128, 255);
		scoreInfoTextPaint.setTextAlign(Paint.Align.RIGHT);
		scoreInfoTextPaint.setTextSize(22);
		scoreInfoTextPaint.setAntiAlias(true);

		//create paint for clearing parts of the frame buffer
		clearPaint.setARGB(0, 0, 0, 0);

		//create paint for drawing the background grid
		backgroundGridPaint.setARGB(255, 0, 64, 0);

		//create paint for drawing the wall in classic wireframe mode
		classicWallPaint.setARGB(255, 96, 192, 96);
		classicWallPaint.setStrokeWidth(2);
		classicWallPaint.setStyle(Paint.Style.STROKE);

		//create the games's digital font
		Typeface digitalFont = Typeface.createFromAsset(context.getAssets(), "fonts/digital.ttf");

		//set the font typeface for the text paints
		textPaint.setTypeface(digitalFont);
		playerIndicatorTextPaint.setTypeface(digitalFont);
		levelInfoTextPaint.setTypeface(digitalFont);
		scoreInfoTextPaint.setTypeface(digitalFont);
		
		aiDebugPaint.setARGB(128,255, 128, 128);
		aiDebugOpenTilePaint.setARGB(128, 128, 128, 255);
		aiDebugClosedTilePaint.setARGB(128, 255, 128, 128);
		aiDebugPathPaint.setARGB(128, 255, 255, 255);

		fpsPaint.setARGB(255, 255, 255, 255);
		fpsPaint.setTextSize(16);

		// The sound and vibration managers are created last, after every paint is configured, and
		// they need the Context passed in here.
		soundManager = new SoundPoolSoundManager(context);
		vibrationManager = new VibrationManager(context);
	}

	/**
	 * releases graphics resources 
	 */
	public void release(){
		// The null checks let release run even when loadResources was never called or release has
		// already run once.
		if(soundManager != null){
			soundManager.release();
		}

		soundManager = null;

		if(vibrationManager != null){
			vibrationManager.release();
		}

		vibrationManager = null;


		// Once this runs every paint field is null, so any draw call using these resources must
		// not happen afterward.
		basePaint = null;
		clearPaint = null;
		textPaint = null;
		textBgPaint = null;
		textBorderPaint = null;
		backgroundGridPaint = null;
		wallPaint = null;
		classicWallPaint = null;
		trailPaintTop = null;
		trailPaintSide = null;
		playerIndicatorTextPaint = null;
		levelInfoTextPaint = null;
		scoreInfoTextPaint = null;
		aiDebugPaint = null;
		aiDebugOpenTilePaint = null;
		aiDebugClosedTilePaint = null;
		aiDebugPathPaint = null;
		fpsPaint = null;
	}
}
