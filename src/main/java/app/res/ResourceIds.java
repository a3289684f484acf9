package app.res;

/**
 * Resource id of the alert sound.
 */
public abstract class ResourceIds {
    /**
     * This id becomes the path segment of the alert sound URI. An already created channel keeps
     * its old sound.
     */
    public static int alertSoundRes = 2131558400;
}
