// Stand-in for Google Play services, which can't be had here: a Google+ person, read from a
// Google account of stubs/accounts.json (id, given_name, family_name, image).
package com.google.android.gms.plus.model.people;

public class Person {
    private String mId;
    private Name mName;
    private Image mImage;

    public static class Name {
        private String mGivenName;
        private String mFamilyName;

        Name(String givenName, String familyName) {
            mGivenName = givenName;
            mFamilyName = familyName;
        }

        public String getGivenName() {
            return mGivenName;
        }

        public String getFamilyName() {
            return mFamilyName;
        }
    }

    public static class Image {
        private String mUrl;

        Image(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }
    }

    public Person(String id, String givenName, String familyName, String imageUrl) {
        mId = id;
        mName = new Name(givenName, familyName);
        mImage = new Image(imageUrl);
    }

    public String getId() {
        return mId;
    }

    public Name getName() {
        return mName;
    }

    public Image getImage() {
        return mImage;
    }
}
