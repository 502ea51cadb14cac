package app.resources;

/**
 * Holds a set of resource identifiers.
 */
public abstract class ResourceIdsPrimary {

    /**
     * The values are distinct and ascend in declaration order. The fields are static but not
     * final, so any code may reassign them, and a reader then sees the current value instead of
     * the one written here.
     */
    public static int resIdA = 2131034112;
    public static int resIdB = 2131034120;
    public static int resIdC = 2131034155;
    public static int resIdD = 2131034162;
    public static int resIdE = 2131034166;
    public static int resIdF = 2131034168;
    public static int resIdG = 2131034172;
    public static int resIdH = 2131034173;
    public static int resIdI = 2131034175;
    public static int resIdJ = 2131034181;
    public static int resIdK = 2131034184;
    public static int resIdL = 2131034185;
    public static int resIdM = 2131034186;
    public static int resIdN = 2131034188;
    public static int resIdO = 2131034194;
    public static int resIdP = 2131034196;
    public static int resIdQ = 2131034198;
    public static int resIdR = 2131034199;
    public static int resIdS = 2131034203;
    public static int resIdT = 2131034205;
    public static int resIdU = 2131034206;
    public static int resIdV = 2131034207;
    public static int resIdW = 2131034208;
    public static int resIdX = 2131034221;
    public static int resIdY = 2131034223;
    public static int resIdZ = 2131034225;
}
