/*
 * Wraps a ListView child in a frame and draws a draggable thumb along its right edge, plus a
 * centred section label while the thumb is dragged. The frame listens to its own hierarchy, so a
 * ListView added to it makes the frame that list's scroll listener and loads section data from its
 * adapter, unwrapping header adapters. List scrolls move the thumb and restart a delayed
 * ScrollFadeTask. That task shares visible, fading, thumbY and the handle sizes with draw(), which
 * narrows and fades the thumb until it is hidden. Touching the thumb captures the gesture and maps
 * its position back to a list row, interpolating between section start rows when sections exist.
 */
package com.lorvitix.craigslist.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorvitix.attrs.StyleableArrays;
import com.lorvitix.craigslistfree.R;

public class CustomFastScrollView extends FrameLayout implements
		ViewGroup.OnHierarchyChangeListener, AbsListView.OnScrollListener {

	private ListView listView;
	private Drawable sectionBackground;
	private Drawable scrollHandle;
	private BaseAdapter sectionAdapter;
	private Object[] sections;
	private ScrollFadeTask fadeTask;
	/**
	 * Package-visible so ScrollFadeTask can compute the redraw rectangle; thumbY is the thumb's
	 * top in view pixels, clamped to 0..height-handleHeight while dragging.
	 */
	int handleWidth, handleHeight, thumbY;
	private int minHandleWidth;
	/**
	 * First visible row at the previous scroll callback; only a change of it reveals the thumb and
	 * restarts the fade timer.
	 */
	private int lastFirstVisible;
	private boolean visible = false;
	private boolean showSectionText = false;
	/**
	 * Set on every scroll callback and cleared when a drag move repositions the list, so a second
	 * move before the list reports a scroll leaves the list where it is.
	 */
	private boolean needsRecount;
	private boolean dragging;
	private Handler handler = new Handler();
	/**
	 * True when the fade animation has narrowed the handle's bounds, telling onScroll to restore
	 * the full-width bounds.
	 */
	private boolean boundsDirty;
	/**
	 * Header rows are added back to adapter positions because setSelectionFromTop counts them.
	 */
	private int headerCount;
	private String sectionText;
	private RectF textBounds;
	private android.graphics.Paint paint;

	private float textSize = 0;
	private int textHeight = 0;
	private int textWidth = 0;

	public CustomFastScrollView(Context context) {
		super(context);
		initAttributes(context, null);
	}

	public CustomFastScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public CustomFastScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	final void hide() {
		visible = false;
		invalidate();
	}

	/**
	 * Reads text width, text height, text size and minimum handle width by styleable index;
	 * without attributes all stay 0, so the handle starts 0 pixels wide and the label box is
	 * empty.
	 */
	private void initAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs,
					StyleableArrays.attrsCustomFastScrollView);
			textHeight = ta.getDimensionPixelSize(1, 0);
			textWidth = ta.getDimensionPixelSize(0, 0);
			textSize = ta.getDimensionPixelSize(2, 0);
			minHandleWidth = ta.getDimensionPixelSize(3, 0);
			ta.recycle();
		}
		// init the drawable and dimensions
		final Resources resources = context.getResources();
		scrollHandle = resources.getDrawable(R.drawable.scrollbar_handle_accelerated_anim2);
		handleWidth = minHandleWidth;
		handleHeight = scrollHandle.getIntrinsicHeight();
		boundsDirty = true;
		sectionBackground = resources.getDrawable(android.R.drawable.alert_dark_frame);
		needsRecount = true;
		// Without this the framework can skip draw() on a ViewGroup that has no background, and
		// the thumb would never appear.
		setWillNotDraw(false);
		// Lets onChildViewAdded catch the ListView when it is inflated into this frame.
		setOnHierarchyChangeListener(this);
		textBounds = new RectF();

		fadeTask = new ScrollFadeTask(this);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Align.CENTER);
		paint.setTextSize(textSize);
		paint.setColor(Color.WHITE);
		paint.setStyle(Style.FILL_AND_STROKE);
	}

	/**
	 * Sections are taken only when the unwrapped adapter implements SectionAdapter; otherwise the
	 * earlier values (null at first) remain and drags map linearly to rows.
	 */
	private void updateSections() {
		ListAdapter adapter = listView.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			headerCount = ((HeaderViewListAdapter) adapter).getHeadersCount();
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof SectionAdapter) {
			sectionAdapter = (BaseAdapter) adapter;
			sections = ((SectionAdapter) sectionAdapter).getSections();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (visible) {
			int draggedY = thumbY;
			int viewWidth = getWidth();

			ScrollFadeTask fadeTask = this.fadeTask;
			int alpha = -1;
			// currentAlpha falls from 200 to 0, and the handle width shrinks with it: alpha 200
			// gives full width, alpha 100 half width, so the thumb slides out to the right.
			if (fadeTask.fading) {
				// fading out the scrollbar
				alpha = fadeTask.currentAlpha();
				// Example: alpha 60 sets the drawable alpha to 120; above 100 the drawable keeps
				// the 200 set by onScroll.
				if (alpha < 100) {
					scrollHandle.setAlpha(alpha * 2);
				}
				int width = (handleWidth * alpha / 200);
				int x = viewWidth - width;
				scrollHandle.setBounds(x, 0, viewWidth, handleHeight);
				boundsDirty = true;
			}

			// Handle bounds start at y 0, so the canvas is shifted to thumbY and shifted back
			// before the label is drawn in view coordinates.
			canvas.translate(0, draggedY);
			scrollHandle.draw(canvas);
			canvas.translate(0, -draggedY);

			// The label is centred in textBounds: with top 80 and bottom 140, the baseline is 110
			// plus the font descent.
			if (dragging && showSectionText) {
				sectionBackground.draw(canvas);
				Paint paint = this.paint;
				float descentXs = paint.descent();
				RectF textBounds = this.textBounds;
				String sectionText = this.sectionText;
				int textBoundsX = 0;
				textBoundsX = (int) (textBounds.left + textBounds.right) / 2;
				float textBoundsY = textBounds.bottom;
				textBoundsY = (int) (textBounds.top + textBoundsY) / 2;
				textBoundsY += descentXs;
				canvas.drawText(sectionText, textBoundsX, textBoundsY, paint);
			} else if (alpha != 0) {
				invalidate(viewWidth - handleWidth, draggedY, viewWidth, draggedY + handleHeight);
			} else {
				fadeTask.fading = false;
				hide();
			}
		}
	}

	@Override
	public void onChildViewAdded(View parent, View child) {
		// Only ListView children are tracked; a later ListView replaces the earlier one as the
		// scroll source.
		if (child instanceof ListView) {
			listView = (ListView) child;
			listView.setOnScrollListener(this);
			updateSections();
		}
	}

	@Override
	public void onChildViewRemoved(View parent, View child) {
		// Clears the list and its sections so that the removed list is no longer used.
		if (child == listView) {
			listView = null;
			sectionAdapter = null;
			sections = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent me) {
		// A press inside the thumb rectangle (the right handleWidth pixels, rows
		// thumbY..thumbY+handleHeight) steals the gesture from the list, so later events reach
		// onTouchEvent.
		if (visible && me.getAction() == MotionEvent.ACTION_DOWN
				&& me.getX() > getWidth() - handleWidth
				&& me.getY() >= thumbY && me.getY() <= thumbY + handleHeight) {
			dragging = true;
			return true;
		}
		return false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisible,
			int visibleCount, int totalCount) {
		// The thumb tracks the list in proportion: height 800, handle 100, firstVisible 45, total
		// 100, visible 10 gives 700*45/90 = 350; skipped when all rows fit (zero divisor) or while
		// the finger controls the thumb.
		if (totalCount - visibleCount > 0 && !dragging) {
			thumbY = ((getHeight() - handleHeight) * firstVisible) / (totalCount - visibleCount);
			if (boundsDirty) {
				int width = getWidth();
				int scrollHandleHeight = handleHeight;
				scrollHandle.setBounds(width - handleWidth, 0, width, scrollHandleHeight);
				boundsDirty = false;
			}
		}
		needsRecount = true;
		if (firstVisible != lastFirstVisible) {
			lastFirstVisible = firstVisible;
			// A hidden or fading thumb returns at full alpha 200.
			if (!visible || fadeTask.fading) {
				visible = true;
				scrollHandle.setAlpha(200);
			}
			Handler handler = this.handler;
			// Each row change cancels any pending or running fade and, unless dragging, schedules
			// it 1.5 s later; a released drag uses 1 s instead.
			handler.removeCallbacks(fadeTask);
			fadeTask.fading = false;
			if (!dragging) {
				handler.postDelayed(fadeTask, 1500);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
	}

	/**
	 * The label box is textWidth wide, centred horizontally, its top at a tenth of the height: w
	 * 480, textWidth 200, h 800, textHeight 60 gives left 140, right 340, top 80, bottom 140.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		Drawable scrollHandle = this.scrollHandle;

		if (scrollHandle != null) {
			scrollHandle.setBounds(w - handleWidth, 0, w, handleHeight);
		}

		RectF textBounds = this.textBounds;

		textBounds.left = (w - textWidth) / 2;
		textBounds.right = textBounds.left + textWidth;
		textBounds.top = h / 10;
		textBounds.bottom = textBounds.top + textHeight;

		sectionBackground.setBounds((int) textBounds.left,
				(int) textBounds.top, (int) textBounds.right,
				(int) textBounds.bottom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		int action = me.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// Sections are loaded here if the adapter was set after the list was added; the cancel
			// event makes the list drop its own handling of the touch.
			if (me.getX() > getWidth() - handleWidth && me.getY() >= thumbY && me.getY() <= thumbY + handleHeight) {
				dragging = true;
				if (sectionAdapter == null && listView != null) {
					updateSections();
				}
				MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
				listView.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
				return true;
			}
		} else if (action == MotionEvent.ACTION_UP) {
			if (dragging) {
				dragging = false;

				Handler handler = this.handler;
				ScrollFadeTask fadeTask = this.fadeTask;

				handler.removeCallbacks(fadeTask);
				handler.postDelayed(fadeTask, 1000);
				return true;
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (dragging) {
				int y = (int) me.getY();
				int listViewHeight = getHeight();
				// The thumb's bottom sits 10 pixels below the finger: y 300 with handle 100 gives
				// thumbY 210, then clamped inside the view.
				thumbY = y - handleHeight + 10;
				if (thumbY < 0) {
					thumbY = 0;
				} else if (thumbY + handleHeight > listViewHeight) {
					thumbY = listViewHeight - handleHeight;
				}
				if (needsRecount) {
					// Fraction of the thumb's travel, from 0 at the top to 1 at the bottom.
					float ratio = (float) thumbY
							/ (listViewHeight - handleHeight);
					ListView listView = this.listView;
					int listViewCount = listView.getCount();

					needsRecount = false;

					int section = -1;
					Object[] sections = this.sections;

					// With at least two sections the ratio picks a section: 26 sections at ratio
					// 0.5 gives index 13, limited to the last section when the ratio is 1.
					if (sections != null && sections.length > 1) {
						int nSections = sections.length;
						int sectionIndex = (int) (nSections * ratio);
						if (sectionIndex >= nSections) {
							sectionIndex = nSections - 1;
						}

						SectionAdapter adapter = (SectionAdapter) sectionAdapter;
						int position = adapter.getPositionForSection(sectionIndex);
						section = sectionIndex;
						int nextSection = sectionIndex + 1;

						int nextPosition;
						// The span ends where the next section starts, or at the row count for the
						// last section.
						if (sectionIndex < nSections - 1) {
							nextPosition = adapter.getPositionForSection(nextSection);
						} else {
							nextPosition = listViewCount;
						}

						// walk back to the nearest section that starts at another position
						int prevPosition = position;
						// An empty section starts at the same row as the next one, so the walk
						// moves back to the nearest earlier section that starts elsewhere and uses
						// it as both span start and label.
						if (nextPosition == position) {
							int index = sectionIndex;
							while (index > 0) {
								index--;
								prevPosition = adapter.getPositionForSection(index);
								if (prevPosition != position) {
									sectionIndex = index;
									section = index;
									break;
								}
							}
						}
						// Following sections that also start at nextPosition are skipped, so the
						// span's end ratio covers that whole run of empty sections.
						int nextNextSection = nextSection + 1;
						while (nextNextSection < nSections
								&& adapter.getPositionForSection(nextNextSection) == nextPosition) {
							nextNextSection++;
							nextSection++;
						}
						// Interpolates within the span: sections starting at rows 0, 10, 30, 60
						// with 100 rows and ratio 0.6 give index 2, span 30..60 over ratios
						// 0.5..0.75, so target = 30 + 30*0.1/0.25 = 42.
						float prevRatio = (float) sectionIndex / nSections;
						int target = (int) ((nextPosition - prevPosition) * (ratio - prevRatio)
								/ ((float) nextSection / nSections - prevRatio)) + prevPosition;
						if (target > listViewCount - 1) {
							target = listViewCount - 1;
						}
						listView.setSelectionFromTop(target + headerCount, 0);
					} else {
						// Without sections the ratio maps straight to rows: 200 rows at ratio 0.25
						// selects row 50.
						int position = (int) (listViewCount * ratio);
						listView.setSelectionFromTop(position + headerCount, 0);
					}
					if (section >= 0) {
						String text = sections[section].toString();
						sectionText = text;
						boolean showText = true;
						// A label of a single space hides the text box.
						if (text.length() == 1 && text.charAt(0) == ' ') {
							showText = false;
						} else {
							if (section >= sections.length) {
								showText = false;
							}
						}
						showSectionText = showText;
					} else {
						showSectionText = false;
					}
				}
				return true;
			}
		}
		return super.onTouchEvent(me);
	}
}
