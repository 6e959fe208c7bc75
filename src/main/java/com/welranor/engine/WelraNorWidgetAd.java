/*
 * Renders a native draw list into a persistent off-screen bitmap and shows that bitmap scaled to
 * the view. Update walks the entries reported by WelraNorLibrary. It draws images, arcs,
 * rectangles and text into the off-screen canvas, saves and restores regions in 32 slots, and
 * passes video and audio entries to the media player. It then invalidates the view if anything was
 * drawn. onDraw scales the bitmap by screenScale, and onTouchEvent reverses that mapping to report
 * taps in draw-list coordinates. Rows below the control bar top use a vertical shift that drawing
 * and touch handling both apply.
 */
package com.welranor.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

////////////////////////////////////////////////////////////////
//	class WelraNorWidgetAd
////////////////////////////////////////////////////////////////
class WelraNorWidgetAd extends View {

	////////////////////////////////////////////////////////////////
	//	WelraNorWidgetAd CLASS CONSTANTS AND VARIABLES
	////////////////////////////////////////////////////////////////

	// WelraNorWidgetAd CONSTANTS
	private final int MAX_SAVE_SCREEN = 32;

	// WelraNorWidgetAd VARIABLES
	private final WelraNorActivity parentActivity;

	/**
	 * Present area size in present pixels. The bottom controlHeight rows form the control bar,
	 * whose top is at 672 - 48 = 624.
	 */
	private final int presentWidth;
	private final int presentHeight;
	private final int controlHeight;

	/**
	 * View size in device pixels, supplied by the caller. Only screenWidth feeds screenScale, so
	 * the height does not affect scaling.
	 */
	private final int screenWidth;
	private final int screenHeight;
	/**
	 * Together with controlHeight this gives the shift (48 - 36) / 2 = 6 that mapControlToScreen
	 * and mapScreenToControl apply.
	 */
	private final int controlAdjust;

	/**
	 * Offset of the present area within draw-list coordinates. Image and string entries subtract
	 * it before drawing, and touch input adds it back.
	 */
	private final int presentLeft;
	private final int presentTop;

	/**
	 * coordinateScale times the canvas scale of 942/1256 = 0.75 is 1, so drawing at
	 * coordinateScale * x lands at pixel x of the off-screen bitmap. screenScale then maps bitmap
	 * pixels to view pixels.
	 */
	private final float coordinateScale;
	private final float screenScale;

	private final Paint paint;
	private final Matrix identity;

	/**
	 * Frame that Update draws into and onDraw shows. At 1024x1024 it covers the 942x672 present
	 * area, and region saves and getPixelRGBA read from it.
	 */
	private final Bitmap offScreenBitmap;
	private final Canvas offScreenCanvas;
	private final Paint offScreenPaint;
	private final Paint bitmapPaint;
	/**
	 * Counts drawing done in the current Update, including calls to IncrementImageCount. A
	 * non-zero count triggers invalidate.
	 */
	private int imageCount;

	private final WelraNorMediaPlayer welraNorMediaPlayer;

	// WelraNorWidgetAd ARRAYS
	private final Bitmap savedScreen[];
	/**
	 * Slots indexed by an entry's size field, 0 to 31. They hold saved bitmaps and their
	 * off-screen rectangles; instruction 9 fills them and instruction 10 reads them.
	 */
	private final Rect savedRect[];

	////////////////////////////////////////////////////////////////
	//	WelraNorWidgetAd CLASS METHODS
	////////////////////////////////////////////////////////////////

