/*
 * Draws a text label over the image, with its own alignment, insets, row limit and ellipsis. The
 * text view field holds the text and font but is never attached to a layout. onDraw measures and
 * lays it out at this view's size so it can reuse that line breaking, then paints each line itself
 * with the text view's paint. setup must run before any non-empty text is drawn, because onDraw
 * reads the alignment that setup stores.
 */
package com.minevel.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.minevel.ViewsCustomFont.TextViewCustomFont;

import java.util.StringTokenizer;

public class ImageViewWithText extends ImageView {

	public TextViewCustomFont textView = null;
	private Paint textBackgroundColor = null;
	/**
	 * Kept so onDraw can fill the canvas with it before drawing the image; a value of 0 skips the
	 * fill.
	 */
	private int backgroundColor;

	private String textLabel;
	private float textX, textY;
	private int rows;
	private int leftInset;
	private int topInset;
	private String alignment;
	private int forceNewLines;

	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		backgroundColor = color;
	}

	protected void onDraw(Canvas canvas) {

		if (backgroundColor != 0)
			canvas.drawColor(backgroundColor);

		super.onDraw(canvas);

		textLabel = textView.getText().toString();

		if (textLabel.equals(""))
			return;

		int maxRows = 0;
		textView.measure(
				MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
						MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
						MeasureSpec.EXACTLY));
		textView.layout(0, 0, textView.getMeasuredWidth(),
				textView.getMeasuredHeight());

		TextPaint textCustomFontPaint = textView.getPaint();
		// One row's height is the font's ascent plus descent, rounded. It is both the step between
		// rows and the unit used to fit rows into the height.
		int heightText = Math.round(Math.abs(textCustomFontPaint.ascent())
				+ Math.abs(textCustomFontPaint.descent()));

		maxRows = rows <= 0 ? Integer.MAX_VALUE : rows;

		maxRows = Math.min(maxRows, textView.getLineCount());

		textY = getMeasuredHeight() - topInset;

		// The rows drawn this time; the field keeps the limit given to setup for the next draw.
		int rows = Math.min(maxRows, (int) Math.floor(textY / heightText));

		// Centers the drawn rows vertically and moves to the first baseline. With height 100 and
		// topInset 10, 90 / 20 allows 4 rows. Then (100 - 10 - 80) / 2 is 5 in integer math, and
		// adding 20 and 10 puts the first baseline at 35.
		textY = (getMeasuredHeight() - topInset - rows * heightText) / 2
				+ heightText + topInset;

		float textWidth = textView.getPaint().measureText(textLabel);

		// Lines are drawn one by one when the whole label is wider than the view or setup counted
		// forced breaks; otherwise the label is drawn as one line.
		if (textWidth > getMeasuredWidth() || forceNewLines > 0) {

			for (int i = 0; i < rows; i++) {

				String textString = textLabel.substring(
						textView.getLayout().getLineStart(i), textView
								.getLayout().getLineEnd(i));
				textString = textString.replace("\r\n", "");
				textString = textString.replace("\n", "");

				// The last drawn row gets an ellipsis when lines below it were cut off, or when
				// every line fits but the label is wider than the view.
				if (i == rows - 1
						&& (i != textView.getLineCount() - 1 || (rows == textView
								.getLineCount() && textWidth > getMeasuredWidth()))) {
					if (textString.length() > 4) {
						// breakText counts the characters that fit in the width left after
						// leftInset; four of them are dropped to make room for the dots.
						int max = textView.getPaint().breakText(textString,
								true, getMeasuredWidth() - leftInset, null);
						textString = textString.substring(0, max - 4);
						textString += "...";
					} else
						textString = "...";
				}

				textWidth = textView.getPaint().measureText(textString);

				if (alignment.equals("l")) {
					textX = leftInset;
				} else if (alignment.equals("r")) {
					textX = getMeasuredWidth() - textWidth - leftInset;
				} else {
					// Centers the text within the width after leftInset, then shifts it right by
					// leftInset: width 200, inset 10 and text 80 give 55 + 10 = 65.
					textX = (getMeasuredWidth() - leftInset - textWidth) / 2
							+ leftInset;
				}

				canvas.drawText(textString, textX, textY, textView.getPaint());
				textY += heightText;
			}
		} else {
			if (alignment.equals("l")) {
				textX = leftInset;
			} else if (alignment.equals("r")) {
				textX = getMeasuredWidth() - textWidth - leftInset;
			} else {
				textX = (getMeasuredWidth() - leftInset - textWidth) / 2
						+ leftInset;
			}

			canvas.drawText(textLabel.replace("\r\n", "").replace("\n", ""), textX, textY, textView.getPaint());
		}

	}

	public ImageViewWithText(Context context) {
		super(context);
		setupView(context);
	}

	public ImageViewWithText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}

	public ImageViewWithText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView(context);

	}

	private void setupView(Context context) {

		textView = new TextViewCustomFont(context);
		RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		textView.setLayoutParams(textLayoutParams);
		textBackgroundColor = new Paint();
		textBackgroundColor.setStyle(Paint.Style.FILL);
		textBackgroundColor.setAntiAlias(true);
		backgroundColor = 0;

	}

	/**
	 * With fnl "yes", the lines of the text that textView holds are counted, so the text is set
	 * first. Any positive count forces line-by-line drawing.
	 */
	public void setup(String alignment, String fnl, int leftInset, int topInset,
			int rows) {

		this.alignment = alignment;
		this.leftInset = leftInset;
		this.topInset = topInset;
		this.rows = rows;

		forceNewLines = 0;
		textLabel = textView.getText().toString();
		if (fnl.equals("yes"))
			if (textLabel.contains("\r\n") || textLabel.contains("\n")) {
				if (textLabel.contains("\r\n")) {
					// StringTokenizer treats each character here as a delimiter and merges runs of
					// them. For a\r\nb this pass counts 1 and the \n pass below counts 1 more,
					// giving 2. Blank lines add nothing.
					StringTokenizer st = new StringTokenizer(textLabel, "\r\n");
					forceNewLines += st.countTokens() - 1;
				}
				if (textLabel.contains("\n")) {
					StringTokenizer st = new StringTokenizer(textLabel, "\n");
					forceNewLines += st.countTokens() - 1;
				}
			}

	}
}
