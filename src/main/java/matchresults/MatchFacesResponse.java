/*
 * A face match result: results is set on success and error on failure, and the other stays null.
 * Fields are filled only through MatchFacesResponseBuilder.
 */
package matchresults;

import androidx.annotation.Nullable;

import errors.MatchFacesError;

import java.util.List;

public final class MatchFacesResponse {
    List<Pair> results;
    MatchFacesError error;

    /**
     * @return a pair for each two images i &lt; j
     */
    public List<Pair> getResults() {
        return results;
    }

    @Nullable
    public MatchFacesError getError() {
        return error;
    }

    public static final class Pair {
        /**
         * Indices into the encoded image list, as the service returned them.
         */
        public final int first;
        public final int second;
        // 0..1
        public final double similarity;

        public Pair(int first, int second, double similarity) {
            this.first = first;
            this.second = second;
            this.similarity = similarity;
        }
    }
}
