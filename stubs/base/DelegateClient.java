package base;

/** Stand-in for the browser's delegation library: the packages allowed to call the service. */
public interface DelegateClient {
    void register(PackageToken token);

    boolean isRegistered(PackageToken token);
}
