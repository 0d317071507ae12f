/*
 * Keeps a list of songs that starts with only the shown song and is replaced by the server's tree
 * when it arrives. Each Redraw recomputes a grid from parent links. A song's depth is the number
 * of its ancestors found in the list, each depth is a row, and the songs in a row share its width
 * evenly. Drawing goes onto a transparent surface, lines first so the dots cover them, and only
 * when the surface is valid and has a width. Touches rebuild the same layout to test which dot was
 * hit.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.taltabex.studio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Draws the tree of overdubs the shown song belongs to: one dot per song, a line to its parent,
 * one row per generation. The shown song and the user's own songs have their own colours; a tap
 * on a dot reports that song to the listener.
 */
public class TreeView extends SurfaceView implements SurfaceHolder.Callback {
    public interface Listener {
        void OnTreeNodeSelected(SongInfo song);
    }

    private Listener listener = null;
    private SongInfo current = null;
    private UserInfo user = null;
    private boolean showCurrentSongBackground = false;
    private List<SongInfo> songs = new ArrayList<>();
    /**
     * Centre (x, y) of each song as placed by the last Layout call.
     */
    private final HashMap<SongInfo, float[]> positions = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TreeView(Context context) {
        super(context);
        Init();
    }

    public TreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public TreeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init();
    }

    private void Init() {
        // A transparent surface lets the views behind show through wherever nothing is drawn.
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        getHolder().addCallback(this);
    }

    public void SetListener(Listener l) {
        listener = l;
    }

    public void ShowCurrentSongBackground(boolean show) {
        showCurrentSongBackground = show;
        Redraw();
    }

    /**
     * Shows the song at once as a single dot, then the whole tree once the server has sent it.
     */
    public void SetSongInfo(SongInfo song, UserInfo myUser) {
        current = song;
        user = myUser;
        songs = new ArrayList<>();
        if (song == null) {
            Redraw();
            return;
        }
        songs.add(song);
        Redraw();
        final int songId = song.id;
        SongtreeApi.GetSongTree(songId, new SongtreeApi.RequestListener() {
            @Override
            public void OnSongTreeReceived(List<SongInfo> tree) {
                // Drops the answer when the view has since switched to another song or to none, so
                // a slow reply for an older song never replaces the current tree.
                if (tree == null || current == null || current.id != songId)
                    return;
                songs = tree;
                Redraw();
            }
        });
    }

    private SongInfo FindSong(int id) {
        for (SongInfo s : songs)
            if (s.id == id)
                return s;
        return null;
    }

    /**
     * Counts ancestors by following parentid through the list, and a parent missing from the list
     * ends the chain. The cap at songs.size() ends the loop even if parent links form a cycle.
     * Example: song 1 as root, song 2 with parent 1, song 3 with parent 2 gives depths 0, 1 and 2.
     */
    private int Depth(SongInfo s) {
        int depth = 0;
        SongInfo parent = FindSong(s.parentid);
        while (parent != null && depth < songs.size()) {
            ++depth;
            parent = FindSong(parent.parentid);
        }
        return depth;
    }

    private void Layout(int width, int height) {
        positions.clear();
        HashMap<Integer, List<SongInfo>> rows = new HashMap<>();
        int maxDepth = 0;
        for (SongInfo s : songs) {
            int d = Depth(s);
            maxDepth = Math.max(maxDepth, d);
            if (!rows.containsKey(d))
                rows.put(d, new ArrayList<SongInfo>());
            rows.get(d).add(s);
        }
        // Example: height 300 with depths 0 to 2 gives rows 100 high centred at y 50, 150 and 250.
        // A row of 4 songs in width 400 puts them at x 50, 150, 250 and 350.
        float rowHeight = height / (float) (maxDepth + 1);
        for (int d = 0; d <= maxDepth; ++d) {
            List<SongInfo> row = rows.get(d);
            // A depth that no song has gets no entry in rows, so it is skipped.
            if (row == null)
                continue;
            float colWidth = width / (float) row.size();
            for (int i = 0; i < row.size(); ++i)
                positions.put(row.get(i), new float[] { (i + 0.5f) * colWidth, (d + 0.5f) * rowHeight });
        }
    }

    private float Radius() {
        // A thirtieth of the shorter side, never below 4 pixels: a 600×300 view gives 10.
        return Math.max(4, Math.min(getWidth(), getHeight()) / 30f);
    }

    private void Redraw() {
        SurfaceHolder holder = getHolder();
        // Nothing is drawn before the surface exists or the view has a width; surfaceCreated and
        // surfaceChanged call Redraw again then.
        if (holder.getSurface() == null || !holder.getSurface().isValid() || getWidth() == 0)
            return;
        Canvas canvas = holder.lockCanvas();
        if (canvas == null)
            return;
        // CLEAR mode wipes the previous frame to full transparency, which a plain draw of a
        // transparent colour would not do.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (showCurrentSongBackground)
            canvas.drawColor(getResources().getColor(R.color.songtree_box_background));
        Layout(getWidth(), getHeight());
        float r = Radius();
        paint.setStrokeWidth(r / 3);
        paint.setColor(getResources().getColor(R.color.songtree_text_soft));
        for (SongInfo s : songs) {
            SongInfo parent = FindSong(s.parentid);
            // A root, or a song whose parent is not in the list, gets no line.
            if (parent == null)
                continue;
            float[] a = positions.get(s), b = positions.get(parent);
            canvas.drawLine(a[0], a[1], b[0], b[1], paint);
        }
        for (SongInfo s : songs) {
            float[] p = positions.get(s);
            // The shown song's colour takes precedence over the own-song colour when both apply.
            if (current != null && s.id == current.id)
                paint.setColor(getResources().getColor(R.color.songtree_accent));
            else if (user != null && s.memberId == user.id)
                paint.setColor(getResources().getColor(R.color.songtree_main));
            else
                paint.setColor(getResources().getColor(R.color.songtree_text));
            canvas.drawCircle(p[0], p[1], r, paint);
        }
        holder.unlockCanvasAndPost(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            // Recomputed so hits match the current size and song list even if no frame was drawn
            // since they changed.
            Layout(getWidth(), getHeight());
            // The hit box is a square reaching twice the dot radius from the centre, so taps a
            // little off the dot still count; the first song in list order within reach wins.
            float r = Radius() * 2;
            for (SongInfo s : songs) {
                float[] p = positions.get(s);
                if (p != null && Math.abs(p[0] - event.getX()) < r && Math.abs(p[1] - event.getY()) < r) {
                    listener.OnTreeNodeSelected(s);
                    return true;
                }
            }
        }
        // With a listener set every touch is consumed, which is what makes ACTION_UP reach this
        // view after ACTION_DOWN.
        return listener != null || super.onTouchEvent(event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Redraw();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Redraw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
