// Stand-in for the game module the router opens at "chat/game": no game engine here; it shows which game, room and friend it was opened for.
package com.cydelor.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

@com.cam001.selfie.route.Activity(path = "chat/game")
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Game " + getIntent().getStringExtra("gameType") + "\nroom " + getIntent().getStringExtra("roomId")
                + "\nwith " + getIntent().getStringExtra("friendUid"));
        setContentView(text);
    }
}
