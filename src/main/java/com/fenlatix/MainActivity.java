/*
 * Runs the main screen of a bike-sharing map. Station, favourite and city lists live in static
 * fields, each station is drawn as a map marker coloured by its bike or free-spot count, and the
 * stations are listed by distance in a side drawer. Downloads go through InternetAdapter callbacks
 * that save the data and then start updateStationListAndMarkersTask. That task rebuilds the sorted
 * lists and the drawer adapter in the background, then swaps them in and redraws markers on the UI
 * thread. Location readings, a long-pressed map point or a geocoded address set myPosition, and
 * each change reruns the task. Station dialogs offer directions, favourites, comments and a gated
 * unlock request.
 */
package com.fenlatix;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnMapReadyCallback, so the map fragment looked up in onCreate hands its GoogleMap to
 * onMapReady. Most state is held in static fields, and static fields outlive a single activity
 * instance within the process. That is why onCreate resets every one of them before it wires the
 * views.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback
{
    /**
     * Camera target at zoom 14, used in onMapReady before the map has finished loading. Once the
     * map has loaded, the camera moves either to the stations' bounds or to myPosition.
     */
    private static final LatLng TORINO = new LatLng(45.070657, 7.68474);

    //static variables
    private static Location myPosition=null,myPositionOld=null,myPositionReal=null;
    /**
     * Wall-clock millis of the latest location reading, written on every callback result. The
     * unlock check compares against it and rejects a reading older than 20 seconds.
     */
    private static long myPositionOldUpdate = 0;
    /**
     * All stations as last read from storage or downloaded. Markers, drawer rows and search
     * results all resolve their station objects from this list.
     */
    private static List<SavedStations> myStationList=new ArrayList<SavedStations>();
    /**
     * Stations from myStationList that are marked as favourite. SavedStations.getPreferitiStations
     * recomputes it after each download and each favourite toggle, and membership is always tested
     * by station id.
     */
    private static List<SavedStations> myStationListPreferiti=new ArrayList<SavedStations>();
    /**
     * Single blocking progress dialog, built in onCreate. The cities download, the unlock request,
     * the comment report and the comment send each show it as non-cancelable and dismiss it in
     * their post or cancel callbacks.
     */
    private static AlertDialog mProgressDialog;
    /**
     * Scaled marker bitmaps where the entry at index n is the icon for a count of n. Built lazily
     * off the UI thread by CreateMarkersIcons, and null until then.
     */
    private static List<Bitmap> myIcons;
    /**
     * Request code passed to startResolutionForResult. onActivityResult matches it to restart
     * location updates after the system settings prompt.
     */
    private static final int REQUEST_CHECK_SETTINGS = 0x10;
    /**
     * Cities with their enabled state. Merged with freshly downloaded cities in updateCitiesList
     * and passed whole to the station download.
     */
    private static List<SavedCities> myCitiesList=new ArrayList<SavedCities>();
    /**
     * When true, only stations whose state is 0 are listed in the drawer and drawn on the map.
     * onCreate seeds it from the saved preference.
     */
    private static boolean ShowActiveStations   =false;
    /**
     * True places the bikes-available marker set and false places the free-spots set. The same
     * flag is handed to MenuListAdapter for the drawer rows.
     */
    private static boolean ShowGetBike          =true;
    /**
     * Distance-sorted lists that back the drawer rows. The update task replaces them wholesale in
     * onPostExecute, and selectItem and the long-click listener index into them by row position.
     */
    private static List<SavedStations> ordinatedList=new ArrayList<SavedStations>();
    private static List<SavedStations> ordinatedListPreferiti=new ArrayList<SavedStations>();
    /**
     * Set while a station download runs. It stops onResume from starting a second download and
     * stops the 0.5 s timer from overwriting the progress label.
     */
    private static boolean updatingStationData=false;
    private static GoogleMap myGoogleMap=null;
    /**
     * Each marker here is tagged with its SavedStations object. The info window adapter, drawer
     * selection and search find a station's marker by matching that tag's id.
     */
    private static List<Marker> myMarkers=new ArrayList<Marker>();//array of markers
    /**
     * Circle centred on myPosition whose radius reaches the marker whose info window is open. It
     * is removed by a map tap, a back press, opening another window, and a change to the reference
     * point.
     */
    private static Circle myCircle=null;
    private static List<Polyline> myCycleTracksList=new ArrayList<Polyline>();
    private static Marker myCircleMarker=null;//marker used as point of circle reference
    private static Marker myCustomPositionMarker=null;//marker used for custom location
    /**
     * Station that the action dialog and its directions, favourite, comment and unlock handlers
     * act on. Reassigned on each showStationActionDialog call and read at click time.
     */
    private static SavedStations StationActionDialog=null;
    /**
     * Created on the first showStationActionDialog call and reused afterwards. It wraps the single
     * holder view, which can belong to only one parent dialog.
     */
    private static AlertDialog myActionDialog=null;
    private static LocationRequest myLocationRequest;
    private static LocationCallback myLocationCallback;
    /**
     * Recreated in every onResume, because onPause cancels it and a cancelled Timer cannot
     * schedule further tasks.
     */
    private static Timer myTimer;
    /**
     * Most recently started update task, kept so onPause can cancel it. Each trigger creates a new
     * instance, because an AsyncTask can execute only once.
     */
    private static updateStationListAndMarkersTask updateStationListAndMarkers;
    /**
     * Read from a boolean resource in onCreate. When set, the unlock flow skips the server and
     * position checks, and the comment name DEVELOPER is accepted.
     */
    private boolean DEVELOPER=false;
    //non-static variables
    private NavigationView navigationView;
    /**
     * Delivers location readings to myLocationCallback. Updates are requested in onResume or after
     * the settings check, and removed in onPause.
     */
    private FusedLocationProviderClient myFusedLocationClient;
    private DrawerLayout mDrawer;// used to slide the menules
    private ListView mDrawerList;//list of menule
    private TextView lastUpdateTextView;
    /**
     * Built lazily on first need, either inside a background callback or in
     * showStationActionDialog, then reused for every station the dialog shows.
     */
    private showStationActionDialogHolder myShowStationActionDialogHolder=null;
    /**
     * Kept so that onPause can cancel a station download still in flight.
     */
    private InternetAdapter DownloadAllStationData;//holder of async task for download data
    /**
     * Kept so that onPause can cancel a city download still in flight.
     */
    private InternetAdapter downloadCities;//holder of async task for download cities
    /**
     * Latest search dialog task, kept for cancellation in onPause.
     */
    private showSearchDialogTask myShowSearchDialogTask;
    private FloatingActionButton UpdateButton;//button to update list
    private FloatingActionButton SearchStationButton;//button to search the station
    private FloatingActionButton GetOrLeftBikeButton;
    private TextView ProgBarText;
    private ProgressBar ProgBar,ProgBarSearchStation,ProgBarGetOrLeftBike;
    private MenuListAdapter mMenuAdapter;
    /**
     * This activity, captured so anonymous listeners and callbacks can use it as their Context.
     */
    private Context ctx;
    /**
     * Created in the first successful post callback of a station download, so news is fetched only
     * once per activity instance.
     */
    private NewsAndMessagesManager myNewsAndMessagesManager=null;
    //------------------------------------------------------------------------------	  
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        //initialise all static variables
        myNewsAndMessagesManager=null;
        myShowStationActionDialogHolder=null;
        myPositionOldUpdate = 0;
        myTimer = null;
        myPosition=null;myPositionOld=null;myPositionReal=null;
        myLocationRequest=null;myLocationCallback=null;
        myStationList.clear();myStationListPreferiti.clear();myCitiesList.clear();
        ShowActiveStations   =false;ShowGetBike=true;
        ordinatedList.clear();ordinatedListPreferiti.clear();
        mProgressDialog=null;updatingStationData=false;
        myGoogleMap=null;myMarkers.clear();myIcons=null;myCircle=null;
        myCycleTracksList.clear();updateStationListAndMarkers=null;
        myCircleMarker=null;myCustomPositionMarker=null;StationActionDialog=null;
        myActionDialog=null;

        // Layout has to be set before any findViewById below; every view lookup in this method
        // depends on it.
        setContentView(R.layout.activity_main);
        Toolbar toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ctx=this;
        // Must be read before the developer-only long-click listener further down is attached
        // conditionally.
        DEVELOPER=getResources().getBoolean(R.bool.developer_flag);

        // requireNonNull fails immediately if the theme supplies no action bar, rather than
        // failing later on a null.
        Objects.requireNonNull(getSupportActionBar()).hide();//hide ActionBar
        mDrawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        //setup of progress dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        LayoutInflater linflater = ((Activity) ctx).getLayoutInflater();
        View dialog = linflater.inflate(R.layout.progress_dialog_layout, null);
        builder.setView(dialog);
        // Built once and reused. requestWindowFeature has to run before the dialog is first shown
        // in order to drop its title bar.
        mProgressDialog = builder.create();
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //lastUpdate listener
        lastUpdateTextView = findViewById(R.id.last_update);
        final CheckBox cb=findViewById(R.id.Check_Only_Active);
        // The saved preference seeds both the static flag and the checkbox, so the first update
        // task already filters the same way the box shows.
        ShowActiveStations =SavedPreferences.readOnlyActivePreference(ctx);
        cb.setChecked(ShowActiveStations);
        // On toggle, the preference is saved and read back into the flag. A marker-redrawing
        // update task then applies the new filter to both the drawer and the map.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
        	{
        		SavedPreferences.saveOnlyActivePreference(ctx,isChecked);
        		ShowActiveStations=SavedPreferences.readOnlyActivePreference(ctx);
                updateStationListAndMarkers=new updateStationListAndMarkersTask(true);
                updateStationListAndMarkers.execute();
        	}
    	});
        //Select cities button listener
        FloatingActionButton selectCitiesButton = findViewById(R.id.Select_Cities_Button);
        // Closes the drawer if it is open, then downloads the city list. showCitiesListDialog
        // follows from that download's post callback.
        selectCitiesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mDrawer.isDrawerOpen(navigationView))mDrawer.closeDrawer(navigationView);
                updateCitiesList();
            }
        });
        //search progressbar setup
        ProgBarSearchStation = findViewById(R.id.progress_bar_search); 
		//--------search button show dialog
        SearchStationButton = findViewById(R.id.search_button);
        // Creates a new task for every click, because an AsyncTask instance can run only once.
        SearchStationButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                myShowSearchDialogTask=new showSearchDialogTask();
                myShowSearchDialogTask.execute();
			}
		});
		//------show list
        FloatingActionButton listButton = findViewById(R.id.toggle_list);
        listButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Toggles the drawer: it closes if open and opens otherwise.
				if(mDrawer.isDrawerOpen(navigationView))	mDrawer.closeDrawer(navigationView);
				else										mDrawer.openDrawer(navigationView);
			}
		});
        //login button onClick
        FloatingActionButton infoButton = findViewById(R.id.info_button);
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Creates a fresh account manager on each tap and calls login on it.
                UserAccountManager myUserAccountManager=new UserAccountManager(ctx);
                myUserAccountManager.login();
            }
        });
        //developer only: long click on the cities button
        if(DEVELOPER)
        {
            // Developer builds only. Returning false leaves the long press unconsumed, so the
            // ordinary click listener on this button also runs when the finger lifts.
            selectCitiesButton.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    UserAccountManager myUserAccountManager = new UserAccountManager(ctx);
                    myUserAccountManager.getEncData();
                    return false;
                }
            });
        }
        //get or left bike button listener
        ProgBarGetOrLeftBike = findViewById(R.id.progress_bar_get_or_left_bike);
        GetOrLeftBikeButton = findViewById(R.id.get_or_left_bike);
        // Switches between showing bike counts and free-spot counts and swaps the arrow image to
        // match. It then reruns the update task with marker redraw, which places the other
        // prebuilt MarkerOptions set.
        GetOrLeftBikeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if(ShowGetBike)
				{
					ShowGetBike=false;
					((ImageView) (findViewById(R.id.get_or_left_bi_arrow))).setImageResource(R.drawable.arrowbici2);
				}
				else
				{
					ShowGetBike=true;
					((ImageView) (findViewById(R.id.get_or_left_bi_arrow))).setImageResource(R.drawable.arrowbici1);
				}
                updateStationListAndMarkers=new updateStationListAndMarkersTask(true);
                updateStationListAndMarkers.execute();
			}
		});
        //progress bar
        ProgBar = findViewById(R.id.progress_bar); 
        ProgBarText= findViewById(R.id.progress_bar_text); 
        //update button listener
        UpdateButton = findViewById(R.id.update_button);
        // Manual refresh that starts the same station download onResume uses.
        UpdateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                downloadStationListData();
            }
        });

        // getMapAsync calls onMapReady later on the main thread. Until then myGoogleMap stays
        // null, and drawer taps only show a toast.
        MapFragment myMapFragment =(MapFragment)getFragmentManager().findFragmentById(R.id.map);
        myMapFragment.getMapAsync(this);
        mDrawerList = findViewById(R.id.ListView_Drawer);
		// A short tap moves to the station and opens its window; a long press opens its action
		// dialog.
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		mDrawerList.setOnItemLongClickListener(new DrawerItemLongClickListener());

        //read data from local storage
        myCitiesList=SavedCities.readAllSavedCities(ctx);
        myStationList=SavedStations.readAllSavedStations(ctx);
        myStationListPreferiti=SavedStations.getPreferitiStations(ctx,myStationList);
        updateStationListAndMarkers=new updateStationListAndMarkersTask(true);
        updateStationListAndMarkers.execute();
        /*Location Setup*/
        myLocationRequest=new LocationRequest();
        myLocationRequest.setInterval(10000);
        myLocationRequest.setFastestInterval(5000);
        myLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        myFusedLocationClient= LocationServices.getFusedLocationProviderClient(this);
        // Callback shared by every requestLocationUpdates call in this activity. It runs on the
        // looper that was passed in, the main one here, so it may touch map objects directly.
        myLocationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                super.onLocationResult(locationResult);
                // myPositionReal and the timestamp always follow the device, even when a custom
                // point overrides myPosition, because the unlock check needs the real location.
                myPositionReal=locationResult.getLastLocation();
                myPositionOldUpdate=Calendar.getInstance().getTimeInMillis();
                // A custom reference point is active, so myPosition stays on it and the drawer is
                // not re-sorted.
                if(myCustomPositionMarker!=null)return;
                // First reading: seeds myPositionOld so that the distance test below starts at
                // zero, and runs a non-redrawing update to sort the drawer by distance.
                if(myPosition==null)
                {
                    myPosition = locationResult.getLastLocation();//auto initialisation
                    myPositionOld = new Location(myPosition);
                    updateStationListAndMarkers=new updateStationListAndMarkersTask(false);
                    updateStationListAndMarkers.execute();
                }
                else
                {
                    myPosition = locationResult.getLastLocation();//i'm not updating myPositionOld because I want to check a lot of meters
                }
                // myPositionOld is the position at the last re-sort, so small moves add up until
                // the device is more than 10 m from it. Example: with readings 3 m apart along a
                // line, the re-sort happens at the fourth step, 12 m away.
                if(myPosition.distanceTo(myPositionOld)>10)
                {
                    updateStationListAndMarkers = new updateStationListAndMarkersTask(false);
                    updateStationListAndMarkers.execute();
                    myPositionOld = new Location(myPosition);
                    // Keeps an open distance circle centred on the new position. The radius is
                    // recomputed so the circle still passes through the marker that opened it.
                    if (myCircle != null)
                    {
                        myCircle.setCenter(new LatLng(myPosition.getLatitude(), myPosition.getLongitude()));
                        Location x = new Location("");
                        x.setLatitude(myCircleMarker.getPosition().latitude);
                        x.setLongitude(myCircleMarker.getPosition().longitude);
                        myCircle.setRadius(x.distanceTo(myPosition));
                    }
                }
            }
        };
    }
    @Override
    public void onBackPressed()
	{
		// Back first closes the drawer, then hides any open info window together with its circle.
		// Only when neither applies does it fall through to the default handling.
		if(mDrawer.isDrawerOpen(Gravity.START))mDrawer.closeDrawer(Gravity.START);
		else
		{
			for(Marker m:myMarkers)
			{
				if(m.isInfoWindowShown())
				{
					m.hideInfoWindow();
					if(myCircle!=null)
					{
						myCircle.remove();myCircle=null;
					}
					return;
				}
			}
        	super.onBackPressed();
		}
	}
	//-------------------------------------------------------
    private void downloadStationListData()
    {
        // Each call builds a new adapter and registers its callbacks before starting. The field
        // holds the latest adapter so that onPause can cancel it.
        DownloadAllStationData=new InternetAdapter(ctx);
        DownloadAllStationData.setImplementedMethods(new InternetAdapter.implementedMethods()
        {
            @Override
            public void onPreExecution()
            {
                // Raised before the download so onResume and the label timer leave the running
                // download and its progress text alone.
                updatingStationData=true;
                UpdateButton.setVisibility(View.INVISIBLE);
                ProgBar.setVisibility(View.VISIBLE);
                ProgBarText.setText("0%");
                ProgBarText.setVisibility(View.VISIBLE);
            }
            @Override
            public void onBackgroundExecution(Object MyObj,String MyExceptionMsg)
            {
                // Runs off the UI thread. The list is saved with a true flag only when the
                // exception message is empty. Icons and the dialog holder are built here if
                // missing, ahead of the update task that uses them.
                List<SavedStations> myObj=(List<SavedStations>)MyObj;
                if(MyExceptionMsg.equals(""))SavedStations.saveAllSavedStations(ctx,myObj,true);
                else                         SavedStations.saveAllSavedStations(ctx,myObj,false);
                if(myIcons==null)myIcons=CreateMarkersIcons();
                if(myShowStationActionDialogHolder==null)myShowStationActionDialogHolder=new showStationActionDialogHolder(ctx);
            }
            @Override
            public void onPostExecution(Object MyObj,String MyExceptionMsg)
            {
                // Replaces the station list with the returned one even when an error message came
                // back; the message is only shown as a toast. Favourites are then recomputed
                // against the new list.
                myStationList=(List<SavedStations>)MyObj;
                if(!MyExceptionMsg.equals("")) Toast.makeText(ctx, MyExceptionMsg, Toast.LENGTH_LONG).show();
                updateTextViewlastUpdate();
                myStationListPreferiti=SavedStations.getPreferitiStations(ctx,myStationList);
                // Redraws the markers so they show the fresh counts.
                updateStationListAndMarkers=new updateStationListAndMarkersTask(true);
                updateStationListAndMarkers.execute();
                UpdateButton.setVisibility(View.VISIBLE);
                ProgBar.setVisibility(View.INVISIBLE);
                ProgBarText.setText("");
                ProgBarText.setVisibility(View.INVISIBLE);
                updatingStationData=false;
                // The news manager is created and its download started only on the first completed
                // station download of this activity instance.
                if(myNewsAndMessagesManager==null)
                {
                    Button myNewsFromDeveloperButton = findViewById(R.id.news_from_developer_button);
                    myNewsAndMessagesManager = new NewsAndMessagesManager(ctx, myNewsFromDeveloperButton);
                    myNewsAndMessagesManager.downloadNews();
                }
            }

            @Override
            public void onCancelledExecution()
            {
                // On cancel, the last-update label and the update button are restored, and the
                // flag is cleared so a later onResume can download again.
                updateTextViewlastUpdate();
                UpdateButton.setVisibility(View.VISIBLE);
                ProgBar.setVisibility(View.INVISIBLE);
                ProgBarText.setText("");
                ProgBarText.setVisibility(View.INVISIBLE);
                updatingStationData=false;
            }
        });
        DownloadAllStationData.setImplementedProgressMethods(new InternetAdapter.implementedProgressMethods()
        {
            @Override
            public void onProgressExecutionUpdate(String MyObj)
            {
                // Progress strings arrive as two parts split on a bar: parts[0] goes to the
                // percentage text and parts[1] to the last-update label. A string with no bar has
                // no parts[1] and throws here.
                String[] parts = MyObj.split("\\|");
                lastUpdateTextView.setText(parts[1]);
                ProgBarText.setText(parts[0]);
            }
        });
        // Starts the download with the full city and station lists. The no-enabled-cities warning
        // below is shown alongside the download, not in place of it.
        DownloadAllStationData.getStations(ctx,myCitiesList,myStationList);
        List<SavedCities> myEnabledCitiesList=SavedCities.getEnableCities(myCitiesList);
        if(myEnabledCitiesList.size()==0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(R.string.there_are_no_cities_selected_string);
            builder.setPositiveButton(R.string.ok_string, null);
            AlertDialog alertDialog = builder.create();
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.show();
        }
    }
    //------------------
    private void updateCitiesList()
    {
        downloadCities=new InternetAdapter(ctx);
        downloadCities.setImplementedMethods(new InternetAdapter.implementedMethods()
        {
            @Override
            public void onPreExecution()
            {
                // Shown as non-cancelable while the city list downloads. The cities dialog's show
                // listener dismisses it, or the cancel callback does.
                mProgressDialog.show();
                mProgressDialog.setCancelable(false);
            }
            @Override
            public void onBackgroundExecution(Object MyObj,String MyExceptionMsg)
            {
                // A null result leaves the saved cities untouched. Otherwise the enabled flags
                // already saved are carried onto the downloaded list, and the merged list is
                // stored.
                if(MyObj!=null)
                {
                    List<SavedCities> myCities = (List<SavedCities>) MyObj;
                    myCitiesList = SavedCities.addEnableFromSavedCitiesList(myCities, myCitiesList);
                    SavedCities.saveAllSavedCities(ctx, myCitiesList);
                }
            }
            @Override
            public void onPostExecution(Object MyObj,String MyExceptionMsg)
            {
                // The dialog opens even after a failure and shows whatever myCitiesList then
                // holds, with the error as a toast.
                showCitiesListDialog();
                if(!MyExceptionMsg.equals(""))Toast.makeText(ctx, MyExceptionMsg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancelledExecution()
            {
                if(mProgressDialog != null && mProgressDialog.isShowing())mProgressDialog.dismiss();
            }
        });
        downloadCities.getCities();
    }
    //------------------------------------------------------
    private void showCitiesListDialog()
    {
        // Lists myCitiesList through CityListAdapter. Closing the dialog by any route fires the
        // dismiss listener below, which downloads stations for the current city selection.
        AlertDialog.Builder mCitiesDialogBuilder = new AlertDialog.Builder(ctx);
        LayoutInflater linflater = ((Activity) ctx).getLayoutInflater();
        View dialog = linflater.inflate(R.layout.list_dialog_layout, null);
        ((TextView) dialog.findViewById(R.id.searched)).setText(R.string.select_cities_string);
        ListView cityList = dialog.findViewById(R.id.list_view_dialog);
        cityList.setAdapter(new CityListAdapter(ctx, myCitiesList));
        mCitiesDialogBuilder.setView(dialog);
        mCitiesDialogBuilder.setPositiveButton(R.string.close_string, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        AlertDialog mCitiesDialog = mCitiesDialogBuilder.create();
        mCitiesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Dismisses the progress dialog once the list is visible, so the two dialogs are never
        // shown stacked.
        mCitiesDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                if(mProgressDialog != null && mProgressDialog.isShowing())mProgressDialog.dismiss();
            }
        });
        // Any dismissal, whether by the button or by a back press, triggers a station download.
        mCitiesDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                downloadStationListData();
            }
        });
        mCitiesDialog.show();
    }
	//----------------------------------------
	@Override
	public void onMapReady(GoogleMap googleMap)
	{
	   	// Stored before anything else, because listeners and tasks test myGoogleMap for null to
	   	// decide whether the map can be used.
	   	myGoogleMap=googleMap;

        // With neither location permission granted, only a toast is shown and the my-location
        // layer stays off. The stations still display.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Toast.makeText(ctx, R.string.no_position_permissions_string, Toast.LENGTH_LONG).show();
        }
        else
        {
            myGoogleMap.setMyLocationEnabled(true);
            // Checks that the device's location settings satisfy myLocationRequest before updates
            // are requested.
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(myLocationRequest);
            SettingsClient mSettingsClient = LocationServices.getSettingsClient(this);
            Task<LocationSettingsResponse> task = mSettingsClient.checkLocationSettings(builder.build());
            task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>()
            {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse)
                {
                    // Permission is checked again inside this asynchronous success callback before
                    // updates are requested on the current thread's looper.
                    if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        myFusedLocationClient.requestLocationUpdates(myLocationRequest, myLocationCallback, Looper.myLooper());
                    }
                }
            });
            task.addOnFailureListener(this, new OnFailureListener()
            {
                @Override
                public void onFailure(@NonNull Exception e)
                {
                    // A resolvable failure opens the system prompt, whose answer arrives in
                    // onActivityResult under REQUEST_CHECK_SETTINGS. Other failures, and a failed
                    // prompt launch, leave updates off.
                    if (e instanceof ResolvableApiException)
                    {
                        try
                        {
                            ((ResolvableApiException) e).startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
                        }
                        catch (IntentSender.SendIntentException sendEx)
                        {
                            // Ignore the error.
                        }
                    }
                }
            });
        }

		myGoogleMap.getUiSettings().setCompassEnabled(true);
		myGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
		myGoogleMap.getUiSettings().setRotateGesturesEnabled(true);
		// Top and bottom padding from dimension resources keep the map controls and the camera
		// centre inside the padded area.
		myGoogleMap.setPadding(0, (int)getResources().getDimension(R.dimen.map_padding_top) , 0, (int)getResources().getDimension(R.dimen.map_padding_bottom));
		myGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(TORINO, 14));
		myGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() 
		{
			@Override
			public void onMapLoaded() 
			{
                // With no position yet, the camera fits all station bounds with 50 px padding. A
                // bounds camera update needs a laid-out map, which is why this waits for the
                // loaded callback.
                if(myPosition==null)
                {
                    LatLngBounds bounds = SavedStations.getStationsBounds(myStationList);
                    myGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));//padding
                }
                else myGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myPosition.getLatitude(),myPosition.getLongitude()),14.5f), 1000, null);
            }
		});
		// The adapter, the window click and the plain and long map clicks together drive the
		// distance circle and the custom reference point.
		myGoogleMap.setInfoWindowAdapter(new myInfoWindowAdapter());
		myGoogleMap.setOnInfoWindowClickListener(new myInfoWindowClickListener());
		myGoogleMap.setOnMapClickListener(new myOnMapClick());
		myGoogleMap.setOnMapLongClickListener(new myOnMapLongClick());
	}
	//------------------------------------------------------------------------------
    private void updateTextViewlastUpdate()
    {
        // getLastUpdate returns "!" when no update is stored, and otherwise display text and epoch
        // millis joined by a bar. Anything that does not split into exactly two parts is shown as
        // not available.
        String myLastUpdate=SavedStations.getLastUpdate(ctx);
        if(myLastUpdate.equals("!"))
        {
            String myStringToShow=getString(R.string.last_update_string)+" "+getString(R.string.not_available_string);
            lastUpdateTextView.setText(myStringToShow);
            lastUpdateTextView.setBackgroundColor(0x7FFF0000);
        }
        else
        {
            String[] parts = myLastUpdate.split("\\|");
            if(parts.length==2)
            {
                long myLastUpdateTime=Long.parseLong(parts[1]);
                long l=Calendar.getInstance().getTimeInMillis();

                // Seconds elapsed since the stored update time.
                long myTimeElapsed=(l-myLastUpdateTime)/1000;
                // The colour is ARGB with alpha 0x7F, and red rises by one step every 3 s. So 300
                // s gives red 100 (0x7F640000), and from 768 s on, where the quotient exceeds 255,
                // it stays full red.
                if(myTimeElapsed/3>255)
                    lastUpdateTextView.setBackgroundColor(0x7FFF0000);
                else//semi-transparent background whose red component grows with the elapsed time
                {
                    int myRedValue=(int)(myTimeElapsed/3);
                    lastUpdateTextView.setBackgroundColor(0x7F000000+myRedValue*65536);
                }
                // Suffix tiers in seconds: under 60 adds nothing, 150 gives 2 min, 5000 gives 1
                // hour, 10000 gives 2 hours and 100000 gives 1 day. 200000 gives 2 days, and from
                // 60 days on months are counted in 30-day units, so 6000000 gives 2.
                String myStringToShow=getString(R.string.last_update_string)+" "+parts[0];
                if(myTimeElapsed<60) myStringToShow+="";
                else if(myTimeElapsed<60*60) myStringToShow+=" ("+(myTimeElapsed/60)+" "+getString(R.string.min_ago_string)+")";
                else if(myTimeElapsed<60*60*2) myStringToShow+=" ("+(myTimeElapsed/(60*60))+" "+getString(R.string.hour_ago_string)+")";
                else if(myTimeElapsed<60*60*24) myStringToShow+=" ("+(myTimeElapsed/(60*60))+" "+getString(R.string.hours_ago_string)+")";
                else if(myTimeElapsed<60*60*24*2) myStringToShow+=" ("+(myTimeElapsed/(60*60*24))+" "+getString(R.string.day_ago_string)+")";
                else if(myTimeElapsed<60*60*24*60) myStringToShow+=" ("+(myTimeElapsed/(60*60*24))+" "+getString(R.string.days_ago_string)+")";
                else myStringToShow+=" ("+(myTimeElapsed/(60*60*24*30))+" "+getString(R.string.months_ago_string)+")";
                lastUpdateTextView.setText(myStringToShow);
            }
            else
            {
                String myStringToShow=getString(R.string.last_update_string)+" "+getString(R.string.not_available_string);
                lastUpdateTextView.setText(myStringToShow);
                lastUpdateTextView.setBackgroundColor(0x7FFF0000);
            }
        }
    }

	//-----------------------------
	private List<Bitmap> CreateMarkersIcons()
	{
		// Loads marker0.png, marker1.png and so on from the assets in order, stopping at the first
		// one that fails to open. The list index therefore equals the count each icon shows, and a
		// gap in the numbering ends the list early.
		List<Bitmap> myReturnList=new ArrayList<Bitmap>();
		int myHeight=(int)getResources().getDimension(R.dimen.marker_height);
		int i=0;
		InputStream mStream=null;
		AssetManager myMgr=getAssets();
		while(true)
		{
			try
			{
				mStream=myMgr.open("marker"+i+".png");
				Bitmap mBitmap,mScaledIcon;
				try
				{
					mBitmap=BitmapFactory.decodeStream(mStream);
					// Scales each icon to the marker_height dimension while keeping its aspect
					// ratio. Example: a 96x128 asset with height 48 gives ratio 0.375 and a 36x48
					// icon.
					float mRatio=(float)myHeight/mBitmap.getHeight();
					mScaledIcon=Bitmap.createScaledBitmap(mBitmap,(int)(mBitmap.getWidth()*mRatio),myHeight,true);
					// If filtered scaling returns null, it retries without filtering. A second
					// null stops the loading and keeps the icons gathered so far.
					if(mScaledIcon==null)
					{
						mScaledIcon=Bitmap.createScaledBitmap(mBitmap,(int)(mBitmap.getWidth()*mRatio),myHeight,false);
						// The break still passes through the finally block below, so the current
						// stream is closed.
						if(mScaledIcon==null) break;
					}
					myReturnList.add(mScaledIcon);
					mBitmap=null;
					mScaledIcon=null;
				}
				finally
				{
					// Closes each asset stream whether or not decoding and scaling succeeded. A
					// close error is ignored so the loop can go on.
					if(mStream!=null)
					{
						try
						{
							mStream.close();
							mStream=null;
						}
						catch(IOException e){} 
					}
				}
				// Moves on to the next numbered asset only after the current one has been added.
				i++;
			}
			catch(IOException e)
			{
				// Failing to open an asset is the normal end of the sequence, not an error.
				break;
			}
		}
		return myReturnList;	
	}
	//---------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handles only the settings prompt. RESULT_OK restarts location updates if permission is
        // held. A cancel reads the settings states and shows a toast asking for GPS when location
        // is still unusable.
        switch (requestCode)
        {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode)
                {
                    case Activity.RESULT_OK:
                        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        {
                            myFusedLocationClient.requestLocationUpdates(myLocationRequest, myLocationCallback, Looper.myLooper());
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        LocationSettingsStates states = LocationSettingsStates.fromIntent(data);
                        if(!states.isLocationUsable())
                        {
                            Toast.makeText(ctx, R.string.activate_gps_request_string, Toast.LENGTH_LONG).show();
                        }
                        break;
                }
                break;
        }
    }
	//---------------
	@Override
	protected void onResume() 
	{
		super.onResume();
        // Skips the download when one is already running, for example one started just before a
        // quick pause and resume.
        if(!updatingStationData)
        {
           downloadStationListData();
        }
        //start check for position update
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            myFusedLocationClient.requestLocationUpdates(myLocationRequest, myLocationCallback, Looper.myLooper());
        }

        // TimerTask runs on a background thread, so the label refresh is posted to the UI thread.
        // The 500 ms period keeps the age suffix and the colour current.
        myTimer = new Timer();
        myTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(!updatingStationData)updateTextViewlastUpdate();
                    }
                });
            }
        }, 0, 500);//every 0.5 seconds
	}
	//---------------------------------------------------
	@Override
	protected void onPause() 
	{
        // Stops the label timer, cancels every task held in a field, and removes location updates
        // before calling the superclass.
        myTimer.cancel();
        if(DownloadAllStationData!=null)DownloadAllStationData.cancelGetStations(true);
        if(updateStationListAndMarkers!=null)updateStationListAndMarkers.cancel(true);
        if(myShowSearchDialogTask!=null)myShowSearchDialogTask.cancel(true);
        if(downloadCities!=null)downloadCities.cancel(true);
		//stop position updates
        myFusedLocationClient.removeLocationUpdates(myLocationCallback);
		super.onPause();
	}
	//-----------------------------------
	private void selectItem(int position)
	{
		// Maps a drawer row to a station. If the row position minus 1 is below the favourites
		// count, the row is a favourite; later rows skip one more row. Example: with 3 favourites,
		// position 2 picks favourite 1, and position 6 picks 6-1-1-3=1 in the main list.
		int mNumberOfStar=position-1;
		if(mNumberOfStar<ordinatedListPreferiti.size())
		{
			int mItemSelected=mNumberOfStar;
			myGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(ordinatedListPreferiti.get(mItemSelected).getLatitude(),
					  								  				   ordinatedListPreferiti.get(mItemSelected).getLongitude())), 1000, null);
			int id=ordinatedListPreferiti.get(mItemSelected).getId();
			// Finds the marker by station id, so this works whichever marker set is shown. A
			// station that is filtered off the map still gets the camera move but no info window.
			for(Marker m:myMarkers)				
			{
				if(((SavedStations)m.getTag()).getId()==id)
				{
					m.showInfoWindow();
					break;
				}
			}
		}
		else
		{
			int mItemSelected=mNumberOfStar-1-ordinatedListPreferiti.size();
			if(mItemSelected<ordinatedList.size())			
			{
				myGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(ordinatedList.get(mItemSelected).getLatitude(),
						  								  				   ordinatedList.get(mItemSelected).getLongitude())), 1000, null);
				int id=ordinatedList.get(mItemSelected).getId();
				for(Marker m:myMarkers)				
				{
					if(((SavedStations)m.getTag()).getId()==id)
					{
						m.showInfoWindow();
						break;
					}
				}
			}
		}
		// Closes the drawer after a selection so the chosen station is visible on the map.
		if(mDrawer.isDrawerOpen(Gravity.START))mDrawer.closeDrawer(Gravity.START);
	}
   //----------------------------------------------------
    @Override
    public void onDestroy()
    {
        System.gc();
        super.onDestroy();
    }
    /**
     * Fills the shared holder for the given station and sets the favourite label and star from an
     * id lookup in myStationListPreferiti. It then shows the single reused dialog and starts
     * loading the station's comments.
     */
    private void showStationActionDialog(SavedStations station)
    {
        if(myShowStationActionDialogHolder==null) myShowStationActionDialogHolder=new showStationActionDialogHolder(ctx);
        StationActionDialog=station;
        boolean found=false;
        for(SavedStations s:myStationListPreferiti)
        {
            if(s.getId()==StationActionDialog.getId())
            {
                found=true;
                break;
            }
        }
        AlertDialog.Builder mStationActionDialogBuilder = new AlertDialog.Builder(ctx);
        myShowStationActionDialogHolder.nameStationText.setText(StationActionDialog.getName());
        if(found)
        {
            myShowStationActionDialogHolder.prefTxt.setText(R.string.remove_from_favorite_string);
            myShowStationActionDialogHolder.prefImg.setImageResource(R.drawable.star1vuota);
        }
        else
        {
            myShowStationActionDialogHolder.prefTxt.setText(R.string.add_to_favorite_string);
            myShowStationActionDialogHolder.prefImg.setImageResource(R.drawable.star1piena);
        }
        // The builder is rebuilt on every call, but only the first call's builder becomes
        // myActionDialog. Later calls reuse that dialog, whose view is the same holder view just
        // updated.
        mStationActionDialogBuilder.setView(myShowStationActionDialogHolder.dialogView);
        mStationActionDialogBuilder.setNegativeButton(R.string.close_string, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });
        mStationActionDialogBuilder.setPositiveButton(R.string.write_string, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                myShowStationActionDialogHolder.ShowWriteCommentDialog();
                dialog.dismiss();
            }
        });
        if(myActionDialog==null)
        {
            myActionDialog = mStationActionDialogBuilder.create();
            myActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        myActionDialog.show();
        // Comments load after the dialog is shown, straight into the holder view. The dismiss
        // listener below cancels a load that is still running.
        myShowStationActionDialogHolder.getComments();
        myActionDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                myShowStationActionDialogHolder.cancelCommentDownload();
            }
        });
    }
