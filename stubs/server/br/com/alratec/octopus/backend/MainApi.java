package br.com.alratec.octopus.backend;

/** The main screen and side menu: current place, devices for push, feedback (MainActivity, MenuFragment, FeedbackFragment). */
public class MainApi {

    private final Backend mBackend;

    public MainApi(Backend backend) {
        mBackend = backend;
    }
}
