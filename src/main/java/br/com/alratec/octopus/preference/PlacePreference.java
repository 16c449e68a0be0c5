package br.com.alratec.octopus.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.alratec.octopus.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.widget.TextView;

/**
 * @description Preferência que exibe um local
 */
public class PlacePreference extends Preference {

	/**
	 * @description O nome do local
	 */
	private String mPlaceName;

	/**
	 * Construtor
	 */
	public PlacePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Construtor
	 */
	public PlacePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Construtor
	 */
	public PlacePreference(Context context) {
		super(context);
	}

	/**
	 * @return the mPlaceName
	 */
	public String getPlaceName() {
		return mPlaceName;
	}

	/**
	 * @param placeName the mPlaceName to set
	 */
	public void setPlaceName(String placeName) {
		// The row already on screen is refreshed too.
		mPlaceName = placeName;
		notifyChanged();
	}

	/* (non-Javadoc)
	 * @see org.holoeverywhere.preference.Preference#getView(android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(View convertView, ViewGroup parent) {
		// A recycled view must have been built by this method, since getTag is cast to ViewHolder.
		View view = convertView;
		if (view == null) {
			view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_item);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.image = (ImageView) view.findViewById(R.id.icon);
			viewHolder.name = (TextView) view.findViewById(R.id.title);

			view.setTag(viewHolder);
		}
		ViewHolder holder = (ViewHolder) view.getTag();
		// Name and icon are set on every call because a recycled row may still show another item's
		// values.
		holder.name.setText(mPlaceName);
		holder.image.setImageResource(R.drawable.ic_checkin);
		return view;
	}

	/**
	 * @description Armazena os itens da lista de preferências 
	 * do usuário em cache para otimizar a visualização no ListView
	 */
	private class ViewHolder {
		protected TextView name;
		protected ImageView image;
	}
}
