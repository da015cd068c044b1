// Stand-in for the Android Billing Library's net.robotmedia.billing.BillingController (a billing
// service). It answers unpaid: billing and subscriptions are supported, every purchase or
// subscription request ends with RESULT_ITEM_UNAVAILABLE and no purchase state change, and a
// restore finds no purchase. It sends nothing.
package net.robotmedia.billing;

import android.content.Context;

import net.robotmedia.billing.helper.AbstractBillingObserver;

import java.util.ArrayList;

/**
 * The in-app billing service.
 */
public class BillingController
{
	private static final ArrayList<AbstractBillingObserver> observers = new ArrayList<AbstractBillingObserver>();

	/** Tells observer of the service's answers. */
	public static void registerObserver(AbstractBillingObserver observer)
	{
		observers.add(observer);
	}

	/** Stops telling observer. */
	public static void unregisterObserver(AbstractBillingObserver observer)
	{
		observers.remove(observer);
	}

	/** Answers onBillingChecked(true). */
	public static void checkBillingSupported(Context context)
	{
		for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers))
		{
			observer.onBillingChecked(true);
		}
	}

	/** Answers onSubscriptionChecked(true). */
	public static void checkSubscriptionSupported(Context context)
	{
		for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers))
		{
			observer.onSubscriptionChecked(true);
		}
	}

	/** Requests a purchase of itemId: it ends unpaid. */
	public static void requestPurchase(Context context, String itemId, boolean confirm, String developerPayload)
	{
		unpaid(itemId);
	}

	/** Requests a subscription to itemId: it ends unpaid. */
	public static void requestSubscription(Context context, String itemId, boolean confirm, String developerPayload)
	{
		unpaid(itemId);
	}

	/** Confirms the notified purchases; there are none. */
	public static void confirmPurchases(Context context)
	{
	}

	/** Restores past transactions: none, so only onTransactionsRestored. */
	public static void restoreTransactions(Context context)
	{
		for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers))
		{
			observer.onTransactionsRestored();
		}
	}

	private static void unpaid(String itemId)
	{
		for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers))
		{
			observer.onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_ITEM_UNAVAILABLE);
		}
	}
}
