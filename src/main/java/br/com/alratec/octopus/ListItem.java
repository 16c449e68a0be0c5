package br.com.alratec.octopus;

/**
 * @description Item genérico das listas: imagem, rótulo, legenda, contador e um valor extra
 */
public class ListItem {

    private long mId;
    private int mImage;
    private String mImageUrl;
    private String mLabel;
    private String mCaption;
    private int mCount;
    private Object mExtra;

    /**
     * @param id o id do item
     * @param image o drawable mostrado sem URL, ou enquanto a URL carrega
     * @param imageUrl a URL da imagem, ou null
     * @param label o rótulo
     * @param caption a legenda
     * @param count o contador
     * @param extra um valor livre de quem cria o item
     */
    public ListItem(long id, int image, String imageUrl, String label, String caption, int count, Object extra) {
        mId = id;
        mImage = image;
        mImageUrl = imageUrl;
        mLabel = label;
        mCaption = caption;
        mCount = count;
        mExtra = extra;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public int getImage() {
        return mImage;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getCaption() {
        return mCaption;
    }

    public int getCount() {
        return mCount;
    }

    public Object getExtra() {
        return mExtra;
    }

    /**
     * @description O rótulo, que o filtro do ArrayAdapter compara com o texto buscado
     */
    @Override
    public String toString() {
        return mLabel;
    }
}
