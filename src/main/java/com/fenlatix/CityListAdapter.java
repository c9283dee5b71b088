/*
 * Shows each saved city as a checkbox row and saves every toggle at once, allowing at most ten
 * cities to be enabled. The constructor copies each city's name and enabled flag into arrays
 * indexed by list position. getView binds a row from those arrays. Its checkbox listener updates
 * the flag array and the SavedCities object together, then writes the whole list back with
 * SavedCities.saveAllSavedCities. The ten-city limit counts the flag array, so the array and the
 * list must change together.
 */
package com.fenlatix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import java.util.List;
import java.util.ListIterator;

class CityListAdapter extends BaseAdapter {
    static class ViewHolder {
        CheckBox itemCheckBoxHolder;
    }

    /**
     * getView casts this to Activity to get its layout inflater, so it must be an Activity.
     */
    private Context context;
    private List<SavedCities> mSavedCitiesList;
    /**
     * Taken once in the constructor, with index i matching element i of the list.
     */
    private String[] cityName;
    private boolean[] cityEnable;

    CityListAdapter(Context context, List<SavedCities> savedCitiesList) {
        this.context = context;
        this.mSavedCitiesList = savedCitiesList;

        cityName = new String[savedCitiesList.size()];
        cityEnable = new boolean[savedCitiesList.size()];
        int i = 0;
        // i advances in the loop header together with the iterator, so each array slot mirrors the
        // list element read in that pass.
        for (ListIterator<SavedCities> iterator = savedCitiesList.listIterator(); iterator.hasNext(); i++) {
            SavedCities city = iterator.next();
            cityName[i] = city.getCity();
            cityEnable[i] = city.getEnabled();
        }
    }

    @Override
    public int getCount() {
        return mSavedCitiesList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressLint("ViewHolder")
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            ViewHolder viewHolder = new ViewHolder();

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.city_list_item, parent, false);

            viewHolder.itemCheckBoxHolder = convertView.findViewById(R.id.city_list_checkBox);

            convertView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        holder.itemCheckBoxHolder.setText(cityName[position]);
        // The listener is replaced before setChecked below. So if setChecked changes a recycled
        // checkbox, the callback writes this row's position and not the position the view showed
        // before.
        holder.itemCheckBoxHolder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
             public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 cityEnable[position] = isChecked;
                 mSavedCitiesList.get(position).setEnabled(isChecked);
                 SavedCities.saveAllSavedCities(context, mSavedCitiesList);
                 // The count runs after the new state is saved. With ten cities already on,
                 // checking an eleventh gives 11, so the change is reverted and saved again. The
                 // setChecked(false) below fires this listener again with isChecked false; that
                 // pass counts ten and shows no toast.
                 int numChecked = 0;
                 for (boolean value : cityEnable) {
                     if (value) numChecked++;
                 }
                 // at most 10 cities may be enabled: undo this selection
                 if (numChecked > 10) {
                     cityEnable[position] = false;
                     mSavedCitiesList.get(position).setEnabled(false);
                     SavedCities.saveAllSavedCities(context, mSavedCitiesList);
                     buttonView.setChecked(false);
                     Toast.makeText(context, R.string.do_not_exaggerate_max_10_cities, Toast.LENGTH_LONG).show();
                 }
            }
        });
        holder.itemCheckBoxHolder.setChecked(cityEnable[position]);

        return convertView;
    }
}