	// WelraNorWidgetAd
	public WelraNorWidgetAd(WelraNorActivity parentActivity, TextureVideoView textureVideoViewAd, int width, int height) {
		// Sets up the fixed layout, the scaled off-screen canvas, a black background with the
		// control bar image along its bottom, and the media player, which gets screenScale and the
		// present sizes.
		super(parentActivity);

		////////
		this.parentActivity = parentActivity;

		////////
		presentWidth = 942;
		presentHeight = 672;
		controlHeight = 48;

		presentLeft = 41;
		presentTop = 66;

		//////
		screenWidth = width;
		screenHeight = height;
		controlAdjust = 36;

		// onMeasure reports these minimums, so the view measures at the size passed in here.
		setMinimumWidth(screenWidth);
		setMinimumHeight(screenHeight);

		////////
		// the off-screen image is laid out for a 1256 pixel wide presentation
		float imageScale =  presentWidth / 1256f;
		coordinateScale = 1256f / presentWidth;
		screenScale = (float)screenWidth / presentWidth;
		WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorWidget: [" +
				screenWidth + "," + screenHeight +
				"] at imageScale=" + imageScale +
				" coordinateScale=" + coordinateScale +
				" screenScale=" + screenScale);

		////////
		paint = new Paint();
		identity = new Matrix();
		offScreenBitmap = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
		offScreenCanvas = new Canvas(offScreenBitmap);

		identity.reset();
		offScreenCanvas.setMatrix(identity);
		// The clip is set before scaling, so it is in bitmap pixels and covers the 942x672 present
		// area.
		offScreenCanvas.clipRect(0, 0, presentWidth, presentHeight);
		offScreenCanvas.scale(imageScale, imageScale);

		offScreenPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		bitmapPaint.setStyle(Paint.Style.FILL);
		bitmapPaint.setColor(0xFFFFFFFF);

		////////
		paint.setColor(0xFF000000);
		// Coordinates are scaled up by coordinateScale and back down by the canvas scale, so this
		// fills bitmap pixels 0 to 942 by 0 to 672.
		offScreenCanvas.drawRect(coordinateScale * 0, coordinateScale * 0, coordinateScale * presentWidth, coordinateScale * presentHeight, paint);

		////////
		try {
			// Draws the control bar image at row 624. A failure is only logged, and the media
			// player and slots are still created.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.controlbar);
			offScreenCanvas.drawBitmap(bitmap, coordinateScale * 0, coordinateScale * (presentHeight - controlHeight), paint);
			bitmap.recycle();
		} catch (Exception ex) {
			WelraNorLibrary.QWelraNorWriteLog(1, "WelraNorWidget: controlBar " + ex.toString());
		}

		////////
		welraNorMediaPlayer = new WelraNorMediaPlayer(parentActivity, this, textureVideoViewAd, screenScale, presentWidth, presentHeight, controlHeight);

		////////
		savedScreen = new Bitmap[MAX_SAVE_SCREEN];
		savedRect = new Rect[MAX_SAVE_SCREEN];
	}

