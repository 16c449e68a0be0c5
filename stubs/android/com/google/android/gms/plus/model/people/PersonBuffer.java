// Stand-in for Google Play services, which can't be had here: the people a load gives.
package com.google.android.gms.plus.model.people;

import java.util.List;

public class PersonBuffer {
    private List<Person> mPeople;

    public PersonBuffer(List<Person> people) {
        mPeople = people;
    }

    public Person get(int position) {
        return mPeople.get(position);
    }
}
