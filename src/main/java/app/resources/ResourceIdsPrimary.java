/*
 * Provides named integer identifiers as public static fields that other code reads by name; the
 * class is abstract, declares no methods and keeps no other state.
 */
package app.resources;

/**
 * Holds a set of resource identifiers.
 */
public abstract class ResourceIdsPrimary {

    /**
     * The fields are not final, so any code may reassign them and later readers see the new value;
     * values rise in the same order as the names, and none repeats.
     */
    public static int audioBitrateInput = 2131034112;
    public static int audioChannelsInput = 2131034120;
    public static int audioRateInput = 2131034155;
    public static int backImage = 2131034162;
    public static int bottomStatusText = 2131034166;
    public static int descriptionInput = 2131034168;
    public static int frameRateInput = 2131034172;
    public static int frameRateText = 2131034173;
    public static int genreInput = 2131034175;
    public static int heightInput = 2131034181;
    public static int mountPointInput = 2131034184;
    public static int nameInput = 2131034185;
    public static int parametersButton = 2131034186;
    public static int passwordInput = 2131034188;
    public static int portInput = 2131034194;
    public static int previewSurface = 2131034196;
    public static int serverButton = 2131034198;
    public static int serverInput = 2131034199;
    public static int startButton = 2131034203;
    public static int statusText = 2131034205;
    public static int streamInfoButton = 2131034206;
    public static int streamLayout = 2131034207;
    public static int topStatusText = 2131034208;
    public static int urlInput = 2131034221;
    public static int videoQualityInput = 2131034223;
    public static int widthInput = 2131034225;
}
