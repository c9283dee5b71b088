/*
 * Shows a filterable list of stations held as parallel arrays that share one index. createList
 * inflates one row view per station up front, and updateSearchList later rewrites the mVisible
 * flags and notifies the list. getCount, getView and getRealPosition all walk mVisible the same
 * way, counting the 1 entries to turn a list position into a full index. When a search matches
 * nothing, the adapter reports a single disabled placeholder row.
 */
package com.fenlatix;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchListAdapter extends BaseAdapter {
	
	/**
	 * Row backgrounds, indexed by the values in mColor, so every mColor value must be a valid
	 * index here.
	 */
	private List<Drawable> Backgrounds = new ArrayList<Drawable>();	
	
	private String[] mTitle;
	private String[] mSubTitle;
	private String[] mDescription;
	private String[] mDisp;
	private String[] mFree;

	private int[] mColor;
	private int[] mStars;
	/**
	 * One flag per station: 1 means shown and 0 means hidden.
	 */
	private int[] mVisible;
	
	private LayoutInflater inflater;
	private Context context;
	
	/**
	 * Prebuilt rows in the same order as mTitle, so index i of each refers to the same station.
	 */
	private List<View> mViews = new ArrayList<View>();
	/**
	 * Set only when a non-empty search matched no station.
	 */
	private boolean NoOneVisible = false;
	
	String getStationTitle(int i){
		return mTitle[i];
	}
	
	String getStationDescription(int i){
		return mDescription[i];
	}
	
	/**
	 * Every array must have the same length and Backgrounds must already be filled, so both
	 * constructors call this last. Rows with the same colour share one Drawable instance.
	 */
	private void createList(){
			
		mViews.clear();
		
		for (int i=0; i < mTitle.length; i++) {
					
			if (inflater == null) inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View listItemView = inflater.inflate(R.layout.drawer_list_item, null);
			
			TextView tit =  listItemView.findViewById(R.id.title); 
			TextView sub = listItemView.findViewById(R.id.subtitle);
			TextView disp =  listItemView.findViewById(R.id.dispbike);
			TextView free = listItemView.findViewById(R.id.freeplace);
			RelativeLayout lay =  listItemView.findViewById(R.id.listitem); 
			ImageView stars = listItemView.findViewById(R.id.starprefer);

			tit.setText(mTitle[i]);
			sub.setText(mSubTitle[i]);
			disp.setText(mDisp[i]);
			free.setText(mFree[i]);
			// A value of 1 gives the filled star; any other value gives the empty one.
			if (mStars[i] == 1){
				stars.setImageResource(R.drawable.star1piena);
			}else {
				stars.setImageResource(R.drawable.star1vuota);
			}
			
			lay.setBackground(Backgrounds.get(mColor[i]));
					
			mViews.add(listItemView);
		}
		
	}
	
	// An item is visible when any word of the search is a prefix of a word in its title and/or description
	void updateSearchList(String search, boolean prefTitle, boolean prefDescription){
		
		// Starts true, and any single match clears it. If both flags are false and the search is
		// non-empty, nothing can match and the placeholder row appears.
		NoOneVisible = true;
		int visible[] = new int[mTitle.length];
		
		if (search.equals("")){
			for (int i = 0; i < visible.length; i++) visible[i] = 1;
			NoOneVisible = false;
		}else{
			// Both sides are upper-cased with the same locale, so matching ignores case. Example:
			// "san ma" becomes SAN and MA, and the title "Via San Marco" matches because SAN is a
			// prefix of SAN.
			String splitSearch [] = search.toUpperCase(Locale.ITALIAN).split("\\s+");
			
			for (int i = 0; i < visible.length; i++){
				visible[i] = 0;
				
				for (String currWord : splitSearch){
					
					if (prefTitle){
						for (String currTit : mTitle[i].toUpperCase(Locale.ITALIAN).split("\\s+"))
							if (currTit.length() >= currWord.length() && currTit.subSequence(0, currWord.length()).equals(currWord)){
									visible[i] = 1;
									NoOneVisible = false;
							}
					}
					
					if (prefDescription){
						for (String currDesc : mDescription[i].toUpperCase(Locale.ITALIAN).split("\\s+"))
							if (currDesc.length() >= currWord.length() && currDesc.subSequence(0, currWord.length()).equals(currWord)){
									visible[i] = 1;
									NoOneVisible = false;
							}
					}
				}
					
			}
		}
		
		// The array is swapped whole before notifying, so the list re-reads getCount and getView
		// against the new flags.
		mVisible = visible;
		notifyDataSetChanged();	
	}
	
	// Maps a position among the visible items to the index in the full list
	public int getRealPosition(int position){
		
		int posit = 0;
		
		for (int i = 0; i < mVisible.length; i++){
			if (mVisible[i] == 1){
				if (posit == position) return i;
				else posit++;
			}
		}
		
		return 0;
	}

	
	public SearchListAdapter (Context context, MenuListAdapter originMenu){
		
		this.context = context;
		
		mTitle = originMenu.getTitleList();
		mSubTitle = originMenu.getSubTitleList();
		mDescription = originMenu.getDescriptionList();
		mDisp = originMenu.getAvailableList();
		mFree = originMenu.getFreeList();
		
		mColor = originMenu.getColorList();
		mStars = originMenu.getStarList();
		
		// Every station starts visible.
		mVisible = new int[mTitle.length];
		for (int i = 0; i < mVisible.length; i++){
			mVisible[i] = 1;
		}
		
		// The list is copied, but it still holds the same Drawable objects as the menu's list.
		Backgrounds = new ArrayList<Drawable>(originMenu.getBackgroundList());
		
		createList();
	
	}
	
	
	
	public SearchListAdapter (Context context, String[] titleStations, String[] subtitleStations, String[] avaibleStations, String[] freeStations, int[] colorBackground, int[] stars ) {
		
		this.context = context;
		mTitle = titleStations;
		mSubTitle = subtitleStations;
		mDisp = avaibleStations;
		mFree = freeStations;
		mColor = colorBackground;
		mStars = stars;
		
		// No descriptions are given here, so the description part of a search finds nothing.
		mVisible = new int[mTitle.length];
		// Filled with empty strings, so calls to getStationDescription and the description split
		// never meet null.
		mDescription = new String[mTitle.length];
		for (int i = 0; i < mVisible.length; i++){
			mVisible[i] = 1;
			mDescription[i] = "";
		}
		
		// The horizontal gradient runs from the opaque first colour at the left edge to the
		// translucent colour at 3% of the width, then stays flat. Because resize gets the real
		// size each time, the gradient scales with the row width.
		final ShapeDrawable.ShaderFactory MyfactoryRed = new ShapeDrawable.ShaderFactory(){
			@Override public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, width, 0,
						new int[] {0xFFE60000, 0x2BFF0000, 0x2BFF0000 }, new float[] { 0, 0.03f, 1},
						Shader.TileMode.REPEAT);
			}
		};
		
		PaintDrawable Myboxred = new PaintDrawable();
		Myboxred.setShape(new RectShape());
		Myboxred.setShaderFactory(MyfactoryRed);
		// The four backgrounds are added in this order, so mColor values 0 to 3 select red,
		// orange, yellow and green.
		Backgrounds.add(Myboxred);
		
		final ShapeDrawable.ShaderFactory MyfactoryOrange = new ShapeDrawable.ShaderFactory(){
			@Override public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, width, 0,
						new int[] { 0xFFE69500, 0x2BFFA500, 0x2BFFA500}, new float[] { 0, 0.03f, 1},
						Shader.TileMode.REPEAT);
			}
		};
		
		PaintDrawable Myboxorange = new PaintDrawable();
		Myboxorange.setShape(new RectShape());
		Myboxorange.setShaderFactory(MyfactoryOrange);
		Backgrounds.add(Myboxorange);
		
		final ShapeDrawable.ShaderFactory MyfactoryYellow = new ShapeDrawable.ShaderFactory(){
			@Override public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, width, 0,
						new int[] {  0xFFE6E600, 0x2BFFFF00, 0x2BFFFF00}, new float[] { 0, 0.03f, 1},
						Shader.TileMode.REPEAT);
			}
		};
		
		PaintDrawable Myboxyellow = new PaintDrawable();
		Myboxyellow.setShape(new RectShape());
		Myboxyellow.setShaderFactory(MyfactoryYellow);
		Backgrounds.add(Myboxyellow);
			
		final ShapeDrawable.ShaderFactory MyfactoryGreen = new ShapeDrawable.ShaderFactory(){
			@Override public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, width, 0,
						new int[] { 0xFF00E600, 0x2B00FF00, 0x2B00FF00}, new float[] { 0, 0.03f, 1},
						Shader.TileMode.REPEAT);
			}
		};
		
		PaintDrawable Myboxgreen = new PaintDrawable();
		Myboxgreen.setShape(new RectShape());
		Myboxgreen.setShaderFactory(MyfactoryGreen);
		Backgrounds.add(Myboxgreen);
				
		createList();
	}
	
	 @Override
     public boolean isEnabled(int position) {
		 // Only the placeholder row is disabled; real rows are always clickable.
		 return !NoOneVisible;
     }

	@Override
	public int getCount() {
		// Returns 1 so the placeholder row is drawn.
		if (NoOneVisible){
			return 1;
		}else {
			int cont = 0;
			for (int i : mVisible) if (i==1) cont++;
			return cont;
		}
	}

	@Override
	public Object getItem(int position) {
		// Returns the prebuilt row View, not station data.
		return mViews.get(getRealPosition(position));
	}

	@Override
	public long getItemId(int position) {
		// The id is the filtered position, not the full index; use getRealPosition to get the
		// station.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// convertView is ignored: the placeholder is inflated fresh each time, and real rows come
		// from mViews.
		if (NoOneVisible){

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View listItemView = inflater.inflate(R.layout.no_element_layout,parent, false);
			return listItemView;
		}
		
		else{
			int posit = 0;
			// Uses the same walk as getRealPosition, but returns null for a position past the
			// visible rows.
			for (int i = 0; i < mViews.size(); i++){
				if (mVisible[i] == 1){
					if (posit == position) return mViews.get(i);
					else posit++;
				}	
			}
		
			return null;
		}
	}
}
