/*
 * Shows one row for each document type left to download in the check result, with the type's
 * label, the summed size of its remaining files and a checkbox. Checking and unchecking rows
 * builds checkTypes, which the host activity reads through getCheckedTypes when a download starts.
 * getInstance sets the result before the fragment is added, and the adapter reads it on every
 * call.
 */
package cz.elvafen.mobile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Listview, který zobrazuje jednotlivé typy souborů ke stažení
 */
public class UpdateDataDownloadFragment extends Fragment {

	protected UpdateDataResult updateDataResult;
	private ListView listView;
	protected DownloadFragmentCallback callback;
	/**
	 * Type ids in the order they were checked; getCheckedTypes returns this list itself, so later
	 * changes show in it.
	 */
	final List<Integer> checkTypes = new ArrayList<Integer>();

	/**
	 * Declares no methods; onAttach only uses it to require that the host activity implements it.
	 */
	protected static interface DownloadFragmentCallback{

	}

	public static UpdateDataDownloadFragment getInstance(UpdateDataResult updateDataResult) {
		UpdateDataDownloadFragment fr = new UpdateDataDownloadFragment();
		fr.updateDataResult = updateDataResult;
		return fr;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host without the interface fails here at attach with
			// UnsupportedOperationException, not later.
			callback = (DownloadFragmentCallback) activity;
		} catch (ClassCastException e) {
			throw new UnsupportedOperationException("Activity Must implement DownloadFragmentCallback iface");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		listView = new ListView(getActivity());
        listView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		return listView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        TypesAdapter adapter = new TypesAdapter(getActivity());
        listView.setAdapter(adapter);
	}

	public List<Integer> getCheckedTypes() {
		return checkTypes;
	}

	/**
	 * Ids 1 to 10 map to fixed labels; any other id, including 0 or a negative one, keeps the
	 * default label.
	 */
	private String getTypeName(int type) {
		String name = "Ostatní";

		switch(type) {
			case 1:
				name = "Projekční podklady";
				break;

			case 2:
				name = "Prospekty";
				break;

			case 3:
				name = "Návody k instalaci";
				break;

			case 4:
				name = "Návody k obsluze";
				break;

			case 5:
				name = "Návody k obsluze a instalaci";
				break;

			case 6:
				name = "Servisní podklady";
				break;

			case 7:
				name = "Certifikace";
				break;

			case 8:
				name = "Technické informace";
				break;

			case 9:
				name = "Ceníky";
				break;

			case 10:
				name = "Katalogy";
				break;

			default:
				break;
		}

		return name;
	}

	/**
	 * ListView Adapter
	 */
	private class TypesAdapter extends BaseAdapter {

		LayoutInflater inflater;

		public TypesAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// One row for each document type key in the remaining files map.
			return updateDataResult.getRemainingDocFiles().size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Positions follow the map's key order; the map is a LinkedHashMap, so position n is
			// the n-th type added, and the key array is rebuilt on each call.
			return Long.valueOf((Integer)updateDataResult.getRemainingDocFiles().keySet().toArray()[position]);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if(convertView == null) {
				convertView = inflater.inflate(R.layout.download_type_row, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.typeName = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				holder.downloadCheck = (CheckBox) convertView.findViewById(R.id.checkBox);
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();

			final int docType = (Integer) updateDataResult.getRemainingDocFiles().keySet().toArray()[position];
			// Sums the sizes of every remaining file of this type.
			long remainingSize = updateDataResult.getRemainingDocFilesSize(docType);

			holder.typeName.setText(getTypeName(docType));
			holder.info.setText("Zbývá ke stažení: " + Formatter.formatFileSize(getActivity(),remainingSize));
			// Row views are recycled between positions, so the check state is restored from
			// checkTypes rather than kept in the view, with the previous position's listener
			// removed first so that restoring does not change checkTypes.
			holder.downloadCheck.setOnCheckedChangeListener(null);
			holder.downloadCheck.setChecked(checkTypes.contains(docType));
			holder.downloadCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					if(b) {
						checkTypes.add(docType);
					} else {
						if(checkTypes.contains(docType)) {
							// The Integer cast selects List.remove(Object), which removes by
							// value: with checkTypes [5, 3] and docType 3 the result is [5],
							// whereas remove(3) would take index 3 and throw.
							checkTypes.remove((Integer) docType);
						}
					}
				}
			});

			return convertView;
		}

		class ViewHolder {
			TextView typeName;
			TextView info;
			CheckBox downloadCheck;
		}
	}

}
