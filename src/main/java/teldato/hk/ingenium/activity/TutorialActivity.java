/*
 * Shows a tutorial image chosen by the "tutoType" intent extra and closes on a tap. The drawable
 * name is built from that number.
 */
package teldato.hk.ingenium.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import teldato.hk.ingenium.R;

public class TutorialActivity extends Activity {

    ImageView tutoImg;
    int num;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        tutoImg = (ImageView) findViewById(R.id.tutorial_image);

        num = getIntent().getIntExtra("tutoType", -1);
        // Without the extra nothing is loaded and no tap listener is set.
        if(num != -1){
            String name = "tutorial" + num;
            // For tutoType 2 this looks up the drawable "tutorial2"; getIdentifier returns 0 if no
            // such drawable exists.
            int id = getResources().getIdentifier(name, "drawable", getPackageName());
            tutoImg.setImageResource(id);
            tutoImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

        }

    }



}
