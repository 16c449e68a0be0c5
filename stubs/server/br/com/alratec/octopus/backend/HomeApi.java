package br.com.alratec.octopus.backend;

/** The home feed: online users, friends' and last activities (HomeFragment). */
public class HomeApi {

    private final Backend mBackend;

    public HomeApi(Backend backend) {
        mBackend = backend;
    }
}
