package br.com.alratec.octopus.backend;

/** People: profiles, activities, friendships, Facebook friends (ProfileFragment, FriendsFragment, FacebookFriendsFragment, InvitesFragment). */
public class PeopleApi {

    private final Backend mBackend;

    public PeopleApi(Backend backend) {
        mBackend = backend;
    }
}