	// onMeasure
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Ignores the parent's specs and uses the minimum size set in the constructor.
		setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
	}

	// onDraw
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Clips to the view, then scales present pixels to device pixels. For example, a 1884-wide
		// view gives screenScale 2, so bitmap pixel 100 draws at 200.
		canvas.clipRect(0, 0, screenWidth, screenHeight);
		canvas.scale(screenScale, screenScale);

		canvas.drawBitmap(offScreenBitmap, 0, 0, offScreenPaint);
	}

	// mapControlToScreen
	public int mapControlToScreen(int value)
	{
		// Rows at or above the bar top pass unchanged, and rows below it move up by 6. For
		// example, 640 becomes 634, and 627 becomes 621, which ends above the bar top.
		int controlBarTop = presentHeight - controlHeight;
		if (value <= controlBarTop) return value;
		else
			return controlBarTop + (value - controlBarTop - (controlHeight - controlAdjust) / 2);
	}

	// mapScreenToControl
	int mapScreenToControl(int value)
	{
		// Adds the 6 back for rows past 624, so 634 becomes 640. This undoes mapControlToScreen
		// for drawn rows that stayed past the bar top.
		int controlBarTop = presentHeight - controlHeight;
		if (value <= controlBarTop) return value;
		else
			return controlBarTop + (value - controlBarTop + (controlHeight - controlAdjust) / 2);
	}

	// Update
	public void Update() {
		// The count restarts on each pass, and the media player resets its per-pass values before
		// the list is walked.
		imageCount = 0;

		welraNorMediaPlayer.UpdateResetValues();

		// Cases 0 to 6, 9, 10 and unknown instructions set the entry back to 0 after handling, so
		// later passes skip them. Cases 7, 8 and 11 do not clear their entries here.
		int count = WelraNorLibrary.QWelraNorGetDrawListCount();
		for (int index = 0; index < count; index++)
		{
			int instruction = WelraNorLibrary.QWelraNorGetDrawListInstruction(index);
			switch (instruction) {
				//////// cleared entry
				case 0: {
					break;
				}

				//////// image
				case 1: {
					// Only the first QWelraNorGetDrawListSize bytes are decoded. A missing array
					// or a failed decode is logged, and the entry is still cleared.
					byte array[] = WelraNorLibrary.QWelraNorGetDrawListImage(index);
					if (array != null) {
						Bitmap bitmap = null;
						try {
							bitmap = BitmapFactory.decodeByteArray(array, 0, WelraNorLibrary.QWelraNorGetDrawListSize(index));
						} catch (Exception ex) {
							WelraNorLibrary.QWelraNorWriteLog(1, "WelraNorWidget.Update: bitmap " + ex.toString());
						}
						if (bitmap != null) {
							// Removes the present offset to get present pixels.
							int left = WelraNorLibrary.QWelraNorGetDrawListLeft(index) - presentLeft;
							int top = WelraNorLibrary.QWelraNorGetDrawListTop(index) - presentTop;
							// Images starting above the bar top are clipped at it, except when the
							// scale is 0 and the bar is tall. Images starting inside the bar use
							// the shifted row and no clip.
							if (top < presentHeight - controlHeight) {
								int ratio = WelraNorLibrary.QWelraNorGetDrawListScale(index);
								// A non-zero scale draws the bitmap at its own pixel size under
								// the identity matrix. Scale 0 draws under the canvas's 0.75 scale
								// at the same position, so a 400-pixel-wide image covers 300
								// bitmap pixels.
								if (ratio != 0) {
									offScreenCanvas.save();
									identity.reset();
									offScreenCanvas.setMatrix(identity);
									offScreenCanvas.clipRect(0, 0, presentWidth, presentHeight - controlHeight);
									offScreenCanvas.drawBitmap(bitmap, left, top, bitmapPaint);
									offScreenCanvas.restore();
								} else {
									if (WelraNorLibrary.QWelraNorIsControlBarTall())
										offScreenCanvas.drawBitmap(bitmap, coordinateScale * left, coordinateScale * top, bitmapPaint);
									else {
										offScreenCanvas.save();
										offScreenCanvas.clipRect(0, 0, presentWidth * coordinateScale, coordinateScale * (presentHeight - controlHeight));
										offScreenCanvas.drawBitmap(bitmap, coordinateScale * left, coordinateScale * top, bitmapPaint);
										offScreenCanvas.restore();
									}
								}
							} else {
								top = mapControlToScreen(top);
								offScreenCanvas.drawBitmap(bitmap, coordinateScale * left, coordinateScale * top, bitmapPaint);
							}
							imageCount++;
							bitmap.recycle();
						} else WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorWidget.Update FAILED TO DECODE IMAGE " + index);
					} else WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorWidget.Update FAILED TO RETRIEVE IMAGE " + index);
					WelraNorLibrary.QWelraNorSetDrawListInstruction(index, 0);
					break;
				}

				//////// filled arc
				case 2: {
					// Arc entries use draw-list coordinates as given, with no present offset. The
					// size field is the sweep in degrees, starting at -90, which is straight up,
					// and it is filled as a wedge from the centre.
					int left = WelraNorLibrary.QWelraNorGetDrawListLeft(index);
					int top = WelraNorLibrary.QWelraNorGetDrawListTop(index);
					int width = WelraNorLibrary.QWelraNorGetDrawListWidth(index);
					int height = WelraNorLibrary.QWelraNorGetDrawListHeight(index);
					int degrees = WelraNorLibrary.QWelraNorGetDrawListSize(index);

					paint.reset();
					paint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(WelraNorLibrary.QWelraNorGetDrawListTextColor(index));

					RectF rect = null;
					if (top < presentHeight - controlHeight) {
						rect = new RectF(coordinateScale * left, coordinateScale * top, coordinateScale * (left + width), coordinateScale * (top + height));
						int ratio = WelraNorLibrary.QWelraNorGetDrawListScale(index);
						if (ratio != 0) {
							// Under the identity matrix the arc is drawn 1:1 in present pixels,
							// as a scaled image is.
							rect = new RectF(left, top, left + width, top + height);
							offScreenCanvas.save();
							identity.reset();
							offScreenCanvas.setMatrix(identity);
							offScreenCanvas.clipRect(0, 0, presentWidth, presentHeight - controlHeight);
							offScreenCanvas.drawArc(rect, -90.0f, degrees, true, paint);
							offScreenCanvas.restore();
						} else {
							if (WelraNorLibrary.QWelraNorIsControlBarTall()) offScreenCanvas.drawArc(rect, -90.0f, degrees, true, paint);
							else {
								offScreenCanvas.save();
								offScreenCanvas.clipRect(0, 0, presentWidth * coordinateScale, coordinateScale * (presentHeight - controlHeight));
								offScreenCanvas.drawArc(rect, -90.0f, degrees, true, paint);
								offScreenCanvas.restore();
							}
						}
					} else {
						// Inside the bar, the top and bottom edges are mapped separately and the
						// wedge is nudged 4 right and 2 down. For example, top 630 and height 20
						// map to 624 and 644, giving rows 626 to 646.
						int bottom = mapControlToScreen(top + height);
						top = mapControlToScreen(top);
						rect = new RectF(coordinateScale * (left + 4), coordinateScale * (top + 2), coordinateScale * (left + width + 4), coordinateScale * (bottom + 2));
						offScreenCanvas.drawArc(rect, -90.0f, degrees, true, paint);
					}
					imageCount++;
					WelraNorLibrary.QWelraNorSetDrawListInstruction(index, 0);
					break;
				}

				//////// filled rectangle, clipped above the control bar
				case 3: {
					int left = WelraNorLibrary.QWelraNorGetDrawListLeft(index);
					// Top is mapped before the control-bar test, so the clip choice uses the
					// shifted row; height is left unmapped.
					int top = mapControlToScreen(WelraNorLibrary.QWelraNorGetDrawListTop(index));
					int width = WelraNorLibrary.QWelraNorGetDrawListWidth(index);
					int height = WelraNorLibrary.QWelraNorGetDrawListHeight(index);

					paint.reset();
					paint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(WelraNorLibrary.QWelraNorGetDrawListTextColor(index));

					// Above the bar the rectangle is clipped to the bar top unless the bar is
					// tall. Inside the bar it is drawn without a clip.
					if (top < presentHeight - controlHeight) {
						if (WelraNorLibrary.QWelraNorIsControlBarTall())
							offScreenCanvas.drawRect(coordinateScale * left, coordinateScale * top, coordinateScale * (left + width), coordinateScale * (top + height), paint);
						else {
							offScreenCanvas.save();
							offScreenCanvas.clipRect(0, 0, presentWidth * coordinateScale, coordinateScale * (presentHeight - controlHeight));
							offScreenCanvas.drawRect(coordinateScale * left, coordinateScale * top, coordinateScale * (left + width), coordinateScale * (top + height), paint);
							offScreenCanvas.restore();
						}
					} else
						offScreenCanvas.drawRect(coordinateScale * left, coordinateScale * top, coordinateScale * (left + width), coordinateScale * (top + height), paint);

					imageCount++;
					WelraNorLibrary.QWelraNorSetDrawListInstruction(index, 0);
					break;
				}

				//////// outlined rectangle
				case 5: {
					// The outline is inset one pixel on each side. For example, width 10 at left 0
					// strokes from 1 to 9, using the stroke width left by reset.
					int left = WelraNorLibrary.QWelraNorGetDrawListLeft(index);
					int top = mapControlToScreen(WelraNorLibrary.QWelraNorGetDrawListTop(index));
					int width = WelraNorLibrary.QWelraNorGetDrawListWidth(index);
					int height = WelraNorLibrary.QWelraNorGetDrawListHeight(index);

					paint.reset();
					paint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(WelraNorLibrary.QWelraNorGetDrawListTextColor(index));

					left += 1;
					top += 1;
					int right  = left + (width - 2);
					int bottom = top + (height - 2);

					paint.setStyle(Paint.Style.STROKE);
					offScreenCanvas.drawRect(coordinateScale * left, coordinateScale * top, coordinateScale * right, coordinateScale * bottom, paint);

					imageCount++;
					WelraNorLibrary.QWelraNorSetDrawListInstruction(index, 0);
					break;
				}

				//////// filled rectangle, unclipped
				case 4: {
					// Same as case 3, but never clipped, so it can paint over the control bar.
					int left = WelraNorLibrary.QWelraNorGetDrawListLeft(index);
					int top = mapControlToScreen(WelraNorLibrary.QWelraNorGetDrawListTop(index));
					int width = WelraNorLibrary.QWelraNorGetDrawListWidth(index);
					int height = WelraNorLibrary.QWelraNorGetDrawListHeight(index);

					paint.reset();
					paint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(WelraNorLibrary.QWelraNorGetDrawListTextColor(index));

					offScreenCanvas.drawRect(coordinateScale * left, coordinateScale * top, coordinateScale * (left + width), coordinateScale * (top + height), paint);

					imageCount++;
					WelraNorLibrary.QWelraNorSetDrawListInstruction(index, 0);
					break;
				}

				//////// string
				case 6:
				{
					// The bytes are converted with the saved language. The string is drawn under
					// the identity matrix in present pixels, with the shifted top used as the text
					// baseline.
					byte array[] = WelraNorLibrary.QWelraNorGetDrawListBytes(index);
					if (array != null) {
						int left = WelraNorLibrary.QWelraNorGetDrawListLeft(index) - presentLeft;
						int top = WelraNorLibrary.QWelraNorGetDrawListTop(index) - presentTop;
						top = mapControlToScreen(top);

						String string = parentActivity.convertToUnicode(array, WelraNorLibrary.QWelraNorGetLanguageSaved(), false);

						int face = WelraNorLibrary.QWelraNorGetDrawListTextFace(index);
						float size = WelraNorLibrary.QWelraNorGetDrawListTextSize(index);

						paint.reset();
						paint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
						paint.setStyle(Paint.Style.FILL);
						paint.setColor(WelraNorLibrary.QWelraNorGetDrawListTextColor(index));

						// face bit 8: text is centred on left
						if ((face & 8) != 0) {
							// Measures the string through the activity with this size and face,
							// then subtracts half the width so left becomes the centre. For
							// example, 120 pixels wide at left 300 starts at 240.
							int pixels = parentActivity.getStringWidth(string, size, face, paint);

							offScreenCanvas.save();
							identity.reset();
							offScreenCanvas.setMatrix(identity);

							offScreenCanvas.drawText(string, left-(pixels/2), top, paint);

							offScreenCanvas.restore();
						} else {
							parentActivity.setupPaint(size, face, paint);

							offScreenCanvas.save();
							identity.reset();
							offScreenCanvas.setMatrix(identity);

							offScreenCanvas.drawText(string, left, top, paint);

							offScreenCanvas.restore();
						}
						imageCount++;
					} else WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorWidget.Update FAILED TO RETRIEVE STRING " + index);
					WelraNorLibrary.QWelraNorSetDrawListInstruction(index, 0);
					break;
				}

				//////// video
				case 7: {
					// Video, audio and still entries only update the media player's state here.
					welraNorMediaPlayer.UpdateVideo(index);
					break;
				}

				//////// audio
				case 8: {
					welraNorMediaPlayer.UpdateAudio(index);
					break;
				}

				//////// still
				case 11: {
					welraNorMediaPlayer.IncrementVideoCount();
					welraNorMediaPlayer.IncrementMediaCount();
					break;
				}

				//////// save a screen region
				case 9: {
					// Height comes from mapping top and bottom separately, so a region spanning
					// the bar top shrinks. For example, top 600 and height 40 gives 634 - 600 =
					// 34.
					int left = WelraNorLibrary.QWelraNorGetDrawListLeft(index);
					int top = mapControlToScreen(WelraNorLibrary.QWelraNorGetDrawListTop(index));
					int width = WelraNorLibrary.QWelraNorGetDrawListWidth(index);
					int height = mapControlToScreen(WelraNorLibrary.QWelraNorGetDrawListTop(index) + WelraNorLibrary.QWelraNorGetDrawListHeight(index)) - top;

					int size = WelraNorLibrary.QWelraNorGetDrawListSize(index);

					// An out-of-range slot or an empty region is logged. An in-range slot is also
					// emptied, so a later restore from it fails.
					if ((size >= 0 && size < MAX_SAVE_SCREEN) && (width > 0 && height > 0)) {
						Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						canvas.clipRect(0, 0, width, height);

						paint.reset();
						// Drawing the whole off-screen bitmap shifted by -left, -top copies just
						// the region into the new bitmap.
						canvas.drawBitmap(offScreenBitmap, -left, -top, paint);

						savedScreen[size] = bitmap;
						savedRect[size] = new Rect(left, top, left+width, top+height);
					} else {
						if (size >= 0 && size < MAX_SAVE_SCREEN) {
    						savedScreen[size] = null;
						    savedRect[size] = null;
						}
						WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorWidget.Update: DRAWLIST GetScreen IGNORED " + index + " " + size + " [" +
								left + "," + top + "," + width + "," + height + "]");
					}
					WelraNorLibrary.QWelraNorSetDrawListInstruction(index, 0);
					break;
				}

				//////// restore a saved screen region
				case 10: {
					int left = WelraNorLibrary.QWelraNorGetDrawListLeft(index);
					int top = mapControlToScreen(WelraNorLibrary.QWelraNorGetDrawListTop(index));
					int width = WelraNorLibrary.QWelraNorGetDrawListWidth(index);
					int height = mapControlToScreen(WelraNorLibrary.QWelraNorGetDrawListTop(index) + WelraNorLibrary.QWelraNorGetDrawListHeight(index)) - top;

					int size = WelraNorLibrary.QWelraNorGetDrawListSize(index);

					// Requires a filled slot with a non-empty rectangle and a positive current
					// region. The image goes back at its saved position, not at this entry's left
					// and top.
					if ((size >= 0 && size < MAX_SAVE_SCREEN) && (savedScreen[size] != null && savedRect[size] != null && !(savedRect[size].isEmpty())) && (width > 0 && height > 0)) {
						offScreenCanvas.save();
						identity.reset();
						offScreenCanvas.setMatrix(identity);
						// Only regions starting inside the control bar are clipped to this entry's
						// rectangle; higher ones redraw the whole saved image.
						if (top >= presentHeight - controlHeight) {
							offScreenCanvas.clipRect(left, top, left+width, top+height);
						}
						offScreenCanvas.drawBitmap(savedScreen[size], savedRect[size].left, savedRect[size].top, bitmapPaint);

						offScreenCanvas.restore();

						// Passes the restored region to the media player's intersection check.
						welraNorMediaPlayer.VideoVisibilityCheckIntersection(left, top, width, height);
					} else {
					    WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorWidget.Update: DRAWLIST PutScreen FAILED " + size + " [" +
								left + "," + top + "," + width + "," + height + "]");
				    }
					WelraNorLibrary.QWelraNorSetDrawListInstruction(index, 0);
					break;
				}

				////////
				default: {
					// Unknown instructions are logged with zero coordinates and cleared.
					WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorWidget.Update: DRAWLIST ERROR [" +
							0 + "," + 0 + "," +
							0 + "," + 0 + "]");
					WelraNorLibrary.QWelraNorSetDrawListInstruction(index, 0);
					break;
				}
			}
		}

		// Media updates run once, after every entry of this pass has been walked.
		welraNorMediaPlayer.Update();

		// Skips the redraw when nothing was drawn in this pass.
		if (imageCount != 0) invalidate();
	}

	// onTouchEvent
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Undoes screenScale, then the bar shift, then adds the present offset. For example,
		// screenScale 2 and a tap at (300, 1280) gives (150, 640), then (150, 646), then (191,
		// 712). The event is always consumed.
		int x = (int) (event.getX() / screenScale);
		int y = (int) (event.getY() / screenScale);
		y = mapScreenToControl(y);

		WelraNorLibrary.QWelraNorMouseTap(x + presentLeft, y + presentTop, event.getAction());
		return true;
	}

	// onKeyDown
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Key presses are only logged and reported as handled.
		WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorWidget.onKeyDown");
		return true;
	}

	// onPause
	public void onPause(){
		// Releases the media player through DestroyMediaPlayer.
		welraNorMediaPlayer.DestroyMediaPlayer();
	}

	// getPixelRGBA
	public int getPixelRGBA(int x, int y) {
		// Fallback returned when the point lies outside the bitmap. Coordinates are bitmap pixels,
		// which equal present pixels.
		int pixel = 0xFFFFFF00;
		if ((x < 0 || x >= offScreenBitmap.getWidth()) || (y < 0 || y >= offScreenBitmap.getHeight())) {
			WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorWidget.getPixelRGBA ERROR getPixelRGB [" + x + "," + y + "]");
		} else {
			pixel = offScreenBitmap.getPixel(x, y);
		}
		return pixel;
	}

	// IncrementImageCount
	public void IncrementImageCount() {
		// Lets code outside Update count drawing so that the next Update still invalidates the
		// view.
		imageCount++;
	}

}
