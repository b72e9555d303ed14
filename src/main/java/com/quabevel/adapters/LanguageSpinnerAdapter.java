package com.quabevel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevel.lib.R;

/*
 * Lists the languages the app offers, each row with the language name and its flag. The names come
 * from the caller, in the fixed order English, German, Turkish, Romanian, Russian, Spanish, and the
 * flag is chosen by position in that order. getItem gives the name.
 */
public class LanguageSpinnerAdapter extends ArrayAdapter<String> {

    /** Flags in the order of the callers' language arrays. */
    private static final int[] FLAGS = {
            R.drawable.en, R.drawable.de, R.drawable.tr, R.drawable.ro, R.drawable.ru, R.drawable.es
    };

    private final String[] languages;
    private final LayoutInflater inflater;

    /**
     * @param layoutResourceId the row layout of the plain ArrayAdapter; rows are drawn from
     *                         row_language instead, because they also show the flag.
     */
    public LanguageSpinnerAdapter(Context context, int layoutResourceId, String[] languages, LayoutInflater inflater) {
        // The same array goes to the super class, so getCount and getItem follow languages.
        super(context, layoutResourceId, languages);
        this.languages = languages;
        this.inflater = inflater;
    }

    private static class ViewHolder {
        TextView textLanguage;
        ImageView imgFlag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The closed spinner and its drop-down use the same row with the flag.
        return getCustomView(position, convertView, parent);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        // Only a row tagged with this ViewHolder is reused, so the cast below is safe to make.
        if (row == null || !(row.getTag() instanceof ViewHolder)) {
            row = inflater.inflate(R.layout.row_language, parent, false);
            holder = new ViewHolder();
            holder.textLanguage = (TextView) row.findViewById(R.id.language);
            holder.imgFlag = (ImageView) row.findViewById(R.id.icon);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        holder.textLanguage.setText(languages[position]);
        // The flag is picked by position, so the caller's array must keep the FLAGS order. A
        // seventh entry shows no flag rather than throwing.
        if (position < FLAGS.length) {
            holder.imgFlag.setImageResource(FLAGS[position]);
            holder.imgFlag.setVisibility(View.VISIBLE);
        } else {
            // A language without a known flag shows its name only.
            holder.imgFlag.setImageDrawable(null);
            holder.imgFlag.setVisibility(View.INVISIBLE);
        }
        return row;
    }
}
