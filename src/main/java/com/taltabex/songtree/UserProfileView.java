/*
 * Shows one user's profile above the song list this view extends. The profile has a header panel
 * with name, description, website, counters, tags, instruments, rank and follow lists, plus a tab
 * bar that switches between songs, photos and reposts. A user id of 0 stands for the signed-in
 * user's own profile: its text fields become editable, and the follow and message buttons give way
 * to inbox and genre settings. SetUser or Refresh request user info through SongtreeApi, and the
 * shared apiListener callbacks pass the reply to RefreshUserInfoView, which picks what is visible
 * from the current tab and requests the avatar image. Profile edits, follows and rank lookups also
 * report back through apiListener.
 */
package com.taltabex.songtree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltabex.common.CounterImageButton;
import com.taltabex.common.FlowLayout;
import com.taltabex.common.Intents;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nString;
import com.taltabex.common.utils.Font;
import com.taltabex.studio.R;

import java.util.List;
import java.util.Map;

public class UserProfileView extends SongListView implements
        View.OnClickListener,
        View.OnLongClickListener {
    /**
     * Callbacks to the host for navigation this view cannot do itself; the view passes itself so
     * the host can read its user info.
     */
    public interface Listener {
        public void OnGoToMessagesClicked(String screenName, int userId);
        public void OnGoToInboxClicked();
        public void OnFollowingListClicked(UserProfileView self);
        public void OnFollowersListClicked(UserProfileView self);
        public void OnTopUserListReceived(UserProfileView self, List<SearchResult> ranks);
    }
    /**
     * May stay null; onClick checks it only for the follower and following lists, so the other
     * callbacks need a listener set before the user can click.
     */
    UserProfileView.Listener listener = null;
    public void SetListener(UserProfileView.Listener listener) { this.listener = listener; }

    /**
     * Decides which content SetUserSongList and RefreshUserInfoView show; ShowEmptyUserInfo resets
     * it to Songs.
     */
    ProfileSections currentSection = ProfileSections.Songs;

    View userInfoPanel;
    PhotosListView photosList;
    /**
     * Last user info passed to RefreshUserInfoView; onClick ignores every click while it is null,
     * so nothing responds before the first load.
     */
    private UserInfo uInfo = null;
    /**
     * 0 means the signed-in user's own profile, which IsMyProfile and RequestUserInfo rely on.
     */
    private int userId = 0;
    SimpleTabBar<ProfileSections> tabs;
    private BigAvatarPopup bigAvatar = null;
    /**
     * Path from the last avatar image reply, kept so a big-avatar popup opened later can show it;
     * null when the image failed.
     */
    private String bigAvatarPath = null;

    public UserProfileView(Context context) {
        super(context);
        Init();

    }

    public UserProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public UserProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init();
    }

    /**
     * Builds the layout once from all three constructors. The tabs are inserted at index 0 of this
     * view, and the photos list at index 1 just below them.
     */
    private void Init() {
        final Context context = getContext();

        setBackgroundColor(getResources().getColor(R.color.songtree_background));

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent so it can be wrapped below and placed inside the list header.
        userInfoPanel = inflater.inflate(R.layout.songtree_user_info, null);

        SetupTabs();

        LinearLayout scroller = new LinearLayout(context);
        scroller.setOrientation(LinearLayout.VERTICAL);

        // The info panel sits in a list header, so it scrolls together with the songs instead of
        // staying fixed above them.
        GetListView().addHeaderView(scroller);
        scroller.addView(userInfoPanel);

        photosList = new PhotosListView(context);
        photosList.setVisibility(View.GONE);
        photosList.DoInit();

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0);
        // A zero height with a very large weight makes the photos list take all space its siblings
        // leave free whenever it is visible.
        params.weight = 100000;

        addView(photosList, 1, params);

        // These findViewById calls reach into the inflated panel, so they only work after it has
        // been added to the header above.
        findViewById(R.id.original_songs_badge).setOnClickListener(this);
        findViewById(R.id.user_overdubs_badge).setOnClickListener(this);
        findViewById(R.id.play_count_badge).setOnClickListener(this);
        findViewById(R.id.overdubbed_songs_badge).setOnClickListener(this);
        findViewById(R.id.descendants_badge).setOnClickListener(this);
        findViewById(R.id.descendants_play_count_badge).setOnClickListener(this);

        findViewById(R.id.go_to_messages).setOnClickListener(this);
        findViewById(R.id.go_to_inbox).setOnClickListener(this);

        // Inbox and genre-settings labels never change, so they are set once here; the follow
        // label is rebuilt in SetFollowButton.
        SetButtonIconText(R.id.go_to_inbox, R.string.fa_envelope, nString.get(2331));
        SetButtonIconText(R.id.settings_genres, R.string.fa_gear, nString.get(2333));
        SetButtonIconText(R.id.go_to_messages, R.string.fa_envelope, nString.get(2330));

        // The rank button takes both listeners: a tap searches top artists and a long press shows
        // the cool factor.
        GetRankButton().setOnClickListener(this);
        GetRankButton().setOnLongClickListener(this);

        TextView rankIcon = GetTextView(R.id.user_rank_icon);

        rankIcon.setTypeface(Font.Songtree(getContext()));

        GetAvatarView().setOnClickListener(this);
        GetFollowers().setOnClickListener(this);
        GetFollowing().setOnClickListener(this);
        GetTags().setOnClickListener(this);
    }

    /**
     * Any popup still showing is dismissed before being replaced, so at most one is on screen; the
     * dismiss listener clears the field once the user closes it.
     */
    private void InitBigAvatar(){
        if(bigAvatar != null){
            bigAvatar.dismiss();
        }

        bigAvatar = new BigAvatarPopup(getContext(), false);
        bigAvatar.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                bigAvatar = null;
            }
        });
    }

    private void DismissBigAvatar(){
        if(bigAvatar == null)
            return;

        bigAvatar.dismiss();
        bigAvatar = null;
    }

    private TextView GetTextView(int id){ return (TextView)findViewById(id); }
    private ImageView GetAvatarView(){ return (ImageView)findViewById(R.id.user_avatar); }
    private View GetRankButton(){ return findViewById(R.id.user_rank_container); }
    public CounterImageButton GetCounter(int id){ return (CounterImageButton)findViewById(id); }
    public FlowLayout GetTags(){ return (FlowLayout)findViewById(R.id.user_tags); }
    public FlowLayout GetInstruments(){ return (FlowLayout)findViewById(R.id.user_instruments_list); }
    public AvatarListView GetFollowing(){ return (AvatarListView)findViewById(R.id.user_following_list); }
    public AvatarListView GetFollowers(){ return (AvatarListView)findViewById(R.id.user_followers_list); }
    public SongListView GetSongListView(){ return this; }

    /**
     * Prefixes the label with an icon glyph, set in the icon font, and sets the rest in the app
     * font. With a one-character icon the string is icon, two spaces and text, so the span from
     * index 2 covers the second space and all of the text.
     */
    private void SetButtonIconText(int buttonId, int iconId, String text){
        String string = getContext().getText(iconId) + "  " + text;

        SpannableStringBuilder builder = new SpannableStringBuilder(string);

        builder.setSpan(new CustomTypefaceSpan("", Font.Awesome(getContext())), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        final int textStart = 2;// coz we init the string to <Icon> <space> <text>
        builder.setSpan(new CustomTypefaceSpan("", Font.Songtree(getContext())), textStart, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((Button)findViewById(buttonId)).setText(builder);
    }

    /**
     * Gives the follow and message buttons the same width, the wider of the two: with follow at
     * 120 px and message at 90 px, both become 120 px. The work is posted to run after the current
     * layout pass, once the new label text is in place.
     */
    private void EqualizeFollowMessageWidths(){
        final Button follow = (Button)findViewById(R.id.follow_button);
        final Button message = (Button)findViewById(R.id.go_to_messages);

        if(follow == null || message == null)
            return;

        follow.post(new Runnable() {
            @Override
            public void run() {
                int spec = MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

                follow.measure(spec, spec);
                message.measure(spec, spec);

                int width = Math.max(follow.getMeasuredWidth(), message.getMeasuredWidth());

                ViewGroup.LayoutParams fp = follow.getLayoutParams(), mp = message.getLayoutParams();

                fp.width = width;
                mp.width = width;

                follow.setLayoutParams(fp);
                message.setLayoutParams(mp);
            }
        });
    }

    /**
     * Selected state and white text mark that the profile is already followed; grey text marks
     * that it is not. The widths are equalized again because the label length changes with the
     * state.
     */
    private void SetFollowButton(boolean yes){
        SetButtonIconText(R.id.follow_button, R.string.fa_leaf, nString.get(yes ? 2353 : 58137));

        findViewById(R.id.follow_button).setSelected(yes);

        ((Button)findViewById(R.id.follow_button)).setTextColor(yes? 0xffffffff : 0xff555555);

        EqualizeFollowMessageWidths();
    }

    /**
     * The yes branch is another user's profile: follow and message are shown and wired, while
     * inbox and genre settings are hidden. The else branch is the user's own profile and reverses
     * this. Listeners are cleared on hidden buttons as well as hiding them. The canMessage
     * argument is not read here.
     */
    private void ShowFollowButton(boolean yes, boolean following, int canMessage){
        if(yes){
            findViewById(R.id.follow_button).setVisibility(View.VISIBLE);
            findViewById(R.id.follow_button).setOnClickListener(this);

            findViewById(R.id.go_to_messages).setVisibility(View.VISIBLE);
            findViewById(R.id.go_to_messages).setOnClickListener(this);

            findViewById(R.id.go_to_inbox).setVisibility(View.GONE);
            findViewById(R.id.go_to_inbox).setOnClickListener(null);

            findViewById(R.id.settings_genres).setVisibility(View.GONE);

            SetFollowButton(following);
        }
        else{
            findViewById(R.id.follow_button).setVisibility(View.GONE);
            findViewById(R.id.follow_button).setOnClickListener(null);

            findViewById(R.id.go_to_messages).setVisibility(View.GONE);
            findViewById(R.id.go_to_messages).setOnClickListener(null);

            findViewById(R.id.go_to_inbox).setVisibility(View.VISIBLE);
            findViewById(R.id.go_to_inbox).setOnClickListener(this);

            findViewById(R.id.settings_genres).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_genres).setOnClickListener(this);
        }
    }

    /**
     * Forwards tab picks from the tab bar to the owning view.
     */
    public class MyTabListener implements SimpleTabBar.Listener<ProfileSections>{
        UserProfileView parent;
        public MyTabListener(UserProfileView parent){ this.parent = parent; }

        @Override
        public void OnTabSelected(ProfileSections selection) { parent.OnSectionTabSelected(selection); }
    }

    /**
     * The tab order here sets the order the user sees.
     */
    private void SetupTabs(){
        tabs = new SimpleTabBar<>(getContext());

        tabs.AddChoice(ProfileSections.Songs, nString.get(2354));
        tabs.AddChoice(ProfileSections.Photos, nString.get(2355));
        tabs.AddChoice(ProfileSections.Reposts, nString.get(2356));

        tabs.SetListener(new MyTabListener(this));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        addView(tabs, 0, params);
    }

    /**
     * Reloads the list first and then redraws the header from the cached uInfo, so switching tabs
     * makes no new user-info request.
     */
    public void OnSectionTabSelected(ProfileSections selection){
        currentSection = selection;
        SetUserSongList(userId);
        RefreshUserInfoView(uInfo, userId);
    }

    /**
     * Photos empties and disables the song list because the separate photos list takes over.
     * Reposts passes the id as it is, even 0, unlike Songs, which maps 0 to the own-songs call.
     */
    private void SetUserSongList(int user_id){
        if(currentSection == ProfileSections.Photos){
            GetSongListView().ClearSongList();
            GetSongListView().SetListDisabled(true);
        }
        else if(currentSection == ProfileSections.Songs){
            GetSongListView().SetListDisabled(false);
            GetSongListView().setVisibility(View.VISIBLE);
            if(user_id == 0) GetSongListView().ShowListMySongs(); // id 0 means "my" songs on songtree api
            else GetSongListView().ShowListByArtist(user_id);
        }
        else { // reposts
            GetSongListView().SetListDisabled(false);
            GetSongListView().setVisibility(View.VISIBLE);
            GetSongListView().ShowRepostsByArtist(user_id);
        }
    }

    /**
     * Switching to a different user shows placeholders at once. Refresh then starts the info
     * request and reloads the list; the header is filled when OnUserInfoReceived arrives.
     */
    public void SetUser(int user_id){
        if(user_id != this.userId)
            ShowEmptyUserInfo(); // display something while loading..

        userId = user_id;
        Refresh();
    }

    /**
     * For callers that already hold the info: no user-info request is made, though
     * RefreshUserInfoView still requests the avatar image.
     */
    public void SetUser(UserInfo info, int user_id){
        if(user_id != this.userId)
            SetAvatar(null);

        this.userId = user_id;
        SetUserSongList(user_id);
        RefreshUserInfoView(info, user_id);
    }

    /**
     * Asynchronous: the info reply arrives later through apiListener, while the song list starts
     * loading right away.
     */
    public void Refresh(){
        RequestUserInfo(userId);
        SetUserSongList(userId);
    }

    /**
     * The own profile, id 0, uses the token-only overload. Any other id asks for that user's info
     * with the same token.
     */
    private void RequestUserInfo(int uid){
        if(uid == 0)
            SongtreeApi.GetUserInfo(SongtreeApi.GetUserToken(), 800, apiListener);
        else
            SongtreeApi.GetUserInfo(uid, SongtreeApi.GetUserToken(), 800, apiListener);
    }

    /**
     * Placeholder state used while loading or when the info is invalid. It also forces the Songs
     * tab, so a new user never opens on Photos or Reposts.
     */
    private void ShowEmptyUserInfo(){
        SetAvatar(null);

        tabs.SetSelection(currentSection = ProfileSections.Songs);

        SetupTextView(R.id.user_name, "...",  false);
        SetupTextView(R.id.user_description, "...", false);
        SetupTextView(R.id.user_website, "...", false);

        findViewById(R.id.user_badges).setVisibility(View.GONE);

        GetTags().removeAllViews();
        GetInstruments().removeAllViews();
        GetFollowing().Clear();
        GetFollowers().Clear();

        GetRankButton().setVisibility(View.GONE);
    }

    /**
     * Always builds a fresh popup; the image is whatever path the last avatar reply stored, and
     * may be null.
     */
    private void ShowBigAvatar(){
        InitBigAvatar();
        bigAvatar.SetImage(bigAvatarPath);
        bigAvatar.show();
    }

    /**
     * The stored userId is compared before it is overwritten, so the avatar is reset only when the
     * user actually changes.
     */
    private void RefreshUserInfoView(UserInfo uInfo, int user_id){
        if(userId != user_id)
            SetAvatar(null);

        this.uInfo = uInfo;
        this.userId = user_id;

        // Invalid or missing info falls back to placeholders and makes no image request.
        if(uInfo == null || !uInfo.valid){
            ShowEmptyUserInfo();
        }
        else{
            // Requested on every valid refresh, including tab switches, so the avatar reloads each
            // time.
            SongtreeApi.GetImage(uInfo.avatar, user_id, apiListener);
            // Only the Songs tab shows the info panel. Photos hides both the panel and the song
            // list, and Reposts keeps the list but hides the panel.
            if(currentSection == ProfileSections.Songs){
                 userInfoPanel.setVisibility(View.VISIBLE);
                 photosList.setVisibility(View.GONE);
                 GetListView().setVisibility(View.VISIBLE);

                 RefreshProfileInfo();
            }
            else if(currentSection == ProfileSections.Photos){
                // Pending apiListener requests are cancelled before the photos search starts, and
                // the list's refreshing state is turned off because the list is hidden.
                apiListener.CancelAllRequests();
                GetListView().setVisibility(View.GONE);
                userInfoPanel.setVisibility(View.GONE);
                photosList.setVisibility(View.VISIBLE);

                photosList.isMyProfile = IsMyProfile();

                GetSongListView().setRefreshing(false);
                photosList.CallServerApi(SongtreeApi.SearchAction.User, userId);
            }
            else { // reposts
                GetListView().setVisibility(View.VISIBLE);
                userInfoPanel.setVisibility(View.GONE);
                photosList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called only from the valid-info branch of RefreshUserInfoView, so uInfo is non-null and
     * valid here. The text fields are editable only on the own profile.
     */
    private void RefreshProfileInfo(){
        final boolean ismine = IsMyProfile();

        SetupTextView(R.id.user_name, uInfo.screenname, ismine);
        SetupTextView(R.id.user_description, uInfo.description, ismine);
        SetupTextView(R.id.user_website, uInfo.websiteurl, ismine);

        findViewById(R.id.user_badges).setVisibility(View.VISIBLE);

        GetCounter(R.id.play_count_badge).SetCounterValue(uInfo.playcount);
        GetCounter(R.id.descendants_badge).SetCounterValue(uInfo.totaldescendents);
        GetCounter(R.id.overdubbed_songs_badge).SetCounterValue(uInfo.overdubscount);
        GetCounter(R.id.user_overdubs_badge).SetCounterValue(uInfo.overdubbedbyuser);
        GetCounter(R.id.original_songs_badge).SetCounterValue(uInfo.originalsongs);
        GetCounter(R.id.descendants_play_count_badge).SetCounterValue(uInfo.descendentsplaycount);

        // The follow row appears only for other users' profiles; the following flag sets the
        // button's initial state.
        ShowFollowButton(!IsMyProfile(), uInfo.following, uInfo.can_message);

        RefreshUserTags();
        RefreshUserInstruments();
        RefreshRankButton();

        GetFollowing().ShowFollowing(userId);
        GetFollowers().ShowFollowers(userId);
    }

    /**
     * Tags are rebuilt from scratch each time. The container is hidden only when there are no tags
     * and no virtuoso status, so the virtuoso tag alone keeps it visible.
     */
    private void RefreshUserTags(){
        GetTags().removeAllViews();

        boolean showVirtuoso = uInfo.songtree_status > 0;

        if(uInfo.tags.length == 0 && !showVirtuoso)
            GetTags().setVisibility(View.GONE);
        else
            GetTags().setVisibility(View.VISIBLE);

        for(int i = 0; i < uInfo.tags.length; i++)
            AddTag(uInfo.tags[i], false);

        if(showVirtuoso) {
            String virtuoso = "";
            // Status 2 and 3 pick distinct labels; any other positive status, such as 1, adds the
            // tag with an empty label.
            if(uInfo.songtree_status == 2) virtuoso = nString.get(2328);
            else if(uInfo.songtree_status == 3) virtuoso = nString.get(2329);

            AddTag(virtuoso, true);
        }
    }

    /**
     * Only ranks 1 through 249 show the button: 7 shows "7", while 0 or 250 hide it.
     */
    private void RefreshRankButton(){
        boolean ranked = uInfo.coolRank > 0 && uInfo.coolRank < 250;

        GetRankButton().setVisibility(ranked? View.VISIBLE : View.GONE);

        if(!ranked)
            return;

        GetTextView(R.id.user_rank_value).setText(Integer.toString(uInfo.coolRank));
    }

    /**
     * Only the instrument names, the map keys, are shown; the integer values are not used. One
     * params object is shared by every chip.
     */
    private void RefreshUserInstruments(){
        GetInstruments().removeAllViews();

        final int pad = RenderingUtils.DipToPix(3);

        final FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(pad, pad);

        for(Map.Entry<String, Integer> i: uInfo.instruments.entrySet()){
            TextView view = new TextView(getContext());

            view.setLayoutParams(params);
            view.setPadding(pad, pad, pad, pad);
            view.setTextSize(11);
            view.setText(i.getKey());
            view.setBackgroundResource(R.drawable.songtree_badge_bg_bright);
            view.setTextColor(getResources().getColor(R.color.songtree_text));

            GetInstruments().addView(view);
        }
    }

    /**
     * Derived solely from the id, so a profile opened by the user's own non-zero id is treated as
     * someone else's.
     */
    private boolean IsMyProfile(){ return userId == 0; }

    /**
     * Without a token a toast is shown and no request is sent. Otherwise the request asks for the
     * opposite of the cached following flag, and OnFollowUserSet reloads the user to show the
     * result.
     */
    private void OnFollowButtonClicked(){
        if(!SongtreeApi.HaveUserToken()){
            Toast.makeText(getContext(), nString.get(2314), Toast.LENGTH_SHORT).show();
            return;
        }

        SongtreeApi.SetFollowUser(userId, !uInfo.following, SongtreeApi.GetUserToken(), apiListener);
    }

    /**
     * The result arrives in OnSearchResponse, which passes non-empty lists to the listener.
     */
    private void OnUserRankClicked(){
        SongtreeApi.Search(SongtreeApi.SearchAction.TopArtists, "", "", apiListener);
    }

    /**
     * Treats null, empty and the literal text "null" in any case alike: "NULL" shows as an empty
     * field.
     */
    public void SetText(int resourceViewId, String txt){
        if(txt == null || txt.isEmpty() || txt.equalsIgnoreCase("null"))
            txt = "";

        GetTextView(resourceViewId).setText(txt);
    }

    /**
     * Editable fields get a click handler that opens an edit dialog, a button background, a hint
     * and an edit icon. Read-only fields drop all of these and hide themselves when empty.
     */
    private void SetupTextView(int id, String text, boolean editable){
        SetText(id, text);

        TextView view = GetTextView(id);

        view.setMovementMethod(new ScrollingMovementMethod());

        if(editable){
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);
            view.setBackgroundResource(R.drawable.songtree_image_button_bg);
            view.setHintTextColor(getResources().getColor(R.color.songtree_text_soft));

            // The name field takes neither branch, so it has no hint and keeps its layout text
            // color.
            if(id == R.id.user_description){
                view.setHint(nString.get(2312));
                view.setTextColor(getResources().getColor(R.color.songtree_text_bright));
            }
            else if(id == R.id.user_website){
                view.setHint(nString.get(2313));
                view.setTextColor(getResources().getColor(R.color.songtree_text_bright));
            }
            // put a little edit sign to the far right
            Drawable draw = getResources().getDrawable(R.drawable.draw);
            // 24 dp square bounds are required because setCompoundDrawables uses the drawable's
            // own bounds and does not size it.
            int smaller = RenderingUtils.DipToPix(24);
            draw.setBounds(0, 0, smaller, smaller);

            view.setCompoundDrawables(null, null, draw, null);
            view.setCompoundDrawablePadding(RenderingUtils.DipToPix(4));
        }
        else{
            view.setOnClickListener(null);
            view.setBackgroundColor(0);
            // After SetText has normalized "null" to empty, a missing description or website
            // disappears instead of leaving a blank row.
            view.setVisibility(view.getText().length() == 0 ? View.GONE : View.VISIBLE);
            view.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * For the virtuoso case the styling is looked up under the fixed key "virtuoso", and the
     * visible text is then replaced by the tag label. With a pad of 3 dp, horizontal padding is 9
     * dp and vertical padding is 3 dp.
     */
    public void AddTag(String tag, boolean virtuoso){
        String badge = virtuoso ? "virtuoso" : tag;

        int pad = RenderingUtils.DipToPix(3);

        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(pad * 2, pad);

        TextView view = new TextView(getContext());

        view.setLayoutParams(params);
        view.setPadding(pad * 3, pad, pad * 3, pad);
        view.setTextSize(11);

        SongtreeBadges.SetupTextView(view, badge);

        if(virtuoso)
            view.setText(tag);

        GetTags().addView(view);
    }

    public UserInfo GetUserInfo(){ return uInfo; }

    /**
     * Opens the badge page only when at least one tag is shown.
     */
    public void OnUserTagsContainerClicked(){
        if(GetTags().getChildCount() <= 0)
            return;

        Intents.OpenInBrowser(getContext(), "http://songtree.example/badges.php");
    }

    /**
     * A single handler serves every clickable child; the case is chosen by view id. Editing cases
     * can only be reached on the own profile, because only SetupTextView with editable set
     * installs their listeners.
     */
    @Override
    public void onClick(View view) {
        if(uInfo == null)
            return;

        switch(view.getId()){
            case R.id.user_name:{
                ShowNameDialog();
                break;
            }
            case R.id.user_description:{
                ShowDescriptionDialog();
                break;
            }
            case R.id.user_website:{
                ShowWebUrlDialog();
                break;
            }
            case R.id.user_tags:{
                OnUserTagsContainerClicked();
                break;
            }
            case R.id.user_avatar:{
                ShowBigAvatar();
                break;
            }
            case R.id.user_rank_container:{
                OnUserRankClicked();
                break;
            }
            case R.id.follow_button:{
                OnFollowButtonClicked();
                break;
            }
            case R.id.go_to_messages:{
                // A can_message value of 0 blocks messaging with a toast; any other value opens
                // the conversation through the listener.
                if(uInfo.can_message == 0){
                    Toast.makeText(getContext(), nString.get(2326), Toast.LENGTH_LONG).show();
                }
                else{
                    listener.OnGoToMessagesClicked(uInfo.screenname, uInfo.id);
                }
                break;
            }
            case R.id.go_to_inbox:{
                listener.OnGoToInboxClicked();
                break;
            }
            case R.id.user_overdubs_badge:{
                Toast.makeText(getContext(), String.format(nString.get(2321), uInfo.screenname), Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.settings_genres:{
                // Needs the view's context to be an Activity, or the cast fails.
                SelectGenreFragment.CreateAndShow((Activity)getContext(), true);
                break;
            }
            case R.id.play_count_badge:{
                Toast.makeText(getContext(), nString.get(2322), Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.descendants_badge:{
                Toast.makeText(getContext(), String.format(nString.get(2324), uInfo.screenname), Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.descendants_play_count_badge:{
                Toast.makeText(getContext(), nString.get(2325), Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.overdubbed_songs_badge:{
                Toast.makeText(getContext(), String.format(nString.get(2323), uInfo.screenname), Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.original_songs_badge:{
                Toast.makeText(getContext(), String.format(nString.get(2320), uInfo.screenname), Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.user_followers_list:{
                if(listener != null)
                    listener.OnFollowersListClicked(this);
                break;
            }
            case R.id.user_following_list:{
                if(listener != null)
                    listener.OnFollowingListClicked(this);
                break;
            }
        }
    }

    /**
     * Returns true for the rank button even when no toast is shown, so a long press never also
     * fires the click search.
     */
    @Override
    public boolean onLongClick(View view) {
        if(view.getId() != R.id.user_rank_container)
            return false;

        // The factor is shown to four decimals: 0.123456 appears as "0.1235".
        if(uInfo != null && uInfo.valid && uInfo.coolFactor > 0)
            Toast.makeText(getContext(), String.format(nString.get(2327), uInfo.screenname, String.format("%.4f", uInfo.coolFactor)), Toast.LENGTH_SHORT).show();

        return true;
    }

    /**
     * Same null, empty and "null" rules as SetText; any of them shows the default avatar.
     */
    private void SetAvatar(String uri){
        if(uri == null || uri.isEmpty() || uri.equalsIgnoreCase("null"))
            GetAvatarView().setImageResource(R.drawable.default_avatar);
        else
            GetAvatarView().setImageURI(Uri.parse(uri));
    }

    /**
     * Updates an open popup at once; otherwise the path waits for the next ShowBigAvatar.
     */
    private void SetBigAvatar(String uri){
        bigAvatarPath = uri;

        if(bigAvatar != null && bigAvatar.isShowing())
            bigAvatar.SetImage(bigAvatarPath);
    }

    /**
     * Pre-fills the current description unless it is missing or "null". Only the description
     * position of UpdateProfile is filled, and OnProfileUpdated refetches the info on success.
     */
    private void ShowDescriptionDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        alert.setTitle(nString.get(2310));

        final EditText input = new EditText(getContext());

        String text = "";

        if(uInfo != null && uInfo.description != null && !uInfo.description.equalsIgnoreCase("null"))
            text = uInfo.description;

        input.setText(text);
        input.setHint(nString.get(2312));
        input.setSelectAllOnFocus(true);
        input.selectAll();
        input.requestFocus();

        alert.setView(input);

        alert.setPositiveButton(nString.get(318), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SongtreeApi.UpdateProfile(null, input.getText().toString(), null, SongtreeApi.GetUserToken(), apiListener);
            }
        });

        alert.setNegativeButton(nString.get(304), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.create().show();
    }

    /**
     * Same flow as the description dialog, with only the website position of UpdateProfile filled.
     */
    private void ShowWebUrlDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        alert.setTitle(nString.get(2311));

        final EditText input = new EditText(getContext());

        String text = "";

        if(uInfo != null && uInfo.websiteurl != null && !uInfo.websiteurl.equalsIgnoreCase("null"))
            text = uInfo.websiteurl;

        input.setText(text);
        input.setHint(nString.get(2313));
        input.setSelectAllOnFocus(true);
        input.selectAll();
        input.requestFocus();

        alert.setView(input);

        alert.setPositiveButton(nString.get(318), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SongtreeApi.UpdateProfile(null, null, input.getText().toString(), SongtreeApi.GetUserToken(), apiListener);
            }
        });

        alert.setNegativeButton(nString.get(304), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.create().show();
    }

    /**
     * The name is not pre-filled and is not saved directly: CheckScreenName runs first, and
     * OnScreenNameChecked saves it only when the check succeeds and the name is free.
     */
    private void ShowNameDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        alert.setTitle(nString.get(2309));

        final EditText input = new EditText(getContext());

        alert.setView(input);

        alert.setPositiveButton(nString.get(318), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SongtreeApi.CheckScreenName(input.getText().toString(), apiListener);
            }
        });

        alert.setNegativeButton(nString.get(304), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.create().show();
    }

    /**
     * Kept in a field so onDetachedFromWindow can remove the same instance it registered.
     */
    AvatarDelegate myDelegate;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // refresh the profile once an avatar upload completes
        myDelegate = new AvatarDelegate() {
            @Override
            public void OnAvatarUploadedDelegate() {
                Refresh();
            }
        };
        SongtreeCommunityFragment.avatarDelegate.add(myDelegate);

        // Creates the popup without showing it; ShowBigAvatar replaces it with a new one before
        // showing.
        bigAvatar = new BigAvatarPopup(getContext(), false);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Cancels pending requests and unregisters the delegate, so replies and avatar notices do
        // not reach this view once it is off screen.
        apiListener.CancelAllRequests();
        DismissBigAvatar();

        SongtreeCommunityFragment.avatarDelegate.remove(myDelegate);
    }

    /**
     * One listener is shared by every request this view makes, so CancelAllRequests on it stops
     * all of them together.
     */
    SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {
        // The reply's user id is trusted and becomes the current userId through
        // RefreshUserInfoView.
        public void OnUserInfoReceived(int receivedForUserId, UserInfo info){
            if(info == null){
                Toast.makeText(getContext(), nString.get(2315), Toast.LENGTH_SHORT).show();
            }
            else
                RefreshUserInfoView(info, receivedForUserId);
        }

        // The user id is not checked, so any avatar reply updates both the small and the big
        // avatar. A failure resets both to the default.
        public void OnImageReceived(boolean ok, String imagePath, int receivedForUserId){
            if(ok && imagePath != null){
                SetAvatar(imagePath);
                SetBigAvatar(imagePath);
            }
            else{
                SetAvatar(null);
                SetBigAvatar(null);
            }
        }

        // Context checks guard toasts for replies that arrive after the view has lost its context.
        // A free name is saved with this same listener, which leads on to OnProfileUpdated.
        public void OnScreenNameChecked(boolean success, boolean isTaken, String name){
            if(!success){
                if(getContext() != null)
                    Toast.makeText(getContext(), nString.get(2316), Toast.LENGTH_SHORT).show();

                return;
            }

            if(isTaken){
                if(getContext() != null)
                    Toast.makeText(getContext(), nString.get(2317), Toast.LENGTH_LONG).show();

                return;
            }

            SongtreeApi.UpdateProfile(name, null, null, SongtreeApi.GetUserToken(), this);
        }

        public void OnProfileUpdated(boolean success){
            if(success)
                RequestUserInfo(userId);
            else
                Toast.makeText(getContext(), nString.get(2318), Toast.LENGTH_SHORT).show();
        }

        // Reloads the same id, so no placeholders are shown; Refresh refetches the info, and the
        // follow button state comes from the new reply.
        public void OnFollowUserSet(boolean success){
            if(success)
                SetUser(userId);
            else
                Toast.makeText(getContext(), nString.get(2319), Toast.LENGTH_SHORT).show();
        }

        // Only top-artist searches with at least one result reach the listener; other searches and
        // empty results are ignored.
        public void OnSearchResponse(SongtreeApi.SearchAction action, String query, String filter, List<SearchResult> results){
            if(action == SongtreeApi.SearchAction.TopArtists && listener != null && !results.isEmpty())
                listener.OnTopUserListReceived(UserProfileView.this, results);
        }
    };

}
