/*
 * Adds a caption to the image-and-title rows: the base class inflates or reuses the row and fills
 * icon and title, then getView sets R.id.summary from the item's caption.
 */
package br.com.alratec.octopus.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import br.com.alratec.octopus.ListItem;
import br.com.alratec.octopus.R;

import java.util.List;

import org.holoeverywhere.widget.TextView;

/**
 * @description Lista de itens com imagem, rótulo e legenda. A linha tem R.id.icon,
 * R.id.title e R.id.summary.
 */
public class ImageCaptionItemAdapter extends ImageItemAdapter {

    public ImageCaptionItemAdapter(Context context, List<ListItem> items) {
        super(context, items);
        // Replaces the layout the base constructor set, so the row layout used here must contain
        // R.id.summary as well.
        setLayoutId(R.layout.list_item_image_caption);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        ((TextView) v.findViewById(R.id.summary)).setText(getItem(position).getCaption());
        return v;
    }
}