//---------------------------------------------------------------------------------------
	private class myInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
	{
		/**
		 * Returning null here keeps the default window frame and makes the map ask getInfoContents
		 * for the body.
		 */
		@Override
		public View getInfoWindow(Marker arg0) 
		{
			return null;
		}
		//----------------------------
	    class infoWindowViewHolder
	    {
	        ImageView myStar;
	        TextView txtTitle;
	        TextView txtDescription;
	        TextView txtDistanza;
	        TextView txtDisp;
	        TextView txtLibere;
	        TextView txtFuori;
	        TextView txtFuoriSeparator;
	        View windowView;
	        LinearLayout desclayout,bicilayoutline1,bicilayoutline2,bicilayoutline3;
	    }
	    /**
	     * One holder and one view serve every marker, so each call has to reset every part it
	     * changes.
	     */
	    private infoWindowViewHolder myInfoWindowHolder=new infoWindowViewHolder ();
	    
	    myInfoWindowAdapter()
	    {
	    	myInfoWindowHolder.windowView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.infowindow_layout, null);
	    	myInfoWindowHolder.txtTitle = myInfoWindowHolder.windowView.findViewById(R.id.title);
	    	myInfoWindowHolder.txtDescription = myInfoWindowHolder.windowView.findViewById(R.id.description); 
	    	myInfoWindowHolder.txtDistanza = myInfoWindowHolder.windowView.findViewById(R.id.distanza); 
	    	myInfoWindowHolder.myStar = myInfoWindowHolder.windowView.findViewById(R.id.starprefer); 
	    	myInfoWindowHolder.desclayout = myInfoWindowHolder.windowView.findViewById(R.id.descriptionlayout);
	    	

	    	myInfoWindowHolder.txtDisp=myInfoWindowHolder.windowView.findViewById(R.id.disponibili);
	        myInfoWindowHolder.txtLibere=myInfoWindowHolder.windowView.findViewById(R.id.libere);
	        myInfoWindowHolder.txtFuori=myInfoWindowHolder.windowView.findViewById(R.id.fuori);
	        myInfoWindowHolder.txtFuoriSeparator=myInfoWindowHolder.windowView.findViewById(R.id.fuorisep);
	        myInfoWindowHolder.bicilayoutline1=myInfoWindowHolder.windowView.findViewById(R.id.bicilayoutline1);
	        myInfoWindowHolder.bicilayoutline2=myInfoWindowHolder.windowView.findViewById(R.id.bicilayoutline2);
	        myInfoWindowHolder.bicilayoutline3=myInfoWindowHolder.windowView.findViewById(R.id.bicilayoutline3);
	    }

	    @Override
	    public View getInfoContents(Marker marker)
	    {
	    	// Opening any window first removes a circle left by an earlier window.
	    	if(myCircle!=null) {myCircle.remove();myCircle=null;}
	    	if(myCustomPositionMarker!=null)
	    	{
	    		// Returning null for the custom point gives it the default window with its title
	    		// and snippet.
	    		if(marker.equals(myCustomPositionMarker)) return null;
	    	}
	       	SavedStations myCurrentMarkerStation=(SavedStations)marker.getTag();
	       	// With a known position, draws a circle around myPosition whose radius is the distance
	       	// to this marker, so the ring passes through the station. myCircleMarker lets the
	       	// location callback resize it later, and a zero stroke dimension becomes 1 px.
	       	if(myPosition!=null)// to show the distance circle
	    	{
	    	  	myCircleMarker=marker;
		       	Location x=new Location("");
		       	x.setLongitude(marker.getPosition().longitude);
		       	x.setLatitude(marker.getPosition().latitude);
		        int dimFromDimens = (int)getResources().getDimension(R.dimen.circle_dim);
		        if(dimFromDimens==0) dimFromDimens=1;
		       	CircleOptions mCircle=new CircleOptions().center(new LatLng(myPosition.getLatitude(),myPosition.getLongitude())).radius(x.distanceTo(myPosition)).strokeWidth(dimFromDimens);
		        myCircle=myGoogleMap.addCircle(mCircle);
	    	}
	       	if(myCurrentMarkerStation!=null)
	       	{
		       	// States 2, 3 and 4 add a labelled second line under the name; any other state
		       	// shows the name alone.
		       	int mState=myCurrentMarkerStation.getState();
		       	String mTitle="";
		       	if(mState==2 ) mTitle=myCurrentMarkerStation.getName()+"\n"+"("+getString(R.string.not_active2_string)+")";
                else if(mState==3 ) mTitle=myCurrentMarkerStation.getName()+"\n"+"("+getString(R.string.in_construction_string)+")";
                else if(mState==4 ) mTitle=myCurrentMarkerStation.getName()+"\n"+"("+getString(R.string.in_design_string)+")";
                else                mTitle= myCurrentMarkerStation.getName();
	       		myInfoWindowHolder.txtTitle.setText(mTitle);
	       		// The description row is hidden when the description is empty and filled
	       		// otherwise.
	       		if(myCurrentMarkerStation.getDescription().equals("")) myInfoWindowHolder.desclayout.setVisibility(View.GONE);
	       		else											       {myInfoWindowHolder.desclayout.setVisibility(View.VISIBLE);myInfoWindowHolder.txtDescription.setText(myCurrentMarkerStation.getDescription());}
	       		if(myPosition!=null)
	       		{
	       			String myTxt="";
	       			Location myLocation=new Location(myPosition);
	       			myLocation.setLatitude(myCurrentMarkerStation.getLatitude());
	       			myLocation.setLongitude(myCurrentMarkerStation.getLongitude());
	       			// Distance is split into km and the remaining metres: 1234 m shows 1 km and
	       			// 234, while 850 m shows only 850.
	       			int Distanza=(int)myLocation.distanceTo(myPosition);
                    myTxt=getString(R.string.distance_string)+": ";
	       			if(Distanza>=1000) myTxt+=Distanza/1000+" km ";
	       			myTxt+=Distanza%1000+" "+getString(R.string.meters_string);
	       			myInfoWindowHolder.windowView.findViewById(R.id.distanzalayout).setVisibility(View.VISIBLE);
		       		myInfoWindowHolder.txtDistanza.setText(myTxt);
	       		}
	       		else	myInfoWindowHolder.windowView.findViewById(R.id.distanzalayout).setVisibility(View.GONE);
	       		// The filled or empty star follows favourite membership, tested by station id.
	       		int id=myCurrentMarkerStation.getId();
	       		boolean found=false;
	       		for(SavedStations s:myStationListPreferiti)
	       		{
	       			if(s.getId()==id)
	       			{
	       				found=true;
	       				break;
	       			}
	       		}
	       	    if(found)	myInfoWindowHolder.myStar.setImageResource(R.drawable.star2piena);
	       		else	    myInfoWindowHolder.myStar.setImageResource(R.drawable.star2vuota);
	       		
	    		int disp=myCurrentMarkerStation.getBikeAvailable();
		        int libere=myCurrentMarkerStation.getFreeSpots();
		        int fuori=myCurrentMarkerStation.getOutOfOrder();
		        myInfoWindowHolder.txtDisp.setText(disp+" "+getString(R.string.bikes_string));
		        // Count colours are dark red for 0, orange for 1 to 3, yellow for 4 to 6 and green
		        // for 7 or more. The free-spot count below uses the same bands.
		        if(disp==0)				myInfoWindowHolder.txtDisp.setTextColor	(0xFFB30000);
		        else if(disp<4)			myInfoWindowHolder.txtDisp.setTextColor	(0xFFB37400);
		        else if(disp<7)			myInfoWindowHolder.txtDisp.setTextColor	(0xFFB3B300);
		        else					myInfoWindowHolder.txtDisp.setTextColor	(0xFF00B300);
		        myInfoWindowHolder.txtLibere.setText(libere+" "+getString(R.string.free_string));
		        if(libere==0)			myInfoWindowHolder.txtLibere.setTextColor(0xFFB30000);
		        else if(libere<4)		myInfoWindowHolder.txtLibere.setTextColor(0xFFB37400);
		        else if(libere<7)		myInfoWindowHolder.txtLibere.setTextColor(0xFFB3B300);
		        else					myInfoWindowHolder.txtLibere.setTextColor(0xFF00B300);
		        // The out-of-order count and its separator appear only when the count is nonzero.
		        if(fuori==0)
		        {
		        	myInfoWindowHolder.txtFuoriSeparator.setVisibility(View.GONE);
		        	myInfoWindowHolder.txtFuori.setVisibility(View.GONE);
		        }
		        else
		        {
					myInfoWindowHolder.txtFuori.setText(fuori+" "+getString(R.string.not_active_string));
					myInfoWindowHolder.txtFuoriSeparator.setVisibility(View.VISIBLE);
		        	myInfoWindowHolder.txtFuori.setVisibility(View.VISIBLE);
		        }
		        // With all three counts at zero, the icon rows are hidden entirely.
		        if(disp==0 && libere==0 && fuori==0)
		        {
		        	myInfoWindowHolder.bicilayoutline1.setVisibility(View.GONE);
		        	myInfoWindowHolder.bicilayoutline2.setVisibility(View.GONE);
		        	myInfoWindowHolder.bicilayoutline3.setVisibility(View.GONE);
		        }
		        else
		        {
		        	myInfoWindowHolder.bicilayoutline1.setVisibility(View.VISIBLE);
		        	myInfoWindowHolder.bicilayoutline2.setVisibility(View.VISIBLE);
		        	myInfoWindowHolder.bicilayoutline3.setVisibility(View.VISIBLE);
		        	// The rows are cleared because the window view is reused from marker to
		        	// marker.
		        	myInfoWindowHolder.bicilayoutline1.removeAllViews();
		        	myInfoWindowHolder.bicilayoutline2.removeAllViews();
		        	myInfoWindowHolder.bicilayoutline3.removeAllViews();
		        	// One counter runs through all three loops, filling ten icons per row.
		        	// Example: 7 bikes, 5 free and 2 out of order put 7 bikes and 3 free on row 1
		        	// and the other 4 on row 2. Every icon past the 20th goes on row 3.
		        	int myIconCounter=0;//10 icons per line
		       		for(int i=0;i<disp;i++)
		       		{
		                ImageView imageView = new ImageView(ctx);
		                imageView.setImageResource(R.drawable.bicipiena);
                        int mDim =(int)getResources().getDimension(R.dimen.dim_of_bike_img);
		                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mDim,mDim);
                        int mMarg= (int)getResources().getDimension(R.dimen.margin_of_bike_img);
		                layoutParams.setMargins(mMarg,mMarg,mMarg, mMarg);
		                imageView.setLayoutParams(layoutParams);
		                if(++myIconCounter<=10) myInfoWindowHolder.bicilayoutline1.addView(imageView); 
		                else if(myIconCounter<=20) myInfoWindowHolder.bicilayoutline2.addView(imageView); 
		                else myInfoWindowHolder.bicilayoutline3.addView(imageView);
		       		}
		       		for(int i=0;i<libere;i++)
		       		{
		                ImageView imageView = new ImageView(ctx);
		                imageView.setImageResource(R.drawable.bicivuota);
                        int mDim =(int)getResources().getDimension(R.dimen.dim_of_bike_img);
		                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mDim,mDim);
                        int mMarg= (int)getResources().getDimension(R.dimen.margin_of_bike_img);
		                layoutParams.setMargins(mMarg,mMarg,mMarg, mMarg);
		                imageView.setLayoutParams(layoutParams);
		                if(++myIconCounter<=10) myInfoWindowHolder.bicilayoutline1.addView(imageView);
		                else if(myIconCounter<=20) myInfoWindowHolder.bicilayoutline2.addView(imageView); 
		                else myInfoWindowHolder.bicilayoutline3.addView(imageView);
		       		}
		       		for(int i=0;i<fuori;i++)
		       		{
		                ImageView imageView = new ImageView(ctx);
		                imageView.setImageResource(R.drawable.bicifuori);
                        int mDim =(int)getResources().getDimension(R.dimen.dim_of_bike_img);
		                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mDim,mDim);
                        int mMarg= (int)getResources().getDimension(R.dimen.margin_of_bike_img);
		                layoutParams.setMargins(mMarg,mMarg,mMarg, mMarg);
		                imageView.setLayoutParams(layoutParams);
		                if(++myIconCounter<=10) myInfoWindowHolder.bicilayoutline1.addView(imageView); 
		                else if(myIconCounter<=20) myInfoWindowHolder.bicilayoutline2.addView(imageView); 
		                else myInfoWindowHolder.bicilayoutline3.addView(imageView);
		       		}
		        }
	       	}
	       	// Returns the same view each time. The map renders it into an image, so a later change
	       	// to it needs another showInfoWindow call to appear.
	       	return myInfoWindowHolder.windowView;
	    }
	}
	//-------------------------------------------------------------------------------------
	private class myInfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener
	{
		@Override
		public void onInfoWindowClick(Marker marker) 
		{
	    	// Tapping the custom point's window removes the point and returns myPosition to
	    	// myPositionOld, the last position from device readings that triggered a re-sort. The
	    	// drawer is then re-sorted.
	    	if(myCustomPositionMarker!=null)
	    	{
	    		if(marker.equals(myCustomPositionMarker))
	    		{
		    		myCustomPositionMarker.remove();
		    		myCustomPositionMarker=null;
		    		myPosition=myPositionOld;
			    	if(myCircle!=null) {myCircle.remove();myCircle=null;}
			    	updateStationListAndMarkers=new updateStationListAndMarkersTask(false);
                    updateStationListAndMarkers.execute();
	    			return;
	    		}
	    	}
			SavedStations mStation; 
			// Any other marker tagged with a station opens that station's action dialog.
			if((mStation=(SavedStations)marker.getTag())!=null)
			{
                showStationActionDialog(mStation);
			}
		}
	}
	//------------------------------------------------------------------------------------
    private class myOnMapClick implements GoogleMap.OnMapClickListener
    {

        @Override
        public void onMapClick(LatLng arg0)
        {
            // A tap on empty map removes the distance circle if there is one; otherwise it shows a
            // hint toast.
            if(myCircle!=null) {myCircle.remove();myCircle=null;}
            else Toast.makeText(ctx, R.string.point_of_reference_string,Toast.LENGTH_SHORT).show();
        }
    }
    //-------------------------------------
    private class myOnMapLongClick implements GoogleMap.OnMapLongClickListener
    {
        @Override
        public void onMapLongClick(LatLng point)
        {
        	// Places a blue custom reference marker (hue 240) at the pressed point, replacing any
        	// earlier one, and makes that point myPosition. From then on the location callback
        	// leaves myPosition alone until the marker is removed.
        	if(myCustomPositionMarker!=null) {myCustomPositionMarker.remove();}
        	MarkerOptions x= new MarkerOptions().position(new LatLng(point.latitude,point.longitude)).title(getString(R.string.point_of_reference_marker_title_string)).snippet(getString(R.string.point_of_reference_marker_snippet_string));
        	x.icon(BitmapDescriptorFactory.defaultMarker(240));
        	myCustomPositionMarker=myGoogleMap.addMarker(x);
        	myGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(myCustomPositionMarker.getPosition()), 1000, null);
        	Location c=new Location("");
            c.setLatitude(myCustomPositionMarker.getPosition().latitude);
            c.setLongitude(myCustomPositionMarker.getPosition().longitude);
        	myPosition=c;
        	if(myCircle!=null) {myCircle.remove();myCircle=null;}
        	// Opens the new marker's default window, which shows its title and snippet.
        	myCustomPositionMarker.showInfoWindow();
        	// A non-redrawing update re-sorts the drawer by distance from the new point.
        	updateStationListAndMarkers=new updateStationListAndMarkersTask(false);
            updateStationListAndMarkers.execute();
        }
    }
    //-----------------
    private class DrawerItemClickListener implements ListView.OnItemClickListener
    {
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    	{		
    		// Selecting a row needs the map, so before onMapReady only a toast is shown.
    		if(myGoogleMap==null)Toast.makeText(ctx,R.string.map_not_present_string, Toast.LENGTH_LONG).show();
    		else selectItem(position);

    	}
    }
    //------------------------------
    private class DrawerItemLongClickListener implements ListView.OnItemLongClickListener
    {
	    @Override
	    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	    {
		    // Uses the same row-to-station offsets as selectItem but opens the action dialog.
		    // Returning true consumes the long press, so no click follows it.
		    int mNumberOfStar=position-1;
		    if(mNumberOfStar<ordinatedListPreferiti.size())
		    {
				int mItemSelected=mNumberOfStar;
				SavedStations mStation=ordinatedListPreferiti.get(mItemSelected);
                showStationActionDialog(mStation);
		    }
		    else
		    {
	    		int mItemSelected=mNumberOfStar-1-ordinatedListPreferiti.size();
				if(mItemSelected<ordinatedList.size())	
				{
					SavedStations mStation=ordinatedList.get(mItemSelected);
                    showStationActionDialog(mStation);
				}
		    }
		    return true;
	    }
    }
    //------------ update station list and markers task------------------------------
    private class updateStationListAndMarkersTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Cycle track coordinates read in the background and drawn in onPostExecute.
         */
        private List<List<LatLng>> myCycleTracks;
        private boolean infoWindowOpened=false;
        private int idOpened=0;
        private boolean mUpdateMarker;//true to redraw the markers on the map
        /**
         * Lists owned by this instance. doInBackground fills them, and onPostExecute publishes
         * them into the static fields.
         */
        private List<SavedStations> sortedList=new ArrayList<SavedStations>(),sortedListPreferiti=new ArrayList<SavedStations>();
        updateStationListAndMarkersTask(boolean mUpdateMarker)
        {
            this.mUpdateMarker=mUpdateMarker;
        }
        @Override
        protected void onPreExecute()
        {
            // The button spinner appears only for redrawing runs, which are also the only runs
            // that restore the button.
            if(mUpdateMarker)
            {
                GetOrLeftBikeButton.setVisibility(View.INVISIBLE);
                ProgBarGetOrLeftBike.setVisibility(View.VISIBLE);
            }
        }
        @Override
        protected Void doInBackground(Void... voids)
        {
            // Lazy setup off the UI thread, for when no download has run yet.
            if(myIcons==null)myIcons=CreateMarkersIcons();
            if(myShowStationActionDialogHolder==null)myShowStationActionDialogHolder=new showStationActionDialogHolder(ctx);
            Location myLocation=null;
            // Copies myPosition, so the reference point stays fixed for the whole sort even if the
            // UI thread changes myPosition meanwhile.
            if(myPosition!=null)myLocation=new Location(myPosition);
            // The lists are filled and sorted as this task's own, and onPostExecute hands them on
            // with the adapter built from them, so a tap on the drawer never reads a list that is
            // being refilled here, nor one that the shown rows were not built from.
            List<SavedStations> ordinatedList=sortedList,ordinatedListPreferiti=sortedListPreferiti;
            ordinatedList.clear();
            for(SavedStations s:myStationList)
            {
                // With ShowActiveStations set, only state 0 passes; otherwise every station is
                // kept.
                if(ShowActiveStations)
                {
                    if(s.getState()==0)ordinatedList.add(s);
                    continue;
                }
                ordinatedList.add(s);
            }
            if(myLocation!=null)//sort by distance from the current position
            {
                // Two scratch Location objects are reused for every comparison instead of
                // allocating one per pair.
                Location first=new Location(myLocation);
                Location second=new Location(myLocation);
                // Selection-style sort: for each slot i, any closer later station is swapped in
                // immediately, so slot i ends up holding the nearest of the remaining stations.
                // With n stations this takes about n²/2 distance computations.
                for(int i=0;i<ordinatedList.size();i++)
                {
                    first.setLatitude(ordinatedList.get(i).getLatitude());
                    first.setLongitude(ordinatedList.get(i).getLongitude());
                    float minDistance=first.distanceTo(myLocation);
                    for(int j=i+1;j<ordinatedList.size();j++)
                    {
                        second.setLatitude(ordinatedList.get(j).getLatitude());
                        second.setLongitude(ordinatedList.get(j).getLongitude());
                        float distance=second.distanceTo(myLocation);
                        if(distance<minDistance)
                        {
                            Collections.swap(ordinatedList,i,j);
                            minDistance=distance;
                        }
                    }
                }
            }
            // The favourites go through the same filter and the same distance sort as the main
            // list.
            ordinatedListPreferiti.clear();
            for(SavedStations s:myStationListPreferiti)
            {
                if(ShowActiveStations)
                {
                    if(s.getState()==0)ordinatedListPreferiti.add(s);
                    continue;
                }
                ordinatedListPreferiti.add(s);
            }
            if(myLocation!=null)//sort by distance from the current position
            {
                Location first=new Location(myLocation);
                Location second=new Location(myLocation);
                for(int i=0;i<ordinatedListPreferiti.size();i++)
                {
                    first.setLatitude(ordinatedListPreferiti.get(i).getLatitude());
                    first.setLongitude(ordinatedListPreferiti.get(i).getLongitude());
                    float minDistance=first.distanceTo(myLocation);
                    for(int j=i+1;j<ordinatedListPreferiti.size();j++)
                    {
                        second.setLatitude(ordinatedListPreferiti.get(j).getLatitude());
                        second.setLongitude(ordinatedListPreferiti.get(j).getLongitude());
                        float distance=second.distanceTo(myLocation);
                        if(distance<minDistance)
                        {
                            Collections.swap(ordinatedListPreferiti,i,j);
                            minDistance=distance;
                        }
                    }
                }
            }
            // The adapter is built off the UI thread from this task's lists and the copied
            // position. It is attached only in onPostExecute.
            mMenuAdapter=new MenuListAdapter(MainActivity.this,ordinatedList,ordinatedListPreferiti,myLocation,ShowGetBike);
            // Tracks are read from saved preferences every run, but onPostExecute draws them only
            // once.
            myCycleTracks=SavedPreferences.getCycleTracks(ctx);
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Saves and restores the drawer list state around the adapter swap so the scroll
            // position survives.
            Parcelable myListState=mDrawerList.onSaveInstanceState();
            ordinatedList=sortedList;ordinatedListPreferiti=sortedListPreferiti;
            mDrawerList.setAdapter(mMenuAdapter);
            mDrawerList.onRestoreInstanceState(myListState);
            // Both option sets are rebuilt for every station, filtered ones included, so the
            // toggle button can switch sets. Count n uses icon n when that bitmap exists;
            // otherwise a hue is used: 0 red, under 4 orange (30), under 7 yellow (60), else green
            // (120).
            for(SavedStations s:myStationList)
            {
                MarkerOptions mBikeOptions=new MarkerOptions();
                mBikeOptions.position(new LatLng(s.getLatitude(),s.getLongitude())).title(s.getName());
                int disp=s.getBikeAvailable();
                if(disp<myIcons.size())  mBikeOptions.icon(BitmapDescriptorFactory.fromBitmap(myIcons.get(disp)));
                else if(disp==0)         mBikeOptions.icon(BitmapDescriptorFactory.defaultMarker(0));
                else if(disp<4)          mBikeOptions.icon(BitmapDescriptorFactory.defaultMarker(30));
                else if(disp<7)          mBikeOptions.icon(BitmapDescriptorFactory.defaultMarker(60));
                else                     mBikeOptions.icon(BitmapDescriptorFactory.defaultMarker(120));
                s.setBikeAvailableMarker(mBikeOptions);
                MarkerOptions mFreeOptions=new MarkerOptions();
                mFreeOptions.position(new LatLng(s.getLatitude(),s.getLongitude())).title(s.getName());
                int libere=s.getFreeSpots();
                if(libere<myIcons.size()) mFreeOptions.icon(BitmapDescriptorFactory.fromBitmap(myIcons.get(libere)));
                else if(libere==0)        mFreeOptions.icon(BitmapDescriptorFactory.defaultMarker(0));
                else if(libere<4)         mFreeOptions.icon(BitmapDescriptorFactory.defaultMarker(30));
                else if(libere<7)         mFreeOptions.icon(BitmapDescriptorFactory.defaultMarker(60));
                else                      mFreeOptions.icon(BitmapDescriptorFactory.defaultMarker(120));
                s.setFreeSpotsMarker(mFreeOptions);
            }
            // Without redraw, the options stored on the stations still change, but the map keeps
            // its current markers.
            if(mUpdateMarker)
            {
                // Records which station's window is open so it can be reopened on the replacement
                // marker.
                for(Marker m:myMarkers)
                {
                    if(m.isInfoWindowShown())
                    {
                        infoWindowOpened=true;
                        idOpened=((SavedStations)m.getTag()).getId();
                        break;
                    }
                    idOpened++;
                }
                // Every old marker is removed before the new set is added, so no duplicates are
                // left on the map.
                for(Marker m:myMarkers) m.remove();
                myMarkers.clear();
                if(myGoogleMap!=null)
                {
                    for(SavedStations s:myStationList)
                    {
                        // Stations that the active-only filter hides get no marker.
                        if(ShowActiveStations && s.getState()!=0) continue;
                        Marker m;
                        if(ShowGetBike) m=myGoogleMap.addMarker(s.getBikeAvailableMarker());
                        else            m=myGoogleMap.addMarker(s.getFreeSpotsMarker());
                        // The tag links each marker back to its station for windows, clicks and
                        // lookups.
                        m.setTag(s);
                        myMarkers.add(m);
                    }
                }
                if(infoWindowOpened)//reopen the info window of the same station
                {
                    boolean reopened=false;
                    for(Marker m:myMarkers)
                    {
                        if(((SavedStations)m.getTag()).getId()==idOpened)
                        {
                            m.showInfoWindow();
                            reopened=true;
                            break;
                        }
                    }
                    // If that station is no longer drawn, for example because it was filtered out,
                    // the circle left by its closed window is removed.
                    if(!reopened && myCircle!=null) {myCircle.remove();myCircle=null;}
                }
                int mTrackWidth=(int)getResources().getDimension(R.dimen.track_dim);
                // A zero track width dimension becomes 1 px so the polylines stay visible.
                if(mTrackWidth==0) mTrackWidth=1;
                // Tracks are drawn only while no polylines exist yet, so redraws do not stack
                // duplicate tracks. onCreate clears the list for each new activity instance.
                if(myGoogleMap!=null && myCycleTracksList.size()==0)
                {
                    for(List<LatLng> track:myCycleTracks)
                    {
                        Polyline myPolyline=myGoogleMap.addPolyline(new PolylineOptions().addAll(track).width(mTrackWidth).color(0xFF0000FF));
                        myCycleTracksList.add(myPolyline);
                    }
                }
                // Restores the toggle button once the new markers are placed.
                GetOrLeftBikeButton.setVisibility(View.VISIBLE);
                ProgBarGetOrLeftBike.setVisibility(View.INVISIBLE);
            }
        }
        @Override
        protected void onCancelled(Void aVoid)
        {
            // A cancelled run puts the button back in place of its spinner.
            GetOrLeftBikeButton.setVisibility(View.VISIBLE);
            ProgBarGetOrLeftBike.setVisibility(View.INVISIBLE);
        }
    }
    //------------ search dialog task------------------------------
    private class showSearchDialogTask extends AsyncTask<Void, Void, Void>
    {
        private EditText mSearchText;
        private CheckBox searchName;
        private CheckBox searchAddress;
        private ListView mSearchList;//list to search
        private AlertDialog mySearchDialog;//search dialog
        private SearchListAdapter mSearchAdapter;
        private View dialogView;
        private AlertDialog mSearchResultDialog;
        @Override
        protected void onPreExecute()
        {
            // All setup runs here on the UI thread. doInBackground is empty and the dialog is
            // shown in onPostExecute, so the spinner covers just that round trip.
            SearchStationButton.setVisibility(View.INVISIBLE);
            ProgBarSearchStation.setVisibility(View.VISIBLE);
            LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
            dialogView = inflater.inflate(R.layout.search_dialog_layout, null);// Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            mSearchAdapter = new SearchListAdapter(MainActivity.this, mMenuAdapter);
            mSearchText = dialogView.findViewById(R.id.search_text);//set listener
            searchName = dialogView.findViewById(R.id.search_name);//set listener
            searchAddress = dialogView.findViewById(R.id.search_address);
            // Text changes and either checkbox rerun the filter with the current text and both
            // flags.
            mSearchText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    mSearchAdapter.updateSearchList(mSearchText.getText().toString(), searchName.isChecked(), searchAddress.isChecked());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                }
            });
            searchName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    mSearchAdapter.updateSearchList(mSearchText.getText().toString(), searchName.isChecked(), searchAddress.isChecked());
                }
            });
            searchAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    mSearchAdapter.updateSearchList(mSearchText.getText().toString(), searchName.isChecked(), searchAddress.isChecked());
                }
            });

            LinearLayout searchAddressButton = dialogView.findViewById(R.id.search_address_button);
            searchAddressButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    String mToSearch = mSearchText.getText().toString();
                    // Empty text only shows a prompt, and a missing connection only shows a toast;
                    // geocoding runs only when neither applies.
                    if (mToSearch.equals("")) {Toast.makeText(ctx, R.string.write_an_address_string, Toast.LENGTH_LONG).show();}
                    else
                    {
                        if (InternetAdapter.isOnline(ctx) == false)
                        {
                            Toast.makeText(ctx, R.string.internet_connection_missing_string, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Geocoder geocoder = new Geocoder(ctx);
                            List<Address> addresses = null;
                            try
                            {
                                // Without a position, the search box is the stations' bounding
                                // box. With one, it is a square of ±0.0625 degrees around it, so
                                // latitude 45.07 gives 45.0075 to 45.1325. At most 10 results are
                                // returned.
                                LatLngBounds bounds=SavedStations.getStationsBounds(myStationList);
                                if(myPosition==null)addresses =geocoder.getFromLocationName(mToSearch, 10, bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude);
                                else addresses = geocoder.getFromLocationName(mToSearch, 10, myPosition.getLatitude() - 0.0625, myPosition.getLongitude() - 0.0625, myPosition.getLatitude() + 0.0625, myPosition.getLongitude() + 0.0625);
                                if (addresses == null || addresses.size() == 0) Toast.makeText(ctx, R.string.no_results_found, Toast.LENGTH_LONG).show();
                                else showSearchResultDialog(mToSearch, addresses);
                            }
                            catch (IllegalArgumentException e)
                            {
                                // The geocoder throws IllegalArgumentException for a bad name or
                                // bad bounds, which is reported like an empty query. IOException
                                // covers a network or service failure.
                                Toast.makeText(ctx, R.string.write_an_address_string, Toast.LENGTH_LONG).show();
                            }
                            catch (IOException e)
                            {
                                Toast.makeText(ctx, "Error", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });
            mSearchList = dialogView.findViewById(R.id.listview_search);//set adapter
            mSearchList.setAdapter(mSearchAdapter);
            // Row taps move the map, so the listener is attached only when a map exists.
            if (myGoogleMap != null) mSearchList.setOnItemClickListener(new SearchItemClickListener());
        }
        @Override
        protected Void doInBackground(Void... voids)
        {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Built in onPostExecute from the view prepared in onPreExecute.
            AlertDialog.Builder mSearchDialogBuilder = new AlertDialog.Builder(ctx);
            mSearchDialogBuilder.setView(dialogView);
            mSearchDialogBuilder.setPositiveButton(R.string.close_string, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            mySearchDialog = mSearchDialogBuilder.create();
            mySearchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mySearchDialog.show();
            SearchStationButton.setVisibility(View.VISIBLE);
            ProgBarSearchStation.setVisibility(View.INVISIBLE);
        }
        @Override
        protected void onCancelled(Void aVoid)
        {
            SearchStationButton.setVisibility(View.VISIBLE);
            ProgBarSearchStation.setVisibility(View.INVISIBLE);
        }
        //--------------------
        private class SearchItemClickListener implements ListView.OnItemClickListener
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Resolves the clicked row back to a station by matching both name and description
                // in myStationList, taking the first match. It then centres the map and opens that
                // station's window.
                SavedStations mStation=null;
                // Converts the displayed row into the adapter's underlying index before the title
                // and description are read.
                int realPosition = mSearchAdapter.getRealPosition(position);
                for (SavedStations s : myStationList)
                {
                    if (s.getName().equals(mSearchAdapter.getStationTitle(realPosition)) && s.getDescription().equals(mSearchAdapter.getStationDescription(realPosition)))
                    {
                        mStation = s;
                        break;
                    }
                }
                myGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(mStation.getLatitude(),mStation.getLongitude())),1000, null);
                int mSearchedStationId=mStation.getId();
                for (Marker m : myMarkers)
                {
                    if (((SavedStations) m.getTag()).getId() == mSearchedStationId)
                    {
                        m.showInfoWindow();
                        break;
                    }
                }
                // Closing the search dialog lets the opened info window be seen.
                mySearchDialog.dismiss();
            }
        }
        //------------------------------------------------------------------------
        private void showSearchResultDialog(String mToSearch, List<Address> addresses)
        {
            AlertDialog.Builder mSearchResultDialogBuilder = new AlertDialog.Builder(ctx);
            LayoutInflater linflater = ((Activity) ctx).getLayoutInflater();
            View dialog = linflater.inflate(R.layout.searchresultdialog_layout, null);
            ((TextView) dialog.findViewById(R.id.searched)).setText(getString(R.string.results_for_string) + " " + mToSearch);
            ListView resultList = dialog.findViewById(R.id.listview_search);
            final List<Address> resultsofsearch = new ArrayList<Address>();
            // Only addresses carrying both coordinates are kept, so list positions index
            // resultsofsearch directly.
            for (Address a : addresses)
                if (a.hasLatitude() && a.hasLongitude()) resultsofsearch.add(a);
            final String[] risultati = new String[resultsofsearch.size()];
            for (int i = 0; i < resultsofsearch.size(); i++)
            {
                risultati[i] = "";
                if (resultsofsearch.get(i).getAddressLine(0) != null) risultati[i] += resultsofsearch.get(i).getAddressLine(0);
                for (int j = 1; resultsofsearch.get(i).getAddressLine(j) != null; j++)
                {
                    risultati[i] += ", " + resultsofsearch.get(i).getAddressLine(j);
                }
            }
            resultList.setAdapter(new SearchResultListAdapter(MainActivity.this, risultati));
            if (myGoogleMap != null)
            {
                // Choosing a result works like a map long press. It replaces the custom marker
                // (blue, hue 240) with one titled by the joined address, makes it myPosition,
                // re-sorts the drawer and closes both dialogs.
                resultList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        if (myCustomPositionMarker != null) myCustomPositionMarker.remove();
                        final LatLng ll = new LatLng(resultsofsearch.get(position).getLatitude(), resultsofsearch.get(position).getLongitude());
                        myCustomPositionMarker = myGoogleMap.addMarker(new MarkerOptions().position(ll).title(risultati[position]).snippet(getString(R.string.tap_here_to_remove_string)).icon(BitmapDescriptorFactory.defaultMarker(240)));
                        myGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(ll), 1000, null);
                        Location c = new Location("");
                        c.setLatitude(ll.latitude);
                        c.setLongitude(ll.longitude);
                        myPosition = c;
                        if (myCircle != null)
                        {
                            myCircle.remove();
                            myCircle = null;
                        }
                        updateStationListAndMarkers = new updateStationListAndMarkersTask(false);
                        updateStationListAndMarkers.execute();
                        mSearchResultDialog.dismiss();
                        mySearchDialog.dismiss();
                    }
                });
            }

            mSearchResultDialogBuilder.setView(dialog);
            mSearchResultDialogBuilder.setPositiveButton(R.string.close_string, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });
            mSearchResultDialog = mSearchResultDialogBuilder.create();
            mSearchResultDialog.show();
        }
    }
    //---------------------------------------------------
    private class showStationActionDialogHolder
    {
        /**
         * Owns the single action dialog view and the comment state for whichever station
         * StationActionDialog names. The handlers read that field at click time, so they act on
         * the station shown last.
         */
        private Context mCtx;
        private View dialogView;
        private LayoutInflater inflater;
        private LinearLayout commentLayout,left,center,center2,right;
        private TextView nameStationText,topLayoutComment,dateLayoutComment,textlayoutComment,prefTxt;
        private ImageView prefImg;
        private InternetAdapter getCommentsTask;
        private ProgressBar ProgBarComment;
        private List<CommentData> myComments=new ArrayList<>();
        /**
         * One parsed comment. Constructor order is author, comment, date, author id, comment id,
         * matching the order of the fields split in getComments.
         */
        private class CommentData
        {
            String Date;
            String Author;
            String AuthorId;
            String Comment;
            String CommentId;
            CommentData(String _Author,String _Comment,String _Date,String _AuthorId,String _CommentId){Author=_Author;Comment=_Comment;Date=_Date;AuthorId=_AuthorId;CommentId=_CommentId;}
        }

        showStationActionDialogHolder(Context ctx)
        {
            mCtx=ctx;
            inflater= ((Activity) ctx).getLayoutInflater();
            // Inflated once without a parent; showStationActionDialog gives this view to a dialog.
            dialogView = inflater.inflate(R.layout.action_station_dialog_layout, null);// Inflate and set the layout for the dialog // Pass null as the parent view because its going in the dialog layout
            nameStationText = dialogView.findViewById(R.id.name_station_text);
            commentLayout = dialogView.findViewById(R.id.comment_layout);
            topLayoutComment = dialogView.findViewById(R.id.top_comment_text);
            dateLayoutComment = dialogView.findViewById(R.id.date_comment_text);
            textlayoutComment = dialogView.findViewById(R.id.text_comment);
            ProgBarComment = dialogView.findViewById(R.id.progress_bar_comment);
            left = dialogView.findViewById(R.id.left_layout);
            center = dialogView.findViewById(R.id.center_layout);
            center2 = dialogView.findViewById(R.id.center2_layout);
            right = dialogView.findViewById(R.id.right_layout);
            prefTxt=dialogView.findViewById(R.id.preferiti_text);
            prefImg=dialogView.findViewById(R.id.star_prefer);
            // Builds a directions link to the station's coordinates with the walking flag. It
            // targets the maps app activity first, falls back to any ACTION_VIEW handler, and
            // shows a toast if none exists. The action dialog closes in every case.
            left.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String url="http://maps.google.com/maps?daddr="+StationActionDialog.getLatitude()+","+StationActionDialog.getLongitude()+"&dirflg="+"w";//walking directions
                    String uri = String.format(Locale.ENGLISH, url, 12.0f, 2.0f, StationActionDialog.getName());
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    try
                    {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        try
                        {
                            Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(unrestrictedIntent);
                        }
                        catch (ActivityNotFoundException innerEx)
                        {
                            Toast.makeText(mCtx, "Please install a maps application", Toast.LENGTH_LONG).show();
                        }
                    }
                    myActionDialog.dismiss();
                }
            });
            // Same as the walking option but without the flag, so the maps app uses its default
            // travel mode.
            center.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String url="http://maps.google.com/maps?daddr="+StationActionDialog.getLatitude()+","+StationActionDialog.getLongitude();
                    String uri = String.format(Locale.ENGLISH, url, 12.0f, 2.0f, StationActionDialog.getName());
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    try
                    {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        try
                        {
                            Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(unrestrictedIntent);
                        }
                        catch (ActivityNotFoundException innerEx)
                        {
                            Toast.makeText(mCtx, "Please install a maps application", Toast.LENGTH_LONG).show();
                        }
                    }
                    myActionDialog.dismiss();
                }
            });
            // Unlock request. Outside developer mode it first asks the server, sending the saved
            // username and the device ANDROID_ID ("1" when that is null). Position checks run only
            // after an "OK!" reply.
            center2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final UserAccountManager myUserAccountManager=new UserAccountManager(mCtx);
                    if(!DEVELOPER)
                    {
                        String mDeviceId=Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        if(mDeviceId==null)mDeviceId="1";
                        InternetAdapter InternetAdapterTask = new InternetAdapter(mCtx);
                        InternetAdapterTask.setImplementedMethods(new InternetAdapter.implementedMethods()
                        {
                            @Override
                            public void onPreExecution()
                            {
                                mProgressDialog.show();
                                mProgressDialog.setCancelable(false);
                            }

                            @Override
                            public void onBackgroundExecution(Object MyObj, String MyExceptionMsg) {

                            }

                            @Override
                            public void onPostExecution(Object MyObj, String MyExceptionMsg)
                            {
                                if(!MyExceptionMsg.equals(""))Toast.makeText(mCtx, MyExceptionMsg, Toast.LENGTH_LONG).show();
                                else
                                {
                                    if(MyObj!=null)
                                    {
                                        String MyResponse=(String)MyObj;
                                        if(MyResponse.equals("OK!"))
                                        {
                                            // readLoginData must return nonzero, and neither
                                            // credential may be the "~" placeholder; otherwise the
                                            // user is asked to log in.
                                            if(myUserAccountManager.readLoginData()!=0 && !myUserAccountManager.getUsername().equals("~") && !myUserAccountManager.getPassword().equals("~"))//check if already logged in
                                            {
                                                // The device reading, never a custom point, must be
                                                // under 20 s old, under 20 m in accuracy and under
                                                // 80 m from the station. A 12 s old reading with 8 m
                                                // accuracy at 50 m passes. The time l starts the 60
                                                // s unlock window.
                                                if(myPositionReal!=null)
                                                {
                                                    long l=Calendar.getInstance().getTimeInMillis();
                                                    long dif=(l-myPositionOldUpdate)/1000;
                                                    if(dif<20)
                                                    {
                                                        if(myPositionReal.getAccuracy()<20)
                                                        {
                                                            Location temp=new Location(myPositionReal);
                                                            temp.setLongitude(StationActionDialog.getLongitude());
                                                            temp.setLatitude(StationActionDialog.getLatitude());
                                                            if(myPositionReal.distanceTo(temp)<80)
                                                            {
                                                                if(StationActionDialog.getBikeAvailable()>0)showUnlockDialog(StationActionDialog,myUserAccountManager,l);
                                                                else
                                                                {
                                                                    AlertDialog.Builder builder;
                                                                    builder = new AlertDialog.Builder(mCtx);
                                                                    builder.setMessage(R.string.there_are_no_bikes_available_string);
                                                                    builder.setPositiveButton(R.string.ok_string, null);
                                                                    AlertDialog alertDialog = builder.create();
                                                                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                                    alertDialog.show();
                                                                }
                                                            }
                                                            else
                                                            {
                                                                AlertDialog.Builder builder;
                                                                builder = new AlertDialog.Builder(mCtx);
                                                                builder.setMessage(R.string.you_are_too_far_from_the_station_string);
                                                                builder.setPositiveButton(R.string.ok_string, null);
                                                                AlertDialog alertDialog = builder.create();
                                                                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                                alertDialog.show();
                                                            }
                                                        }
                                                        else
                                                        {
                                                            AlertDialog.Builder builder;
                                                            builder = new AlertDialog.Builder(mCtx);
                                                            builder.setMessage(R.string.your_position_is_not_accurate_string);
                                                            builder.setPositiveButton(R.string.ok_string, null);
                                                            AlertDialog alertDialog = builder.create();
                                                            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                            alertDialog.show();
                                                        }
                                                    }
                                                    else
                                                    {
                                                        AlertDialog.Builder builder;
                                                        builder = new AlertDialog.Builder(mCtx);
                                                        builder.setMessage(R.string.your_position_is_too_old_string);
                                                        builder.setPositiveButton(R.string.ok_string, null);
                                                        AlertDialog alertDialog = builder.create();
                                                        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                        alertDialog.show();
                                                    }
                                                }
                                                else
                                                {
                                                    AlertDialog.Builder builder;
                                                    builder = new AlertDialog.Builder(mCtx);
                                                    builder.setMessage(R.string.i_do_not_know_your_position_string);
                                                    builder.setPositiveButton(R.string.ok_string, null);
                                                    AlertDialog alertDialog = builder.create();
                                                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                    alertDialog.show();
                                                }
                                            }
                                            else
                                            {
                                                AlertDialog.Builder builder;
                                                builder = new AlertDialog.Builder(mCtx);
                                                builder.setMessage(R.string.insert_username_password_string);
                                                builder.setPositiveButton(R.string.ok_string, null);
                                                AlertDialog alertDialog = builder.create();
                                                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                alertDialog.show();
                                            }
                                        }
                                        else
                                        {
                                            AlertDialog.Builder builder;
                                            builder = new AlertDialog.Builder(mCtx);
                                            // Any other reply text from the server is shown word
                                            // for word.
                                            builder.setMessage(MyResponse);
                                            builder.setPositiveButton(R.string.ok_string, null);
                                            AlertDialog alertDialog = builder.create();
                                            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            alertDialog.show();
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(mCtx,R.string.there_was_an_error_string, Toast.LENGTH_LONG).show();
                                    }
                                }
                                // The progress dialog closes after every outcome of the reply.
                                mProgressDialog.dismiss();
                            }
                            @Override
                            public void onCancelledExecution()
                            {
                                mProgressDialog.dismiss();
                            }
                        });
                        // Login data is read before the request so that getUsername returns the
                        // saved name.
                        myUserAccountManager.readLoginData();
                        InternetAdapterTask.askUnlockPermission(myUserAccountManager.getUsername(),mDeviceId);
                    }
                    else
                    {
                        // Developer mode skips the server and position checks and only requires at
                        // least one available bike.
                        if(StationActionDialog.getBikeAvailable()>0)showUnlockDialog(StationActionDialog,myUserAccountManager,Calendar.getInstance().getTimeInMillis());
                        else
                        {
                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(mCtx);
                            builder.setMessage(R.string.there_are_no_bikes_available_string);
                            builder.setPositiveButton(R.string.ok_string, null);
                            AlertDialog alertDialog = builder.create();
                            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            alertDialog.show();
                        }
                    }
                }
            });
            // Toggles the favourite in storage by id, recomputes the favourites and redraws, so
            // the stars and the drawer sections follow.
            right.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int id=StationActionDialog.getId();
                    boolean found=false;
                    for(SavedStations s:myStationListPreferiti)
                    {
                        if(s.getId()==id)
                        {
                            found=true;
                            break;
                        }
                    }

                    if(found)SavedStations.RemovePreferitiStation(mCtx,id);
                    else     SavedStations.SavePreferitiStation(mCtx,id);
                    myStationListPreferiti=SavedStations.getPreferitiStations(mCtx,myStationList);
                    updateStationListAndMarkers=new updateStationListAndMarkersTask(true);
                    updateStationListAndMarkers.execute();
                    myActionDialog.dismiss();
                }
            });
            commentLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                     // The comments list opens only once at least one comment has loaded.
                     if(myComments.size()>0)ShowCommentsDialog();//else nothing to do
                }
            });
        }
        /**
         * The spinner lists the station's available bike positions. Confirming unlocks only within
         * 60 s of now: confirming 45 s later unlocks, while 61 s later shows the too-late toast.
         */
        void showUnlockDialog(final SavedStations myStation,final UserAccountManager myUserAccountManager,final long now)
        {
            AlertDialog.Builder mUnlockDialogBuilder = new AlertDialog.Builder(ctx);
            LayoutInflater linflater = ((Activity) ctx).getLayoutInflater();
            View dialog = linflater.inflate(R.layout.unlock_bike_dialog_layout, null);
            ((TextView) dialog.findViewById(R.id.unlock_dialog_title)).setText(getString(R.string.station_string) + " " + myStation.getName());
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mCtx, android.R.layout.simple_spinner_item, myStation.getAvailableBikesPositions());//1)Context 2)spinner item layout 3)list<String> or String[]
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// Specify the layout to use when the list of choices appears
            final Spinner unlockSpinner = dialog.findViewById(R.id.unlock_bike_spinner);// Apply the adapter to the spinner
            unlockSpinner.setAdapter(spinnerArrayAdapter);
            mUnlockDialogBuilder.setView(dialog);
            mUnlockDialogBuilder.setPositiveButton(R.string.unlock_string, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    long l=Calendar.getInstance().getTimeInMillis();
                    long dif=(l-now)/1000;
                    if(dif<60) myUserAccountManager.UnlockBike(myStation.getId(), unlockSpinner.getSelectedItem().toString());
                    else Toast.makeText(mCtx, R.string.too_late_repeat_string, Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }
            });
            mUnlockDialogBuilder.setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog mUnlockDialog = mUnlockDialogBuilder.create();
            mUnlockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mUnlockDialog.show();
            Toast.makeText(mCtx, R.string.you_have_60_seconds_to_unlock_bike_string, Toast.LENGTH_LONG).show();
        }
        void getComments()
        {
            getCommentsTask = new InternetAdapter(ctx);
            getCommentsTask.setImplementedMethods(new InternetAdapter.implementedMethods()
            {
                @Override
                public void onPreExecution()
                {
                    // Clears the old comments and hides the summary while the new ones load.
                    ProgBarComment.setVisibility(View.VISIBLE);
                    commentLayout.setVisibility(View.INVISIBLE);
                    myComments.clear();
                }

                @Override
                public void onBackgroundExecution(Object MyObj, String MyExceptionMsg) {

                }

                @Override
                public void onPostExecution(Object MyObj, String MyExceptionMsg)
                {
                    if (MyExceptionMsg.equals(""))
                    {
                        // Records are separated by ';' and fields by '|', five fields each, and
                        // the first record fills the summary. A record with fewer than five fields
                        // throws out of bounds.
                        String[] x = ((String) MyObj).split(";");
                        for (String y : x)
                        {
                            String[] z = y.split("\\|");
                            myComments.add(new CommentData(z[0], z[1], z[2], z[3], z[4]));
                        }
                        //now show
                        String temp = getString(R.string.last_comment_of_string) + " " + myComments.get(0).Author;
                        topLayoutComment.setText(temp);
                        // An empty date or the all-zero date means no date is available, shown in
                        // white.
                        if(myComments.get(0).Date.equals("")||myComments.get(0).Date.equals("00-00-0000 00.00.00"))
                        {
                            temp=getString(R.string.date_string)+" "+ getString(R.string.not_available_string);
                            dateLayoutComment.setText(temp);
                            dateLayoutComment.setTextColor(Color.WHITE);
                        }
                        else
                        {
                            long myCommentMillis=0;
                            Calendar c = Calendar.getInstance();
                            // Now is formatted and reparsed with the same pattern, so both times
                            // share its second precision and time zone before they are subtracted.
                            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH.mm.ss");//the time uses dots as separators
                            try
                            {
                                Date date1 = df.parse(myComments.get(0).Date);//must use the dot
                                long currentCalMillis=df.parse(df.format(c.getTime())).getTime();
                                myCommentMillis=(currentCalMillis- date1.getTime())/1000;
                            }
                            catch(Exception e) {e.printStackTrace();}

                            // The text starts white and loses green and blue by 1 every 8 s. An
                            // 800 s old comment gives 255-100=155, that is 0xFFFF9B9B; from 2048 s
                            // on it stays red.
                            int myColor=Color.RED;
                            if(myCommentMillis/8<=255)//fades from white to red with the age of the comment
                            {
                                int myFade=255-(int)(myCommentMillis/8);
                                myColor=0xFFFF0000|(myFade*256+myFade);
                            }
                            dateLayoutComment.setTextColor(myColor);

                            // Uses the same age tiers as the last-update label, with the result in
                            // seconds.
                            String myCommentDateMillis="";
                            if(myCommentMillis<60) myCommentDateMillis+="";
                            else if(myCommentMillis<60*60) myCommentDateMillis=" ("+(myCommentMillis/60)+" "+getString(R.string.min_ago_string)+")";
                            else if(myCommentMillis<60*60*2) myCommentDateMillis=" ("+(myCommentMillis/(60*60))+" "+getString(R.string.hour_ago_string)+")";
                            else if(myCommentMillis<60*60*24) myCommentDateMillis=" ("+(myCommentMillis/(60*60))+" "+getString(R.string.hours_ago_string)+")";
                            else if(myCommentMillis<60*60*24*2) myCommentDateMillis=" ("+(myCommentMillis/(60*60*24))+" "+getString(R.string.day_ago_string)+")";
                            else if(myCommentMillis<60*60*24*60) myCommentDateMillis=" ("+(myCommentMillis/(60*60*24))+" "+getString(R.string.days_ago_string)+")";
                            else myCommentDateMillis=" ("+(myCommentMillis/(60*60*24*30))+" "+getString(R.string.months_ago_string)+")";
                            // Replaces dots with colons for display. The date part uses dashes, so
                            // only the time changes.
                            temp=getString(R.string.date_string)+" "+ myComments.get(0).Date.replace(".",":")+" "+myCommentDateMillis;
                            dateLayoutComment.setText(temp);
                        }
                        temp=myComments.get(0).Comment;
                        textlayoutComment.setText(temp);
                    }
                    else
                    {
                        // On an error the summary shows the error text and the comment list stays
                        // empty.
                        Toast.makeText(mCtx,"Error: "+MyExceptionMsg,Toast.LENGTH_LONG).show();
                        topLayoutComment.setText("");
                        dateLayoutComment.setText("");
                        textlayoutComment.setText(R.string.there_was_an_error_string);
                    }
                    ProgBarComment.setVisibility(View.INVISIBLE);
                    commentLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onCancelledExecution()
                {
                   ProgBarComment.setVisibility(View.INVISIBLE);
                   commentLayout.setVisibility(View.VISIBLE);
                }
            });
            getCommentsTask.getStationComments(StationActionDialog.getId());
        }
        void cancelCommentDownload()
        {
            // Called from the action dialog's dismiss listener to stop a load for a dialog that is
            // closed.
            if(getCommentsTask!=null)getCommentsTask.cancel(true);
        }
        private void ShowCommentsDialog()
        {
            AlertDialog.Builder mCommentsDialogBuilder = new AlertDialog.Builder(ctx);
            LayoutInflater linflater = ((Activity) ctx).getLayoutInflater();
            View dialog = linflater.inflate(R.layout.searchresultdialog_layout, null);
            ((TextView) dialog.findViewById(R.id.searched)).setText(getString(R.string.comments_for_string) + " " + StationActionDialog.getName());
            ListView commentsList = dialog.findViewById(R.id.listview_search);

            // Parallel arrays indexed by list position, so a long press can read the clicked
            // comment's id, author id and date.
            String[] autori = new String[myComments.size()];
            String[] comments = new String[myComments.size()];
            String[] date = new String[myComments.size()];
            String[] autoreid = new String[myComments.size()];
            String[] idcommento =new String[myComments.size()];
            int i=0;
            for(CommentData c:myComments)
            {
                autori[i]=c.Author;
                comments[i]=c.Comment;
                date[i]=c.Date;
                autoreid[i]=c.AuthorId;
                idcommento[i]=c.CommentId;
                i++;
            }
            commentsList.setAdapter(new CommentListAdapter(MainActivity.this, autori, comments,date,autoreid,idcommento));
            commentsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
                {
                    Toast.makeText(ctx, R.string.hold_down_to_report_comment_string, Toast.LENGTH_SHORT).show();
                }
            });
            commentsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
                {
                   // Comments with id "0" or the all-zero date cannot be reported.
                   if(idcommento[position].equals("0")||date[position].equals("00-00-0000 00.00.00"))
                   {
                       Toast.makeText(ctx, R.string.you_cannot_report_this_comment_string, Toast.LENGTH_LONG).show();
                       return true;
                   }
                   else
                   {
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(ctx);
                        builder.setMessage(getString(R.string.are_you_sure_you_want_report_the_comment_of_string) + " " + autori[position] + " ?");
                        builder.setPositiveButton(R.string.yes_string, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                //execute
                                String mDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                // The device id goes with the comment id and author id in the
                                // report request.
                                if (mDeviceId == null) mDeviceId = "1";
                                InternetAdapter InternetAdapterTask = new InternetAdapter(ctx);
                                //setup
                                InternetAdapterTask.setImplementedMethods(new InternetAdapter.implementedMethods() {
                                    @Override
                                    public void onPreExecution() {
                                        mProgressDialog.show();
                                        mProgressDialog.setCancelable(false);
                                    }

                                    @Override
                                    public void onBackgroundExecution(Object MyObj, String MyExceptionMsg) {

                                    }

                                    @Override
                                    public void onPostExecution(Object MyObj, String MyExceptionMsg) {
                                        if (MyExceptionMsg.equals("")) {
                                            Toast.makeText(mCtx, (String) MyObj, Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(mCtx, "Error: " + MyExceptionMsg, Toast.LENGTH_LONG).show();

                                        }
                                        mProgressDialog.dismiss();
                                    }

                                    @Override
                                    public void onCancelledExecution() {
                                        mProgressDialog.dismiss();
                                    }
                                });
                                InternetAdapterTask.reportComment(idcommento[position], autoreid[position], mDeviceId);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(R.string.no_string, new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int id) {dialog.dismiss();}});
                        AlertDialog mReportDialog = builder.create();
                        mReportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        mReportDialog.show();
                        return true;
                   }
                }
            });
            mCommentsDialogBuilder.setView(dialog);
            mCommentsDialogBuilder.setNegativeButton(R.string.close_string, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });
            mCommentsDialogBuilder.setPositiveButton(R.string.write_string, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Opening the writer also closes the action dialog behind it if that dialog is
                    // still showing.
                    ShowWriteCommentDialog();
                    if(myActionDialog.isShowing()){myActionDialog.dismiss();}
                    dialog.dismiss();
                }
            });

            AlertDialog mCommentsDialog = mCommentsDialogBuilder.create();
            mCommentsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mCommentsDialog.show();
        }

        private void ShowWriteCommentDialog()
        {
            AlertDialog.Builder mWriteCommentDialogBuilder = new AlertDialog.Builder(ctx);
            LayoutInflater linflater = ((Activity) ctx).getLayoutInflater();
            View dialog = linflater.inflate(R.layout.writecomment_layout, null);
            ((TextView) dialog.findViewById(R.id.write_comment_title)).setText(getString(R.string.comment_for_string) + " " + StationActionDialog.getName());
            final EditText textName = dialog.findViewById(R.id.textname);
            final EditText textComment = dialog.findViewById(R.id.textcomment);
            final String mUserName = SavedPreferences.getUserName(ctx);
            // Prefills the name saved from the last comment.
            if (!mUserName.equals("")) textName.setText(mUserName);

            mWriteCommentDialogBuilder.setView(dialog);
            mWriteCommentDialogBuilder.setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });

            // The positive button gets a null listener and is rewired after show, because a
            // builder listener would close the dialog even when validation fails. Here the dialog
            // closes only once a send has started.
            mWriteCommentDialogBuilder.setPositiveButton(R.string.send_string, null);
            final AlertDialog commentsdialog = mWriteCommentDialogBuilder.create();
            commentsdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            commentsdialog.show();
            // The width change has to follow show, because the window's layout is applied when the
            // dialog first appears.
            commentsdialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            Button myPositiveButton = commentsdialog.getButton(AlertDialog.BUTTON_POSITIVE);
            myPositiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String mUser = textName.getText().toString();
                    String mComment = textComment.getText().toString();
                    boolean check = true;
                    if (mUser == null || mComment == null) {Toast.makeText(ctx, R.string.you_must_write_a_comment_string, Toast.LENGTH_LONG).show();}
                    else
                    {
                        // The name DEVELOPER is refused unless the developer flag is set.
                        if(!DEVELOPER && mUser.equals("DEVELOPER")){Toast.makeText(ctx, R.string.im_sorry_you_cannot_call_yourself_developer_string, Toast.LENGTH_LONG).show();}
                        else
                        {
                            if (mUser.equals("") || mComment.equals("")) {Toast.makeText(ctx, R.string.you_must_write_name_and_comment_string, Toast.LENGTH_LONG).show();}
                            else
                            {
                                // The name is saved before the send so the next comment dialog can
                                // prefill it.
                                SavedPreferences.SaveUserName(ctx, mUser);
                                String mDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                if (mDeviceId == null) mDeviceId = "1";
                                InternetAdapter InternetAdapterTask = new InternetAdapter(ctx);
                                //setup
                                InternetAdapterTask.setImplementedMethods(new InternetAdapter.implementedMethods() {
                                    @Override
                                    public void onPreExecution() {
                                        mProgressDialog.show();
                                        mProgressDialog.setCancelable(false);
                                    }

                                    @Override
                                    public void onBackgroundExecution(Object MyObj, String MyExceptionMsg) {

                                    }

                                    @Override
                                    public void onPostExecution(Object MyObj, String MyExceptionMsg) {
                                        if (MyExceptionMsg.equals("")) {
                                            Toast.makeText(mCtx, (String) MyObj, Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(mCtx, "Error: " + MyExceptionMsg, Toast.LENGTH_LONG).show();

                                        }
                                        mProgressDialog.dismiss();
                                    }

                                    @Override
                                    public void onCancelledExecution() {
                                        mProgressDialog.dismiss();
                                    }
                                });
                                InternetAdapterTask.insertComment(StationActionDialog.getId(), mUser, mComment, mDeviceId);
                                check = false;
                            }
                        }
                    }
                    // check turns false only on the branch that started a send, so every
                    // validation failure leaves the dialog open.
                    if (!check) commentsdialog.dismiss();
                }
            });
        }
    }

}
