/*
 * Shows the image whose URI is the launching intent's data in a single ImageView.
 */
package com.brideto.app.privateFolder.viewer;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.brideto.app.R;

public class ImageViewer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        Uri uri=getIntent().getData();
        ImageView imageView=findViewById(R.id.imageView);
        // setImageURI decodes the image on the main thread.
        imageView.setImageURI(uri);

    }
}
