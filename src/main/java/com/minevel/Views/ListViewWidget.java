/*
 * A list that, when nested inside widget controllers, checks the first finger movement after a
 * press. If the list itself can still scroll that way, it flags the scroll view of the outermost
 * controller. It also moves to the end of the list after each size change.
 */
package com.minevel.Views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ListView;

import com.minevel.GenericViews.WidgetViewController;

public class ListViewWidget extends ListView 
{
	private WidgetViewController widgetParent = null;
	private boolean touched;
	private float touchedY;
	
	public ListViewWidget (Context context) 
	{
		super(context);
	}
	
	public ListViewWidget (Context context, WidgetViewController mWidgetParent) 
	{
		super(context);
		
		widgetParent = mWidgetParent;
	}
	
	@Override
    public boolean onInterceptTouchEvent (MotionEvent ev) 
	{
		if (widgetParent != null)
		{
			if (ev.getAction() == MotionEvent.ACTION_DOWN)
			{
				touched = true;
				touchedY = ev.getY();
			}
			else
			{	
				// Only the first movement after a press is judged, because touched is cleared
				// below whether or not the flag was set.
				if (touched && ev.getY() != touchedY)
				{
					// the finger moved while the list can still scroll that way: flag the outermost scroll view
					float delta = ev.getY() - touchedY;
					if ((!(delta > 0) || getChildAt(0).getTop() != 0) && (!(delta < 0) || getHeight() < getChildAt(getChildCount()-1).getBottom()) && isEnabled()) 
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
		}
	    
	    return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld)  
	{
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		
		// Posted so that it runs after the layout pass caused by the resize; selecting at
		// getCount() moves the list to its end.
		post(new Runnable() 
		{ 
			@Override 
            public void run() { 
                    setSelection(getCount()); 
            } 
		});
		
	}
}
