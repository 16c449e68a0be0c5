package br.com.alratec.octopus.backend;

/** Ranking, recommendations and achievements (RankingFragment, RecommendationsFragment, AchievementsFragment, HomeFragment). */
public class RankingApi {

    private final Backend mBackend;

    public RankingApi(Backend backend) {
        mBackend = backend;
    }
}
