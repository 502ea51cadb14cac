package app.resources;

/**
 * Holds a second set of resource identifiers.
 */
public abstract class ResourceIdsSecondary {

    /**
     * These are static but not final, so any code may reassign them.
     */
    public static int parameters = 2131165185;
    public static int serverSettings = 2131165186;
    public static int streamInfo = 2131165193;
    public static int streaming = 2131165194;
}
