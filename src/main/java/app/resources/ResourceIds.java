/*
 * Declares two fixed integer resource ids, shared as static constants.
 */
package app.resources;

/**
 * Being abstract, this class cannot be instantiated directly.
 */
public abstract class ResourceIds {

    // Android resource ids
    public static final int firstResourceId = 2131887105;
    public static final int secondResourceId = 2131887118;
}
