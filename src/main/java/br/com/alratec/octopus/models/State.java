/*
 * Loads a JSON asset into State objects in file order: the asset is an array of objects, each with
 * a name and a cities array of objects that have a name. A State keeps its name private and gives
 * it only through toString.
 */
package br.com.alratec.octopus.models;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description Um estado e suas cidades, lidos de assets/states.json
 */
public class State {

    private String mName;

    /**
     * @description Os nomes das cidades do estado
     */
    public List<String> cities = new ArrayList<String>();

    private State(String name) {
        mName = name;
    }

    /**
     * @return os estados na ordem do arquivo
     */
    public static List<State> list(Context context) throws IOException, JSONException {
        InputStream in = context.getAssets().open("states.json");
        // The \\A delimiter matches only at the start of the input, so next() returns the whole
        // stream as one string.
        String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();

        List<State> states = new ArrayList<State>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            State state = new State(object.getString("name"));
            JSONArray cities = object.getJSONArray("cities");
            for (int j = 0; j < cities.length(); j++) {
                // A missing name or cities key throws JSONException, and list returns no states.
                state.cities.add(cities.getJSONObject(j).getString("name"));
            }
            states.add(state);
        }
        return states;
    }

    @Override
    public String toString() {
        return mName;
    }
}
