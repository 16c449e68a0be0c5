package br.com.alratec.octopus.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.alratec.octopus.R;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.widget.TextView;

/**
 * @description Preferência que exibe a foto e o nome do usuário, com um botão para editar o perfil
 */
public class ProfilePreference extends Preference {

	/**
	 * @description A URL da foto do usuário
	 */
	private String mPicture;

	/**
	 * @description O nome completo do usuário
	 */
	private String mFullName;

	/**
	 * Construtor
	 */
	public ProfilePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readData();
	}

	/**
	 * @description Lê de novo a foto e o nome e atualiza a linha
	 */
	public void refreshData() {
		readData();
		notifyChanged();
	}

	private void readData() {
		SharedPreferences userData = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
		mPicture = userData.getString("picture", null);
		mFullName = userData.getString("full_name", null);
	}

	/* (non-Javadoc)
	 * @see org.holoeverywhere.preference.Preference#getView(android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.preference_profile);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.picture = (ImageView) view.findViewById(R.id.picture);
			viewHolder.name = (TextView) view.findViewById(R.id.name);
			// MenuFragment opens SettingsFragment on this broadcast.
			view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LocalBroadcastManager.getInstance(getContext().getApplicationContext())
							.sendBroadcast(new Intent("android.intent.action.EDIT"));
				}
			});
			view.setTag(viewHolder);
		}
		ViewHolder holder = (ViewHolder) view.getTag();
		UrlImageViewHelper.setUrlDrawable(holder.picture, mPicture, R.drawable.thumb_placeholder);
		holder.name.setText(mFullName);
		return view;
	}

	/**
	 * @description Guarda as views da linha
	 */
	private class ViewHolder {
		protected ImageView picture;
		protected TextView name;
	}
}
