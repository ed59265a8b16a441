/*
 * Holds the images to compare; the list is stored as given, not copied.
 */
package matchrequests;

import android.graphics.Bitmap;

import java.util.List;

public final class MatchFacesRequest {
    private final List<Bitmap> images;

    public MatchFacesRequest(List<Bitmap> images) {
        this.images = images;
    }

    public List<Bitmap> getImages() {
        return images;
    }
}
