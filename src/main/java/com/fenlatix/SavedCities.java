/*
 * Keeps a list of cities, each with a numeric id, a name and an enabled flag, in the app's private
 * file cities.txt, one city per line as id|name|enabled. readAllSavedCities parses that file; when
 * the file cannot be opened, it writes a default list and returns it, so later reads find that
 * list. saveAllSavedCities writes the same format back. addEnableFromSavedCitiesList copies
 * enabled flags from one list onto another by id, and getEnableCities narrows a list to its
 * enabled entries.
 */
package com.fenlatix;

import android.content.Context;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

class SavedCities {

    private int mId;
    private String mCity;
    private boolean mEnabled;

    SavedCities (int Id,String City, boolean enabled ){
        mId = Id;
        mCity = City;
        mEnabled=enabled;
    }

    public int getId() {
        return mId;
    }

    public String getCity(){
        return mCity;
    }
    public boolean getEnabled(){
        return mEnabled;
    }
    public void setEnabled(boolean enabled )
    {
        mEnabled=enabled;
    }


    //creo una lista di default se non ne trovo una sul file dei dati
    private static List<SavedCities> getDefaultCities(){
        // Every default city starts enabled, so after a first read all six are enabled.
        List<SavedCities> citiesList=new ArrayList<>();
        citiesList.add(new SavedCities(1000,"Torino",true));
        citiesList.add(new SavedCities(1300,"Grugliasco",true));
        citiesList.add(new SavedCities(1600,"Alpignano",true));
        citiesList.add(new SavedCities(1500,"Venaria Reale",true));
        citiesList.add(new SavedCities(1400,"Collegno",true));
        citiesList.add(new SavedCities(1700,"Druento",true));
        return citiesList;
    }
    public static List<SavedCities> readAllSavedCities(Context ctx){

        List<SavedCities> citiesList=new ArrayList<>();
        FileInputStream fIS=null;
        try {
            fIS = ctx.openFileInput("cities.txt");
            InputStreamReader streamerReader = new InputStreamReader(fIS);
            BufferedReader reader = new BufferedReader(streamerReader);
            String VLine;

            while ((VLine = reader.readLine()) != null)
            {
                String[] data = VLine.split("\\|");
                // Lines without exactly three |-separated fields are skipped. parseBoolean yields
                // true only for the text true in any letter case, so any other third field reads
                // as disabled.
                if (data.length==3) {
                    citiesList.add(new SavedCities(Integer.parseInt(data[0]), data[1],Boolean.parseBoolean(data[2])));
                }
            }
            fIS.close();
        } catch (IOException e)
        {
            // An IOException, including a missing file, discards whatever was read and saves and
            // returns the defaults instead; an empty but readable file gives an empty list.
            citiesList= getDefaultCities();
            saveAllSavedCities(ctx,citiesList );
        }finally {
            if (fIS!=null) {
                try {
                    fIS.close();
                } catch (IOException e) {
                    citiesList= getDefaultCities();
                    saveAllSavedCities(ctx,citiesList );
                }
            }
        }

        return citiesList;
    }

    /**
     * Only ever enables: for each enabled entry in newlst, every target entry with the same id is
     * set enabled. For example, target {1000 off, 1300 off} with newlst {1300 on} gives {1000 off,
     * 1300 on}. The target list is changed in place and also returned.
     */
    public static List<SavedCities> addEnableFromSavedCitiesList(List<SavedCities> target ,List<SavedCities> newlst){

        for (SavedCities where: newlst){
            if (where.getEnabled()){
                for (SavedCities to :target )
                {
                    if (to.getId()==where.getId()){
                        to.setEnabled(true);
                    }
                }
            }
        }
        return target;
    }

    public static boolean saveAllSavedCities(Context ctx,List<SavedCities> citieslist) {
        boolean success=false;
        StringBuilder S= new StringBuilder();
        // Returns false without writing when either argument is null; an empty list writes an
        // empty file. A name containing | or a line break would not read back as one three-field
        // line.
        if (citieslist!=null && ctx!=null) {
            for (SavedCities city : citieslist) {
                S.append(city.getId());
                S.append("|");
                S.append(city.getCity());
                S.append("|");
                S.append(city.getEnabled());
                S.append("\n");
            }
            FileOutputStream fOS=null;
            try {
                fOS = ctx.openFileOutput("cities.txt", Context.MODE_PRIVATE);
                fOS.write(S.toString().getBytes());
            } catch (IOException e) {
                Toast.makeText(ctx, "ERROR IN FILE SAVING", Toast.LENGTH_LONG).show();
                // A failed open or write returns false after the finally block closes the stream;
                // a failure only while closing still reaches success=true.
                return success;
            }finally {
                if (fOS!=null) {
                    try {
                        fOS.flush();
                        fOS.close();
                    } catch (IOException e) {
                        Toast.makeText(ctx, "ERROR IN FILE SAVING", Toast.LENGTH_LONG).show();
                    }
                }
            }
            success=true;
        }
        return success;
    }

    /**
     * Returns a new list in the same order that holds the same SavedCities objects, so a change
     * made through either list shows in both.
     */
    public static List<SavedCities> getEnableCities(List<SavedCities> Cities)
    {
        List<SavedCities> enabledCities= new ArrayList<>();
        for (SavedCities city :Cities)
        {
            if (city.getEnabled())
            {
                enabledCities.add(city);
            }
        }
        return enabledCities;
    }
}
