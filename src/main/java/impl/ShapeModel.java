/*
 * Loads the shape's vertex coordinates from the raw shape resource into one flat array.
 */
package impl;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralnevio.facesdk.R;

import java.util.Locale;
import java.util.Scanner;

/**
 * The head that the liveness screen shows: a low four-sided pyramid, apex toward the viewer.
 */
public final class ShapeModel {
    /**
     * x, y, z of the 12 vertices of its 4 triangles.
     */
    public final float[] vertices = new float[36];

    public ShapeModel(@NonNull Context context) {
        // Locale.US makes '.' the decimal separator on any device; fewer than 36 numbers makes
        // nextFloat throw.
        Scanner scanner = new Scanner(context.getResources().openRawResource(R.raw.shape)).useLocale(Locale.US);
        // Vertex k sits at floats 3k..3k+2 and triangle t at 9t..9t+8, so triangle 2 starts at
        // index 18.
        for (int i = 0; i < vertices.length; i++)
            vertices[i] = scanner.nextFloat();
    }
}
