/*
 * Makes Robolectric's shadow application answer the billing bind intent with the given stub, and
 * makes its package manager resolve that intent to a matching service entry, so code that first
 * looks the service up and then binds it receives the stub.
 */
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The device's Play Store on the host: the billing intent PlayBillingService binds resolves to the given store. */
public final class PlayStore {
	public static void bind(IInAppBillingService.Stub store) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName name = new ComponentName("com.android.vending", "InAppBillingService");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, store);
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = name.getPackageName();
		info.serviceInfo.name = name.getClassName();
		// Without this entry a package manager query for the intent would find no service, even
		// though binding it is registered above.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
	}
}
