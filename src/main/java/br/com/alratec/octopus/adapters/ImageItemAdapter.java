/*
 * Turns ListItem objects into ListView rows. Each row is inflated from a layout that subclasses
 * can replace, shows an image from a URL or a drawable resource in R.id.icon, and shows the label
 * in R.id.title. Subclasses call setLayoutId in their constructors and fill their extra fields
 * after super.getView.
 */
package br.com.alratec.octopus.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.alratec.octopus.ListItem;
import br.com.alratec.octopus.R;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.TextView;

/**
 * @description Lista de itens com imagem e rótulo. A linha tem R.id.icon e R.id.title.
 */
public class ImageItemAdapter extends ArrayAdapter<ListItem> {

    /**
     * Constructors run base first, so the last setLayoutId wins: ImageCaptionCountItemAdapter goes
     * list_item_image, then list_item_image_caption, then list_item_image_caption_count.
     */
    private int mLayoutId;

    public ImageItemAdapter(Context context, List<ListItem> items) {
        // Resource 0, because getView inflates rows itself from mLayoutId.
        super(context, 0, items);
        mLayoutId = R.layout.list_item_image;
    }

    /**
     * @description Troca o layout das linhas; vale para as linhas criadas depois
     */
    public void setLayoutId(int layoutId) {
        mLayoutId = layoutId;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the items' own ids, so item-click listeners receive the ListItem id.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(mLayoutId, parent, false);
        }
        ListItem item = getItem(position);
        ImageView image = (ImageView) v.findViewById(R.id.icon);
        // With a URL, the drawable from getImage is the placeholder while it loads or if it fails;
        // without one, that drawable is shown directly.
        if (item.getImageUrl() != null) {
            UrlImageViewHelper.setUrlDrawable(image, item.getImageUrl(), item.getImage());
        } else {
            image.setImageResource(item.getImage());
        }
        ((TextView) v.findViewById(R.id.title)).setText(item.getLabel());
        return v;
    }
}
