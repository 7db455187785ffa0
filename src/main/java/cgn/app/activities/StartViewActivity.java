/*
 * Splash screen that shows the splash layout and plays a gong sound, then opens TabActivity.
 * Either the gong finishing or a tap on the screen triggers switchToMain. isFinishing makes sure
 * TabActivity starts only once, whichever trigger comes first. onDestroy releases the player.
 */
package cgn.app.activities;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.AppCompatActivity;

import cgn.app.R;
import cgn.app.TabActivity;

public class StartViewActivity extends AppCompatActivity{
    MediaPlayer mMediaPlayer = null;

    @Override
    protected void onCreate( Bundle savedInstanceState ){
        EdgeToEdge.enable(this, SystemBarStyle.light( Color.TRANSPARENT, Color.TRANSPARENT),
                SystemBarStyle.light( Color.TRANSPARENT, Color.TRANSPARENT));
        setSupportActionBar(null);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        mMediaPlayer = MediaPlayer.create(this, R.raw.gong);

        mMediaPlayer.start();
        
        // When the gong finishes, the main screen opens; a tap can open it earlier, and whichever
        // comes first starts it.
        mMediaPlayer.setOnCompletionListener( ( mp ) -> {
            switchToMain();
            mMediaPlayer.stop();
        });
    }
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Frees the player's native resources; the field is then nulled so the released player is
        // not used again.
        mMediaPlayer.release();
        mMediaPlayer = null;
    }
 
    public void switchToMain(){
        // The second trigger arrives after finish() and returns here, so TabActivity is not
        // started twice.
        if (isFinishing()) return;
        startActivity( new Intent( this, TabActivity.class ));
        finish();
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ){
        switch( event.getAction() ){
            case MotionEvent.ACTION_DOWN:
                // Claiming ACTION_DOWN keeps this activity receiving the gesture, so that the
                // matching ACTION_UP arrives.
                return true;
            case MotionEvent.ACTION_UP:{
                switchToMain();
                return true;
            }
        }
        // Other actions, such as move or cancel, are left unhandled.
        return false;
    }
}
