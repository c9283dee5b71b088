package com.fenlatix;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the news downloaded from the server and the news stored in news.txt. A downloaded item
 * counts as new when its Id is not in the stored list. The stored file is replaced only when the
 * user confirms the dialog.
 */
class NewsAndMessagesManager {

    private Context ctx;

    //necessario per abilitare / disabilitare eventuale pulsante
    private Button myButton;
    //data scricate da Internet
    private List<NewsData> myDownloadedNews=null;
    //dati news salvati su disco
    private List<NewsData> mySavedNews=new ArrayList<>();

    //necessario per visualizzare il messaggio capace di mostrare le news
    private AlertDialog NewsListDialog;

    /**
     * The button starts disabled and is enabled again only in onPostExecution. Its click opens the
     * dialog only after a download has been parsed, because myDownloadedNews stays null until
     * then.
     */
    NewsAndMessagesManager(Context context,Button b)
    {
        ctx=context;
        myButton=b;
        if (myButton!=null) {
            myButton.setEnabled(false);
            myButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myDownloadedNews != null)
                        showNewsDialog();
                }
            });
        }
    }

    void downloadNews()
    {
        // effettuo il download delle news da internet
        InternetAdapter adapter = new InternetAdapter(ctx);

        InternetAdapter.implementedMethods methods = new InternetAdapter.implementedMethods() {
            @Override
            public void onPreExecution() {}

            // The saved list is loaded here, before parsing, so the new-news check below compares
            // against what is on disk now.
            @Override
            public void onBackgroundExecution(Object result, String errMsg) {
                //leggo i dati dal file (li leggo sempre, indipendentemente da eventuali errori)
                mySavedNews=ReadNews();

                //non ho avuto problemi durando il download
                if (errMsg.equals("")) {
                    //i dati provenienti dal server sono ; separati
                    String D = (String) result;
                    //preparo la lista
                    myDownloadedNews = new ArrayList<>();
                    // Server format: items separated by ';', fields by '|' in the order
                    // id|title|date|text. For example "3|A|B|C;5|D|E|F" gives two items.
                    String[] items = D.split(";");
                    for (String i : items) {
                        //le sequenze \n letterali vanno sostituite con un vero a capo
                        String[] data = i.replace("\\n","\n").split("\\|");
                        // Each item needs at least four fields and an integer first field; other
                        // items, and an empty reply, are skipped. Fields after the fourth are ignored.
                        if (data.length>=4) {
                            try {
                                myDownloadedNews.add(new NewsData(Integer.parseInt(data[0]), data[1], data[2], data[3]));
                            } catch (NumberFormatException e) {
                                // not an item
                            }
                        }
                    }
                    //ordino e inverto
                    Collections.sort(myDownloadedNews);
                    // Sorting ascending by Id and then reversing puts the highest Id first. For
                    // example Ids 3,7,5 become 7,5,3.
                    Collections.reverse(myDownloadedNews);
                    //cerco nella lista se le news scaricate da internet sono tutte già presenti nelle salvate
                    //nel caso ne manchi qualcuna, questa è una NEW.
                    for (NewsData data : myDownloadedNews)
                    {
                        // Only the Id is compared, so an item whose title or text changed under
                        // the same Id is not marked new.
                        if (!NewsData.isIdPresent(data.Id,mySavedNews))
                        {
                            data.setNew(true);
                        }
                    }
                }
            }

            @Override
            public void onPostExecution(Object result, String errMsg) {
                // The dialog opens by itself only when at least one item is new. Otherwise the
                // news is reachable only through the button.
                if (errMsg.equals("")) {
                    //non ho avuto problemi, mostro la finistra solo nel caso in cui ci siano post da visualizzare
                    if (myDownloadedNews!=null)
                    {
                        for (NewsData data: myDownloadedNews)
                        {
                            if (data.isNew)
                            {
                                //mostro una volta la dialog e poi esco
                                showNewsDialog();
                                break;
                            }
                        }

                    }
                } else {
                    Toast.makeText(ctx, "Error: " + errMsg, Toast.LENGTH_LONG).show();

                }
                // The button is enabled after errors too. A click after a failed download still
                // shows nothing, since myDownloadedNews is still null.
                if (myButton!=null) {
                    myButton.setEnabled(true);
                }
            }

            @Override
            public void onCancelledExecution() {
            }
        };
        adapter.setImplementedMethods(methods);
        adapter.getNews();
    }

    /**
     * Requires ctx to be an Activity and myDownloadedNews to be non-null, because both are used
     * without checks.
     */
    void showNewsDialog(){

        //creo la dialog vera e propria per mostrare le news
        AlertDialog.Builder alertNS = new AlertDialog.Builder(ctx);
        View infoNews = ((Activity)ctx).getLayoutInflater().inflate(R.layout.news_dialog_layout, null);
        //creo l'expandable list view
        ExpandableListView expandableListView = infoNews.findViewById(R.id.expandable_view_dialog);
        expandableListView.setAdapter(new NewsListAdapter(myDownloadedNews));
        //le news nuove vanno espanse
        int cntG=0;
        // Group index equals list position, because the adapter shows this same list in the same
        // order. Any reordering must keep the two in step.
        for (NewsData data: myDownloadedNews)
        {
            if (data.isNew)
            {
                expandableListView.expandGroup(cntG);
            }
            cntG++;
        }
        alertNS.setView(infoNews);
        // Only this button saves. Closing the dialog any other way leaves news.txt unchanged, so
        // the same items are marked new next time.
        alertNS.setPositiveButton(R.string.seen_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //quando l'utente clicca sul pulsante "seen" salva i dati visualizzati ( cosi la volta dopo verranno evidenziati solo le NUOVE news)
                SaveNews(myDownloadedNews);
                dialog.dismiss();
            }
        });

        //necessario per mostrare la finestra
        NewsListDialog = alertNS.create();

        // Window features must be requested before the dialog is shown.
        NewsListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //attento! eventuali errori di internet possono avvenire quando l'applicazione non è visibile!
        if (!((Activity)ctx).isFinishing()){
            NewsListDialog.show();
        }

    }

    //leggo le news salvate sul dispositivo
    private List<NewsData> ReadNews()
    {
        // Returns an empty list when news.txt is missing or cannot be read.
        List<NewsData> newsList=new ArrayList<>();
        FileInputStream fIS=null;
        try {
            fIS = ctx.openFileInput("news.txt");
            InputStreamReader streamerReader = new InputStreamReader(fIS);
            BufferedReader reader = new BufferedReader(streamerReader);
            StringBuilder S = new StringBuilder();
            String VLine;

            while ((VLine = reader.readLine()) != null)
            {
                // Lines are joined back with "\n" because saved text may contain real line breaks,
                // produced by the "\\n" replacement during download.
                S.append(VLine);
                S.append("\n");
            }
            //tolgo l'ultimo \n aggiunto, altrimenti poi mi si spacca la stringa
            // An empty file, which SaveNews writes for an empty list, has none.
            String VCorrect = S.length()>0 ? S.deleteCharAt(S.length()-1).toString() : "";
            //le news devono essere separate da ;
            String[] items = VCorrect.split(";");
            for (String j : items)
            {
                //I dati di ogni news vanno separati da | (id|titolo|data|testo)
                String[] data = j.split("\\|");
                // Entries that do not split into exactly four fields are skipped. Text containing
                // '|' or ';' therefore does not survive a save and reload.
                if (data.length==4) {
                    newsList.add(new NewsData(Integer.parseInt(data[0]), data[1], data[2], data[3]));
                }
            }
            fIS.close();
        } catch (IOException e)
        {
            //in caso di qualsiasi errore, ritorno una lista vuota
            newsList.clear();
        }finally {
            if (fIS!=null) {
                try {
                    fIS.close();
                } catch (IOException e) {
                    newsList.clear();
                }
            }
        }
        return newsList;
    }

    /**
     * Overwrites news.txt completely. Errors only show a toast, and the caller is not told.
     */
    private void SaveNews(String data)
    {
        FileOutputStream fOS=null;
        try {
            fOS = ctx.openFileOutput("news.txt", Context.MODE_PRIVATE);
            fOS.write(data.getBytes());
        } catch (IOException e)
        {
            Toast.makeText(ctx, "ERROR IN FILE SAVING", Toast.LENGTH_LONG).show();
        }
        finally {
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
    //salvo le news, i miei dati sono separati da ;
    private void SaveNews(List<NewsData> myNews)
    {
        // Writes the same id|title|date|text format that ReadNews parses, with ';' only between
        // items. For example two items give "3|A|B|C;5|D|E|F". An empty list writes an empty file.
        boolean first=true;
        StringBuilder S=new StringBuilder();
        for (NewsData data: myNews)
        {
            if (first) {
                first=false;
            }
            else
            {
                S.append(";");
            }
            S.append(data.Id);
            S.append("|");
            S.append(data.Title);
            S.append("|");
            S.append(data.Date);
            S.append("|");
            S.append(data.Text);
        }
        SaveNews(S.toString());
    }


    //rappresenta una news generica con tutti i dati di questa
    private static class NewsData implements Comparable<NewsData> {
        int Id; //id del post (necessario per salvare le news già visualizzare)
        String Title; //titolo del post
        String Date; // data del post
        String Text; //testo del post
        boolean isNew; //indica se le news è effettivamente una NUOVA

        NewsData(int id,String title,String date,String text)
        {
            Id=id;
            Title=title;
            Date=date;
            Text=text;
            isNew=false;
        }

        void setNew(boolean bool){
            isNew=bool;
        }

        //restituisce tru se una lista contiene un Id
        static boolean isIdPresent(int id, List<NewsData> newsData)
        {
            for (NewsData data: newsData)
            {
                if (data.Id==id)
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Orders by Id ascending. Explicit comparisons avoid the int overflow that Id - o.Id could
         * cause with large values of opposite sign.
         */
        @Override
        public int compareTo(@NonNull NewsData o) {  //implementato per le liste, ordinate in base all'id
            if (Id > o.Id) {
                return 1;
            } else {
                return (Id < o.Id) ? -1 : 0;
            }
        }


    }


    //adapter per le news, espandible list menu
    private class NewsListAdapter extends BaseExpandableListAdapter {

        List<NewsData> myNews;

        /**
         * Keeps a reference to the caller's list, so changes to that list show up in the adapter.
         */
        NewsListAdapter(List<NewsData> data)
        {
            myNews= data;
        }

        @Override
        public int getGroupCount() {
            return myNews.size();
        }


        @Override
        public int getChildrenCount(int groupPosition) {
            // Every news has exactly one child, its text.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return myNews.get(groupPosition).Title + " - " + myNews.get(groupPosition).Date;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return myNews.get(groupPosition).Text;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are positions, so they are not stable, as hasStableIds reports.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            String group = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.news_list_title_item, null);
            }
            TextView textView = convertView.findViewById(R.id.news_title_txt);
            textView.setText(group);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            String child = (String) getChild(groupPosition, childPosition);

            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.news_list_child_item, null);
            }
            TextView textView = convertView.findViewById(R.id.news_child_txt);
            textView.setText(child);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children are for reading only; they cannot be selected.
            return false;
        }
    }
}
