package base;

/** Stand-in for the browser's delegation library: handed in with an extra command. */
public interface RequestCallback {
}
