// Stand-in for the Android Billing Library's net.robotmedia.billing.BillingRequest: its response
// codes.
package net.robotmedia.billing;

/**
 * A request to the billing service.
 */
public class BillingRequest
{
	/** How the billing service answered a request. */
	public enum ResponseCode
	{
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}
}
