/*
 * Shows sixteen color buttons and returns the chosen one to the activity that started it. Every
 * button shares one click listener, which puts the clicked button's tag text in the
 * "COLOR_PICKER_RESULT" extra, sets RESULT_OK and finishes. onPause also finishes, so any
 * interruption closes the picker without a result.
 */
package com.jaldalio.ben.safenotes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.view.WindowCompat;

public class ColorPicker extends Activity {
    /**
     * Bound in onCreate and used there only to attach the shared listener.
     */
    Button colorButton1;
    Button colorButton2;
    Button colorButton3;
    Button colorButton4;
    Button colorButton5;
    Button colorButton6;
    Button colorButton7;
    Button colorButton8;
    Button colorButton9;
    Button colorButton10;
    Button colorButton11;
    Button colorButton12;
    Button colorButton13;
    Button colorButton14;
    Button colorButton15;
    Button colorButton16;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.jaldalio.ben.safenotes.R.layout.activity_color_picker);
        // Lets the layout draw edge to edge behind the status and navigation bars instead of being
        // inset by them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Each id must exist in activity_color_picker as a Button; otherwise the cast or the
        // setOnClickListener call below fails.
        colorButton1 = (Button) findViewById(com.jaldalio.ben.safenotes.R.id.colorButton1);
        colorButton2 = (Button) findViewById(com.jaldalio.ben.safenotes.R.id.colorButton2);
        colorButton3 = (Button) findViewById(com.jaldalio.ben.safenotes.R.id.colorButton3);
        colorButton4 = (Button) findViewById(com.jaldalio.ben.safenotes.R.id.colorButton4);
        colorButton5 = (Button) findViewById(com.jaldalio.ben.safenotes.R.id.colorButton5);
        colorButton6 = (Button) findViewById(com.jaldalio.ben.safenotes.R.id.colorButton6);
        colorButton7 = (Button) findViewById(com.jaldalio.ben.safenotes.R.id.colorButton7);
        colorButton8 = (Button) findViewById(com.jaldalio.ben.safenotes.R.id.colorButton8);
        colorButton9 = (Button) findViewById(com.jaldalio.ben.safenotes.R.id.colorButton9);

        colorButton10 = (Button) findViewById(com.jaldalio.ben.safenotes.R.id.colorButton10);
        colorButton11 = (Button) findViewById(com.jaldalio.ben.safenotes.R.id.colorButton11);
        colorButton12 = (Button) findViewById(com.jaldalio.ben.safenotes.R.id.colorButton12);
        colorButton13 = (Button) findViewById(com.jaldalio.ben.safenotes.R.id.colorButton13);
        colorButton14 = (Button) findViewById(com.jaldalio.ben.safenotes.R.id.colorButton14);
        colorButton15 = (Button) findViewById(com.jaldalio.ben.safenotes.R.id.colorButton15);
        colorButton16 = (Button) findViewById(com.jaldalio.ben.safenotes.R.id.colorButton16);

        //build events for all buttons
        colorButton1.setOnClickListener(colorClickListener);
        colorButton2.setOnClickListener(colorClickListener);
        colorButton3.setOnClickListener(colorClickListener);
        colorButton4.setOnClickListener(colorClickListener);
        colorButton5.setOnClickListener(colorClickListener);
        colorButton6.setOnClickListener(colorClickListener);
        colorButton7.setOnClickListener(colorClickListener);
        colorButton8.setOnClickListener(colorClickListener);
        colorButton9.setOnClickListener(colorClickListener);
        colorButton10.setOnClickListener(colorClickListener);
        colorButton11.setOnClickListener(colorClickListener);
        colorButton12.setOnClickListener(colorClickListener);
        colorButton13.setOnClickListener(colorClickListener);
        colorButton14.setOnClickListener(colorClickListener);
        colorButton15.setOnClickListener(colorClickListener);
        colorButton16.setOnClickListener(colorClickListener);
    }

    /**
     * One listener serves all sixteen buttons and tells them apart by the view it is passed, not
     * by field.
     */
    View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent output = new Intent();
            // The tag set on each button in the layout is the result, so every button needs a
            // non-null tag; its toString() text is what the caller receives.
            output.putExtra("COLOR_PICKER_RESULT", v.getTag().toString());
            // The result is set before finish() so that it is delivered as the activity closes.
            setResult(RESULT_OK, output);
            finish();
        }
    };

    @Override
    public void onPause()
    {
        super.onPause();
        // Because the picker finishes on pause, leaving the screen or covering it with another
        // window closes it. The caller then gets RESULT_CANCELED with no data unless a color was
        // clicked first.
        finish();
    }
}
