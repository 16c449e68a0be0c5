package br.com.alratec.octopus.backend;

/** Places: nearby, search, check-in, follow, like, place details, posts, comments, online users and place ranking (CheckinFragment, FindPlaceFragment, FollowsFragment, FavoritesFragment, PlaceFragment, PostFragment). */
public class PlacesApi {

    private final Backend mBackend;

    public PlacesApi(Backend backend) {
        mBackend = backend;
    }
}
