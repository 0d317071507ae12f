/*
 * Base fragment that leaves view building to subclasses and tells registered listeners when its
 * view is created and destroyed. onCreateView builds the view through the subclass's CreateView,
 * then passes the new view and its container to every listener. onDestroyView runs the platform
 * teardown first and notifies listeners after it. Each fragment instance owns its own listener
 * handler, so listeners never cross between fragments.
 */
package com.taltabex.studio;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

abstract public class nTrackFragment extends Fragment
{
    private static final String TAG = "n-Track Fragment";
    /**
     * Created with the fragment. AddListener, RemoveListener and ClearListeners forward to it and
     * return its result unchanged.
     */
    private FragmentViewListenerHandler hListener = new FragmentViewListenerHandler();

    public boolean AddListener(FragmentViewListener lis)
    {
        return hListener.AddListener(lis);
    }

    protected void CallTheDummyTest()
    {
        DummyTest();
    }

    public void ClearListeners()
    {
        hListener.ClearListeners();
    }

    protected abstract View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected void DummyTest()
    {

    }

    public void nTrackSetRootWindowPos(int x, int y, int w, int h, int full_w, int full_h)
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(TAG, "IMPORT - FRAGMENT " +this.getTag() + " onCreateView");
        View v = CreateView(inflater, container, savedInstanceState);
        // Listeners run only after the subclass has built the view, so they receive exactly the
        // view that is returned, including null if CreateView returns null.
        hListener.CallOnFragmentViewCreated(this, v, container);
        return v;
    }

    public void OnAnimationFinished()
    {

    }

    @Override
    public void onDestroyView()
    {
        Log.i(TAG, "FRAGMENT "+this.getTag() + " onDestroyView");

        super.onDestroyView();
        // Notification comes after super.onDestroyView, so listeners see a fragment whose view
        // teardown has already run.
        hListener.CallOnFragmentViewDestroyed(this);
    }

    public boolean RemoveListener(FragmentViewListener lis)
    {
        return hListener.RemoveListener(lis);
    }
}
