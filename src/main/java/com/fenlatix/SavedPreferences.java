/*
 * Reads and writes small user settings, each in its own private app file: the only-active flag in
 * OnlyActive.txt, the user name in nome.txt and the saved cycle tracks in cycletracks.txt. Each
 * writer replaces the whole file and shows a toast on an IOException instead of throwing. Each
 * reader falls back to a default (false, an empty name or an empty list) when the file is missing
 * or a read fails. The cycle-track text is stored as the caller gives it, so the caller must
 * supply the layout getCycleTracks parses.
 */
package com.fenlatix;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

class SavedPreferences {
    private static String OnlyActiveFileName="OnlyActive.txt";

    public static boolean readOnlyActivePreference(Context ctx)
    {
        // Sentinel that never equals "true", used for a missing file, an empty file or a read
        // error, so all three give false.
        String result="!";
        FileInputStream fIS=null;
        try {
            fIS = ctx.openFileInput(OnlyActiveFileName);
            InputStreamReader streamerReader = new InputStreamReader(fIS);
            BufferedReader reader = new BufferedReader(streamerReader);
            result = reader.readLine();
            if (result==null)
            {
                result="!";
            }
            fIS.close();
        } catch (IOException e)
        {
            result="!";
        }finally {
            if (fIS!=null) {
                try {
                    fIS.close();
                } catch (IOException e) {
                    result="!";
                }
            }
        }

        // Exact, case-sensitive match on the first line. readLine drops the line break that
        // saveOnlyActivePreference writes, so "true\n" on disk reads as true, while "True" reads
        // as false.
        return result.equals("true");
    }
    public static void saveOnlyActivePreference(Context ctx,boolean savedPreference)
    {
        String s=(savedPreference) ? "true\n" : "false\n";

        FileOutputStream fOS=null;
        try {
            fOS = ctx.openFileOutput(OnlyActiveFileName, Context.MODE_PRIVATE);
            fOS.write(s.getBytes());
        } catch (IOException e) {
            Toast.makeText(ctx, "ERROR IN FILE SAVING", Toast.LENGTH_LONG).show();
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

    }

    public static String getUserName(Context ctx) {
        String result="";
        FileInputStream fIS=null;
        try {
            fIS = ctx.openFileInput("nome.txt");
            InputStreamReader streamerReader = new InputStreamReader(fIS);
            BufferedReader reader = new BufferedReader(streamerReader);
            // Only the first line is returned, so a name saved with a line break comes back cut at
            // that break.
            result = reader.readLine();
            if (result==null) {
                result="";
            }
            fIS.close();
        } catch (IOException e)
        {
            result="";
        }finally {
            if (fIS!=null) {
                try {
                    fIS.close();
                } catch (IOException e) {
                    result="";
                }
            }
        }

        return result;
    }

    public static void SaveUserName(Context ctx,String s) {

        FileOutputStream fOS=null;
        try {
            fOS = ctx.openFileOutput("nome.txt", Context.MODE_PRIVATE);
            // Writes the text as given, with no trailing line break, replacing any earlier name.
            fOS.write(s.getBytes());
        } catch (IOException e) {
            Toast.makeText(ctx, "ERROR IN FILE SAVING", Toast.LENGTH_LONG).show();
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

    }



    public static void SaveCycleTracks(Context ctx,String s) {

        FileOutputStream fOS=null;
        try {
            fOS = ctx.openFileOutput("cycletracks.txt", Context.MODE_PRIVATE);
            fOS.write(s.getBytes());
        } catch (IOException e) {
            Toast.makeText(ctx, "ERROR IN FILE SAVING", Toast.LENGTH_LONG).show();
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

    }

    public static List<List<LatLng>> getCycleTracks(Context ctx) {
        List<List<LatLng>> preferredCycleTracks= new ArrayList<List<LatLng>>();

        FileInputStream fIS=null;
        try {
            fIS = ctx.openFileInput("cycletracks.txt");
            InputStreamReader streamerReader = new InputStreamReader(fIS);
            BufferedReader reader = new BufferedReader(streamerReader);
            String VLine;

            while ((VLine = reader.readLine()) != null)
            {
                //leggo il data dei percorsi preferiti in data
                String[] data = VLine.split(";");
                for (String x:data )
                {
                    List<LatLng> cycleTrack=new ArrayList<LatLng>();
                    String [] locations=x.split("\\|");

                    // The loop starts at 1, so the first |-separated part of each track is
                    // ignored; each later part must be two comma-separated numbers.
                    for (int i=1;i<locations.length;i++)
                    {
                        String [] currentLoc=locations[i].split(",");

                        if (currentLoc.length==2){
                            // Parts are stored longitude first: "7.6,45.0" becomes LatLng(45.0,
                            // 7.6), that is, latitude 45.0 and longitude 7.6. Parts without
                            // exactly one comma are dropped.
                            LatLng newloc =new LatLng(Double.parseDouble(currentLoc[1]),Double.parseDouble(currentLoc[0]));
                            cycleTrack.add(newloc);
                        }

                    }

                    // A track is added even when none of its parts gave a point, so the result can
                    // hold empty lists, one for each ;-separated piece.
                    preferredCycleTracks.add(cycleTrack);
                }
            }
            fIS.close();
        } catch (IOException e)
        {
            //in caso di qualsiasi errore, ritorno una lista vuota
            preferredCycleTracks.clear();
        }finally {
            if (fIS!=null) {
                try {
                    fIS.close();
                } catch (IOException e) {
                    preferredCycleTracks.clear();
                }
            }
        }
        return preferredCycleTracks;
    }


}
