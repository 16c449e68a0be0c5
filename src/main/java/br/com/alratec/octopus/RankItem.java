package br.com.alratec.octopus;

/**
 * @description Item do ranking: um ListItem com local, posição e pontos
 */
public class RankItem extends ListItem {

    private String mLocation;
    private int mPosition;
    private int mPoint;

    /**
     * @param type o tipo do item (ex.: "user"), guardado como extra
     */
    public RankItem(long id, int image, String imageUrl, String label, String caption,
            String location, int position, int point, String type) {
        super(id, image, imageUrl, label, caption, 0, type);
        mLocation = location;
        mPosition = position;
        mPoint = point;
    }

    public String getLocation() {
        return mLocation;
    }

    public int getPosition() {
        return mPosition;
    }

    public int getPoint() {
        return mPoint;
    }
}
