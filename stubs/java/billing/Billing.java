// Stand-in for the app store's billing service: no purchase can be made here, so every purchase
// answers unpaid. Only a test may mark the full version as paid.
package billing;

import android.app.Activity;
import android.widget.Toast;

public class Billing {

	private static boolean paid;

	/** Asks for the full version; answers whether it is paid. */
	public static boolean purchaseFullVersion(Activity activity) {
		if (!paid) {
			Toast.makeText(activity, "Purchase not completed", Toast.LENGTH_LONG).show();
		}
		return paid;
	}

	/** For tests only. */
	public static void setPaidForTest(boolean value) {
		paid = value;
	}
}
