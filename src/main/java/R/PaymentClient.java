package R;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import base.DelegateClient;
import base.PackageToken;

/** The packages allowed to call the service, kept so that they last across restarts. */
public class PaymentClient implements DelegateClient {
    private final SharedPreferences prefs;

    public PaymentClient(Context context) {
        prefs = context.getSharedPreferences("delegate_clients", Context.MODE_PRIVATE);
    }

    @Override
    public void register(PackageToken token) {
        // no token: the package is not installed
        if (token == null) return;
        // the stored set must not be changed in place
        Set<String> tokens = new HashSet<>(prefs.getStringSet("tokens", new HashSet<>()));
        tokens.add(token.toString());
        prefs.edit().putStringSet("tokens", tokens).apply();
    }

    @Override
    public boolean isRegistered(PackageToken token) {
        return prefs.getStringSet("tokens", new HashSet<>()).contains(token.toString());
    }
}
