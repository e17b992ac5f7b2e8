// Stand-in for the game engine's activity (the SDL and Python game runtime), which is not part
// of this project: it only shows that the game would run here.
package org.seldalix.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PythonSDLActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("The game runs here.");
        setContentView(text);
    }
}
