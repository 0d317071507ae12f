/*
 * Hosts a native window (loop browser, editors...) in the bottom panel or in the right pane. The
 * activity sets whichWindow, cwCreateInfo and windowHandle before the fragment is added.
 */
package com.taltabex.studio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nTrackBaseActivity;

public class BottomPanelFragment extends nTrackFragment implements BottomPanelView.ParentFragment
{
    public int whichWindow = BottomPanelView.AndroidJavaWindowTypeFragment;
    public long cwCreateInfo;
    public long windowHandle;
    public boolean isRightPanel = false;

    /** Height in pixels of a panel: the whole height when the window wants full screen. */
    public static int PanelHeight(int whichWindow, long windowHandle)
    {
        if (BottomPanelView.GetWantFullscreen(whichWindow, windowHandle))
            return ViewGroup.LayoutParams.MATCH_PARENT;
        return RenderingUtils.DipToPix(250);
    }

    public static int GetRightPanelWidth()
    {
        return RenderingUtils.DipToPix(320);
    }

    public int GetPanelHeightPixels()
    {
        if (BottomPanelView.GetWantFullscreenOnCreate(cwCreateInfo))
            return ViewGroup.LayoutParams.MATCH_PARENT;
        return PanelHeight(whichWindow, windowHandle);
    }

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        BottomPanelView v = new BottomPanelView(getActivity(), whichWindow, this, cwCreateInfo, windowHandle);
        v.SetGesturesEnabled(true);
        v.isMaximized = BottomPanelView.GetWantFullscreenOnCreate(cwCreateInfo);
        if (isRightPanel)
            v.setLayoutParams(new FrameLayout.LayoutParams(GetRightPanelWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        else
            v.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GetPanelHeightPixels()));
        return v;
    }

    /** True when the native window used the back gesture itself. */
    public boolean CheckHandleBackGesture()
    {
        View v = getView();
        if (v instanceof BottomPanelView)
            return BottomPanelView.CheckHandleBackGesture(((BottomPanelView) v).whichWindow, ((BottomPanelView) v).windowHandle);
        return BottomPanelView.CheckHandleBackGesture(whichWindow, windowHandle);
    }

    @Override
    public void ClosePanel()
    {
        ClosePanelNow();
    }

    /** Removes the panel at once, without animation. */
    public void ClosePanelNow()
    {
        if (getActivity() == null || getFragmentManager() == null)
            return;
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        if (isRightPanel)
            ((nTrackBaseActivity) getActivity()).DoResetRightPane();
    }

    @Override
    public void onDestroyView()
    {
        if (getView() instanceof BottomPanelView)
            ((BottomPanelView) getView()).DestroyNativeView();
        super.onDestroyView();
    }
}
