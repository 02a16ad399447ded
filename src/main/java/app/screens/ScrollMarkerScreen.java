/*
 * Draws a vertical line through the FormStatusField markers in the content view and fades it in
 * with scroll progress. findMarkers records the first and last marker views, and findMaxPercent
 * records the highest animation start progress among them. onScrollProgress and onComplete swap
 * the content view's drawCallback and invalidate it to redraw the line. The paint and the rect are
 * reused for every frame.
 */
package app.screens;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormStatusField;

import app.event.AppEvent;
import app.event.EventSource;
import res.DimenRes;
import app.screen.BaseScreen;
import app.screen.NavigationController;

import java.util.HashMap;

public final class ScrollMarkerScreen extends BaseScreen {

	/**
	 * Only ever raised, never reset, so repeated findMaxPercent calls keep the highest start
	 * progress seen.
	 */
	private float maxPercent = 0.0f;
	private Paint linePaint = new Paint();
	private View firstMarker = null;
	private View lastMarker = null;
	private Rect visibleRect = new Rect();
	
	@Override
	public void findMaxPercent() {
		for (int i=0; i < contentView.getChildCount(); i++) {
			View childView = contentView.getChildAt(i);
			if (childView instanceof FormStatusField) {
				Object tag = childView.getTag();
				if (tag instanceof NavigationController.ViewAnimTag) {
					float percent = ((NavigationController.ViewAnimTag) tag).startProgress;
					if (percent > maxPercent) maxPercent = percent;
				}
			}
		}
	}

	@Override
	public void findMarkers() {
		for (int i=0; i < contentView.getChildCount(); i++) {
			View childView = contentView.getChildAt(i);
			if (childView instanceof FormStatusField) {
				// The first marker is set only once, while the last marker follows each later
				// match.
				if (firstMarker == null) firstMarker = childView;
				lastMarker = childView;
			}
		}
	}

	@Override
	public void onScreenLoaded(Screen screen) {
		super.onScreenLoaded(screen);
		
		// Lets the content view do its own drawing, so the line can be painted.
		contentView.setWillNotDraw(false);
		linePaint.setColor(0x00afbbc7);
		linePaint.setStyle(Paint.Style.STROKE);
		// Stroke of 2.5 dp in pixels, for example 5 px at density 2.
		linePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density * 2.5f);
		linePaint.setAntiAlias(true);
	}
	
	private void drawMarkerLine(Canvas canvas, float level) {
		// Maps level 0..1 to alpha 0..255 and replaces the alpha of the colour set at load.
		linePaint.setAlpha(Math.round(level * 255.0f));
		// Puts the line at the marker centre: half the marker size plus the marker margin.
		float lineX = context.getResources().getDimensionPixelSize(DimenRes.markerSize) / 2.0f + context.getResources().getDimensionPixelSize(DimenRes.markerMargin);
		// Marker centres are in screen coordinates; subtracting the content view's top and adding
		// scrollY gives positions in the scrolled content's own coordinates.
		contentView.getGlobalVisibleRect(visibleRect);
		float topY = visibleRect.top;
		float startY = 0f, endY = 0f;
		if (firstMarker != null) {
			firstMarker.getGlobalVisibleRect(visibleRect);
			startY = visibleRect.centerY() - topY;
		}
		if (lastMarker != null) {
			lastMarker.getGlobalVisibleRect(visibleRect);
			endY = visibleRect.centerY() - topY;
		}
		if (scrollView != null) {
			startY += (float) scrollView.getScrollY();
			endY += (float) scrollView.getScrollY();
		}
		canvas.drawLine(lineX, startY, lineX, endY, linePaint);
	}
	
	private void drawStart(Canvas canvas) {
		drawMarkerLine(canvas, 0f);
	}

	@Override
	public void onScrollProgress(float percentage) {
		if (percentage < maxPercent) {
			contentView.drawCallback = (canvas) -> ScrollMarkerScreen.this.drawStart(canvas);
		} else {
			// With maxPercent 40 and percentage 70, level = 30 / 60 = 0.5, and drawProgress paints
			// at alpha 1 - 0.5, about 128. At 100 the level is 0 and the line is fully opaque.
			// Below maxPercent, drawStart paints it at alpha 0.
			float level = (100f - percentage) / (100f - maxPercent);
			contentView.drawCallback = (canvas) -> ScrollMarkerScreen.this.drawProgress(level, canvas);
		}
		contentView.invalidate();
	}

	private void drawProgress(float level, Canvas canvas) {
		drawMarkerLine(canvas, 1f - level);
	}

	private void drawEnd(Canvas canvas) {
		drawMarkerLine(canvas, 1f);
	}

	@Override
	public void onComplete(AppEvent event, HashMap<EventSource, Object> data) {
		// On completion the line stays fully opaque whatever the scroll position.
		contentView.drawCallback = (canvas -> drawEnd(canvas));
		contentView.invalidate();
		
	}
}
