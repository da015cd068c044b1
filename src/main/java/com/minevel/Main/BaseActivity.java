/*
 * Keeps a stack of screen controllers inside one activity and moves between them with animated
 * transitions in a single container view. Each method that changes screens updates viewStack, a
 * map from each view's avi to its stack index, and a list of the indices where modal views begin,
 * then swaps the views held in the container. Most transitions put the incoming view beneath the
 * outgoing one at child index 0, animate both, and remove the outgoing child at index 1 once the
 * incoming animation ends. Activity lifecycle calls and the back key are passed on to the top
 * view, and confirming exit on the root screen may end the process.
 */
package com.minevel.Main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.minevel.Animation.FlipAnimation;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.PushNotifications.APCPushNotifications;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.MusicService;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CustomMainView;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseActivity extends FragmentActivity 
{
	/**
	 * Navigation stack of screens; index 0 is the root, which the pop methods never remove, and
	 * the last element is the visible screen.
	 */
	public ArrayList<GenericViewController> viewStack;
	/**
	 * Stack indices at which each open modal begins; the last entry belongs to the innermost
	 * modal, and closing or popping reads and removes it.
	 */
	private ArrayList<Integer> modalStack;
	/**
	 * Maps an avi to its viewStack index; it is created lazily, seeded with the root at 0, and
	 * dropped by clearStack.
	 */
	private HashMap<String, Integer> namePositionOfView;
	
	public boolean catalystMode = false;
	
	/**
	 * Set by onStop so that the next onResume knows the activity came back from being stopped and
	 * not just from a pause.
	 */
	private boolean isStopped = false;
	
	/**
	 * Container that displays the screens; during a transition it holds the incoming view at child
	 * 0 and the outgoing view at child 1.
	 */
	CustomMainView holder = null;
	
	/**
	 * Swaps the container content with no animation and no lifecycle calls; callers resume or stop
	 * the views themselves.
	 */
	public void replaceOldViewWithView(GenericViewController viewToReplaceWith)
	{
		holder.removeAllViews();
		holder.addView(viewToReplaceWith);
	}
	
	/**
	 * Returns the second-to-last stack entry, or null when the stack is null or holds fewer than
	 * two views; called right after an add, it gives the view that was on top before.
	 */
	public GenericViewController findParent()
	{
		if (viewStack != null && viewStack.size() - 2 >= 0)
		{
			return viewStack.get(viewStack.size() - 2);
		} else {
			return null;
		}
	}
	
	/**
	 * Push a new view on to the stack.
	 * @param newView The view to push on to the stack
	 */
	public void push(GenericViewController newView)
	{
		// Lazy seeding reads viewStack.get(0), so the root must already be on the stack or this
		// throws.
		if (namePositionOfView == null)
		{
			namePositionOfView = new HashMap<String, Integer>();
			//seed
			namePositionOfView.put(viewStack.get(0).avi, 0);
		}
		viewStack.add(newView);
		// The index recorded is the new top, e.g. size 3 after the add gives position 2.
		namePositionOfView.put(newView.avi, viewStack.size() - 1);

		// findParent now returns the previous top, which becomes the outgoing side of a forward
		// transition.
		doAnimations(findParent(), newView, true);
	}	
	
	public void clearStack()
	{
		// Empties the shared registry of active views as well as both stacks, so no avi from the
		// old stack is still tracked.
		GlobalSettings.activeViews.clear();
		if (viewStack != null)
		{
			viewStack.clear();
		}
		if (modalStack != null)
		{
			modalStack.clear();
		}		
		// Dropping the map makes the next push, replace or modal rebuild it from whatever is then
		// at index 0.
		namePositionOfView = null;
	}
	
	/**
	 * Replace a view on the stack
	 * @param newView The view to replace the old view with
	 * @param delegateAvi The id of the old view to replace
	 */
	public void replace(GenericViewController newView, String delegateAvi)
	{
		if (namePositionOfView == null)
		{
			namePositionOfView = new HashMap<String, Integer>();
			//seed
			namePositionOfView.put(viewStack.get(0).avi, 0);
		}
		
		GenericViewController oldView = null;
		
		// A known avi removes every view from the top down to that view's position, inclusive;
		// e.g. stack [A,B,C] with replace(D,"B") removes C then B and leaves [A,D].
		if (namePositionOfView.containsKey(delegateAvi))
		{
			int startPosition = namePositionOfView.get(delegateAvi);
			//last remove from viewStack;
			for (int i = viewStack.size() - 1; i >= startPosition; i--)
			{
				oldView = viewStack.remove(i);
				oldView.onStop();
				// A removed modal view drops the innermost modal entry so modalStack keeps
				// matching the views still on the stack.
				if (oldView.isModal)
				{
					modalStack.remove(modalStack.size() - 1);
				}
				String deadAvi = oldView.avi;
				GlobalSettings.activeViews.remove(deadAvi);
				namePositionOfView.remove(deadAvi);
			}
		} else {
			// For an unknown avi, only the current top is replaced.
			oldView = viewStack.remove(viewStack.size() - 1);
			oldView.onStop();
			if (oldView.isModal)
			{
				modalStack.remove(modalStack.size() - 1);
			}
			
			String deadAvi = oldView.avi;
			GlobalSettings.activeViews.remove(deadAvi);
			namePositionOfView.remove(deadAvi);
		}
		
		viewStack.add(newView);
		
		// The new view is recorded under delegateAvi, not under its own avi, so in the example
		// above "B" now maps to position 1.
		namePositionOfView.put(delegateAvi, viewStack.size() - 1);
		
		if (newView.isModal)
		{
			if (modalStack == null)
			{
				modalStack = new ArrayList<Integer>();
			}
			
			// A modal replacement becomes a new modal boundary at its own index.
			modalStack.add(viewStack.size() - 1);
		}
		
		// oldView is the last view removed, i.e. the delegate itself when it was found, and is the
		// outgoing side of the transition.
		doAnimations(oldView, newView, true);
	}
	
	/**
	 * Placing the new view on top of the current view as a modal
	 * @param newView The view to make modal
	 * @param newFragmentAvi The avi of that view
	 */
	public void modal(GenericViewController newView, String newFragmentAvi)
	{
		if (namePositionOfView == null)
		{
			namePositionOfView = new HashMap<String, Integer>();
			//seed
			namePositionOfView.put(viewStack.get(0).avi, 0);
		}
		if (modalStack == null)
		{
			modalStack = new ArrayList<Integer>();
		}
		
		// The modal is recorded both in the name map under the given avi and as a new boundary in
		// modalStack at its stack index.
		viewStack.add(newView);
		
		namePositionOfView.put(newFragmentAvi, viewStack.size() - 1);
		
		modalStack.add(viewStack.size() - 1);
		
		ImageManager.getInstance().ClearPending();
		
		// Added beneath the current screen; the parent stays at child 1 until the slide-in ends.
		holder.addView(newView, 0);
		
		newView.initialize();
		
		Animation topAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
		topAnim.setFillAfter(true);

		topAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				//nothing
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				//nothing
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Runs after the add, so findParent is the screen the modal covers; it is paused
				// with true once it has slid away.
				findParent().onPause(true);

			}
		});
		
		Animation bottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
		bottomAnim.setFillAfter(true);
		bottomAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				//nothing
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				//nothing
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Removal of child 1 (the covered parent) is posted so it runs after the animation
				// callback returns instead of inside it.
				holder.post(new Runnable() {
					
					@Override
					public void run() {
						holder.removeViewAt(1);
						
					}
				});

			}
		});
		
		findParent().setAnimation(topAnim);
		newView.setAnimation(bottomAnim);
		AnimationSet animations = new AnimationSet(true);
		animations.addAnimation(topAnim);
		animations.addAnimation(bottomAnim);
		animations.start();
	}
	/**
	 * Close the current modal view
	 */
	public void closeModal()
	{
		// Removes everything from the top down to the modal's first view; e.g. stack [A,B,M1,M2]
		// with modal entry 2 pauses M2, then animates M1 out and B back in.
		int viewStart = modalStack.get(modalStack.size() - 1);
		for (int i = viewStack.size() - 1; i >= viewStart; i--)
		{
			final GenericViewController currentView = viewStack.remove(i);
			
			//Stop the mini-browsers
			if (currentView.adManager != null)
			{
				currentView.adManager.stop();
			}
			
			String deadAvi = currentView.avi;
			GlobalSettings.activeViews.remove(deadAvi);
			namePositionOfView.remove(deadAvi);
			// Only at the modal's first view is the view beneath it re-shown; views above it were
			// just paused.
			if (i == viewStart)
			{
				//Keep a reference to the view below the modal, it becomes visible again.
				final GenericViewController newView = viewStack.get(i - 1);
				
				ImageManager.getInstance().ClearPending();
				
				// The screen under the modal goes beneath the modal view in the container,
				// mirroring how modal() opened it.
				holder.addView(newView, 0);
				
				Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
				out.setFillAfter(true);
				Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
				in.setFillAfter(true);
				
				in.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						//nothing
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						//nothing						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// The modal view is stopped only after the slide-in finishes; the
						// container child removal and the resume of the revealed view then follow
						// on the next message.
						currentView.onStop();

						holder.post(new Runnable() {
							@Override
							public void run()
							{
								holder.removeViewAt(1);
								newView.onResume();
							}
						});
						
					}
				});
				
				currentView.setAnimation(out);
				newView.setAnimation(in);
				AnimationSet animations = new AnimationSet(true);
				animations.addAnimation(out);
				animations.addAnimation(in);
				animations.start();
			} else {
				// Views stacked above the modal's first view are paused with false and take no
				// part in the animation.
				currentView.onPause(false);
			}
		}
		
		// Runs after the loop, so the boundary is dropped once all of its views are off the stack.
		modalStack.remove(modalStack.size() - 1);
	}
	
	/**
	 * Pop to root.
	 */
	public void poptr()
	{
		// Inside a modal this pops back to the modal's first view; otherwise it pops back to the
		// root at index 0.
		if (modalStack != null && modalStack.size() > 0)
		{
			//the modal capping point from which to pop
			int viewStart = modalStack.get(modalStack.size() - 1);
			// The strict comparison keeps the modal's first view on the stack, e.g. stack
			// [A,M1,X,Y] with entry 1 leaves [A,M1].
			for (int i = viewStack.size() - 1; i > viewStart; i--)
			{
				String deadAvi = viewStack.get(i).avi;
				GlobalSettings.activeViews.remove(deadAvi);
				namePositionOfView.remove(deadAvi);
				// Reached once, at the view directly above the target, which is then shown with
				// replaceOldViewWithView, resumed and has its images restored.
				if (i == viewStart + 1)
				{
					Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
					viewStack.get(i).startAnimation(out);
					
					GenericViewController newView = viewStack.get(i - 1);
					replaceOldViewWithView(newView);
					newView.onResume();
					newView.restoreImages();
				}
				viewStack.remove(i);
			}
			// The top modal entry is removed after the loop.
			modalStack.remove(modalStack.size() - 1);
		} else if (viewStack != null && viewStack.size() > 1) {
			// The loop stops at i > 0, so only the root remains.
			for (int i = viewStack.size() - 1; i > 0; i--)
			{
				//you can never pop the first element (position 0), as it's the root
				String deadAvi = viewStack.get(i).avi;
				GlobalSettings.activeViews.remove(deadAvi);
				namePositionOfView.remove(deadAvi);

				if (i == 1)
				{
					Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
					viewStack.get(i).startAnimation(out);
					
					GenericViewController newView = viewStack.get(i - 1);
					replaceOldViewWithView(newView);
					newView.onResume();
					newView.restoreImages();
				}
				viewStack.remove(i);
			}
		}
	}
	
	/**
	 * Pop to a particular view by its avi
	 * @param toAvi The avi to pop to
	 */
	public void popt_(String toAvi)
	{
		
		// Pops until the view whose avi equals toAvi is on top; in a modal it searches only above
		// the modal's first view.
		if (modalStack != null && modalStack.size() > 0)
		{
			//the modal capping point from which to pop
			int viewStart = modalStack.get(modalStack.size() - 1);
			for (int i = viewStack.size() - 1; i > viewStart; i--)
			{
				// Finding the target returns immediately, so views already popped stay popped and
				// the modal entry is left in place.
				if (viewStack.get(i).avi.equals(toAvi))
				{
					//found it
					return;
				}

				String deadAvi = viewStack.get(i).avi;
				GlobalSettings.activeViews.remove(deadAvi);
				namePositionOfView.remove(deadAvi);
				
				// The view below shows when it is the modal's first view or the one asked for.
				if (i == viewStart + 1 || toAvi.equals(viewStack.get(i - 1).avi))
				{
					Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
					viewStack.get(i).startAnimation(out);
					
					GenericViewController newView = viewStack.get(i - 1);
					replaceOldViewWithView(newView);
					newView.onResume();
					newView.restoreImages();
				}
				viewStack.remove(i);
			}
			// Reached only when toAvi was not above the modal's first view, which leaves that
			// first view on top.
			modalStack.remove(modalStack.size() - 1);
		} else if (viewStack != null && viewStack.size() > 1){
			int posToPopTo = -1;
			
			// Searching from the bottom picks the lowest match when several views share an avi.
			for (int i = 0; i < viewStack.size(); i++)
			{
				if (viewStack.get(i).avi.equals(toAvi))
				{
					posToPopTo = i;
					break;
				}
			}
			
			//Only pop if it was found
			if (posToPopTo != -1)
			{
				// If toAvi is absent, posToPopTo stays -1 and nothing is popped.
				for (int i = viewStack.size() - 1; i > posToPopTo; i--)
				{					
					String deadAvi = viewStack.get(i).avi;
					GlobalSettings.activeViews.remove(deadAvi);
					namePositionOfView.remove(deadAvi);

					if (i == posToPopTo + 1)
					{
						Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
						viewStack.get(i).startAnimation(out);
			
						GenericViewController newView = viewStack.get(i - 1);
						replaceOldViewWithView(newView);
						newView.onResume();
						newView.restoreImages();
					}
					viewStack.remove(i);					
				}
			}
		}
	}

	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The support fragment manager is republished globally on each resume.
		GlobalSettings.fragmentManager = getSupportFragmentManager();		
		GenericViewController lastView = null;
		
		// The top screen is resumed on every activity resume.
		if (viewStack.size() > 0)
		{
			lastView = viewStack.get(viewStack.size() - 1);			
			if (lastView != null)
			{
				lastView.onResume();
			}
		}
		
		// Session resume and reminder reset run only after a full stop, not after a pause alone.
		if (isStopped)
		{
			//Resume the session.
			if (GlobalSettings.currentSession != null)
			{
				GlobalSettings.currentSession.doOnResume();
			}
			
			//Reset the local reminder.
			UtilitiesClass.removeLocalReminder(this);
			// The old local reminder is removed before a new one is scheduled, using the "lrn" and
			// "lrd" values read from the shared parameters.
			UtilitiesClass.addLocalReminder(this, GenericViewController.getVarArrayString(GlobalSettings.shareParams, GlobalSettings.shareParams, "lrn", null), GenericViewController.getVarArrayString(GlobalSettings.shareParams, GlobalSettings.shareParams, "lrd", null));
			
			isStopped = false;
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		GenericViewController lastView = null;
		
		if (viewStack != null && viewStack.size() > 0)
		{
			lastView = viewStack.get(viewStack.size() - 1);			
			if (lastView != null)
			{
				// The top screen is told whether it is modal, using its own isModal flag.
				lastView.onPause(lastView.isModal);
			}
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Marks the stop so onResume can tell a restart from a simple pause, and runs the
		// session's exit action on each stop.
		isStopped = true;		
		if (GlobalSettings.currentSession != null)
		{
			GlobalSettings.currentSession.doxActionOnExit();
		}
		
	}
	
	/**
	 * The endpoint for this activity.
	 */
	@Override
    public void finish()
    {
		// The top screen is stopped after the activity is finished.
		super.finish();
		
		GenericViewController lastView = null;
		if (viewStack != null && viewStack.size() > 0)
		{
			lastView = viewStack.get(viewStack.size() - 1);			
			if (lastView != null)
			{
				lastView.onStop();
			}
		}		
    }
	
	@Override
    public void onBackPressed()
    {
		//Clear out the queued actions
		if (GlobalSettings.queuedActions != null)
		{
			GlobalSettings.queuedActions.clear();
		}
		
		// Back pops only when there is something below the top view and that view allows it;
		// otherwise it tries widget back-stacks or asks to exit.
		if (viewStack != null && viewStack.size() > 1 && viewStack.get(viewStack.size() - 1).allowBack)
		{
			//No more current view.  Switching it.
			GlobalSettings.currentView = null;
			
			final GenericViewController oldView = viewStack.get(viewStack.size() - 1);
			GlobalSettings.activeViews.remove(oldView.avi);
			namePositionOfView.remove(oldView.avi);
			
			//Stop the mini-browsers
			if (oldView.adManager != null)
			{
				oldView.adManager.stop();
			}
			
			// Treated as a modal close only when the top view is flagged modal and its index is
			// recorded as a modal boundary; otherwise it is a normal backward transition.
			if (oldView.isModal && modalStack.indexOf(viewStack.indexOf(oldView)) != -1)
			{
				modalStack.remove(modalStack.size() - 1);
				// Read before viewStack.remove, so this is the view directly under the one
				// leaving.
				final GenericViewController parent = findParent();
				
				ImageManager.getInstance().ClearPending();
				
				// The parent goes beneath the departing modal, which slides out to the bottom
				// while the parent slides in from the top.
				holder.addView(parent, 0);
				Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
				out.setFillAfter(true);
				Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
				in.setFillAfter(true);

				in.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						//nothing						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						//nothing
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						oldView.onStop();
						
						holder.post(new Runnable() {
							@Override
							public void run()
							{
								holder.removeViewAt(1);
							}
						});
						
						// The parent resumes as soon as the slide-in ends, while the container
						// child removal waits for the posted runnable.
						parent.onResume();
					}
				});

				oldView.setAnimation(out);
				parent.setAnimation(in);
				AnimationSet animations = new AnimationSet(true);
				animations.addAnimation(out);
				animations.addAnimation(in);
				animations.start();
			} else {
				final GenericViewController parent = findParent();
				
				// Backward transition; doAnimations takes the animation code from the departing
				// view.
				doAnimations(oldView, parent, false);
			}
			
			// Removed by identity after the transition has been set up, so findParent above still
			// saw it on the stack.
			viewStack.remove(oldView);
		} else {
			//We should close the app on a BACK at the root of the app	
			if (viewStack != null && viewStack.size() == 1 && viewStack.get(0) != null && viewStack.get(0) instanceof WidgetViewController)
			{
				// At the root, a widget controller may hold nested back-stacks; the first one with
				// more than one view pops its top instead of exiting.
				WidgetViewController currentWVC = (WidgetViewController)viewStack.get(0);
				ArrayList<ArrayList<GenericViewController>> backstackViews = currentWVC.backstackViews;
				
				if (backstackViews == null)
				{
					quitApplication();					
				} else {
					for (ArrayList<GenericViewController> possibleBack : backstackViews)
					{					
						if (possibleBack.size() > 1)
						{
							//We're using this stack.
							possibleBack.get(possibleBack.size() - 1).pop(null);
							return;
						}
					}
					
					quitApplication();
				}
			} else {
				quitApplication();
			}
			
		}
    }
	
	private void quitApplication()
	{
		// Builds the exit confirmation; the positive button ends the activity and, unless media is
		// loading or playing outside test mode, stops the music service and kills the process.
		AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(this);
		alertDialog.setMessage(GenericViewController.localizedString("Exit the application?"));
		
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, GenericViewController.localizedString("Yes"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DebugClass.finish();
				
				if (GlobalSettings.currentSession != null)
				{
					GlobalSettings.currentSession.doxActionOnExit();
				}
				
				//Stop analytics.
				UtilitiesClass.stopAnalytics(BaseActivity.this);
				
				//Clean up the pointer to this view.
				GlobalSettings.currentView = null;
				
				//Unregister from push notifications
				if (GlobalSettings.apn || GlobalSettings.testMode)
				{
					APCPushNotifications.stopRegisterAPN(BaseActivity.this);
				}
				
				//Complete the activity to make it non-visible; Android then destroys it
				finish();
				
				//If we're not playing anything (no player left plays nothing either)
				if (GlobalSettings.mediaController == null || GlobalSettings.mediaController.mState != MusicService.State.Loading &&
					GlobalSettings.mediaController.mState != MusicService.State.Playing)
				{						
					//Shut down the service
					if (GlobalSettings.musicServiceIntent != null) 
					{
						stopService(GlobalSettings.musicServiceIntent);
					}

					// Stop the process
					android.os.Process.killProcess(android.os.Process.myPid());

				} else if (GlobalSettings.mediaController.mState == MusicService.State.Loading || 
						   GlobalSettings.mediaController.mState == MusicService.State.Playing) {

					// In test mode the process is ended even while media plays; otherwise the
					// process stays up and only the playback notification is refreshed.
					if (GlobalSettings.testMode)
					{
						if (GlobalSettings.musicServiceIntent != null) 
						{
							stopService(GlobalSettings.musicServiceIntent);
						}
	
						// Stop the process
						android.os.Process.killProcess(android.os.Process.myPid());
					} else {							
						//Update the notification
						GlobalSettings.mediaController.updateNotification(GlobalSettings.mediaController.artist,
													   					  GlobalSettings.mediaController.song,
													   					  GlobalSettings.mediaController.mState.name());
					}
				}
			}
		});
		
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, GenericViewController.localizedString("No"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do Nothing
			}
		});
		// The message and button text views are looked up after show, since the dialog builds its
		// views only then.
		alertDialog.show();
		
		((TextView)alertDialog.findViewById(android.R.id.message)).setTypeface(UtilitiesClass.fontNamed("default"));
		((TextView)alertDialog.findViewById(android.R.id.button1)).setTypeface(UtilitiesClass.fontNamed("default"));
		((TextView)alertDialog.findViewById(android.R.id.button2)).setTypeface(UtilitiesClass.fontNamed("default"));
	}
	
	/**
	 * Runs a transition between two screens; forward uses the incoming view's animation code,
	 * backward the outgoing view's, and lifecycle calls run when the outgoing animation ends.
	 */
	public void doAnimations(final GenericViewController oldView, final GenericViewController newView, final boolean forward)
	{
		// The initial "0" is always overwritten by one of the branches below.
		String animation = "0";
		if (forward)
		{
			animation = newView.lastAnimation;
		} else {
			animation = oldView.lastAnimation;
		}
		Animation out = null;
		Animation in = null;
		// The code must be a decimal integer string, or parseInt throws NumberFormatException;
		// codes outside the listed cases give no animation.
		switch(Integer.parseInt(animation))
		{
			case 0: //slide
				if (forward)
				{
					//new view is coming in from the right
					out = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.slide_out_left);
					in = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.slide_in_right);
				} else {
					//go back
					out = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.slide_out_right);
					in = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.slide_in_left);
					
				}
				
				break;
			case 1: //flip
			case 10:
				if (forward)
				{
					// getWidth and getHeight return ints, so /2 truncates before the float
					// conversion, e.g. width 481 gives a center of 240.0.
					final float centerX = oldView.getWidth() / 2;
					final float centerY = oldView.getHeight() / 2;					
	
					out = new FlipAnimation(0, 90, centerX, centerY);
					in = new FlipAnimation(-90, 0, centerX, centerY);
				} else {
					final float centerX = oldView.getWidth() / 2;
					final float centerY = oldView.getHeight() / 2;					
	
					out = new FlipAnimation(0, -90, centerX, centerY);
					in = new FlipAnimation(90, 0, centerX, centerY);
				}
				//Change the default duration.
				out.setDuration(300);
				out.setInterpolator(new AccelerateInterpolator());

				in.setDuration(300);
				in.setInterpolator(new AccelerateInterpolator());

				break;
			case 2: //flip
			case 20:
				if (forward)
				{
					final float centerX = oldView.getWidth() / 2;
					final float centerY = oldView.getHeight() / 2;					
	
					out = new FlipAnimation(0, -90, centerX, centerY);
					in = new FlipAnimation(90, 0, centerX, centerY);
				} else {
					final float centerX = oldView.getWidth() / 2;
					final float centerY = oldView.getHeight() / 2;					
	
					out = new FlipAnimation(0, 90, centerX, centerY);
					in = new FlipAnimation(-90, 0, centerX, centerY);
				}
				//Change the default duration.
				out.setDuration(300);
				out.setInterpolator(new AccelerateInterpolator());

				in.setDuration(300);
				in.setInterpolator(new AccelerateInterpolator());

				break;
			case 5: //pop
			case 50:
				if (forward)
				{
					out = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.fade_out);
					in = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.pop_in);
				} else {
					out = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.pop_out);
					in = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.fade_in);
				}
				break;
			case 6: //drop down
			case 60:
				if (forward)
				{
					out = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.fade_out);
					in = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.fall_in);
				} else {
					out = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.fall_out);
					in = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.fade_in);
				}
				break;
			case 7: //fade
			case 70:
				if (forward)
				{
					out = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.fade_out);
					in = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.fade_in);
				} else {
					out = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.fade_out);
					in = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.fade_in);
				}
				break;
			case 8: //half turn flip
			case 80:
				if (forward)
				{
					final float centerX = oldView.getWidth() / 2;
					final float centerY = oldView.getHeight() / 2;					

					// The half turn leaves in null; it is filled in below.
					out = new FlipAnimation(0, -180, centerX, centerY);
					
				} else {
					final float centerX = oldView.getWidth() / 2;
					final float centerY = oldView.getHeight() / 2;					
					
					out = new FlipAnimation(-180, 0, centerX, centerY);

				}
				//Change the default duration.
				out.setDuration(300);
				out.setInterpolator(new AccelerateInterpolator());

				break;
			default:
				break;
		}
				
		// Pending image work is cleared before either path changes the container.
		ImageManager.getInstance().ClearPending();
		// A null out animation means an unknown code, which is handled by the direct swap in the
		// else branch.
		if (out != null)
		{
			//Add the new view below the current one; the transition completes the change.
			holder.addView(newView, 0);
			
			if (forward)
			{
				newView.initialize();
			}
			
			out.setFillAfter(true);
			out.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					//nothing						
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					//nothing
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Going back, the departing view is recycled and stopped, the view now beneath
					// the new top gets its images back, and the new top resumes.
					if (!forward)
					{
						oldView.recycleImages();
						
						oldView.onStop();
						
						// newView is still on the stack here, so index minus one is the screen
						// beneath it; at the root this is -1 and skipped.
						int newPosition = viewStack.indexOf(newView) - 1;
						if (newPosition >= 0)
						{
							GenericViewController unhide = viewStack.get(newPosition);
							unhide.restoreImages();
						}
						
						newView.onResume();
					} else {
						// Going forward, images on the view beneath the outgoing one are released;
						// if oldView is the root the index is -1 and nothing is recycled.
						int oldPosition = viewStack.indexOf(oldView) - 1;
						if (oldPosition >= 0)
						{
							//Hide any image that was on previous views, if there is one.
							GenericViewController hide = viewStack.get(oldPosition); 
							hide.recycleImages();
						}

						oldView.onPause(false);
					}					
				}
			});
			
			// An identity scale of 300 ms gives the half-turn case an in animation whose end
			// listener still removes the outgoing child.
			if (in == null)
			{
				in = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f);
				in.setDuration(300);
				in.setInterpolator(new AccelerateInterpolator());				
			}
			
			in.setFillAfter(true);
			in.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					//nothing						
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					//nothing
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Child 1 is the outgoing view; removal is posted so it happens outside the
					// animation callback.
					holder.post(new Runnable() {
						@Override
						public void run()
						{
							holder.removeViewAt(1);
						}
					});
				}
			});
			
			oldView.setAnimation(out);
			newView.setAnimation(in);
			AnimationSet animations = new AnimationSet(true);
			animations.addAnimation(out);
			animations.addAnimation(in);
			animations.start();			
		} else {
			//We're not going to animate.
			if (forward)
			{
				newView.initialize();
			} else {
				oldView.onStop();
				
				newView.onResume();
			}
			// Without animation the container is rebuilt with only the new view.
			holder.removeAllViews();
			holder.addView(newView);
		}		
	}
}
