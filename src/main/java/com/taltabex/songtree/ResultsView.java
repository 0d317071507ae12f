/*
 * Shows a title bar above a SearchFilterView list that fills the remaining height, and in
 * top-artist mode drives ranked artist searches from three spinners. The isTopArtist flag must be
 * set before init(), since AddTitle reads it once to choose the layout and listeners. Each spinner
 * listener calls refreshRankPage, which sends SongtreeApi.SearchTopArtist with apiListener as the
 * callback. That listener fills the list and records the week, month and year of the first result.
 * Those stored values, together with indexWeek, genre and the update flag shared by the listeners,
 * feed getSecondLast when the user asks for the period before the one shown.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltabex.common.RenderingUtils;
import com.taltabex.common.utils.Font;
import com.taltabex.studio.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ResultsView extends LinearLayout {
    SearchFilterView theList = null;
    View title = null;
    public boolean isTopArtist = false;
    /**
     * The selected* values stay -1 until a top-artist response carries them; indexWeek mirrors the
     * time-window choice (0 overall, 1 week, 2 month) and picks the label format in apiListener;
     * genre holds the genre spinner position, used as an index into
     * SongtreeApi.SearchRequest.Genre.values().
     */
    private int selectedWeek = -1, selectedYear = -1, selectedMonth = -1, indexWeek = 0, genre = 0;
    /**
     * The time-window and sub-window listeners set this to true and the genre listener sets it to
     * false; getSecondLast steps back a period only while it is true.
     */
    private boolean update = false;

    /**
     * Must run once, after construction and after isTopArtist is set; the title is added before
     * the list so it sits on top.
     */
    public void init() {
        setOrientation(VERTICAL);
        AddTitle();
        AddList();
    }

    public SearchFilterView GetList() {
        return theList;
    }

    private void AddList() {
        theList = new SearchFilterView(getContext());
        // A height of 0 with weight 1 makes the list take all the vertical space the title leaves
        // over.
        LayoutParams listParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,0);
        listParams.weight=1;
        theList.setLayoutParams(listParams);

        this.addView(theList);
    }

    private void AddTitle() {
        if (isTopArtist) {
            title = View.inflate(getContext(), R.layout.songtree_title_bar_top_artists, null);
            title.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            title.findViewById(R.id.title_bar_dismiss).setVisibility(View.GONE);
            title.findViewById(R.id.time_window_weeks).setVisibility(View.GONE);
            title.findViewById(R.id.week).setVisibility(View.GONE);
            this.addView(title);


            // These lookups search this view's children, so they find the spinners only because
            // the title was added just above.
            final Spinner spinnerTW = (Spinner) findViewById(R.id.time_window);
            final Spinner spinnerTWW = (Spinner) findViewById(R.id.time_window_weeks);
            final Spinner spinnerGenre = (Spinner) findViewById(R.id.genre);
            // Both adapters are built once and swapped into the sub-window spinner whenever the
            // time window switches between week and month.
            final ArrayAdapter<CharSequence> t_w_weeks = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.time_windows_weeks));
            final ArrayAdapter<CharSequence> t_w_months =  new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.time_windows_months));


            spinnerTW.setOnItemSelectedListener((new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    SongtreeApi.SearchRequest.TimeWindowSearch time_window = SongtreeApi.SearchRequest.TimeWindowSearch.Overall;
                        // Position 0 (overall) hides the sub-window spinner and date label;
                        // positions 1 and 2 request the latest week or month, reset the sub-window
                        // to its first entry with the matching adapter, and show both controls.
                        int check_spinner = spinnerTW.getSelectedItemPosition();
                        update = true;
                        switch (check_spinner) {
                            case 0:
                                time_window = SongtreeApi.SearchRequest.TimeWindowSearch.Overall;
                                refreshRankPage(time_window, null , genre);
                                title.findViewById(R.id.time_window_weeks).setVisibility(GONE);
                                title.findViewById(R.id.week).setVisibility(GONE);
                                indexWeek = 0;
                                break;
                            case 1:
                                time_window = SongtreeApi.SearchRequest.TimeWindowSearch.Week;
                                refreshRankPage(time_window, null , genre);
                                spinnerTWW.setSelection(0);
                                spinnerTWW.setAdapter(t_w_weeks);
                                indexWeek = 1;
                                title.findViewById(R.id.time_window_weeks).setVisibility(VISIBLE);
                                title.findViewById(R.id.week).setVisibility(VISIBLE);
                                break;
                            case 2:
                                time_window = SongtreeApi.SearchRequest.TimeWindowSearch.Month;
                                refreshRankPage(time_window, null , genre);
                                spinnerTWW.setSelection(0);
                                spinnerTWW.setAdapter(t_w_months);
                                indexWeek = 2;
                                title.findViewById(R.id.time_window_weeks).setVisibility(VISIBLE);
                                title.findViewById(R.id.week).setVisibility(VISIBLE);

                                break;

                        }

                    }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            }));

            spinnerTWW.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 re-requests the latest period of the current time window; position 1
                // asks for the period before the one last shown, built by getSecondLast from
                // selectedWeek or selectedMonth and selectedYear. Under the overall window both
                // positions send the same request.
                int check_spinner = spinnerTWW.getSelectedItemPosition();
                // Must be true before getSecondLast runs, or the fragment repeats the stored
                // period instead of stepping back one.
                update = true;
                    switch(check_spinner) {
                        case 0:
                            if (spinnerTW.getSelectedItemPosition()==0)
                            refreshRankPage(SongtreeApi.SearchRequest.TimeWindowSearch.Overall, null , genre);
                            else if (spinnerTW.getSelectedItemPosition()==1){
                            refreshRankPage(SongtreeApi.SearchRequest.TimeWindowSearch.Week, null , genre);
                        }else if(spinnerTW.getSelectedItemPosition()==2){
                            refreshRankPage(SongtreeApi.SearchRequest.TimeWindowSearch.Month, null , genre);
                                     }
                            break;
                        case 1:
                            if (spinnerTW.getSelectedItemPosition()==0)
                                refreshRankPage(SongtreeApi.SearchRequest.TimeWindowSearch.Overall, null , genre);
                            else if (spinnerTW.getSelectedItemPosition()==1){
                                refreshRankPage(SongtreeApi.SearchRequest.TimeWindowSearch.Week, getSecondLast(selectedWeek, selectedYear, true),genre);
                                }
                            else if(spinnerTW.getSelectedItemPosition()==2){
                                refreshRankPage(SongtreeApi.SearchRequest.TimeWindowSearch.Month, getSecondLast(selectedMonth, selectedYear,false) , genre);
                            }
                            break;

                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            spinnerGenre.setOnItemSelectedListener((new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    SongtreeApi.SearchRequest.TimeWindowSearch time_window = SongtreeApi.SearchRequest.TimeWindowSearch.Overall;
                    genre = spinnerGenre.getSelectedItemPosition();
                    int check_spinner = spinnerTW.getSelectedItemPosition();
                    int check_secondary = spinnerTWW.getSelectedItemPosition();
                    update = false;

                    // A genre change keeps the time window but resets the sub-window to its first
                    // entry and requests the latest period in the new genre.
                    switch (check_spinner){
                        case 0:
                            refreshRankPage(SongtreeApi.SearchRequest.TimeWindowSearch.Overall, null , genre);
                            // Hides the date label, which apiListener may have shown with its
                            // unavailable-data notice.
                            title.findViewById(R.id.week).setVisibility(GONE);
                            indexWeek = 0;
                            break;
                        case 1:
                            spinnerTWW.setSelection(0);
                            refreshRankPage(SongtreeApi.SearchRequest.TimeWindowSearch.Week, null , genre);
                            break;
                        case 2:
                            spinnerTWW.setSelection(0);
                            refreshRankPage(SongtreeApi.SearchRequest.TimeWindowSearch.Month, null , genre);
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            }));
        }else {
            title = View.inflate(getContext(), R.layout.songtree_title_bar, null);
            // The plain title bar has a fixed 40 dp height converted to pixels, unlike the
            // wrap-content top-artist bar.
            title.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, RenderingUtils.DipToPix(40)));
            // Hides the dismiss button; the icon TextView then gets the Font Awesome typeface so
            // the fa_users string draws as an icon glyph.
            title.findViewById(R.id.title_bar_dismiss).setVisibility(View.GONE);
            ((TextView) title.findViewById(R.id.title_bar_icon)).setTypeface(Font.Awesome(getContext()));
            ((TextView) title.findViewById(R.id.title_bar_icon)).setText(R.string.fa_users);
            this.addView(title);
        }
    }

    /**
     * Needs init() to have run, since title stays null until AddTitle inflates it.
     */
    public void SetTitleText(String text) {
        ((TextView)title.findViewById(R.id.title_bar_text)).setText(text);
    }

    public void SetTitleIcon(int resid) {
        ((TextView)title.findViewById(R.id.title_bar_icon)).setText(resid);
    }

    public ResultsView(Context context) {
        super(context);
    }

    public ResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResultsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline; for example 10 dp on a 320 dpi screen gives
     * 10 * 2 = 20 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Returns a new English (Great Britain) locale on each call, so month names and week rules in
     * the date helpers follow it rather than the device locale.
     */
    public Locale GetLocale() {

       return  new Locale.Builder().setLanguage("en").setRegion("GB").build();
    }

    // Builds the week/month query; after a time-window change it steps back to the previous period
    private String getSecondLast(int week, int year, boolean IsThisWeek){
        // The result is a query fragment such as "&week=9&year=Y"; while update is false the given
        // period is returned unchanged, otherwise it steps back one week or month. The week
        // argument carries the month number when IsThisWeek is false.
        String artists = null;
        if (update == false && IsThisWeek == true)
            artists = "&"+"week="+Integer.toString(week)+"&"+"year="+Integer.toString(year);
        else  if (update == false && IsThisWeek == false)
            artists = "&"+"month="+Integer.toString(week)+"&"+"year="+Integer.toString(year);
       else  if (IsThisWeek == true) {
            // Weeks count from 1. Week 1 steps back to the last week (52 or 53) of the previous
            // year, and week 10 gives week 9.
            if(week == 1) {
                --year;
                Calendar calendar = Calendar.getInstance(GetLocale());
                calendar.clear();
                // June 1 lies mid-year, so getActualMaximum(WEEK_OF_YEAR) counts the weeks of the
                // year just stepped back to, under the week rules of GetLocale, rather than a week
                // that straddles a year boundary.
                calendar.set(year, Calendar.JUNE, 1);
                week = calendar.getActualMaximum(Calendar.WEEK_OF_YEAR);
            } else {
                week--;
            }
            artists = "&"+"week="+Integer.toString(week)+"&"+"year="+Integer.toString(year);
        }else{
            // Months count from 1. Month 1 wraps to month 12 of the previous year, and month 5
            // gives 4.
            if(week == 1) {
                week = 12;
                --year;
            } else {
                week--;
            }
            artists = "&"+"month="+Integer.toString(week)+"&"+"year="+Integer.toString(year);
        }
            return artists;
    }

    /**
     * Receives every response started by refreshRankPage.
     */
    SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {
        @Override
        public void OnSearchResponse(SongtreeApi.SearchAction action, String query, String search_category, List<SearchResult> results) {
            TextView weeks = (TextView) title.findViewById(R.id.week);
            // Results that are null, empty or from another action are still passed to the list,
            // and the date label is shown with a notice that data for this genre is unavailable.
            if (action != SongtreeApi.SearchAction.TopArtists || results == null || results.isEmpty()) {
               GetList().ShowTheseResults(results);
                weeks.setVisibility(View.VISIBLE);
                weeks.setText("Billboard data for this genre is currently unavailable..");

            }else{
                String week;
                // The first result carries the period for the whole list; a field equal to the
                // text "null" keeps the previously stored value, and any other value must be a
                // decimal integer or Integer.parseInt throws.
                week = results.get(0).getWeek();
                if(!"null".equals(week))
                    selectedWeek = Integer.parseInt(week);
                week = results.get(0).getMonth();
                if(!"null".equals(week))
                    selectedMonth = Integer.parseInt(week);
                week = results.get(0).getYear();
                if(!"null".equals(week))
                    selectedYear = Integer.parseInt(week);
                GetList().ShowTheseResults(results);
                // indexWeek 1 labels the week by its start date and 2 by month name; 0 (overall)
                // leaves the label text as it was.
                if (indexWeek == 1)
                    weeks.setText(getDateFromWeek(selectedWeek,selectedYear));
                if (indexWeek == 2)
                    weeks.setText(getDateFromMonth(selectedMonth));
                }

            }
    };

    private void refreshRankPage(SongtreeApi.SearchRequest.TimeWindowSearch time_window, String month, int choice){

        // choice must be a valid Genre ordinal, so genre spinner positions have to follow the enum
        // order; the month argument carries a getSecondLast fragment, or null when none is built.
        SongtreeApi.SearchRequest.Genre genre = SongtreeApi.SearchRequest.Genre.values()[choice];
        SongtreeApi.SearchTopArtist(SongtreeApi.SearchAction.TopArtists, "", "", apiListener, time_window, month, genre);
    }

    public String getDateFromMonth(int month) {
        String Month, toReturn;
        Locale locale = GetLocale();
        Calendar calendar = Calendar.getInstance(locale);
        calendar.clear();
        // Calendar months start at 0, so month 3 is set as 2 and formats as "March" plus two
        // trailing spaces; the year left by clear() does not matter because only the month name is
        // printed.
        calendar.set(Calendar.MONTH, (month - 1));
        SimpleDateFormat format_month = new SimpleDateFormat("MMMM", locale);
        Month = format_month.format(calendar.getTime());
        Month = Month + "  ";
        toReturn = Month;
        return toReturn;
    }

    public String getDateFromWeek(int week, int year) {
        String Week, toReturn;
        Locale locale = GetLocale();
        Calendar calendar = Calendar.getInstance(locale);
        calendar.clear();
        // With no day of week set, the calendar resolves to the first day of that week, Monday
        // under the en-GB locale, and the label reads like "Week of 6 May  ".
        calendar.set(Calendar.WEEK_OF_YEAR, week);
        calendar.set(Calendar.YEAR, year);
        SimpleDateFormat format_week = new SimpleDateFormat("d MMMM", locale);
        Week = format_week.format(calendar.getTime());
        Week = "Week of " + Week +"  ";
        toReturn = Week;
        return toReturn;
    }
}
