/*
 * Shows a row of page dots with one marked as the current page. Each dot is either a bitmap loaded
 * by name or, when no name is given, an oval drawable: half-transparent white for ordinary dots
 * and opaque white for the selected one. addPages rebuilds every dot from the remembered
 * selection. changePage moves the mark, or, before any dots exist, only stores the index for the
 * next rebuild.
 */
package com.minevel.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;

public class PageControl extends LinearLayout {

	private MainActivity mainActivity;

	private ShapeDrawable shape;
	private ShapeDrawable selectedShape;
	/**
	 * Index of the marked dot. It persists across addPages calls, which clamp it to the new dot
	 * count.
	 */
	private int selectedPage = 0;
	private Bitmap image;
	private Bitmap selectedImage;
	
	
	public PageControl(Context context) 
	{
		super(context);
	}

	public PageControl(MainActivity mainActivity, String imageName, String selectedImageName)
	{		
		super(mainActivity); 
		
		this.mainActivity = mainActivity;
		
		RelativeLayout.LayoutParams appRL=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		
		this.setGravity(Gravity.CENTER);
        this.setLayoutParams(appRL);
		
        // Given a name, shape stays null and plain dots use the bitmap; without a name, the oval
        // is built instead.
        if (imageName != null)
        	image = ImageUtilities.imageNamed(new ImageManager.ImageRequest(imageName));
        else
        {
        	
			shape = new ShapeDrawable(new OvalShape());
			shape.getPaint().setColor(Color.argb(128, 255, 255, 255));

        }
        
        if (selectedImageName !=null)        
        	selectedImage = ImageUtilities.imageNamed(new ImageManager.ImageRequest(selectedImageName));
        else
        {
			selectedShape = new ShapeDrawable(new OvalShape());
			selectedShape.getPaint().setColor(Color.WHITE);
        }	        

	}

	/**
	 * Rebuilds every dot. selectedPage is kept, so the selection survives a rebuild; with fewer
	 * dots than that, the last dot is selected.
	 */
	public void addPages(int pages)
	{
		removeAllViews();
		// With selectedPage 4 and 3 pages, min(4, 2) selects dot 2; with 0 pages the index becomes
		// 0.
		selectedPage = Math.min(selectedPage, Math.max(pages - 1, 0));
		
		for (int i=0; i < pages; i++)
		{
			ImageView point = new ImageView(mainActivity);

			// Each dot is 8 by 8 units with 5 units of margin on either side, all scaled through
			// getIntegerRatio.
			LinearLayout.LayoutParams appRL=new LinearLayout.LayoutParams(
					GenericViewController.getIntegerRatio(8),
					GenericViewController.getIntegerRatio(8));

			appRL.setMargins(GenericViewController.getIntegerRatio(5), 0, GenericViewController.getIntegerRatio(5), 0);
			point.setLayoutParams(appRL);
			
			if (selectedPage != -1 && selectedPage == i)
			{
				if (selectedShape == null)
					point.setImageBitmap(selectedImage);
				else
					point.setBackgroundDrawable(selectedShape);
			}
			else
			{
				if (shape == null)
					point.setImageBitmap(image);
				else
					point.setBackgroundDrawable(shape);
			}
				
			addView(point);
		}

	}
	
	public void changePage(int page)
	{
		
		// Ignores -1 and, once dots exist, any index past the last dot.
		if (page == -1 || getChildCount() > 0 && page > getChildCount() - 1)
			return;
		
		if (getChildCount() == 0)
		{
			selectedPage = page;
			return;
		}
		
		// The old dot is reset before selectedPage moves. Both the bitmap and the background are
		// set, so a dot loses the selected mark whichever property carried it.
		((ImageView)getChildAt(selectedPage)).setImageBitmap(shape == null ? image : null);
		((ImageView)getChildAt(selectedPage)).setBackgroundDrawable(shape);
		
		selectedPage = page;
		
		((ImageView)getChildAt(selectedPage)).setImageBitmap(selectedShape == null ? selectedImage : null);
		((ImageView)getChildAt(selectedPage)).setBackgroundDrawable(selectedShape);
	}
}
