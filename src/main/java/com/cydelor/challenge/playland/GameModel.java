/*
 * Holds one game entry as a serializable bean and offers a static catalogue of four games keyed by
 * the ids "00" to "03". getGameList builds new entries with name, color and image resources on
 * each call. getGameImag and getGameName map an id to the same drawable and string resources
 * independently, each with a fallback for unknown ids, so the list and both switches repeat the
 * same id-to-resource pairs.
 */
package com.cydelor.challenge.playland;

import com.cydelor.challenge.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GameModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Two-digit string id that the static helpers switch on.
     */
    public String gameId;
    /**
     * gameName, backgroundImageRes and backgroundColor hold Android resource ids, not text or
     * color values, and must be resolved through Resources before display.
     */
    public int gameName;
    public int backgroundImageRes;
    public int backgroundColor;
    public String packageUrl;
    public String gameDes;
    public int version;
    public long packageSize;
    public int percent;
    public int userCount = 0;
    public int preuserCount = 0;
    public boolean showButton = false;
    public int mModelType = 1;

    public GameModel(String gameId){
      this.gameId = gameId;
    }
    /**
     * Leaves gameName and backgroundColor at 0, which is not a valid resource id.
     */
    public GameModel(String gameId, int backgroundImageRes){
        this.gameId = gameId;
        this.backgroundImageRes = backgroundImageRes;
    }


    /**
     * Returns a new ArrayList of new entries on each call, so a caller can change it without
     * affecting later calls.
     */
    public static List<GameModel> getGameList(){
        List<GameModel> gameModelList = new ArrayList<>();
        GameModel gameModelKnife = new GameModel("00");
        gameModelKnife.gameName = R.string.sc_text_game_center_knife_hit;
        gameModelKnife.backgroundColor = R.color.sc_game_background_purple_deep;
        gameModelKnife.backgroundImageRes = R.drawable.sc_image_game_last_knife;
        gameModelList.add(gameModelKnife);

        GameModel gameModelJupitter = new GameModel("01");
        gameModelJupitter.gameName = R.string.sc_text_game_center_eliminate_bricks;
        gameModelJupitter.backgroundImageRes = R.drawable.sc_image_game_brick_elimination;
        gameModelJupitter.backgroundColor = R.color.sc_game_background_red;
        gameModelList.add(gameModelJupitter);

        GameModel gameModelChess = new GameModel("02");
        gameModelChess.gameName = R.string.sc_text_game_center_flying_chess;
        gameModelChess.backgroundImageRes = R.drawable.sc_image_game_flying_chess;
        gameModelChess.backgroundColor = R.color.sc_game_background_yellow;
        gameModelList.add(gameModelChess);

        GameModel gameModelSnake = new GameModel("03");
        gameModelSnake.gameName = R.string.sc_text_game_center_snake_ladder;
        gameModelSnake.backgroundImageRes = R.drawable.sc_image_game_snake_ladder;
        gameModelSnake.backgroundColor = R.color.sc_game_background_blue;
        gameModelList.add(gameModelSnake);

        return gameModelList;
    }

    /**
     * Unknown ids get the fallback drawable; a switch on a null String throws
     * NullPointerException, so gameId must not be null.
     */
    public static int getGameImag(String gameId){
        switch(gameId){
            case "00":  //最后一刀
                return R.drawable.sc_image_game_last_knife;
            case "01":  //消砖块
                return R.drawable.sc_image_game_brick_elimination;
            case "02":  //飞行棋
                return R.drawable.sc_image_game_flying_chess;
            case "03":  //蛇棋
                return R.drawable.sc_image_game_snake_ladder;
        }
        return R.drawable.sc_game_image_coming_soon;
    }

    /**
     * Unknown ids fall back to the name of game "00" rather than to a placeholder; a null gameId
     * throws here as well.
     */
    public static int getGameName(String gameId){
        switch(gameId){
            case "00":  //最后一刀
                return R.string.sc_text_game_center_knife_hit;
            case "01":  //消砖块
                return R.string.sc_text_game_center_eliminate_bricks;
            case "02":  //飞行棋
                return R.string.sc_text_game_center_flying_chess;
            case "03":  //蛇棋
                return R.string.sc_text_game_center_snake_ladder;
        }
        return R.string.sc_text_game_center_knife_hit;
    }


}
