/*
 * Shows the signed-in user's notifications as a paged list with pull-to-refresh. Refresh runs on
 * attach and on swipe: it resets paging and requests the first page. Scrolling near the end
 * requests the next page from pageStart. alreadyRequestedNotifications stops scrolling from
 * starting a second request while one is pending. Each page received is filtered for validity,
 * appended to the adapter, and its first id is passed to SongtreeApi.FlushNotifications. After the
 * first page the user info is fetched, and every song it lists under remixToAsk that turns out to
 * be a remix is inserted at the top as a pending-remix row.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nString;
import com.taltabex.studio.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotificationsView extends FrameLayout {

    NotificationsListAdapter nAdapter;
    ListView theList;
    TextView foot = null;
    TextView noNotificationsText = null;

    SwipeRefreshLayout refresher = null;
    /**
     * Offset of the next page to request. It advances by the unfiltered page size, so offsets stay
     * aligned with the server's own item count.
     */
    int pageStart = 0;
    int pageSize = 50;
    /**
     * Set when a page comes back shorter than requested. It stops further scroll requests and
     * hides the loading footer.
     */
    boolean noMoreNotifications = false;
    boolean alreadyRequestedNotifications = false;


    private SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {
        @Override
        public void OnNotificationsReceived(int start, int pagesize, ArrayList<NotificationInfo> ninfoList) {
            alreadyRequestedNotifications = false;
            boolean isFirstPage = pageStart==0;
            // A null list means the request failed. The in-flight flag is already cleared, so a
            // later scroll or swipe can retry.
            if (ninfoList==null) {
                Toast.makeText(getContext(), "Can't get notifications, please retry!", Toast.LENGTH_SHORT).show();
                SetRefreshing(false);
            } else {
                if (ninfoList.size()<pagesize)
                    noMoreNotifications = true;
                pageStart += ninfoList.size();

                // Called after noMoreNotifications is updated, so the footer reflects whether this
                // was the last page.
                SetRefreshing(false);

                // Removes invalid entries through the iterator, which avoids a
                // ConcurrentModificationException while looping.
                Iterator<NotificationInfo> it = ninfoList.iterator();
                while (it.hasNext()) {
                    NotificationInfo ni = it.next();
                    if (!ni.IsValid())
                        it.remove();
                }

                // init or show new notifications
                if (nAdapter ==null) {
                    nAdapter = new NotificationsListAdapter(getContext(), null);
                    theList.setAdapter(nAdapter);
                } else {
                    // Appends after the existing rows, so pages pile up in the order they arrive.
                    nAdapter.addAll(ninfoList);
                }
                CheckShowEmptyList();
                // Uses the id of the first entry left after filtering, passed as a string. This
                // listener receives the reply.
                if (ninfoList.size()!=0)
                    SongtreeApi.FlushNotifications(SongtreeApi.GetUserToken(),Integer.toString(ninfoList.get(0).id),this);

                // Only the first page triggers the user-info lookup, so pending remixes are looked
                // up once per refresh.
                if (isFirstPage)
                    SongtreeApi.GetUserInfo(SongtreeApi.GetUserToken(), -1, apiListener);

            }
        }




        // Only valid remix songs become rows. They go in at position 0, above all notifications,
        // and the empty-list text is updated.
        @Override
        public void OnSongInfoRetrieved(SongInfo si) {
            if (SongInfo.Valid(si) && si.isRemix) {
                NotificationInfo pendingRemix = NotificationInfo.CreatePendingRemix(si);
                nAdapter.insert(pendingRemix,0);
                CheckShowEmptyList();
            }

        }

        @Override
        public void OnUserInfoReceived(int userId,UserInfo uinfo) {
            if (uinfo!=null && uinfo.remixToAsk!=null && uinfo.remixToAsk.length!=0) {
                for (int i=0;i<uinfo.remixToAsk.length;i++)
                    SongtreeApi.RetrieveSongInfo(Integer.parseInt(uinfo.remixToAsk[i]),this);
            }

        }
    };

    private void CheckShowEmptyList() {
        if (nAdapter==null || nAdapter.isEmpty()) {
            noNotificationsText.setVisibility(VISIBLE);
        } else{
            noNotificationsText.setVisibility(GONE);
        }
    }



    /**
     * FrameLayout draws later children on top, so the empty-state text is added first and the
     * refresher holding the list covers it.
     */
    private void Init() {
        setBackgroundResource(R.color.songtree_background);

        // swiping
        refresher = new SwipeRefreshLayout(getContext(),null);
        ViewGroup.LayoutParams lParams = new LayoutParams(-1,-1);
        refresher.setLayoutParams(lParams);

        int from = RenderingUtils.DipToPix(-40);
        int to = RenderingUtils.DipToPix(36);
        // Sets where the refresh spinner starts and where it stops, 40dp above the top and 36dp
        // below it.
        refresher.setProgressViewOffset(false, from,to);

        refresher.setOnRefreshListener(refreshListener);
        refresher.setProgressBackgroundColorSchemeResource(R.color.songtree_background_bright);
        refresher.setColorSchemeResources(R.color.songtree_main,R.color.songtree_accent);



        // init list view
        theList = new ListView(getContext());
        lParams = new ViewGroup.LayoutParams(-1,-1);
        theList.setLayoutParams(lParams);

        theList.setOnScrollListener(onScrollListener);
        theList.setDivider(null);
        int margin = RenderingUtils.DipToPix(3);
        theList.setDividerHeight(margin);
        theList.setPadding(margin,margin,margin,margin);

        // create the "loading stuff" footer
        foot = new TextView(getContext());
        foot.setLayoutParams(new AbsListView.LayoutParams(-1,-2));
        int totalPading = RenderingUtils.DipToPix(8);
        foot.setPadding(totalPading,totalPading,totalPading,totalPading);
        foot.setTextSize(16);
        foot.setText(nString.get(74));
        foot.setGravity(Gravity.CENTER);

        // The footer is added before any adapter is set, which older ListView versions require for
        // footers.
        theList.addFooterView(foot);


        // add list to swipe-refresher
        refresher.addView(theList);

        // set up the list adapter
        SetupAdapter();


        noNotificationsText = new TextView(getContext());
        lParams = new ViewGroup.LayoutParams(-1,-1);
        noNotificationsText.setLayoutParams(lParams);
        noNotificationsText.setPadding(totalPading,totalPading,totalPading,totalPading);
        noNotificationsText.setTextSize(13);
        noNotificationsText.setText("No notifications yet");
        noNotificationsText.setGravity(Gravity.CENTER);
        this.addView(noNotificationsText);

        // add the swipe-refresher on top
        this.addView(refresher);

    }

    /**
     * While refreshing, the footer is hidden and the empty-state view shows the loading text.
     * Afterwards the footer comes back only if more pages remain. It reads nAdapter.isEmpty, so
     * the adapter must already exist, which Init ensures through SetupAdapter.
     */
    private void SetRefreshing(boolean f) {
        refresher.setRefreshing(f);
        ShowLoadingFooter(!f && !noMoreNotifications);
        noNotificationsText.setText(f?nString.get(74):"No notifications yet");
        noNotificationsText.setVisibility(f || nAdapter.isEmpty()?VISIBLE:GONE);
    }

    /**
     * The footer-count checks mean the footer is never added twice or removed when it is absent.
     */
    private void ShowLoadingFooter(boolean showFooter) {
        if (!showFooter) {
            if (theList.getFooterViewsCount()!=0)
                theList.removeFooterView(foot);
        } else {
            if (theList.getFooterViewsCount()==0)
                theList.addFooterView(foot);
        }
    }


    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            Refresh();
        }
    };



    /**
     * Without a token the list is cleared instead of requested. With a token, pending requests are
     * cancelled before the paging state resets, so a late reply cannot append old items or advance
     * the new offset.
     */
    public void Refresh() {
        if (!SongtreeApi.HaveUserToken()) {
            Toast.makeText(getContext(),"You must be logged in to read notifications!", Toast.LENGTH_LONG).show();
            nAdapter.clear();
            SetRefreshing(false);

        } else {
            // get notifications
            SetRefreshing(true);

            apiListener.CancelAllRequests();

            pageStart = 0;
            alreadyRequestedNotifications = true;
            noMoreNotifications = false;
            if (nAdapter !=null)
                nAdapter.clear();

            SongtreeApi.GetNotifications(SongtreeApi.NotificationState.All,pageStart,pageSize,SongtreeApi.GetUserToken(),apiListener);
        }
    }


    /**
     * The scrolling flag limits paging to scrolls in progress. Counts include the footer. For
     * example, total 51, first 38 and visible 5 leave 8 rows below, fewer than 10, so the next
     * page is requested.
     */
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        private boolean scrolling = false;
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            scrolling = scrollState!=SCROLL_STATE_IDLE;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // request the next page when close to the end of the list
            if (scrolling && totalItemCount-(firstVisibleItem+visibleItemCount)<10 && !alreadyRequestedNotifications && !noMoreNotifications && SongtreeApi.HaveUserToken()) {
                alreadyRequestedNotifications = true;
                SongtreeApi.GetNotifications(SongtreeApi.NotificationState.All, pageStart, pageSize,SongtreeApi.GetUserToken(),apiListener);
            }
        }

    };

    public NotificationsView(Context context) {
        super(context);
        Init();
    }

    public NotificationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }
    NotificationInfoView.Listener notificationViewListener = null;

    /**
     * notifyDataSetChanged makes visible rows pass through getView again, which gives them the new
     * listener.
     */
    public void SetNotificationListener(NotificationInfoView.Listener listener) {
        notificationViewListener = listener;
        if (nAdapter!=null)
            nAdapter.notifyDataSetChanged();
    }

    /**
     * Reloads from the first page every time the view is attached.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Refresh();

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        apiListener.CancelAllRequests();
    }

    /**
     * Passes 0 as the layout resource because getView builds rows itself and never inflates one.
     */
    public class NotificationsListAdapter extends ArrayAdapter<NotificationInfo> {
        public NotificationsListAdapter(Context context, List<NotificationInfo> nList) {
            super(context,0,nList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. The listener and the data are set again on
            // every call, so nothing from the earlier item carries over.
            NotificationInfoView liv = (NotificationInfoView) convertView;
            if (liv==null)
                liv = new NotificationInfoView(getContext());
            liv.SetListener(notificationViewListener);
            NotificationInfo nInfo = getItem(position);
            liv.SetNotificationInfo(nInfo);
            return liv;
        }
    }

    public void SetupAdapter()
    {
        nAdapter = new NotificationsListAdapter(getContext(),new ArrayList<NotificationInfo>());
        theList.setAdapter(nAdapter);
    }
}
