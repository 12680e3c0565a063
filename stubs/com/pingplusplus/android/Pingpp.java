// Stand-in for the Ping++ payment SDK (com.pingplusplus.android), which no Maven repository serves.
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Payment. There is no payment channel behind this stand-in, so a payment never goes through:
 * createPayment answers, on the main thread, through the activity's onActivityResult with
 * REQUEST_CODE_PAYMENT, RESULT_OK and the extras "pay_result" = "fail", "error_msg" and
 * "extra_msg".
 */
public class Pingpp {

    /** The request code the payment result comes back with. */
    public static final int REQUEST_CODE_PAYMENT = 1;

    public static void createPayment(final Activity activity, String charge) {
        // charge is never read; Ping++'s createPayment starts its payment activity for the channel
        // the charge names.
        final Intent data = new Intent();
        data.putExtra("pay_result", "fail");
        data.putExtra("error_msg", "no_payment_channel");
        data.putExtra("extra_msg", "no payment channel on this device");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    // onActivityResult is protected: the answer is handed to it as Android would
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                            int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, REQUEST_CODE_PAYMENT, Activity.RESULT_OK, data);
                } catch (InvocationTargetException e) {
                    // a failure inside the activity's onActivityResult stays its own
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw (Error) e.getCause();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot answer the payment", e);
                }
            }
        });
    }
}
