package br.com.alratec.octopus.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import br.com.alratec.octopus.ListItem;
import br.com.alratec.octopus.R;

import java.util.List;

import org.holoeverywhere.widget.TextView;

/**
 * @description Lista de itens com imagem, rótulo, legenda e contador. A linha tem R.id.icon,
 * R.id.title, R.id.summary e R.id.count.
 */
public class ImageCaptionCountItemAdapter extends ImageCaptionItemAdapter {

    public ImageCaptionCountItemAdapter(Context context, List<ListItem> items) {
        super(context, items);
        setLayoutId(R.layout.list_item_image_caption_count);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        ((TextView) v.findViewById(R.id.count)).setText(String.valueOf(getItem(position).getCount()));
        return v;
    }
}
