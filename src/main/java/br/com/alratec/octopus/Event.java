package br.com.alratec.octopus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description Evento de uma atividade ou notificação, lido do texto JSON
 * {"type": n, "data": {...}}. Tipos: 1, 2 e 3 post (post_id); 4 check-in (place_id);
 * 5 convite de amizade; 6 amigo (friend_id); 7 recomendação recebida; 8 recomendação
 * (user_id); 9 conquista; 10 aviso (title, message).
 */
public class Event {

    private int mType;
    private JSONObject mData;

    private Event(int type, JSONObject data) {
        mType = type;
        mData = data;
    }

    /**
     * @description Lê o evento; um texto inválido dá o tipo 0, sem dados
     */
    public static Event parse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            return new Event(object.getInt("type"), object.getJSONObject("data"));
        } catch (JSONException e) {
            return new Event(0, new JSONObject());
        }
    }

    public int getType() {
        return mType;
    }

    public JSONObject getData() {
        return mData;
    }
}
