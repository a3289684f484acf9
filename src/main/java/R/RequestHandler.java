/*
 * Contract for handlers of the browser's extra commands, given the context, the method name, its
 * arguments and a callback to the browser.
 */
package R;

import android.content.Context;
import android.os.Bundle;

import androidx.browser.trusted.TrustedWebActivityCallbackRemote;

/** Answers an extra command; the returned Bundle's boolean "success" is true when it answered. */
public interface RequestHandler {
    Bundle handle(Context context, String method, Bundle args,
            TrustedWebActivityCallbackRemote callback);
}
