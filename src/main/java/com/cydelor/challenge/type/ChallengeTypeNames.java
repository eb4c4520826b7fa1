package com.cydelor.challenge.type;

/**
 * Maps a challenge type code to its name, for statistics
 */
public class ChallengeTypeNames {
    public static String typeName(int type) {
        switch (type) {
            case 1:
                return "dating";
            case 2:
                return "game";
            case 3:
                return "ring";
            case 4:
                return "penfriend";
            default:
                return "dating";
        }
    }
}
