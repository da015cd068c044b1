package com.minevel.Views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;

import net.robotmedia.billing.BillingController;

import java.util.ArrayList;

/**
 * The store window of sswt_i_d_t_: shows the product that the waiting store action needs (title,
 * image, description) and buys it through the billing service, or drops the action on cancel.
 */
public class StoreWindow {

	private final MainActivity activity;
	private final ArrayList<String> args;

	/**
	 * @param activity the screen's activity
	 * @param args title, image, description and purchase type (2 and 4 are subscriptions)
	 */
	public StoreWindow(MainActivity activity, ArrayList<String> args) {
		this.activity = activity;
		this.args = args;
	}

	/**
	 * Shows the window.
	 */
	public void show() {
		AlertDialog dialog = UtilitiesClass.generateAlertDialog(activity);
		dialog.setTitle(GenericViewController.localizedString(args.get(0)));
		dialog.setMessage(GenericViewController.localizedString(args.get(2)));
		if (!args.get(1).equals("")) {
			ImageView image = new ImageView(activity);
			ImageManager.getInstance().getImage(new ImageManager.ImageRequest(args.get(1), image));
			dialog.setView(image);
		}
		int type = Integer.parseInt(args.get(3));
		final boolean subscription = type == 2 || type == 4;

		dialog.setButton(AlertDialog.BUTTON_POSITIVE, GenericViewController.localizedString("Buy"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// With no action waiting there is nothing to buy.
				if (GlobalSettings.storeAction == null) return;
				if (subscription && GlobalSettings.subscriptionBillingEnabled) {
					BillingController.requestSubscription(activity, GlobalSettings.storeAction.product, true, null);
				} else if (!subscription) {
					BillingController.requestPurchase(activity, GlobalSettings.storeAction.product, true, null);
				}
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, GenericViewController.localizedString("Cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				GlobalSettings.storeAction = null;
			}
		});
		dialog.show();
	}
}
