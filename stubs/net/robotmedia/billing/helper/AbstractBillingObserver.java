// Stand-in for the Android Billing Library's net.robotmedia.billing.helper.AbstractBillingObserver:
// what BillingController tells an activity.
package net.robotmedia.billing.helper;

import android.app.Activity;

import net.robotmedia.billing.BillingRequest;

/**
 * Told of the billing service's answers.
 */
public abstract class AbstractBillingObserver
{
	protected final Activity activity;

	/** An observer for activity. */
	public AbstractBillingObserver(Activity activity)
	{
		this.activity = activity;
	}

	/** Whether in-app billing is supported. */
	public abstract void onBillingChecked(boolean supported);

	/** Whether subscriptions are supported. */
	public abstract void onSubscriptionChecked(boolean supported);

	/** A purchase of itemId changed state; signedData is the signed purchase data. */
	public abstract void onPurchaseStateChangedCustom(String itemId, String signature, String signedData);

	/** The service answered the purchase request for itemId. */
	public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);

	/** Past transactions were restored; the purchases come as purchase state changes. */
	public void onTransactionsRestored()
	{
	}

	/** Past transactions could not be restored. */
	public abstract void onFailedTransactionsRestored();
}
