/*
 * Fills a list with two sections, favourite stations first and then all stations, each under its
 * own header row. Each station row shows a name, a distance, bike and free-spot counts, a star and
 * a coloured background. One constructor takes ready-made arrays. The other builds them from
 * SavedStations lists and a location, turning availability into a colour index and marking
 * stations that are also favourites. Both constructors fill Backgrounds with four gradients, and
 * the colour arrays hold indices into that list. getItemViewType, getItem, isEnabled and getView
 * share the same position arithmetic around the two header rows.
 */
package com.fenlatix;

import android.app.Activity;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MenuListAdapter extends BaseAdapter {

	/**
	 * Header rows set only txtTitleHolder and leave the other fields null. This works because view
	 * types stop header views from being recycled into station rows.
	 */
	static class ViewHolder {
		TextView txtTitleHolder;
		TextView txtSubTitleHolder;
		TextView txtDispHolder;
		TextView txtFreeHolder;
		RelativeLayout myitemHolder;
		ImageView mystarHolder;
	}

	/*************  CustomAdapter Variables declarations ************/
	private Context context;
	/**
	 * Station section arrays, parallel and indexed from 0 in station order. mColor holds indices
	 * into Backgrounds. mStars holds 1 for a station that is also a favourite and 0 otherwise.
	 */
	private String[] mTitle;
	private String[] mSubTitle;
	private String[] mDescription;
	private String[] mDisp;
	private String[] mFree;
	private int[] mColor;
	private int[] mStars;
	/**
	 * Favourite section arrays. There is no description or star array, because every favourite row
	 * draws a filled star.
	 */
	private String[] pmTitle;
	private String[] pmSubTitle;
	private String[] pmDisp;
	private String[] pmFree;
	private int[] pmColor;
    /**
     * Filled by either constructor in the order red, orange, yellow, green, so index 0 to 3 in
     * mColor or pmColor picks that colour.
     */
    private List<Drawable> Backgrounds = new ArrayList<>();

    /**
     * These return the adapter's own arrays and list, not copies, so changes callers make to them
     * appear in rows bound afterwards.
     */
    String[] getTitleList() { return mTitle; }
    String[] getSubTitleList() { return mSubTitle; }
    String[] getDescriptionList() { return mDescription; }
    String[] getAvailableList() { return mDisp; }
    String[] getFreeList() { return mFree; }
    int[] getColorList() { return mColor; }
    int[] getStarList() { return mStars; }
    List<Drawable> getBackgroundList() {return Backgrounds; }

	/**
	 * Stores the arrays as given. Each section's arrays must be parallel, and colour values must
	 * lie in 0 to 3, because getView uses them directly as Backgrounds indices.
	 */
	MenuListAdapter(Context context, String[] mTitle, String[] mSubTitle, String[] mDescription, String[] mDisp, String[] mFree, int[] mColor, int[] mStars, String[] pmTitle, String[] pmSubTitle, String[] pmDisp, String[] pmFree, int[] pmColor) {

		this.context = context;
		this.mTitle = mTitle;
		this.mSubTitle = mSubTitle;
		this.mDescription = mDescription;
		this.mDisp = mDisp;
		this.mFree = mFree;
		this.mColor = mColor;
		this.pmTitle = pmTitle;
		this.pmSubTitle = pmSubTitle;
		this.pmDisp = pmDisp;
		this.pmFree = pmFree;
		this.pmColor = pmColor;
		this.mStars = mStars;

        // Each factory builds a horizontal gradient at the size it is given. The colour is opaque
        // at the left edge and fades within the first 3% of the width to the same hue at alpha
        // 0x2b, which fills the rest of the row.
        ShapeDrawable.ShaderFactory MyfactoryRed = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, width, 0, new int[]{0xffe60000, 0x2bff0000, 0x2bff0000}, new float[]{0, 0.03f, 1}, Shader.TileMode.REPEAT);
            }
        };
        PaintDrawable Myboxred = new PaintDrawable();
        Myboxred.setShape(new RectShape());
        Myboxred.setShaderFactory(MyfactoryRed);
        // This add order fixes what each colour index means; reordering it recolours every row.
        Backgrounds.add(Myboxred);
        ShapeDrawable.ShaderFactory MyfactoryOrange = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, width, 0, new int[]{0xffe69500, 0x2bffa500, 0x2bffa500}, new float[]{0, 0.03f, 1}, Shader.TileMode.REPEAT);
            }
        };
        PaintDrawable Myboxorange = new PaintDrawable();
        Myboxorange.setShape(new RectShape());
        Myboxorange.setShaderFactory(MyfactoryOrange);
        Backgrounds.add(Myboxorange);
        ShapeDrawable.ShaderFactory MyfactoryYellow = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, width, 0, new int[]{0xffe6e600, 0x2bffff00, 0x2bffff00}, new float[]{0, 0.03f, 1}, Shader.TileMode.REPEAT);
            }
        };
        PaintDrawable Myboxyellow = new PaintDrawable();
        Myboxyellow.setShape(new RectShape());
        Myboxyellow.setShaderFactory(MyfactoryYellow);
        Backgrounds.add(Myboxyellow);
        ShapeDrawable.ShaderFactory MyfactoryGreen = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, width, 0, new int[]{0xff00e600, 0x2b00ff00, 0x2b00ff00}, new float[]{0, 0.03f, 1}, Shader.TileMode.REPEAT);
            }
        };
        PaintDrawable Myboxgreen = new PaintDrawable();
        Myboxgreen.setShape(new RectShape());
        Myboxgreen.setShaderFactory(MyfactoryGreen);
        Backgrounds.add(Myboxgreen);
	}

	/**
	 * Builds every array from the full station list and the favourites list. A null mylocation
	 * makes every distance read as not available. CheckType true colours rows by bikes available;
	 * false colours them by free spots.
	 */
	MenuListAdapter(Context context, List<SavedStations> ElencoStazioni, List<SavedStations> Preferiti, Location mylocation, boolean CheckType) {

		String[] titles = new String[ElencoStazioni.size()];
		String[] subTitles = new String[ElencoStazioni.size()];
		String[] descriptions = new String[ElencoStazioni.size()];
		String[] dispTexts = new String[ElencoStazioni.size()];
		String[] freeTexts = new String[ElencoStazioni.size()];
		int[] colors = new int[ElencoStazioni.size()];
		int i = 0;

		int mydistance;
		// i advances once per station, so all the arrays follow ElencoStazioni's iteration order.
		for (SavedStations Value : ElencoStazioni)
		{
			if (mylocation != null) {
				Location StationLocation;
				// Copying mylocation keeps its provider; the copy then gets the station's
				// coordinates. distanceTo returns metres as a float, which is cut down to whole
				// metres.
				StationLocation = new Location(mylocation);
				StationLocation.setLatitude(Value.getLatitude());
				StationLocation.setLongitude(Value.getLongitude());
				mydistance = (int)StationLocation.distanceTo(mylocation);
				subTitles[i] = "";
				// 2345 m gives "2 km " then "345" and the metres string. 800 m skips the km part
				// and gives 800 metres. 3000 m gives "3 km 0" metres.
				if (mydistance >= 1000) subTitles[i] = (mydistance / 1000) + " km ";
				subTitles[i] = subTitles[i] + (mydistance % 1000) + " " + context.getString(R.string.meters_string);
			} else {
				subTitles[i] = "" + context.getString(R.string.not_available_string);
			}
			titles[i] = Value.getName();
			descriptions[i] = Value.getDescription();
			dispTexts[i] = context.getString(R.string.bikes_string) + ": " + Value.getBikeAvailable();
			freeTexts[i] = context.getString(R.string.free_string) + ": " + Value.getFreeSpots();
			int mydisp;
			// With bikes chosen: 0 gives index 0, 3 gives 1, 6 gives 2, and 7 or more gives 3. Any
			// value below 4 other than exactly 0 takes the second branch.
			if (CheckType) {
				mydisp = Value.getBikeAvailable();
			} else {
				mydisp = Value.getFreeSpots();
			}
			// map availability to a background index: 0 red, 1 orange, 2 yellow, 3 green
			if (mydisp == 0) {
				mydisp = 0;
			} else if (mydisp < 4) {
				mydisp = 1;
			} else if (mydisp < 7) {
				mydisp = 2;
			} else {
				mydisp = 3;
			}
			colors[i] = mydisp;
			i++;
		}

		// Repeats the station steps for favourites, without a description. A change to the
		// distance format or the colour thresholds has to be made in both loops.
		String[] prefTitles = new String[Preferiti.size()];
		String[] prefSubTitles = new String[Preferiti.size()];
		String[] prefDispTexts = new String[Preferiti.size()];
		String[] prefFreeTexts = new String[Preferiti.size()];
		int[] prefColors = new int[Preferiti.size()];
		i = 0;

		for (SavedStations Value : Preferiti) {
			if (mylocation != null) {
				Location parkLocation;
				parkLocation = new Location(mylocation);
				parkLocation.setLatitude(Value.getLatitude());
				parkLocation.setLongitude(Value.getLongitude());
				mydistance = (int)parkLocation.distanceTo(mylocation);
				prefSubTitles[i] = "";
				if (mydistance >= 1000) prefSubTitles[i] = (mydistance / 1000) + " km ";
				prefSubTitles[i] = prefSubTitles[i] + (mydistance % 1000) + " " + context.getString(R.string.meters_string);
			} else {
				prefSubTitles[i] = "" + context.getString(R.string.not_available_string);
			}
			prefTitles[i] = Value.getName();
			prefDispTexts[i] = context.getString(R.string.bikes_string) + ": " + Value.getBikeAvailable();
			prefFreeTexts[i] = context.getString(R.string.free_string) + ": " + Value.getFreeSpots();
			int mydisp;
			if (CheckType) {
				mydisp = Value.getBikeAvailable();
			} else {
				mydisp = Value.getFreeSpots();
			}
			if (mydisp == 0) {
				mydisp = 0;
			} else if (mydisp < 4) {
				mydisp = 1;
			} else if (mydisp < 7) {
				mydisp = 2;
			} else {
				mydisp = 3;
			}
			prefColors[i] = mydisp;
			i++;
		}

		// mark stations that are also favorites
		int[] stars = new int[ElencoStazioni.size()];
		i = 0;
		// Scans the favourites for each station's id, so the work grows with stations times
		// favourites. break stops at the first match, so duplicate ids among favourites still give
		// 1.
		for (SavedStations Value : ElencoStazioni) {
			int id = Value.getId();
			stars[i] = 0;
			for (SavedStations PrefValue: Preferiti) {
				if (PrefValue.getId() == id) {
					stars[i] = 1;
					break;
				}
			}
			i++;
		}

        // The fields are set only after the loops. Until then the loops read context through the
        // parameter, which shadows this field.
        this.context = context;
        this.mTitle = titles;
        this.mSubTitle = subTitles;
        this.mDescription = descriptions;
        this.mDisp = dispTexts;
        this.mFree = freeTexts;
        this.mColor = colors;
        this.pmTitle = prefTitles;
        this.pmSubTitle = prefSubTitles;
        this.pmDisp = prefDispTexts;
        this.pmFree = prefFreeTexts;
        this.pmColor = prefColors;
        this.mStars = stars;

        // Builds the same four backgrounds again, so each adapter owns its own drawables in the
        // order the colour indices expect.
        ShapeDrawable.ShaderFactory MyfactoryRed = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, width, 0, new int[]{0xffe60000, 0x2bff0000, 0x2bff0000}, new float[]{0, 0.03f, 1}, Shader.TileMode.REPEAT);
            }
        };
        PaintDrawable Myboxred = new PaintDrawable();
        Myboxred.setShape(new RectShape());
        Myboxred.setShaderFactory(MyfactoryRed);
        Backgrounds.add(Myboxred);
        ShapeDrawable.ShaderFactory MyfactoryOrange = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, width, 0, new int[]{0xffe69500, 0x2bffa500, 0x2bffa500}, new float[]{0, 0.03f, 1}, Shader.TileMode.REPEAT);
            }
        };
        PaintDrawable Myboxorange = new PaintDrawable();
        Myboxorange.setShape(new RectShape());
        Myboxorange.setShaderFactory(MyfactoryOrange);
        Backgrounds.add(Myboxorange);
        ShapeDrawable.ShaderFactory MyfactoryYellow = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, width, 0, new int[]{0xffe6e600, 0x2bffff00, 0x2bffff00}, new float[]{0, 0.03f, 1}, Shader.TileMode.REPEAT);
            }
        };
        PaintDrawable Myboxyellow = new PaintDrawable();
        Myboxyellow.setShape(new RectShape());
        Myboxyellow.setShaderFactory(MyfactoryYellow);
        Backgrounds.add(Myboxyellow);
        ShapeDrawable.ShaderFactory MyfactoryGreen = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, width, 0, new int[]{0xff00e600, 0x2b00ff00, 0x2b00ff00}, new float[]{0, 0.03f, 1}, Shader.TileMode.REPEAT);
            }
        };
        PaintDrawable Myboxgreen = new PaintDrawable();
        Myboxgreen.setShape(new RectShape());
        Myboxgreen.setShaderFactory(MyfactoryGreen);
        Backgrounds.add(Myboxgreen);
	}

    /**
     * Matches the three values getItemViewType returns. ListView passes a recycled view only to a
     * position of the same type, so each stored holder fits the layout it came from.
     */
    public int getViewTypeCount() {
        return 3;
    }

    // 0: favorites header, 1: stations header, 2: station row
    public int getItemViewType(int position) {
        // The stations header comes right after the last favourite. With two favourites, positions
        // 0 and 3 are headers and every other position is a station row.
        if (position == 0)
            return 0;
        else if (position == pmTitle.length + 1)
            return 1;
        else
            return 2;
    }

	@Override
	public int getCount() {
		// Two header rows plus both sections. With 2 favourites and 3 stations there are 7 rows: 0
		// is a header, 1 and 2 are favourites, 3 is a header, and 4 to 6 are stations at indices 0
		// to 2.
		return mTitle.length + pmTitle.length + 2;
	}

	@Override
	public Object getItem(int position) {
		// Favourites sit at position minus 1, and stations at position minus the number of
		// favourites minus 2. With 2 favourites, position 5 returns mTitle[1]. Header positions
		// have no title of their own in this mapping.
		if (position < pmTitle.length + 1) {
			return pmTitle[position - 1];
		}
		return mTitle[position - pmTitle.length - 2];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows return false, so taps and selection reach only station rows.
		if ((position == 0) || (position == pmTitle.length + 1))
			return false;
		return true;
	}

    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {

        // The type picks the layout for a new view and decides which holder fields exist, so
        // getView and getItemViewType must agree on positions.
        final int type = getItemViewType(position);

		if (convertView == null) {

			ViewHolder viewHolder = new ViewHolder();

            if (type == 2) {
                // Takes the inflater from the system service, so this adapter needs only a
                // Context, not an Activity.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE); convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
                viewHolder.txtTitleHolder = convertView.findViewById(R.id.title);
                viewHolder.txtSubTitleHolder = convertView.findViewById(R.id.subtitle);
                viewHolder.txtDispHolder = convertView.findViewById(R.id.dispbike);
                viewHolder.txtFreeHolder = convertView.findViewById(R.id.freeplace);
				viewHolder.myitemHolder = convertView.findViewById(R.id.listitem);
				viewHolder.mystarHolder = convertView.findViewById(R.id.starprefer);
            } else {
                if (type == 0) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE); convertView = inflater.inflate(R.layout.header_layout, parent, false);
                    viewHolder.txtTitleHolder = convertView.findViewById(R.id.titlepreferiti);
                } else {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE); convertView = inflater.inflate(R.layout.header2_layout, parent, false);
                    viewHolder.txtTitleHolder = convertView.findViewById(R.id.titlestazioni);
                }
            }

			convertView.setTag(viewHolder);
		}

	    ViewHolder holder = (ViewHolder) convertView.getTag();

        // A header shows its section's size, or the empty string when that section has no
        // stations.
        if (position == 0) {
            if (pmTitle.length == 0)
                holder.txtTitleHolder.setText(context.getString(R.string.favorites_string) + ": " + context.getString(R.string.empty_string));
            else
                holder.txtTitleHolder.setText(context.getString(R.string.favorites_string) + ": " + pmTitle.length);
        } else if (position < pmTitle.length + 1) {
            holder.txtTitleHolder.setText(pmTitle[position - 1]);
            holder.txtSubTitleHolder.setText(pmSubTitle[position - 1]);
			holder.txtDispHolder.setText(pmDisp[position - 1]);
			holder.txtFreeHolder.setText(pmFree[position - 1]);
			// Favourite rows always show a filled star. Their background is picked by the colour
			// index from pmColor.
			holder.mystarHolder.setImageResource(R.drawable.star1piena);
			holder.myitemHolder.setBackground(Backgrounds.get((pmColor[position - 1])));
		} else if (position == pmTitle.length + 1) {
            if (mTitle.length == 0)
                holder.txtTitleHolder.setText(context.getString(R.string.stations_string) + ": " + context.getString(R.string.empty_string));
            else
                holder.txtTitleHolder.setText(context.getString(R.string.stations_string) + ": " + mTitle.length);
        } else {
            holder.txtTitleHolder.setText(mTitle[position - pmTitle.length - 2]);
            holder.txtSubTitleHolder.setText(mSubTitle[position - pmTitle.length - 2]);
            holder.txtDispHolder.setText(mDisp[position - pmTitle.length - 2]);
            holder.txtFreeHolder.setText(mFree[position - pmTitle.length - 2]);
			// A row in the full station list shows a filled star only when the same id was found
			// among the favourites.
			if (mStars[position - pmTitle.length - 2] == 1) {
				holder.mystarHolder.setImageResource(R.drawable.star1piena);
			} else {
				holder.mystarHolder.setImageResource(R.drawable.star1vuota);
			}
			holder.myitemHolder.setBackground(Backgrounds.get((mColor[position - pmTitle.length - 2])));
		}

		return convertView;
	}
}
