package com.minevel.Views;

import android.view.MotionEvent;
import android.webkit.WebView;

import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Main.MainActivity;

/**
 * WebView of the web screen. Inside a widget, a drag that the page can still scroll flags the
 * outermost widget's scroll view, as ListViewWidget does for lists.
 */
public class WebViewCustom extends WebView
{
	private WidgetViewController widgetParent = null;
	private boolean touched;
	private float touchedY;

	public WebViewCustom(MainActivity activity, WidgetViewController mWidgetParent)
	{
		super(activity);

		widgetParent = mWidgetParent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (widgetParent != null)
		{
			if (ev.getAction() == MotionEvent.ACTION_DOWN)
			{
				touched = true;
				touchedY = ev.getY();
			}
			else if (touched && ev.getY() != touchedY)
			{
				// Dragging down scrolls the page up, dragging up scrolls it down. Only the first
				// movement after ACTION_DOWN is checked.
				if (canScrollVertically(ev.getY() > touchedY ? -1 : 1))
				{
					WidgetViewController finalWidget = widgetParent;
					while (finalWidget.widgetParent != null)
						finalWidget = finalWidget.widgetParent;

					if (finalWidget.scrollView != null)
						finalWidget.scrollView.shouldDispatch = true;
					else if (finalWidget.hScrollView != null)
						finalWidget.hScrollView.shouldDispatch = true;
				}
				touched = false;
			}
		}

		return super.onTouchEvent(ev);
	}
}
