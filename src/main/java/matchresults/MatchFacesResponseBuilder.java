/*
 * Fills one MatchFacesResponse in place through chained setters.
 */
package matchresults;

import errors.MatchFacesError;

import java.util.List;

public final class MatchFacesResponseBuilder {
    private final MatchFacesResponse response = new MatchFacesResponse();

    public MatchFacesResponseBuilder setResults(List<MatchFacesResponse.Pair> results) {
        response.results = results;
        return this;
    }

    public MatchFacesResponseBuilder setError(MatchFacesError error) {
        response.error = error;
        return this;
    }

    /**
     * Returns the same instance each call, so later setters change responses already built.
     */
    public MatchFacesResponse build() {
        return response;
    }
}
