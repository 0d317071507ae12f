/*
 * Makes the window full screen without a title and attaches one SongtreeCommunityFragment. After a
 * recreation it reuses the copy the fragment manager kept under COMMUNITY_TAG. New intents and
 * Back are forwarded to that fragment, and Back is handled by the activity only when the fragment
 * returns false. Wizard results and cover-list picks are carried out on the fragment's content
 * fragment, and are ignored while there is none.
 */
package com.taltabex.songtree;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.taltabex.songtree.dummy.CoverArtistItemsList;
import com.taltabex.studio.R;

/**
 * Full-screen activity of the community app: hosts the SongtreeCommunityFragment, passes it new
 * intents (notifications, song links, "my profile") and Back, and carries out the choices of the
 * wizard and of the cover list shown inside it.
 */
public class CommunityActivityFullscreen extends Activity implements
        SongtreeStudioWizard.OnFragmentInteractionListener,
        SongtreeCoverListFragment.OnCoverListFragmentInteractionListener {

    private static final String COMMUNITY_TAG = "songtree_fragment";

    private SongtreeCommunityFragment community = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.community_activity_fullscreen);

        // After a configuration change the fragment manager restores the fragment itself, so
        // looking it up by tag avoids adding a second copy.
        Fragment frag = getFragmentManager().findFragmentByTag(COMMUNITY_TAG);
        if (frag != null) {
            community = (SongtreeCommunityFragment) frag;
        } else {
            community = new SongtreeCommunityFragment();
            getFragmentManager().beginTransaction().add(R.id.community_activity_container, community, COMMUNITY_TAG).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that started
        // the activity.
        setIntent(intent);
        community.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        if (!community.onBackPressed())
            super.onBackPressed();
    }

    @Override
    public void onFragmentInteraction(SongtreeStudioWizard.WizardResult result) {
        CommunityContentFragment content = community.GetContentFragment();
        // Without a content fragment there is nothing to update, so every result is ignored.
        if (content == null)
            return;
        switch (result) {
            // Both cover results open the covers list; the flag is true only when singing on a
            // cover.
            case WIZARD_RESULT_COVER:
                content.ShowCoversList(false);
                break;
            case WIZARD_RESULT_SING_ON_COVER:
                content.ShowCoversList(true);
                break;
            case WIZARD_RESULT_CLOSE_COVERS:
                content.CloseCoversList();
                break;
            // Results that leave the wizard close it first and then open their target.
            case WIZARD_RESULT_SING_ON_ORIGINAL:
                content.CloseWizardFragment();
                content.LoadSongsPageLookingForVocals();
                break;
            case WIZARD_RESULT_BASES:
                content.CloseWizardFragment();
                content.LoadLoopsPage();
                break;
            case WIZARD_RESULT_NEW_SONG:
                content.CloseWizardFragment();
                community.RecordNewSong();
                break;
            case WIZARD_RESULT_UPLOAD:
                content.CloseWizardFragment();
                SongtreeCommunityFragment.OnShareButtonClicked(this, "Community");
                break;
            // Any other result closes the wizard and falls back to the plain songs page.
            default:
                content.CloseWizardFragment();
                content.LoadSongsPage();
                break;
        }
    }

    @Override
    public void onCoverListFragmentInteraction(CoverArtistItemsList.CoverArtistItem item, boolean wantVocals) {
        CommunityContentFragment content = community.GetContentFragment();
        // A null item or a missing content fragment makes the pick a no-op; wantVocals is passed
        // on to the artist page.
        if (item != null && content != null)
            content.LoadCoverArtistPage(item.id, wantVocals);
    }
}
