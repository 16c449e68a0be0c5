package br.com.alratec.octopus.backend;

/** States, cities, publishing and the profile settings (PublishFragment, PublishListFragment, SettingsFragment). */
public class PublishApi {

    private final Backend mBackend;

    public PublishApi(Backend backend) {
        mBackend = backend;
    }
}
