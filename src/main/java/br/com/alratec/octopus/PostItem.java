/*
 * Holds one post of a place, or one comment of a post, for the lists. The constructor sets the
 * fields that every item has. The place name and both image URLs stay null until their setters are
 * called. The like state and the like count can change after creation, so a shown item can be
 * updated in place.
 */
package br.com.alratec.octopus;

import java.util.Date;

/**
 * @description Um post de um local, ou um comentário de um post
 */
public class PostItem {

    private long mId;
    private long mPlaceId;
    private long mProfileId;
    private String mName;
    private String mUserPhotoUrl;
    private String mContent;
    private int mScore;
    private Date mDate;
    /**
     * Counters as given at construction; only the like count has a setter.
     */
    private int mTotalComments;
    private int mTotalLikes;
    /**
     * Like state; changing it does not touch mTotalLikes, so callers must update both.
     */
    private boolean mLiked;
    private String mPlaceName;
    /**
     * The thumbnail and full-size URLs are set separately and are not checked against each other.
     */
    private String mPosterImageUrl;
    private String mImageUrl;

    public PostItem(long id, long placeId, long profileId, String name, String userPhotoUrl,
            String content, int score, Date date, int totalComments, int totalLikes, boolean liked) {
        mId = id;
        mPlaceId = placeId;
        mProfileId = profileId;
        mName = name;
        mUserPhotoUrl = userPhotoUrl;
        mContent = content;
        mScore = score;
        mDate = date;
        mTotalComments = totalComments;
        mTotalLikes = totalLikes;
        mLiked = liked;
    }

    public long getId() {
        return mId;
    }

    public long getPlaceId() {
        return mPlaceId;
    }

    public long getProfileId() {
        return mProfileId;
    }

    public String getName() {
        return mName;
    }

    public String getUserPhotoUrl() {
        return mUserPhotoUrl;
    }

    public String getContent() {
        return mContent;
    }

    public int getScore() {
        return mScore;
    }

    public Date getDate() {
        return mDate;
    }

    public int getTotalComments() {
        return mTotalComments;
    }

    public int getTotalLikes() {
        return mTotalLikes;
    }

    public void setTotalLikes(int totalLikes) {
        mTotalLikes = totalLikes;
    }

    public boolean isLiked() {
        return mLiked;
    }

    public void setLiked(boolean liked) {
        mLiked = liked;
    }

    public String getPlaceName() {
        return mPlaceName;
    }

    public void setPlaceName(String placeName) {
        mPlaceName = placeName;
    }

    /**
     * @description A miniatura da imagem do post, ou null quando o post não tem imagem
     */
    public String getPosterImageUrl() {
        return mPosterImageUrl;
    }

    public void setPosterImageUrl(String posterImageUrl) {
        mPosterImageUrl = posterImageUrl;
    }

    /**
     * @description A imagem do post no tamanho original
     */
    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }
}
